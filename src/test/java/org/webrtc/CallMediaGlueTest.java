/*
 * Runs a voice call end to end under Robolectric. It opens LaunchActivity and the profile of user
 * 1002, taps Call, waits for the established state, moves a fake clock 65 seconds ahead, looks for
 * the 01:05 timer, then taps End Call. The native Environment and AudioTrack calls are replaced by
 * test instances: one hands out pointer 77 and a clock the test controls, the other records each
 * volume. reset hangs up any call still running and clears both overrides.
 */
package org.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.telegram.messenger.MainLooperWait.waitFor;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.voip.VoIPService;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.ProfileActivity;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CallMediaGlueTest {

    @After
    public void reset() {
        // A call left running by a failed test is ended so it cannot affect the next test.
        if (VoIPService.getSharedInstance() != null) {
            VoIPService.getSharedInstance().hangUp();
        }
        EnvironmentJni.setInstanceForTesting(null);
        AudioTrackJni.setInstanceForTesting(null);
    }

    /**
     * A depth-first search for a shown TextView whose text equals the given string; a node is
     * checked before its children.
     */
    private static View find(View view, String text) {
        CharSequence label = view instanceof TextView ? ((TextView) view).getText() : null;
        if (view.isShown() && label != null && label.toString().equals(text)) {
            return view;
        }
        // Children are searched from the last index down, so among matching siblings the later
        // child is found first. Views that are not groups start at -1 and skip the loop.
        for (int i = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void aCallIsTimedByTheEnvironmentsClockAndPlaysThePeersTrackUntilItEnds() throws InterruptedException {
        // The clock starts at 5 seconds in nanoseconds and is held in an array so the test can
        // move it.
        long[] clock = {5_000_000_000L};
        boolean[] freed = {false};
        EnvironmentJni.setInstanceForTesting(new Environment.Natives() {
            @Override
            public long create(String fieldTrials) {
                return 77;
            }

            @Override
            public long currentTimeNanos(long environmentPointer) {
                // Any pointer other than the one create returned reads -1 instead of the clock.
                return environmentPointer == 77 ? clock[0] : -1;
            }

            @Override
            public void free(long environmentPointer) {
                // freed is set only when the pointer handed back is 77.
                freed[0] = environmentPointer == 77;
            }
        });
        ArrayList<Double> volumes = new ArrayList<>();
        AudioTrackJni.setInstanceForTesting((track, volume) -> volumes.add(volume));

        View root = Robolectric.buildActivity(LaunchActivity.class).setup().get().getWindow().getDecorView();
        // The profile is opened only after user 1002 has loaded.
        assertNotNull(waitFor(() -> MessagesController.getInstance(0).getUser(1002L)));
        LaunchActivity.getLastFragment().presentFragment(ProfileActivity.of(1002));
        waitFor(() -> find(root, "Call")).performClick();
        assertTrue(waitFor(() -> VoIPService.getSharedInstance() != null && VoIPService.getSharedInstance().getCallState() == VoIPService.STATE_ESTABLISHED));
        // Establishing the call sets the peer's track volume once, to 1.0.
        assertEquals(Arrays.asList(1.0), volumes);

        // 65 seconds are added to the environment clock, which the timer shows as 01:05.
        clock[0] += 65_000_000_000L;
        assertNotNull(waitFor(() -> find(root, "01:05")));

        find(root, "End Call").performClick();
        // Ending the call sets the volume to 0.0 and frees the environment it created.
        assertEquals(Arrays.asList(1.0, 0.0), volumes);
        assertTrue(freed[0]);
    }
}
