/*
 * Holds TL-encoded bytes in one growable array used both ways: writes append at length, and reads
 * advance position from 0 toward length. Each read first checks the bytes left with has(), so
 * position never passes length. ConnectionsManager writes a request into an instance sized by
 * getObjectSize and takes the bytes with toByteArray; answers are wrapped in an instance tagged
 * NETWORK and read in place. cleanup empties the buffer, after which toByteArray gives an empty
 * array and every read fails its check.
 */
package org.telegram.tgnet;

import org.telegram.messenger.FileLog;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A byte buffer in the TL binary layout: ints and longs little-endian, strings and bytes with a
 * 1-byte length (below 254) or the byte 254 and a 3-byte length, then padding to 4 bytes.
 * Writes append at the end and the buffer grows; reads go forward from the start.
 */
public class SerializedData implements InputSerializedData, OutputSerializedData {

    /**
     * May be longer than length; only the bytes before length are content.
     */
    private byte[] buffer;
    private int length;
    private int position;
    private final TLDataSourceType dataSourceType;

    public SerializedData() {
        this(32);
    }

    /** An empty buffer for writing, sized for {@code size} bytes. */
    public SerializedData(int size) {
        // At least 4 bytes, so the first growth step never starts from a tiny array.
        buffer = new byte[Math.max(size, 4)];
        dataSourceType = TLDataSourceType.LOCAL;
    }

    /** A buffer to read {@code data} from; the app's own saved bytes. */
    public SerializedData(byte[] data) {
        this(data, TLDataSourceType.LOCAL);
    }

    public SerializedData(byte[] data, TLDataSourceType dataSourceType) {
        // Uses the given array itself, not a copy; length covers all of it and reading starts at
        // 0.
        buffer = data;
        length = data.length;
        this.dataSourceType = dataSourceType;
    }

    /** The bytes written (or given), start to end. */
    public byte[] toByteArray() {
        return Arrays.copyOf(buffer, length);
    }

    public void cleanup() {
        buffer = new byte[0];
        length = 0;
        position = 0;
    }

    @Override
    public TLDataSourceType getDataSourceType() {
        return dataSourceType;
    }

    private void writeByte(int b) {
        if (length == buffer.length) {
            // Doubles, with 16 as the floor: a 4-byte buffer grows to 16 and then 32, and an
            // emptied 0-byte buffer grows to 16.
            buffer = Arrays.copyOf(buffer, Math.max(16, buffer.length * 2));
        }
        buffer[length++] = (byte) b;
    }

    private void writeRaw(byte[] b) {
        for (byte x : b) {
            writeByte(x);
        }
    }

    @Override
    public void writeInt32(int x) {
        for (int i = 0; i < 4; i++) {
            // Low byte first: 0x01020304 goes out as 04 03 02 01.
            writeByte(x >> (i * 8));
        }
    }

    @Override
    public void writeInt64(long x) {
        // Low word first, which with the little-endian words gives the whole long in little-endian
        // order.
        writeInt32((int) x);
        writeInt32((int) (x >> 32));
    }

    @Override
    public void writeDouble(double d) {
        writeInt64(Double.doubleToRawLongBits(d));
    }

    @Override
    public void writeBool(boolean value) {
        writeInt32(value ? TLRPC.TL_boolTrue.constructor : TLRPC.TL_boolFalse.constructor);
    }

    @Override
    public void writeString(String s) {
        writeByteArray(s.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void writeByteArray(byte[] b) {
        int header;
        // A 5-byte array takes 1 length byte + 5 = 6, then 2 padding bytes, 8 in all; a 300-byte
        // array takes 254 then 2C 01 00, and 4 + 300 = 304 needs no padding.
        if (b.length <= 253) {
            writeByte(b.length);
            header = 1;
        } else {
            writeByte(254);
            writeByte(b.length);
            writeByte(b.length >> 8);
            writeByte(b.length >> 16);
            header = 4;
        }
        writeRaw(b);
        for (int padding = (4 - (header + b.length) % 4) % 4; padding > 0; padding--) {
            writeByte(0);
        }
    }

    /** False (and a log, or a throw with {@code exception}) when fewer than {@code n} bytes are left. */
    private boolean has(int n, boolean exception) {
        if (position + n <= length) {
            return true;
        }
        RuntimeException e = new RuntimeException("read " + n + " bytes at " + position + " of " + length);
        if (exception) {
            throw e;
        }
        FileLog.e(e);
        return false;
    }

    @Override
    public int readInt32(boolean exception) {
        if (!has(4, exception)) {
            return 0;
        }
        int x = 0;
        for (int i = 0; i < 4; i++) {
            // Masking each byte stops sign extension; only the top byte, shifted by 24, sets the
            // sign.
            x |= (buffer[position++] & 0xff) << (i * 8);
        }
        return x;
    }

    @Override
    public long readInt64(boolean exception) {
        // Checks all 8 bytes up front, so both halves are read or neither.
        if (!has(8, exception)) {
            return 0;
        }
        // The mask matters: a low word of 0xFFFFFFFF reads as int −1 and, unmasked, would fill the
        // high 32 bits with ones.
        long low = readInt32(exception) & 0xffffffffL;
        return low | ((long) readInt32(exception) << 32);
    }

    @Override
    public double readDouble(boolean exception) {
        return Double.longBitsToDouble(readInt64(exception));
    }

    @Override
    public boolean readBool(boolean exception) {
        int constructor = readInt32(exception);
        if (constructor == TLRPC.TL_boolTrue.constructor) {
            return true;
        }
        // Any other constructor goes to doThrowOrLog; if that returns, the value reads as false.
        if (constructor != TLRPC.TL_boolFalse.constructor) {
            TLParseException.doThrowOrLog(this, "Bool", constructor, exception);
        }
        return false;
    }

    @Override
    public String readString(boolean exception) {
        byte[] b = readByteArray(exception);
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    @Override
    public byte[] readByteArray(boolean exception) {
        if (!has(1, exception)) {
            return null;
        }
        int count = buffer[position++] & 0xff;
        int header = 1;
        // A first byte of 254 marks a 3-byte little-endian length, making the header 4 bytes.
        if (count == 254) {
            if (!has(3, exception)) {
                return null;
            }
            count = (buffer[position] & 0xff) | ((buffer[position + 1] & 0xff) << 8) | ((buffer[position + 2] & 0xff) << 16);
            position += 3;
            header = 4;
        }
        int padding = (4 - (header + count) % 4) % 4;
        // One check covers the data and its padding, so the read either takes both or nothing, and
        // position ends on a 4-byte boundary from the field's start.
        if (!has(count + padding, exception)) {
            return null;
        }
        byte[] b = Arrays.copyOfRange(buffer, position, position + count);
        position += count + padding;
        return b;
    }
}
