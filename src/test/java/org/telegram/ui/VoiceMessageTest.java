/*
 * Drives the chat screen under Robolectric with real touch events to check voice recording.
 * Holding the record button and sliding up locks a recording, which can then be paused, resumed,
 * trimmed and sent; with live text on, the recognized words show over the input field, can be
 * edited or enhanced, and are sent as text. Views are found by walking the decor view for labels,
 * content descriptions or view types. waitFor polls a supplier that yields null or false until its
 * condition holds. Each test calls openDana first, because it installs WavMic, builds the activity
 * and sets activity and root.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.telegram.messenger.MainLooperWait.waitFor;

import android.Manifest;
import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.telegram.messenger.MediaController;
import org.telegram.ui.Dictation.DictationAsr;
import org.telegram.ui.Dictation.WavMic;
import org.telegram.ui.VoiceLive.VoiceFieldOverlay;
import org.telegram.ui.VoiceLive.VoiceLive;


@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class VoiceMessageTest {

    private Activity activity;
    private View root;

    /**
     * Searches depth-first from view and skips any subtree that is not shown. A TextView's own
     * text is its label unless that text is empty; otherwise the content description is used, and
     * a label matches if it contains text. Children are visited from last to first, so when two
     * siblings match, the one added later wins.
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

    private View find(String text) {
        return find(root, text);
    }

    private void touch(int action, float x, float y) {
        // The down time and event time are both the current uptime, with meta state 0. Events
        // enter through the decor view, so x and y are window coordinates, as getLocationInWindow
        // gives them.
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    private float[] center(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new float[]{at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
    }

    private void tap(String text) throws InterruptedException {
        // Waits up to 4 s for the view and fails with text as the message if it never appears. It
        // then taps the view's centre and idles 300 ms with a condition that never holds, so the
        // tap's effects can run.
        View view = waitFor(() -> find(text), 4000);
        assertNotNull(text, view);
        float[] c = center(view);
        touch(MotionEvent.ACTION_DOWN, c[0], c[1]);
        touch(MotionEvent.ACTION_UP, c[0], c[1]);
        waitFor(() -> false, 300);
    }

    /** Holds the record button and slides up to lock the recording. */
    private void recordLocked() throws InterruptedException {
        // The press is held 200 ms before moving, then the finger moves 200 px straight up and
        // lifts there; the recorder takes this as the lock gesture.
        float[] c = center(waitFor(() -> find("Record voice message"), 4000));
        touch(MotionEvent.ACTION_DOWN, c[0], c[1]);
        waitFor(() -> false, 200);
        touch(MotionEvent.ACTION_MOVE, c[0], c[1] - 200);
        touch(MotionEvent.ACTION_UP, c[0], c[1] - 200);
    }

    private void openDana(boolean english) throws Exception {
        // The microphone is installed before the activity is built, so the activity starts with it
        // in place.
        WavMic.install();
        activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        root = activity.getWindow().getDecorView();
        if (english) {
            // The user has downloaded English in the speech settings.
            tap("Settings");
            tap("Speech to Text");
            // Waits until a model for en is listed, starts its download and waits up to 5 s for it
            // to finish. It then closes the settings screen and returns to the chat list.
            waitFor(() -> DictationAsr.modelOf("en"), 4000);
            DictationAsr.download(DictationAsr.modelOf("en"));
            waitFor(() -> DictationAsr.isDownloaded(DictationAsr.modelOf("en")), 5000);
            LaunchActivity.getLastFragment().finishFragment(false);
            tap("Chats");
        }
        // Opens the chat by its title and waits for one of its known messages, so the history is
        // on screen before the test acts.
        tap("Dana Reyes");
        waitFor(() -> find("Great, see you there!"), 4000);
    }

    private int voiceMessages() {
        // A one-element array lets the recursive count add to one shared counter.
        int[] n = {0};
        count(root, n);
        return n[0];
    }

    private static void count(View view, int[] n) {
        // Unlike find, this counts every matching TextView, shown or not.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith("Voice message")) n[0]++;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) count(((ViewGroup) view).getChildAt(i), n);
        }
    }

    @Test
    public void holdingTheRecordButtonRecordsAndTheLockedRecordingPausesResumesAndSends() throws Exception {
        openDana(false);
        // Waits until the history holds at least one voice message and keeps that count as the
        // baseline.
        int before = waitFor(() -> voiceMessages() > 0 ? voiceMessages() : null, 4000);
        recordLocked();
        // Lets the locked recording run 1.5 s before pausing.
        waitFor(() -> false, 1500);
        tap("Pause");
        // paused: the preview's panel gives its length and the recording can go on
        assertNotNull(waitFor(() -> find("Resume"), 4000));
        tap("Resume");
        assertNotNull(waitFor(() -> find("Pause"), 4000));
        waitFor(() -> false, 1000);
        tap("Send");

        // Passes only when exactly one voice message is added within 8 s, and recording must also
        // have stopped.
        assertNotNull(waitFor(() -> voiceMessages() == before + 1 ? true : null, 8000));
        assertFalse(MediaController.getInstance().isRecordingAudio());
    }

    @Test
    public void withTheMicrophoneRefusedTheRecordButtonAsksForItAndRecordsNothing() throws Exception {
        openDana(false);
        // The microphone is denied after the chat is open, so the refusal only meets the record
        // button's press.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // find without waiting is enough here, since openDana already waited for the chat to show.
        float[] c = center(find("Record voice message"));
        touch(MotionEvent.ACTION_DOWN, c[0], c[1]);
        touch(MotionEvent.ACTION_UP, c[0], c[1]);

        // The activity's shadow keeps the last permission request, and its first entry must be the
        // microphone.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(MediaController.getInstance().isRecordingAudio());
    }

    @Test
    public void theLockedRecordingShowsItsWordsInTheFieldAndSendsThemAsText() throws Exception {
        openDana(true);
        // The rest of this test relies on live text, so it fails here at once if VoiceLive is off.
        assertTrue(VoiceLive.isEnabled());
        int[] at = new int[2];
        View input = pausedWithLiveText(at);
        // the field's right end sends the words as a text message instead of the recording
        float x = at[0] + input.getWidth() - 20, y = at[1] + input.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);

        // Success is any shown TextView made only of recognizer words, with recording stopped.
        assertNotNull(waitFor(() -> spoken(root), 4000));
        assertFalse(MediaController.getInstance().isRecordingAudio());
    }

    /** Records locked with live text over the field, pauses, lets a frame lay out the field's text; the input, at its place in the window. */
    private View pausedWithLiveText(int[] at) throws Exception {
        // Waits up to 4 s for the overlay, lets 3 s of speech be recognized, pauses, then waits
        // 1.5 s more. Drawing the whole decor view into a throwaway bitmap runs one draw pass, so
        // the overlay lays out its text.
        recordLocked();
        assertNotNull("the live text shows over the field", waitFor(() -> findField(root), 4000));
        waitFor(() -> false, 3000);
        tap("Pause");
        waitFor(() -> false, 1500);
        root.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        // The input is the first child of the record button's parent; its window position is
        // written into at so callers can aim their taps.
        View input = ((ViewGroup) find("Record voice message").getParent()).getChildAt(0);
        input.getLocationInWindow(at);
        return input;
    }

    /**
     * The words the recognizer produces in these tests; a text built only from them counts as
     * recognized speech.
     */
    private static final java.util.List<String> LEXICON = java.util.Arrays.asList("hello", "there", "see", "you", "soon", "good", "morning", "friend");

    /** A shown text made only of the recogniser's words. */
    private static TextView spoken(View view) {
        // The text is lowercased and split on single spaces, so punctuation attached to a word
        // makes that token fail. For example, "hello there." gives "there.", which is not in
        // LEXICON.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0
                && LEXICON.containsAll(java.util.Arrays.asList(((TextView) view).getText().toString().toLowerCase().split(" ")))) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView t = spoken(((ViewGroup) view).getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }

    @org.junit.After
    public void dropTheRecording() {
        MediaController.getInstance().stopRecording(false, null);
    }

    private static VoiceFieldOverlay findField(View view) {
        // Returns the first overlay, depth-first, whose isShown2 is true.
        if (view instanceof VoiceFieldOverlay && ((VoiceFieldOverlay) view).isShown2()) return (VoiceFieldOverlay) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                VoiceFieldOverlay f = findField(((ViewGroup) view).getChildAt(i));
                if (f != null) return f;
            }
        }
        return null;
    }

    @Test
    public void aReceivedVoiceMessagesTranscribeShowsItsText() throws Exception {
        openDana(true);
        // Transcribe acts on the received voice message that is already in the chat.
        tap("Transcribe");

        // The bubble's text is the label, two newlines and then the transcript, so this prefix
        // also fixes the message's length at 0:02.
        TextView bubble = (TextView) waitFor(() -> find("Voice message 0:02\n\n"), 6000);
        assertNotNull(bubble);
        // Cutting off exactly the prefix leaves only the transcript, and every word in it must be
        // in LEXICON.
        String text = bubble.getText().toString().substring("Voice message 0:02\n\n".length());
        assertTrue(text, LEXICON.containsAll(java.util.Arrays.asList(text.toLowerCase().split(" "))));
    }

    private static void durations(View view, java.util.List<String> out) {
        // Collects every voice message label in tree order, shown or not.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith("Voice message")) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) durations(((ViewGroup) view).getChildAt(i), out);
        }
    }

    @Test
    public void thePausedRecordingsTrimSendsOnlyTheKeptPartWithItsWords() throws Exception {
        openDana(true);
        // without live text the paused recording's words show in the panel above the input
        VoiceLive.setEnabled(false);
        java.util.List<String> before = new java.util.ArrayList<>();
        // These are the labels present before recording; removing them later leaves only the new
        // message.
        durations(root, before);
        recordLocked();
        waitFor(() -> false, 4000);
        tap("Pause");
        org.telegram.ui.Components.voice.VoiceTextPanel panel = waitFor(() -> findPanel(root), 4000);
        assertNotNull(panel);
        // Waits for the panel to be ready with non-empty words, which serve as the whole
        // recording's text for the comparison below.
        String whole = waitFor(() -> panel.isReady() && !panel.getText().isEmpty() ? panel.getText() : null, 8000);
        assertNotNull(whole);
        View trim = waitFor(() -> find("Trim voice message"), 4000);
        assertNotNull(trim);
        MediaController controller = MediaController.getInstance();
        // Records the length before trimming, for the assert below.
        long total = controller.getRecordingDurationMs();
        // the right handle is dragged to a third of the waveform, inside the speech
        float[] c = center(trim);
        // The drag starts 10 px inside the right edge and ends at the centre minus a sixth of the
        // width, a third of the way from the left edge. For a 300 px view it moves from x+290 to
        // x+100.
        touch(MotionEvent.ACTION_DOWN, c[0] + trim.getWidth() / 2f - 10, c[1]);
        touch(MotionEvent.ACTION_MOVE, c[0] - trim.getWidth() / 6f, c[1]);
        touch(MotionEvent.ACTION_UP, c[0] - trim.getWidth() / 6f, c[1]);
        // The kept length comes from the controller's trim bounds; a third of the waveform must
        // leave well under half of the total.
        long kept = controller.getRecordingTrimEndMs() - controller.getRecordingTrimStartMs();
        assertTrue(kept + " of " + total, kept < total / 2);
        // the words are those of the kept part
        String part = waitFor(() -> panel.isReady() ? panel.getText() : null, 8000);
        // The new text must be shorter than the whole text and a case-insensitive prefix of it, so
        // the words follow the trim.
        assertTrue(part + " of " + whole, part.length() < whole.length() && whole.toLowerCase().startsWith(part.toLowerCase()));
        tap("Send");

        java.util.List<String> sent = waitFor(() -> {
            java.util.List<String> now = new java.util.ArrayList<>();
            durations(root, now);
            // remove drops only one occurrence for each earlier label, so equal labels are still
            // balanced out, and exactly one label must remain.
            for (String s : before) now.remove(s);
            return now.size() == 1 ? now : null;
        }, 8000);
        assertNotNull(sent);
        // The expected duration rounds kept to whole seconds, so 1400 ms gives 1. The sent label
        // must also end with the trimmed words.
        String label = "Voice message " + org.telegram.messenger.AndroidUtilities.formatDuration((int) Math.round(kept / 1000.0), false);
        assertTrue(sent.get(0), sent.get(0).startsWith(label) && sent.get(0).endsWith(part));
    }

    private static org.telegram.ui.Components.voice.VoiceTextPanel findPanel(View view) {
        // Returns the first shown panel, depth-first.
        if (view instanceof org.telegram.ui.Components.voice.VoiceTextPanel && view.isShown()) return (org.telegram.ui.Components.voice.VoiceTextPanel) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                org.telegram.ui.Components.voice.VoiceTextPanel p = findPanel(((ViewGroup) view).getChildAt(i));
                if (p != null) return p;
            }
        }
        return null;
    }

    @Test
    public void tappingTheFieldsWordsEditsThemDrawnOnceAndTheEditIsSent() throws Exception {
        openDana(true);
        int[] at = new int[2];
        View input = pausedWithLiveText(at);
        VoiceFieldOverlay field = findField(root);
        // the words' line, above the field's bottom padding
        float wordsY = at[1] + input.getHeight() - org.telegram.messenger.AndroidUtilities.dp(22);
        touch(MotionEvent.ACTION_DOWN, at[0] + 60, wordsY);
        touch(MotionEvent.ACTION_UP, at[0] + 60, wordsY);
        // The editor is the focused EditText that is not the input's own focus and already holds
        // the words.
        android.widget.EditText editor = waitFor(() -> root.findFocus() instanceof android.widget.EditText && root.findFocus() != input.findFocus() && ((android.widget.EditText) root.findFocus()).length() > 0 ? (android.widget.EditText) root.findFocus() : null, 4000);
        assertNotNull("the words open for editing", editor);

        // a few frames: the overlay places the editor on its text area
        android.graphics.Bitmap frame = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        // Four draws with 100 ms pauses give the overlay frames in which to move the editor onto
        // its text area.
        for (int i = 0; i < 4; i++) {
            root.draw(new android.graphics.Canvas(frame));
            waitFor(() -> false, 100);
        }
        // the editor draws the words: the overlay leaves its area empty, and it lies in the field
        android.graphics.Bitmap overlay = android.graphics.Bitmap.createBitmap(field.getWidth(), field.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        field.draw(new android.graphics.Canvas(overlay));
        int[] e = new int[2], f = new int[2];
        editor.getLocationInWindow(e);
        field.getLocationInWindow(f);
        int drawn = 0;
        // The editor's window rectangle is shifted by the overlay's window position into overlay
        // coordinates. Any pixel there with alpha above 0 means the overlay drew under the editor,
        // so the words would show twice.
        for (int y = e[1] - f[1]; y < e[1] - f[1] + editor.getHeight(); y++) {
            for (int x = e[0] - f[0]; x < e[0] - f[0] + editor.getWidth(); x++) {
                if (android.graphics.Color.alpha(overlay.getPixel(x, y)) > 0) drawn++;
            }
        }
        assertEquals(0, drawn);
        // The editor must also lie vertically inside the input.
        assertTrue(e[1] + "+" + editor.getHeight() + " in " + at[1] + "+" + input.getHeight(), e[1] >= at[1] && e[1] + editor.getHeight() <= at[1] + input.getHeight());

        // friend is in LEXICON, so the edited text still passes spoken.
        editor.getText().append(" friend");
        waitFor(() -> false, 300);
        touch(MotionEvent.ACTION_DOWN, at[0] + input.getWidth() - 20, at[1] + input.getHeight() / 2f);
        touch(MotionEvent.ACTION_UP, at[0] + input.getWidth() - 20, at[1] + input.getHeight() / 2f);
        // The sent text must be a TextView that is not an editor and that ends with the added
        // word.
        assertNotNull(waitFor(() -> { TextView t = spoken(root); return t != null && !(t instanceof android.widget.EditText) && t.getText().toString().endsWith(" friend") ? t : null; }, 4000));
        assertFalse(MediaController.getInstance().isRecordingAudio());
    }

    @Test
    public void theFieldsEnhanceRestylesTheWordsThatAreThenSentAsText() throws Exception {
        openDana(true);
        recordLocked();
        assertNotNull(waitFor(() -> findField(root), 4000));
        waitFor(() -> false, 3000);
        tap("Pause");
        waitFor(() -> false, 1500);
        root.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        int[] at = new int[2];
        View input = ((ViewGroup) find("Record voice message").getParent()).getChildAt(0);
        input.getLocationInWindow(at);
        float right = at[0] + input.getWidth(), y = at[1] + input.getHeight() / 2f;
        // Enhance stands left of the styles' chevron and the send-as-text end
        float x = right - org.telegram.messenger.AndroidUtilities.dp(104);
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        // Waits 3 s for the enhanced words before sending them from the field's right end.
        waitFor(() -> false, 3000);
        touch(MotionEvent.ACTION_DOWN, right - 20, y);
        touch(MotionEvent.ACTION_UP, right - 20, y);

        // the stand-in's Enhance proofreads: a capital first and a full stop last
        assertNotNull(waitFor(() -> enhanced(root), 4000));
    }

    private static TextView enhanced(View view) {
        if (view instanceof TextView && view.isShown()) {
            String text = ((TextView) view).getText().toString();
            // Requires a capital first letter, then only lowercase letters and spaces, and a final
            // full stop; after the stop is dropped, every word must be in LEXICON. "Good morning
            // friend." passes, while "good morning" does not.
            if (text.matches("[A-Z][a-z ]*\\.") && LEXICON.containsAll(java.util.Arrays.asList(text.toLowerCase().replace(".", "").split(" ")))) {
                return (TextView) view;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView t = enhanced(((ViewGroup) view).getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }
}
