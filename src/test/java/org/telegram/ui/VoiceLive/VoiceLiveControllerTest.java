/*
 * Tests that live dictation shows words while a locked voice recording runs. The test activates
 * account 0, routes dictation to English, and downloads that model. It then builds a controller
 * whose host reports a locked recording, in progress while recording[0] is true. A 16 kHz speech
 * clip is widened to 48 kHz and fed through VoiceLiveTap in 1920-byte chunks, followed by one
 * second of silence. Recording then stops and the controller is synced again. The controller's
 * private text field is read by reflection and must hold at least two words, all from LEXICON.
 */
package org.telegram.ui.VoiceLive;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.VoiceLiveTap;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Dictation.DictationAsr;
import org.telegram.ui.Dictation.WavMic;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class VoiceLiveControllerTest {

    /**
     * Words that the clip's recognised text may contain. Any other word fails the test.
     */
    private static final List<String> LEXICON = Arrays.asList("hello", "there", "see", "you", "soon", "good", "morning", "friend");

    /**
     * Polls up to ms/10 times. Each pass sleeps 10 ms and then runs the main looper 10 ms ahead.
     * On timeout it returns without failing, so waitFor(() -> false, 20) is just a two-step pause.
     */
    private static void waitFor(BooleanSupplier condition, int ms) throws InterruptedException {
        for (int i = 0; i < ms / 10 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        }
    }

    @Test
    public void aLockedVoiceRecordingShowsItsWordsLive() throws Exception {
        ShadowChoreographer.setPaused(true);
        MessagesController.getInstance(0).loadCurrentUser();
        // The model routing and download below run only once the account counts as activated,
        // which the test waits up to 3 s for.
        waitFor(() -> UserConfig.getInstance(0).isClientActivated(), 3000);
        DictationAsr.route(java.util.Collections.singletonList("en"));
        waitFor(() -> DictationAsr.modelOf("en") != null, 3000);
        DictationAsr.download(DictationAsr.modelOf("en"));
        waitFor(() -> DictationAsr.isDownloaded(DictationAsr.modelOf("en")), 5000);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        // A one-slot array lets the anonymous host see the later switch to false. isRecordingVoice
        // and isVoicePaused read it as opposites.
        boolean[] recording = {true};
        VoiceLiveController c = new VoiceLiveController(activity, new VoiceLiveController.Host() {
            public int getCurrentAccount() { return 0; }
            public long getDialogId() { return 1002; }
            public Theme.ResourcesProvider getResourcesProvider() { return null; }
            public ViewGroup getRoot() { return root; }
            public View getComposerChild() { return null; }
            public float getInputTopInRoot() { return 800; }
            public int getAccentColor() { return 0xFF3A8FE5; }
            public void applyEdit(String text, long delayMs) {}
            public void applyEditWithStyle(String text, long delayMs, Object style) {}
            public void applySend(String text, long delayMs) {}
            public void showAiStylesMenu(VoiceLiveOverlay anchor, Utilities.Callback<Object> onStylePicked) {}
            public void runAiStyle(Object style, String text, Utilities.Callback<String> onResult) {}
            // The host reports a text field spanning x 0 to 480 and y 700 to 800, just above the
            // input top at 800.
            public boolean getFieldTextRect(RectF out) { out.set(0, 700, 480, 800); return true; }
            public float getFieldTextSize() { return 40; }
            public void openSpeechSettings() {}
            public void showLanguageMenu(VoiceLiveOverlay anchor, List<CharSequence> names, int checked, List<VoiceLiveController.LangVariants> variants, Utilities.Callback<Integer> onPick) {}
            public void pauseRecording() {}
            public boolean isRecordLocked() { return true; }
            public boolean isRecordingVoice() { return recording[0]; }
            public boolean hasVoiceDraft() { return true; }
            public boolean isVoicePaused() { return !recording[0]; }
        });
        // Syncing while the host reports recording starts the live session before any audio
        // arrives.
        c.sync();
        // The recorder taps 48 kHz PCM: the clip, three times over per sample.
        byte[] clip = WavMic.pcm16k();
        byte[] pcm48 = new byte[clip.length * 3];
        // Each 16-bit little-endian sample pair is written three times in a row. The sample at
        // byte 2 lands at bytes 6-7, 8-9 and 10-11. The i + 1 bound skips a trailing odd byte.
        for (int i = 0; i + 1 < clip.length; i += 2) {
            for (int k = 0; k < 3; k++) {
                pcm48[i * 3 + k * 2] = clip[i];
                pcm48[i * 3 + k * 2 + 1] = clip[i + 1];
            }
        }
        // 1920 bytes is 960 16-bit samples, or 20 ms of mono audio at 48 kHz. Each chunk is
        // followed by about 20 ms of looper time, roughly real-time pacing. The last chunk may be
        // shorter.
        for (int off = 0; off < pcm48.length; off += 1920) {
            int n = Math.min(1920, pcm48.length - off);
            // slice() starts the buffer's position 0 at off, so the tap reads exactly these n
            // bytes.
            VoiceLiveTap.feed(ByteBuffer.wrap(pcm48, off, n).slice(), n, 48000, VoiceLiveTap.SOURCE_V2);
            waitFor(() -> false, 20);
        }
        ByteBuffer silence = ByteBuffer.allocate(1920);
        // Fifty silent 20 ms chunks make one second of silence after the speech. A fresh duplicate
        // each time gives every feed its own position.
        for (int i = 0; i < 50; i++) {
            VoiceLiveTap.feed(silence.duplicate(), 1920, 48000, VoiceLiveTap.SOURCE_V2);
            waitFor(() -> false, 20);
        }
        recording[0] = false;
        c.sync();
        // Two seconds of looper time after the second sync give recognition time to finish before
        // the text is read.
        waitFor(() -> false, 2000);

        Field f = VoiceLiveController.class.getDeclaredField("text");
        f.setAccessible(true);
        String text = (String) f.get(c);
        String[] words = text.trim().split("\\s+");
        assertTrue(text, words.length >= 2);
        for (String w : words) {
            // Each word is lowercased and stripped of anything but a to z before the check, so
            // punctuation and capitals do not cause a failure.
            assertTrue(w, LEXICON.contains(w.toLowerCase().replaceAll("[^a-z]", "")));
        }
    }
}
