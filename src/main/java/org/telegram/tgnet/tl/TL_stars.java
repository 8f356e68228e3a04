package org.telegram.tgnet.tl;

import org.telegram.tgnet.InputSerializedData;
import org.telegram.tgnet.OutputSerializedData;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

/** Star gift TL types. */
public class TL_stars {

    public abstract static class StarGiftAttribute extends TLObject {
        public static StarGiftAttribute TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            StarGiftAttribute result = constructor != starGiftAttributeBackdrop.constructor ? null : new starGiftAttributeBackdrop();
            return TLdeserialize(StarGiftAttribute.class, result, stream, constructor, exception);
        }
    }

    // starGiftAttributeBackdrop center_color:int edge_color:int pattern_color:int text_color:int = StarGiftAttribute;
    public static class starGiftAttributeBackdrop extends StarGiftAttribute {
        public static final int constructor = 0xc512baa2;
        public int center_color;
        public int edge_color;
        public int pattern_color;
        public int text_color;

        public void readParams(InputSerializedData stream, boolean exception) {
            center_color = stream.readInt32(exception);
            edge_color = stream.readInt32(exception);
            pattern_color = stream.readInt32(exception);
            text_color = stream.readInt32(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(center_color);
            stream.writeInt32(edge_color);
            stream.writeInt32(pattern_color);
            stream.writeInt32(text_color);
        }
    }


    public abstract static class StarGift extends TLObject {
        public static StarGift TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            StarGift result = constructor != TL_starGiftUnique.constructor ? null : new TL_starGiftUnique();
            return TLdeserialize(StarGift.class, result, stream, constructor, exception);
        }
    }

    // starGiftUnique id:long title:string slug:string = StarGift;
    public static class TL_starGiftUnique extends StarGift {
        public static final int constructor = 0x600c48c5;
        public long id;
        public String title;
        public String slug;

        public void readParams(InputSerializedData stream, boolean exception) {
            id = stream.readInt64(exception);
            title = stream.readString(exception);
            slug = stream.readString(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(id);
            stream.writeString(title);
            stream.writeString(slug);
        }
    }

    public abstract static class InputSavedStarGift extends TLObject {
        public static InputSavedStarGift TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            InputSavedStarGift result = null;
            switch (constructor) {
                case TL_inputSavedStarGiftSlug.constructor: result = new TL_inputSavedStarGiftSlug(); break;
                case TL_inputSavedStarGiftChat.constructor: result = new TL_inputSavedStarGiftChat(); break;
            }
            return TLdeserialize(InputSavedStarGift.class, result, stream, constructor, exception);
        }
    }

    // inputSavedStarGiftSlug slug:string = InputSavedStarGift;
    public static class TL_inputSavedStarGiftSlug extends InputSavedStarGift {
        public static final int constructor = 0x2085c238;
        public String slug;

        public void readParams(InputSerializedData stream, boolean exception) {
            slug = stream.readString(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(slug);
        }
    }

    // inputSavedStarGiftChat peer:InputPeer saved_id:long = InputSavedStarGift;
    public static class TL_inputSavedStarGiftChat extends InputSavedStarGift {
        public static final int constructor = 0xf101aa7f;
        public TLRPC.InputPeer peer;
        public long saved_id;

        public void readParams(InputSerializedData stream, boolean exception) {
            peer = TLRPC.InputPeer.TLdeserialize(stream, stream.readInt32(exception), exception);
            saved_id = stream.readInt64(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            peer.serializeToStream(stream);
            stream.writeInt64(saved_id);
        }
    }
}
