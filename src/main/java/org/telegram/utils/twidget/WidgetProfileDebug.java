/*
 * Arms a debug override of a bot's profile widget and then checks how the page behaves. set reads
 * a page and its manifest entry, deflates the page into a widget and records that widget with the
 * test id and bot id in shared volatile fields. override serves that widget only for the armed
 * bot. watch attaches a listener to a sandbox session: an "awaiting" report triggers scheduled
 * taps on the manifest's targets, and the first "done" report is summarised to the log. set must
 * succeed first; otherwise override returns null and watch returns at once.
 */
package org.telegram.utils.twidget;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BuildVars;
import org.telegram.tgnet.tl.TL_bots;

/**
 * Debug tooling (DEBUG_PRIVATE_VERSION only): serves a conformance page from the
 * external "conformance" folder as a bot's profile widget, taps the targets named
 * in the manifest's actions and logs the page's verdict. Does nothing unless armed
 * through {@link #set}.
 */
public final class WidgetProfileDebug {
    private static final String TAG = "WidgetConformance";

    /**
     * A non-null widget means the tooling is armed, and watch checks this before doing anything.
     */
    private static volatile TL_bots.TL_botProfileWidget widget;
    private static volatile long botId;
    private static volatile String testId;
    private static volatile JSONArray actions;

    /**
     * Plain statics that remember the last session given a listener and the last session tapped,
     * so each session is handled only once.
     */
    private static WidgetSandboxSession watched;
    private static WidgetSandboxSession tapped;

    private WidgetProfileDebug() {}

    public static boolean set(Context ctx, String file, long bot) {
        if (!BuildVars.DEBUG_PRIVATE_VERSION) return false;
        if (bot == 0) {
            Log.e(TAG, "profile " + file + ": no bot (--el bot <id> or --es botUsername <name> of a bot the account knows)");
            return false;
        }
        try {
            File root = new File(ctx.getExternalFilesDir(null), "conformance");
            String html = WidgetConformanceRunner.read(new File(root, file));

            // These defaults apply when no manifest test names this file: the file name is the id
            // and the kind is "profile-prestart".
            String id = file;
            String message = "profile-prestart";
            JSONObject manifest = new JSONObject(WidgetConformanceRunner.read(new File(root, "manifest.json")));
            JSONArray tests = manifest.getJSONArray("tests");
            // Cleared before the scan so that actions from an earlier arm cannot carry over to a
            // file that has none.
            actions = null;
            // The loop never breaks, so if several tests name the same file, the last one wins.
            for (int i = 0; i < tests.length(); i++) {
                JSONObject t = tests.getJSONObject(i);
                if (file.equals(t.optString("file"))) {
                    id = t.optString("id", file);
                    actions = t.optJSONArray("actions");
                    JSONArray messages = t.optJSONArray("message");
                    if (messages != null && messages.length() > 0) {
                        // Only the first message entry's kind is used.
                        message = messages.getJSONObject(0).optString("kind", message);
                    }
                }
            }

            TL_bots.TL_botProfileWidget w = new TL_bots.TL_botProfileWidget();
            w.payload = deflate(html.getBytes(StandardCharsets.UTF_8));
            // Querying is enabled only for the "profile" kind, so the default "profile-prestart"
            // leaves both flags false.
            w.can_query = "profile".equals(message);
            w.background_query = w.can_query;
            widget = w;
            testId = id;
            botId = bot;

            WidgetEngine.conformance(true);
            Log.i(TAG, "profile " + id + " \u00b7 " + message + " \u00b7 bot " + bot);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "profile " + file + ": " + e);
            return false;
        }
    }

    /** The override widget for [did], or null when no arm applies to that bot. */
    public static TL_bots.TL_botProfileWidget override(long did) {
        if (!BuildVars.DEBUG_PRIVATE_VERSION) return null;
        // Rejecting 0 means an id of 0 never matches, even though botId starts at 0.
        if (did == 0 || did != botId) return null;
        return widget;
    }

    /**
     * Watch a resolved sandbox session: taps the page's trace targets (once per
     * session) when it asks, then logs the verdict's non-passing checks once it
     * reports done.
     */
    public static void watch(WidgetSandboxMessage player) {
        if (widget == null || player == null) return;
        WidgetSandboxSession session = player.session();
        // Seeing the same session again returns before a second listener is attached.
        if (session == null || session == watched) return;
        watched = session;

        final String id = testId;
        // A one-element array acts as a mutable flag the lambda can change, so "done" is logged
        // only once.
        final boolean[] reported = new boolean[1];
        session.setConformanceListener(payload -> {
            try {
                JSONObject verdict = new JSONObject(payload);
                // An awaiting report only schedules taps and returns without logging.
                if ("awaiting".equals(verdict.optString("status"))) {
                    taps(session, verdict);
                    return;
                }
                if (!"done".equals(verdict.optString("status")) || reported[0]) return;
                reported[0] = true;

                StringBuilder sb = new StringBuilder("profile ").append(id).append(" \u00b7 done");
                JSONObject n = verdict.optJSONObject("n");
                // Counts are appended in this fixed order, and zero or missing counts are left
                // out.
                for (String key : new String[] { "pass", "fail", "xfail", "xpass", "skip", "pending" }) {
                    if (n != null && n.optInt(key) > 0) sb.append(" \u00b7 ").append(key).append(' ').append(n.optInt(key));
                }
                JSONArray checks = verdict.optJSONArray("checks");
                // Each check row is an array: index 2 holds its status, and indexes 0, 1 and 3 are
                // copied into the log line.
                for (int i = 0; checks != null && i < checks.length(); i++) {
                    JSONArray row = checks.optJSONArray(i);
                    String status = row == null ? "" : row.optString(2);
                    if (status.equals("fail") || status.equals("xpass") || status.equals("pending")) {
                        sb.append("\n    ").append(status)
                                .append(" \u00b7 ").append(row.optString(0))
                                .append(" \u00b7 ").append(row.optString(1))
                                .append(" \u00b7 ").append(row.optString(3));
                    }
                }
                Log.i(TAG, sb.toString());
            } catch (Exception e) {
                Log.e(TAG, "profile " + id + ": " + e);
            }
        });
    }

    private static void taps(WidgetSandboxSession session, JSONObject verdict) {
        JSONArray steps = actions;
        JSONObject targets = verdict.optJSONObject("targets");
        // Taps run at most once per session, even if the page reports awaiting again.
        if (steps == null || targets == null || tapped == session) return;
        tapped = session;

        long delay = 0;
        for (int i = 0; i < steps.length(); i++) {
            // A step with no object, or whose tap name has no target, is skipped and adds no
            // delay.
            JSONArray rect = targets.optJSONArray(steps.optJSONObject(i) == null ? "" : steps.optJSONObject(i).optString("tap"));
            if (rect == null) continue;
            // The tap point is the centre of the rectangle: for [10, 20, 100, 40], x = 10 + 50 =
            // 60 and y = 20 + 20 = 40.
            final float x = (float) (rect.optDouble(0) + rect.optDouble(2) / 2.0);
            final float y = (float) (rect.optDouble(1) + rect.optDouble(3) / 2.0);
            final long at = delay;
            // Two touch events are sent 60 ms apart, and each step starts 300 ms after the
            // previous one, so the third starts at 600 ms.
            AndroidUtilities.runOnUIThread(() -> session.touch(0, x, y, 0, true), at);
            AndroidUtilities.runOnUIThread(() -> session.touch(2, x, y, 0, true), at + 60);
            delay += 300;
        }
    }

    private static byte[] deflate(byte[] input) {
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(input);
        deflater.finish();
        // The initial capacity is only an estimate, and the stream grows as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(input.length / 2 + 64);
        byte[] buffer = new byte[8192];
        // deflate returns how many bytes it wrote into the buffer, and the loop runs until the
        // finished input is fully drained.
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        // end frees the deflater's native resources.
        deflater.end();
        return out.toByteArray();
    }
}
