/*
 * Drives the settings screen under Robolectric. It seeds a stored class and checks that the class
 * preference shows it as summary, and that the refresh, username and password preferences exist.
 * It then picks another class through the list dialog and expects the new value to be both stored
 * and shown. Finally it expects the home button to start PlanActivity and to finish the screen.
 */
package com.garrania.rmsfulda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void choosingAClassStoresItUpdatesTheSummaryAndUpReturnsToThePlan() {
        Context context = RuntimeEnvironment.getApplication();
        // Committed before the activity is built, so the summary checked below can only come from
        // the stored value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_klassen_list", "10b").commit();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        ListPreference klasse = (ListPreference) activity.findPreference("pref_klassen_list");
        assertEquals("10b", klasse.getSummary().toString());
        assertNotNull(activity.findPreference("autorefresh_preference"));
        assertNotNull(activity.findPreference("pref_username"));
        assertNotNull(activity.findPreference("pref_password"));

        ListView list = activity.getListView();
        // Clicks the first row, which the following lines expect to open the class choice dialog.
        list.performItemClick(null, 0, 0);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // Item 6 is the entry that the asserts below expect to store Q2.
        shadowOf(choice).clickOnItem(6);
        // the list dismisses its dialog through a post that Robolectric's dialog window does not run
        choice.dismiss();
        // Runs queued main-thread work so the preference change and its summary update happen
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Q2", PreferenceManager.getDefaultSharedPreferences(context).getString("pref_klassen_list", null));
        assertEquals("Q2", klasse.getSummary().toString());

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(PlanActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
