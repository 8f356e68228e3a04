package org.telegram.tgnet;

/**
 * Base of every TL type. An object writes its own constructor and then its body; reading is split:
 * the caller reads the constructor, picks the class, and the object reads only its body.
 */
public abstract class TLObject {

    /** Reads the body; the constructor has been read already. Types without a body read nothing. */
    public void readParams(InputSerializedData stream, boolean exception) {
    }

    /** Writes the constructor, then the body. */
    public abstract void serializeToStream(OutputSerializedData stream);

    /**
     * Parses the answer to this object sent as a request. Only requests ({@link TLMethod}) have
     * one; any other object has no answer and gives null.
     */
    public TLObject deserializeResponse(InputSerializedData stream, int constructor, boolean exception) {
        return null;
    }

    /** The number of bytes {@link #serializeToStream} writes. */
    public int getObjectSize() {
        SerializedData data = new SerializedData();
        serializeToStream(data);
        int size = data.toByteArray().length;
        data.cleanup();
        return size;
    }

    /**
     * The end of each type's own {@code TLdeserialize}: {@code result} is the object the type chose
     * for {@code constructor}, or null when the constructor is unknown, which is reported (and
     * thrown with {@code exception}).
     */
    public static <T extends TLObject> T TLdeserialize(Class<T> cls, T result, InputSerializedData stream, int constructor, boolean exception) {
        if (result == null) {
            TLParseException.doThrowOrLog(stream, cls.getSimpleName(), constructor, exception);
            return null;
        }
        result.readParams(stream, exception);
        return result;
    }

    /** {@code flag} is a bit value (1, 2, 4, ...), not a bit index. */
    public static int setFlag(int flags, int flag, boolean value) {
        return value ? flags | flag : flags & ~flag;
    }

    public static boolean hasFlag(int flags, int flag) {
        return (flags & flag) != 0;
    }

    /** A copy made by writing {@code object} and reading it back; throws if it can't be read. */
    public static <T extends TLObject> T deepCopy(T object, Vector.TLDeserializer<T> deserializer) {
        SerializedData out = new SerializedData(object.getObjectSize());
        object.serializeToStream(out);
        SerializedData in = new SerializedData(out.toByteArray());
        out.cleanup();
        T copy = deserializer.deserialize(in, in.readInt32(true), true);
        in.cleanup();
        return copy;
    }
}
