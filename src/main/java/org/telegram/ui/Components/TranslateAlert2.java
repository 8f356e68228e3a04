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
        if (code == null) return null;
        Locale locale = Locale.forLanguageTag(code.replace('_', '-'));
        String name = locale.getDisplayName(org.telegram.messenger.LocaleController.getInstance().getCurrentLocale());
        if (name == null || name.isEmpty()) return code;
        return name.substring(0, 1).toUpperCase() + name.substring(1);
    }
}
