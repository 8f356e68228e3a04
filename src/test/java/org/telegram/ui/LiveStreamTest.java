/*
 * Exercises live streams and stories under Robolectric with native graphics, so drawn pixels can
 * be read back. It covers opening a chat's stream from its bar, floating it in a window found
 * through WindowManagerGlobal, expanding it again, picture-in-picture on leaving the app, server
 * errors, and stories opened from a chat header's avatar. Checks combine visible text with colours
 * sampled at fractions of a view's size, such as a strongly blue point for the stream's frames.
 * One test sets the standin.partsStopped system property so its stream has no frames to show.
 * leave() clears that property and closes any call, stream screen or story viewer after each test.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.telegram.messenger.MainLooperWait.waitFor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.telegram.messenger.voip.VoIPService;
import org.telegram.ui.Components.voip.RtmpStreamPipContent;
import org.telegram.ui.Stories.StoryViewer;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class LiveStreamTest {

    /**
     * Depth-first search like GroupCallTest's, but it matches only a TextView's text (as a
     * substring) and never a content description. Hidden subtrees are skipped.
     */
    private static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Builds a fresh LaunchActivity, taps the chat by name and then its Live stream bar, and waits
     * only for the stream screen's static instance; it does not wait for the call to connect.
     */
    private static void openStream(String chat) throws InterruptedException {
        View root = Robolectric.buildActivity(LaunchActivity.class).setup().get().getWindow().getDecorView();
        tap(root, chat);
        tap(root, "Live stream");
        assertNotNull(waitFor(() -> RtmpStreamActivity.instance));
    }

    /** Floats the open stream once its call is joined: before that, Float leaves it on its screen. */
    private static void floatStream() throws InterruptedException {
        assertNotNull(waitFor(() -> VoIPService.getSharedInstance() != null && VoIPService.getSharedInstance().groupCall != null));
        tap(screen(), "Float");
        // isFloating must become true, so a Float tap that had no effect fails here.
        assertTrue(waitFor(RtmpStreamPipContent::isFloating));
    }

    /**
     * Taps the centre of the first view labelled text: DOWN, then UP 50 ms later, sent through
     * root. For example, a view at (40, 600) sized 280x96 is tapped at (180, 648).
     */
    private static void tap(View root, String text) throws InterruptedException {
        View view = waitFor(() -> find(root, text));
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * The open stream screen's decor view; RtmpStreamActivity.instance must be non-null when this
     * is called.
     */
    private static View screen() {
        return RtmpStreamActivity.instance.getWindow().getDecorView();
    }

    /**
     * Reads WindowManagerGlobal's mViews list by reflection and picks the first root whose class
     * name ends in FloatingHost$RootView and that has a non-zero width. Returns null while there
     * is none.
     */
    private static View floatingWindow() {
        List<View> views = ReflectionHelpers.getField(ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(LiveStreamTest.class.getClassLoader(), "android.view.WindowManagerGlobal"), "getInstance"), "mViews");
        for (View view : views) {
            if (view.getClass().getName().endsWith("FloatingHost$RootView") && view.getWidth() > 0) {
                return view;
            }
        }
        return null;
    }

    /** The picture of a view as the screen composes it (a texture's once drawn), at a point of it. */
    private static int pixel(View view, float x, float y) {
        if (view == null) {
            return 0;
        }
        // The bitmap is the view's size, and the point is taken as fractions of it: (0.5, 0.72) on
        // a 720x1440 view reads pixel (360, 1036). A null view gives 0, which is never blue, so a
        // polling caller just keeps waiting.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel((int) (x * view.getWidth()), (int) (y * view.getHeight()));
    }

    private static int floatingPixel(float x, float y) {
        return pixel(floatingWindow(), x, y);
    }

    private static boolean isBlue(int pixel) {
        // Strongly blue and nearly free of red and green. For example, 0xFF0A10F0 has blue 240 and
        // red plus green of 10 + 16 = 26, so it counts.
        return Color.blue(pixel) > 200 && Color.red(pixel) + Color.green(pixel) < 40;
    }

    @After
    public void leave() {
        System.clearProperty("standin.partsStopped");
        VoIPService service = VoIPService.getSharedInstance();
        if (service != null) {
            service.hangUp();
        }
        // instance is null once the stream has floated, so the screen is dismissed only when it is
        // still up.
        if (RtmpStreamActivity.instance != null) {
            RtmpStreamActivity.instance.dismiss();
        }
        // a story left open would keep its player rejoining the stand-in's stream in later tests
        if (org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof org.telegram.ui.Stories.StoryViewer) {
            org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        }
    }

    @Test
    public void cityNewsStreamPlaysItsPartsAndFloats() throws InterruptedException {
        openStream("City News");
        assertNotNull(waitFor(() -> find(screen(), "Live · ")));
        // Read once the status is shown, so the later check measures two seconds of progress from
        // this point.
        long first = VoIPService.getSharedInstance().getRtmpPositionMs();
        // three one-second parts play one after another
        assertNotNull(waitFor(() -> VoIPService.getSharedInstance().getRtmpPositionMs() >= first + 2000));

        floatStream();
        assertNull(RtmpStreamActivity.instance);
        assertTrue(VoIPService.getSharedInstance().groupCall.call.rtmp_stream);
        // the window shows the parts' picture: one colour, YUV (41, 240, 110), blue
        Integer blue = waitFor(() -> {
            int pixel = floatingPixel(0.5f, 0.5f);
            return isBlue(pixel) ? pixel : null;
        });
        // The failure message is the centre pixel in hex, showing which colour was there instead
        // of blue.
        assertNotNull(Integer.toHexString(floatingPixel(0.5f, 0.5f)), blue);
    }

    @Test
    public void leavingTheAppFromTheStreamsScreenShowsItInPictureInPicture() throws InterruptedException {
        // Picture-in-picture is declared available before this test's own controller is built, so
        // the test can drive userLeaving, pause and resume by hand.
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        org.robolectric.android.controller.ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        View root = controller.get().getWindow().getDecorView();
        tap(root, "City News");
        tap(root, "Live stream");
        // Waits until the stream screen exists and the point at 72% of its height is blue, before
        // leaving the app.
        assertNotNull(waitFor(() -> RtmpStreamActivity.instance != null && isBlue(pixel(screen(), 0.5f, 0.72f))));

        // home: the app asked for picture-in-picture, and the window shows the stream's picture
        controller.userLeaving();
        assertTrue(ShadowPipActivityClient.params.isAutoEnterEnabled());
        controller.get().enterPictureInPictureMode(ShadowPipActivityClient.params);
        controller.get().onPictureInPictureModeChanged(true, controller.get().getResources().getConfiguration());
        controller.pause();
        // In picture-in-picture the activity's own decor view is sampled at its centre.
        assertNotNull(waitFor(() -> isBlue(pixel(root, 0.5f, 0.5f))));

        // open: the stream's screen is back; closing it leaves nothing that asks for picture-in-picture
        controller.get().onPictureInPictureModeChanged(false, controller.get().getResources().getConfiguration());
        controller.resume();
        assertNotNull(waitFor(() -> screen().isShown() && find(screen(), "Live · ") != null));
        tap(screen(), "Leave");
        // After Leave, either no params are captured any more or they no longer request
        // auto-enter.
        assertNotNull(waitFor(() -> ShadowPipActivityClient.params == null || !ShadowPipActivityClient.params.isAutoEnterEnabled()));
    }

    @Test
    public void aFloatingStreamsExpandOpensItsScreen() throws InterruptedException {
        openStream("City News");
        floatStream();
        // a tap shows the window's controls; the expand control is its top left corner
        for (int i = 0; i < 2; i++) {
            long t = SystemClock.uptimeMillis();
            floatingWindow().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
            floatingWindow().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 20, 0));
            waitFor(() -> false, 1000);
        }
        // Expanding brings back a stream screen instance that shows the live status.
        assertNotNull(waitFor(() -> RtmpStreamActivity.instance != null && find(screen(), "Live · ") != null));
        // the stream's picture on its screen
        assertNotNull(waitFor(() -> isBlue(pixel(screen(), 0.5f, 0.72f))));
    }

    @Test
    public void aFloatingStreamWithoutFramesShowsTheChannelsAvatar() throws InterruptedException {
        // Set before the stream opens. The floating tile must then have a green-heavy centre
        // (green above 100) and a dark point near the top left (green below 48).
        System.setProperty("standin.partsStopped", "true");
        openStream("City News");
        floatStream();
        // the stalled tile: the avatar in the middle of a dark tile
        assertNotNull(waitFor(() -> Color.green(floatingPixel(0.5f, 0.5f)) > 100 && Color.green(floatingPixel(0.05f, 0.1f)) < 48));
    }

    @Test
    public void aStreamTheServerDoesNotHaveShowsItsError() throws InterruptedException {
        openStream("Harbor Radio");
        // For a stream the server does not have, the error text appears on the stream's screen and
        // no call service remains.
        assertNotNull(waitFor(() -> find(screen(), "GROUPCALL_INVALID")));
        assertNull(VoIPService.getSharedInstance());
    }

    /** The story opened from the ringed avatar of the chat's header: its screen. */
    private static View openStory(String chat) throws InterruptedException {
        View root = Robolectric.buildActivity(LaunchActivity.class).setup().get().getWindow().getDecorView();
        tap(root, chat);
        View avatar = waitFor(() -> {
            // Matches through ChatMediaTest's predicate search: a view described as Profile
            // picture that also has a click listener.
            View view = ChatMediaTest.find(root, v -> "Profile picture".equals(String.valueOf(v.getContentDescription())) && v.hasOnClickListeners());
            return view;
        });
        assertNotNull(avatar);
        avatar.performClick();
        // Returns the decor view of the latest dialog once it is a showing StoryViewer; anything
        // else yields null, so the wait goes on.
        return waitFor(() -> ShadowDialog.getLatestDialog() instanceof StoryViewer && ShadowDialog.getLatestDialog().isShowing() ? ShadowDialog.getLatestDialog().getWindow().getDecorView() : null);
    }

    @Test
    public void cityNewsLiveStoryOpensFromItsAvatarAndPlays() throws InterruptedException {
        View story = openStory("City News");
        TextView status = (TextView) waitFor(() -> find(story, "Live · "));
        assertNotNull(status);
        String first = status.getText().toString();
        // The status text must change while still starting with Live · , which shows that the live
        // story keeps playing.
        assertNotNull(waitFor(() -> !status.getText().toString().equals(first) && status.getText().toString().startsWith("Live · ")));
        // the stream's picture (the parts' one colour, blue) on the viewer's black background
        assertNotNull(waitFor(() -> Color.blue(pixel(story, 0.5f, 0.5f)) > 200 && Color.red(pixel(story, 0.5f, 0.5f)) < 20 && pixel(story, 0.5f, 0.05f) == Color.BLACK));
        ShadowDialog.getLatestDialog().dismiss();
    }

    @Test
    public void samsVideoStoryOpensFromItsAvatarAndPlaysItsFile() throws InterruptedException {
        View story = openStory("Sam Okafor");
        // the story's video (stubs/files/8004.mp4, 3.96 s) loaded from the server and playing
        assertNotNull(waitFor(() -> find(story, "0:01 / 0:03")));
        // the video's square picture (the lake's hill low in it) in the middle of the viewer's black, made once drawn
        assertNotNull(waitFor(() -> Color.blue(pixel(story, 0.5f, 0.7f)) > 150 && Color.red(pixel(story, 0.5f, 0.7f)) < 100 && pixel(story, 0.5f, 0.1f) == Color.BLACK));
        ShadowDialog.getLatestDialog().dismiss();
    }

    @Test
    public void anEndedLiveStoryShowsItsError() throws InterruptedException {
        // An ended live story shows the same error text inside the viewer as the stream screen
        // does.
        View story = openStory("Harbor Radio");
        assertNotNull(waitFor(() -> find(story, "GROUPCALL_INVALID")));
        ShadowDialog.getLatestDialog().dismiss();
    }
}
