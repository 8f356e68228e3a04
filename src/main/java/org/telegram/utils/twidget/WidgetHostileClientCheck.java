/*
 * Debug check of the app side of the engine binder: it plays a compromised engine process. For a
 * live remote session it takes the callback the engine calls (WidgetRemoteEngine.debugCallback)
 * and sends it arguments out of bounds. Each probe passes only when the app answers it the way the
 * probe expects: refused with an IllegalStateException (as Client.guard turns every failure into),
 * or, where the app drops a bad value by design, answered with nothing (a read that gives null, a
 * void call after which the app holds nothing of it: no image under its id, no signal passed on by
 * the session); any other answer counts as accepted. Then the session must still work.
 */
package org.telegram.utils.twidget;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import org.telegram.messenger.AndroidUtilities;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

final class WidgetHostileClientCheck {
    private static final String TAG = "WidgetHostile";

    private interface Probe {
        /** The call's answer; for a void call, what the app holds of it afterwards. */
        Object run(IWidgetEngineCallback callback) throws Exception;
    }

    /** What the app side holds after a void call: the image defined under an id, a signal value passed on. */
    interface Held {
        Object image(int id);
        boolean passedOn(String value);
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
        String html = "<p>hostile client check</p>", theme = WidgetSandboxTheme.scheme(false);
        WidgetSandboxSession session = new WidgetSandboxSession(context, html, theme, 1, "en-US", null);
        // the engine session is made here with the check's own backend, so that what the app keeps is seen
        WidgetSandboxBackend backend = new WidgetSandboxBackend(session);
        ArrayList<String> passedOn = new ArrayList<>();
        session.setAttackListener(passedOn::add);
        session.setStressListener((kind, value) -> passedOn.add(value));
        long sessionId = 0;
        boolean ran = false;
        try {
            if (WidgetEngine.isolated) sessionId = WidgetRemoteEngine.INSTANCE.create(context, html, theme, 300, AndroidUtilities.density, 1, "en-US", "{}", "{}", "", false, backend);
            IWidgetEngineCallback callback = WidgetRemoteEngine.INSTANCE.debugCallback(sessionId);
            if (callback == null) {
                line("error · no isolated engine session (in-process engine or not a debug build)");
                return;
            }
            probes(callback, new Held() {
                @Override public Object image(int id) { return backend.image(id); }
                @Override public boolean passedOn(String value) { return passedOn.contains(value); }
            });
            ran = true;
            boolean alive = WidgetRemoteEngine.INSTANCE.debugProcessOf(sessionId) != 0;
            if (!alive) failed++;
            line((failed == 0 ? "PASS" : "FAIL") + " · session still answers after the probes: " + alive);
        } catch (Exception e) {
            line("error · " + e.getMessage());
        } finally {
            WidgetRemoteEngine.INSTANCE.destroy(sessionId);
            session.close();
            line("hostile client · " + (!ran ? "not run" : failed == 0 ? "all refused" : failed + " accepted"));
        }
    }

    /** Sends every probe to the callback; returns how many it accepted. */
    int probes(IWidgetEngineCallback callback, Held held) {
        probe(callback, "oversized image", DROPPED, c -> { c.defineImage(1, 1 << 15, 1 << 15, new byte[16]); return held.image(1); });
        probe(callback, "image bytes short of its size", DROPPED, c -> { c.defineImage(2, 64, 64, new byte[3]); return held.image(2); });
        probe(callback, "text without its parts", REFUSED, c -> c.textWidth(1, null));
        probe(callback, "frame of garbage", REFUSED, c -> { c.record(new byte[]{1, 2, 3, 4, 5}, new byte[0], 0, 100, 100, 2f, 0, 1, 1); return null; });
        probe(callback, "frame with a bad density", REFUSED, c -> { c.record(new byte[64], new byte[0], 0, 100, 100, Float.NaN, 0, 1, 1); return null; });
        probe(callback, "negative canvas read", DROPPED, c -> c.canvasRead(1, -1, -1, -5, -5));
        probe(callback, "oversized part", REFUSED, c -> { c.part(new byte[64 << 20]); return null; });
        probe(callback, "unknown signal", DROPPED, c -> { c.signal(9999, "{".getBytes(StandardCharsets.UTF_8)); return held.passedOn("{") ? "{" : null; });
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
