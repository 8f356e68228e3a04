/*
 * Reads a pass archive from disk into memory and builds a PkPass model from it, keeping only the
 * entries it can use and capping each kind by size. parse checks the file, then readArchive fills
 * the files map. build then loads the best localized strings into the strings map and parses
 * pass.json. It also checks the manifest and fills in text, colors, field groups, images and a
 * barcode bitmap, then clears files. loadStrings must run before any text lookup, because text
 * goes through localize. Structural problems throw PkPassException, while a failed image or
 * barcode is logged and left null.
 */
package org.telegram.utils.file.pkpass;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.aztec.AztecWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.pdf417.PDF417Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.FileLog;

/**
 * Parses PassKit archives (".pkpass", Wallet passes).
 *
 * A .pkpass file is a ZIP archive: a "pass.json" with pass fields and a
 * "manifest.json" with SHA-1 digests of the remaining entries, plus
 * images (icon/logo/strip/...) and optional "<lproj>/pass.strings" with
 * localized strings. The parser reads the file with java.util.zip,
 * enforces strict limits (the archive is untrusted user content),
 * decodes the images contained in the archive itself and builds a
 * PkPass model.
 *
 * Barcodes are encoded with ZXing.
 */
public class PkPassParser {

/**
 * Checked exception with a short reason; parse and build throw it for input they cannot use.
 */
public static class PkPassException extends Exception {
    public PkPassException(String message) {
        super(message);
    }
}

// hard limits for the untrusted archive content
private static final int MAX_ENTRIES = 512;
/**
 * Compared against the file length before anything is read; 2 * 1024 * 1024 is 2,097,152 bytes.
 */
public static final long MAX_ARCHIVE_SIZE = 2 * 1024 * 1024;
/**
 * Caps the sum of decompressed bytes across every entry, including entries that are read but not
 * kept.
 */
private static final long MAX_INFLATED_TOTAL = 16 * 1024 * 1024;
/**
 * Per-entry caps on bytes; they apply only to entries that readArchive keeps.
 */
private static final int MAX_PASS_JSON = 512 * 1024;
private static final int MAX_MANIFEST = 128 * 1024;
private static final int MAX_IMAGE = 2 * 1024 * 1024;
private static final int MAX_STRINGS = 256 * 1024;
/**
 * fields() looks at no more than this many array items per group.
 */
private static final int MAX_FIELDS = 16;
/**
 * clip cuts every stored text to this many chars.
 */
private static final int MAX_TEXT = 512;
private static final int MAX_BARCODE_MESSAGE = 2048;
/**
 * Upper bound on the width and on the height of the encoded barcode matrix, in modules.
 */
private static final int MAX_BARCODE_MODULES = 1024;
/**
 * Checked as width times height before full decoding; 4096 x 4096 = 16,777,216 passes exactly,
 * while 4097 x 4096 is rejected.
 */
private static final int MAX_BITMAP_PIXELS = 16 * 1024 * 1024;
/**
 * Caps on the number of pairs and on the chars of each key and value read from pass.strings.
 */
private static final int MAX_STRINGS_PAIRS = 2048;
private static final int MAX_STRINGS_KEY = 4096;
private static final int MAX_STRINGS_VALUE = 8192;
/**
 * Deepest allowed nesting of objects and arrays in a JSON document.
 */
private static final int MAX_JSON_DEPTH = 32;

private static final Pattern IMAGE_NAME = Pattern.compile("^(?:([A-Za-z0-9_-]{1,24})\\.lproj/)?(icon|logo|strip|thumbnail|background|footer)(@[23]x)?\\.png$");
private static final Pattern STRINGS_NAME = Pattern.compile("^([A-Za-z0-9_-]{1,24})\\.lproj/pass\\.strings$");
/**
 * Groups 1-3 hold the date and 4-6 the optional time, with optional seconds; a fraction is matched
 * but ignored. Group 7 is the zone as "Z", "+02", "+0200" or "+02:00".
 */
private static final Pattern ISO_DATE = Pattern.compile("^(\\d{4})-(\\d{2})-(\\d{2})(?:[T ](\\d{2}):(\\d{2})(?::(\\d{2}))?(?:\\.\\d{1,9})?)?\\s*(Z|[+-]\\d{2}(?::?\\d{2})?)?$");

/**
 * Lower-cased language used to rank lproj folders; it defaults to "en".
 */
private final String lang;
private final float density;
/**
 * Kept entry bytes keyed by entry name; readArchive fills it, build and its helpers read it, and
 * build clears it at the end.
 */
private final HashMap<String, byte[]> files = new HashMap<>();
/**
 * Localization table from the single chosen pass.strings; localize looks values up here.
 */
private final HashMap<String, String> strings = new HashMap<>();

private PkPassParser(String lang, float density) {
    // Locale.ROOT keeps lower-casing independent of the device locale, so comparisons with the
    // normalized folder names behave the same everywhere.
    this.lang = lang == null ? "en" : lang.toLowerCase(Locale.ROOT);
    this.density = density;
}

/**
 * Reads the whole archive, then builds the model; an IOException from the ZIP stream is rethrown
 * as PkPassException with its message.
 */
public static PkPass parse(File file, String lang, float density) throws PkPassException {
    if (file == null || !file.isFile()) {
        throw new PkPassException("no file");
    }
    // Checked before the file is opened, so an oversized file is never read.
    if (file.length() > MAX_ARCHIVE_SIZE) {
        throw new PkPassException("archive too large");
    }
    PkPassParser parser = new PkPassParser(lang, density);
    try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
        parser.readArchive(in);
    } catch (IOException e) {
        throw new PkPassException("bad archive: " + e.getMessage());
    }
    return parser.build();
}

/**
 * A null folder means a root entry, which is kept. Otherwise the name is normalized and matched
 * against the user language, English or "base". With lang "de", "de_AT" becomes "de-at" and is
 * kept, while "fr" is dropped.
 */
private boolean isWantedLproj(String lproj) {
    if (lproj == null) {
        return true;
    }
    String l = lproj.toLowerCase(Locale.ROOT).replace('_', '-');
    return l.equals(lang) || l.startsWith(lang + "-") || l.equals("en") || l.startsWith("en-") || l.equals("base");
}

/**
 * Streams the entries one by one. The limit chosen for an entry decides whether its bytes are
 * kept; entries with limit 0 are still drained, so their inflated size counts toward the total.
 */
private void readArchive(InputStream in) throws IOException, PkPassException {
    ZipInputStream zis = new ZipInputStream(in);
    ZipEntry entry;
    // Repeated names are rejected, so a later entry can never replace an earlier one in files.
    HashSet<String> names = new HashSet<>();
    int count = 0;
    long total = 0;
    byte[] buf = new byte[16 * 1024];
    while ((entry = zis.getNextEntry()) != null) {
        if (++count > MAX_ENTRIES) {
            throw new PkPassException("too many entries");
        }
        String name = entry.getName();
        if (!names.add(name)) {
            throw new PkPassException("duplicate entry");
        }
        // Limit 0 means discard: directories, unknown names and unwanted languages keep this
        // value.
        int limit = 0;
        if (!entry.isDirectory()) {
            if ("pass.json".equals(name)) {
                limit = MAX_PASS_JSON;
            } else if ("manifest.json".equals(name)) {
                limit = MAX_MANIFEST;
            } else {
                Matcher m = IMAGE_NAME.matcher(name);
                if (m.matches()) {
                    if (isWantedLproj(m.group(1))) {
                        limit = MAX_IMAGE;
                    }
                } else {
                    m = STRINGS_NAME.matcher(name);
                    if (m.matches() && isWantedLproj(m.group(1))) {
                        limit = MAX_STRINGS;
                    }
                }
            }
        }
        ByteArrayOutputStream bytes = limit > 0 ? new ByteArrayOutputStream() : null;
        int n;
        int size = 0;
        // The stream returns -1 at the end of the current entry, which ends this loop before
        // getNextEntry moves on.
        while ((n = zis.read(buf)) > 0) {
            total += n;
            if (total > MAX_INFLATED_TOTAL) {
                throw new PkPassException("inflated size limit");
            }
            if (bytes != null) {
                size += n;
                // The size is checked before writing, so no more than limit bytes are ever stored
                // for one entry.
                if (size > limit) {
                    throw new PkPassException("entry too large: " + name);
                }
                bytes.write(buf, 0, n);
            }
        }
        if (bytes != null) {
            files.put(name, bytes.toByteArray());
        }
    }
}

/**
 * Verifies the SHA-1 digests of all kept entries against "manifest.json".
 * Returns false for a missing manifest, a missing digest or a mismatch;
 * the pass is still opened in that case.
 */
private boolean checkManifest() {
    byte[] data = files.get("manifest.json");
    if (data == null) {
        return false;
    }
    try {
        JSONObject manifest = parseJson(data);
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        // Only kept entries are checked, so skipped entries need no digest, but every kept entry
        // must have one.
        for (Map.Entry<String, byte[]> e : files.entrySet()) {
            if ("manifest.json".equals(e.getKey())) {
                continue;
            }
            // An absent key yields the null fallback and fails the whole check.
            String digest = manifest.optString(e.getKey(), null);
            if (digest == null) {
                return false;
            }
            md.reset();
            // The computed digest is lower-case hex; equalsIgnoreCase lets upper-case manifest
            // digests match too.
            if (!digest.equalsIgnoreCase(hex(md.digest(e.getValue())))) {
                return false;
            }
        }
        return true;
    } catch (Exception e) {
        return false;
    }
}

/**
 * Writes two lower-case hex digits per byte, high nibble first. The byte 0xA3 (-93) gives (c >> 4)
 * & 0xF = 10, which is 'a', and c & 0xF = 3, giving "a3"; the mask removes sign extension.
 */
private static String hex(byte[] bytes) {
    StringBuilder b = new StringBuilder(bytes.length * 2);
    for (byte c : bytes) {
        b.append(Character.forDigit((c >> 4) & 0xF, 16)).append(Character.forDigit(c & 0xF, 16));
    }
    return b.toString();
}

/**
 * Rejects documents nested deeper than MAX_JSON_DEPTH before they are
 * handed to JSONObject.
 */
private static JSONObject parseJson(byte[] data) throws Exception {
    String s = new String(data, StandardCharsets.UTF_8);
    // Drops a leading byte order mark, which JSONObject would otherwise reject.
    if (s.length() > 0 && s.charAt(0) == '\uFEFF') {
        s = s.substring(1);
    }
    int depth = 0;
    boolean inString = false;
    // Counts brackets outside string literals only. A backslash skips the next char, so an escaped
    // quote does not end a string. {"a":[{}]} reaches depth 3. Unbalanced input is left for
    // JSONObject to reject.
    for (int i = 0, n = s.length(); i < n; i++) {
        char c = s.charAt(i);
        if (inString) {
            if (c == '\\') {
                i++;
            } else if (c == '"') {
                inString = false;
            }
        } else if (c == '"') {
            inString = true;
        } else if (c == '{' || c == '[') {
            if (++depth > MAX_JSON_DEPTH) {
                throw new PkPassException("json too deep");
            }
        } else if (c == '}' || c == ']') {
            depth--;
        }
    }
    return new JSONObject(s);
}

/**
 * Strings are localized and then clipped. Numbers are turned into text without localization, so
 * 12.5 becomes "12.5". Any other type, such as a boolean or an object, yields null.
 */
private String text(JSONObject o, String key) {
    Object v = o.opt(key);
    if (v instanceof String) {
        return clip(localize((String) v));
    }
    if (v instanceof Number) {
        return clip(String.valueOf(v));
    }
    return null;
}

private static String clip(String text) {
    if (text == null) {
        return null;
    }
    return text.length() > MAX_TEXT ? text.substring(0, MAX_TEXT) : text;
}

private void loadStrings() {
    // preference: exact lang, lang-* region, en, en-*, then any other
    String best = null;
    int bestRank = Integer.MAX_VALUE;
    for (String name : files.keySet()) {
        Matcher m = STRINGS_NAME.matcher(name);
        if (!m.matches()) {
            continue;
        }
        String l = m.group(1).toLowerCase(Locale.ROOT).replace('_', '-');
        int rank;
        if (l.equals(lang)) {
            rank = 0;
        } else if (l.startsWith(lang + "-")) {
            rank = 1;
        } else if (l.equals("en")) {
            rank = 2;
        } else if (l.startsWith("en-")) {
            rank = 3;
        } else {
            rank = 4;
        }
        if (rank < bestRank) {
            bestRank = rank;
            best = name;
        }
    }
    if (best == null) {
        return;
    }
    parseStrings(decodeStrings(files.get(best)));
}

/**
 * Minimal parser for the .strings plist "key" = "value"; format.
 * Handles comments (block and line) and escape sequences; everything
 * beyond the format is ignored.
 */
@SuppressWarnings("LoopIterationNumberModified")
private void parseStrings(String s) {
    int n = s.length();
    StringBuilder key = new StringBuilder();
    StringBuilder value = new StringBuilder();
    int i = 0;
    // size counts distinct keys, because a repeated key replaces its earlier value.
    while (i < n && strings.size() < MAX_STRINGS_PAIRS) {
        char c = s.charAt(i);
        if (c == '/' && i + 1 < n && s.charAt(i + 1) == '*') {
            int end = s.indexOf("*/", i + 2);
            // An unterminated block comment ends parsing; pairs read so far stay in strings.
            if (end < 0) {
                return;
            }
            i = end + 2;
        } else if (c == '/' && i + 1 < n && s.charAt(i + 1) == '/') {
            int end = s.indexOf('\n', i + 2);
            // A line comment on the last line with no newline after it also ends parsing.
            if (end < 0) {
                return;
            }
            i = end + 1;
        } else if (c == '"') {
            i = readQuoted(s, i, key, MAX_STRINGS_KEY);
            if (i < 0) {
                return;
            }
            i = skipSpaces(s, i);
            if (i < n && s.charAt(i) == '=') {
                i = skipSpaces(s, i + 1);
                if (i < n && s.charAt(i) == '"') {
                    i = readQuoted(s, i, value, MAX_STRINGS_VALUE);
                    if (i < 0) {
                        return;
                    }
                    strings.put(key.toString(), value.toString());
                }
            }
        } else {
            // Any char outside a pair or comment, including ';' and whitespace, is stepped over.
            i++;
        }
    }
}

private static int skipSpaces(String s, int i) {
    while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
        i++;
    }
    return i;
}

/**
 * Reads a quoted string starting at quotes, handling escaping;
 * returns the index of the closing quote +1, or -1 on limit overflow
 * or a missing closing quote.
 */
private static int readQuoted(String s, int i, StringBuilder out, int limit) {
    // Clears the builder, so the caller can reuse it for every key and value.
    out.setLength(0);
    int n = s.length();
    // Steps past the opening quote.
    i++;
    while (i < n) {
        char c = s.charAt(i++);
        if (c == '"') {
            return i;
        }
        // Checked before each char is added, so out can reach exactly limit chars; an escape
        // counts as one char.
        if (out.length() >= limit) {
            return -1;
        }
        // A backslash as the last char is appended as-is; the loop then ends and -1 is returned.
        if (c == '\\' && i < n) {
            c = s.charAt(i++);
            switch (c) {
                case 'n' -> out.append('\n');
                case 'r' -> out.append('\r');
                case 't' -> out.append('\t');
                case 'u', 'U' -> {
                    if (i + 4 <= n) {
                        int code = parseHex4(s, i);
                        if (code >= 0) {
                            out.append((char) code);
                            i += 4;
                            break;
                        }
                    }
                    out.append(c);
                }
                // Any other escaped char is kept as-is, so \" puts a quote into the text and \\ a
                // backslash.
                default -> out.append(c);
            }
        } else {
            out.append(c);
        }
    }
    return -1;
}

/**
 * Returns -1 on any non-hex digit; otherwise the value is between 0 and 0xFFFF.
 */
private static int parseHex4(String s, int i) {
    int v = 0;
    for (int k = 0; k < 4; k++) {
        int d = Character.digit(s.charAt(i + k), 16);
        if (d < 0) {
            return -1;
        }
        v = (v << 4) | d;
    }
    return v;
}

/**
 * A byte order mark (FF FE or FE FF) is tested first and removed. Without one, a zero second byte
 * guesses UTF-16LE (ASCII "A" encodes as 41 00) and a zero first byte guesses UTF-16BE. Otherwise
 * UTF-8 is used, with a leading BOM char dropped.
 */
private static String decodeStrings(byte[] b) {
    if (b.length >= 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xFE) {
        return new String(b, 2, b.length - 2, Charset.forName("UTF-16LE"));
    }
    if (b.length >= 2 && (b[0] & 0xFF) == 0xFE && (b[1] & 0xFF) == 0xFF) {
        return new String(b, 2, b.length - 2, Charset.forName("UTF-16BE"));
    }
    if (b.length >= 2 && b[1] == 0) {
        return new String(b, Charset.forName("UTF-16LE"));
    }
    if (b.length >= 2 && b[0] == 0) {
        return new String(b, Charset.forName("UTF-16BE"));
    }
    String s = new String(b, StandardCharsets.UTF_8);
    if (s.length() > 0 && s.charAt(0) == '\uFEFF') {
        s = s.substring(1);
    }
    return s;
}

/**
 * The whole value is the lookup key; with "gate" = "Tor" in pass.strings, a label "gate" becomes
 * "Tor", and unknown values come back unchanged.
 */
private String localize(String value) {
    if (value == null) {
        return null;
    }
    String localized = strings.get(value);
    return localized != null ? localized : value;
}

private PkPass build() throws PkPassException {
    byte[] passJson = files.get("pass.json");
    if (passJson == null) {
        throw new PkPassException("no pass.json");
    }
    // Must come before any text() call, because text() localizes through the strings map.
    loadStrings();
    JSONObject json;
    try {
        json = parseJson(passJson);
    } catch (PkPassException e) {
        throw e;
    } catch (Exception e) {
        throw new PkPassException("bad pass.json");
    }
    PkPass pass = new PkPass();
    // The result is only recorded; a pass with a bad manifest is still built.
    pass.manifestValid = checkManifest();

    pass.organizationName = text(json, "organizationName");
    pass.description = text(json, "description");
    pass.logoText = text(json, "logoText");
    pass.voided = json.optBoolean("voided", false);
    pass.backgroundColor = parseColor(json.optString("backgroundColor", null), 0xFFFFFFFF);
    pass.foregroundColor = parseColor(json.optString("foregroundColor", null), 0xFF000000);
    // The default label color is the foreground RGB with alpha 0x99 (153 of 255); a foreground of
    // 0xFF000000 gives 0x99000000.
    pass.labelColor = parseColor(json.optString("labelColor", null), (pass.foregroundColor & 0x00FFFFFF) | 0x99000000);

    JSONObject structure = null;
    // The first style key present in this order wins, and any other style objects are ignored.
    String[] styles = {"boardingPass", "eventTicket", "coupon", "storeCard", "generic"};
    int[] types = {PkPass.STYLE_BOARDING, PkPass.STYLE_EVENT, PkPass.STYLE_COUPON, PkPass.STYLE_STORE, PkPass.STYLE_GENERIC};
    for (int i = 0; i < styles.length; i++) {
        JSONObject o = json.optJSONObject(styles[i]);
        if (o != null) {
            structure = o;
            pass.style = types[i];
            break;
        }
    }
    if (structure == null) {
        throw new PkPassException("no pass style");
    }
    // transitType is copied raw, without localization or clipping.
    pass.transitType = structure.optString("transitType", null);
    pass.headerFields = fields(structure.optJSONArray("headerFields"));
    pass.primaryFields = fields(structure.optJSONArray("primaryFields"));
    pass.secondaryFields = fields(structure.optJSONArray("secondaryFields"));
    pass.auxiliaryFields = fields(structure.optJSONArray("auxiliaryFields"));
    pass.backFields = fields(structure.optJSONArray("backFields"));

    // Each number is the largest pixel side the decoded image is allowed to keep.
    pass.icon = image("icon", 160);
    pass.logo = image("logo", 480);
    pass.strip = image("strip", 1200);
    pass.thumbnail = image("thumbnail", 360);
    pass.background = image("background", 480);
    pass.footer = image("footer", 1200);

    readBarcode(json, pass);

    // Drops the raw bytes once all images and the barcode are done, so the parser instance serves
    // a single build.
    files.clear();
    return pass;
}

private PkPass.Field[] fields(JSONArray array) {
    if (array == null) {
        return new PkPass.Field[0];
    }
    // Non-object items and items with neither label nor value are skipped, so the result can be
    // shorter than count. For 20 items with 3 non-objects among the first 16, 13 fields are
    // returned.
    int count = Math.min(array.length(), MAX_FIELDS);
    PkPass.Field[] result = new PkPass.Field[count];
    int k = 0;
    for (int i = 0; i < count; i++) {
        JSONObject f = array.optJSONObject(i);
        if (f == null) {
            continue;
        }
        PkPass.Field field = new PkPass.Field();
        // The key is clipped but never localized.
        field.key = clip(f.optString("key", ""));
        field.label = text(f, "label");
        field.value = formatValue(f);
        String align = f.optString("textAlignment", "");
        // Any unknown or absent alignment maps to ALIGN_NATURAL.
        field.align = "PKTextAlignmentLeft".equals(align) ? PkPass.ALIGN_LEFT
            : "PKTextAlignmentCenter".equals(align) ? PkPass.ALIGN_CENTER
            : "PKTextAlignmentRight".equals(align) ? PkPass.ALIGN_RIGHT : PkPass.ALIGN_NATURAL;
        if (field.value != null || field.label != null) {
            result[k++] = field;
        }
    }
    return k == count ? result : java.util.Arrays.copyOf(result, k);
}

private String formatValue(JSONObject f) {
    Object value = f.opt("value");
    String dateStyle = f.optString("dateStyle", null);
    String timeStyle = f.optString("timeStyle", null);
    // A date is tried only for string values with a style; if formatDate returns null, the value
    // falls through to plain text.
    if (value instanceof String && (dateStyle != null || timeStyle != null)) {
        String date = formatDate((String) value, dateStyle, timeStyle, f.optBoolean("ignoresTimeZone", false));
        if (date != null) {
            return date;
        }
    }
    if (value instanceof Number) {
        String currency = f.optString("currencyCode", null);
        try {
            if (currency != null) {
                // Uses the device locale's currency pattern with the pass currency. An invalid
                // code makes Currency.getInstance throw, and the value then falls back to text.
                NumberFormat nf = NumberFormat.getCurrencyInstance();
                nf.setCurrency(Currency.getInstance(currency));
                return nf.format(((Number) value).doubleValue());
            }
            String numberStyle = f.optString("numberStyle", "");
            if ("PKNumberStylePercent".equals(numberStyle)) {
                return NumberFormat.getPercentInstance().format(((Number) value).doubleValue());
            }
            return NumberFormat.getInstance().format(((Number) value).doubleValue());
        } catch (Exception ignore) {
        }
    }
    // Fallback: a localized, clipped string, or a number as plain text.
    return text(f, "value");
}

/**
 * Returns -1 for null and for any unknown style, so no format is built for that part.
 */
private static int dateFormatStyle(String style) {
    if (style == null) {
        return -1;
    }
    return switch (style) {
        case "PKDateStyleFull" -> DateFormat.FULL;
        case "PKDateStyleLong" -> DateFormat.LONG;
        case "PKDateStyleMedium" -> DateFormat.MEDIUM;
        case "PKDateStyleShort" -> DateFormat.SHORT;
        default -> -1;
    };
}

private static String formatDate(String iso, String dateStyle, String timeStyle, boolean ignoresTimeZone) {
    Matcher m = ISO_DATE.matcher(iso.trim());
    if (!m.matches()) {
        return null;
    }
    // No zone, or "Z", means the date is read as UTC.
    TimeZone tz = TimeZone.getTimeZone("UTC");
    String zone = m.group(7);
    if (zone != null && !"Z".equals(zone)) {
        String z = zone.replace(":", "");
        // Converts the offset to milliseconds: "+05:30" becomes "+0530", which is 5 * 60 + 30 =
        // 330 minutes or 19,800,000 ms, and "-08" gives -480 minutes or -28,800,000 ms.
        int offset = Integer.parseInt(z.substring(1, 3)) * 60 + (z.length() >= 5 ? Integer.parseInt(z.substring(3, 5)) : 0);
        offset *= 60 * 1000 * (z.charAt(0) == '-' ? -1 : 1);
        tz = new SimpleTimeZone(offset, "pass");
    }
    Calendar c = Calendar.getInstance(tz);
    // Clearing zeroes the fields that set() leaves untouched, such as milliseconds.
    c.clear();
    // Calendar months start at 0, so the parsed month is decremented.
    c.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
        m.group(4) != null ? Integer.parseInt(m.group(4)) : 0,
        m.group(5) != null ? Integer.parseInt(m.group(5)) : 0,
        m.group(6) != null ? Integer.parseInt(m.group(6)) : 0);

    int dateStyleValue = dateFormatStyle(dateStyle);
    // A date-only string never gets a time part, even when timeStyle is given.
    int timeStyleValue = m.group(4) != null ? dateFormatStyle(timeStyle) : -1;
    DateFormat format;
    if (dateStyleValue >= 0 && timeStyleValue >= 0) {
        format = DateFormat.getDateTimeInstance(dateStyleValue, timeStyleValue);
    } else if (dateStyleValue >= 0) {
        format = DateFormat.getDateInstance(dateStyleValue);
    } else if (timeStyleValue >= 0) {
        format = DateFormat.getTimeInstance(timeStyleValue);
    } else {
        return null;
    }
    // With ignoresTimeZone or no zone, the time is shown as written. Otherwise it is converted to
    // the device zone: T10:00+02:00 shows as 08:00 on a UTC device.
    format.setTimeZone(ignoresTimeZone || zone == null ? tz : TimeZone.getDefault());
    return format.format(c.getTime());
}

/**
 * Matches rgb(r,g,b), and rgba with a fourth number that is ignored; each component has one to
 * three digits.
 */
private static final Pattern RGB = Pattern.compile("^rgba?\\(\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*(?:,\\s*[0-9.]+\\s*)?\\)$");

private static int parseColor(String color, int def) {
    if (TextUtils.isEmpty(color)) {
        return def;
    }
    String c = color.trim();
    Matcher m = RGB.matcher(c);
    if (m.matches()) {
        // Components are clamped to 255 and alpha is opaque, so rgb(300,0,0) gives 0xFFFF0000.
        return Color.rgb(Math.min(255, Integer.parseInt(m.group(1))),
            Math.min(255, Integer.parseInt(m.group(2))),
            Math.min(255, Integer.parseInt(m.group(3))));
    }
    if (c.startsWith("#") && (c.length() == 7 || c.length() == 4)) {
        try {
            if (c.length() == 4) {
                // Short form is doubled digit by digit: "#f80" becomes "#ff8800", which gives
                // 0xFFFF8800.
                c = "#" + c.charAt(1) + c.charAt(1) + c.charAt(2) + c.charAt(2) + c.charAt(3) + c.charAt(3);
            }
            return 0xFF000000 | Integer.parseInt(c.substring(1), 16);
        } catch (NumberFormatException ignore) {
        }
    }
    // Unknown syntax, or bad hex caught above, falls back to the caller's default.
    return def;
}

private byte[] findImage(String base) {
    String[] scales;
    if (density >= 2.5f) {
        scales = new String[] {"@3x", "@2x", ""};
    } else if (density >= 1.5f) {
        scales = new String[] {"@2x", "@3x", ""};
    } else {
        scales = new String[] {"", "@2x", "@3x"};
    }
    String best = null;
    int bestRank = Integer.MAX_VALUE;
    for (String name : files.keySet()) {
        Matcher m = IMAGE_NAME.matcher(name);
        if (!m.matches() || m.group(1) == null || !base.equals(m.group(2))) {
            continue;
        }
        String l = m.group(1).toLowerCase(Locale.ROOT).replace('_', '-');
        int rank;
        if (l.equals(lang)) {
            rank = 0;
        } else if (l.startsWith(lang + "-")) {
            rank = 1;
        } else if (l.equals("en")) {
            rank = 2;
        } else if (l.startsWith("en-")) {
            rank = 3;
        } else {
            rank = 4;
        }
        if (rank < bestRank) {
            bestRank = rank;
            // The folder name is kept with its original case, so the path rebuilt below matches
            // the stored key.
            best = m.group(1);
        }
    }
    for (String sc : scales) {
        if (best != null) {
            byte[] data = files.get(best + ".lproj/" + base + sc + ".png");
            if (data != null) {
                return data;
            }
        }
    }
    for (String sc : scales) {
        byte[] data = files.get(base + sc + ".png");
        if (data != null) {
            return data;
        }
    }
    return null;
}

private Bitmap image(String base, int target) {
    byte[] data = findImage(base);
    if (data == null) {
        return null;
    }
    try {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Reads only the header to get the size, so oversized images are rejected without
        // allocating pixels.
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        int w = bounds.outWidth;
        int h = bounds.outHeight;
        if (w <= 0 || h <= 0 || (long) w * h > MAX_BITMAP_PIXELS) {
            return null;
        }
        int sample = 1;
        // Finds the largest power of two that keeps the side at or above target. For 2000 px and
        // target 480, 2000/2 = 1000 and 2000/4 = 500 pass, 2000/8 = 250 fails, so sample is 4.
        while (Math.max(w, h) / (sample * 2) >= target) {
            sample *= 2;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        if (bitmap == null) {
            return null;
        }
        // The decoder may round differently, so the final scale uses the actual decoded size; 500
        // px is scaled by 480/500 down to 480.
        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (side > target) {
            float k = (float) target / side;
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * k)), Math.max(1, Math.round(bitmap.getHeight() * k)), true);
            // createScaledBitmap can return the same instance; only a replaced original is
            // recycled.
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            bitmap = scaled;
        }
        return bitmap;
    } catch (Throwable e) {
        FileLog.e(e);
        return null;
    }
}

private static void readBarcode(JSONObject json, PkPass pass) {
    JSONObject b = null;
    JSONArray barcodes = json.optJSONArray("barcodes");
    if (barcodes != null) {
        // Checks at most the first 8 entries of "barcodes" and takes the first one with a known
        // format, else the single "barcode" object.
        for (int i = 0, n = Math.min(barcodes.length(), 8); i < n && b == null; i++) {
            JSONObject candidate = barcodes.optJSONObject(i);
            if (candidate != null && barcodeFormat(candidate.optString("format", "")) != PkPass.BARCODE_NONE) {
                b = candidate;
            }
        }
    }
    if (b == null) {
        b = json.optJSONObject("barcode");
    }
    if (b == null) {
        return;
    }
    int format = barcodeFormat(b.optString("format", ""));
    String message = b.optString("message", null);
    // No barcode is set when the chosen entry has an unknown format, or an empty or over-long
    // message.
    if (format == PkPass.BARCODE_NONE || TextUtils.isEmpty(message) || message.length() > MAX_BARCODE_MESSAGE) {
        return;
    }

    // Unknown names and illegal names, which make isSupported throw, both fall back to ISO-8859-1.
    String charset = b.optString("messageEncoding", "iso-8859-1");
    try {
        if (!Charset.isSupported(charset)) {
            charset = "ISO-8859-1";
        }
    } catch (Exception ignore) {
        charset = "ISO-8859-1";
    }

    Writer writer;
    BarcodeFormat fmt;
    Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
    // Margin 0 leaves no quiet zone. The 0 x 0 size below leaves the matrix size to the writer,
    // and MAX_BARCODE_MODULES bounds it.
    hints.put(EncodeHintType.MARGIN, 0);
    hints.put(EncodeHintType.CHARACTER_SET, charset);
    switch (format) {
        case PkPass.BARCODE_PDF417 -> {
            writer = new PDF417Writer();
            fmt = BarcodeFormat.PDF_417;
        }
        case PkPass.BARCODE_AZTEC -> {
            writer = new AztecWriter();
            fmt = BarcodeFormat.AZTEC;
        }
        case PkPass.BARCODE_QR -> {
            writer = new QRCodeWriter();
            fmt = BarcodeFormat.QR_CODE;
            hints.put(EncodeHintType.ERROR_CORRECTION, "M");
        }
        // Only Code 128 reaches this branch, since BARCODE_NONE returned earlier; its writer is
        // given no charset hint.
        default -> {
            writer = new Code128Writer();
            fmt = BarcodeFormat.CODE_128;
            hints.remove(EncodeHintType.CHARACTER_SET);
        }
    }
    try {
        BitMatrix matrix = writer.encode(message, fmt, 0, 0, hints);
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        if (w <= 0 || h <= 0 || w > MAX_BARCODE_MODULES || h > MAX_BARCODE_MODULES) {
            return;
        }
        // ALPHA_8 stores one byte per pixel, so set modules become opaque and the rest stay
        // transparent. Rows can be padded, hence the stride from getRowBytes, making the buffer
        // exactly stride * h bytes.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8);
        int stride = bitmap.getRowBytes();
        byte[] pixels = new byte[stride * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (matrix.get(x, y)) {
                    pixels[y * stride + x] = (byte) 0xFF;
                }
            }
        }
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));
        // The barcode fields are assigned only after encoding and drawing succeed.
        pass.barcode = bitmap;
        pass.barcodeFormat = format;
        pass.barcodeAltText = clip(b.optString("altText", null));
    } catch (Throwable e) {
        FileLog.e(e);
    }
}

/**
 * Maps the format name to a PkPass constant; empty or unknown names give BARCODE_NONE.
 */
private static int barcodeFormat(String format) {
    return switch (format) {
        case "PKBarcodeFormatQR" -> PkPass.BARCODE_QR;
        case "PKBarcodeFormatPDF417" -> PkPass.BARCODE_PDF417;
        case "PKBarcodeFormatAztec" -> PkPass.BARCODE_AZTEC;
        case "PKBarcodeFormatCode128" -> PkPass.BARCODE_CODE128;
        default -> PkPass.BARCODE_NONE;
    };
}

}
