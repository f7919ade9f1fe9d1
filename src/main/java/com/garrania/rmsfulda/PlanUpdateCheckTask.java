/*
 * Checks in the background whether the server's substitution plan is newer than the timestamp
 * stored in preferences, and reloads the plan when it is. doInBackground reloads the saved
 * credentials into PlanActivity's static fields, installs a RetryingAuthenticator and compares the
 * response's Last-Modified header with the stored value. onPostExecute runs on the UI thread,
 * clears the activity's task reference, shows any recorded error and refreshes the plan only on a
 * true result.
 */
package com.garrania.rmsfulda;

import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PlanUpdateCheckTask extends AsyncTask<Boolean, Integer, Boolean> {
    
    final PlanActivity activity;
    private boolean hasError = false;
    private String errorMessage = "";
    
    public PlanUpdateCheckTask(PlanActivity activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    protected Boolean doInBackground(Boolean... bool) {
        return checkForUpdate(bool);
    }
    
    protected Boolean checkForUpdate(Boolean... params) {
        // Credentials are read again on each run, so values saved through the credentials dialog
        // apply to the next check.
        PlanActivity.prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        PlanActivity.username = PlanActivity.prefs.getString("pref_username", "");
        PlanActivity.password = PlanActivity.prefs.getString("pref_password", "");
        
        String vertretungenUrl = activity.getSubstitutionUrl(1);
        Boolean hasUpdate = null;
        
        try {
            URL url = new URL(vertretungenUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            RetryingAuthenticator auth = new RetryingAuthenticator(connection, PlanActivity.username, PlanActivity.password);
            // Authenticator.setDefault is global to the process, so this instance answers
            // challenges for any connection until it is replaced.
            Authenticator.setDefault(auth);
            connection.connect();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                // Until a timestamp has been stored, parsing fails; the ParseException is caught
                // and the result stays null. An answer without Last-Modified counts as unchanged.
                Date lastNewUpdate = format.parse(PlanActivity.prefs.getString("vertretungen_last-modified1", ""));
                String lastModified = connection.getHeaderField("Last-Modified");
                Date lastUpdate = lastModified == null ? lastNewUpdate : format.parse(lastModified);
                // An update is reported only when the server time is strictly later: stored Mon
                // 10:00 GMT with header Mon 11:00 GMT gives true, while equal or older times give
                // false.
                hasUpdate = !lastNewUpdate.equals(lastUpdate) && lastUpdate.after(lastNewUpdate);
            } else {
                hasUpdate = false;
            }
            connection.disconnect();
        } catch (ParseException | IOException e) {
            // Failures while offline leave hasError false and the result null, so no error dialog
            // appears for a missing connection.
            if (PlanActivity.isNetworkAvailable()) {
                hasError = true;
                e.printStackTrace();
                errorMessage = PlanActivity.stackTraceToString(e);
            }
        }
        return hasUpdate;
    }
    
    @Override
    protected void onPostExecute(Boolean result) {
        onResult(result);
    }
    
    protected void onResult(Boolean result) {
        super.onPostExecute(result);
        activity.autoRefreshTask = null;
        if (hasError) {
            activity.showErrorDialog(errorMessage);
        }
        if (result != null && result) {
            activity.refreshPlan();
        }
    }
}
