/*
 * Maps a Locale to the file name of a bundled localization asset. It first tries the full language
 * tag, then the bare language code, and returns null when neither matches.
 */
package org.telegram.localization;

import java.util.Locale;

public final class LocalizationUtils {
    public static final String DEFAULT_LOCALIZATION = "localization_en.bin";

    private LocalizationUtils() {}

    public static String getLocalizationAsset(Locale locale) {
        if (locale == null) return null;

        // Only pt-BR needs the full tag: a pt-BR locale yields localization_pt_br.bin, while plain
        // pt or pt-PT finds no case in either switch and returns null.
        final String languageTag = locale.toLanguageTag();
        switch (languageTag) {
            case "ar": return "localization_ar.bin";
            case "de": return "localization_de.bin";
            case "en": return "localization_en.bin";
            case "es": return "localization_es.bin";
            case "it": return "localization_it.bin";
            case "ko": return "localization_ko.bin";
            case "nl": return "localization_nl.bin";
            case "ru": return "localization_ru.bin";
            case "uk": return "localization_uk.bin";
            case "pt-BR": return "localization_pt_br.bin";
            default: break;
        }

        // Regional variants fall back here, so de-AT misses the first switch and resolves through
        // language de to localization_de.bin.
        final String language = locale.getLanguage();
        switch (language) {
            case "ar": return "localization_ar.bin";
            case "de": return "localization_de.bin";
            case "en": return "localization_en.bin";
            case "es": return "localization_es.bin";
            case "it": return "localization_it.bin";
            case "ko": return "localization_ko.bin";
            case "nl": return "localization_nl.bin";
            case "ru": return "localization_ru.bin";
            case "uk": return "localization_uk.bin";
            default: return null;
        }
    }
}
