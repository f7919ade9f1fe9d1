/*
 * Shows school calendar events from a local CalendarDatabase in a list and lets the user refresh,
 * search and filter them. onCreate opens the database, seeds the calendar table from the fixed
 * calendars array and calls loadEvents, which shows stored events or starts a CalendarDownloadTask
 * when none exist. The search view switches the list between matches and all enabled events, and
 * the filter dialog works on each calendar's enabled flag. Errors become stack-trace text offered
 * for reporting through dialogs the application may suppress.
 */
package com.garrania.rmsfulda;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;

public class TermineActivity extends ListActivity implements SearchView.OnCloseListener, SearchView.OnQueryTextListener {
    
    /**
     * Fixed source calendars with ids 1 to 9; they are written to the calendar table when it is
     * empty, and their enabled flags feed the filter dialog.
     */
    public static final CalendarInfo[] calendars = new CalendarInfo[] {
        new CalendarInfo(1, "https://www.google.com/calendar/ical/calendar.owner%40mail.example/public/basic.ics", "Allgemeine Termine"),
        new CalendarInfo(2, "https://www.google.com/calendar/ical/CALENDAR_ID_2%40group.calendar.google.com/public/basic.ics", "Abitur"),
        new CalendarInfo(3, "https://www.google.com/calendar/ical/CALENDAR_ID_3%40group.calendar.google.com/public/basic.ics", "Elterninformationen"),
        new CalendarInfo(4, "https://www.google.com/calendar/ical/CALENDAR_ID_4%40group.calendar.google.com/public/basic.ics", "Exkursionen/Austausch"),
        new CalendarInfo(5, "https://www.google.com/calendar/ical/CALENDAR_ID_5%40group.calendar.google.com/public/basic.ics", "Ferien"),
        new CalendarInfo(6, "https://www.google.com/calendar/ical/CALENDAR_ID_6%40group.calendar.google.com/public/basic.ics", "Gottesdienste"),
        new CalendarInfo(7, "https://www.google.com/calendar/ical/CALENDAR_ID_7%40group.calendar.google.com/public/basic.ics", "Konferenzen"),
        new CalendarInfo(8, "https://www.google.com/calendar/ical/CALENDAR_ID_8%40group.calendar.google.com/public/basic.ics", "LiV-Examen"),
        new CalendarInfo(9, "https://www.google.com/calendar/ical/CALENDAR_ID_9%40group.calendar.google.com/public/basic.ics", "Sportveranstaltungen")
    };
    
    public SwipeRefreshLayout refreshLayout;
    
    /**
     * Static so isNetworkAvailable needs no instance; it is null until onCreate has run.
     */
    public static Context appContext;
    public SharedPreferences preferences;
    public CalendarDatabase eventRepository;
    /**
     * Non-null while a download is pending; downloadEvents starts no second task then, and
     * onDestroy leaves the database open.
     */
    CalendarDownloadTask downloadTask;
    
    public String filesDirPath;
    
    public File errorLogDir;
    
    /**
     * Prints the exception's full stack trace into an in-memory string, which the error dialogs
     * pass on for reporting.
     */
    public static String stackTraceToString(Exception e) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        e.printStackTrace(printWriter);
        return stringWriter.toString();
    }
    
    /**
     * True only when an active network exists and reports itself both available and connected;
     * appContext must already be set.
     */
    static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return ((connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isAvailable() && connectivityManager
                .getActiveNetworkInfo().isConnected()));
    }
    
    public void downloadEvents() {
        // Offline, the swipe spinner is stopped so it does not keep spinning, and a toast explains
        // why nothing happens.
        if (!isNetworkAvailable()) {
            refreshLayout.setRefreshing(false);
            Toast.makeText(this, "Keine Internetverbindung verfügbar!", Toast.LENGTH_SHORT).show();
        } else {
            // A call while a download is pending does nothing, so repeated swipes or menu taps
            // never start parallel downloads.
            if (downloadTask == null) {
                downloadTask = new CalendarDownloadTask(this);
                downloadTask.execute();
            }
        }
    }
    
    /**
     * Displays specified events in the list view.
     * 
     * @param events a cursor containing specified events
     */
    public void showEvents(Cursor events) {
        // Parallel arrays: column summary fills the summary view and datestring the date view;
        // SimpleCursorAdapter also needs an _id column in the cursor.
        String[] from = { "summary", "datestring" };
        int[] to = { R.id.summary_text_view, R.id.date_text_view };
        
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.list_item_layout, events, from, to, 0);
        // The old adapter is fetched before being replaced; the cast expects only
        // SimpleCursorAdapters on this list.
        SimpleCursorAdapter previous = (SimpleCursorAdapter) getListAdapter();
        setListAdapter(adapter);
        // the list no longer shows the previous cursor, so it is closed
        if (previous != null) {
            previous.changeCursor(null);
        }
    }
    
    /**
     * Searches for events that match the search query and displays them in the list view.
     * 
     * @param query the search query
     */
    public void searchEvents(String query) {
        // Any failure from the query is caught and shown in the error dialog instead of ending the
        // activity.
        try {
            Cursor events = eventRepository.searchEvents(query);
            showEvents(events);
        } catch (Exception e) {
            e.printStackTrace();
            showErrorDialog(stackTraceToString(e));
        }
    }
    
    /**
     * Loads all enabled events and displays them in the list view, or downloads them if none are stored yet.
     */
    public void loadEvents(boolean forceLoadFromRepo) {
        try {
            // With forceLoadFromRepo the emptiness check is skipped, so search callers always get
            // the stored list, even an empty one, and never start a download; with false on an
            // empty table, as on first launch, a download starts.
            if (forceLoadFromRepo || !eventRepository.isEventTableEmpty()) {
                Cursor events = eventRepository.getEnabledEvents();
                // An empty or null result still goes to showEvents, which replaces the list, while
                // the toast explains the blank screen.
                if (events == null || events.getCount() == 0) {
                    Toast.makeText(this, "Keine Termine für den aktuellen Filter!", Toast.LENGTH_SHORT).show();
                }
                showEvents(events);
            } else {
                downloadEvents();
            }
        } catch (Exception e) {
            e.printStackTrace();
            showErrorDialog(stackTraceToString(e));
        }
    }
    
    public void showFilterDialog() {
        // Every dialog here first asks the application whether one may be shown for this activity
        // and quietly returns when not.
        if (!((RmsFuldaApp) getApplication()).canShowDialog(this)) {
            return;
        }
        // calnames and states share indices with calendars, so item i in the dialog refers to
        // calendars[i].
        String[] calnames = new String[calendars.length];
        for (int i = 0; i < calendars.length; i++) {
            calnames[i] = calendars[i].getCalname();
        }
        
        boolean[] states = new boolean[calendars.length];
        for (int i = 0; i < calendars.length; i++) {
            states[i] = calendars[i].isEnabled();
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The same states array is given to the cancel listener, and OK hands reloading to
        // TermineReloadClickListener.
        builder.setTitle("Filter").setMultiChoiceItems(calnames, states, new TermineChoiceListener(this))
            .setPositiveButton(R.string.ok, new TermineReloadClickListener(this))
            .setNegativeButton(R.string.cancel, new TermineSelectionClickListener(this, states));
        
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    
    public void showErrorDialog(String errorStackTrace) {
        if (!((RmsFuldaApp) getApplication()).canShowDialog(this)) {
            return;
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // Melden passes the stack trace to TermineReportClickListener; Abbrechen has no listener
        // and only closes the dialog.
        alertDialogBuilder
            .setTitle("Fehler")
            .setMessage(
                    "Entschuldigung! Es ist ein unbekannter Fehler aufgetreten\nBitte melden Sie den Fehler, "
                            + "damit er schnellstmöglichst behoben werden kann.")
            .setPositiveButton("Melden", new TermineReportClickListener(this, errorStackTrace))
            .setNegativeButton("Abbrechen", null);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
    
    public void showUnavailableDialog() {
        if (!((RmsFuldaApp) getApplication()).canShowDialog(this)) {
            return;
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        AlertDialog dialog = dialogBuilder.setTitle("Fehler").setMessage("Der Terminplan ist im Moment "
                + "nicht verfügbar.\nVersuchen Sie es später erneut.").setPositiveButton("OK", new DialogDismissListener(this)).create();
        dialog.show();
    }
    
    public void showErrorReportDialog(String stackTrace) {
        if (!((RmsFuldaApp) getApplication()).canShowDialog(this)) {
            return;
        }
        LayoutInflater inflater = getLayoutInflater();
        // Inflated without a parent because the dialog supplies the container; the note field
        // itself and the preferences go to the send listener with the trace.
        View dialogLayout = inflater.inflate(R.layout.dialog_fehler, null);
        final EditText infoEdit = (EditText) dialogLayout.findViewById(R.id.editTextFehler);
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Fehler melden").setView(dialogLayout)
            .setPositiveButton("Senden", new TermineErrorReportListener(this, pref, infoEdit, stackTrace))
            .setNegativeButton("Abbrechen", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_termine);
        
        // Set first, because loadEvents may reach isNetworkAvailable, which reads this static
        // context.
        appContext = getApplicationContext();
        
        // When the error-log folder neither exists nor can be created, the external storage root
        // is used instead.
        errorLogDir = new File(Environment.getExternalStorageDirectory(), "Schulapp/Fehlerdateien");
        boolean dirExists = errorLogDir.exists();
        if (!dirExists) {
            dirExists = errorLogDir.mkdirs();
        }
        if (!dirExists) {
            errorLogDir = Environment.getExternalStorageDirectory();
        }
        
        // The refresh layout must be ready before loadEvents, since downloadEvents stops its
        // spinner when offline.
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.termine_refreshLayout);
        refreshLayout.setColorSchemeResources(R.color.color_primaryDark, R.color.color_primary);
        refreshLayout.setEnabled(true);
        refreshLayout.setOnRefreshListener(new TermineRefreshListener(this));
        
        filesDirPath = getFilesDir().getAbsolutePath() + "/";
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        eventRepository = new CalendarDatabase(this);
        // The database is opened before any query; calendars are inserted only into an empty
        // table, so later launches keep the stored rows.
        eventRepository.open();
        if (eventRepository.isCalendarTableEmpty()) {
            eventRepository.insertCalendars(calendars);
        }
        loadEvents(false);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_termine, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        return true;
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Every calendar is re-enabled and written back, so a filter chosen here does not carry
        // over to the next opening of the list.
        for (CalendarInfo calendar : calendars) {
            calendar.setEnabled(true);
        }
        eventRepository.setCalendarsEnabled(calendars);
        // The database stays open while a download task is pending.
        if (downloadTask == null) {
            if (eventRepository != null) {
                eventRepository.close();
            }
        }
    }
    
    @Override
    protected void onListItemClick(ListView lv, View v, int pos, long id) {
        // The list item is the adapter's cursor moved to the clicked row; its columns are copied
        // into a KalenderEvent for the detail screen.
        Cursor event = (Cursor) lv.getItemAtPosition(pos);
        KalenderEvent details = null;
        
        String summary = event.getString(event.getColumnIndex("summary"));
        String description = event.getString(event.getColumnIndex("description"));
        String begin = event.getString(event.getColumnIndex("start"));
        String end = event.getString(event.getColumnIndex("end"));
        // The allday column is stored as an integer; any nonzero value means an all-day event.
        boolean allDay = event.getInt(event.getColumnIndex("allday")) != 0;
        String location = event.getString(event.getColumnIndex("location"));
        String calendar = event.getString(event.getColumnIndex("calname"));
        
        try {
            details = new KalenderEvent(summary, begin, end, allDay, description, location, calendar);
        } catch (ParseException e) {
            e.printStackTrace();
            showErrorDialog(stackTraceToString(e));
            return;
        }
        Intent callDetailIntent = new Intent(this, TerminDetailActivity.class);
        callDetailIntent.putExtra("extra_event", details);
        startActivity(callDetailIntent);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_download) {
            downloadEvents();
            return true;
        } else if (id == R.id.action_filter) {
            showFilterDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public boolean onClose() {
        // Closing the search restores the full enabled list; returning false keeps the
        // SearchView's default close handling.
        loadEvents(true);
        return false;
    }
    
    @Override
    public boolean onQueryTextChange(String query) {
        // Clearing the query text restores the full list; any other text searches again on each
        // keystroke.
        if (!query.isEmpty()) {
            searchEvents(query);
        } else {
            loadEvents(true);
        }
        return false;
    }
    
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting repeats the search; returning false leaves the SearchView's default submit
        // handling in place.
        searchEvents(query);
        return false;
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // When a download is still pending on return, TermineRefreshStarter is posted to the
        // refresh layout and runs on the UI thread after pending layout work.
        if (downloadTask != null) {
            refreshLayout.post(new TermineRefreshStarter(this));
        }
    }
}
