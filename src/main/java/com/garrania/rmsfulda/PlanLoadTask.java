package com.garrania.rmsfulda;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Diese Klasse dient dem Laden der Vertretungsplandaten vom Webserver. Das Laden läuft asynchron zum Benutzeroberflächen-Thread
 * und führt so zu keinen Behinderungen bei der Interaktion mit der App.
 */
public class PlanLoadTask extends AsyncTask<Boolean,Integer,Boolean> {
    /**
     * showResult checks these flags in a fixed order: authFailed, connectionLost, httpError,
     * timedOut, then failed. The first one set decides which message appears.
     */
    public boolean authFailed = false;                               // Anmeldefehler
    public boolean httpError = false;                                // Andere Fehler
    public boolean failed = false;                                   // Format-Fehler (Parsing-Probleme)
    public boolean timedOut = false;                                 // Zeitüberschreitung
    public boolean connectionLost = false;                           // Verbindungsprobleme
    /**
     * Filled both by exceptions while parsing and by IOExceptions raised while the network is
     * available.
     */
    public String errorMessage = "";                            // StackTrace-String für Fehler des Typs failed
    final PlanActivity planActivity;

    public PlanLoadTask(PlanActivity a){
        planActivity = a;
    }

    @Override
    protected Boolean doInBackground(Boolean... params) {
         return loadPlan(params);
    }

    /**
     * Methode für den Download und das Parsen des Vertretungsplans
     * @param arg Argument aus der Methode doInBackground()
     * @return immer true; Fehler werden in den Feldern des Tasks vermerkt
     */
    protected Boolean loadPlan(Boolean... arg) {
        // Any exception, including runtime ones such as an index past the end of a short table
        // row, becomes failed plus a stack trace. The method always returns true, so only the
        // flags tell success from failure.
        try {
            parseTimetable();
        } catch (Exception e) {
            e.printStackTrace();
            errorMessage = PlanActivity.stackTraceToString(e);
            failed = true;
        }

        return true;
    }

    /**
     * Methode, um aus einem String HTML-Tags zu entfernen (durch leere Strings ersetzen)
     * @param s Der String, aus dem Tags entfernt werden sollen
     * @return Der String ohne HTML-Tags
     */
    public String stripTags(String s){
        // The non-greedy pattern removes each tag on its own. For example, "<b>Montag</b>" gives
        // "Montag". A tag split across lines is not matched, because '.' does not match line
        // breaks.
        return s.replaceAll("<.*?>", "");
    }

    /**
     * Methode, um den heruntergeladenen Vertretungsplan zu analysieren, und gefundene Vertretungen in der Datenbank abzuspeichern
     */
    public void parseTimetable() throws ParseException {
        String grade;
        // Klasse aufsplitten in Prefix für das Kurssystem und Buchstabe des Kurses
        String gradeSuffix;
        // A class name containing "10" uses its last character as the suffix, so "10b" gives "b".
        // Otherwise everything after the first "Q" is the suffix, so "Q2" gives "2". Without a "Q"
        // the whole name becomes the suffix.
        if (PlanActivity.className.contains("10")) {
            gradeSuffix = PlanActivity.className.substring(PlanActivity.className.length() - 1);
            grade = "10";
        } else {
            gradeSuffix = PlanActivity.className.substring(PlanActivity.className.indexOf("Q") + 1);
            grade = "Q";
        }
        // Datenbank leeren
        planActivity.planRepository.clearAll();
        // Jede Woche (1-2) durchgehen...
        String[][] lines = new String[2][];
        // Weeks are numbered 1 and 2. The same number goes to fetchPage, insertTag and insertSubstitution.
        // The repository was cleared before the loop, so entries from week 1 remain if week 2
        // fails.
        for(int k = 1; k <= 2; k++){
            // Download
            lines[k-1] = fetchPage(k);
            // fetchPage has already set its own flag (authFailed, httpError, connectionLost or
            // failed). Because showResult checks the more specific flags first, the extra failed
            // only shows when nothing else is set.
            if(lines[k-1] == null){ failed = true; break;}

            boolean dateSaved = false;
            Map<String, Integer> columnMapping = new HashMap<>();

            // Überschriften analysieren und verarbeiten (jede Zelle prüfen und Vertretungsplanspalten zuordnen)
            // gefundene Spalten werden als Index in der Map 'columnMapping' vermerkt
            for(String line:lines[k-1]){
                // Only the first header row containing "Klasse" or "Raum" is read, because the
                // loop breaks after it. Indices are positions in the splitCells output. Data rows
                // are split the same way, so the same index addresses the same column.
                if(line.contains("<th") && (line.contains("Klasse") || line.contains("Raum"))){
                    String[] cells = splitCells(line);
                    for(int l = 0; l < cells.length;l++){
                        // Die Werte orientieren sich an den Spaltenüberschriften des Vertretungsplans
                        switch(cells[l]) {
                            // Several header spellings map to one key. Any header not listed is
                            // stored under its own text.
                            case "Klasse":
                            case "Klasse(n)":
                                columnMapping.put("klasse", l);
                                break;
                            case "Stunde":
                            case "(Stunde)":
                            case "Std.":
                                columnMapping.put("stunde", l);
                                break;
                            case "Fach":
                            case "(Fach)":
                            case "Vertretungs-Fach":
                            case "Vertretungsfach":
                            case "(Vertretungsfach)":
                                columnMapping.put("fach", l);
                                break;
                            case "Lehrer":
                            case "Vertretungskraft":
                            case "Vertretungslehrer":
                                columnMapping.put("lehrer", l);
                                break;
                            case "Raum":
                            case "(Raum)":
                                columnMapping.put("raum", l);
                                break;
                            case "Vertretungs-Text":
                            case "Vertretungstext":
                            case "Text":
                            case "(Text)":
                                columnMapping.put("text", l);
                            default:
                                columnMapping.put(cells[l], l);
                                break;
                        }
                    }
                    break;
                }
            }
            // Download-Datum auslesen
            String downloadDate = null;
            // The first line containing "stand:", in any letter case, gives the date for this
            // week. If there is none, null is passed to insertTag.
            for(String line:lines[k-1]){
                if(line.toLowerCase().contains("stand:")){
                    downloadDate = extractDate(line);
                    break;
                }
            }

            // firstRow is true while inside a table. Lines before the first "<table" after the
            // weekday line are skipped. After a line with "</table", processing waits for the next
            // "<table".
            boolean firstRow = false;
            // Durchlaufe die Zeilen
            for(String line:lines[k-1]){
                // Zuerst nach der Zeile mit dem Wochentag suchen
                if(!dateSaved){
                    // In einer Zeile des Vertretungsplans sollte einer der Wochentage stehen
                    if(line.matches(".*(Montag|Dienstag|Mittwoch|Donnerstag|Freitag|Samstag|Sonntag).*")){
                        // Zeile von HTML bereinigen
                        line = stripTags(line);
                        // Wochentag im PlanRepository setzen
                        planActivity.planRepository.insertTag(k, line, downloadDate);
                        // Only the first weekday line of the page is used. It is stored with its
                        // HTML tags removed.
                        dateSaved = true;
                    }
                    // The weekday line itself is never parsed as a table row.
                    continue;
                }
                if(!firstRow){
                    if(!line.contains("<table")) {
                        continue;
                    }
                    firstRow = true;
                }
                else
                    firstRow = !line.contains("</table");

                // Only lines that start a row are split. If a row spans several lines, only the
                // cells on its first line are seen.
                if(!line.contains("<tr")) continue;


                // Zelleninhalte aufspalten -> Ergebis: String[]
                String[] pairs = splitCells(line);

                // Zeile speichern, wenn die gesuchte Klasse in der Klassenspalte vorkommt
                if(!columnMapping.containsKey("klasse") || (!(PlanActivity.className.contains("10")&&pairs[columnMapping.get("klasse")].matches(".*"+grade+"[a-z]*"+gradeSuffix+".*")) && !pairs[columnMapping.get("klasse")].matches(".*"+grade+"[0-9]*"+gradeSuffix+".*"))) continue;

                // Lehrer bestimmen (inkl. Behandlung von EVA & Entfall) aus der Zeile auslesen
                // jeden Inhalt von HTML-Entities (&nbsp;) bereinigen
                String teacherName = "";
                // A "+" anywhere in the row overrides the teacher cell with EVA, and "---"
                // overrides it with Entfall. Otherwise &nbsp; becomes "-".
                if (columnMapping.get("lehrer")!=null){
                    teacherName = pairs[columnMapping.get("lehrer")].replaceAll("&nbsp;","-");
                    if(line.contains("+"))
                        teacherName = "EVA";
                    else if(line.contains("---"))
                        teacherName = "Entfall";
                }

                //Stunde aus der Zeile auslesen
                String classTime = "";
                if(columnMapping.containsKey("stunde"))
                     classTime = pairs[columnMapping.get("stunde")].replaceAll("&nbsp;","-");

                //Fach bestimmen
                String subject = "";
                if(columnMapping.containsKey("fach"))
                    subject = pairs[columnMapping.get("fach")].replaceAll("&nbsp;","-");
                // "KL" anywhere in the row, in any cell, relabels the subject as Klausur.
                if(line.contains("KL"))
                    subject = "Klausur";

                //Raumnummer bestimmen
                String classRoom = "";
                if(columnMapping.containsKey("raum"))
                    classRoom = pairs[columnMapping.get("raum")].replaceAll("&nbsp;","-");

                //Vertretungshinweise auslesen
                String notes = "";
                // In notes &nbsp; is removed rather than replaced by "-", so an empty note cell
                // stays empty.
                if(columnMapping.containsKey("text"))
                    notes = pairs[columnMapping.get("text")].replaceAll("&nbsp;","");
                // Entries are added per week k in the row order of the page.
                PlanEntry e = new PlanEntry(teacherName,classTime, subject,classRoom,notes);
                //Vertretung in der Datenbank hinzufügen
                planActivity.planRepository.insertSubstitution(e,k);
            }
        }
    }

    /**
     * Das Ergebnis des Downloads auswerten und entsprechende Meldungen anzeigen
     * @param result Ob die Operation Erfolgreich war
     */
    protected void showResult(Boolean result) {
        // Aktualisierungs-Animation stoppen
        if(planActivity.refreshLayout.isRefreshing())
            planActivity.refreshLayout.setRefreshing(false);

        // The activity's reference is cleared on every outcome, before any message or dialog is
        // shown.
        planActivity.loadTask = null;
        if (authFailed) {
            String s;
            // Empty username and password mean no credentials were entered yet. Otherwise the
            // stored ones were rejected.
            if(PlanActivity.prefs.getString("pref_username", "").isEmpty() && PlanActivity.prefs.getString("pref_password", "").isEmpty())
                s = "Bitte geben sie zuerst die Anmeldedaten ein!";
            else
                s = "Bitte überprüfen sie die Anmeldedaten!";
            Toast.makeText(PlanActivity.appContext, s, Toast.LENGTH_SHORT).show();
            planActivity.showLoginDialog();
        } else if (connectionLost) {
            Toast.makeText(planActivity, "Die Internetverbindung wurde unterbrochen!", Toast.LENGTH_SHORT).show();
        } else if (httpError) {
            planActivity.showUnavailableDialog();
        } else if (timedOut) {
            Toast.makeText(PlanActivity.appContext,"Zeitüberschreitung bei Aktualisierung! Bitte versuchen sie es später erneut.",Toast.LENGTH_SHORT).show();
        }
        else if (failed)
            planActivity.showErrorDialog(errorMessage);
        else {
            // Only the header stored for week 1 is logged.
            Log.d("HTTP", "last-modified: " + PlanActivity.prefs.getString("vertretungen_last-modified1", null));
            // The old view is cleared first. An exception while building the new one is shown in
            // the error dialog instead of escaping the UI callback.
            planActivity.clearPlanView();
            try {
                planActivity.showPlan();
            } catch (Exception e) {
                e.printStackTrace();
                planActivity.showErrorDialog(PlanActivity.stackTraceToString(e));
            }
        }
    }

    /**
     * Lädt eine bestimmte Woche des Vertretungsplans von der RMS-Website herunter. Dabei antwortet die Website in 2 Fällen mit auszuwertenden Statuscodes:
     * - 200: Alles OK - es wird ein String-Array mit den Zeilen zurückgegeben
     * - 401: Anmeldefehler -> Das boolean authFailed wird auf true gesetzt und null zurückgeben, um den Fehler anzuzeigen
     * @param week Die Woche (1 oder 2), die heruntergeladen werden soll
     * @return Ein String-Array, das den Inhalt der Webseite in Zeilen zerlegt, enthält (oder null bei Fehlern)
     */
    public String[] fetchPage(int week){
        String urlString = planActivity.getSubstitutionUrl(week);
        // Das zurückzugebende String-Array
        String[] s = null;

        try {
            // HTTP-Anfrage erstellen
            URL url = new URL(urlString);
            // openConnection does not connect yet, so the authenticator below is installed before
            // any request is made.
            HttpURLConnection con = (HttpURLConnection) url.openConnection();

            // Authentifizierer mit gespeicherten Anmeldeinformationen erstellen..
            RetryingAuthenticator authenticator = new RetryingAuthenticator(con, PlanActivity.username, PlanActivity.password);
            authenticator.setCallback(new AuthFailureHandler(this));
            // setDefault is process-wide. Every fetch replaces the default with one holding the
            // current credentials and a handler bound to this task.
            Authenticator.setDefault(authenticator);

            // Verbindung öffnen
            con.connect();
            // If authentication is not accepted, the server's 401 arrives here and is handled in
            // its own case.
            switch(con.getResponseCode()){
                case HttpURLConnection.HTTP_OK:
                    // Last-Modified-Header auslesen und speichern
                    PlanActivity.prefs.edit().putString("vertretungen_last-modified" + week, con.getHeaderField("Last-Modified")).apply();
                    // Inhalt der Website in eine ArrayList packen
                    ArrayList<String> lines = new ArrayList<>();
                    String line;
                    // ISO-8859-1 maps every byte to exactly one char, so decoding never fails on
                    // unexpected bytes.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "ISO_8859_1"));
                    while ((line = reader.readLine()) != null)
                        lines.add(line);
                    reader.close();

                    // ArrayList in String-Array umwandeln
                    s = lines.toArray(new String[lines.size()]);

                    break;
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    Log.d("HTTP", con.getResponseMessage());
                    authFailed = true;
                    break;
                // Andere Statuscodes als Fehler vermerken
                default:
                    // Any other status, for example 403 or 500, sets httpError and leaves the
                    // result null.
                    httpError = true;
                    break;
            }

        } catch (IOException e) {              // Auftretende Fehlerfälle (IOException + Sub-Exceptions) abfangen, und Nutzer über das Problem informieren
            // Bevor ein Fehler geworfen wird, prüfen, ob das Problem bei fehlender Internetverbindung generell auftritt
            // in diesem Fall zeige nicht den Fehler an, sondern eine Verbindungsproblem-Meldung
            if(PlanActivity.isNetworkAvailable()) {
                failed = true;
                e.printStackTrace();
                errorMessage = PlanActivity.stackTraceToString(e);
            }
            else
                connectionLost = true;
        }
        // Non-null only after a 200 response.
        return s;
    }

    /**
     * Datum des Downloads aus dem beschreibenden String heraussuchen (beginnend bei "Stand")
     * @param dateLine Der String, aus dem das Datum ausgelesen werden soll
     * @return Einen String ab "Stand" bis zum nächsten '<' bzw. zum Zeilenende
     */
    public String extractDate(String dateLine) {
        String date = "";
        dateLine = stripTags(dateLine);
        // Called only for lines containing "stand:", so the start index is found. Tags are already
        // stripped, so the '<' check stops only at a lone '<'. For example, "<p>Stand: x</p>"
        // gives "Stand: x".
        for(int i = dateLine.toLowerCase().indexOf("stand"); i < dateLine.length() && dateLine.charAt(i) != '<'; i++)
            date += dateLine.charAt(i);
        return date;
    }

    /**
     * HTML-Zeile in einen String-Array aufteilen. Dabei werden Trennzeichen auf Stellen gesetzt, wo HTML-Tags standen.
     * @param line Die HTML-Zeile, die gesplittet werden soll
     * @return Einen String-Array, in dem die HTML-Zeile an den früheren Stellen von HTML-Tags in verschiedene Elemente aufgeteilt wurde
     */
    public String[] splitCells(String line){
        // Text between tags becomes one piece. "%" is inserted only when text was written since
        // the last tag, so consecutive tags add no empty pieces. For example,
        // "<tr><td>5</td><td>Ma</td></tr>" gives "5%Ma", which splits into ["5", "Ma"]. A literal
        // "%" inside a cell also splits it.
        String thisLine = "";

        boolean insideTag = false;
        boolean separatorNeeded = false;

        // Zeile Schritt für Schritt durchlaufen
        for(int j = 0; j < line.length(); j++){
            // Ein Tag öffnet sich
            if(!insideTag && line.charAt(j) == '<'){ if(separatorNeeded) thisLine += "%"; separatorNeeded = false; insideTag = true;}
            // Ein Tag schließt sich
            else if( insideTag && line.charAt(j) == '>') insideTag = false;
            // Innerhalb eines Tags nichts in das Endergebnis schreiben
            else if(!insideTag) {thisLine += line.charAt(j); separatorNeeded = true; }
        }
        return thisLine.split("%");
    }

    /**
     * Abbruch des Tasks protokollieren
     */
    @Override
    protected void onCancelled(){
        Log.d("Async", "Task cancelled!");
    }

    // Wrapper-Methoden für AsyncTask
    protected void onPreExecute(){
        // onPreExecute runs on the UI thread; posting queues the animation start on the view's
        // message queue.
        planActivity.refreshLayout.post(new PlanRefreshStarter(this));
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // onPostExecute runs on the UI thread, so Toasts and dialogs can be shown from showResult.
        showResult(result);
    }
}
