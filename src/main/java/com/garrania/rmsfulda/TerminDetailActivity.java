/*
 * Shows one calendar event, passed as a KalenderEvent in the launching intent's "extra_event"
 * extra, by filling five text views with its title, date text, description, location and category.
 * onCreate fills them only on a fresh start, while onResume fills them again on every resume. Both
 * set the event field, which addEventToCalendar reads to hand the event to a calendar app through
 * an ACTION_INSERT intent.
 */
package com.garrania.rmsfulda;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

public class TerminDetailActivity extends Activity {

    /** Speichert das zuletzt dargestellte Event, damit die addEventToCalendar-Methode darauf zugreifen kann. */
    private KalenderEvent event;

    /**
     * Trägt das zuletzt angezeigte Event in den Standard-Kalender des Nutzers ein.
     * @param v Die angeklickte View
     */
    public void addEventToCalendar(View v) {
        // Requires event to have been set from the intent extra by onCreate or onResume before the
        // button is clicked.
        Log.d("Event", "Adding event: " + event.getTitle());
        // Start and end go in as epoch milliseconds. The description is "RMS Fulda (category)",
        // with a newline and the event description appended only when that description is
        // non-empty; for example, category "Klausur" with an empty description gives just "RMS
        // Fulda (Klausur)".
        Intent calIntent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, event.getTitle())
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.getStart().getTimeInMillis())
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, event.getEnd().getTimeInMillis())
                .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, event.isAllDay())
                .putExtra(CalendarContract.Events.DESCRIPTION, "RMS Fulda (" +  event.getCategory() + ")" + (event.getDescription().isEmpty()?"":"\n"+event.getDescription()))
                .putExtra(CalendarContract.Events.EVENT_LOCATION, event.getLocation());

        // Opens the calendar's insert screen prefilled with these values, where the user still
        // confirms the entry.
        startActivity(calIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_termin_detail);
        // Skipped when the activity is recreated from saved state; onResume fills the views in
        // that case.
        if (savedInstanceState == null) // Gespeicherte Daten werden nicht übernommen.
        {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null && bundle.get("extra_event") != null) {
                // Die TextViews mit den Daten des Events füllen.
                event = (KalenderEvent) bundle.get("extra_event");
                ((TextView) findViewById(R.id.detail_summary)).setText(event.getTitle());
                ((TextView) findViewById(R.id.detail_date)).setText("Datum: " + event.getDisplayText());
                ((TextView) findViewById(R.id.detail_description)).setText("Beschreibung: " + event.getDescription());
                ((TextView) findViewById(R.id.detail_location)).setText("Ort: " + event.getLocation());
                ((TextView) findViewById(R.id.detail_kalender)).setText("Termingruppe: " + event.getCategory());
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_termin_detail, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Bundle bundle = getIntent().getExtras();
        // Runs after onCreate on every resume, so the views and the event field come from the
        // intent even after recreation, when onCreate skipped this step.
        if (bundle != null && bundle.get("extra_event") != null) {
            // Die TextViews mit den Daten des Events füllen.
            event = (KalenderEvent) bundle.get("extra_event");
            ((TextView) findViewById(R.id.detail_summary)).setText(event.getTitle());
            ((TextView) findViewById(R.id.detail_date)).setText("Datum: " + event.getDisplayText());
            ((TextView) findViewById(R.id.detail_description)).setText("Beschreibung: " + event.getDescription());
            ((TextView) findViewById(R.id.detail_location)).setText("Ort: " + event.getLocation());
            ((TextView) findViewById(R.id.detail_kalender)).setText("Termingruppe: " + event.getCategory());
        }
    }
}
