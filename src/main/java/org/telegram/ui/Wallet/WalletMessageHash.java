/*
 * Computes a lowercase hex SHA-256 hash for a serialized cell tree that has one root. normalized
 * reads the header and every cell into parallel arrays, then hashes the cells from last to first
 * so each cell's children are already hashed. It then finds a body cell through bodyOf and hashes
 * a rebuilt cell made from the root's bits plus the body's depth and hash. Any malformed or
 * truncated input yields null instead of an exception.
 */
package org.telegram.ui.Wallet;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.telegram.messenger.Utilities;

final class WalletMessageHash {
    private static final int MAX_REFS = 4;
    /**
     * Sizes the mask and also marks its final set bits; (277 + 7) / 8 gives a 35-byte mask
     * spanning 280 bits.
     */
    private static final int NORMALIZED_BITS = 277;

    private WalletMessageHash() {
    }

    // Parses a serialized cell tree and returns the hex hash of the normalized root cell, or null if it can't be parsed.
    static String normalized(byte[] bytes) {
        try {
            var in = ByteBuffer.wrap(bytes);
            // serialized cell tree magic header
            if (in.getInt() != 0xb5ee9c72) {
                return null;
            }
            int flags = in.get() & 255;
            int sizeBytes = flags & 7;
            int offsetBytes = in.get() & 255;
            if (sizeBytes < 1 || sizeBytes > 4 || offsetBytes < 1 || offsetBytes > 8) {
                return null;
            }
            int cells = (int) uint(in, sizeBytes);
            long roots = uint(in, sizeBytes);
            // These two fields are read only to move the buffer forward; their values are never
            // used.
            uint(in, sizeBytes);
            uint(in, offsetBytes);
            // Each cell takes at least two bytes, so a cell count above the input length cannot
            // fit; rejecting it also bounds the arrays allocated below.
            if (roots != 1 || cells < 1 || cells > bytes.length) {
                return null;
            }
            int root = (int) uint(in, sizeBytes);
            // skip the cell offset index if present
            if ((flags & 0x80) != 0) {
                ((Buffer) in).position(in.position() + cells * offsetBytes);
            }

            byte[][] cellBytes = new byte[cells][];
            int[][] refs = new int[cells][];
            int[] dataBits = new int[cells];
            for (int i = 0; i < cells; i++) {
                int refCount = in.get() & 255;
                int descriptor = in.get() & 255;
                if (refCount > MAX_REFS) {
                    return null;
                }
                dataBits[i] = descriptor;
                // Descriptor 5 gives 3 data bytes and descriptor 4 gives 2.
                cellBytes[i] = new byte[(descriptor + 1) / 2];
                in.get(cellBytes[i]);
                refs[i] = new int[refCount];
                for (int r = 0; r < refCount; r++) {
                    refs[i][r] = (int) uint(in, sizeBytes);
                    // Each reference must point to a later cell, which rules out cycles and lets
                    // the hashing loop run backwards with every child already hashed.
                    if (refs[i][r] <= i || refs[i][r] >= cells) {
                        return null;
                    }
                }
            }

            // hash cells from leaves to root, tracking each cell's depth
            int[] depth = new int[cells];
            byte[][] hashes = new byte[cells][];
            for (int i = cells - 1; i >= 0; i--) {
                var digest = MessageDigest.getInstance("SHA-256");
                digest.update((byte) refs[i].length);
                digest.update((byte) dataBits[i]);
                digest.update(cellBytes[i]);
                for (int ref : refs[i]) {
                    // A leaf keeps depth 0, and a cell whose children have depths 0 and 2 gets
                    // depth 3; each child's depth is written as two big-endian bytes before all
                    // the child hashes.
                    depth[i] = Math.max(depth[i], depth[ref] + 1);
                    digest.update((byte) (depth[ref] >> 8));
                    digest.update((byte) depth[ref]);
                }
                for (int ref : refs[i]) {
                    digest.update(hashes[ref]);
                }
                hashes[i] = digest.digest();
            }

            int body = bodyOf(cellBytes[root], refs[root]);
            if (body < 0) {
                return null;
            }
            var mask = new byte[(NORMALIZED_BITS + 7) / 8];
            setBit(mask, 0);
            // Copies bits 4 through 270 of the root into the same mask positions; a root shorter
            // than 271 bits throws and ends in the catch.
            for (int i = 0; i < 267; i++) {
                if (bit(cellBytes[root], 4 + i)) {
                    setBit(mask, 4 + i);
                }
            }
            setBit(mask, NORMALIZED_BITS - 1);
            setBit(mask, NORMALIZED_BITS);
            var digest = MessageDigest.getInstance("SHA-256");
            digest.update(new byte[]{1, 69});
            digest.update(mask);
            digest.update((byte) (depth[body] >> 8));
            digest.update((byte) depth[body]);
            digest.update(hashes[body]);
            return Utilities.bytesToHex(digest.digest()).toLowerCase(Locale.ROOT);
        } catch (RuntimeException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    // Skips the root cell's header fields and returns the index of the body cell, or -1 if there is none.
    private static int bodyOf(byte[] data, int[] refs) {
        // The first seven bits must read 1,0,0,0,1,0,0, or the root has no body.
        if (!bit(data, 0) || bit(data, 1) || bit(data, 2) || bit(data, 3) || !bit(data, 4) || bit(data, 5) || bit(data, 6)) {
            return -1;
        }
        int at = 271;
        int initLength = 0;
        for (int i = 0; i < 4; i++) {
            // Reads a 4-bit big-endian count; bits 0101 give 5, so 40 bits are skipped next.
            initLength = (initLength << 1) | (bit(data, at++) ? 1 : 0);
        }
        at += initLength * 8;
        // Optional fields are skipped according to their flag bits, so the final bit's position
        // depends on which flags are set.
        if (bit(data, at++)) {
            if (!bit(data, at++)) {
                if (bit(data, at++)) {
                    at += 5;
                }
                if (bit(data, at++)) {
                    at += 2;
                }
                at += 3;
            }
        }
        // A set final bit selects the last reference as the body; with no references the result is
        // -1.
        return bit(data, at) && refs.length > 0 ? refs[refs.length - 1] : -1;
    }

    private static boolean bit(byte[] data, int at) {
        // Bits count from the most significant bit of each byte, so index 9 is the second-highest
        // bit of data[1].
        return ((data[at / 8] >> (7 - at % 8)) & 1) != 0;
    }

    private static void setBit(byte[] data, int at) {
        data[at / 8] |= (byte) (1 << (7 - at % 8));
    }

    // Reads a big-endian unsigned integer of the given byte size.
    private static long uint(ByteBuffer in, int size) {
        long value = 0;
        for (int i = 0; i < size; i++) {
            // Bytes 01 02 03 with size 3 give 0x010203, which is 66051.
            value = (value << 8) | (in.get() & 255);
        }
        return value;
    }
}
