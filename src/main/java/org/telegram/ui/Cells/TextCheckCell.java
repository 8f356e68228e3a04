/*
 * Builds a toggle row: a single-line text with a switch at the far end. The switch ignores taps,
 * so the list handles the row click and rebinds the new state through setTextAndCheck. The switch
 * track is tinted from the theme, and the cell paints an optional bottom divider itself.
 */
package org.telegram.ui.Cells;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/** A row with a text and a switch showing whether the option is on; the list handles the tap. */
public class TextCheckCell extends FrameLayout {

    private final TextView textView;
    private final Switch checkBox;
    private boolean needDivider;

    public TextCheckCell(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        // Lets FrameLayout run onDraw so that the divider is painted.
        setWillNotDraw(false);
        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        textView.setSingleLine();
        textView.setGravity((LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL);
        // 70dp is kept clear on the switch's side, so the text never runs under it.
        addView(textView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 50, Gravity.TOP, LocaleController.isRTL ? 70 : 21, 0, LocaleController.isRTL ? 21 : 70, 0));
        checkBox = new Switch(context);
        // Not clickable or focusable: the switch flips only when the caller rebinds with a new
        // checked value.
        checkBox.setClickable(false);
        checkBox.setFocusable(false);
        int checkedColor = Theme.getColor(Theme.key_switchTrackChecked, resourcesProvider);
        // A ColorStateList uses the first state set that matches. A checked switch therefore gets
        // the checked colour, and the empty set catches every other state and gives grey.
        checkBox.setTrackTintList(new ColorStateList(new int[][] {{android.R.attr.state_checked}, {}}, new int[] {checkedColor, Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider)}));
        addView(checkBox, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, (LocaleController.isRTL ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL, 21, 0, 21, 0));
    }

    public void setTextAndCheck(CharSequence text, boolean checked, boolean divider) {
        textView.setText(text);
        checkBox.setChecked(checked);
        needDivider = divider;
        // Redraws the row so that a changed divider flag shows up.
        invalidate();
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Same 21dp-inset bottom line as the other rows of the list.
        if (needDivider) {
            canvas.drawLine(AndroidUtilities.dp(21), getHeight() - 1, getWidth() - AndroidUtilities.dp(21), getHeight() - 1, Theme.dividerPaint);
        }
    }
}
