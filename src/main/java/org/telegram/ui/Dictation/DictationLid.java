package org.telegram.ui.Dictation;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLRPC;

/**
 * Spoken language identification for dictation, backed by a native model that is downloaded
 * on demand. Non-speech and unlisted languages come out as "nospeech" and "other".
 *
 * Loading and prediction run on a single background thread, one request at a time.
 */
public final class DictationLid {

    private static final String FILE_NAME = "tinylid.bin";
    private static final long MODEL_BYTES = 4_400_000L;
    /**
     * 3,600,000 ms, one hour.
     */
    private static final long UPDATE_CHECK_PERIOD = 60 * 60 * 1000;
    /**
     * 480,000 samples of 2 bytes each, which is 30 s at 16 kHz. Speech beyond that is ignored.
     */
    private static final int MAX_SPEECH_BYTES = 480_000 * 2;

    public static final float SWITCH_CONFIRMED = 0.80f;

    /**
     * One thread runs loading, prediction and freeing, so they never overlap.
     */
    private final static ExecutorService executor = Executors.newSingleThreadExecutor(r -> new Thread(r, "DictationLid"));
    /**
     * A separate thread, so a download does not hold up predictions.
     */
    private final static ExecutorService downloader = Executors.newSingleThreadExecutor();

    private static volatile long model;            // native model; 0 while not loaded.
    private static volatile String[] languages;
    private static volatile boolean loading;
    private static volatile boolean downloading;
    private static volatile boolean updating; // is the model being replaced by a newer one.
    private static final Object loadLock = new Object();
    private static boolean loadStarted;

    private static native long nativeLoad(byte[] bytes);
    private static native void nativeFree(long model);
    private static native String[] nativeLanguages(long model);
    private static native boolean nativePredict(long model, byte[] pcm16, int offset, int bytes, boolean scored, float[] probsOut);
    private static native boolean nativeRestrict(long model, float[] probs, String allowedCsv);

    private DictationLid() {
    }

    private static File file(Context context) {
        return new File(context.getFilesDir(), FILE_NAME);
    }

    /**
     * Makes sure the model is available when the ASR auto-detects the language.
     */
    public static void ensureForAsr(Context context) {
        if (DictationAsr.isAutoDetect()) {
            ensure(context);
        }
    }

    /**
     * Makes sure the model is available for transcribing a file.
     */
    public static void ensureForFile(Context context) {
        ensure(context);
    }

    /**
     * Fetches and loads the model on an explicit request, regardless of auto-download settings.
     */
    public static void ensureManual(Context context) {
        if (context == null) {
            return;
        }
        ensure(context, true, true);
    }

    /**
     * At startup, fetches the model if any ASR model was downloaded by hand, without loading it.
     */
    public static void ensureOnStartup(Context context) {
        if (context == null || !DictationAsr.anyManualDownloaded()) {
            return;
        }
        ensure(context, true, false);
    }

    private static void ensure(Context context) {
        ensure(context, DictationAsr.anyManualDownloaded(), true);
    }

    private static void ensure(Context context, boolean allowOnMetered, boolean load) {
        // From here on only the application context is used, including by the background download.
        context = context.getApplicationContext();
        File file = file(context);
        SharedPreferences preferences = MessagesController.getGlobalMainSettings();
        // With no check stored, 0 is read, so a check is always due.
        boolean checkDue = System.currentTimeMillis() - preferences.getLong("tinylid_checked", 0) > UPDATE_CHECK_PERIOD;
        if (load && file.exists()) {
            preload(context);
        }
        // No model on disk and automatic downloads are not allowed.
        if (!file.exists() && !allowOnMetered && !DictationModels.canAutoDownload()) {
            return;
        }
        TLRPC.TL_transcriptionModel newer = DictationModels.find(DictationModels.cachedList(), "tinylid");
        boolean update = DictationModels.hasUpdate(newer, file);
        if (!file.exists() || checkDue || update) {
            // A missing file or a due check downloads non-silently.
            download(context, update && ApplicationLoader.isNetworkOnline());
        }
    }

    /**
     * Loads the model in the background, once, if it is on disk.
     */
    public static void preload(Context context) {
        // Once set, this stays set even if the load fails. Only delete() or a completed download
        // sets it again.
        if (loadStarted) {
            return;
        }
        File file = file(context.getApplicationContext());
        if (!file.exists()) {
            return;
        }
        loadStarted = true;
        loading = true;
        executor.execute(() -> load(file));
    }

    private static void load(File file) {
        long start = SystemClock.elapsedRealtime();
        try {
            long handle;
            try (InputStream in = new FileInputStream(file)) {
                byte[] data = new byte[(int) file.length()];
                // read() may return fewer bytes than asked, so it loops until the buffer is full
                // or the stream ends.
                for (int offset = 0, len; offset < data.length && (len = in.read(data, offset, data.length - offset)) > 0; offset += len) {
                }
                handle = nativeLoad(data);
            }
            if (handle == 0) {
                FileLog.e("Dictation: tinylid: model rejected (" + file.length() + " bytes)");
                return;
            }
            // The new class list is set before the new handle is published, and the old handle is
            // freed only afterwards. Predictions run on this same single thread, so none can be
            // using the old handle when it is freed.
            long old = model;
            languages = nativeLanguages(handle);
            model = handle;
            if (old != 0) {
                nativeFree(old);
            }
            FileLog.d("Dictation: tinylid: loaded " + languages.length + " classes in " + (SystemClock.elapsedRealtime() - start) + " ms");
        } catch (Throwable e) {
            FileLog.e("Dictation: tinylid: load failed", e);
        } finally {
            // This always runs, even on rejection or failure, so awaitLoad does not sit out its
            // whole timeout.
            loading = false;
            loaded();
        }
    }

    private static void loaded() {
        synchronized (loadLock) {
            loadLock.notifyAll();
        }
    }

    /**
     * Waits up to the timeout for a pending load or download to finish; returns whether a model
     * is ready.
     */
    public static boolean awaitLoad(long timeout) {
        long until = SystemClock.elapsedRealtime() + timeout;
        synchronized (loadLock) {
            // This parses as (model == 0 || updating) ? (downloading || loading) : false, so it
            // waits only while there is no model or an update is pending, and only while a
            // download or load is still running. With a model loaded and no update, it returns at
            // once.
            while (model == 0 || updating ? downloading || loading : false) {
                long rest = until - SystemClock.elapsedRealtime();
                if (rest <= 0) {
                    break;
                }
                try {
                    loadLock.wait(rest);
                } catch (InterruptedException ignored) {
                    break;
                }
            }
        }
        return model != 0;
    }

    private static void download(Context context, boolean silent) {
        // Later calls return while a download is pending.
        if (downloading) {
            return;
        }
        downloading = true;
        // Only an update of an existing file while online is silent. Waiters keep waiting for it
        // even though a model is loaded.
        updating = silent;
        File file = file(context);
        if (!file.exists()) {
            // The expected size is at least MODEL_BYTES, even if the server reports less.
            DictationAsr.missingStart(FILE_NAME, Math.max(DictationModels.size("tinylid"), MODEL_BYTES));
        }
        downloader.execute(() -> {
            SharedPreferences preferences = MessagesController.getGlobalMainSettings();
            boolean swapAtOnce = false;
            long[] lastNotified = new long[1];
            try {
                TLRPC.TL_transcriptionModel item = DictationModels.find(DictationModels.fresh(), "tinylid");
                if (item == null && !file.exists()) {
                    FileLog.d("Dictation: tinylid: not on the server");
                }
                if (DictationModels.hasUpdate(item, file)) {
                    FileLog.d("Dictation: tinylid: a newer model on the server, updating");
                }
                int result = DictationModels.download(item, file, true, (downloaded, total) -> {
                    DictationAsr.missingProgress(FILE_NAME, downloaded, total);
                    // Throttle change notifications to one per 100 ms.
                    long now = SystemClock.elapsedRealtime();
                    // Progress is always reported, but change notifications go out at most once
                    // per 100 ms.
                    if (now - lastNotified[0] > 100) {
                        lastNotified[0] = now;
                        DictationAsr.notifyChanged();
                    }
                });
                // Any non-negative result counts as a finished check and restarts the hourly
                // period.
                if (result >= 0) {
                    preferences.edit().putLong("tinylid_checked", System.currentTimeMillis()).apply();
                }
                // Only a positive result reloads the model from the file.
                if (result > 0) {
                    // Marks the load as started so preload() does not queue a second one.
                    loadStarted = true;
                    loading = true;
                    // The finally block must not clear updating yet. Waiters keep waiting until
                    // the new model is loaded, and the extra loaded() wakes them after updating is
                    // cleared, since load() signals while it is still set.
                    swapAtOnce = true;
                    executor.execute(() -> {
                        load(file);
                        updating = false;
                        loaded();
                    });
                }
            } catch (Throwable e) {
                FileLog.e("Dictation: tinylid: download failed", e);
            } finally {
                if (!swapAtOnce) {
                    updating = false;
                }
                downloading = false;
                loaded();
                DictationAsr.missingEnd(FILE_NAME);
            }
        });
    }

    static void delete(Context context) {
        File file = file(context.getApplicationContext());
        file.delete();
        DictationModels.forget(file);
        MessagesController.getGlobalMainSettings().edit().remove("tinylid_etag").remove("tinylid_checked").remove("tinylid_lang").apply();
        loadStarted = false;
        // Freed on the prediction thread, so predictions already queued finish with the old handle
        // first and later ones see 0.
        executor.execute(() -> {
            long old = model;
            model = 0;
            if (old != 0) {
                nativeFree(old);
            }
        });
    }

    public static boolean isReady() {
        return model != 0;
    }

    public static String[] languages() {
        return languages;
    }

    /**
     * Receives the language probabilities (null if there was too little speech or the prediction
     * failed), the time taken and the amount of speech, on the UI thread.
     */
    public interface Result {
        void done(float[] probabilities, long ms, int speechMs);
    }

    /**
     * Predicts the language of the speech in the audio asynchronously.
     */
    public static void predict(byte[] audio, int minSpeechMs, Result callback) {
        predict(audio, minSpeechMs, null, callback);
    }

    /**
     * Predicts the language of the speech in the audio asynchronously, restricted to the given
     * languages if any are given.
     */
    public static void predict(byte[] audio, int minSpeechMs, String restrictTo, Result callback) {
        // With no model, the callback is never called.
        if (model == 0) {
            return;
        }
        executor.execute(() -> {
            long handle = model;
            // The model may have been freed by delete() after this task was queued.
            if (handle == 0) {
                return;
            }
            long start = SystemClock.elapsedRealtime();
            byte[] speech = speechOnly(audio);
            int bytes = Math.min(speech.length, MAX_SPEECH_BYTES);
            // 16 kHz 16-bit mono is 32 bytes per ms. At the cap, 960,000 bytes give 30,000 ms.
            int speechMs = bytes / 32;
            if (speechMs < minSpeechMs) {
                AndroidUtilities.runOnUIThread(() -> callback.done(null, 0, speechMs));
                return;
            }
            float[] probabilities = new float[languages.length];
            boolean ok = nativePredict(handle, speech, 0, bytes, false, probabilities);
            // The restriction applies only after a successful prediction. Its result is not
            // checked.
            if (ok && restrictTo != null && !restrictTo.isEmpty()) {
                nativeRestrict(handle, probabilities, restrictTo);
            }
            long ms = SystemClock.elapsedRealtime() - start;
            AndroidUtilities.runOnUIThread(() -> callback.done(ok ? probabilities : null, ms, speechMs));
        });
    }

    /**
     * Predicts the language of the speech in the audio, blocking until the background thread
     * has done it.
     */
    public static float[] predictNow(byte[] audio, int minSpeechMs, int[] speechMsOut) {
        if (model == 0) {
            return null;
        }
        Future<float[]> future = executor.submit(() -> {
            byte[] speech = speechOnly(audio);
            int bytes = Math.min(speech.length, MAX_SPEECH_BYTES);
            // This is filled even when null is returned, so callers need an array of at least one
            // element.
            speechMsOut[0] = bytes / 32;
            long handle = model;
            if (speechMsOut[0] < minSpeechMs || handle == 0) {
                return null;
            }
            float[] probabilities = new float[languages.length];
            return nativePredict(handle, speech, 0, bytes, false, probabilities) ? probabilities : null;
        });
        try {
            // This blocks until every task queued ahead of it has run, including a pending load.
            // Any failure yields null.
            return future.get();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Speech lengths, in ms, at which the language is checked.
     */
    public static final int[] STEPS = {1000, 2000, 5000, 10000, 20000};

    /**
     * Index of the first step longer than the speech heard, or -1 if there is none.
     */
    public static int nextStep(int heardMs) {
        // For example, 2,000 ms heard gives index 2 (5,000 ms), and 20,000 ms or more gives -1.
        for (int i = 0; i < STEPS.length; i++) {
            if (STEPS[i] > heardMs) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Probability needed for a sure verdict at this much speech; under a second is never sure.
     */
    public static float minConfidence(int speechMs) {
        // The threshold falls as speech grows. For example, 3,000 ms needs 0.75 and 12,000 ms
        // needs 0.50.
        if (speechMs < 1000) {
            return 2f;
        }
        if (speechMs < 2000) {
            return 0.85f;
        }
        if (speechMs < 5000) {
            return 0.75f;
        }
        if (speechMs < 10000) {
            return 0.60f;
        }
        return 0.50f;
    }

    // "other" and "nospeech" are never sure, because neither is a spoken language.
    public static Verdict verdict(float[] probabilities, float minConfidence) {
        // The class list is read once, so a reload cannot swap it mid-call. A length mismatch
        // means the probabilities came from a model with a different class count.
        String[] languages = DictationLid.languages;
        if (probabilities == null || languages == null || languages.length != probabilities.length) {
            return null;
        }
        int best = 0;
        for (int i = 1; i < probabilities.length; i++) {
            // On ties, the earlier class wins.
            if (probabilities[i] > probabilities[best]) {
                best = i;
            }
        }
        String language = languages[best];
        boolean speech = !"other".equals(language) && !"nospeech".equals(language);
        return new Verdict(language, probabilities[best], speech && probabilities[best] >= minConfidence);
    }

    /**
     * The last saved language, or null.
     */
    public static String lastLanguage() {
        return MessagesController.getGlobalMainSettings().getString("tinylid_lang", null);
    }

    public static void forgetLanguage() {
        MessagesController.getGlobalMainSettings().edit().remove("tinylid_lang").apply();
    }

    /**
     * Remembers the language, if it differs from the one saved.
     */
    public static void saveLanguage(String language) {
        if (language == null || language.equals(lastLanguage())) {
            return;
        }
        MessagesController.getGlobalMainSettings().edit().putString("tinylid_lang", language).apply();
    }

    /**
     * Measures the amount of speech in the audio, in ms, on the background thread.
     */
    public static void measureSpeech(byte[] audio, Utilities.Callback<Integer> callback) {
        executor.execute(() -> {
            // Capped like prediction, so this is never more than 30,000 ms.
            int speechMs = Math.min(speechOnly(audio).length, MAX_SPEECH_BYTES) / 32;
            AndroidUtilities.runOnUIThread(() -> callback.run(speechMs));
        });
    }

    public static final class Verdict {
        public final String lang;
        public final float p;
        public final boolean sure;

        Verdict(String lang, float p, boolean sure) {
            this.lang = lang;
            this.p = p;
            this.sure = sure;
        }

        @Override
        public String toString() {
            // Locale.US keeps the decimal point regardless of the device locale, for example "en
            // 0.93 sure".
            return lang + String.format(Locale.US, " %.2f", p) + (sure ? " sure" : "");
        }
    }

    /**
     * Keeps only the frames of 16 kHz 16-bit mono audio that are louder than the quiet floor,
     * with some padding around each of them.
     */
    static byte[] speechOnly(byte[] audio) {
        // 16 samples per ms × 30 ms × 2 bytes = 960 bytes per frame.
        final int frameMs = 30, frameBytes = 16 * frameMs * 2;
        // Frames kept on either side of a loud one.
        final int pad = Math.round(200f / frameMs);
        // A trailing partial frame is dropped. Audio under 960 bytes yields an empty array.
        int frames = audio.length / frameBytes;
        if (frames == 0) {
            return new byte[0];
        }
        float[] db = new float[frames];
        for (int f = 0; f < frames; f++) {
            double energy = 0;
            for (int i = f * frameBytes; i < (f + 1) * frameBytes; i += 2) {
                // Little-endian: the low byte is masked to 0..255, the high byte is shifted, and
                // the cast to short restores the sign. Dividing by 32768 scales the sample to
                // -1..1.
                float sample = (short) (audio[i] & 0xff | audio[i + 1] << 8) / 32768f;
                energy += sample * sample;
            }
            // Mean square in dB. The 1e-12 keeps log10 away from zero, so an all-zero frame reads
            // -120 dB.
            db[f] = (float) (10 * Math.log10(energy / (frameBytes / 2) + 1e-12));
        }
        // 12 dB above the 10th percentile frame, but no lower than -55 dB.
        float[] sorted = db.clone();
        Arrays.sort(sorted);
        // For example, a 10th-percentile frame of -60 dB gives -48, and one of -80 dB gives
        // max(-68, -55) = -55. With fewer than 10 frames the index is 0, the quietest frame.
        float threshold = Math.max(sorted[(int) (frames * 0.10f)] + 12, -55);
        boolean[] keep = new boolean[frames];
        for (int f = 0; f < frames; f++) {
            if (db[f] > threshold) {
                // The window is clamped at both ends. For example, a loud frame 3 keeps frames 0
                // to 10.
                for (int g = Math.max(0, f - pad); g <= Math.min(frames - 1, f + pad); g++) {
                    keep[g] = true;
                }
            }
        }
        int kept = 0;
        for (boolean k : keep) {
            if (k) {
                kept++;
            }
        }
        // Kept frames are joined in order, with the quiet gaps closed up.
        byte[] stripped = new byte[kept * frameBytes];
        int copied = 0;
        for (int f = 0; f < frames; f++) {
            if (keep[f]) {
                System.arraycopy(audio, f * frameBytes, stripped, copied, frameBytes);
                copied += frameBytes;
            }
        }
        return stripped;
    }
}
