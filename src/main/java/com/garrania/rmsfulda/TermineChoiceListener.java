package com.garrania.rmsfulda;

import android.content.DialogInterface;

/**
 * Hilfsklasse, Listener, um auf das Aktivieren bzw. Deaktivieren eines Kalenders zu reagieren
 */
class TermineChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    final TermineActivity activity;

    TermineChoiceListener(final TermineActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // Kalender aktivieren bzw. deaktivieren (auf das Ergebis setzen, welches der Benutzer im Dialog angegeben hat)
        TermineActivity.calendars[which].setEnabled(isChecked);

        // Each toggle is passed to the repository immediately, not only when OK is pressed. which
        // is the index into calendars.
        activity.eventRepository.setCalendarsEnabled(TermineActivity.calendars);

    }
}
