/*
 * Lets the user download the Klausurenplan PDF to external storage and view it in an external PDF
 * app. onCreate prepares the folders, the saved username and password, and an unshown progress
 * dialog. onDownload starts a KlausurenDownloadTask once, and later taps only show the progress
 * dialog again. onResume matches the buttons to whether the file exists and opens it by itself
 * only on the first resume. The dialog methods are public so that the task and the listeners can
 * call them, and each one first asks the app's canShowDialog for this activity.
 */
package com.garrania.rmsfulda;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Screen for the Klausurenplan PDF. It starts a KlausurenDownloadTask and opens pdfFile in another app.
 */
public class KlausurenActivity extends Activity {
    private Button downloadButton;
    private Button openButton;
    /**
     * Non-null once a download has been started; onDownload and onResume use it to choose between
     * starting a task and showing its progress.
     */
    KlausurenDownloadTask downloadTask;
    public File errorLogDir;
    public String username;
    public String password;
    ProgressDialog progressDialog;
    private boolean firstResume = true;
    /**
     * Fixed path under external storage, set in onCreate; openPdf, refreshPdfState and onResume
     * depend on it being set.
     */
    public File pdfFile;

    /**
     * Returns the full printed trace, including any causes, as text that can be put in an error
     * report.
     */
    public static String stackTraceToString(Exception e) {
        StringWriter result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        return result.toString();
    }

    /**
     * Uses a file URI with the PDF MIME type so that any installed viewer can handle it;
     * NO_HISTORY keeps the viewer off the back stack once the user leaves it. startActivity throws
     * ActivityNotFoundException if no app accepts PDFs.
     */
    private void openPdf() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.fromFile(pdfFile);
        intent.setDataAndType(uri, "application/pdf");
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        startActivity(intent);
    }

    /**
     * Same button update as onResume, except that it opens the PDF whenever the file exists, not
     * only on the first resume.
     */
    public void refreshPdfState() {
        Log.d("File exists?", String.valueOf(pdfFile.exists()));
        if (pdfFile.exists()) {
            downloadButton.setText(R.string.action_refresh);
            openButton.setEnabled(true);
            openPdf();
        } else {
            downloadButton.setText(R.string.action_download);
            openButton.setEnabled(false);
        }
    }

    /**
     * "Melden" passes the exception text on to KlausurenReportClickListener; "Abbrechen" has no
     * listener and only closes the dialog.
     */
    public void showUnknownErrorDialog(String exceptionMessage) {
        if (((RmsFuldaApp) getApplication()).canShowDialog(this)) {
            AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
            errorDialog.setTitle("Fehler").setMessage("Entschuldigung! Es ist ein unbekannter Fehler " +
                    "aufgetreten\nBitte melden Sie den Fehler, damit er schnellstmöglichst behoben werden kann.")
                    .setPositiveButton("Melden", new KlausurenReportClickListener(this, exceptionMessage)).
                    setNegativeButton("Abbrechen", null);
            errorDialog.create().show();
        }
    }

    /**
     * Prefills the fields from pref_username/pref_password, the same keys onCreate reads; Enter in
     * the password field goes through EnterKeyListener to the save button.
     */
    public void showLoginDialog() {
        if (((RmsFuldaApp) getApplication()).canShowDialog(this)) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            Dialog loginDialog = new Dialog(KlausurenActivity.this);
            loginDialog.setContentView(R.layout.dialog_login);
            loginDialog.setTitle("Login");
            final EditText etUsername = (EditText) loginDialog.findViewById(R.id.edit_username);
            final EditText etPassword = (EditText) loginDialog.findViewById(R.id.edit_password);
            Button btnCancel = (Button) loginDialog.findViewById(R.id.btnCancel);
            Button btnSave = (Button) loginDialog.findViewById(R.id.btnSave);
            etUsername.setText(settings.getString("pref_username", ""));
            etPassword.setText(settings.getString("pref_password", ""));
            etPassword.setOnEditorActionListener(new EnterKeyListener(this, btnSave));
            btnCancel.setOnClickListener(new KlausurenDialogDismissListener(this, loginDialog));
            btnSave.setOnClickListener(new CredentialsSaveListener(this, etUsername, etPassword,
                    settings, loginDialog));

            loginDialog.show();
        }
    }

    /**
     * The user's description field and the exception text both go to KlausurenErrorReportListener,
     * which runs when "Senden" is tapped.
     */
    public void showReportDialog(String exception) {
        if (((RmsFuldaApp) getApplication()).canShowDialog(this)) {
            View fehlerView = getLayoutInflater().inflate(R.layout.dialog_fehler, null);
            EditText etDescription = (EditText) fehlerView.findViewById(R.id.editTextFehler);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            AlertDialog.Builder fehlerReport = new AlertDialog.Builder(this);
            fehlerReport.setTitle("Fehler melden").setView(fehlerView)
                    .setPositiveButton("Senden", new KlausurenErrorReportListener(this, preferences, etDescription, exception))
                    .setNegativeButton("Abbrechen", null);
            fehlerReport.create().show();
        }
    }

    /**
     * OK is handled by KlausurenDialogCancelListener, not just by closing the dialog.
     */
    public void showUnavailableDialog() {
        if (((RmsFuldaApp) getApplication()).canShowDialog(this)) {
            AlertDialog.Builder ungueltigDialog = new AlertDialog.Builder(this);
            ungueltigDialog.setTitle("Fehler").setMessage("Der Klausurenplan ist im Moment nicht " +
                    "verfügbar.\nVersuchen Sie es später erneut.").setPositiveButton("OK", new KlausurenDialogCancelListener(this));
            AlertDialog ungueltigAlertDialog = ungueltigDialog.create();
            ungueltigAlertDialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_klausuren);

        // If the folder cannot be created, error logs fall back to the root of external storage.
        errorLogDir = new File(Environment.getExternalStorageDirectory(), "RMS Fulda/Fehlerdateien");
        boolean hasDirectory = errorLogDir.exists();
        if(!hasDirectory) {
            if (!errorLogDir.mkdirs()) {
                // Error directory could not be created
                errorLogDir = Environment.getExternalStorageDirectory();
            }
        }

        // The PDF folder is the parent of the error folder, so it may already exist after the step
        // above.
        pdfFile = new File(Environment.getExternalStorageDirectory(), "RMS Fulda/klausurenplan.pdf");
        File parent = pdfFile.getParentFile();
        if(!parent.exists()) {
            parent.mkdirs();
        }

        downloadButton = (Button) findViewById(R.id.btn_download);
        openButton = (Button) findViewById(R.id.btn_open);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Read once per onCreate; an empty string is used when nothing has been saved.
        username = settings.getString("pref_username", "");
        password = settings.getString("pref_password", "");

        // Created here but shown only while downloadTask is non-null, from onDownload or onResume.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Klausurenplan");
        progressDialog.setMessage("Herunterladen...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_klausuren, menu);
        return true;
    }

    public void onDownload(View view) {
        // A second tap never starts a parallel download; while a task exists it only shows the
        // progress again.
        if (downloadTask == null) {
            downloadTask = new KlausurenDownloadTask(KlausurenActivity.this);
            downloadTask.execute();
        } else {
            // Task is already running and has to be shown to the user.
            progressDialog.show();
        }
    }

    public void onOpen(View view) {
        openPdf();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the spinner again when the user returns to the screen while a download is still
        // running.
        if (downloadTask != null) {
            progressDialog.show();
        }

        Log.d("File exists?", String.valueOf(pdfFile.exists()));
        if(pdfFile.exists()) {
            downloadButton.setText(R.string.action_refresh);
            openButton.setEnabled(true);
            // Opening on every resume would open the viewer again each time the user comes back
            // from it.
            if(firstResume) {
                openPdf();      // Open PDF only on the first resume of this activity
            }
        } else {
            downloadButton.setText(R.string.action_download);
            openButton.setEnabled(false);
        }

        // Cleared after the first pass, so later resumes only update the buttons.
        firstResume = false;
    }
}
