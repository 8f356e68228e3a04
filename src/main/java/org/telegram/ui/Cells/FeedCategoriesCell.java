/*
 * Shows a centered header above a wrapping, centered set of toggle chips, one per interest
 * category, inside a list driven by UItem factories. Factory.of wraps a Model snapshot, and
 * bindView passes it to bind. bind either rebuilds every chip or, when the category list equals
 * the last one bound, only animates checked states. Child 0 is always the title and chips follow
 * from index 1; onMeasure and onLayout share one row-wrapping rule. A chip click only reports the
 * category id through Model.onSelect, so the checked state changes only when a later bind brings a
 * new selected set.
 */
package org.telegram.ui.Cells;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import java.util.ArrayList;
import java.util.HashSet;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.Emoji;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.tl.TL_feed;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeBind;
import org.telegram.ui.Components.AnimatedEmojiDrawable;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.ui.Components.ScaleStateListAnimator;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalRecyclerView;

public class FeedCategoriesCell extends ViewGroup implements NotificationCenter.NotificationCenterDelegate {

    private final TextView title;
    /**
     * Copy of the category list from the last full rebuild, compared by equals to choose between
     * an in-place update and a rebuild.
     */
    private ArrayList<TL_feed.InterestCategory> boundCategories;
    private final int currentAccount;
    private final Theme.ResourcesProvider resourcesProvider;

    public FeedCategoriesCell(Context context, int currentAccount, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        this.currentAccount = currentAccount;

        setWillNotDraw(false);

        title = new TextView(context);
        title.setText(LocaleController.getString(R.string.NewsInterests));
        title.setTextSize(13);
        title.setTypeface(AndroidUtilities.bold());
        title.setIncludeFontPadding(false);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        ThemeBind.textColor(title, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
        addView(title);
    }

    private void bind(Model model) {
        // Same categories means chip i+1 still matches category i, so only the checked state
        // changes, with animation. Listeners are replaced because the new model may carry a
        // different onSelect.
        if (boundCategories != null && boundCategories.equals(model.categories)) {
            for (int i = 0; i < model.categories.size(); ++i) {
                TopicChip chip = (TopicChip) getChildAt(i + 1);
                int ci = model.categories.get(i).id;
                chip.setChecked(model.selected.contains(ci), true);
                chip.setOnClickListener(v -> {
                    model.onSelect.run(ci);
                });
            }
            return;
        }
        boundCategories = new ArrayList<>(model.categories);
        // Drops every chip but keeps the title at index 0.
        while (getChildCount() > 1) { removeViewAt(getChildCount() - 1); }
        for (TL_feed.InterestCategory c : model.categories) {
            final TopicChip chip = new TopicChip(getContext());
            chip.setTextSize(13);
            chip.setTypeface(AndroidUtilities.bold());
            chip.setIncludeFontPadding(false);
            chip.setGravity(Gravity.CENTER);
            chip.setText(c.title);
            chip.setPadding(AndroidUtilities.dp(8), 0, AndroidUtilities.dp(11), 0);
            Drawable emoji = null;
            // A custom emoji document id wins over a plain emoji. A plain emoji is looked up as
            // given, then without U+FE0F; if both fail it is put before the title as text.
            if (c.emoji_document_id != 0) {
                // Attached and detached together with the chip in TopicChip's window callbacks.
                chip.animatedEmoji = new AnimatedEmojiDrawable.SwapAnimatedEmojiDrawable(chip, AndroidUtilities.dp(19));
                chip.animatedEmoji.setCurrentAccount(currentAccount);
                chip.animatedEmoji.set(c.emoji_document_id, false);
                emoji = chip.animatedEmoji;
            } else if (c.emoji != null) {
                emoji = Emoji.getEmojiDrawable(c.emoji);
                if (emoji == null) {
                    emoji = Emoji.getEmojiDrawable(c.emoji.replace("\uFE0F", ""));
                }
                if (emoji == null) {
                    chip.setText(c.emoji + " " + c.title);
                }
            }
            if (emoji != null) {
                emoji.setBounds(0, 0, AndroidUtilities.dp(19), AndroidUtilities.dp(19));
                chip.setCompoundDrawablesRelative(emoji, null, null, null);
                chip.setCompoundDrawablePadding(AndroidUtilities.dp(5));
            }
            // A freshly built chip starts in its final state without animation.
            chip.setChecked(model.selected.contains(c.id), false);
            ScaleStateListAnimator.apply(chip);
            chip.setContentDescription(c.title);
            chip.setOnClickListener(v -> {
                model.onSelect.run(c.id);
            });
            addView(chip);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Leaves a 14dp margin on each side.
        int widthPadded = width - dp(28);
        title.measure(
            MeasureSpec.makeMeasureSpec(widthPadded, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(dp(20), MeasureSpec.EXACTLY)
        );
        int width1 = 0;
        // Chips start 36dp from the top, below the title laid out at 11dp to 31dp.
        int height = dp(36);
        for (int i = 1; i < getChildCount(); ++i) {
            final View child = getChildAt(i);
            child.measure(
                MeasureSpec.makeMeasureSpec(widthPadded, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(dp(28), MeasureSpec.EXACTLY)
            );
            // width1 includes each chip's trailing 5dp gap, so this test equals onLayout's.
            // Example with 300 available and chips 120, 120, 80: after two chips width1 is 250,
            // and 250 + 80 = 330 > 300 wraps the third to a new row. The width1 > 0 check lets an
            // oversized chip still occupy a row alone.
            if (width1 > 0 && width1 + child.getMeasuredWidth() > widthPadded) {
                width1 = 0;
                height += dp(34);
            }
            width1 += child.getMeasuredWidth() + dp(5);
        }
        // Rows are 34dp apart, the last row adds its 28dp chip height, and 13dp pads the bottom.
        // Two rows give 36 + 34 + 28 + 13 = 111dp; with no chips the cell is 49dp.
        setMeasuredDimension(width, height + (getChildCount() > 1 ? dp(28) : 0) + dp(13));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        title.layout(dp(14), dp(11), getWidth() - dp(14), dp(31));
        final int padding = dp(28);
        final int width = getWidth() - padding;
        final int count = getChildCount();
        int y = dp(36);
        for (int i = 1; i < count; ) {
            int width1 = 0;
            int j = i;
            for (; j < count; ++j) {
                int w = getChildAt(j).getMeasuredWidth();
                // Greedy fill of one row: it stops before the chip that would overflow, unless the
                // row is still empty.
                if ((width1 == 0 ? w : width1 + dp(5) + w) > width && width1 > 0) {
                    break;
                }
                width1 = width1 == 0 ? w : width1 + dp(5) + w;
            }
            // Centers the row using only its content width, gaps included.
            int x = (getWidth() - width1) / 2;
            for (int k = i; k < j; ++k) {
                // In RTL the chips of a row are placed in reverse, so the first category ends up
                // rightmost.
                View child = getChildAt(LocaleController.isRTL ? i + j - 1 - k : k);
                child.layout(x, y, x + child.getMeasuredWidth(), y + dp(28));
                x += child.getMeasuredWidth() + dp(5);
            }
            i = j;
            y += dp(34);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // One-pixel divider along the bottom edge, inset 14dp on each side.
        canvas.drawLine(dp(14), getHeight() - 1, getWidth() - dp(14), getHeight() - 1, Theme.dividerPaint);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered only while attached; every notification just redraws the chips so emoji that
        // finish loading become visible.
        NotificationCenter.getGlobalInstance().addWeakObserver(this, NotificationCenter.emojiLoaded);
    }

    @Override
    protected void onDetachedFromWindow() {
        NotificationCenter.getGlobalInstance().removeObserver(this, NotificationCenter.emojiLoaded);
        super.onDetachedFromWindow();
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        for (int i = 1; i < getChildCount(); ++i) {
            getChildAt(i).invalidate();
        }
    }

    public static class Factory extends UItem.UItemFactory<FeedCategoriesCell> {

        static { setup(new Factory()); }

        @Override
        public FeedCategoriesCell createView(Context context, RecyclerListView listView, int currentAccount, int classGuid, Theme.ResourcesProvider resourcesProvider) {
            return new FeedCategoriesCell(context, currentAccount, resourcesProvider);
        }

        @Override
        public boolean isClickable() {
            // The row itself takes no clicks; each chip handles its own.
            return false;
        }

        @Override
        public void bindView(View view, UItem item, boolean divider, UniversalAdapter adapter, UniversalRecyclerView listView) {
            ((FeedCategoriesCell) view).bind(((Model) item.object));
        }

        @Override
        public boolean equals(UItem a, UItem b) {
            // Any two items of this factory count as the same item, so list diffs rebind the
            // existing cell rather than replace it, which keeps chip animations possible.
            return true;
        }

        @Override
        public boolean contentsEquals(UItem a, UItem b) {
            Model am = ((Model) a.object);
            Model bm = ((Model) b.object);
            // A change in either the categories or the selected ids triggers a rebind.
            return am.categories.equals(bm.categories) && am.selected.equals(bm.selected);
        }

        public static UItem of(ArrayList<TL_feed.InterestCategory> categories, HashSet<Integer> selected, Utilities.Callback<Integer> onSelect) {
            UItem item = UItem.ofFactory(Factory.class);
            item.object = new Model(categories, selected, onSelect);
            return item;
        }

    }

    private static class Model {
        final ArrayList<TL_feed.InterestCategory> categories;
        final HashSet<Integer> selected;
        final Utilities.Callback<Integer> onSelect;
        Model(ArrayList<TL_feed.InterestCategory> categories, HashSet<Integer> selected, Utilities.Callback<Integer> onSelect) {
            // Copies both collections so later changes by the caller cannot alter this snapshot or
            // its comparison in contentsEquals.
            this.categories = new ArrayList<>(categories);
            this.selected = new HashSet<>(selected);
            this.onSelect = onSelect;
        }
    }

    /**
     * Rounded chip whose checked look grows as an accent-colored circle from the touch point while
     * fill moves from 0 to 1.
     */
    private class TopicChip extends TextView implements Theme.Colorable {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path clip = new Path();
        private final RectF bounds = new RectF();
        AnimatedEmojiDrawable.SwapAnimatedEmojiDrawable animatedEmoji;

        TopicChip(Context context) {
            super(context);
            setForeground(Theme.createSimpleSelectorRoundRectDrawable(dp(14), 0,
                Theme.multAlpha(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText, FeedCategoriesCell.this.resourcesProvider), .25f)
            ));
        }

        /**
         * 0 when unchecked, 1 when checked, in between while animating.
         */
        private float fill;
        void setChecked(boolean checked, boolean animated) {
            // An animated call with no state change returns early and leaves any running animation
            // alone; a non-animated call always applies.
            if (animated && isSelected() == checked) return;
            setSelected(checked);
            if (animator != null) animator.cancel();
            if (!animated) {
                fill = checked ? 1 : 0;
                updateTextColor();
                invalidate();
                return;
            }
            // Starts from the current fill, so a reversal midway continues from where the circle
            // is.
            animator = ValueAnimator.ofFloat(fill, checked ? 1 : 0);
            animator.setDuration(280);
            animator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
            animator.addUpdateListener(anm -> {
                fill = (float) anm.getAnimatedValue();
                updateTextColor();
                invalidate();
            });
            animator.start();
        }

        private int lastRippleColor;
        @Override
        public void updateColors() {
            try {
                // Text color is refreshed only once it has been set, so a theme change before the
                // first bind leaves it alone.
                if (textColorApplied) updateTextColor();
                final int rippleColor = Theme.multAlpha(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText, FeedCategoriesCell.this.resourcesProvider), .25f);
                // The foreground selector is recolored only when the accent-derived ripple color
                // actually changes.
                if (rippleColor != lastRippleColor) {
                    Theme.setSelectorDrawableColor(getForeground(), lastRippleColor = rippleColor, true);
                }
                invalidate();
            } catch (Exception e) {
                FileLog.e(e);
            }
        }

        private boolean textColorApplied;
        private void updateTextColor() {
            textColorApplied = true;
            final int fromColor = Theme.getColor(Theme.key_windowBackgroundWhiteBlueText, FeedCategoriesCell.this.resourcesProvider);
            final int toColor = Theme.getColor(Theme.key_featuredStickers_buttonText, FeedCategoriesCell.this.resourcesProvider);
            // Blends from accent text toward button text by fill; at fill 0.5 the text sits
            // halfway between the two colors.
            final int c = ColorUtils.blendARGB(fromColor, toColor, fill);
            if (getCurrentTextColor() != c) {
                setTextColor(c);
            }
        }
        private ValueAnimator animator;

        /**
         * touchX of -1 means no touch has been recorded, and the fill circle then grows from the
         * chip center.
         */
        private float touchX = -1, touchY;

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                touchX = event.getX();
                touchY = event.getY();
            }
            return super.onTouchEvent(event);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int accentColor = Theme.getColor(Theme.key_windowBackgroundWhiteBlueText, FeedCategoriesCell.this.resourcesProvider);
            bounds.set(0, 0, getWidth(), getHeight());
            clip.rewind();
            clip.addRoundRect(bounds, dp(14), dp(14), Path.Direction.CW);
            canvas.save();
            canvas.clipPath(clip);
            paint.setColor(Theme.multAlpha(accentColor, .1f));
            canvas.drawRect(bounds, paint);
            if (fill > 0) {
                float cx = touchX < 0 ? getWidth() / 2f : touchX;
                float cy = touchX < 0 ? getHeight() / 2f : touchY;
                // Distance from the circle center to the farthest corner, so at fill 1 the circle
                // covers the chip. For a 100 by 28 chip touched at (20, 14): hypot(80, 14) is
                // about 81.2.
                float rad = (float) Math.hypot(Math.max(cx, getWidth() - cx), Math.max(cy, getHeight() - cy));
                clip.rewind();
                clip.addCircle(cx, cy, rad * fill, Path.Direction.CW);
                // Clips to the circle on top of the rounded-rect clip, so the fill never leaves
                // the pill.
                canvas.clipPath(clip);
                paint.setColor(Theme.getColor(Theme.key_featuredStickers_addButton, FeedCategoriesCell.this.resourcesProvider));
                canvas.drawRect(bounds, paint);
            }
            canvas.restore();
            // The text and emoji are drawn after the fill so they stay on top of it.
            super.onDraw(canvas);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (animatedEmoji != null) {
                animatedEmoji.attach();
            }
        }

        @Override
        protected void onDetachedFromWindow() {
            if (animator != null) {
                animator.cancel();
            }
            // Snaps to the final state on detach, so a reattached chip never shows a half-finished
            // animation.
            fill = isSelected() ? 1.0f : 0.0f;
            updateTextColor();
            if (animatedEmoji != null) {
                animatedEmoji.detach();
            }
            super.onDetachedFromWindow();
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info);
            // Reported to accessibility services as a checkbox carrying the selected state.
            info.setClassName("android.widget.CheckBox");
            info.setCheckable(true);
            info.setChecked(isSelected());
        }

        @Override
        protected boolean verifyDrawable(Drawable who) {
            // Lets the animated emoji's invalidations redraw this chip.
            return who == animatedEmoji || super.verifyDrawable(who);
        }

    }

}
