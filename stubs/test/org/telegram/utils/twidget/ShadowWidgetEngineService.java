package org.telegram.utils.twidget;

import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the engine process's native calls in libtwidget (WidgetEngineService), a Robolectric
 * shadow: there is no kernel filter to install on the test JVM, so installSeccomp answers from the
 * {@code seccompErrno} a test sets (0: installed); the file gate handed over is kept; the self-test
 * lists which probe roots are reachable; exitNow, which would end the JVM, throws instead.
 */
@Implements(className = "org.telegram.utils.twidget.WidgetEngineService", isInAndroidSdk = false)
public class ShadowWidgetEngineService {

    static volatile int seccompErrno;
    static volatile IBinder gate;
    static final ArrayList<String> reachable = new ArrayList<>();

    @Implementation
    protected static void fileGate(IBinder binder) {
        gate = binder;
    }

    @Implementation
    protected static void exitNow(int code) {
        throw new IllegalStateException("engine process exit " + code);
    }

    @Implementation
    protected static void seccompSelfTest(String[] internalRoots) {
        synchronized (reachable) {
            reachable.clear();
            for (String root : internalRoots) {
                if (new File(root).canRead()) reachable.add(root);
            }
        }
    }

    @Implementation
    protected static int installSeccomp(boolean enforce, boolean strict, boolean shared, int sdk) {
        return seccompErrno;
    }
}
