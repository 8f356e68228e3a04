/*
 * Counts started activities through the application's lifecycle callbacks and tells listeners when
 * that count leaves or returns to zero. The constructor both publishes the static instance and
 * registers itself, so getInstance returns the most recently built detector.
 */
package org.telegram.ui.Components;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.concurrent.CopyOnWriteArrayList;

/** Tells whether one of the app's activities is started, and who wants to know when that changes. */
public class ForegroundDetector implements Application.ActivityLifecycleCallbacks {

    public interface Listener {
        void onBecameForeground();
        void onBecameBackground();
    }

    private static ForegroundDetector Instance;

    private int refs;
    /**
     * A copy-on-write list lets listeners be added while a callback loop runs, without breaking
     * that loop.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    /** Null until the application has created it. */
    public static ForegroundDetector getInstance() {
        return Instance;
    }

    public ForegroundDetector(Application application) {
        Instance = this;
        application.registerActivityLifecycleCallbacks(this);
    }

    public boolean isForeground() {
        return refs > 0;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Only the first started activity, taking the count from 0 to 1, reports foreground.
        if (++refs == 1) {
            for (Listener listener : listeners) listener.onBecameForeground();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The refs > 0 check keeps a stop with no matching start from driving the count negative
        // or firing a second background event.
        if (refs > 0 && --refs == 0) {
            for (Listener listener : listeners) listener.onBecameBackground();
        }
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override public void onActivityResumed(Activity activity) {}
    @Override public void onActivityPaused(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    @Override public void onActivityDestroyed(Activity activity) {}
}
