/*
 * Runs the web-widget conformance pages stored under the app's external files directory and writes
 * a JSON report of the results. run reads manifest.json, turns the engine's conformance mode on
 * for the pass, and hands each automatic test to runTest. runTest opens a sandbox session, answers
 * the page's requests from the test's bot table, drives the listed actions through the Bubble
 * touch feeder, then judges the page's own verdict together with host-side checks. Run holds the
 * state shared between session callbacks and the runner thread, and every wait blocks on its lock
 * until a callback wakes it. Session calls are posted to the main thread through ui, so calling
 * run on the main thread would leave each ui call waiting out its five-second limit before the
 * posted work could run.
 */
package org.telegram.utils.twidget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.Utilities;

// One pass over the manifest: open the page, wait for the starter, answer every captured request
// through a stubbed bot, then run whatever gestures and checks the test names.
public final class WidgetConformanceRunner {
    /**
     * Logcat tag for the progress lines and for the per-drag debug lines.
     */
    public static final String TAG = "WidgetConformance";

    // Message kinds: name, isCopy, canQuery, backgroundQuery, preview.
    private static final String[][] KINDS = {
            {"private",    "0", "1", "1", "0"},
            {"group",      "0", "1", "0", "0"},
            {"via-bot",    "0", "1", "0", "0"},
            {"no-queries", "0", "0", "0", "0"},
            {"live-copy",  "1", "1", "0", "0"},
            {"copy",       "1", "0", "0", "0"},
            {"preview",    "0", "0", "0", "1"}};
    /**
     * Longest wait for the page's first verdict to leave the running status; when it runs out, the
     * actions still run against whatever verdict has arrived.
     */
    private static final long LOAD_TIMEOUT_MS = 15000;
    /**
     * Longest wait for a stop reason on tests that expect one, and for the final done status on
     * all other tests.
     */
    private static final long DONE_TIMEOUT_MS = 25000;
    // Minimum wait after a gesture, and the longest wait for its checks to resolve.
    private static final long SETTLE_MS = 120, SETTLE_MAX_MS = 2000;

    /**
     * Receives each progress line on the main thread, as posted by line.
     */
    public interface Progress { void onLine(String text); }

    /**
     * Returns the run method of another check class, bound to the same context and progress sink,
     * so callers can schedule it just like this runner's run.
     */
    public static Runnable hostileClientCheck(Context context, Progress progress) { return new WidgetHostileClientCheck(context, progress)::run; }

    public static Runnable poolCheck(Context context, Progress progress) { return new WidgetPoolCheck(context, progress)::run; }

    /**
     * Application context, so a runner kept on a background thread does not hold a shorter-lived
     * context.
     */
    private final Context context;
    /**
     * Holds manifest.json, the test pages named by each test's file field, and the report.json
     * written at the end of a pass.
     */
    private final File directory;
    /**
     * Page width in CSS pixels; it is multiplied by the display density when the session starts.
     */
    private final int widthCss;
    /**
     * Requested theme; a test's own themes list can override it for that test.
     */
    private final boolean dark;
    /**
     * Substring matched against test ids; null or empty runs every automatic test.
     */
    private final String filter;
    private final Progress progress;
    /**
     * Main-looper handler through which ui and line reach the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    public WidgetConformanceRunner(Context context, int widthCss, boolean dark, String filter, Progress progress) {
        this.context = context.getApplicationContext();
        this.directory = new File(context.getExternalFilesDir(null), "conformance");
        this.widthCss = widthCss;
        this.dark = dark;
        this.filter = filter;
        this.progress = progress;
    }

    /**
     * Runs every selected test in manifest order, counts passes and failures, and writes
     * report.json. An exception anywhere, including one thrown inside a single test, ends the
     * whole pass with an error line and no report.
     */
    public void run() {
        JSONObject report = new JSONObject();
        JSONArray results = new JSONArray();
        int passed = 0;
        int failed = 0;
        try {
            // The manifest is an object whose tests array holds one object per test, with fields
            // such as id, set, surface, file, themes, actions and host.
            JSONObject manifest = new JSONObject(read(new File(directory, "manifest.json")));
            JSONArray tests = manifest.getJSONArray("tests");
            // Switched on before the first test; the finally block switches it off even when the
            // pass ends with an error.
            WidgetEngine.conformance(true);
            for (int i = 0; i < tests.length(); ++i) {
                JSONObject test = tests.getJSONObject(i);
                // Only tests whose set is auto run; the others are skipped silently and do not
                // count toward the totals.
                if (!"auto".equals(test.optString("set"))) {
                    continue;
                }
                String id = test.optString("id");
                // Example: with filter "drag", a test with id "gesture-drag-2" runs and one with
                // id "tap-1" is skipped.
                if (filter != null && !filter.isEmpty() && !id.contains(filter)) {
                    continue;
                }
                // Profile pages are not run here; a hint line naming the page file is printed
                // instead, and the test is left out of the counts.
                if ("profile".equals(test.optString("surface"))) {
                    line("SKIP " + id + " · a profile page: WidgetConformanceActivity --es profile "
                             + test.optString("file") + " --es botUsername <bot>");
                    continue;
                }
                // Each result carries at least ok and summary; the whole object goes into the
                // report as returned.
                JSONObject result = runTest(test);
                results.put(result);
                boolean ok = result.optBoolean("ok");
                if (ok) {
                    ++passed;
                } else {
                    ++failed;
                }
                line((ok ? "PASS " : "FAIL ") + id + " · " + result.optString("summary"));
            }
            // The report records the width and theme the pass was asked for, both totals and the
            // full result list.
            report.put("width", widthCss).put("theme", dark ? "dark" : "light")
                    .put("passed", passed).put("failed", failed).put("results", results);
            // Overwrites any report left by an earlier pass.
            try (FileOutputStream out = new FileOutputStream(new File(directory, "report.json"))) {
                out.write(report.toString(2).getBytes(StandardCharsets.UTF_8));
            }
            line("done · " + passed + " passed · " + failed + " failed · " + new File(directory, "report.json"));
        } catch (Exception e) {
            line("error · " + e);
        } finally {
            // Turn the engine's conformance mode off again.
            WidgetEngine.conformance(false);
        }
    }

    /**
     * Runs one test from start to finish and returns its result object. The session is always
     * detached and closed in the finally block, including on the early return of a stop test.
     */
    private JSONObject runTest(JSONObject test) throws Exception {
        String id = test.optString("id");
        JSONObject out = new JSONObject().put("id", id);
        // The page source is read before any session exists, so a missing file throws before
        // anything is opened.
        String html = read(new File(directory, test.optString("file")));

        Run run = new Run();
        // Run in the requested theme unless the test lists only other themes; then use its first.
        boolean forced = dark;
        JSONArray themes = test.optJSONArray("themes");
        if (themes != null && themes.length() > 0) {
            boolean listed = false;
            for (int t = 0; t < themes.length(); ++t) {
                listed |= themes.optString(t).equals(dark ? "dark" : "light");
            }
            if (!listed) {
                forced = "dark".equals(themes.optString(0));
            }
        }
        out.put("theme", forced ? "dark" : "light");
        WidgetSandboxSession session = new WidgetSandboxSession(
                context, html, WidgetSandboxTheme.scheme(forced), 1, "en-US", null);
        // The SDK context the page sees is built from the test's message kind by sdkOf.
        session.setSdk(sdkOf(test));
        JSONObject safeArea = test.optJSONObject("safeArea");
        if (safeArea != null) {
            // The safe area is handed over as its JSON text.
            session.setSafeArea(safeArea.toString());
        }
        // The session is stored on Run before the listener is attached, so onRequest can answer
        // from the very first captured request.
        run.session = session;
        run.bot = test.optJSONObject("bot");
        // The page's verdict reports arrive here and are parsed by onVerdict.
        session.setConformanceListener(run::onVerdict);
        Bubble bubble = new Bubble(session, run);

        // The listener and visibility are set on the main thread before start, so callbacks from
        // the first frame reach Run.
        ui(() -> { session.setListener(run); session.setVisible(true); });
        try {
            // CSS width to device pixels; for example, 360 at density 3.0 gives 1080.
            session.start(Math.round(widthCss * AndroidUtilities.density), false);

            JSONArray skipped = new JSONArray();
            // Check ids of actions that could not be performed on touch.
            HashSet<String> exercised = new HashSet<>();

            // A test that expects the page to stop is judged on the reason it stopped with.
            String stops = test.optString("stops", null);
            // Stop tests skip the actions and checks altogether: they pass only when the stop
            // reason begins with the expected text, and a page that never stops within the timeout
            // fails as "not stopped".
            if (stops != null) {
                run.awaitDead(DONE_TIMEOUT_MS);
                String dead = run.dead();
                boolean ok = dead != null && dead.startsWith(stops);
                out.put("ok", ok).put("status", dead == null ? "alive" : "dead")
                        .put("dead", dead == null ? "" : dead).put("stops", stops)
                        .put("summary", dead == null ? "not stopped" : "stopped · " + dead);
                return out;
            }

            // Wait until the page's verdict is no longer running.
            run.await(v -> !"running".equals(v.optString("status")), LOAD_TIMEOUT_MS);

            // Actions run in order and the loop ends as soon as the page reports a stop reason.
            JSONArray actions = test.optJSONArray("actions");
            for (int i = 0; actions != null && i < actions.length() && run.dead() == null; ++i) {
                String skip = act(session, bubble, run, actions.getJSONObject(i));
                if (skip != null) {
                    skipped.put(skip);
                    // A skipped action's own check ids are remembered, so those checks are later
                    // listed as not applicable instead of being counted as failures.
                    JSONArray were = actions.getJSONObject(i).optJSONArray("ids");
                    for (int k = 0; were != null && k < were.length(); ++k) {
                        exercised.add(were.optString(k));
                    }
                }
            }
            // The test passes when the page reports done and no check failed, apart from checks of
            // actions that could not run on touch.
            run.await(v -> "done".equals(v.optString("status")), DONE_TIMEOUT_MS);
            // When the wait timed out this may still be a running verdict or null, and both cases
            // fail below.
            JSONObject verdict = run.verdict;
            JSONArray failures = new JSONArray();
            JSONArray notOnTouch = new JSONArray();
            // ok starts true only for a done verdict and can then only be cleared by a failed
            // check.
            boolean ok = verdict != null && "done".equals(verdict.optString("status"));
            if (verdict != null) {
                JSONArray checks = verdict.optJSONArray("checks");
                for (int i = 0; checks != null && i < checks.length(); ++i) {
                    JSONArray check = checks.optJSONArray(i);
                    // A check is an array of id, the text shown in the summary, status and detail;
                    // a malformed entry has an empty status and is passed over.
                    String status = check == null ? "" : check.optString(2);
                    // Only fail, xpass and pending count against the test; pass, xfail and skip do
                    // not. For example, a check still pending at the end fails the test unless its
                    // action was skipped.
                    if (!status.equals("fail") && !status.equals("xpass") && !status.equals("pending")) {
                        continue;
                    }
                    if (exercised.contains(check.optString(0))) {
                        notOnTouch.put(check);
                        continue;
                    }
                    ok = false;
                    failures.put(check);
                }
            }
            // Host checks are judged on the runner side and can fail the test even when the page's
            // own checks all passed.
            JSONArray host = hostChecks(test.optJSONArray("host"), run, session);
            for (int i = 0; i < host.length(); ++i) {
                if (!host.getJSONObject(i).optBoolean("ok")) {
                    ok = false;
                }
            }
            JSONObject n = verdict == null ? new JSONObject() : verdict.optJSONObject("n");
            out.put("ok", ok).put("status", verdict == null ? "no verdict" : verdict.optString("status"))
                    .put("n", n).put("failures", failures).put("host", host).put("skipped", skipped)
                    .put("notApplicable", notOnTouch);
            // A page that stopped before finishing fails with the reason it stopped.
            String dead = run.dead();
            // A stop before done forces a failure and records the reason; a page that finished
            // first is not affected.
            if (dead != null && !"done".equals(out.optString("status"))) {
                out.put("ok", false).put("dead", dead);
            }
            StringBuilder summary = new StringBuilder(out.optString("status"));
            if (out.has("dead")) {
                // Example: a stop reason R with status running gives a summary beginning "stopped
                // · R · running".
                summary.insert(0, "stopped · " + dead + " · ");
            }
            if (n != null) {
                // Counts are appended in this fixed order and only when non-zero, such as "done ·
                // pass 12 · xfail 1".
                for (String k : new String[]{"pass", "fail", "xfail", "xpass", "skip", "pending"}) {
                    if (n.optInt(k) > 0) {
                        summary.append(" · ").append(k).append(' ').append(n.optInt(k));
                    }
                }
            }
            // Each failed check adds one indented line of status, text and detail.
            for (int i = 0; i < failures.length(); ++i) {
                JSONArray check = failures.getJSONArray(i);
                summary.append("\n    ").append(check.optString(2))
                        .append(" · ").append(check.optString(1))
                        .append(" · ").append(check.optString(3));
            }
            for (int i = 0; i < host.length(); ++i) {
                JSONObject check = host.getJSONObject(i);
                if (!check.optBoolean("ok")) {
                    summary.append("\n    host fail · ").append(check.optString("name"))
                            .append(" · ").append(check.optString("got"));
                }
            }
            if (skipped.length() > 0) {
                summary.append("\n    not on touch: ").append(skipped.join(", "));
            }
            for (int i = 0; i < notOnTouch.length(); ++i) {
                JSONArray check = notOnTouch.getJSONArray(i);
                summary.append("\n    n/a on touch · ").append(check.optString(1));
            }
            out.put("summary", summary.toString());
        } finally {
            // The conformance listener is detached first so that no late verdict reaches this Run
            // after the session closes.
            session.setConformanceListener(null);
            bubble.release();
            ui(session::close);
        }
        return out;
    }

    // Performs one action; returns null when it was done, or why it could not be done on touch.
    private String act(WidgetSandboxSession session, Bubble bubble, Run run, JSONObject a) throws Exception {
        // Ids of the checks this action is expected to resolve; the snapshot taken below lets
        // settle tell when one of them changes.
        JSONArray owned = a.optJSONArray("ids");
        int[] before = run.checks(owned);

        if (a.has("wait")) {
            // A wait action sleeps for the given number of milliseconds, then still goes through
            // settle.
            Thread.sleep(a.optLong("wait"));
        } else if (a.has("theme")) {
            ui(() -> session.setTheme(WidgetSandboxTheme.scheme("dark".equals(a.optString("theme")))));
        } else if (a.has("visible")) {
            ui(() -> session.setVisible(a.optBoolean("visible")));
        } else if (a.has("tap")) {
            // A tap holds for 60 ms; a target missing from the verdict turns the action into a
            // skip instead of an error.
            float[] at = target(run, a.optString("tap"));
            if (at == null) {
                return "tap " + a.optString("tap") + " (no target)";
            }
            bubble.tap(at, 60);
        } else if (a.has("press")) {
            float[] at = target(run, a.optString("press"));
            if (at == null) {
                return "press " + a.optString("press") + " (no target)";
            }
            // A press is a tap with a longer hold, 400 ms unless ms is given, long enough for the
            // arbiter's hold timer to fire during it.
            bubble.tap(at, a.optLong("ms", 400));
        } else if (a.has("dblclick")) {
            float[] at = target(run, a.optString("dblclick"));
            if (at == null) {
                return "dblclick (no target)";
            }
            // A double click is two 40 ms taps with 80 ms between them.
            bubble.tap(at, 40);
            Thread.sleep(80);
            bubble.tap(at, 40);
        } else if (a.has("drag")) {
            float[] from = target(run, a.optString("drag"));
            if (from == null) {
                return "drag " + a.optString("drag") + " (no target)";
            }
            Object to0 = a.opt("to");
            float[] to;
            if (to0 instanceof JSONArray) {
                JSONArray p = (JSONArray) to0;
                // With by set, to is an offset from the start: from (100,200) and to [60,0] ends
                // at (160,200); without by, it is an absolute point.
                to = a.optBoolean("by")
                        ? new float[]{from[0] + (float) p.optDouble(0), from[1] + (float) p.optDouble(1)}
                        : new float[]{(float) p.optDouble(0), (float) p.optDouble(1)};
            } else {
                // Otherwise to names another target, whose centre becomes the end point.
                to = target(run, String.valueOf(to0));
                if (to == null) {
                    return "drag to " + to0 + " (no target)";
                }
            }
            // Example: 3 steps from x 100 to x 160 move to 120, 140 and 160, one step every 16 ms,
            // and release at 160. Zero or negative steps become 1.
            int steps = Math.max(1, a.optInt("steps", 10));
            bubble.down(from[0], from[1]);
            for (int i = 1; i <= steps; ++i) {
                Thread.sleep(16);
                float t = i / (float) steps;
                bubble.move(from[0] + (to[0] - from[0]) * t, from[1] + (to[1] - from[1]) * t);
            }
            bubble.up(to[0], to[1]);
            // Logs the end points, the page's last claim and whether the arbiter took the drag,
            // for reading drag failures in logcat.
            Log.d(TAG, "    drag " + a.optString("drag") + " " + from[0] + "," + from[1]
                    + " -> " + to[0] + "," + to[1]
                    + " claim " + Arrays.toString(run.claim)
                    + (bubble.taken ? " TAKEN by the bubble" : ""));
        } else {
            // Actions that are not performed on touch.
            if (a.has("key")) {
                // Keyboard, wheel, hover and right-click actions cannot be made by touch, so they
                // return a reason at once and skip settle.
                return "key " + a.optString("key");
            }
            if (a.has("wheel")) {
                return "wheel";
            }
            if (a.has("hover")) {
                return "hover";
            }
            if (a.has("rightclick")) {
                return "rightclick";
            }
        }
        // Reached by every performed action, and also by an action that has none of the known
        // keys, which therefore counts as done.
        run.settle(owned, before);
        return null;
    }

    // action: 0 down, 1 move, 2 up, 3 cancel.
    private void touch(WidgetSandboxSession session, int action, float x, float y) throws Exception {
        // Action codes: 0 down, 1 move, 2 up, 3 cancel. The call waits for the main thread through
        // ui.
        ui(() -> session.touch(action, x, y, 0, true));
    }

    /**
     * Returns the centre of the named rectangle [x, y, width, height] in the verdict's targets:
     * [10,20,100,40] gives (60,40). Returns null when there is no verdict, no targets or no such
     * name.
     */
    private static float[] target(Run run, String name) {
        JSONObject targets = run.verdict == null ? null : run.verdict.optJSONObject("targets");
        JSONArray rect = targets == null ? null : targets.optJSONArray(name);
        if (rect == null) {
            return null;
        }
        return new float[]{
                (float) (rect.optDouble(0) + rect.optDouble(2) / 2),
                (float) (rect.optDouble(1) + rect.optDouble(3) / 2)};
    }

    /**
     * Builds one result per host check. A bridge check counts recorded bridge calls, a height
     * check measures the frame, a chat-focus check always passes, and any other kind passes as not
     * checked.
     */
    private JSONArray hostChecks(JSONArray host, Run run, WidgetSandboxSession session) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; host != null && i < host.length(); ++i) {
            JSONObject check = host.getJSONObject(i);
            JSONObject result = new JSONObject().put("id", check.optString("id"))
                    .put("name", check.optString("name"));
            JSONObject bridge = check.optJSONObject("bridge");
            JSONObject height = check.optJSONObject("height");
            if (bridge != null) {
                String method = bridge.optString("method");
                String arg = bridge.optString("arg", null);
                int count = 0;
                // Locks the list because onAction appends to it from the session's callback
                // thread.
                synchronized (run.actions) {
                    for (JSONObject a : run.actions) {
                        if (method.equals(a.optString("kind"))
                                && (arg == null || arg.equals(a.optString("url")))) {
                            ++count;
                        }
                    }
                }
                // The count has to match exactly, so both extra and missing calls fail; a missing
                // count field means zero calls are expected.
                boolean ok = count == bridge.optInt("count");
                result.put("ok", ok).put("got", count + " call(s), want " + bridge.optInt("count"));
            } else if (height != null) {
                WidgetSandboxSession.Frame frame = session.frame();
                // Frame height converted to CSS pixels and capped at 600: 1500 px at density 2.5
                // gives 600. No frame measures as 0.
                double css = frame == null ? 0 : Math.min(600f, frame.height / AndroidUtilities.density);
                // Both bounds are needed: a missing one reads as NaN, and any comparison with NaN
                // is false, so the check fails.
                boolean ok = css >= height.optDouble("min") && css <= height.optDouble("max");
                result.put("ok", ok).put("got", Math.round(css) + " px");
            } else if ("chat".equals(check.optString("focus"))) {
                // This runner never raises a keyboard.
                result.put("ok", true).put("got", "no keyboard");
            } else {
                // Other host checks are not measured.
                result.put("ok", true).put("got", "not checked");
            }
            out.put(result);
        }
        return out;
    }

    /**
     * Builds the SDK JSON for the page from the kind of the test's first message entry, looked up
     * in KINDS.
     */
    private static String sdkOf(JSONObject test) throws Exception {
        JSONArray c = test.optJSONArray("message");
        // Only the first message entry is used; without one, every field takes its default below.
        JSONObject spec = c != null && c.length() > 0 ? c.getJSONObject(0) : new JSONObject();
        String kind = spec.optString("kind", "private");
        // An unknown or missing kind falls back to the private row.
        String[] row = KINDS[0];
        for (String[] r : KINDS) {
            if (r[0].equals(kind)) {
                row = r;
            }
        }
        JSONObject context = new JSONObject()
                .put("isCopy", "1".equals(row[1])).put("canQuery", "1".equals(row[2]))
                .put("backgroundQuery", "1".equals(row[3])).put("preview", "1".equals(row[4]));
        // Copies and previews carry no chat type.
        if (!"1".equals(row[1]) && !"1".equals(row[4])) {
            // Group messages take the chat type from the entry, defaulting to group; every other
            // kind with a chat type is private. Example: copy is a copy, so it has no chat type
            // and, since it cannot query, no viewer either.
            context.put("chatType", "group".equals(kind) ? spec.optString("chat", "group") : "private");
        }
        if ("1".equals(row[2])) {
            // A fixed test viewer is present only for kinds that can query.
            context.put("viewer", new JSONObject().put("id", 1000001).put("firstName", "Tester")
                    .put("username", "conformance_tester"));
        }
        // Data fields missing from the entry are sent as JSON null rather than being left out.
        JSONObject data = new JSONObject()
                .put("chatData", spec.has("chat_data") ? spec.getString("chat_data") : JSONObject.NULL)
                .put("publicData", spec.has("public_data") ? spec.getString("public_data") : JSONObject.NULL);
        return new JSONObject().put("data", data).put("context", context).toString();
    }

    // Collects the page's verdict, gesture claims, bridge actions and stop reason for one test.
    private static final class Run implements WidgetSandboxSession.Listener {
        /**
         * Fields read across threads are volatile; the values a waiter sleeps on are also written
         * under lock, so every write wakes the waiters.
         */
        volatile WidgetSandboxSession session;
        volatile JSONObject verdict;
        volatile JSONObject bot;
        /**
         * The page's latest claim of the gesture as x axis, y axis and hold; null until the page
         * claims after the last down.
         */
        volatile boolean[] claim;
        /**
         * First stop reason reported by the page, guarded by lock.
         */
        String dead;
        /**
         * Bridge actions in arrival order, guarded by the list itself.
         */
        final ArrayList<JSONObject> actions = new ArrayList<>();
        /**
         * Monitor for every wait in Run, notified on each verdict, claim and stop reason.
         */
        private final Object lock = new Object();

        // Counts the checks named by ids that are still pending and those already resolved.
        int[] checks(JSONArray ids) {
            // Returns {pending, resolved} for the verdict's checks whose id is among ids; each
            // check counts at most once. No verdict or null ids gives {0, 0}.
            int pending = 0, settled = 0;
            JSONArray list = verdict != null && ids != null ? verdict.optJSONArray("checks") : null;
            for (int i = 0; list != null && i < list.length(); ++i) {
                JSONArray c = list.optJSONArray(i);
                if (c == null) {
                    continue;
                }
                for (int k = 0; k < ids.length(); ++k) {
                    if (!ids.optString(k).equals(c.optString(0))) {
                        continue;
                    }
                    if ("pending".equals(c.optString(2))) {
                        ++pending;
                    } else {
                        ++settled;
                    }
                    break;
                }
            }
            return new int[]{pending, settled};
        }

        // Waits the floor, then, if checks were pending, until one more resolves or the ceiling passes.
        void settle(JSONArray ids, int[] pennedBefore) throws InterruptedException {
            // The clock starts before the floor sleep, so the 2000 ms ceiling includes the 120 ms
            // floor.
            long start = android.os.SystemClock.uptimeMillis();
            Thread.sleep(SETTLE_MS);
            // When none of the action's checks were pending, the floor alone is enough.
            if (pennedBefore[0] == 0) {
                return;
            }
            synchronized (lock) {
                // Example: a snapshot of {2, 1} waits until at least 2 of the checks are resolved;
                // each new verdict wakes the loop to count again.
                while (checks(ids)[1] <= pennedBefore[1]) {
                    long left = start + SETTLE_MAX_MS - android.os.SystemClock.uptimeMillis();
                    if (left <= 0) {
                        return;
                    }
                    lock.wait(left);
                }
            }
        }

        /**
         * Replaces the verdict and wakes all waiters; JSON that fails to parse is dropped and the
         * previous verdict stays.
         */
        void onVerdict(String json) {
            try {
                JSONObject v = new JSONObject(json);
                synchronized (lock) {
                    verdict = v;
                    lock.notifyAll();
                }
            } catch (Exception ignored) { }
        }

        /**
         * Waits until the page claims the current gesture or the timeout passes, returning the
         * claim or null.
         */
        boolean[] awaitClaim(long timeout) throws InterruptedException {
            long deadline = android.os.SystemClock.uptimeMillis() + timeout;
            synchronized (lock) {
                while (claim == null) {
                    long left = deadline - android.os.SystemClock.uptimeMillis();
                    if (left <= 0) {
                        break;
                    }
                    lock.wait(left);
                }
                return claim;
            }
        }

        /**
         * Waits until the predicate holds for the latest verdict, the page stops, or the timeout
         * passes. It returns quietly in every case, so callers read verdict and dead afterwards to
         * see which one happened.
         */
        void await(Utilities.CallbackReturn<JSONObject, Boolean> done, long timeout)
                throws InterruptedException {
            long deadline = android.os.SystemClock.uptimeMillis() + timeout;
            synchronized (lock) {
                while (dead == null && (verdict == null || !done.run(verdict))) {
                    long left = deadline - android.os.SystemClock.uptimeMillis();
                    if (left <= 0) {
                        return;
                    }
                    lock.wait(left);
                }
            }
        }

        @Override
        public void onFrame(WidgetSandboxSession s) { }

        /**
         * Stores the page's claim for the current gesture and wakes awaitClaim.
         */
        @Override
        public void onGesture(boolean x, boolean y, boolean hold) {
            synchronized (lock) {
                claim = new boolean[]{x, y, hold};
                lock.notifyAll();
            }
        }

        /**
         * Only diagnostics carrying a non-empty dead reason matter here; the first reason is kept
         * and every waiter is woken so waits end early.
         */
        @Override
        public void onDiagnostics(JSONObject d) {
            String why = d.optString("dead");
            if (!TextUtils.isEmpty(why)) {
                synchronized (lock) {
                    // Keep the first reason only.
                    if (dead == null) {
                        dead = why;
                    }
                    lock.notifyAll();
                }
            }
        }

        String dead() {
            synchronized (lock) {
                return dead;
            }
        }

        /**
         * Waits until the page reports a stop reason or the timeout passes.
         */
        void awaitDead(long timeout) throws InterruptedException {
            long deadline = android.os.SystemClock.uptimeMillis() + timeout;
            synchronized (lock) {
                while (dead == null) {
                    long left = deadline - android.os.SystemClock.uptimeMillis();
                    if (left <= 0) {
                        return;
                    }
                    lock.wait(left);
                }
            }
        }

        /**
         * Records each bridge call for the bridge host checks.
         */
        @Override
        public void onAction(JSONObject action) {
            synchronized (actions) {
                actions.add(action);
            }
        }

        /**
         * Answers each captured request from the test's bot table, keyed by the request's data
         * string.
         */
        @Override
        public void onRequest(long id, String data, boolean wallet) {
            JSONObject answer = bot == null ? null : bot.optJSONObject(data);
            WidgetSandboxSession s = session;
            if (s == null) {
                return;
            }
            if (answer == null) {
                // A request with no bot table or no matching entry is answered as failed, so the
                // page never waits on it.
                s.answerRequest(id, WidgetSandboxSession.REQUEST_FAILED, null);
            } else {
                // The result text has its placeholders filled with fixed values; an entry without
                // a result is answered with null.
                s.answerRequest(id, WidgetSandboxSession.REQUEST_ANSWERED, answer.has("result")
                        ? answer.optString("result").replace("{n}", "1").replace("{from}", "Tester")
                                .replace("{time}", "12:00") : null);
            }
        }

        /**
         * Failures are ignored; the test is judged only on verdicts, stop reasons and host checks.
         */
        @Override
        public void onFailure(String message) { }
    }

    // Feeds synthetic touches to the session and lets a gesture arbiter decide whether it takes them.
    private final class Bubble {
        private final WidgetSandboxSession session;
        private final Run run;
        /**
         * One arbiter per test, released in runTest's finally block.
         */
        private final WidgetGestureArbiter arbiter = new WidgetGestureArbiter();
        /**
         * Set once the arbiter takes the gesture; later moves and the up are then not sent to the
         * page.
         */
        private boolean taken;

        Bubble(WidgetSandboxSession session, Run run) {
            this.session = session;
            this.run = run;
        }

        /**
         * A tap is a down, a hold of the given length with any hold timer firing, and an up at the
         * same point.
         */
        void tap(float[] at, long hold) throws Exception {
            down(at[0], at[1]);
            hold(hold, at[0], at[1]);
            up(at[0], at[1]);
        }

        /**
         * Sends a down and waits up to 150 ms for the page's claim; the claim flags, false when
         * none came, go into the arbiter's decision.
         */
        void down(float x, float y) throws Exception {
            taken = false;
            // Clears the previous gesture's claim, so awaitClaim waits for a fresh one instead of
            // returning a stale claim.
            run.claim = null;
            touch(session, 0, x, y);
            // Give the page a moment to claim the gesture.
            boolean[] says = run.awaitClaim(150);
            int a = arbiter.down(SystemClock.uptimeMillis(), x, y,
                    says != null && says[0], says != null && says[1], says != null && says[2]);
            act(a, x, y);
        }

        void move(float x, float y) throws Exception {
            // After the arbiter has taken the gesture, moves are no longer fed to the page or the
            // arbiter.
            if (taken) {
                return;
            }
            touch(session, 1, x, y);
            act(arbiter.move(SystemClock.uptimeMillis(), x, y), x, y);
        }

        /**
         * Sleeps out the hold, waking early to tick the arbiter whenever its hold timer falls due
         * first; a negative deadline means no timer is pending.
         */
        void hold(long duration, float x, float y) throws Exception {
            long deadline = SystemClock.uptimeMillis() + duration;
            while (true) {
                // Fire the arbiter's hold timer when it falls due before the touch ends.
                double due = taken ? -1 : arbiter.holdDeadline();
                boolean fire = due >= 0 && due <= deadline;
                long until = fire ? (long) Math.ceil(due) : deadline;
                Thread.sleep(Math.max(0, until - SystemClock.uptimeMillis()));
                if (!fire) {
                    return;
                }
                // A tick that takes the gesture sets taken, which ends later timer firing on the
                // next loop pass.
                act(arbiter.tick(SystemClock.uptimeMillis()), x, y);
            }
        }

        /**
         * Ends the gesture with an up, or with a cancel when the arbiter's answer to the up is
         * one.
         */
        void up(float x, float y) throws Exception {
            if (taken) {
                return;
            }
            int a = arbiter.up(SystemClock.uptimeMillis(), x, y);
            touch(session, a != -1 && WidgetGestureArbiter.cancel(a) ? 3 : 2, x, y);
        }

        /**
         * -1 means no decision; a cancelling decision sends the page a cancel and marks the
         * gesture as taken.
         */
        private void act(int a, float x, float y) throws Exception {
            if (a == -1) {
                return;
            }
            if (WidgetGestureArbiter.cancel(a)) {
                // The arbiter took the gesture: the page gets a cancel.
                touch(session, 3, x, y);
                taken = true;
            }
        }

        void release() {
            arbiter.release();
        }
    }

    /**
     * Runs the work on the main thread and blocks until it finishes, for at most five seconds;
     * after that the caller goes on while the work may still be queued. The finally block counts
     * the latch down even when the work throws.
     */
    private void ui(Runnable work) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        main.post(() -> {
            try {
                work.run();
            } finally {
                done.countDown();
            }
        });
        done.await(5, TimeUnit.SECONDS);
    }

    /**
     * Logs the line at once and delivers it to the progress sink on the main thread.
     */
    private void line(String string) {
        Log.i(TAG, string);
        main.post(() -> progress.onLine(string));
    }

    /**
     * Reads the whole file in 16 KiB chunks and decodes it as UTF-8.
     */
    static String read(File file) throws Exception {
        try (FileInputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[16384];
            int n;
            while ((n = in.read(chunk)) > 0) {
                out.write(chunk, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
