/*
 * Dialog button handler that passes the text given at construction to the activity's
 * showReportDialog, whichever button was pressed.
 */
package com.garrania.rmsfulda;

import android.content.DialogInterface;

class KlausurenReportClickListener implements DialogInterface.OnClickListener
{
    final KlausurenActivity activity;
    final String message;

    KlausurenReportClickListener(KlausurenActivity klausurenActivity, String text)
    {
        this.activity = klausurenActivity;
        this.message = text;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.showReportDialog(message);
    }
}
