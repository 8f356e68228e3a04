package org.telegram.tgnet;

/**
 * A stream that TL objects write themselves to, in the TL binary layout.
 */
public interface OutputSerializedData {

    void writeInt32(int x);

    void writeInt64(long x);

    void writeDouble(double d);

    /** Writes a TL Bool: the boolTrue or boolFalse constructor. */
    void writeBool(boolean value);

    /** Writes a TL string: UTF-8 bytes with a 1- or 4-byte length, padded to 4. */
    void writeString(String s);

    /** Writes TL bytes, laid out like a string. */
    void writeByteArray(byte[] b);
}
