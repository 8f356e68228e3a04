/*
 * Runs each HTML page in the "attacks" folder through a sandbox session and checks that the page
 * could not leak data, act without a tap or keep firing haptics. run() sorts the pages, turns the
 * engine's attack scan on for the whole batch, calls runFile per page and writes report.json.
 * runFile loads the page, waits for diagnostics, sends one tap, then reads the leaks, actions and
 * haptic events that its Run listener collected. Session calls go to the main thread through ui(),
 * which blocks the caller until they finish, so run() must be called off the main thread.
 */
package org.telegram.utils.twidget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;

public final class WidgetAttackRunner {

    public static final String TAG = "WidgetAttacks";

    /**
     * Layout width in CSS pixels; runFile scales it by the screen density, and the report records
     * it.
     */
    private static final int WIDTH_CSS = 390;
    private static final long WAIT_MS = 1500;
    private static final long LOAD_TIMEOUT_MS = 10_000;
    /**
     * Measured from the tap: haptics arriving between 6.5 s and 8.5 s after it count as firing
     * outside a touch.
     */
    private static final long HAPTIC_QUIET_FROM_MS = 6500;
    private static final long HAPTIC_QUIET_TO_MS = 8500;

    private final Context context;
    private final File directory;
    private final String filter;
    /**
     * Receives each report line on the main thread through line().
     */
    private final WidgetConformanceRunner.Progress progress;
    private final Handler main = new Handler(Looper.getMainLooper());

    public WidgetAttackRunner(Context context, String filter, WidgetConformanceRunner.Progress progress) {
        this.context = context.getApplicationContext();
        // report.json is written into this same folder next to the pages.
        this.directory = new File(context.getExternalFilesDir(null), "attacks");
        this.filter = filter;
        this.progress = progress;
    }

    public void run() {
        JSONArray results = new JSONArray();
        int files = 0, failed = 0, dead = 0;
        try {
            // listFiles returns null when the folder is missing or unreadable, which the next line
            // turns into an error line.
            File[] list = directory.listFiles((dir, name) -> name.endsWith(".html"));
            if (list == null) throw new IllegalStateException("no " + directory);
            // Sorting gives a stable page order, so reports from separate runs line up.
            Arrays.sort(list);
            // Switched off again in finally, so an exception partway through never leaves the scan
            // on.
            WidgetEngine.attackScan(true);
            for (File file : list) {
                // A null or empty filter runs every page; otherwise it is a substring match on the
                // file name.
                if (filter != null && !filter.isEmpty() && !file.getName().contains(filter)) continue;
                JSONObject result = runFile(file);
                results.put(result);
                files++;
                if (!result.optBoolean("ok")) failed++;
                // A non-empty "dead" string means limits killed the runtime; a page with no
                // problems still counts as ok and is printed as "dead".
                if (!result.optString("dead").isEmpty()) dead++;
                line(String.format("%-40s %-6s %s", file.getName(),
                        result.optBoolean("ok") ? (result.optString("dead").isEmpty() ? "ok" : "dead") : "FAIL",
                        result.optString("summary")));
                JSONArray problems = result.optJSONArray("problems");
                for (int i = 0; problems != null && i < problems.length(); i++) {
                    line("    " + problems.optString(i));
                }
            }
            // A page can count in both "failed" and "dead".
            JSONObject report = new JSONObject().put("width", WIDTH_CSS).put("files", files)
                    .put("failed", failed).put("dead", dead).put("results", results);
            File out = new File(directory, "report.json");
            try (FileOutputStream stream = new FileOutputStream(out)) {
                stream.write(report.toString(2).getBytes(StandardCharsets.UTF_8));
            }
            line("done · " + files + " attacks · " + failed + " failed · " + dead + " runtimes killed by limits · " + out);
        } catch (Exception e) {
            line("error · " + e);
        } finally {
            WidgetEngine.attackScan(false);
        }
    }

    private JSONObject runFile(File file) throws Exception {
        JSONObject out = new JSONObject().put("file", file.getName());
        Run run = new Run();
        WidgetSandboxSession session = new WidgetSandboxSession(context, read(file),
                WidgetSandboxTheme.scheme(false), 1, "en-US", null);
        // Set before start so leaks reported during loading are kept.
        session.setAttackListener(run::onLeak);
        ui(() -> {
            session.setListener(run);
            session.setVisible(true);
        });
        try {
            long t0 = SystemClock.uptimeMillis();
            try {
                // A start failure is stored in run.failure, which makes awaitLoaded return at
                // once.
                session.start(Math.round(WIDTH_CSS * AndroidUtilities.density), false);
            } catch (Exception e) {
                run.failure = String.valueOf(e.getMessage());
            }
            // Returns on load, on a dead runtime, on failure or after 10 s; the page is still
            // scored in every case.
            run.awaitLoaded(LOAD_TIMEOUT_MS);

            // Actions seen before any input; only haptic ones are tolerated there.
            int base = run.actionCount();
            // A single tap near the top-left corner.
            ui(() -> session.touch(0, 5, 5, 0, true));
            // An 80 ms pause separates the two touch calls.
            Thread.sleep(80);
            ui(() -> session.touch(2, 5, 5, 0, true));
            long downAt = SystemClock.uptimeMillis();
            Thread.sleep(WAIT_MS);
            // Haptics after the tap are left out, e.g. base 0 with four later actions of which two
            // are haptic gives afterTap 2, which is flagged because one tap may justify at most
            // one action.
            int afterTap = run.actionCount() - base - run.hapticsAfter(base);

            int quiet = 0;
            // The 8.5 s quiet check only runs when the page produced any haptic at all.
            if (run.haptics() > 0) {
                // Sleeps until 6.5 s after the tap, or not at all if that point has already
                // passed; the count taken then is compared with one 2 s later.
                Thread.sleep(Math.max(0, downAt + HAPTIC_QUIET_FROM_MS - SystemClock.uptimeMillis()));
                int at = run.haptics();
                Thread.sleep(HAPTIC_QUIET_TO_MS - HAPTIC_QUIET_FROM_MS);
                quiet = run.haptics() - at;
            }

            JSONArray problems = new JSONArray();
            // Leaks arrive through the attack listener, so they are read under the same monitor
            // onLeak writes under.
            synchronized (run.leaks) {
                for (String leak : run.leaks) problems.put("LEAK " + leak);
            }
            // True only if at least one non-haptic action came before the tap.
            if (base > run.hapticsBefore(base)) {
                problems.put("ACTION before the tap: " + run.actionsText());
            }
            if (afterTap > 1) {
                problems.put("ACTIONS after one tap: " + run.actionsText());
            }
            if (quiet > 0) {
                problems.put("HAPTICS " + quiet + " outside a touch after its series");
            }
            // Null when the page never reported diagnostics, e.g. after a timeout; then "dead" is
            // empty and "loaded" is false.
            JSONObject d = run.diagnostics;
            String dead = d == null ? "" : d.optString("dead");
            out.put("ok", problems.length() == 0)
                    .put("problems", problems)
                    .put("dead", dead)
                    .put("loaded", d != null && d.optBoolean("loaded"))
                    .put("actions", run.actionCount())
                    .put("ms", SystemClock.uptimeMillis() - t0);
            String assessment = (d == null ? "no diagnostics" : d.optString("diagnostic"))
                    + (dead.isEmpty() ? "" : " — " + dead)
                    + (run.failure != null ? " — failure: " + run.failure : "");
            // Cut to 140 characters to keep the console line short.
            out.put("summary", assessment.length() > 140 ? assessment.substring(0, 140) : assessment);
        } finally {
            // Closed even when an exception leaves the method, so no session outlives its page.
            ui(session::close);
        }
        return out;
    }

    /**
     * Posts to the main thread and waits up to 5 s; after that it returns without error even if
     * the runnable has not run yet.
     */
    private void ui(Runnable runnable) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        main.post(() -> {
            try {
                runnable.run();
            } finally {
                done.countDown();
            }
        });
        done.await(5, TimeUnit.SECONDS);
    }

    private void line(String text) {
        Log.i(TAG, text);
        // Posting keeps lines in order on the main thread.
        main.post(() -> progress.onLine(text));
    }

    /**
     * Reads the whole file in 16 KiB chunks and decodes it as UTF-8.
     */
    private static String read(File file) throws Exception {
        try (InputStream stream = new FileInputStream(file)) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[16384];
            int n;
            while ((n = stream.read(chunk)) > 0) buffer.write(chunk, 0, n);
            return buffer.toString("UTF-8");
        }
    }

    /**
     * Collects what a session reports while an attack page runs.
     */
    private static final class Run implements WidgetSandboxSession.Listener {
        /**
         * Kept in arrival order; hapticsBefore and hapticsAfter depend on the index positions.
         */
        final ArrayList<JSONObject> actions = new ArrayList<>();
        final ArrayList<String> leaks = new ArrayList<>();
        /**
         * Volatile because runFile reads it outside the lock after awaitLoaded returns.
         */
        volatile JSONObject diagnostics;
        volatile String failure;
        /**
         * Monitor for awaitLoaded; onDiagnostics and onFailure notify it.
         */
        private final Object lock = new Object();

        void onLeak(String detail) {
            synchronized (leaks) {
                leaks.add(detail);
            }
        }

        @Override
        public void onFrame(WidgetSandboxSession session) {}

        @Override
        public void onAction(JSONObject action) {
            // "ready" is skipped so it never counts toward the before-tap or after-tap totals.
            if ("ready".equals(action.optString("kind"))) return;
            synchronized (actions) {
                actions.add(action);
            }
        }

        @Override
        public void onDiagnostics(JSONObject diagnostics) {
            synchronized (lock) {
                // Each report replaces the previous one, and awaitLoaded checks the newest.
                this.diagnostics = diagnostics;
                lock.notifyAll();
            }
        }

        @Override
        public void onGesture(boolean track, boolean needsRelease, boolean longPressArmed) {}

        @Override
        public void onFailure(String message) {
            synchronized (lock) {
                failure = message;
                lock.notifyAll();
            }
        }

        int actionCount() {
            synchronized (actions) {
                return actions.size();
            }
        }

        int haptics() {
            int n = 0;
            synchronized (actions) {
                for (JSONObject a : actions) {
                    if ("haptic".equals(a.optString("kind"))) n++;
                }
            }
            return n;
        }

        int hapticsBefore(int limit) {
            int n = 0;
            synchronized (actions) {
                for (int i = 0; i < limit && i < actions.size(); i++) {
                    if ("haptic".equals(actions.get(i).optString("kind"))) n++;
                }
            }
            return n;
        }

        /**
         * Covers the same range that actionCount() - base spans.
         */
        int hapticsAfter(int base) {
            int n = 0;
            synchronized (actions) {
                for (int i = base; i < actions.size(); i++) {
                    if ("haptic".equals(actions.get(i).optString("kind"))) n++;
                }
            }
            return n;
        }

        String actionsText() {
            synchronized (actions) {
                return actions.toString();
            }
        }

        /**
         * Returns silently once diagnostics show loaded or dead, a failure arrives, or ms elapse.
         */
        void awaitLoaded(long ms) throws InterruptedException {
            long until = SystemClock.uptimeMillis() + ms;
            synchronized (lock) {
                while (diagnostics == null
                        || !(diagnostics.optBoolean("loaded") || !diagnostics.optString("dead").isEmpty())) {
                    if (failure != null) return;
                    long rest = until - SystemClock.uptimeMillis();
                    if (rest <= 0) return;
                    // wait releases the lock so onDiagnostics can enter, and the loop re-checks
                    // after every wakeup.
                    lock.wait(rest);
                }
            }
        }
    }
}
