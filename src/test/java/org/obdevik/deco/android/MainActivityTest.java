package org.obdevik.deco.android;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.obdevik.deco.android.model.DataUtil;
import org.obdevik.deco.host.CameraStandIn;
import org.obdevik.deco.host.DataloggerStandIn;
import org.obdevik.deco.host.DecoHost;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start and the frames analysed into events, through the app as its host runs it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Holds the single frame file that frameShowsDialog points the camera at.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final DecoHost host = new DecoHost(true);

    @After
    public void finish() {
        host.finish();
        // Cleared so that a frame folder set by one test is not used by the next.
        System.clearProperty("deco.frames");
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void refusingTheEulaFinishes() {
        MainActivity main = host.launch();
        // Refusing the start dialog finishes the screen.
        host.answerDialog(false);
        assertTrue(main.isFinishing());
    }

    @Test
    public void missingDataloggerShowsItsDialog() {
        // The Datalogger package is removed before launch, so the first dialog shown is the
        // missing-Datalogger one.
        shadowOf(host.app.getPackageManager()).removePackage(DecoHost.DATALOGGER_PACKAGE);
        host.launch();
        AlertDialog missing = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals("Missing Datalogger", shadowOf(missing).getTitle().toString());
    }

    @Test
    public void startShowsTheHostsValues() {
        // The temperature is in tenths of a degree: 285 shows as 28.5°C, and 28.5 × 9/5 + 32 gives
        // the 83.3°F in the expected text.
        host.battery(85, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC, 285);
        MainActivity main = host.launch();
        host.answerDialog(true);
        host.locationFix(41.87811, -87.6298, 181.5, 90f);
        assertFalse(main.isFinishing());
        assertEquals(AppManager.getDeviceUUID(), text(main, R.id.deviceid_value));
        assertEquals("85% (28.5\u00B0C /83.3\u00B0F)", text(main, R.id.battery_status_value));
        // The text joins the charging status and the plug type.
        assertEquals("charging/AC", text(main, R.id.battery_disposition_value));
        assertEquals("41.87811\u00B0", text(main, R.id.latitude_value));
        // -87.6298 is shown padded to five decimals.
        assertEquals("-87.62980\u00B0", text(main, R.id.longitude_value));
        assertEquals("181.50m", text(main, R.id.altitude_value));
    }

    @Test
    public void brightFramesBecomeEventsAfterCalibration() throws Exception {
        MainActivity main = host.launch();
        host.answerDialog(true);
        // At least two pictures are taken while the status still reads calibrating.
        assertTrue(host.runUntil(() -> CameraStandIn.getPicturesTaken() >= 2, 30000));
        assertEquals(main.getString(R.string.status_calibrating), text(main, R.id.status_value));
        // Moves the host on by five minutes, then waits up to two minutes for at least 12 samples,
        // at least 2 events, and the screen showing the stored event count.
        host.pass(Duration.ofMinutes(5));
        // the screen shows the stored count as events are found
        assertTrue(host.runUntil(() -> SettingsManager.getNumSamples() >= 12 && SettingsManager.getNumEvents() >= 2
                && text(main, R.id.event_count_value).equals(String.valueOf(SettingsManager.getNumEvents())), 120000));
        host.controller.pause().stop();
        host.idle();

        assertEquals(main.getString(R.string.status_paused), text(main, R.id.status_value));
        // the service goes on with the frames it was handed before the stop, and hands each event on
        assertTrue(host.runUntil(() -> images() == SettingsManager.getNumEvents(), 30000));
        // There are fewer events than samples, so the filters must have rejected some frames.
        assertTrue(SettingsManager.getNumEvents() < SettingsManager.getNumSamples());
        // Only frames 02 and 05 are bright, so each image handed on must equal one of them byte
        // for byte.
        byte[][] bright = { Files.readAllBytes(new File("stubs/frames/frame-02-bright.jpg").toPath()),
                            Files.readAllBytes(new File("stubs/frames/frame-05-bright.jpg").toPath()) };
        for (DataloggerStandIn.Received received : host.datalogger.getReceived()) {
            if (received.uri != null) {
                // Each event's record file is named by string value 5 of its datum plus ".ser" in
                // the data store.
                File record = new File(ConfigManager.getAbsoluteDataStorePath(),
                        received.datum.getStringValues()[5] + ".ser");
                byte[] image = DataUtil.read(record.getPath()).getData();
                assertTrue(Arrays.equals(image, bright[0]) || Arrays.equals(image, bright[1]));
                // The file size reported to the Datalogger is the length of the image bytes.
                assertEquals(image.length, received.fileSize);
            }
        }
    }

    /** How many records the Datalogger received with an image. */
    private int images() {
        // Counts the received records that have a uri, which are the events handed on with an
        // image.
        return (int) host.datalogger.getReceived().stream().filter(received -> received.uri != null).count();
    }

    /** Runs the camera on one frame file until the dialog with the given message shows. */
    private void frameShowsDialog(String frame, int message) throws Exception {
        // The folder holds only this empty file, so every capture comes from it.
        folder.newFile(frame);
        System.setProperty("deco.frames", folder.getRoot().getPath());
        MainActivity main = host.launch();
        host.answerDialog(true);
        // Polls until the latest dialog's message equals the given string resource.
        assertTrue(host.runUntil(() -> main.getString(message).equals(
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()), 30000));
    }

    @Test
    public void cameraErrorShowsItsDialog() throws Exception {
        frameShowsDialog("frame.error", R.string.camera_error_text);
    }

    @Test
    public void secondEmptyCaptureShowsOutOfMemory() throws Exception {
        frameShowsDialog("frame.jpg", R.string.out_of_memory_text);
        // The out-of-memory dialog shows after exactly two captures.
        assertEquals(2, CameraStandIn.getPicturesTaken());
    }

    @Test
    public void acquisitionLeavesNoAudioStreamMuted() {
        MainActivity main = host.launch();
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        // The system volume is read before acquisition starts so that it can be compared after the
        // host finishes.
        int systemVolume = audio.getStreamVolume(AudioManager.STREAM_SYSTEM);
        host.answerDialog(true);
        assertTrue(host.runUntil(() -> CameraStandIn.getPicturesTaken() >= 2, 30000));
        host.finish();
        // Streams from STREAM_VOICE_CALL (0) through 9 are each checked as unmuted once
        // acquisition has ended.
        for (int stream = AudioManager.STREAM_VOICE_CALL; stream <= 9; stream++) {
            assertFalse("stream " + stream, audio.isStreamMute(stream));
        }
        assertEquals(systemVolume, audio.getStreamVolume(AudioManager.STREAM_SYSTEM));
    }
}
