package org.telegram.ui.Components;

import org.telegram.messenger.MessagesController;

import java.util.Locale;

/**
 * Translation helpers: the chosen target language and language names.
 */
public class TranslateAlert2 {

    /** The language the user last translated to, or null. */
    public static String getToLanguage() {
        return MessagesController.getGlobalMainSettings().getString("translate_to_language", null);
    }

    /** The language's name in the app's language, capitalised. */
    public static String languageNameCapital(String code) {
        return capitalFirst(languageName(code));
    }

    /** The language's name in the app's language, or the code when it has none. */
    public static String languageName(String code) {
        if (code == null) return null;
        Locale locale = Locale.forLanguageTag(code.replace('_', '-'));
        String name = locale.getDisplayName(org.telegram.messenger.LocaleController.getInstance().getCurrentLocale());
        return name == null || name.isEmpty() ? code : name;
    }

    public static String capitalFirst(String text) {
        if (text == null || text.isEmpty()) return text;
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }
}
