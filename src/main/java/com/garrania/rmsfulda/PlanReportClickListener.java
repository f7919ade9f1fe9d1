/*
 * Dialog button handler that passes the stack trace given at construction to the plan activity's
 * showReportDialog, whichever button was pressed.
 */
package com.garrania.rmsfulda;

import android.content.DialogInterface;

class PlanReportClickListener implements DialogInterface.OnClickListener
{
    final PlanActivity activity;
    final String stackTrace;

    PlanReportClickListener(PlanActivity planActivity, String stackTrace)
    {
        this.activity = planActivity;
        this.stackTrace = stackTrace;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.showReportDialog(stackTrace);
    }
}
