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
        public long user_id;
        public long chat_id;
        public long channel_id;

        public static Peer TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            Peer result = null;
            switch (constructor) {
                case TL_peerUser.constructor:
                    result = new TL_peerUser();
                    break;
                case TL_peerChat.constructor:
                    result = new TL_peerChat();
                    break;
                case TL_peerChannel.constructor:
                    result = new TL_peerChannel();
                    break;
            }
            return TLdeserialize(Peer.class, result, stream, constructor, exception);
        }
    }

    // peerUser user_id:long = Peer;
    public static class TL_peerUser extends Peer {
        public static final int constructor = 0x59511722;

        public void readParams(InputSerializedData stream, boolean exception) {
            user_id = stream.readInt64(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(user_id);
        }
    }

    // peerChat chat_id:long = Peer;
    public static class TL_peerChat extends Peer {
        public static final int constructor = 0x36c6019a;

        public void readParams(InputSerializedData stream, boolean exception) {
            chat_id = stream.readInt64(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(chat_id);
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
                case TL_inputPeerSelf.constructor:
                    result = new TL_inputPeerSelf();
                    break;
                case TL_inputPeerUser.constructor:
                    result = new TL_inputPeerUser();
                    break;
                case TL_inputPeerChat.constructor:
                    result = new TL_inputPeerChat();
                    break;
            }
            return TLdeserialize(InputPeer.class, result, stream, constructor, exception);
        }
    }

    // inputPeerSelf = InputPeer;
    public static class TL_inputPeerSelf extends InputPeer {
        public static final int constructor = 0x7da07ec9;

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    // inputPeerUser user_id:long access_hash:long = InputPeer;
    public static class TL_inputPeerUser extends InputPeer {
        public static final int constructor = 0xdde8a54c;
        public long user_id;
        public long access_hash;

        public void readParams(InputSerializedData stream, boolean exception) {
            user_id = stream.readInt64(exception);
            access_hash = stream.readInt64(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(user_id);
            stream.writeInt64(access_hash);
        }
    }

    // inputPeerChat chat_id:long = InputPeer;
    public static class TL_inputPeerChat extends InputPeer {
        public static final int constructor = 0x35a95cb9;
        public long chat_id;

        public void readParams(InputSerializedData stream, boolean exception) {
            chat_id = stream.readInt64(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(chat_id);
        }
    }

    public abstract static class InputUser extends TLObject {
        public long user_id;
        public long access_hash;

        public static InputUser TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            InputUser result = null;
            switch (constructor) {
                case TL_inputUserSelf.constructor:
                    result = new TL_inputUserSelf();
                    break;
                case TL_inputUser.constructor:
                    result = new TL_inputUser();
                    break;
            }
            return TLdeserialize(InputUser.class, result, stream, constructor, exception);
        }
    }

    // inputUserSelf = InputUser;
    public static class TL_inputUserSelf extends InputUser {
        public static final int constructor = 0xf7c1b13f;

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    // inputUser user_id:long access_hash:long = InputUser;
    public static class TL_inputUser extends InputUser {
        public static final int constructor = 0xf21158c6;

        public void readParams(InputSerializedData stream, boolean exception) {
            user_id = stream.readInt64(exception);
            access_hash = stream.readInt64(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(user_id);
            stream.writeInt64(access_hash);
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
        public boolean self;
        public boolean bot;
        public boolean premium;
        public String username;

        public static User TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            User result = constructor != TL_user.constructor ? null : new TL_user();
            return TLdeserialize(User.class, result, stream, constructor, exception);
        }
    }

    // user flags:# self:flags.4?true bot:flags.5?true premium:flags.7?true id:long access_hash:flags.0?long first_name:flags.1?string last_name:flags.2?string phone:flags.3?string username:flags.6?string = User;
    public static class TL_user extends User {
        public static final int constructor = 0xc746ff6f;

        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            self = hasFlag(flags, 16);
            bot = hasFlag(flags, 32);
            premium = hasFlag(flags, 128);
            id = stream.readInt64(exception);
            if (hasFlag(flags, 1))
                access_hash = stream.readInt64(exception);
            if (hasFlag(flags, 2))
                first_name = stream.readString(exception);
            if (hasFlag(flags, 4))
                last_name = stream.readString(exception);
            if (hasFlag(flags, 8))
                phone = stream.readString(exception);
            if (hasFlag(flags, 64))
                username = stream.readString(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            flags = setFlag(flags, 1, access_hash != 0);
            flags = setFlag(flags, 2, first_name != null);
            flags = setFlag(flags, 4, last_name != null);
            flags = setFlag(flags, 8, phone != null);
            flags = setFlag(flags, 16, self);
            flags = setFlag(flags, 32, bot);
            flags = setFlag(flags, 64, username != null);
            flags = setFlag(flags, 128, premium);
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
            if (hasFlag(flags, 64))
                stream.writeString(username);
        }
    }

    public abstract static class Chat extends TLObject {
        public int flags;
        public boolean min;
        public boolean creator;
        public boolean megagroup;
        public long id;
        public long access_hash;
        public String title;

        public static Chat TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            Chat result = null;
            switch (constructor) {
                case TL_chat.constructor:
                    result = new TL_chat();
                    break;
                case TL_channel.constructor:
                    result = new TL_channel();
                    break;
            }
            return TLdeserialize(Chat.class, result, stream, constructor, exception);
        }
    }

    // chat id:long title:string = Chat;
    public static class TL_chat extends Chat {
        public static final int constructor = 0xd6775f11;

        public void readParams(InputSerializedData stream, boolean exception) {
            id = stream.readInt64(exception);
            title = stream.readString(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(id);
            stream.writeString(title);
        }
    }

    // channel flags:# min:flags.0?true creator:flags.2?true megagroup:flags.3?true id:long access_hash:flags.1?long title:string = Chat;
    public static class TL_channel extends Chat {
        public static final int constructor = 0xc95605d2;

        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            min = hasFlag(flags, 1);
            creator = hasFlag(flags, 4);
            megagroup = hasFlag(flags, 8);
            id = stream.readInt64(exception);
            if (hasFlag(flags, 2))
                access_hash = stream.readInt64(exception);
            title = stream.readString(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            flags = setFlag(flags, 1, min);
            flags = setFlag(flags, 2, access_hash != 0);
            flags = setFlag(flags, 4, creator);
            flags = setFlag(flags, 8, megagroup);
            stream.writeInt32(flags);
            stream.writeInt64(id);
            if (hasFlag(flags, 2))
                stream.writeInt64(access_hash);
            stream.writeString(title);
        }
    }

    public abstract static class Message extends TLObject {
        public int flags;
        public boolean out;
        public Peer from_id;
        public int id;
        public Peer peer_id;
        public int date;
        public String message;

        public static Message TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            Message result = constructor != TL_message.constructor ? null : new TL_message();
            return TLdeserialize(Message.class, result, stream, constructor, exception);
        }
    }

    // message flags:# out:flags.1?true id:int from_id:flags.8?Peer peer_id:Peer date:int message:string = Message;
    public static class TL_message extends Message {
        public static final int constructor = 0xf05a53ca;

        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            out = hasFlag(flags, 2);
            id = stream.readInt32(exception);
            if (hasFlag(flags, 256))
                from_id = Peer.TLdeserialize(stream, stream.readInt32(exception), exception);
            peer_id = Peer.TLdeserialize(stream, stream.readInt32(exception), exception);
            date = stream.readInt32(exception);
            message = stream.readString(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            flags = setFlag(flags, 2, out);
            flags = setFlag(flags, 256, from_id != null);
            stream.writeInt32(flags);
            stream.writeInt32(id);
            if (hasFlag(flags, 256))
                from_id.serializeToStream(stream);
            peer_id.serializeToStream(stream);
            stream.writeInt32(date);
            stream.writeString(message);
        }
    }

    public abstract static class Updates extends TLObject {
        public static Updates TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            Updates result = null;
            switch (constructor) {
                case TL_updatesTooLong.constructor:
                    result = new TL_updatesTooLong();
                    break;
                case TL_updates.constructor:
                    result = new TL_updates();
                    break;
            }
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

    public abstract static class Dialog extends TLObject {
        public Peer peer;
        public int top_message;
        public int unread_count;
        /** The dialog id the app computes from peer: user id, or minus the chat or channel id. Not sent. */
        public long id;

        public static Dialog TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            Dialog result = constructor != TL_dialog.constructor ? null : new TL_dialog();
            return TLdeserialize(Dialog.class, result, stream, constructor, exception);
        }
    }

    // dialog peer:Peer top_message:int unread_count:int = Dialog;
    public static class TL_dialog extends Dialog {
        public static final int constructor = 0x214a8cdf;

        public void readParams(InputSerializedData stream, boolean exception) {
            peer = Peer.TLdeserialize(stream, stream.readInt32(exception), exception);
            top_message = stream.readInt32(exception);
            unread_count = stream.readInt32(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            peer.serializeToStream(stream);
            stream.writeInt32(top_message);
            stream.writeInt32(unread_count);
        }
    }

    public abstract static class messages_Dialogs extends TLObject {
        public ArrayList<Dialog> dialogs = new ArrayList<>();
        public ArrayList<Message> messages = new ArrayList<>();
        public ArrayList<Chat> chats = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();

        public static messages_Dialogs TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            messages_Dialogs result = constructor != TL_messages_dialogs.constructor ? null : new TL_messages_dialogs();
            return TLdeserialize(messages_Dialogs.class, result, stream, constructor, exception);
        }
    }

    // messages.dialogs dialogs:Vector<Dialog> messages:Vector<Message> chats:Vector<Chat> users:Vector<User> = messages.Dialogs;
    public static class TL_messages_dialogs extends messages_Dialogs {
        public static final int constructor = 0x6a580458;

        public void readParams(InputSerializedData stream, boolean exception) {
            dialogs = Vector.deserialize(stream, Dialog::TLdeserialize, exception);
            messages = Vector.deserialize(stream, Message::TLdeserialize, exception);
            chats = Vector.deserialize(stream, Chat::TLdeserialize, exception);
            users = Vector.deserialize(stream, User::TLdeserialize, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            Vector.serialize(stream, dialogs);
            Vector.serialize(stream, messages);
            Vector.serialize(stream, chats);
            Vector.serialize(stream, users);
        }
    }

    // messages.getDialogs offset_date:int limit:int = messages.Dialogs;
    public static class TL_messages_getDialogs extends TLMethod<messages_Dialogs> {
        public static final int constructor = 0x56a4e3ca;
        public int offset_date;
        public int limit;

        public messages_Dialogs deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return messages_Dialogs.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            offset_date = stream.readInt32(exception);
            limit = stream.readInt32(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(offset_date);
            stream.writeInt32(limit);
        }
    }

    public abstract static class messages_Messages extends TLObject {
        public ArrayList<Message> messages = new ArrayList<>();
        public ArrayList<Chat> chats = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();

        public static messages_Messages TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            messages_Messages result = constructor != TL_messages_messages.constructor ? null : new TL_messages_messages();
            return TLdeserialize(messages_Messages.class, result, stream, constructor, exception);
        }
    }

    // messages.messages messages:Vector<Message> chats:Vector<Chat> users:Vector<User> = messages.Messages;
    public static class TL_messages_messages extends messages_Messages {
        public static final int constructor = 0x2c2c82bf;

        public void readParams(InputSerializedData stream, boolean exception) {
            messages = Vector.deserialize(stream, Message::TLdeserialize, exception);
            chats = Vector.deserialize(stream, Chat::TLdeserialize, exception);
            users = Vector.deserialize(stream, User::TLdeserialize, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            Vector.serialize(stream, messages);
            Vector.serialize(stream, chats);
            Vector.serialize(stream, users);
        }
    }

    // messages.getHistory peer:InputPeer offset_id:int limit:int = messages.Messages;
    public static class TL_messages_getHistory extends TLMethod<messages_Messages> {
        public static final int constructor = 0x8b84c942;
        public InputPeer peer;
        public int offset_id;
        public int limit;

        public messages_Messages deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return messages_Messages.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            peer = InputPeer.TLdeserialize(stream, stream.readInt32(exception), exception);
            offset_id = stream.readInt32(exception);
            limit = stream.readInt32(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            peer.serializeToStream(stream);
            stream.writeInt32(offset_id);
            stream.writeInt32(limit);
        }
    }

    // messages.sendMessage peer:InputPeer message:string random_id:long = Updates;
    public static class TL_messages_sendMessage extends TLMethod<Updates> {
        public static final int constructor = 0x7de1d0e4;
        public InputPeer peer;
        public String message;
        public long random_id;

        public Updates deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return Updates.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            peer = InputPeer.TLdeserialize(stream, stream.readInt32(exception), exception);
            message = stream.readString(exception);
            random_id = stream.readInt64(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            peer.serializeToStream(stream);
            stream.writeString(message);
            stream.writeInt64(random_id);
        }
    }

    public abstract static class Update extends TLObject {
        public static Update TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            Update result = constructor != TL_updateNewMessage.constructor ? null : new TL_updateNewMessage();
            return TLdeserialize(Update.class, result, stream, constructor, exception);
        }
    }

    // updateNewMessage message:Message = Update;
    public static class TL_updateNewMessage extends Update {
        public static final int constructor = 0xc950c973;
        public Message message;

        public void readParams(InputSerializedData stream, boolean exception) {
            message = Message.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            message.serializeToStream(stream);
        }
    }

    // updates updates:Vector<Update> users:Vector<User> chats:Vector<Chat> date:int = Updates;
    public static class TL_updates extends Updates {
        public static final int constructor = 0x3ade92b2;
        public ArrayList<Update> updates = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();
        public ArrayList<Chat> chats = new ArrayList<>();
        public int date;

        public void readParams(InputSerializedData stream, boolean exception) {
            updates = Vector.deserialize(stream, Update::TLdeserialize, exception);
            users = Vector.deserialize(stream, User::TLdeserialize, exception);
            chats = Vector.deserialize(stream, Chat::TLdeserialize, exception);
            date = stream.readInt32(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            Vector.serialize(stream, updates);
            Vector.serialize(stream, users);
            Vector.serialize(stream, chats);
            stream.writeInt32(date);
        }
    }

    // users.getUsers id:Vector<InputUser> = Vector<User>;
    public static class TL_users_getUsers extends TLMethod<Vector<User>> {
        public static final int constructor = 0x5da22cb7;
        public ArrayList<InputUser> id = new ArrayList<>();

        public Vector<User> deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return Vector.TLDeserialize(stream, constructor, exception, User::TLdeserialize);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            id = Vector.deserialize(stream, InputUser::TLdeserialize, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            Vector.serialize(stream, id);
        }
    }

    public abstract static class help_AppConfig extends TLObject {
        public static help_AppConfig TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            help_AppConfig result = null;
            switch (constructor) {
                case TL_help_appConfig.constructor:
                    result = new TL_help_appConfig();
                    break;
                case TL_help_appConfigNotModified.constructor:
                    result = new TL_help_appConfigNotModified();
                    break;
            }
            return TLdeserialize(help_AppConfig.class, result, stream, constructor, exception);
        }
    }

    // help.appConfig hash:int config:JSONValue = help.AppConfig;
    public static class TL_help_appConfig extends help_AppConfig {
        public static final int constructor = 0xdd18782e;
        public int hash;
        public JSONValue config;

        public void readParams(InputSerializedData stream, boolean exception) {
            hash = stream.readInt32(exception);
            config = JSONValue.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(hash);
            config.serializeToStream(stream);
        }
    }

    // help.appConfigNotModified = help.AppConfig;
    public static class TL_help_appConfigNotModified extends help_AppConfig {
        public static final int constructor = 0x7cde641d;

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    // help.getAppConfig hash:int = help.AppConfig;
    public static class TL_help_getAppConfig extends TLMethod<help_AppConfig> {
        public static final int constructor = 0x61e3f854;
        public int hash;

        public help_AppConfig deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return help_AppConfig.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            hash = stream.readInt32(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(hash);
        }
    }
}
