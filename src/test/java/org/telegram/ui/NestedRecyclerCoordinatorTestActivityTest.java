/*
 * Checks nested scrolling on a test screen opened from the Settings list. An outer list holds a
 * tab strip above a paged inner list. Upward drags must first move the outer content until the
 * tabs pin, then scroll the inner page; downward drags must undo both. find walks children last
 * first, so the topmost drawn view with exactly matching text wins. drag sends a down event,
 * twenty evenly spaced moves and an up event, then lets the main looper settle before the next
 * step.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.telegram.messenger.MainLooperWait.waitFor;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MainLooperWait;

@RunWith(RobolectricTestRunner.class)
public class NestedRecyclerCoordinatorTestActivityTest {

    private static View find(View view, String text) {
        // contentEquals compares character content, so styled or spannable text matches a plain
        // string.
        if (view.isShown() && view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // Children are walked from the last index down because later children draw on top of
        // earlier ones.
        for (int i = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void drag(View view, float from, float to) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        // All events share down time t and are 16 ms apart. For example, with from 800 and to 200,
        // move i = 10 lands at 800 + (200 - 800) * 10 / 20 = 500, and move 20 lands on 200.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
        for (int i = 1; i <= 20; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x, from + (to - from) * i / 20, 0));
        }
        // The up event comes at t + 400, 80 ms after the last move at t + 320, at the final
        // position.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x, to, 0));
        // Settling lets posted scroll and fling work run, so each drag starts from a resting
        // state.
        MainLooperWait.settle();
    }

    @Test
    public void draggingUpScrollsTheCommonListUntilTheTabsPinThenThePage() throws InterruptedException {
        View root = Robolectric.buildActivity(LaunchActivity.class).setup().get().getWindow().getDecorView();
        // the debug build's Settings row opens the screen
        waitFor(() -> find(root, "Settings")).performClick();
        View row = waitFor(() -> find(root, "Nested scroll test"));
        // The text view can sit deep inside the row. Climbing to the list's direct child gives
        // bounds in the list's own coordinates, which the tap point below needs.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        ((View) row.getParent()).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        ((View) row.getParent()).dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertTrue(waitFor(() -> LaunchActivity.getLastFragment() instanceof NestedRecyclerCoordinatorTestActivity));
        View screen = LaunchActivity.getLastFragment().getFragmentView();
        // The tab strip is taken as the parent of the "Long" tab label, and the page as the list
        // that holds its first item.
        View tabs = (View) waitFor(() -> find(screen, "Long")).getParent();
        RecyclerView page = (RecyclerView) waitFor(() -> find(screen, "Page 0, item 0")).getParent();

        // Each upward drag covers 60% of the screen height, from 80% down to 20%. Six of them are
        // meant to pin the tabs and leave the rest of the motion to the inner page.
        float top = screen.getHeight() * 0.8f, bottom = screen.getHeight() * 0.2f;
        for (int i = 0; i < 6; i++) {
            drag(screen, top, bottom);
        }
        // the tabs stop at the pinned top; what is left of the drags scrolled the long page
        assertEquals(AndroidUtilities.dp(200), tabs.getTranslationY(), 1f);
        assertTrue(page.computeVerticalScrollOffset() > 0);

        // Twice as many downward drags must bring everything back: the page at offset 0, the first
        // outer item visible, and the tabs below their pinned position.
        for (int i = 0; i < 12; i++) {
            drag(screen, bottom, top);
        }
        assertEquals(0, page.computeVerticalScrollOffset());
        assertNotNull(find(screen, "Outer item 0"));
        assertTrue(tabs.getTranslationY() > AndroidUtilities.dp(200));
    }
}
