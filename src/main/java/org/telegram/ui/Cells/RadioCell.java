/*
 * Builds one option of a single-choice list: a text, plus a radio button at the far end that shows
 * whether this option is chosen. The button does not take clicks, so the list's row click decides
 * the choice and rebinds through setText. When asked, the cell draws its own divider along its
 * bottom edge.
 */
package org.telegram.ui.Cells;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/** A row of a one-of-many choice: a text and a radio mark when it is the chosen one. */
public class RadioCell extends FrameLayout {

    private final TextView textView;
    private final RadioButton radioButton;
    private boolean needDivider;

    public RadioCell(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        // FrameLayout skips onDraw by default; without this line the divider would never be drawn.
        setWillNotDraw(false);
        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        textView.setGravity((LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL);
        // The 50dp minimum keeps a short option as tall as the other rows, while long text can
        // still grow the row.
        textView.setMinHeight(AndroidUtilities.dp(50));
        // 60dp is reserved on the side where the radio button sits, so wrapped text never runs
        // under it.
        addView(textView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP, LocaleController.isRTL ? 60 : 21, 0, LocaleController.isRTL ? 21 : 60, 0));
        radioButton = new RadioButton(context);
        // With clicks and focus off, a tap falls through to the row, and the button only reflects
        // the state the caller binds.
        radioButton.setClickable(false);
        radioButton.setFocusable(false);
        radioButton.setButtonTintList(ColorStateList.valueOf(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText, resourcesProvider)));
        // The button goes to the end opposite the text's start: right in LTR, left in RTL.
        addView(radioButton, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, (LocaleController.isRTL ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL, 16, 0, 16, 0));
    }

    public void setText(CharSequence text, boolean checked, boolean divider) {
        textView.setText(text);
        radioButton.setChecked(checked);
        needDivider = divider;
        // A bound divider flag changes only what onDraw paints, so the cell has to be invalidated
        // to show it.
        invalidate();
    }

    public boolean isChecked() {
        return radioButton.isChecked();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (needDivider) {
            // A 1px-high line on the last pixel row, inset 21dp at both ends to match the text's
            // inset.
            canvas.drawLine(AndroidUtilities.dp(21), getHeight() - 1, getWidth() - AndroidUtilities.dp(21), getHeight() - 1, Theme.dividerPaint);
        }
    }
}
