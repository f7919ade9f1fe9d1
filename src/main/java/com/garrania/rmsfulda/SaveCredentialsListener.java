/*
 * Saves the entered username and password to the default preferences and reloads the plan, or
 * shows a toast when either field is blank.
 */
package com.garrania.rmsfulda;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

class SaveCredentialsListener implements View.OnClickListener {
    final PlanActivity activity;
    final Dialog dialog;
    
    SaveCredentialsListener(PlanActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }
    
    @Override
    public void onClick(View v) {
        // Both fields need more than whitespace; the trimmed values are stored under the keys
        // PlanUpdateCheckTask reads.
        if (activity.usernameField.getText().toString().trim().length() > 0
                && activity.passwordField.getText().toString().trim().length() > 0) {
            // PlanActivity.prefs is static and must already be set before this click.
            SharedPreferences.Editor prefEditor = PlanActivity.prefs.edit();
            prefEditor.putString("pref_username", activity.usernameField.getText().toString().trim());
            prefEditor.putString("pref_password", activity.passwordField.getText().toString().trim());
            prefEditor.apply();
            dialog.dismiss();
            activity.refreshPlan();
        } else {
            Toast.makeText(activity.getApplicationContext(), "Bitte geben Sie die Anmeldedaten ein!", Toast.LENGTH_SHORT).show();
        }
    }
}
