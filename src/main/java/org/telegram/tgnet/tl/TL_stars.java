package org.telegram.tgnet.tl;

import org.telegram.tgnet.InputSerializedData;
import org.telegram.tgnet.OutputSerializedData;
import org.telegram.tgnet.TLObject;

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
}
