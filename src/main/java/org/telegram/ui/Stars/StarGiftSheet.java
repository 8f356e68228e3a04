package org.telegram.ui.Stars;

import android.text.SpannableStringBuilder;

/**
 * Star gift sheet helpers.
 */
public class StarGiftSheet {

    /** The "Understood" button label, with a check mark before it. */
    public static CharSequence replaceUnderstood(String text) {
        return new SpannableStringBuilder("✓ ").append(text);
    }
}
