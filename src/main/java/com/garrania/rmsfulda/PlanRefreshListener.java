/*
 * Connects the swipe-to-refresh gesture to the plan screen, asking the activity to reload the plan
 * on each pull.
 */
package com.garrania.rmsfulda;

import android.support.v4.widget.SwipeRefreshLayout;

class PlanRefreshListener implements SwipeRefreshLayout.OnRefreshListener
{

    final PlanActivity activity;

    PlanRefreshListener(PlanActivity planActivity)
    {
        this.activity = planActivity;
    }
    @Override
    public void onRefresh() {
        activity.refreshPlan();
    }
}
