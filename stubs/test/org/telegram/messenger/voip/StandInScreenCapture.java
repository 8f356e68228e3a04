/*
 * Stand-in for the system's screen-capture consent and its media projection service. The consent
 * (MediaProjectionManager.createScreenCaptureIntent, started for a result) is answered by answer():
 * "Start now" gives the result data with a projection token that MediaProjectionManager turns into a
 * MediaProjection; a refusal (-Dstandin.screenRefused in the host driver) gives RESULT_CANCELED. The
 * token is valid until stopped, and then the callbacks it was handed hear onStop.
 */
package org.telegram.messenger.voip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

public final class StandInScreenCapture {

    private StandInScreenCapture() {
    }

    /** Answers the consent if the activity has just asked for it; true when it had. */
    public static boolean answer(Activity activity, boolean allow) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult asked = shadow.peekNextStartedActivityForResult();
        MediaProjectionManager manager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if (asked == null || !asked.intent.filterEquals(manager.createScreenCaptureIntent())) {
            return false;
        }
        shadow.getNextStartedActivityForResult();
        shadow.receiveResult(asked.intent, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, allow ? grant() : null);
        return true;
    }

    /** The consent's result data: the token of a new projection. */
    public static Intent grant() {
        Binder binder = new Binder();
        ArrayList<Object> callbacks = new ArrayList<>();
        boolean[] stopped = new boolean[1];
        try {
            Class<?> type = Class.forName("android.media.projection.IMediaProjection");
            Object projection = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "asBinder": return binder;
                    case "start":
                    case "registerCallback": callbacks.add(args[0]); return null;
                    case "unregisterCallback": callbacks.remove(args[0]); return null;
                    case "stop":
                        if (!stopped[0]) {
                            stopped[0] = true;
                            for (Object callback : new ArrayList<>(callbacks)) {
                                Method onStop = callback.getClass().getMethod("onStop");
                                onStop.setAccessible(true);
                                onStop.invoke(callback);
                            }
                        }
                        return null;
                    case "isValid": return !stopped[0];
                    case "canProjectAudio":
                    case "canProjectVideo": return true;
                    case "canProjectSecureVideo": return false;
                    case "applyVirtualDisplayFlags": return args[0];
                    case "getTaskId": return -1;
                    case "hashCode": return System.identityHashCode(proxy);
                    case "equals": return proxy == args[0];
                    default: return null;
                }
            });
            binder.attachInterface((IInterface) projection, "android.media.projection.IMediaProjection");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        Intent data = new Intent();
        data.putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", (IBinder) binder);
        return data;
    }
}
