/*
 * Shows an action bar popup menu layout inside a rounded glass shape that grows out of an anchor
 * rectangle (a host pill or a menu item) into the content's bounds, then shrinks back into the
 * anchor on close. open() records the host and item, strips the popup's own background and padding
 * while saving them, attaches the content, picks a glass drawable cached per host, and starts a
 * time-based animation. Each dispatchDraw advances that animation, interpolates the shape between
 * startRect and endRect, and draws the dim, the glass or a plain fill, the fading anchor view and
 * the clipped content. close() plays the animation in reverse, and finish() restores the popup
 * look and fires the host, item, shown and closed callbacks.
 */
package org.telegram.ui.ActionBar;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;
import java.util.WeakHashMap;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.AnimationNotificationsLocker;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.Utilities;
import org.telegram.ui.Components.ItemOptions;
import org.telegram.ui.Components.PopupSwipeBackLayout;
import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProvider;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundProvider;
import org.telegram.ui.Components.chat.ViewPositionWatcher;

public class SimpleActionBarMenuOverlay extends FrameLayout {

    /**
     * Corner radius in dp of the fully opened shape; dispatchDraw lerps toward it from half the
     * anchor's height.
     */
    private static final float MENU_RADIUS = 22f;

    /**
     * Host currently served; finish() resets it to null, and most methods return early while it is
     * null.
     */
    private MenuOverlayHost bar;
    /**
     * Anchor item, or null for a menu opened for the whole bar; isShown(MenuOverlayHost) relies on
     * that null.
     */
    private ActionBarMenuItem item;
    /**
     * opened stays true from open() until close(); animating is true while the spring runs, so
     * during a close animation opened is false and animating is true.
     */
    private boolean opened;
    private boolean animating;
    /**
     * Progress the animation restarts from, taken as max(menuW, menuH), so a reversal midway
     * continues from the current size instead of jumping.
     */
    private float animFrom;
    /**
     * Zero means "not started"; animationTime() stamps it on the first frame after
     * startAnimation().
     */
    private long animStart;
    /**
     * Previous step time and height progress, used only to derive menuHVel.
     */
    private float lastStepTime;
    private float lastMenuH;
    /**
     * Progress of height and width from anchor (0) to content (1); the opening spring can
     * overshoot past 1.
     */
    private float menuH;
    private float menuW;
    /**
     * Height progress change per second, which drives the top bulge in pillBelow mode.
     */
    private float menuHVel;
    /**
     * Squash amount of the closing wobble; positive values widen the shape by half as much as they
     * shorten it.
     */
    private float wobble;
    /**
     * One-shot callback, cleared before it runs in finish().
     */
    private Runnable onClosed;

    private ActionBarPopupWindow.ActionBarPopupWindowLayout content;
    /**
     * Host for which glass was obtained, so a change of host triggers a new lookup.
     */
    private MenuOverlayHost glassBar;
    private BlurredBackgroundDrawable glass;
    /**
     * Alpha last applied to the glass; when it changes, the host view is invalidated.
     */
    private float glassAlpha;
    /**
     * Last value sent to onShownChanged, so repeated calls with the same value report nothing.
     */
    private boolean reportedShown;
    /**
     * 0 gives the host's button glass colors and 1 gives the menu glass colors; dispatchDraw sets
     * it to clamp01(m) when growing from a glass pill, otherwise 1.
     */
    private float glassColorsFactor = 1f;
    /**
     * Color provider handed to the glass drawable, which blends the host's button glass look into
     * its menu glass look by glassColorsFactor.
     */
    private final BlurredBackgroundColorProvider glassColors = new BlurredBackgroundColorProvider() {
        private BlurredBackgroundColorProvider base() {
            return bar != null ? bar.getMenuGlassColorProvider() : null;
        }

        @Override
        public int getShadowColor() {
            BlurredBackgroundColorProvider base = base(), tgt = buttons();
            int shadow = base != null ? base.getShadowColor() : 0;
            // Without a buttons provider (factor at 1 or no host), the menu value is returned
            // unchanged.
            return tgt != null ? blend(tgt.getShadowColor(), shadow) : shadow;
        }

        @Override
        public int getBackgroundColor() {
            BlurredBackgroundColorProvider base = base();
            int color = base != null ? base.getBackgroundColor() : 0;
            // The background blends from the host's button glass background color rather than from
            // the buttons provider.
            if (glassColorsFactor >= 1f || bar == null) return color;
            return ColorUtils.blendARGB(bar.getButtonsGlassBackgroundColor(), color, glassColorsFactor);
        }

        @Override
        public int getStrokeColorTop() {
            BlurredBackgroundColorProvider base = base();
            // The stroke is zero unless the host asks for a menu glass stroke; bar is non-null
            // here because base is only non-null with a host.
            int stroke = base != null && bar.hasMenuGlassStroke() ? base.getStrokeColorTop() : 0;
            BlurredBackgroundColorProvider tgt = buttons();
            return tgt != null ? blend(tgt.getStrokeColorTop(), stroke) : stroke;
        }

        @Override
        public int getStrokeColorBottom() {
            BlurredBackgroundColorProvider base = base();
            int stroke = base != null && bar.hasMenuGlassStroke() ? base.getStrokeColorBottom() : 0;
            BlurredBackgroundColorProvider tgt = buttons();
            return tgt != null ? blend(tgt.getStrokeColorBottom(), stroke) : stroke;
        }

        @Override
        public int getOutlineColor() {
            BlurredBackgroundColorProvider base = base(), tgt = buttons();
            int outline = base != null ? base.getOutlineColor() : 0;
            return tgt != null ? blend(tgt.getOutlineColor(), outline) : outline;
        }

        @Override
        public float getOutlineWidth() {
            BlurredBackgroundColorProvider base = base(), tgt = buttons();
            float width = base != null ? base.getOutlineWidth() : 0f;
            // Width is lerped, not color-blended, but follows the same 0 = buttons, 1 = menu
            // direction.
            return tgt != null ? AndroidUtilities.lerp(tgt.getOutlineWidth(), width, glassColorsFactor) : width;
        }

        @Override
        public int getOutlineShadowColor() {
            BlurredBackgroundColorProvider base = base(), tgt = buttons();
            int color = base != null ? base.getOutlineShadowColor() : 0;
            return tgt != null ? blend(tgt.getOutlineShadowColor(), color) : color;
        }

        @Override
        public float getShadowRadiusOverride() {
            BlurredBackgroundColorProvider base = base(), tgt = buttons();
            // A negative value means "no override". With both sides set, the value is lerped.
            // Otherwise the side nearer the factor wins, e.g. buttons -1, menu 8, factor 0.3 gives
            // -1.
            float product = base != null ? base.getShadowRadiusOverride() : -1f;
            float glass = tgt != null ? tgt.getShadowRadiusOverride() : product;
            if (glass >= 0f && product >= 0f) return AndroidUtilities.lerp(glass, product, glassColorsFactor);
            return glassColorsFactor < 0.5f ? glass : product;
        }

        @Override
        public float getShadowDyOverride() {
            BlurredBackgroundColorProvider base = base(), tgt = buttons();
            // Same rule as the shadow radius: lerp when both are set, otherwise pick by factor
            // below or above 0.5.
            float product = base != null ? base.getShadowDyOverride() : -1f;
            float glass = tgt != null ? tgt.getShadowDyOverride() : product;
            if (glass >= 0f && product >= 0f) return AndroidUtilities.lerp(glass, product, glassColorsFactor);
            return glassColorsFactor < 0.5f ? glass : product;
        }

        private BlurredBackgroundColorProvider buttons() {
            // Returns null once the morph reaches the menu end, so every getter falls back to the
            // menu provider alone.
            return glassColorsFactor < 1f && bar != null ? bar.getButtonsGlassColorProvider() : null;
        }

        private int blend(int from, int to) {
            // from is the buttons color and to the menu color, e.g. factor 0.25 keeps three
            // quarters of the buttons color.
            return ColorUtils.blendARGB(from, to, glassColorsFactor);
        }
    };

    /**
     * One drawable per host, reused across opens; weak keys let a discarded host and its drawable
     * be collected.
     */
    private final WeakHashMap<MenuOverlayHost, BlurredBackgroundDrawable> glasses = new WeakHashMap<>();
    private final Paint fallbackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint anchorTintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dimPaint = new Paint();
    /**
     * Locked while animating and unlocked when it stops, always through setAnimating so lock and
     * unlock stay paired.
     */
    private final AnimationNotificationsLocker notificationsLocker = new AnimationNotificationsLocker();
    /**
     * startRect is the anchor, endRect the content's visible bounds and shapeRect the current
     * interpolated shape, all in this overlay's coordinates.
     */
    private final RectF startRect = new RectF();
    private final RectF endRect = new RectF();
    private final RectF shapeRect = new RectF();
    private final RectF tmpRect = new RectF();
    private final Path clipPath = new Path();

    /**
     * Snapshot of a popup layout's background, background drawable, color and padding, taken
     * before they are stripped so finish() can put them back.
     */
    private static final class PopupState {
        final ActionBarPopupWindow.ActionBarPopupWindowLayout layout;
        final Drawable background;
        final Drawable backgroundDrawable;
        final int backgroundColor;
        final int paddingLeft, paddingTop, paddingRight, paddingBottom;

        PopupState(ActionBarPopupWindow.ActionBarPopupWindowLayout layout) {
            this.layout = layout;
            this.background = layout.getBackground();
            this.backgroundDrawable = layout.getBackgroundDrawable();
            this.backgroundColor = layout.getBackgroundColor();
            this.paddingLeft = layout.getPaddingLeft();
            this.paddingTop = layout.getPaddingTop();
            this.paddingRight = layout.getPaddingRight();
            this.paddingBottom = layout.getPaddingBottom();
        }

        void restore() {
            layout.setBackground(background);
            layout.setBackgroundDrawable(backgroundDrawable);
            // The color is reapplied only when a background drawable had been saved.
            if (backgroundDrawable != null) {
                layout.setBackgroundColor(backgroundColor);
            }
            layout.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }
    }

    /**
     * At most one entry per layout, because takeOffPopupLook checks for a saved one first; cleared
     * after restoring.
     */
    private final ArrayList<PopupState> popupStates = new ArrayList<>();

    /**
     * Decided on ACTION_DOWN; when true, the rest of that gesture is swallowed without reaching
     * the content.
     */
    private boolean trackingOutside;
    /**
     * Open time, used for the 300 ms window in which a tap on the anchor closes the menu.
     */
    private long openedAt;
    /**
     * True when the shape starts from a host pill that has glass under the menu; enables the color
     * morph and the closing wobble.
     */
    private boolean pillGlass;
    private boolean centered;
    /**
     * In this mode the content's bottom is anchored near the anchor's bottom, so the menu extends
     * upward from a pill beneath it.
     */
    private boolean pillBelow;
    /**
     * In centered mode the position is computed once per open and then frozen, so later layouts do
     * not move the menu.
     */
    private boolean menuPlaced;
    private int menuLeft;
    private int menuTop;
    /**
     * Vertical limits for the content in overlay coordinates, clear of the status bar, navigation
     * bar and IME; set by computeRoom.
     */
    private int roomTop;
    private int roomBottom;

    public SimpleActionBarMenuOverlay(Context context) {
        super(context);
        setWillNotDraw(false);
        setClipChildren(false);
        // Hidden until open(); the dim paint is black and gets its alpha per frame.
        setVisibility(GONE);
        dimPaint.setColor(0xff000000);
    }

    public boolean isOpened() {
        return opened;
    }

    public boolean isShown(ActionBarMenuItem item) {
        // Also true during the close animation, while item is still set.
        return this.item == item && (opened || animating);
    }

    public boolean isShown(MenuOverlayHost bar) {
        return this.bar == bar && item == null && (opened || animating);
    }

    public void open(MenuOverlayHost bar, ActionBarPopupWindow.ActionBarPopupWindowLayout content) {
        open(bar, null, content);
    }

    public float getGlassAlpha() {
        // Reports full alpha when no glass drawable exists, since the fallback fill is used then.
        return glass == null ? 1f : glassAlpha;
    }

    /**
     * Reopening the same host and item while already open does nothing. Reopening them during a
     * close animation skips finish(), and startAnimation() grows the shape again from its current
     * size. A different host or item ends the old one at once, running its close callbacks.
     */
    void open(MenuOverlayHost bar, ActionBarMenuItem item, ActionBarPopupWindow.ActionBarPopupWindowLayout content) {
        if (opened && this.bar == bar && this.item == item) return;
        if (this.bar != null && (this.bar != bar || this.item != item)) {
            finish();
        }
        this.bar = bar;
        this.item = item;
        pillBelow = bar.isMenuFromPillBelow();
        centered = bar.isMenuCentered() || bar.isMenuCentered(item);
        menuPlaced = false;

        // A replaced content view is detached so only one content child stays in this overlay.
        if (this.content != content) {
            if (this.content != null) AndroidUtilities.removeFromParent(this.content);
            this.content = content;
        }
        // Done on every open because finish() restored the popup's own look.
        prepareContent(content);
        if (content.getParent() != this) {
            AndroidUtilities.removeFromParent(content);
            addView(content, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }

        // The previous host's glass gets its reserved bounds cleared and zero bounds so it no
        // longer covers any area.
        if (glass != null && glassBar != bar) {
            glass.clearReservedBounds();
            glass.setBounds(0, 0, 0, 0);
        }
        // A null drawable from createMenuGlass is not cached, so the next open asks again;
        // dispatchDraw then uses the plain fill.
        if (glass == null || glassBar != bar) {
            glass = glasses.get(bar);
            if (glass == null) {
                glass = bar.createMenuGlass(this);
                if (glass != null) {
                    glass.setColorProvider(glassColors);
                    glasses.put(bar, glass);
                }
            }
            glassBar = bar;
        }

        ViewParent parent = getParent();
        // Keeps the overlay above its siblings, both for drawing and for receiving touches first.
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).bringChildToFront(this);
        }
        setVisibility(VISIBLE);
        opened = true;
        openedAt = SystemClock.uptimeMillis();
        reportShown(true);

        startAnimation();
        bar.setMenuOverlay(this, item);
        // startFromPill must be known before deciding to hide the item icon; when not starting
        // from a pill, dispatchDraw draws that icon inside the shape itself.
        computeStartRect();
        if (!startFromPill && item != null) {
            item.getIconView().setAlpha(0f);
        }

        // Takes focus so back and menu keys reach dispatchKeyEvent, unless a visible EditText has
        // focus.
        View focused = getRootView() != null ? getRootView().findFocus() : null;
        if (!(focused instanceof EditText) || !focused.isShown()) {
            setFocusableInTouchMode(true);
            requestFocus();
        }
    }

    public void close(boolean animated) {
        // A second close during the close animation has opened false and skips to finish(), ending
        // at once.
        if (!opened && !animating) return;
        if (opened) {
            opened = false;
            // Without a window or a layout, the animation could not run, so the overlay ends
            // immediately.
            if (animated && isAttachedToWindow() && isLaidOut()) {
                startAnimation();
                return;
            }
        }
        finish();
    }

    /**
     * Runs measure and layout directly at the current size instead of requesting a layout pass, so
     * the content is repositioned at once.
     */
    public void updateMenuPosition() {
        if (bar == null || content == null || content.getParent() != this || getWidth() == 0) return;

        int measuredWidthSpec = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY);
        int measuredHeightSpec = MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY);
        onMeasure(measuredWidthSpec, measuredHeightSpec);
        onLayout(false, getLeft(), getTop(), getRight(), getBottom());

        invalidate();
    }

    private Utilities.Callback<Boolean> onShownChanged;

    public void setOnShownChanged(Utilities.Callback<Boolean> onShownChanged) {
        this.onShownChanged = onShownChanged;
    }

    private void reportShown(boolean shown) {
        if (reportedShown == shown) return;
        reportedShown = shown;
        if (onShownChanged != null) onShownChanged.run(shown);
    }

    public void setOnClosed(Runnable callback) {
        this.onClosed = callback;
    }

    /**
     * Item and bar are cleared before the callbacks run, so isShown() already reports false inside
     * them. onClosed is cleared before it runs, so the callback may set a new one.
     */
    private void finish() {
        if (glass != null) glass.clearReservedBounds();
        setAnimating(false);
        opened = false;
        menuPlaced = false;
        wobble = 0f;
        menuH = 0f;
        menuW = 0f;
        clearFocus();
        setVisibility(GONE);
        // Restores the popup's background and padding before the host and item are told the menu
        // closed.
        restorePopupLook();
        ActionBarMenuItem endingItem = item;
        MenuOverlayHost endingBar = bar;
        item = null;
        bar = null;
        if (endingBar != null) {
            endingBar.setMenuOverlay(null, null);
        }
        if (endingItem != null) {
            endingItem.getIconView().setAlpha(1f);
            endingItem.onOverlayMenuClosed();
        }
        reportShown(false);
        if (onClosed != null) {
            Runnable callback = onClosed;
            onClosed = null;
            callback.run();
        }
    }

    /**
     * The state is saved only on the first call for a layout, so a second call never records the
     * stripped look as the original. Horizontal padding becomes 0 and vertical padding padY.
     */
    private void takeOffPopupLook(ActionBarPopupWindow.ActionBarPopupWindowLayout layout, int padY) {
        boolean known = false;
        for (int a = 0; a < popupStates.size(); ++a) {
            if (popupStates.get(a).layout == layout) {
                known = true;
                break;
            }
        }
        if (!known) popupStates.add(new PopupState(layout));
        layout.setBackground(null);
        layout.setBackgroundDrawable(null);
        layout.setPadding(0, padY, 0, padY);
    }

    private void restorePopupLook() {
        for (int a = 0; a < popupStates.size(); ++a) {
            popupStates.get(a).restore();
        }
        popupStates.clear();
        // Also ends the swipe-back glass mode switched on in prepareContent.
        if (content != null && content.getSwipeBack() != null) {
            content.getSwipeBack().setForegroundOnGlass(false);
        }
    }

    /**
     * The swipe-back layout that already has the redraw listener, so reopening does not add the
     * listener again.
     */
    private PopupSwipeBackLayout swipeBackListening;

    /**
     * Resets translation and alpha, rethemes the tree and sets gap colors to the submenu item
     * color at 6% alpha. The main layout gets 5 dp vertical padding; swipe-back pages from child
     * index 1 on get none.
     */
    private void prepareContent(ActionBarPopupWindow.ActionBarPopupWindowLayout layout) {
        takeOffPopupLook(layout, AndroidUtilities.dp(5));
        layout.setTranslationX(0f);
        layout.setTranslationY(0f);
        layout.setAlpha(1f);
        ThemeBind.updateTree(layout, false);
        ItemOptions.setGapBackgroundColor(layout, Theme.multAlpha(Theme.getColor(Theme.key_actionBarDefaultSubmenuItem, bar.getMenuResourcesProvider()), .06f));
        layout.updateRadialSelectors();
        PopupSwipeBackLayout swipeBack = layout.getSwipeBack();
        if (swipeBack != null) {
            // Returns the swipe-back to its first page without animation.
            swipeBack.closeForeground(false);
            swipeBack.setForegroundOnGlass(true);
            if (swipeBackListening != swipeBack) {
                swipeBackListening = swipeBack;
                swipeBack.addOnSwipeBackProgressListener((swp, toProgress, progress) -> invalidate());
            }
            for (int a = 1; a < swipeBack.getChildCount(); ++a) {
                if (!(swipeBack.getChildAt(a) instanceof ActionBarPopupWindow.ActionBarPopupWindowLayout))
                    continue;
                ActionBarPopupWindow.ActionBarPopupWindowLayout page = (ActionBarPopupWindow.ActionBarPopupWindowLayout) swipeBack.getChildAt(a);
                takeOffPopupLook(page, 0);
                ThemeBind.updateTree(page, false);
                ItemOptions.setGapBackgroundColor(page, Theme.multAlpha(Theme.getColor(Theme.key_actionBarDefaultSubmenuItem, bar.getMenuResourcesProvider()), .06f));
            }
        }
        layout.scrollToTop();
    }
    /**
     * Uses the size scaled by the back scale, so the shape follows page size changes during
     * swipe-back. When the swipe-back sticks to the right, the rect is anchored at the content's
     * right edge.
     */
    private void computeContentRect(RectF out) {
        float cw = content.getMeasuredWidth() * content.getBackScaleX();
        float ch = content.getMeasuredHeight() * content.getBackScaleY();
        PopupSwipeBackLayout swipeBack = content.getSwipeBack();
        if (swipeBack != null && (swipeBack.stickToRight || content.swipeBackGravityRight)) {
            out.set(content.getRight() - cw, content.getTop(), content.getRight(), content.getTop() + ch);
        } else {
            out.set(content.getLeft(), content.getTop(), content.getLeft() + cw, content.getTop() + ch);
        }
    }

    // Step response of an underdamped spring
    private static double springStep(double t, double dampingRatio, double period) {
        if (t <= 0) {
            return 0;
        }
        double k = 2 * Math.PI / period;
        double wd = k * Math.sqrt(1 - dampingRatio * dampingRatio);
        return 1 - Math.exp(-dampingRatio * k * t) * (Math.cos(wd * t) + dampingRatio / Math.sqrt(1 - dampingRatio * dampingRatio) * Math.sin(wd * t));
    }

    /**
     * From API 33 the static duration scale is used; earlier, the global setting is read, and 1 is
     * returned if reading it fails.
     */
    private float getAnimatorDurationScale() {
        if (Build.VERSION.SDK_INT >= 33) {
            return ValueAnimator.getDurationScale();
        }
        try {
            return Settings.Global.getFloat(getContext().getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
        } catch (Exception e) {
            return 1f;
        }
    }

    /**
     * Resets timing and velocity history; animStart 0 makes the clock start at the next drawn
     * frame.
     */
    private void startAnimation() {
        animFrom = Math.max(menuW, menuH);
        lastMenuH = menuH;
        lastStepTime = 0f;
        animStart = 0;
        setAnimating(true);
        invalidate();
    }

    private void setAnimating(boolean anim) {
        if (animating == anim) return;
        animating = anim;
        if (animating) {
            notificationsLocker.lock();
        } else {
            notificationsLocker.unlock();
        }
    }

    /**
     * Returns elapsed seconds divided by the duration scale, e.g. 150 ms at scale 2 gives 0.075. A
     * scale of 0 (animations off) returns 10 s, so either direction completes on its first frame.
     */
    private float animationTime() {
        long now = AnimationUtils.currentAnimationTimeMillis();
        if (animStart == 0) animStart = now;
        float scale = getAnimatorDurationScale();
        return scale <= 0 ? 10f : ((now - animStart) / 1000f) / scale;
    }

    /**
     * Called once per frame from dispatchDraw; the time since animStart fully determines menuW,
     * menuH and wobble.
     */
    private void stepAnimation() {
        if (!animating) return;
        float t = animationTime();
        float M = animFrom;

        if (opened) {
            wobble = 0f;
            // Opening: width follows a spring with damping 0.78 and period 0.30 s, height one
            // delayed by 20 ms with damping 0.80 and period 0.34 s, both from M to 1; after 0.7 s
            // both snap to 1 and the animation stops.
            if (t > .7f) {
                menuW = 1f;
            } else {
                menuW = (float) (M + (1 - M) * springStep(t, 0.78, 0.30));
            }
            if (t > .7f) {
                menuH = 1f;
                setAnimating(false);
            } else {
                menuH = (float) (M + (1 - M) * springStep(t - .02, 0.80, 0.34));
            }
        } else {
            // Closing: smoothstep falloffs scaled from M, height over 0.20 s and width over 0.17
            // s. With M = 1 at t = 0.1 s, height is 0.5 and width about 0.37.
            float s1 = Utilities.clamp01(t / .20f);
            float sw = Utilities.clamp01(t / .17f);
            float e1 = 1 - sw * sw * (3 - 2 * sw);
            float e0 = 1 - s1 * s1 * (3 - 2 * s1);
            menuW = M * e1;
            menuH = M * e0;
            float oct = t - .2f;
            // After the collapse, a pill glass gets a decaying wobble of 7% of M, with a 0.11 s
            // decay and a 0.17 s period.
            wobble = (oct > 0 && pillGlass) ? ((float) (M * .07f * Math.exp(-oct / .11f) * Math.sin(2 * Math.PI * oct / .17f))) : 0f;
            // finish() is posted rather than called while drawing. The posted check skips it if
            // the menu was reopened in the meantime. With pill glass it waits 0.45 s more for the
            // wobble.
            if (pillGlass ? oct > 0.45f : oct >= 0f) {
                wobble = 0f;
                post(() -> {
                    if (!opened && animating) finish();
                });
            }
        }

        // Velocity is a finite difference over at least 1 ms, and 0 on the first step.
        // lastStepTime is floored at 0.0001, so 0 still means "no previous step".
        float dt = lastStepTime == 0 ? 0 : t - lastStepTime;
        if (dt > .001f) {
            float rawVel = (menuH - lastMenuH) / dt;
            menuHVel = rawVel;
        } else if (lastStepTime == 0) {
            menuHVel = 0f;
        }
        lastMenuH = menuH;
        lastStepTime = Math.max(t, .0001f);
    }

    /**
     * When growing from a pill with shape-based fading, progress is weighted by how far each side
     * changes. E.g. width change 200, height change 100, pw 0.9, ph 0.6 gives (180 + 60) / 300 =
     * 0.8. If the size barely changes, m is returned.
     */
    private float contentProgress(float pw, float ph, float m) {
        if (!startFromPill || bar == null || !bar.isMenuContentFadeByShape()) {
            return m;
        }
        float wd = Math.abs(endRect.width() - startRect.width());
        float hd = Math.abs(endRect.height() - startRect.height());
        if (wd + hd < 1f) return m;
        return Utilities.clamp01((wd * pw + hd * ph) / (wd + hd));
    }

    /**
     * Smoothstep of t between from and to, e.g. smooth(.25, .75, .5) = 0.5; from must differ from
     * to.
     */
    private static float smooth(float from, float to, float t) {
        float u = Utilities.clamp01((t - from) / (to - from));
        return u * u * (3 - 2 * u);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The overlay takes the full given size; the content gets at most that width minus 16 dp.
        setMeasuredDimension(width, height);
        if (bar == null || content == null || content.getParent() != this) return;
        computeStartRect();
        computeRoom(height);
        int max;
        // pillBelow allows height from roomTop down to the lower of roomBottom and the anchored
        // bottom; otherwise from the higher of the raised top and roomTop down to roomBottom. A
        // positive host cap then limits it, with 48 dp as the floor.
        if (pillBelow) {
            max = Math.max(roomBottom, getRawContentBottom()) - roomTop;
        } else {
            max = roomBottom - Math.min(getRawContentTop(), roomTop);
        }
        int cap = bar.getMenuMaxHeight();
        if (cap > 0) max = Math.min(cap, max);
        max = Math.max(AndroidUtilities.dp(48), max);
        content.measure(
                MeasureSpec.makeMeasureSpec(width - AndroidUtilities.dp(16), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST)
        );
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (bar == null || content == null || content.getParent() != this) return;
        computeStartRect();
        int width = content.getMeasuredWidth();
        int height = content.getMeasuredHeight();
        // Centered on the anchor, or aligned to its start edge with a 6 dp overhang (right edge in
        // RTL), then clamped to 8 dp margins; the bottom comes from getContentBottom.
        if (pillBelow) {
            float x = !bar.isMenuAlignedStart()
                ? (startRect.centerX() - width / 2f)
                :LocaleController.isRTL ? (startRect.right + AndroidUtilities.dp(6) - width) : (startRect.left - AndroidUtilities.dp(6));
            int l = (int) Math.max(AndroidUtilities.dp(8), Math.min(getWidth() - AndroidUtilities.dp(8) - width, x));
            int b = getContentBottom(height);
            content.layout(l, b - height, l + width, b);
        } else if (centered) {
            if (!menuPlaced) {
                menuPlaced = true;
                menuTop = getContentTop(height);
                menuLeft = (int) Math.max(AndroidUtilities.dp(8), Math.min(getWidth() - AndroidUtilities.dp(8) - width, startRect.centerX() - width / 2f));
            }
            content.layout(menuLeft, menuTop, menuLeft + width, menuTop + height);
        } else {
            // Default mode: the right edges of the content and the anchor line up, with the left
            // edge kept at least 8 dp in.
            int r = (int) startRect.right;
            int t = getContentTop(height);
            int l = Math.max(AndroidUtilities.dp(8), r - width);
            content.layout(l, t, l + width, t + height);
        }
    }

    private int getRawContentTop() {
        // Raises the top by the host's rise but not above min(top, 0). E.g. top 40 and rise 60
        // give 0, and top -10 stays -10.
        int top = (int) startRect.top;
        return Math.max(Math.min(top, 0), top - bar.getMenuRise());
    }

    private int getRawContentBottom() {
        return (int) startRect.bottom + (bar.isMenuAlignedStart() ? AndroidUtilities.dp(6) : 0) + bar.getMenuExtraBelow();
    }

    /**
     * If the content fits below roomTop, the bottom stays. Otherwise it moves down, at least to
     * roomBottom but no lower than roomTop + height. E.g. bottom 300, height 400, room 50..700
     * gives min(700, 450) = 450.
     */
    private int getContentBottom(int height) {
        int bottom = getRawContentBottom();
        return bottom - height >= roomTop ? bottom : Math.min(Math.max(bottom, roomBottom), roomTop + height);
    }

    /**
     * Mirror of getContentBottom. E.g. top 500, height 400, room 50..700 gives max(min(500, 50),
     * 300) = 300, so the content spans 300..700.
     */
    private int getContentTop(int height) {
        int top = getRawContentTop();
        return top + height <= roomBottom ? top : Math.max(Math.min(top, roomTop), roomBottom - height);
    }

    /**
     * Without a root view or insets, fixed margins are used. Otherwise the status bar top and the
     * combined IME/navigation bottom are converted from window to overlay coordinates, with 8 dp
     * and 16 dp margins.
     */
    private void computeRoom(int height) {
        View root = getRootView();
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(this);
        if (root == null || insets == null) {
            roomTop = AndroidUtilities.dp(8);
            roomBottom = height - AndroidUtilities.dp(16) - AndroidUtilities.navigationBarHeight;
            return;
        }
        getLocationInWindow(windowLocation);
        Insets status = insets.getInsets(WindowInsetsCompat.Type.statusBars());
        Insets nav = insets.getInsets(WindowInsetsCompat.Type.ime() | WindowInsetsCompat.Type.navigationBars());
        roomTop = Math.max(0, status.top - windowLocation[1]) + AndroidUtilities.dp(8);
        roomBottom = Math.min(height, root.getHeight() - nav.bottom - windowLocation[1]) - AndroidUtilities.dp(16);
    }

    /**
     * Result of the host's getMenuItemGlassRect: true when the anchor is a host glass pill.
     */
    private boolean startFromPill;
    private final RectF offsetRect = new RectF();
    private final int[] windowLocation = new int[2];
    private final float[] offset = new float[2];

    /**
     * The host fills startRect in its view's coordinates, then the offset moves it into this
     * overlay's coordinates. It runs on measure, layout and every frame, so it follows the host if
     * it moves.
     */
    private void computeStartRect() {
        if (bar == null) return;
        startFromPill = bar.getMenuItemGlassRect(item, startRect);
        pillGlass = startFromPill && bar.hasGlassUnderMenu(item);
        computeOffset(bar.getMenuHostView());
        startRect.offset(offset[0], offset[1]);
    }

    /**
     * Falls back to a zero offset when the view's position relative to this overlay cannot be
     * computed.
     */
    private void computeOffset(View hostView) {
        if (ViewPositionWatcher.computeRectInParent(hostView, this, offsetRect)) {
            offset[0] = offsetRect.left;
            offset[1] = offsetRect.top;
        } else {
            offset[1] = offset[0] = 0;
        }
    }

    private final RectF bulgedRect = new RectF();

    /**
     * Draws every frame while the overlay has a host and content; each step below uses the
     * progress from stepAnimation.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (bar == null || content == null) return;
        stepAnimation();
        computeStartRect();
        computeContentRect(endRect);

        float pw = menuW;
        float ph = menuH;
        float m = Utilities.clamp01(Math.max(pw, ph));
        // Horizontal edges follow width progress and vertical edges height progress, so the two
        // axes can move at different speeds.
        float l = AndroidUtilities.lerp(startRect.left, endRect.left, pw);
        float r = AndroidUtilities.lerp(startRect.right, endRect.right, pw);
        float tp = AndroidUtilities.lerp(startRect.top, endRect.top, ph);
        float bt = AndroidUtilities.lerp(startRect.bottom, endRect.bottom, ph);
        shapeRect.set(l, tp, r, bt);

        if (wobble != 0f) {
            // Squashes around the center: width grows by wobble/2 while height shrinks by wobble.
            float cx = shapeRect.centerX(), cy = shapeRect.centerY();
            float hw = (shapeRect.width() / 2f) * (1f + wobble * .5f);
            float hh = (shapeRect.height() / 2f) * (1f - wobble);
            shapeRect.set(cx - hw, cy - hh, cx + hw, cy + hh);
        }

        // The radius goes from half the anchor's height (a full pill) to 22 dp as height grows,
        // never exceeding half the shape's shorter side.
        float radius = Math.min(Math.min(shapeRect.height(), shapeRect.width()) / 2f, AndroidUtilities.lerp(startRect.height() / 2f, AndroidUtilities.dp(MENU_RADIUS), Utilities.clamp01(ph)));
        // In pillBelow mode the top corners grow with upward speed, up to 3.75 dp at 9 progress
        // per second; only the top edge moves out.
        float bulge = pillBelow ? AndroidUtilities.dp(5) * .75f * Utilities.clamp01(menuHVel / 9f) : 0f;
        float topRadius = radius + bulge;
        shapeRadii[0] = shapeRadii[1] = shapeRadii[2] = shapeRadii[3] = topRadius;
        shapeRadii[4] = shapeRadii[5] = shapeRadii[6] = shapeRadii[7] = radius;
        bulgedRect.set(shapeRect.left, shapeRect.top - bulge, shapeRect.right, shapeRect.bottom);
        // Host dim alpha, or 26 by default, scaled by overall progress.
        dimPaint.setAlpha((int) ((bar != null && bar.getMenuDimAlpha() >= 0 ? bar.getMenuDimAlpha() : 26) * m));
        canvas.drawRect(0, 0, getWidth(), getHeight(), dimPaint);

        int gp = AndroidUtilities.dp(6);
        float alpha;
        // Glass alpha ramps over the first quarter of progress, except when growing from a glass
        // pill over button glass without riding on it, where it starts full.
        boolean ride = pillGlass && bar.hasButtonGlass() && bar.keepsButtonGlassUnderMenu();
        if (!(pillGlass && bar.hasButtonGlass()) || ride) {
            alpha = Utilities.clamp01(m / .25f);
        } else {
            alpha = 1f;
        }
        float prevAlpha = glassAlpha;
        boolean waitRide = ride && glass != null && !glass.hasDisplayList();
        if (waitRide) {
            alpha = alpha > 0f ? (1f / 170f) : 0f;
            glassAlpha = 0f;
        } else {
            glassAlpha = alpha;
        }
        // The host view is redrawn whenever the reported glass alpha changes.
        if (glassAlpha != prevAlpha) {
            bar.getMenuHostView().invalidate();
        }
        if (glass != null) {
            // Moves the glass colors, the host's frosted state and the stroke widths together from
            // the button look to the menu look.
            glassColorsFactor = pillGlass ? Utilities.clamp01(m) : 1f;
            bar.setMenuGlassFrostedProgress(glassColorsFactor);
            glass.updateColors();
            glass.setStrokeWidth(
                    AndroidUtilities.lerp(strokeWidth(bar.getButtonsGlassColorProvider(), true), strokeWidth(glassColors, true), glassColorsFactor),
                    AndroidUtilities.lerp(strokeWidth(bar.getButtonsGlassColorProvider(), false), strokeWidth(glassColors, false), glassColorsFactor)
            );
            if (bulge > 0f) {
                glass.setRadius(topRadius, topRadius, radius, radius, false);
            } else {
                glass.setRadius(radius);
            }
            // The glass bounds extend 6 dp beyond the shape on each side.
            glass.setBounds(
                    Math.round(bulgedRect.left) - gp,
                    Math.round(bulgedRect.top) - gp,
                    Math.round(bulgedRect.right) + gp,
                    Math.round(bulgedRect.bottom) + gp
            );
            reserveGlass();
            glass.setAlpha((int) (alpha * 255f));
            glass.draw(canvas);
        } else {
            fallbackPaint.setColor(Theme.getColor(Theme.key_actionBarDefaultSubmenuBackground, bar.getMenuResourcesProvider()));
            fallbackPaint.setAlpha((int) (fallbackPaint.getAlpha() * alpha));
            clipPath.rewind();
            clipPath.addRoundRect(bulgedRect, shapeRadii, Path.Direction.CW);
            canvas.drawPath(clipPath, fallbackPaint);
        }

        // A host tint over the shape fades out as progress approaches 1.
        int tint = startFromPill ? bar.getMenuAnchorTint() : 0;
        if (tint != 0 && m < 1f) {
            anchorTintPaint.setColor(tint);
            anchorTintPaint.setAlpha((int) (Color.alpha(tint) * (1 - m)));
            clipPath.rewind();
            clipPath.addRoundRect(bulgedRect, shapeRadii, Path.Direction.CW);
            canvas.drawPath(clipPath, anchorTintPaint);
        }

        canvas.save();
        clipPath.rewind();
        clipPath.addRoundRect(bulgedRect, shapeRadii, Path.Direction.CW);
        canvas.clipPath(clipPath);

        // The anchor view fades over the first 30% of progress when opening and the first 70% when
        // closing (50% and 45% with shape fading). E.g. opening at 0.15 gives alpha 0.5. It also
        // shrinks by up to 15% and follows the wobble.
        float cProg = contentProgress(pw, ph, m);
        boolean fadeByShape = startFromPill && bar.isMenuContentFadeByShape();
        float oldFade = cProg / (opened ? (fadeByShape ? .50f : .30f) : (fadeByShape ? .45f : .70f));
        float iconAlpha = 1f - Utilities.clamp01(oldFade);
        View v = startFromPill ? bar.getMenuView() : item.getIconView();
        if (iconAlpha > .004f && v != null) {
            computeViewRect(v, tmpRect);
            float s = 1f - Utilities.clamp01(cProg / (fadeByShape ? .50f : .30f)) * .15f;
            saveFaded(canvas, tmpRect.left, tmpRect.top, tmpRect.right, tmpRect.bottom, iconAlpha);
            canvas.scale((1f + wobble * .5f) * s, (1f - wobble) * s, tmpRect.centerX(), tmpRect.centerY());
            canvas.translate(tmpRect.left, tmpRect.top);
            v.draw(canvas);
            canvas.restore();
        }

        float newAlpha;
        // Content alpha: in pillBelow mode it follows overall progress; otherwise it follows
        // content progress, with later ranges for shape fading and for closing.
        if (pillBelow) {
            if (opened) {
                newAlpha = smooth(.15f, .6f, m);
            } else {
                newAlpha = smooth(.6f, 1f, m);
            }
        } else if (opened) {
            if (fadeByShape) {
                newAlpha = smooth(.40f, .85f, cProg);
            } else {
                newAlpha = smooth(.25f, .75f, cProg);
            }
        } else {
            newAlpha = smooth(.5f, .95f, cProg);
        }
        // pillBelow content moves with the shape's top center without scaling, snapped to whole
        // pixels once speed falls below 0.6.
        if (newAlpha > .004f && pillBelow) {
            float tx = shapeRect.centerX() - endRect.centerX();
            float ty = shapeRect.top - endRect.top;
            if (Math.abs(menuHVel) < .6f) {
                tx = Math.round(tx);
                ty = Math.round(ty);
            }
            saveFaded(canvas, bulgedRect.left, bulgedRect.top, bulgedRect.right, bulgedRect.bottom, newAlpha);
            canvas.translate(tx, ty);
            super.dispatchDraw(canvas);
            canvas.restore();
        } else if (newAlpha > .004f) {
            // Otherwise content scales with shape width, never below 30%, pivoting at its top
            // center when centered and at its top right otherwise.
            float scale = Math.max(.3f, shapeRect.width() / Math.max(1f, endRect.width()));
            saveFaded(canvas, shapeRect.left, shapeRect.top, shapeRect.right, shapeRect.bottom, newAlpha);
            if (centered) {
                canvas.translate(shapeRect.centerX() - endRect.centerX(), shapeRect.top - endRect.top);
                canvas.scale(scale, scale, endRect.centerX(), endRect.top);
            } else {
                canvas.translate(shapeRect.right - endRect.right, shapeRect.top - endRect.top);
                canvas.scale(scale, scale, endRect.right, endRect.top);
            }
            super.dispatchDraw(canvas);
            canvas.restore();
        }

        canvas.restore();
        // Keeps frames coming while animating, and while opened riding glass waits for its display
        // list.
        if (animating || (waitRide && opened)) invalidate();
    }

    private static void saveFaded(Canvas canvas, float left, float top, float right, float bottom, float alpha) {
        // At full alpha a plain save avoids an offscreen layer.
        if (alpha >= 1f) {
            canvas.save();
        } else {
            canvas.saveLayerAlpha(left, top, right, bottom, (int) (alpha * 255f));
        }
    }

    /**
     * Corner radii in Path order: indexes 0–3 are the two top corners (bulged), 4–7 the bottom
     * ones.
     */
    private final float[] shapeRadii = new float[8];

    private float strokeWidth(BlurredBackgroundColorProvider provider, boolean top) {
        // glassColors resolves to the host's menu provider; providers other than
        // BlurredBackgroundProvider default to 1 dp on top and 2/3 dp at the bottom.
        if (provider == glassColors) provider = bar != null ? bar.getMenuGlassColorProvider() : null;
        return provider instanceof BlurredBackgroundProvider
                ? (top ? ((BlurredBackgroundProvider) provider).getStrokeWidthTop() : ((BlurredBackgroundProvider) provider).getStrokeWidthBottom())
                : AndroidUtilities.dpf2(top ? 1f : 1f / 1.5f);
    }

    /**
     * Reserves the union of content and anchor, padded by 4 dp plus 4% of its longer side, e.g. a
     * 300×500 px area gets 4 dp + 20 px.
     */
    private void reserveGlass() {
        tmpRect.set(content.getLeft(), content.getTop(), content.getRight(), content.getBottom());
        tmpRect.union(startRect);
        float pad = AndroidUtilities.dp(4) + Math.max(tmpRect.width(), tmpRect.height()) * .04f;
        glass.setReservedBounds(
                (int) Math.floor(tmpRect.left - pad), (int) Math.floor(tmpRect.top - pad),
                (int) Math.ceil(tmpRect.right + pad), (int) Math.ceil(tmpRect.bottom + pad)
        );
    }

    private void computeViewRect(View view, RectF out) {
        computeOffset(view);
        out.set(offset[0], offset[1], offset[0] + view.getWidth(), offset[1] + view.getHeight());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Once closing, touches are not consumed and pass to views below during the close
        // animation.
        if (!opened) return false;
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            ViewParent parent = getParent();
            if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
            // For 300 ms after opening, a press on the anchor counts as outside. A press outside
            // the content closes the menu, and the whole gesture is swallowed.
            boolean ignore = SystemClock.uptimeMillis() - openedAt < 300 && startRect.contains(ev.getX(), ev.getY());
            trackingOutside = ignore || !endRect.contains(ev.getX(), ev.getY());
            if (trackingOutside) {
                close(true);
                return true;
            }
        }
        if (trackingOutside) return true;
        // Inside the content, events are forwarded, and the overlay reports them consumed either
        // way.
        super.dispatchTouchEvent(ev);
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back or menu key release, not repeated, closes the open menu with animation.
        if (opened && event.getAction() == KeyEvent.ACTION_UP && event.getRepeatCount() == 0
                && (event.getKeyCode() == KeyEvent.KEYCODE_MENU || event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
            close(true);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Ends without animation so callbacks run and the notification lock is released.
        if (opened || animating) {
            finish();
        }
    }

    public ActionBarMenuItem getItem() {
        return item;
    }
}
