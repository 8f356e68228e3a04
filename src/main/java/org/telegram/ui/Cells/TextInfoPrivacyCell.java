/*
 * Builds either a grey note under a settings section, with tappable links, or a bare spacer when
 * there is no text. setText switches between the two by hiding the text and giving the cell a
 * minimum height.
 */
package org.telegram.ui.Cells;

import android.content.Context;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/**
 * The gap between two sections of a settings list, with an optional grey note under the section
 * above (no text: just the gap).
 */
public class TextInfoPrivacyCell extends FrameLayout {

    private final TextView textView;

    public TextInfoPrivacyCell(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        textView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText4, resourcesProvider));
        textView.setLinkTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteLinkText, resourcesProvider));
        // Without a movement method, link spans in the note would be coloured but could not be
        // tapped.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setGravity(LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT);
        // Margins of 10dp above and 17dp below make the note's space in the list, in addition to
        // its text height.
        addView(textView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP, 21, 10, 21, 17));
    }

    public void setText(CharSequence text) {
        textView.setText(text);
        // Empty or null text hides the view, and the 12dp minimum height below is then the whole
        // cell: a plain gap between sections. With text, the minimum drops to 0, so the height
        // follows the text plus its margins.
        textView.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
        setMinimumHeight(TextUtils.isEmpty(text) ? AndroidUtilities.dp(12) : 0);
    }

    public TextView getTextView() {
        return textView;
    }
}
