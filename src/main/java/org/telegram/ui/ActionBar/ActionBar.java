/*
 * Lays out and draws a fixed-height top bar from a vertical title block, an optional back button
 * and an optional ActionBarMenu. The back button, subtitle and menu are created lazily the first
 * time a setter needs them, and the create methods are idempotent. onMeasure sets the bar's height
 * and recomputes the title block's margins on every pass from the back button's visibility and the
 * menu's measured width. The colour fields are read when the back button is created and are pushed
 * to it and to the menu by the colour setters. setupGlass swaps the plain background for blurred
 * pills, which dispatchDraw paints beneath the children.
 */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.blur3.BlurredBackgroundDrawableViewFactory;
import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProvider;

/**
 * The bar at the top of a fragment: a back button on the left, a title with an optional subtitle,
 * and a menu of items on the right. A tap on the back button reports item id -1.
 */
public class ActionBar extends FrameLayout {

    /**
     * Callback base class with no-op defaults, so a listener overrides only what it needs;
     * canOpenMenu allows by default.
     */
    public static class ActionBarMenuOnItemClick {
        public void onItemClick(int id) {
        }

        public boolean canOpenMenu() {
            return true;
        }
    }

    private final Theme.ResourcesProvider resourcesProvider;
    private ImageView backButtonImageView;
    private final LinearLayout titleLayout;
    private final TextView titleTextView;
    private TextView subtitleTextView;
    private ActionBarMenu menu;
    private final Paint shadowPaint = new Paint();
    private boolean castShadows = true;
    private boolean addToContainer = true;
    public ActionBarMenuOnItemClick actionBarMenuOnItemClick;
    /**
     * The two action-mode colour fields are only stored by the setters here; the back button and
     * menu are not repainted when they change.
     */
    protected int itemsColor;
    protected int itemsBackgroundColor;
    protected int itemsActionModeColor;
    protected int itemsActionModeBackgroundColor;

    public ActionBar(Context context) {
        this(context, null);
    }

    public ActionBar(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        // ViewGroups skip onDraw by default; this keeps the shadow line drawn even after
        // setupGlass sets a null background.
        setWillNotDraw(false);
        setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider));
        // itemsColor must be set before the title view below reads it for its text colour.
        itemsColor = Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
        itemsBackgroundColor = Theme.getColor(Theme.key_listSelector, resourcesProvider);
        itemsActionModeColor = itemsColor;
        itemsActionModeBackgroundColor = itemsBackgroundColor;
        shadowPaint.setColor(Theme.getColor(Theme.key_divider, resourcesProvider));

        titleLayout = new LinearLayout(context);
        titleLayout.setOrientation(LinearLayout.VERTICAL);
        titleLayout.setGravity(Gravity.CENTER_VERTICAL);
        titleTextView = new TextView(context);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        titleTextView.setTypeface(AndroidUtilities.bold());
        titleTextView.setTextColor(itemsColor);
        titleTextView.setSingleLine();
        titleTextView.setEllipsize(TextUtils.TruncateAt.END);
        titleLayout.addView(titleTextView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));
        // The 16dp left margin is only a start value; onMeasure rewrites both margins each pass.
        addView(titleLayout, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.LEFT | Gravity.TOP, 16, 0, 0, 0));
    }

    /**
     * Tablets get 64dp, and phones in landscape (display wider than tall) get 48dp. Other phones
     * get 56dp, so a 1080x2400 portrait phone uses 56dp.
     */
    public static int getCurrentActionBarHeight() {
        if (AndroidUtilities.isTablet()) {
            return AndroidUtilities.dp(64);
        } else if (AndroidUtilities.displaySize.x > AndroidUtilities.displaySize.y) {
            return AndroidUtilities.dp(48);
        }
        return AndroidUtilities.dp(56);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = getCurrentActionBarHeight();
        // Reserves 72dp for a visible back button, which is 54dp wide, and 16dp of padding
        // otherwise, including when the button was never created.
        int left = backButtonImageView != null && backButtonImageView.getVisibility() != GONE ? AndroidUtilities.dp(72) : AndroidUtilities.dp(16);
        int right = 0;
        if (menu != null) {
            // The menu is measured first, at most the full width and exactly the bar height, so
            // its width is known before the title's right margin is set.
            menu.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            right = menu.getMeasuredWidth();
        }
        LayoutParams lp = (LayoutParams) titleLayout.getLayoutParams();
        lp.leftMargin = left;
        lp.rightMargin = right;
        if (centerTitleAndGlass) {
            // Equal margins keep the title centred on the whole bar: back button 72dp and menu
            // 96dp give 96dp on both sides.
            lp.leftMargin = lp.rightMargin = Math.max(left, right);
            titleLayout.setGravity(Gravity.CENTER);
        } else {
            titleLayout.setGravity(Gravity.CENTER_VERTICAL);
        }
        // The parent's height spec is ignored; the bar is always exactly the row height plus
        // extraHeight.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height + extraHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (castShadows) {
            // A one-pixel divider along the very bottom edge, below any extra height.
            canvas.drawRect(0, getHeight() - 1, getWidth(), getHeight(), shadowPaint);
        }
    }

    private void createBackButtonImage() {
        if (backButtonImageView != null) {
            return;
        }
        backButtonImageView = new ImageView(getContext());
        backButtonImageView.setScaleType(ImageView.ScaleType.CENTER);
        // Colours are taken at creation time; later setItemsColor and setItemsBackgroundColor
        // calls update this view directly.
        backButtonImageView.setBackground(Theme.createSelectorDrawable(itemsBackgroundColor));
        backButtonImageView.setColorFilter(itemsColor);
        backButtonImageView.setContentDescription(LocaleController.getString(R.string.AccDescrGoBack));
        backButtonImageView.setOnClickListener(v -> {
            if (actionBarMenuOnItemClick != null) {
                actionBarMenuOnItemClick.onItemClick(-1);
            }
        });
        // The 54dp button sits at the left edge, vertically centred in the whole bar, extra height
        // included.
        addView(backButtonImageView, LayoutHelper.createFrame(54, 54, Gravity.LEFT | Gravity.CENTER_VERTICAL));
    }

    public void setBackButtonDrawable(Drawable drawable) {
        createBackButtonImage();
        // A null drawable hides the button as GONE, which shrinks the title's left margin back to
        // 16dp on the next measure.
        backButtonImageView.setVisibility(drawable == null ? GONE : VISIBLE);
        backButtonImageView.setImageDrawable(drawable);
        // BackDrawable paints its own colour, so the items colour is pushed into it as well as the
        // colour filter.
        if (drawable instanceof BackDrawable) {
            ((BackDrawable) drawable).setColor(itemsColor);
        }
    }

    public void setBackButtonImage(int resource) {
        createBackButtonImage();
        // Resource id 0 means no icon and hides the button.
        backButtonImageView.setVisibility(resource == 0 ? GONE : VISIBLE);
        backButtonImageView.setImageResource(resource);
    }

    /**
     * Null until setBackButtonDrawable or setBackButtonImage has been called once.
     */
    public ImageView getBackButton() {
        return backButtonImageView;
    }

    public void setTitle(CharSequence value) {
        titleTextView.setText(value);
    }

    public String getTitle() {
        return titleTextView.getText() == null ? null : titleTextView.getText().toString();
    }

    public TextView getTitleTextView() {
        return titleTextView;
    }

    private void createSubtitleTextView() {
        if (subtitleTextView != null) {
            return;
        }
        subtitleTextView = new TextView(getContext());
        subtitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        subtitleTextView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider));
        subtitleTextView.setSingleLine();
        subtitleTextView.setEllipsize(TextUtils.TruncateAt.END);
        // Starts hidden so that only setSubtitle with non-empty text makes it take space under the
        // title.
        subtitleTextView.setVisibility(GONE);
        titleLayout.addView(subtitleTextView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));
    }

    public void setSubtitle(CharSequence value) {
        createSubtitleTextView();
        // Null or empty text hides the line, letting the title centre vertically alone.
        subtitleTextView.setVisibility(TextUtils.isEmpty(value) ? GONE : VISIBLE);
        subtitleTextView.setText(value);
    }

    public void setTitleColor(int color) {
        titleTextView.setTextColor(color);
    }

    public int getTitleColorToSet() {
        return titleTextView.getCurrentTextColor();
    }

    public void setSubtitleColor(int color) {
        createSubtitleTextView();
        subtitleTextView.setTextColor(color);
    }

    public int getSubtitleColorInternal() {
        // Answers with the theme grey without creating the subtitle view.
        return subtitleTextView != null ? subtitleTextView.getCurrentTextColor() : Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider);
    }

    /** Items of the action mode take the action mode colours; this bar's own items the others. */
    public void setItemsColor(int color, boolean isActionMode) {
        // The early return leaves the back button and menu untouched for action-mode colours.
        if (isActionMode) {
            itemsActionModeColor = color;
            return;
        }
        // The title's colour is not changed here; it has its own setter.
        itemsColor = color;
        if (backButtonImageView != null) {
            backButtonImageView.setColorFilter(color);
            if (backButtonImageView.getDrawable() instanceof BackDrawable) {
                ((BackDrawable) backButtonImageView.getDrawable()).setColor(color);
            }
        }
        if (menu != null) {
            menu.updateItemsColor();
        }
    }

    public void setItemsBackgroundColor(int color, boolean isActionMode) {
        if (isActionMode) {
            itemsActionModeBackgroundColor = color;
            return;
        }
        itemsBackgroundColor = color;
        if (backButtonImageView != null) {
            backButtonImageView.setBackground(Theme.createSelectorDrawable(color));
        }
        if (menu != null) {
            menu.updateItemsColor();
        }
    }

    public int getBackgroundColor() {
        Drawable background = getBackground();
        // Yields 0 for any non-colour background, for example after setupGlass clears it.
        return background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : 0;
    }

    /** True while the bar's colour comes from a blurred glass background it draws itself. */
    public boolean blurredBackground;

    /** This bar has no action mode, so no view is its action-mode menu. */
    public boolean isActionModeView(View view) {
        // Always false here, so callers treat every view as part of the bar.
        return false;
    }

    /** The colour drawn behind view: the bar's own, as it has no separate action mode. */
    public int getActionModeColorFor(View view) {
        return getBackgroundColor();
    }

    public ActionBarMenu createMenu() {
        // Repeated calls return the same menu, so it is added to the bar only once.
        if (menu != null) {
            return menu;
        }
        menu = new ActionBarMenu(getContext(), this);
        addView(menu, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.MATCH_PARENT, Gravity.RIGHT | Gravity.TOP));
        return menu;
    }

    public ActionBarMenu getMenu() {
        return menu;
    }

    public void setActionBarMenuOnItemClick(ActionBarMenuOnItemClick listener) {
        actionBarMenuOnItemClick = listener;
    }

    /**
     * Entry point for the menu's clicks; with no listener set the id is dropped.
     */
    void onMenuItemClick(int id) {
        if (actionBarMenuOnItemClick != null) {
            actionBarMenuOnItemClick.onItemClick(id);
        }
    }

    public void setCastShadows(boolean value) {
        castShadows = value;
        // Redraws so onDraw adds or drops the divider at once.
        invalidate();
    }

    /**
     * The bar takes the list's background while the list is at its top, and its own background
     * with a shadow once the list is scrolled.
     */
    public void setAdaptiveBackground(View listView) {
        // Both colours are read once, here; later background changes on either view are not picked
        // up.
        int ownColor = getBackgroundColor();
        int listColor = listView.getBackground() instanceof ColorDrawable ? ((ColorDrawable) listView.getBackground()).getColor() : Theme.getColor(Theme.key_windowBackgroundGray, resourcesProvider);
        Runnable update = () -> {
            // canScrollVertically(-1) is true when the list can still move up, meaning it has left
            // its top.
            boolean scrolled = listView.canScrollVertically(-1);
            setBackgroundColor(scrolled ? ownColor : listColor);
            setCastShadows(scrolled);
        };
        ViewTreeObserver.OnScrollChangedListener scrollListener = update::run;
        // If the list is already attached, no attach event will come, so the listener is
        // registered now.
        if (listView.isAttachedToWindow()) {
            listView.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
        }
        listView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // The view tree observer can differ between attachments, so the listener is
                // registered on each attach and removed on each detach.
                v.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
                update.run();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                v.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
            }
        });
        // Sets the starting colour and shadow before any scroll happens.
        update.run();
    }

    /** With false the layout leaves the bar out and the fragment places it itself. */
    public void setAddToContainer(boolean value) {
        addToContainer = value;
    }

    public boolean shouldAddToContainer() {
        return addToContainer;
    }

    public Theme.ResourcesProvider getResourcesProvider() {
        return resourcesProvider;
    }

    private int extraHeight;
    private boolean centerTitleAndGlass;
    private BlurredBackgroundDrawable glassBack, glassCenter;
    /** The title's glass pill is drawn by someone else (the fragment), only its rect is given out. */
    public boolean doNotDrawCenterGlass;

    /** Space added under the bar's row, e.g. for the glass pills' shadows. */
    public void setExtraHeight(int extraHeight) {
        // Relayout only on a real change, since onMeasure reads extraHeight.
        if (this.extraHeight != extraHeight) {
            this.extraHeight = extraHeight;
            requestLayout();
        }
    }

    /** Centres the title over the whole bar, and its glass pill with it. */
    public void setCenterTitleAndGlass(boolean value) {
        centerTitleAndGlass = value;
        requestLayout();
    }

    /** Puts glass pills under the back button and the title; the bar's own background goes. */
    public void setupGlass(BlurredBackgroundDrawableViewFactory factory, BlurredBackgroundColorProvider colorProvider) {
        // A 23dp radius makes 46dp pills: a circle behind the back button and a rounded bar behind
        // the title.
        glassBack = factory.create(this).setColorProvider(colorProvider).setRadius(AndroidUtilities.dp(23));
        glassCenter = factory.create(this).setColorProvider(colorProvider).setRadius(AndroidUtilities.dp(23));
        blurredBackground = true;
        // With the background gone, getBackgroundColor returns 0, and the divider is turned off
        // next.
        setBackground(null);
        setCastShadows(false);
        invalidate();
    }

    /** The title's glass pill, relative to the bar; false without glass or title. */
    public boolean getCenterGlassRect(android.graphics.Rect rect) {
        // Before the first layout the title block has width 0, so no rect is given out.
        if (glassCenter == null || titleLayout.getWidth() == 0 || TextUtils.isEmpty(titleTextView.getText())) {
            return false;
        }
        // Child bounds are relative to titleLayout; adding titleLayout.getLeft() below maps them
        // into the bar.
        int left = titleTextView.getLeft(), right = titleTextView.getRight();
        if (subtitleTextView != null && subtitleTextView.getVisibility() == VISIBLE) {
            left = Math.min(left, subtitleTextView.getLeft());
            right = Math.max(right, subtitleTextView.getRight());
        }
        // Centres on the row only, leaving extraHeight out: height 64 with extra 8 gives cy 28, so
        // the rect spans 5 to 51 when dp(23) is 23.
        int cy = (getHeight() - extraHeight) / 2;
        int half = AndroidUtilities.dp(23);
        rect.set(titleLayout.getLeft() + left - AndroidUtilities.dp(18), cy - half, titleLayout.getLeft() + right + AndroidUtilities.dp(18), cy + half);
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The circle is centred on the back button's middle; a 54dp button gives a 46dp circle
        // with 4dp to spare on each side.
        if (glassBack != null && backButtonImageView != null && backButtonImageView.getVisibility() == VISIBLE) {
            int cx = (backButtonImageView.getLeft() + backButtonImageView.getRight()) / 2, cy = (backButtonImageView.getTop() + backButtonImageView.getBottom()) / 2;
            int half = AndroidUtilities.dp(23);
            glassBack.setBounds(cx - half, cy - half, cx + half, cy + half);
            glassBack.draw(canvas);
        }
        if (glassCenter != null && !doNotDrawCenterGlass && getCenterGlassRect(glassRect)) {
            glassCenter.setBounds(glassRect);
            glassCenter.draw(canvas);
        }
        // Drawn last so the back button, title and menu sit on top of the glass.
        super.dispatchDraw(canvas);
    }

    /**
     * Reused on every draw so dispatchDraw allocates nothing per frame.
     */
    private final android.graphics.Rect glassRect = new android.graphics.Rect();
}
