package org.telegram.ui.Dictation;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for the native spoken-language identifier (tinylid). A model here is the text
 * "langs=en,de,..."; a prediction spreads probability over those languages by the speech's
 * zero-crossing rate (its brightness), peaking at the language whose band the rate falls in
 * (the first up to a rate of 0.2, then one band per 1/(10 * count)).
 */
@Implements(DictationLid.class)
public class ShadowDictationLid {

    private static final HashMap<Long, String[]> models = new HashMap<>();
    private static long next = 1;

    @Implementation
    protected static synchronized long nativeLoad(byte[] bytes) {
        String text = new String(bytes, StandardCharsets.UTF_8).trim();
        if (!text.startsWith("langs=")) return 0;
        models.put(next, text.substring(6).split(","));
        return next++;
    }

    @Implementation
    protected static synchronized void nativeFree(long model) {
        models.remove(model);
    }

    @Implementation
    protected static synchronized String[] nativeLanguages(long model) {
        String[] l = models.get(model);
        return l != null ? l.clone() : null;
    }

    @Implementation
    protected static synchronized boolean nativePredict(long model, byte[] pcm16, int offset, int bytes, boolean scored, float[] probsOut) {
        String[] langs = models.get(model);
        if (langs == null || bytes < 4) return false;
        int crossings = 0, samples = bytes / 2;
        short prev = 0;
        for (int i = 0; i < samples; i++) {
            int p = offset + i * 2;
            short s = (short) ((pcm16[p] & 0xFF) | (pcm16[p + 1] << 8));
            if ((s >= 0) != (prev >= 0)) crossings++;
            prev = s;
        }
        float rate = crossings / (float) samples;
        // up to a rate of 0.2 (most voices) the first language; brighter speech moves along the list
        float center = Math.min(langs.length - 1, Math.max(0, rate - 0.2f) * 10 * langs.length);
        float sum = 0;
        for (int i = 0; i < langs.length && i < probsOut.length; i++) {
            probsOut[i] = 1f / (1f + 4f * (i - center) * (i - center));
            sum += probsOut[i];
        }
        for (int i = 0; i < langs.length && i < probsOut.length; i++) probsOut[i] /= sum;
        return true;
    }

    @Implementation
    protected static synchronized boolean nativeRestrict(long model, float[] probs, String allowedCsv) {
        String[] langs = models.get(model);
        if (langs == null) return false;
        List<String> allowed = Arrays.asList(allowedCsv.split(","));
        float sum = 0;
        for (int i = 0; i < langs.length && i < probs.length; i++) {
            if (!allowed.contains(langs[i])) probs[i] = 0;
            sum += probs[i];
        }
        if (sum <= 0) return false;
        for (int i = 0; i < probs.length; i++) probs[i] /= sum;
        return true;
    }
}
