/*
 * Drives a full dictation pass in Robolectric and checks that the recognised text uses only known
 * words. The test installs a WAV-backed microphone and activates account 0. It then builds a
 * recognizer whose listener records the final text and error, and fetches and downloads the
 * English model. Capture and start must precede the fixed recording window, and stop must follow
 * it; the final callback is then awaited.
 */
package org.telegram.ui.Dictation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserConfig;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DictationRecognizerTest {

    private static final List<String> LEXICON = Arrays.asList("hello", "there", "see", "you", "soon", "good", "morning", "friend");

    /**
     * Polls the condition every 10 ms for at most ms/10 rounds, for example 300 rounds for 3000
     * ms, idling the main looper after each sleep so posted callbacks can run. A timeout returns
     * quietly, so a later assertion is what reports failure.
     */
    private static void waitFor(BooleanSupplier condition, int ms) throws InterruptedException {
        for (int i = 0; i < ms / 10 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void speechFromTheMicrophoneBecomesWords() throws Exception {
        WavMic.install();
        MessagesController.getInstance(0).loadCurrentUser();
        waitFor(() -> UserConfig.getInstance(0).isClientActivated(), 3000);
        String[] stopped = new String[2];
        boolean[] done = new boolean[1];
        DictationRecognizer r = new DictationRecognizer(RuntimeEnvironment.getApplication(), 0, 1002, false, new DictationRecognizer.Listener() {
            public void onText(String text) {}
            public void onLevel(float level) {}
            public void onStopped(String text, String error) {
                stopped[0] = text;
                stopped[1] = error;
                done[0] = true;
            }
        });
        DictationModels.refresh();
        // The English model exists only after the catalogue refresh has completed on the looper,
        // so the download waits for it.
        waitFor(() -> DictationAsr.modelOf("en") != null, 3000);
        DictationAsr.download(DictationAsr.modelOf("en"));
        waitFor(() -> DictationAsr.isDownloaded(DictationAsr.modelOf("en")), 5000);
        r.prepareCapture();
        r.start();
        // A condition that is never true turns the helper into a fixed window of about three
        // seconds, during which the microphone feeds audio and the looper keeps being pumped.
        waitFor(() -> false, 3000);
        r.stop();
        waitFor(() -> done[0], 5000);

        // A null error means the session ended normally; stopped[0] is only read after that check.
        assertNull(stopped[1]);
        String[] words = stopped[0].trim().split("\\s+");
        assertTrue(stopped[0], words.length >= 2);
        for (String w : words) {
            // Lowercasing and stripping everything but a to z lets a word such as "Hello," match
            // "hello" in LEXICON.
            assertTrue(w, LEXICON.contains(w.toLowerCase().replaceAll("[^a-z]", "")));
        }
    }
}
