/*
 * Exercises the glass header, a SimpleActionBar that a UniversalFragment gets when
 * useSimpleActionBar returns true. It covers the title, back and search, menu items and sub-menus
 * in the screen's overlay, the done button, glass pill and button menu hosts, action mode, and
 * glass recolouring on a theme change. Every test builds its screens through layout(), which
 * presents them in an ActionBarLayout in a fresh Activity. clickRecorder routes the bar's item
 * clicks into the screen's clicks list so ids can be asserted. The config pins size and density so
 * dp positions are fixed, and native graphics lets pixelInside read real drawn pixels.
 */
package org.telegram.ui.ActionBar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalFragment;
import org.telegram.ui.Components.blur3.BlurredBackgroundDrawableViewFactory;
import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProvider;
import org.telegram.utils.glass.source.GlassSourceColor;

import java.time.Duration;
import java.util.ArrayList;

/** The glass header as a screen gets it from BaseFragment when it asks for it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SimpleActionBarTest {

    /**
     * A minimal screen: no list rows, clicks ignored. It only turns on the simple bar and gives it
     * the title "Glass".
     */
    static class GlassScreen extends UniversalFragment {
        /**
         * Item ids in the order the bar reported them, filled by the click listeners set in the
         * tests and in clickRecorder.
         */
        final ArrayList<Integer> clicks = new ArrayList<>();

        @Override
        protected boolean useSimpleActionBar() {
            return true;
        }

        @Override
        protected CharSequence getTitle() {
            return "Glass";
        }

        @Override
        protected void fillItems(ArrayList<UItem> items, UniversalAdapter adapter) {
        }

        @Override
        protected void onClick(UItem item, View view, int position, float x, float y) {
        }

        @Override
        protected boolean onLongClick(UItem item, View view, int position, float x, float y) {
            return false;
        }
    }

    static void idle() {
        // Two seconds of looper time, enough for presentation and menu animations to end before
        // assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Presents each screen on top of the previous one and idles after each, so the last argument
     * ends on top and the others lie below it in order.
     */
    static ActionBarLayout layout(GlassScreen... screens) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActionBarLayout layout = new ActionBarLayout(activity);
        activity.setContentView(layout);
        layout.onResume();
        for (GlassScreen screen : screens) {
            assertTrue(layout.presentFragment(screen));
            idle();
        }
        return layout;
    }

    @Test
    public void screenGetsGlassHeaderWithTitleBackAndSearch() {
        GlassScreen first = new GlassScreen(), second = new GlassScreen();
        ActionBarLayout layout = layout(first, second);
        // The bar is created by BaseFragment for the screen and added directly into its fragment
        // view.
        SimpleActionBar bar = second.simpleActionBar;
        assertNotNull(bar);
        assertSame(second.getFragmentView(), bar.getParent());
        assertTrue(bar.isShown());
        assertEquals("Glass", bar.getTitle());
        // the list runs under the header, past the top edge, and pads its rows back below the bar
        android.view.ViewGroup.MarginLayoutParams lp = (android.view.ViewGroup.MarginLayoutParams) second.listView.getLayoutParams();
        // At xhdpi, dp(48) is 96 px. The list is pulled 96 px above the top edge and padded by
        // those 96 px plus the action bar height, so its first row starts below the bar.
        assertEquals(-org.telegram.messenger.AndroidUtilities.dp(48), lp.topMargin);
        assertEquals(org.telegram.messenger.AndroidUtilities.dp(48) + ActionBar.getCurrentActionBarHeight(), second.listView.getPaddingTop());

        SimpleActionBarMenuItem search = bar.createMenu().addItem(3, R.drawable.ic_ab_close);
        // No item is marked as a search field yet, so opening search fails.
        assertFalse(bar.openSearchField(false, false));
        search.setIsSearchField(true);
        assertTrue(bar.openSearchField(false, false));
        assertTrue(search.isSearchFieldVisible());
        // back first closes the search, then the screen
        assertTrue(layout.onBackPressed());
        idle();
        assertFalse(bar.isSearchFieldVisible());
        assertSame(second, layout.getLastFragment());

        // The back button's click pops the screen, leaving first on top.
        bar.getBackButton().performClick();
        idle();
        assertSame(first, layout.getLastFragment());
    }

    @Test
    public void subMenuOpensInTheScreensGlassOverlay() {
        GlassScreen screen = new GlassScreen();
        layout(screen);
        SimpleActionBar bar = screen.simpleActionBar;
        bar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                screen.clicks.add(id);
            }
        });
        SimpleActionBarMenuItem more = bar.createMenu().addItem(1, R.drawable.ic_ab_close);
        // Sub-item 7 hangs off item 1. Clicking it must report 7, not its parent's id.
        ActionBarMenuSubItem mute = more.addSubItem(7, R.drawable.ic_ab_close, "Mute");
        idle();

        more.performClick();
        idle();
        SimpleActionBarMenuOverlay overlay = screen.getMenuOverlay();
        assertTrue(overlay.isOpened());
        assertTrue(overlay.isShown(more));
        // The sub-item sits four parents below the overlay, so the popup is built inside the
        // screen's overlay, not in a separate window.
        assertSame(overlay, mute.getParent().getParent().getParent().getParent());
        assertTrue(bar.isMenuOverlayOpened());

        mute.performClick();
        idle();
        assertEquals(1, screen.clicks.size());
        assertEquals(7, (int) screen.clicks.get(0));
        // Choosing a sub-item also closes the overlay, and the bar no longer reports it as open.
        assertFalse(overlay.isOpened());
        assertFalse(bar.isMenuOverlayOpened());
    }

    /**
     * Sends the bar's item clicks into the screen's clicks list and returns the same screen.
     */
    static GlassScreen clickRecorder(GlassScreen screen) {
        screen.simpleActionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                screen.clicks.add(id);
            }
        });
        return screen;
    }

    @Test
    public void doneButtonClicksOnlyWhileActiveAndNotLoading() {
        GlassScreen screen = new GlassScreen();
        layout(screen);
        clickRecorder(screen);
        SimpleActionBarDoneButton done = screen.simpleActionBar.createDoneButton(5, "Save", SimpleActionBarDoneButton.Style.ACCENT, SimpleActionBarDoneButton.Shape.TEXT);
        // While inactive, a click reports nothing.
        done.setActive(false, false);
        idle();
        done.performClick();
        assertTrue(screen.clicks.isEmpty());
        done.setActive(true, false);
        done.performClick();
        assertEquals(1, screen.clicks.size());
        assertEquals(5, (int) screen.clicks.get(0));
        // Loading blocks clicks even while the button is active: the count stays at 1.
        done.setLoading(true, false);
        done.performClick();
        assertEquals(1, screen.clicks.size());
        // At xhdpi, dp(46) is 92 px, so a text button with a spinner keeps at least that width.
        assertTrue(done.getWidth() >= org.telegram.messenger.AndroidUtilities.dp(46));
    }

    @Test
    public void doneButtonGlassTakesTheNewThemeColour() throws Exception {
        GlassScreen screen = new GlassScreen();
        layout(screen);
        SimpleActionBar bar = screen.simpleActionBar;
        // Opaque red, equal to Color.RED. The array lets the color provider's background change
        // later without a new provider.
        int[] fill = {0xFFFF0000};
        GlassSourceColor source = new GlassSourceColor();
        source.setColor(0xFFFFFFFF);
        bar.setupGlass(new BlurredBackgroundDrawableViewFactory(source), new BlurredBackgroundColorProvider() {
            @Override public int getShadowColor() { return 0; }
            @Override public int getBackgroundColor() { return fill[0]; }
            @Override public int getStrokeColorTop() { return 0; }
            @Override public int getStrokeColorBottom() { return 0; }
        });
        bar.createDoneButton(5, "Save", SimpleActionBarDoneButton.Style.GLASS, SimpleActionBarDoneButton.Shape.TEXT).setActive(true, false);
        idle();

        // The glass drawable behind the done button is held in a private field, read by reflection
        // to get its bounds.
        java.lang.reflect.Field field = SimpleActionBar.class.getDeclaredField("glassDone");
        field.setAccessible(true);
        BlurredBackgroundDrawable glass = (BlurredBackgroundDrawable) field.get(bar);
        assertEquals(Color.RED, pixelInside(bar, glass));

        fill[0] = 0xFF0000FF;
        // After the theme-change notification the same drawable must draw the provider's new blue.
        // The test reuses the old reference, so it checks a recolour, not a replacement.
        NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.didSetNewTheme);
        idle();
        assertEquals(Color.BLUE, pixelInside(bar, glass));
    }

    /**
     * Draws the whole bar into an ARGB bitmap and samples one pixel inside the glass bounds, an
     * eighth of the width plus dp(6) in from the left, at the vertical centre. For bounds 100 to
     * 300 px that is x = 100 + 25 + 12 = 137. OR-ing in 0xFF000000 forces full alpha so the result
     * compares with opaque Color constants.
     */
    private static int pixelInside(SimpleActionBar bar, BlurredBackgroundDrawable glass) {
        Bitmap bitmap = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(bitmap));
        Rect bounds = glass.getBounds();
        return bitmap.getPixel(bounds.left + bounds.width() / 8 + org.telegram.messenger.AndroidUtilities.dp(6), bounds.centerY()) | 0xFF000000;
    }

    @Test
    public void itemOptionsOpenOverALaidOutGlassPillOnly() {
        GlassScreen screen = new GlassScreen();
        layout(screen);
        android.widget.FrameLayout root = (android.widget.FrameLayout) screen.getFragmentView();
        android.widget.FrameLayout pill = new android.widget.FrameLayout(root.getContext());
        SimpleActionBarMenuOverlay overlay = screen.getMenuOverlay();
        GlassPillMenuHost host = new GlassPillMenuHost(screen.getBaseSimpleGlass(), org.telegram.ui.Components.blur3.drawable.color.impl.BlurredBackgroundProviderImpl.simpleActionBar(null), null, 0);
        org.telegram.ui.Components.ItemOptions options = org.telegram.ui.Components.ItemOptions.makeOptions(root, null, pill).add(R.drawable.ic_ab_close, "Hide", () -> {});

        // A width of 0 dp leaves the pill with an empty frame, so the first show call returns
        // false.
        root.addView(pill, org.telegram.ui.Components.LayoutHelper.createFrame(0, 46));
        idle();
        assertFalse(host.show(pill, pill, false, overlay, options));

        // A 120 by 46 dp frame placed 20 dp from the left and 300 dp from the top.
        pill.setLayoutParams(org.telegram.ui.Components.LayoutHelper.createFrame(120, 46, 0, 20, 300, 0, 0));
        idle();
        assertTrue(host.show(pill, pill, false, overlay, options));
        idle();
        assertTrue(overlay.isOpened());
        // The pill is made invisible while the overlay is open, and closing the overlay makes it
        // visible again.
        assertEquals(View.INVISIBLE, pill.getVisibility());
        // close(false) ends without animation, so visibility is restored at once and needs no
        // idle.
        overlay.close(false);
        assertEquals(View.VISIBLE, pill.getVisibility());
    }

    @Test
    public void buttonMenuOpensUpwardFromTheLowerHalf() {
        GlassScreen screen = new GlassScreen();
        layout(screen);
        android.widget.FrameLayout root = (android.widget.FrameLayout) screen.getFragmentView();
        View button = new View(root.getContext());
        // Bottom gravity with a 40 dp bottom margin puts the button near the bottom of the 720 dp
        // screen, in its lower half.
        root.addView(button, org.telegram.ui.Components.LayoutHelper.createFrame(46, 46, android.view.Gravity.BOTTOM, 20, 0, 0, 40));
        idle();
        SimpleButtonMenuHost host = new SimpleButtonMenuHost(screen.getMenuOverlay(), screen.getBaseSimpleGlass(), null);
        host.setButton(button);
        // For a button in the lower half, the menu opens from a pill below it, that is upward.
        assertTrue(host.isMenuFromPillBelow());
        // Forcing the menu downward overrides the position rule.
        host.setMenuDown(true);
        assertFalse(host.isMenuFromPillBelow());
    }

    @Test
    public void actionModeItemsClickWhileTheModeShows() {
        GlassScreen screen = new GlassScreen();
        layout(screen);
        clickRecorder(screen);
        SimpleActionBar bar = screen.simpleActionBar;
        // Items added to the action mode menu send their ids through the same item-click listener
        // as normal header items.
        SimpleActionBarMenuItem delete = bar.createActionMode().addItem(9, R.drawable.ic_ab_close);
        // A selection count is set before the mode is shown.
        bar.setActionModeCount(2, false);
        bar.showActionMode(false);
        idle();
        assertTrue(bar.isActionModeShowed());
        assertTrue(delete.isShown());
        delete.performClick();
        assertEquals(9, (int) screen.clicks.get(0));
        bar.hideActionMode();
        idle();
        assertFalse(bar.isActionModeShowed());
    }
}
