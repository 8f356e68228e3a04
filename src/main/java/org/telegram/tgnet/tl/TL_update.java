/*
 * Defines two update types in the general Update family: one carries a message hash string, the
 * other a 64-bit bot id and a chat-data string. Each readParams reads the fields in the order its
 * serializeToStream writes them after the constructor id. Neither type declares its own static
 * TLdeserialize.
 */
package org.telegram.tgnet.tl;

import org.telegram.tgnet.InputSerializedData;
import org.telegram.tgnet.OutputSerializedData;
import org.telegram.tgnet.TLRPC;

public class TL_update {

    // updateSentWalletTransaction msg_hash:string = Update;
    public static class TL_updateSentWalletTransaction extends TLRPC.Update {
        public static final int constructor = 0x36627611;
        public String msg_hash;

        public void readParams(InputSerializedData stream, boolean exception) {
            msg_hash = stream.readString(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(msg_hash);
        }
    }

    // updateBotProfileWidgetData bot_id:long chat_data:string = Update;
    public static class TL_updateBotProfileWidgetData extends TLRPC.Update {
        public static final int constructor = 0xe8c61aa8;
        public long bot_id;
        public String chat_data;

        public void readParams(InputSerializedData stream, boolean exception) {
            // The 64-bit bot id comes before the string, matching the write order in
            // serializeToStream.
            bot_id = stream.readInt64(exception);
            chat_data = stream.readString(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(bot_id);
            stream.writeString(chat_data);
        }
    }
}
