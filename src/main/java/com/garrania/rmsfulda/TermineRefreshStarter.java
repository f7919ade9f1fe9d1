/*
 * A Runnable that turns on the refresh animation of the given activity's refresh layout when run.
 */
package com.garrania.rmsfulda;

/**
 * Hilfsklasse, um die Aktualisierungsanimation anzuzeigen
 */
class TermineRefreshStarter implements Runnable {
    final TermineActivity activity;

    TermineRefreshStarter(final TermineActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.refreshLayout.setRefreshing(true);
    }
}
