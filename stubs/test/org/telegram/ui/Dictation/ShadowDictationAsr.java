/*
 * Handles come from one counter shared by models and decoders, so a model handle and a session or
 * file handle never share a number; nativeLoad must succeed before nativeSessionNew or
 * nativeFileNew, which give 0 for an unknown model. The streaming path and the file path both feed
 * 10 ms frames through frame(), which opens a burst, counts quiet frames and calls commit() to
 * emit a word event and reset the burst. Streaming keeps an incomplete frame in pending between
 * pushes, while the file path flattens its commit events into one word list per second of audio.
 * Every method that touches the shared maps is synchronized.
 */
package org.telegram.ui.Dictation;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

/**
 * Stand-in for the native streaming recogniser (tinyasr). A model file here is text:
 * "langs=en" and "words=a,b,c,..." lines (the small lexicon). The recogniser cuts 16 kHz PCM16
 * into 10 ms frames, finds syllable-like energy bursts (RMS over a threshold, closed by 80 ms
 * of quiet) and makes each burst one word: the lexicon entry indexed by the burst's length in
 * 40 ms steps. A burst in progress is the partial word; a closed one is committed with its times.
 * The file pass (nativeFileNew/Next) runs the same over float PCM; nativeDecode reads the
 * recorder stand-in's PCM files.
 */
@Implements(DictationAsr.class)
public class ShadowDictationAsr {

    private static final int ON = 900, OFF = 450, QUIET_FRAMES = 8, FRAME = 160;

    private static class Model {
        String[] langs;
        String[] words;
    }

    private static class Decoder {
        Model model;
        long frames;
        long burstStart = -1;
        int quiet;
        float[] file;
        int filePos;
        boolean fileDone;
        final short[] pending = new short[FRAME];
        int pendingCount;
    }

    private static final HashMap<Long, Model> models = new HashMap<>();
    private static final HashMap<Long, Decoder> decoders = new HashMap<>();
    private static long next = 1;

    @Implementation
    protected static synchronized long nativeLoad(String asr, String vad) {
        try {
            String text = new String(Files.readAllBytes(new File(asr).toPath()), StandardCharsets.UTF_8);
            Model m = new Model();
            for (String line : text.split("\n")) {
                if (line.startsWith("langs=")) m.langs = line.substring(6).trim().split(",");
                if (line.startsWith("words=")) m.words = line.substring(6).trim().split(",");
            }
            if (m.langs == null || m.words == null || !new File(vad).exists()) return 0;
            models.put(next, m);
            return next++;
        } catch (Exception e) {
            return 0;
        }
    }

    @Implementation
    protected static int nativeVersion() {
        return 1;
    }

    @Implementation
    protected static synchronized String[] nativeLangs(long handle) {
        Model m = models.get(handle);
        return m != null ? m.langs.clone() : null;
    }

    @Implementation
    protected static synchronized void nativeFree(long handle) {
        models.remove(handle);
    }

    @Implementation
    protected static void nativePinFast() {
    }

    @Implementation
    protected static synchronized long nativeSessionNew(long handle, String langs, String lang, int beam, boolean lowPower) {
        Model m = models.get(handle);
        if (m == null) return 0;
        Decoder d = new Decoder();
        d.model = m;
        decoders.put(next, d);
        return next++;
    }

    @Implementation
    protected static synchronized String nativeSessionPush(long session, byte[] pcm, int offset, int length) {
        Decoder d = decoders.get(session);
        if (d == null) return "[]";
        JSONArray events = new JSONArray();
        for (int i = offset; i + 1 < offset + length; i += 2) {
            d.pending[d.pendingCount++] = (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8));
            if (d.pendingCount == FRAME) {
                frame(d, rms(d.pending), events);
                d.pendingCount = 0;
            }
        }
        if (d.burstStart >= 0) events.put(partial(d));
        return events.toString();
    }

    @Implementation
    protected static synchronized String nativeSessionFinish(long session) {
        Decoder d = decoders.get(session);
        JSONArray events = new JSONArray();
        if (d != null && d.burstStart >= 0) commit(d, d.frames - d.quiet, events);
        return events.toString();
    }

    @Implementation
    protected static synchronized void nativeSessionFree(long session) {
        decoders.remove(session);
    }

    @Implementation
    protected static synchronized long nativeFileNew(long handle, float[] pcm, String langs, int beam) {
        Model m = models.get(handle);
        if (m == null || pcm == null) return 0;
        Decoder d = new Decoder();
        d.model = m;
        d.file = pcm;
        decoders.put(next, d);
        return next++;
    }

    /** The words of the next second of the file, or null at its end. */
    @Implementation
    protected static synchronized String nativeFileNext(long file) {
        Decoder d = decoders.get(file);
        if (d == null || d.fileDone) return null;
        JSONArray events = new JSONArray();
        int end = Math.min(d.file.length, d.filePos + 16000);
        short[] f = new short[FRAME];
        for (; d.filePos + FRAME <= end; d.filePos += FRAME) {
            for (int i = 0; i < FRAME; i++) f[i] = (short) Math.max(-32768, Math.min(32767, d.file[d.filePos + i] * 32767));
            frame(d, rms(f), events);
        }
        if (end >= d.file.length || d.filePos + FRAME > d.file.length) {
            d.fileDone = true;
            if (d.burstStart >= 0) commit(d, d.frames - d.quiet, events);
        }
        JSONArray words = new JSONArray();
        for (int i = 0; i < events.length(); i++) {
            JSONArray w = events.optJSONObject(i).optJSONArray("words");
            for (int j = 0; w != null && j < w.length(); j++) words.put(w.opt(j));
        }
        return words.toString();
    }

    @Implementation
    protected static synchronized String nativeFileLang(long file) {
        Decoder d = decoders.get(file);
        return d != null ? d.model.langs[0] : null;
    }

    @Implementation
    protected static synchronized void nativeFileFree(long file) {
        decoders.remove(file);
    }

    /** Reads the recorder stand-in's files ("OggS", the rate, PCM16), down to 16 kHz floats. */
    @Implementation
    protected static float[] nativeDecode(String path, int[] err) {
        try {
            byte[] b = Files.readAllBytes(new File(path).toPath());
            if (b.length < 8 || b[0] != 'O') {
                err[0] = -1;
                return null;
            }
            int rate = (b[4] & 0xFF) | (b[5] & 0xFF) << 8 | (b[6] & 0xFF) << 16 | (b[7] & 0xFF) << 24;
            int step = Math.max(1, rate / 16000);
            int n = (b.length - 8) / 2 / step;
            float[] out = new float[n];
            for (int i = 0; i < n; i++) {
                int p = 8 + i * step * 2;
                out[i] = (short) ((b[p] & 0xFF) | (b[p + 1] << 8)) / 32768f;
            }
            return out;
        } catch (Exception e) {
            err[0] = -2;
            return null;
        }
    }

    private static double rms(short[] frame) {
        long sum = 0;
        for (short s : frame) sum += (long) s * s;
        return Math.sqrt(sum / (double) frame.length);
    }

    private static void frame(Decoder d, double rms, JSONArray events) {
        if (d.burstStart < 0) {
            if (rms > ON) {
                d.burstStart = d.frames;
                d.quiet = 0;
            }
        } else if (rms < OFF) {
            if (++d.quiet >= QUIET_FRAMES) commit(d, d.frames - d.quiet + 1, events);
        } else {
            d.quiet = 0;
        }
        d.frames++;
    }

    private static String word(Decoder d, long endFrame) {
        int steps = (int) ((endFrame - d.burstStart) * 10 / 40);
        return d.model.words[steps % d.model.words.length];
    }

    private static JSONObject partial(Decoder d) {
        try {
            JSONObject w = new JSONObject().put("text", word(d, d.frames));
            return new JSONObject().put("type", "partial").put("open", new JSONArray().put(w)).put("tail", new JSONArray());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void commit(Decoder d, long endFrame, JSONArray events) {
        try {
            JSONObject w = new JSONObject().put("text", word(d, endFrame))
                    .put("start", d.burstStart / 100.0).put("end", endFrame / 100.0);
            events.put(new JSONObject().put("type", "commit").put("words", new JSONArray().put(w)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        d.burstStart = -1;
        d.quiet = 0;
    }
}
