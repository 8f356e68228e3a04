/*
 * Checks LaunchActivity's navigation under Robolectric: it starts on MainTabsActivity's chats tab,
 * a click on Feed switches tabs, and a fragment presented from the visible tab opens on top. The
 * first back press pops that fragment and leaves the activity open; the second back press finishes
 * the activity.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telegram.ui.ActionBar.BaseFragment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    /**
     * Depth-first search for a shown TextView whose whole text equals text, which is stricter than
     * a substring match. isShown also checks ancestors, so text inside a hidden parent is never
     * returned.
     */
    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void startsOnTabsSwitchesTabAndGoesBack() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertSame(activity, LaunchActivity.instance);
        MainTabsActivity tabs = (MainTabsActivity) LaunchActivity.getLastFragment();
        assertEquals(MainTabsActivity.TAB_CHATS, tabs.getCurrentTab());

        View root = activity.getWindow().getDecorView();
        // performClick returns true only when a click listener ran, so this also asserts that the
        // Feed label responds to clicks.
        assertTrue(findText(root, "Feed").performClick());
        assertEquals(MainTabsActivity.TAB_FEED, tabs.getCurrentTab());
        assertEquals("Feed", tabs.getCurrentVisibleFragment().getActionBar().getTitle());

        // A minimal fragment, an empty FrameLayout titled Details, just enough to tell it apart on
        // screen.
        BaseFragment screen = new BaseFragment() {
            @Override
            public View createView(Context context) {
                actionBar.setTitle("Details");
                fragmentView = new FrameLayout(context);
                return fragmentView;
            }
        };
        assertTrue(tabs.getCurrentVisibleFragment().presentFragment(screen));
        // Idles the main looper for a second so the presentation's posted work and animations
        // finish before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertSame(screen, LaunchActivity.getSafeLastFragment());
        assertTrue(findText(root, "Details") != null);

        // The first back press pops only the presented fragment: it is finishing, the tabs are
        // last again and the activity stays open.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertSame(tabs, LaunchActivity.getLastFragment());
        assertTrue(screen.isFinishing());
        assertTrue(findText(root, "Feed") != null);
        assertFalse(activity.isFinishing());

        // With only the tabs left, the next back press finishes the activity itself.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
