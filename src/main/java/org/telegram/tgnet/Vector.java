/*
 * Reads and writes TL vectors in three shapes: a Vector object holding boxed items, static helpers
 * that return or take a plain ArrayList, and variants for bare int and string items. Object items
 * go through readItems, which reads each item's constructor from the stream and hands it to a
 * caller-supplied TLDeserializer. TLDeserialize and deserialize check the vector constructor
 * first, while readParams expects it to have been consumed already. serialize and serializeInt
 * write the vector constructor, the count, then each item in list order.
 */
package org.telegram.tgnet;

import java.util.ArrayList;

/**
 * A boxed TL vector: the vector constructor, an int32 count, then the items. Object items are
 * boxed (each with its own constructor); int and string items are bare.
 */
// vector {t:Type} # [ t ] = Vector t
public class Vector<T extends TLObject> extends TLObject {
    public static final int constructor = 0x501a4a14;

    /** Reads one boxed item whose constructor has been read already. */
    public interface TLDeserializer<T> {
        /**
         * The constructor comes as a separate argument because readItems reads it off the stream
         * first; returning null makes readItems stop reading.
         */
        T deserialize(InputSerializedData stream, int constructor, boolean exception);
    }

    /**
     * Fixed per instance, so readParams can decode items without the caller naming their type
     * again.
     */
    private final TLDeserializer<T> itemDeserializer;
    public ArrayList<T> objects = new ArrayList<>();

    public Vector(TLDeserializer<T> itemDeserializer) {
        this.itemDeserializer = itemDeserializer;
    }

    /** The answer to a request that returns a vector of objects. */
    public static <T extends TLObject> Vector<T> TLDeserialize(InputSerializedData stream, int constructor, boolean exception, TLDeserializer<T> itemDeserializer) {
        // On a mismatch the constructor is reported through doThrowOrLog, and if that returns, the
        // result is null, so callers passing exception false must handle a null vector.
        if (constructor != Vector.constructor) {
            TLParseException.doThrowOrLog(stream, "Vector", constructor, exception);
            return null;
        }
        Vector<T> result = new Vector<>(itemDeserializer);
        result.readParams(stream, exception);
        return result;
    }

    @Override
    public void readParams(InputSerializedData stream, boolean exception) {
        // Replaces objects with a fresh list rather than appending, so reading twice keeps only
        // the second vector's items.
        objects = readItems(stream, itemDeserializer, exception);
    }

    @Override
    public void serializeToStream(OutputSerializedData stream) {
        // serialize writes the vector constructor itself, so this output reads back through
        // TLDeserialize, which consumes that constructor before calling readParams.
        serialize(stream, objects);
    }

    private static <T> ArrayList<T> readItems(InputSerializedData stream, TLDeserializer<T> deserializer, boolean exception) {
        int count = stream.readInt32(exception);
        // A negative count gives capacity 0 and the loop below never runs, so for a count of -1
        // the result is an empty list.
        ArrayList<T> result = new ArrayList<>(Math.max(0, count));
        for (int i = 0; i < count; i++) {
            T item = deserializer.deserialize(stream, stream.readInt32(exception), exception);
            // After an unknown item the rest of the stream can't be placed; stop there.
            if (item == null) {
                break;
            }
            result.add(item);
        }
        return result;
    }

    private static boolean readHeader(InputSerializedData stream, boolean exception) {
        int magic = stream.readInt32(exception);
        if (magic != constructor) {
            TLParseException.doThrowOrLog(stream, "Vector", magic, exception);
            return false;
        }
        return true;
    }

    public static <T extends TLObject> ArrayList<T> deserialize(InputSerializedData stream, TLDeserializer<T> deserializer, boolean exception) {
        // On a wrong header the caller gets an empty list, not null, so an empty result can mean
        // zero items or a bad header.
        return readHeader(stream, exception) ? readItems(stream, deserializer, exception) : new ArrayList<>();
    }

    public static void serialize(OutputSerializedData stream, ArrayList<? extends TLObject> objects) {
        stream.writeInt32(constructor);
        // For two items the output is the constructor, the int32 2, then each item as its own
        // serializeToStream writes it.
        stream.writeInt32(objects.size());
        for (int i = 0; i < objects.size(); i++) {
            objects.get(i).serializeToStream(stream);
        }
    }

    public static ArrayList<Integer> deserializeInt(InputSerializedData stream, boolean exception) {
        ArrayList<Integer> result = new ArrayList<>();
        if (readHeader(stream, exception)) {
            // Unlike readItems, each element is a bare int32 with no constructor, and a failed
            // header skips reading the count entirely.
            for (int i = 0, count = stream.readInt32(exception); i < count; i++) {
                result.add(stream.readInt32(exception));
            }
        }
        return result;
    }

    public static void serializeInt(OutputSerializedData stream, ArrayList<Integer> values) {
        stream.writeInt32(constructor);
        stream.writeInt32(values.size());
        for (int i = 0; i < values.size(); i++) {
            stream.writeInt32(values.get(i));
        }
    }

    /** A vector of bare strings, as an answer. */
    public static class Strings extends TLObject {
        public ArrayList<String> values = new ArrayList<>();

        /**
         * A wrong constructor passes a null instance, together with that constructor, to the
         * inherited TLdeserialize.
         */
        public static Strings TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            Strings result = constructor != Vector.constructor ? null : new Strings();
            return TLdeserialize(Strings.class, result, stream, constructor, exception);
        }

        @Override
        public void readParams(InputSerializedData stream, boolean exception) {
            // Appends to values rather than replacing it, so a reused instance keeps its earlier
            // strings; the count is read once in the loop initializer.
            for (int i = 0, count = stream.readInt32(exception); i < count; i++) {
                values.add(stream.readString(exception));
            }
        }

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(values.size());
            for (int i = 0; i < values.size(); i++) {
                stream.writeString(values.get(i));
            }
        }
    }
}
