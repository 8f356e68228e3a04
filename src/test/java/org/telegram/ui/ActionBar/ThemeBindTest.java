/*
 * Checks ThemeBind, which ties a view's text colour to a theme key resolved through a
 * ResourcesProvider. update re-applies the bound colour. A colour set directly on the view
 * afterwards is left alone. updateAll reaches views in an activity window and increments a
 * generation counter by one. Colors serves keys from its map and falls back to Theme.getColor for
 * every other key.
 */
package org.telegram.ui.ActionBar;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ThemeBindTest {

    private static final class Colors implements Theme.ResourcesProvider {
        /**
         * Key-to-colour overrides the test edits between updates to make the bound colour change.
         */
        final HashMap<Integer, Integer> map = new HashMap<>();

        @Override
        public int getColor(int key) {
            Integer color = map.get(key);
            // Keys not in the map resolve through the global theme.
            return color != null ? color : Theme.getColor(key);
        }
    }

    @Test
    public void boundColorFollowsThemeUnlessChangedElsewhere() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Colors colors = new Colors();
        colors.map.put(Theme.key_windowBackgroundWhiteBlackText, 0xFF111111);
        TextView view = new TextView(activity);
        ThemeBind.textColor(view, Theme.key_windowBackgroundWhiteBlackText, colors);
        // Binding applies the colour at once, without an update call.
        assertEquals(0xFF111111, view.getCurrentTextColor());

        colors.map.put(Theme.key_windowBackgroundWhiteBlackText, 0xFF222222);
        // update re-reads the provider, so the view now shows the changed map value 0xFF222222.
        ThemeBind.update(view);
        assertEquals(0xFF222222, view.getCurrentTextColor());

        // A colour set directly on the view marks it as changed elsewhere. The next update keeps
        // 0xFFABCDEF although the map now gives 0xFF333333.
        view.setTextColor(0xFFABCDEF);
        colors.map.put(Theme.key_windowBackgroundWhiteBlackText, 0xFF333333);
        ThemeBind.update(view);
        assertEquals(0xFFABCDEF, view.getCurrentTextColor());
    }

    @Test
    public void updateAllReachesWindowViewsAndBumpsGeneration() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Colors colors = new Colors();
        colors.map.put(Theme.key_windowBackgroundWhiteGrayText, 0xFF101010);
        FrameLayout root = new FrameLayout(activity);
        TextView view = new TextView(activity);
        root.addView(view);
        // The view is placed in the activity's content so updateAll can reach it through the
        // window.
        activity.setContentView(root);
        ThemeBind.textColor(view, Theme.key_windowBackgroundWhiteGrayText, colors);

        // Read before the update so the test can require an increase of exactly one.
        int generation = ThemeBind.generation();
        colors.map.put(Theme.key_windowBackgroundWhiteGrayText, 0xFF202020);
        ThemeBind.updateAll();
        assertEquals(0xFF202020, view.getCurrentTextColor());
        assertEquals(generation + 1, ThemeBind.generation());
    }
}
