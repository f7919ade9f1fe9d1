/*
 * Records that the what's-new notice for one version was shown, by setting a per-version flag in
 * the plan activity's shared preferences when a dialog button is pressed.
 */
package com.garrania.rmsfulda;

import android.content.DialogInterface;
import android.content.SharedPreferences;

class WhatsNewDismissListener implements DialogInterface.OnClickListener
{
    final PlanActivity activity;
    final int version;

    WhatsNewDismissListener(PlanActivity planActivity, int version)
    {
        this.activity = planActivity;
        this.version = version;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SharedPreferences.Editor editor = PlanActivity.prefs.edit();
        // The key includes the version; for example, version 12 gives
        // "whatsnew_shownforversion_12", so a flag set for one version does not cover another.
        editor.putBoolean("whatsnew_shownforversion_"+version,true);
        editor.apply();
    }
}
