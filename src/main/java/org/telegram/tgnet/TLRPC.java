package org.telegram.tgnet;

import java.util.ArrayList;

/**
 * The app's TL types. Each class reads and writes itself in the TL binary layout. A class whose
 * constructor the app's schema files don't give carries the TL line it implements in a comment
 * above it; its constructor is the CRC32 of that line (without the semicolon).
 */
public class TLRPC {

    public abstract static class Bool extends TLObject {
        public static Bool TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            Bool result = null;
            switch (constructor) {
                case TL_boolFalse.constructor:
                    result = new TL_boolFalse();
                    break;
                case TL_boolTrue.constructor:
                    result = new TL_boolTrue();
                    break;
            }
            return TLdeserialize(Bool.class, result, stream, constructor, exception);
        }
    }

    // boolFalse = Bool;
    public static class TL_boolFalse extends Bool {
        public static final int constructor = 0xbc799737;

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    // boolTrue = Bool;
    public static class TL_boolTrue extends Bool {
        public static final int constructor = 0x997275b5;

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    // rpc_error error_code:int error_message:string = RpcError;
    public static class TL_error extends TLObject {
        public static final int constructor = 0x2144ca19;
        public int code;
        public String text;

        public static TL_error TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            TL_error result = constructor != TL_error.constructor ? null : new TL_error();
            return TLdeserialize(TL_error.class, result, stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            code = stream.readInt32(exception);
            text = stream.readString(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(code);
            stream.writeString(text);
        }
    }

    public abstract static class Peer extends TLObject {
        public long channel_id;

        public static Peer TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            Peer result = constructor != TL_peerChannel.constructor ? null : new TL_peerChannel();
            return TLdeserialize(Peer.class, result, stream, constructor, exception);
        }
    }

    // peerChannel channel_id:long = Peer;
    public static class TL_peerChannel extends Peer {
        public static final int constructor = 0xa2a5371e;

        public void readParams(InputSerializedData stream, boolean exception) {
            channel_id = stream.readInt64(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(channel_id);
        }
    }

    public abstract static class InputPeer extends TLObject {
        public static InputPeer TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            InputPeer result = null;
            switch (constructor) {
                case TL_inputPeerEmpty.constructor:
                    result = new TL_inputPeerEmpty();
                    break;
                case TL_inputPeerChannel.constructor:
                    result = new TL_inputPeerChannel();
                    break;
                case TL_inputPeerChannelFromMessage.constructor:
                    result = new TL_inputPeerChannelFromMessage();
                    break;
            }
            return TLdeserialize(InputPeer.class, result, stream, constructor, exception);
        }
    }

    // inputPeerEmpty = InputPeer;
    public static class TL_inputPeerEmpty extends InputPeer {
        public static final int constructor = 0x7f3b18ea;

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    // inputPeerChannel channel_id:long access_hash:long = InputPeer;
    public static class TL_inputPeerChannel extends InputPeer {
        public static final int constructor = 0x27bcbbfc;
        public long channel_id;
        public long access_hash;

        public void readParams(InputSerializedData stream, boolean exception) {
            channel_id = stream.readInt64(exception);
            access_hash = stream.readInt64(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(channel_id);
            stream.writeInt64(access_hash);
        }
    }

    // inputPeerChannelFromMessage peer:InputPeer msg_id:int channel_id:long = InputPeer;
    public static class TL_inputPeerChannelFromMessage extends InputPeer {
        public static final int constructor = 0xbd2a0840;
        public InputPeer peer;
        public int msg_id;
        public long channel_id;

        public void readParams(InputSerializedData stream, boolean exception) {
            peer = InputPeer.TLdeserialize(stream, stream.readInt32(exception), exception);
            msg_id = stream.readInt32(exception);
            channel_id = stream.readInt64(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            peer.serializeToStream(stream);
            stream.writeInt32(msg_id);
            stream.writeInt64(channel_id);
        }
    }

    public abstract static class User extends TLObject {
        public int flags;
        public long id;
        public long access_hash;
        public String first_name;
        public String last_name;
        public String phone;

        public static User TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            User result = constructor != TL_user.constructor ? null : new TL_user();
            return TLdeserialize(User.class, result, stream, constructor, exception);
        }
    }

    // user flags:# id:long access_hash:flags.0?long first_name:flags.1?string last_name:flags.2?string phone:flags.3?string = User;
    public static class TL_user extends User {
        public static final int constructor = 0xd3ac7314;

        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            id = stream.readInt64(exception);
            if (hasFlag(flags, 1))
                access_hash = stream.readInt64(exception);
            if (hasFlag(flags, 2))
                first_name = stream.readString(exception);
            if (hasFlag(flags, 4))
                last_name = stream.readString(exception);
            if (hasFlag(flags, 8))
                phone = stream.readString(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            flags = setFlag(flags, 1, access_hash != 0);
            flags = setFlag(flags, 2, first_name != null);
            flags = setFlag(flags, 4, last_name != null);
            flags = setFlag(flags, 8, phone != null);
            stream.writeInt32(flags);
            stream.writeInt64(id);
            if (hasFlag(flags, 1))
                stream.writeInt64(access_hash);
            if (hasFlag(flags, 2))
                stream.writeString(first_name);
            if (hasFlag(flags, 4))
                stream.writeString(last_name);
            if (hasFlag(flags, 8))
                stream.writeString(phone);
        }
    }

    public abstract static class Chat extends TLObject {
        public int flags;
        public boolean min;
        public long id;
        public long access_hash;
        public String title;

        public static Chat TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            Chat result = constructor != TL_channel.constructor ? null : new TL_channel();
            return TLdeserialize(Chat.class, result, stream, constructor, exception);
        }
    }

    // channel flags:# min:flags.0?true id:long access_hash:flags.1?long title:string = Chat;
    public static class TL_channel extends Chat {
        public static final int constructor = 0x83c1524a;

        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            min = hasFlag(flags, 1);
            id = stream.readInt64(exception);
            if (hasFlag(flags, 2))
                access_hash = stream.readInt64(exception);
            title = stream.readString(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            flags = setFlag(flags, 1, min);
            flags = setFlag(flags, 2, access_hash != 0);
            stream.writeInt32(flags);
            stream.writeInt64(id);
            if (hasFlag(flags, 2))
                stream.writeInt64(access_hash);
            stream.writeString(title);
        }
    }

    public abstract static class Message extends TLObject {
        public int id;
        public Peer peer_id;
        public int date;
        public String message;

        public static Message TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            Message result = constructor != TL_message.constructor ? null : new TL_message();
            return TLdeserialize(Message.class, result, stream, constructor, exception);
        }
    }

    // message id:int peer_id:Peer date:int message:string = Message;
    public static class TL_message extends Message {
        public static final int constructor = 0x887dc903;

        public void readParams(InputSerializedData stream, boolean exception) {
            id = stream.readInt32(exception);
            peer_id = Peer.TLdeserialize(stream, stream.readInt32(exception), exception);
            date = stream.readInt32(exception);
            message = stream.readString(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(id);
            peer_id.serializeToStream(stream);
            stream.writeInt32(date);
            stream.writeString(message);
        }
    }

    public abstract static class Updates extends TLObject {
        public static Updates TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            Updates result = constructor != TL_updatesTooLong.constructor ? null : new TL_updatesTooLong();
            return TLdeserialize(Updates.class, result, stream, constructor, exception);
        }
    }

    // updatesTooLong = Updates;
    public static class TL_updatesTooLong extends Updates {
        public static final int constructor = 0xe317af7e;

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    // sponsoredMessage flags:# random_id:bytes url:string title:string message:string button_text:string sponsor_info:flags.0?string additional_info:flags.1?string = SponsoredMessage;
    public static class TL_sponsoredMessage extends TLObject {
        public static final int constructor = 0xb066ddd0;
        public int flags;
        public byte[] random_id;
        public String url;
        public String title;
        public String message;
        public String button_text;
        public String sponsor_info;
        public String additional_info;

        public static TL_sponsoredMessage TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            TL_sponsoredMessage result = constructor != TL_sponsoredMessage.constructor ? null : new TL_sponsoredMessage();
            return TLdeserialize(TL_sponsoredMessage.class, result, stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            random_id = stream.readByteArray(exception);
            url = stream.readString(exception);
            title = stream.readString(exception);
            message = stream.readString(exception);
            button_text = stream.readString(exception);
            if (hasFlag(flags, 1))
                sponsor_info = stream.readString(exception);
            if (hasFlag(flags, 2))
                additional_info = stream.readString(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            flags = setFlag(flags, 1, sponsor_info != null);
            flags = setFlag(flags, 2, additional_info != null);
            stream.writeInt32(flags);
            stream.writeByteArray(random_id);
            stream.writeString(url);
            stream.writeString(title);
            stream.writeString(message);
            stream.writeString(button_text);
            if (hasFlag(flags, 1))
                stream.writeString(sponsor_info);
            if (hasFlag(flags, 2))
                stream.writeString(additional_info);
        }
    }

    public abstract static class messages_SponsoredMessages extends TLObject {
        public int flags;
        public int posts_between;
        public int first_after_posts;
        public ArrayList<TL_sponsoredMessage> messages = new ArrayList<>();
        public ArrayList<Chat> chats = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();

        public static messages_SponsoredMessages TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            messages_SponsoredMessages result = null;
            switch (constructor) {
                case TL_messages_sponsoredMessages.constructor:
                    result = new TL_messages_sponsoredMessages();
                    break;
                case TL_messages_sponsoredMessagesEmpty.constructor:
                    result = new TL_messages_sponsoredMessagesEmpty();
                    break;
            }
            return TLdeserialize(messages_SponsoredMessages.class, result, stream, constructor, exception);
        }
    }

    // messages.sponsoredMessages flags:# posts_between:flags.0?int first_after_posts:flags.3?int messages:Vector<SponsoredMessage> chats:Vector<Chat> users:Vector<User> = messages.SponsoredMessages;
    public static class TL_messages_sponsoredMessages extends messages_SponsoredMessages {
        public static final int constructor = 0xc047f15d;

        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            if (hasFlag(flags, 1))
                posts_between = stream.readInt32(exception);
            if (hasFlag(flags, 8))
                first_after_posts = stream.readInt32(exception);
            messages = Vector.deserialize(stream, TL_sponsoredMessage::TLdeserialize, exception);
            chats = Vector.deserialize(stream, Chat::TLdeserialize, exception);
            users = Vector.deserialize(stream, User::TLdeserialize, exception);
        }

        // Flags are written as stored: bits 1 and 8 say whether the spacing values are sent.
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(flags);
            if (hasFlag(flags, 1))
                stream.writeInt32(posts_between);
            if (hasFlag(flags, 8))
                stream.writeInt32(first_after_posts);
            Vector.serialize(stream, messages);
            Vector.serialize(stream, chats);
            Vector.serialize(stream, users);
        }
    }

    // messages.sponsoredMessagesEmpty = messages.SponsoredMessages;
    public static class TL_messages_sponsoredMessagesEmpty extends messages_SponsoredMessages {
        public static final int constructor = 0x1839490f;

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    public abstract static class JSONValue extends TLObject {
        public static JSONValue TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            JSONValue result = null;
            switch (constructor) {
                case TL_jsonNull.constructor:
                    result = new TL_jsonNull();
                    break;
                case TL_jsonBool.constructor:
                    result = new TL_jsonBool();
                    break;
                case TL_jsonNumber.constructor:
                    result = new TL_jsonNumber();
                    break;
                case TL_jsonString.constructor:
                    result = new TL_jsonString();
                    break;
                case TL_jsonArray.constructor:
                    result = new TL_jsonArray();
                    break;
                case TL_jsonObject.constructor:
                    result = new TL_jsonObject();
                    break;
            }
            return TLdeserialize(JSONValue.class, result, stream, constructor, exception);
        }
    }

    // jsonNull = JSONValue;
    public static class TL_jsonNull extends JSONValue {
        public static final int constructor = 0x3f6d7b68;

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    // jsonBool value:Bool = JSONValue;
    public static class TL_jsonBool extends JSONValue {
        public static final int constructor = 0xc7345e6a;
        public boolean value;

        public void readParams(InputSerializedData stream, boolean exception) {
            value = stream.readBool(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeBool(value);
        }
    }

    // jsonNumber value:double = JSONValue;
    public static class TL_jsonNumber extends JSONValue {
        public static final int constructor = 0x2be0dfa4;
        public double value;

        public void readParams(InputSerializedData stream, boolean exception) {
            value = stream.readDouble(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeDouble(value);
        }
    }

    // jsonString value:string = JSONValue;
    public static class TL_jsonString extends JSONValue {
        public static final int constructor = 0xb71e767a;
        public String value;

        public void readParams(InputSerializedData stream, boolean exception) {
            value = stream.readString(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(value);
        }
    }

    // jsonArray value:Vector<JSONValue> = JSONValue;
    public static class TL_jsonArray extends JSONValue {
        public static final int constructor = 0x9f2b5ce2;
        public ArrayList<JSONValue> value = new ArrayList<>();

        public void readParams(InputSerializedData stream, boolean exception) {
            value = Vector.deserialize(stream, JSONValue::TLdeserialize, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            Vector.serialize(stream, value);
        }
    }

    // jsonObject value:Vector<JSONObjectValue> = JSONValue;
    public static class TL_jsonObject extends JSONValue {
        public static final int constructor = 0xbbad48e5;
        public ArrayList<TL_jsonObjectValue> value = new ArrayList<>();

        public void readParams(InputSerializedData stream, boolean exception) {
            value = Vector.deserialize(stream, TL_jsonObjectValue::TLdeserialize, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            Vector.serialize(stream, value);
        }
    }

    // jsonObjectValue key:string value:JSONValue = JSONObjectValue;
    public static class TL_jsonObjectValue extends TLObject {
        public static final int constructor = 0xc0de1bd9;
        public String key;
        public JSONValue value;

        public static TL_jsonObjectValue TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            TL_jsonObjectValue result = constructor != TL_jsonObjectValue.constructor ? null : new TL_jsonObjectValue();
            return TLdeserialize(TL_jsonObjectValue.class, result, stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            key = stream.readString(exception);
            value = JSONValue.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(key);
            value.serializeToStream(stream);
        }
    }
}
