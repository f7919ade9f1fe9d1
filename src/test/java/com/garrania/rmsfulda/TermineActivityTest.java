/*
 * Exercises the event list screen under Robolectric, plus the event model on its own. Each screen
 * test writes iCalendar feeds into the TestSite rule at the host and path of a calendar URL,
 * starts the site, and opens the screen through PlanActivity's menu. It then hands the download
 * task to TestSite.finish and reads the list rows straight from the adapter. The default time zone
 * is switched to Berlin for every test and restored afterwards. The last three tests check
 * KalenderEvent's date text, its isOver rule and its parcel round trip without any screen.
 */
package com.garrania.rmsfulda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class TermineActivityTest {
    /**
     * Serves the files written through feed(); tests write their feeds and then call site.start()
     * before opening the screen.
     */
    @Rule
    public TestSite site = new TestSite();
    /**
     * Holds the JVM default zone so tearDown can put it back; otherwise the Berlin setting would
     * leak into later tests.
     */
    private TimeZone zone;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // the school's phones keep German time, which the feeds' all-day dates are read in
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("whatsnew_shownforversion_1", true).commit();
    }

    @After
    public void tearDown() throws Exception {
        TimeZone.setDefault(zone);
    }

    /** Today plus the days, at the hour and minute, in UTC as the feeds write it. */
    private static Calendar day(int days, int hour, int minute) {
        // Millis are left at the current value and only hour, minute and second are set, so
        // compare at second precision. Example: day(1, 10, 0) is tomorrow at 10:00:00 UTC.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.add(Calendar.DATE, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        return c;
    }

    private static String utc(Calendar c) {
        // Produces the feed's UTC form, for example 20150302T100000Z.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(c.getTime());
    }

    private static String date(Calendar c) {
        // Produces the date-only form for VALUE=DATE lines, for example 20150302.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(c.getTime());
    }

    /**
     * Lines are joined with CRLF, and a line that starts with a space continues the previous one
     * under iCalendar unfolding. This is how "Sportfest der Ober" and " stufe" become "Sportfest
     * der Oberstufe".
     */
    private static String event(String start, String end, String... lines) {
        return "BEGIN:VEVENT\r\n" + start + "\r\n" + end + "\r\nDTSTAMP:20150101T000000Z\r\n"
                + String.join("\r\n", lines) + "\r\nEND:VEVENT\r\n";
    }

    /**
     * Each timed event runs from 10:00 to 12:30 UTC on the given day offset.
     */
    private static String timed(int days, String summary, String description, String location) {
        return event("DTSTART:" + utc(day(days, 10, 0)), "DTEND:" + utc(day(days, 12, 30)),
                "SUMMARY:" + summary, "DESCRIPTION:" + description, "LOCATION:" + location);
    }

    /** Writes the feed of calendar number index in TermineActivity.calendars. */
    private void feed(int index, String... events) throws Exception {
        // The host and path are taken from the calendar's own URL, so the activity downloads
        // exactly this file.
        URI url = new URI(TermineActivity.calendars[index].getUrl());
        site.write(url.getHost(), url.getPath(), "BEGIN:VCALENDAR\r\nVERSION:2.0\r\n"
                + String.join("", events) + "END:VCALENDAR\r\n", StandardCharsets.UTF_8);
    }

    private void twoCalendars() throws Exception {
        // Calendar 0 holds a timed event tomorrow, an all-day event from day 3 to day 4 and one
        // three days ago. Calendar 1 holds a single timed event on day 2, so sorting by start has
        // to interleave the two feeds.
        feed(0, timed(1, "Elternabend", "Für alle Eltern", "Aula"),
                event("DTSTART;VALUE=DATE:" + date(day(3, 0, 0)), "DTEND;VALUE=DATE:" + date(day(4, 0, 0)),
                        "SUMMARY:Sportfest der Ober", " stufe", "DESCRIPTION:", "LOCATION:Sportplatz"),
                timed(-3, "Vorbei", "", ""));
        feed(1, timed(2, "Abiturprüfung Deutsch", "Schriftlich", "Raum 101"));
    }

    /** TermineActivity as PlanActivity's menu opens it. */
    private ActivityController<TermineActivity> open() {
        // Using the intent that the menu actually started gives TermineActivity whatever extras
        // PlanActivity puts on it.
        PlanActivity plan = Robolectric.buildActivity(PlanActivity.class).setup().get();
        shadowOf(plan).clickMenuItem(R.id.action_termine);
        return Robolectric.buildActivity(TermineActivity.class, shadowOf(plan).getNextStartedActivity()).setup();
    }

    private static TermineActivity downloaded(ActivityController<TermineActivity> controller) throws Exception {
        TestSite.finish(controller.get().downloadTask);
        return controller.get();
    }

    /** Each row of the list: its summary, or its summary and date text joined with '|'. */
    private static List<String> rows(TermineActivity activity, boolean withDate) {
        List<String> rows = new ArrayList<>();
        ListView list = activity.getListView();
        // Builds each row with getView and no convertView, so no layout pass is needed.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            String summary = ((TextView) row.findViewById(R.id.summary_text_view)).getText().toString();
            rows.add(withDate ? summary + "|" + ((TextView) row.findViewById(R.id.date_text_view)).getText() : summary);
        }
        return rows;
    }

    private static String expectedDate(int days, boolean timed) {
        // The formatters take no zone, so they render in the Berlin default. In winter, 10:00 and
        // 12:30 UTC become, for example, "Montag, 2.3.2015, 11:00 - 13:30 Uhr".
        Calendar c = day(days, 10, 0);
        SimpleDateFormat f = new SimpleDateFormat(timed ? "EEEE, d.M.yyyy, H:mm" : "EEEE, d.M.yyyy", Locale.GERMAN);
        return f.format(c.getTime()) + (timed ? " - " + new SimpleDateFormat("H:mm").format(day(days, 12, 30).getTime()) + " Uhr" : "");
    }

    /** Lays the dialog out on a phone-sized screen, as showing it does, so that its list has rows. */
    private static AlertDialog shown(AlertDialog dialog) {
        // Measures and lays out the dialog at exactly 480 by 800 pixels.
        View screen = dialog.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        return dialog;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstOpenDownloadsAndListsUpcomingEventsByStart() throws Exception {
        twoCalendars();
        site.start();

        TermineActivity activity = downloaded(open());

        // The event from three days ago is absent, and the rows of both feeds are ordered by
        // start: day 1, day 2, then the all-day event on day 3.
        assertEquals(Arrays.asList("Elternabend|" + expectedDate(1, true),
                "Abiturprüfung Deutsch|" + expectedDate(2, true),
                "Sportfest der Oberstufe|" + expectedDate(3, false)), rows(activity, true));
        assertFalse(activity.refreshLayout.isRefreshing());
    }

    @Test
    public void refreshFromMenuDownloadsAgain() throws Exception {
        twoCalendars();
        site.start();
        TermineActivity activity = downloaded(open());
        // Rewrites calendar 1's feed after the first download, adding an event on day 5 that only
        // a second download can bring in.
        feed(1, timed(2, "Abiturprüfung Deutsch", "Schriftlich", "Raum 101"), timed(5, "Abiball", "", "Stadthalle"));

        shadowOf(activity).clickMenuItem(R.id.action_download);
        TestSite.finish(activity.downloadTask);

        assertEquals(Arrays.asList("Elternabend", "Abiturprüfung Deutsch", "Sportfest der Oberstufe", "Abiball"),
                rows(activity, false));
    }

    @Test
    public void everyFeedFailingShowsUnavailableDialog() throws Exception {
        // Only the host directory of calendar 0 is created and no feed file is written, so every
        // request finds nothing.
        new File(site.getRoot(), new URI(TermineActivity.calendars[0].getUrl()).getHost()).mkdirs();
        site.start();

        downloaded(open());

        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith("Der Terminplan ist im Moment nicht verfügbar."));
    }

    @Test
    public void unreadableFeedShowsErrorDialogWhoseReportIsMailed() throws Exception {
        // "morgen" is not an iCalendar date-time, so parsing fails. The test expects an error
        // dialog whose positive button leads to a mailed report that names the ParseException.
        feed(0, event("DTSTART:morgen", "DTEND:übermorgen", "SUMMARY:Kaputt", "DESCRIPTION:", "LOCATION:"));
        site.start();
        TermineActivity activity = downloaded(open());

        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Fehler", shadowOf(error).getTitle().toString());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        String report = PlanActivityTest.sendReport(activity, "Termine fehlen");
        assertTrue(report.contains("ParseException"));
    }

    @Test
    public void offlineRefreshShowsToast() throws Exception {
        twoCalendars();
        site.start();
        TermineActivity activity = downloaded(open());
        // A null active network makes the device look offline. The refresh should then show a
        // toast and leave downloadTask null.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        shadowOf(activity).clickMenuItem(R.id.action_download);

        assertEquals("Keine Internetverbindung verfügbar!", ShadowToast.getTextOfLatestToast());
        assertEquals(null, activity.downloadTask);
    }

    @Test
    public void filterShowsCheckedCalendarsOnlyUntilTheScreenIsLeft() throws Exception {
        twoCalendars();
        site.start();
        ActivityController<TermineActivity> controller = open();
        TermineActivity activity = downloaded(controller);

        shadowOf(activity).clickMenuItem(R.id.action_filter);
        AlertDialog filter = shown(ShadowAlertDialog.getLatestAlertDialog());
        // Unchecking item 0 leaves only calendar 1's event; unchecking item 1 on the next pass
        // leaves nothing, which shows the empty-filter toast.
        shadowOf(filter).clickOnItem(0);
        filter.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("Abiturprüfung Deutsch"), rows(activity, false));

        shadowOf(activity).clickMenuItem(R.id.action_filter);
        filter = shown(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(filter).clickOnItem(1);
        filter.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Keine Termine für den aktuellen Filter!", ShadowToast.getTextOfLatestToast());

        controller.pause().stop().destroy();
        CalendarDatabase database = new CalendarDatabase(context).open();
        // Three enabled events remain after destroy, the same number the list showed unfiltered,
        // so unchecking did not stay in the database.
        assertEquals(3, database.getEnabledEvents().getCount());
        database.close();
    }

    @Test
    public void searchListsMatchingEventsAndClosingReturnsToTheList() throws Exception {
        twoCalendars();
        site.start();
        TermineActivity activity = downloaded(open());
        // Runs queued main-thread work before the search view is looked up.
        idle();
        SearchView search = activity.findViewById(R.id.search);

        search.setIconified(false);
        // The lowercase query matches "Abiturprüfung", and setQuery with false does not submit, so
        // the list filters as the text changes and ignores case.
        search.setQuery("abitur", false);
        assertEquals(Arrays.asList("Abiturprüfung Deutsch"), rows(activity, false));

        // Iconifying the view closes the search and brings back all three rows.
        search.setIconified(true);
        assertEquals(3, rows(activity, false).size());
    }

    @Test
    public void tappingAnEventShowsDetailsThatGoToTheCalendarApp() throws Exception {
        twoCalendars();
        site.start();
        TermineActivity activity = downloaded(open());
        ListView list = activity.getListView();

        // Row 1 is the day-2 event of calendar 1, given the start order shown in the first test.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getItemIdAtPosition(1));
        Intent show = shadowOf(activity).getNextStartedActivity();
        TerminDetailActivity detail = Robolectric.buildActivity(TerminDetailActivity.class, show).setup().get();

        assertEquals("Abiturprüfung Deutsch", ((TextView) detail.findViewById(R.id.detail_summary)).getText().toString());
        assertEquals("Datum: " + expectedDate(2, true), ((TextView) detail.findViewById(R.id.detail_date)).getText().toString());
        assertEquals("Beschreibung: Schriftlich", ((TextView) detail.findViewById(R.id.detail_description)).getText().toString());
        assertEquals("Ort: Raum 101", ((TextView) detail.findViewById(R.id.detail_location)).getText().toString());
        // Calendar 1's group name is what the detail shows and what the insert description below
        // carries in brackets.
        assertEquals("Termingruppe: Abitur", ((TextView) detail.findViewById(R.id.detail_kalender)).getText().toString());

        // The last child of the content root is the button that hands the event to the calendar
        // app.
        ViewGroup screen = (ViewGroup) ((ViewGroup) detail.findViewById(android.R.id.content)).getChildAt(0);
        ((Button) screen.getChildAt(screen.getChildCount() - 1)).performClick();
        Intent insert = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, insert.getData());
        assertEquals("Abiturprüfung Deutsch", insert.getStringExtra(CalendarContract.Events.TITLE));
        // Divided by 1000 because day() keeps the current millisecond while the intent's value may
        // not.
        assertEquals(day(2, 10, 0).getTimeInMillis() / 1000, insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0) / 1000);
        assertEquals(day(2, 12, 30).getTimeInMillis() / 1000, insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0) / 1000);
        assertFalse(insert.getBooleanExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true));
        assertEquals("RMS Fulda (Abitur)\nSchriftlich", insert.getStringExtra(CalendarContract.Events.DESCRIPTION));
        assertEquals("Raum 101", insert.getStringExtra(CalendarContract.Events.EVENT_LOCATION));

        // Overwrites every stored start with text that cannot be parsed and reloads. Tapping a row
        // must then show the error dialog instead of starting the detail screen.
        activity.eventRepository.database.execSQL("UPDATE event SET start = 'morgen'");
        activity.loadEvents(true);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getItemIdAtPosition(0));
        assertEquals("Fehler", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    private static KalenderEvent at(String start, String end, boolean allDay) throws Exception {
        // Start and end use the form yyyy-MM-dd HH:mm:ss; every other field is fixed.
        return new KalenderEvent("Termin", start, end, allDay, "Beschreibung", "Ort", "Ferien");
    }

    @Test
    public void dateTextCoversSameDaySeveralDaysAcrossAYearAndAllDay() throws Exception {
        // Each case pins one rule. A single day shows the date once with a time range. A one-day
        // all-day event shows the date only. Several days in one year put the year only on the end
        // date. A timed span over days puts "Uhr" after the start time. A span across the new year
        // puts a year on both sides.
        assertEquals("Montag, 2.3.2015, 10:00 - 12:30 Uhr", at("2015-03-02 10:00:00", "2015-03-02 12:30:00", false).getDisplayText());
        assertEquals("Montag, 2.3.2015", at("2015-03-02 00:00:00", "2015-03-02 00:00:00", true).getDisplayText());
        assertEquals("Montag, 2.3. - Mittwoch, 4.3.2015", at("2015-03-02 00:00:00", "2015-03-04 00:00:00", true).getDisplayText());
        assertEquals("Montag, 2.3., 8:05 Uhr - Dienstag, 3.3.2015, 9:00",
                at("2015-03-02 08:05:00", "2015-03-03 09:00:00", false).getDisplayText());
        assertEquals("Mittwoch, 31.12.2014 - Donnerstag, 1.1.2015", at("2014-12-31 00:00:00", "2015-01-01 00:00:00", true).getDisplayText());
    }

    @Test
    public void anEventIsOverOnlyAfterItsEndAndAnAllDayOneAfterItsLastDay() throws Exception {
        // Builds today's midnight and the times one minute before and one minute after now, all in
        // the default zone.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Calendar now = Calendar.getInstance();
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now.getTime()) + " 00:00:00";
        now.add(Calendar.MINUTE, -1);
        String minuteAgo = f.format(now.getTime());
        now.add(Calendar.MINUTE, 2);
        String inAMinute = f.format(now.getTime());

        assertTrue(at(today, minuteAgo, false).isOver());
        assertFalse(at(today, inAMinute, false).isOver());
        // An all-day event ending today is not over yet, because it counts until its last day has
        // ended.
        assertFalse(at(today, today, true).isOver());
        assertTrue(at("2015-03-02 00:00:00", "2015-03-02 00:00:00", true).isOver());
    }

    @Test
    public void eventCrossesAParcelWhole() throws Exception {
        KalenderEvent event = at("2015-03-02 10:00:00", "2015-03-02 12:30:00", false);
        Parcel parcel = Parcel.obtain();
        event.writeToParcel(parcel, 0);
        // Rewinds to the start so that createFromParcel reads what writeToParcel wrote.
        parcel.setDataPosition(0);

        KalenderEvent copy = (KalenderEvent) KalenderEvent.CREATOR.createFromParcel(parcel);

        // All seven fields, including the all-day flag, must survive the round trip unchanged.
        assertEquals(Arrays.asList("Termin", "Beschreibung", "Ort", "Ferien", "2015-03-02 10:00:00", "2015-03-02 12:30:00", false),
                Arrays.asList(copy.getTitle(), copy.getDescription(), copy.getLocation(), copy.getCategory(),
                        copy.getStartText(), copy.getEndText(), copy.isAllDay()));
        parcel.recycle();
    }
}
