/*
 * Stand-in for the platform's part in starting and binding services (Robolectric shadow of
 * ContextImpl), as a device below target SDK 21 does it:
 * - implicit service intents are allowed (Robolectric refuses them for every target);
 * - startService or bindService of one of the app's own services creates it if it is not running
 *   and makes its binder the one that bindService delivers; startService then has its onStart
 *   called from the main looper, after the caller's own work there; stopService has it destroyed
 *   there, after what was asked before;
 * - a connection that is bound already is not connected a second time.
 */
package org.obdevik.deco.host;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import static org.robolectric.Shadows.shadowOf;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ServiceHost extends ShadowContextImpl {

    private static final Map<String, ServiceController<? extends Service>> running =
            new HashMap<String, ServiceController<? extends Service>>();
    private static final Set<ServiceConnection> bound = new HashSet<ServiceConnection>();

    public static void reset() {
        running.clear();
        bound.clear();
    }

    /** The running instance of one of the app's services, or null. */
    public static <T extends Service> T getService(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = running.get(serviceClass.getName());
        return controller == null ? null : serviceClass.cast(controller.get());
    }

    @Implementation
    @Override
    protected void validateServiceIntent(Intent service) {
    }

    @Implementation
    @Override
    protected ComponentName startService(Intent intent) {
        ComponentName name = super.startService(intent);
        final ServiceController<? extends Service> controller = appService(intent);
        if (controller != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    controller.startCommand(0, 1);
                }
            });
        }
        return name;
    }

    @Implementation
    @Override
    protected boolean stopService(Intent intent) {
        boolean stopped = super.stopService(intent);
        if (intent.getComponent() != null) {
            final ServiceController<? extends Service> controller =
                    running.remove(intent.getComponent().getClassName());
            if (controller != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        controller.destroy();
                    }
                });
            }
        }
        return stopped;
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        appService(intent);
        if (!bound.add(connection)) {
            return true;
        }
        return super.bindService(intent, connection, flags);
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        bound.remove(connection);
        super.unbindService(connection);
    }

    /** Creates the app's service the intent names if it does not run yet; null for any other. */
    @SuppressWarnings("unchecked")
    private static ServiceController<? extends Service> appService(Intent intent) {
        ComponentName component = intent.getComponent();
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        if (component == null || !component.getPackageName().equals(packageName)) {
            return null;
        }
        ServiceController<? extends Service> controller = running.get(component.getClassName());
        if (controller == null) {
            try {
                Class<? extends Service> serviceClass =
                        (Class<? extends Service>) Class.forName(component.getClassName());
                controller = Robolectric.buildService(serviceClass, intent).create();
            } catch (ClassNotFoundException e) {
                return null;
            }
            running.put(component.getClassName(), controller);
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    intent, component, controller.get().onBind(intent));
        }
        return controller;
    }
}
