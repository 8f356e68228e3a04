/*
 * Checks VoiceLiveResampler on 16-bit PCM that pcm builds and sample reads back. The tests cover
 * four cases: 48 kHz input is decimated by three, the filter's band edges are checked through the
 * report from selfTest, one input split over two process calls must give the same bytes as one
 * call, and other rates either pass through unchanged or yield nothing. Each test reads output()
 * right after process returns and uses only the byte count that process gave.
 */
package org.telegram.ui.VoiceLive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

public class VoiceLiveResamplerTest {

    /**
     * Packs each sample low byte first, two bytes per sample, so n samples take 2n bytes.
     */
    private static ByteBuffer pcm(short... samples) {
        ByteBuffer b = ByteBuffer.allocate(samples.length * 2);
        for (short s : samples) {
            b.put((byte) s).put((byte) (s >> 8));
        }
        return b;
    }

    /**
     * Rebuilds a signed sample from two little-endian bytes: the low byte is masked to 0..255 and
     * the high byte keeps its sign through the shift. For -1000 the bytes are 0x18 and 0xFC, and
     * -4 << 8 | 24 gives -1000.
     */
    private static short sample(byte[] out, int i) {
        return (short) ((out[i * 2] & 0xff) | (out[i * 2 + 1] << 8));
    }

    @Test
    public void decimates48kToOneThirdAndPassesDc() {
        VoiceLiveResampler r = new VoiceLiveResampler();
        short[] in = new short[960];
        Arrays.fill(in, (short) -1000);
        // 960 samples are 1920 bytes; decimating by three leaves 320 samples, which is 640 bytes,
        // so index 319 is the last output sample.
        int bytes = r.process(pcm(in), in.length * 2, 48000);
        assertEquals(3, r.factor());
        assertEquals(640, bytes);
        // Once the 63-tap window is full, a constant input comes out unchanged.
        assertEquals(-1000, sample(r.output(), 319));
    }

    @Test
    public void filterKeepsSpeechBandAndRemovesAliases() {
        String report = VoiceLiveResampler.selfTest();
        String[] parts = report.split(" ");
        // Each of the first two space-separated tokens of the report loses everything up to its
        // last '=' and the text dB, leaving only the number to parse.
        double pass = Double.parseDouble(parts[0].replaceAll(".*=|dB", ""));
        double stop = Double.parseDouble(parts[1].replaceAll(".*=|dB", ""));
        assertEquals(0, pass, 0.5);
        assertTrue(report, stop < -50);
    }

    @Test
    public void streamingStateCarriesAcrossChunks() {
        short[] in = new short[300];
        // Values stay within -10000..9999 and jump sharply from sample to sample, so any filter
        // history lost at the chunk boundary would change the output.
        for (int i = 0; i < in.length; i++) in[i] = (short) (i * 97 % 20000 - 10000);
        VoiceLiveResampler whole = new VoiceLiveResampler();
        // output() is copied right away, before any further process call on the instance, and cut
        // to the byte count that process returned.
        byte[] expected = Arrays.copyOf(whole.output(), whole.process(pcm(in), 600, 48000));
        VoiceLiveResampler split = new VoiceLiveResampler();
        // 101 samples plus an odd trailing byte, then the rest.
        int first = split.process(pcm(Arrays.copyOf(in, 101)), 203, 48000);
        byte[] got = Arrays.copyOf(split.output(), first);
        int second = split.process(pcm(Arrays.copyOfRange(in, 101, 300)), 398, 48000);
        byte[] all = Arrays.copyOf(got, first + second);
        System.arraycopy(split.output(), 0, all, first, second);
        assertArrayEquals(expected, all);
    }

    @Test
    public void otherRatesPassThroughOrAreRejected() {
        VoiceLiveResampler r = new VoiceLiveResampler();
        // At 44100 Hz process returns 0 and factor() reports 0; at 16000 Hz the six bytes come
        // back unchanged, so sample 1 is still 2.
        assertEquals(0, r.process(pcm((short) 1, (short) 2, (short) 3), 6, 44100));
        assertEquals(0, r.factor());
        assertEquals(6, r.process(pcm((short) 1, (short) 2, (short) 3), 6, 16000));
        assertEquals(2, sample(r.output(), 1));
    }
}
