/*
 * Downloads the Klausuren plan PDF in the background. It fetches the school's index page, finds
 * the line that links the plan, resolves that link and streams the file into the activity's
 * pdfFile. onPreExecute shows the progress dialog and copies the stored username and password into
 * the activity; fetchLines and downloadFile then hand them to a RetryingAuthenticator. Failures
 * are kept in the unauthorized, serverError and failed flags and in errorMessage. handleResult,
 * run on the UI thread, turns them into a login, unavailable or error dialog, or refreshes the PDF
 * state on success.
 */
package com.garrania.rmsfulda;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class KlausurenDownloadTask extends AsyncTask<Void, Void, Boolean> {
    final KlausurenActivity activity;
    /**
     * Holds the stack trace of the last IOException for the error dialog. It stays empty when a
     * failure came without an exception, such as a missing link.
     */
    private String errorMessage = "";
    /**
     * Set on HTTP 401 from either request, and checked first in handleResult.
     */
    boolean unauthorized = false;
    private boolean failed = false;
    private boolean serverError = false;

    public KlausurenDownloadTask(KlausurenActivity a) {
        super();
        this.activity = a;
    }

    // Takes the first quoted value after "href"; relative links are resolved against the index page
    private String extractLink(String linkSource) {
        char[] cur_char = linkSource.toCharArray();
        boolean met_quote_once = false;
        String url = "";

        // The scan starts at "href", so quotes earlier in the line are skipped; a line without
        // "href" yields null.
        int start = linkSource.indexOf("href");
        if (start < 0) {
            return null;
        }
        // The characters between the first and second double quote after href form the link, e.g.
        // href="downloads/klausurenplan.pdf" gives downloads/klausurenplan.pdf.
        for (int i = start; i < linkSource.length(); i++) {
            if (cur_char[i] == '\"') {
                if (!met_quote_once) {
                    met_quote_once = true;
                } else {
                    break;
                }
            } else if (met_quote_once) {
                url += cur_char[i];
            }
        }
        // Any link containing "http" anywhere counts as absolute and is returned unchanged, even a
        // malformed one that lacks the colon after http; such a link later fails in new URL.
        if (!url.contains("http")) {
            int index = "http://rms-fulda.de/oberstufe/index.html".lastIndexOf("/");
            if (index > 0) {
                url = "http://rms-fulda.de/oberstufe/index.html".substring(0, index) + "/" + url;
            } else {
                failed = true;
                url = null;
            }
        }
        return url;
    }

    private boolean downloadFile(String datei) {
        boolean success = false;
        try {
            URL url = new URL(datei);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            RetryingAuthenticator auth = new RetryingAuthenticator(conn, activity.username, activity.password);
            auth.setCallback(new DownloadAuthFailListener(this));
            Authenticator.setDefault(auth);
            conn.connect();
            // Only 200 goes on to the copy. On 401 or any other code the method returns before
            // activity.pdfFile is opened, so an existing file is left as it was.
            switch (conn.getResponseCode()) {
                case HttpURLConnection.HTTP_OK:
                    break;
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    Log.d("HTTP", conn.getResponseMessage());
                    unauthorized = true;
                    return false;
                default:
                    serverError = true;
                    return false;
            }
            BufferedInputStream input = new BufferedInputStream(conn.getInputStream());
            FileOutputStream output = new FileOutputStream(activity.pdfFile);
            byte data[] = new byte[1024];
            int readbytes;
            // read returns up to 1024 bytes, and -1 at the end of the stream; only the bytes
            // actually read are written, e.g. a last read of 300 bytes writes 300.
            while ((readbytes = input.read(data, 0, 1024)) != -1) {
                output.write(data, 0, readbytes);
            }
            output.close();
            input.close();
            success = true;
        } catch (IOException e) {
            e.printStackTrace();

            errorMessage = KlausurenActivity.stackTraceToString(e);
            failed = true;
        }
        return success;
    }

    /**
     * Returns the page's lines, or an empty array for an empty page. On 401, on any other non-200
     * code or on an IOException it returns null after setting the matching flag.
     */
    private String[] fetchLines(String address) {
        String[] lines = null;
        ArrayList<String> lineList;

        try {
            URL toDownload = new URL(address);
            HttpURLConnection conn = (HttpURLConnection) toDownload.openConnection();
            RetryingAuthenticator auth = new RetryingAuthenticator(conn, activity.username, activity.password);
            auth.setCallback(new IndexAuthFailListener(this));
            Authenticator.setDefault(auth);
            conn.connect();
            switch (conn.getResponseCode()) {
                case HttpURLConnection.HTTP_OK:
                    lineList = new ArrayList<>();
                    break;
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    Log.d("HTTP", conn.getResponseMessage());
                    unauthorized = true;
                    return null;
                default:
                    serverError = true;
                    return null;
            }
            BufferedReader input = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String read;
            while ((read = input.readLine()) != null) {
                lineList.add(read);
            }
            input.close();
            lines = lineList.toArray(new String[lineList.size()]);
        } catch (IOException e) {
            e.printStackTrace();

            errorMessage = KlausurenActivity.stackTraceToString(e);
            lines = null;
            failed = true;
        }
        return lines;
    }

    protected Boolean downloadPlan(String... params) {
        String[] index = fetchLines("http://rms-fulda.de/oberstufe/index.html");
        // An empty page sets no flag, so handleResult shows the error dialog with an empty
        // message.
        if (index == null || index.length == 0) {
            return false;
        }
        // Search the index page for the line linking the Klausuren plan
        int j;
        // The first line that mentions klausur, in any case, ends the search. If that line lacks
        // href, the line before and then the line after are tried, e.g. "<li>Klausurenplan"
        // followed by "<a href=...>" picks the second line. A matching line with no href nearby is
        // still chosen, and extractLink then returns null.
        for (j = 0; j < index.length; j++) {
            if (index[j].toLowerCase().contains("klausur")) {
                if (index[j].toLowerCase().contains("href")) {
                    break;
                } else if (j > 0 && index[j - 1].toLowerCase().contains("href")) {
                    j--;
                    break;
                } else if (j + 1 < index.length && index[j + 1].toLowerCase().contains("href")) {
                    j++;
                    break;
                }
                break;
            }
        }
        if (j >= index.length) {
            return false;
        }
        String url = extractLink(index[j]);
        if (url == null || url.isEmpty()) {
            return false;
        }
        Log.d("URL to download", url);
        Log.d("File to download to", activity.pdfFile.getAbsolutePath());
        return downloadFile(url);
    }

    /**
     * Called from onPostExecute on the UI thread. The flags are tested in a fixed order, so a 401
     * always shows the login dialog even if other flags are set.
     */
    protected void handleResult(Boolean file) {
        if (activity.progressDialog.isShowing())
            activity.progressDialog.cancel();
        activity.downloadTask = null;
        Log.d("Download", "Success: " + file);
        if (unauthorized)
            activity.showLoginDialog();
        else if (serverError)
            activity.showUnavailableDialog();
        else if (failed || !file) {
            activity.showUnknownErrorDialog(errorMessage);
        } else {
            activity.refreshPdfState();
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return downloadPlan();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        handleResult(result);
    }

    @Override
    protected void onPreExecute() {
        activity.progressDialog.show();
        // Runs on the UI thread before doInBackground, so the credentials read here are what both
        // requests send; a missing preference becomes an empty string.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        activity.username = prefs.getString("pref_username", "");
        activity.password = prefs.getString("pref_password", "");
    }
}
