package org.telegram.tgnet.tl;

import org.telegram.tgnet.InputSerializedData;
import org.telegram.tgnet.OutputSerializedData;
import org.telegram.tgnet.TLObject;

/** Story TL types; here the position of an area on a surface (the wallet card's stickers). */
public class TL_stories {

    public abstract static class MediaAreaCoordinates extends TLObject {
        public double x;
        public double y;
        public double w;
        public double h;
        public double rotation;

        public static MediaAreaCoordinates TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            MediaAreaCoordinates result = constructor != TL_mediaAreaCoordinates.constructor ? null : new TL_mediaAreaCoordinates();
            return TLdeserialize(MediaAreaCoordinates.class, result, stream, constructor, exception);
        }
    }

    // mediaAreaCoordinates x:double y:double w:double h:double rotation:double = MediaAreaCoordinates;
    public static class TL_mediaAreaCoordinates extends MediaAreaCoordinates {
        public static final int constructor = 0x03d1ea4e;

        public void readParams(InputSerializedData stream, boolean exception) {
            x = stream.readDouble(exception);
            y = stream.readDouble(exception);
            w = stream.readDouble(exception);
            h = stream.readDouble(exception);
            rotation = stream.readDouble(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeDouble(x);
            stream.writeDouble(y);
            stream.writeDouble(w);
            stream.writeDouble(h);
            stream.writeDouble(rotation);
        }
    }

    /** A posted story (a live one is played through a LivePlayer). */
    public abstract static class StoryItem extends TLObject {
    }
}
