/*
 * Handles the save button of a login dialog. It checks both fields, stores the credentials in
 * shared preferences, closes the dialog and starts a download in the activity; when either field
 * is blank, it shows a short message and leaves the dialog open.
 */
package com.garrania.rmsfulda;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

class CredentialsSaveListener implements View.OnClickListener
{
    final KlausurenActivity activity;
    final EditText usernameField;
    final EditText passwordField;
    final SharedPreferences preferences;
    final Dialog dialog;

    CredentialsSaveListener(KlausurenActivity klausurenActivity, EditText username, EditText password, SharedPreferences prefs, Dialog d)
    {
        this.activity = klausurenActivity;
        this.usernameField = username;
        this.passwordField = password;
        this.preferences = prefs;
        this.dialog = d;
    }

    @Override
    public void onClick(View v) {
        // Both fields must contain a non-whitespace character, and the trimmed values are what get
        // stored.
        if (usernameField.getText().toString().trim().length() > 0 && passwordField.getText().toString().trim().length() > 0) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("pref_username", usernameField.getText().toString().trim());
            editor.putString("pref_password", passwordField.getText().toString().trim());
            // apply writes to disk in the background, but the in-memory preferences hold the new
            // values at once, so the download started below can read them.
            editor.apply();
            dialog.dismiss();
            activity.onDownload(null);
        } else {
            Toast.makeText(activity.getApplicationContext(), "Bitte geben Sie die Anmeldedaten ein!", Toast.LENGTH_SHORT).show();
        }
    }
}
