/*
 * Stand-in for the device's camera (Robolectric shadow of android.hardware.Camera): takePicture
 * delivers the JPEG frames found in the folder named by system property "deco.frames", in name
 * order and round, as a device delivers its pictures: the callbacks arrive on the Looper of the
 * thread that opened the camera. An empty frame file gives a picture with no data; a file named
 * "*.error" makes the camera report an error instead. Parameters, sizes and preview state are
 * Robolectric's ShadowCamera's.
 */
package org.obdevik.deco.host;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@SuppressWarnings("deprecation")
@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {

    private static int picturesTaken;

    @RealObject private Camera camera;
    private Camera.ErrorCallback errorCallback;
    private final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());

    /** How many pictures were asked for since the host started. */
    public static int getPicturesTaken() {
        return picturesTaken;
    }

    public static void reset() {
        picturesTaken = 0;
    }

    @Implementation
    protected void setErrorCallback(Camera.ErrorCallback callback) {
        errorCallback = callback;
    }

    @Implementation
    @Override
    protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
                               final Camera.PictureCallback jpeg) {
        final File frame = nextFrame();
        handler.post(new Runnable() {
            public void run() {
                if (frame.getName().endsWith(".error")) {
                    if (errorCallback != null) errorCallback.onError(Camera.CAMERA_ERROR_UNKNOWN, camera);
                    return;
                }
                byte[] data;
                try {
                    data = Files.readAllBytes(frame.toPath());
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                if (shutter != null) shutter.onShutter();
                if (raw != null) raw.onPictureTaken(null, camera);
                if (jpeg != null) jpeg.onPictureTaken(data.length == 0 ? null : data, camera);
            }
        });
    }

    private static File nextFrame() {
        File dir = new File(System.getProperty("deco.frames", "stubs/frames"));
        File[] files = dir.listFiles((d, name) -> name.endsWith(".jpg") || name.endsWith(".error"));
        if (files == null || files.length == 0) {
            throw new IllegalStateException("no frames in " + dir.getAbsolutePath());
        }
        Arrays.sort(files);
        return files[picturesTaken++ % files.length];
    }
}
