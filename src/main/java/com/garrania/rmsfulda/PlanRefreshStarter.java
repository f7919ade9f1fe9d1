/*
 * Posted by PlanLoadTask.onPreExecute to the refresh layout, so the plan screen's refresh
 * animation turns on when run.
 */
package com.garrania.rmsfulda;

/**
* Hilfsklasse, um die Aktualisierungsanimation anzuzeigen
*/
class PlanRefreshStarter implements Runnable {
    final PlanLoadTask task;

    PlanRefreshStarter(final PlanLoadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.planActivity.refreshLayout.setRefreshing(true);
    }
}
