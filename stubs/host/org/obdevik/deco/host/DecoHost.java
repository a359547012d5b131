/*
 * The host's part in running the app, as Android and a device do it and no more: external storage
 * mounted, the manifest's permissions granted, the Datalogger app installed with its service
 * (DataloggerStandIn) bound for "org.obdevik.DATALOGGER_SERVICE", a location provider enabled and
 * the device's sensors present; then it launches MainActivity, answers the EULA as a person
 * would, keeps the main looper turning, and delivers battery broadcasts, location fixes and
 * sensor events. Camera, display and service start are the other stand-ins in this folder.
 */
package org.obdevik.deco.host;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.obdevik.deco.android.MainActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import static org.robolectric.Shadows.shadowOf;

public class DecoHost {

    public static final String DATALOGGER_PACKAGE = "org.obdevik.datalogger.android";
    public static final String DATALOGGER_SERVICE = "org.obdevik.DATALOGGER_SERVICE";
    private static final int[] SENSORS = {
        Sensor.TYPE_ORIENTATION, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD,
        Sensor.TYPE_PRESSURE, Sensor.TYPE_AMBIENT_TEMPERATURE, Sensor.TYPE_RELATIVE_HUMIDITY
    };

    public final Application app = RuntimeEnvironment.getApplication();
    public final DataloggerStandIn datalogger = new DataloggerStandIn();
    public ActivityController<MainActivity> controller;
    private long lastIdle = System.nanoTime();

    /**
     * A device with its clock set, its card in, the permissions granted and, if asked, the Datalogger
     * installed.
     */
    public DecoHost(boolean dataloggerInstalled) {
        // a fresh device: Robolectric resets no state of the stand-ins named in robolectric.properties
        ServiceHost.reset();
        CameraStandIn.reset();
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        insertCard();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        if (dataloggerInstalled) {
            PackageInfo info = new PackageInfo();
            info.packageName = DATALOGGER_PACKAGE;
            shadowOf(app.getPackageManager()).installPackage(info);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(DATALOGGER_SERVICE),
                    new ComponentName(DATALOGGER_PACKAGE, DATALOGGER_PACKAGE + ".remote.DataloggerService"), datalogger);
        }
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ShadowSensorManager sensors = shadowOf(sensorManager());
        for (int type : SENSORS) {
            sensors.addSensor(ShadowSensor.newInstance(type));
        }
    }

    /**
     * Mounts an empty memory card. A device's card stays at one path, which the app's classes keep
     * in static fields, so each host gets the same folder, emptied.
     */
    public static void insertCard() {
        File card = new File(System.getProperty("deco.card", "target/card"));
        delete(card);
        card.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(card.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static void delete(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                delete(child);
            }
        }
        file.delete();
    }

    /** Launches the main screen, created, started, resumed and shown. */
    public MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    /** Closes the main screen as a person leaving the app does, and waits for its acquisition to end. */
    public void finish() {
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        runUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().equals("DataAcquisitionWorker")), 15000);
    }

    /** Presses accept or refuse on the dialog that shows, as a person would. */
    public void answerDialog(boolean accept) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(accept ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }

    /** The battery broadcast a device sends (sticky, so a later registration receives it too). */
    public void battery(int level, int status, int plugged, int temperature) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
        intent.putExtra(BatteryManager.EXTRA_SCALE, 100);
        intent.putExtra(BatteryManager.EXTRA_STATUS, status);
        intent.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        intent.putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature);
        app.sendStickyBroadcast(intent);
        idle();
    }

    /** A fix from the GPS provider. */
    public void locationFix(double latitude, double longitude, double altitude, float bearing) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        location.setBearing(bearing);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(location);
        idle();
    }

    /** A reading of one of the device's sensors. */
    public void sensor(int type, float... values) {
        Sensor sensor = sensorManager().getDefaultSensor(type);
        SensorEvent event = SensorEventBuilder.newBuilder(sensor, values).setTimestamp(System.nanoTime()).build();
        shadowOf(sensorManager()).sendSensorEventToListeners(event, sensor);
        idle();
    }

    /** Keeps the main looper turning, as a device's main thread does, until done or the time is out. */
    public boolean runUntil(BooleanSupplier done, long timeoutMillis) {
        long end = System.nanoTime() + timeoutMillis * 1000000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) {
                return false;
            }
            idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
        idle();
        return true;
    }

    /** Runs what is due on the main looper; the host's clock keeps pace with real time. */
    public void idle() {
        long now = System.nanoTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - lastIdle));
        lastIdle = now;
    }

    /** Lets the host's clock jump ahead, as when a device has been running that long. */
    public void pass(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    private SensorManager sensorManager() {
        return (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    }
}
