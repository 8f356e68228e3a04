/*
 * Defines the wire form of story data: the five-double placement of a media area, a story item
 * with an optional call and optional media, and a request for one peer's stories. Each concrete
 * type's readParams reads fields in the order its serializeToStream writes them after the
 * constructor id, so the two methods must change together. Static TLdeserialize methods pick the
 * class from a constructor id the caller has already read. For an unknown id they pass null to the
 * shared TLObject helper. The request turns its reply into a vector whose elements are each read
 * as a story item.
 */
package org.telegram.tgnet.tl;

import org.telegram.tgnet.InputSerializedData;
import org.telegram.tgnet.OutputSerializedData;
import org.telegram.tgnet.TLMethod;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.Vector;

/** Story TL types; the position of an area on a surface (the wallet card's stickers), a peer's active stories. */
public class TL_stories {

    /**
     * Holds the five doubles on the abstract type, so callers can read them without casting to the
     * single concrete subtype.
     */
    public abstract static class MediaAreaCoordinates extends TLObject {
        public double x;
        public double y;
        public double w;
        public double h;
        public double rotation;

        public static MediaAreaCoordinates TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            // Only one constructor id is recognised; any other id passes null to the shared
            // helper, and the exception flag governs what happens then.
            MediaAreaCoordinates result = constructor != TL_mediaAreaCoordinates.constructor ? null : new TL_mediaAreaCoordinates();
            return TLdeserialize(MediaAreaCoordinates.class, result, stream, constructor, exception);
        }
    }

    // mediaAreaCoordinates x:double y:double w:double h:double rotation:double = MediaAreaCoordinates;
    public static class TL_mediaAreaCoordinates extends MediaAreaCoordinates {
        public static final int constructor = 0x03d1ea4e;

        /**
         * The caller has already consumed the constructor id, so this starts at x and reads x, y,
         * w, h and rotation in the order serializeToStream writes them.
         */
        public void readParams(InputSerializedData stream, boolean exception) {
            x = stream.readDouble(exception);
            y = stream.readDouble(exception);
            w = stream.readDouble(exception);
            h = stream.readDouble(exception);
            rotation = stream.readDouble(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            // The id goes first so a reader can choose the class before reading the five doubles.
            stream.writeInt32(constructor);
            stream.writeDouble(x);
            stream.writeDouble(y);
            stream.writeDouble(w);
            stream.writeDouble(h);
            stream.writeDouble(rotation);
        }
    }

    /** A posted story, its video in media (a live one is played through a LivePlayer). */
    public abstract static class StoryItem extends TLObject {
    }

    // storyItem flags:# id:int date:int expire_date:int call:flags.0?InputGroupCall media:flags.1?MessageMedia = StoryItem
    public static class TL_storyItem extends StoryItem {
        public static final int constructor = 0xef317400;

        public int flags;
        public int id;
        public int date;
        public int expire_date;
        /** A live story's broadcast. */
        public TLRPC.InputGroupCall call;
        public TLRPC.MessageMedia media;

        public static TL_storyItem TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            TL_storyItem result = constructor != TL_storyItem.constructor ? null : new TL_storyItem();
            return TLdeserialize(TL_storyItem.class, result, stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            // Flags are read first because their bits decide which optional fields follow: bit 1
            // means a call follows, bit 2 means media follows, and a flags value of 3 means both,
            // in that order.
            flags = stream.readInt32(exception);
            id = stream.readInt32(exception);
            date = stream.readInt32(exception);
            expire_date = stream.readInt32(exception);
            if ((flags & 1) != 0) {
                // The nested call carries its own constructor id, which is read here and used to
                // pick its class before its body is read.
                call = TLRPC.InputGroupCall.TLdeserialize(stream, stream.readInt32(exception), exception);
            }
            if ((flags & 2) != 0) {
                media = TLRPC.MessageMedia.TLdeserialize(stream, stream.readInt32(exception), exception);
            }
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // Bits 1 and 2 are recomputed from which fields are non-null, so the flags word always
            // matches what is written; other bits are kept. Example: flags 1 with call null and
            // media set becomes 1 & ~1 = 0, then 0 | 2 = 2.
            flags = call != null ? flags | 1 : flags & ~1;
            flags = media != null ? flags | 2 : flags & ~2;
            stream.writeInt32(flags);
            stream.writeInt32(id);
            stream.writeInt32(date);
            stream.writeInt32(expire_date);
            // Optional parts are written in the same order readParams expects them, call before
            // media.
            if (call != null) {
                call.serializeToStream(stream);
            }
            if (media != null) {
                media.serializeToStream(stream);
            }
        }
    }

    // stories.getPeerStories peer:InputPeer = Vector<StoryItem>
    public static class TL_getPeerStories extends TLMethod<Vector<TL_storyItem>> {
        public static final int constructor = 0x0021c4db;

        public TLRPC.InputPeer peer;

        public Vector<TL_storyItem> deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            // Each vector element is read through TL_storyItem.TLdeserialize, so an element with
            // another constructor id goes to that method's null path.
            return Vector.TLDeserialize(stream, constructor, exception, TL_storyItem::TLdeserialize);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            peer = TLRPC.InputPeer.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // peer is written without a null check, so it must be set before the request is
            // serialized.
            peer.serializeToStream(stream);
        }
    }
}
