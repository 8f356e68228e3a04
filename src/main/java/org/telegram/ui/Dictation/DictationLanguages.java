/*
 * Builds ordered lists of language tags for dictation in a chat. The sources are the transcription
 * languages the server reports for that chat, then the keyboard languages, then system, app and
 * phone-country locales. Every source passes through add(), which keys a LinkedHashMap by bare
 * language code, so the first locale seen for a language wins and insertion order sets priority.
 * request() has to run and get a reply before collect() or collectForFile() can return server
 * languages. sameLanguage() and match() then pick an entry from such a list by comparing language
 * codes.
 */
package org.telegram.ui.Dictation;

import android.content.Context;
import android.content.res.Resources;
import android.icu.util.ULocale;
import android.os.Build;
import android.os.LocaleList;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.telegram.PhoneFormat.CallingCodeInfo;
import org.telegram.PhoneFormat.PhoneFormat;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.Vector;

public final class DictationLanguages {

    /**
     * Per-dialog cache of deduplicated server tags, filled only by a successful request() reply.
     * collect() treats an empty list as unknown, but collectForFile() returns it as is.
     */
    private static final HashMap<Long, ArrayList<String>> serverLanguages = new HashMap<>();
    // "account_dialog" keys already requested (or in flight)
    private static final HashSet<String> requested = new HashSet<>();

    private DictationLanguages() {}

    /** Asks the server which languages transcription supports for this chat. */
    public static void request(int currentAccount, long dialogId) {
        // Set.add returns false when the "account_dialog" key is already present, so repeat calls
        // do nothing while a request is in flight or after it succeeded; dialog 0 is never
        // requested.
        if (dialogId == 0 || !requested.add(currentAccount + "_" + dialogId)) {
            return;
        }
        TLRPC.TL_messages_getTranscriptionLangs req = new TLRPC.TL_messages_getTranscriptionLangs();
        req.peer = MessagesController.getInstance(currentAccount).getInputPeer(dialogId);
        // The reply is handled on the UI thread, so the cache and the requested set are updated
        // there.
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (res, err) -> AndroidUtilities.runOnUIThread(() -> {
            if (res instanceof Vector.Strings) {
                // dedupe by language — first variant wins
                LinkedHashMap<String, String> byLanguage = new LinkedHashMap<>();
                for (String s : ((Vector.Strings) res).values) {
                    // For example, "pt_BR" becomes "pt-BR" and is kept under key "pt"; a later
                    // "pt-PT" in the same reply is dropped.
                    add(byLanguage, Locale.forLanguageTag(s.replace('_', '-')));
                }
                serverLanguages.put(dialogId, new ArrayList<>(byLanguage.values()));
                FileLog.d("Dictation: server languages for " + dialogId + ": " + ((Vector.Strings) res).values + " → " + byLanguage.values());
            } else {
                // Removing the key lets the next request() call for this chat try again; after a
                // success the key stays and no further request is sent.
                requested.remove(currentAccount + "_" + dialogId); // retriable
                FileLog.d("Dictation: server languages for " + dialogId + " failed: " + (err != null ? err.text : null));
            }
        }));
    }

    /** Server languages for the chat, or an empty list when unknown. */
    public static ArrayList<String> collectForFile(long dialogId) {
        ArrayList<String> server = serverLanguages.get(dialogId);
        // Returns a copy, so callers can change the list without touching the cache.
        return server != null ? new ArrayList<>(server) : new ArrayList<>();
    }

    /**
     * Server languages for the chat when known; otherwise keyboard languages,
     * falling back to system, app and phone-country locales when there are none.
     */
    public static ArrayList<String> collect(Context context, int currentAccount, long dialogId) {
        ArrayList<String> server = serverLanguages.get(dialogId);
        // An empty server list falls through to the device sources, the same as a missing one.
        if (server != null && !server.isEmpty()) {
            return new ArrayList<>(server);
        }
        LinkedHashMap<String, String> byLanguage = new LinkedHashMap<>();
        addKeyboard(byLanguage, context);
        // Fallbacks are added only when the keyboard gave nothing, so keyboard languages are never
        // mixed with system or phone-country guesses.
        if (byLanguage.isEmpty()) { // no keyboard languages — use fallbacks
            addFallbacks(byLanguage, currentAccount);
        }
        return new ArrayList<>(byLanguage.values());
    }

    /**
     * Keyboard languages, without the server list; fallbacks are used only when
     * no keyboard language is found.
     */
    public static ArrayList<String> keyboard(Context context) {
        LinkedHashMap<String, String> byLanguage = new LinkedHashMap<>();
        addKeyboard(byLanguage, context);
        if (byLanguage.isEmpty()) {
            // No account is passed in, so the phone-country fallback uses the selected account.
            addFallbacks(byLanguage, UserConfig.selectedAccount);
        }
        return new ArrayList<>(byLanguage.values());
    }

    /** System, app and phone-country locales, in that order. */
    private static void addFallbacks(LinkedHashMap<String, String> out, int currentAccount) {
        addSystemLocales(out);
        addAppLocale(out);
        addPhoneCountry(out, currentAccount);
    }

    private static void addSystemLocales(LinkedHashMap<String, String> out) {
        try {
            // LocaleList needs API 24. Locale.getDefault() is added on every version, but add()
            // ignores it when its language is already present.
            if (Build.VERSION.SDK_INT >= 24) {
                LocaleList list = Resources.getSystem().getConfiguration().getLocales();
                for (int i = 0; i < list.size(); ++i) {
                    add(out, list.get(i));
                }
            }
            add(out, Locale.getDefault());
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    private static void addAppLocale(LinkedHashMap<String, String> out) {
        try {
            LocaleController.LocaleInfo info = LocaleController.getInstance().getCurrentLocaleInfo();
            // A shortName such as "pt_BR" is turned into a hyphenated tag. The current locale is
            // added after it and only counts if its language is new.
            if (info != null && !TextUtils.isEmpty(info.shortName)) {
                add(out, Locale.forLanguageTag(info.shortName.replace('_', '-')));
            }
            add(out, LocaleController.getInstance().getCurrentLocale());
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    private static void addPhoneCountry(LinkedHashMap<String, String> out, int currentAccount) {
        try {
            if (!UserConfig.isValidAccount(currentAccount)) {
                return;
            }
            TLRPC.User user = UserConfig.getInstance(currentAccount).getCurrentUser();
            if (user == null || TextUtils.isEmpty(user.phone)) {
                return;
            }
            CallingCodeInfo info = PhoneFormat.getInstance().findCallingCodeInfo(user.phone);
            if (info == null || info.countries == null) {
                return;
            }
            for (String country : info.countries) {
                if (TextUtils.isEmpty(country)) {
                    continue;
                }
                if (Build.VERSION.SDK_INT >= 24) {
                    // Likely-subtag expansion of a region-only tag yields the region's main
                    // language, for example "und-DE" becomes "de", which is then paired with the
                    // phone's country.
                    ULocale full = ULocale.addLikelySubtags(new ULocale("und-" + country));
                    if (!TextUtils.isEmpty(full.getLanguage()) && !"und".equals(full.getLanguage())) {
                        add(out, new Locale(full.getLanguage(), country));
                    }
                } else {
                    // Without ICU: first available locale with this region
                    for (Locale loc : Locale.getAvailableLocales()) {
                        if (country.equalsIgnoreCase(loc.getCountry())) {
                            add(out, loc);
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    private static void addKeyboard(LinkedHashMap<String, String> out, Context context) {
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm == null) {
                return;
            }
            // current subtype first, then the default input method's enabled subtypes
            add(out, subtypeLocale(imm.getCurrentInputMethodSubtype()));
            // Only subtypes of the default input method are read. The current subtype was added
            // just before, so it ranks first.
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
            for (InputMethodInfo imi : imm.getEnabledInputMethodList()) {
                if (!TextUtils.equals(imi.getId(), id)) {
                    continue;
                }
                // Passing true also returns the subtypes the input method enables implicitly.
                for (InputMethodSubtype subtype : imm.getEnabledInputMethodSubtypeList(imi, true)) {
                    add(out, subtypeLocale(subtype));
                }
            }
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    private static Locale subtypeLocale(InputMethodSubtype subtype) {
        // Subtypes in any mode other than "keyboard", such as voice, give null, which add()
        // ignores.
        if (subtype == null || !"keyboard".equals(subtype.getMode())) {
            return null;
        }
        // getLanguageTag exists from API 24. The legacy locale string uses underscores, for
        // example "en_US", which are turned into hyphens before parsing.
        String tag = Build.VERSION.SDK_INT >= 24 ? subtype.getLanguageTag() : null;
        if (TextUtils.isEmpty(tag)) {
            String legacy = subtype.getLocale();
            tag = legacy == null ? null : legacy.replace('_', '-');
        }
        return !TextUtils.isEmpty(tag) ? Locale.forLanguageTag(tag) : null;
    }

    private static void add(LinkedHashMap<String, String> out, Locale locale) {
        if (locale == null) {
            return;
        }
        String language = locale.getLanguage();
        // Languages are compared by code alone, so "en-GB" after "en-US" is dropped.
        if (TextUtils.isEmpty(language) || "und".equals(language) || out.containsKey(language)) {
            return; // undetermined tags are skipped; first locale per language wins
        }
        String country = locale.getCountry();
        // On API 24+ a bare language gets its likely region, for example "fr" becomes "fr-FR". On
        // older versions the stored tag stays "fr".
        if (TextUtils.isEmpty(country) && Build.VERSION.SDK_INT >= 24) {
            country = ULocale.addLikelySubtags(new ULocale(language)).getCountry();
        }
        out.put(language, new Locale(language, country == null ? "" : country).toLanguageTag());
    }

    /** Matches by language code only: "en" == "en-US". */
    public static boolean sameLanguage(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        // Underscores are turned into hyphens first, so "en_US" and "en" both give "en" and match.
        return Locale.forLanguageTag(a.replace('_', '-')).getLanguage().equals(
                Locale.forLanguageTag(b.replace('_', '-')).getLanguage());
    }

    /** Exact match from the list first, else the first entry with the same language; null if none. */
    public static String match(Collection<String> list, String tag) {
        if (list == null || tag == null) {
            return null;
        }
        // The case-insensitive exact pass runs first, so the tag "en-GB" picks "en-GB" even when
        // "en-US" comes earlier in the list.
        for (String s : list) {
            if (s.equalsIgnoreCase(tag)) {
                return s;
            }
        }
        // If no exact match exists, the first entry sharing the language code is returned, so list
        // order decides between regional variants.
        for (String s : list) {
            if (sameLanguage(s, tag)) {
                return s;
            }
        }
        return null;
    }
}
