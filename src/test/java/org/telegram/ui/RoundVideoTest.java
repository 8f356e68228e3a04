/*
 * Plays, floats, records and trims round video messages in a Robolectric chat. Each test opens a
 * stub chat through roundOfSamsChat and drives it with synthetic touches. The looper advances in
 * 16 ms frames through idle. MediaController and PipCoordinator are process-wide singletons, so
 * reset clears both after each test. The floating window is found through WindowManagerGlobal's
 * view list, because it lives outside the activity's decor view. The recording tests record about
 * 3 s and check the sent duration and first picture.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.telegram.messenger.MainLooperWait.waitFor;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.MessageObject;
import org.telegram.ui.Cells.ChatMessageCell;
import org.telegram.ui.Components.RoundVideoPip;
import org.telegram.utils.pip.PipCoordinator;
import org.telegram.utils.pip.PipSession;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class RoundVideoTest {

    private View root;

    @After
    public void reset() {
        // Clearing both singletons makes the next test build a fresh player and floating-window
        // coordinator instead of inheriting this test's state.
        ReflectionHelpers.setStaticField(MediaController.class, "Instance", null);
        ReflectionHelpers.setStaticField(PipCoordinator.class, "instance", null);
    }

    private void idle(long ms) throws InterruptedException {
        // Advances the main looper one 16 ms frame at a time and sleeps 2 ms of real time between
        // frames for background threads. For example, 400 ms runs 25 steps.
        for (long t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(2);
        }
    }

    /**
     * Sends DOWN, then optionally one MOVE shifted by dx, then UP at the shifted point. This makes
     * a tap, a long press or a drag depending on holdMs and dx, and 400 ms of frames follow.
     */
    private void touch(View view, float x, float y, long holdMs, float dx) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(holdMs);
        if (dx != 0) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y, 0));
        idle(400);
    }

    private void press(String text, long holdMs) throws InterruptedException {
        View view = waitFor(() -> ChatMediaTest.find(root, ChatMediaTest.text(text)));
        assertNotNull(text, view);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        touch(view.getRootView(), at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, holdMs, 0);
    }

    /**
     * Opens the chat and waits until an ImageView with a drawable sits in a parent described as
     * "Video message"; that parent, the round, is returned.
     */
    private View roundOfSamsChat() throws InterruptedException {
        root = Robolectric.buildActivity(LaunchActivity.class).setup().get().getWindow().getDecorView();
        press("Sam Okafor", 50);
        // the round shows its first picture once its file is loaded
        return waitFor(() -> {
            View frame = ChatMediaTest.find(root, v -> v instanceof ImageView && ((ImageView) v).getDrawable() != null
                    && v.getParent() instanceof View && "Video message".equals(String.valueOf(((View) v.getParent()).getContentDescription())));
            return frame != null ? (View) frame.getParent() : null;
        });
    }

    /** Plays the round and scrolls the chat to its oldest messages; gives the floating window. */
    private View playAndScrollAway(View round) throws InterruptedException {
        press("Video message", 50);
        assertTrue(MediaController.getInstance().getPlayingMessageObject().isRoundVideo());
        ((RecyclerView) round.getParent().getParent()).scrollBy(0, -AndroidUtilities.dp(2000));
        PipSession session = waitFor(() -> PipCoordinator.getInstance().findFloating(), 2000);
        assertTrue(session.content instanceof RoundVideoPip);
        return waitFor(() -> {
            // The private mViews list of WindowManagerGlobal is read by reflection. The floating
            // window is the shown view whose class name ends in FloatingHost$RootView.
            List<View> views = ReflectionHelpers.getField(ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(getClass().getClassLoader(), "android.view.WindowManagerGlobal"), "getInstance"), "mViews");
            for (View view : views) {
                if (view.getClass().getName().endsWith("FloatingHost$RootView") && view.isShown()) return view;
            }
            return null;
        }, 2000);
    }

    @Test
    public void aPlayingRoundScrolledAwayFloatsAndItsCloseButtonStopsIt() throws Exception {
        View window = playAndScrollAway(roundOfSamsChat());
        // An ordinary round's floating window must not carry FLAG_SECURE.
        assertEquals(0, ((WindowManager.LayoutParams) window.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_SECURE);

        // a tap shows the window's controls, one on its cross closes it
        touch(window, window.getWidth() / 2f, window.getHeight() / 2f, 50, 0);
        // Targets a point the same distance from the top and right edges, 0.1464 of the width plus
        // 18 dp, where the test expects the close cross.
        float inset = window.getWidth() * 0.1464f + AndroidUtilities.dp(18);
        touch(window, window.getWidth() - inset, inset, 50, 0);

        // The supplier gives null once no floating session remains and false otherwise; assertNull
        // requires its final result to be null.
        assertNull(waitFor(() -> PipCoordinator.getInstance().findFloating() == null ? null : false, 1000));
        // Closing the window must also stop playback, not only hide it.
        assertNull(MediaController.getInstance().getPlayingMessageObject());
    }

    @Test
    public void aViewOnceRoundFloatsInASecureWindow() throws Exception {
        View round = roundOfSamsChat();
        MessageObject message = ((ChatMessageCell) round.getParent()).getMessageObject();
        // The media's ttl_seconds is set on the already loaded message before playback, so the
        // floating window is built from the changed message.
        message.messageOwner.media.ttl_seconds = 0x7FFFFFFF;

        View window = playAndScrollAway(round);

        assertTrue((((WindowManager.LayoutParams) window.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }

    @Test
    public void aRecordedRoundTrimmedToItsFirstQuarterIsSentShorter() throws Exception {
        roundOfSamsChat();
        // A short press on the voice button and then a 700 ms hold on the video button start the
        // recording. Three seconds of frames follow before Stop.
        press("Record voice message", 50);
        press("Record video message", 700);
        idle(3000);
        press("Stop", 50);
        View bar = waitFor(() -> ChatMediaTest.find(root, ChatMediaTest.text("Trim video message")));
        // the right handle, from the middle to a quarter
        touch(bar, bar.getWidth() / 2f, bar.getHeight() / 2f, 50, -bar.getWidth() / 4f);
        press("Send", 50);

        ChatMessageCell sent = waitFor(() -> (ChatMessageCell) ChatMediaTest.find(root, v -> v instanceof ChatMessageCell && ((ChatMessageCell) v).getMessageObject().isOut()
                && ((ChatMessageCell) v).getMessageObject().isRoundVideo()));
        assertNotNull(sent);
        double seconds = sent.getMessageObject().getDuration();
        assertTrue("sent " + seconds + " s of 3 s", seconds > 0.5 && seconds < 1.2);
        // its file is a video whose picture the chat shows
        assertNotNull(waitFor(() -> ChatMediaTest.find(sent, v -> v instanceof ImageView && ((ImageView) v).getDrawable() != null)));
    }

    @Test
    public void aRoundTrimmedOffItsKeyFrameIsReencodedAndSent() throws Exception {
        roundOfSamsChat();
        press("Record voice message", 50);
        press("Record video message", 700);
        idle(3000);
        press("Stop", 50);
        View bar = waitFor(() -> ChatMediaTest.find(root, ChatMediaTest.text("Trim video message")));
        // the left handle, from the start to a quarter: no key frame there
        touch(bar, AndroidUtilities.dp(2), bar.getHeight() / 2f, 50, bar.getWidth() / 4f);
        press("Send", 50);

        ChatMessageCell sent = waitFor(() -> (ChatMessageCell) ChatMediaTest.find(root, v -> v instanceof ChatMessageCell && ((ChatMessageCell) v).getMessageObject().isOut()
                && ((ChatMessageCell) v).getMessageObject().isRoundVideo()), 5000);
        assertNotNull(sent);
        double seconds = sent.getMessageObject().getDuration();
        assertTrue("sent " + seconds + " s of 3 s", seconds > 2 && seconds < 3);
        // its first picture is the camera's (a QR code, dark and light), decoded and encoded again
        Bitmap picture = waitFor(() -> MediaController.getVideoFrame(FileLoader.getInstance(0).getPathToMessage(sent.getMessageObject().messageOwner), 0));
        int dark = 0, light = 0;
        // Samples every fourth pixel along the middle row. Green below 64 counts as dark and above
        // 192 as light, and more than 4 of each are required.
        for (int x = 0; x < picture.getWidth(); x += 4) {
            int green = Color.green(picture.getPixel(x, picture.getHeight() / 2));
            dark += green < 64 ? 1 : 0;
            light += green > 192 ? 1 : 0;
        }
        assertTrue(dark + " dark, " + light + " light", dark > 4 && light > 4);
    }
}
