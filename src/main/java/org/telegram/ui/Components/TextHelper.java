package org.telegram.ui.Components;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;

public class TextHelper {

    /** A text view of the size (dp) in the theme colour, bold or not. */
    public static TextView makeTextView(Context context, float sizeDp, int colorKey, boolean bold) {
        TextView textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDp);
        textView.setTextColor(Theme.getColor(colorKey));
        if (bold) {
            textView.setTypeface(AndroidUtilities.bold());
        }
        return textView;
    }
}
