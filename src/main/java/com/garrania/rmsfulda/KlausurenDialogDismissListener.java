/*
 * View click handler that dismisses the dialog passed to its constructor, so it can be attached to
 * any view inside that dialog.
 */
package com.garrania.rmsfulda;

import android.app.Dialog;
import android.view.View;

class KlausurenDialogDismissListener implements View.OnClickListener
{
    final KlausurenActivity activity;
    final Dialog dialog;

    KlausurenDialogDismissListener(KlausurenActivity klausurenActivity, Dialog d)
    {
        this.activity = klausurenActivity;
        this.dialog = d;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
