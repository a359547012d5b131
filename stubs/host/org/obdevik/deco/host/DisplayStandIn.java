/*
 * Stand-in for the device's display (Robolectric shadow of android.view.SurfaceView): as a
 * window does, once the view is attached and laid out it creates the view's surface and reports
 * surfaceCreated and surfaceChanged to the holder's callbacks, with a holder whose surface exists
 * (Robolectric's own holder never reports and has no surface).
 */
package org.obdevik.deco.host;

import android.graphics.PixelFormat;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class DisplayStandIn extends ShadowSurfaceView {

    @RealObject private SurfaceView view;
    private final WindowSurfaceHolder holder = new WindowSurfaceHolder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        view.post(new Runnable() {
            public void run() {
                for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
                    callback.surfaceCreated(holder);
                    callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
                }
            }
        });
    }

    /** A holder whose surface exists, as a window's does while it shows. */
    public static class WindowSurfaceHolder extends FakeSurfaceHolder {
        private final Surface surface = new Surface();

        @Override
        public Surface getSurface() {
            return surface;
        }
    }
}
