/*
 * Shows the preferences from R.xml.preferences. The preference framework keeps the schedule
 * choice as the string from schedule_values; the change listener hands it on to SettingsManager
 * as the int that MainActivity's battery receiver reads.
 */
package org.obdevik.deco.android;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.zaltador.logging.Log;

public final class SettingsActivity extends PreferenceActivity {

    private static final String LOGTAG = SettingsActivity.class.getSimpleName();

    private static final boolean DEBUG = true;

    /**
     * Key of the schedule ListPreference in R.xml.preferences.
     */
    private static final String KEY_SCHEDULE_OPTION = "schedule_option";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        if (DEBUG) {
            Log.d(LOGTAG, "onCreate");
        }

        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);

        Preference schedulePreference = findPreference(KEY_SCHEDULE_OPTION);
        schedulePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                if (DEBUG) {
                    Log.d(LOGTAG, "onPreferenceChange(): " + preference.getKey() + "=" + newValue);
                }

                // The values are SettingsManager's SCHEDULE_ constants written as strings.
                SettingsManager.setScheduleOption(Integer.parseInt((String) newValue));

                return true;
            }
        });
    }
}
