/*
 * Runs chat dictation end to end on a full LaunchActivity. Each test installs WavMic, opens the
 * speech settings to download the English model, returns to the chat list and opens a chat. It
 * then drives the dictation button, cancel bin and the island row above the message bubble by
 * touch. find and tap locate views by visible text or content description and send a down/up pair
 * at their centre. Results are read from the focused EditText: dictated words must be in a known
 * word list, cancel keeps only typed text, and enhance and revert change and restore the text.
 */
package org.telegram.ui.Dictation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.telegram.messenger.MainLooperWait.waitFor;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.telegram.ui.Components.chat.ChatInputViewsContainer;
import org.telegram.ui.LaunchActivity;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class DictationControllerTest {

    /**
     * Each word after the typed prefix, lower-cased with non-letters stripped, must be one of
     * these.
     */
    private static final List<String> LEXICON = Arrays.asList("hello", "there", "see", "you", "soon", "good", "morning", "friend");

    private View root;

    /**
     * Depth-first search that skips views not shown. A view's label is a TextView's non-empty
     * text, otherwise its content description, matched by substring. Children are searched last to
     * first, so among overlapping matches the one drawn on top is found first.
     */
    private static View find(View view, String text) {
        if (!view.isShown()) return null;
        CharSequence label = view instanceof TextView && ((TextView) view).getText().length() > 0 ? ((TextView) view).getText() : view.getContentDescription();
        if (label != null && label.toString().contains(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void tap(String text) throws InterruptedException {
        // Retries the search until it finds a view or the 4000 limit runs out; a null result fails
        // with the searched text as the message.
        View view = waitFor(() -> find(root, text), 4000);
        assertNotNull(text, view);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Window coordinates match the decor view root, which receives the events.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // A condition that is never true turns waitFor into a plain pause that lets the main
        // looper run for the whole limit.
        waitFor(() -> false, 500);
    }

    private EditText openDanaWithEnglish() throws Exception {
        WavMic.install();
        root = Robolectric.buildActivity(LaunchActivity.class).setup().get().getWindow().getDecorView();
        // The user has downloaded English in the speech settings.
        tap("Settings");
        tap("Speech to Text");
        // modelOf("en") stays null until the model list is available, so the download starts only
        // after this wait succeeds.
        waitFor(() -> DictationAsr.modelOf("en"), 4000);
        DictationAsr.download(DictationAsr.modelOf("en"));
        waitFor(() -> DictationAsr.isDownloaded(DictationAsr.modelOf("en")), 5000);
        // Closes the settings screen without animation so the chat list is back on top before
        // "Chats" is tapped.
        LaunchActivity.getLastFragment().finishFragment(false);
        tap("Chats");
        tap("Dana Reyes");
        // After the chat opens, its message field holds focus and is used as the target for all
        // later checks.
        return (EditText) root.findFocus();
    }

    @Test
    public void theChatsMicButtonDictatesIntoTheMessageField() throws Exception {
        EditText field = openDanaWithEnglish();
        field.setText("Hi.");
        // Frames only with the clock: the glow animates for as long as dictation runs.
        ShadowChoreographer.setPaused(true);
        // The first tap starts dictation, the 3000 pause lets recognition run, and the second tap
        // stops it.
        tap("Dictation");
        waitFor(() -> false, 3000);
        tap("Dictation");
        waitFor(() -> false, 2000);

        String[] words = field.getText().toString().trim().split("\\s+");
        // At least three tokens: the typed "Hi." plus at least two dictated words.
        assertTrue(field.getText().toString(), words.length >= 3);
        assertEquals("Hi.", words[0]);
        for (int i = 1; i < words.length; i++) {
            assertTrue(words[i], LEXICON.contains(words[i].toLowerCase().replaceAll("[^a-z]", "")));
        }
    }

    @Test
    public void theGlowShowsAndTheCancelBinBesideTheFieldKeepsOnlyTheTypedText() throws Exception {
        EditText field = openDanaWithEnglish();
        field.setText("Hi");
        ShadowChoreographer.setPaused(true);
        tap("Dictation");
        waitFor(() -> false, 3000);
        // The field's parent is the bubble container that owns the dictation drawer.
        ChatInputViewsContainer bubble = (ChatInputViewsContainer) field.getParent();
        assertNotNull("the glow draws around the bubble", bubble.dictationDrawer);
        // Longer than "Hi " means text was added beyond the typed prefix and a separator.
        assertTrue(field.getText().length() > "Hi ".length());
        // The bin takes the bubble's left slot; the field leaves it free while dictation listens.
        View bin = bubble.getChildAt(0);
        assertTrue(field.getLeft() >= bin.getRight());
        int[] at = new int[2];
        bin.getLocationInWindow(at);
        // Touches the bin's centre after drawing frames; only the typed "Hi" may remain
        // afterwards.
        touchAfterFrames(at[0] + bin.getWidth() / 2f, at[1] + bin.getHeight() / 2f);
        assertEquals("Hi", field.getText().toString());
    }

    /** The dictation views draw and hit-test on frames: draws some, then touches. */
    private void touchAfterFrames(float x, float y) throws InterruptedException {
        // One root-sized bitmap is reused for 30 draws, each followed by 20 ms of looper time, 600
        // ms in all.
        android.graphics.Bitmap frame = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 30; i++) {
            root.draw(new android.graphics.Canvas(frame));
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        waitFor(() -> false, 500);
    }

    /** A touch on the island's row over the bubble, x dp from the bubble's left edge. */
    private void touchIsland(EditText field, float x) throws InterruptedException {
        int[] at = new int[2];
        ((View) field.getParent()).getLocationInWindow(at);
        float density = root.getResources().getDisplayMetrics().density;
        // x is converted from dp using the display density; at xhdpi that density is 2, so 26 dp
        // is 52 px. The height is the bubble top plus 6 dp minus 26 dp, which is 20 dp above the
        // bubble's top edge.
        touchAfterFrames(at[0] + x * density, at[1] + 6 * density - 26 * density);
    }

    @Test
    public void theGearOverTheBubbleOpensSpeechToText() throws Exception {
        EditText field = openDanaWithEnglish();
        ShadowChoreographer.setPaused(true);
        tap("Dictation");
        waitFor(() -> false, 1500);
        // The gear sits on the row above the bubble, at its left edge.
        touchIsland(field, 26);
        // The message prints the fragment actually on top if it is not the speech settings screen.
        assertTrue(String.valueOf(LaunchActivity.getLastFragment()), LaunchActivity.getLastFragment() instanceof SpeechSettingsActivity);
    }

    @Test
    public void theLanguagePillSwitchesTheRunningDictationToTheChatsSecondLanguage() throws Exception {
        EditText field = openDanaWithEnglish();
        // Opening the chat asked the server for its languages.
        assertEquals(Arrays.asList("en-US"), waitFor(() -> DictationLanguages.collectForFile(1002).isEmpty() ? null : DictationLanguages.collectForFile(1002), 2000));
        ShadowChoreographer.setPaused(true);
        tap("Dictation");
        waitFor(() -> false, 1500);
        // A touch 100 dp along the island row opens the language choice from which "French" is
        // tapped next.
        touchIsland(field, 100);
        tap("French");
        waitFor(() -> false, 3000);
        tap("Dictation");
        waitFor(() -> false, 1000);
        List<String> french = Arrays.asList("bonjour", "la", "voir", "toi", "bientot", "bon", "matin", "ami");
        String[] words = field.getText().toString().trim().split("\\s+");
        // Only the last word is checked against the French list, since words dictated before the
        // switch can be English.
        assertTrue(field.getText().toString(), french.contains(words[words.length - 1].toLowerCase().replaceAll("[^a-z]", "")));
    }

    @Test
    public void theIslandsEnhanceRestylesTheDictatedTextAndRevertRestoresIt() throws Exception {
        EditText field = openDanaWithEnglish();
        ShadowChoreographer.setPaused(true);
        tap("Dictation");
        waitFor(() -> false, 3000);
        tap("Dictation");
        waitFor(() -> false, 3000);
        String dictated = field.getText().toString();
        // The island's row: Enhance's pill, then the revert button at its end.
        touchIsland(field, 245);
        // Polls with a limit of 8000 until the field differs from the dictated text, and returns
        // the new text.
        String styled = waitFor(() -> dictated.equals(field.getText().toString()) ? null : field.getText().toString(), 8000);
        // Enhance must upper-case the first letter and append a full stop, for example "see you
        // soon" becomes "See you soon.".
        assertEquals(dictated.substring(0, 1).toUpperCase() + dictated.substring(1) + ".", styled);
        // 343 dp reaches the revert button at the row's end, after which the text must be exactly
        // the dictated text again.
        touchIsland(field, 343);
        assertEquals(dictated, field.getText().toString());
    }
}
