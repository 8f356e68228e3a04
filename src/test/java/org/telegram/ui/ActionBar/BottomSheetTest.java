/*
 * Checks BottomSheet under a full LaunchActivity in two ways. A fragment shown as a sheet becomes
 * the activity's last fragment, and finishing it closes the sheet, empties the sheet stack and
 * hands the top back to the host. On a plain sheet, the delegate's canDismiss decides whether back
 * dismisses. Each step idles the main looper for a second so showing and dismissing have settled
 * before it is checked.
 */
package org.telegram.ui.ActionBar;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.telegram.ui.LaunchActivity;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BottomSheetTest {

    /** The wallet flows open the password screen as a sheet and, once it closes, expect their host on top again. */
    @Test
    public void fragmentSheetClosesWithItsLastFragment() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // Captured before the sheet opens so the final assertion can prove the same host is on top
        // again.
        BaseFragment host = LaunchActivity.getSafeLastFragment();
        BaseFragment fragment = new BaseFragment() {
            @Override
            public View createView(Context context) {
                return fragmentView = new TextView(context);
            }
        };
        // showAsSheet returns the sheet it opens, which is kept to check isShowing after the
        // fragment finishes.
        BottomSheet sheet = host.showAsSheet(fragment, new BaseFragment.BottomSheetParams());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertSame(fragment, LaunchActivity.getSafeLastFragment());

        fragment.finishFragment();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(sheet.isShowing());
        // The activity's sheet fragment stack must drop the entry as well, not only hide the
        // dialog.
        assertTrue(activity.sheetFragmentsStack.isEmpty());
        assertSame(host, LaunchActivity.getSafeLastFragment());
    }

    /** The wallet widget's sheet must stay while its delegate vetoes dismissal (a request is in flight). */
    @Test
    public void delegateVetoesDismiss() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        BottomSheet sheet = new BottomSheet(activity, false, null);
        // A one-element array lets the anonymous delegate read a value the test changes later.
        boolean[] busy = {true};
        sheet.setDelegate(new BottomSheet.BottomSheetDelegate() {
            @Override
            public boolean canDismiss() {
                return !busy[0];
            }
        });
        sheet.show();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // canDismiss returns false here, so back must leave the sheet showing.
        sheet.onBackPressed();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(sheet.isShowing());

        busy[0] = false;
        // Now canDismiss returns true and the same back press closes the sheet.
        sheet.onBackPressed();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(sheet.isShowing());
    }
}
