/*
 * Builds the glass backgrounds for a screen around one themed color source. On API 31 and later it
 * also creates plain and frosted render-node sources fed by one capture canvas, plus drawable
 * factories that use them; below 31 every factory draws only the color. A setViews overload
 * records the root content view, the view that clips glass positions and, for lists, a capture
 * callback, and it installs the action bar. Each engine invalidation runs invalidate(), which
 * pushes visible drawable positions, capture, root and scroll offset into the capture canvas and
 * then calls onCaptured. Static helpers build top and bottom fade drawables and lay a list out
 * beyond the system insets.
 */
package org.telegram.utils.glass;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import me.vkryl.core.BitwiseUtils;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.SimpleActionBar;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.ui.Components.SectionsScrollView;
import org.telegram.ui.Components.ViewPagerFixed;
import org.telegram.ui.Components.blur3.BlurredBackgroundDrawableViewFactory;
import org.telegram.ui.Components.blur3.capture.IBlur3Capture;
import org.telegram.ui.Components.blur3.drawable.color.impl.BlurredBackgroundProviderImpl;
import org.telegram.ui.Components.blur3.utils.Blur3Utils;
import org.telegram.utils.glass.fade.GlassFadeBlurredDrawable;
import org.telegram.utils.glass.fade.GlassFadeDirection;
import org.telegram.utils.glass.fade.GlassFadeRangeParams;
import org.telegram.utils.glass.positions.GlassPositionsArray;
import org.telegram.utils.glass.source.GlassSource;
import org.telegram.utils.glass.source.GlassSourceColor;
import org.telegram.utils.glass.source.GlassSourceCrossfade;
import org.telegram.utils.glass.source.GlassSourceEmpty;
import org.telegram.utils.glass.source.GlassSourceRenderNode;

/**
 * create and setup actionBar
 * provide capture, clip view, invalidation, and factories
 * <p>
 * GlassSourceRenderNode - can use only on SDK >= 31 (Android 12);
 * below that all factories fall back to the plain color source.
 */
public class BaseFragmentSimpleGlass {

    /**
     * Gap in dp between the bottom of the centered 46dp action bar control and the pill glass, as
     * used by getPillGlassTop.
     */
    public static final int PILLS_GAP_DP = 7;

    private final GlassEngine glassEngine;

    /**
     * Starts with the delegate's themed color and is registered with the engine together with that
     * delegate. It is passed to every factory built here and serves as the overlay color of the
     * fade drawables.
     */
    private final GlassSourceColor glassBackgroundSourceColor;

    /**
     * Color-only factory on every API level, unlike factory, which uses render nodes from API 31.
     */
    public final BlurredBackgroundDrawableViewFactory factoryColor;

    /**
     * Non-null exactly on API 31 and later. glassSource, frostedGlassSource and the blurred fade
     * source all read from it, each through its own SourceIndex slot.
     */
    @Nullable
    private final GlassCaptureSourceCanvas glassCaptureSourceCanvas;

    @Nullable
    private final GlassSourceRenderNode glassSource;

    @Nullable
    private final GlassSourceRenderNode frostedGlassSource;

    /**
     * From API 31 this combines the plain and frosted render-node sources with the color and
     * allows the liquid glass effect; below that it draws only the color.
     */
    public final BlurredBackgroundDrawableViewFactory factory;

    /**
     * Crossfades between the plain and frosted sources for the action bar menu; it is null below
     * API 31, where menuFactory is factory itself.
     */
    @Nullable
    public final GlassSourceCrossfade menuGlassSource;

    /**
     * Uses frostedGlassSource for both of its source slots, so it never draws the plain glass;
     * below API 31 it is the same object as factory.
     */
    @Nullable
    public final BlurredBackgroundDrawableViewFactory frostedFactory;

    @Nullable
    public final BlurredBackgroundDrawableViewFactory menuFactory;

    /**
     * The BLURRED slot of the capture canvas on API 31 and later, otherwise
     * GlassSourceEmpty.INSTANCE, so fade drawables always get a non-null source.
     */
    private final GlassSource glassSourceForFadeDrawable;

    /**
     * Set by every setViews overload; invalidate reads its width for clipping and hands it to the
     * capture canvas as the root view.
     */
    private View contentView;

    /**
     * Its vertical span bounds the glass positions in invalidate; null means positions stay
     * unclipped.
     */
    @Nullable
    private View clipView;

    @Nullable
    private Runnable onCaptured;

    /**
     * Handed to the capture canvas on each invalidation. It is set by the RecyclerListView and
     * SectionsScrollView overloads or by setCapture, and stays null otherwise.
     */
    @Nullable
    private IBlur3Capture capture;

    // capture even if the blur setting is off
    private boolean captureIgnoresBlurSetting;

    public BaseFragmentSimpleGlass(
            GlassEngine glassEngine,
            GlassEngine.ThemedColorDelegate colorDelegate
                                  ) {

        this.glassEngine = glassEngine;
        // The engine calls invalidate with bit flags through this listener; invalidate makes its
        // own API level and null checks before touching the capture canvas.
        this.glassEngine.setGlassInvalidationListener(this::invalidate);

        glassBackgroundSourceColor = new GlassSourceColor();
        glassBackgroundSourceColor.setColor(colorDelegate.getThemedColor());

        this.glassEngine.addColorSource(glassBackgroundSourceColor, colorDelegate);

        factoryColor = new BlurredBackgroundDrawableViewFactory(glassBackgroundSourceColor);

        if (Build.VERSION.SDK_INT >= 31) {
            glassCaptureSourceCanvas = new GlassCaptureSourceCanvas();

            glassSource = new GlassSourceRenderNode(glassBackgroundSourceColor);
            glassSource.setUnderSource(glassBackgroundSourceColor);
            glassSource.setGlassCaptureSourceCanvas(glassCaptureSourceCanvas, GlassCaptureSourceCanvas.SourceIndex.GLASS);

            frostedGlassSource = new GlassSourceRenderNode(glassBackgroundSourceColor);
            frostedGlassSource.setUnderSource(glassBackgroundSourceColor);
            frostedGlassSource.setGlassCaptureSourceCanvas(glassCaptureSourceCanvas, GlassCaptureSourceCanvas.SourceIndex.FROSTED_GLASS);

            factory = new BlurredBackgroundDrawableViewFactory(glassSource, frostedGlassSource, glassBackgroundSourceColor);
            factory.setGlassEngine(this.glassEngine);
            factory.setLiquidGlassEffectAllowed(true);

            menuGlassSource = new GlassSourceCrossfade(glassSource, frostedGlassSource);

            frostedFactory = new BlurredBackgroundDrawableViewFactory(frostedGlassSource, frostedGlassSource, glassBackgroundSourceColor);
            frostedFactory.setGlassEngine(this.glassEngine);

            menuFactory = new BlurredBackgroundDrawableViewFactory(menuGlassSource, frostedGlassSource, glassBackgroundSourceColor);
            menuFactory.setGlassEngine(this.glassEngine);
            menuFactory.setLiquidGlassEffectAllowed(true);

            // Fade drawables read the BLURRED slot of the same canvas that feeds the plain and
            // frosted sources.
            glassSourceForFadeDrawable = glassCaptureSourceCanvas.getSource(GlassCaptureSourceCanvas.SourceIndex.BLURRED);
        } else {
            glassSourceForFadeDrawable = GlassSourceEmpty.INSTANCE;
            glassCaptureSourceCanvas = null;
            glassSource = null;
            frostedGlassSource = null;
            factory = new BlurredBackgroundDrawableViewFactory(glassBackgroundSourceColor);
            factory.setGlassEngine(this.glassEngine);

            menuGlassSource = null;
            // Below API 31 all three factory fields point at one object, so any setup done on one
            // of them, such as setGlassEngine, applies to all three.
            menuFactory = factory;
            frostedFactory = factory;
        }
    }

    @Nullable
    public GlassCaptureSourceCanvas getCaptureSourceCanvas() {
        return glassCaptureSourceCanvas;
    }

    public void setCaptureIgnoresBlurSetting(boolean captureIgnoresBlurSetting) {
        this.captureIgnoresBlurSetting = captureIgnoresBlurSetting;
    }

    @Nullable
    public GlassSourceRenderNode getGlassSource() {
        // Returns null whenever the current settings have blur off, even on API 31 where the
        // source exists, and always returns null below 31.
        return GlassEngine.getCurrentGlassSettings().isBlurEnabled ? glassSource : null;
    }

    @Nullable
    public GlassSourceRenderNode getFrostedGlassSource() {
        return GlassEngine.getCurrentGlassSettings().isBlurEnabled ? frostedGlassSource : null;
    }

    public void setOnCaptured(@Nullable Runnable onCaptured) {
        this.onCaptured = onCaptured;
    }

    public Drawable createActionBarFadeDrawable(View target) {
        // Uses this instance's blurred source, or the empty source below API 31, together with its
        // color source.
        return createActionBarFadeDrawable(glassEngine, glassSourceForFadeDrawable, glassBackgroundSourceColor, target);
    }

    public static Drawable createActionBarFadeDrawable(
            GlassEngine glassEngine,
            GlassSource blurredSource,
            GlassSourceColor overlayColorSource,
            View target
                                                      ) {
        // Builds a top-anchored fade with a 32dp mask range, a 56dp overlay range at alpha 160 and
        // a 48dp overlay-only range at alpha 210, then registers it with the engine under target
        // before returning it.
        GlassFadeBlurredDrawable glassBlurredFadeDrawable = new GlassFadeBlurredDrawable(blurredSource);

        GlassFadeRangeParams gradientRangeMask = new GlassFadeRangeParams(AndroidUtilities.dp(32), GlassFadeRangeParams.Gravity.START, 0, 0);
        GlassFadeRangeParams gradientRangeFade = new GlassFadeRangeParams(AndroidUtilities.dp(56), GlassFadeRangeParams.Gravity.START, 0, 0);
        GlassFadeRangeParams gradientRangeFallback = new GlassFadeRangeParams(AndroidUtilities.dp(48), GlassFadeRangeParams.Gravity.START, 0, 0);

        glassBlurredFadeDrawable.setDirection(GlassFadeDirection.TOP);
        glassBlurredFadeDrawable.setOverlayColorSource(overlayColorSource);

        glassBlurredFadeDrawable.setOverlayAlpha(160);
        glassBlurredFadeDrawable.setMaskRange(gradientRangeMask);
        glassBlurredFadeDrawable.setOverlayRange(gradientRangeFade);

        glassBlurredFadeDrawable.setOverlayOnlyAlpha(210);
        glassBlurredFadeDrawable.setOverlayOnlyRange(gradientRangeFallback);

        glassEngine.registerDrawable(target, glassBlurredFadeDrawable);

        return glassBlurredFadeDrawable;
    }

    public Drawable createNavigationBarFadeDrawable(View target) {
        return createNavigationBarFadeDrawable(glassEngine, glassSourceForFadeDrawable, glassBackgroundSourceColor, target);
    }

    public static GlassFadeBlurredDrawable createNavigationBarFadeDrawable(
            GlassEngine glassEngine,
            GlassSource blurredSource,
            GlassSourceColor overlayColorSource,
            View target
                                                      ) {
        // Same construction as the top fade, but anchored to the bottom edge with 28dp mask, 40dp
        // overlay and 30dp overlay-only ranges.
        return createBottomFadeDrawable(glassEngine, blurredSource, overlayColorSource, target,
                AndroidUtilities.dp(28), AndroidUtilities.dp(40), AndroidUtilities.dp(30));
    }

    public static GlassFadeBlurredDrawable createBottomFadeDrawable(
            GlassEngine glassEngine,
            GlassSource blurredSource,
            GlassSourceColor overlayColorSource,
            View target,
            int maskDepth,
            int fadeDepth,
            int fallbackDepth
                                                      ) {
        // The depths arrive in pixels, not dp, which is why the navigation bar helper converts
        // with dp() first. The alphas 160 and 210 are fixed here, as in the top fade.
        GlassFadeBlurredDrawable glassBlurredFadeDrawable = new GlassFadeBlurredDrawable(blurredSource);

        glassBlurredFadeDrawable.setDirection(GlassFadeDirection.BOTTOM);
        glassBlurredFadeDrawable.setOverlayColorSource(overlayColorSource);

        glassBlurredFadeDrawable.setOverlayAlpha(160);
        glassBlurredFadeDrawable.setMaskRange(new GlassFadeRangeParams(maskDepth, GlassFadeRangeParams.Gravity.START, 0, 0));
        glassBlurredFadeDrawable.setOverlayRange(new GlassFadeRangeParams(fadeDepth, GlassFadeRangeParams.Gravity.START, 0, 0));

        glassBlurredFadeDrawable.setOverlayOnlyAlpha(210);
        glassBlurredFadeDrawable.setOverlayOnlyRange(new GlassFadeRangeParams(fallbackDepth, GlassFadeRangeParams.Gravity.START, 0, 0));

        glassEngine.registerDrawable(target, glassBlurredFadeDrawable);

        return glassBlurredFadeDrawable;
    }

    public void setViews(
            FrameLayout contentView,
            RecyclerListView listView,
            View actionBar,
            @Nullable Theme.ResourcesProvider resourcesProvider
                        ) {
        this.contentView = contentView;
        this.clipView = listView;

        // Only this overload enables capture of the section decorator; the SectionsScrollView
        // overload skips this step.
        listView.setCaptureSectionsDecoratorAllowed(true);
        // The list is drawn into the capture canvas positioned relative to contentView, the same
        // root view that invalidate gives the canvas.
        capture = (canvas, position) -> Blur3Utils.captureRelativeParent(listView, canvas, position, listView, contentView);

        glassEngine.addScrolledView(listView);

        // With clip-to-padding off, items keep drawing while they scroll through the padding that
        // setListViewParams adds at both ends.
        listView.setClipToPadding(false);

        setupHeader(contentView, actionBar, resourcesProvider);
    }

    public void setViews(
            FrameLayout contentView,
            SectionsScrollView listView,
            View actionBar,
            @Nullable Theme.ResourcesProvider resourcesProvider
                        ) {
        this.contentView = contentView;
        this.clipView = listView;

        capture = (canvas, position) -> Blur3Utils.captureRelativeParent(listView, canvas, position, listView, contentView);

        glassEngine.addScrolledView(listView);

        listView.setClipToPadding(false);

        setupHeader(contentView, actionBar, resourcesProvider);
    }

    public void setViews(
            FrameLayout contentView,
            ViewPagerFixed listView,
            View actionBar,
            @Nullable Theme.ResourcesProvider resourcesProvider
                        ) {
        // Leaves capture unchanged, so unless setCapture is called the canvas receives a null
        // capture.
        this.contentView = contentView;
        this.clipView = listView;

        glassEngine.addScrolledView(listView);

        setupHeader(contentView, actionBar, resourcesProvider);
    }

    public void setViews(
            FrameLayout contentView,
            View actionBar,
            @Nullable Theme.ResourcesProvider resourcesProvider
                        ) {
        this.contentView = contentView;
        // With no clip view, invalidate passes positions to the canvas unclipped.
        this.clipView = null;

        setupHeader(contentView, actionBar, resourcesProvider);
    }

    private void setupHeader(FrameLayout contentView, View actionBar, @Nullable Theme.ResourcesProvider resourcesProvider) {
        // A null actionBar only skips placement; the caller's fields and engine registration are
        // already done.
        if (actionBar == null) return;

        // The view is detached first, because a view that already has a parent can't be added to
        // another. It is then pinned to the top at full width.
        AndroidUtilities.removeFromParent(actionBar);
        contentView.addView(actionBar, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP));

        // Only SimpleActionBar and ActionBar get glass set up; any other view is just placed.
        if (actionBar instanceof SimpleActionBar) {
            SimpleActionBar simpleActionBar = (SimpleActionBar) actionBar;
            simpleActionBar.setExtraHeight(AndroidUtilities.dp(6));
            simpleActionBar.setupGlass(factory, BlurredBackgroundProviderImpl.simpleActionBar(resourcesProvider));
            simpleActionBar.setMenuGlass(menuFactory, menuGlassSource);
        } else if (actionBar instanceof ActionBar) {
            ActionBar legacyActionBar = (ActionBar) actionBar;
            // The legacy bar is not added to its own container, its center glass drawing is off,
            // and it gets only the main factory, with no menu factory or menu crossfade.
            legacyActionBar.setAddToContainer(false);
            legacyActionBar.setCenterTitleAndGlass(true); // center by whole actionBar
            legacyActionBar.setExtraHeight(AndroidUtilities.dp(6));

            legacyActionBar.doNotDrawCenterGlass = true;
            legacyActionBar.setupGlass(factory, BlurredBackgroundProviderImpl.simpleActionBar(resourcesProvider));
        }
    }

    public void setClipView(@Nullable View view) {
        this.clipView = view;
    }

    public void setCapture(IBlur3Capture captureCallback) {
        this.capture = captureCallback;
    }

    @SuppressLint("NewApi")
    private void invalidate(int invalidateFlags) {
        // There are three early exits: API below 31, no capture canvas, or blur disabled without
        // captureIgnoresBlurSetting. In each of them onCaptured is not run either.
        if (Build.VERSION.SDK_INT < 31) return;
        if (glassCaptureSourceCanvas == null) return;
        if (!captureIgnoresBlurSetting && !GlassEngine.getCurrentGlassSettings().isBlurEnabled) return;

        // positions are only recomputed for flags 4 and 2
        if (BitwiseUtils.hasFlag(invalidateFlags, 4) ||
                BitwiseUtils.hasFlag(invalidateFlags, 2)) {
            // For example, flags 6, 4 or 2 recompute positions, while flags 1 keep whatever
            // positions the canvas got on an earlier call.
            final GlassPositionsArray visibleDrawables = glassEngine.getAllVisibleDrawablesWithDisplayListPositionsMerged();

            if (clipView != null) {
                // The clip rectangle spans x from 0 to contentView's width and y from clipView's
                // top to its bottom in its parent, e.g. y 100 to 900 for a clip view at 100 with
                // height 800. contentView must already be set by a setViews call.
                visibleDrawables.clip(0, clipView.getY(), (float) contentView.getWidth(), clipView.getY() + clipView.getHeight());
            }
            if (glassCaptureSourceCanvas != null) {
                glassCaptureSourceCanvas.setPositions(visibleDrawables);
            }
        }
        // Unlike positions, the capture, root, downsampling and offset are pushed on every call
        // that passes the guards, so a capture changed through setCapture takes effect on the next
        // invalidation. Downsampling is turned off while the engine reports scroll edges.
        if (glassCaptureSourceCanvas != null) {
            glassCaptureSourceCanvas.setCapture(capture);
            glassCaptureSourceCanvas.setRootView(contentView);
            glassCaptureSourceCanvas.setAllowDownsample(!glassEngine.hasScrollEdges());
            glassCaptureSourceCanvas.setOffset(glassEngine.getScrollOffsetX(), glassEngine.getScrollOffsetY());
            glassCaptureSourceCanvas.invalidate();
        }

        // Runs once per invalidation that passes the guards, after the canvas has been
        // invalidated.
        if (onCaptured != null) onCaptured.run();
    }

    /**
     * Top of the pill glass: {@link #PILLS_GAP_DP} dp below the 46dp control centered in the action bar row.
     */
    public static int getPillGlassTop(int insetTop) {
        final int actionBarHeight = ActionBar.getCurrentActionBarHeight();

        // For example, at density 1 with a 56px action bar: (56 - 46) / 2 = 5, then 56 - 5 = 51,
        // and adding 7 gives insetTop + 58.
        return insetTop + (actionBarHeight - (actionBarHeight - AndroidUtilities.dp(46)) / 2)
                + AndroidUtilities.dp(PILLS_GAP_DP);
    }

    /**
     * Overscan beyond an inset edge: at least 8dp, or enough to reach 48dp together with the inset.
     */
    public static int getOverscan(int inset) {
        // For example, at density 1 an inset of 24 gives max(8, 24) = 24, while an inset of 60
        // gives max(8, -12) = 8.
        return Math.max(AndroidUtilities.dp(8), AndroidUtilities.dp(48) - inset);
    }

    /**
     * Extends the list past both inset edges by negative margins and pads its content back inside them.
     */
    public static void setListViewParams(ViewGroup listView, int insetTop, int insetBottom, int paddingTop, int paddingBottom) {
        // For example, at density 1 with insetTop 24 and paddingTop 10: the overscan is 24, the
        // top margin -24 and the top padding 24 + 10 + 24 = 58. The first item therefore sits at
        // -24 + 58 = 34, inset plus padding, from the parent's top, while the list itself reaches
        // 24px past that edge.
        final int topMargin = -getOverscan(insetTop);
        final int contentTop = insetTop + paddingTop - topMargin;
        final int bottomMargin = -getOverscan(insetBottom);
        final int contentBottom = insetBottom + paddingBottom - bottomMargin;

        AndroidUtilities.setViewLayoutMargins(listView, 0, topMargin, 0, bottomMargin);
        listView.setPadding(0, contentTop, 0, contentBottom);
    }

}
