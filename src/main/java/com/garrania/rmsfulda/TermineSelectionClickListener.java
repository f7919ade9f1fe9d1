package com.garrania.rmsfulda;

import android.content.DialogInterface;

/**
 * Hilfsklasse, um auf das Klicken auf dem OK-Button im Kalenderauswahl-Dialog zu reagieren
 */
class TermineSelectionClickListener implements DialogInterface.OnClickListener {
    final TermineActivity activity;
    final boolean[] selected;

    TermineSelectionClickListener(final TermineActivity activity, final boolean[] selected) {
        this.activity = activity;
        this.selected = selected;
    }

    @Override
    public void onClick(final DialogInterface dialog, int which) {
        // Aktivierte/Deaktivierte Kalender auf das Ergebnis der Benutzereingabe setzen
        for (int i = 0; i < TermineActivity.calendars.length; i++) {
            // selected must have at least one entry per calendar, with index i matching calendar
            // i. Only the enabled flags change here; the repository is not updated.
            TermineActivity.calendars[i].setEnabled(selected[i]);
        }
    }
}
