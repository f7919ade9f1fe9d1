/*
 * Writes a plain-text error report and offers it for mailing when the report dialog's button is
 * pressed. onClick stamps the time and writes the app name, version, date, the typed description,
 * the stored preferences and the text given at construction into fehler_<stamp>.txt in
 * activity.errorLogDir. It then starts a chooser for a message/rfc822 ACTION_SEND. If anything in
 * the writing step throws, the file is dropped and the mail body carries that exception's trace
 * instead.
 */
package com.garrania.rmsfulda;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.EditText;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

class KlausurenErrorReportListener implements DialogInterface.OnClickListener
{
    final KlausurenActivity activity;
    final SharedPreferences preferences;
    final EditText descriptionField;
    /**
     * Text written into the report's StackTrace block.
     */
    final String stackTrace;

    KlausurenErrorReportListener(KlausurenActivity klausurenActivity, SharedPreferences prefs, EditText description, String text)
    {
        this.activity = klausurenActivity;
        this.preferences = prefs;
        this.descriptionField = description;
        this.stackTrace = text;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Calendar c = Calendar.getInstance();
        // Locale.US keeps the digits ASCII on any device; the same stamp names the file and fills
        // the Datum line.
        String datum = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss", Locale.US).format(c.getTime());
        int version;
        String versionName;
        String stackTraceText = "";
        Map<String, ?> einstellungen = preferences.getAll();
        File f = null;
        BufferedWriter stream = null;
        try
        {
            // Version name and code come from the app's own package info; a failed lookup falls
            // into the catch just like a write failure.
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
            versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            f = new File(activity.errorLogDir, "fehler_" + datum + ".txt");
            stream = new BufferedWriter(new FileWriter(f));
            stream.write("App: RMS Fulda Android\n");
            stream.write("App-Version: " + versionName + " (" + version + ")\n");
            stream.write("Datum: " + datum + "\n");
            // The description is written as typed, between braces that stand on their own lines.
            stream.write("Beschreibung:{\n" + descriptionField.getText().toString() + "\n}\n");
            stream.write("Einstellungen: {\n");
            for (Map.Entry<String, ?> entry : einstellungen.entrySet()) {
                // the stored password must not end up in the report
                String value = "pref_password".equals(entry.getKey()) ? "***" : entry.getValue().toString();
                stream.write(entry.getKey() + " : " + value + "\n");
            }
            stream.write("\n}\n");
            stream.write("StackTrace:{\n" + stackTrace + "\n}\n");
            stream.close();
        }
        catch (Exception e)
        {
            // a file that could not be written is not attached; the mail carries the error text
            f = null;
            e.printStackTrace();
            stackTraceText = KlausurenActivity.stackTraceToString(e);
        }
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@app.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Fehlermeldung RMS Fulda Android");
        // With a file, the body only notes the attachment; without one, the body carries the trace
        // of the failure.
        if (f != null) {
            emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n=======================\nFehlerdatei im Anhang");
            emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
        } else {
            emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n=======================\nFehlerprotokoll:\n" + stackTraceText);
        }
        activity.startActivity(Intent.createChooser(emailIntent, "Mail-App ausw\u00e4hlen:"));
    }
}
