/*
 * Keeps the error text given at construction and, on a button click, opens the activity's error
 * report dialog with that text.
 */
package com.garrania.rmsfulda;

import android.content.DialogInterface;

/**
 * Öffnet den Dialog für das Melden von Fehlern
 */
class TermineReportClickListener implements DialogInterface.OnClickListener {
    final TermineActivity activity;
    final String message;

    TermineReportClickListener(TermineActivity activity, final String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.showErrorReportDialog(message);
    }
}
