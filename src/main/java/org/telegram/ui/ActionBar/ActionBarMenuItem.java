package org.telegram.ui.ActionBar;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.LayoutHelper;

/**
 * An icon in the action bar's menu. With sub items a tap opens them in a popup under the icon,
 * and a tap on a sub item reports its id to the bar.
 */
public class ActionBarMenuItem extends FrameLayout {

    private final ActionBarMenu parentMenu;
    private final Theme.ResourcesProvider resourcesProvider;
    protected final ImageView iconView;
    /** The label of a text item; null for an icon item. */
    public TextView textView;
    private LinearLayout popupLayout;
    private PopupWindow popupWindow;

    public ActionBarMenuItem(Context context, ActionBarMenu menu, int backgroundColor, int iconColor, boolean text, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.parentMenu = menu;
        this.resourcesProvider = resourcesProvider;
        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.CENTER);
        addView(iconView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        if (text) {
            textView = new TextView(context);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            textView.setTypeface(AndroidUtilities.bold());
            textView.setGravity(Gravity.CENTER);
            textView.setPadding(AndroidUtilities.dp(4), 0, AndroidUtilities.dp(4), 0);
            textView.setTextColor(iconColor);
            addView(textView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.MATCH_PARENT, Gravity.CENTER));
        }
        setColors(backgroundColor, iconColor);
    }

    /** Adds a popup menu row with an icon and a text to the layout (e.g. a popup page). */
    public static ActionBarMenuSubItem addItem(ViewGroup windowLayout, int icon, CharSequence text, boolean needCheck, Theme.ResourcesProvider resourcesProvider) {
        ActionBarMenuSubItem item = new ActionBarMenuSubItem(windowLayout.getContext(), needCheck ? 1 : 0, false, false, resourcesProvider);
        item.setTextAndIcon(text, icon);
        item.setMinimumWidth(AndroidUtilities.dp(196));
        windowLayout.addView(item, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48));
        return item;
    }

    public void setIconColor(int color) {
        iconView.setColorFilter(color);
    }

    void setColors(int backgroundColor, int iconColor) {
        if (backgroundColor != 0) {
            setBackground(Theme.createSelectorDrawable(backgroundColor));
        }
        iconView.setColorFilter(iconColor);
    }

    public void setIcon(int resId) {
        iconView.setImageResource(resId);
    }

    public ImageView getIconView() {
        return iconView;
    }

    public TextView addSubItem(int id, int icon, CharSequence text) {
        if (popupLayout == null) {
            popupLayout = new LinearLayout(getContext());
            popupLayout.setOrientation(LinearLayout.VERTICAL);
            popupLayout.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(8), Theme.getColor(Theme.key_actionBarDefaultSubmenuBackground, resourcesProvider)));
        }
        TextView textView = new TextView(getContext());
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView.setTextColor(Theme.getColor(Theme.key_actionBarDefaultSubmenuItem, resourcesProvider));
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setPadding(AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16), 0);
        textView.setMinWidth(AndroidUtilities.dp(196));
        textView.setBackground(Theme.createSelectorDrawable(Theme.getColor(Theme.key_listSelector, resourcesProvider), Theme.RIPPLE_MASK_ALL));
        if (icon != 0) {
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0);
            textView.setCompoundDrawablePadding(AndroidUtilities.dp(16));
        }
        textView.setOnClickListener(v -> {
            closeSubMenu();
            if (parentMenu != null) {
                parentMenu.onItemClick(id);
            }
        });
        popupLayout.addView(textView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48));
        return textView;
    }

    public boolean hasSubMenu() {
        return popupLayout != null;
    }

    public void toggleSubMenu() {
        if (popupWindow != null && popupWindow.isShowing()) {
            closeSubMenu();
            return;
        }
        if (popupLayout == null) {
            return;
        }
        if (popupLayout.getParent() != null) {
            ((ViewGroup) popupLayout.getParent()).removeView(popupLayout);
        }
        popupWindow = new PopupWindow(popupLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAsDropDown(this, 0, -getHeight());
    }

    public void closeSubMenu() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        popupWindow = null;
    }
}
