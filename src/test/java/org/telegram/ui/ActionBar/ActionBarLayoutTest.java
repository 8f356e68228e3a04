/*
 * Drives an ActionBarLayout inside a Robolectric activity through presenting, replacing and going
 * back. It checks the fragment stack, which fragment views are on screen, and how many times each
 * fragment was destroyed. Screen counts its destroy callbacks and answers back presses with a flag
 * the test toggles. idle() runs the queued transition work before each assertion.
 */
package org.telegram.ui.ActionBar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ActionBarLayoutTest {

    private static class Screen extends BaseFragment {
        /**
         * Returned from onBackPressed; while false, a back press leaves this fragment on top of
         * the stack.
         */
        boolean mayClose = true;
        /**
         * Incremented on each onFragmentDestroy; the test expects exactly one after a replace or a
         * pop.
         */
        int destroyed;

        @Override
        public View createView(Context context) {
            fragmentView = new FrameLayout(context);
            return fragmentView;
        }

        @Override
        public boolean onBackPressed(boolean invoked) {
            return mayClose;
        }

        @Override
        public void onFragmentDestroy() {
            super.onFragmentDestroy();
            destroyed++;
        }
    }

    private static void idle() {
        // Advances the main looper by one second so posted transition steps finish before the next
        // assertion reads the stack or view state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void replacesRefusesBackAndShowsOnlyTheTop() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActionBarLayout layout = new ActionBarLayout(activity);
        activity.setContentView(layout);
        layout.onResume();
        Screen first = new Screen(), second = new Screen(), third = new Screen();
        assertTrue(layout.presentFragment(first));
        assertTrue(layout.presentFragment(second));
        idle();
        assertFalse(first.getFragmentView().isAttachedToWindow());
        assertTrue(second.getFragmentView().isShown());

        // Presenting with the second argument true takes the old top's place: the stack goes from
        // [first, second] to [first, third], still two entries, and second is destroyed once.
        assertTrue(layout.presentFragment(third, true));
        idle();
        assertEquals(2, layout.getFragmentStack().size());
        assertSame(third, layout.getLastFragment());
        assertEquals(1, second.destroyed);

        third.mayClose = false;
        // The press is reported as handled even though the fragment refused to close, so the stack
        // is unchanged.
        assertTrue(layout.onBackPressed());
        idle();
        assertSame(third, layout.getLastFragment());

        third.mayClose = true;
        // With the flag back on, the same press pops third, which leaves first on top, shown and
        // with third destroyed once.
        assertTrue(layout.onBackPressed());
        idle();
        assertSame(first, layout.getLastFragment());
        assertTrue(first.getFragmentView().isShown());
        assertEquals(1, third.destroyed);
        // The last fragment is not closed by back: the activity decides.
        assertFalse(layout.onBackPressed());
    }
}
