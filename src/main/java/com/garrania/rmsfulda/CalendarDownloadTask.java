package com.garrania.rmsfulda;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Diese Klasse dient dem Download der Kalender im iCalendar-Format. Das Laden läuft asynchron zum Benutzeroberflächen-Thread.
 */
public class CalendarDownloadTask extends AsyncTask<Boolean,Void,Boolean> {
    /**
     * failCount counts calendars that answered with a status other than 200. Once it reaches the
     * number of calendars, showResult shows the unavailable dialog.
     */
    final TermineActivity activity;
    boolean failed;
    boolean connectionLost;
    int failCount;
    String errorMessage;

    public CalendarDownloadTask(TermineActivity a){
        failed = false;
        connectionLost = false;
        errorMessage = "";
        failCount = 0;
        activity = a;
    }

    @Override
    protected Boolean doInBackground(Boolean... params) {
        return loadCalendars(params);
    }

    /**
     * Methode für den Download und das Parsen der Kalender
     * @param arg Argument aus der Methode doInBackground()
     * @return Boolean, der angibt, ob der Vorgang erfolgreich war (false => Fehler)
     */
    protected Boolean loadCalendars(Boolean... arg) {

        // Vorherige Daten löschen
        activity.eventRepository.deleteAll();

        // Old events are deleted before any download. After a failure, only the events parsed so
        // far remain.
        activity.eventRepository.insertCalendars(TermineActivity.calendars);

        // Kalender aus dem Array 'calendars" durchlaufen
        try {
            // sdf reads all-day dates (yyyyMMdd) as Berlin local days, and sdfUTC reads times
            // ending in 'Z'. A value in any other form throws ParseException, which ends the loop
            // for all remaining calendars.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
            SimpleDateFormat sdfUTC = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
            sdfUTC.setTimeZone(TimeZone.getTimeZone("GMT"));
            for (CalendarInfo ci : TermineActivity.calendars) {
                // iCal-Datei herunterladen und die entstandene Liste durchlaufen
                ArrayList<String> al = downloadLines(ci.getUrl());

                Log.d("Download", "Downloading ics (" + ci.getCalname() + ")");
                // null means a status other than 200 or an IO error. That calendar is skipped and
                // the others still load.
                if (al != null) {

                    // Zu setzende Eigenschaften
                    String summary = null;           // Zusammenfassung
                    String description = null;       // Beschreibung
                    String location = null;          // Ort
                    Calendar begin = null;         // Erster Tag
                    Calendar end = null;           // Letzter Tag
                    Boolean allDay = null;           // Sagt aus, ob der Termin über einen ganzen Tag geht ("ja", wenn in dtstart kein Zeitenangabe enthalten ist)
                    String category = ci.getCalname();      // Kategorie (Name des aktuellen Kalenders)

                    // read is true only between BEGIN:VEVENT and END:VEVENT. Properties outside an
                    // event are ignored.
                    Boolean read = false;                 // Kommt true, wenn in einem Kalender "BEGIN:VEVENT" steht (heißt, in einem VEVENT-Block, wo Eigenschaften gesetzt werden)
                    boolean writeOut = false;             // Kommt true nach SUMMARY, damit folgende Fortsetzungszeilen an die Zusammenfassung angehängt werden

                    // al durchlaufen...
                    for (String s : al) {
                        // Fortsetzungszeile ohne ':'
                        if (!s.contains(":")) {
                            // Lines without ':' count as folded continuations; substring(1) drops
                            // their leading space. Only SUMMARY continuations are kept. A
                            // continuation line that contains ':' is read as a new property.
                            if (writeOut && s.length() > 1 && summary != null)
                                summary += s.substring(1); // Inhalt anhängen, wenn gebraucht
                            continue;
                        } else
                            writeOut = false;

                        // Names are matched with contains, in the order DTSTART, DTEND, SUMMARY,
                        // DESCRIPTION, LOCATION. A line is assigned to the first name it contains
                        // anywhere.
                        if (s.contains("BEGIN:VEVENT"))         // VEVENT beginnt
                            read = true;
                        else if (read) {
                            if (s.contains("END:VEVENT")) {            // VEVENT endet
                                read = false;
                                // Event erstellen, wenn alle Eigenschaften gesetzt sind
                                if (summary != null && begin != null && end != null && allDay != null && description != null && location != null && category != null) {
                                    KalenderEvent ke = new KalenderEvent(summary, begin, end, allDay, description, location, category);
                                    if(!ke.isOver())
                                        activity.eventRepository.insertEvent(ke);
                                }
                                // Variablen wieder auf null setzen
                                summary = null;
                                // category is not reset, because it belongs to the calendar, not
                                // to the event.
                                begin = null;
                                end = null;
                                allDay = null;
                                description = null;
                                location = null;

                            } else if (s.contains("DTSTART")) {        // DTSTART aktuelle Zeile
                                // "DATE" anywhere in the line, such as VALUE=DATE, marks an
                                // all-day start.
                                allDay = s.contains("DATE");
                                begin = Calendar.getInstance();
                                if (allDay)     // Keine Zeitangabe: Kalendereintrag für den ganzen Tag
                                    begin.setTimeInMillis(sdf.parse(s.substring(s.indexOf(":") + 1)).getTime());
                                else
                                    begin.setTimeInMillis(sdfUTC.parse(s.substring(s.indexOf(":") + 1)).getTime());
                            } else if (s.contains("DTEND")) {     // DTEND aktuelle Zeile
                                // DTSTART must come before DTEND within an event. A timed start
                                // stays timed; for an all-day start, the DTEND line decides.
                                if (allDay)
                                    allDay = s.contains("DATE");
                                end = Calendar.getInstance();
                                if (allDay) {
                                    end.setTimeInMillis(sdf.parse(s.substring(s.indexOf(":") + 1)).getTime());
                                    // For an all-day event DTEND names the day after the last day,
                                    // so a one-day event ends up with begin and end on the same
                                    // day.
                                    end.add(Calendar.DATE, -1); // 1 Tag von DTEND abziehen, ansonsten gehen Ganztagsereignisse einen Tag zu lang
                                } else
                                    end.setTimeInMillis(sdfUTC.parse(s.substring(s.indexOf(":") + 1)).getTime());
                            } else if (s.contains("SUMMARY")) {     // SUMMARY aktuelle Zeile
                                // All backslashes are removed, so "\," becomes "," and "\n"
                                // becomes "n".
                                summary = s.substring(s.indexOf(":") + 1).replace("\\", "");
                                writeOut = true;                        // Muss möglicherweise Inhalte einer Inhaltszeile speichern
                            } else if (s.contains("DESCRIPTION")) { // DESCRIPTION aktuelle Zeile
                                // \-Zeichen aus dem Text entfernen
                                description = s.substring(s.indexOf(":") + 1).replace("\\", "");
                            } else if (s.contains("LOCATION")) {    // LOCATION aktuelle Zeile
                                // '\'-Zeichen aus dem Text entfernen
                                location = s.substring(s.indexOf(":") + 1).replace("\\", "");
                            }
                        }
                    }
                }
            }
            Log.d("Download", "Download done");
        } catch (Exception e) {
            e.printStackTrace();
            failed = true;
            errorMessage = TermineActivity.stackTraceToString(e);
            // Any exception stops the remaining calendars. Events already added stay in the
            // repository.
            return false;
        }

        return true;
    }


    /**
     * Lädt den Inhalt einer in der calendar-Liste angegebenen Adresse und gibt sie als ArrayList zurück
     * @return Die als .ics heruntergeladene Datei als ArrayList
     */
    public ArrayList<String> downloadLines(String url){
        ArrayList<String> al = null;     // Inhalte der iCal-Datei werden hier gespeichert
        try {
            // getResponseCode connects implicitly; no credentials are sent.
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();

            // Nur bei Statuscode 200 auswerten
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // Only a 200 response yields a list. Any other code counts one failure and returns
                // null.
                al = new ArrayList<>();
                // Decoded with the platform default charset, which is UTF-8 on Android.
                BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null)
                    al.add(line);
                reader.close();
            }
            else
                failCount++;
        } catch (IOException e) {              // Auftretende Fehlerfälle (IOException + Sub-Exceptions) abfangen, und Nutzer über das Problem informieren
            // Bevor ein Fehler geworfen wird, prüfen, ob das Problem bei fehlender Internetverbindung generell auftritt
            // in diesem Fall zeige nicht den Fehler an, sondern eine Verbindungsproblem-Meldung
            if (TermineActivity.isNetworkAvailable()) {
                e.printStackTrace();
                errorMessage = TermineActivity.stackTraceToString(e);
                failed = true;
            } else
                connectionLost = true;
        }
        return al;
    }


    /**
     * Das Ergebnis des Downloads auswerten und entsprechende Meldungen anzeigen
     * @param result Der Wert, der von loadCalendars() zurückgegeben wurde
     */
    protected void showResult(Boolean result){
        // Animation stoppen
        activity.refreshLayout.setRefreshing(false);
        // The activity's reference is cleared on every outcome.
        activity.downloadTask = null;
        if(connectionLost){
            Toast.makeText(activity,"Die Internetverbindung wurde unterbrochen!",Toast.LENGTH_SHORT).show();
        }
        else {
            // The unavailable dialog appears only when every calendar answered with a status other
            // than 200. IO errors do not count, and partial failures show no message.
            if(failCount >= TermineActivity.calendars.length){
                activity.showUnavailableDialog();
            }
            else {
                if (failed)
                    activity.showErrorDialog(errorMessage);
            }
        }
        // Ausgewählte Kalender in der Datenbank verwalten
        activity.eventRepository.setCalendarsEnabled(TermineActivity.calendars);
        // The calendar selection is stored and events are reloaded after every outcome, including
        // errors.
        activity.loadEvents(true);
    }

    // Wrapper-Methoden für AsyncTask
    protected void onPreExecute(){
        // Posting queues the animation start on the view's message queue, on the UI thread.
        activity.refreshLayout.post(new CalendarRefreshStarter(this));
    }

    @Override
    protected void onPostExecute(Boolean result) {
        showResult(result);
    }
}
