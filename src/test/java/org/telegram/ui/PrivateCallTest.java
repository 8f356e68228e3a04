/*
 * Places one-to-one calls from a profile's Call button. It follows the call screen through
 * connecting, system picture-in-picture, screen sharing, video from a camera picture, a busy peer,
 * a refused capture, and hanging up while ringing. callFromProfile turns on the picture-in-picture
 * feature, waits for the user to load, opens the profile and taps Call. find matches a shown
 * view's text or content description, topmost first, and findClass matches a shown view by simple
 * class name. System properties read at launch steer two of the tests and are cleared in finally.
 * endCall hangs up any call still running.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.telegram.messenger.MainLooperWait.waitFor;

import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.voip.StandInScreenCapture;
import org.telegram.messenger.voip.VoIPService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PrivateCallTest {

    @After
    public void endCall() {
        // The shared instance is null once a call has ended, as the tests assert, so there is
        // nothing to hang up in that case.
        VoIPService service = VoIPService.getSharedInstance();
        if (service != null) {
            service.hangUp();
        }
    }

    private static View find(View view, String text) {
        // The label is the text for text views and the content description for other views, so
        // buttons labelled only by a description are found too.
        CharSequence label = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        if (view.isShown() && label != null && label.toString().equals(text)) {
            return view;
        }
        for (int i = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View findClass(View view, String simpleName) {
        if (view.isShown() && view.getClass().getSimpleName().equals(simpleName)) {
            return view;
        }
        for (int i = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--) {
            View found = findClass(((ViewGroup) view).getChildAt(i), simpleName);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View callFromProfile(ActivityController<LaunchActivity> controller, long userId) throws InterruptedException {
        // The device is marked as supporting picture-in-picture before the call screen opens.
        shadowOf(controller.get().getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        View root = controller.get().getWindow().getDecorView();
        // The user must be loaded before ProfileActivity.of can show the profile.
        assertNotNull(waitFor(() -> MessagesController.getInstance(0).getUser(userId)));
        LaunchActivity.getLastFragment().presentFragment(ProfileActivity.of(userId));
        waitFor(() -> find(root, "Call")).performClick();
        assertTrue(waitFor(() -> LaunchActivity.getLastFragment() instanceof VoIPFragment));
        return root;
    }

    @Test
    public void callToDanaConnectsShowsItsPipOutsideTheAppSharesTheScreenAndEnds() throws InterruptedException {
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        View root = callFromProfile(controller, 1002);
        VoIPService service = VoIPService.getSharedInstance();
        assertTrue(waitFor(() -> service.getCallState() == VoIPService.STATE_ESTABLISHED));
        // A "00:00" timer on screen confirms that the connected call view is up.
        assertNotNull(waitFor(() -> find(root, "00:00")));

        // home: the system takes the app into picture-in-picture, as its params ask
        PictureInPictureParams params = ShadowPipActivityClient.params;
        assertTrue(params.isAutoEnterEnabled());
        // This order follows leaving with the home button: userLeaving, entering
        // picture-in-picture, the mode-change callback, then pause. The call's pip view must then
        // show the peer's name and no End Call button.
        controller.userLeaving();
        controller.get().enterPictureInPictureMode(params);
        controller.get().onPictureInPictureModeChanged(true, controller.get().getResources().getConfiguration());
        controller.pause();
        View pip = waitFor(() -> findClass(root, "CallSystemPipView"));
        assertNotNull(pip);
        assertNotNull(find(pip, "Dana Reyes"));
        assertNull(find(root, "End Call"));

        // The shadow's flag is cleared so the activity reports that it has left picture-in-picture
        // before the callback and resume. The full call screen then returns.
        ReflectionHelpers.setField(shadowOf(controller.get()), "isInPictureInPictureMode", false);
        controller.get().onPictureInPictureModeChanged(false, controller.get().getResources().getConfiguration());
        controller.resume();
        assertNotNull(waitFor(() -> find(root, "End Call")));
        assertNull(findClass(root, "CallSystemPipView"));

        find(root, "Share screen").performClick();
        // The capture permission request is answered with consent, and answer must report true.
        assertTrue(StandInScreenCapture.answer(controller.get(), true));
        assertNotNull(waitFor(() -> find(root, "Stop sharing")));
        // getVideoState(true) must read 2 while sharing, and 0 after a refusal in
        // aRefusedScreenCaptureSharesNothing.
        assertEquals(2, service.getVideoState(true));
        DisplayManager displays = (DisplayManager) controller.get().getSystemService(Context.DISPLAY_SERVICE);
        ArrayList<String> names = new ArrayList<>();
        // Sharing must create a virtual display named "WebRTC_ScreenCapture". The list of display
        // names is passed as the failure message.
        for (Display display : displays.getDisplays()) {
            names.add(display.getName());
        }
        assertTrue(names.toString(), names.contains("WebRTC_ScreenCapture"));

        // Ending the call must show "Call ended", drop the shared service and return to the
        // profile.
        find(root, "End Call").performClick();
        assertNotNull(waitFor(() -> find(root, "Call ended")));
        assertNull(VoIPService.getSharedInstance());
        assertTrue(waitFor(() -> LaunchActivity.getLastFragment() instanceof ProfileActivity));
    }

    private static String colour(int pixel) {
        // Each channel above 128 sets one bit: red 4, green 2, blue 1. For example, 0xFF00FF sets
        // red and blue, 4 | 1 = 5, which gives "magenta". A dark grey 0x404040 sets no bits and
        // gives "black".
        int bits = ((pixel >> 16 & 0xFF) > 128 ? 4 : 0) | ((pixel >> 8 & 0xFF) > 128 ? 2 : 0) | ((pixel & 0xFF) > 128 ? 1 : 0);
        return new String[] {"black", "blue", "green", "cyan", "red", "magenta", "yellow", "white"}[bits];
    }

    @Test
    public void ownCameraTileInThePipIsDrawnThroughTheGlDrawerTurnedAndMirrored() throws Exception {
        // a camera picture of four colours: red, green over blue, white
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(200, 200, java.awt.image.BufferedImage.TYPE_INT_RGB);
        // The quadrant index is (y / 100) * 2 + x / 100. For example, x = 150 and y = 50 give 0 *
        // 2 + 1 = 1, so the top right is green. The top left is red, the bottom left blue and the
        // bottom right white.
        int[] colours = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFFFF};
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                image.setRGB(x, y, colours[(y / 100) * 2 + x / 100]);
            }
        }
        // The picture is written to a temporary PNG whose path goes through the "standin.camera"
        // property.
        File picture = File.createTempFile("camera", ".png");
        javax.imageio.ImageIO.write(image, "png", picture);
        System.setProperty("standin.camera", picture.getPath());
        try {
            ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
            View root = callFromProfile(controller, 1002);
            VoIPService service = VoIPService.getSharedInstance();
            assertTrue(waitFor(() -> service.getCallState() == VoIPService.STATE_ESTABLISHED));
            // Video starts before picture-in-picture, and there is no pause, so the own-camera
            // tile is drawn inside the pip.
            waitFor(() -> find(root, "Start Video")).performClick();
            controller.userLeaving();
            controller.get().enterPictureInPictureMode(ShadowPipActivityClient.params);
            controller.get().onPictureInPictureModeChanged(true, controller.get().getResources().getConfiguration());
            View self = waitFor(() -> findClass(root, "CallPipSelfView"));
            android.view.TextureView renderer = (android.view.TextureView) waitFor(() -> findClass(self, "Renderer"));
            // waitFor polls until ShadowGles.posted returns a bitmap for the renderer's surface
            // texture.
            android.graphics.Bitmap tile = waitFor(() -> org.telegram.messenger.voip.render.ShadowGles.posted(renderer.getSurfaceTexture()));
            assertEquals(renderer.getWidth(), tile.getWidth());
            // the front camera's frame turned 270 degrees clockwise, then mirrored
            int w = tile.getWidth(), h = tile.getHeight();
            // Here is the trace. Turning 270 degrees clockwise moves green to the top left, white
            // to the top right, red to the bottom left and blue to the bottom right. Mirroring
            // then swaps left and right, giving white and green on top and blue and red below.
            // Sampling at the quarter points keeps each sample well inside its quadrant.
            assertEquals("white", colour(tile.getPixel(w / 4, h / 4)));
            assertEquals("green", colour(tile.getPixel(3 * w / 4, h / 4)));
            assertEquals("blue", colour(tile.getPixel(w / 4, 3 * h / 4)));
            assertEquals("red", colour(tile.getPixel(3 * w / 4, 3 * h / 4)));
        } finally {
            System.clearProperty("standin.camera");
        }
    }

    @Test
    public void aBusyPeerEndsTheCallWithLineBusy() throws Exception {
        // the server has Dana in another call
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("../stubs/server.json").toPath()), StandardCharsets.UTF_8));
        data.getJSONObject("calls").getJSONObject("private").put("in_call", new JSONArray().put(1002));
        File file = File.createTempFile("server", ".json");
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("standin.data", file.getPath());
        try {
            View root = callFromProfile(Robolectric.buildActivity(LaunchActivity.class).setup(), 1002);
            // A busy peer must end the call with "Line busy", leave no shared service and return
            // to the profile.
            assertNotNull(waitFor(() -> find(root, "Line busy")));
            assertNull(VoIPService.getSharedInstance());
            assertTrue(waitFor(() -> LaunchActivity.getLastFragment() instanceof ProfileActivity));
        } finally {
            System.clearProperty("standin.data");
        }
    }

    @Test
    public void aRefusedScreenCaptureSharesNothing() throws InterruptedException {
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        View root = callFromProfile(controller, 1002);
        VoIPService service = VoIPService.getSharedInstance();
        assertTrue(waitFor(() -> service.getCallState() == VoIPService.STATE_ESTABLISHED));
        find(root, "Share screen").performClick();
        assertTrue(StandInScreenCapture.answer(controller.get(), false));
        // The condition never holds, so this waitFor only spends its 500 ms limit, giving a
        // capture time to start if it wrongly would. The video state must still be 0 and the Share
        // screen button still shown.
        waitFor(() -> false, 500);
        assertEquals(0, service.getVideoState(true));
        assertNotNull(find(root, "Share screen"));
    }

    @Test
    public void hangingUpWhileRingingEndsTheCallTheServerMade() throws InterruptedException {
        View root = Robolectric.buildActivity(LaunchActivity.class).setup().get().getWindow().getDecorView();
        assertNotNull(waitFor(() -> MessagesController.getInstance(0).getUser(1002L)));
        LaunchActivity.getLastFragment().presentFragment(ProfileActivity.of(1002));
        waitFor(() -> find(root, "Call")).performClick();
        // hung up before the server's answer is handled
        VoIPService.getSharedInstance().hangUp();
        assertTrue(waitFor(() -> LaunchActivity.getLastFragment() instanceof ProfileActivity));
        // Dana is free again: a new call connects instead of finding her busy
        find(root, "Call").performClick();
        // The new call needs a shared service and must reach the established state.
        assertTrue(waitFor(() -> VoIPService.getSharedInstance() != null && VoIPService.getSharedInstance().getCallState() == VoIPService.STATE_ESTABLISHED));
    }
}
