/*
 * Checks the TL byte layout that SerializedData writes and reads back: length-prefixed strings and
 * byte arrays padded to four bytes, and little-endian integers.
 */
package org.telegram.tgnet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SerializedDataTest {

    @Test
    public void shortStringsHaveOneByteLengthAndPadToFour() {
        SerializedData out = new SerializedData();
        out.writeString("abc");
        out.writeString("abcd");
        out.writeInt32(7);
        byte[] b = out.toByteArray();
        // "abc" takes 1 length byte plus 3, which is 4; "abcd" takes 1 + 4 = 5, padded to 8; the
        // int32 takes 4, for 16 in all.
        assertEquals(4 + 8 + 4, b.length);
        // b[4] is the second string's one-byte length.
        assertEquals(4, b[4]);

        SerializedData in = new SerializedData(b);
        assertEquals("abc", in.readString(true));
        assertEquals("abcd", in.readString(true));
        assertEquals(7, in.readInt32(true));
    }

    @Test
    public void bytesFrom254OnHaveFourByteLength() {
        byte[] payload = new byte[254];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) i;
        }
        SerializedData out = new SerializedData();
        out.writeByteArray(payload);
        out.writeInt64(0x0102030405060708L);
        byte[] b = out.toByteArray();
        // At 254 bytes the length takes four bytes: 254 as a marker, then 254 in three
        // little-endian bytes; 4 + 254 = 258 pads to 260, and the long adds 8.
        assertEquals(260 + 8, b.length);
        assertArrayEquals(new byte[]{(byte) 254, (byte) 254, 0, 0}, new byte[]{b[0], b[1], b[2], b[3]});
        // The long is little-endian: its low byte 8 comes first at 260, and its high byte 1 comes
        // last at 267.
        assertEquals(8, b[260]);
        assertEquals(1, b[267]);

        SerializedData in = new SerializedData(b);
        assertArrayEquals(payload, in.readByteArray(true));
        assertEquals(0x0102030405060708L, in.readInt64(true));
    }
}
