/*
 * Writes an error report file for the plan screen and opens a mail chooser for it when the report
 * dialog's button is pressed. The report holds the app version, the time, the typed description,
 * all settings from PlanActivity.prefs and the stack trace passed in. It uses the same layout as
 * KlausurenErrorReportListener, and the file goes to PlanActivity.errorDir.
 */
package com.garrania.rmsfulda;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

class PlanErrorReportListener implements DialogInterface.OnClickListener {
	final PlanActivity planActivity;
	final EditText descriptionText;
	final String stackTrace;
	
	PlanErrorReportListener(PlanActivity planActivity, EditText descriptionText,String stackTrace){
		this.planActivity=planActivity;
		this.descriptionText=descriptionText;
		this.stackTrace=stackTrace;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Calendar calendar=Calendar.getInstance();
		// Locale.US keeps the timestamp in ASCII digits on any device; the file name becomes
		// fehler_yyyy-MM-dd_HH:mm:ss.txt.
		String time=new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss", Locale.US).format(calendar.getTime());
		// This reads the static PlanActivity.prefs, so that field must be set before the button is
		// pressed.
		Map<String, ?> settings=PlanActivity.prefs.getAll();
		File errorFile=null;
		String errorLog;
		try{
			// A failed package lookup lands in the catch, like a write error.
			int versionCode=planActivity.getPackageManager().getPackageInfo(planActivity.getPackageName(), 0).versionCode;
			String versionName=planActivity.getPackageManager().getPackageInfo(planActivity.getPackageName(), 0).versionName;
			errorFile=new File(PlanActivity.errorDir, "fehler_"+time+".txt");
			BufferedWriter writer=new BufferedWriter(new FileWriter(errorFile));
			writer.write("App: RMS Fulda Android\n");
			writer.write("App-Version: "+versionName+" ("+versionCode+")\n");
			writer.write("Datum: "+time+"\n");
			writer.write("Beschreibung:{\n"+descriptionText.getText().toString()+"\n}\n");
			writer.write("Einstellungen: {\n");
			// the stored password must not end up in the report
			for(Map.Entry<String, ?> entry:settings.entrySet())
				writer.write(entry.getKey()+" : "+("pref_password".equals(entry.getKey())?"***":entry.getValue().toString())+"\n");
			writer.write("\n}\n");
			writer.write("StackTrace:{\n"+stackTrace+"\n}\n");
			writer.close();
			// The log is empty on success; only the fallback body uses it.
			errorLog="";
		}
		catch(Exception error){
			// a file that could not be written is not attached; the mail carries the error log
			errorFile=null;
			error.printStackTrace();
			errorLog=PlanActivity.stackTraceToString(error);
		}
		Intent intent=new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type narrows the chooser to mail apps.
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
		intent.putExtra(Intent.EXTRA_SUBJECT, "Fehlermeldung RMS Fulda Android");
		// errorFile is non-null only when the whole report was written and closed.
		if(errorFile!=null){
			intent.putExtra(Intent.EXTRA_TEXT, "\n\n=======================\nFehlerdatei im Anhang");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(errorFile));
		}
		else
			intent.putExtra(Intent.EXTRA_TEXT, "\n\n=======================\nFehlerprotokoll:\n"+errorLog);
		// createChooser wraps the intent so that a mail app can be picked each time.
		planActivity.startActivity(Intent.createChooser(intent, "Mail-App auswählen:"));
	}
}
