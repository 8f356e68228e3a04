package org.telegram.tgnet;

/**
 * A stream that TL objects read themselves from. With {@code exception} set, a read past the end
 * throws; without it, the read is logged and gives zero, false or null.
 */
public interface InputSerializedData {

    int readInt32(boolean exception);

    long readInt64(boolean exception);

    double readDouble(boolean exception);

    /** Reads a TL Bool: the boolTrue or boolFalse constructor. */
    boolean readBool(boolean exception);

    /** Reads a TL string: UTF-8 bytes with a 1- or 4-byte length, padded to 4. */
    String readString(boolean exception);

    /** Reads TL bytes, laid out like a string. */
    byte[] readByteArray(boolean exception);

    /** Where the bytes came from, for parse-failure reports. */
    TLDataSourceType getDataSourceType();
}
