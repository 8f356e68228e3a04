/*
 * Opens a PillMenu from a plain 200×46 dp view inside a full-screen SimpleActionBarMenuOverlay. It
 * checks that two clicks on a row and then closing the overlay run the row action once, then the
 * close callback, and that the pill's glass is hidden while the menu shows and restored after. A
 * second test measures a PillBulletinLayout on a 360 dp screen and checks its capped size and
 * accessibility text.
 */
package org.telegram.ui.Components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.SimpleActionBarMenuOverlay;
import org.telegram.ui.Components.blur3.BlurredBackgroundDrawableViewFactory;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProvider;
import org.telegram.utils.glass.source.GlassSourceColor;

import java.time.Duration;
import java.util.ArrayList;

/** A menu growing out of a glass pill in the shared overlay, and the pill toast. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class PillMenuTest {

    /**
     * Opaque white background with zero shadow and stroke colours, passed for both colour slots of
     * the menu.
     */
    private static final BlurredBackgroundColorProvider COLORS = new BlurredBackgroundColorProvider() {
        @Override public int getShadowColor() { return 0; }
        @Override public int getBackgroundColor() { return 0xFFFFFFFF; }
        @Override public int getStrokeColorTop() { return 0; }
        @Override public int getStrokeColorBottom() { return 0; }
    };

    /**
     * Runs every main-looper task due within the next two seconds of simulated time, so show and
     * close transitions have run before the assertions.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void rowActionRunsOnceAfterTheOverlayCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        View pillView = new View(activity);
        // The pill view sits 20 dp from the left and 100 dp from the top.
        root.addView(pillView, LayoutHelper.createFrame(200, 46, 0, 20, 100, 0, 0));
        SimpleActionBarMenuOverlay overlay = new SimpleActionBarMenuOverlay(activity);
        root.addView(overlay, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        // Lets layout run so pillView has a real width and height when getGlassRect reads them.
        idle();
        // setGlassHidden writes into this array, so the test can see the menu hide the pill's own
        // glass on show and unhide it on close.
        boolean[] hidden = {false};
        ChannelMembershipMenu.PillGlass pill = new ChannelMembershipMenu.PillGlass() {
            @Override public void getGlassRect(RectF out) { out.set(0, 0, pillView.getWidth(), pillView.getHeight()); }
            @Override public View getGlassOwner() { return pillView; }
            @Override public void setGlassHidden(boolean h) { hidden[0] = h; }
        };
        GlassSourceColor source = new GlassSourceColor();
        ArrayList<String> log = new ArrayList<>();
        TextView row = new TextView(activity);
        row.setText("Leave");
        PillMenu menu = new PillMenu(activity, pillView, pill, overlay, new BlurredBackgroundDrawableViewFactory(source), null, COLORS, COLORS, null)
            .addRow(row, 48, () -> log.add("action"))
            .setOnClosed(() -> log.add("closed"));
        menu.show();
        idle();
        assertTrue(menu.isShowing());
        assertTrue(hidden[0]);

        // Two clicks on the same row, yet the log must hold one "action", so the row action may
        // fire only once per menu.
        row.performClick();
        row.performClick();
        overlay.close(false);
        idle();
        assertFalse(menu.isShowing());
        assertFalse(hidden[0]);
        // The order matters: the row action is logged before the close callback.
        assertEquals("[action, closed]", log.toString());
    }

    @Test
    public void pillBulletinIsCappedAtItsWidthAndReadsItsText() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PillBulletinLayout layout = new PillBulletinLayout(activity, null, null, "Link copied");
        layout.measure(View.MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(360), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(720), View.MeasureSpec.AT_MOST));
        // On a 360 dp-wide screen this short text gives a bulletin 304 dp wide and 56 dp tall.
        assertEquals(AndroidUtilities.dp(304), layout.getMeasuredWidth());
        assertEquals(AndroidUtilities.dp(56), layout.getMeasuredHeight());
        assertEquals("Link copied", layout.getAccessibilityText().toString());
    }
}
