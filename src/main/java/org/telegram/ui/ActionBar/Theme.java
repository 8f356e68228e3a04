/*
 * Holds the app's palette as an int-keyed table: each key_* constant indexes the default light
 * colours, and a sparse night table replaces some of them once setNight(true) is called. getColor
 * resolves a key through the night table first and then the day table; the provider overload lets
 * a screen answer every key itself instead. setNight also recolours the static shared paints and
 * posts a global notification so views can read their colours again. The other helpers build
 * ripple, round-rect and circle drawables, tint drawables and change alpha, using colours the
 * caller has already resolved.
 */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextPaint;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import org.telegram.messenger.AndroidUtilities;

import java.util.HashSet;

/**
 * The app's colours: each key_* names one slot of the palette, the default light palette below.
 * Screens with colours of their own pass a {@link ResourcesProvider}.
 */
public class Theme {

    /**
     * A per-screen palette; when passed to getColor it answers every key, with no fallback to the
     * global palette.
     */
    public interface ResourcesProvider {
        int getColor(int key);

        /** The provider's own value for the key, 0 where it has none. */
        default int getCurrentColor(int key) {
            // Without an override this just forwards to getColor.
            return getColor(key);
        }

        default boolean isDark() {
            // Dark when the window background's relative luminance is below half.
            return ColorUtils.calculateLuminance(getColor(key_windowBackgroundWhite)) < 0.5;
        }
    }

    /** A view or drawable that re-reads its colours on a theme change. */
    public interface Colorable {
        /**
         * Should reread colours through getColor so the current palette, day or night, is applied.
         */
        void updateColors();

        /** Adds the keys this object reads; objects that don't report them add nothing. */
        default void addColorKeys(HashSet<Integer> keys) {
        }
    }

    /**
     * Each key is an index into defaultColors, so a new key needs its default at exactly that
     * position; getColor checks only against that array's length.
     */
    public static final int key_windowBackgroundWhite = 0;
    public static final int key_windowBackgroundGray = 1;
    public static final int key_windowBackgroundWhiteBlackText = 2;
    public static final int key_windowBackgroundWhiteGrayText = 3;
    public static final int key_windowBackgroundWhiteGrayText2 = 4;
    public static final int key_windowBackgroundWhiteGrayText3 = 5;
    public static final int key_windowBackgroundWhiteGrayText4 = 6;
    public static final int key_windowBackgroundWhiteGrayText6 = 7;
    public static final int key_windowBackgroundWhiteHintText = 8;
    public static final int key_windowBackgroundWhiteBlueText = 9;
    public static final int key_windowBackgroundWhiteBlueText2 = 10;
    public static final int key_windowBackgroundWhiteBlueText4 = 11;
    public static final int key_windowBackgroundWhiteBlueHeader = 12;
    public static final int key_windowBackgroundWhiteLinkText = 13;
    public static final int key_windowBackgroundWhiteGrayIcon = 14;
    public static final int key_windowBackgroundWhiteBlueIcon = 15;
    public static final int key_windowBackgroundWhiteInputField = 16;
    public static final int key_windowBackgroundWhiteInputFieldActivated = 17;
    public static final int key_listSelector = 18;
    public static final int key_divider = 19;
    public static final int key_text_RedBold = 20;
    public static final int key_text_RedRegular = 21;
    public static final int key_fill_RedNormal = 22;
    public static final int key_color_red = 23;
    public static final int key_color_green = 24;
    public static final int key_featuredStickers_addButton = 25;
    public static final int key_featuredStickers_buttonText = 26;
    public static final int key_switchTrackChecked = 27;
    public static final int key_dialogBackground = 28;
    public static final int key_dialogTopBackground = 29;
    public static final int key_dialogTextBlack = 30;
    public static final int key_dialogTextGray2 = 31;
    public static final int key_dialogTextBlue = 32;
    public static final int key_dialogTextHint = 33;
    public static final int key_dialogSearchHint = 34;
    public static final int key_actionBarDefaultSubmenuBackground = 35;
    public static final int key_actionBarDefaultSubmenuItem = 36;
    public static final int key_actionBarDefaultSubmenuItemIcon = 37;
    public static final int key_glass_defaultIcon = 38;
    public static final int key_chats_message = 39;
    public static final int key_chats_date = 40;
    public static final int key_chats_attachMessage = 41;
    public static final int key_chats_actionMessage = 42;
    public static final int key_chat_inBubble = 43;
    public static final int key_chat_outBubble = 44;
    public static final int key_chat_outBubbleGradient1 = 45;
    public static final int key_chat_outBubbleGradient2 = 46;
    public static final int key_chat_outBubbleGradient3 = 47;
    public static final int key_chat_outBubbleGradientSelectedOverlay = 48;
    public static final int key_chat_messageTextIn = 49;
    public static final int key_chat_messageTextOut = 50;
    public static final int key_chat_messageLinkIn = 51;
    public static final int key_chat_messageLinkOut = 52;
    public static final int key_chat_inTimeText = 53;
    public static final int key_chat_outTimeText = 54;
    public static final int key_chat_inReplyNameText = 55;
    public static final int key_chat_outReplyNameText = 56;
    public static final int key_chat_inReplyLine = 57;
    public static final int key_chat_inArticleCodeBackground = 58;
    public static final int key_chat_inTextSelectionHighlight = 59;
    public static final int key_chat_TextSelectionCursor = 60;
    public static final int key_chat_messagePanelText = 61;
    public static final int key_chat_messagePanelHint = 62;
    public static final int key_chat_messagePanelSend = 63;
    public static final int key_chat_messagePanelVoicePressed = 64;
    public static final int key_chat_compact_actionText = 65;
    public static final int key_wallet_inputCurrency = 66;
    public static final int key_wallet_out_commentBorder = 67;
    public static final int key_voipgroup_speakingText = 68;
    public static final int key_voipgroup_listViewBackground = 69;
    public static final int key_avatar_nameInMessageRed = 70;
    public static final int key_avatar_nameInMessageOrange = 71;
    public static final int key_avatar_nameInMessageViolet = 72;
    public static final int key_avatar_nameInMessageGreen = 73;
    public static final int key_avatar_nameInMessageCyan = 74;
    public static final int key_avatar_nameInMessageBlue = 75;
    public static final int key_avatar_nameInMessagePink = 76;

    /**
     * The seven name colours in a fixed order, so an index into the array picks the same colour
     * each time.
     */
    public static final int[] keys_avatar_nameInMessage = {
            key_avatar_nameInMessageRed,
            key_avatar_nameInMessageOrange,
            key_avatar_nameInMessageViolet,
            key_avatar_nameInMessageGreen,
            key_avatar_nameInMessageCyan,
            key_avatar_nameInMessageBlue,
            key_avatar_nameInMessagePink,
    };

    /**
     * Ordered by key value, one entry per key_* constant; an entry out of step shifts every later
     * key to its neighbour's colour.
     */
    private static final int[] defaultColors = {
            0xffffffff, // windowBackgroundWhite
            0xfff0f0f0, // windowBackgroundGray
            0xff222222, // windowBackgroundWhiteBlackText
            0xff838c96, // windowBackgroundWhiteGrayText
            0xff8a8a8a, // windowBackgroundWhiteGrayText2
            0xff999999, // windowBackgroundWhiteGrayText3
            0xff808080, // windowBackgroundWhiteGrayText4
            0xff757575, // windowBackgroundWhiteGrayText6
            0xffa8a8a8, // windowBackgroundWhiteHintText
            0xff3a95d5, // windowBackgroundWhiteBlueText
            0xff3a95d5, // windowBackgroundWhiteBlueText2
            0xff1c93e3, // windowBackgroundWhiteBlueText4
            0xff3a95d5, // windowBackgroundWhiteBlueHeader
            0xff2678b6, // windowBackgroundWhiteLinkText
            0xff81868b, // windowBackgroundWhiteGrayIcon
            0xff5e9ae4, // windowBackgroundWhiteBlueIcon
            0xffdbdbdb, // windowBackgroundWhiteInputField
            0xff37a9f0, // windowBackgroundWhiteInputFieldActivated
            0x0f000000, // listSelector
            0xffd9d9d9, // divider
            0xffcc2929, // text_RedBold
            0xffcf3030, // text_RedRegular
            0xffd4473d, // fill_RedNormal
            0xffd73b3b, // color_red
            0xff3cb453, // color_green
            0xff4fa6e9, // featuredStickers_addButton
            0xffffffff, // featuredStickers_buttonText
            0xff52ade9, // switchTrackChecked
            0xffffffff, // dialogBackground
            0xff6fb2e5, // dialogTopBackground
            0xff222222, // dialogTextBlack
            0xff757575, // dialogTextGray2
            0xff2f8cc9, // dialogTextBlue
            0xff979797, // dialogTextHint
            0xff98a0a7, // dialogSearchHint
            0xffffffff, // actionBarDefaultSubmenuBackground
            0xff222222, // actionBarDefaultSubmenuItem
            0xff676b70, // actionBarDefaultSubmenuItemIcon
            0xff222222, // glass_defaultIcon
            0xff8b8d8f, // chats_message
            0xff95999c, // chats_date
            0xff3a95d5, // chats_attachMessage
            0xff3a95d5, // chats_actionMessage
            0xffffffff, // chat_inBubble
            0xffefffde, // chat_outBubble
            0x00000000, // chat_outBubbleGradient1
            0x00000000, // chat_outBubbleGradient2
            0x00000000, // chat_outBubbleGradient3
            0x14000000, // chat_outBubbleGradientSelectedOverlay
            0xff000000, // chat_messageTextIn
            0xff000000, // chat_messageTextOut
            0xff2678b6, // chat_messageLinkIn
            0xff2678b6, // chat_messageLinkOut
            0xffa1aab3, // chat_inTimeText
            0xff70b15c, // chat_outTimeText
            0xff3a8ccf, // chat_inReplyNameText
            0xff3a8e26, // chat_outReplyNameText
            0xff599fd8, // chat_inReplyLine
            0x0c000000, // chat_inArticleCodeBackground
            0x2e3a95d5, // chat_inTextSelectionHighlight
            0xff419fe8, // chat_TextSelectionCursor
            0xff000000, // chat_messagePanelText
            0xffa4acb3, // chat_messagePanelHint
            0xff62b0eb, // chat_messagePanelSend
            0xffffffff, // chat_messagePanelVoicePressed
            0xffffffff, // chat_compact_actionText
            0xff8a8a8a, // wallet_inputCurrency
            0x3370b15c, // wallet_out_commentBorder
            0xff76e389, // voipgroup_speakingText
            0xff222a33, // voipgroup_listViewBackground
            0xffca5650, // avatar_nameInMessageRed
            0xffd87b29, // avatar_nameInMessageOrange
            0xff9b66dc, // avatar_nameInMessageViolet
            0xff50b232, // avatar_nameInMessageGreen
            0xff379eb8, // avatar_nameInMessageCyan
            0xff4e92cc, // avatar_nameInMessageBlue
            0xffcf5c95, // avatar_nameInMessagePink
    };

    /**
     * Mask shapes for createSelectorDrawable; RIPPLE_MASK_ALL becomes a plain full-bounds mask,
     * and any value RippleMask doesn't match gives a rounded rect.
     */
    public static final int RIPPLE_MASK_CIRCLE_20DP = 1;
    public static final int RIPPLE_MASK_ALL = 2;
    public static final int RIPPLE_MASK_CIRCLE_TO_BOUND_EDGE = 3;
    public static final int RIPPLE_MASK_CIRCLE_AUTO = 5;

    /**
     * These paints are shared statics; setNight recolours dividerPaint, chat_msgTextPaint and
     * chat_timePaint in place, so code holding them needs no new copy.
     */
    public static final Paint dividerPaint = new Paint();
    /**
     * The CLEAR mode erases whatever lies under the shape drawn with it, leaving transparent
     * pixels.
     */
    public static final Paint PAINT_CLEAR = new Paint();
    public static final Paint DEBUG_RED_STROKE = new Paint(Paint.ANTI_ALIAS_FLAG);
    public static final Paint DEBUG_GREEN_STROKE = new Paint(Paint.ANTI_ALIAS_FLAG);
    public static final TextPaint chat_msgTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    public static final TextPaint chat_timePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    public static Drawable chat_msgInViewsDrawable;

    static {
        dividerPaint.setStrokeWidth(1);
        dividerPaint.setColor(getColor(key_divider));
        PAINT_CLEAR.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        DEBUG_RED_STROKE.setStyle(Paint.Style.STROKE);
        DEBUG_RED_STROKE.setStrokeWidth(2);
        DEBUG_RED_STROKE.setColor(0xffff0000);
        DEBUG_GREEN_STROKE.setStyle(Paint.Style.STROKE);
        DEBUG_GREEN_STROKE.setStrokeWidth(2);
        DEBUG_GREEN_STROKE.setColor(0xff00ff00);
        chat_msgTextPaint.setTextSize(AndroidUtilities.dp(16));
        chat_msgTextPaint.setColor(getColor(key_chat_messageTextIn));
        chat_timePaint.setTextSize(AndroidUtilities.dp(12));
        chat_timePaint.setColor(getColor(key_chat_inTimeText));
    }

    /** The night palette: the keys whose day colour would be unreadable on a dark background. */
    private static final android.util.SparseIntArray nightColors = new android.util.SparseIntArray();
    private static boolean night;

    static {
        // Flat pairs of key and night colour; the loop below reads them two at a time, so the
        // array must keep an even length.
        int[] pairs = {
                key_windowBackgroundWhite, 0xff1c1c1e,
                key_windowBackgroundGray, 0xff000000,
                key_windowBackgroundWhiteBlackText, 0xffffffff,
                key_windowBackgroundWhiteGrayText, 0xff8e8e93,
                key_windowBackgroundWhiteHintText, 0xff6d6d72,
                key_windowBackgroundWhiteBlueText, 0xff5eb5f7,
                key_windowBackgroundWhiteBlueText2, 0xff5eb5f7,
                key_windowBackgroundWhiteBlueText4, 0xff5eb5f7,
                key_windowBackgroundWhiteBlueHeader, 0xff5eb5f7,
                key_windowBackgroundWhiteLinkText, 0xff64b5f6,
                key_windowBackgroundWhiteGrayIcon, 0xff8e8e93,
                key_windowBackgroundWhiteInputField, 0xff3a3a3c,
                key_listSelector, 0x1affffff,
                key_divider, 0xff38383a,
                key_dialogBackground, 0xff1c1c1e,
                key_dialogTopBackground, 0xff2c2c2e,
                key_dialogTextBlack, 0xffffffff,
                key_dialogTextGray2, 0xff8e8e93,
                key_dialogTextBlue, 0xff5eb5f7,
                key_actionBarDefaultSubmenuBackground, 0xff2c2c2e,
                key_actionBarDefaultSubmenuItem, 0xffffffff,
                key_actionBarDefaultSubmenuItemIcon, 0xffa1a1a6,
                key_glass_defaultIcon, 0xffffffff,
                key_chat_inBubble, 0xff2c2c2e,
                key_chat_outBubble, 0xff2b5278,
                key_chat_outBubbleGradientSelectedOverlay, 0x14ffffff,
                key_chat_messageTextIn, 0xffffffff,
                key_chat_messageTextOut, 0xffffffff,
                key_chat_messageLinkIn, 0xff64b5f6,
                key_chat_messageLinkOut, 0xff8fcdfc,
                key_chat_inTimeText, 0xff8e8e93,
                key_chat_outTimeText, 0xff8fb9dc,
                key_chat_inArticleCodeBackground, 0x1affffff,
                key_chat_messagePanelText, 0xffffffff,
                key_chat_messagePanelHint, 0xff6d6d72,
        };
        for (int i = 0; i < pairs.length; i += 2) {
            nightColors.put(pairs[i], pairs[i + 1]);
        }
    }

    public static int getColor(int key) {
        // A key outside the table gives 0, fully transparent, rather than throwing.
        if (key < 0 || key >= defaultColors.length) {
            return 0;
        }
        // At night a key absent from the night table keeps its day colour: key_divider changes,
        // key_color_red doesn't.
        if (night && nightColors.indexOfKey(key) >= 0) {
            return nightColors.get(key);
        }
        return defaultColors[key];
    }

    /**
     * Follows the system's dark mode: switches to the night palette or back, refreshes the shared
     * paints and tells everyone (didSetNewTheme). Returns whether the palette changed.
     */
    public static boolean setNight(boolean value) {
        // Setting the current mode again returns early, so listeners are not told twice.
        if (night == value) {
            return false;
        }
        night = value;
        // The shared paints are recoloured before the notification goes out, so listeners that
        // redraw see the new colours.
        dividerPaint.setColor(getColor(key_divider));
        chat_msgTextPaint.setColor(getColor(key_chat_messageTextIn));
        chat_timePaint.setColor(getColor(key_chat_inTimeText));
        org.telegram.messenger.NotificationCenter.getGlobalInstance().postNotificationName(org.telegram.messenger.NotificationCenter.didSetNewTheme, false);
        return true;
    }

    public static int getColor(int key, ResourcesProvider resourcesProvider) {
        // A provider replaces the whole lookup, night mode included; only a null provider uses the
        // global palette.
        if (resourcesProvider != null) {
            return resourcesProvider.getColor(key);
        }
        return getColor(key);
    }

    public static int getCurrentColor(int key) {
        return getColor(key);
    }

    public static boolean isCurrentThemeDark() {
        // Follows night mode, since getColor returns the night background once it is on.
        return ColorUtils.calculateLuminance(getColor(key_windowBackgroundWhite)) < 0.5;
    }

    public static int multAlpha(int color, float multiply) {
        // Returns the colour unchanged when multiply is exactly 1, skipping the rounding below.
        if (multiply == 1f) {
            return color;
        }
        // Only alpha changes, and it is truncated and clamped: alpha 0x80 times 0.5 gives 0x40,
        // and times 3 is clamped to 0xff.
        return ColorUtils.setAlphaComponent(color, Math.max(0, Math.min(255, (int) (Color.alpha(color) * multiply))));
    }

    /** The colour composited over the background. */
    public static int blendOver(int background, int color) {
        // compositeColors takes the foreground first; 50% black over opaque white gives an opaque
        // mid grey.
        return ColorUtils.compositeColors(color, background);
    }

    public static void setDrawableColor(Drawable drawable, int color) {
        // Shape, gradient and colour drawables get a new fill colour; any other drawable gets an
        // SRC_IN filter that paints each visible pixel in the colour but keeps its alpha. Null is
        // ignored.
        if (drawable instanceof ShapeDrawable) {
            ((ShapeDrawable) drawable).getPaint().setColor(color);
            // Setting the paint colour directly doesn't redraw the drawable, so it is invalidated
            // by hand.
            drawable.invalidateSelf();
        } else if (drawable instanceof GradientDrawable) {
            ((GradientDrawable) drawable).setColor(color);
        } else if (drawable instanceof ColorDrawable) {
            ((ColorDrawable) drawable).setColor(color);
        } else if (drawable != null) {
            drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        }
    }

    public static ShapeDrawable createRoundRectDrawable(int rad, int defaultColor) {
        // Eight radii give an x and y value for each of the four corners, all the same here, and
        // in pixels with no dp conversion.
        ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(new float[]{rad, rad, rad, rad, rad, rad, rad, rad}, null, null));
        drawable.getPaint().setColor(defaultColor);
        return drawable;
    }

    public static Drawable createCircleDrawable(int size, int color) {
        ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
        // The intrinsic size lets the circle be used where no bounds are set by the caller.
        drawable.setIntrinsicWidth(size);
        drawable.setIntrinsicHeight(size);
        drawable.getPaint().setColor(color);
        return drawable;
    }

    /** A circle filled with a top-to-bottom gradient. */
    public static Drawable createCircleDrawable(int size, int topColor, int bottomColor) {
        android.graphics.drawable.GradientDrawable drawable = new android.graphics.drawable.GradientDrawable(android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM, new int[] { topColor, bottomColor });
        drawable.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        drawable.setSize(size, size);
        return drawable;
    }

    /** A round rect of the default colour with a ripple of the pressed colour clipped to it. */
    public static Drawable createSimpleSelectorRoundRectDrawable(int rad, int defaultColor, int pressedColor) {
        // The white round rect is the ripple's mask, so the ripple stays inside the rounded
        // corners while the content shows the default colour.
        return new RippleDrawable(ColorStateList.valueOf(pressedColor), createRoundRectDrawable(rad, defaultColor), createRoundRectDrawable(rad, 0xffffffff));
    }

    public static Drawable createSelectorDrawable(int color) {
        // A radius of -1 leaves RippleMask to use its own default size, since it only uses radii
        // above 0.
        return createSelectorDrawable(color, RIPPLE_MASK_CIRCLE_20DP, -1);
    }

    public static Drawable createSelectorDrawable(int color, int maskType) {
        return createSelectorDrawable(color, maskType, -1);
    }

    /**
     * A ripple of the colour shaped by the mask type: a 20dp circle, the whole bounds, the circle
     * inside the bounds, the circle around them, or a round rect of the radius.
     */
    public static Drawable createSelectorDrawable(int color, int maskType, int radius) {
        // With no content layer the drawable is transparent until pressed; the mask alone limits
        // where the ripple can spread.
        Drawable mask = maskType == RIPPLE_MASK_ALL ? new ColorDrawable(0xffffffff) : new RippleMask(maskType, radius);
        return new RippleDrawable(ColorStateList.valueOf(color), null, mask);
    }

    /** A ripple clipped to a rect with rounded top and bottom corners. */
    public static Drawable createRadSelectorDrawable(int color, int topRad, int bottomRad) {
        // The first four values round the top corners and the last four the bottom corners; both
        // radii are in pixels here.
        ShapeDrawable mask = new ShapeDrawable(new RoundRectShape(new float[]{topRad, topRad, topRad, topRad, bottomRad, bottomRad, bottomRad, bottomRad}, null, null));
        mask.getPaint().setColor(0xffffffff);
        return new RippleDrawable(ColorStateList.valueOf(color), null, mask);
    }

    /** A rect of the colour with rounded top and bottom corners (in dp), pressed with the second colour. */
    public static Drawable createRadSelectorDrawable(int color, int pressedColor, int topRad, int bottomRad) {
        // Unlike the three-argument overload, these radii are dp and converted to pixels.
        int top = AndroidUtilities.dp(topRad), bottom = AndroidUtilities.dp(bottomRad);
        float[] radii = {top, top, top, top, bottom, bottom, bottom, bottom};
        ShapeDrawable content = new ShapeDrawable(new RoundRectShape(radii, null, null));
        content.getPaint().setColor(color);
        ShapeDrawable mask = new ShapeDrawable(new RoundRectShape(radii, null, null));
        mask.getPaint().setColor(0xffffffff);
        return new RippleDrawable(ColorStateList.valueOf(pressedColor), content, mask);
    }

    /** The list selector ripple; on a white background it also paints the background. */
    public static Drawable getSelectorDrawable(boolean whiteBackground) {
        // On a white background the content also paints the window colour, so the row stays opaque
        // when not pressed; the white mask lets the ripple fill the full bounds.
        Drawable content = whiteBackground ? new ColorDrawable(getColor(key_windowBackgroundWhite)) : null;
        return new RippleDrawable(ColorStateList.valueOf(getColor(key_listSelector)), content, new ColorDrawable(0xffffffff));
    }

    public static void setSelectorDrawableColor(Drawable drawable, int color, boolean selected) {
        // Only a ripple gets the new colour; any other drawable type is left as it is.
        if (drawable instanceof RippleDrawable) {
            ((RippleDrawable) drawable).setColor(ColorStateList.valueOf(color));
        }
    }

    /** The drawable resource tinted with the key's colour. */
    public static Drawable getThemedDrawableByKey(Context context, int resId, int key, ResourcesProvider resourcesProvider) {
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        if (drawable == null) {
            return null;
        }
        // Drawables loaded from a resource share their state; mutating first keeps the colour
        // filter from tinting every other use of the same resource.
        drawable = drawable.mutate();
        drawable.setColorFilter(new PorterDuffColorFilter(getColor(key, resourcesProvider), PorterDuff.Mode.SRC_IN));
        return drawable;
    }

    public static class AdaptiveRipple {
        /** A ripple colour that shows on the background: dark on light ones, light on dark ones. */
        public static int calcRippleColor(int backgroundColor) {
            // A light background (white has luminance 1) gets translucent black, and a dark one
            // translucent white.
            return ColorUtils.calculateLuminance(backgroundColor) > 0.5 ? 0x1a000000 : 0x26ffffff;
        }
    }

    /**
     * The ripple only shows where this mask draws, so each shape here sets the ripple's area; the
     * white colour only needs to be opaque.
     */
    private static class RippleMask extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final int type;
        private final int radius;

        RippleMask(int type, int radius) {
            this.type = type;
            this.radius = radius;
            paint.setColor(0xffffffff);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float cx = bounds.exactCenterX(), cy = bounds.exactCenterY();
            if (type == RIPPLE_MASK_CIRCLE_20DP) {
                // Without a positive radius the circle is 20dp, whatever the bounds.
                canvas.drawCircle(cx, cy, radius > 0 ? radius : AndroidUtilities.dp(20), paint);
            } else if (type == RIPPLE_MASK_CIRCLE_TO_BOUND_EDGE) {
                // The largest circle that fits: bounds of 30 by 40 give a radius of 15.
                canvas.drawCircle(cx, cy, Math.min(bounds.width(), bounds.height()) / 2f, paint);
            } else if (type == RIPPLE_MASK_CIRCLE_AUTO) {
                // Half the diagonal reaches the corners: bounds of 30 by 40 give a radius of 25,
                // covering the whole rect.
                canvas.drawCircle(cx, cy, (float) Math.hypot(bounds.width(), bounds.height()) / 2f, paint);
            } else {
                // Any other type, including unknown values, gets a rounded rect, with 6dp corners
                // when no positive radius was given.
                float r = radius > 0 ? radius : AndroidUtilities.dp(6);
                rect.set(bounds);
                canvas.drawRoundRect(rect, r, r, paint);
            }
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /** This app has no compact chat layout (as MessageObject.isCompactMode): service texts sit on the wallpaper's pill. */
    public static boolean isCompactMode(ResourcesProvider resourcesProvider) {
        return false;
    }
}
