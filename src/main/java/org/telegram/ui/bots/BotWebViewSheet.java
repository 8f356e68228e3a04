/*
 * Builds the JSON theme object for bot web content by reading the current app theme colours and
 * writing each as a '#rrggbb' string under a web app parameter name.
 */
package org.telegram.ui.bots;

import org.json.JSONObject;
import org.telegram.messenger.FileLog;
import org.telegram.ui.ActionBar.Theme;

/** The theme a bot's web content is given: the app's colours under the web app parameter names. */
public class BotWebViewSheet {

    /**
     * With page set, the gray window background becomes the main one and white the secondary;
     * otherwise the two swap. Returns null if building the object throws, so callers must cope
     * with a missing theme.
     */
    public static JSONObject makeThemeParams(Theme.ResourcesProvider resourcesProvider, boolean page) {
        try {
            JSONObject params = new JSONObject();
            int background = Theme.getColor(page ? Theme.key_windowBackgroundGray : Theme.key_windowBackgroundWhite, resourcesProvider);
            params.put("bg_color", color(background));
            params.put("secondary_bg_color", color(Theme.getColor(page ? Theme.key_windowBackgroundWhite : Theme.key_windowBackgroundGray, resourcesProvider)));
            // The section background is white in both modes.
            params.put("section_bg_color", color(Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider)));
            params.put("text_color", color(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider)));
            params.put("hint_color", color(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider)));
            params.put("subtitle_text_color", color(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider)));
            params.put("link_color", color(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText, resourcesProvider)));
            params.put("accent_text_color", color(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText, resourcesProvider)));
            params.put("button_color", color(Theme.getColor(Theme.key_featuredStickers_addButton, resourcesProvider)));
            params.put("button_text_color", color(Theme.getColor(Theme.key_featuredStickers_buttonText, resourcesProvider)));
            params.put("destructive_text_color", color(Theme.getColor(Theme.key_text_RedRegular, resourcesProvider)));
            // The header reuses the main background, so it follows the page switch too.
            params.put("header_bg_color", color(background));
            return params;
        } catch (Exception e) {
            FileLog.e(e);
            return null;
        }
    }

    private static String color(int color) {
        // Drops the alpha byte and pads to six lowercase hex digits: 0x80001234 gives '#001234'.
        return String.format("#%06x", color & 0xffffff);
    }
}
