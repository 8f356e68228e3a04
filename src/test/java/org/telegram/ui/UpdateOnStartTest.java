/*
 * Tests the update check that runs when LaunchActivity starts, against release data that the hosts
 * helper serves. setUp clears the updater's saved state so the start performs a check, and
 * tearDown clears the served release. inPanel waits for the latest showing dialog to contain some
 * text. One test expects the offer panel for the newer release. The other overwrites the
 * manifest's sha256 while serving the file bytes unchanged, and expects the download to end in the
 * error panel.
 */
package org.telegram.ui;

import static org.telegram.messenger.MainLooperWait.waitFor;

import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.telegram.tgnet.PawgramHostsStandIn;

import java.nio.file.Files;
import java.nio.file.Paths;

/** The update check that the app's start makes, against the update stand-in's release data file. */
@RunWith(RobolectricTestRunner.class)
public class UpdateOnStartTest {

    private PawgramHostsStandIn hosts;

    @Before
    public void setUp() {
        hosts = PawgramHostsStandIn.point();
        // a new process: nothing checked yet
        PawgramHostsStandIn.updaterState("checkAfter", 0L);
        // Clearing the previously offered version as well means a release already offered earlier
        // does not suppress the panel.
        PawgramHostsStandIn.updaterState("offeredVersion", 0);
    }

    @After
    public void tearDown() {
        // Passing null for both the manifest and the bytes stops serving a release.
        hosts.release(null, null);
    }

    private static View find(View view, String text) {
        // Matches on a substring, so the panel text may hold more than the key being searched for.
        // Children are searched from first to last.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static View inPanel(String text) throws InterruptedException {
        return waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Returns null until a dialog is showing, so waitFor keeps polling until the panel is
            // up and holds the text.
            return dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), text) : null;
        });
    }

    @Test
    public void startingTheAppOffersTheNewerRelease() throws Exception {
        hosts.release("stubs/update-release.json");
        Robolectric.buildActivity(LaunchActivity.class).setup();
        // The offer panel text holds the release's version and build number from the release file.
        assertNotNull(inPanel("PawgramUpdateAvailable 13.4.4 74080"));
    }

    @Test
    public void aDownloadWhoseHashDoesNotMatchIsRefused() throws Exception {
        JSONObject manifest = new JSONObject(new String(Files.readAllBytes(Paths.get("../stubs/update-release.json"))));
        // Only the hash is changed. The file bytes served below are the real ones, so the computed
        // hash no longer matches the manifest.
        manifest.put("sha256", "0000000000000000000000000000000000000000000000000000000000000000");
        // The served bytes come from the file that the manifest's "file" entry names, in the hosts
        // directory.
        hosts.release(manifest, Files.readAllBytes(Paths.get("../stubs/pawgram-hosts/" + manifest.getString("file"))));
        Robolectric.buildActivity(LaunchActivity.class).setup();
        inPanel("PawgramUpdateDownload").performClick();
        assertNotNull(inPanel("PawgramUpdateDownloadError"));
    }
}
