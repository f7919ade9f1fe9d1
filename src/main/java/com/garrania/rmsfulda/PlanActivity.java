package com.garrania.rmsfulda;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Aktivität zum Anzeigen des Vertretungsplans.
 */
public class PlanActivity extends Activity
{

    static SharedPreferences prefs;
    static File errorDir;
    static String username, password, className;
    /**
     * Set in onCreate. isNetworkAvailable is static and reads it, so it must not run before the
     * first onCreate.
     */
    public static Context appContext;
    boolean planAtTop = true;
    int selectedIndex;
    private final int dayCount = 2;
    private MyHorizontalScrollView tableContainer;
    SwipeRefreshLayout refreshLayout;
    PlanDatabase planRepository;
    /**
     * Null means no load is running. refreshPlan starts one only while null, onResume restarts the
     * spinner while non-null, and onDestroy keeps the database open while non-null.
     */
    PlanLoadTask loadTask;
    /**
     * Same null rule as loadTask, for the update check started in onResume.
     */
    PlanUpdateCheckTask autoRefreshTask;
    EditText usernameField, passwordField;

    /**
     * Erzeugt einen {@link TextView}.
     *
     * @param text    Der Text, den der View anzeigt.
     * @param padLeft Innere Auffüllung am linken Rand.
     * @param padTop  Innere Auffüllung am oberen Rand.
     * @param padRight Innere Auffüllung am rechten Rand.
     * @param padBottom Innere Auffüllung am unteren Rand.
     *
     * @return Einen neuen TextView.
     */
    private TextView createTextView(String text, int padLeft, int padTop, int padRight, int padBottom)
    {
        TextView tv = new TextView(this);
        tv.setText(text);
        // Weight 1 makes all cells share the row width equally.
        tv.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1));
        tv.setTextColor(getResources().getColor(android.R.color.white));
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        tv.setPadding(padLeft, padTop, padRight, padBottom);
        return tv;
    }

    /**
     * Erzeugt einen {@link TableRow} aus verschiedenen {@link TextView}s
     *
     * @param text Array, welches die Textinhalte der TableRow beschreibt
     * @param padLeft Innere Auffüllung am linken Rand.
     * @param padTop Innere Auffüllung am oberen Rand.
     * @param padRight Innere Auffüllung am rechten Rand.
     * @param padBottom Innere Auffüllung am unteren Rand.
     *
     * @return Ein neuer TableRow.
     */

    private TableRow buildTableRow(String[] text, int padLeft, int padTop, int padRight, int padBottom)
    {
        TableRow tr = new TableRow(this);
        tr.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
        // One cell per entry. An empty array gives an empty row.
        for (String anText : text)
        {
            tr.addView(createTextView(anText, padLeft, padTop, padRight, padBottom));
        }
        return tr;
    }

    /**
     * Erzeugt die URL dynamisch, da die Seite immer mit subst_00X.htm für Seite X aufgerufen wird.
     *
     * @param dayNumber Die Seitennummer
     *
     * @return Eine URL für die gegebene Seite
     */
    String getSubstitutionUrl(int dayNumber)
    {
        // The page number is padded to three digits: 3 gives subst_003.htm, 12 gives
        // subst_012.htm. The padding holds only for 0 to 99.
        if (dayNumber >= 10)
        {
            return "http://rms-fulda.de/oberstufe/untis/subst_0" + dayNumber + ".htm";
        }
        else
        {
            return "http://rms-fulda.de/oberstufe/untis/subst_00" + dayNumber + ".htm";
        }
    }

    /**
     * Zeigt einen Dialog zur Klassenauswahl
     * an. Der Dialog enthält eine Liste mit allen
     * verfügbaren Klassennamen.
     * Es wird die zurzeit ausgewählte Klasse
     * vorselektiert.
     * @param forceOpen Wird an den Listener der OK-Schaltfläche weitergegeben.
     */
    private void showClassChooser(boolean forceOpen)
    {
        // Every dialog in this class is gated by canShowDialog. When it returns false the method
        // does nothing.
        RmsFuldaApp app = (RmsFuldaApp) getApplication();
        if(app.canShowDialog(this)) {
        // Bestimmen, welche Klasse zurzeit ausgewählt ist
        String[] klassenValues = getResources().getStringArray(R.array.pref_klassen_list_values);
        // Stays -1 when className matches no entry, as with the placeholder set in onResume. A
        // checked item of -1 preselects nothing.
        int index = -1;
        for (int i = 0; i < klassenValues.length; i++)
        {
            if (klassenValues[i].equals(className))
            {
                index = i;
                break;
            }
        }

        // Reset before each dialog so a choice from an earlier dialog is not carried over.
        selectedIndex = -1;

        // AlertDialog mit Radiobuttons erstellen, wobei index vorausgewählt wird.
        AlertDialog.Builder builder = new AlertDialog.Builder(PlanActivity.this);
        // Items come from the same array as klassenValues, so a list position maps one-to-one onto
        // klassenValues in the OK listener.
        builder.setTitle("Bitte wählen Sie zuerst eine Klasse aus!")
                .setSingleChoiceItems(R.array.pref_klassen_list_values, index, new ClassChoiceListener(this))
                .setPositiveButton("OK", new ClassSelectionSaver(this, klassenValues, forceOpen))
                .setNegativeButton("Abbrechen", null);
        builder.create().show();
        }
    }

    /**
     * Wandelt den StackTrace einer Exception in einen {@link String} um.
     *
     * @param exc Die auszugebende Exception
     *
     * @return Der StackTrace der gesendeten Exception als String
     */
    static String stackTraceToString(Exception exc)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        exc.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * Zeigt einen AlertDialog mit einem Fehler an, den der Nutzer melden kann.
     * Der StackTrace der Exception soll dem Dialog übergeben werden.
     * @param stackTrace Der StackTrace des Fehlers, der aufgetreten ist.
     */
    final void showErrorDialog(String stackTrace)
    {
        RmsFuldaApp app = (RmsFuldaApp) getApplication();
        if(app.canShowDialog(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Fehler").setMessage("Entschuldigung! Es ist ein unbekannter Fehler aufgetreten\nBitte melden Sie den Fehler, damit er schnellstmöglichst behoben werden kann.").setPositiveButton("Melden", new PlanReportClickListener(this, stackTrace)).setNegativeButton("Abbrechen", null).create().show();
        }
    }

    /**
     * Öffnet den Dialog zum Melden eines Fehlers.
     * Ermöglicht das Senden des StackTrace zusammen mit dem Fehlerbericht des Nutzers.
     * @param stackTrace Der StackTrace, der übertragen werden soll
     */
    final void showReportDialog(String stackTrace)
    {
        RmsFuldaApp app = (RmsFuldaApp) getApplication();
        if(app.canShowDialog(this)) {
            LayoutInflater factory = getLayoutInflater();
            // No parent given, so the layout takes its params from the dialog.
            final View frage = factory.inflate(R.layout.dialog_fehler, null);

            final EditText description = (EditText) frage.findViewById(R.id.editTextFehler);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Fehler melden")
                    .setView(frage)
                    .setPositiveButton("Senden", new PlanErrorReportListener(this, description, stackTrace))
                    .setNegativeButton("Abbrechen", null);
            builder.create().show();
        }
    }

    /**
     * Öffnet einen Dialog zum Eingeben der Login-Daten.
     */
    final void showLoginDialog()
    {
        final RmsFuldaApp app = (RmsFuldaApp) getApplication();
        if (app.canShowDialog(this))
        {
            // Custom Dialog öffnen
            final Dialog dialog = new Dialog(PlanActivity.this);
            dialog.setContentView(R.layout.dialog_login);
            dialog.setTitle("Login");

            // EditText der Credentials finden, Zugangsdaten aus SharedPreferences laden, falls vorhanden
            usernameField = (EditText) dialog.findViewById(R.id.edit_username);
            passwordField = (EditText) dialog.findViewById(R.id.edit_password);

            Button dialogButtonCancel = (Button) dialog.findViewById(R.id.btnCancel);
            final Button dialogButtonSave = (Button) dialog.findViewById(R.id.btnSave);

            // Prefilled from stored values, or empty when nothing is saved yet.
            usernameField.setText(prefs.getString("pref_username", ""));
            passwordField.setText(prefs.getString("pref_password", ""));
            // Ties the keyboard's action key to the save button, so both take the same path.
            passwordField.setOnEditorActionListener(new EditorActionClickListener(this, dialogButtonSave));

            dialogButtonCancel.setOnClickListener(new DismissDialogListener(this, dialog));

            dialogButtonSave.setOnClickListener(new SaveCredentialsListener(this, dialog));
            dialog.show();
        }
    }

    /**
     * Zeigt einmal je Version einen Dialog mit einer Liste der Neuerungen.
     */
    private void showWhatsNew()
    {
        RmsFuldaApp app = (RmsFuldaApp) getApplication();
        if(app.canShowDialog(this))
        {
            try
            {
                // The flag key includes the version code, so a new version code finds no flag and
                // the dialog appears again.
                int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

                if (!prefs.getBoolean("whatsnew_shownforversion_"+versionCode, false))
                {
                    String[] whatsNew = getResources().getStringArray(R.array.text_whatsnew);
                    String text = "";
                    // Joins lines with a newline and none after the last: {"a", "b"} gives "a\nb".
                    for (int i = 0; i < whatsNew.length; i++)
                    {
                        text += whatsNew[i];
                        if (i < whatsNew.length - 1)
                        {
                            text += "\n";
                        }
                    }
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setTitle("Was ist neu in Version " + versionName + "?")
                            .setMessage(text)
                            .setPositiveButton(R.string.ok, new WhatsNewDismissListener(this, versionCode));
                    alert.create().show();
                }
            }
            catch (PackageManager.NameNotFoundException ex)
            {
                ex.printStackTrace();
                showErrorDialog(stackTraceToString(ex));
            }
        }
    }

    /**
     * Zeigt einen Hinweis an, dass der Vertretungsplan nicht verfügbar ist.
     */
    final void showUnavailableDialog()
    {
        RmsFuldaApp app = (RmsFuldaApp) getApplication();
        if(app.canShowDialog(this))
        {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle("Fehler")
                    .setMessage("Der Vertretungsplan ist im Moment nicht verfügbar.\nVersuchen Sie es später erneut.")
                    .setPositiveButton("OK", new PlanDialogDismissListener(this))
                    .create();
            dialog.show();
        }
    }

    /**
     * Ruft einen Intent auf, um den Nutzer über eine geeignete App teilen zu lassen.
     * Der Nutzer kann also im Grunde wählen, durch welche App er die App teilen will.
     */
    private void shareApp()
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Die neue Vertretungsplan-App \"RMS Fulda\"");
        intent.putExtra(Intent.EXTRA_TEXT, "Hol dir jetzt die App für den Vertretungsplan an der RMS Fulda für Android: http://app.example/android oder für iOS: https://app.example/ios");
        startActivity(Intent.createChooser(intent, "Mitschülern diese App weiterempfehlen:"));
    }

    /**
     * Methode, die zum Aktualisieren des Vertretungsplans genutzt wird.
     */
    final void refreshPlan()
    {
        // Reloaded on every refresh because credentials may have changed in the login dialog or
        // settings since onCreate.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        username = prefs.getString("pref_username", "");
        password = prefs.getString("pref_password", "");
        // Überprüft, ob eine Verbindung zum Internet besteht
        if (!isNetworkAvailable())
        {
            refreshLayout.setRefreshing(false);
            Toast.makeText(this, "Keine Internetverbindung! \nBitte verbinden Sie sich mit dem Internet und versuchen es erneut!", Toast.LENGTH_LONG).show();
            return;
        }
        // Überprüfen, ob es eine ausgewählte Klasse gibt
        if (prefs.getString("pref_klassen_list", null) == null)
        {
            refreshLayout.setRefreshing(false);
            showClassChooser(true);
            return;
        }
        // The class may have been chosen in the class chooser since onResume.
        className = prefs.getString("pref_klassen_list", null);
        // startet einen AsyncTask, der den Vertretungsplan lädt, sofern nicht schon einer läuft.
        if (loadTask == null)
        {
            loadTask = new PlanLoadTask(this);
            loadTask.execute();
        }
    }

    /**
     * Zuständig für die Darstellung des Plans.
     */
    final void showPlan()
    {
        // Full German weekday name, then day and month without leading zeros.
        SimpleDateFormat SD_DATE = new SimpleDateFormat("EEEE, d.M.", Locale.GERMAN);
        int[] alt = {android.R.color.background_dark, R.color.dunkelOrange, R.color.hellOrange};
        int[] text = {android.R.color.white, android.R.color.black};
        // Column order must match switch cases 0 to 4 below. A column added here without a
        // matching case gets an empty cell from the default branch.
        String[] columns = {"Std.", "Fach", "Lehrer", "Text", "Raum"};

        // Nun kommen die eigentlichen Vertretungen.
        TableLayout layout = new TableLayout(this);
        // clearPlanView removes the table by this id, so without it each redraw would stack
        // another table under the old one.
        layout.setId(R.id.tableLayout);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        for (int i = 1; i <= dayCount; i++)
        {
            Cursor c = planRepository.getSubstitutions(i);
            // A null cursor and an empty cursor both count as a day without substitutions.
            boolean noDayData = (c == null || c.getCount() == 0); // true, wenn keine Vertretungen für diesen Tag vorhanden sind
            // Falls es für diesen Tag keine Vertretungen gibt, soll die Tabelle nicht erstellt werden,
            // dafür aber ein "Keine Vertretung"-Hinweis.

            String headline = "";
            TextView tv = new TextView(PlanActivity.this);

            // A parse failure shows the error dialog but building continues. The headline then
            // stays empty and falls back below.
            try
            {
                String date = planRepository.getDateOfTag(i);
                if (date != null)
                {
                    Date dd = PlanDatabase.isoDateFormat.parse(date);
                    headline = SD_DATE.format(dd);
                }
            }
            catch (ParseException exc)
            {
                exc.printStackTrace();
                showErrorDialog(stackTraceToString(exc));
            }
            // Fallback when there is no cursor or no parseable date. For example, i = 2 gives "Tag
            // 2".
            if ((c == null) || headline.isEmpty())
            {
                headline = "Tag " + i;
            }
            // Appended after the fallback, so an empty day reads like "Tag 1: " followed by the
            // keine_vertretung text.
            if (noDayData)
            {
                headline += ": " + getResources().getString(R.string.keine_vertretung);
            }
            tv.setText(headline);
            tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
            tv.setTextSize(20);
            tv.setTextColor(getResources().getColor(text[1]));
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
            tv.setPadding(0, 15, 0, 0);
            layout.addView(tv);

            // The column header row is added only when the day has rows.
            if (!noDayData)
            {
                layout.addView(buildTableRow(columns, 10, 0, 10, 0));
            } // Kopfzeile mit den Spaltennamen

            // Einfügen der Datensätze, falls es Vertretungen gibt
            int z = 0;
            if (c != null && c.moveToFirst())
            {
                do
                {
                    TableRow tr = new TableRow(PlanActivity.this);
                    // Stripes alternate per row within one day: rows 0, 2, 4 get alt[1] and rows
                    // 1, 3 get alt[2]. z restarts for each day, so every table starts with the
                    // same colour.
                    tr.setBackgroundColor(getResources().getColor(alt[(z % 2) + 1]));
                    z++;

                    String STUNDE = c.getString(c.getColumnIndex("stunde"));
                    String FACH = c.getString(c.getColumnIndex("fach"));
                    String VERTRETER = c.getString(c.getColumnIndex("lehrer"));
                    String VERTRETUNGSTEXT = c.getString(c.getColumnIndex("vertretungstext"));
                    String RAUM = c.getString(c.getColumnIndex("raum"));

                    TextView dataView[] = new TextView[columns.length];
                    for (int ii = 0; ii < columns.length; ii++)
                    {
                        dataView[ii] = new TextView(PlanActivity.this);
                        dataView[ii].setPadding(10, 0, 10, 0);
                        switch (ii)
                        {
                            case 0:
                                dataView[ii].setText(STUNDE);
                                break;
                            case 1:
                                dataView[ii].setText(FACH);
                                break;
                            case 2:
                                dataView[ii].setText(VERTRETER);
                                break;
                            case 3:
                                dataView[ii].setText(VERTRETUNGSTEXT);
                                break;
                            case 4:
                                dataView[ii].setText(RAUM);
                                break;
                            default:
                                dataView[ii].setText("");
                                break;
                        }
                        dataView[ii].setBackgroundResource(R.drawable.cell_shape);
                        dataView[ii].setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f));
                        dataView[ii].setPadding(10, 0, 10, 0);
                        dataView[ii].setTextColor(getResources().getColor(text[1]));
                        dataView[ii].setGravity(Gravity.CENTER_HORIZONTAL);
                        tr.addView(dataView[ii]);
                    }
                    layout.addView(tr);
                }
                while (c.moveToNext());
            }
            if (c != null)
            {
                c.close();
            }
        }
        tableContainer.addView(layout);

        // Stand der Daten anzeigen.
        TextView standTV = (TextView) findViewById(R.id.textViewStand);
        String stand = planRepository.getStand();
        String message = stand;
        // Null means no plan has been stored yet.
        if (stand == null)
        {
            message = "Keine Daten verfügbar. Bitte aktualisieren!";
        }
        standTV.setText(message);
    }

    /**
     * Löscht die View-Elemente des Plans, um sie neu zeichnen zu lassen.
     */
    final void clearPlanView()
    {
        refreshLayout.setEnabled(true);
        ((TextView) findViewById(R.id.textViewStand)).setText(R.string.stand);
        tableContainer.removeView(findViewById(R.id.tableLayout));
    }

    /**
     * Prüft, ob eine funktionierende Netzverbindung besteht
     * @return true, wenn Netzwerk erreichbar, false, wenn nicht.
     */
    static boolean isNetworkAvailable()
    {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The null check comes first so the later calls cannot see a null network info.
        return connectivityManager.getActiveNetworkInfo() != null
                && connectivityManager.getActiveNetworkInfo().isAvailable()
                && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    // ### ACTIVITY LIFE CYCLE METHODS ### //

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan);

        // Must come before anything that calls isNetworkAvailable.
        appContext = this.getApplicationContext();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // If the folder cannot be created, the storage root is used instead.
        errorDir = new File(Environment.getExternalStorageDirectory(), "RMS Fulda/Fehlermeldungen");
        boolean success = true;
        if (!errorDir.exists())
        {
            success = errorDir.mkdirs();
        }
        if (!success)
        {
            errorDir = Environment.getExternalStorageDirectory();
        }

        // SwipeRefreshLayout instanziieren, Listener setzen
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.plan_refreshLayout);
        refreshLayout.setColorSchemeResources(R.color.color_primaryDark, R.color.color_primary);
        refreshLayout.setEnabled(true);
        refreshLayout.setOnRefreshListener(new PlanRefreshListener(this));

        MyScrollView vert = (MyScrollView) findViewById(R.id.verticalScrollView);
        vert.setOnScrollListener(new SwipeStateListener(this));

        tableContainer = (MyHorizontalScrollView) findViewById(R.id.container_tabelle);
        tableContainer.setOnScrollListener(new RefreshStateListener(this));

        showWhatsNew();

        // Opened here, and closed in onDestroy only when no task holds it.
        planRepository = new PlanDatabase(this);
        planRepository.open();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_plan, menu);
        return true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // While a task is still referenced the database is left open here.
        if (loadTask == null && autoRefreshTask == null) // Die Datenbank erst schließen, wenn keine Task mehr läuft.
        {
            if (planRepository != null)
            {
                planRepository.close();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        int id = item.getItemId();

        /* OPTION Einstellungen ausgewählt */
        if (id == R.id.action_settings)
        {
            Intent prefIntent = new Intent(this, SettingsActivity.class);
            startActivity(prefIntent);
            return true;
        }

        /* OPTION Anmelden ausgewählt */
        else if (id == R.id.action_login)
        {
            showLoginDialog();
            return true;
        }

        /* App teilen */
        else if (id == R.id.action_share)
        {
            shareApp();
            return true;
        }

        /* OPTION Aktualisieren wird ausgewählt */
        else if (id == R.id.action_refresh)
        {
            refreshPlan();
            return true;
        }

        /* OPTION Termine ansehen wird ausgewählt */
        else if (id == R.id.action_termine)
        {
            startActivity(new Intent(this, TermineActivity.class));
            return true;
        }

        /* OPTION Klausuren ansehen wird ausgewählt */
        else if (id == R.id.action_klausuren_zeigen)
        {
            startActivity(new Intent(this, KlausurenActivity.class));
            return true;
        }

        /* OPTION Fehler melden wird ausgewählt */
        else if (id == R.id.action_fehler)
        {
            // "---" stands in for the trace when the user reports without an exception.
            showReportDialog("---");
            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The placeholder matches no list entry, so the class chooser then preselects nothing.
        className = prefs.getString("pref_klassen_list", "Klasse auswählen!");
        // Die Tabelle entfernen und den Plan neu zeichnen.
        clearPlanView();
        showPlan();
        if (loadTask != null) //Laden fortführen, falls nötig.
        {
            // Queued on the view's message queue instead of run immediately.
            refreshLayout.post(new RefreshStarter(this));
        }
        //Autorefresher auf alten Daten
        if (prefs.getBoolean("autorefresh_preference", true)
                && prefs.getString("vertretungen_last-modified1", null) != null
                && isNetworkAvailable() && autoRefreshTask == null)
        {
            autoRefreshTask = new PlanUpdateCheckTask(this);
            autoRefreshTask.execute();
        }
    }
}
