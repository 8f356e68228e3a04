/*
 * Debug stress pass: runs each page of <externalFiles>/stress/manifest.json
 * ({"pages":[{"id","file"}]}) shown at full width for measureMs, optionally dragging over it, and
 * logs its frames per second, the engine's stress signals (16, 17) and its worker timings.
 */
package org.telegram.utils.twidget;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Log;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

public final class WidgetStressRunner {
    private static final String TAG = "WidgetStress";

    private final Activity activity;
    private final LinearLayout root;
    private final String pass, filter, deviceClass;
    private final int measureMs;
    private final WidgetConformanceRunner.Progress progress;
    private boolean drag;

    public WidgetStressRunner(Activity activity, LinearLayout root, String pass, String filter, int measureMs, String deviceClass, WidgetConformanceRunner.Progress progress) {
        this.activity = activity;
        this.root = root;
        // A null pass label becomes "measure"; it prefixes every result line.
        this.pass = pass != null ? pass : "measure";
        this.filter = filter;
        // A zero or negative duration falls back to 3000 ms of measuring per page.
        this.measureMs = measureMs > 0 ? measureMs : 3000;
        this.deviceClass = deviceClass;
        this.progress = progress;
    }

    public WidgetStressRunner setDrag(boolean drag) {
        this.drag = drag;
        return this;
    }

    /**
     * Reads the manifest, then measures each matching page in manifest order. Each page blocks the
     * calling thread for about measureMs.
     */
    public void run() {
        File directory = new File(activity.getExternalFilesDir(null), "stress");
        try {
            JSONArray pages = new JSONObject(new String(Files.readAllBytes(new File(directory, "manifest.json").toPath()), StandardCharsets.UTF_8)).getJSONArray("pages");
            // Before the root is laid out its width is 0, so a 390 dp width is used instead.
            int width = root.getWidth() > 0 ? root.getWidth() : Math.round(390 * AndroidUtilities.density);
            for (int i = 0; i < pages.length(); i++) {
                JSONObject page = pages.getJSONObject(i);
                String id = page.optString("id");
                // A null or empty filter keeps every page; otherwise the filter is a substring
                // test on the id.
                if (filter != null && !filter.isEmpty() && !id.contains(filter)) continue;
                String html = new String(Files.readAllBytes(new File(directory, page.getString("file")).toPath()), StandardCharsets.UTF_8);
                line(measure(id, html, width));
            }
        } catch (Exception e) {
            line("error · " + e.getMessage());
        }
    }

    /**
     * Builds a fresh session per page and counts frames, stress signals and work reports while the
     * page runs. It returns one summary line and closes the session in every case.
     */
    private String measure(String id, String html, int width) {
        WidgetSandboxSession session = new WidgetSandboxSession(activity, html, WidgetSandboxTheme.scheme(false), 1, "en-US", null);
        AtomicInteger frames = new AtomicInteger(), signals = new AtomicInteger();
        float[] work = new float[6];
        AtomicInteger works = new AtomicInteger();
        // Every signal counts, whatever its kind or value.
        session.setStressListener((kind, value) -> signals.incrementAndGet());
        session.setWorkListener(w -> {
            // Work reports are summed element by element up to the shorter array, so they can be
            // averaged later.
            for (int k = 0; k < work.length && k < w.length; k++) work[k] += w[k];
            works.incrementAndGet();
        });
        AndroidUtilities.runOnUIThread(() -> {
            session.setListener(new WidgetSandboxSession.Listener() {
                @Override public void onFrame(WidgetSandboxSession s) { frames.incrementAndGet(); }
                @Override public void onFailure(String error) { Log.w(TAG, id + ": " + error); }
                @Override public void onDiagnostics(JSONObject state) {}
                @Override public void onGesture(boolean x, boolean y, boolean hold) {}
            });
            session.setVisible(true);
        });
        try {
            session.start(width, false);
            long start = SystemClock.uptimeMillis();
            int startFrames = frames.get();
            // The loop paces itself in 16 ms steps until measureMs has passed since start, however
            // many steps that takes.
            for (int step = 0; SystemClock.uptimeMillis() - start < measureMs; step++) {
                if (drag) {
                    // Each drag cycle lasts 20 steps. Step 0 sends kind 0, step 19 sends kind 2,
                    // and the steps between send kind 1. y moves from 40 to 192 in steps of 8 at a
                    // quarter of the width.
                    float y = 40 + (step % 20) * 8;
                    session.touch(step % 20 == 0 ? 0 : step % 20 == 19 ? 2 : 1, width / 4f, y, 0, true);
                }
                SystemClock.sleep(16);
            }
            float seconds = (SystemClock.uptimeMillis() - start) / 1000f;
            // Clamping to 1 avoids dividing by zero when no work was reported; the averages then
            // read 0.00.
            int n = Math.max(1, works.get());
            // The fps figure counts only frames after start. For example, 180 frames over 3.0 s
            // gives 60.0 fps.
            return String.format(java.util.Locale.US, "%s %s · %s · %.1f fps · %d signals · layout %.2f ms · record %.2f ms",
                    pass, id, deviceClass != null ? deviceClass : "device", (frames.get() - startFrames) / seconds, signals.get(), work[4] / n, work[5] / n);
        } catch (Exception e) {
            return "FAIL " + id + " · " + e.getMessage();
        } finally {
            session.close();
        }
    }

    /**
     * Each line goes to the log right away and reaches progress on the UI thread.
     */
    private void line(String text) {
        Log.i(TAG, text);
        AndroidUtilities.runOnUIThread(() -> progress.onLine(text));
    }
}
