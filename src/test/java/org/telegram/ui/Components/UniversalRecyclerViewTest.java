/*
 * Builds a UniversalRecyclerView with three items: a header and a check row inside a white
 * section, then a shadow row after it. layOut creates the list in a fresh activity, fills it from
 * the checked field and lays it out at 1000×2000 px. The click callback records item ids in
 * clicked. One test taps each row and rebinds after changing checked. The other draws with section
 * backgrounds on and samples colours inside and beside the card.
 */
package org.telegram.ui.Components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.TextCheckCell;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class UniversalRecyclerViewTest {

    /**
     * Read by the fill callback each time items are rebuilt, so changing it before adapter.update
     * changes the check row's state.
     */
    private boolean checked;
    private final ArrayList<Integer> clicked = new ArrayList<>();

    private UniversalRecyclerView layOut() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // whiteSectionStart and whiteSectionEnd bracket positions 0 and 1, which leaves the shadow
        // row at position 2 outside the white section.
        UniversalRecyclerView list = new UniversalRecyclerView(activity, 0, 0, (items, adapter) -> {
            adapter.whiteSectionStart();
            items.add(UItem.asHeader("Header"));
            items.add(UItem.asCheck(1, "Option").setChecked(checked));
            adapter.whiteSectionEnd();
            items.add(UItem.asShadow("Info"));
        }, (item, view, position, x, y) -> clicked.add(item.id), null, null);
        activity.setContentView(list);
        // Explicit measure and layout so the three children exist and have bounds before the tests
        // query them.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    /**
     * Sends a down event and an up event 50 ms later at the child's centre, in list coordinates,
     * then idles the main looper so any posted click handling runs.
     */
    private static void tap(View list, View child) {
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void tapReachesOnClickOnlyForClickableItemsAndUpdateRebinds() {
        UniversalRecyclerView list = layOut();
        assertEquals(3, list.getChildCount());
        assertTrue(list.adapter.isInWhiteSection(1));
        assertFalse(list.adapter.isInWhiteSection(2));

        // Header and shadow rows must leave clicked empty; only the check row, id 1, may report a
        // click.
        tap(list, list.findViewByPosition(0));
        tap(list, list.findViewByPosition(2));
        assertTrue(clicked.isEmpty());

        tap(list, list.findViewByPosition(1));
        assertEquals(1, clicked.size());
        assertEquals(1, (int) clicked.get(0));

        checked = true;
        list.adapter.update(true);
        // Measure and layout again so the rebound check cell is in place before it is looked up by
        // item id.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        assertTrue(((TextCheckCell) list.findViewByPosition(list.findPositionByItemId(1))).isChecked());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sectionsDrawWhiteCardsOnGreyBackground() {
        UniversalRecyclerView list = layOut();
        // After section backgrounds are turned on, the list is measured and laid out again, then
        // drawn into a bitmap of its full size.
        list.setSectionsDrawBackground(true);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        Bitmap bitmap = Bitmap.createBitmap(1000, 2000, Bitmap.Config.ARGB_8888);
        list.draw(new Canvas(bitmap));

        View check = list.findViewByPosition(1);
        // The check row is inset from the left, so left + 2 samples inside the white card and left
        // / 2 samples the grey margin beside it.
        assertTrue(check.getLeft() > 0);
        assertEquals(Theme.getColor(Theme.key_windowBackgroundWhite), bitmap.getPixel(check.getLeft() + 2, check.getTop() + 2));
        assertEquals(Theme.getColor(Theme.key_windowBackgroundGray), bitmap.getPixel(check.getLeft() / 2, check.getTop() + 2));
        // Ten pixels below the shadow row, at x 500, is past every item and must show the grey
        // background.
        assertEquals(Theme.getColor(Theme.key_windowBackgroundGray), bitmap.getPixel(500, list.findViewByPosition(2).getBottom() + 10));
    }
}
