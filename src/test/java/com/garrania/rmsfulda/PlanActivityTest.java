/*
 * Robolectric tests for the plan screen, run against a local TestSite that serves two Untis-style
 * day pages built by page(). Tests store a class and login, launch PlanActivity through the
 * launcher intent, and trigger a refresh by menu, pull or resume. They then read back the table,
 * the Stand line, toasts, dialogs and started intents. They cover the empty first launch and the
 * what's-new notice, filtering and ordering of one class's rows, and the Q-class markers. They
 * also cover class choice, login handling, server errors, a failing parse with its mailed report,
 * offline refresh, change-driven refresh on resume, sharing, menu navigation and the drag rules
 * for pull-to-refresh.
 */
package com.garrania.rmsfulda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlanActivityTest {
    /**
     * Day pages live at subst_00<day>.htm, so page(1, ...) writes oberstufe/untis/subst_001.htm.
     */
    private static final String PAGE = "oberstufe/untis/subst_00%d.htm";

    @Rule
    public TestSite site = new TestSite();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    private ActivityController<PlanActivity> launch() {
        // Uses the manifest's launcher intent, so the screen starts the way the home screen starts
        // it.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage("com.garrania.rmsfulda");
        return Robolectric.buildActivity(PlanActivity.class, launch).setup();
    }

    /** A stored class and login, and the what's-new dialog already seen. */
    private void store(String className, String username, String password) {
        // commit() writes synchronously, so the activity launched next reads these values. A null
        // value removes the key, which is how a test starts with no class chosen.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref_klassen_list", className)
                .putString("pref_username", username)
                .putString("pref_password", password)
                .putBoolean("whatsnew_shownforversion_1", true)
                .commit();
    }

    /** An Untis page: date line, Stand line, a table whose cells are split at '|'. */
    private File page(int day, String date, String stand, String header, String... rows) throws Exception {
        // The page holds a mon_title div with the date, a paragraph starting with Stand:, then a
        // mon_list table whose first row has th cells and whose other rows have td cells.
        StringBuilder html = new StringBuilder("<html><head><title>Untis</title></head><body>\n")
                .append("<div class=\"mon_title\">").append(date).append("</div>\n")
                .append("<p>Stand: ").append(stand).append("</p>\n<table class=\"mon_list\">\n<tr class='list'>");
        // split takes a regex, so the bar is escaped; "10a|5|D" yields three cells.
        for (String cell : header.split("\\|")) {
            html.append("<th class=\"list\">").append(cell).append("</th>");
        }
        html.append("</tr>\n");
        for (String row : rows) {
            html.append("<tr class='list'>");
            for (String cell : row.split("\\|")) {
                html.append("<td class=\"list\">").append(cell).append("</td>");
            }
            html.append("</tr>\n");
        }
        // The returned File lets a test change the page's modification time later.
        return site.write(TestSite.SCHOOL, String.format(PAGE, day), html.append("</table>\n</body></html>\n").toString(),
                StandardCharsets.ISO_8859_1);
    }

    private void weekOf10a() throws Exception {
        // Every row lists class, lesson, subject, teacher, text and room, in the header's order.
        String header = "Klasse(n)|Stunde|Vertretungs-Fach|Vertretungskraft|Vertretungs-Text|(Raum)";
        // Monday holds two 10a rows out of order, lessons 5 and 3 - 4, plus rows of other classes
        // that must be filtered out.
        page(1, "12.1.2015 Montag", "11.1.2015 18:30", header,
                "10a|5|D|Mül|Vertretung|102", "10b|1|E|Bau|&nbsp;|103", "10a|3 - 4|M|Sch|&nbsp;|101",
                "Q2|2|Ph|Kle|&nbsp;|201");
        // Tuesday adds a 10a row with a blank lesson, which the expected plan shows as -, and a
        // lesson range 6-7.
        page(2, "13.1.2015 Dienstag", "11.1.2015 18:30", header, "10c|1|Ku|Rot|&nbsp;|104", "10a|6-7|Sp|Hah|&nbsp;|Halle",
                "10a|&nbsp;|Ku|Rot|Aufsicht|104");
    }

    /** Each line of the plan: a headline, or a row's cells joined with '|'. */
    private static List<String> plan(PlanActivity activity) {
        // Every child that is not a row is cast to TextView, so the table may hold only rows and
        // text headlines.
        List<String> lines = new ArrayList<>();
        TableLayout table = activity.findViewById(R.id.tableLayout);
        for (int i = 0; i < table.getChildCount(); i++) {
            View child = table.getChildAt(i);
            if (child instanceof TableRow) {
                StringBuilder row = new StringBuilder();
                for (int j = 0; j < ((TableRow) child).getChildCount(); j++) {
                    // Cells are joined with '|' without a leading bar, so a five-cell row gives
                    // four bars.
                    row.append(j == 0 ? "" : "|").append(((TextView) ((TableRow) child).getChildAt(j)).getText());
                }
                lines.add(row.toString());
            } else {
                lines.add(((TextView) child).getText().toString());
            }
        }
        return lines;
    }

    private static String stand(PlanActivity activity) {
        return ((TextView) activity.findViewById(R.id.textViewStand)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger's pull down on the window, starting inside the view: 20 moves of 5 dp. */
    private static void pull(View view) {
        View window = view.getRootView();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The touch starts 50 px right of and 10 px below the view's top-left in window
        // coordinates. Each step is 5 dp, so at density 2 a step is 10 px and the pull covers 200
        // px.
        float x = at[0] + 50, y = at[1] + 10, step = 5 * view.getResources().getDisplayMetrics().density;
        long now = SystemClock.uptimeMillis();
        // Events go to the root view, so the normal touch dispatch, parents included, decides
        // which view handles them.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 20; i++) {
            window.dispatchTouchEvent(MotionEvent.obtain(now, now + 10 * i, MotionEvent.ACTION_MOVE, x, y + i * step, 0));
        }
        // The up event comes 300 ms after the down, at the last move's position.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, x, y + 20 * step, 0));
    }

    @Test
    public void launcherShowsEmptyPlanAndWhatsNewOnce() {
        PlanActivity activity = launch().get();

        // Without stored data, both days show only a headline saying there are no substitutions.
        assertEquals(Arrays.asList("Tag 1: Keine Vertretungen", "Tag 2: Keine Vertretungen"), plan(activity));
        assertEquals("Keine Daten verfügbar. Bitte aktualisieren!", stand(activity));
        AlertDialog whatsNew = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Was ist neu in Version 1.0?", shadowOf(whatsNew).getTitle().toString());
        assertTrue(shadowOf(whatsNew).getMessage().toString().startsWith("Termine der Schule mit Filter und Suche\n"));
        // After the notice is confirmed, a fresh launch with the same preferences must show no
        // alert dialog.
        whatsNew.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        ShadowAlertDialog.reset();
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void refreshFromMenuShowsTheClassesPlanOrderedByLesson() throws Exception {
        weekOf10a();
        site.start();
        store("10a", site.username, site.password);
        PlanActivity activity = launch().get();

        // The menu refresh runs loadTask. The expected plan keeps only 10a rows, sorts them by
        // lesson, shows &nbsp; cells as empty and writes a blank lesson as -.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        TestSite.finish(activity.loadTask);

        assertEquals(Arrays.asList("Montag, 12.1.", "Std.|Fach|Lehrer|Text|Raum", "3 - 4|M|Sch||101",
                "5|D|Mül|Vertretung|102", "Dienstag, 13.1.", "Std.|Fach|Lehrer|Text|Raum", "-|Ku|Rot|Aufsicht|104",
                "6-7|Sp|Hah||Halle"), plan(activity));
        assertEquals("Stand: 11.1.2015 18:30", stand(activity));
        // The spinner is off once a menu refresh has completed.
        assertFalse(activity.refreshLayout.isRefreshing());
    }

    @Test
    public void pullDownRefreshesAndMarksEvaEntfallAndKlausurForAQClass() throws Exception {
        String header = "Klasse|Std.|Fach|Lehrer|Text|Raum";
        // Q2 rows carry the markers: teacher + becomes EVA, teacher --- becomes Entfall, and text
        // KL turns the subject into Klausur. The Q1 and 10a rows are dropped.
        page(1, "15.1.2015 Donnerstag", "14.1.2015 7:00", header,
                "Q2|2|Ph|+|&nbsp;|201", "Q1|1|Ch|Kle|&nbsp;|202", "Q2|6|Ch|---|&nbsp;|202");
        List<String> rows = new ArrayList<>(Arrays.asList("Q2|1|Bio|Gru|KL|203", "10a|3|D|Mül|&nbsp;|101"));
        // Forty extra rows make the plan taller than the scroll view, as canScrollVertically
        // checks below, so the pull is tried on a plan that can scroll.
        rows.addAll(Collections.nCopies(40, "Q2|8|Sp|Hah|&nbsp;|Halle"));
        page(2, "16.1.2015 Freitag", "14.1.2015 7:00", header, rows.toArray(new String[0]));
        site.start();
        store("Q2", site.username, site.password);
        PlanActivity activity = launch().get();
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        TestSite.finish(activity.loadTask);
        PlanLoadTask menuLoad = activity.loadTask;
        idle();
        assertTrue(activity.findViewById(R.id.verticalScrollView).canScrollVertically(1));

        // The pull must show the spinner and start a fresh load task, distinct from the menu's.
        pull(activity.refreshLayout);
        assertTrue(activity.refreshLayout.isRefreshing());
        assertNotSame(menuLoad, activity.loadTask);
        TestSite.finish(activity.loadTask);

        List<String> expected = new ArrayList<>(Arrays.asList("Donnerstag, 15.1.", "Std.|Fach|Lehrer|Text|Raum",
                "2|Ph|EVA||201", "6|Ch|Entfall||202", "Freitag, 16.1.", "Std.|Fach|Lehrer|Text|Raum",
                "1|Klausur|Gru|KL|203"));
        expected.addAll(Collections.nCopies(40, "8|Sp|Hah||Halle"));
        assertEquals(expected, plan(activity));
    }

    @Test
    public void classChooserStoresTheChosenClassAndShowsItsPlan() throws Exception {
        weekOf10a();
        site.start();
        // With no class stored, refresh opens the class chooser instead of loading.
        store(null, site.username, site.password);
        PlanActivity activity = launch().get();

        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming without a choice gives a toast. The test then takes the latest dialog again
        // and picks item 0, the first class offered, which is 10a here.
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Bitte wählen Sie eine Klasse aus!", ShadowToast.getTextOfLatestToast());

        chooser = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(chooser).clickOnItem(0);
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        TestSite.finish(activity.loadTask);

        // The choice is stored under pref_klassen_list, and its plan is loaded.
        assertEquals("10a", PreferenceManager.getDefaultSharedPreferences(context).getString("pref_klassen_list", null));
        assertEquals("3 - 4|M|Sch||101", plan(activity).get(2));
    }

    @Test
    public void loginDialogStoresCredentialsAndRefreshes() throws Exception {
        weekOf10a();
        site.start();
        store("10a", site.username, "alt");
        PlanActivity activity = launch().get();

        shadowOf(activity).clickMenuItem(R.id.action_login);
        Dialog login = ShadowDialog.getLatestDialog();
        EditText username = login.findViewById(R.id.edit_username);
        EditText password = login.findViewById(R.id.edit_password);
        // The dialog opens prefilled with the stored login.
        assertEquals(site.username, username.getText().toString());
        assertEquals("alt", password.getText().toString());

        // A password made of a single space is rejected like an empty one, and the dialog stays
        // open.
        password.setText(" ");
        login.findViewById(R.id.btnSave).performClick();
        assertEquals("Bitte geben Sie die Anmeldedaten ein!", ShadowToast.getTextOfLatestToast());
        assertTrue(login.isShowing());

        password.setText(site.password);
        // The IME done action saves like the button: the dialog closes, the password is stored and
        // a load runs.
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(login.isShowing());
        TestSite.finish(activity.loadTask);
        assertEquals(site.password, PreferenceManager.getDefaultSharedPreferences(context).getString("pref_password", null));
        assertEquals("Montag, 12.1.", plan(activity).get(0));

        shadowOf(activity).clickMenuItem(R.id.action_login);
        login = ShadowDialog.getLatestDialog();
        login.findViewById(R.id.btnCancel).performClick();
        assertFalse(login.isShowing());
    }

    @Test
    public void rejectedOrMissingCredentialsAskForLogin() throws Exception {
        weekOf10a();
        site.start();
        // Two cases, each with its expected toast: empty credentials, and a password the site
        // rejects.
        for (String[] login : new String[][]{{"", "", "Bitte geben sie zuerst die Anmeldedaten ein!"},
                {site.username, "falsch", "Bitte überprüfen sie die Anmeldedaten!"}}) {
            store("10a", login[0], login[1]);
            PlanActivity activity = launch().get();
            // The reset comes after launch, so the latest dialog afterwards is the one the refresh
            // opened.
            ShadowDialog.reset();

            shadowOf(activity).clickMenuItem(R.id.action_refresh);
            TestSite.finish(activity.loadTask);

            assertEquals(login[2], ShadowToast.getTextOfLatestToast());
            // Both cases end in the login dialog, recognised by its username field.
            assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.edit_username));
        }
    }

    @Test
    public void otherStatusShowsUnavailableDialog() throws Exception {
        // No pages are written; the refresh must end in the unavailable dialog.
        site.start();
        store("10a", site.username, site.password);
        PlanActivity activity = launch().get();

        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        TestSite.finish(activity.loadTask);

        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith("Der Vertretungsplan ist im Moment nicht verfügbar."));
    }

    @Test
    public void failureShowsErrorDialogWhoseReportIsMailed() throws Exception {
        // The header has three cells but the 10a row only two. The load fails on that with
        // ArrayIndexOutOfBoundsException, and the trace must reach the mailed report.
        page(1, "12.1.2015 Montag", "11.1.2015 18:30", "Klasse|Stunde|Fach", "10a|2");
        page(2, "13.1.2015 Dienstag", "11.1.2015 18:30", "Klasse|Stunde|Fach");
        site.start();
        store("10a", site.username, site.password);
        PlanActivity activity = launch().get();

        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        TestSite.finish(activity.loadTask);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Fehler", shadowOf(error).getTitle().toString());
        // The error dialog's positive button opens the report dialog that sendReport fills in.
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        String report = sendReport(activity, "Plan lädt nicht");
        assertTrue(report.contains("ArrayIndexOutOfBoundsException"));
    }

    @Test
    public void reportFromMenuWritesFileAndStartsMailChooser() throws Exception {
        // A known password, so the report can be searched for it.
        store("10a", "schueler", "geheim");
        PlanActivity activity = launch().get();

        shadowOf(activity).clickMenuItem(R.id.action_fehler);
        String report = sendReport(activity, "Die Tabelle ist leer");

        assertTrue(report.startsWith("App: RMS Fulda Android\nApp-Version: 1.0 (1)\nDatum: "));
        assertTrue(report.contains("Beschreibung:{\nDie Tabelle ist leer\n}"));
        // A report started from the menu carries --- as its stack trace.
        assertTrue(report.contains("StackTrace:{\n---\n}"));
        assertTrue(report.contains("pref_password : ***\n"));
        assertFalse(report.contains("geheim"));
    }

    /** Types the description into the open report dialog, sends it and returns the file that the mail carries. */
    static String sendReport(android.app.Activity activity, String description) throws Exception {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Fehler melden", shadowOf(dialog).getTitle().toString());
        ((EditText) dialog.findViewById(R.id.editTextFehler)).setText(description);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        // Requires an EXTRA_STREAM; a report that fell back to body text has none, and this line
        // then throws.
        File file = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(file.getName().startsWith("fehler_"));
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void offlineRefreshShowsToastAndDownloadsNothing() {
        store("10a", "schueler", "geheim");
        PlanActivity activity = launch().get();
        // A null active network makes the app treat the device as offline.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        shadowOf(activity).clickMenuItem(R.id.action_refresh);

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Keine Internetverbindung!"));
        assertNull(activity.loadTask);
    }

    @Test
    public void resumeRefreshesOnlyWhenThePlanChanged() throws Exception {
        weekOf10a();
        // Overwrites day 1 with a smaller page whose modification time the test controls.
        File first = page(1, "12.1.2015 Montag", "11.1.2015 18:30", "Klasse|Stunde|Fach", "10a|2|D");
        first.setLastModified(1_600_000_000_000L);
        site.start();
        store("10a", site.username, site.password);
        ActivityController<PlanActivity> controller = launch();
        PlanActivity activity = controller.get();
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        TestSite.finish(activity.loadTask);

        // Resume starts autoRefreshTask; with the time unchanged, it starts no load.
        controller.pause().resume();
        TestSite.finish(activity.autoRefreshTask);
        assertNull(activity.loadTask);

        // Moving the time on by 60 000 ms makes the resume check start a load.
        first.setLastModified(1_600_000_060_000L);
        controller.pause().resume();
        TestSite.finish(activity.autoRefreshTask);
        assertNotNull(activity.loadTask);
        TestSite.finish(activity.loadTask);

        // the site answers without Last-Modified for a file whose time is unknown
        first.setLastModified(0);
        controller.pause().resume();
        TestSite.finish(activity.autoRefreshTask);
        // Without that header, the check starts no load either.
        assertNull(activity.loadTask);
    }

    @Test
    public void shareStartsSendChooser() {
        PlanActivity activity = launch().get();

        shadowOf(activity).clickMenuItem(R.id.action_share);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text starts with the invitation to get the app.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Hol dir jetzt die App"));
    }

    @Test
    public void menuOpensSettingsEventsAndExamPlan() {
        PlanActivity activity = launch().get();
        // items and screens are parallel arrays: the menu item at index i must open the activity
        // at index i.
        int[] items = {R.id.action_settings, R.id.action_termine, R.id.action_klausuren_zeigen};
        Class<?>[] screens = {SettingsActivity.class, TermineActivity.class, KlausurenActivity.class};

        for (int i = 0; i < items.length; i++) {
            shadowOf(activity).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void sidewaysDragTurnsPullOffAndTopTurnsItOn() {
        PlanActivity activity = launch().get();
        MyHorizontalScrollView table = activity.findViewById(R.id.container_tabelle);
        MyScrollView plan = activity.findViewById(R.id.verticalScrollView);

        // The arguments are (l, t, oldl, oldt); a horizontal move of 40 px counts as a sideways
        // drag and turns the pull off.
        table.onScrollChanged(40, 0, 0, 0);
        assertFalse(activity.refreshLayout.isEnabled());

        // Scrolling the plan back to the top, t 0 from 30, turns the pull on again.
        plan.onScrollChanged(0, 0, 0, 30);
        assertTrue(activity.refreshLayout.isEnabled());

        // the fling that goes on after the finger lifts is no drag
        table.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        table.onScrollChanged(80, 0, 40, 0);
        assertTrue(activity.refreshLayout.isEnabled());
    }
}
