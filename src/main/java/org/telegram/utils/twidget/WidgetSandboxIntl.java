/*
 * Formats numbers, dates, plural categories, relative times, lists, string comparisons and case
 * changes with Android ICU, driven by one JSON request per call. The request's kind picks a
 * branch, its locale field picks the locale, opts carries the per-kind options, and value is the
 * input for most kinds. The result is always a String, and every failure comes back as an empty
 * string instead of an exception: too old an API level, an unknown kind, or malformed input. The
 * date branch builds its formatter in a helper that picks either a preset style or a field
 * skeleton.
 */
package org.telegram.utils.twidget;

import android.icu.text.Collator;
import android.icu.text.DateFormat;
import android.icu.text.ListFormatter;
import android.icu.text.NumberFormat;
import android.icu.text.PluralRules;
import android.icu.text.RelativeDateTimeFormatter;
import android.icu.util.Currency;
import android.icu.util.TimeZone;
import android.os.Build;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class WidgetSandboxIntl {
    private WidgetSandboxIntl() {
    }

    /**
     * Takes the request as JSON text. It returns an empty string below API 24, because the ICU
     * classes used here need that level, and also for any unrecognised kind.
     */
    static String format(String json) {
        if (Build.VERSION.SDK_INT < 24) return "";
        try {
            JSONObject request = new JSONObject(json);
            JSONObject options = request.optJSONObject("opts");
            if (options == null) options = new JSONObject();
            Object localeValue = request.opt("locale");
            // The locale may be a plain tag or an array of tags, and only the first array entry is
            // used. Any other type, or an empty tag, falls back to the device default locale.
            String tag = localeValue instanceof String ? (String) localeValue :
                    localeValue instanceof JSONArray ? ((JSONArray) localeValue).optString(0, "") : "";
            Locale locale = tag.isEmpty() ? Locale.getDefault() : Locale.forLanguageTag(tag);
            // A missing or non-numeric value becomes 0. The list and case kinds read value
            // themselves with their own getters.
            double value = request.optDouble("value", 0);
            switch (request.optString("kind")) {
                case "number": {
                    NumberFormat formatter;
                    switch (options.optString("style")) {
                        // The percent formatter multiplies by 100, so a value of 0.25 is printed
                        // as 25 percent.
                        case "percent": formatter = NumberFormat.getPercentInstance(locale); break;
                        case "currency": {
                            formatter = NumberFormat.getCurrencyInstance(locale);
                            String currency = options.optString("currency");
                            if (!currency.isEmpty()) {
                                // An unknown currency code is swallowed, so the locale's own
                                // currency stays in effect.
                                try { formatter.setCurrency(Currency.getInstance(currency)); } catch (Exception ignored) {}
                            }
                            break;
                        }
                        default: formatter = NumberFormat.getNumberInstance(locale);
                    }
                    // Fraction and grouping options are applied after the style is chosen, so they
                    // override that style's defaults. Each one is read only when its key is
                    // present.
                    if (options.has("minimumFractionDigits")) formatter.setMinimumFractionDigits(options.optInt("minimumFractionDigits"));
                    if (options.has("maximumFractionDigits")) formatter.setMaximumFractionDigits(options.optInt("maximumFractionDigits"));
                    if (options.has("useGrouping")) formatter.setGroupingUsed(options.optBoolean("useGrouping"));
                    return formatter.format(value);
                }
                case "date":
                case "dateMethod":
                    // The value is taken as epoch milliseconds, and the cast to long drops any
                    // fractional part.
                    return dateFormat(options, request.optString("method"), locale).format(new Date((long) value));
                case "plural":
                    // Returns a plural category keyword, not formatted text; for example, 1 in
                    // English selects one.
                    return PluralRules.forLocale(locale).select(value);
                case "relative": {
                    String unit = request.optString("unit", "second");
                    // Plural unit names are reduced to singular by dropping one trailing s, so
                    // days becomes day. Any unit the switch does not know falls through to
                    // seconds.
                    if (unit.endsWith("s")) unit = unit.substring(0, unit.length() - 1);
                    RelativeDateTimeFormatter.RelativeUnit relativeUnit;
                    switch (unit) {
                        case "year": relativeUnit = RelativeDateTimeFormatter.RelativeUnit.YEARS; break;
                        case "month": relativeUnit = RelativeDateTimeFormatter.RelativeUnit.MONTHS; break;
                        case "week": relativeUnit = RelativeDateTimeFormatter.RelativeUnit.WEEKS; break;
                        case "day": relativeUnit = RelativeDateTimeFormatter.RelativeUnit.DAYS; break;
                        case "hour": relativeUnit = RelativeDateTimeFormatter.RelativeUnit.HOURS; break;
                        case "minute": relativeUnit = RelativeDateTimeFormatter.RelativeUnit.MINUTES; break;
                        default: relativeUnit = RelativeDateTimeFormatter.RelativeUnit.SECONDS;
                    }
                    RelativeDateTimeFormatter formatter = RelativeDateTimeFormatter.getInstance(locale);
                    // With numeric set to auto, a named phrase is tried first, and a null from the
                    // helper falls through to the numeric form.
                    if (options.optString("numeric").equals("auto")) {
                        String named = namedRelative(formatter, value, unit);
                        if (named != null) return named;
                    }
                    // The sign picks the direction and the magnitude is formatted. For example, -3
                    // days becomes LAST with 3, while 0 counts as NEXT.
                    return formatter.format(Math.abs(value), value < 0
                            ? RelativeDateTimeFormatter.Direction.LAST : RelativeDateTimeFormatter.Direction.NEXT, relativeUnit);
                }
                case "list":
                    // ListFormatter needs API 26. Items are stringified with String.valueOf, and a
                    // missing array formats an empty list.
                    if (Build.VERSION.SDK_INT < 26) return "";
                    JSONArray array = request.optJSONArray("value");
                    ArrayList<String> items = new ArrayList<>();
                    if (array != null) for (int index = 0; index < array.length(); index++) items.add(String.valueOf(array.opt(index)));
                    return ListFormatter.getInstance(locale).format(items);
                case "compare":
                    // Collator results are reduced to -1, 0 or 1 before being returned as text.
                    return Integer.toString(Integer.signum(
                            Collator.getInstance(locale).compare(request.optString("a"), request.optString("b"))));
                // Case mapping follows the locale's rules, so the same input can differ between
                // locales such as Turkish and English.
                case "upper": return request.optString("value").toUpperCase(locale);
                case "lower": return request.optString("value").toLowerCase(locale);
            }
        } catch (Exception ignored) {
            // Malformed widget input never reaches the runtime as a crash.
        }
        return "";
    }

    /**
     * Returns a named phrase only for zero seconds, which gives NOW, or for -1, 0 or 1 of a day,
     * week, month or year. Everything else returns null so the caller formats a number. For
     * example, -1 day gives the equivalent of yesterday.
     */
    private static String namedRelative(RelativeDateTimeFormatter formatter, double value, String unit) {
        if (value == 0 && unit.equals("second")) return formatter.format(RelativeDateTimeFormatter.Direction.PLAIN,
                RelativeDateTimeFormatter.AbsoluteUnit.NOW);
        RelativeDateTimeFormatter.AbsoluteUnit absoluteUnit;
        switch (unit) {
            case "day": absoluteUnit = RelativeDateTimeFormatter.AbsoluteUnit.DAY; break;
            case "week": absoluteUnit = RelativeDateTimeFormatter.AbsoluteUnit.WEEK; break;
            case "month": absoluteUnit = RelativeDateTimeFormatter.AbsoluteUnit.MONTH; break;
            case "year": absoluteUnit = RelativeDateTimeFormatter.AbsoluteUnit.YEAR; break;
            default: return null;
        }
        RelativeDateTimeFormatter.Direction direction;
        if (value == -1) direction = RelativeDateTimeFormatter.Direction.LAST;
        else if (value == 0) direction = RelativeDateTimeFormatter.Direction.THIS;
        else if (value == 1) direction = RelativeDateTimeFormatter.Direction.NEXT;
        else return null;
        return formatter.format(direction, absoluteUnit);
    }

    // dateStyle/timeStyle pick a preset format, otherwise a skeleton is built from the
    // per-field options; timeZone applies to either.
    private static DateFormat dateFormat(JSONObject options, String method, Locale locale) {
        DateFormat formatter = null;
        int dateStyle = style(options.optString("dateStyle"));
        int timeStyle = style(options.optString("timeStyle"));
        // When both styles are valid a combined date-time preset is used; otherwise whichever
        // single style is valid is used.
        if (dateStyle >= 0 && timeStyle >= 0) formatter = DateFormat.getDateTimeInstance(dateStyle, timeStyle, locale);
        else if (dateStyle >= 0) formatter = DateFormat.getDateInstance(dateStyle, locale);
        else if (timeStyle >= 0) formatter = DateFormat.getTimeInstance(timeStyle, locale);
        if (formatter == null) {
            // The skeleton lists the requested fields, and ICU picks the locale's best pattern and
            // field order from it. For example, numeric year, short month and numeric day build
            // yMMMd.
            StringBuilder skeleton = new StringBuilder();
            String era = options.optString("era");
            if (!era.isEmpty()) skeleton.append(era.equals("long") ? "GGGG" : era.equals("narrow") ? "GGGGG" : "G");
            String year = options.optString("year");
            if (!year.isEmpty()) skeleton.append(year.equals("2-digit") ? "yy" : "y");
            String month = options.optString("month");
            if (!month.isEmpty()) skeleton.append(month.equals("long") ? "MMMM" : month.equals("short") ? "MMM" :
                    month.equals("narrow") ? "MMMMM" : month.equals("2-digit") ? "MM" : "M");
            String weekday = options.optString("weekday");
            if (!weekday.isEmpty()) skeleton.append(weekday.equals("long") ? "EEEE" : weekday.equals("narrow") ? "EEEEE" : "EEE");
            String day = options.optString("day");
            if (!day.isEmpty()) skeleton.append(day.equals("2-digit") ? "dd" : "d");
            String hour = options.optString("hour");
            if (!hour.isEmpty()) skeleton.append(hourField(options, hour.equals("2-digit")));
            // Minute and second are checked only for presence, so any value of them adds a
            // two-digit field.
            if (options.has("minute")) skeleton.append("mm");
            if (options.has("second")) skeleton.append("ss");
            if (skeleton.length() == 0) {
                // Default fields: a numeric date for every method but toLocaleTimeString,
                // time fields for toLocaleTimeString and toLocaleString.
                boolean date = !method.equals("toLocaleTimeString");
                boolean time = method.equals("toLocaleTimeString") || method.equals("toLocaleString");
                if (date) skeleton.append("yMd");
                if (time) skeleton.append(hourField(options, false)).append("mmss");
            }
            String zone = options.optString("timeZoneName");
            // The time zone name is appended even to the default skeleton.
            if (!zone.isEmpty()) skeleton.append(zone.equals("long") ? "zzzz" : "z");
            formatter = DateFormat.getInstanceForSkeleton(skeleton.toString(), locale);
        }
        String timeZone = options.optString("timeZone");
        // Applies to both preset and skeleton formatters. Without the option, the formatter keeps
        // its own default zone.
        if (!timeZone.isEmpty()) formatter.setTimeZone(TimeZone.getTimeZone(timeZone));
        return formatter;
    }

    /**
     * hour12 takes priority over hourCycle. With neither option, the j field lets the locale
     * choose between 12- and 24-hour clocks. A two-digit request doubles the letter, so h becomes
     * hh.
     */
    private static String hourField(JSONObject options, boolean twoDigit) {
        String field = "j";
        if (options.has("hour12")) field = options.optBoolean("hour12") ? "h" : "H";
        else {
            String cycle = options.optString("hourCycle");
            if (cycle.equals("h11") || cycle.equals("h12")) field = "h";
            else if (cycle.equals("h23") || cycle.equals("h24")) field = "H";
        }
        return twoDigit ? field + field : field;
    }

    /**
     * Returns -1 for anything that is not a style name, which callers test as "no preset".
     */
    private static int style(String value) {
        switch (value) {
            case "full": return DateFormat.FULL;
            case "long": return DateFormat.LONG;
            case "medium": return DateFormat.MEDIUM;
            case "short": return DateFormat.SHORT;
            default: return -1;
        }
    }
}
