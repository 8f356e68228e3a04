/*
 * Builds one fixed-height row for a popup menu from an optional check box, an optional icon and a
 * single line of text, all placed at the start edge for the current text direction. The
 * constructor creates the views and applies theme colours, and setters then change the text, icon,
 * check state and colours. The ripple background depends on the selector colour and on whether the
 * row is first or last, and a containing menu can reset that through updateSelectorBackground.
 */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.ui.Components.LayoutHelper;

/**
 * A row of a popup menu: an optional icon or check, and a text.
 */
public class ActionBarMenuSubItem extends FrameLayout {

    private final TextView textView;
    private final ImageView imageView;
    private CheckBox checkView;
    /**
     * Whether the row is first or last in its menu, fixed at construction. setSelectorColor always
     * rounds the ripple from these two values, even after updateSelectorBackground was called with
     * other ones.
     */
    private final boolean top, bottom;
    private int selectorColor;
    private final Theme.ResourcesProvider resourcesProvider;

    /**
     * Passes needCheck 0, so the row has no check box and setChecked does nothing.
     */
    public ActionBarMenuSubItem(Context context, boolean top, boolean bottom, Theme.ResourcesProvider resourcesProvider) {
        this(context, 0, top, bottom, resourcesProvider);
    }

    /** needCheck 1 puts a check box at the start of the row. */
    public ActionBarMenuSubItem(Context context, int needCheck, boolean top, boolean bottom, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.top = top;
        this.bottom = bottom;
        this.resourcesProvider = resourcesProvider;
        setMinimumWidth(AndroidUtilities.dp(196));
        setPadding(AndroidUtilities.dp(18), 0, AndroidUtilities.dp(18), 0);

        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        addView(imageView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, 40, (LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL));

        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView.setLines(1);
        textView.setSingleLine(true);
        textView.setGravity(Gravity.CENTER_VERTICAL | (LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT));
        addView(textView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, (LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL));

        // Any positive needCheck adds the check box. It is neither clickable nor focusable, so
        // taps go to the row. The text is moved 34dp from the start so it clears the box's 26dp
        // width.
        if (needCheck > 0) {
            checkView = new CheckBox(context);
            checkView.setClickable(false);
            checkView.setFocusable(false);
            addView(checkView, LayoutHelper.createFrame(26, LayoutHelper.MATCH_PARENT, (LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL));
            ((LayoutParams) textView.getLayoutParams()).setMarginStart(AndroidUtilities.dp(34));
        }
        // Theme colours are applied last because setColors and setSelectorColor need the text
        // view, the image view and the top and bottom fields already set.
        setColors(Theme.getColor(Theme.key_actionBarDefaultSubmenuItem, resourcesProvider), Theme.getColor(Theme.key_actionBarDefaultSubmenuItemIcon, resourcesProvider));
        setSelectorColor(Theme.getColor(Theme.key_listSelector, resourcesProvider));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is forced to exactly 48dp whatever the parent asks for. The width spec passes
        // through unchanged, and the 196dp minimum width still applies.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(48), MeasureSpec.EXACTLY));
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public TextView getTextView() {
        return textView;
    }

    public void setTextAndIcon(CharSequence text, int icon) {
        textView.setText(text);
        // A non-zero resource id shows the icon and moves the text 43dp from the start. An id of 0
        // hides the icon with GONE and leaves the text margin as it is.
        if (icon != 0) {
            imageView.setImageResource(icon);
            imageView.setVisibility(VISIBLE);
            ((LayoutParams) textView.getLayoutParams()).setMarginStart(AndroidUtilities.dp(43));
        } else {
            imageView.setVisibility(GONE);
        }
        // The margin was changed on the existing layout params, so a layout pass is requested for
        // it to take effect.
        textView.requestLayout();
    }

    public void setChecked(boolean checked) {
        // Without a check box the call is ignored.
        if (checkView != null) checkView.setChecked(checked);
    }

    public void setColors(int textColor, int iconColor) {
        textView.setTextColor(textColor);
        // SRC_IN paints the whole icon in iconColor and keeps only its shape from the image's
        // alpha.
        imageView.setColorFilter(new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_IN));
    }

    public void setSelectorColor(int selectorColor) {
        this.selectorColor = selectorColor;
        updateSelectorBackground(top, bottom);
    }

    /** Rounds the ripple at the ends of the menu. */
    public void updateSelectorBackground(boolean top, boolean bottom) {
        // Example: the first of several rows gets a 6dp top radius and a square bottom; the only
        // row of a menu gets 6dp at both ends.
        setBackground(Theme.createRadSelectorDrawable(selectorColor, AndroidUtilities.dp(top ? 6 : 0), AndroidUtilities.dp(bottom ? 6 : 0)));
    }
}
