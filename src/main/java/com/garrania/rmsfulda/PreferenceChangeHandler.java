package com.garrania.rmsfulda;

import android.preference.ListPreference;
import android.preference.Preference;

/**
 * Setzt die Zusammenfassung einer Einstellung auf ihren neuen Wert; bei einer Liste auf den Titel
 * des gewählten Eintrags.
 */
class PreferenceChangeHandler implements Preference.OnPreferenceChangeListener
{
    @Override
    public boolean onPreferenceChange(Preference preference, Object value)
    {
        String stringValue = value.toString();
        if (preference instanceof ListPreference)
        {
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue(stringValue);
            preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
        }
        else
        {
            preference.setSummary(stringValue);
        }
        return true;
    }
}
