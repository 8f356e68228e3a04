/*
 * Tests GlassEngine's per-frame work, driven here through the view tree's pre-draw. After a
 * drawable is registered on a view, the first pre-draw applies the theme color, reports a
 * positions invalidation, lists one merged position (the drawable's bounds at the view's window
 * location) and records the display list. A repeated pre-draw reports nothing, and
 * engine.invalidate leads to a content-only report. A scrolled view that moves by translation
 * without scrolling also produces a content-only report.
 */
package org.telegram.utils.glass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import android.os.Looper;

import static org.robolectric.Shadows.shadowOf;
import org.telegram.utils.glass.positions.GlassPositionsArray;
import org.telegram.utils.glass.source.GlassSourceColor;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GlassEngineTest {

    /** A glass drawable that always wants a display list, counting how often it is recorded. */
    private static final class Recording extends GlassDrawable {
        /**
         * Counts buildDisplayList calls; hasDisplayList turns true after the first, which lets the
         * test check that recording happened.
         */
        int recorded;
        @Override public boolean shouldHaveDisplayList() { return true; }
        @Override public boolean hasDisplayList() { return recorded > 0; }
        @Override public void buildDisplayList() { recorded++; }
        @Override public void updateColors() {}
        @Override public void draw(Canvas canvas) {}
        @Override public void setColorFilter(ColorFilter colorFilter) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    @Test
    public void frameReportsPositionsAndRecordsDisplayList() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        View view = new View(activity);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(100, 40);
        lp.leftMargin = 10;
        lp.topMargin = 30;
        root.addView(view, lp);
        activity.setContentView(root);

        GlassEngine engine = new GlassEngine();
        ArrayList<Integer> flags = new ArrayList<>();
        // Collects every flag set reported, so the test can OR them and check which kinds
        // appeared.
        engine.setGlassInvalidationListener(flags::add);
        GlassSourceColor color = new GlassSourceColor();
        // Held in a one-slot array so the color lambda reads the current value on each call.
        int[] themed = {0xFF112233};
        engine.addColorSource(color, () -> themed[0]);
        Recording drawable = new Recording();
        // Only the 50x20 bounds set the position's size: the expected rectangle is that size
        // placed at the view's window location, not the view's own 100x40.
        drawable.setBounds(0, 0, 50, 20);
        engine.registerDrawable(view, drawable);
        // Drains pending main-thread work, then calls dispatchOnPreDraw to run the engine's frame
        // hook directly.
        shadowOf(Looper.getMainLooper()).idle();
        view.getViewTreeObserver().dispatchOnPreDraw();

        int[] location = new int[2];
        view.getLocationInWindow(location);
        assertEquals(0xFF112233, color.getColor());
        assertTrue(flags.size() > 0);
        int all = 0;
        // Several reports may arrive, so their flags are ORed and only the positions bit is
        // required.
        for (int f : flags) all |= f;
        assertTrue((all & GlassEngine.INVALIDATE_POSITIONS) != 0);
        GlassPositionsArray positions = engine.getAllVisibleDrawablesWithDisplayListPositionsMerged();
        assertEquals(1, positions.size());
        assertEquals(new RectF(location[0], location[1], location[0] + 50, location[1] + 20), positions.get(0));
        assertTrue(drawable.recorded > 0);

        // nothing changed: no report; then a content invalidation reports content only
        flags.clear();
        // Same geometry and content as the last frame, so nothing is reported.
        view.getViewTreeObserver().dispatchOnPreDraw();
        assertEquals(0, flags.size());
        engine.invalidate();
        view.getViewTreeObserver().dispatchOnPreDraw();
        assertEquals(1, flags.size());
        // Exactly one report, whose flags are INVALIDATE_CONTENT alone, without the positions bit.
        assertEquals(GlassEngine.INVALIDATE_CONTENT, (int) flags.get(0));
    }

    @Test
    public void aScrolledViewMovedWithoutScrollingIsCapturedAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        View list = new View(activity);
        root.addView(list, new FrameLayout.LayoutParams(100, 100));
        activity.setContentView(root);
        GlassEngine engine = new GlassEngine();
        ArrayList<Integer> flags = new ArrayList<>();
        engine.setGlassInvalidationListener(flags::add);
        engine.addScrolledView(list);
        shadowOf(Looper.getMainLooper()).idle();
        // The first frame records the view's baseline; its reports are cleared below.
        list.getViewTreeObserver().dispatchOnPreDraw();

        flags.clear();
        list.getViewTreeObserver().dispatchOnPreDraw();
        assertEquals(0, flags.size());
        // the list slides (no scroll offset changes): what lies under the glass changed
        list.setTranslationY(24);
        list.getViewTreeObserver().dispatchOnPreDraw();
        // Exactly one report, and it is content-only, since the glass positions themselves did not
        // move.
        assertEquals(1, flags.size());
        assertEquals(GlassEngine.INVALIDATE_CONTENT, (int) flags.get(0));
    }
}
