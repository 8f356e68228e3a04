/*
 * Validates and reads a little-endian binary display list made of a 20-byte header, a run of
 * 4-byte command words, then a string table of length-prefixed entries padded to 4 bytes. parse
 * checks the header and walks the string table once, recording each entry's offset and length so
 * strings are decoded lazily and cached on first use. A Cursor reads command words in order from
 * just after the header up to the string section and rejects any read past it. toJson drives one
 * cursor over every command to produce a JSON dump.
 */
package org.telegram.utils.twidget;

import android.graphics.RectF;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/** Byte format of a widget display list: header, commands, then a string table. */
final class WidgetDisplayList {
    static final int MAGIC = 0x4C445754; // "TWDL" little endian
    static final int VERSION = 1;
    static final int HAS_RECT = 1;
    static final int HAS_RADII = 2;
    static final int HAS_CLIP = 4;

    /**
     * Upper bounds handed to Cursor.count; a count above its bound is rejected as invalid.
     */
    static final int MAX_PATH_OPS = 1 << 20;
    static final int MAX_DASHES = 1 << 10;
    static final int MAX_FILTERS = 1 << 6;
    static final int MAX_STOPS = 1 << 12;

    /**
     * Header size in bytes: five ints, namely magic, version, command count, flags and string
     * section offset in words; command words start here.
     */
    private static final int HEADER = 20;

    final int count;
    final boolean hasBackdrop;
    private final ByteBuffer data;
    /**
     * Byte offset of the string section; every Cursor read stops here, so command data can never
     * run into the string table.
     */
    private final int end;
    private final int[] stringOffsets;
    private final int[] stringLengths;
    /**
     * Decoded strings, filled by string(id) and null until first requested.
     */
    private final String[] strings;

    private WidgetDisplayList(
            ByteBuffer data,
            int count,
            boolean hasBackdrop,
            int end,
            int[] stringOffsets,
            int[] stringLengths
    ) {
        this.data = data;
        this.count = count;
        this.hasBackdrop = hasBackdrop;
        this.end = end;
        this.stringOffsets = stringOffsets;
        this.stringLengths = stringLengths;
        strings = new String[stringOffsets.length];
    }

    static WidgetDisplayList parse(byte[] bytes, int maxCommands) {
        // Needs the header plus the string count word, and a length that is a multiple of 4 so
        // word reads line up with the buffer end.
        if (bytes == null || bytes.length < HEADER + 4 || (bytes.length & 3) != 0) throw invalid();
        ByteBuffer buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        if (buf.getInt(0) != MAGIC || buf.getInt(4) != VERSION) throw invalid();
        int n = buf.getInt(8);
        int flags = buf.getInt(12);
        // Stored in words; widening to long before multiplying keeps large fields from wrapping,
        // e.g. 0x40000000 words becomes 4294967296 bytes and fails the length check, and -1
        // becomes -4 and fails the header check.
        long stringSection = (long) buf.getInt(16) * 4L;
        // The string section must start at or after the header and leave room for its 4-byte entry
        // count; n is capped by the caller's maxCommands.
        if (n < 0 || n > maxCommands || stringSection < HEADER
                || stringSection + 4L > bytes.length) throw invalid();

        int pos = (int) stringSection;
        int text = buf.getInt(pos);
        pos += 4;
        // Each entry needs at least its 4-byte length word, so more entries than remaining words
        // cannot fit; entries are also capped by the command count.
        if (text < 0 || text > n || text > (bytes.length - pos) / 4) throw invalid();
        int[] offsets = new int[text];
        int[] lengths = new int[text];
        for (int i = 0; i < text; i++) {
            if (pos + 4 > bytes.length) throw invalid();
            int length = buf.getInt(pos);
            // The length must fit in the bytes after its length word; with 100 bytes total and pos
            // 88 the limit is 8.
            if (length < 0 || length > bytes.length - pos - 4) throw invalid();
            offsets[i] = pos + 4;
            lengths[i] = length;
            // Skips the length word and the bytes rounded up to a multiple of 4: a 5-byte string
            // takes 4 + 8 = 12 bytes.
            pos += 4 + ((length + 3) & ~3);
        }
        if (pos > bytes.length) throw invalid();
        return new WidgetDisplayList(
                buf, n, (flags & 1) != 0, (int) stringSection, offsets, lengths
        );
    }

    static IllegalArgumentException invalid() {
        return new IllegalArgumentException("Display list");
    }

    /**
     * Decodes entry id as UTF-8 from the wrapped array on the first call and returns the cached
     * String afterwards; an out-of-range id throws the same exception as parse.
     */
    String string(int id) {
        if (id < 0 || id >= strings.length) throw invalid();
        String value = strings[id];
        if (value == null) {
            value = new String(
                    data.array(), stringOffsets[id], stringLengths[id], StandardCharsets.UTF_8
            );
            strings[id] = value;
        }
        return value;
    }

    /** UTF-8 length of a string without decoding it. */
    int stringBytes(int id) {
        if (id < 0 || id >= strings.length) throw invalid();
        // Lengths were checked in parse, so this reads no bytes.
        return stringLengths[id];
    }

    Cursor cursor() {
        return new Cursor();
    }

    /**
     * Sequential reader over command words; each cursor() call starts a fresh position at the
     * header end.
     */
    final class Cursor {
        private int at = HEADER;

        int i() {
            // A word that would cross into the string section throws invalid.
            if (at + 4 > end) throw invalid();
            int value = data.getInt(at);
            at += 4;
            return value;
        }

        float f() {
            float value = Float.intBitsToFloat(i());
            // NaN and infinities read as 0, so coordinates built from them stay finite.
            return Float.isNaN(value) || Float.isInfinite(value) ? 0f : value;
        }

        int count(int max, int wordsPerItem) {
            int count = i();
            // Rejects negative or over-max counts and any count whose items, at wordsPerItem words
            // each, cannot fit before end; e.g. 3 items of 2 words need 24 bytes. With
            // wordsPerItem 0 only the max applies.
            if (count < 0 || count > max || (long) count * wordsPerItem * 4L > end - at) {
                throw invalid();
            }
            return count;
        }

        RectF rect(RectF out) {
            float left = f();
            float top = f();
            float width = f();
            float height = f();
            // Stored as left, top, width, height; RectF takes right and bottom, so width and
            // height are added.
            out.set(left, top, left + width, top + height);
            return out;
        }

        void floats(float[] out, int count) {
            for (int i = 0; i < count; i++) out[i] = f();
        }

        /**
         * Ops are single bytes packed four to a word; returns the first op's byte offset and skips
         * the rounded-up words, e.g. 5 ops take 2 words.
         */
        int ops(int count) {
            int start = at;
            long words = (count + 3L) / 4L;
            if (words * 4L > end - at) throw invalid();
            at += (int) words * 4;
            return start;
        }

        int op(int start, int i) {
            // Reads by absolute offset without moving the cursor; start comes from ops() and i
            // must stay below its count.
            return data.get(start + i) & 0xff;
        }

        void skip(int words) {
            if (words < 0 || (long) words * 4L > end - at) throw invalid();
            at += words * 4;
        }
    }

    /**
     * Returns the commands as a JSON array text; any parse or read failure instead yields an
     * object holding an error field.
     */
    static String toJson(byte[] bytes) {
        try {
            WidgetDisplayList list = parse(bytes, Integer.MAX_VALUE);
            Cursor c = list.cursor();
            JSONArray out = new JSONArray();
            RectF r = new RectF();
            for (int n = 0; n < list.count; n++) {
                // The low byte is the command kind; higher bits flag the optional rect, radii and
                // clip blocks, which follow in that order.
                int head = c.i();
                int kind = head & 0xff;
                int present = head >>> 8;
                JSONObject o = new JSONObject().put("k", kind);
                // One RectF is reused; rect() copies its values into a new array before the next
                // read.
                if ((present & HAS_RECT) != 0) o.put("r", rect(c.rect(r)));
                if ((present & HAS_RADII) != 0) o.put("q", floats(c, 8));
                if ((present & HAS_CLIP) != 0) o.put("l", rect(c.rect(r)));
                // Each case must consume exactly its payload, since the next command's head is
                // read from wherever the cursor stops.
                switch (kind) {
                    case 0: case 2:
                        // Masking to long prints the word as an unsigned 32-bit value.
                        o.put("c", c.i() & 0xffffffffL);
                        break;
                    case 1: case 3:
                        o.put("c", c.i() & 0xffffffffL).put("w", c.f());
                        break;
                    case 4:
                        o.put("c", c.i() & 0xffffffffL)
                                .put("f", c.i()).put("x", c.f())
                                .put("y", c.f()).put("t", list.string(c.i()));
                        break;
                    case 5:
                        int canvas = c.i();
                        // A nonzero first word stores the second word under cv, otherwise under i.
                        o.put(canvas != 0 ? "cv" : "i", c.i());
                        break;
                    case 6: case 7: case 8:
                        o.put("a", floats(c, 4)).put("s", stops(c));
                        break;
                    case 9:
                        // A zero word means no path follows.
                        if (c.i() != 0) o.put("p", path(c));
                        break;
                    case 11:
                        if (c.i() != 0) {
                            JSONObject p = path(c);
                            svg(c, p);
                            o.put("p", p);
                        }
                        break;
                    case 12:
                        o.put("m", floats(c, 6)).put("o", c.f());
                        if (c.i() != 0) o.put("h", 1);
                        break;
                    case 14:
                        o.put("c", c.i() & 0xffffffffL).put("a", floats(c, 4));
                        if (c.i() != 0) o.put("n", 1);
                        break;
                    case 15: case 17:
                        // Each entry is five words: an int, three floats and an unsigned int; at
                        // most 64 entries.
                        int k = c.count(64, 5);
                        JSONArray fl = new JSONArray();
                        for (int j = 0; j < k; j++) {
                            fl.put(new JSONArray()
                                    .put(c.i()).put(c.f())
                                    .put(c.f()).put(c.f())
                                    .put(c.i() & 0xffffffffL));
                        }
                        o.put("fl", fl);
                        break;
                }
                out.put(o);
            }
            return out.toString();
        } catch (Exception e) {
            // quote escapes the exception text so the reply is still valid JSON.
            return "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
    }

    private static JSONArray rect(RectF r) throws Exception {
        return new JSONArray().put(r.left).put(r.top).put(r.width()).put(r.height());
    }

    private static JSONArray floats(Cursor c, int n) throws Exception {
        JSONArray a = new JSONArray();
        for (int k = 0; k < n; k++) a.put(c.f());
        return a;
    }

    private static JSONArray stops(Cursor c) throws Exception {
        int n = c.count(MAX_STOPS, 2);
        JSONArray a = new JSONArray();
        for (int k = 0; k < n; k++) a.put(c.f()).put(c.i() & 0xffffffffL);
        return a;
    }

    private static JSONObject path(Cursor c) throws Exception {
        // Zero words per item because ops are packed bytes, checked later by ops(); points may
        // reach six floats per op.
        int ops = c.count(MAX_PATH_OPS, 0);
        int points = c.count(MAX_PATH_OPS * 6, 1);
        int start = c.ops(ops);
        JSONArray o = new JSONArray();
        JSONArray v = new JSONArray();
        for (int k = 0; k < ops; k++) o.put(c.op(start, k));
        for (int k = 0; k < points; k++) v.put(c.f());
        JSONObject p = new JSONObject().put("o", o).put("v", v);
        if (c.i() != 0) p.put("e", 1);
        return p;
    }

    /**
     * Reads an optional fill block (flag bit 0) and stroke block (bit 1) into the path object; a
     * nonzero gradient word replaces the plain fill value with seven floats and stops.
     */
    private static void svg(Cursor c, JSONObject p) throws Exception {
        int flags = c.i();
        if ((flags & 1) != 0) {
            int g = c.i();
            if (g == 0) p.put("f", c.i() & 0xffffffffL);
            else p.put("g", g).put("ga", floats(c, 7)).put("s", stops(c));
        }
        if ((flags & 2) != 0) {
            p.put("sc", c.i() & 0xffffffffL);
            int g = c.i();
            if (g != 0) {
                p.put("sg", g).put("sga", floats(c, 7)).put("ss", stops(c));
            }
            p.put("sw", c.f()).put("lc", c.i()).put("lj", c.i())
                    .put("ml", c.f());
            int n = c.count(MAX_DASHES, 1);
            if (n > 0) p.put("d", floats(c, n));
            // The offset word is always read so the cursor stays aligned, but it is reported only
            // when dashes exist.
            float offset = c.f();
            if (n > 0) p.put("do", offset);
        }
    }
}
