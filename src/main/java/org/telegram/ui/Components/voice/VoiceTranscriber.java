package org.telegram.ui.Components.voice;

import android.content.Context;

import java.io.File;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Dictation.DictationAsr;

// Transcribes a recording on the device (DictationAsr's file pass), with a
// one-entry cache keyed by recording so that the same recording always yields
// the same transcript. Results are delivered on the UI thread.
public class VoiceTranscriber {

    public static final String DEMO_TEXT = "Running 5 min late — grab us two seats by the window, please!";

    // One-entry cache: [key, text]. A new recording evicts the previous one.
    private static String cacheKey, cacheText;
    private static boolean cacheReal;

    public interface Callback {
        // text: the line recognised so far.
        void onPartial(String text);

        // text: the finished transcript.
        void onDone(String text, boolean real);
    }

    private final Context context;
    private final String path;
    private final long startMs, endMs;
    private final String key;

    private Callback callback;
    private Runnable canceller;
    private boolean finished;
    /**
     * This is volatile because cancel() may be called off the UI thread while finish() reads it
     * there.
     */
    private volatile boolean cancelled;

    public static String cached(String key) {
        return key != null && key.equals(cacheKey) ? cacheText : null;
    }

    public static String key(String path, long startTime, long endTime) {
        File f = path == null ? null : new File(path);
        // File length is part of the key, so a recording rewritten at the same path with a new
        // size misses the cache. A null path yields "null" with length 0.
        return path + "|" + startTime + "|" + endTime + "|" + (f != null ? f.length() : 0);
    }

    public VoiceTranscriber(Context context, String path, long startTime, long endTime, Callback callback) {
        // Only the application context is kept, so an instance does not hold on to an Activity.
        this.context = context.getApplicationContext();
        this.path = path;
        this.startMs = startTime;
        this.endMs = endTime;
        this.callback = callback;
        this.key = key(path, startTime, endTime);
    }

    public String getKey() {
        return key;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void start() {
        // Reuse the cached recognised result for this recording, else recognise it.
        if (key.equals(cacheKey) && cacheText != null && cacheReal) {
            finish(cacheText, cacheReal);
            return;
        }
        DictationAsr.Route route = DictationAsr.route(null);
        if (route == null) {
            // no speech model is known yet: nothing is recognised
            finish("", false);
            return;
        }
        canceller = DictationAsr.transcribeFile(path, route, (text, timings, done) -> {
            if (done) {
                finish(kept(text, timings), text != null);
            } else if (callback != null && !cancelled) {
                callback.onPartial(text);
            }
        });
    }

    /**
     * The words of the recording's range: those whose middle lies in startMs..endMs (timings give
     * start char, end char, start ms and end ms per word). No range or no timings keep the text.
     */
    private String kept(String text, int[] timings) {
        if (text == null || timings == null || endMs <= startMs) return text;
        int from = -1, to = -1;
        for (int i = 0; i + 3 < timings.length; i += 4) {
            long mid = ((long) timings[i + 2] + timings[i + 3]) / 2;
            if (mid >= startMs && mid <= endMs) {
                if (from < 0) from = timings[i];
                to = timings[i + 1];
            }
        }
        return from < 0 ? "" : text.substring(from, to);
    }

    private void finish(final String text, final boolean real) {
        // The result is posted, so onDone never runs inside start(). A cancel() made before the
        // runnable runs suppresses it.
        AndroidUtilities.runOnUIThread(() -> {
            // onDone fires at most once per instance.
            if (finished || cancelled) return;
            finished = true;
            String t = text == null ? "" : text.trim();
            if (t.length() > 0) {
                // Text is trimmed and its first character upper-cased. Null or blank input becomes
                // "" and is still cached.
                t = Character.toUpperCase(t.charAt(0)) + t.substring(1);
            }
            // The cache is updated even when no callback is attached.
            cacheKey = key;
            cacheText = t;
            cacheReal = real;
            if (callback != null) callback.onDone(t, real);
        });
    }

    public void cancel() {
        cancelled = true;
        if (canceller != null) canceller.run();
        callback = null;
    }

}
