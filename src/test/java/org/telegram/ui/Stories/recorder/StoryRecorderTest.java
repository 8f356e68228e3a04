/*
 * End-to-end tests of adding speech captions to a story video, run on LaunchActivity with native
 * graphics on a 360x720 dp xhdpi screen. Each test opens the activity, pauses the Choreographer,
 * and reaches the story editor through pickTalk, which taps "New story" and then the "talk.mp4"
 * item. find() looks for visible views in the latest showing dialog first and then in the
 * activity's root. tap() sends a centred DOWN and UP through the window and then waits 300 ms. The
 * tests check that captions built from the recognised speech reach the server held by
 * ShadowConnectionsManager with their times, that a story without captions has none, and that
 * reopening the same video still offers captions.
 */
package org.telegram.ui.Stories.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.telegram.messenger.MainLooperWait.waitFor;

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
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.telegram.messenger.VideoEditedInfo;
import org.telegram.tgnet.ShadowConnectionsManager;
import org.telegram.tgnet.StandInStories;
import org.telegram.ui.Components.Paint.Views.CaptionsView;
import org.telegram.ui.Dictation.DictationAsr;
import org.telegram.ui.LaunchActivity;

import java.io.File;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class StoryRecorderTest {

    private View root;

    private static View find(View view, Predicate<View> match) {
        // isShown() is false if this view or any ancestor is not visible, so a hidden subtree is
        // skipped as a whole.
        if (!view.isShown()) return null;
        if (match.test(view)) return view;
        // Children are checked from last to first, so the child drawn on top wins when two of them
        // match.
        for (int i = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    private View find(Predicate<View> match) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog covers the activity, so its views are searched before the root's.
        View found = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), match) : null;
        return found != null ? found : find(root, match);
    }

    private static Predicate<View> text(String text) {
        // && binds tighter than ||. A view matches if it is a TextView with exactly this text, or
        // if its content description equals the text.
        return v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text) || v.getContentDescription() != null && v.getContentDescription().toString().equals(text);
    }

    private void tap(String text) throws InterruptedException {
        View view = waitFor(() -> find(text(text)));
        assertNotNull(text + " in " + LaunchActivity.getLastFragment(), view);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre is in window coordinates, which is also what the window's root view expects
        // for dispatched events.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The condition never holds, so this call only waits out its 300 ms.
        waitFor(() -> false, 300);
    }

    private StoryRecorder openWith(String language) throws Exception {
        root = Robolectric.buildActivity(LaunchActivity.class).setup().get().getWindow().getDecorView();
        // Frames only with the clock: the editor plays its video for as long as it is open.
        ShadowChoreographer.setPaused(true);
        // The user has downloaded a language in the speech settings.
        tap("Settings");
        tap("Speech to Text");
        // The model lookup can return null at first, so the test waits until there is a model for
        // the language before asking to download it.
        waitFor(() -> DictationAsr.modelOf(language));
        DictationAsr.download(DictationAsr.modelOf(language));
        waitFor(() -> DictationAsr.isDownloaded(DictationAsr.modelOf(language)));
        // With the model on disk, the test leaves the settings screen and goes back to the chats
        // list, where "New story" is found.
        LaunchActivity.getLastFragment().finishFragment(false);
        tap("Chats");
        return pickTalk();
    }

    private StoryRecorder pickTalk() throws InterruptedException {
        tap("New story");
        tap("talk.mp4");
        // The editor opened for the picked video is the top fragment, and the cast fails if
        // anything else is on top.
        return (StoryRecorder) LaunchActivity.getLastFragment();
    }

    @Test
    public void aNewUsersCaptionsFromTheVideosSpeechArePostedWithTheStory() throws Exception {
        root = Robolectric.buildActivity(LaunchActivity.class).setup().get().getWindow().getDecorView();
        ShadowChoreographer.setPaused(true);
        // No model was downloaded beforehand, so the editor has to fetch the speech models by
        // itself before it offers captions.
        StoryRecorder editor = pickTalk();
        // the editor asks for the speech models; captions are offered once the language model is there
        tap("Add captions");
        // Waits for a visible CaptionsView that already holds at least one segment.
        CaptionsView captions = (CaptionsView) waitFor(() -> find(v -> v instanceof CaptionsView && ((CaptionsView) v).getSegments().size() > 0));
        assertNotNull(captions);
        // the segment under the playhead shows, with words the recogniser heard in the audio
        assertNotNull(waitFor(() -> captions.getText().length() > 0 ? captions : null));
        String heard = captions.getSegments().get(0).text.toString();
        // The recognised text may hold only lowercase letters and spaces. The failure message
        // shows what was heard.
        assertTrue(heard, heard.matches("[a-z ]+"));

        tap("Post story");
        StandInStories stories = ShadowConnectionsManager.server().stories;
        assertNotNull(waitFor(() -> stories.posted.isEmpty() ? null : stories.posted.get(0)));
        // The uploaded document must have the same byte size as the video file on disk, found
        // relative to the test's working directory.
        assertEquals(new File("../stubs/gallery/talk.mp4").length(), stories.posted.get(0).document.size);
        VideoEditedInfo.MediaEntity first = editor.editedInfo.mediaEntities.get(0);
        assertEquals(11, first.type);
        // The first media entity in the editor's edited info has type 11 and carries the first
        // segment's text.
        assertEquals(heard, first.text);
        // the server keeps the story's captions with their times
        assertEquals(captions.getSegments().size(), stories.posted.get(0).captions.size());
        assertEquals(heard, stories.posted.get(0).captions.get(0).text);
        // The time at which the caption ends travels unchanged from the entity to the stored
        // caption.
        assertEquals(first.captionEnd, stories.posted.get(0).captions.get(0).end);
    }

    @Test
    public void aStoryPostedWithoutCaptionsHasNone() throws Exception {
        root = Robolectric.buildActivity(LaunchActivity.class).setup().get().getWindow().getDecorView();
        ShadowChoreographer.setPaused(true);
        pickTalk();
        tap("Post story");
        StandInStories stories = ShadowConnectionsManager.server().stories;
        assertNotNull(waitFor(() -> stories.posted.isEmpty() ? null : stories.posted.get(0)));
        // Posting without tapping "Add captions" must store an empty caption list, not a missing
        // one.
        assertTrue(stories.posted.get(0).captions.isEmpty());
    }

    @Test
    public void reopeningTheSameVideoStillOffersCaptions() throws Exception {
        // openWith downloads the English model through the speech settings first, so captions are
        // offered as soon as the editor opens.
        openWith("en");
        assertNotNull(waitFor(() -> find(text("Add captions"))));
        LaunchActivity.getLastFragment().finishFragment(false);
        // Waits up to 2 s for the editor to leave the top of the fragment stack before the video
        // is picked again.
        assertNotNull(waitFor(() -> !(LaunchActivity.getLastFragment() instanceof StoryRecorder), 2000));
        // the language found for this video is reused, so no detection reports it available again
        pickTalk();
        assertNotNull(waitFor(() -> find(text("Add captions")), 3000));
    }
}
