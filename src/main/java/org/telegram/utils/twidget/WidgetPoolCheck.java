/*
 * Runs a fixed sequence of scenarios against the widget process pool and logs a pass or fail line
 * for each, plus a final tally. run lowers WidgetRemoteEngine's debug process cap, creates Widget
 * sessions for distinct process keys, waits for them to start or be evicted, and judges the
 * outcome from process numbers reported by the engine. Every Widget is recorded in the shared
 * widgets list, which distinct, unmixed and state inspect. Session setup and visibility changes
 * are performed on the UI thread through ui, which blocks the caller, while starts run on their
 * own threads. The original cap is restored in a finally block.
 */
package org.telegram.utils.twidget;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;

/**
 * Debug check of the widget process pool. With the cap set to three processes
 * it starts widgets of several bots and logs, step by step, whether each bot
 * gets its own process, which widget is evicted at the cap, whether a new bot
 * waits while every process shows another bot's widget, and that owners are
 * never mixed in one process.
 */
final class WidgetPoolCheck {
    private static final String TAG = "WidgetPool";
    /**
     * The cap installed for the duration of the run.
     */
    private static final int PROCESSES = 3;
    private static final String HTML = "<p>pool check</p>";

    private final Context context;
    private final WidgetConformanceRunner.Progress progress;
    private final ArrayList<Widget> widgets = new ArrayList<>();
    /**
     * Session width in pixels, computed from density in run before any widget starts.
     */
    private int width;
    private int steps;
    private int failed;

    WidgetPoolCheck(Context context, WidgetConformanceRunner.Progress progress) {
        this.context = context;
        this.progress = progress;
    }

    void run() {
        // Saved so the finally block can put back the engine's cap even after an error.
        int defaultCap = WidgetRemoteEngine.debugMaxProcesses;
        try {
            // Below API 29 the check logs an error and stops without changing the cap.
            if (Build.VERSION.SDK_INT < 29) {
                line("error · one process for every widget before Android 10");
                return;
            }
            width = Math.round(300 * AndroidUtilities.density);
            WidgetRemoteEngine.debugMaxProcesses = PROCESSES;
            WidgetRemoteEngine.INSTANCE.debugDrop();
            SystemClock.sleep(500);

            // --- 1. One process for every widget below the cap.
            long a = WidgetSandboxSession.processKey(0, 1001L);
            long b = WidgetSandboxSession.processKey(0, 1002L);
            long c = WidgetSandboxSession.processKey(0, 1003L);
            long d = WidgetSandboxSession.processKey(0, 1004L);
            Widget a1 = new Widget("a1", a, true).start();
            boolean made = a1.await(15_000);
            Widget a2 = new Widget("a2", a, true).start();
            made &= a2.await(15_000);
            Widget b1 = new Widget("b1", b, true).start();
            made &= b1.await(15_000);
            step("a process each below the cap", made && distinct(a1, a2, b1) && unmixed(), state());

            // --- 2. At the cap a new bot takes a process from the bot that holds two.
            Widget c1 = new Widget("c1", c, true).start();
            made = c1.await(15_000);
            // Polls every 20 ms for up to 3 s until either of a's widgets is evicted. If neither
            // is evicted, a2 becomes the victim and the step fails because victim.evicted is
            // false.
            long deadline = SystemClock.uptimeMillis() + 3_000;
            while (!a1.evicted && !a2.evicted && SystemClock.uptimeMillis() < deadline) SystemClock.sleep(20);
            Widget victim = a1.evicted ? a1 : a2;
            Widget witness = a1.evicted ? a2 : a1;
            step("a new bot takes a process from the bot with two",
                    made && victim.evicted && !victim.died && !witness.evicted && !b1.evicted
                            && distinct(witness, b1, c1) && unmixed(), state());

            // --- 3. At the cap, a bot's widget joins its own process.
            Widget a3 = new Widget("a3", a, true).start();
            made = a3.await(15_000);
            step("at the cap a bot's widget joins its own process",
                    made && a3.process() != 0 && a3.process() == witness.process() && unmixed(), state());

            // --- 4. While every process shows another bot's widget, a new bot waits
            //        until one of them is hidden and can be evicted.
            Widget d1 = new Widget("d1", d, true).start();
            // Success within 1.5 s counts against the step, because d1 should not get a process
            // yet.
            boolean earlyD = d1.await(1_500); // must still be waiting
            boolean mixed = !unmixed();
            // Hiding b1 is what should let d1 take b1's process.
            b1.show(false); // once hidden, b1's process may be taken
            made = d1.await(5_000);
            long evictDeadline = SystemClock.uptimeMillis() + 2_000;
            while (!b1.evicted && SystemClock.uptimeMillis() < evictDeadline) SystemClock.sleep(20);
            step("a bot waits while every process shows another's widget",
                    !earlyD && !mixed && made && b1.evicted && !b1.died
                            && distinct(witness, c1, d1) && unmixed(), state());

            // --- 5. No process becomes free in time: the session fails.
            Widget b2 = new Widget("b2", b, true).start();
            long t0 = SystemClock.uptimeMillis();
            boolean failedCreate = b2.await(20_000);
            step("no process in time: the session fails, nothing is shared",
                    !failedCreate && b2.failure != null && unmixed(),
                    "after " + (SystemClock.uptimeMillis() - t0) + " ms: " + b2.failure + " · " + state());
            // All sessions are closed and the list is cleared, so step 6 and the final cleanup see
            // only later widgets.
            for (Widget widget : new ArrayList<>(widgets)) widget.close();
            SystemClock.sleep(500);
            widgets.clear();

            // --- 6. The account is part of the owner.
            long x = WidgetSandboxSession.processKey(0, 1005L);
            Widget x0 = new Widget("x@0", x, true).start();
            made = x0.await(15_000);
            Widget x1 = new Widget("x@1", WidgetSandboxSession.processKey(1, 1005L), true).start();
            made &= x1.await(15_000);
            Widget x2 = new Widget("x@0'", WidgetSandboxSession.processKey(0, 1005L), true).start();
            made &= x2.await(15_000);
            Widget x3 = new Widget("x@1'", WidgetSandboxSession.processKey(1, 1005L), true).start();
            made &= x3.await(15_000);
            step("a bot on another account is another owner",
                    made & x0.key != x1.key && x3.process() == x1.process()
                            && x3.process() != x0.process() && x3.process() != x2.process() && unmixed(),
                    state());

            line("done · " + steps + " steps · " + failed + " failed");
        } catch (Throwable error) {
            line("error · " + error);
        } finally {
            // Only step 6 widgets, or those created before an error, remain here.
            for (Widget widget : widgets) if (!widget.closed) widget.close();
            WidgetRemoteEngine.debugMaxProcesses = defaultCap;
        }
    }

    /** Every widget has a process, and no two of them share one. */
    private static boolean distinct(Widget... bots) {
        for (int i = 0; i < bots.length; i++) {
            if (bots[i].process() == 0) return false;
            for (int j = 0; j < i; j++) if (bots[i].process() == bots[j].process()) return false;
        }
        return true;
    }

    /** No process holds live widgets of two owners. */
    private boolean unmixed() {
        // Maps each process to the first owner key seen, skipping widgets that are not live or
        // have no process. The Long is compared with a primitive long, so it is unboxed and
        // compared by value.
        HashMap<Integer, Long> shown = new HashMap<>();
        for (Widget widget : widgets) {
            if (!widget.live()) continue;
            int process = widget.process();
            if (process == 0) continue;
            Long owner = shown.put(process, widget.key);
            if (owner != null && owner != widget.key) return false;
        }
        return true;
    }

    /**
     * Gives one token per widget, such as evicted, died, failed, waits, or p followed by the
     * process number, then the engine's own debug state.
     */
    private String state() {
        StringBuilder out = new StringBuilder();
        for (Widget widget : widgets) {
            if (out.length() > 0) out.append(' ');
            out.append(widget.name).append(':');
            if (widget.evicted) out.append("evicted");
            else if (widget.died) out.append("died");
            else if (!widget.created) out.append(widget.failure != null ? "failed" : "waits");
            else out.append('p').append(widget.process());
        }
        return out + " · " + WidgetRemoteEngine.INSTANCE.debugState();
    }

    /**
     * Counts each step and each failure for the final done line.
     */
    private void step(String name, boolean ok, String evidence) {
        steps++;
        if (!ok) failed++;
        line(name + " · " + (ok ? "ok" : "FAIL") + " · " + evidence);
    }

    /**
     * Posts work to the UI thread and blocks until it has finished there; the latch is released in
     * finally even if work throws. An interrupt stops the wait and is re-flagged on the thread.
     */
    private static void ui(Runnable work) {
        CountDownLatch done = new CountDownLatch(1);
        AndroidUtilities.runOnUIThread(() -> {
            try {
                work.run();
            } finally {
                done.countDown();
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Logs immediately, and hands the line to progress on the UI thread.
     */
    private void line(String text) {
        Log.i(TAG, text);
        AndroidUtilities.runOnUIThread(() -> progress.onLine(text));
    }

    /**
     * One pool session under test. Its flags are volatile because they are set by the start thread
     * and by listener callbacks, and read by the polling run thread.
     */
    private final class Widget implements WidgetSandboxSession.Listener {
        final String name;
        final long key;
        final WidgetSandboxSession session;
        volatile boolean created, died, evicted, closed;
        volatile String failure;

        Widget(String name, long key, boolean visible) {
            this.name = name;
            this.key = key;
            // Every widget shows the same HTML. The process key is set before the session starts.
            session = new WidgetSandboxSession(context, HTML, WidgetSandboxTheme.scheme(false), 1, "en-US", null);
            session.setProcessKey(key);
            ui(() -> {
                session.setListener(this);
                session.setVisible(visible);
            });
            widgets.add(this);
        }

        /**
         * Starts on a new thread so that run can poll with timeouts. String.valueOf makes a null
         * exception message become "null", so failure is still set and await returns false.
         */
        Widget start() {
            new Thread(() -> {
                try {
                    session.start(width, false);
                    created = true;
                } catch (Exception e) {
                    failure = String.valueOf(e.getMessage());
                }
            }, "WidgetPool-" + name).start();
            return this;
        }

        /**
         * Polls every 20 ms. An early failure returns false; success needs both a finished start
         * and a nonzero engine session.
         */
        boolean await(long timeoutMillis) {
            long deadline = SystemClock.uptimeMillis() + timeoutMillis;
            while (SystemClock.uptimeMillis() < deadline) {
                if (failure != null) return false;
                if (created && session.engineSession() != 0) return true;
                SystemClock.sleep(20);
            }
            return false;
        }

        /**
         * Asks the engine which process hosts this session. The checks treat 0 as no process.
         */
        int process() {
            return WidgetRemoteEngine.INSTANCE.debugProcessOf(session.engineSession());
        }

        boolean live() {
            return created && !evicted && !died && !closed;
        }

        void show(boolean visible) {
            ui(() -> session.setVisible(visible));
        }

        void close() {
            closed = true;
            ui(session::close);
        }

        @Override public void onFrame(WidgetSandboxSession source) {}
        @Override public void onGesture(boolean scrolled, boolean impression, boolean interaction) {}
        @Override public void onDiagnostics(JSONObject report) {}
        @Override public void onFailure(String message) { failure = message; }
        /**
         * Death and eviction both mark the widget and close its session, which takes it out of
         * unmixed's live set.
         */
        @Override public void onEngineDied() { died = true; session.close(); }
        @Override public void onEngineEvicted() { evicted = true; session.close(); }
    }
}
