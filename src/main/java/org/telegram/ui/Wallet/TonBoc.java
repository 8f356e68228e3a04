/*
 * Builds serialized TON bag-of-cells data, mainly a StateInit whose root cell points to optional
 * code and data trees. parse reads an existing single-root bag into Cell objects, append copies
 * those cells into one shared list with rebased reference indices, and serialize writes the list
 * back out. serialize sizes each field to the smallest width that fits and ends with a CRC32C
 * checksum. Integers are big-endian except the checksum, which is written low byte first.
 */
package org.telegram.ui.Wallet;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public final class TonBoc {


    /**
     * Header constant checked by parse and written first by serialize.
     */
    private static final int MAGIC = 0xb5ee9c72;

    private TonBoc() {
    }


    /**
     * Returns a bag whose root holds presence bits for code and data plus references to their root
     * cells, with code before data when both are given.
     */
    public static byte[] stateInit(byte[] code, byte[] data) {
        // Null or empty inputs count as absent, so their bit stays clear and no reference is
        // added.
        final Bag codeBag = code != null && code.length > 0 ? parse(code) : null;
        final Bag dataBag = data != null && data.length > 0 ? parse(data) : null;

        // The root is added first, so it sits at index 0, which serialize writes as the root
        // index.
        final ArrayList<Cell> cells = new ArrayList<>();
        final Cell root = new Cell();
        cells.add(root);

        final ArrayList<Integer> refs = new ArrayList<>();
        if (codeBag != null) {
            refs.add(append(cells, codeBag));
        }
        if (dataBag != null) {
            refs.add(append(cells, dataBag));
        }
        // Presence bits for code and data, shifted into the root cell's leading bits
        final int bits = (codeBag != null ? 4 : 0) | (dataBag != null ? 2 : 0);
        // Example: with code and data present, bits is 6, so the byte is 6<<3|4 = 52. With code
        // only it is 4<<3|4 = 36, and with neither it is 4.
        root.data = new byte[]{(byte) (bits << 3 | 4)};
        root.refs = new int[refs.size()];
        for (int i = 0; i < root.refs.length; ++i) {
            root.refs[i] = refs.get(i);
        }
        root.refsDescriptor = root.refs.length;
        // A data descriptor of 1 gives (1+1)/2 = 1 data byte, matching the single byte set above.
        root.dataDescriptor = 1;

        return serialize(cells);
    }

    /**
     * Copies a parsed bag's cells to the end of target and shifts each reference by the old list
     * size. Example: with the root at 0 and a 3-cell code bag, base is 1, so code ref 2 becomes 3
     * and a code root of 0 is returned as 1.
     */
    private static int append(ArrayList<Cell> target, Bag bag) {
        final int base = target.size();
        for (Cell source : bag.cells) {
            final Cell copy = new Cell();
            copy.refsDescriptor = source.refsDescriptor;
            copy.dataDescriptor = source.dataDescriptor;
            copy.data = source.data;
            copy.refs = new int[source.refs.length];
            for (int i = 0; i < copy.refs.length; ++i) {
                copy.refs[i] = source.refs[i] + base;
            }
            target.add(copy);
        }
        return bag.root + base;
    }

    /**
     * Reads the header, then every cell in order; the checksum after the cells is not read. Throws
     * IllegalArgumentException on a wrong magic, on more or fewer than one root, or on cells with
     * cached hashes.
     */
    static Bag parse(byte[] b) {
        int pos = 0;
        final int magic = readInt(b, pos, 4);
        pos += 4;
        if (magic != MAGIC) {
            throw new IllegalArgumentException("Unsupported BOC");
        }

        // Bit 7 of the flags byte says an offset index is present; the low three bits give the
        // width in bytes of cell counts and references.
        final int flags = b[pos++] & 0xff;
        final boolean hasIdx = (flags & 128) != 0;
        final int refBytes = flags & 7;
        final int offBytes = b[pos++] & 0xff;
        final int cells = readInt(b, pos, refBytes);
        pos += refBytes;
        final int roots = readInt(b, pos, refBytes);
        // Steps past the roots field and over one more reference-width field and one offset-width
        // field, which are not read.
        pos += refBytes + refBytes + offBytes;

        if (roots != 1) {
            throw new IllegalArgumentException("Expected one root cell");
        }

        final int root = readInt(b, pos, refBytes);
        pos += refBytes;
        // The offset index is not needed because cells are read one after another.
        if (hasIdx) {
            pos += cells * offBytes;
        }

        final Bag result = new Bag();
        result.root = root;
        for (int i = 0; i < cells; ++i) {
            final Cell cell = new Cell();
            cell.refsDescriptor = b[pos++] & 0xff;
            cell.dataDescriptor = b[pos++] & 0xff;
            if ((cell.refsDescriptor & 16) != 0) {
                throw new IllegalArgumentException("Cells with cached hashes are not supported");
            }
            final int refs = cell.refsDescriptor & 7;
            // The data byte count rounds the descriptor up by half: descriptors 3 and 4 both give
            // 2 bytes.
            final int dataBytes = (cell.dataDescriptor + 1) / 2;
            cell.data = new byte[dataBytes];
            System.arraycopy(b, pos, cell.data, 0, dataBytes);
            pos += dataBytes;
            cell.refs = new int[refs];
            for (int j = 0; j < refs; ++j) {
                cell.refs[j] = readInt(b, pos, refBytes);
                pos += refBytes;
            }
            result.cells.add(cell);
        }
        return result;
    }

    /**
     * Writes a single-root bag with no index, using cell list order as the index order.
     */
    private static byte[] serialize(ArrayList<Cell> cells) {
        // References only need to hold indices below the cell count, so their width comes from the
        // count: 255 cells fit in 1 byte, 256 need 2.
        final int refBytes = bytesFor(cells.size());
        int payload = 0;
        for (Cell cell : cells) {
            // Each cell takes two descriptor bytes, its data bytes and one reference field per
            // child.
            payload += 2 + cell.data.length + cell.refs.length * refBytes;
        }
        final int offBytes = Math.max(1, bytesFor(payload));

        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeInt(out, MAGIC, 4);
        // No index; bit 6 marks the CRC32C appended after the body.
        out.write(refBytes | (1 << 6));
        out.write(offBytes);
        // The header fields are the cell count, one root, a zero field of reference width, the
        // payload size and root index 0.
        writeInt(out, cells.size(), refBytes);
        writeInt(out, 1, refBytes);
        writeInt(out, 0, refBytes);
        writeInt(out, payload, offBytes);
        writeInt(out, 0, refBytes);

        for (Cell cell : cells) {
            out.write(cell.refsDescriptor);
            out.write(cell.dataDescriptor);
            out.write(cell.data, 0, cell.data.length);
            for (int ref : cell.refs) {
                writeInt(out, ref, refBytes);
            }
        }

        // The checksum covers everything written so far, header included.
        final byte[] raw = out.toByteArray();
        final int crc = crc32c(raw);
        final byte[] full = new byte[raw.length + 4];
        System.arraycopy(raw, 0, full, 0, raw.length);
        full[raw.length] = (byte) crc;
        full[raw.length + 1] = (byte) (crc >>> 8);
        full[raw.length + 2] = (byte) (crc >>> 16);
        full[raw.length + 3] = (byte) (crc >>> 24);
        return full;
    }

    /**
     * Smallest width from 1 to 4 bytes that holds value as unsigned: 0 and 255 give 1, 256 gives
     * 2, and negative values give 4.
     */
    private static int bytesFor(int value) {
        int r = 1;
        while (r < 4 && (value >>> (8 * r)) != 0) {
            r++;
        }
        return r;
    }

    /**
     * Reads size bytes big-endian; more than 4 bytes would shift the earliest ones out of the int.
     */
    private static int readInt(byte[] b, int pos, int size) {
        int r = 0;
        for (int i = 0; i < size; ++i) {
            r = (r << 8) | (b[pos + i] & 255);
        }
        return r;
    }

    /**
     * Writes the low size bytes of value big-endian, so larger values lose their high bytes.
     */
    private static void writeInt(ByteArrayOutputStream out, int value, int size) {
        for (int i = size - 1; i >= 0; --i) {
            out.write((value >>> (8 * i)) & 255);
        }
    }

    /**
     * Lazily filled lookup table for crc32c, built on first use and reused afterwards.
     */
    private static int[] crcTable;

    private static int crc32c(byte[] b) {
        if (crcTable == null) {
            final int[] table = new int[256];
            for (int i = 0; i < 256; ++i) {
                int crc = i;
                for (int j = 0; j < 8; ++j) {
                    crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x82f63b78 : crc >>> 1;
                }
                table[i] = crc;
            }
            crcTable = table;
        }
        // The register starts with all bits set and the result is inverted at the end, as standard
        // CRC32C requires.
        int crc = 0xffffffff;
        for (byte item : b) {
            crc = crcTable[(crc ^ item) & 255] ^ (crc >>> 8);
        }
        return ~crc;
    }

    /**
     * A parsed bag: its cell list in file order, plus the index of its root cell within that list.
     */
    static final class Bag {
        int root;
        ArrayList<Cell> cells = new ArrayList<>();
    }

    /**
     * The raw descriptor bytes are kept as read, so copies and writes reproduce them unchanged.
     * refs holds indices into the cell list that contains the cell.
     */
    static final class Cell {
        int refsDescriptor;
        int dataDescriptor;
        byte[] data;
        int[] refs;
    }
}
