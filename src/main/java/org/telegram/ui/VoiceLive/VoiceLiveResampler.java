package org.telegram.ui.VoiceLive;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;

/**
 * Mono streaming resampler -> 16 kHz int16 LE PCM (ASR input rate).
 * Decimates by an integer factor with an FIR anti-alias filter when the input
 * rate is an integer multiple of 16000 (48 kHz -> /3); other rates are rejected.
 * A trailing odd byte in a chunk is ignored.
 *
 * FIR: 63-tap Blackman-windowed sinc, Fc = 7.2 kHz @ fs=48 kHz, normalized
 * to unity DC gain. Streaming state carries across calls.
 */
final class VoiceLiveResampler {

    static final int OUT_RATE = 16000;
    private static final int TAPS = 63; // odd, symmetric

    private int inRate = -1;
    /**
     * 0 marks an unsupported input rate; process() then returns 0 bytes.
     */
    private int factor = 1;           // input samples consumed per output sample
    private int phase;

    private float[] kernel;
    private final float[] history = new float[TAPS * 2]; // doubled delay line for branch-free indexing
    private int head;                 // next write slot

    private byte[] out = new byte[4096];

    /**
     * @return number of valid bytes in {@link #output()}.
     */
    int process(ByteBuffer buf, int byteLen, int fromRate) {
        if (fromRate != inRate) configure(fromRate);
        if (factor <= 0) return 0;
        int inSamples = byteLen / 2;
        // Room for one more output sample than inSamples / factor, since phase carries across
        // calls, plus margin. Example: 960 bytes at 48 kHz is 480 samples, 480 / 3 + 2 = 162
        // samples, 324 bytes.
        int outCap = (inSamples / factor + 2) * 2;
        if (out.length < outCap) out = new byte[outCap];

        int oi = 0;
        for (int i = 0; i < inSamples; i++) {
            int lo = buf.get(i * 2) & 0xff;
            // Left signed so the high byte sign-extends into the short.
            int hi = buf.get(i * 2 + 1);
            short s = (short) ((hi << 8) | lo);
            if (factor == 1) {
                out[oi++] = (byte) s;
                out[oi++] = (byte) (s >> 8);
                continue;
            }
            float v = s;
            history[head] = v;
            // Each sample is written twice, TAPS apart, so the window starting at head is
            // contiguous and never wraps.
            history[head + TAPS] = v;
            head++;
            if (head == TAPS) head = 0;
            if (++phase >= factor) {
                phase = 0;
                double acc = 0;
                float[] k = kernel;
                // After the increment and wrap, head points at the oldest sample.
                int idx = head; // history[idx .. idx + TAPS - 1] holds the last TAPS samples, oldest first
                for (int t = 0; t < TAPS; t++) acc += k[t] * history[idx + t];
                int r = (int) Math.round(acc);
                // Filter overshoot can leave the int16 range, so the sum is clamped.
                if (r > 32767) r = 32767; else if (r < -32768) r = -32768;
                out[oi++] = (byte) r;
                out[oi++] = (byte) (r >> 8);
            }
        }
        return oi;
    }

    byte[] output() { return out; }

    int factor() { return factor; }

    private void configure(int fromRate) {
        // Rate is remembered even when rejected, so configure() runs only when the rate changes.
        inRate = fromRate;
        if (fromRate <= 0 || fromRate % OUT_RATE != 0) {
            factor = 0;
            return;
        }
        factor = fromRate / OUT_RATE;
        // Delay line and phase are reset, because samples from a previous rate would be filtered
        // with the wrong kernel.
        head = 0;
        phase = 0;
        Arrays.fill(history, 0);
        if (factor == 1) return;
        kernel = new float[TAPS];
        // Cutoff as a fraction of the input rate: 7200 / 48000 = 0.15, below the 8 kHz output
        // Nyquist.
        double cutoff = 7200.0 / fromRate;
        double sum = 0;
        for (int i = 0; i < TAPS; i++) {
            double m = i - (TAPS - 1) / 2.0;
            double h = (m == 0) ? 2 * cutoff
                    : Math.sin(2 * Math.PI * cutoff * m) / (Math.PI * m);
            double w = 0.42 - 0.5 * Math.cos(2 * Math.PI * i / (TAPS - 1))
                    + 0.08 * Math.cos(4 * Math.PI * i / (TAPS - 1));
            kernel[i] = (float) (h * w);
            sum += kernel[i];
        }
        // Scales the taps to sum to 1 so a constant input passes unchanged.
        for (int i = 0; i < TAPS; i++) kernel[i] /= (float) sum;
    }

    /** Quick RMS check: 1 kHz passband tone vs 12 kHz tone -> level in dB. */
    static String selfTest() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 2; i++) {
            int freq = i == 0 ? 1000 : 12000;
            int fromRate = 48000;
            VoiceLiveResampler r = new VoiceLiveResampler();
            // 9600 input samples give 3200 output samples at factor 3.
            int n = fromRate / 5; // 200 ms in
            ByteBuffer b = ByteBuffer.allocate(n * 2);
            for (int s = 0; s < n; s++) {
                short v = (short) (Math.sin(2 * Math.PI * freq * s / fromRate) * 16000);
                b.put(s * 2, (byte) v);
                b.put(s * 2 + 1, (byte) (v >> 8));
            }
            int bytes = r.process(b, n * 2, fromRate);
            byte[] o = r.output();
            double rms = 0; int cnt = 0;
            for (int s = 200; s < bytes / 2; s++) { // skip the filter transient
                short v = (short) ((o[s * 2] & 0xff) | (o[s * 2 + 1] << 8));
                rms += v * v; cnt++;
            }
            rms = Math.sqrt(rms / Math.max(1, cnt));
            // A sine of amplitude 16000 has RMS 16000 / √2 ≈ 11314, so 0 dB means the tone passed
            // at full level.
            double db = 20 * Math.log10(Math.max(1e-9, rms / (16000.0 / Math.sqrt(2))));
            sb.append(freq).append("Hz=").append(String.format(Locale.US, "%.1f", db)).append("dB ");
        }
        return sb.toString().trim();
    }
}
