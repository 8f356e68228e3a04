/*
 * Drives LaunchActivity under Robolectric into a group voice chat by tapping visible labels, then
 * checks what the call shows and does: the participant sheet, the picture-in-picture window and
 * its remote actions, the member record on the server object from ShadowConnectionsManager, the
 * DRED weights and loss percent recorded by ShadowNativeInstance, and live captions. Every test
 * ends up calling join(), which builds the activity through start() only when controller is still
 * null. home() simulates leaving the app and checks the params captured by
 * ShadowPipActivityClient, which actions() and press() then read. tearDown hangs up any shared
 * VoIPService and turns captions, the DRED kill switch and OpusDred's static state back off, so
 * each test starts from the same state.
 */
package org.telegram.ui;

import static org.telegram.messenger.MainLooperWait.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.pm.PackageManager;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.voip.OpusDred;
import org.telegram.messenger.voip.ShadowNativeInstance;
import org.telegram.messenger.voip.VoIPService;
import org.telegram.tgnet.ShadowConnectionsManager;
import org.telegram.tgnet.StandInGroupCalls;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Components.voip.GroupCallPipContent;
import org.telegram.ui.Dictation.DictationAsr;
import org.telegram.ui.Dictation.LiveCaptions;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/** Hiking Club's voice chat, joined from its chat, in picture-in-picture once the app is left. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class GroupCallTest {

    /**
     * Null until start() builds the activity. join() checks it, so a test that called start()
     * itself to set something up first joins inside that same activity.
     */
    private ActivityController<LaunchActivity> controller;

    /**
     * Depth-first search for the first shown view whose label contains text. The label is a
     * TextView's text when that is non-empty, otherwise the content description, so views labelled
     * only for accessibility are found too. A hidden view prunes its whole subtree, and a parent
     * whose own label matches is returned before its children are looked at.
     */
    private static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        CharSequence label = view instanceof TextView && ((TextView) view).getText().length() > 0 ? ((TextView) view).getText() : view.getContentDescription();
        if (label != null && label.toString().contains(text)) {
            return view;
        }
        // The loop condition doubles as the ViewGroup check, so a leaf view skips the loop and
        // falls through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Taps the centre of the view labelled text with a DOWN and an UP 50 ms apart, dispatched
     * through root so normal hit testing and click handling pick the target. For example, a view
     * at (100, 300) sized 200x80 is tapped at (200, 340).
     */
    private void tap(View root, String text) throws InterruptedException {
        View view = waitFor(() -> find(root, text));
        // Using the label as the assertion message names the label that never appeared.
        assertNotNull(text, view);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0));
    }

    /** Opens Hiking Club and joins its voice chat from the chat's bar. */
    private VoIPService join() throws InterruptedException {
        if (controller == null) {
            start();
        }
        View root = controller.get().getWindow().getDecorView();
        tap(root, "Hiking Club");
        tap(root, "Join voice chat");
        // Returns the shared service only once it reports STATE_ESTABLISHED; a service that exists
        // but is still connecting yields null, so the wait goes on.
        return waitFor(() -> {
            VoIPService service = VoIPService.getSharedInstance();
            return service != null && service.getCallState() == VoIPService.STATE_ESTABLISHED ? service : null;
        });
    }

    /**
     * The picture-in-picture system feature is declared on Robolectric's package manager before
     * the activity is built, so it is present from creation on; setup() then runs the activity
     * through its start-up lifecycle.
     */
    private void start() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        controller = Robolectric.buildActivity(LaunchActivity.class).setup();
    }

    /** Leaves the app as the home button does: it asked to go into picture-in-picture, and the phone takes it there. */
    private void home() throws InterruptedException {
        // userLeaving() delivers the leave hint; the params the activity then set must request
        // auto-enter before picture-in-picture is entered with those same params.
        controller.userLeaving();
        PictureInPictureParams params = ShadowPipActivityClient.params;
        assertTrue(params.isAutoEnterEnabled());
        controller.get().enterPictureInPictureMode(params);
        // The mode change is delivered by hand and the activity paused afterwards, as the system
        // would when taking it into picture-in-picture.
        controller.get().onPictureInPictureModeChanged(true, controller.get().getResources().getConfiguration());
        controller.pause();
        assertNotNull(waitFor(GroupCallPipContent::isInSystemPip));
    }

    /**
     * Titles of the remote actions in the params as they are now, in order, for example [Mute,
     * Leave] while unmuted. Callers poll it inside waitFor to see updated actions.
     */
    private static List<String> actions() {
        List<String> titles = new ArrayList<>();
        for (RemoteAction action : ShadowPipActivityClient.params.getActions()) {
            titles.add(action.getTitle().toString());
        }
        return titles;
    }

    /**
     * Fires the PendingIntent of each action whose title equals title exactly, as a tap on that
     * button would. If no action matches, nothing is sent.
     */
    private static void press(String title) throws Exception {
        for (RemoteAction action : ShadowPipActivityClient.params.getActions()) {
            if (action.getTitle().toString().equals(title)) {
                action.getActionIntent().send();
            }
        }
    }

    /**
     * Reads the member with id 1001 in the server's first call fresh on each call, so waits see
     * server-side edits; the tests expect null once that member has left.
     */
    private static TLRPC.TL_groupCallParticipant self() {
        StandInGroupCalls groups = ShadowConnectionsManager.server().groupCalls;
        return groups.member(groups.calls.get(0), 1001);
    }

    /**
     * JUnit runs this even after a failed assertion, so a failing test still leaves no call
     * running for the next one.
     */
    @After
    public void tearDown() {
        if (VoIPService.getSharedInstance() != null) {
            VoIPService.getSharedInstance().hangUp();
        }
        LiveCaptions.setEnabled(false);
        setDredKillSwitch(false);
        resetOpusDred();
    }

    @Test
    public void leavingTheAppShowsTheCallsParticipantsInPictureInPicture() throws Exception {
        join();
        // The sheet opened by joining has its own window, so its decor view is searched rather
        // than the activity's.
        View sheet = GroupCallActivity.groupCallInstance.getWindow().getDecorView();
        assertNotNull(waitFor(() -> find(sheet, "Sam Okafor · muted")));

        home();

        // Dana speaks (the engine's incoming audio): the PiP shows her tile, with the call's actions.
        View window = controller.get().getWindow().getDecorView();
        assertNotNull(waitFor(() -> find(window, "Dana Reyes")));
        assertEquals(List.of("Mute", "Leave"), actions());
        // The member is still on the server: going into picture-in-picture does not leave the
        // call.
        assertNotNull(self());
    }

    @Test
    public void thePictureInPictureMuteEditsTheMember() throws Exception {
        join();
        home();
        // The member must start unmuted, otherwise the muted check after pressing would pass
        // without the press doing anything.
        assertFalse(self().muted);

        press("Mute");

        // Each effect of Mute is polled separately: the server-side member, the action's new title
        // and the local microphone state.
        assertNotNull(waitFor(() -> self().muted));
        assertNotNull(waitFor(() -> actions().contains("Unmute")));
        assertTrue(VoIPService.getSharedInstance().isMicMute());
    }

    @Test
    public void thePictureInPictureLeaveEndsTheCall() throws Exception {
        join();
        home();

        press("Leave");

        // Leave must end both the local service and the server-side membership, then close the
        // picture-in-picture content and the sheet.
        assertNotNull(waitFor(() -> VoIPService.getSharedInstance() == null && self() == null));
        assertFalse(GroupCallPipContent.isInSystemPip());
        assertNull(GroupCallActivity.groupCallInstance);
    }

    // --- DRED weights at call start ---

    @Test
    public void joiningFromTheBarLeavesTheStreamBeingWatched() throws Exception {
        start();
        View root = controller.get().getWindow().getDecorView();
        tap(root, "City News");
        tap(root, "Live stream");
        // Float is tapped only once the service has its groupCall, as floatStream in
        // LiveStreamTest also requires.
        assertNotNull(waitFor(() -> VoIPService.getSharedInstance() != null && VoIPService.getSharedInstance().groupCall != null));
        tap(RtmpStreamActivity.instance.getWindow().getDecorView(), "Float");
        // Going back from the stream's chat lets join() find the voice chat's chat by name; the
        // service that join() returns must then belong to that chat.
        controller.get().onBackPressed();

        VoIPService service = join();
        assertEquals("Hiking Club", service.getChat().title);
        assertNotNull(self());
    }

    /**
     * Clears OpusDred's static fields by reflection so its lookup of the weights starts afresh: no
     * verified path, disk not yet checked, no earlier fruitless wait and no failure time.
     */
    private static void resetOpusDred() {
        ReflectionHelpers.setStaticField(OpusDred.class, "verifiedPath", null);
        ReflectionHelpers.setStaticField(OpusDred.class, "checkedOnDisk", false);
        ReflectionHelpers.setStaticField(OpusDred.class, "waitedInVain", false);
        ReflectionHelpers.setStaticField(OpusDred.class, "lastFailureTime", 0L);
    }

    /** The weights a previous call downloaded and verified: on disk, their size and time recorded. */
    private static File savedWeights() throws Exception {
        // Reset before writing, so OpusDred checks the file written below rather than keeping a
        // result it cached earlier.
        resetOpusDred();
        File file = new File(new File(ApplicationLoader.getFilesDirFixed(), "opus_dred"), "weights-f4aed08a74ad3608.bin");
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // setLength gives the file exactly this many bytes without writing any content.
            out.setLength(1998208);
        }
        // Size and modification time are read after the file is sized so they match the disk, and
        // commit() stores them synchronously before the call starts.
        MessagesController.getGlobalMainSettings().edit().putLong("opus_dred_weights_size", file.length()).putLong("opus_dred_weights_modified", file.lastModified()).commit();
        return file;
    }

    /**
     * Applies an app config with one JSON entry, call_dred_killswitch set to on, to account 0's
     * config. tearDown passes false, so a test that sets the switch does not carry it into later
     * tests.
     */
    private static void setDredKillSwitch(boolean on) {
        TLRPC.TL_jsonObjectValue value = new TLRPC.TL_jsonObjectValue();
        value.key = "call_dred_killswitch";
        value.value = new TLRPC.TL_jsonBool();
        ((TLRPC.TL_jsonBool) value.value).value = on;
        TLRPC.TL_help_appConfig config = new TLRPC.TL_help_appConfig();
        config.config = new TLRPC.TL_jsonObject();
        ((TLRPC.TL_jsonObject) config.config).value.add(value);
        MessagesController.getInstance(0).config.apply(config);
    }

    @Test
    public void theCallHandsTheDredWeightsToTheEngine() throws Exception {
        File weights = savedWeights();

        join();

        // With the saved weights in place, joining must hand the engine their absolute path
        // together with the loss percent from the config's groupCallDredLoss.
        assertEquals(weights.getAbsolutePath(), ShadowNativeInstance.dredWeightsPath);
        assertEquals(MessagesController.getInstance(0).config.groupCallDredLoss.get(), ShadowNativeInstance.dredLossPercent);
    }

    @Test
    public void theDredKillSwitchSkipsTheWeights() throws Exception {
        savedWeights();
        // The switch is set after the weights are saved, so only the switch can account for the
        // engine receiving no path.
        setDredKillSwitch(true);

        join();

        assertNull(ShadowNativeInstance.dredWeightsPath);
    }

    // --- live captions ---

    @Test
    public void theCallScreensCaptionsShowWordsOfTheIncomingAudio() throws Exception {
        start();
        // DictationModels is loaded by name and its static refresh() called by reflection. The
        // English model is then looked up, downloaded and awaited before joining, so captions have
        // a model when they are turned on.
        ReflectionHelpers.callStaticMethod(Class.forName("org.telegram.ui.Dictation.DictationModels"), "refresh");
        waitFor(() -> DictationAsr.modelOf("en") != null);
        DictationAsr.download(DictationAsr.modelOf("en"));
        waitFor(() -> DictationAsr.isDownloaded(DictationAsr.modelOf("en")));
        join();
        View sheet = GroupCallActivity.groupCallInstance.getWindow().getDecorView();

        // performClick runs the button's click listener directly instead of sending a touch.
        waitFor(() -> find(sheet, "Captions")).performClick();

        // The sheet's captionsView field is read by reflection. The test passes once that view is
        // shown with some text and LiveCaptions reports itself enabled.
        TextView captions = ReflectionHelpers.getField(GroupCallActivity.groupCallInstance, "captionsView");
        assertNotNull(waitFor(() -> captions.isShown() && captions.getText().length() > 0));
        assertTrue(LiveCaptions.isEnabled());
    }
}
