/*
 * Checks WidgetDisplayList, a little-endian binary list of a header, a command section and a
 * string table, through parse and through toJson, which renders the commands as a JSON array. The
 * list helper builds valid input; the tests decode fill, text, path and gradient commands, show
 * non-finite floats becoming zero, and damage one field at a time to see parse throw
 * IllegalArgumentException or toJson return an error object.
 */
package org.telegram.utils.twidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WidgetDisplayListTest {

    private static float f(int bits) {
        return Float.intBitsToFloat(bits);
    }

    /** Header, then command words, then the string table. */
    private static byte[] list(int count, int flags, int[] commands, String... strings) {
        // Five header ints take 20 bytes, each command word 4, the string count 4, and each string
        // 4 for its length plus its UTF-8 bytes rounded up to four; "héllo" is 6 bytes and takes 4
        // + 8.
        int size = 20 + commands.length * 4 + 4;
        for (String s : strings) size += 4 + ((s.getBytes(StandardCharsets.UTF_8).length + 3) & ~3);
        ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        // Header words: magic, 1, command count, flags, and 5 + commands.length, the five header
        // words plus the command words.
        b.putInt(WidgetDisplayList.MAGIC).putInt(1).putInt(count).putInt(flags).putInt(5 + commands.length);
        for (int word : commands) b.putInt(word);
        b.putInt(strings.length);
        for (String s : strings) {
            byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
            b.putInt(bytes.length).put(bytes);
            // Skips padding up to a four-byte boundary: 6 bytes get 2; the outer % 4 gives 0 for a
            // length already a multiple of four.
            b.position(b.position() + ((4 - bytes.length % 4) % 4));
        }
        return b.array();
    }

    private static int bits(float value) {
        return Float.floatToIntBits(value);
    }

    @Test
    public void decodesRectFillAndTextCommands() throws Exception {
        // The first word has kind 0 in its low byte and HAS_RECT in the next, so the rect 1, 2,
        // 30, 40 and a colour follow; kind 4 then carries a colour, 7, 5.5, 9 and string index 0.
        byte[] bytes = list(2, 1, new int[]{
                (WidgetDisplayList.HAS_RECT << 8), bits(1), bits(2), bits(30), bits(40), 0xFF112233,
                4, 0xFFFFFFFF, 7, bits(5.5f), bits(9), 0,
        }, "héllo");
        // Passing 0 as the second argument is refused, as the last test shows.
        WidgetDisplayList parsed = WidgetDisplayList.parse(bytes, 10);
        assertEquals(2, parsed.count);
        // Set from the flags value 1.
        assertTrue(parsed.hasBackdrop);
        assertEquals("héllo", parsed.string(0));
        // The UTF-8 length: é takes two bytes, so five characters come to 6.
        assertEquals(6, parsed.stringBytes(0));

        JSONArray json = new JSONArray(WidgetDisplayList.toJson(bytes));
        JSONObject fill = json.getJSONObject(0);
        assertEquals(0, fill.getInt("k"));
        assertEquals("[1,2,30,40]", fill.getJSONArray("r").toString());
        assertEquals(0xFF112233L, fill.getLong("c"));
        JSONObject text = json.getJSONObject(1);
        // 0xFFFFFFFF comes out as unsigned 4294967295, so colours are not sign-extended in the
        // JSON.
        assertEquals(4294967295L, text.getLong("c"));
        assertEquals(7, text.getInt("f"));
        assertEquals(5.5, text.getDouble("x"), 0);
        assertEquals("héllo", text.getString("t"));
    }

    @Test
    public void decodesPathAndGradientPayloads() throws Exception {
        // Kind 9 carries 3 op bytes packed into 0x00020100, read as 0, 1, 2, then four floats and
        // 1 read back as e; kind 6 carries four floats, a stop count of 2, then a position and a
        // colour per stop.
        byte[] bytes = list(2, 0, new int[]{
                9, 1, 3, 4, 0x00020100, bits(1), bits(2), bits(3), bits(4), 1,
                6, bits(0), bits(0), bits(10), bits(0), 2, bits(0), 0xFF000000, bits(1), 0xFFFFFFFF,
        });
        JSONArray json = new JSONArray(WidgetDisplayList.toJson(bytes));
        JSONObject path = json.getJSONObject(0).getJSONObject("p");
        assertEquals("[0,1,2]", path.getJSONArray("o").toString());
        assertEquals(4, path.getJSONArray("v").length());
        assertEquals(1, path.getInt("e"));
        JSONObject gradient = json.getJSONObject(1);
        assertEquals(4, gradient.getJSONArray("a").length());
        assertEquals(4, gradient.getJSONArray("s").length());
    }

    @Test
    public void nonFiniteFloatsReadAsZero() throws Exception {
        byte[] bytes = list(1, 0, new int[]{1, 0xFF000000, bits(Float.NaN)});
        // NaN reads back as 0, a value JSON can represent.
        assertEquals(0, new JSONArray(WidgetDisplayList.toJson(bytes)).getJSONObject(0).getDouble("w"), 0);
    }

    @Test
    public void rejectsMalformedLists() {
        byte[] good = list(1, 0, new int[]{0, 0});
        // Even a well-formed list is refused with 0 as the second argument.
        assertThrows(IllegalArgumentException.class, () -> WidgetDisplayList.parse(good, 0));
        byte[] magic = good.clone();
        // Flips one bit of the first magic byte.
        magic[0] ^= 1;
        assertThrows(IllegalArgumentException.class, () -> WidgetDisplayList.parse(magic, 10));
        // More strings than commands.
        assertThrows(IllegalArgumentException.class, () -> WidgetDisplayList.parse(list(0, 0, new int[0], "a"), 10));
        // A string length past the end of the data.
        byte[] longString = list(1, 0, new int[]{0, 0}, "abcd");
        // The length of "abcd" sits 8 bytes from the end, before its 4 data bytes; 9 reaches past
        // the data.
        longString[longString.length - 8] = 9;
        assertThrows(IllegalArgumentException.class, () -> WidgetDisplayList.parse(longString, 10));
        // A command that reads past the command section gives an error object, not an array.
        assertTrue(WidgetDisplayList.toJson(list(1, 0, new int[]{1, 0xFF000000})).startsWith("{\"error\""));
        // A list with no strings refuses index 0.
        assertThrows(IllegalArgumentException.class, () -> WidgetDisplayList.parse(good, 10).string(0));
    }
}
