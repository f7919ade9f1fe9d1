/*
 * Dialog button handler that closes the dialog it was clicked in, whichever button was pressed.
 */
package com.garrania.rmsfulda;

import android.content.DialogInterface;

class KlausurenDialogCancelListener implements DialogInterface.OnClickListener
{
    final KlausurenActivity activity;

    KlausurenDialogCancelListener(KlausurenActivity klausurenActivity)
    {
        this.activity = klausurenActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
