/*
 * Turns the app's chat theme colors into JSON theme payloads for widgets: build gives colors for
 * an incoming or outgoing message bubble, page uses the bot web view theme params, and both add
 * shared text tokens. Every color is flattened to opaque "#rrggbb". The bubble fill is averaged
 * with any outgoing gradient colors, made opaque over black or white, and each other color is then
 * blended onto it. signature folds the same inputs into an int, so a changed theme or font setting
 * usually gives a different value. solidOutBubble gives a single opaque color for a gradient
 * outgoing bubble.
 */
package org.telegram.utils.twidget;

import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;

import java.util.Locale;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.SharedConfig;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.RichWidgetBlock;
import org.telegram.ui.bots.BotWebViewSheet;

public final class WidgetSandboxTheme {
    /**
     * The order of entries is a contract: 0 bubble, 1 text, 2 time text used as hint, 3 link, 4
     * reply name used as accent. IN and OUT must keep matching positions because build and fill
     * index them by position.
     */
    private static final int[] IN = {
            Theme.key_chat_inBubble, Theme.key_chat_messageTextIn, Theme.key_chat_inTimeText,
            Theme.key_chat_messageLinkIn, Theme.key_chat_inReplyNameText,
    };
    private static final int[] OUT = {
            Theme.key_chat_outBubble, Theme.key_chat_messageTextOut, Theme.key_chat_outTimeText,
            Theme.key_chat_messageLinkOut, Theme.key_chat_outReplyNameText,
    };
    /**
     * A value of 0 for the first gradient role is treated as "no gradient" by fill and
     * solidOutBubble.
     */
    private static final int[] GRADIENT = {
            Theme.key_chat_outBubbleGradient1, Theme.key_chat_outBubbleGradient2,
            Theme.key_chat_outBubbleGradient3,
    };

    private WidgetSandboxTheme() {}

    public static String build(Theme.ResourcesProvider provider, boolean outbound) {
        boolean dark = provider != null ? provider.isDark() : Theme.isCurrentThemeDark();
        int[] roles = outbound ? OUT : IN;
        try {
            // The fill is made opaque first because it is the background that every hex() call
            // below blends onto.
            int bg = fill(provider, outbound);
            bg = opaque(bg, dark);
            int text = Theme.getColor(roles[1], provider);
            int hint = Theme.getColor(roles[2], provider);
            int link = Theme.getColor(roles[3], provider);
            int button = Theme.getColor(roles[4], provider);
            int native_button = Theme.getColor(Theme.key_featuredStickers_addButton, provider);
            int native_button_text = Theme.getColor(Theme.key_featuredStickers_buttonText, provider);
            int secondary = bg;
            // The secondary background is the bubble tinted with the accent at 10% alpha.
            secondary = Theme.blendOver(secondary, Theme.multAlpha(button, 0.1f));
            JSONObject json = new JSONObject();
            JSONObject params = new JSONObject();
            params.put("bg_color", hex(bg, bg));
            params.put("text_color", hex(text, bg));
            params.put("hint_color", hex(hint, bg));
            params.put("link_color", hex(link, bg));
            params.put("button_color", hex(native_button, bg));
            // Button text is blended onto the button color rather than the bubble, because it is
            // drawn on the button.
            params.put("button_text_color", hex(native_button_text, native_button));
            params.put("secondary_bg_color", hex(secondary, bg));
            params.put("accent_text_color", hex(button, bg));
            params.put("subtitle_text_color", hex(hint, bg));
            params.put("destructive_text_color", hex(Theme.getColor(Theme.key_text_RedRegular, provider), bg));
            params.put("section_bg_color", hex(bg, bg));
            params.put("section_header_text_color", hex(button, bg));
            params.put("section_separator_color", hex(Theme.multAlpha(text, 0.12f), bg));
            params.put("header_bg_color", hex(secondary, bg));
            params.put("bottom_bar_bg_color", hex(secondary, bg));
            JSONObject buttonParams = new JSONObject();
            buttonParams.put("text", hex(button, bg));
            json.put("colorScheme", dark ? "dark" : "light");
            json.put("params", params);
            json.put("button", buttonParams);
            json.put("text", textTokens());
            return json.toString();
        } catch (Exception error) {
            FileLog.e(error);
            return "{\"colorScheme\":\"" + (dark ? "dark" : "light") + "\"}";
        }
    }

    public static String page(Theme.ResourcesProvider provider) {
        boolean dark = provider != null ? provider.isDark() : Theme.isCurrentThemeDark();
        try {
            JSONObject json = new JSONObject();
            json.put("colorScheme", dark ? "dark" : "light");
            JSONObject params = BotWebViewSheet.makeThemeParams(provider, true);
            if (params != null) {
                json.put("params", params);
            }
            JSONObject text = textTokens();
            // Pages replace the bleed-based horizontal padding from textTokens with a fixed 16px.
            text.put("padding", "8px 16px");
            json.put("text", text);
            return json.toString();
        } catch (Exception error) {
            FileLog.e(error);
            return scheme(dark);
        }
    }

    /**
     * Uses the 31-multiplier pattern with int overflow wrapping. It covers the dark flag, role
     * colors, gradient colors for outgoing only, the button and red colors, font size, text size
     * and bleed, so equal inputs always give equal values.
     */
    public static int signature(Theme.ResourcesProvider provider, boolean outbound) {
        boolean dark = provider != null ? provider.isDark() : Theme.isCurrentThemeDark();
        int hash = dark ? 1 : 0;
        int[] roles = outbound ? OUT : IN;
        for (int role : roles) {
            hash = hash * 31 + Theme.getColor(role, provider);
        }
        if (outbound) {
            for (int role : GRADIENT) {
                hash = hash * 31 + gradientColor(role, provider);
            }
        }
        hash = hash * 31 + Theme.getColor(Theme.key_featuredStickers_addButton, provider);
        hash = hash * 31 + Theme.getColor(Theme.key_featuredStickers_buttonText, provider);
        hash = hash * 31 + Theme.getColor(Theme.key_text_RedRegular, provider);
        hash = hash * 31 + SharedConfig.fontSize;
        // floatToIntBits makes fractional text size changes count; before the chat paint exists
        // this contributes 0.
        hash = hash * 31 + (Theme.chat_msgTextPaint != null ? Float.floatToIntBits(Theme.chat_msgTextPaint.getTextSize()) : 0);
        hash = hash * 31 + RichWidgetBlock.bleed();
        return hash;
    }

    private static JSONObject textTokens() throws Exception {
        JSONObject text = new JSONObject();
        text.put("fontSize", SharedConfig.fontSize);
        TextPaint body = Theme.chat_msgTextPaint;
        if (body != null && body.getTextSize() > 0) {
            Paint.FontMetrics metrics = body.getFontMetrics();
            // ascent is negative, so the numerator is the full line height. Example: size 16,
            // ascent -15, descent 4, leading 0 gives 19/16 = 1.1875, which is clamped to [1, 3]
            // and rounded to two places as 1.19.
            float lineHeight = (metrics.descent - metrics.ascent + metrics.leading) / body.getTextSize();
            text.put("lineHeight", Math.round(Math.max(1f, Math.min(3f, lineHeight)) * 100f) / 100.0);
        }
        // Converts the bleed from pixels to density-independent units. Example: bleed 42 at
        // density 3 gives "8px 14px".
        int horizontal = Math.round(RichWidgetBlock.bleed() / AndroidUtilities.density);
        text.put("padding", "8px " + horizontal + "px");
        return text;
    }

    public static String scheme(boolean dark) {
        return "{\"colorScheme\":\"" + (dark ? "dark" : "light") + "\"}";
    }

    /**
     * Averages the RGB of the bubble and each nonzero gradient color, keeping the bubble's alpha.
     * Example: bubble (200,0,0) with gradients (0,100,0), (0,0,50) and 0 gives count 3 and
     * (66,33,16), because integer division truncates.
     */
    private static int fill(Theme.ResourcesProvider provider, boolean outbound) {
        int bg = Theme.getColor(outbound ? OUT[0] : IN[0], provider);
        // Incoming bubbles, and outgoing bubbles without a first gradient color, use the plain
        // bubble color.
        if (!outbound || gradientColor(GRADIENT[0], provider) == 0) {
            return bg;
        }
        int red = Color.red(bg);
        int green = Color.green(bg);
        int blue = Color.blue(bg);
        int count = 1;
        for (int role : GRADIENT) {
            int color = gradientColor(role, provider);
            if (color == 0) {
                continue;
            }
            red += Color.red(color);
            green += Color.green(color);
            blue += Color.blue(color);
            count++;
        }
        return Color.argb(Color.alpha(bg), red / count, green / count, blue / count);
    }

    /**
     * Returns null when there is no outgoing gradient, so callers keep their own fill. Otherwise
     * it returns the same opaque average that build uses, with the selection overlay blended on
     * when selected.
     */
    public static Integer solidOutBubble(Theme.ResourcesProvider provider, boolean selected) {
        if (gradientColor(GRADIENT[0], provider) == 0) {
            return null;
        }
        boolean dark = provider != null ? provider.isDark() : Theme.isCurrentThemeDark();
        int bg = opaque(fill(provider, true), dark);
        if (selected) {
            bg = Theme.blendOver(bg, Theme.getColor(Theme.key_chat_outBubbleGradientSelectedOverlay, provider));
        }
        return bg;
    }

    /**
     * Reads the value through getCurrentColor; callers treat a result of 0 as an unset gradient
     * color.
     */
    private static int gradientColor(int role, Theme.ResourcesProvider provider) {
        return provider != null ? provider.getCurrentColor(role) : Theme.getCurrentColor(role);
    }

    /**
     * Blends the color onto black for dark themes and white for light ones, so a translucent
     * bubble becomes a solid color.
     */
    private static int opaque(int color, boolean dark) {
        return Theme.blendOver(dark ? Color.BLACK : Color.WHITE, color);
    }

    /**
     * Blends the color onto bg, then drops alpha. Locale.US keeps the hex digits ASCII; the result
     * is lowercase "#rrggbb".
     */
    private static String hex(int color, int bg) {
        color = Theme.blendOver(bg, color);
        return String.format(Locale.US, "#%02x%02x%02x", Color.red(color), Color.green(color), Color.blue(color));
    }
}
