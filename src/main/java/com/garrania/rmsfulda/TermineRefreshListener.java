package com.garrania.rmsfulda;

import android.support.v4.widget.SwipeRefreshLayout;

/**
 * Hilfsklasse für den Listener, um Kalender zu laden bei einem Wischen nach unten
 */
class TermineRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    final TermineActivity activity;

    TermineRefreshListener(final TermineActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh() {

        // A swipe-down starts a fresh calendar download through the activity.
        activity.downloadEvents();
    }
}
