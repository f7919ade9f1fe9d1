/*
 * Builds an error report when a dialog button is clicked and hands it to a mail app chooser. A
 * timestamped text file in the activity's error log directory receives version data, the user's
 * text from the message field, every stored preference and the given stack trace. If reading
 * version data or writing the file throws, nothing is attached and the mail body carries that
 * exception's trace instead.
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

/**
 * Erstellt ein Fehler-Report mit Nutzerangaben und sendet es via Mail
 */
class TermineErrorReportListener implements DialogInterface.OnClickListener {
    final TermineActivity activity;
    final SharedPreferences preferences;
    final EditText messageField;
    final String stackTrace;

    TermineErrorReportListener(TermineActivity activity, final SharedPreferences preferences, final EditText messageField, final String stackTrace) {
        this.activity = activity;
        this.preferences = preferences;
        this.messageField = messageField;
        this.stackTrace = stackTrace;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Calendar cal = Calendar.getInstance();
        // The timestamp both names the file and is written into it, so two reports in the same
        // second share one name and the later write replaces the earlier file.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss", Locale.US);
        String dateString = sdf.format(cal.getTime());
        Map<String, ?> settings = preferences.getAll();
        int versionCode;

        // Set back to null if writing the file fails. The mail body then carries that exception's
        // trace instead of an attachment.
        File attachment = null;
        String errorLog = "";
        try {
            // Versionsinformationen auslesen
            versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
            String versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            attachment = new File(activity.errorLogDir, "fehler_" + dateString + ".txt");
            BufferedWriter writer = new BufferedWriter(new FileWriter(attachment));

            writer.write("App: RMS Fulda Android\n");
            writer.write("App-Version: " + versionName + " (" + versionCode + ")\n");
            writer.write("Datum: " + dateString + "\n");

            writer.write("Beschreibung:{\n" + messageField.getText().toString() + "\n}\n");

            // Each preference goes out as "key : value", except that the value for pref_password
            // is replaced by three asterisks.
            writer.write("Einstellungen: {\n");

            // Das gespeicherte Passwort nicht in den Bericht schreiben
            for (Map.Entry<String, ?> entry : settings.entrySet())
                writer.write(entry.getKey() + " : " + ("pref_password".equals(entry.getKey()) ? "***" : entry.getValue().toString()) + "\n");

            writer.write("\n}\n");
            writer.write("StackTrace:{\n" + stackTrace + "\n}\n");
            // Closing flushes the buffered text to disk; only if this succeeds does the attachment
            // stay set.
            writer.close();
        } catch (Exception e) {
            attachment = null;
            e.printStackTrace();
            errorLog = TermineActivity.stackTraceToString(e);
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type steers the chooser toward mail apps rather than every app that
        // can share text.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"developer@mail.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Fehlermeldung RMS Fulda Android");

        // With a file, the body only points to the attachment, passed by URI in the stream extra.
        if (attachment != null) {
            intent.putExtra(Intent.EXTRA_TEXT, "\n\n=======================\nFehlerdatei im Anhang");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(attachment));
        } else {
            intent.putExtra(Intent.EXTRA_TEXT, "\n\n=======================\nFehlerprotokoll:\n" + errorLog);
        }

        // The chooser makes the user pick a mail app each time instead of using a default.
        activity.startActivity(Intent.createChooser(intent, "Mail-App auswählen:"));
    }
}
