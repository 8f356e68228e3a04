/*
 * Builds a one-line action row whose text is black, or red for a destructive action. Colour and
 * divider are chosen on each setText, so a recycled row takes its look from the latest bind. The
 * divider is drawn by the cell itself.
 */
package org.telegram.ui.Cells;

import android.content.Context;
import android.graphics.Canvas;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/** A tappable row with one line of text; red for destructive actions. */
public class TextCell extends FrameLayout {

    /**
     * Kept so that setText can look up the red or black colour on each bind.
     */
    private final Theme.ResourcesProvider resourcesProvider;
    private final TextView textView;
    private boolean needDivider;

    public TextCell(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        // Needed for onDraw to run on a FrameLayout, so the divider can appear.
        setWillNotDraw(false);
        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView.setSingleLine();
        textView.setGravity((LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL);
        // The text view has a fixed 50dp height, which makes the row 50dp tall, and setSingleLine
        // keeps longer text to that one line.
        addView(textView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 50, Gravity.TOP, 21, 0, 21, 0));
    }

    public void setText(CharSequence text, boolean red, boolean divider) {
        textView.setText(text);
        // The colour is set on every bind, so a row reused after a red action goes back to black.
        textView.setTextColor(Theme.getColor(red ? Theme.key_text_RedRegular : Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        needDivider = divider;
        invalidate();
    }

    public TextView getTextView() {
        return textView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The divider is inset 21dp on both ends and drawn on the bottom pixel row.
        if (needDivider) {
            canvas.drawLine(AndroidUtilities.dp(21), getHeight() - 1, getWidth() - AndroidUtilities.dp(21), getHeight() - 1, Theme.dividerPaint);
        }
    }
}
