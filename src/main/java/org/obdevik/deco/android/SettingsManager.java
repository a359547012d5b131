package org.obdevik.deco.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

public final class SettingsManager {

    private static final String CONFIG_FILENAME = "deco.config";

    private static final String KEY_LAST_LATITUDE = "last-latitude";
    private static final String KEY_LAST_LONGITUDE = "last-longitude";
    private static final String KEY_LAST_ALTITUDE = "last-altitude";
    private static final String KEY_LAST_BEARING = "last-bearing";

    private static final String KEY_NUM_SAMPLES = "num-samples";
    private static final String KEY_NUM_CANDIDATES = "num-candidates";
    private static final String KEY_NUM_EVENTS = "num-events";

    private static final String KEY_SCHEDULE_OPTION = "schedule_option";
    public static final int SCHEDULE_ALWAYS_ON = 3;
    public static final int SCHEDULE_ONLY_WHEN_CHARGING = 2;
    public static final int SCHEDULE_ONLY_WHEN_AC = 1;
    public static final int SCHEDULE_ONLY_EXPLICIT_START = 0;

    private static final String KEY_DISPLAY_OPTION = "display_option";
    public static final int DISPLAY_DATA = 4;
    public static final int DISPLAY_NONE = 5;


    /**
     * Save the number of samples imaged for the current/last experiment. 
     *
     * @param numSamples The current number of samples imaged
     */
    public static void setNumSamples(final int numSamples) {
        final SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt(KEY_NUM_SAMPLES, numSamples);
        editor.commit();
    }
    
    /**
     * Return the number of samples imaged for (or since) the experiment was started. 
     *
     * @return The number of samples imaged
     */
    public static int getNumSamples() {

        final SharedPreferences prefs = getSharedPreferences();
        return prefs.getInt(KEY_NUM_SAMPLES, 0);    
    }

    /**
     * Save the number of candidate (human observed) sample images during the current/last experiment. 
     *
     * @param numCandidates The number of candidate (human observed) sample images
     */
    public static void setNumCandidates(final int numCandidates) {
        final SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt(KEY_NUM_CANDIDATES, numCandidates);
        editor.commit();
    }

    /**
     * Get the number of candidate (human observed) sample images during the current/last experiment. 
     *
     *
     * @return The number of candidate (human observed) sample images
     */
    public static int getNumCandidates() {

        final SharedPreferences prefs = getSharedPreferences();
        return prefs.getInt(KEY_NUM_CANDIDATES, 0);    
    }

    /**
     * Save the number of detected candidate event sample images during the current/last experiment. 
     *
     * @param numEvents number of detected candidate event sample images
     */
    public static void setNumEvents(final int numEvents) {
        final SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt(KEY_NUM_EVENTS, numEvents);
        editor.commit();
    }

    /**
     * Return the number of detected candidate event sample images during the current/last experiment. 
     *
     * @return number of detected candidates
     */
    public static int getNumEvents() {

        final SharedPreferences prefs = getSharedPreferences();
        return prefs.getInt(KEY_NUM_EVENTS, 0);    
    }

    public static void setScheduleOption(final int selectedId) {
        final SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt(KEY_SCHEDULE_OPTION, selectedId);
        editor.commit();
    }

    public static int getScheduleOption() {
        final SharedPreferences prefs = getSharedPreferences();
        return prefs.getInt(KEY_SCHEDULE_OPTION, SCHEDULE_ONLY_EXPLICIT_START);    
    }
    
    public static void setDisplayOptions(final int selectedId) {
        final SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt(KEY_DISPLAY_OPTION, selectedId);
        editor.commit();
    }

    public static int getDisplayOption() {
        final SharedPreferences prefs = getSharedPreferences();
        return prefs.getInt(KEY_DISPLAY_OPTION, DISPLAY_DATA);    
    }    
    
    /**
     * Convenience method used by all routines in this manager to access/store this application's preference values.
     *
     * @return The application's SharedPreferences instance.
     */
    private static SharedPreferences getSharedPreferences() {
        return AppManager.getContext().getSharedPreferences(CONFIG_FILENAME, Context.MODE_PRIVATE);
    }

    /**
     * Keeps the fix's position under the last-location keys; the bearing only when the fix has one.
     */
    public static void setLastLocation(final Location location) {
        final SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putLong(KEY_LAST_LATITUDE, Double.doubleToLongBits(location.getLatitude()));
        editor.putLong(KEY_LAST_LONGITUDE, Double.doubleToLongBits(location.getLongitude()));
        editor.putLong(KEY_LAST_ALTITUDE, Double.doubleToLongBits(location.getAltitude()));
        if (location.hasBearing()) {
            editor.putFloat(KEY_LAST_BEARING, location.getBearing());
        } else {
            editor.remove(KEY_LAST_BEARING);
        }
        editor.commit();
    }

    /**
     * @return The position kept by setLastLocation, or null if none was kept.
     */
    public static Location getLastLocation() {
        final SharedPreferences prefs = getSharedPreferences();
        if (!prefs.contains(KEY_LAST_LATITUDE)) {
            return null;
        }
        final Location location = new Location(CONFIG_FILENAME);
        location.setLatitude(Double.longBitsToDouble(prefs.getLong(KEY_LAST_LATITUDE, 0)));
        location.setLongitude(Double.longBitsToDouble(prefs.getLong(KEY_LAST_LONGITUDE, 0)));
        location.setAltitude(Double.longBitsToDouble(prefs.getLong(KEY_LAST_ALTITUDE, 0)));
        if (prefs.contains(KEY_LAST_BEARING)) {
            location.setBearing(prefs.getFloat(KEY_LAST_BEARING, 0));
        }
        return location;
    }

}
