/*
 * Formats the app's strings, plurals, numbers and dates, reading Android resources through the
 * application context. One instance, created lazily by getInstance, fixes the locale and the
 * static isRTL flag at construction; formatString and formatShortDate use that locale. String
 * lookups that throw are logged and return "LOC_ERR: " followed by the resource id, and plural
 * lookups by name fall back to the count and the key.
 */
package org.telegram.messenger;

import android.content.res.Resources;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The app's strings and number/date formatting in the current locale. Strings come from the
 * string and plurals resources.
 */
public class LocaleController {

    /**
     * Assigned only when the instance is constructed, so it reads false until getInstance has run
     * once.
     */
    public static boolean isRTL = false;

    /**
     * volatile makes the double-checked creation in getInstance publish a fully built instance.
     */
    private static volatile LocaleController Instance;

    public static class LocaleInfo {
        public String shortName;
    }

    private Locale currentLocale;
    private final LocaleInfo currentLocaleInfo = new LocaleInfo();

    public static LocaleController getInstance() {
        LocaleController localInstance = Instance;
        if (localInstance == null) {
            synchronized (LocaleController.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new LocaleController();
                }
            }
        }
        return localInstance;
    }

    public LocaleController() {
        // The first configured locale when the context exists, else the JVM default.
        currentLocale = ApplicationLoader.applicationContext != null
                ? ApplicationLoader.applicationContext.getResources().getConfiguration().getLocales().get(0)
                : Locale.getDefault();
        // The lower-cased language code, such as "en".
        currentLocaleInfo.shortName = currentLocale.getLanguage().toLowerCase(Locale.US);
        isRTL = TextUtils.getLayoutDirectionFromLocale(currentLocale) == android.view.View.LAYOUT_DIRECTION_RTL;
    }

    public Locale getCurrentLocale() {
        return currentLocale;
    }

    public LocaleInfo getCurrentLocaleInfo() {
        return currentLocaleInfo;
    }

    private static Resources resources() {
        return ApplicationLoader.applicationContext.getResources();
    }

    public static String getString(int res) {
        try {
            return resources().getString(res);
        } catch (Exception e) {
            FileLog.e(e);
            return "LOC_ERR: " + res;
        }
    }

    /**
     * The key is not used; the lookup goes by resource id only.
     */
    public static String getString(String key, int res) {
        return getString(res);
    }

    /**
     * The string resource named by key, or null when the app has no such string.
     */
    public static String getServerString(String key) {
        // getIdentifier returns 0 when no string has that name, which gives null.
        int res = resources().getIdentifier(key, "string", ApplicationLoader.applicationContext.getPackageName());
        return res != 0 ? resources().getString(res) : null;
    }

    /**
     * A string of the fork's own. Its text comes from the localization asset that
     * LocalizationUtils.getLocalizationAsset names for the locale; the app holds neither those
     * assets nor their format, so the string's resource name shows, followed by its arguments.
     */
    public static String getPawgramString(int res, Object... args) {
        try {
            // For a resource entry named Hello with arguments ("a", 2), the result is "Hello a 2".
            StringBuilder text = new StringBuilder(resources().getResourceEntryName(res));
            for (Object arg : args) {
                text.append(' ').append(arg);
            }
            return text.toString();
        } catch (Exception e) {
            FileLog.e(e);
            return "LOC_ERR: " + res;
        }
    }

    public static String formatString(int res, Object... args) {
        try {
            // Digits and separators follow the current locale; a mismatched format or argument
            // throws and yields the LOC_ERR text.
            return String.format(getInstance().currentLocale, getString(res), args);
        } catch (Exception e) {
            FileLog.e(e);
            return "LOC_ERR: " + res;
        }
    }

    public static String formatString(String key, int res, Object... args) {
        return formatString(res, args);
    }

    /**
     * Formats the string resource with each %s / %n$s replaced by its argument as a CharSequence,
     * keeping the spans the arguments carry.
     */
    public static SpannableStringBuilder formatSpannable(int res, Object... args) {
        // "%1$s, %s" with ("A", "B") gives "A, A": explicit indexes do not advance next, so the
        // bare %s still takes the first argument.
        String format = getString(res);
        SpannableStringBuilder builder = new SpannableStringBuilder(format);
        int next = 0;
        int searchFrom = 0;
        while (true) {
            int start = TextUtils.indexOf(builder, '%', searchFrom);
            // A '%' that is the last character has no conversion and ends the scan.
            if (start < 0 || start + 1 >= builder.length()) {
                break;
            }
            int end = start + 1;
            int index = -1;
            while (end < builder.length() && Character.isDigit(builder.charAt(end))) {
                end++;
            }
            if (end > start + 1 && end < builder.length() && builder.charAt(end) == '$') {
                index = Integer.parseInt(builder.subSequence(start + 1, end).toString()) - 1;
                end++;
            } else {
                // Without a following '$' the digits are not a position, so "%5d" is left
                // untouched.
                end = start + 1;
            }
            // Only s and d are replaced; %% or %.1f stay as written.
            if (end >= builder.length() || builder.charAt(end) != 's' && builder.charAt(end) != 'd') {
                searchFrom = start + 1;
                continue;
            }
            if (index < 0) {
                index = next++;
            }
            // A missing argument becomes the text "null"; numbers are inserted with
            // String.valueOf, without locale formatting.
            Object arg = index < args.length ? args[index] : null;
            CharSequence value = arg instanceof CharSequence ? (CharSequence) arg : String.valueOf(arg);
            builder.replace(start, end + 1, value);
            // Resuming after the inserted text keeps a '%' inside an argument from being read as a
            // placeholder.
            searchFrom = start + value.length();
        }
        return builder;
    }

    public static String formatPluralString(String key, int plural, Object... args) {
        // Looks the plurals resource up by name; with none, 5 and "Days" give "5 Days".
        int res = resources().getIdentifier(key, "plurals", ApplicationLoader.applicationContext.getPackageName());
        if (res == 0) {
            FileLog.e("no plurals resource " + key);
            return plural + " " + key;
        }
        // The count is placed first, so %1$d receives it and the caller's arguments become %2$
        // onward.
        Object[] formatArgs = new Object[args.length + 1];
        formatArgs[0] = plural;
        System.arraycopy(args, 0, formatArgs, 1, args.length);
        return resources().getQuantityString(res, plural, formatArgs);
    }

    public static String formatPluralStringComma(String key, int plural) {
        int res = resources().getIdentifier(key, "plurals", ApplicationLoader.applicationContext.getPackageName());
        if (res == 0) {
            FileLog.e("no plurals resource " + key);
            return formatNumber(plural, ',') + " " + key;
        }
        String format = resources().getQuantityString(res, plural);
        // Only %1$d and %d are replaced; 12345 becomes "12,345".
        return format.replace("%1$d", formatNumber(plural, ',')).replace("%d", formatNumber(plural, ','));
    }

    /**
     * The number with its thousands separated by the given character.
     */
    public static String formatNumber(long number, char symbol) {
        // 1234567 has length 7, so separators go in at 4 and then 1: "1,234,567"; the sign is
        // added afterwards so it is not grouped.
        StringBuilder builder = new StringBuilder(Long.toString(Math.abs(number)));
        for (int i = builder.length() - 3; i > 0; i -= 3) {
            builder.insert(i, symbol);
        }
        if (number < 0) {
            builder.insert(0, '-');
        }
        return builder.toString();
    }

    /**
     * A short form such as 999, 1.2K, 15M; rounded receives the value the short form stands for.
     */
    public static String formatShortNumber(int number, int[] rounded) {
        String suffix = "";
        int unit = 1;
        if (number >= 1000000) {
            suffix = "M";
            unit = 1000000;
        } else if (number >= 1000) {
            suffix = "K";
            unit = 1000;
        }
        int whole = number / unit;
        // 1234 gives whole 1 and tenth 2, "1.2K", rounded 1200; 150000 gives whole 150, no tenth,
        // "150K"; below 1000 the number is returned as is.
        int tenth = unit == 1 || whole >= 100 ? 0 : (number % unit) / (unit / 10);
        if (rounded != null) {
            rounded[0] = whole * unit + tenth * (unit / 10);
        }
        if (tenth != 0 && whole < 100) {
            return String.format(Locale.US, "%d.%d%s", whole, tenth, suffix);
        }
        return String.format(Locale.US, "%d%s", whole, suffix);
    }

    /**
     * A date in seconds: the time if it is today, the day and month this year, else the full date.
     */
    public static String formatShortDate(long date) {
        Locale locale = getInstance().currentLocale;
        // The date arrives in seconds; Calendar and DateUtils work in milliseconds.
        long millis = date * 1000;
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(millis);
        String pattern;
        // Today shows the time, the same calendar year the day and locale month name, other years
        // the numeric date.
        if (DateUtils.isToday(millis)) {
            pattern = "HH:mm";
        } else if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)) {
            pattern = "d MMM";
        } else {
            pattern = "dd.MM.yy";
        }
        return new SimpleDateFormat(pattern, locale).format(new Date(millis));
    }

    /**
     * A duration in seconds in its largest whole unit.
     */
    public static String formatTTLString(int ttl) {
        // Each unit truncates: 90 gives 1 minute, 7200 gives 2 hours, and 1209600 gives 2 weeks.
        if (ttl < 60) {
            return formatPluralString("Seconds", ttl);
        } else if (ttl < 60 * 60) {
            return formatPluralString("Minutes", ttl / 60);
        } else if (ttl < 60 * 60 * 24) {
            return formatPluralString("Hours", ttl / 60 / 60);
        } else if (ttl < 60 * 60 * 24 * 7) {
            return formatPluralString("Days", ttl / 60 / 60 / 24);
        }
        return formatPluralString("Weeks", ttl / 60 / 60 / 24 / 7);
    }
}
