/*
 * Runs on-device speech recognition through a native library. A static catalog merges the server's
 * model list with model files on disk, drops models that others cover, and tracks downloads (each
 * model file together with a shared VAD file), loading and a reference count on each native
 * handle, so a replaced handle is freed only after its last user. Routing functions turn candidate
 * languages, user settings and language identification probabilities into a Route that names a
 * model and the languages to decode. Session streams a growing audio buffer on its own thread,
 * Stream decodes pushed audio on the caller's thread, and transcribeFile and transcribe decode
 * whole recordings, posting text to listeners.
 */
package org.telegram.ui.Dictation;

import android.content.SharedPreferences;
import android.icu.util.ULocale;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.SharedConfig;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Stories.recorder.StoryCaptions;

/**
 * All members are static; the private constructor prevents instances.
 */
public final class DictationAsr {

    /**
     * One recognizer model: the languages it serves, its download size and tags, and the native
     * handle it is loaded into. rebuildModels keeps instances across rebuilds by name, so a loaded
     * handle and download state survive a list refresh.
     */
    public static final class Model {

        public final String name;

        /**
         * Base language codes (lowercase, with script or region stripped) taken from the tags in
         * first-seen order; has() matches against these.
         */
        public final String[] langs;

        /**
         * Expected file size; a rebuild replaces it only when the list reports a positive size.
         */
        public volatile long bytes;

        /**
         * Full tags from the server list, or from the local file name for models the list lacks.
         */
        volatile String[] tags;

        /**
         * Tags reported by the loaded native model; once set, listed() prefers them to tags.
         */
        private volatile String[] fileTags;

        /**
         * Native model handle, 0 while not loaded; load and deleteAll replace it under the Model
         * lock.
         */
        private volatile long handle;

        /**
         * Guards download(Model, boolean) against starting a second transfer for the same model.
         */
        private boolean downloading;

        /**
         * Number of acquire calls that got a nonzero handle and have not yet been released.
         */
        private int users;

        /**
         * Handles replaced or dropped while users was above zero; release frees them once users
         * falls to zero.
         */
        private final ArrayList<Long> retired = new ArrayList<>();

        /**
         * Ready callbacks queued by whenReady and drained by notifyReady on the UI thread.
         */
        private final ArrayList<Ready> waiting = new ArrayList<>();

        /**
         * Fraction from 0 to 1 of the model file downloaded, set from the download progress
         * callback.
         */
        private volatile float progress;

        /**
         * Languages a user asked to download through this model; they are marked as
         * user-downloaded when the download completes, and the set is cleared either way.
         */
        private final HashSet<String> requestedLangs = new HashSet<>();

        /**
         * Keeps preload from queuing a second load; reset when a load fails or the files are
         * deleted.
         */
        private boolean loadStarted;

        Model(String name, String[] langs, String[] tags, long bytes) {
            this.name = name;
            this.langs = langs;
            this.tags = tags;
            this.bytes = bytes;
        }

        /**
         * Returns listed() tags for lang, reordered by FIXED_ORDER when lang is the base of one of
         * its lists. Unknown tags sort last because indexOf returns the list length, and the
         * stable sort keeps their relative order; e.g. listed [uz-Cyrl, uz-Latn] becomes [uz-Latn,
         * uz-Cyrl].
         */
        public String[] variants(String lang) {
            ArrayList<String> out = listed(lang);
            for (String[] order : FIXED_ORDER) {
                if (base(order[0]).equals(lang)) {
                    Collections.sort(out, (a, b) -> Integer.compare(indexOf(order, a), indexOf(order, b)));
                    break;
                }
            }
            return out.toArray(new String[0]);
        }

        /**
         * Collects tags whose base equals lang, using the loaded file's tags when known and the
         * server tags otherwise. With file tags, the result follows the server order (matched
         * case-insensitively) with leftovers appended. If no file tag matches the server list, the
         * usual() variant is moved to the front instead.
         */
        private ArrayList<String> listed(String lang) {
            // Each volatile field is read once into a local, so the loops below all work on the
            // same arrays even if load replaces fileTags meanwhile.
            String[] server = tags;
            String[] file = fileTags;
            ArrayList<String> out = new ArrayList<>();
            for (String t : file != null ? file : server) {
                if (base(t).equals(lang)) {
                    out.add(t);
                }
            }
            if (file == null) {
                return out;
            }
            ArrayList<String> ordered = new ArrayList<>(out.size());
            for (String s : server) {
                for (String t : out) {
                    if (t.equalsIgnoreCase(s) && !ordered.contains(t)) {
                        ordered.add(t);
                    }
                }
            }
            if (ordered.isEmpty()) {
                String u = usual(out);
                if (u != null) {
                    out.remove(u);
                    out.add(0, u);
                }
                return out;
            }
            for (String t : out) {
                if (!ordered.contains(t)) {
                    ordered.add(t);
                }
            }
            return ordered;
        }

        /**
         * Maps a comma-separated list of base languages to the tags the native session expects,
         * one per entry in the same order, through variant(); e.g. "uz,ru" becomes "uz-Latn,ru"
         * when uz-Latn is the chosen uz tag.
         */
        String codes(String langs) {
            StringBuilder b = new StringBuilder();
            for (String l : langs.split(",")) {
                if (b.length() > 0) {
                    b.append(',');
                }
                b.append(variant(this, l));
            }
            return b.toString();
        }

        public String size() {
            return AndroidUtilities.formatFileSize(bytes);
        }

        /**
         * Name of the model file under dir(); rebuildModels recovers codes from it with
         * codesOfName.
         */
        String file() {
            return name + ".tzf";
        }

        /**
         * Exact match against the base codes, so callers must pass lowercase base languages such
         * as "en", not "en-US".
         */
        public boolean has(String lang) {
            for (String l : langs) {
                if (l.equals(lang)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * A model paired with the comma-separated languages to decode, the first one primary, plus the
     * normalized candidate languages that routes derived from it carry forward.
     */
    public static final class Route {

        public final Model model;

        public final String langs;
        final List<String> candidates;

        Route(Model m, String l, List<String> c) {
            model = m;
            langs = l;
            candidates = c;
        }

        /**
         * The primary language: the text before the first comma, or the whole string.
         */
        public String first() {
            int i = langs.indexOf(',');
            return i >= 0 ? langs.substring(0, i) : langs;
        }

        @Override
        public String toString() {
            return model.name + ":" + langs;
        }
    }

    /**
     * Callback from whenReady; usable is true once the model has a native handle.
     */
    public interface Ready {

        void done(boolean usable);
    }

    /**
     * Live recognition over a growing DictationAudio buffer on a worker thread. It keeps committed
     * text with word timings plus the latest partial hypothesis and publishes both to the listener
     * on the UI thread.
     */
    public static final class Session {

        public interface Listener {

            /**
             * partialOpen is the character length of the open part at the start of partial;
             * partialJoin says partial attaches to committed text without a space.
             */
            void onText(String committed, String partial, boolean partialJoin, int partialOpen);
        }

        /**
         * State for resuming in a later session: text is committed plus partial text, timings are
         * the quadruples built by appendWords, and pos is the audio byte offset reached.
         */
        public static final class Snapshot {

            public final String text;

            public final int[] timings;

            public final int pos;

            Snapshot(String text, int[] timings, int pos) {
                this.text = text;
                this.timings = timings;
                this.pos = pos;
            }
        }

        private final DictationAudio audio;

        private final Model model;

        private final String langs;

        private final Listener listener;

        private final StringBuilder committed = new StringBuilder();

        /**
         * Four ints per committed word: start and end character offset in committed, then start
         * and end ms in the audio.
         */
        private final ArrayList<Integer> commitTimes = new ArrayList<>();

        private String partial = "";

        private boolean partialJoin;

        private int partialOpen;

        /**
         * Base language of the latest language event from the native session, read from other
         * threads.
         */
        private volatile String heardLanguage;

        /**
         * Timing array last delivered on the UI thread, returned by committedTimings.
         */
        private volatile int[] uiTimes;

        /**
         * Run on the UI thread with the last post. finish assigns it before the volatile write to
         * stopping, so a worker that sees stopping also sees this callback.
         */
        private Runnable finished;

        private volatile boolean stopping, cancelled;

        /**
         * Audio time before startAt. It is added to native word times, which count from the
         * session's own start, so timings refer to the whole recording.
         */
        private int timeOffsetMs;

        /**
         * Largest chunk handed to the native session per push: 10240 bytes, 320 ms at
         * BYTES_PER_MS.
         */
        private static final int MAX_PUSH = 10240;

        /**
         * 16 kHz 16-bit mono: 16000 samples × 2 bytes / 1000 ms = 32 bytes per ms.
         */
        private static final int BYTES_PER_MS = 32;

        /**
         * Byte offset in audio consumed so far, -1 until known; snapshots store it so a later
         * session can resume from there.
         */
        private volatile int readPos = -1;

        private Snapshot uiSnapshot;

        /**
         * A snapshot with text seeds committed, its timings and readPos, so the new session
         * continues that text; a null or empty one starts fresh.
         */
        public Session(DictationAudio audio, Route route, Snapshot start, Listener listener) {
            this.audio = audio;
            model = route.model;
            langs = route.langs;
            this.listener = listener;
            if (start != null && !TextUtils.isEmpty(start.text)) {
                committed.append(start.text);
                if (start.timings != null) {
                    for (int t : start.timings) {
                        commitTimes.add(t);
                    }
                }
                uiTimes = start.timings;
                uiSnapshot = start;
                readPos = start.pos;
            }
        }

        public Session(DictationAudio audio, Route route, Listener listener) {
            this(audio, route, null, listener);
        }

        public Snapshot snapshot() {
            return uiSnapshot;
        }

        /**
         * startAt is a byte offset into audio. The whole session runs on a new thread, so listener
         * callbacks arrive later through the UI thread.
         */
        public void start(int startAt) {
            new Thread(() -> run(startAt), "DictationAsr").start();
        }

        /**
         * Asks the worker to drain the remaining audio, flush the native session and then run
         * whenDone on the UI thread.
         */
        public void finish(Runnable whenDone) {
            finished = whenDone;
            stopping = true;
        }

        /**
         * The worker stops at its next check, and posts still pending are dropped on the UI
         * thread, so the finish callback does not run.
         */
        public void cancel() {
            cancelled = true;
        }

        public int position() {
            return readPos;
        }

        public String heardLanguage() {
            return heardLanguage;
        }

        public int[] committedTimings() {
            return uiTimes;
        }

        private void run(int startAt) {
            // E.g. a startAt of 64000 bytes gives an offset of 2000 ms.
            timeOffsetMs = startAt / BYTES_PER_MS;
            // Shows the restored text right away, before the model is known to be ready.
            if (committed.length() > 0) {
                post(null);
            }
            // A 0 handle means the model isn't loaded; the session waits for stop or cancel and
            // then ends with its finish callback.
            long h = acquire(model);
            if (h == 0) {
                try {
                    while (!stopping && !cancelled) {
                        Thread.sleep(10);
                    }
                } catch (InterruptedException ignore) {
                }
                post(finished);
                return;
            }
            pinToFastCores();
            // If recording has already ended, the remaining buffer goes through the file decoder
            // in one pass instead of streaming.
            if (audio.isStopped()) {
                runFile(h, startAt);
                return;
            }
            String codes = model.codes(langs);
            // The first tag of codes is the starting language; lowPower is set on devices below
            // the high performance class.
            long s = nativeSessionNew(h, codes, codes.split(",")[0], beam(), !isHighPerformance());
            // Session creation failed: the model reference is given back, and the thread still
            // waits for stop or cancel so the finish callback runs in the usual order.
            if (s == 0) {
                release(model);
                try {
                    while (!stopping && !cancelled) {
                        Thread.sleep(10);
                    }
                } catch (InterruptedException ignore) {
                }
                post(finished);
                return;
            }
            FileLog.d("Dictation: tinyasr: session " + model.name + " in " + codes + " (from " + codes.split(",")[0] + "), audio from " + startAt / BYTES_PER_MS + " ms");
            int pos = startAt;
            long busy = 0;
            long t0 = android.os.SystemClock.elapsedRealtime();
            try {
                while (!cancelled) {
                    // Ends only when stopping and fewer than 2 bytes remain, i.e. no whole 16-bit
                    // sample is left; nativeSessionFinish then returns the last events.
                    if (stopping && audio.size() - pos < 2) {
                        handle(nativeSessionFinish(s));
                        FileLog.d("Dictation: tinyasr: finished, " + (pos - startAt) / BYTES_PER_MS + " ms of audio, " + busy + " ms busy, " + (android.os.SystemClock.elapsedRealtime() - t0) + " ms in all");
                        break;
                    }
                    // Subtraction binds tighter than &, so this is (size - pos) with the low bit
                    // cleared: 1001 bytes available pushes 1000, keeping every chunk a whole
                    // number of samples.
                    int avail = audio.size() - pos & ~1;
                    if (avail < 2) {
                        // No whole sample yet: poll again in 40 ms.
                        Thread.sleep(40);
                        continue;
                    }
                    byte[] chunk = audio.copy(pos, pos + Math.min(MAX_PUSH, avail));
                    long t = android.os.SystemClock.elapsedRealtime();
                    String ev = nativeSessionPush(s, chunk, 0, chunk.length);
                    busy += android.os.SystemClock.elapsedRealtime() - t;
                    pos += chunk.length;
                    // Published after each push so position() and later snapshots track the
                    // consumed audio.
                    readPos = pos;
                    handle(ev);
                }
                if (cancelled) {
                    FileLog.d("Dictation: tinyasr: cancelled, " + (pos - startAt) / BYTES_PER_MS + " ms of audio, " + busy + " ms busy, " + (android.os.SystemClock.elapsedRealtime() - t0) + " ms in all");
                }
            } catch (InterruptedException e) {
                if (cancelled) {
                    FileLog.d("Dictation: tinyasr: cancelled, " + (pos - startAt) / BYTES_PER_MS + " ms of audio, " + busy + " ms busy, " + (android.os.SystemClock.elapsedRealtime() - t0) + " ms in all");
                }
            } catch (Throwable e) {
                if (cancelled) {
                    FileLog.d("Dictation: tinyasr: cancelled, " + (pos - startAt) / BYTES_PER_MS + " ms of audio, " + busy + " ms busy, " + (android.os.SystemClock.elapsedRealtime() - t0) + " ms in all");
                }
                throw e;
            } finally {
                // The session is freed before the model reference is dropped, since release may
                // free a retired model handle.
                nativeSessionFree(s);
                release(model);
            }
            post(finished);
        }

        /**
         * Decodes everything from pos to the end of the finished recording in one native file
         * pass, appending each decoded piece to committed and posting it, then waits for stop or
         * cancel before the finish callback.
         */
        private void runFile(long h, int pos) {
            long t0 = android.os.SystemClock.elapsedRealtime();
            byte[] pcm8 = audio.copy(pos, audio.size());
            // readPos jumps to the end at once, since the whole tail goes to the decoder.
            readPos = pos + pcm8.length;
            if (pcm8.length < 2) {
                release(model);
                try {
                    while (!stopping && !cancelled) {
                        Thread.sleep(10);
                    }
                } catch (InterruptedException ignore) {
                }
                post(finished);
                return;
            }
            // Little-endian 16-bit samples become floats in [-1, 1): bytes 0x00,0x80 give -32768
            // and -1.0, bytes 0xFF,0x7F give 32767 and about 0.99997. The cast to short keeps the
            // sign of negative samples.
            float[] pcm = new float[pcm8.length / 2];
            for (int i = 0; i < pcm.length; i++) {
                pcm[i] = ((short) (pcm8[i * 2] & 0xff | pcm8[i * 2 + 1] << 8)) / 32768f;
            }
            long f = nativeFileNew(h, pcm, model.codes(langs), beam());
            if (f == 0) {
                if (f != 0) {
                    nativeFileFree(f);
                }
                release(model);
                try {
                    while (!stopping && !cancelled) {
                        Thread.sleep(10);
                    }
                } catch (InterruptedException ignore) {
                }
                post(finished);
                return;
            }
            try {
                String p;
                while (!cancelled && (p = nativeFileNext(f)) != null) {
                    try {
                        // No timings are collected on this path, so commitTimes stays as it was.
                        appendWords(committed, new JSONArray(p), null);
                    } catch (Exception e) {
                        FileLog.e("Dictation: tinyasr: unreadable words (" + (p != null ? p.length() : 0) + " chars): " + e.getClass().getSimpleName());
                    }
                    post(null);
                }
                // pcm.length / 16 is the duration in ms at 16 samples per ms.
                FileLog.d("Dictation: tinyasr: file pass in " + langs + ", " + pcm.length / 16 + " ms of audio in " + (android.os.SystemClock.elapsedRealtime() - t0) + " ms");
            } finally {
                if (f != 0) {
                    nativeFileFree(f);
                }
                release(model);
                // the result is only reported once the caller has stopped or cancelled
                try {
                    while (!stopping && !cancelled) {
                        Thread.sleep(10);
                    }
                } catch (InterruptedException ignore) {
                }
                post(finished);
            }
        }

        /**
         * Copies committed text, partial state, position and timings on the worker thread and then
         * delivers them on the UI thread, so later worker changes don't leak into what the UI
         * sees.
         */
        private void post(Runnable done) {
            String c = committed.toString(), p = partial;
            boolean j = partialJoin;
            int o = partialOpen;
            int snapPos = Math.max(0, readPos);
            String snapText = concat(c, p, j);
            int[] tm = new int[commitTimes.size()];
            for (int i = 0; i < tm.length; i++) {
                tm[i] = commitTimes.get(i);
            }
            AndroidUtilities.runOnUIThread(() -> {
                // A cancelled session neither updates UI state nor runs done.
                if (cancelled) {
                    return;
                }
                uiTimes = tm;
                // A snapshot is kept only once some audio was read and some text exists, so an
                // empty post never replaces an earlier snapshot.
                if (snapPos > 0 && !snapText.isEmpty()) {
                    uiSnapshot = new Snapshot(snapText, tm, snapPos);
                }
                listener.onText(c, p, j, o);
                if (done != null) {
                    done.run();
                }
            });
        }

        /**
         * Parses one batch of native events. A commit appends words with timings shifted by
         * timeOffsetMs; a partial replaces the partial text, built from the open words followed by
         * the tail words; a language event records the base code. One post covers the whole batch
         * if text changed.
         */
        private void handle(String json) {
            // Skips null and empty batches such as "[]".
            if (json == null || json.length() <= 2) {
                return;
            }
            boolean changed = false;
            try {
                JSONArray events = new JSONArray(json);
                for (int i = 0; i < events.length(); i++) {
                    JSONObject e = events.getJSONObject(i);
                    switch (e.optString("type")) {
                        case "commit":
                            appendWords(committed, e.optJSONArray("words"), commitTimes, timeOffsetMs);
                            changed = true;
                            break;
                        case "partial":
                            StringBuilder b = new StringBuilder();
                            partialJoin = firstJoins(e.optJSONArray("open"), e.optJSONArray("tail"));
                            appendWords(b, e.optJSONArray("open"), null);
                            // Marks where the open words end inside partial; e.g. open "hello" and
                            // tail "world" give partial "hello world" and partialOpen 5.
                            partialOpen = b.length();
                            appendWords(b, e.optJSONArray("tail"), null);
                            partial = b.toString();
                            changed = true;
                            break;
                        case "language":
                            String lang = e.optString("lang");
                            FileLog.d("Dictation: tinyasr: language → " + lang);
                            if (!TextUtils.isEmpty(lang)) {
                                heardLanguage = base(lang);
                            }
                            break;
                    }
                }
            } catch (Exception e) {
                FileLog.e("Dictation: tinyasr: unreadable events (" + (json != null ? json.length() : 0) + " chars): " + e.getClass().getSimpleName());
            }
            if (changed) {
                post(null);
            }
        }
    }

    /**
     * Push-driven recognition on the caller's thread, without an audio buffer or word timings. It
     * also reports end of turn: committed text is cleared and onEndOfTurn fires when the native
     * session signals one.
     */
    public static final class Stream {

        public interface Listener {

            void onText(String committed, String partial, boolean partialJoin);

            void onEndOfTurn();
        }

        private final Model model;

        private final Route route;

        private final Listener listener;

        private final StringBuilder committed = new StringBuilder();

        private String partial = "";

        private boolean partialJoin;

        private long session;

        /**
         * An end of turn seen while partial text was still open, kept until a later batch leaves
         * partial empty.
         */
        private boolean endPending;

        private Stream(Route route, Listener listener) {
            this.route = route;
            this.model = route.model;
            this.listener = listener;
        }

        /**
         * Returns null when the model isn't loaded or the native session can't be created; on
         * success the stream holds one model reference until discard or close.
         */
        public static Stream open(Route r, Listener listener) {
            long h = acquire(r.model);
            if (h == 0) {
                return null;
            }
            Stream s = new Stream(r, listener);
            String codes = r.model.codes(r.langs);
            s.session = nativeSessionNew(h, codes, codes.split(",")[0], beam(), !isHighPerformance());
            if (s.session == 0) {
                release(r.model);
                return null;
            }
            return s;
        }

        /**
         * Ignored after discard or close; events from this push are handled before it returns.
         */
        public void push(byte[] pcm, int off, int len) {
            if (session != 0) {
                handle(nativeSessionPush(session, pcm, off, len));
            }
        }

        public Route route() {
            return route;
        }

        /**
         * Drops the native session without flushing, so words still in progress are lost; later
         * calls do nothing.
         */
        public void discard() {
            if (session == 0) {
                return;
            }
            nativeSessionFree(session);
            session = 0;
            release(model);
        }

        /**
         * Flushes the native session first so final commits reach the listener, then frees it and
         * releases the model; later calls do nothing.
         */
        public void close() {
            if (session == 0) {
                return;
            }
            handle(nativeSessionFinish(session));
            nativeSessionFree(session);
            session = 0;
            release(model);
        }

        private void handle(String json) {
            if (json == null || json.length() <= 2) {
                return;
            }
            boolean changed = false;
            // Starts from a deferred end of turn so it fires once the partial clears.
            boolean endTurn = endPending;
            try {
                JSONArray events = new JSONArray(json);
                for (int i = 0; i < events.length(); i++) {
                    JSONObject e = events.getJSONObject(i);
                    switch (e.optString("type")) {
                        case "commit":
                            appendWords(committed, e.optJSONArray("words"), null);
                            changed = true;
                            break;
                        case "partial":
                            StringBuilder b = new StringBuilder();
                            partialJoin = firstJoins(e.optJSONArray("open"), e.optJSONArray("tail"));
                            appendWords(b, e.optJSONArray("open"), null);
                            appendWords(b, e.optJSONArray("tail"), null);
                            partial = b.toString();
                            changed = true;
                            break;
                        case "eou":
                            // End-of-utterance events count only above probability 0.5.
                            if (e.optDouble("p") > 0.5) {
                                endTurn = true;
                            }
                            break;
                    }
                }
            } catch (Exception e) {
                FileLog.e("Dictation: tinyasr: unreadable events (" + (json != null ? json.length() : 0) + " chars): " + e.getClass().getSimpleName());
            }
            if (changed) {
                listener.onText(committed.toString(), partial, partialJoin);
            }
            // E.g. an eou arrives while partial is "and the", so endPending stays set; when a
            // later batch commits those words and leaves partial empty, committed is cleared and
            // onEndOfTurn fires. With no committed text nothing fires and the end is dropped.
            endPending = endTurn && !partial.isEmpty();
            if (endTurn && partial.isEmpty() && committed.length() > 0) {
                committed.setLength(0);
                listener.onEndOfTurn();
            }
        }
    }

    /**
     * Receives file transcription results on the UI thread; onText with null text and done true
     * means failure, which the defaults below use for missing models and unknown languages.
     */
    public interface FileListener {

        void onText(String text, int[] timings, boolean done);

        default void onModelMissing() {
            onText(null, null, true);
        }

        default void onModelMissing(String language) {
            onModelMissing();
        }

        default void onUnknownLanguage() {
            onText(null, null, true);
        }

        /**
         * Called while the needed model downloads, with bytes read and total summed over all
         * missing files, and with downloading false once reporting ends.
         */
        default void onDownload(String language, boolean downloading, long read, long total) {}
    }

    /**
     * 300 MiB, i.e. 314572800 bytes.
     */
    public static final long LOCAL_TRANSCRIPTION_MAX_BYTES = 314572800L;

    /**
     * At most this many seconds of a recording go to language identification.
     */
    private static final int LID_FILE_SECONDS = 90;

    /**
     * How long file language detection waits for the identification model to load.
     */
    private static final long LID_WAIT_MS = 30000L;

    private static final String VAD_FILE = "silero_vad.onnx";

    /**
     * Size assumed for the VAD file in progress totals when the server list gives none.
     */
    private static final long VAD_BYTES = 2_300_000;

    /**
     * 24 hours in ms (86,400,000, within int range); ensure checks a model for updates at most
     * this often.
     */
    private static final long UPDATE_CHECK_PERIOD = 24 * 3_600_000;

    /**
     * Replaced as a whole by rebuildModels, so readers always get a complete array.
     */
    private static volatile Model[] modelArray = new Model[0];

    private static volatile String[] languageArray = new String[0];

    /**
     * Set at the start of the first rebuild; models() and languages() build lazily.
     */
    private static boolean modelsBuilt;

    /**
     * Preferred order of tags per language, the first tag's base naming the language.
     */
    private static final String[][] FIXED_ORDER = {{"uz-Latn", "uz-Latin-Russian", "uz-Cyrl"}};

    /**
     * Model loads run one at a time on this executor.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Separate single threads let the model file and the VAD file download at the same time.
     */
    private static final ExecutorService downloader = Executors.newSingleThreadExecutor();
    private static final ExecutorService vadDownloader = Executors.newSingleThreadExecutor();

    /**
     * Change listeners, run on the UI thread by changed().
     */
    private static final ArrayList<Runnable> listeners = new ArrayList<>();

    public static Model[] models() {
        if (!modelsBuilt) {
            rebuildModels();
        }
        return modelArray;
    }

    public static String[] languages() {
        if (!modelsBuilt) {
            rebuildModels();
        }
        return languageArray;
    }

    /**
     * Builds the model list from the server list and the model files on disk. Server entries for
     * tinylid and silero-vad are skipped, local files missing from the list are added under their
     * file names, and models made redundant by others are dropped. languageArray collects every
     * remaining model's languages in first-seen order.
     */
    static synchronized void rebuildModels() {
        modelsBuilt = true;
        Model[] old = modelArray;
        ArrayList<Model> out = new ArrayList<>();
        ArrayList<String[]> local = new ArrayList<>();
        File[] files = dir().listFiles();
        if (files != null) {
            for (File f : files) {
                String n = f.getName();
                if (n.endsWith(".tzf")) {
                    // Strips ".tzf" and turns the name back into codes, e.g. "en-ru.tzf" into [en,
                    // ru].
                    local.add(codesOfName(n.substring(0, n.length() - 4)));
                }
            }
        }
        ArrayList<TLRPC.TL_transcriptionModel> list = DictationModels.cachedList();
        if (list != null) {
            for (TLRPC.TL_transcriptionModel e : list) {
                if (e.languages.isEmpty() || e.languages.contains("tinylid") || e.languages.contains("silero-vad")) {
                    continue;
                }
                String[] tags = e.languages.toArray(new String[0]);
                String[] name = tags;
                // A local file with the same set of tags (in any order or case) lends its codes as
                // the name, so the existing file is still found.
                for (String[] l : local) {
                    if (sameLangs(l, tags)) {
                        name = l;
                    }
                }
                addModel(out, old, name, tags, e.document.size);
            }
        }
        for (String[] l : local) {
            boolean listed = false;
            for (Model m : out) {
                listed |= sameLangs(m.tags, l);
            }
            if (!listed) {
                // Models found only on disk take their size from the file.
                addModel(out, old, l, l, new File(dir(), nameOf(l) + ".tzf").length());
            }
        }
        // drop models whose languages are all served at least as well by others
        boolean changed = true;
        // A model goes when every language it has is served equally well or better by another
        // model and at least one strictly better, or when a model with more languages matches or
        // beats it on all of them. After each removal the scan restarts, as the list changed under
        // the loop. E.g. [en] and [en, ru] both with quality 2 for en: the second rule drops [en].
        while (changed) {
            changed = false;
            for (Model m : out) {
                boolean covered = true,
                        worse = false;
                for (String l : m.langs) {
                    int q = quality(m, l), best = 0;
                    for (Model o : out) {
                        if (o != m) {
                            best = Math.max(best, quality(o, l));
                        }
                    }
                    // A language that no other model serves keeps the model.
                    if (best < q || best == 0) {
                        covered = false;
                        break;
                    }
                    worse |= best > q;
                }
                for (Model o : out) {
                    if (worse || o == m || o.langs.length <= m.langs.length) {
                        continue;
                    }
                    boolean holds = true;
                    for (String l : m.langs) {
                        holds &= quality(o, l) >= quality(m, l);
                    }
                    if (holds) {
                        worse = true;
                        covered = true;
                    }
                }
                if (covered && worse) {
                    out.remove(m);
                    changed = true;
                    break;
                }
            }
        }
        LinkedHashSet<String> langs = new LinkedHashSet<>();
        for (Model m : out) {
            Collections.addAll(langs, m.langs);
        }
        modelArray = out.toArray(new Model[0]);
        languageArray = langs.toArray(new String[0]);
    }

    /**
     * Skips a name already added. Reuses the previous Model with the same name so its handle,
     * download state and waiters carry over, refreshing its tags and, when positive, its size.
     */
    private static void addModel(ArrayList<Model> out, Model[] old, String[] nameCodes, String[] tags, long bytes) {
        String name = nameOf(nameCodes);
        String[] langs = bases(Arrays.asList(tags));
        for (Model m : out) {
            if (m.name.equals(name)) {
                return;
            }
        }
        for (Model m : old) {
            if (m.name.equals(name)) {
                if (bytes > 0) {
                    m.bytes = bytes;
                }
                m.tags = tags;
                out.add(m);
                return;
            }
        }
        out.add(new Model(name, langs, tags, bytes));
    }

    /**
     * Two points per tag variant for lang, plus one if any variant has a subtag: [uz-Latn,
     * uz-Cyrl] scores 5, a lone "uz" scores 2, and a model without lang scores 0.
     */
    private static int quality(Model m, String lang) {
        String[] v = m.variants(lang);
        boolean concrete = false;
        for (String s : v) {
            concrete |= s.indexOf('-') >= 0;
        }
        return v.length * 2 + (concrete ? 1 : 0);
    }

    /**
     * Joins with "+" when any code has a hyphen, else with "-": [en, ru] gives "en-ru" and
     * [uz-Latn, ru] gives "uz-Latn+ru"; codesOfName reverses both.
     */
    private static String nameOf(String[] codes) {
        for (String s : codes) {
            if (s.indexOf('-') >= 0) {
                return TextUtils.join("+", codes);
            }
        }
        return TextUtils.join("-", codes);
    }

    /**
     * A name with "+" splits there; otherwise it splits on "-" only when every part is 2 or 3
     * lowercase letters, so "en-Latn" stays one code.
     */
    private static String[] codesOfName(String name) {
        if (name.indexOf('+') >= 0) {
            return name.split("\\+");
        }
        String[] parts = name.split("-");
        for (String s : parts) {
            if (!s.matches("[a-z]{2,3}")) {
                return new String[] {name};
            }
        }
        return parts;
    }

    /**
     * Case-insensitive position in order, or order.length when absent, so unlisted tags sort after
     * listed ones.
     */
    private static int indexOf(String[] order, String code) {
        for (int i = 0; i < order.length; i++) {
            if (order[i].equalsIgnoreCase(code)) {
                return i;
            }
        }
        return order.length;
    }

    /**
     * E.g. "pt-BR" gives "pt" and "EN" gives "en".
     */
    public static String base(String tag) {
        int i = tag.indexOf('-');
        return (i < 0 ? tag : tag.substring(0, i)).toLowerCase(Locale.ROOT);
    }

    private static String[] bases(Collection<String> tags) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (String t : tags) {
            out.add(base(t));
        }
        return out.toArray(new String[0]);
    }

    /**
     * Returns the user's stored pick for lang when it is still one of the model's variants
     * (compared case-insensitively), else the first variant, or lang itself when the model lists
     * none.
     */
    public static String variant(Model m, String lang) {
        String[] v = m.variants(lang);
        if (v.length == 0) {
            return lang;
        }
        String picked = prefs().getString("asr_variant_" + lang, null);
        for (String t : v) {
            if (t.equalsIgnoreCase(picked)) {
                return t;
            }
        }
        return v[0];
    }

    /**
     * Chooses the tag to put first among variants of one language: the bare language tag if
     * present, else on API 24 and later the lang-Script tag whose script matches ICU's likely
     * subtags for the language. Fewer than two codes, or no match, gives null.
     */
    private static String usual(List<String> codes) {
        if (codes.size() < 2) {
            return null;
        }
        String lang = base(codes.get(0));
        for (String c : codes) {
            if (c.equalsIgnoreCase(lang)) {
                return c;
            }
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return null;
        }
        String script = ULocale.addLikelySubtags(new ULocale(lang)).getScript();
        if (TextUtils.isEmpty(script)) {
            return null;
        }
        for (String c : codes) {
            String[] p = c.split("-");
            if (p.length == 2 && p[1].equalsIgnoreCase(script)) {
                return c;
            }
        }
        return null;
    }

    public static void setVariant(String lang, String tag) {
        prefs().edit().putString("asr_variant_" + lang, tag).apply();
    }

    /**
     * Order- and case-insensitive equality of two tag arrays; duplicates count, so [en, en]
     * differs from [en].
     */
    private static boolean sameLangs(String[] a, String[] b) {
        String[] x = new String[a.length], y = new String[b.length];
        for (int i = 0; i < a.length; i++) {
            x[i] = a[i].toLowerCase(Locale.ROOT);
        }
        for (int i = 0; i < b.length; i++) {
            y[i] = b[i].toLowerCase(Locale.ROOT);
        }
        Arrays.sort(x);
        Arrays.sort(y);
        return Arrays.equals(x, y);
    }

    private DictationAsr() {}

    private static SharedPreferences prefs() {
        return MessagesController.getGlobalMainSettings();
    }

    public static boolean isAutoDetect() {
        return prefs().getBoolean("asr_auto", true);
    }

    public static void setAutoDetect(boolean on) {
        prefs().edit().putBoolean("asr_auto", on).apply();
    }

    public static boolean isShowDetected() {
        // Only debug and beta builds honour the setting.
        return (BuildVars.DEBUG_VERSION || BuildVars.isBetaApp()) && prefs().getBoolean("asr_show_detected", false);
    }

    public static void setShowDetected(boolean on) {
        prefs().edit().putBoolean("asr_show_detected", on).apply();
    }

    public static boolean isSupported() {
        return isAllowed(UserConfig.selectedAccount) && DictationModels.hasModels();
    }

    public static boolean isAllowed(int account) {
        return UserConfig.isValidAccount(account) && MessagesController.getInstance(account).speechToTextAllowed();
    }

    /**
     * Needs a downloaded model or permission to fetch one automatically.
     */
    public static boolean isUsable() {
        return isSupported() && (anyDownloaded() || DictationModels.canAutoDownload());
    }

    // 16 kHz float samples have to fit in LOCAL_TRANSCRIPTION_MAX_BYTES
    public static boolean fitsLocalTranscription(double durationSeconds) {
        // At 4 bytes per float and 16000 samples per second, 64000 bytes per second: 4915 s fits
        // (314,560,000 bytes), 4916 s does not.
        return durationSeconds * 16000 * 4 < LOCAL_TRANSCRIPTION_MAX_BYTES;
    }

    public static boolean isLocalTranscriptionAvailable(int account) {
        return isAllowed(account) && DictationModels.hasModels();
    }

    /**
     * Non-premium accounts always transcribe locally; premium ones only after opting in.
     */
    public static boolean isLocalTranscription(int account) {
        return !UserConfig.getInstance(account).isPremium() || prefs().getBoolean("asr_local_premium", false);
    }

    public static void setLocalTranscription(int account, boolean on) {
        if (!UserConfig.getInstance(account).isPremium()) {
            return;
        }
        prefs().edit().putBoolean("asr_local_premium", on).apply();
    }

    /**
     * Without a stored list, the enabled set is the languages the user downloaded. With one, the
     * commas added on both sides keep "en" from matching inside "eng".
     */
    public static boolean isLanguageEnabled(String lang) {
        String set = prefs().getString("asr_langs", null);
        return set == null
                ? isLanguageUserDownloaded(lang)
                : ("," + set + ",").contains("," + lang + ",");
    }

    /**
     * A language only when auto-detect is off and exactly one is enabled; otherwise null.
     */
    public static String singleLanguage() {
        if (isAutoDetect()) {
            return null;
        }
        String one = null;
        for (String l : languages()) {
            if (isLanguageEnabled(l)) {
                if (one != null) {
                    return null;
                }
                one = l;
            }
        }
        return one;
    }

    public static void selectLanguage(String lang) {
        prefs().edit().putBoolean("asr_auto", false).putString("asr_langs", lang).apply();
    }

    /**
     * Rewrites the stored list in languages() order from the current states, with lang forced on
     * or off; this stores an explicit list even if none existed before. An empty result turns
     * auto-detect back on.
     */
    public static void setLanguageEnabled(String lang, boolean on) {
        StringBuilder b = new StringBuilder();
        for (String l : languages()) {
            if (l.equals(lang) ? on : isLanguageEnabled(l)) {
                if (b.length() > 0) {
                    b.append(',');
                }
                b.append(l);
            }
        }
        SharedPreferences.Editor e = prefs().edit().putString("asr_langs", b.toString());
        if (b.length() == 0) {
            e.putBoolean("asr_auto", true);
        }
        e.apply();
    }

    public static void addListener(Runnable r) {
        listeners.add(r);
    }

    public static void removeListener(Runnable r) {
        listeners.remove(r);
    }

    static void notifyChanged() {
        changed();
    }

    /**
     * Runs on the UI thread over a copy of listeners, so a listener may remove itself while being
     * called, as the download progress listener in transcribeFile does.
     */
    private static void changed() {
        AndroidUtilities.runOnUIThread(() -> {
            for (Runnable r : new ArrayList<>(listeners)) {
                r.run();
            }
        });
    }

    /**
     * Highest quality model for lang; on ties the earlier model in models() wins.
     */
    public static Model modelOf(String lang) {
        Model best = null;
        for (Model m : models()) {
            if (m.has(lang) && (best == null || quality(m, lang) > quality(best, lang))) {
                best = m;
            }
        }
        return best;
    }

    private static File dir() {
        return new File(ApplicationLoader.applicationContext.getFilesDir(), "tinyasr");
    }

    /**
     * Needs the shared VAD file as well as the model file.
     */
    public static boolean isDownloaded(Model m) {
        return m != null && new File(dir(), m.file()).exists() && new File(dir(), VAD_FILE).exists();
    }

    public static boolean isDownloading(Model m) {
        return m != null && m.downloading;
    }

    public static float progress(Model m) {
        return m == null ? 0 : m.progress;
    }

    public static boolean isLanguageDownloaded(String lang) {
        for (Model m : models()) {
            if (m.has(lang) && isDownloaded(m)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Also requires the per-language flag set by markLanguageDownloaded, so a language present
     * only through an automatic download doesn't count.
     */
    public static boolean isLanguageUserDownloaded(String lang) {
        return lang != null && isLanguageDownloaded(lang) && prefs().getBoolean("tinyasr_user_lang_" + lang, false);
    }

    public static void markLanguageDownloaded(String lang) {
        if (lang == null) {
            return;
        }
        prefs().edit().putBoolean("tinyasr_user_lang_" + lang, true).apply();
    }

    public static boolean isLanguageDownloading(String lang) {
        for (Model m : models()) {
            if (m.has(lang) && isDownloading(m)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts only downloads a user started for this language through download(Model, String).
     */
    public static boolean isLanguageUserDownloading(String lang) {
        if (lang == null) {
            return false;
        }
        for (Model m : models()) {
            if (m.has(lang) && isDownloading(m)) {
                synchronized (m.requestedLangs) {
                    if (m.requestedLangs.contains(lang)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static float languageProgress(String lang) {
        float p = 0;
        for (Model m : models()) {
            if (m.has(lang) && isDownloading(m)) {
                p = Math.max(p, m.progress);
            }
        }
        return p;
    }

    public static float userLanguageProgress(String lang) {
        if (lang == null) {
            return 0;
        }
        float p = 0;
        for (Model m : models()) {
            if (m.has(lang) && isDownloading(m)) {
                synchronized (m.requestedLangs) {
                    if (m.requestedLangs.contains(lang)) {
                        p = Math.max(p, m.progress);
                    }
                }
            }
        }
        return p;
    }

    public static boolean anyDownloaded() {
        for (Model m : models()) {
            if (isDownloaded(m)) {
                return true;
            }
        }
        return false;
    }

    public static boolean anyManualDownloaded() {
        for (Model m : models()) {
            if (isDownloaded(m) && isManual(m)) {
                return true;
            }
        }
        return false;
    }

    /**
     * For each missing file, {bytes read, expected total}, used for the combined download
     * progress.
     */
    private static final ConcurrentHashMap<String, long[]> missing = new ConcurrentHashMap<>();

    static void missingStart(String file, long expected) {
        // putIfAbsent keeps the first expected size if the same file starts twice.
        missing.putIfAbsent(file, new long[] {0, expected});
        changed();
    }

    static void missingProgress(String file, long read, long total) {
        long[] t = missing.get(file);
        if (t == null) {
            return;
        }
        // Written from the download thread; a positive reported total replaces the estimate.
        t[0] = read;
        if (total > 0) {
            t[1] = total;
        }
    }

    static void missingEnd(String file) {
        if (missing.remove(file) != null) {
            changed();
        }
    }

    /**
     * Sums all missing files into out[0] read and out[1] total, using read as a file's total once
     * it exceeds the estimate; e.g. {50, 100} and {30, 20} give 80 of 130. Returns whether any
     * download is pending.
     */
    public static boolean missingProgress(long[] out) {
        long read = 0, total = 0;
        for (long[] t : missing.values()) {
            read += t[0];
            total += Math.max(t[0], t[1]);
        }
        out[0] = read;
        out[1] = total;
        return !missing.isEmpty();
    }

    public static void download(Model m) {
        download(m, null);
    }

    /**
     * For a model already present it only marks lang as user-downloaded. Otherwise it flags the
     * model as chosen manually and records lang; if a download is already running it just notifies
     * listeners, else it starts one and makes sure the language identification model is fetched
     * too.
     */
    public static void download(Model m, String lang) {
        if (m == null) {
            return;
        }
        if (isDownloaded(m)) {
            if (lang != null) {
                markLanguageDownloaded(lang);
                changed();
            }
            return;
        }
        prefs().edit().putBoolean("tinyasr_manual_" + m.name, true).apply();
        if (lang != null) {
            synchronized (m.requestedLangs) {
                m.requestedLangs.add(lang);
            }
            if (m.downloading) {
                changed();
                return;
            }
        }
        download(m, false);
        DictationLid.ensureManual(ApplicationLoader.applicationContext);
    }

    public static boolean isManual(Model m) {
        return m != null && prefs().getBoolean("tinyasr_manual_" + m.name, false);
    }

    /**
     * True when the server list says the model file or the VAD file differs from its local copy.
     */
    public static boolean hasUpdate(Model m) {
        if (m == null || !isDownloaded(m)) {
            return false;
        }
        ArrayList<TLRPC.TL_transcriptionModel> list = DictationModels.cachedList();
        return DictationModels.hasUpdate(DictationModels.find(list, m.tags), new File(dir(), m.file()))
                || DictationModels.hasUpdate(DictationModels.find(list, "silero-vad"), new File(dir(), VAD_FILE));
    }

    /**
     * Re-downloads a present model in update mode; if the files change, the model is reloaded.
     */
    public static void update(Model m) {
        if (m == null || !isDownloaded(m)) {
            return;
        }
        download(m, true);
        DictationLid.ensureManual(ApplicationLoader.applicationContext);
    }

    public static Model updatableModel(String lang) {
        for (Model m : models()) {
            if (m.has(lang) && hasUpdate(m)) {
                return m;
            }
        }
        return null;
    }

    /**
     * Unloads every model, retiring handles still in use so running sessions keep them until
     * release. It clears download requests, deletes every file under dir() and the identification
     * model, removes stored etags, check times and manual and per-language flags, and rebuilds the
     * list from what remains.
     */
    public static void deleteAll() {
        for (Model m : models()) {
            synchronized (m) {
                if (m.handle != 0) {
                    if (m.users > 0) {
                        m.retired.add(m.handle);
                    } else {
                        nativeFree(m.handle);
                    }
                    m.handle = 0;
                }
                m.loadStarted = false;
            }
            synchronized (m.requestedLangs) {
                m.requestedLangs.clear();
            }
        }
        File[] files = dir().listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
        DictationLid.delete(ApplicationLoader.applicationContext);
        SharedPreferences.Editor e = prefs().edit();
        for (String key : prefs().getAll().keySet()) {
            if (key.startsWith("tinyasr_etag_") || key.startsWith("tinyasr_checked_") || key.startsWith("tinyasr_manual_") || key.startsWith("tinyasr_user_lang_")) {
                e.remove(key);
            }
        }
        e.apply();
        DictationModels.forgetAll();
        rebuildModels();
        FileLog.d("Dictation: tinyasr: models, VAD and tinylid deleted");
        changed();
    }

    private static boolean supported(String lang) {
        return modelOf(lang) != null;
    }

    /**
     * Picks the starting route. Candidate tags reduce to unique language subtags, e.g. [en-US,
     * ru-RU, en-GB] to [en, ru]. In manual mode the enabled languages decide, led by the first
     * enabled candidate; in auto mode the first candidate with a model leads. Failing both, an
     * empty model list is refreshed, else a downloaded manual model, then any downloaded one, then
     * the first model serves all its languages.
     */
    public static Route route(List<String> candidates) {
        ArrayList<String> cand = new ArrayList<>();
        if (candidates != null) {
            for (String c : candidates) {
                String l = Locale.forLanguageTag(c).getLanguage();
                if (TextUtils.isEmpty(l)) {
                    continue;
                }
                if (!cand.contains(l)) {
                    cand.add(l);
                }
            }
        }
        if (!isAutoDetect()) {
            ArrayList<String> enabled = new ArrayList<>();
            for (String l : languages()) {
                if (isLanguageEnabled(l)) {
                    enabled.add(l);
                }
            }
            if (!enabled.isEmpty()) {
                String first = enabled.get(0);
                for (String c : cand) {
                    if (enabled.contains(c)) {
                        first = c;
                        break;
                    }
                }
                return route(first, enabled, cand);
            }
        }
        for (String c : cand) {
            if (supported(c)) {
                return route(c, cand, cand);
            }
        }
        Model[] all = models();
        if (all.length == 0) {
            // Nothing to route to yet; asks for the server list so a later call can succeed.
            DictationModels.refresh();
            return null;
        }
        Model m = null;
        for (Model d : all) {
            if (isDownloaded(d) && isManual(d)) {
                m = d;
                break;
            }
        }
        for (Model d : all) {
            if (m == null && isDownloaded(d)) {
                m = d;
            }
        }
        if (m == null) {
            m = all[0];
        }
        return new Route(m, TextUtils.join(",", m.langs), cand);
    }

    /**
     * Callers pass a first language that some model has. Each model with it scores quality × 1000,
     * plus 1 if downloaded, plus 10 per other wanted language it has: quality 2, downloaded, also
     * having ru scores 2011, while a not downloaded quality 3 model scores 3000 and wins. The
     * route lists first, then the others the winner has.
     */
    private static Route route(String first, List<String> others, List<String> candidates) {
        Model m = modelOf(first);
        if (m != null) {
            int best = -1;
            for (Model c : models()) {
                if (c.has(first)) {
                    int score = quality(c, first) * 1000 + (isDownloaded(c) ? 1 : 0);
                    for (String o : others) {
                        if (!first.equals(o) && c.has(o)) {
                            score += 10;
                        }
                    }
                    if (score > best) {
                        best = score;
                        m = c;
                    }
                }
            }
        }
        StringBuilder b = new StringBuilder(first);
        for (String o : others) {
            if (!o.equals(first) && m.has(o)) {
                b.append(',').append(o);
            }
        }
        return new Route(m, b.toString(), candidates);
    }

    /**
     * Chooses the model for a language heard on base: base's own model when it has lang and
     * allowed() agrees; else a downloaded model with lang that was asked for (file mode, fetch, a
     * candidate, or enabled in manual mode) or chosen manually; else the best model for lang, only
     * when lang is a base candidate or fetch is set and allowed() agrees. File mode ignores
     * candidates.
     */
    private static Model modelFor(String lang, Route base, boolean file, boolean fetch) {
        List<String> cand = file ? null : base.candidates;
        if (base.model.has(lang) && allowed(lang, base.model, cand)) {
            return base.model;
        }
        boolean asked = file || fetch || cand != null && cand.contains(lang) || !isAutoDetect() && isLanguageEnabled(lang);
        for (Model c : models()) {
            if (c.has(lang) && isDownloaded(c) && (asked || isManual(c)) && allowed(lang, c, cand)) {
                return c;
            }
        }
        Model m = modelOf(lang);
        return m == null ? null : base.candidates != null && base.candidates.contains(lang) || (fetch && allowed(lang, m, cand)) ? m : null;
    }

    /**
     * With no candidates, for English, or for a candidate language, any model is allowed.
     * Otherwise, in auto mode or when lang isn't enabled, a model is refused if it also has some
     * non-English candidate language.
     */
    private static boolean allowed(String lang, Model m, List<String> candidates) {
        if (candidates == null || "en".equals(lang) || candidates.contains(lang)) {
            return true;
        }
        if (isAutoDetect() || !isLanguageEnabled(lang)) {
            for (String c : candidates) {
                if (!"en".equals(c) && m.has(c)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Route for lang alone; null when modelFor finds no model, and a model is never fetched for a
     * language that wasn't asked for.
     */
    public static Route routeFor(String lang, Route base) {
        Model m = modelFor(lang, base, false, false);
        return m == null ? null : new Route(m, lang, base.candidates);
    }

    public static Route routeForCaptions(String lang, Route base) {
        return routeFor(lang, base, false);
    }

    public static String allSupportedLidLanguages() {
        String[] all = languages();
        return all.length == 0 ? null : TextUtils.join(",", all);
    }

    /**
     * Candidate languages first, then the identifier's languages that some model can serve,
     * comma-separated without duplicates.
     */
    public static String lidLanguages(String[] lidLangs, Route base) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        if (base.candidates != null) {
            out.addAll(base.candidates);
        }
        if (lidLangs != null) {
            for (String l : lidLangs) {
                if (!out.contains(l) && modelFor(l, base, false, false) != null) {
                    out.add(l);
                }
            }
        }
        return TextUtils.join(",", out);
    }

    /**
     * Like the public routeFor but with fetch set, so the best model for lang may be picked even
     * if it isn't downloaded or asked for, as long as allowed() agrees.
     */
    private static Route routeFor(String lang, Route base, boolean file) {
        Model m = modelFor(lang, base, file, true);
        return m == null ? null : new Route(m, lang, base.candidates);
    }

    public static Route routeAmong(String[] lidLangs, float[] probs, Route base) {
        return routeAmong(lidLangs, probs, base, false);
    }

    /**
     * Sums identification probabilities of at least 0.1 per model, picks the model with the most
     * mass (the earliest on ties) and lists its languages by falling probability, adding base's
     * primary language last if the model has it. E.g. en 0.5 and ru 0.3 on model A with de 0.15 on
     * model B give A with "en,ru".
     */
    private static Route routeAmong(String[] lidLangs, float[] probs, Route base, boolean file) {
        if (lidLangs == null || probs == null || lidLangs.length != probs.length) {
            return null;
        }
        Model[] all = models();
        if (all.length == 0) {
            return null;
        }
        Model[] models = new Model[probs.length];
        float[] mass = new float[all.length];
        for (int i = 0; i < probs.length; i++) {
            // Languages below 0.1 or without a model are skipped, and models[i] stays null for
            // them.
            if (probs[i] < 0.1f || (models[i] = modelFor(lidLangs[i], base, file, false)) == null) {
                continue;
            }
            for (int k = 0; k < all.length; k++) {
                if (all[k] == models[i]) {
                    mass[k] += probs[i];
                }
            }
        }
        int best = 0;
        for (int k = 1; k < all.length; k++) {
            if (mass[k] > mass[best]) {
                best = k;
            }
        }
        // No language reached any model.
        if (mass[best] == 0) {
            return null;
        }
        Model m = all[best];
        StringBuilder b = new StringBuilder();
        Integer[] order = new Integer[probs.length];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        Arrays.sort(order, (x, y) -> Float.compare(probs[y], probs[x]));
        for (int i : order) {
            if (probs[i] < 0.1f || models[i] != m) {
                continue;
            }
            if (b.length() > 0) {
                b.append(',');
            }
            b.append(lidLangs[i]);
        }
        String current = base.first();
        if (m.has(current) && !("," + b + ",").contains("," + current + ",")) {
            b.append(',').append(current);
        }
        return new Route(m, b.toString(), base.candidates);
    }

    public static boolean isLoaded(Model m) {
        return m != null && m.handle != 0;
    }

    /**
     * Starts loading a present model, and downloads when it is missing (if auto-download is
     * allowed) or when its last check is older than UPDATE_CHECK_PERIOD; a due check on a present
     * model runs even without auto-download permission.
     */
    public static void ensure(Route route) {
        if (route == null) {
            return;
        }
        Model m = route.model;
        boolean due = System.currentTimeMillis() - prefs().getLong("tinyasr_checked_" + m.name, 0) > UPDATE_CHECK_PERIOD;
        boolean have = isDownloaded(m);
        if (have) {
            preload(m);
        }
        if (!have && !DictationModels.canAutoDownload()) {
            return;
        }
        if (!have || due) {
            download(m, false);
        }
    }

    public static void whenReady(Model m, Ready ready) {
        whenReady(m, false, ready);
    }

    /**
     * Calls back at once with true when loaded, or with false when the model is absent and may not
     * be fetched (force overrides that). Otherwise ready is queued and a load or download starts;
     * notifyReady later drains the queue.
     */
    public static void whenReady(Model m, boolean force, Ready ready) {
        if (m.handle != 0) {
            ready.done(true);
            return;
        }
        if (!isDownloaded(m) && !force && !DictationModels.canAutoDownload()) {
            ready.done(false);
            return;
        }
        m.waiting.add(ready);
        if (isDownloaded(m)) {
            preload(m);
        } else {
            download(m, false);
        }
    }

    /**
     * On the UI thread, delivers ok to all waiters unless it contradicts the current handle: a
     * failed reload while an older handle is loaded, or a success overtaken by deleteAll, leaves
     * the waiters queued.
     */
    private static void notifyReady(Model m, boolean ok) {
        AndroidUtilities.runOnUIThread(() -> {
            if (ok != (m.handle != 0)) {
                return;
            }
            ArrayList<Ready> list = new ArrayList<>(m.waiting);
            m.waiting.clear();
            for (Ready r : list) {
                r.done(ok);
            }
        });
    }

    /**
     * Queues one load on the single executor unless one has already started.
     */
    private static void preload(Model m) {
        if (m.loadStarted) {
            return;
        }
        m.loadStarted = true;
        executor.execute(() -> load(m));
    }

    /**
     * Opens the model and VAD files natively. A rejected model file is deleted and forgotten and
     * its check time cleared, so the next ensure downloads it again. On success the file's own
     * tags are stored and the new handle swapped in under the lock; an old handle still in use is
     * retired instead of freed.
     */
    private static void load(Model m) {
        long t0 = android.os.SystemClock.elapsedRealtime();
        File asr = new File(dir(), m.file()), vad = new File(dir(), VAD_FILE);
        try {
            long h = nativeLoad(asr.getAbsolutePath(), vad.getAbsolutePath());
            if (h == 0) {
                FileLog.e("Dictation: tinyasr: " + m.name + " rejected (" + asr.length() + " + " + vad.length() + " bytes)");
                asr.delete();
                DictationModels.forget(asr);
                prefs().edit().remove("tinyasr_checked_" + m.name).apply();
                m.loadStarted = false;
                // Waiters fail only when no earlier handle remains to serve them.
                if (m.handle == 0) {
                    notifyReady(m, false);
                }
                changed();
                return;
            }
            String[] fileTags = nativeLangs(h);
            if (fileTags != null && fileTags.length > 0) {
                m.fileTags = fileTags;
            }
            synchronized (m) {
                long old = m.handle;
                m.handle = h;
                if (old != 0) {
                    if (m.users > 0) {
                        m.retired.add(old);
                    } else {
                        nativeFree(old);
                    }
                }
            }
            FileLog.d("Dictation: tinyasr: " + m.name + " loaded in " + (android.os.SystemClock.elapsedRealtime() - t0) + " ms");
            notifyReady(m, true);
        } catch (Throwable e) {
            FileLog.e("Dictation: tinyasr: load failed", e);
            m.loadStarted = false;
            notifyReady(m, false);
        }
    }

    /**
     * Registers missing files for progress, then on the download thread fetches the VAD file on
     * its own thread in parallel with the model file. Negative results mean failure, positive ones
     * new content. Afterwards the check time is stored only if both succeeded, requested languages
     * are marked when both files exist, and a load is queued when content changed or nothing is
     * loaded; a model still missing fails its waiters.
     */
    private static void download(Model m, boolean update) {
        if (m.downloading) {
            return;
        }
        m.downloading = true;
        m.progress = 0;
        if (!new File(dir(), VAD_FILE).exists()) {
            missingStart(VAD_FILE, DictationModels.size("silero-vad") > 0 ? DictationModels.size("silero-vad") : VAD_BYTES);
        }
        if (!new File(dir(), m.file()).exists()) {
            missingStart(m.file(), m.bytes);
        }
        changed();
        downloader.execute(() -> {
            dir().mkdirs();
            ArrayList<TLRPC.TL_transcriptionModel> list = DictationModels.list();
            Future<Integer> vadFuture = vadDownloader.submit(() -> downloadFile(VAD_FILE, DictationModels.find(list, "silero-vad"), null, update));
            int modelResult = downloadFile(m.file(), DictationModels.find(list, m.tags), m, update);
            int vadResult;
            try {
                // A failed or interrupted VAD task counts as a failure.
                vadResult = vadFuture.get();
            } catch (Exception e) {
                vadResult = -1;
            }

            boolean ok = true, changed = false;
            for (int result : new int[] {vadResult, modelResult}) {
                if (result < 0) {
                    ok = false;
                }
                if (result > 0) {
                    changed = true;
                }
            }

            m.downloading = false;
            if (ok) {
                prefs().edit().putLong("tinyasr_checked_" + m.name, System.currentTimeMillis()).apply();
            }
            boolean nowDownloaded = isDownloaded(m);
            synchronized (m.requestedLangs) {
                if (nowDownloaded) {
                    for (String l : m.requestedLangs) {
                        markLanguageDownloaded(l);
                    }
                }
                m.requestedLangs.clear();
            }
            if (nowDownloaded && (changed || m.handle == 0)) {
                // Set directly rather than through preload, so new files are loaded again even
                // when an earlier load already ran.
                m.loadStarted = true;
                executor.execute(() -> load(m));
            } else if (!nowDownloaded) {
                notifyReady(m, false);
            }
            changed();
        });
    }

    /**
     * Returns DictationModels.download's result and always clears the file's missing entry
     * afterwards. Progress updates the missing map and, for the model file, m.progress; listener
     * notifications are limited to one per 100 ms.
     */
    private static int downloadFile(String file, TLRPC.TL_transcriptionModel e, Model m, boolean update) {
        File f = new File(dir(), file);
        if (e == null) {
            if (!f.exists()) {
                FileLog.d("Dictation: tinyasr: " + file + " isn't on the server");
            }
        }
        long[] lastNotify = {0};
        try {
            return DictationModels.download(e, f, update, (read, total) -> {
                missingProgress(file, read, total);
                if (total <= 0) {
                    return;
                }
                if (m != null) {
                    m.progress = Math.min(1, (float) read / total);
                }
                long now = android.os.SystemClock.elapsedRealtime();
                if (now - lastNotify[0] > 100) {
                    lastNotify[0] = now;
                    changed();
                }
            });
        } finally {
            missingEnd(file);
        }
    }

    /**
     * Counts a user only when a handle exists; a 0 result means there is nothing to release.
     */
    private static long acquire(Model m) {
        synchronized (m) {
            if (m.handle != 0) {
                m.users++;
            }
            return m.handle;
        }
    }

    /**
     * Once the last user leaves, frees the handles retired while in use.
     */
    private static void release(Model m) {
        synchronized (m) {
            if (--m.users <= 0) {
                for (long h : m.retired) {
                    nativeFree(h);
                }
                m.retired.clear();
            }
        }
    }

    /**
     * E.g. ("hello", "wor", false) gives "hello wor" and join true gives "hellowor"; an empty side
     * returns the other unchanged.
     */
    public static String concat(String text, String more, boolean join) {
        return text.isEmpty() ? more
            : more.isEmpty() ? text : (join ? text : text + " ") + more;
    }

    /**
     * Whether the first word of the partial, taken from the open words or else from the tail,
     * attaches without a space.
     */
    private static boolean firstJoins(JSONArray a, JSONArray b) {
        JSONArray source = a != null && a.length() > 0 ? a : b;
        JSONObject first = source != null ? source.optJSONObject(0) : null;
        return first != null && first.optBoolean("join");
    }

    private static native long nativeLoad(String asr, String vad);

    private static native int nativeVersion();

    private static native long nativeSessionNew(long handle, String langs, String lang, int beam, boolean lowPower);

    private static native String nativeSessionPush(long session, byte[] pcm, int offset, int length);

    private static native String nativeSessionFinish(long session);

    private static native void nativeSessionFree(long session);

    private static native long nativeFileNew(long handle, float[] pcm, String langs, int beam);

    private static native String nativeFileNext(long file);

    private static native String nativeFileLang(long file);

    private static native void nativeFileFree(long file);

    private static native void nativePinFast();

    private static native float[] nativeDecode(String path, int[] err);

    private static native void nativeFree(long handle);

    private static native String[] nativeLangs(long handle);

    private static void appendWords(StringBuilder out, JSONArray words, ArrayList<Integer> timings) {
        appendWords(out, words, timings, 0);
    }

    /**
     * Appends each word with non-empty text, adding a space first unless the output is empty or
     * the word has join set. With timings it adds four ints per word: start and end character
     * offset, then start and end ms plus timeOffsetMs. E.g. after "hello", {text "world", start
     * 1.2, end 1.5} appends " world" and records 6, 11, 1200, 1500 with offset 0.
     */
    private static void appendWords(StringBuilder out, JSONArray words, ArrayList<Integer> timings, int timeOffsetMs) {
        if (words == null) {
            return;
        }
        for (int i = 0; i < words.length(); i++) {
            JSONObject word = words.optJSONObject(i);
            String text = word != null ? word.optString("text") : "";
            if (text.isEmpty()) {
                continue;
            }
            if (out.length() > 0 && !word.optBoolean("join")) {
                out.append(' ');
            }
            if (timings != null) {
                timings.add(out.length());
                timings.add(out.length() + text.length());
                timings.add(Math.round((float) word.optDouble("start") * 1000) + timeOffsetMs);
                timings.add(Math.round((float) word.optDouble("end") * 1000) + timeOffsetMs);
            }
            out.append(text);
        }
    }

    /**
     * True when the model is neither loaded nor on disk and may not be fetched automatically.
     */
    public static boolean needsManualDownload(Model m) {
        return m != null && m.handle == 0 && !isDownloaded(m) && !DictationModels.canAutoDownload();
    }

    /**
     * Ogg files go to the native decoder, which fills err with three diagnostic values on failure;
     * other formats go through StoryCaptions.decodeAudio. Any throwable gives null.
     */
    private static float[] decodeSafely(String path) {
        try {
            File f = new File(path);
            if (isOgg(path)) {
                int[] err = new int[3];
                float[] pcm = nativeDecode(path, err);
                if (pcm == null) {
                    FileLog.d("Dictation: tinyasr: nativeDecode failed err=" + err[0] + " errno=" + err[1] + " read=" + err[2] + " len=" + f.length());
                }
                return pcm;
            }
            float[] pcm = StoryCaptions.decodeAudio(f);
            if (pcm == null) {
                FileLog.d("Dictation: tinyasr: decodeAudio returned null (not ogg, exists=" + f.exists() + " canRead=" + f.canRead() + " len=" + f.length() + ")");
            }
            return pcm;
        } catch (Throwable e) {
            FileLog.e("Dictation: tinyasr: decode failed", e);
            return null;
        }
    }

    /**
     * Looks for the "OggS" capture pattern in the first four bytes; a read error counts as not
     * Ogg.
     */
    private static boolean isOgg(String path) {
        try (FileInputStream in = new FileInputStream(path)) {
            byte[] magic = new byte[4];
            int n = in.read(magic);
            if (n == 4 && magic[0] == 'O' && magic[1] == 'g' && magic[2] == 'g' && magic[3] == 'S') {
                return true;
            }
            FileLog.d("Dictation: tinyasr: isOgg=false read=" + n + " magic=" + String.format(Locale.US, "%02x%02x%02x%02x", magic[0] & 0xff, magic[1] & 0xff, magic[2] & 0xff, magic[3] & 0xff));
            return false;
        } catch (IOException e) {
            FileLog.d("Dictation: tinyasr: isOgg io error: " + e);
            return false;
        }
    }

    /**
     * Decodes the file and detects its language on a background thread, then on the UI thread
     * reports an unknown language or waits for the model, reporting download progress when it is
     * fetched automatically, and finally transcribes on another thread. The returned Runnable sets
     * the cancel flag checked before each result callback.
     */
    public static Runnable transcribeFile(String path, Route route, FileListener listener) {
        boolean[] cancelled = {false};
        DictationLid.ensureForFile(ApplicationLoader.applicationContext);
        new Thread(() -> {
            float[] pcm = decodeSafely(path);
            if (pcm == null) {
                FileLog.d("Dictation: tinyasr: can't decode " + path);
                AndroidUtilities.runOnUIThread(() -> {
                    if (!cancelled[0]) {
                        listener.onText(null, null, true);
                    }
                });
                return;
            }
            // Detection is skipped once cancelled, as the route is not used then.
            Route r = cancelled[0] ? route : detectRoute(pcm, route);
            AndroidUtilities.runOnUIThread(() -> {
                if (cancelled[0]) {
                    return;
                }
                if (r == null) {
                    listener.onUnknownLanguage();
                    return;
                }

                Runnable[] progress = {null};
                // Progress is reported only when the model will be fetched automatically; a model
                // that needs a manual download is reported through onModelMissing instead.
                if (!isLoaded(r.model) && !isDownloaded(r.model) && !needsManualDownload(r.model)) {
                    String language = DictationController.languageName(r.first());
                    long[] bytes = new long[2];
                    progress[0] =
                        () -> {
                            // Already unregistered; a change notification queued earlier can still
                            // call in.
                            if (progress[0] == null) {
                                return;
                            }
                            if (!cancelled[0] && isDownloading(r.model)) {
                                missingProgress(bytes);
                                listener.onDownload(language, true, bytes[0], bytes[1]);
                                return;
                            }
                            if (cancelled[0] || isDownloaded(r.model)) {
                                removeListener(progress[0]);
                                progress[0] = null;
                                listener.onDownload(language, false, 0, 0);
                            }
                        };
                    addListener(progress[0]);
                }
                whenReady(r.model, ok -> {
                    if (progress[0] != null) {
                        removeListener(progress[0]);
                        progress[0] = null;
                        listener.onDownload(null, false, 0, 0);
                    }
                    if (cancelled[0]) {
                        return;
                    }
                    if (!ok) {
                        if (needsManualDownload(r.model)) {
                            listener.onModelMissing(r.first());
                        } else {
                            listener.onText(null, null, true);
                        }
                        return;
                    }
                    new Thread(() -> {
                        try {
                            transcribe(pcm, r, listener, cancelled);
                        } catch (Throwable e) {
                            FileLog.e("Dictation: tinyasr: transcription failed", e);
                            AndroidUtilities.runOnUIThread(() -> {
                                if (!cancelled[0]) {
                                    listener.onText(null, null, true);
                                }
                            });
                        }
                    }, "DictationAsrFile").start();
                });
            });
        }, "DictationAsrFile").start();
        return () -> cancelled[0] = true;
    }

    /**
     * Detects the language of decoded audio against the default route; null when detection gave
     * nothing better than that default, including when no speech was found.
     */
    public static Route detectRoute(float[] pcm) {
        DictationLid.ensureForFile(ApplicationLoader.applicationContext);
        Route base = route(null);
        if (base == null || pcm == null || pcm.length == 0) {
            return null;
        }
        Route r = detectRoute(pcm, base);
        return r != base ? r : null;
    }

    /**
     * Transcribes already decoded samples on route's model, with force set so a missing model is
     * downloaded even without auto-download permission.
     */
    public static Runnable transcribe(float[] pcm, Route route, FileListener listener) {
        boolean[] cancelled = {false};
        whenReady(route.model, true, ok -> {
            if (cancelled[0]) {
                return;
            }
            if (!ok) {
                listener.onText(null, null, true);
                return;
            }
            new Thread(() -> {
                try {
                    transcribe(pcm, route, listener, cancelled);
                } catch (Throwable e) {
                    FileLog.e("Dictation: tinyasr: transcription failed", e);
                    AndroidUtilities.runOnUIThread(() -> {
                        if (!cancelled[0]) {
                            listener.onText(null, null, true);
                        }
                    });
                }
            }, "DictationAsrFile").start();
        });
        return () -> cancelled[0] = true;
    }

    /**
     * Converts up to 90 s (1,440,000 samples) to 16-bit little-endian bytes for the identifier,
     * waits up to 30 s for it to load and takes a verdict at 0.6. A sure verdict routes to that
     * language; an unsure one other than a confident "other" routes by probability mass; no
     * verdict or "nospeech" without a route falls back; a confident "other" gives null.
     */
    private static Route detectRoute(float[] pcm, Route fallback) {
        int n = Math.min(pcm.length, 16000 * LID_FILE_SECONDS);
        byte[] pcm16 = new byte[n * 2];
        for (int i = 0; i < n; i++) {
            // E.g. 0.5 becomes 16384; values beyond ±1 are clamped to the 16-bit range.
            int v = Math.max(-32768, Math.min(32767, Math.round(pcm[i] * 32768)));
            pcm16[i * 2] = (byte) v;
            pcm16[i * 2 + 1] = (byte) (v >> 8);
        }
        int[] speechMs = {0};
        long t0 = android.os.SystemClock.elapsedRealtime();
        DictationLid.awaitLoad(LID_WAIT_MS);
        float[] probs = DictationLid.predictNow(pcm16, 500, speechMs);
        DictationLid.Verdict v = DictationLid.verdict(probs, 0.6f);
        Route r = null;
        if (v != null && v.sure) {
            r = routeFor(v.lang, fallback, true);
        } else if (v == null || ("other".equals(v.lang) && v.p >= 0.6f)) {
        } else {
            r = routeAmong(DictationLid.languages(), probs, fallback, true);
        }
        if (r == null && (v == null || "nospeech".equals(v.lang))) {
            r = fallback;
        }
        FileLog.d("Dictation: tinylid: file, " + speechMs[0] + " ms speech in " + (android.os.SystemClock.elapsedRealtime() - t0) + " ms: " + v + " → " + (r != null ? r : "unknown language"));
        return r;
    }

    /**
     * Posts cumulative text and timings after each decoded piece, then a final call with done set.
     * The native file handle is freed and the model released even when decoding throws; the caller
     * then reports the failure.
     */
    private static void transcribe(float[] pcm, Route route, FileListener listener, boolean[] cancelled) {
        pinToFastCores();
        Model model = route.model;
        long modelHandle = acquire(model);
        long t0 = android.os.SystemClock.elapsedRealtime();
        long fileHandle = modelHandle == 0 ? 0 : nativeFileNew(modelHandle, pcm, model.codes(route.langs), beam());
        // Also reached with a 0 model handle, when there is nothing to release.
        if (fileHandle == 0) {
            if (modelHandle != 0) {
                release(model);
            }
            FileLog.d("Dictation: tinyasr: can't transcribe");
            AndroidUtilities.runOnUIThread(() -> {
                if (!cancelled[0]) {
                    listener.onText(null, null, true);
                }
            });
            return;
        }
        StringBuilder text = new StringBuilder();
        ArrayList<Integer> timings = new ArrayList<>();
        try {
            String piece;
            while (!cancelled[0] && (piece = nativeFileNext(fileHandle)) != null) {
                try {
                    appendWords(text, new JSONArray(piece), timings);
                } catch (Exception e) {
                    FileLog.e("Dictation: tinyasr: unreadable words (" + (piece != null ? piece.length() : 0) + " chars): " + e.getClass().getSimpleName());
                }
                post(listener, cancelled, text.toString(), timings, false);
            }
            FileLog.d("Dictation: tinyasr: file " + route + " in " + nativeFileLang(fileHandle) + ", " + text.length() + " chars in " + (android.os.SystemClock.elapsedRealtime() - t0) + " ms");
        } finally {
            nativeFileFree(fileHandle);
            release(model);
        }
        post(listener, cancelled, text.toString(), timings, true);
    }

    /**
     * Copies timings into an array on the worker thread, since the list keeps growing there before
     * the UI callback runs.
     */
    private static void post(FileListener listener, boolean[] cancelled, String text, ArrayList<Integer> timings, boolean done) {
        int[] words = new int[timings.size()];
        for (int i = 0; i < words.length; i++) {
            words[i] = timings.get(i);
        }
        AndroidUtilities.runOnUIThread(() -> {
            if (!cancelled[0]) {
                listener.onText(text, words, done);
            }
        });
    }

    public static boolean isHighPerformance() {
        return SharedConfig.getDevicePerformanceClass() == SharedConfig.PERFORMANCE_CLASS_HIGH;
    }

    /**
     * Beam width for native decoding: 4 on high-performance devices, else 2.
     */
    static int beam() {
        return isHighPerformance() ? 4 : 2;
    }

    /**
     * 0 means not fetched yet; 1 is used when the native call throws.
     */
    private static int version;

    public static int version() {
        if (version == 0) {
            try {
                version = nativeVersion();
            } catch (Throwable e) {
                version = 1;
            }
        }
        return version;
    }

    /**
     * Failures from the native call are ignored.
     */
    static void pinToFastCores() {
        try {
            nativePinFast();
        } catch (Throwable ignore) {
        }
    }
}
