package org.telegram.ui.iv;

import android.text.TextUtils;

import org.telegram.tgnet.tl.TL_iv;

/** Questions about how a rich text shows. */
public class RichTextStyle {

    /** True when the text shows nothing: no characters, formula, emoji or image anywhere in it. */
    public static boolean isEmpty(TL_iv.RichText text) {
        if (text == null || text instanceof TL_iv.textEmpty) {
            return true;
        }
        if (text instanceof TL_iv.textPlain) {
            return TextUtils.isEmpty(((TL_iv.textPlain) text).text);
        }
        if (text instanceof TL_iv.textMath) {
            return TextUtils.isEmpty(((TL_iv.textMath) text).source);
        }
        if (text instanceof TL_iv.textImage || text instanceof TL_iv.textCustomEmoji) {
            return false;
        }
        if (text instanceof TL_iv.textConcat) {
            for (TL_iv.RichText t : text.texts) {
                if (!isEmpty(t)) {
                    return false;
                }
            }
            return true;
        }
        if (text instanceof TL_iv.textDiff) {
            return isEmpty(text.text) && isEmpty(((TL_iv.textDiff) text).old_text);
        }
        return isEmpty(text.text);
    }
}
