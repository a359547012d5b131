/*
 * The start: runs the app on this machine with Robolectric as its host (DecoHost and the other
 * stand-ins in this folder). It launches the main screen, accepts the EULA, gives the device a
 * battery state, a location fix and sensor readings, lets the service calibrate on the frames in
 * the folder named by "deco.frames" and analyse "deco.cycles" frames after it, then prints what
 * the screen shows and what the Datalogger received to <deco.out>/report.txt and writes
 * screenshots of the main screen, the event list and one event there. With "deco.logport" set, the
 * app's log is mirrored to the logging server on that port of this machine. README: "Start".
 */
package org.obdevik.deco.host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.os.BatteryManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.Duration;

import com.zaltador.logging.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.obdevik.deco.android.EventListActivity;
import org.obdevik.deco.android.EventViewerActivity;
import org.obdevik.deco.android.MainActivity;
import org.obdevik.deco.android.R;
import org.obdevik.deco.android.SettingsManager;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DecoStart {

    private final File out = new File(System.getProperty("deco.out", "target/start"));

    @Test
    public void start() throws IOException {
        int cycles = Integer.parseInt(System.getProperty("deco.cycles", "20"));
        out.mkdirs();
        String logport = System.getProperty("deco.logport", "");
        if (!logport.isEmpty()) {
            Log.enableRemoteLogging("127.0.0.1", Integer.parseInt(logport));
        }
        DecoHost host = new DecoHost(true);
        host.battery(85, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC, 285);
        MainActivity main = host.launch();
        host.answerDialog(true);
        host.locationFix(41.87811, -87.62980, 181.5, 90f);
        host.sensor(Sensor.TYPE_ORIENTATION, 270f, -12f, 3f);
        host.sensor(Sensor.TYPE_MAGNETIC_FIELD, 22f, -5f, -41f);
        host.sensor(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.8f);

        host.runUntil(() -> CameraStandIn.getPicturesTaken() >= 3, 60000);
        host.pass(Duration.ofMinutes(5));
        // the sample rate shows every tenth cycle, until a candidate or event blanks it again
        TextView rateView = (TextView) main.findViewById(R.id.sample_rate_value);
        String[] rateShown = { "---" };
        host.runUntil(() -> {
            if (!rateView.getText().toString().equals("---")) {
                rateShown[0] = rateView.getText().toString();
            }
            return SettingsManager.getNumSamples() >= cycles;
        }, 600000L);

        PrintWriter report = new PrintWriter(new File(out, "report.txt"), "UTF-8");
        report.println("main screen:");
        for (int id : new int[] { R.id.status_value, R.id.status_desc_value, R.id.rgbnoise_value,
                R.id.sample_count_value, R.id.candidate_count_value, R.id.event_count_value, R.id.sample_rate_value,
                R.id.deviceid_value, R.id.latitude_value, R.id.longitude_value, R.id.altitude_value,
                R.id.bearing_value, R.id.orientation_value, R.id.magnetic_field_value, R.id.battery_status_value,
                R.id.battery_disposition_value }) {
            report.println("  " + main.getResources().getResourceEntryName(id) + ": "
                    + ((TextView) main.findViewById(id)).getText());
        }
        report.println("  sample rate last shown: " + rateShown[0]);
        screenshot(main, "main.png");

        // the events button opens the list, which covers the main screen: it pauses and stops
        main.eventButtonOnClick(null);
        Intent listIntent = shadowOf(main).getNextStartedActivity();
        host.controller.pause().stop();
        host.idle();
        report.println("Datalogger received:");
        for (DataloggerStandIn.Received received : host.datalogger.getReceived()) {
            report.println("  " + received.datum.getSensorId() + " at " + received.datum.getAcquisitionTime()
                    + (received.uri == null ? " status online=" + received.datum.getBooleanValues()[0]
                            : " with " + received.fileSize + " bytes of image"));
        }

        Activity list = Robolectric.buildActivity(EventListActivity.class, listIntent).setup().get();
        ListView listView = (ListView) list.findViewById(R.id.list_view);
        host.runUntil(() -> listView.getCount() > 0, 60000);
        report.println("event list: " + listView.getCount() + " records");
        screenshot(list, "event-list.png");
        if (listView.getCount() > 0) {
            listView.performItemClick(listView.getChildAt(0), 0, 0);
            Intent view = shadowOf(list).getNextStartedActivity();
            Activity viewer = Robolectric.buildActivity(EventViewerActivity.class, view).setup().get();
            ImageView image = (ImageView) viewer.findViewById(R.id.event_image);
            host.runUntil(() -> image.getDrawable() != null, 60000);
            report.println("event shown: " + view.getStringExtra("path"));
            screenshot(viewer, "event.png");
        }
        report.close();
    }

    private void screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream file = new FileOutputStream(new File(out, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
    }
}
