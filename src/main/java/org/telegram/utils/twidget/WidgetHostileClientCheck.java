/*
 * Debug check of the app side of the engine binder: it plays a compromised engine process. For a
 * live remote session it takes the callback the engine calls (WidgetRemoteEngine.debugCallback)
 * and sends it arguments out of bounds. Each probe passes only when the app answers it the way the
 * probe expects: refused with an IllegalStateException (as Client.guard turns every failure into),
 * or, where the app drops a bad value by design, answered with nothing (a void call that returns,
 * a read that gives null); any other answer counts as accepted. Then the session must still work.
 */
package org.telegram.utils.twidget;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import org.telegram.messenger.AndroidUtilities;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

final class WidgetHostileClientCheck {
    private static final String TAG = "WidgetHostile";

    private interface Probe {
        /** The call's answer: null for a void call. */
        Object run(IWidgetEngineCallback callback) throws Exception;
    }

    /** Refused: the call throws the guard's IllegalStateException. */
    private static final int REFUSED = 0;
    /** Dropped: the app takes nothing in and answers with nothing. */
    private static final int DROPPED = 1;

    private final Context context;
    private final WidgetConformanceRunner.Progress progress;
    private int failed;

    WidgetHostileClientCheck(Context context, WidgetConformanceRunner.Progress progress) {
        this.context = context;
        this.progress = progress;
    }

    void run() {
        WidgetSandboxSession session = new WidgetSandboxSession(context, "<p>hostile client check</p>", WidgetSandboxTheme.scheme(false), 1, "en-US", null);
        boolean ran = false;
        try {
            session.start(Math.round(300 * AndroidUtilities.density), false);
            // the new session is published on the main thread, after what start posted there
            CountDownLatch published = new CountDownLatch(1);
            AndroidUtilities.runOnUIThread(published::countDown);
            published.await(5, TimeUnit.SECONDS);
            IWidgetEngineCallback callback = WidgetRemoteEngine.INSTANCE.debugCallback(session.engineSession());
            if (callback == null) {
                line("error · no isolated engine session (in-process engine or not a debug build)");
                return;
            }
            probes(callback);
            ran = true;
            line((failed == 0 ? "PASS" : "FAIL") + " · session still answers after the probes: " + (session.engineSession() != 0));
        } catch (Exception e) {
            line("error · " + e.getMessage());
        } finally {
            session.close();
            line("hostile client · " + (!ran ? "not run" : failed == 0 ? "all refused" : failed + " accepted"));
        }
    }

    /** Sends every probe to the callback; returns how many it accepted. */
    int probes(IWidgetEngineCallback callback) {
        probe(callback, "oversized image", DROPPED, c -> { c.defineImage(1, 1 << 15, 1 << 15, new byte[16]); return null; });
        probe(callback, "image bytes short of its size", DROPPED, c -> { c.defineImage(2, 64, 64, new byte[3]); return null; });
        probe(callback, "text without its parts", REFUSED, c -> c.textWidth(1, null));
        probe(callback, "frame of garbage", REFUSED, c -> { c.record(new byte[]{1, 2, 3, 4, 5}, new byte[0], 0, 100, 100, 2f, 0, 1, 1); return null; });
        probe(callback, "frame with a bad density", REFUSED, c -> { c.record(new byte[64], new byte[0], 0, 100, 100, Float.NaN, 0, 1, 1); return null; });
        probe(callback, "negative canvas read", DROPPED, c -> c.canvasRead(1, -1, -1, -5, -5));
        probe(callback, "oversized part", REFUSED, c -> { c.part(new byte[64 << 20]); return null; });
        probe(callback, "unknown signal", DROPPED, c -> { c.signal(9999, "{".getBytes(StandardCharsets.UTF_8)); return null; });
        return failed;
    }

    private void probe(IWidgetEngineCallback callback, String name, int expected, Probe probe) {
        String answer;
        try {
            Object result = probe.run(callback);
            answer = result == null ? "nothing" : "a value";
        } catch (IllegalStateException e) {
            answer = "refused";
        } catch (Throwable e) {
            answer = e.getClass().getSimpleName();
        }
        boolean passed = answer.equals(expected == REFUSED ? "refused" : "nothing");
        if (!passed) failed++;
        SystemClock.sleep(20);
        line((passed ? "PASS " : "FAIL ") + name + (passed ? "" : " · " + answer));
    }

    private void line(String text) {
        Log.i(TAG, text);
        AndroidUtilities.runOnUIThread(() -> progress.onLine(text));
    }
}
