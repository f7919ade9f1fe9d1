package com.garrania.rmsfulda;

import android.content.DialogInterface;

class DateSelectListener implements DialogInterface.OnClickListener
{
    final PlanActivity activity;
    final String day;

    DateSelectListener(PlanActivity planActivity, String dayToReport)
    {
        this.activity = planActivity;
        this.day = dayToReport;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.showReportDialog(day);
    }
}
