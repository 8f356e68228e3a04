/*
 * Checks TonBoc.stateInit, which builds a serialized bag around a new root cell. The root
 * references the given code and data bags, and their cells are copied after it. Expected bytes are
 * compared literally, and assertCrc checks that each result ends with the CRC32C of everything
 * before it, stored low byte first. Input that is not a bag, or a bag with more than one root,
 * must be rejected with IllegalArgumentException.
 */
package org.telegram.ui.Wallet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.zip.CRC32C;

import org.junit.Test;

public class TonBocTest {

    /**
     * Casts each int to a byte, keeping its low eight bits, so values above 127 can be written as
     * they read.
     */
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    private static void assertCrc(byte[] boc) {
        CRC32C crc = new CRC32C();
        // The checksum covers every byte except the last four, which must hold it low byte first.
        crc.update(boc, 0, boc.length - 4);
        long value = crc.getValue();
        assertArrayEquals(bytes((int) value, (int) (value >>> 8), (int) (value >>> 16), (int) (value >>> 24)),
                Arrays.copyOfRange(boc, boc.length - 4, boc.length));
    }

    @Test
    public void emptyStateInitIsOneCellWithNoFields() {
        byte[] boc = TonBoc.stateInit(null, new byte[0]);
        assertArrayEquals(bytes(0xb5, 0xee, 0x9c, 0x72, 0x41, 0x01, 0x01, 0x01, 0x00, 0x03, 0x00, 0x00, 0x01, 0x04),
                Arrays.copyOf(boc, 14));
        // The 18 bytes are the 14 compared bytes plus 4 checksum bytes.
        assertEquals(18, boc.length);
        assertCrc(boc);
    }

    @Test
    public void codeAndDataBagsBecomeReferencedCells() {
        byte[] leaf = TonBoc.stateInit(null, null);
        // The same leaf bag serves as both code and data.
        byte[] boc = TonBoc.stateInit(leaf, leaf);
        // Root (2 refs, data 0x34) then the copied code cell and data cell, each 00 01 04.
        assertArrayEquals(bytes(0xb5, 0xee, 0x9c, 0x72, 0x41, 0x01, 0x03, 0x01, 0x00, 0x0b, 0x00,
                        0x02, 0x01, 0x34, 0x01, 0x02,
                        0x00, 0x01, 0x04,
                        0x00, 0x01, 0x04),
                Arrays.copyOf(boc, boc.length - 4));
        assertCrc(boc);
    }

    @Test
    public void nestedBagKeepsItsReferencesShifted() {
        // A code bag whose own root references a second cell: refs must move past the new root.
        byte[] code = TonBoc.stateInit(TonBoc.stateInit(null, null), null);
        // Bytes from index 11 up to the checksum are the cells; the last four bytes are left out.
        byte[] boc = TonBoc.stateInit(code, null);
        assertArrayEquals(bytes(0x01, 0x01, 0x24, 0x01, // root: code only
                        0x01, 0x01, 0x24, 0x02,          // code root now points at index 2
                        0x00, 0x01, 0x04),
                Arrays.copyOfRange(boc, 11, boc.length - 4));
    }

    @Test
    public void rejectsForeignOrMultiRootBags() {
        // Eight arbitrary bytes are not a bag.
        assertThrows(IllegalArgumentException.class, () -> TonBoc.stateInit(bytes(1, 2, 3, 4, 5, 6, 7, 8), null));
        byte[] twoRoots = TonBoc.stateInit(null, null);
        // Setting byte 7 of a valid one-root bag to 2 makes it claim two roots, which stateInit
        // must refuse.
        twoRoots[7] = 2;
        assertThrows(IllegalArgumentException.class, () -> TonBoc.stateInit(twoRoots, null));
    }
}
