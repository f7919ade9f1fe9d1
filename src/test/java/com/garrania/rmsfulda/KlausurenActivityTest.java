/*
 * Robolectric tests for the Klausuren screen, run against a local TestSite. The tests write the
 * index page and PDF files they need, start the site and store credentials. They then open the
 * screen the way the plan menu does, press download, and check the stored file, the started view
 * intent or the dialog shown. They cover relative links and links on the next line, an already
 * present PDF, a rejected login, an unavailable page, and a failing download with its mailed
 * report.
 */
package com.garrania.rmsfulda;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;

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

@RunWith(RobolectricTestRunner.class)
public class KlausurenActivityTest {
    /**
     * A minimal PDF body; comparing bytes after a download shows the file was copied unchanged.
     */
    private static final String PDF = "%PDF-1.4\n1 0 obj << /Type /Catalog >> endobj\ntrailer << /Root 1 0 R >>\n%%EOF\n";

    @Rule
    public TestSite site = new TestSite();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    private void index(String... lines) throws Exception {
        // Wraps the given lines in a small HTML list. Each argument becomes its own line, which
        // matters for the line-by-line link search.
        site.write(TestSite.SCHOOL, "oberstufe/index.html", "<html><body>\n<ul>\n" + String.join("\n", lines)
                + "\n</ul>\n</body></html>\n", StandardCharsets.ISO_8859_1);
    }

    private void login(String password) {
        // Also marks the what's-new notice as seen, as PlanActivityTest.store does.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_username", site.username)
                .putString("pref_password", password).putBoolean("whatsnew_shownforversion_1", true).commit();
    }

    /** KlausurenActivity as PlanActivity's menu opens it. */
    private ActivityController<KlausurenActivity> open() {
        PlanActivity plan = Robolectric.buildActivity(PlanActivity.class).setup().get();
        shadowOf(plan).clickMenuItem(R.id.action_klausuren_zeigen);
        // Starts KlausurenActivity with exactly the intent that the plan menu fired.
        return Robolectric.buildActivity(KlausurenActivity.class, shadowOf(plan).getNextStartedActivity()).setup();
    }

    private static KlausurenActivity download(KlausurenActivity activity) throws Exception {
        // Clicks download, then hands the new downloadTask to TestSite.finish before returning, so
        // callers check the finished outcome.
        activity.findViewById(R.id.btn_download).performClick();
        TestSite.finish(activity.downloadTask);
        return activity;
    }

    private static void assertOpensPdf(KlausurenActivity activity) {
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(activity.pdfFile), view.getData());
        assertEquals("application/pdf", view.getType());
    }

    private static File pdfFile() {
        // The location the tests expect activity.pdfFile to have, under external storage.
        return new File(Environment.getExternalStorageDirectory(), "RMS Fulda/klausurenplan.pdf");
    }

    @Test
    public void downloadFollowsTheRelativeLinkStoresAndOpensThePdf() throws Exception {
        // The relative link is resolved against the index page's directory, so the file must sit
        // at oberstufe/downloads/klausurenplan.pdf.
        index("<li><a href=\"downloads/klausurenplan.pdf\">Klausurenplan Q-Phase</a></li>");
        site.write(TestSite.SCHOOL, "oberstufe/downloads/klausurenplan.pdf", PDF, StandardCharsets.ISO_8859_1);
        site.start();
        login(site.password);
        KlausurenActivity activity = open().get();
        assertFalse(activity.findViewById(R.id.btn_open).isEnabled());

        download(activity);

        assertArrayEquals(PDF.getBytes(StandardCharsets.ISO_8859_1), Files.readAllBytes(pdfFile().toPath()));
        assertOpensPdf(activity);
        assertEquals("Aktualisieren", ((Button) activity.findViewById(R.id.btn_download)).getText().toString());
        assertTrue(activity.findViewById(R.id.btn_open).isEnabled());
    }

    @Test
    public void absoluteLinkOnTheNextLineIsDownloaded() throws Exception {
        // The first line mentions Klausuren but has no href, so the search moves to the next line,
        // whose absolute link is fetched unchanged.
        index("<li>Klausurenplan", "<a href=\"http://rms-fulda.de/dateien/plan.pdf\">PDF</a></li>");
        site.write(TestSite.SCHOOL, "dateien/plan.pdf", PDF, StandardCharsets.ISO_8859_1);
        site.start();
        login(site.password);

        download(open().get());

        assertArrayEquals(PDF.getBytes(StandardCharsets.ISO_8859_1), Files.readAllBytes(pdfFile().toPath()));
    }

    @Test
    public void presentPdfOpensOnFirstResumeAndWithTheOpenButton() throws Exception {
        // The PDF exists before the activity is created, and no site is started.
        pdfFile().getParentFile().mkdirs();
        Files.write(pdfFile().toPath(), PDF.getBytes(StandardCharsets.ISO_8859_1));
        ActivityController<KlausurenActivity> controller = open();
        KlausurenActivity activity = controller.get();
        assertOpensPdf(activity);

        // A second resume must not open the PDF again; only the button does.
        controller.pause().resume();
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.btn_open).performClick();
        assertOpensPdf(activity);
    }

    @Test
    public void rejectedLoginAsksForCredentialsAndSavingDownloadsAgain() throws Exception {
        index("<li><a href=\"klausurenplan.pdf\">Klausurenplan</a></li>");
        site.write(TestSite.SCHOOL, "oberstufe/klausurenplan.pdf", PDF, StandardCharsets.ISO_8859_1);
        site.start();
        // The wrong password must end in the login dialog, prefilled with the stored value.
        login("falsch");
        KlausurenActivity activity = download(open().get());

        Dialog login = ShadowDialog.getLatestDialog();
        EditText password = login.findViewById(R.id.edit_password);
        assertEquals("falsch", password.getText().toString());
        // An empty password is refused with a toast.
        password.setText("");
        login.findViewById(R.id.btnSave).performClick();
        assertEquals("Bitte geben Sie die Anmeldedaten ein!", ShadowToast.getTextOfLatestToast());

        password.setText(site.password);
        // Saving valid credentials starts a new downloadTask, which is then finished; the dialog
        // closes and the PDF opens.
        login.findViewById(R.id.btnSave).performClick();
        TestSite.finish(activity.downloadTask);

        assertFalse(login.isShowing());
        assertOpensPdf(activity);
    }

    @Test
    public void otherStatusShowsUnavailableDialog() throws Exception {
        // No index page is written; the refresh must end in the unavailable dialog.
        site.start();
        login(site.password);

        download(open().get());

        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith("Der Klausurenplan ist im Moment nicht verfügbar."));
    }

    @Test
    public void missingLinkOrFailedDownloadShowsErrorDialogWhoseReportIsMailed() throws Exception {
        // No line mentions klausur, so the search runs off the end with no flag set and the
        // generic error dialog appears.
        index("<li>Termine</li>");
        site.start();
        login(site.password);
        KlausurenActivity activity = download(open().get());
        assertEquals("Fehler", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // This link contains "http" and is kept as it is. new URL then throws
        // MalformedURLException, whose trace the mailed report must contain.
        index("<li><a href=\"http//rms-fulda.de/klausurenplan.pdf\">Klausurenplan</a></li>");
        download(activity);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Fehler", shadowOf(error).getTitle().toString());
        // The positive button leads to the report dialog that sendReport fills in.
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        String report = PlanActivityTest.sendReport(activity, "Plan fehlt");
        assertTrue(report.contains("MalformedURLException"));
        assertTrue(report.contains("pref_password : ***"));
    }
}
