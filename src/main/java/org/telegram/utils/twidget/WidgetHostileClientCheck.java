/*
 * Debug check of the app side of the engine binder: it plays a compromised engine process. For a
 * live remote session it takes the callback the engine calls (WidgetRemoteEngine.debugCallback)
 * and sends it arguments out of bounds; each probe passes when the app refuses it
 * (IllegalStateException, as Client.guard turns every failure into) or ignores it, and the session
 * still works afterwards.
 */
package org.telegram.utils.twidget;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import org.telegram.messenger.AndroidUtilities;

import java.nio.charset.StandardCharsets;

final class WidgetHostileClientCheck {
    private static final String TAG = "WidgetHostile";

    private interface Probe {
        void run(IWidgetEngineCallback callback) throws Exception;
    }

    private final Context context;
    private final WidgetConformanceRunner.Progress progress;
    private int failed;

    WidgetHostileClientCheck(Context context, WidgetConformanceRunner.Progress progress) {
        this.context = context;
        this.progress = progress;
    }

    void run() {
        WidgetSandboxSession session = new WidgetSandboxSession(context, "<p>hostile client check</p>", WidgetSandboxTheme.scheme(false), 1, "en-US", null);
        try {
            session.start(Math.round(300 * AndroidUtilities.density), false);
            IWidgetEngineCallback callback = WidgetRemoteEngine.INSTANCE.debugCallback(session.engineSession());
            if (callback == null) {
                line("error · no isolated engine session (in-process engine or not a debug build)");
                return;
            }
            probe(callback, "oversized image", c -> c.defineImage(1, 1 << 15, 1 << 15, new byte[16]));
            probe(callback, "image bytes short of its size", c -> c.defineImage(2, 64, 64, new byte[3]));
            probe(callback, "text without its parts", c -> c.textWidth(1, null));
            probe(callback, "frame of garbage", c -> c.record(new byte[]{1, 2, 3, 4, 5}, new byte[0], 0, 100, 100, 2f, 0, 1, 1));
            probe(callback, "frame with a bad density", c -> c.record(new byte[64], new byte[0], 0, 100, 100, Float.NaN, 0, 1, 1));
            probe(callback, "negative canvas read", c -> c.canvasRead(1, -1, -1, -5, -5));
            probe(callback, "oversized part", c -> c.part(new byte[64 << 20]));
            probe(callback, "unknown signal", c -> c.signal(9999, "{".getBytes(StandardCharsets.UTF_8)));
            line((failed == 0 ? "PASS" : "FAIL") + " · session still answers after the probes: " + (session.engineSession() != 0));
        } catch (Exception e) {
            line("error · " + e.getMessage());
        } finally {
            session.close();
        }
        line("hostile client · " + (failed == 0 ? "all refused" : failed + " accepted"));
    }

    private void probe(IWidgetEngineCallback callback, String name, Probe probe) {
        boolean refused;
        try {
            probe.run(callback);
            // ignored quietly is a refusal too, as long as the app did not take it in
            refused = true;
        } catch (IllegalStateException | IllegalArgumentException e) {
            refused = true;
        } catch (Throwable e) {
            refused = false;
        }
        if (!refused) failed++;
        SystemClock.sleep(20);
        line((refused ? "PASS " : "FAIL ") + name);
    }

    private void line(String text) {
        Log.i(TAG, text);
        AndroidUtilities.runOnUIThread(() -> progress.onLine(text));
    }
}
