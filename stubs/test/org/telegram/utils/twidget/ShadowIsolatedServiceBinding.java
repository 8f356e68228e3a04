package org.telegram.utils.twidget;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Stand-in for the device's isolated service processes (Context.bindIsolatedService, which
 * Robolectric's ShadowContextImpl, extended here, does not shadow): the service named by the intent
 * is created in this JVM, bound with the intent, and its binder handed to the connection on the
 * executor after the bind returns, as the system does; unbinding the connection unbinds and
 * destroys it. Each instance name gets its own service object, as each gets its own process.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowIsolatedServiceBinding extends ShadowContextImpl {

    private static final ConcurrentHashMap<ServiceConnection, Object[]> bound = new ConcurrentHashMap<>();

    @Implementation
    protected boolean bindIsolatedService(Intent intent, int flags, String instanceName, Executor executor, ServiceConnection connection) {
        Class<? extends Service> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            return false;
        }
        Object[] record = {null, intent};
        bound.put(connection, record);
        // the service's process starts on its own main thread, after the bind has returned
        new Handler(Looper.getMainLooper()).post(() -> {
            if (bound.get(connection) != record) return;
            Service service = Robolectric.buildService(type, intent).create().get();
            record[0] = service;
            IBinder binder = service.onBind(intent);
            ComponentName name = intent.getComponent();
            executor.execute(() -> {
                if (binder == null) connection.onNullBinding(name);
                else connection.onServiceConnected(name, binder);
            });
        });
        return true;
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        Object[] service = bound.remove(connection);
        if (service == null) {
            super.unbindService(connection);
            return;
        }
        if (service[0] == null) return;
        try {
            ((Service) service[0]).onUnbind((Intent) service[1]);
            ((Service) service[0]).onDestroy();
        } catch (IllegalStateException exited) {
            // the service's process ended itself on unbinding (ShadowWidgetEngineService.exitNow)
        }
    }
}
