/*
 * Checks the open and close cycle of GiftMarketMorphMenu on a plain Activity laid out at
 * 1080x1920. Opening starts a row animation from alpha 0 to 1 and hides the anchor. A row tap runs
 * its action once and then closes the menu, which detaches itself, runs its close callback and
 * restores the anchor. The looper is idled for two seconds after each step so the animations
 * complete.
 */
package org.telegram.ui.Gifts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;


@RunWith(RobolectricTestRunner.class)
public class GiftMarketMorphMenuTest {

    @Test
    public void rowsCascadeInAndATapRunsTheRowOnceThenTheMenuRemovesItself() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        View anchor = new View(activity);
        root.addView(anchor, new FrameLayout.LayoutParams(200, 80));
        // The two null arguments are passed as they stand; the menu is added to root after
        // creation.
        GiftMarketMorphMenu menu = new GiftMarketMorphMenu(activity, anchor, null, null);
        root.addView(menu, new FrameLayout.LayoutParams(1080, 1920));
        // ran[0] counts row actions and ran[1] counts close callbacks.
        int[] ran = new int[2];
        TextView row = new TextView(activity);
        row.setText("Row");
        menu.addRow(row, 44, () -> ran[0]++).setOnClosed(() -> ran[1]++);
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        // An explicit measure and layout give the anchor and menu real bounds before open
        // positions anything.
        root.layout(0, 0, 1080, 1920);

        menu.open();
        // Right after open the row is still at the start of its animation.
        assertEquals(0f, row.getAlpha(), 0f);
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(1f, row.getAlpha(), 0.01f);
        assertEquals(0f, anchor.getAlpha(), 0.01f);

        row.performClick();
        // A second click during the closing animation must not run the action again.
        row.performClick();
        assertEquals(1, ran[0]);
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        // Once closing finishes the menu has removed itself from root.
        assertNull(menu.getParent());
        assertEquals(1, ran[1]);
        assertEquals(1f, anchor.getAlpha(), 0f);
    }
}
