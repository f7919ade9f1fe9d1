/*
 * Dialog button handler for the plan screen that closes the dialog, whichever button is pressed.
 */
package com.garrania.rmsfulda;

import android.content.DialogInterface;

class PlanDialogDismissListener implements DialogInterface.OnClickListener
{
    final PlanActivity activity;

    PlanDialogDismissListener(PlanActivity planActivity)
    {
        this.activity = planActivity;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
