package org.telegram.messenger;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Emoji drawn from the app's emoji images (assets/emoji/&lt;code points in hex, joined by
 * '_'&gt;.png). Text keeps its emoji as characters where there is no image for them.
 */
public class Emoji {

    /** Recently used emoji, newest first; custom emoji as "animated_&lt;document id&gt;". */
    public static ArrayList<String> recentEmoji = new ArrayList<>();

    private static final HashMap<String, Bitmap> images = new HashMap<>();

    public static class EmojiSpan extends ImageSpan {
        public final String emoji;
        private final Paint.FontMetricsInt fontMetrics;

        public EmojiSpan(Drawable drawable, String emoji, Paint.FontMetricsInt fontMetrics) {
            super(drawable, ImageSpan.ALIGN_BOTTOM);
            this.emoji = emoji;
            this.fontMetrics = fontMetrics;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            Paint.FontMetricsInt metrics = fontMetrics != null ? fontMetrics : paint.getFontMetricsInt();
            int size = metrics.descent - metrics.ascent;
            getDrawable().setBounds(0, 0, size, size);
            if (fm != null) {
                fm.ascent = metrics.ascent;
                fm.descent = metrics.descent;
                fm.top = metrics.top;
                fm.bottom = metrics.bottom;
            }
            return size;
        }
    }

    /** The image of one emoji, or null when the app has none for it. */
    public static Drawable getEmojiDrawable(CharSequence code) {
        if (code == null || code.length() == 0) {
            return null;
        }
        String name = fileName(code);
        Bitmap bitmap;
        synchronized (images) {
            if (!images.containsKey(name)) {
                Bitmap loaded = null;
                try (InputStream stream = ApplicationLoader.applicationContext.getAssets().open("emoji/" + name + ".png")) {
                    loaded = BitmapFactory.decodeStream(stream);
                } catch (Exception ignore) {
                    // no image for this emoji
                }
                images.put(name, loaded);
            }
            bitmap = images.get(name);
        }
        return bitmap != null ? new BitmapDrawable(ApplicationLoader.applicationContext.getResources(), bitmap) : null;
    }

    private static String fileName(CharSequence code) {
        StringBuilder builder = new StringBuilder();
        String s = code.toString();
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            if (builder.length() > 0) {
                builder.append('_');
            }
            builder.append(Integer.toHexString(cp));
        }
        return builder.toString();
    }

    private static boolean isEmojiStart(int cp) {
        return cp >= 0x1F000 && cp <= 0x1FAFF || cp >= 0x2600 && cp <= 0x27BF || cp >= 0x2190 && cp <= 0x21FF
                || cp >= 0x2300 && cp <= 0x23FF || cp >= 0x2B00 && cp <= 0x2BFF || cp == 0x00A9 || cp == 0x00AE || cp == 0x203C || cp == 0x2049;
    }

    /** Whether {@code cp} continues the emoji before it (variation selector, joiner, skin tone, tag). */
    private static boolean isEmojiPart(int cp) {
        return cp == 0xFE0F || cp == 0x200D || cp == 0x20E3 || cp >= 0x1F3FB && cp <= 0x1F3FF || cp >= 0xE0020 && cp <= 0xE007F;
    }

    /**
     * The text with each emoji that has an image replaced by an EmojiSpan sized to the font;
     * emoji without an image stay as they are. A Spannable is changed in place unless
     * {@code createNew}.
     */
    public static CharSequence replaceEmoji(CharSequence cs, Paint.FontMetricsInt fontMetrics, boolean createNew) {
        if (cs == null || cs.length() == 0) {
            return cs;
        }
        Spannable s = !createNew && cs instanceof Spannable ? (Spannable) cs : null;
        String text = cs.toString();
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            int start = i;
            i += Character.charCount(cp);
            if (!isEmojiStart(cp)) {
                continue;
            }
            while (i < text.length()) {
                int next = text.codePointAt(i);
                if (isEmojiPart(next) || text.codePointAt(i - 1) == 0x200D && isEmojiStart(next)
                        || i == start + 2 && cp >= 0x1F1E6 && cp <= 0x1F1FF && next >= 0x1F1E6 && next <= 0x1F1FF) {
                    i += Character.charCount(next);
                } else {
                    break;
                }
            }
            Drawable drawable = getEmojiDrawable(text.substring(start, i));
            if (drawable == null) {
                continue;
            }
            if (s == null) {
                s = new SpannableString(cs);
            }
            s.setSpan(new EmojiSpan(drawable, text.substring(start, i), fontMetrics), start, i, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return s != null ? s : cs;
    }
}
