package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

/**
 * The stand-in picture of a user or chat without a photo: a circle in one of seven colours, chosen
 * by the peer's id, with the initials of its name.
 */
public class AvatarDrawable extends Drawable {

    public static final int[] COLORS = {
            0xffe56555, 0xfff28c48, 0xff8e85ee, 0xff76c84d, 0xff5fbed5, 0xff549cdd, 0xfff2749a
    };

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Rect textBounds = new Rect();
    private int color = COLORS[0];
    private String initials = "";
    private int alpha = 255;

    public AvatarDrawable() {
        textPaint.setColor(0xffffffff);
        textPaint.setTypeface(AndroidUtilities.bold());
    }

    public static int getColorIndex(long id) {
        // Java's % keeps the sign of id, so a negative id gives -6..0 and abs folds that into
        // 0..6. Example: id -9 gives -9 % 7 = -2, which is index 2.
        return (int) Math.abs(id % COLORS.length);
    }

    public int getColor() {
        return color;
    }

    public String getInitials() {
        return initials;
    }

    /**
     * Any other object, null included, leaves the colour and initials as they were.
     */
    public void setInfo(int currentAccount, TLObject object) {
        if (object instanceof TLRPC.User) {
            setInfo((TLRPC.User) object);
        } else if (object instanceof TLRPC.Chat) {
            setInfo((TLRPC.Chat) object);
        }
    }

    public void setInfo(TLRPC.User user) {
        if (user != null) {
            setInfo(user.id, user.first_name, user.last_name);
        }
    }

    public void setInfo(TLRPC.Chat chat) {
        if (chat != null) {
            // A chat's title goes in as the first name, so a title of several words is split at
            // its last space below.
            setInfo(chat.id, chat.title, null);
        }
    }

    public void setInfo(long id, String firstName, String lastName) {
        color = COLORS[getColorIndex(id)];
        String first = firstName != null ? firstName.trim() : "";
        String last = lastName != null ? lastName.trim() : "";
        if (last.isEmpty()) {
            // A single name gives the initials of its first and last words.
            int space = first.lastIndexOf(' ');
            // After trim no leading space remains, so a space that is found lies past index 0 and
            // the part after it is never empty. Example: "Blue Sky Team" becomes "Blue Sky" and
            // "Team", giving initials "BT".
            if (space > 0) {
                last = first.substring(space + 1);
                first = first.substring(0, space);
            }
        }
        StringBuilder builder = new StringBuilder();
        if (!first.isEmpty()) {
            // codePointAt keeps a surrogate pair, such as an emoji, whole instead of taking half
            // of it.
            builder.appendCodePoint(first.codePointAt(0));
        }
        if (!last.isEmpty()) {
            builder.appendCodePoint(last.codePointAt(0));
        }
        initials = builder.toString().toUpperCase();
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.width() <= 0 || bounds.height() <= 0) {
            return;
        }
        // Example: bounds of 100 x 80 give a circle of radius 40 and a text size of 32.
        int size = Math.min(bounds.width(), bounds.height());
        paint.setColor(color);
        // Scales the colour's own alpha by the drawable's alpha. With alpha 128, an opaque colour
        // draws at 255 * 128 / 255 = 128.
        paint.setAlpha(Color.alpha(color) * alpha / 255);
        canvas.drawCircle(bounds.centerX(), bounds.centerY(), size / 2f, paint);
        if (!initials.isEmpty()) {
            textPaint.setTextSize(size * 0.4f);
            textPaint.setAlpha(alpha);
            textPaint.getTextBounds(initials, 0, initials.length(), textBounds);
            float width = textPaint.measureText(initials);
            // Centres the text across by its advance width. The baseline sits half the glyphs'
            // bounding height below the centre, which centres glyphs that rest on the baseline.
            canvas.drawText(initials, bounds.centerX() - width / 2f, bounds.centerY() + textBounds.height() / 2f, textPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // The filter reaches the circle only; the initials' paint keeps none.
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return 0;
    }

    @Override
    public int getIntrinsicHeight() {
        return 0;
    }
}
