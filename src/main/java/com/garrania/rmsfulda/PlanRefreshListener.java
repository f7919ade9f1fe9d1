package com.garrania.rmsfulda;

import android.support.v4.widget.ap;

class PlanRefreshListener implements ap
{

    final PlanActivity activity;

    PlanRefreshListener(PlanActivity planActivity)
    {
        this.activity = planActivity;
    }
    @Override
    public void a() {
        activity.refreshPlan();
    }
}
