/*
 * Shows a bold single-line section title in the theme's blue header colour, mirrored for
 * right-to-left locales.
 */
package org.telegram.ui.Cells;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/** The blue title that opens a section of a settings list. */
public class HeaderCell extends FrameLayout {

    private final TextView textView;

    public HeaderCell(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        textView.setTypeface(AndroidUtilities.bold());
        textView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueHeader, resourcesProvider));
        textView.setGravity((LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL);
        // Height is fixed at 48dp, and the 21dp side insets line the title up with the rows below
        // it.
        addView(textView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 48, Gravity.TOP, 21, 0, 21, 0));
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    /**
     * Exposes the text view so that callers can restyle it or change its padding.
     */
    public TextView getTextView() {
        return textView;
    }
}
