/*
 * Robolectric tests for DECOService. Before each test the service is started in a DecoHost, and a
 * receiver records the calibration-started and calibration-completed broadcasts. The tests feed
 * frames to analyzeData and move host time with runUntil, pass and idle. They check the hourly
 * alarm, that only the 150th frame after calibration is stored and sent to the datalogger, that
 * stopping the service ends its worker thread, and that an undecodable frame does not stop
 * calibration.
 */
package org.obdevik.deco.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obdevik.deco.android.model.DataUtil;
import org.obdevik.deco.android.model.ObservationData;
import org.obdevik.deco.host.DataloggerStandIn;
import org.obdevik.deco.host.DecoHost;
import org.obdevik.deco.host.ServiceHost;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DECOServiceTest {

    private DecoHost host;
    private DECOService service;

    private final List<String> received = new CopyOnWriteArrayList<String>();

    @Before
    public void startService() {
        host = new DecoHost(true);
        IntentFilter calibration = new IntentFilter(DECOService.NOTIFY_CALIBRATION_STARTED);
        calibration.addAction(DECOService.NOTIFY_CALIBRATION_COMPLETED);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, calibration);
        // The service instance is fetched after starting, and idle runs the main-looper work that
        // startup queued.
        host.app.startService(DECOService.getServiceIntent(host.app, "test"));
        service = ServiceHost.getService(DECOService.class);
        host.idle();
    }

    @Test
    public void hourlyAlarmIsScheduledAndItsBroadcastIsNoted() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // The alarm wakes the device on elapsed real time and repeats every hour.
        assertEquals(ConfigManager.ONE_HOUR, alarm.getIntervalMs());
        assertFalse(service.hourlyAlarm);
        // Firing delivers the alarm's intent, and idle lets the service handle it before the flag
        // is checked.
        alarms.fireAlarm(alarm);
        host.idle();
        assertTrue(service.hourlyAlarm);
    }

    @Test
    public void every150thSampleAfterCalibrationIsKeptAsMinimumBias() throws Exception {
        byte[] dark = Files.readAllBytes(new File("stubs/frames/frame-00.jpg").toPath());
        assertTrue(host.runUntil(() -> sent(DECOService.NOTIFY_CALIBRATION_STARTED), 10000));
        // Five minutes of host time pass before the frame that is followed by calibration
        // completing.
        host.pass(Duration.ofMinutes(5));
        service.analyzeData(frame(dark));
        assertTrue(host.runUntil(() -> sent(DECOService.NOTIFY_CALIBRATION_COMPLETED), 10000));
        ObservationData sample = null;
        for (int n = 1; n <= 150; n++) {
            // Checked before every frame, including the 150th, so frames 1 to 149 reach the
            // datalogger nothing.
            assertEquals(0, host.datalogger.getReceived().size());
            service.analyzeData(sample = frame(dark));
            int count = n;
            // The wait's result is not asserted here; the next line shows the actual count if the
            // wait timed out.
            host.runUntil(() -> SettingsManager.getNumSamples() == count, 10000);
            assertEquals(count, SettingsManager.getNumSamples());
        }
        assertTrue(host.runUntil(() -> host.datalogger.getReceived().size() == 1, 10000));

        // saved as <eventId>.ser in the data store, image included
        File record = new File(sample.getPath());
        assertEquals(sample.getEventId() + ".ser", record.getName());
        assertTrue(record.getParent().endsWith(ConfigManager.DATA_STORAGE_BASEPATH));
        ObservationData read = DataUtil.read(record.getPath());
        assertArrayEquals(new boolean[] { true, false, false }, read.getBooleanValues());
        assertEquals(dark.length, read.getData().length);
        DataloggerStandIn.Received received = host.datalogger.getReceived().get(0);
        assertEquals(dark.length, received.fileSize);
        assertEquals(service.getSensorId(), received.datum.getSensorId());
        // Dark frames produce no candidates and no events.
        assertEquals(0, SettingsManager.getNumCandidates());
        assertEquals(0, SettingsManager.getNumEvents());
    }

    /** Whether this test's service has broadcast the action (the host's list may hold earlier tests' too). */
    private boolean sent(String action) {
        return received.contains(action);
    }

    /**
     * Each frame wraps the given JPEG bytes in a new ObservationData stamped with the current
     * time.
     */
    private static ObservationData frame(byte[] jpeg) {
        ObservationData od = new ObservationData(System.currentTimeMillis(), 40L);
        od.setData(jpeg);
        return od;
    }

    @Test
    public void stoppingTheServiceEndsItsWorker() throws Exception {
        // The worker thread is read through reflection before the stop, so the test can join it
        // afterwards.
        Field field = DECOService.class.getDeclaredField("dataAnalyserWorkerThread");
        field.setAccessible(true);
        Thread worker = (Thread) field.get(service);
        assertTrue(host.runUntil(() -> sent(DECOService.NOTIFY_CALIBRATION_STARTED), 10000));
        host.app.stopService(DECOService.getServiceIntent(host.app, "test"));
        host.idle();
        // Stopping must end the worker within 30 seconds, or the liveness check fails.
        worker.join(30000);
        assertFalse(worker.isAlive());
    }

    @Test
    public void aFrameThatFailsLeavesTheWorkerRunning() throws Exception {
        byte[] dark = Files.readAllBytes(new File("stubs/frames/frame-00.jpg").toPath());
        assertTrue(host.runUntil(() -> sent(DECOService.NOTIFY_CALIBRATION_STARTED), 10000));
        // a frame the camera delivered broken: no filter can decode it
        service.analyzeData(frame(Arrays.copyOf(dark, 16)));
        host.pass(Duration.ofMinutes(5));
        service.analyzeData(frame(dark));
        // Calibration still completes after the broken frame, which shows the worker kept running.
        assertTrue(host.runUntil(() -> sent(DECOService.NOTIFY_CALIBRATION_COMPLETED), 30000));
    }
}
