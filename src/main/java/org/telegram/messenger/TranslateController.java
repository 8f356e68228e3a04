/*
 * Builds Language entries, each a code plus a display name, for translation choices: the app and
 * system languages as suggestions, and a fixed list of codes as the full set.
 */
package org.telegram.messenger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Translation targets: the app's language and the languages a message can be translated to.
 */
public class TranslateController {

    /**
     * getLanguages returns these in this order, one new entry per code on each call.
     */
    private static final String[] CODES = {"en", "de", "es", "fr", "it", "pt", "ru", "uk", "tr", "ar", "fa", "id", "ja", "ko", "zh", "hi", "nl", "pl", "uz", "kk"};

    public static class Language {
        public String code;
        public String displayName;
    }

    /** The app's current language code. */
    public static String currentLanguage() {
        Locale locale = LocaleController.getInstance().getCurrentLocale();
        // A null locale from LocaleController falls back to the JVM default.
        return locale != null ? locale.getLanguage() : Locale.getDefault().getLanguage();
    }

    /** The app and system languages, except {@code except}. */
    public static List<Language> getSuggestedLanguages(String except) {
        ArrayList<Language> out = new ArrayList<>();
        ArrayList<String> seen = new ArrayList<>();
        // This gives at most two entries, with the app language first: with app en, system en and
        // except de the result is just en. A null except excludes nothing.
        for (String code : new String[]{currentLanguage(), Locale.getDefault().getLanguage()}) {
            if (code == null || code.equals(except) || seen.contains(code)) continue;
            seen.add(code);
            out.add(language(code));
        }
        return out;
    }

    public static List<Language> getLanguages() {
        ArrayList<Language> out = new ArrayList<>();
        for (String code : CODES) out.add(language(code));
        return out;
    }

    private static Language language(String code) {
        Language l = new Language();
        l.code = code;
        l.displayName = org.telegram.ui.Components.TranslateAlert2.languageNameCapital(code);
        return l;
    }
}
