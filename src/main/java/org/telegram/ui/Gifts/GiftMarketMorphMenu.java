package org.telegram.ui.Gifts;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RecordingCanvas;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.Nullable;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.FloatValueHolder;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

import java.util.List;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.ActionBarMenuSubItem;
import org.telegram.ui.ActionBar.ActionBarPopupWindow;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.ItemOptions;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;

/**
 * A menu that morphs out of its anchor pill: a single rounded clip grows from the anchor's bounds
 * into the menu panel while the rows cascade in. The close is the reverse: the clip shrinks back
 * onto the anchor position.
 */
public class GiftMarketMorphMenu extends FrameLayout {

    /** Backdrop source, drawn blurred under the menu's clip. */
    public interface Backdrop { void draw(Canvas canvas); }

    /** Draws the anchor's own content into the clip, with the current anchor alpha. */
    public interface AnchorContent { void draw(Canvas canvas, float anchorAlpha); }

    private static final TimeInterpolator EASE_OUT_CUBIC     = new CubicBezierInterpolator(0.33, 1.00, 0.68, 1.00);

    private final View anchor;
    private final Theme.ResourcesProvider rp;
    @Nullable private final Backdrop backdrop;
    private final boolean dark;
    private final int textColor;

    private final ScrollView scroll;
    private final FrameLayout pages;
    private LinearLayout column;

    // Multi-page slide ("submenu"): openPage(rows) slides the column out and the new page in,
    // closePage() reverses.
    @Nullable private LinearLayout firstPage;
    private ValueAnimator pageAnimator;
    private int firstPageScroll;
    private final RectF pageFrom = new RectF(), pageTo = new RectF();

    @Nullable private Runnable anchorSync;
    @Nullable private Runnable onClosed;
    private boolean lightContent;   // white rows over colored glass
    private boolean growUp;         // pop upward from the anchor
    private int overlapTop, overlapBottom; // vertical range (px) an upward menu is clamped to
    private boolean growFromAnchor; // grow in place from the anchor's own bounds
    private boolean keepAnchorBg;   // never touch the anchor's background alpha
    private BlurredBackgroundDrawable morphGlass;   // glass under the growing clip, fading out as the menu opens

    private AnchorContent anchorContent;
    private float anchorInset;     // px inset of the anchor bounds
    private int maxHeight = Integer.MAX_VALUE; // cap on the open menu height (px); rows beyond it scroll

    private float progress;        // 0 = in the pill, 1 = open menu
    private boolean closing;
    private ValueAnimator animator;
    private Drawable anchorBg;

    // Anchor bounds, target panel bounds and the current interpolated bounds.
    private final RectF from = new RectF();
    private final RectF to = new RectF();
    private final RectF cur = new RectF();

    private final Paint tint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint anchorFill = new Paint(Paint.ANTI_ALIAS_FLAG); // anchor pill bg when it has none
    private int anchorFillColor;
    private final Path path = new Path();
    private Object node; // RenderNode on API 31+
    private int minWidth = AndroidUtilities.dp(220);        // panel min width
    private int extraWidth;   // added on top of the measured menu width
    private int tintAlpha;
    private int rimColor;

    public GiftMarketMorphMenu(Context context, View anchor, Theme.ResourcesProvider resourcesProvider, @Nullable Backdrop backdrop) {
        super(context);
        this.anchor = anchor;
        this.rp = resourcesProvider;
        this.backdrop = backdrop;
        setWillNotDraw(false);
        setClipChildren(false);

        final int background = Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider);
        this.textColor = Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
        this.dark = AndroidUtilities.computePerceivedBrightness(background) < 0.5f;

        // Below API 31 there is no blurred backdrop, so the tint covers almost fully (0.97)
        // instead of letting blur show through.
        this.tint.setColor(Theme.multAlpha(background, Build.VERSION.SDK_INT >= 31 ? (dark ? 0.78f : 0.74f) : 0.97f));
        tintAlpha = tint.getAlpha();
        anchorFillColor = Theme.multAlpha(textColor, 0.06f);
        rim.setStyle(Paint.Style.STROKE);
        rim.setStrokeWidth(AndroidUtilities.dp(0.66f));
        rim.setColor(rimColor = dark ? 0x24ffffff : 0x17000000);

        column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(0, AndroidUtilities.dp(6), 0, AndroidUtilities.dp(6));
        scroll = new ScrollView(context);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Pages stack in `pages` so a slide can cross-fade old ↔ new inside this same scroll.
        pages = new FrameLayout(context);
        pages.addView(column, new FrameLayout.LayoutParams(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        scroll.addView(pages, new FrameLayout.LayoutParams(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        addView(scroll, new LayoutParams(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));

        // Rows consume their own clicks, so only taps on the empty area reach this listener.
        setOnClickListener(v -> close(null)); // tap outside the panel
    }

    /** Optional anchor-content layer: draws the pill's own captions into the clip as it grows/shrinks. */
    public GiftMarketMorphMenu setAnchorContent(@Nullable AnchorContent anchorContent) {
        this.anchorContent = anchorContent;
        return this;
    }

    /** Glass drawn under the growing clip; fades out as the menu opens and back in on close. */
    public GiftMarketMorphMenu setMorphGlass(@Nullable BlurredBackgroundDrawable glass) {
        this.morphGlass = glass;
        return this;
    }

    /**
     * Grow the menu in place from the anchor's own bounds (together with growUp); while opening the
     * panel's glass and shadow come in faster than the geometry.
     */
    public GiftMarketMorphMenu setGrowFromAnchor(boolean growFromAnchor) {
        this.growFromAnchor = growFromAnchor;
        return this;
    }

    /** Leave the anchor's own background alpha untouched during the morph and after close. */
    public GiftMarketMorphMenu setKeepAnchorBackground(boolean keepAnchorBackground) {
        this.keepAnchorBg = keepAnchorBackground;
        return this;
    }

    /** Cap the open menu's height (dp): rows beyond it scroll inside the menu — never overflow. */
    public GiftMarketMorphMenu setMaxHeight(int maxHeightDp) {
        this.maxHeight = AndroidUtilities.dp(maxHeightDp);
        return this;
    }

    /** Called once the close animation finishes and the menu is detached. */
    public GiftMarketMorphMenu setOnClosed(@Nullable Runnable onClosed) {
        this.onClosed = onClosed;
        return this;
    }

    public boolean isClosing() {
        return closing;
    }

    /** Fill drawn inside the morph while the anchor has no background of its own; fades out as the menu opens. */
    public GiftMarketMorphMenu setAnchorFill(int color) {
        this.anchorFillColor = color;
        return this;
    }

    /** White selector for rows over tinted glass. */
    private static final int LIGHT_SELECTOR = 0x26ffffff;

    /** Colored glass: custom tint, no rim, white row content. */
    public GiftMarketMorphMenu setTintedGlass(int tintColor) {
        tint.setColor(tintColor);
        tintAlpha = Color.alpha(tintColor);
        // With a zero rim colour, the rim's alpha is always 0.
        rim.setColor(rimColor = 0);
        lightContent = true;
        return this;
    }

    private void styleRow(ActionBarMenuSubItem row) {
        if (!lightContent) return;
        row.setColors(0xffffffff, 0xffffffff);
        row.setSelectorColor(LIGHT_SELECTOR);
        row.setBackground(Theme.createSelectorDrawable(LIGHT_SELECTOR, Theme.RIPPLE_MASK_ALL));
    }

    public GiftMarketMorphMenu setAnchorInset(float anchorInsetPx) {
        this.anchorInset = anchorInsetPx;
        return this;
    }

    /** Minimum panel width, and extra width added to the measured rows (dp). */
    public GiftMarketMorphMenu setMinWidth(int minWidthDp) { this.minWidth = AndroidUtilities.dp(minWidthDp); return this; }
    public GiftMarketMorphMenu setExtraWidth(int extraWidthDp) { this.extraWidth = AndroidUtilities.dp(extraWidthDp); return this; }

    /** Vertical range (parent coords, px) that an upward-growing menu is clamped to. */
    public GiftMarketMorphMenu setOverlapRange(int overlapTop, int overlapBottom) {
        this.overlapTop = overlapTop;
        this.overlapBottom = overlapBottom;
        return this;
    }

    /** Runs before each anchor measurement while closing, e.g. to drive a collapsing pill home. */
    public GiftMarketMorphMenu setAnchorSync(@Nullable Runnable anchorSync) {
        this.anchorSync = anchorSync;
        return this;
    }

    /** Pop UPWARD instead of down, above the anchor. */
    public GiftMarketMorphMenu setGrowUp(boolean growUp) {
        this.growUp = growUp;
        return this;
    }

    /** Checkable row: tap → close(after). */
    public GiftMarketMorphMenu addCheck(CharSequence text, boolean checked, @Nullable Runnable after) {
        ActionBarMenuSubItem item = new ActionBarMenuSubItem(getContext(), 1, false, false, rp);
        item.setPadding(AndroidUtilities.dp(18), 0, AndroidUtilities.dp(18), 0);
        item.setText(text);
        item.setChecked(checked);
        item.setColors(Theme.getColor(Theme.key_actionBarDefaultSubmenuItem, rp), Theme.getColor(Theme.key_actionBarDefaultSubmenuItemIcon, rp));
        item.setSelectorColor(Theme.multAlpha(Theme.getColor(Theme.key_actionBarDefaultSubmenuItem, rp), 0.12f));
        item.setBackground(Theme.createSelectorDrawable(Theme.multAlpha(textColor, 0.08f), Theme.RIPPLE_MASK_ALL));
        item.setOnClickListener(v -> close(after));
        styleRow(item);
        column.addView(item, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48));
        return this;
    }

    /** Static row (icons, custom views): tap → close(after). */
    public GiftMarketMorphMenu addRow(View row, int heightDp, @Nullable Runnable after) {
        row.setBackground(Theme.createSelectorDrawable(lightContent ? LIGHT_SELECTOR : Theme.multAlpha(textColor, 0.08f), Theme.RIPPLE_MASK_ALL));
        if (after != null) row.setOnClickListener(v -> close(after));
        column.addView(row, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, heightDp));
        return this;
    }

    /** Separator strip between row groups. */
    public GiftMarketMorphMenu addGap() {
        View gap = new View(getContext());
        gap.setBackgroundColor(lightContent ? 0x1affffff : Theme.multAlpha(textColor, 0.06f));
        column.addView(gap, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 8));
        return this;
    }

    /** Moves the rows of an ItemOptions into this menu (icons, captions, toggles, dividers). */
    public GiftMarketMorphMenu addItems(ItemOptions options) {
        for (View child : options.takeItems()) {
            if (child instanceof ActionBarPopupWindow.GapView) {
                addGap();
                continue;
            }
            if (child instanceof ActionBarMenuSubItem) {
                // Clearing the rows' minimum width lets the panel measure them at their natural
                // width, bounded by minWidth and extraWidth.
                child.setMinimumWidth(0);
                child.setBackground(Theme.createSelectorDrawable(Theme.multAlpha(textColor, 0.08f), Theme.RIPPLE_MASK_ALL));
                styleRow((ActionBarMenuSubItem) child);
            }
            column.addView(child, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        }
        // Dismissing the source options closes this menu as well.
        options.setOnDismiss(() -> close(null));
        return this;
    }

    /**
     * "Submenu": slide the whole column out and bring a fresh page in with a back row on top;
     * closePage() slides it out again. The rect morphs to the new page's size, scroll restores on pop.
     */
    public GiftMarketMorphMenu openPage(List<View> rows, List<Runnable> actions, int rowHeightDp) {
        LinearLayout page = new LinearLayout(getContext());
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(0, AndroidUtilities.dp(6), 0, AndroidUtilities.dp(6));
        ActionBarMenuSubItem back = new ActionBarMenuSubItem(getContext(), false, false, rp);
        back.setTextAndIcon(LocaleController.getString(R.string.Back), R.drawable.msg_arrow_back);
        back.setPadding(AndroidUtilities.dp(18), 0, AndroidUtilities.dp(18), 0);
        back.setColors(textColor, Theme.getColor(Theme.key_actionBarDefaultSubmenuItemIcon, rp));
        back.setBackground(Theme.createSelectorDrawable(lightContent ? LIGHT_SELECTOR : Theme.multAlpha(textColor, 0.08f), Theme.RIPPLE_MASK_ALL));
        styleRow(back);
        back.setOnClickListener(v -> closePage());
        page.addView(back, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, rowHeightDp));
        View backGap = new View(getContext());
        backGap.setBackgroundColor(lightContent ? 0x1affffff : Theme.multAlpha(textColor, 0.06f));
        page.addView(backGap, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 8));
        // actions must hold at least as many entries as rows; a null action leaves that row
        // without a click listener from this method.
        for (int i = 0; i < rows.size(); ++i) {
            View row = rows.get(i);
            Runnable action = actions.get(i);
            row.setBackground(Theme.createSelectorDrawable(lightContent ? LIGHT_SELECTOR : Theme.multAlpha(textColor, 0.08f), Theme.RIPPLE_MASK_ALL));
            if (action != null) row.setOnClickListener(v -> close(action));
            page.addView(row, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, rowHeightDp));
        }
        firstPage = column;
        slideTo(page, true);
        return this;
    }

    public boolean isInPage() { return firstPage != null; }

    public boolean closePage() {
        // Pages cannot be popped once the menu is closing.
        if (firstPage == null || closing) return false;
        LinearLayout root = firstPage;
        firstPage = null;
        slideTo(root, false);
        return true;
    }

    /** Both columns stack in `pages`; a horizontal translate with a cross-fade walks them apart while
     * the panel bounds morph from the old page's size to the new one. */
    private void slideTo(LinearLayout target, boolean forward) {
        // end() runs the previous slide's end listener at once, detaching its old page and
        // snapping state before the next slide reads `to` and the scroll.
        if (pageAnimator != null) pageAnimator.end();
        // This local `from` is the outgoing column and shadows the anchor rect field for the rest
        // of this method.
        final LinearLayout from = column;
        final int savedScroll = scroll.getScrollY();
        // Going forward, the first page's scroll is saved and the new page starts at 0; going
        // back, the saved scroll is restored. Only one saved value exists.
        final int returnScroll = forward ? 0 : firstPageScroll;
        if (forward) firstPageScroll = savedScroll;
        pageFrom.set(to);
        column = target;
        if (target.getParent() == null) pages.addView(target, new FrameLayout.LayoutParams(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        // Rows may carry cascade alpha, lift or scale from applyProgress, so they are reset to
        // show fully during the slide.
        for (int c = 0, n = target.getChildCount(); c < n; ++c) {
            View child = target.getChildAt(c);
            child.setAlpha(1f); child.setTranslationY(0f); child.setScaleX(1f); child.setScaleY(1f);
        }
        computeRects();
        pageTo.set(to);
        // While the slide runs, `to` is driven by the update listener, and onLayout skips
        // computeRects so the morph is not overwritten.
        to.set(pageFrom); // shell starts at the old size; the morph grows/shrinks it to meet the new height
        final float dir = forward ? 1f : -1f;
        pageAnimator = ValueAnimator.ofFloat(0f, 1f);
        pageAnimator.addUpdateListener(a -> {
            final float t = (float) a.getAnimatedValue();
            to.set(AndroidUtilities.lerp(pageFrom.left, pageTo.left, t),
                AndroidUtilities.lerp(pageFrom.top, pageTo.top, t),
                AndroidUtilities.lerp(pageFrom.right, pageTo.right, t),
                AndroidUtilities.lerp(pageFrom.bottom, pageTo.bottom, t));
            // The wider of the two pages is used so both columns travel fully past the clip edge.
            final float w = Math.max(pageFrom.width(), pageTo.width());
            from.setTranslationX(-dir * w * t);
            from.setAlpha(1f - t);
            target.setTranslationX(dir * w * (1f - t));
            // The scroll still sits at the old offset during the slide, so the new page is shifted
            // by that difference to appear at the top of the viewport. With savedScroll 300 and
            // returnScroll 0, it is drawn 300px lower. The end listener zeroes the shift and
            // scrolls to returnScroll in the same frame, so nothing jumps.
            target.setTranslationY(savedScroll - returnScroll);
            target.setAlpha(t);
            requestLayout(); invalidate();
        });
        pageAnimator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator a) {
                pageAnimator = null;
                pages.removeView(from);
                from.setTranslationX(0f); from.setAlpha(1f);
                target.setTranslationX(0f); target.setTranslationY(0f); target.setAlpha(1f);
                scroll.scrollTo(0, returnScroll);
                GiftMarketMorphMenu.this.to.set(pageTo);
                requestLayout(); invalidate();
            }
        });
        pageAnimator.setDuration(260);
        pageAnimator.setInterpolator(EASE_OUT_CUBIC);
        pageAnimator.start();
    }

    private void computeRects() {
        computeFrom();
        // Measured unconstrained so the panel width and height come from the rows' natural size.
        column.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int cap = maxHeight;
        // An upward menu fits within the overlap range when one is set, or otherwise in the space
        // above the pill minus 16dp.
        if (growUp && overlapBottom > 0) {
            cap = Math.min(cap, overlapBottom - overlapTop); // within the overlap range
        } else if (growUp && from.top > 0) {
            cap = Math.min(cap, (int) from.top - AndroidUtilities.dp(16)); // grow ABOVE the pill
        }
        // A downward menu fits within this view's height minus 16dp once the view is measured.
        if (!growUp && getHeight() > 0) // clamp to the panel so it never overflows below
            cap = Math.min(cap, getHeight() - AndroidUtilities.dp(16));
        final int w = Math.max(minWidth, column.getMeasuredWidth() + extraWidth);
        // The height is the content height, capped but never below 48dp. If the space above the
        // pill is only 24dp, the panel is still 48dp tall.
        final int h = Math.min(column.getMeasuredHeight(), Math.max(AndroidUtilities.dp(48), cap));
        // When the anchor sits in the right half, the panel aligns its right edge with the anchor;
        // otherwise it aligns the left edges. It is then kept 8dp inside both sides.
        float leftx = from.centerX() > getWidth() / 2f ? from.right - w : from.left;
        if (leftx + w > getWidth() - AndroidUtilities.dp(8))
            leftx = getWidth() - AndroidUtilities.dp(8) - w;
        leftx = Math.max(AndroidUtilities.dp(8), leftx);
        if (growUp && growFromAnchor) {
            // Extend the pill in place from its left edge, centering on the anchor when it would overflow.
            float mleft = from.left;
            if (mleft + w > getWidth() - AndroidUtilities.dp(8)) mleft = from.centerX() - w / 2f;
            mleft = Math.max(AndroidUtilities.dp(8), Math.min(getWidth() - AndroidUtilities.dp(8) - w, mleft));
            // If the panel would rise past overlapTop, it hangs down from overlapTop instead. Its
            // bottom is held to the lower of that top plus h and the farther of the pill bottom
            // and overlapBottom.
            if (overlapBottom > 0 && from.bottom - h < overlapTop) { // would pass the overlap top: descend from it
                to.set(mleft, overlapTop, mleft + w, Math.min(overlapTop + h, Math.max(from.bottom, overlapBottom)));
            } else {
                // Pin the existing pill bottom so the pill extends upward.
                final float bottom = from.bottom;
                // The top is kept 8dp from this view's top, which can make the panel shorter than
                // h.
                final float topy = Math.max(AndroidUtilities.dp(8), bottom - h);
                to.set(mleft, topy, mleft + w, bottom);
            }
        } else if (growUp) {
            // Bottom edge pinned just above the pill's top.
            final float bottom = from.top - AndroidUtilities.dp(8);
            // When clamped to 8dp, the panel keeps height h and may then cover the pill.
            final float topy = Math.max(AndroidUtilities.dp(8), bottom - h);
            to.set(leftx, topy, leftx + w, topy + h);
        } else {
            float topy = from.top;
            if (getHeight() > 0 && topy + h > getHeight() - AndroidUtilities.dp(8))
                topy = Math.max(AndroidUtilities.dp(8), getHeight() - AndroidUtilities.dp(8) - h);
            to.set(leftx, topy, leftx + w, topy + h);
        }
    }

    private void computeFrom() {
        if (anchorSync != null && closing) anchorSync.run(); // drive a collapsing pill to its home
        final int[] windowLoc = new int[2];
        final int[] parentLoc = new int[2];
        anchor.getLocationInWindow(windowLoc);
        getLocationInWindow(parentLoc);
        // Undo the anchor's own scale and translation to get its resting bounds.
        final float leftx = windowLoc[0] - parentLoc[0] - anchor.getPivotX() * (1f - anchor.getScaleX()) - anchor.getTranslationX();
        final float topy = windowLoc[1] - parentLoc[1] - anchor.getPivotY() * (1f - anchor.getScaleY()) - anchor.getTranslationY();
        from.set(leftx, topy, leftx + anchor.getWidth(), topy + anchor.getHeight());
        from.inset(anchorInset, anchorInset);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Outside a page slide the target is recomputed on every layout, so a moving or collapsing
        // anchor keeps being tracked.
        if (pageAnimator == null) computeRects(); // opening/closing — and keep tracking a collapsing pill
        // The scroll is laid out at the final panel bounds; the morph comes from the clip path and
        // scale, not from relayout.
        scroll.measure(MeasureSpec.makeMeasureSpec((int) to.width(), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec((int) to.height(), MeasureSpec.EXACTLY));
        scroll.layout((int) to.left, (int) to.top, (int) to.right, (int) to.bottom);
    }

    public void open() {
        anchorBg = anchor.getBackground();
        // Applying the current progress first puts the first frame in the pill state, with rows
        // hidden.
        applyProgress(progress);
        openSpring();
    }

    private SpringAnimation spring;

    /** Slightly underdamped spring from the current progress to fully open. */
    private void openSpring() {
        if (animator != null) animator.cancel();
        // Progress is driven in thousandths so the spring's minimum visible change of one unit
        // means 0.001 of progress; for example, progress 0.4 starts the holder at 400 and the
        // spring settles at 1000.
        final FloatValueHolder holder = new FloatValueHolder(progress * 1000f);
        spring = new SpringAnimation(holder)
            .setSpring(new SpringForce(1000f)
                .setStiffness(560f)
                .setDampingRatio(0.86f));
        spring.addUpdateListener((a, value, velocity) -> applyProgress(value / 1000f));
        spring.start();
    }

    private void applyProgress(float value) {
        progress = value;
        // Scale the panel around the anchor's center.
        if (!to.isEmpty()) {
            // The pivot is the anchor centre in panel coordinates, clamped into the panel, so
            // scaling appears to come from the pill.
            final float cx = from.centerX() - to.left, cy = from.centerY() - to.top;
            scroll.setPivotX(Math.max(0f, Math.min(to.width(), cx)));
            scroll.setPivotY(Math.max(0f, Math.min(to.height(), cy)));
            // Scale is only clamped below, so an underdamped overshoot briefly scales past 1. A
            // value of 1.03 gives 1.003, and a value of 0 gives 0.9.
            final float panel = 0.9f + (Math.max(0f, value) * 0.10f);
            scroll.setScaleX(panel);
            scroll.setScaleY(panel);
        }
        // Cascade the rows: staggered in-place fade, lift and scale, the stagger capped after 6 rows.
        for (int c = 0, n = column.getChildCount(); c < n; ++c) {
            final View child = column.getChildAt(c);
            // Row c starts at value 0.30 + min(c, 6) * 0.045 and is fully in 0.42 later. Row 0
            // runs from 0.30 to 0.72, and rows 6 and beyond all run from 0.57 to 0.99. Spring
            // overshoot past 1 is clamped, so rows never exceed full alpha.
            final float k = Math.max(0f, Math.min(1f, (value - 0.30f - Math.min(c, 6) * 0.045f) / 0.42f));
            // Quadratic ease-out: at k = 0.5 a row is already at e = 0.75.
            final float e = 1f - (1f - k) * (1f - k);
            child.setAlpha(e);
            child.setTranslationY(-AndroidUtilities.dp(6) * (1f - e));
            child.setScaleX(0.96f + e * 0.04f);
            child.setScaleY(0.96f + e * 0.04f);
        }
        // The anchor is fully opaque until value 0.10 and fully transparent from 0.55.
        anchor.setAlpha(1f - Math.max(0f, Math.min(1f, (value - 0.10f) / 0.45f))); // pill icon fades OUT
        // The anchor background fades linearly from 255 at 0 to 0 at 1.
        if (anchorBg != null && !keepAnchorBg) anchorBg.setAlpha(Math.round(255 * (1f - Math.max(0f, Math.min(1f, value)))));
        invalidate();
    }

    public void close(@Nullable Runnable after) {
        // Repeated taps or dismissals during the close are ignored; `after` runs at most once.
        if (closing) return;
        closing = true;
        // The row action runs immediately, before the close animation starts.
        if (after != null) after.run();
        closeSpring(() -> {
            if (anchorBg != null && !keepAnchorBg) anchorBg.setAlpha(255);
            anchor.setAlpha(1f);
            // The menu removes itself from its parent; onClosed runs after that.
            if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
            if (onClosed != null) onClosed.run();
        });
    }

    /** Critically damped spring back onto the anchor: no overshoot past the pill. */
    private void closeSpring(Runnable end) {
        if (animator != null) animator.cancel();
        if (spring != null) spring.cancel();
        final FloatValueHolder holder = new FloatValueHolder(progress * 1000f);
        spring = new SpringAnimation(holder)
            .setSpring(new SpringForce(0f)
                .setStiffness(650f)
                .setDampingRatio(SpringForce.DAMPING_RATIO_NO_BOUNCY));
        // One unit here equals 0.001 of progress, the same as the open spring.
        spring.setMinimumVisibleChange(DynamicAnimation.MIN_VISIBLE_CHANGE_PIXELS);
        // Values below zero are never applied, so the shape never shrinks past the anchor.
        spring.addUpdateListener((a, value, velocity) -> applyProgress(Math.max(0f, value / 1000f)));
        // The end listener ignores the canceled flag, so the final reset and the end action also
        // run when the spring is cancelled.
        spring.addEndListener((a, canceled, value, velocity) -> {
            applyProgress(0f);
            if (end != null) end.run();
        });
        spring.start();
    }

    private void animateTo(float target, long duration, @Nullable Runnable end) {
        if (animator != null) animator.cancel();
        if (spring != null) spring.cancel();
        animator = ValueAnimator.ofFloat(progress, target);
        animator.addUpdateListener(v -> applyProgress((float) v.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (end != null) end.run();
            }
        });
        animator.setDuration(duration);
        animator.setInterpolator(EASE_OUT_CUBIC);
        animator.start();
    }

    private void drawBackdrop(Canvas canvas, int w, int h) {
        // RenderNode and RenderEffect need API 31 and a hardware canvas; otherwise no blur is
        // drawn. That is why the tint is nearly opaque below API 31.
        if (Build.VERSION.SDK_INT < 31 || !canvas.isHardwareAccelerated() || backdrop == null || w <= 0 || h <= 0) return;
        RenderNode node = (RenderNode) this.node;
        if (node == null) {
            node = new RenderNode("marketMorphBlur");
            this.node = node;
            final ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(1.35f);
            node.setRenderEffect(RenderEffect.createChainEffect(
                RenderEffect.createColorFilterEffect(new ColorMatrixColorFilter(matrix)),
                RenderEffect.createBlurEffect(AndroidUtilities.dp(22), AndroidUtilities.dp(22), Shader.TileMode.CLAMP)));
        }
        // Record with a margin so the blur has source pixels beyond the panel edges.
        final int pad = AndroidUtilities.dp(24);
        // The recording is padded by 24dp on each side, more than the 22dp blur radius, so edge
        // pixels blur against real content instead of clamped edges.
        node.setPosition(0, 0, pad * 2 + w, pad * 2 + h);
        final RecordingCanvas rc = node.beginRecording(pad * 2 + w, pad * 2 + h);
        try {
            // Shifts the backdrop so the point under cur's top-left lands at (pad, pad) in the
            // node; the draw below undoes the same offset.
            rc.translate(pad - cur.left, pad - cur.top);
            backdrop.draw(rc);
        } finally {
            node.endRecording();
        }
        canvas.save();
        canvas.translate(cur.left - pad, cur.top - pad);
        canvas.drawRenderNode(node);
        canvas.restore();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // open() may run before this view or the anchor is laid out; the first frame with a size
        // fills the rects.
        if (from.isEmpty() && getWidth() > 0) computeRects(); // anchor laid out after open()
        // While closing, the anchor rect is re-measured every frame so the shape lands on a pill
        // that may still be moving.
        if (closing) computeFrom();
        final float p = progress;
        cur.set(AndroidUtilities.lerp(from.left, to.left, p),
            AndroidUtilities.lerp(from.top, to.top, p),
            AndroidUtilities.lerp(from.right, to.right, p),
            AndroidUtilities.lerp(from.bottom, to.bottom, p));
        // A degenerate shape draws nothing at all, rows included.
        if (cur.width() <= 1f || cur.height() <= 1f) return;

        final float pc = Math.max(0f, Math.min(1f, p));
        // When growing from the anchor, glass, tint and shadow reach full strength at pc = 0.4
        // (0.4 * 2.5) while geometry is still morphing. On close they track progress linearly.
        final float clipProgress = growFromAnchor && !closing ? Math.min(1f, pc * 2.5f) : pc;
        // Corners: fully circular in the pill, settling to the menu's rounded rect.
        final float radius = AndroidUtilities.lerp(from.height() / 2f, AndroidUtilities.dp(16), pc);
        path.rewind();
        path.addRoundRect(cur, radius, radius, Path.Direction.CW);

        // Drop shadow refreshed to the live edge — drawn outside the clip so it survives.
        if (clipProgress > 0f) {
            canvas.save();
            // clipOutPath exists from API 26; older versions use the equivalent DIFFERENCE op.
            if (Build.VERSION.SDK_INT >= 26) canvas.clipOutPath(path);
            else canvas.clipPath(path, Region.Op.DIFFERENCE);
            // setShadowLayer only renders under something drawn, so a nearly transparent fill is
            // painted. The fill itself is clipped out, leaving just the shadow outside the shape.
            shadow.setColor(Theme.multAlpha(Theme.getColor(Theme.key_windowBackgroundWhite, rp), 0.01f));
            shadow.setShadowLayer(AndroidUtilities.dp(6), 0, AndroidUtilities.dp(1.5f), Theme.multAlpha(0xff000000, (dark ? 0.30f : 0.10f) * clipProgress));
            canvas.drawRoundRect(cur, radius, radius, shadow);
            shadow.setShadowLayer(AndroidUtilities.dp(1), 0, AndroidUtilities.dp(0.5f), Theme.multAlpha(0xff000000, (dark ? 0.25f : 0.07f) * clipProgress));
            canvas.drawRoundRect(cur, radius, radius, shadow);
            canvas.restore();
        }

        // Glass under the growing clip, fading out as the panel appears.
        if (morphGlass != null && clipProgress < 1f) {
            morphGlass.setRadius(radius);
            morphGlass.setBounds((int) cur.left, (int) cur.top, (int) Math.ceil(cur.right), (int) Math.ceil(cur.bottom));
            morphGlass.setAlpha((int) (255 * (1f - clipProgress)));
            morphGlass.draw(canvas);
        }

        if (anchorContent != null && anchor.getAlpha() > 0f) {
            canvas.save(); canvas.clipPath(path);
            anchorContent.draw(canvas, anchor.getAlpha());
            canvas.restore();
        }

        // Blurred backdrop, tint and anchor fill inside the clip.
        canvas.save();
        canvas.clipPath(path);
        if (clipProgress > 0f) {
            // The backdrop fades in with clipProgress through an offscreen layer limited to the
            // current bounds.
            final int layer = canvas.saveLayerAlpha(cur.left, cur.top, cur.right, cur.bottom, (int) (255 * clipProgress));
            drawBackdrop(canvas, (int) Math.ceil(cur.width()), (int) Math.ceil(cur.height()));
            canvas.restoreToCount(layer);
        }
        // Tint alpha grows with clipProgress from 0 to the colour's own alpha.
        tint.setAlpha((int) (tintAlpha * clipProgress));
        canvas.drawRect(cur, tint);
        // The fill stands in for the pill background only when the anchor had none when the menu
        // opened.
        if (anchorBg == null && Color.alpha(anchorFillColor) > 0) {
            anchorFill.setColor(anchorFillColor);
            anchorFill.setAlpha(Math.round(Color.alpha(anchorFillColor) * (1f - clipProgress)));
            canvas.drawRect(cur, anchorFill);
        }

        // Menu rows, clipped to the morphing shape.
        canvas.restore();
        canvas.save();
        canvas.clipPath(path);
        super.dispatchDraw(canvas);
        canvas.restore();
        // The rim fades in together with the glass.
        rim.setAlpha((int) (Color.alpha(rimColor) * clipProgress));
        // Inset by half the 0.66dp stroke so the rim lies inside the clipped shape.
        AndroidUtilities.rectTmp.set(cur.left + AndroidUtilities.dp(0.33f), cur.top + AndroidUtilities.dp(0.33f),
            cur.right - AndroidUtilities.dp(0.33f), cur.bottom - AndroidUtilities.dp(0.33f));
        canvas.drawRoundRect(AndroidUtilities.rectTmp, radius, radius, rim);
    }
}
