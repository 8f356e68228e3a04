/*
 * Robolectric tests of AudioRecorderV2Controller with WavMic installed. The first is a full
 * recording that must end with a voice file, a waveform with peaks and PCM seen by the
 * VoiceLiveTap sink. The second is a finish right after start, which must be reported as too short
 * with no result. Each phase waits with runFor, which idles the main looper as real time passes,
 * so anything the recorder posts there gets to run.
 */
package org.telegram.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.ui.Dictation.WavMic;
import org.telegram.utils.recorder.audio.AudioRecordingSession;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

@RunWith(RobolectricTestRunner.class)
public class AudioRecorderV2ControllerTest {

    /**
     * Keeps what the listener callbacks reported, and the callbacks the tests don't check do
     * nothing.
     */
    private static class Recorded implements AudioRecorderV2Controller.Listener {
        boolean started;
        AudioRecordingSession.Result result;
        Exception error;
        /**
         * -1 marks never called, since 0 could be a real duration.
         */
        long tooShort = -1;

        public void onRecordingStarted() { started = true; }
        public void onRecordingResumed() {}
        public void onRecordingProgress(long durationMs, double amplitude) {}
        public void onRecordingTooShort(long durationMs) { tooShort = durationMs; }
        public void onPreviewReady(long durationMs, File previewFile, byte[] previewData) {}
        public void onOutputStarted(File file) {}
        public void onOutputInvalidated(File file) {}
        public void onCompleted(AudioRecordingSession.Result r) { result = r; }
        public void onError(Exception e) { error = e; }
    }

    private void runFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // Runs the main-looper tasks due so far every 10 ms until ms of wall-clock time have
            // passed.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void recordsTheMicrophoneIntoAVoiceFileAndTapsItsPcm() throws Exception {
        WavMic.install();
        Context context = RuntimeEnvironment.getApplication();
        AtomicLong tapped = new AtomicLong();
        VoiceLiveTap.Sink sink = (buf, bytes, rate, source) -> {
            // Only bytes from SOURCE_V2 at 48000 Hz are counted.
            if (source == VoiceLiveTap.SOURCE_V2 && rate == 48000) tapped.addAndGet(bytes);
        };
        VoiceLiveTap.setSink(sink);
        Recorded l = new Recorded();
        AudioRecorderV2Controller c = new AudioRecorderV2Controller(context, context.getCacheDir(), l);
        c.start();
        runFor(1500);
        assertTrue(l.started);
        c.finishWhenReady();
        runFor(1000);
        // Removed so the sink set through the static setSink does not outlive this test.
        VoiceLiveTap.clearSink(sink);

        assertNull(String.valueOf(l.error), l.error);
        assertNotNull(l.result);
        assertTrue(l.result.getFile().length() > 8);
        // After 1.5 s of capture, at least 700 ms must end up in the result.
        assertTrue(l.result.getDurationMs() >= 700);
        assertTrue(tapped.get() > 0);
        // The clip's speech gives a waveform with peaks; the silence after it gives zeros.
        byte[] wave = l.result.getWaveform();
        int max = 0;
        for (byte b : wave) max = Math.max(max, b);
        // On failure the message shows the duration and the whole waveform.
        assertTrue(l.result.getDurationMs() + " " + java.util.Arrays.toString(wave), max > 5);
        c.release();
    }

    @Test
    public void aRecordingUnderTheMinimumIsRejected() throws Exception {
        WavMic.install();
        Context context = RuntimeEnvironment.getApplication();
        Recorded l = new Recorded();
        AudioRecorderV2Controller c = new AudioRecorderV2Controller(context, context.getCacheDir(), l);
        c.start();
        // The finish is requested straight after start, with no time given to record.
        c.finishWhenReady();
        runFor(800);
        assertNull(l.result);
        // tooShort must have fired, and the message shows the error and result when it didn't.
        assertTrue(l.error + " " + l.result, l.tooShort >= 0);
        c.release();
    }
}
