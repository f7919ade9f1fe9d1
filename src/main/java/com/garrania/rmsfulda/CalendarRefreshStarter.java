/*
 * Posted by CalendarDownloadTask.onPreExecute to the refresh layout, so the task's activity shows
 * its refresh animation once run.
 */
package com.garrania.rmsfulda;

/**
* Hilfsklasse, um die Aktualisierungsanimation anzuzeigen
*/
class CalendarRefreshStarter implements Runnable {
    final CalendarDownloadTask task;

    CalendarRefreshStarter(final CalendarDownloadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.activity.refreshLayout.setRefreshing(true);
    }
}
