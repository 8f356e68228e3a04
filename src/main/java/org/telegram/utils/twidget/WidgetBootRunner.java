/*
 * Measures how long widget sandbox sessions take to boot. run() reads stress/manifest.json, keeps
 * pages whose id contains the filter, then repeats count times: in cold mode it calls the remote
 * engine's debugDrop, optionally announces the sessions ahead, creates a burst of sessions and
 * starts them on the IO executor. It polls their boot timestamps until all have loaded or 15 s
 * pass, stores offsets per burst position, and ends with one median/max line per position.
 * Sessions are closed on the main thread, including a burst still open when an error or interrupt
 * ends the loop.
 */
package org.telegram.utils.twidget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;

/**
 * Boot timing. Opens bursts of widgets and measures when each session
 * is created, draws its first frame and finishes loading.
 */
public final class WidgetBootRunner {

    private static final String TAG = "WidgetBoot";
    /**
     * Poll limit per burst; sessions that have not loaded by then report -1.
     */
    private static final long TIMEOUT_MS = 15000;

    private final Activity activity;
    private final String filter;
    private final int count;
    private final int gapMs;
    private final int burst;
    private final boolean cold;
    /**
     * -1 means no announcement until setExpect changes it.
     */
    private int expectMs = -1;
    /**
     * Zero closes each burst right after it loads.
     */
    private int holdMs;
    private final WidgetConformanceRunner.Progress progress;
    private final Handler main = new Handler(Looper.getMainLooper());

    public WidgetBootRunner(Activity activity, String filter, int count, int gapMs, int burst,
                            boolean cold, WidgetConformanceRunner.Progress progress) {
        this.activity = activity;
        this.filter = TextUtils.isEmpty(filter) ? "dom-static/100" : filter;
        this.count = Math.max(1, count);
        this.gapMs = Math.max(0, gapMs);
        // Clamped to 1..8, e.g. 12 becomes 8 and 0 becomes 1.
        this.burst = Math.max(1, Math.min(8, burst));
        this.cold = cold;
        this.progress = progress;
    }

    /** Announce each burst's sessions this many ms before creating them; negative turns this off. */
    public WidgetBootRunner setExpect(int ms) {
        this.expectMs = ms;
        return this;
    }

    /** Keep each burst open this many ms after loading before closing it. */
    public WidgetBootRunner setHold(int ms) {
        this.holdMs = ms;
        return this;
    }

    public void run() {
        WidgetSandboxSession[] open = null;
        try {
            File directory = new File(activity.getExternalFilesDir(null), "stress");
            JSONArray widgets = new JSONObject(WidgetConformanceRunner.read(new File(directory, "manifest.json")))
                .getJSONArray("widgets");
            ArrayList<String> pages = new ArrayList<>();
            for (int i = 0; i < widgets.length(); i++) {
                JSONObject entry = widgets.getJSONObject(i);
                if (entry.optString("id").contains(filter)) {
                    pages.add(WidgetConformanceRunner.read(new File(directory, entry.optString("file"))));
                }
            }
            if (pages.isEmpty()) throw new IllegalStateException("no widget matches " + filter);
            WidgetEngine.limits(null);
            int widthPx = Math.round(390 * AndroidUtilities.density);
            // Indexed by burst position, then metric (0 created, 1 first frame, 2 loaded), then
            // repetition.
            long[][][] times = new long[burst][3][count];
            // Set for the whole run and reset in finally so later sessions are not affected.
            WidgetRemoteEngine.debugNoSpare = cold;
            WidgetRemoteEngine.INSTANCE.debugDrop();
            Thread.sleep(cold ? 700 : 2000);
            line(WidgetRemoteEngine.INSTANCE.debugState());
            for (int rep = 0; rep < count; rep++) {
                // Thread.interrupted clears the flag; the exception is reported as "interrupted".
                if (Thread.interrupted()) throw new InterruptedException();
                if (cold) {
                    WidgetRemoteEngine.INSTANCE.debugDrop();
                    Thread.sleep(700);
                }
                if (expectMs >= 0) {
                    // One expectSession call per session of the burst, then expectMs of waiting
                    // before creating them.
                    for (int j = 0; j < burst; j++) WidgetSandboxSession.expectSession();
                    Thread.sleep(expectMs);
                }
                WidgetSandboxSession[] sessions = new WidgetSandboxSession[burst];
                // Tracks the live burst so finally can close it if the loop ends early.
                open = sessions;
                for (int j = 0; j < burst; j++) {
                    // Pages rotate across bursts: with 3 pages and burst 2, rep 0 uses pages 0 and
                    // 1, rep 1 uses pages 2 and 0.
                    sessions[j] = new WidgetSandboxSession(activity, pages.get((burst * rep + j) % pages.size()), false, 1);
                    sessions[j].setVisible(true);
                }
                long started = SystemClock.uptimeMillis();
                for (WidgetSandboxSession session : sessions) {
                    // Starts run in parallel; a failed start is only logged, so that session's
                    // loaded time stays 0 and polling runs to the timeout.
                    WidgetSandboxResources.IO.execute(() -> {
                        try {
                            session.start(widthPx, false);
                        } catch (Exception e) {
                            Log.e(TAG, "start", e);
                        }
                    });
                }
                while (SystemClock.uptimeMillis() - started < TIMEOUT_MS) {
                    boolean settled = true;
                    // A zero bootLoadedAt means the session has not loaded yet.
                    for (WidgetSandboxSession session : sessions) settled &= session.bootLoadedAt != 0;
                    if (settled) break;
                    Thread.sleep(5);
                }
                StringBuilder reps = new StringBuilder("rep ").append(rep).append(cold ? " cold" : "");
                for (int j = 0; j < burst; j++) {
                    WidgetSandboxSession session = sessions[j];
                    // Zero timestamps become -1, so a missed stage sorts first in stat.
                    times[j][0][rep] = session.bootCreatedAt == 0 ? -1 : session.bootCreatedAt - started;
                    times[j][1][rep] = session.bootFirstFrameAt == 0 ? -1 : session.bootFirstFrameAt - started;
                    times[j][2][rep] = session.bootLoadedAt == 0 ? -1 : session.bootLoadedAt - started;
                    reps.append(" · #").append(j)
                        .append(" session ").append(times[j][0][rep])
                        .append(" first ").append(times[j][1][rep])
                        .append(" loaded ").append(times[j][2][rep]);
                }
                line(reps.toString());
                if (holdMs > 0) {
                    line(WidgetRemoteEngine.INSTANCE.debugState());
                    Thread.sleep(holdMs);
                }
                // Closing is posted, not awaited; open is cleared because the posted task now
                // closes this burst.
                main.post(() -> {
                    for (WidgetSandboxSession session : sessions) session.close();
                });
                open = null;
                Thread.sleep(gapMs);
            }
            // One summary line per burst position across all repetitions.
            for (int j = 0; j < burst; j++) {
                line(String.format(Locale.US, "#%d of %d%s · median/max ms · session %s · first frame %s · loaded frame %s",
                        j, burst, cold ? " cold" : "", stat(times[j][0]), stat(times[j][1]), stat(times[j][2])));
            }
            line(WidgetRemoteEngine.INSTANCE.debugState());
            line("done · " + count + " bursts of " + burst + " · " + filter);
        } catch (InterruptedException e) {
            line("interrupted");
        } catch (Exception e) {
            line("error · " + e);
            Log.e(TAG, "boot", e);
        } finally {
            WidgetRemoteEngine.debugNoSpare = false;
            if (open != null) {
                WidgetSandboxSession[] left = open;
                main.post(() -> {
                    for (WidgetSandboxSession session : left) if (session != null) session.close();
                });
            }
        }
    }

    /**
     * Takes the upper middle for even lengths, e.g. {-1, 20, 30, 40} gives "30/40"; -1 entries
     * lower the median.
     */
    private static String stat(long[] values) {
        long[] sorted = values.clone();
        Arrays.sort(sorted);
        return sorted[sorted.length / 2] + "/" + sorted[sorted.length - 1];
    }

    private void line(String text) {
        Log.i(TAG, text);
        main.post(() -> progress.onLine(text));
    }
}
