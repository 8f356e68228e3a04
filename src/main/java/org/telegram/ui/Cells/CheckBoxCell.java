/*
 * Builds a settings row with a round check box at the start and a text after it, mirrored for
 * right-to-left locales. The cell keeps its own checked flag next to the box, so isChecked answers
 * from that flag and not from the box. setText and setChecked are the only ways that flag changes.
 */
package org.telegram.ui.Cells;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.messenger.LocaleController;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.CheckBox2;
import org.telegram.ui.Components.LayoutHelper;

/** A row with a round check box at the start and its text after it. */
public class CheckBoxCell extends FrameLayout {

    private final TextView textView;
    private final CheckBox2 checkBox;
    /**
     * Mirrors the box's state, and only setChecked writes it; a caller that reached the box
     * through getCheckBoxView and changed it directly would leave this flag behind.
     */
    private boolean checked;

    public CheckBoxCell(Context context, int type, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        checkBox = new CheckBox2(context, 21);
        checkBox.setColor(0xFFFFFFFF, -1, Theme.key_windowBackgroundWhiteBlueText);
        // The 22dp box sits 21dp in from the start edge and 16dp from the top; in RTL the 21dp
        // margin moves to the right side with the gravity.
        addView(checkBox, LayoutHelper.createFrame(22, 22, (LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP, LocaleController.isRTL ? 0 : 21, 16, LocaleController.isRTL ? 21 : 0, 0));
        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setGravity((LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL);
        // The text starts 56dp in, which clears the box: 21dp margin + 22dp box = 43dp, leaving a
        // 13dp gap.
        addView(textView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, (LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP, LocaleController.isRTL ? 16 : 56, 15, LocaleController.isRTL ? 56 : 16, 0));
    }

    public void setText(CharSequence text, String value, boolean checked, boolean divider) {
        textView.setText(text);
        // Binding never animates the box, so a recycled row shows its new state at once instead of
        // playing a check animation.
        setChecked(checked, false);
    }

    /**
     * Multiline turns off ellipsizing, because END truncation only applies to a single line here.
     */
    public void setMultiline(boolean value) {
        textView.setSingleLine(!value);
        textView.setEllipsize(value ? null : TextUtils.TruncateAt.END);
    }

    public View getCheckBoxView() {
        return checkBox;
    }

    public void setChecked(boolean checked, boolean animated) {
        this.checked = checked;
        checkBox.setChecked(checked, animated);
    }

    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // A disabled row dims both children to half opacity; the check box and the text fade
        // together.
        textView.setAlpha(enabled ? 1f : 0.5f);
        checkBox.setAlpha(enabled ? 1f : 0.5f);
    }
}
