package org.obdevik.deco.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obdevik.datalogger.android.core.model.Datum;
import org.obdevik.deco.android.model.StatusData;
import org.obdevik.deco.host.DataloggerStandIn;
import org.obdevik.deco.host.DecoHost;
import org.obdevik.deco.host.ServiceHost;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityRulesTest {

    /**
     * Short names for BatteryManager constants, passed as the status and plug arguments of
     * host.battery(level, status, plug, temperature).
     */
    private static final int CHARGING = BatteryManager.BATTERY_STATUS_CHARGING;
    private static final int DISCHARGING = BatteryManager.BATTERY_STATUS_DISCHARGING;
    private static final int AC = BatteryManager.BATTERY_PLUGGED_AC;
    private static final int USB = BatteryManager.BATTERY_PLUGGED_USB;

    private DecoHost host;

    @Before
    public void device() {
        host = new DecoHost(true);
    }

    /** Leaves the screen, which ends its acquisition thread, so no thread of this test outlives it. */
    @After
    public void leaveScreen() {
        host.finish();
    }

    @Test
    public void statusReportsReachDataloggerOnlineThenOffline() {
        // The fix is set before launch, so the first status report already carries these
        // coordinates.
        host.locationFix(41.87811, -87.62980, 181.5, 90f);
        host.launch();
        host.answerDialog(true);
        // runUntil returns false if the condition is not met within 30 s, which fails the
        // assertion; reaching one report means the online status has been sent.
        assertTrue(host.runUntil(() -> statuses().size() == 1, 30000));
        // Pausing and stopping the screen makes the second, offline report, and idle() lets it be
        // delivered before the count is taken.
        host.controller.pause().stop();
        host.idle();

        List<Datum> statuses = statuses();
        // There are exactly two reports: online at start and offline at stop, in the order
        // received.
        assertEquals(2, statuses.size());
        assertTrue(statuses.get(0).getBooleanValues()[StatusData.ONLINE_STATUS_INDEX]);
        assertFalse(statuses.get(1).getBooleanValues()[StatusData.ONLINE_STATUS_INDEX]);
        String sensorId = ServiceHost.getService(DECOService.class).getSensorId();
        for (Datum status : statuses) {
            assertEquals(DECOService.DECO_STATION_ID, status.getStationId());
            // The status sensor id is the service's sensor id with "Status0." in front.
            assertEquals("Status0." + sensorId, status.getSensorId());
            // A delta of 0.0 requires the coordinates to pass through without rounding.
            assertEquals(41.87811, status.getDoubleValues()[StatusData.LATITUDE_INDEX], 0.0);
            assertEquals(-87.62980, status.getDoubleValues()[StatusData.LONGITUDE_INDEX], 0.0);
        }
    }

    @Test
    public void batteryAndScheduleRulesPauseWithTheirReason() {
        MainActivity main = host.launch();
        host.answerDialog(true);
        String paused = main.getString(R.string.status_paused);

        // Under the schedule in force at launch, 15% discharging on AC leaves acquisition running.
        host.battery(15, DISCHARGING, AC, 250);
        assertNotEquals(paused, text(main, R.id.status_value));

        // The AC-only schedule pauses on USB even while charging at 80%, and the reason line names
        // the unmet rule.
        SettingsManager.setScheduleOption(SettingsManager.SCHEDULE_ONLY_WHEN_AC);
        host.battery(80, CHARGING, USB, 250);
        assertEquals(paused, text(main, R.id.status_value));
        assertEquals("Device Not on AC", text(main, R.id.status_desc_value));

        SettingsManager.setScheduleOption(SettingsManager.SCHEDULE_ONLY_WHEN_CHARGING);
        // The charging-only schedule pauses a discharging device even when it is on AC.
        host.battery(80, DISCHARGING, AC, 250);
        assertEquals("Device Not Charging", text(main, R.id.status_desc_value));

        // the battery rule comes first: the charging schedule is met here
        host.battery(15, CHARGING, USB, 250);
        // The threshold 20 is formatted into the resource string, so the expected text follows any
        // change to it.
        assertEquals(main.getString(R.string.paused_battery_below_threshold, 20), text(main, R.id.status_desc_value));
    }

    @Test
    public void savedFixShowsOnNextLaunchWithoutFix() {
        host.launch();
        host.answerDialog(true);
        host.locationFix(41.87811, -87.62980, 181.5, 90f);
        host.controller.pause().stop().destroy();
        LocationManager locations = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        // With no last-known GPS fix, the values on the next launch can only come from the fix the
        // first launch saved.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);

        MainActivity next = host.launch();
        // Latitude and longitude show with five decimals and a degree sign, and altitude with two
        // decimals and "m".
        assertEquals("41.87811\u00B0", text(next, R.id.latitude_value));
        assertEquals("-87.62980\u00B0", text(next, R.id.longitude_value));
        assertEquals("181.50m", text(next, R.id.altitude_value));
    }

    /**
     * Status reports are the received records sent without a uri, while records with a uri carry
     * an event image; the order received is kept.
     */
    private List<Datum> statuses() {
        List<Datum> statuses = new ArrayList<Datum>();
        for (DataloggerStandIn.Received received : host.datalogger.getReceived()) {
            if (received.uri == null) {
                statuses.add(received.datum);
            }
        }
        return statuses;
    }

    /**
     * Reads the current text of the TextView with the given id on the given screen.
     */
    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void savedFixShowsWhenNoProviderIsEnabled() {
        // The fix is saved through SettingsManager before launch and location is turned off, so
        // the only source for the shown coordinates is the saved fix.
        Location saved = new Location(LocationManager.GPS_PROVIDER);
        saved.setLatitude(41.87811);
        saved.setLongitude(-87.62980);
        SettingsManager.setLastLocation(saved);
        LocationManager locations = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLocationEnabled(false);

        MainActivity main = host.launch();
        assertEquals("41.87811\u00B0", text(main, R.id.latitude_value));
        assertEquals("-87.62980\u00B0", text(main, R.id.longitude_value));
    }

    @Test
    public void closedScreenNoLongerListensForFixes() {
        host.launch();
        // After the full pause, stop and destroy sequence, no location listener may still be
        // registered.
        host.controller.pause().stop().destroy();
        LocationManager locations = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void serviceStopBroadcastPausesAcquisition() {
        MainActivity main = host.launch();
        host.answerDialog(true);
        // Reaching the calibrating status shows that acquisition has started before the stop is
        // sent.
        assertTrue(host.runUntil(() -> text(main, R.id.status_value).equals(main.getString(R.string.status_calibrating)), 30000));
        // The stop broadcast goes to the whole app, just as the service would send it.
        host.app.sendBroadcast(new Intent(DECOService.NOTIFY_DATA_ACQUISITION_STOP));
        host.idle();
        assertEquals(main.getString(R.string.status_paused), text(main, R.id.status_value));
        // Besides the paused status, the worker thread named "DataAcquisitionWorker" must end
        // within 30 s.
        assertTrue(host.runUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().equals("DataAcquisitionWorker")), 30000));
    }
}
