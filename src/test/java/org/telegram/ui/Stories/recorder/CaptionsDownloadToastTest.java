/*
 * Tests the download toast for a speech model against a bare FrameLayout container. update(active,
 * done, total) shows a two-line Bulletin layout with a title naming the language and a subtitle
 * giving megabytes done out of the total. The undo button is taken to be the layout's last child.
 * Tapping it runs the undo callback once and empties the container. After that, an inactive update
 * changes nothing, while an active one builds a new layout.
 */
package org.telegram.ui.Stories.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.telegram.ui.Components.Bulletin;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CaptionsDownloadToastTest {

    @Test
    public void showsProgressClampsTheSizeAndUndoDropsTheToast() {
        FrameLayout container = new FrameLayout(RuntimeEnvironment.getApplication());
        // A one-slot counter that the undo lambda can increment.
        int[] undone = new int[1];
        CaptionsDownloadToast toast = new CaptionsDownloadToast(container.getContext(), container, null, "English", () -> undone[0]++);
        // 5 MiB of 10 MiB is shown as "5.0 MB of 10.0 MB", one decimal place in units of 1024*1024
        // bytes.
        toast.update(true, 5L * 1024 * 1024, 10L * 1024 * 1024);
        Bulletin.TwoLineAnimatedLottieLayout layout = (Bulletin.TwoLineAnimatedLottieLayout) container.getChildAt(0);
        assertEquals("Downloading English speech model", layout.titleTextView.getText().toString());
        assertEquals("5.0 MB of 10.0 MB", layout.subtitleTextView.getText().toString());
        // 12 MiB done out of 10 MiB is clamped to the total. The same toast is updated in place,
        // so the container still holds one child.
        toast.update(true, 12L * 1024 * 1024, 10L * 1024 * 1024);
        assertEquals(1, container.getChildCount());
        assertEquals("10.0 MB of 10.0 MB", layout.subtitleTextView.getText().toString());

        layout.getChildAt(layout.getChildCount() - 1).performClick();
        // Lets the main looper run for a second so that the undo callback and the toast's removal
        // take effect before the checks.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, undone[0]);
        assertEquals(0, container.getChildCount());
        // Inactive updates after undo do nothing more; an active one builds a new toast.
        toast.update(false, 0, 0);
        toast.update(true, 1, 10L * 1024 * 1024);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, container.getChildCount());
        // A new layout instance replaces the old one, rather than the dismissed toast coming back.
        assertNotSame(layout, container.getChildAt(0));
    }
}
