/*
 * Closes whichever dialog it is attached to on any button click; the button index is ignored and
 * the stored activity goes unused here.
 */
package com.garrania.rmsfulda;

import android.content.DialogInterface;

/**
 * Hilfsklasse für den Dialog-Schließen-Listener
 */
class DialogDismissListener implements DialogInterface.OnClickListener {
    final TermineActivity activity;

    DialogDismissListener(final TermineActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
