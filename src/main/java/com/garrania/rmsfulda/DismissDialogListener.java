/*
 * Click listener that dismisses the dialog handed to its constructor, so any button wired to it
 * simply closes that dialog.
 */
package com.garrania.rmsfulda;

import android.app.Dialog;
import android.view.View;

class DismissDialogListener implements View.OnClickListener {
    final PlanActivity activity;
    final Dialog dialog;
    
    DismissDialogListener(PlanActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }
    
    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
