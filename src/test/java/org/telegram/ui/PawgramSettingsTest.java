/*
 * Exercises two settings rows against the local hosts from PawgramHostsStandIn. The first requests
 * access: it must be approved, and the account's requests must then go through those hosts. The
 * second checks for updates: it must offer a release whose manifest names a fitting file and
 * refuse one that does not. setUp starts the app, waits for any startup update check to finish and
 * opens Settings. tapRow taps a row at its window position, and inPanel searches the latest
 * showing dialog. idle advances the main looper in short real-time slices.
 */
package org.telegram.ui;

import static org.telegram.messenger.MainLooperWait.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.telegram.messenger.R;
import org.telegram.tgnet.PawgramHostsStandIn;

import java.time.Duration;


/** The settings rows that open the access enrollment and the update check, against the local hosts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class PawgramSettingsTest {

    /**
     * This handle to the local hosts is used to approve numbers, publish releases and count
     * forwarded requests.
     */
    private PawgramHostsStandIn hosts;
    private View root;

    @Before
    public void setUp() throws Exception {
        hosts = PawgramHostsStandIn.point();
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        root = activity.getWindow().getDecorView();
        idle();
        // Waiting here lets an update check started at launch finish before a test begins its own.
        waitFor(() -> !PawgramHostsStandIn.updateChecking());
        find(root, "Settings").performClick();
        idle();
    }

    private static void idle() throws InterruptedException {
        // Each of the five rounds sleeps 10 ms of real time, so other threads can post back, then
        // runs 50 ms of looper time, for 250 ms of looper time in all.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }


    private static View find(View view, String text) {
        // The match uses contains rather than equals, so a key such as "PawgramCheckUpdates" also
        // matches longer text that holds it. There is no isShown check, and the first match in
        // child order wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View inPanel(String text) throws InterruptedException {
        return waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), text) : null;
        });
    }

    private void tapRow(String text) throws InterruptedException {
        View row = waitFor(() -> find(root, text));
        assertNotNull(text, row);
        int[] at = new int[2];
        // The touch is sent to the root decor view, which works in window coordinates. getLeft and
        // getTop would only give the row's position inside its parent.
        row.getLocationInWindow(at);
        float x = at[0] + row.getWidth() / 2f, y = at[1] + row.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    @Test
    public void requestAccessIsApprovedAndSavesTheRouteKey() throws Exception {
        tapRow("PawgramRequestAccess");
        assertNotNull(inPanel("+15550100"));
        inPanel("PawgramEnrollSend").performClick();
        assertNotNull(inPanel("PawgramEnrollPending"));
        // waitFor repeats approve until it returns true, which covers the time the request takes
        // to reach the hosts.
        assertTrue(waitFor(() -> hosts.approve("+15550100")));
        // The next poll, 8 s later, gets "approved": the panel closes and the key is kept.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        // needsKey turning false means the route key has been stored for the application.
        assertTrue(waitFor(() -> !org.telegram.tgnet.PawgramRoute.needsKey(RuntimeEnvironment.getApplication())));
        assertTrue(waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
        // from now on the account's requests go through the route tunnel
        int forwarded = hosts.forwarded.get();
        org.telegram.messenger.MessagesController.getInstance(0).sendMessage("Through the tunnel", -2001);
        assertTrue(waitFor(() -> hosts.forwarded.get() > forwarded));
    }

    @Test
    public void checkForUpdatesOffersTheNewerRelease() throws Exception {
        // The published release has a three-byte file, and the manifest's size of 3 matches that
        // length.
        hosts.release(new JSONObject().put("versionName", "13.4.4").put("versionCode", 74080).put("size", 3)
                .put("sha256", "039058c6f2c0cb492c533b0a4d14ef77cc0f78abccced5287d84a1a2011cfb81")
                .put("file", "pawgram-13.4.4-74080-arm64-release.apk"), new byte[]{1, 2, 3});
        tapRow("PawgramCheckUpdates");
        // The panel text joins the version name and the version code.
        assertNotNull(inPanel("PawgramUpdateAvailable 13.4.4 74080"));
        assertNotNull(inPanel("PawgramUpdateDownload"));
    }

    @Test
    public void aManifestWithAForeignFileNameIsRefused() throws Exception {
        // This manifest matches the previous one except that its file name lacks the release's
        // name form. The check must show an error and no update-available text.
        hosts.release(new JSONObject().put("versionName", "13.4.4").put("versionCode", 74080).put("size", 3)
                .put("sha256", "039058c6f2c0cb492c533b0a4d14ef77cc0f78abccced5287d84a1a2011cfb81")
                .put("file", "other.apk"), new byte[]{1, 2, 3});
        tapRow("PawgramCheckUpdates");
        assertNotNull(inPanel("PawgramUpdateCheckError"));
        assertEquals(null, find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "PawgramUpdateAvailable"));
    }
}
