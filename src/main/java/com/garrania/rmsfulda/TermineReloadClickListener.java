package com.garrania.rmsfulda;

import android.content.DialogInterface;

/**
 * Hilfsklasse, um auf das Klicken auf dem OK-Button zu reagieren und die Termine neu zu laden
 */
class TermineReloadClickListener implements DialogInterface.OnClickListener
{
    final TermineActivity activity;

    TermineReloadClickListener(final TermineActivity activity) {
        this.activity = activity;
    }

    /**
     * The dialog and the button index are ignored. Every click handled here reloads the events.
     */
    @Override
    public void onClick(final DialogInterface dialog, int which) {
        // Termine neu laden, wenn der Benutzer "OK" drückt
        activity.loadEvents(true);
    }
}
