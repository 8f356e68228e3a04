package org.telegram.tgnet.tl;

import org.telegram.tgnet.InputSerializedData;
import org.telegram.tgnet.OutputSerializedData;
import org.telegram.tgnet.TLMethod;
import org.telegram.tgnet.TLRPC;

/** Account TL methods: a wallpaper by its slug. */
public class TL_account {
    // account.getWallPaper wallpaper:InputWallPaper = WallPaper
    public static class getWallPaper extends TLMethod<TLRPC.WallPaper> {
        public static final int constructor = 0xfc8ddbea;
        public TLRPC.InputWallPaper wallpaper;

        public TLRPC.WallPaper deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return TLRPC.WallPaper.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            wallpaper = TLRPC.InputWallPaper.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            wallpaper.serializeToStream(stream);
        }
    }
}
