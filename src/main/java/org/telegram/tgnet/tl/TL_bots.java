/*
 * Encodes a bot's profile widget and two requests about it. TL_botProfileWidget packs two
 * flag-only booleans, a mandatory payload and two optional parts behind one flags int.
 * getProfileWidgetPublicData sends a bot and a long hash, and getProfileWidgetQueryAnswer sends a
 * bot, a query type and raw bytes. Each request decodes its reply with a dispatcher from TLRPC.
 */
package org.telegram.tgnet.tl;

import org.telegram.tgnet.InputSerializedData;
import org.telegram.tgnet.OutputSerializedData;
import org.telegram.tgnet.TLMethod;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

/** Bot TL types: the widget a bot shows on its profile, its public data and its queries. */
public class TL_bots {
    // botProfileWidget flags:# can_query:flags.0?true background_query:flags.1?true payload:bytes chat_data:flags.2?string public_data:flags.3?string public_data_hash:flags.3?long = BotProfileWidget;
    public static class TL_botProfileWidget extends TLObject {
        public static final int constructor = 0x55796599;
        /**
         * The masks are 1 for can_query, 2 for background_query, 4 for chat_data and 8 for the
         * public_data pair.
         */
        public int flags;
        public boolean can_query;
        public boolean background_query;
        public byte[] payload;
        public String chat_data;
        public String public_data;
        public long public_data_hash;

        public static TL_botProfileWidget TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            TL_botProfileWidget result = constructor != TL_botProfileWidget.constructor ? null : new TL_botProfileWidget();
            return TLdeserialize(TL_botProfileWidget.class, result, stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            can_query = hasFlag(flags, 1);
            background_query = hasFlag(flags, 2);
            // payload is not guarded by a flag, so it always comes right after flags.
            payload = stream.readByteArray(exception);
            if (hasFlag(flags, 4))
                chat_data = stream.readString(exception);
            // Mask 8 covers two fields: public_data and its hash are read together or not at all.
            if (hasFlag(flags, 8)) {
                public_data = stream.readString(exception);
                public_data_hash = stream.readInt64(exception);
            }
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // Flags are rebuilt from the fields. For example, can_query true, chat_data set and
            // public_data null sets bits 1 and 4 and clears 2 and 8, which is 5 when no other bits
            // are set.
            flags = setFlag(flags, 1, can_query);
            flags = setFlag(flags, 2, background_query);
            flags = setFlag(flags, 4, chat_data != null);
            // Only public_data decides bit 8, so a public_data_hash set while public_data is null
            // is not written.
            flags = setFlag(flags, 8, public_data != null);
            stream.writeInt32(flags);
            // The payload is written without a condition, which matches the read side.
            stream.writeByteArray(payload);
            if (hasFlag(flags, 4))
                stream.writeString(chat_data);
            if (hasFlag(flags, 8)) {
                stream.writeString(public_data);
                stream.writeInt64(public_data_hash);
            }
        }
    }

    // bots.getProfileWidgetPublicData bot:InputUser hash:long = messages.WidgetPublicData;
    public static class getProfileWidgetPublicData extends TLMethod<TLRPC.messages_WidgetPublicData> {
        public static final int constructor = 0x72a0d773;
        public TLRPC.InputUser bot;
        public long hash;

        public TLRPC.messages_WidgetPublicData deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return TLRPC.messages_WidgetPublicData.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            bot = TLRPC.InputUser.TLdeserialize(stream, stream.readInt32(exception), exception);
            // The order bot then hash must match the writer.
            hash = stream.readInt64(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            bot.serializeToStream(stream);
            stream.writeInt64(hash);
        }
    }

    // bots.getProfileWidgetQueryAnswer bot:InputUser query_type:WidgetQueryType data:bytes = messages.BotWidgetQueryAnswer;
    public static class getProfileWidgetQueryAnswer extends TLMethod<TLRPC.TL_messages_botWidgetQueryAnswer> {
        public static final int constructor = 0x1fe6ede5;
        public TLRPC.InputUser bot;
        /**
         * query_type can be any of several kinds and carries its own constructor int ahead of
         * data.
         */
        public TLRPC.WidgetQueryType query_type;
        public byte[] data;

        public TLRPC.TL_messages_botWidgetQueryAnswer deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return TLRPC.TL_messages_botWidgetQueryAnswer.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            bot = TLRPC.InputUser.TLdeserialize(stream, stream.readInt32(exception), exception);
            query_type = TLRPC.WidgetQueryType.TLdeserialize(stream, stream.readInt32(exception), exception);
            // Reads bot, then the query type, then the byte array, in the order serializeToStream
            // writes them.
            data = stream.readByteArray(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // bot and query_type must both be set, and each writes its own constructor int ahead
            // of its fields.
            bot.serializeToStream(stream);
            query_type.serializeToStream(stream);
            stream.writeByteArray(data);
        }
    }
}
