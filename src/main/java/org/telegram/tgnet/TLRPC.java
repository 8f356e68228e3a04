/*
 * Holds the app's TL types as nested classes: abstract bases that turn a constructor number into a
 * concrete class, and concrete classes that read and write their own bodies in the TL binary
 * layout. Reading always starts outside the object: a caller reads the 32-bit constructor and
 * passes it to the base type's TLdeserialize. That method creates the matching instance and hands
 * it to TLObject.TLdeserialize, which calls readParams, or reports the unknown number. Writing is
 * self-contained: serializeToStream writes the constructor, recomputes the flags word from the
 * fields where the class does so, then writes fields in the order readParams reads them. Request
 * classes extend TLMethod and read their answer through deserializeResponseT.
 */
package org.telegram.tgnet;

import org.telegram.tgnet.tl.TL_stars;

import java.util.ArrayList;

/**
 * The app's TL types. Each class reads and writes itself in the TL binary layout. A class whose
 * constructor the app's schema files don't give carries the TL line it implements in a comment
 * above it; its constructor is the CRC32 of that line (without the semicolon).
 */
public class TLRPC {

    /**
     * Bool has no body in either form: which of the two constructors arrives is itself the value,
     * so neither subclass overrides readParams and the inherited empty one is enough.
     */
    public abstract static class Bool extends TLObject {
        /**
         * The caller has already read the constructor and passes it in. Any number other than the
         * two listed leaves result null, and the shared TLObject.TLdeserialize then reports it
         * under the name Bool and gives null, or throws when exception is true.
         */
        public static Bool TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            Bool result = null;
            // A switch on the constructor is the pattern every multi-form base in this class
            // follows; adding a form means adding a case here as well as the subclass, or reads of
            // it will be reported as unknown.
            switch (constructor) {
                case TL_boolFalse.constructor:
                    result = new TL_boolFalse();
                    break;
                case TL_boolTrue.constructor:
                    result = new TL_boolTrue();
                    break;
            }
            // Hands the chosen instance, or null, to the common tail, which reads the body with
            // the same exception mode so nested failures behave like this one.
            return TLdeserialize(Bool.class, result, stream, constructor, exception);
        }
    }

    // boolFalse = Bool;
    public static class TL_boolFalse extends Bool {
        /**
         * The constructor alone encodes false; nothing follows it on the wire.
         */
        public static final int constructor = 0xbc799737;

        /**
         * Writes only the constructor, which is the whole encoding of this value.
         */
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    // boolTrue = Bool;
    public static class TL_boolTrue extends Bool {
        /**
         * Counterpart of TL_boolFalse: the constructor alone encodes true, and there is no body to
         * read or write.
         */
        public static final int constructor = 0x997275b5;

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    // rpc_error error_code:int error_message:string = RpcError;
    public static class TL_error extends TLObject {
        /**
         * Error answers use this single constructor; TLdeserialize below accepts exactly this
         * number and treats any other as unknown.
         */
        public static final int constructor = 0x2144ca19;
        public int code;
        public String text;

        /**
         * Single-form types compare instead of switching: result is null exactly when the
         * constructor differs, which sends the stream to the unknown-constructor report instead of
         * reading a wrong body.
         */
        public static TL_error TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            TL_error result = constructor != TL_error.constructor ? null : new TL_error();
            return TLdeserialize(TL_error.class, result, stream, constructor, exception);
        }

        /**
         * The body is a 32-bit code followed by a TL string, in that order; swapping the two reads
         * would make every later read in the stream start at the wrong offset.
         */
        public void readParams(InputSerializedData stream, boolean exception) {
            code = stream.readInt32(exception);
            text = stream.readString(exception);
        }

        /**
         * Mirrors readParams: constructor, code, then text, so an object written here reads back
         * with the same code and text.
         */
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(code);
            stream.writeString(text);
        }
    }

    /**
     * The three id fields sit in the base so callers can read them without casting; each subclass
     * fills exactly one and leaves the other two at 0, so the concrete class tells which id is
     * meaningful.
     */
    public abstract static class Peer extends TLObject {
        public long user_id;
        public long chat_id;
        public long channel_id;

        /**
         * Chooses among user, chat and channel peers. The constructor is not stored on the object,
         * so only its class records which kind was read.
         */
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
            // Unknown peer kinds fall through to the shared report with the name Peer.
            return TLdeserialize(Peer.class, result, stream, constructor, exception);
        }
    }

    // peerUser user_id:long = Peer;
    public static class TL_peerUser extends Peer {
        /**
         * A user peer; only user_id is read and written, so chat_id and channel_id stay 0 on this
         * class.
         */
        public static final int constructor = 0x59511722;

        /**
         * The body is one 64-bit id; the constructor has already been consumed by whoever called
         * Peer.TLdeserialize.
         */
        public void readParams(InputSerializedData stream, boolean exception) {
            user_id = stream.readInt64(exception);
        }

        /**
         * Writes the constructor and user_id only; values put in the other two id fields are not
         * sent.
         */
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(user_id);
        }
    }

    // peerChat chat_id:long = Peer;
    public static class TL_peerChat extends Peer {
        /**
         * A basic-group peer; only chat_id is carried.
         */
        public static final int constructor = 0x36c6019a;

        /**
         * Reads the single 64-bit chat_id.
         */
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
        /**
         * A channel peer; only channel_id is carried.
         */
        public static final int constructor = 0xa2a5371e;

        /**
         * Reads the single 64-bit channel_id.
         */
        public void readParams(InputSerializedData stream, boolean exception) {
            channel_id = stream.readInt64(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(channel_id);
        }
    }

    /**
     * Unlike Peer, InputPeer has no shared fields: each subclass declares its own, so code holding
     * an InputPeer must check its class before reading ids.
     */
    public abstract static class InputPeer extends TLObject {
        /**
         * Six forms are accepted. TL_inputPeerChannelFromMessage contains another InputPeer, so
         * reading it calls this method again for the inner peer before continuing.
         */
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
            // An unknown form gives null, or throws in exception mode, through the common tail.
            return TLdeserialize(InputPeer.class, result, stream, constructor, exception);
        }
    }

    // inputPeerSelf = InputPeer;
    public static class TL_inputPeerSelf extends InputPeer {
        /**
         * Refers to the current account; there is no body, so only the constructor is written.
         */
        public static final int constructor = 0x7da07ec9;

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    // inputPeerUser user_id:long access_hash:long = InputPeer;
    public static class TL_inputPeerUser extends InputPeer {
        /**
         * Both values are 64-bit and always present; with no flags word the body is a fixed 16
         * bytes after the constructor.
         */
        public static final int constructor = 0xdde8a54c;
        public long user_id;
        public long access_hash;

        /**
         * user_id comes before access_hash, matching the write order below.
         */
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
        /**
         * Basic groups are addressed by chat_id alone, without an access_hash, unlike the user and
         * channel forms.
         */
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

    /**
     * InputUser keeps user_id and access_hash in the base; the self form leaves both at 0 because
     * it has no body.
     */
    public abstract static class InputUser extends TLObject {
        public long user_id;
        public long access_hash;

        /**
         * Accepts the self form and the full form; other numbers go to the shared report.
         */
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
        /**
         * The self form writes only its constructor, so any user_id or access_hash set on such an
         * instance is not sent.
         */
        public static final int constructor = 0xf7c1b13f;

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    // inputUser user_id:long access_hash:long = InputUser;
    public static class TL_inputUser extends InputUser {
        /**
         * Body is user_id then access_hash, read into the fields inherited from InputUser.
         */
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
        /**
         * The empty peer has no body; only the constructor is written.
         */
        public static final int constructor = 0x7f3b18ea;

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    // inputPeerChannel channel_id:long access_hash:long = InputPeer;
    public static class TL_inputPeerChannel extends InputPeer {
        /**
         * Channel form: channel_id then access_hash, both required and both 64-bit.
         */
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
        /**
         * Addresses a channel through a message seen in another peer: the nested peer is written
         * in full, constructor included, before msg_id and channel_id.
         */
        public static final int constructor = 0xbd2a0840;
        public InputPeer peer;
        public int msg_id;
        public long channel_id;

        /**
         * The inner peer's constructor is read here and passed down, because
         * InputPeer.TLdeserialize expects it already consumed. With exception false an unknown
         * inner form leaves peer null while reading goes on.
         */
        public void readParams(InputSerializedData stream, boolean exception) {
            peer = InputPeer.TLdeserialize(stream, stream.readInt32(exception), exception);
            msg_id = stream.readInt32(exception);
            channel_id = stream.readInt64(exception);
        }

        /**
         * peer is written without a guard, so it has to be set before this object is serialized.
         */
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // The nested peer writes its own constructor first, which is what lets readParams pick
            // its class back.
            peer.serializeToStream(stream);
            stream.writeInt32(msg_id);
            stream.writeInt64(channel_id);
        }
    }

    /**
     * TL_user is the only subclass; the base keeps every field so callers use User without
     * casting. The booleans are not separate wire values but bits of flags.
     */
    public abstract static class User extends TLObject {
        /**
         * Holds the presence bits exactly as last read or written; serializeToStream overwrites
         * the bits it manages and keeps any others.
         */
        public int flags;
        public long id;
        public long access_hash;
        public String first_name;
        public String last_name;
        public String phone;
        /**
         * self, bot, premium and bot_has_main_app are true-flags: they occupy a bit in flags and
         * no bytes of their own.
         */
        public boolean self;
        public boolean bot;
        public boolean premium;
        public String username;
        public UserProfilePhoto photo;
        public boolean bot_has_main_app;

        /**
         * Accepts only TL_user's constructor; any other number yields null and a report under the
         * name User.
         */
        public static User TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            User result = constructor != TL_user.constructor ? null : new TL_user();
            return TLdeserialize(User.class, result, stream, constructor, exception);
        }
    }

    // user flags:# self:flags.4?true bot:flags.5?true premium:flags.7?true bot_has_main_app:flags.9?true id:long access_hash:flags.0?long first_name:flags.1?string last_name:flags.2?string phone:flags.3?string username:flags.6?string photo:flags.8?UserProfilePhoto = User;
    public static class TL_user extends User {
        /**
         * Bit values used by this class: 1 access_hash, 2 first_name, 4 last_name, 8 phone, 16
         * self, 32 bot, 64 username, 128 premium, 256 photo, 512 bot_has_main_app. Each is a bit
         * value passed to hasFlag or setFlag, not a bit index.
         */
        public static final int constructor = 0x9a6a4c47;

        public void readParams(InputSerializedData stream, boolean exception) {
            // flags has to come first because it decides which optional fields follow; reading any
            // other field before it would misplace the whole body.
            flags = stream.readInt32(exception);
            // True-flags are decoded straight from the bits with no read: for example flags 0x30
            // (16 + 32) gives self and bot true and premium false.
            self = hasFlag(flags, 16);
            bot = hasFlag(flags, 32);
            premium = hasFlag(flags, 128);
            bot_has_main_app = hasFlag(flags, 512);
            // id is always present and sits between flags and the optional fields, so its position
            // never depends on any bit.
            id = stream.readInt64(exception);
            // Optional fields are read only when their bit is set and in schema order; a field
            // whose bit is clear keeps its default, 0 for access_hash and null for the strings.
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
            // The photo's constructor is read here and handed to UserProfilePhoto.TLdeserialize,
            // which knows only one form.
            if (hasFlag(flags, 256))
                photo = UserProfilePhoto.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // flags is rebuilt from the fields before it is written, so the bits match what
            // follows. Example: access_hash 5 and first_name set with everything else empty or
            // false gives bits 1 and 2, so flags 3 if no other bits were stored. An access_hash of
            // 0 counts as absent and is not sent.
            flags = setFlag(flags, 1, access_hash != 0);
            flags = setFlag(flags, 2, first_name != null);
            flags = setFlag(flags, 4, last_name != null);
            flags = setFlag(flags, 8, phone != null);
            flags = setFlag(flags, 16, self);
            flags = setFlag(flags, 32, bot);
            flags = setFlag(flags, 64, username != null);
            flags = setFlag(flags, 128, premium);
            flags = setFlag(flags, 256, photo != null);
            flags = setFlag(flags, 512, bot_has_main_app);
            // Written only after every setFlag call, so readers see the final presence bits.
            stream.writeInt32(flags);
            stream.writeInt64(id);
            // Optional fields are written under the same bits and in the same order readParams
            // tests them; swapping two would make a reader decode one field's bytes as another.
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
            // Bit 256 was set from photo != null just above, so when this runs there is a photo
            // object to write.
            if (hasFlag(flags, 256))
                photo.serializeToStream(stream);
        }
    }

    /**
     * One form only; photo_id and dc_id live in the base so callers need no cast.
     */
    public abstract static class UserProfilePhoto extends TLObject {
        public long photo_id;
        public int dc_id;

        public static UserProfilePhoto TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            UserProfilePhoto result = constructor != TL_userProfilePhoto.constructor ? null : new TL_userProfilePhoto();
            return TLdeserialize(UserProfilePhoto.class, result, stream, constructor, exception);
        }
    }

    // userProfilePhoto photo_id:long dc_id:int = UserProfilePhoto;
    public static class TL_userProfilePhoto extends UserProfilePhoto {
        /**
         * Body is the 64-bit photo_id then the 32-bit dc_id.
         */
        public static final int constructor = 0xb3b1ad88;

        public void readParams(InputSerializedData stream, boolean exception) {
            photo_id = stream.readInt64(exception);
            dc_id = stream.readInt32(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(photo_id);
            stream.writeInt32(dc_id);
        }
    }

    /**
     * Same layout as UserProfilePhoto but a separate type, used for chats; the two are not
     * interchangeable on read because each checks its own constructor.
     */
    public abstract static class ChatPhoto extends TLObject {
        public long photo_id;
        public int dc_id;

        public static ChatPhoto TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            ChatPhoto result = constructor != TL_chatPhoto.constructor ? null : new TL_chatPhoto();
            return TLdeserialize(ChatPhoto.class, result, stream, constructor, exception);
        }
    }

    // chatPhoto photo_id:long dc_id:int = ChatPhoto;
    public static class TL_chatPhoto extends ChatPhoto {
        /**
         * Body is photo_id then dc_id.
         */
        public static final int constructor = 0xf3433171;

        public void readParams(InputSerializedData stream, boolean exception) {
            photo_id = stream.readInt64(exception);
            dc_id = stream.readInt32(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(photo_id);
            stream.writeInt32(dc_id);
        }
    }

    /**
     * The base holds fields for both subclasses; TL_chat fills only id and title, so flags,
     * access_hash, photo and the booleans stay at their defaults for it.
     */
    public abstract static class Chat extends TLObject {
        public int flags;
        public boolean min;
        public boolean creator;
        public boolean megagroup;
        public long id;
        public long access_hash;
        public String title;
        public ChatPhoto photo;
        public boolean noforwards;

        /**
         * Two forms are accepted: the basic group and the channel.
         */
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
        /**
         * No flags word: id and title are always present and nothing else is read.
         */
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

    // channel flags:# min:flags.0?true creator:flags.2?true megagroup:flags.3?true id:long access_hash:flags.1?long title:string photo:flags.4?ChatPhoto = Chat;
    public static class TL_channel extends Chat {
        /**
         * Bit values: 1 min, 2 access_hash, 4 creator, 8 megagroup, 16 photo.
         */
        public static final int constructor = 0x7f26335b;

        public void readParams(InputSerializedData stream, boolean exception) {
            // The true-flags min, creator and megagroup are decoded from flags without reading any
            // bytes.
            flags = stream.readInt32(exception);
            min = hasFlag(flags, 1);
            creator = hasFlag(flags, 4);
            megagroup = hasFlag(flags, 8);
            id = stream.readInt64(exception);
            if (hasFlag(flags, 2))
                access_hash = stream.readInt64(exception);
            // title is required yet sits between the optional access_hash and the optional photo,
            // so its offset in the stream depends on bit 2.
            title = stream.readString(exception);
            if (hasFlag(flags, 16))
                photo = ChatPhoto.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // Every bit this class knows is rebuilt here. Example: a megagroup with access_hash 7
            // and no photo gives bits 2 and 8, so flags 10, then id, access_hash and title are
            // written.
            flags = setFlag(flags, 1, min);
            flags = setFlag(flags, 2, access_hash != 0);
            flags = setFlag(flags, 4, creator);
            flags = setFlag(flags, 8, megagroup);
            flags = setFlag(flags, 16, photo != null);
            // The flags word precedes id, as on read.
            stream.writeInt32(flags);
            stream.writeInt64(id);
            if (hasFlag(flags, 2))
                stream.writeInt64(access_hash);
            stream.writeString(title);
            if (hasFlag(flags, 16))
                photo.serializeToStream(stream);
        }
    }

    /**
     * Message collects the fields of both the regular and the service form; each readParams here
     * fills only its own subset, so the rest keep their defaults.
     */
    public abstract static class Message extends TLObject {
        public int flags;
        public boolean out;
        public Peer from_id;
        public int id;
        public Peer peer_id;
        public int date;
        public String message;
        public MessageMedia media;
        public MessageFwdHeader fwd_from;
        public long via_bot_id;
        public int edit_date;
        public int views;
        public boolean invert_media;
        public boolean edit_hide;
        /** Local path of a file this device sent; never on the wire. */
        public String attachPath;
        /**
         * Created empty and not replaced by either reader here, so it is never null on a new
         * Message.
         */
        public ArrayList<MessageEntity> entities = new ArrayList<>();
        public org.telegram.tgnet.tl.TL_iv.RichMessage rich_message;
        public boolean noforwards;
        /** The album the message belongs to, 0 for none; not on this scheme's wire. */
        public long grouped_id;
        public MessageReplyHeader reply_to;
        /** What a service message tells; null on a plain message. */
        public MessageAction action;

        /**
         * A chained conditional stands in for a switch: the regular form, the service form, or
         * null for anything else.
         */
        public static Message TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            Message result = constructor == TL_message.constructor ? new TL_message() : constructor == TL_messageService.constructor ? new TL_messageService() : null;
            return TLdeserialize(Message.class, result, stream, constructor, exception);
        }
    }

    // message flags:# out:flags.1?true id:int from_id:flags.8?Peer peer_id:Peer fwd_from:flags.2?MessageFwdHeader reply_to:flags.3?MessageReplyHeader date:int message:string media:flags.9?MessageMedia rich_message:flags.11?RichMessage = Message;
    public static class TL_message extends Message {
        /**
         * Bit values: 2 out, 4 fwd_from, 8 reply_to, 256 from_id, 512 media, 2048 rich_message.
         */
        public static final int constructor = 0x3503acc7;

        public void readParams(InputSerializedData stream, boolean exception) {
            // out is only a bit; id follows flags straight away.
            flags = stream.readInt32(exception);
            out = hasFlag(flags, 2);
            id = stream.readInt32(exception);
            // from_id is optional but peer_id is not, so from_id has to be read first whenever bit
            // 256 is set, or peer_id would consume its bytes.
            if (hasFlag(flags, 256))
                from_id = Peer.TLdeserialize(stream, stream.readInt32(exception), exception);
            // peer_id is always present and is read after the optional sender.
            peer_id = Peer.TLdeserialize(stream, stream.readInt32(exception), exception);
            // Bit 4 marks a forward header, read before any reply header.
            if (hasFlag(flags, 4)) {
                int fwdConstructor = stream.readInt32(exception);
                // MessageFwdHeader has no TLdeserialize of its own, so its constructor is checked
                // inline and the generic TLObject.TLdeserialize does the reading and the report on
                // a mismatch.
                fwd_from = TLdeserialize(MessageFwdHeader.class, fwdConstructor == MessageFwdHeader.constructor ? new MessageFwdHeader() : null, stream, fwdConstructor, exception);
            }
            if (hasFlag(flags, 8))
                reply_to = MessageReplyHeader.TLdeserialize(stream, stream.readInt32(exception), exception);
            // date and the text are fixed fields after the optional headers; media and the rich
            // message come last.
            date = stream.readInt32(exception);
            message = stream.readString(exception);
            if (hasFlag(flags, 512))
                media = MessageMedia.TLdeserialize(stream, stream.readInt32(exception), exception);
            if (hasFlag(flags, 2048))
                rich_message = org.telegram.tgnet.tl.TL_iv.RichMessage.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        /**
         * Writes in exactly the order readParams reads, with the optional parts guarded by the
         * bits set just below.
         */
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // The setFlag calls are not in bit order; that is harmless because each touches one
            // bit, and only the write order further down must follow the schema.
            flags = setFlag(flags, 2, out);
            flags = setFlag(flags, 256, from_id != null);
            flags = setFlag(flags, 512, media != null);
            flags = setFlag(flags, 8, reply_to != null);
            flags = setFlag(flags, 4, fwd_from != null);
            flags = setFlag(flags, 2048, rich_message != null);
            // Example: an outgoing reply with media and no sender gives bits 2, 8 and 512, so
            // flags 522 when no other bits were stored.
            stream.writeInt32(flags);
            stream.writeInt32(id);
            if (hasFlag(flags, 256))
                from_id.serializeToStream(stream);
            // peer_id is written without a guard, so a message must have one before it can be
            // serialized.
            peer_id.serializeToStream(stream);
            if (hasFlag(flags, 4))
                fwd_from.serializeToStream(stream);
            if (hasFlag(flags, 8))
                reply_to.serializeToStream(stream);
            stream.writeInt32(date);
            stream.writeString(message);
            if (hasFlag(flags, 512))
                media.serializeToStream(stream);
            if (hasFlag(flags, 2048))
                rich_message.serializeToStream(stream);
        }
    }

    /**
     * The base carries both a single update and a list, so callers can handle forms uniformly;
     * TL_updatesTooLong fills neither.
     */
    public abstract static class Updates extends TLObject {
        /** The one update of a short form; null in the full form. */
        public Update update;
        /**
         * Starts as an empty list, so a too-long answer still has an empty updates list rather
         * than null.
         */
        public ArrayList<Update> updates = new ArrayList<>();

        /**
         * Accepts only the too-long marker and the full updates form; other forms of Updates are
         * reported as unknown here.
         */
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
        /**
         * A signal with no body: nothing follows the constructor.
         */
        public static final int constructor = 0xe317af7e;

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    // inputFeedEvent flags:# peer:InputPeer msg_id:int action:string surface:string recommendation_id:flags.0?long recommendation_rank:flags.1?int recommendation_role:flags.2?string kind:flags.3?string duration_ms:flags.4?int event_time:flags.5?int random_id:flags.6?long = InputFeedEvent;
    public static class TL_inputFeedEvent extends TLObject {
        /**
         * Bit values: 1 recommendation_id, 2 recommendation_rank, 4 recommendation_role, 8 kind,
         * 16 duration_ms, 32 event_time, 64 random_id. peer, msg_id, action and surface are always
         * present.
         */
        public static final int constructor = 0x738c51a6;
        public int flags;
        public InputPeer peer;
        public int msg_id;
        public String action;
        public String surface;
        public long recommendation_id;
        public int recommendation_rank;
        public String recommendation_role;
        public String kind;
        public int duration_ms;
        public int event_time;
        public long random_id;

        public static TL_inputFeedEvent TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            TL_inputFeedEvent result = constructor != TL_inputFeedEvent.constructor ? null : new TL_inputFeedEvent();
            return TLdeserialize(TL_inputFeedEvent.class, result, stream, constructor, exception);
        }

        /**
         * The four required fields are read in fixed order before any optional one.
         */
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            peer = InputPeer.TLdeserialize(stream, stream.readInt32(exception), exception);
            msg_id = stream.readInt32(exception);
            action = stream.readString(exception);
            surface = stream.readString(exception);
            // Each optional field depends only on its own bit, so any combination can arrive.
            if (hasFlag(flags, 1))
                recommendation_id = stream.readInt64(exception);
            if (hasFlag(flags, 2))
                recommendation_rank = stream.readInt32(exception);
            if (hasFlag(flags, 4))
                recommendation_role = stream.readString(exception);
            if (hasFlag(flags, 8))
                kind = stream.readString(exception);
            if (hasFlag(flags, 16))
                duration_ms = stream.readInt32(exception);
            if (hasFlag(flags, 32))
                event_time = stream.readInt32(exception);
            if (hasFlag(flags, 64))
                random_id = stream.readInt64(exception);
        }

        // Flags are written as set by the caller.
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // Since flags is not rebuilt here, setting a field without its bit leaves it out:
            // duration_ms 1200 with flags 0 writes no duration at all.
            stream.writeInt32(flags);
            peer.serializeToStream(stream);
            stream.writeInt32(msg_id);
            stream.writeString(action);
            stream.writeString(surface);
            if (hasFlag(flags, 1))
                stream.writeInt64(recommendation_id);
            if (hasFlag(flags, 2))
                stream.writeInt32(recommendation_rank);
            if (hasFlag(flags, 4))
                stream.writeString(recommendation_role);
            if (hasFlag(flags, 8))
                stream.writeString(kind);
            if (hasFlag(flags, 16))
                stream.writeInt32(duration_ms);
            if (hasFlag(flags, 32))
                stream.writeInt32(event_time);
            if (hasFlag(flags, 64))
                stream.writeInt64(random_id);
        }
    }

    // messages.reportFeedEvents events:Vector<InputFeedEvent> = Bool;
    public static class TL_messages_reportFeedEvents extends TLMethod<Bool> {
        /**
         * Sends a batch of feed events as one vector; the answer is a plain Bool.
         */
        public static final int constructor = 0x5b511959;
        public ArrayList<TL_inputFeedEvent> events = new ArrayList<>();

        /**
         * The answer's constructor, already read by the caller, is passed straight to
         * Bool.TLdeserialize.
         */
        public Bool deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return Bool.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            // Vector.deserialize reads the vector and builds each element with the reader given,
            // here the feed event's own TLdeserialize.
            events = Vector.deserialize(stream, TL_inputFeedEvent::TLdeserialize, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            Vector.serialize(stream, events);
        }
    }

    // inputMessageReadMetric flags:# msg_id:int view_id:long time_in_view_ms:int active_time_in_view_ms:int height_to_viewport_ratio_permille:int seen_range_ratio_permille:int recommendation_id:flags.0?long recommendation_rank:flags.1?int recommendation_role:flags.2?string surface:flags.3?string event_time:flags.4?int = InputMessageReadMetric;
    public static class TL_inputMessageReadMetric extends TLObject {
        /**
         * Bit values: 1 recommendation_id, 2 recommendation_rank, 4 recommendation_role, 8
         * surface, 16 event_time. The seven fields before them are always present.
         */
        public static final int constructor = 0x862b732c;
        public int flags;
        public int msg_id;
        public long view_id;
        public int time_in_view_ms;
        public int active_time_in_view_ms;
        public int height_to_viewport_ratio_permille;
        public int seen_range_ratio_permille;
        public long recommendation_id;
        public int recommendation_rank;
        public String recommendation_role;
        public String surface;
        public int event_time;

        /**
         * Accepts only this metric's constructor.
         */
        public static TL_inputMessageReadMetric TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            TL_inputMessageReadMetric result = constructor != TL_inputMessageReadMetric.constructor ? null : new TL_inputMessageReadMetric();
            return TLdeserialize(TL_inputMessageReadMetric.class, result, stream, constructor, exception);
        }

        /**
         * flags is read first but the six required fields come before any optional one, so bits
         * only matter after seen_range_ratio_permille.
         */
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            msg_id = stream.readInt32(exception);
            view_id = stream.readInt64(exception);
            time_in_view_ms = stream.readInt32(exception);
            active_time_in_view_ms = stream.readInt32(exception);
            height_to_viewport_ratio_permille = stream.readInt32(exception);
            seen_range_ratio_permille = stream.readInt32(exception);
            // Optional fields follow in bit order; a clear bit leaves the field at 0 or null.
            if (hasFlag(flags, 1))
                recommendation_id = stream.readInt64(exception);
            if (hasFlag(flags, 2))
                recommendation_rank = stream.readInt32(exception);
            if (hasFlag(flags, 4))
                recommendation_role = stream.readString(exception);
            if (hasFlag(flags, 8))
                surface = stream.readString(exception);
            if (hasFlag(flags, 16))
                event_time = stream.readInt32(exception);
        }

        // Flags are written as set by the caller.
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // flags goes out exactly as stored, so each optional value the caller fills also needs
            // its bit set by the caller.
            stream.writeInt32(flags);
            stream.writeInt32(msg_id);
            stream.writeInt64(view_id);
            stream.writeInt32(time_in_view_ms);
            stream.writeInt32(active_time_in_view_ms);
            stream.writeInt32(height_to_viewport_ratio_permille);
            stream.writeInt32(seen_range_ratio_permille);
            if (hasFlag(flags, 1))
                stream.writeInt64(recommendation_id);
            if (hasFlag(flags, 2))
                stream.writeInt32(recommendation_rank);
            if (hasFlag(flags, 4))
                stream.writeString(recommendation_role);
            if (hasFlag(flags, 8))
                stream.writeString(surface);
            if (hasFlag(flags, 16))
                stream.writeInt32(event_time);
        }
    }

    // messages.reportReadMetrics peer:InputPeer metrics:Vector<InputMessageReadMetric> = Bool;
    public static class TL_messages_reportReadMetrics extends TLMethod<Bool> {
        /**
         * Sends a peer and a batch of read metrics for it; the answer is a Bool.
         */
        public static final int constructor = 0x370645f5;
        public InputPeer peer;
        public ArrayList<TL_inputMessageReadMetric> metrics = new ArrayList<>();

        public Bool deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return Bool.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            // The peer is read in full before the metrics vector, matching the write order.
            peer = InputPeer.TLdeserialize(stream, stream.readInt32(exception), exception);
            metrics = Vector.deserialize(stream, TL_inputMessageReadMetric::TLdeserialize, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            peer.serializeToStream(stream);
            Vector.serialize(stream, metrics);
        }
    }

    // messages.viewSponsoredMessage random_id:bytes = Bool;
    public static class TL_messages_viewSponsoredMessage extends TLMethod<Bool> {
        /**
         * Reports a view of a sponsored entry by its random_id; the answer is a Bool.
         */
        public static final int constructor = 0x86f66647;
        public byte[] random_id;

        public Bool deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return Bool.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            // random_id is a TL byte string, read as bytes rather than a number.
            random_id = stream.readByteArray(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeByteArray(random_id);
        }
    }

    // messages.clickSponsoredMessage flags:# media:flags.0?true random_id:bytes = Bool;
    public static class TL_messages_clickSponsoredMessage extends TLMethod<Bool> {
        /**
         * Bit 1 is the media true-flag; there are no other optional fields, so the body is flags
         * then random_id.
         */
        public static final int constructor = 0xdd4cc5a8;
        public int flags;
        public boolean media;
        public byte[] random_id;

        public Bool deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return Bool.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            media = hasFlag(flags, 1);
            random_id = stream.readByteArray(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // flags is rebuilt from media, so a bit 1 left from an earlier read is cleared when
            // media is false.
            flags = setFlag(flags, 1, media);
            stream.writeInt32(flags);
            stream.writeByteArray(random_id);
        }
    }

    // sponsoredMessage flags:# random_id:bytes url:string title:string message:string button_text:string sponsor_info:flags.0?string additional_info:flags.1?string = SponsoredMessage;
    public static class TL_sponsoredMessage extends TLObject {
        /**
         * Bit values: 1 sponsor_info, 2 additional_info. random_id, url, title, message and
         * button_text are always present.
         */
        public static final int constructor = 0xb066ddd0;
        /** The sponsor's photo and the ad's media; not carried by this layout, so null when received. */
        public Photo photo;
        public MessageMedia media;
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
            // random_id is a TL byte string and comes right after flags.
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
            // Both optional strings set their bit from a null test, so a null sponsor_info clears
            // bit 1 and nothing is written for it.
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

    /**
     * The full answer's fields live in the base; the empty form fills none, so its lists stay
     * empty and the spacing values stay 0.
     */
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
        /**
         * Bit values: 1 posts_between, 8 first_after_posts; the three vectors always follow.
         */
        public static final int constructor = 0xc047f15d;

        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            // The two spacing values are independent: either, both or neither may be present.
            if (hasFlag(flags, 1))
                posts_between = stream.readInt32(exception);
            if (hasFlag(flags, 8))
                first_after_posts = stream.readInt32(exception);
            // Sponsored entries come first, then chats and then users.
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

    /**
     * A recursive JSON tree: arrays and objects contain further JSONValue instances, so this
     * method is re-entered once per nested value.
     */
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
            // An unknown form anywhere in the tree gives null for that node, or throws in
            // exception mode.
            return TLdeserialize(JSONValue.class, result, stream, constructor, exception);
        }
    }

    // jsonNull = JSONValue;
    public static class TL_jsonNull extends JSONValue {
        /**
         * JSON null: constructor only.
         */
        public static final int constructor = 0x3f6d7b68;

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    // jsonBool value:Bool = JSONValue;
    public static class TL_jsonBool extends JSONValue {
        /**
         * A JSON boolean; the stream's own Bool helpers read and write the value.
         */
        public static final int constructor = 0xc7345e6a;
        public boolean value;

        public void readParams(InputSerializedData stream, boolean exception) {
            // value comes from readBool rather than a nested TLdeserialize call, so it lands
            // directly as a Java boolean.
            value = stream.readBool(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeBool(value);
        }
    }

    // jsonNumber value:double = JSONValue;
    public static class TL_jsonNumber extends JSONValue {
        /**
         * A JSON number stored as a double; integers with magnitude above 2^53 cannot all be
         * represented exactly.
         */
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
        /**
         * Elements are read through JSONValue.TLdeserialize, so one array may mix all six kinds,
         * including nested arrays and objects.
         */
        public static final int constructor = 0x9f2b5ce2;
        public ArrayList<JSONValue> value = new ArrayList<>();

        public void readParams(InputSerializedData stream, boolean exception) {
            // The list is replaced on read, so a reused instance does not keep earlier elements.
            value = Vector.deserialize(stream, JSONValue::TLdeserialize, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            Vector.serialize(stream, value);
        }
    }

    // jsonObject value:Vector<JSONObjectValue> = JSONValue;
    public static class TL_jsonObject extends JSONValue {
        /**
         * Members keep stream order, and duplicate keys stay as separate entries because nothing
         * here checks them.
         */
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
        /**
         * One key and value pair of a JSON object.
         */
        public static final int constructor = 0xc0de1bd9;
        public String key;
        public JSONValue value;

        public static TL_jsonObjectValue TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            TL_jsonObjectValue result = constructor != TL_jsonObjectValue.constructor ? null : new TL_jsonObjectValue();
            return TLdeserialize(TL_jsonObjectValue.class, result, stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            key = stream.readString(exception);
            // The key is read before the value's constructor; the value can be any JSONValue form,
            // including another object.
            value = JSONValue.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(key);
            value.serializeToStream(stream);
        }
    }

    /**
     * The base keeps the received fields; id is computed by the app and never sent.
     */
    public abstract static class Dialog extends TLObject {
        public Peer peer;
        public int top_message;
        public int unread_count;
        /** The dialog id the app computes from peer: user id, or minus the chat or channel id. Not sent. */
        public long id;

        /**
         * One form only.
         */
        public static Dialog TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            Dialog result = constructor != TL_dialog.constructor ? null : new TL_dialog();
            return TLdeserialize(Dialog.class, result, stream, constructor, exception);
        }
    }

    // dialog peer:Peer top_message:int unread_count:int = Dialog;
    public static class TL_dialog extends Dialog {
        /**
         * Body: peer in full, then top_message and unread_count.
         */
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

    /**
     * Holds four lists read in a fixed order; each starts empty so an answer always has non-null
     * lists after a successful read.
     */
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
        /**
         * Order on the wire is dialogs, messages, chats, users; each is a complete TL vector, so
         * an empty list is still written with its header.
         */
        public static final int constructor = 0x6a580458;

        public void readParams(InputSerializedData stream, boolean exception) {
            // Each list uses its base type's reader, so each element chooses its own concrete
            // class.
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
        /**
         * Requests a page of dialogs by offset_date and limit; the answer is read as
         * messages_Dialogs.
         */
        public static final int constructor = 0x56a4e3ca;
        public int offset_date;
        public int limit;

        /**
         * The answer has one accepted form, TL_messages_dialogs.
         */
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

    /**
     * Three lists read in fixed order: messages, chats, users.
     */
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
        /**
         * Same vectors as the dialogs answer minus the dialogs list.
         */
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
        /**
         * Requests messages of a peer from offset_id, at most limit of them.
         */
        public static final int constructor = 0x8b84c942;
        public InputPeer peer;
        public int offset_id;
        public int limit;

        public messages_Messages deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return messages_Messages.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            // The peer comes first, in full, then the two ints.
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

    // messages.sendMessage flags:# peer:InputPeer reply_to:flags.0?InputReplyTo message:string random_id:long = Updates
    public static class TL_messages_sendMessage extends TLMethod<Updates> {
        /**
         * Bit 1 marks reply_to; the rest is always present.
         */
        public static final int constructor = 0x18a45905;
        public int flags;
        public InputPeer peer;
        public TL_inputReplyToMessage reply_to;
        public String message;
        public long random_id;

        /**
         * The answer is an Updates object, read through Updates.TLdeserialize.
         */
        public Updates deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return Updates.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            peer = InputPeer.TLdeserialize(stream, stream.readInt32(exception), exception);
            // reply_to is read through its own TLdeserialize, which accepts only
            // TL_inputReplyToMessage.
            if (hasFlag(flags, 1))
                reply_to = TL_inputReplyToMessage.TLdeserialize(stream, stream.readInt32(exception), exception);
            message = stream.readString(exception);
            random_id = stream.readInt64(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // Bit 1 is taken from reply_to, so assigning reply_to is enough to have it sent and
            // clearing it drops it.
            flags = setFlag(flags, 1, reply_to != null);
            stream.writeInt32(flags);
            peer.serializeToStream(stream);
            if (hasFlag(flags, 1))
                reply_to.serializeToStream(stream);
            stream.writeString(message);
            stream.writeInt64(random_id);
        }
    }

    // inputReplyToMessage flags:# reply_to_msg_id:int quote_offset:flags.4?int quote_rich:flags.10?Vector<RichText> = InputReplyTo
    public static class TL_inputReplyToMessage extends TLObject {
        /**
         * Bit values: 16 quote_offset, 0x400 quote_rich; reply_to_msg_id is always present.
         */
        public static final int constructor = 0x906302a4;
        public int flags;
        public int reply_to_msg_id;
        public int quote_offset;
        public ArrayList<org.telegram.tgnet.tl.TL_iv.RichText> quote_rich;

        public static TL_inputReplyToMessage TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            return TLdeserialize(TL_inputReplyToMessage.class, constructor == TL_inputReplyToMessage.constructor ? new TL_inputReplyToMessage() : null, stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            reply_to_msg_id = stream.readInt32(exception);
            // quote_offset keeps 0 when bit 16 is clear.
            if (hasFlag(flags, 16))
                quote_offset = stream.readInt32(exception);
            if (hasFlag(flags, 0x400))
                quote_rich = Vector.deserialize(stream, org.telegram.tgnet.tl.TL_iv.RichText::TLdeserialize, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // Only bit 0x400 is rebuilt; bit 16 is written as stored, so quote_offset 12 with
            // flags 0 and no quote_rich writes flags 0 and no offset.
            flags = setFlag(flags, 0x400, quote_rich != null);
            stream.writeInt32(flags);
            stream.writeInt32(reply_to_msg_id);
            if (hasFlag(flags, 16))
                stream.writeInt32(quote_offset);
            if (hasFlag(flags, 0x400))
                Vector.serialize(stream, quote_rich);
        }
    }

    // account.updateNotifySettings peer:InputPeer mute_until:int = Bool
    public static class TL_account_updateNotifySettings extends TLMethod<Bool> {
        /**
         * Sends a peer and mute_until; the answer is a Bool.
         */
        public static final int constructor = 0x543e6fff;
        public InputPeer peer;
        public int mute_until;

        public Bool deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return Bool.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            peer = InputPeer.TLdeserialize(stream, stream.readInt32(exception), exception);
            mute_until = stream.readInt32(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            peer.serializeToStream(stream);
            stream.writeInt32(mute_until);
        }
    }

    // channels.leaveChannel peer:InputPeer = Bool
    public static class TL_channels_leaveChannel extends TLMethod<Bool> {
        /**
         * Sends only the channel's InputPeer; the answer is a Bool.
         */
        public static final int constructor = 0x5be00f29;
        public InputPeer peer;

        public Bool deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return Bool.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            peer = InputPeer.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            peer.serializeToStream(stream);
        }
    }

    /**
     * One form only; the fields live in the base.
     */
    public abstract static class WallPaper extends TLObject {
        public long id;
        public String slug;
        public Document document;

        public static WallPaper TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            WallPaper result = constructor != TL_wallPaper.constructor ? null : new TL_wallPaper();
            return TLdeserialize(WallPaper.class, result, stream, constructor, exception);
        }
    }

    // wallPaper id:long slug:string document:Document = WallPaper
    public static class TL_wallPaper extends WallPaper {
        /**
         * document is required and always follows slug.
         */
        public static final int constructor = 0x1a4c1af9;

        public void readParams(InputSerializedData stream, boolean exception) {
            id = stream.readInt64(exception);
            slug = stream.readString(exception);
            // The document's constructor is read and passed on; an unknown form leaves document
            // null in non-exception mode.
            document = Document.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(id);
            stream.writeString(slug);
            document.serializeToStream(stream);
        }
    }

    /**
     * One form only, addressed by slug.
     */
    public abstract static class InputWallPaper extends TLObject {
        public static InputWallPaper TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            InputWallPaper result = constructor != TL_inputWallPaperSlug.constructor ? null : new TL_inputWallPaperSlug();
            return TLdeserialize(InputWallPaper.class, result, stream, constructor, exception);
        }
    }

    // inputWallPaperSlug slug:string = InputWallPaper
    public static class TL_inputWallPaperSlug extends InputWallPaper {
        /**
         * Body is the slug string alone.
         */
        public static final int constructor = 0x72091c80;
        public String slug;

        public void readParams(InputSerializedData stream, boolean exception) {
            slug = stream.readString(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(slug);
        }
    }

    /**
     * Five forms are accepted, two of them classes from the tl.TL_update holder; a constructor
     * matching none gives null.
     */
    public abstract static class Update extends TLObject {
        public static Update TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            // The chain is tried in order, and because each constructor is distinct the order does
            // not change which class is made.
            Update result = constructor == TL_updateNewMessage.constructor ? new TL_updateNewMessage()
                : constructor == org.telegram.tgnet.tl.TL_update.TL_updateSentWalletTransaction.constructor ? new org.telegram.tgnet.tl.TL_update.TL_updateSentWalletTransaction()
                : constructor == TL_updateEditMessage.constructor ? new TL_updateEditMessage()
                : constructor == org.telegram.tgnet.tl.TL_update.TL_updateBotProfileWidgetData.constructor ? new org.telegram.tgnet.tl.TL_update.TL_updateBotProfileWidgetData()
                : constructor == TL_updateMessageID.constructor ? new TL_updateMessageID() : null;
            return TLdeserialize(Update.class, result, stream, constructor, exception);
        }
    }

    // updateNewMessage message:Message = Update;
    public static class TL_updateNewMessage extends Update {
        /**
         * TL_updateEditMessage extends this class and reuses its readParams, changing only the
         * constructor it writes.
         */
        public static final int constructor = 0xc950c973;
        public Message message;

        public void readParams(InputSerializedData stream, boolean exception) {
            // The message's constructor is read here and passed to Message.TLdeserialize, which
            // accepts the regular and the service forms.
            message = Message.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            message.serializeToStream(stream);
        }
    }

    // updates updates:Vector<Update> users:Vector<User> chats:Vector<Chat> date:int = Updates;
    public static class TL_updates extends Updates {
        /**
         * users and chats are declared here rather than in Updates, so they are reachable only
         * after a cast to TL_updates.
         */
        public static final int constructor = 0x3ade92b2;
        public ArrayList<User> users = new ArrayList<>();
        public ArrayList<Chat> chats = new ArrayList<>();
        public int date;

        public void readParams(InputSerializedData stream, boolean exception) {
            // Order is updates, users, chats, then date; users precede chats here, unlike the
            // dialog and sponsored answers.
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
        /**
         * The answer is a bare vector of users, not an object with its own constructor.
         */
        public static final int constructor = 0x5da22cb7;
        public ArrayList<InputUser> id = new ArrayList<>();

        /**
         * Vector.TLDeserialize gets the already-read vector constructor together with the element
         * reader, User.TLdeserialize.
         */
        public Vector<User> deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return Vector.TLDeserialize(stream, constructor, exception, User::TLdeserialize);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            // The ids are read back as InputUser objects of either form.
            id = Vector.deserialize(stream, InputUser::TLdeserialize, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            Vector.serialize(stream, id);
        }
    }

    /**
     * One form only; volume_id and local_id live in the base.
     */
    public abstract static class FileLocation extends TLObject {
        public long volume_id;
        public int local_id;

        public static FileLocation TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            FileLocation result = constructor != TL_fileLocationToBeDeprecated.constructor ? null : new TL_fileLocationToBeDeprecated();
            return TLdeserialize(FileLocation.class, result, stream, constructor, exception);
        }
    }

    // fileLocationToBeDeprecated volume_id:long local_id:int = FileLocation;
    public static class TL_fileLocationToBeDeprecated extends FileLocation {
        /**
         * Body is the 64-bit volume_id then the 32-bit local_id.
         */
        public static final int constructor = 0xbc7fc6cd;

        public void readParams(InputSerializedData stream, boolean exception) {
            volume_id = stream.readInt64(exception);
            local_id = stream.readInt32(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(volume_id);
            stream.writeInt32(local_id);
        }
    }

    /** One size of a photo or a document thumb; {@code location} is set for each size that can be loaded. */
    public abstract static class PhotoSize extends TLObject {
        /**
         * A string code naming which size this is; every form carries it first.
         */
        public String type;
        public FileLocation location;
        public int w;
        public int h;
        public int size;
        public byte[] bytes;

        /**
         * Three forms: empty, full and stripped.
         */
        public static PhotoSize TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            PhotoSize result = null;
            switch (constructor) {
                case TL_photoSizeEmpty.constructor:
                    result = new TL_photoSizeEmpty();
                    break;
                case TL_photoSize.constructor:
                    result = new TL_photoSize();
                    break;
                case TL_photoStrippedSize.constructor:
                    result = new TL_photoStrippedSize();
                    break;
            }
            return TLdeserialize(PhotoSize.class, result, stream, constructor, exception);
        }
    }

    // photoSizeEmpty type:string = PhotoSize;
    public static class TL_photoSizeEmpty extends PhotoSize {
        /**
         * Carries only type; w, h, size and location stay at defaults.
         */
        public static final int constructor = 0xe17e23c;

        public void readParams(InputSerializedData stream, boolean exception) {
            type = stream.readString(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(type);
        }
    }

    // photoSize type:string w:int h:int size:int = PhotoSize;
    public static class TL_photoSize extends PhotoSize {
        /**
         * Body is type, w, h and size; location is not part of it.
         */
        public static final int constructor = 0x75c78e60;

        public void readParams(InputSerializedData stream, boolean exception) {
            type = stream.readString(exception);
            w = stream.readInt32(exception);
            h = stream.readInt32(exception);
            size = stream.readInt32(exception);
            // location is not on the wire here; a new TL_fileLocationToBeDeprecated with zero ids
            // is attached on read so the loadable size has a location object.
            location = new TL_fileLocationToBeDeprecated();
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(type);
            stream.writeInt32(w);
            stream.writeInt32(h);
            stream.writeInt32(size);
        }
    }

    // photoStrippedSize type:string bytes:bytes = PhotoSize;
    public static class TL_photoStrippedSize extends PhotoSize {
        /**
         * A small inline preview: its bytes travel inside the object instead of being loaded
         * separately.
         */
        public static final int constructor = 0x998484de;

        public void readParams(InputSerializedData stream, boolean exception) {
            type = stream.readString(exception);
            bytes = stream.readByteArray(exception);
            // No width or height is on the wire for this form; both are set to 50 on every read,
            // and serializeToStream does not write them.
            w = h = 50;
            location = new TL_fileLocationToBeDeprecated();
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(type);
            stream.writeByteArray(bytes);
        }
    }

    /**
     * The fields of the full form live in the base; the empty form fills only id.
     */
    public abstract static class Photo extends TLObject {
        public long id;
        public long access_hash;
        public byte[] file_reference;
        public int date;
        public ArrayList<PhotoSize> sizes = new ArrayList<>();
        public int dc_id;

        /**
         * Two forms accepted: empty and full.
         */
        public static Photo TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            Photo result = null;
            switch (constructor) {
                case TL_photoEmpty.constructor:
                    result = new TL_photoEmpty();
                    break;
                case TL_photo.constructor:
                    result = new TL_photo();
                    break;
            }
            return TLdeserialize(Photo.class, result, stream, constructor, exception);
        }
    }

    // photoEmpty id:long = Photo;
    public static class TL_photoEmpty extends Photo {
        /**
         * Only id is read and written.
         */
        public static final int constructor = 0x2331b22d;

        public void readParams(InputSerializedData stream, boolean exception) {
            id = stream.readInt64(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(id);
        }
    }

    // photo id:long access_hash:long file_reference:bytes date:int sizes:Vector<PhotoSize> dc_id:int = Photo;
    public static class TL_photo extends Photo {
        /**
         * Fixed layout with no flags: id, access_hash, file_reference, date, sizes, dc_id.
         */
        public static final int constructor = 0x645a0fc2;

        public void readParams(InputSerializedData stream, boolean exception) {
            id = stream.readInt64(exception);
            access_hash = stream.readInt64(exception);
            file_reference = stream.readByteArray(exception);
            date = stream.readInt32(exception);
            // Each element picks its own PhotoSize form, so one list can mix full and stripped
            // sizes.
            sizes = Vector.deserialize(stream, PhotoSize::TLdeserialize, exception);
            dc_id = stream.readInt32(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(id);
            stream.writeInt64(access_hash);
            // A null file_reference is written as an empty byte string, so it reads back as a
            // zero-length array rather than null.
            stream.writeByteArray(file_reference != null ? file_reference : new byte[0]);
            stream.writeInt32(date);
            Vector.serialize(stream, sizes);
            stream.writeInt32(dc_id);
        }
    }

    /**
     * Fields for every attribute form sit in the base; each subclass reads only its own.
     */
    public abstract static class DocumentAttribute extends TLObject {
        public int flags;
        public int w;
        public int h;
        /**
         * A double in the base; the audio form carries it as a 32-bit int on the wire and the
         * video form as a double.
         */
        public double duration;
        public boolean round_message;
        public boolean supports_streaming;
        public String file_name;
        public boolean voice;
        public String title;
        public String performer;

        /**
         * Four forms accepted: image size, video, filename and audio.
         */
        public static DocumentAttribute TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            DocumentAttribute result = null;
            switch (constructor) {
                case TL_documentAttributeImageSize.constructor:
                    result = new TL_documentAttributeImageSize();
                    break;
                case TL_documentAttributeVideo.constructor:
                    result = new TL_documentAttributeVideo();
                    break;
                case TL_documentAttributeFilename.constructor:
                    result = new TL_documentAttributeFilename();
                    break;
                case TL_documentAttributeAudio.constructor:
                    result = new TL_documentAttributeAudio();
                    break;
            }
            return TLdeserialize(DocumentAttribute.class, result, stream, constructor, exception);
        }
    }

    // documentAttributeAudio flags:# voice:flags.10?true duration:int title:flags.0?string performer:flags.1?string = DocumentAttribute;
    public static class TL_documentAttributeAudio extends DocumentAttribute {
        /**
         * Bit values: 1 title, 2 performer, 1024 voice.
         */
        public static final int constructor = 0x28e3c5ee;

        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            voice = hasFlag(flags, 1024);
            // The 32-bit value is widened into the shared double field.
            duration = stream.readInt32(exception);
            if (hasFlag(flags, 1))
                title = stream.readString(exception);
            if (hasFlag(flags, 2))
                performer = stream.readString(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            flags = setFlag(flags, 1024, voice);
            flags = setFlag(flags, 1, title != null);
            flags = setFlag(flags, 2, performer != null);
            stream.writeInt32(flags);
            // The cast drops the fraction, so a duration of 12.9 is written as 12.
            stream.writeInt32((int) duration);
            // The field is tested rather than the bit; since bit 1 was just set from the same
            // test, both agree.
            if (title != null)
                stream.writeString(title);
            if (performer != null)
                stream.writeString(performer);
        }
    }

    // documentAttributeImageSize w:int h:int = DocumentAttribute;
    public static class TL_documentAttributeImageSize extends DocumentAttribute {
        /**
         * Body is w then h.
         */
        public static final int constructor = 0x6c37c15c;

        public void readParams(InputSerializedData stream, boolean exception) {
            w = stream.readInt32(exception);
            h = stream.readInt32(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(w);
            stream.writeInt32(h);
        }
    }

    // documentAttributeVideo flags:# round_message:flags.0?true supports_streaming:flags.1?true duration:double w:int h:int = DocumentAttribute;
    public static class TL_documentAttributeVideo extends DocumentAttribute {
        /**
         * Bit values: 1 round_message, 2 supports_streaming.
         */
        public static final int constructor = 0x113c9d23;

        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            round_message = hasFlag(flags, 1);
            supports_streaming = hasFlag(flags, 2);
            // duration here is read as a double, unlike the audio form.
            duration = stream.readDouble(exception);
            w = stream.readInt32(exception);
            h = stream.readInt32(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            flags = setFlag(flags, 1, round_message);
            flags = setFlag(flags, 2, supports_streaming);
            stream.writeInt32(flags);
            stream.writeDouble(duration);
            stream.writeInt32(w);
            stream.writeInt32(h);
        }
    }

    // documentAttributeFilename file_name:string = DocumentAttribute;
    public static class TL_documentAttributeFilename extends DocumentAttribute {
        /**
         * Body is the file name string.
         */
        public static final int constructor = 0x15590068;

        public void readParams(InputSerializedData stream, boolean exception) {
            file_name = stream.readString(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(file_name);
        }
    }

    /**
     * The full document's fields live in the base; the empty form fills only id.
     */
    public abstract static class Document extends TLObject {
        public int flags;
        public long id;
        public long access_hash;
        public byte[] file_reference;
        public int date;
        public String mime_type;
        /**
         * A 64-bit size, read and written with the 64-bit helpers.
         */
        public long size;
        public ArrayList<PhotoSize> thumbs = new ArrayList<>();
        public int dc_id;
        public ArrayList<DocumentAttribute> attributes = new ArrayList<>();

        /**
         * Two forms accepted: empty and full.
         */
        public static Document TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            Document result = null;
            switch (constructor) {
                case TL_documentEmpty.constructor:
                    result = new TL_documentEmpty();
                    break;
                case TL_document.constructor:
                    result = new TL_document();
                    break;
            }
            return TLdeserialize(Document.class, result, stream, constructor, exception);
        }
    }

    // documentEmpty id:long = Document;
    public static class TL_documentEmpty extends Document {
        /**
         * Only id is read and written.
         */
        public static final int constructor = 0x36f8c871;

        public void readParams(InputSerializedData stream, boolean exception) {
            id = stream.readInt64(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(id);
        }
    }

    // document flags:# id:long access_hash:long file_reference:bytes date:int mime_type:string size:long thumbs:flags.0?Vector<PhotoSize> dc_id:int attributes:Vector<DocumentAttribute> = Document;
    public static class TL_document extends Document {
        /**
         * Only bit 1 is used, for thumbs; every other field is required.
         */
        public static final int constructor = 0x8aafe074;

        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            id = stream.readInt64(exception);
            access_hash = stream.readInt64(exception);
            file_reference = stream.readByteArray(exception);
            date = stream.readInt32(exception);
            mime_type = stream.readString(exception);
            size = stream.readInt64(exception);
            // When bit 1 is clear thumbs keeps its initial empty list, not null.
            if (hasFlag(flags, 1))
                thumbs = Vector.deserialize(stream, PhotoSize::TLdeserialize, exception);
            dc_id = stream.readInt32(exception);
            attributes = Vector.deserialize(stream, DocumentAttribute::TLdeserialize, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // An empty or null thumbs list clears bit 1, so no vector is written and it reads back
            // as an empty list.
            flags = setFlag(flags, 1, thumbs != null && !thumbs.isEmpty());
            stream.writeInt32(flags);
            stream.writeInt64(id);
            stream.writeInt64(access_hash);
            // A null file_reference is sent as an empty byte string, as in TL_photo.
            stream.writeByteArray(file_reference != null ? file_reference : new byte[0]);
            stream.writeInt32(date);
            stream.writeString(mime_type);
            stream.writeInt64(size);
            if (hasFlag(flags, 1))
                Vector.serialize(stream, thumbs);
            stream.writeInt32(dc_id);
            Vector.serialize(stream, attributes);
        }
    }

    /**
     * The photo and document locations share one body and differ only in constructor; the base
     * reads and writes it for both.
     */
    public abstract static class InputFileLocation extends TLObject {
        public long id;
        public long access_hash;
        public byte[] file_reference;
        public String thumb_size;

        /**
         * Three forms are accepted, including the group call stream, which has a body of its own.
         */
        public static InputFileLocation TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            InputFileLocation result = null;
            switch (constructor) {
                case TL_inputPhotoFileLocation.constructor:
                    result = new TL_inputPhotoFileLocation();
                    break;
                case TL_inputDocumentFileLocation.constructor:
                    result = new TL_inputDocumentFileLocation();
                    break;
                case TL_inputGroupCallStream.constructor:
                    result = new TL_inputGroupCallStream();
                    break;
            }
            return TLdeserialize(InputFileLocation.class, result, stream, constructor, exception);
        }

        /**
         * Inherited by the photo and document forms; TL_inputGroupCallStream replaces it with its
         * own layout.
         */
        public void readParams(InputSerializedData stream, boolean exception) {
            id = stream.readInt64(exception);
            access_hash = stream.readInt64(exception);
            file_reference = stream.readByteArray(exception);
            thumb_size = stream.readString(exception);
        }

        /**
         * Null file_reference and thumb_size are sent as empty bytes and an empty string, so
         * neither form ever writes null.
         */
        protected void writeParams(OutputSerializedData stream) {
            stream.writeInt64(id);
            stream.writeInt64(access_hash);
            stream.writeByteArray(file_reference != null ? file_reference : new byte[0]);
            stream.writeString(thumb_size != null ? thumb_size : "");
        }
    }

    // inputPhotoFileLocation id:long access_hash:long file_reference:bytes thumb_size:string = InputFileLocation;
    public static class TL_inputPhotoFileLocation extends InputFileLocation {
        /**
         * Writes its constructor and then the shared body from the base.
         */
        public static final int constructor = 0x7ead3cf0;

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            writeParams(stream);
        }
    }

    // inputDocumentFileLocation id:long access_hash:long file_reference:bytes thumb_size:string = InputFileLocation;
    public static class TL_inputDocumentFileLocation extends InputFileLocation {
        /**
         * Same body as the photo form under a different constructor.
         */
        public static final int constructor = 0xb9fa25ee;

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            writeParams(stream);
        }
    }

    /**
     * One form only; the fields live in the base.
     */
    public abstract static class WebDocument extends TLObject {
        public String url;
        public long access_hash;
        public int size;
        public String mime_type;
        public ArrayList<DocumentAttribute> attributes = new ArrayList<>();

        public static WebDocument TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            WebDocument result = constructor != TL_webDocument.constructor ? null : new TL_webDocument();
            return TLdeserialize(WebDocument.class, result, stream, constructor, exception);
        }
    }

    // webDocument url:string access_hash:long size:int mime_type:string attributes:Vector<DocumentAttribute> = WebDocument;
    public static class TL_webDocument extends WebDocument {
        /**
         * Fixed layout: url, access_hash, size, mime_type, then the attribute vector.
         */
        public static final int constructor = 0x3db84d78;

        public void readParams(InputSerializedData stream, boolean exception) {
            url = stream.readString(exception);
            access_hash = stream.readInt64(exception);
            size = stream.readInt32(exception);
            mime_type = stream.readString(exception);
            attributes = Vector.deserialize(stream, DocumentAttribute::TLdeserialize, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(url);
            stream.writeInt64(access_hash);
            stream.writeInt32(size);
            stream.writeString(mime_type);
            Vector.serialize(stream, attributes);
        }
    }

    /**
     * One form only.
     */
    public abstract static class InputWebFileLocation extends TLObject {
        public String url;
        public long access_hash;

        public static InputWebFileLocation TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            InputWebFileLocation result = constructor != TL_inputWebFileLocation.constructor ? null : new TL_inputWebFileLocation();
            return TLdeserialize(InputWebFileLocation.class, result, stream, constructor, exception);
        }
    }

    // inputWebFileLocation url:string access_hash:long = InputWebFileLocation;
    public static class TL_inputWebFileLocation extends InputWebFileLocation {
        /**
         * Body is url then access_hash.
         */
        public static final int constructor = 0xc239d686;

        public void readParams(InputSerializedData stream, boolean exception) {
            url = stream.readString(exception);
            access_hash = stream.readInt64(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(url);
            stream.writeInt64(access_hash);
        }
    }

    /**
     * One form only; the answer to upload.getWebFile.
     */
    public abstract static class upload_WebFile extends TLObject {
        public int size;
        public String mime_type;
        public int mtime;
        public byte[] bytes;

        public static upload_WebFile TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            upload_WebFile result = constructor != TL_upload_webFile.constructor ? null : new TL_upload_webFile();
            return TLdeserialize(upload_WebFile.class, result, stream, constructor, exception);
        }
    }

    // upload.webFile size:int mime_type:string mtime:int bytes:bytes = upload.WebFile;
    public static class TL_upload_webFile extends upload_WebFile {
        /**
         * size, mime_type and mtime precede the bytes.
         */
        public static final int constructor = 0x99055367;

        public void readParams(InputSerializedData stream, boolean exception) {
            size = stream.readInt32(exception);
            mime_type = stream.readString(exception);
            mtime = stream.readInt32(exception);
            bytes = stream.readByteArray(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(size);
            stream.writeString(mime_type);
            stream.writeInt32(mtime);
            stream.writeByteArray(bytes);
        }
    }

    // upload.getWebFile location:InputWebFileLocation offset:int limit:int = upload.WebFile;
    public static class TL_upload_getWebFile extends TLMethod<upload_WebFile> {
        /**
         * offset and limit are 32-bit here, unlike upload.getFile whose offset is 64-bit.
         */
        public static final int constructor = 0x24e6818d;
        public InputWebFileLocation location;
        public int offset;
        public int limit;

        public upload_WebFile deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return upload_WebFile.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            location = InputWebFileLocation.TLdeserialize(stream, stream.readInt32(exception), exception);
            offset = stream.readInt32(exception);
            limit = stream.readInt32(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            location.serializeToStream(stream);
            stream.writeInt32(offset);
            stream.writeInt32(limit);
        }
    }

    /**
     * One form only; the answer to upload.getFile.
     */
    public abstract static class upload_File extends TLObject {
        public int mtime;
        public byte[] bytes;

        public static upload_File TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            upload_File result = constructor != TL_upload_file.constructor ? null : new TL_upload_file();
            return TLdeserialize(upload_File.class, result, stream, constructor, exception);
        }
    }

    // upload.file mtime:int bytes:bytes = upload.File;
    public static class TL_upload_file extends upload_File {
        /**
         * Body is mtime then the byte chunk.
         */
        public static final int constructor = 0x93034379;

        public void readParams(InputSerializedData stream, boolean exception) {
            mtime = stream.readInt32(exception);
            bytes = stream.readByteArray(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(mtime);
            stream.writeByteArray(bytes);
        }
    }

    // upload.getFile location:InputFileLocation offset:long limit:int = upload.File;
    public static class TL_upload_getFile extends TLMethod<upload_File> {
        /**
         * offset is 64-bit while limit stays 32-bit.
         */
        public static final int constructor = 0xb10130df;
        public InputFileLocation location;
        public long offset;
        public int limit;

        public upload_File deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return upload_File.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            location = InputFileLocation.TLdeserialize(stream, stream.readInt32(exception), exception);
            offset = stream.readInt64(exception);
            limit = stream.readInt32(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // location writes its own constructor, so any InputFileLocation form can be sent here.
            location.serializeToStream(stream);
            stream.writeInt64(offset);
            stream.writeInt32(limit);
        }
    }

    // messages.getCustomEmojiDocuments document_id:Vector<long> = Vector<Document>;
    public static class TL_messages_getCustomEmojiDocuments extends TLMethod<Vector<Document>> {
        /**
         * Ids go out as a Vector<long>, written by hand because bare longs carry no constructor of
         * their own.
         */
        public static final int constructor = 0x7edd9de9;
        public ArrayList<Long> document_id = new ArrayList<>();

        public Vector<Document> deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            // The answer is a bare vector of documents, each of either form.
            return Vector.TLDeserialize(stream, constructor, exception, Document::TLdeserialize);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            // The vector's header word is read to step past it; count then gives how many 64-bit
            // ids follow.
            int magic = stream.readInt32(exception);
            int count = stream.readInt32(exception);
            // The list is replaced, so ids from an earlier read are dropped.
            document_id = new ArrayList<>();
            for (int a = 0; a < count; a++) {
                document_id.add(stream.readInt64(exception));
            }
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // Layout written: Vector constructor, element count, then each id; ids [5, 9] give the
            // constructor, 2, 5, 9.
            stream.writeInt32(Vector.constructor);
            stream.writeInt32(document_id.size());
            for (int a = 0; a < document_id.size(); a++) {
                stream.writeInt64(document_id.get(a));
            }
        }
    }

    // transcriptionModel languages:Vector<string> document:Document version:int = TranscriptionModel
    public static class TL_transcriptionModel extends TLObject {
        /**
         * Body: a Vector<string> of languages, the document, then version.
         */
        public static final int constructor = 0x32e855ab;
        public ArrayList<String> languages = new ArrayList<>();
        public Document document;
        public int version;

        public static TL_transcriptionModel TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            TL_transcriptionModel result = constructor != TL_transcriptionModel.constructor ? null : new TL_transcriptionModel();
            return TLdeserialize(TL_transcriptionModel.class, result, stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            // languages is read through Vector.Strings; if that gives null (unknown constructor in
            // non-exception mode) an empty list is used, so languages is never null after a read.
            Vector.Strings list = Vector.Strings.TLdeserialize(stream, stream.readInt32(exception), exception);
            languages = list != null ? list.values : new ArrayList<>();
            document = Document.TLdeserialize(stream, stream.readInt32(exception), exception);
            version = stream.readInt32(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // A Vector.Strings is built around the same languages list and writes the vector, so
            // its layout matches what readParams expects.
            Vector.Strings list = new Vector.Strings();
            list.values = languages;
            list.serializeToStream(stream);
            document.serializeToStream(stream);
            stream.writeInt32(version);
        }
    }

    // messages.getTranscriptionModels version:int = Vector<TranscriptionModel>
    public static class TL_messages_getTranscriptionModels extends TLMethod<Vector<TL_transcriptionModel>> {
        /**
         * Sends a version int; the answer is a bare vector of transcription models.
         */
        public static final int constructor = 0x6cf26bd5;
        public int version;

        public Vector<TL_transcriptionModel> deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            // Each element is read through TL_transcriptionModel.TLdeserialize.
            return Vector.TLDeserialize(stream, constructor, exception, TL_transcriptionModel::TLdeserialize);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            version = stream.readInt32(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(version);
        }
    }

    // messages.getTranscriptionLangs peer:InputPeer = Vector<string>
    public static class TL_messages_getTranscriptionLangs extends TLMethod<Vector.Strings> {
        /**
         * Sends a peer; the answer is a Vector<string>.
         */
        public static final int constructor = 0x5306f4a4;
        public InputPeer peer;

        /**
         * The answer is read by Vector.Strings directly, given the vector constructor already
         * consumed.
         */
        public Vector.Strings deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return Vector.Strings.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            peer = InputPeer.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            peer.serializeToStream(stream);
        }
    }

    // textWithEntities text:string entities:Vector<MessageEntity> = TextWithEntities
    public static class TL_textWithEntities extends TLObject {
        /**
         * Body is the text then its entity vector.
         */
        public static final int constructor = 0x398b0c49;
        public String text;
        public ArrayList<MessageEntity> entities = new ArrayList<>();

        public static TL_textWithEntities TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            TL_textWithEntities result = constructor != TL_textWithEntities.constructor ? null : new TL_textWithEntities();
            return TLdeserialize(TL_textWithEntities.class, result, stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            text = stream.readString(exception);
            // Entities are read through MessageEntity.TLdeserialize, so any of the ten entity
            // forms may appear.
            entities = Vector.deserialize(stream, MessageEntity::TLdeserialize, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(text);
            Vector.serialize(stream, entities);
        }
    }

    // messages.composedMessageWithAI result_text:TextWithEntities = messages.ComposedMessageWithAI
    public static class TL_messages_composedMessageWithAI extends TLObject {
        /**
         * The answer wraps a single TL_textWithEntities.
         */
        public static final int constructor = 0x94963d4a;
        public TL_textWithEntities result_text;

        public static TL_messages_composedMessageWithAI TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            TL_messages_composedMessageWithAI result = constructor != TL_messages_composedMessageWithAI.constructor ? null : new TL_messages_composedMessageWithAI();
            return TLdeserialize(TL_messages_composedMessageWithAI.class, result, stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            result_text = TL_textWithEntities.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            result_text.serializeToStream(stream);
        }
    }

    // messages.composeMessageWithAI flags:# proofread:flags.0?true emojify:flags.1?true text:TextWithEntities translate_to_lang:flags.2?string tone:flags.3?InputAiComposeTone = messages.ComposedMessageWithAI
    public static class TL_messages_composeMessageWithAI extends TLMethod<TL_messages_composedMessageWithAI> {
        /**
         * Bit values: 1 proofread, 2 emojify, 4 translate_to_lang, 8 tone; text is always present.
         */
        public static final int constructor = 0x4137ebf2;
        public int flags;
        public boolean proofread;
        public boolean emojify;
        public TL_textWithEntities text;
        public String translate_to_lang;
        public org.telegram.tgnet.tl.TL_aicompose.InputAiComposeTone tone;

        public TL_messages_composedMessageWithAI deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return TL_messages_composedMessageWithAI.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            proofread = hasFlag(flags, 1);
            emojify = hasFlag(flags, 2);
            text = TL_textWithEntities.TLdeserialize(stream, stream.readInt32(exception), exception);
            // The target language is read only under bit 4, after text.
            if (hasFlag(flags, 4)) translate_to_lang = stream.readString(exception);
            if (hasFlag(flags, 8)) tone = org.telegram.tgnet.tl.TL_aicompose.InputAiComposeTone.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            flags = setFlag(flags, 1, proofread);
            flags = setFlag(flags, 2, emojify);
            // Both optional bits come from null tests, so assigning translate_to_lang or tone is
            // enough to send it.
            flags = setFlag(flags, 4, translate_to_lang != null);
            flags = setFlag(flags, 8, tone != null);
            stream.writeInt32(flags);
            text.serializeToStream(stream);
            // These null tests agree with bits 4 and 8 set just above.
            if (translate_to_lang != null) stream.writeString(translate_to_lang);
            if (tone != null) tone.serializeToStream(stream);
        }
    }

    /**
     * Two forms accepted: a config and a not-modified marker.
     */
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
        /**
         * Body is the hash then a JSONValue tree.
         */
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
        /**
         * Carries no body and therefore no config.
         */
        public static final int constructor = 0x7cde641d;

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    // help.getAppConfig hash:int = help.AppConfig;
    public static class TL_help_getAppConfig extends TLMethod<help_AppConfig> {
        /**
         * Sends only hash; the answer is either form of help_AppConfig.
         */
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

    /**
     * One form only; the fields live in the base.
     */
    public abstract static class MessageReplyHeader extends TLObject {
        public int flags;
        public int reply_to_msg_id;
        public String quote_text;
        public ArrayList<MessageEntity> quote_entities = new ArrayList<>();
        public ArrayList<org.telegram.tgnet.tl.TL_iv.RichText> quote_rich;

        public static MessageReplyHeader TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            MessageReplyHeader result = constructor != TL_messageReplyHeader.constructor ? null : new TL_messageReplyHeader();
            return TLdeserialize(MessageReplyHeader.class, result, stream, constructor, exception);
        }
    }

    // messageReplyHeader flags:# reply_to_msg_id:flags.4?int quote_text:flags.6?string quote_entities:flags.7?Vector<MessageEntity> quote_rich:flags.10?Vector<RichText> = MessageReplyHeader;
    public static class TL_messageReplyHeader extends MessageReplyHeader {
        /**
         * Bit values: 0x10 reply_to_msg_id, 0x40 quote_text, 0x80 quote_entities, 0x400
         * quote_rich.
         */
        public static final int constructor = 0x32abe553;

        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            if (hasFlag(flags, 0x10))
                reply_to_msg_id = stream.readInt32(exception);
            if (hasFlag(flags, 0x40))
                quote_text = stream.readString(exception);
            if (hasFlag(flags, 0x80))
                quote_entities = Vector.deserialize(stream, MessageEntity::TLdeserialize, exception);
            if (hasFlag(flags, 0x400))
                quote_rich = Vector.deserialize(stream, org.telegram.tgnet.tl.TL_iv.RichText::TLdeserialize, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // Only bit 0x400 is rebuilt; bits 0x10, 0x40 and 0x80 go out as stored, so a
            // quote_text set in code also needs bit 0x40.
            flags = setFlag(flags, 0x400, quote_rich != null);
            stream.writeInt32(flags);
            if (hasFlag(flags, 0x10))
                stream.writeInt32(reply_to_msg_id);
            if (hasFlag(flags, 0x40))
                stream.writeString(quote_text);
            if (hasFlag(flags, 0x80))
                Vector.serialize(stream, quote_entities);
            if (hasFlag(flags, 0x400))
                Vector.serialize(stream, quote_rich);
        }
    }

    /**
     * Every entity starts with offset and length; plain styles add nothing, the others append one
     * field after those two.
     */
    public abstract static class MessageEntity extends TLObject {
        public int offset;
        public int length;
        public String url;
        public String language;
        public long document_id;

        /**
         * Ten forms are accepted, one per case.
         */
        public static MessageEntity TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            MessageEntity result = null;
            switch (constructor) {
                case TL_messageEntityBold.constructor: result = new TL_messageEntityBold(); break;
                case TL_messageEntityItalic.constructor: result = new TL_messageEntityItalic(); break;
                case TL_messageEntityUnderline.constructor: result = new TL_messageEntityUnderline(); break;
                case TL_messageEntityStrike.constructor: result = new TL_messageEntityStrike(); break;
                case TL_messageEntityCode.constructor: result = new TL_messageEntityCode(); break;
                case TL_messageEntityPre.constructor: result = new TL_messageEntityPre(); break;
                case TL_messageEntitySpoiler.constructor: result = new TL_messageEntitySpoiler(); break;
                case TL_messageEntityTextUrl.constructor: result = new TL_messageEntityTextUrl(); break;
                case TL_messageEntityCustomEmoji.constructor: result = new TL_messageEntityCustomEmoji(); break;
                case TL_messageEntityBlockquote.constructor: result = new TL_messageEntityBlockquote(); break;
            }
            return TLdeserialize(MessageEntity.class, result, stream, constructor, exception);
        }

        /**
         * Plain-style subclasses override this to name their constructor, so the base
         * serializeToStream writes the right number; the base itself returns 0.
         */
        protected int entityConstructor() {
            return 0;
        }

        /**
         * Reads the shared offset and length; subclasses with an extra field call this first and
         * then read their own.
         */
        public void readParams(InputSerializedData stream, boolean exception) {
            offset = stream.readInt32(exception);
            length = stream.readInt32(exception);
        }

        /**
         * Used as is by every plain style: constructor from entityConstructor, then offset and
         * length.
         */
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(entityConstructor());
            stream.writeInt32(offset);
            stream.writeInt32(length);
        }
    }

    // messageEntityBold offset:int length:int = MessageEntity;
    public static class TL_messageEntityBold extends MessageEntity {
        /**
         * Bold style: the body is only offset and length, handled by the base; this class only
         * names its constructor.
         */
        public static final int constructor = 0xbd610bc9;
        protected int entityConstructor() { return constructor; }
    }

    // messageEntityItalic offset:int length:int = MessageEntity;
    public static class TL_messageEntityItalic extends MessageEntity {
        /**
         * Italic style: no extra field, so the base reads and writes the body.
         */
        public static final int constructor = 0x826f8b60;
        protected int entityConstructor() { return constructor; }
    }

    // messageEntityUnderline offset:int length:int = MessageEntity;
    public static class TL_messageEntityUnderline extends MessageEntity {
        /**
         * Underline style: no extra field.
         */
        public static final int constructor = 0x9c4e7e8b;
        protected int entityConstructor() { return constructor; }
    }

    // messageEntityStrike offset:int length:int = MessageEntity;
    public static class TL_messageEntityStrike extends MessageEntity {
        /**
         * Strikethrough style: no extra field.
         */
        public static final int constructor = 0xbf0693d4;
        protected int entityConstructor() { return constructor; }
    }

    // messageEntityCode offset:int length:int = MessageEntity;
    public static class TL_messageEntityCode extends MessageEntity {
        /**
         * Inline code style: no extra field.
         */
        public static final int constructor = 0x28a20571;
        protected int entityConstructor() { return constructor; }
    }

    // messageEntitySpoiler offset:int length:int = MessageEntity;
    public static class TL_messageEntitySpoiler extends MessageEntity {
        /**
         * Spoiler style: no extra field.
         */
        public static final int constructor = 0x32ca960f;
        protected int entityConstructor() { return constructor; }
    }

    // messageEntityBlockquote offset:int length:int = MessageEntity;
    public static class TL_messageEntityBlockquote extends MessageEntity {
        /**
         * Blockquote style: no extra field.
         */
        public static final int constructor = 0x20df5d0;
        protected int entityConstructor() { return constructor; }
    }

    // messageEntityPre offset:int length:int language:string = MessageEntity;
    public static class TL_messageEntityPre extends MessageEntity {
        /**
         * language follows the shared pair.
         */
        public static final int constructor = 0x73924be0;

        public void readParams(InputSerializedData stream, boolean exception) {
            // super.readParams runs first because offset and length precede language on the wire.
            super.readParams(stream, exception);
            language = stream.readString(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(offset);
            stream.writeInt32(length);
            // A null language is written as an empty string.
            stream.writeString(language != null ? language : "");
        }
    }

    // messageEntityTextUrl offset:int length:int url:string = MessageEntity;
    public static class TL_messageEntityTextUrl extends MessageEntity {
        /**
         * url follows the shared pair; it is written as stored.
         */
        public static final int constructor = 0x76a6d327;

        public void readParams(InputSerializedData stream, boolean exception) {
            super.readParams(stream, exception);
            url = stream.readString(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(offset);
            stream.writeInt32(length);
            stream.writeString(url);
        }
    }

    // messageEntityCustomEmoji offset:int length:int document_id:long = MessageEntity;
    public static class TL_messageEntityCustomEmoji extends MessageEntity {
        /**
         * document_id is the 64-bit field after the shared pair.
         */
        public static final int constructor = 0xc8cf05f8;

        public void readParams(InputSerializedData stream, boolean exception) {
            super.readParams(stream, exception);
            document_id = stream.readInt64(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(offset);
            stream.writeInt32(length);
            stream.writeInt64(document_id);
        }
    }

    /** A link preview; only its photo is read here. */
    public abstract static class WebPage extends TLObject {
        public Photo photo;
    }

    // pollAnswer text:string option:bytes = PollAnswer
    public static class TL_pollAnswer extends TLObject {
        /**
         * Body is the answer text then an opaque option byte string.
         */
        public static final int constructor = 0xacc5b23e;
        public String text;
        public byte[] option;

        public static TL_pollAnswer TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            return TLdeserialize(TL_pollAnswer.class, constructor != TL_pollAnswer.constructor ? null : new TL_pollAnswer(), stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            text = stream.readString(exception);
            option = stream.readByteArray(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(text);
            stream.writeByteArray(option);
        }
    }

    // poll id:long question:string answers:Vector<PollAnswer> = Poll
    public static class TL_poll extends TLObject {
        /**
         * Body: id, question, then the answers vector.
         */
        public static final int constructor = 0xf8d9c437;
        public long id;
        public String question;
        public ArrayList<TL_pollAnswer> answers = new ArrayList<>();

        public static TL_poll TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            return TLdeserialize(TL_poll.class, constructor != TL_poll.constructor ? null : new TL_poll(), stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            id = stream.readInt64(exception);
            question = stream.readString(exception);
            answers = Vector.deserialize(stream, TL_pollAnswer::TLdeserialize, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(id);
            stream.writeString(question);
            Vector.serialize(stream, answers);
        }
    }

    // messageMediaPoll flags:# poll:Poll photo:flags.0?Photo = MessageMedia
    public static class TL_messageMediaPoll extends MessageMedia {
        /**
         * Bit 1 marks an optional photo, kept in the photo field inherited from MessageMedia.
         */
        public static final int constructor = 0xd0f0106a;
        public int flags;
        public TL_poll poll;

        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            poll = TL_poll.TLdeserialize(stream, stream.readInt32(exception), exception);
            // The photo's constructor is read only when bit 1 is set.
            if (hasFlag(flags, 1))
                photo = Photo.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            flags = setFlag(flags, 1, photo != null);
            stream.writeInt32(flags);
            poll.serializeToStream(stream);
            // Tests the field rather than the bit; bit 1 was set from the same test just above.
            if (photo != null)
                photo.serializeToStream(stream);
        }
    }

    // messageMediaToDo = MessageMedia;
    public static class TL_messageMediaToDo extends MessageMedia {
        /**
         * Body-less: only the constructor is written.
         */
        public static final int constructor = 0x497298b6;

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    // messageMediaGame = MessageMedia;
    public static class TL_messageMediaGame extends MessageMedia {
        /**
         * Body-less: only the constructor is written.
         */
        public static final int constructor = 0x5bed3b97;

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    // messageMediaInvoice = MessageMedia;
    public static class TL_messageMediaInvoice extends MessageMedia {
        /**
         * Body-less: only the constructor is written.
         */
        public static final int constructor = 0xfa99e5e8;

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    // messageMediaPaidMedia = MessageMedia;
    public static class TL_messageMediaPaidMedia extends MessageMedia {
        /**
         * Body-less: only the constructor is written.
         */
        public static final int constructor = 0xc1e8be01;

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    /**
     * Fields shared across media forms; each subclass reads only its own part, so a document
     * message leaves photo null.
     */
    public abstract static class MessageMedia extends TLObject {
        public Photo photo;
        public Document document;
        public WebPage webpage;
        public boolean spoiler;
        /** The media's time to live; 0x7FFFFFFF for view-once. Not in this app's schema: set on this device only. */
        public int ttl_seconds;
        public static MessageMedia TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            // Four forms are accepted through the chain: document, photo, poll and widget;
            // anything else gives null.
            MessageMedia result = constructor == TL_messageMediaDocument.constructor ? new TL_messageMediaDocument() : constructor == TL_messageMediaPhoto.constructor ? new TL_messageMediaPhoto() : constructor == TL_messageMediaPoll.constructor ? new TL_messageMediaPoll() : constructor != TL_messageMediaWidget.constructor ? null : new TL_messageMediaWidget();
            return TLdeserialize(MessageMedia.class, result, stream, constructor, exception);
        }
    }

    // messageMediaDocument flags:# document:flags.0?Document = MessageMedia
    public static class TL_messageMediaDocument extends MessageMedia {
        /**
         * Bit 1 marks document.
         */
        public static final int constructor = 0x5991c1a0;
        public int flags;

        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            if (hasFlag(flags, 1))
                document = Document.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // Same effect as setFlag(flags, 1, document != null), written out by hand.
            flags = document != null ? flags | 1 : flags & ~1;
            stream.writeInt32(flags);
            if (document != null)
                document.serializeToStream(stream);
        }
    }

    // messageMediaPhoto flags:# photo:flags.0?Photo = MessageMedia
    public static class TL_messageMediaPhoto extends MessageMedia {
        /**
         * Bit 1 marks photo.
         */
        public static final int constructor = 0x5226a63f;
        public int flags;

        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            if (hasFlag(flags, 1))
                photo = Photo.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            flags = setFlag(flags, 1, photo != null);
            stream.writeInt32(flags);
            if (photo != null)
                photo.serializeToStream(stream);
        }
    }

    // inputFile id:long parts:int name:string md5_checksum:string = InputFile
    public static class TL_inputFile extends TLObject {
        /**
         * Body: id, parts, name, md5_checksum.
         */
        public static final int constructor = 0xf52ff27f;
        public long id;
        public int parts;
        public String name;
        public String md5_checksum;

        public static TL_inputFile TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            return TLdeserialize(TL_inputFile.class, constructor != TL_inputFile.constructor ? null : new TL_inputFile(), stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            id = stream.readInt64(exception);
            parts = stream.readInt32(exception);
            name = stream.readString(exception);
            md5_checksum = stream.readString(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(id);
            stream.writeInt32(parts);
            stream.writeString(name);
            // A null md5_checksum is sent as an empty string.
            stream.writeString(md5_checksum != null ? md5_checksum : "");
        }
    }

    /** Media a message is sent with: an uploaded photo, or an uploaded file as a document. */
    public abstract static class InputMedia extends TLObject {
        /**
         * Shared by the uploaded photo and document forms; the poll form leaves it null.
         */
        public TL_inputFile file;
        public String mime_type;
        public ArrayList<DocumentAttribute> attributes = new ArrayList<>();

        public static InputMedia TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            // Three forms accepted: uploaded photo, poll and uploaded document.
            InputMedia result = constructor == TL_inputMediaUploadedPhoto.constructor ? new TL_inputMediaUploadedPhoto() : constructor == TL_inputMediaPoll.constructor ? new TL_inputMediaPoll() : constructor != TL_inputMediaUploadedDocument.constructor ? null : new TL_inputMediaUploadedDocument();
            return TLdeserialize(InputMedia.class, result, stream, constructor, exception);
        }
    }

    // inputMediaUploadedPhoto file:InputFile = InputMedia
    public static class TL_inputMediaUploadedPhoto extends InputMedia {
        /**
         * Body is just the uploaded file.
         */
        public static final int constructor = 0x2dc53a7d;

        public void readParams(InputSerializedData stream, boolean exception) {
            file = TL_inputFile.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            file.serializeToStream(stream);
        }
    }

    // inputMediaUploadedDocument file:InputFile mime_type:string attributes:Vector<DocumentAttribute> = InputMedia
    public static class TL_inputMediaUploadedDocument extends InputMedia {
        /**
         * Body: file, mime_type, then the attribute vector.
         */
        public static final int constructor = 0x5310c352;

        public void readParams(InputSerializedData stream, boolean exception) {
            file = TL_inputFile.TLdeserialize(stream, stream.readInt32(exception), exception);
            mime_type = stream.readString(exception);
            attributes = Vector.deserialize(stream, DocumentAttribute::TLdeserialize, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            file.serializeToStream(stream);
            stream.writeString(mime_type);
            Vector.serialize(stream, attributes);
        }
    }

    // inputMediaPoll flags:# poll:Poll photo:flags.0?InputMedia = InputMedia
    public static class TL_inputMediaPoll extends InputMedia {
        /**
         * photo here is itself an InputMedia, so reading it re-enters InputMedia.TLdeserialize.
         */
        public static final int constructor = 0xfa036cde;
        public int flags;
        public TL_poll poll;
        public InputMedia photo;

        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            poll = TL_poll.TLdeserialize(stream, stream.readInt32(exception), exception);
            // Bit 1 guards the nested media.
            if (hasFlag(flags, 1))
                photo = InputMedia.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            flags = setFlag(flags, 1, photo != null);
            stream.writeInt32(flags);
            poll.serializeToStream(stream);
            if (photo != null)
                photo.serializeToStream(stream);
        }
    }

    // upload.saveFilePart file_id:long file_part:int bytes:bytes = Bool
    public static class TL_upload_saveFilePart extends TLMethod<Bool> {
        /**
         * Body: file_id, file_part, then the chunk bytes.
         */
        public static final int constructor = 0xa32c868f;
        public long file_id;
        public int file_part;
        public byte[] bytes;

        public Bool deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return Bool.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            file_id = stream.readInt64(exception);
            file_part = stream.readInt32(exception);
            bytes = stream.readByteArray(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(file_id);
            stream.writeInt32(file_part);
            stream.writeByteArray(bytes);
        }
    }

    // messages.sendMedia peer:InputPeer media:InputMedia message:string random_id:long = Updates
    public static class TL_messages_sendMedia extends TLMethod<Updates> {
        /**
         * Fixed layout: peer, media, message text, random_id.
         */
        public static final int constructor = 0x1bd5d184;
        public InputPeer peer;
        public InputMedia media;
        public String message;
        public long random_id;

        public Updates deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return Updates.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            peer = InputPeer.TLdeserialize(stream, stream.readInt32(exception), exception);
            media = InputMedia.TLdeserialize(stream, stream.readInt32(exception), exception);
            message = stream.readString(exception);
            random_id = stream.readInt64(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            peer.serializeToStream(stream);
            // media writes its own constructor, so any InputMedia form fits here.
            media.serializeToStream(stream);
            stream.writeString(message);
            stream.writeInt64(random_id);
        }
    }

    // messageMediaWidget flags:# is_copy:flags.0?true can_query:flags.1?true background_query:flags.2?true widget_id:long width:int height:int payload:bytes public_data:flags.3?string public_data_hash:flags.3?long chat_data:flags.4?string = MessageMedia;
    public static class TL_messageMediaWidget extends MessageMedia {
        /**
         * Bit values: 1 is_copy, 2 can_query, 4 background_query, 8 public_data with
         * public_data_hash, 16 chat_data.
         */
        public static final int constructor = 0x1f42a276;
        public int flags;
        public boolean is_copy;
        public boolean can_query;
        public boolean background_query;
        public long widget_id;
        public int width;
        public int height;
        public byte[] payload;
        public String public_data;
        public long public_data_hash;
        public String chat_data;

        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            is_copy = hasFlag(flags, 1);
            can_query = hasFlag(flags, 2);
            background_query = hasFlag(flags, 4);
            widget_id = stream.readInt64(exception);
            width = stream.readInt32(exception);
            height = stream.readInt32(exception);
            payload = stream.readByteArray(exception);
            // One bit guards two fields: public_data and public_data_hash arrive together or not
            // at all.
            if (hasFlag(flags, 8)) {
                public_data = stream.readString(exception);
                public_data_hash = stream.readInt64(exception);
            }
            if (hasFlag(flags, 16))
                chat_data = stream.readString(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            flags = setFlag(flags, 1, is_copy);
            flags = setFlag(flags, 2, can_query);
            flags = setFlag(flags, 4, background_query);
            // Bit 8 follows public_data only; public_data_hash goes with it whatever its value and
            // is not sent when public_data is null.
            flags = setFlag(flags, 8, public_data != null);
            flags = setFlag(flags, 16, chat_data != null);
            stream.writeInt32(flags);
            stream.writeInt64(widget_id);
            stream.writeInt32(width);
            stream.writeInt32(height);
            stream.writeByteArray(payload);
            if (hasFlag(flags, 8)) {
                stream.writeString(public_data);
                stream.writeInt64(public_data_hash);
            }
            if (hasFlag(flags, 16))
                stream.writeString(chat_data);
        }
    }

    // messageFwdHeader flags:# from_id:flags.0?Peer date:int channel_post:flags.2?int = MessageFwdHeader;
    public static class MessageFwdHeader extends TLObject {
        /**
         * Bit values: 1 from_id, 4 channel_post.
         */
        public static final int constructor = 0x3def86ad;
        public int flags;
        public Peer from_id;
        public int date;
        /** The post's id in the channel it was forwarded from, else 0. */
        public int channel_post;

        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            // from_id precedes the required date when present.
            if (hasFlag(flags, 1))
                from_id = Peer.TLdeserialize(stream, stream.readInt32(exception), exception);
            date = stream.readInt32(exception);
            if (hasFlag(flags, 4))
                channel_post = stream.readInt32(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            flags = setFlag(flags, 1, from_id != null);
            // channel_post 0 counts as absent, so no extra int is written.
            flags = setFlag(flags, 4, channel_post != 0);
            stream.writeInt32(flags);
            if (hasFlag(flags, 1))
                from_id.serializeToStream(stream);
            stream.writeInt32(date);
            if (hasFlag(flags, 4))
                stream.writeInt32(channel_post);
        }
    }

    // userFull flags:# blocked:flags.0?true id:long bot_profile_widget:flags.1?BotProfileWidget share_theme:flags.2?ShareTheme wallet_card:flags.3?WalletCard wallpaper:flags.4?WallPaper = UserFull;
    public static class UserFull extends TLObject {
        /**
         * Bit values: 1 blocked, 2 bot_profile_widget, 4 share_theme, 8 wallet_card, 16 wallpaper.
         */
        public static final int constructor = 0x22e02c93;
        public int flags;
        public boolean blocked;
        public long id;
        public org.telegram.tgnet.tl.TL_bots.TL_botProfileWidget bot_profile_widget;
        public ShareTheme share_theme;
        public org.telegram.tgnet.tl.TL_wallet.card wallet_card;
        public WallPaper wallpaper;

        /**
         * Only this class's own constructor is accepted.
         */
        public static UserFull TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            UserFull result = constructor != UserFull.constructor ? null : new UserFull();
            return TLdeserialize(UserFull.class, result, stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            blocked = hasFlag(flags, 1);
            id = stream.readInt64(exception);
            if (hasFlag(flags, 2))
                bot_profile_widget = org.telegram.tgnet.tl.TL_bots.TL_botProfileWidget.TLdeserialize(stream, stream.readInt32(exception), exception);
            if (hasFlag(flags, 4))
                share_theme = ShareTheme.TLdeserialize(stream, stream.readInt32(exception), exception);
            if (hasFlag(flags, 8))
                wallet_card = org.telegram.tgnet.tl.TL_wallet.card.TLdeserialize(stream, stream.readInt32(exception), exception);
            if (hasFlag(flags, 16))
                wallpaper = WallPaper.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            flags = setFlag(flags, 1, blocked);
            flags = setFlag(flags, 2, bot_profile_widget != null);
            flags = setFlag(flags, 4, share_theme != null);
            flags = setFlag(flags, 8, wallet_card != null);
            flags = setFlag(flags, 16, wallpaper != null);
            stream.writeInt32(flags);
            stream.writeInt64(id);
            if (hasFlag(flags, 2))
                bot_profile_widget.serializeToStream(stream);
            if (hasFlag(flags, 4))
                share_theme.serializeToStream(stream);
            if (hasFlag(flags, 8))
                wallet_card.serializeToStream(stream);
            if (hasFlag(flags, 16))
                wallpaper.serializeToStream(stream);
        }
    }

    /**
     * No reader on the base; the one form is picked inline where it is read.
     */
    public abstract static class BotInlineMessage extends TLObject {
    }

    // botInlineMessageWidget flags:# widget_id:long width:int height:int payload:bytes public_data:flags.0?string public_data_hash:flags.0?long chat_data:flags.1?string = BotInlineMessage;
    public static class TL_botInlineMessageWidget extends BotInlineMessage {
        /**
         * Same body as the widget media minus its three boolean bits: here bit 1 guards
         * public_data with its hash and bit 2 guards chat_data.
         */
        public static final int constructor = 0xb36b6d76;
        public int flags;
        public long widget_id;
        public int width;
        public int height;
        public byte[] payload;
        public String public_data;
        public long public_data_hash;
        public String chat_data;

        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            widget_id = stream.readInt64(exception);
            width = stream.readInt32(exception);
            height = stream.readInt32(exception);
            payload = stream.readByteArray(exception);
            if (hasFlag(flags, 1)) {
                public_data = stream.readString(exception);
                public_data_hash = stream.readInt64(exception);
            }
            if (hasFlag(flags, 2))
                chat_data = stream.readString(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            flags = setFlag(flags, 1, public_data != null);
            flags = setFlag(flags, 2, chat_data != null);
            stream.writeInt32(flags);
            stream.writeInt64(widget_id);
            stream.writeInt32(width);
            stream.writeInt32(height);
            stream.writeByteArray(payload);
            if (hasFlag(flags, 1)) {
                stream.writeString(public_data);
                stream.writeInt64(public_data_hash);
            }
            if (hasFlag(flags, 2))
                stream.writeString(chat_data);
        }
    }

    /** An inline query result; {@code query_id} is the id of the query whose answer held it. */
    // botInlineResult id:string send_message:BotInlineMessage = BotInlineResult;
    public static class BotInlineResult extends TLObject {
        /**
         * query_id is not part of the body; it is neither read nor written here.
         */
        public static final int constructor = 0x0e743f11;
        public long query_id;
        public String id;
        public BotInlineMessage send_message;

        public void readParams(InputSerializedData stream, boolean exception) {
            id = stream.readString(exception);
            // The send_message constructor is read into kind and checked inline because
            // BotInlineMessage has no TLdeserialize; only the widget form is accepted.
            int kind = stream.readInt32(exception);
            send_message = TLdeserialize(BotInlineMessage.class, kind == TL_botInlineMessageWidget.constructor ? new TL_botInlineMessageWidget() : null, stream, kind, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(id);
            send_message.serializeToStream(stream);
        }
    }

    /**
     * period lives in the base because both forms carry it first.
     */
    public abstract static class messages_WidgetPublicData extends TLObject {
        public int period;

        public static messages_WidgetPublicData TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            messages_WidgetPublicData result = null;
            switch (constructor) {
                case TL_messages_widgetPublicDataNotModified.constructor:
                    result = new TL_messages_widgetPublicDataNotModified();
                    break;
                case TL_messages_widgetPublicData.constructor:
                    result = new TL_messages_widgetPublicData();
                    break;
            }
            return TLdeserialize(messages_WidgetPublicData.class, result, stream, constructor, exception);
        }
    }

    // messages.widgetPublicDataNotModified period:int = messages.WidgetPublicData;
    public static class TL_messages_widgetPublicDataNotModified extends messages_WidgetPublicData {
        /**
         * Carries only period.
         */
        public static final int constructor = 0xb9196e57;

        public void readParams(InputSerializedData stream, boolean exception) {
            period = stream.readInt32(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(period);
        }
    }

    // messages.widgetPublicData period:int hash:long data:string = messages.WidgetPublicData;
    public static class TL_messages_widgetPublicData extends messages_WidgetPublicData {
        /**
         * Body: period, hash, then the data string.
         */
        public static final int constructor = 0x86b49b72;
        public long hash;
        public String data;

        public void readParams(InputSerializedData stream, boolean exception) {
            period = stream.readInt32(exception);
            hash = stream.readInt64(exception);
            data = stream.readString(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(period);
            stream.writeInt64(hash);
            stream.writeString(data);
        }
    }

    // messages.getWidgetPublicData peer:InputPeer msg_id:int hash:long = messages.WidgetPublicData;
    public static class TL_messages_getWidgetPublicData extends TLMethod<messages_WidgetPublicData> {
        /**
         * Body: peer, msg_id, then the 64-bit hash.
         */
        public static final int constructor = 0x6fc53181;
        public InputPeer peer;
        public int msg_id;
        public long hash;

        public messages_WidgetPublicData deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return messages_WidgetPublicData.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            peer = InputPeer.TLdeserialize(stream, stream.readInt32(exception), exception);
            msg_id = stream.readInt32(exception);
            hash = stream.readInt64(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            peer.serializeToStream(stream);
            stream.writeInt32(msg_id);
            stream.writeInt64(hash);
        }
    }

    /**
     * Three forms accepted.
     */
    public abstract static class WidgetQueryType extends TLObject {
        public static WidgetQueryType TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            // Data, sent transaction and sign data; anything else gives null.
            WidgetQueryType result = constructor == TL_widgetQueryTypeData.constructor ? new TL_widgetQueryTypeData()
                : constructor == TL_widgetQueryTypeSentTransaction.constructor ? new TL_widgetQueryTypeSentTransaction()
                : constructor == TL_widgetQueryTypeSignData.constructor ? new TL_widgetQueryTypeSignData() : null;
            return TLdeserialize(WidgetQueryType.class, result, stream, constructor, exception);
        }
    }

    // widgetQueryTypeData flags:# with_wallet:flags.0?true = WidgetQueryType;
    public static class TL_widgetQueryTypeData extends WidgetQueryType {
        /**
         * Bit 1 is with_wallet; there is nothing else in the body.
         */
        public static final int constructor = 0x21ee08eb;
        public int flags;
        public boolean with_wallet;

        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            with_wallet = hasFlag(flags, 1);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            flags = setFlag(flags, 1, with_wallet);
            stream.writeInt32(flags);
        }
    }

    // messages.botWidgetQueryAnswer result:string = messages.BotWidgetQueryAnswer;
    public static class TL_messages_botWidgetQueryAnswer extends TLObject {
        /**
         * Body is a single result string.
         */
        public static final int constructor = 0x4d6aa677;
        public String result;

        public static TL_messages_botWidgetQueryAnswer TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            TL_messages_botWidgetQueryAnswer result = constructor != TL_messages_botWidgetQueryAnswer.constructor ? null : new TL_messages_botWidgetQueryAnswer();
            return TLdeserialize(TL_messages_botWidgetQueryAnswer.class, result, stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            result = stream.readString(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(result);
        }
    }

    // messages.getBotWidgetQueryAnswer peer:InputPeer msg_id:int query_type:WidgetQueryType data:bytes = messages.BotWidgetQueryAnswer;
    public static class TL_messages_getBotWidgetQueryAnswer extends TLMethod<TL_messages_botWidgetQueryAnswer> {
        /**
         * Body: peer, msg_id, query_type, then data bytes.
         */
        public static final int constructor = 0xe8393c0c;
        public InputPeer peer;
        public int msg_id;
        public WidgetQueryType query_type;
        public byte[] data;

        public TL_messages_botWidgetQueryAnswer deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return TL_messages_botWidgetQueryAnswer.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            peer = InputPeer.TLdeserialize(stream, stream.readInt32(exception), exception);
            msg_id = stream.readInt32(exception);
            query_type = WidgetQueryType.TLdeserialize(stream, stream.readInt32(exception), exception);
            data = stream.readByteArray(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            peer.serializeToStream(stream);
            stream.writeInt32(msg_id);
            // query_type writes its own constructor, so any of the three forms can be sent.
            query_type.serializeToStream(stream);
            stream.writeByteArray(data);
        }
    }

    // messages.getBotWidgetQueryAnswer peer:InputPeer msg_id:int data:bytes = messages.BotWidgetQueryAnswer;
    public static class TL_messages_getBotWidgetQueryAnswer_layer233 extends TL_messages_getBotWidgetQueryAnswer {
        /**
         * A second form of the same request with its own constructor and no query_type; it reuses
         * the parent's fields and answer reading and replaces only the body.
         */
        public static final int constructor = 0x8e3eb556;

        /**
         * query_type is not read in this form and stays null.
         */
        public void readParams(InputSerializedData stream, boolean exception) {
            peer = InputPeer.TLdeserialize(stream, stream.readInt32(exception), exception);
            msg_id = stream.readInt32(exception);
            data = stream.readByteArray(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            peer.serializeToStream(stream);
            stream.writeInt32(msg_id);
            stream.writeByteArray(data);
        }
    }

    // users.getFullUser id:InputUser = UserFull;
    public static class TL_users_getFullUser extends TLMethod<UserFull> {
        /**
         * Sends one InputUser; the answer is read as UserFull.
         */
        public static final int constructor = 0xca30a5b1;
        public InputUser id;

        public UserFull deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return UserFull.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            id = InputUser.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            id.serializeToStream(stream);
        }
    }

    // userWallet flags:# address:string balance:long public_key:bytes state_init:flags.0?bytes = UserWallet;
    public static class TL_userWallet extends TLObject {
        /**
         * Bit 1 guards state_init; address, balance and public_key are always present.
         */
        public static final int constructor = 0x06582653;
        public int flags;
        public String address;
        public long balance;
        public byte[] public_key;
        public byte[] state_init;

        public static TL_userWallet TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            TL_userWallet result = constructor != TL_userWallet.constructor ? null : new TL_userWallet();
            return TLdeserialize(TL_userWallet.class, result, stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            address = stream.readString(exception);
            balance = stream.readInt64(exception);
            public_key = stream.readByteArray(exception);
            if (hasFlag(flags, 1))
                state_init = stream.readByteArray(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // A null state_init clears bit 1 and is not written.
            flags = setFlag(flags, 1, state_init != null);
            stream.writeInt32(flags);
            stream.writeString(address);
            stream.writeInt64(balance);
            stream.writeByteArray(public_key);
            if (hasFlag(flags, 1))
                stream.writeByteArray(state_init);
        }
    }

    // dataJSON data:string = DataJSON;
    public static class TL_dataJSON extends TLObject {
        /**
         * data is a JSON text carried as a TL string; it is not parsed here.
         */
        public static final int constructor = 0x7d748d04;
        public String data;

        public static TL_dataJSON TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            TL_dataJSON result = constructor != TL_dataJSON.constructor ? null : new TL_dataJSON();
            return TLdeserialize(TL_dataJSON.class, result, stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            data = stream.readString(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(data);
        }
    }

    /**
     * One form only.
     */
    public abstract static class InputGroupCall extends TLObject {
        public long id;
        public long access_hash;

        public static InputGroupCall TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            InputGroupCall result = constructor != TL_inputGroupCall.constructor ? null : new TL_inputGroupCall();
            return TLdeserialize(InputGroupCall.class, result, stream, constructor, exception);
        }
    }

    // inputGroupCall id:long access_hash:long = InputGroupCall;
    public static class TL_inputGroupCall extends InputGroupCall {
        public static final int constructor = 0xd8aa840f;

        public void readParams(InputSerializedData stream, boolean exception) {
            id = stream.readInt64(exception);
            access_hash = stream.readInt64(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(id);
            stream.writeInt64(access_hash);
        }
    }

    // inputGroupCallStream flags:# call:InputGroupCall time_ms:long scale:int video_channel:flags.0?int video_quality:flags.0?int = InputFileLocation;
    public static class TL_inputGroupCallStream extends InputFileLocation {
        /**
         * Bit 1 guards video_channel and video_quality together. The InputFileLocation fields id,
         * access_hash, file_reference and thumb_size are inherited but neither read nor written.
         */
        public static final int constructor = 0x598a92a;
        public int flags;
        public InputGroupCall call;
        public long time_ms;
        public int scale;
        public int video_channel;
        public int video_quality;

        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            // The call is read in full before the time and scale.
            call = InputGroupCall.TLdeserialize(stream, stream.readInt32(exception), exception);
            time_ms = stream.readInt64(exception);
            scale = stream.readInt32(exception);
            // Both video values are present or both absent.
            if (hasFlag(flags, 1)) {
                video_channel = stream.readInt32(exception);
                video_quality = stream.readInt32(exception);
            }
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // flags goes out as stored, so the caller sets bit 1 when asking for a video channel.
            stream.writeInt32(flags);
            call.serializeToStream(stream);
            stream.writeInt64(time_ms);
            stream.writeInt32(scale);
            if (hasFlag(flags, 1)) {
                stream.writeInt32(video_channel);
                stream.writeInt32(video_quality);
            }
        }
    }

    // voipModel document:Document = VoipModel;
    public static class TL_voipModel extends TLObject {
        /**
         * Body is one Document.
         */
        public static final int constructor = 0x96355ada;
        public Document document;

        public static TL_voipModel TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            TL_voipModel result = constructor != TL_voipModel.constructor ? null : new TL_voipModel();
            return TLdeserialize(TL_voipModel.class, result, stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            document = Document.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            document.serializeToStream(stream);
        }
    }

    // messages.getVoipModels version:int = Vector<VoipModel>;
    public static class TL_messages_getVoipModels extends TLMethod<Vector<TL_voipModel>> {
        /**
         * Sends a version int; the answer is a bare vector of models.
         */
        public static final int constructor = 0x207df046;
        public int version;

        public Vector<TL_voipModel> deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return Vector.TLDeserialize(stream, constructor, exception, TL_voipModel::TLdeserialize);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            version = stream.readInt32(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(version);
        }
    }

    // messageService flags:# out:flags.1?true id:int from_id:Peer peer_id:Peer date:int action:MessageAction = Message;
    public static class TL_messageService extends Message {
        /**
         * Unlike the regular form, from_id is required here and no text is on the wire.
         */
        public static final int constructor = 0x4c785cb5;

        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            out = hasFlag(flags, 2);
            id = stream.readInt32(exception);
            // from_id is read without a flag test.
            from_id = Peer.TLdeserialize(stream, stream.readInt32(exception), exception);
            peer_id = Peer.TLdeserialize(stream, stream.readInt32(exception), exception);
            date = stream.readInt32(exception);
            action = MessageAction.TLdeserialize(stream, stream.readInt32(exception), exception);
            // message is set to an empty string so code reading the text gets an empty string
            // rather than null.
            message = "";
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            flags = setFlag(flags, 2, out);
            stream.writeInt32(flags);
            stream.writeInt32(id);
            from_id.serializeToStream(stream);
            peer_id.serializeToStream(stream);
            stream.writeInt32(date);
            action.serializeToStream(stream);
        }
    }

    /**
     * Two forms accepted.
     */
    public abstract static class MessageAction extends TLObject {
        public static MessageAction TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            // Gram transfer or unique star gift; anything else gives null.
            MessageAction result = constructor == TL_messageActionGramTransfer.constructor ? new TL_messageActionGramTransfer() : constructor == TL_messageActionStarGiftUnique.constructor ? new TL_messageActionStarGiftUnique() : null;
            return TLdeserialize(MessageAction.class, result, stream, constructor, exception);
        }
    }

    // messageActionGramTransfer flags:# comment_encrypted:flags.1?true amount:long peer_address:string comment:flags.0?string = MessageAction;
    public static class TL_messageActionGramTransfer extends MessageAction {
        /**
         * Bit values: 1 comment, 2 comment_encrypted.
         */
        public static final int constructor = 0x57479ef3;
        public int flags;
        public boolean comment_encrypted;
        /** Local only: the encrypted comment is still being prepared for sending. */
        public boolean comment_encrypted_preparing;
        public long amount;
        public String peer_address;
        public String comment;

        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            comment_encrypted = hasFlag(flags, 2);
            amount = stream.readInt64(exception);
            peer_address = stream.readString(exception);
            if (hasFlag(flags, 1))
                comment = stream.readString(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // Bit 1 comes from comment != null; the local comment_encrypted_preparing field is
            // never written.
            flags = setFlag(flags, 1, comment != null);
            flags = setFlag(flags, 2, comment_encrypted);
            stream.writeInt32(flags);
            stream.writeInt64(amount);
            stream.writeString(peer_address);
            if (hasFlag(flags, 1))
                stream.writeString(comment);
        }
    }

    // widgetQueryTypeSentTransaction wallet:UserWallet msg_hash:string = WidgetQueryType;
    public static class TL_widgetQueryTypeSentTransaction extends WidgetQueryType {
        /**
         * Body: wallet, then msg_hash.
         */
        public static final int constructor = 0xff3b33b4;
        public TL_userWallet wallet;
        public String msg_hash;

        public void readParams(InputSerializedData stream, boolean exception) {
            wallet = TL_userWallet.TLdeserialize(stream, stream.readInt32(exception), exception);
            msg_hash = stream.readString(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            wallet.serializeToStream(stream);
            stream.writeString(msg_hash);
        }
    }

    // widgetQueryTypeSignData wallet:UserWallet sign_data:DataJSON = WidgetQueryType;
    public static class TL_widgetQueryTypeSignData extends WidgetQueryType {
        /**
         * Body: wallet, then sign_data as a DataJSON.
         */
        public static final int constructor = 0x192047dc;
        public TL_userWallet wallet;
        public TL_dataJSON sign_data;

        public void readParams(InputSerializedData stream, boolean exception) {
            wallet = TL_userWallet.TLdeserialize(stream, stream.readInt32(exception), exception);
            sign_data = TL_dataJSON.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            wallet.serializeToStream(stream);
            sign_data.serializeToStream(stream);
        }
    }

    /**
     * Two forms accepted: empty and SRP.
     */
    public abstract static class InputCheckPasswordSRP extends TLObject {
        public static InputCheckPasswordSRP TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            InputCheckPasswordSRP result = null;
            switch (constructor) {
                case TL_inputCheckPasswordEmpty.constructor:
                    result = new TL_inputCheckPasswordEmpty();
                    break;
                case TL_inputCheckPasswordSRP.constructor:
                    result = new TL_inputCheckPasswordSRP();
                    break;
            }
            return TLdeserialize(InputCheckPasswordSRP.class, result, stream, constructor, exception);
        }
    }

    // inputCheckPasswordEmpty = InputCheckPasswordSRP
    public static class TL_inputCheckPasswordEmpty extends InputCheckPasswordSRP {
        /**
         * Body-less.
         */
        public static final int constructor = 0x9880f658;

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    // inputCheckPasswordSRP srp_id:long A:bytes M1:bytes = InputCheckPasswordSRP
    public static class TL_inputCheckPasswordSRP extends InputCheckPasswordSRP {
        /**
         * Body: srp_id, then A and M1 as TL byte strings.
         */
        public static final int constructor = 0x6a8c4dfe;
        public long srp_id;
        public byte[] A;
        public byte[] M1;

        public void readParams(InputSerializedData stream, boolean exception) {
            srp_id = stream.readInt64(exception);
            A = stream.readByteArray(exception);
            M1 = stream.readByteArray(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(srp_id);
            stream.writeByteArray(A);
            stream.writeByteArray(M1);
        }
    }

    // starsRevenueStatus flags:# withdrawal_enabled:flags.0?true current_balance:StarsAmount available_balance:StarsAmount overall_revenue:StarsAmount = StarsRevenueStatus
    public static class TL_starsRevenueStatus extends TLObject {
        /**
         * Bit 1 is withdrawal_enabled only; the three amounts are always present and each carries
         * its own constructor.
         */
        public static final int constructor = 0xd13f5807;
        public int flags;
        public boolean withdrawal_enabled;
        public TL_stars.StarsAmount current_balance;
        public TL_stars.StarsAmount available_balance;
        public TL_stars.StarsAmount overall_revenue;

        public static TL_starsRevenueStatus TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            return TLdeserialize(TL_starsRevenueStatus.class, TL_starsRevenueStatus.constructor == constructor ? new TL_starsRevenueStatus() : null, stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            withdrawal_enabled = hasFlag(flags, 1);
            // Each amount is read through TL_stars.StarsAmount.TLdeserialize.
            current_balance = TL_stars.StarsAmount.TLdeserialize(stream, stream.readInt32(exception), exception);
            available_balance = TL_stars.StarsAmount.TLdeserialize(stream, stream.readInt32(exception), exception);
            overall_revenue = TL_stars.StarsAmount.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            flags = setFlag(flags, 1, withdrawal_enabled);
            stream.writeInt32(flags);
            current_balance.serializeToStream(stream);
            available_balance.serializeToStream(stream);
            overall_revenue.serializeToStream(stream);
        }
    }

    // payments.starsRevenueStats status:StarsRevenueStatus = payments.StarsRevenueStats
    public static class TL_payments_starsRevenueStats extends TLObject {
        /**
         * Body is a single status.
         */
        public static final int constructor = 0x897b47c9;
        public TL_starsRevenueStatus status;

        public static TL_payments_starsRevenueStats TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            return TLdeserialize(TL_payments_starsRevenueStats.class, TL_payments_starsRevenueStats.constructor == constructor ? new TL_payments_starsRevenueStats() : null, stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            status = TL_starsRevenueStatus.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            status.serializeToStream(stream);
        }
    }

    // payments.getStarsRevenueStats flags:# ton:flags.0?true peer:InputPeer = payments.StarsRevenueStats
    public static class TL_payments_getStarsRevenueStats extends TLMethod<TL_payments_starsRevenueStats> {
        /**
         * Bit 1 is the ton switch; peer is always present.
         */
        public static final int constructor = 0xeec94f70;
        public int flags;
        public boolean ton;
        public InputPeer peer;

        public TL_payments_starsRevenueStats deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return TL_payments_starsRevenueStats.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            ton = hasFlag(flags, 1);
            peer = InputPeer.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            flags = setFlag(flags, 1, ton);
            stream.writeInt32(flags);
            peer.serializeToStream(stream);
        }
    }

    // payments.withdrawStarsRevenueToWallet flags:# ton:flags.0?true peer:InputPeer tmp_password:bytes = Bool
    public static class TL_payments_withdrawStarsRevenueToWallet extends TLMethod<Bool> {
        /**
         * Bit 1 is the ton switch; peer and tmp_password are always present.
         */
        public static final int constructor = 0x64c217d4;
        public int flags;
        public boolean ton;
        public InputPeer peer;
        public byte[] tmp_password;

        public Bool deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return Bool.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            ton = hasFlag(flags, 1);
            peer = InputPeer.TLdeserialize(stream, stream.readInt32(exception), exception);
            // tmp_password is a TL byte string.
            tmp_password = stream.readByteArray(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            flags = setFlag(flags, 1, ton);
            stream.writeInt32(flags);
            peer.serializeToStream(stream);
            stream.writeByteArray(tmp_password);
        }
    }


    /**
     * Four forms accepted.
     */
    public abstract static class ShareTheme extends TLObject {
        public static ShareTheme TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            ShareTheme result = null;
            switch (constructor) {
                case TL_shareThemeDefault.constructor: result = new TL_shareThemeDefault(); break;
                case TL_shareThemeGift.constructor: result = new TL_shareThemeGift(); break;
                case TL_shareThemeEmojiBackdrop.constructor: result = new TL_shareThemeEmojiBackdrop(); break;
                case TL_inputShareThemeGift.constructor: result = new TL_inputShareThemeGift(); break;
            }
            return TLdeserialize(ShareTheme.class, result, stream, constructor, exception);
        }
    }

    // shareThemeDefault = ShareTheme;
    public static class TL_shareThemeDefault extends ShareTheme {
        public static final int constructor = 0x95ace84f;

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    // shareThemeGift stargift:StarGift = ShareTheme;
    public static class TL_shareThemeGift extends ShareTheme {
        public static final int constructor = 0xebece66d;
        public org.telegram.tgnet.tl.TL_stars.StarGift stargift;

        public void readParams(InputSerializedData stream, boolean exception) {
            stargift = org.telegram.tgnet.tl.TL_stars.StarGift.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stargift.serializeToStream(stream);
        }
    }

    // shareThemeEmojiBackdrop flags:# backdrop_id:flags.0?long emojis:flags.1?Vector<Reaction> = ShareTheme;
    public static class TL_shareThemeEmojiBackdrop extends ShareTheme {
        /**
         * Bit values: 1 backdrop_id, 2 emojis.
         */
        public static final int constructor = 0xad1b54ab;
        public int flags;
        public long backdrop_id;
        public ArrayList<Reaction> emojis = new ArrayList<>();

        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            if (hasFlag(flags, 1))
                backdrop_id = stream.readInt64(exception);
            if (hasFlag(flags, 2))
                emojis = Vector.deserialize(stream, Reaction::TLdeserialize, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // flags is written as stored, so set bit 1 for backdrop_id and bit 2 for emojis
            // yourself; emojis starts as an empty list, so bit 2 with no items writes an empty
            // vector.
            stream.writeInt32(flags);
            if (hasFlag(flags, 1))
                stream.writeInt64(backdrop_id);
            if (hasFlag(flags, 2))
                Vector.serialize(stream, emojis);
        }
    }

    // inputShareThemeGift stargift:InputSavedStarGift = ShareTheme;
    public static class TL_inputShareThemeGift extends ShareTheme {
        public static final int constructor = 0x3fb92b5b;
        public org.telegram.tgnet.tl.TL_stars.InputSavedStarGift stargift;

        public void readParams(InputSerializedData stream, boolean exception) {
            stargift = org.telegram.tgnet.tl.TL_stars.InputSavedStarGift.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stargift.serializeToStream(stream);
        }
    }

    // shareThemeBackdropOption id:long center_color:int edge_color:int pattern_color:int text_color:int pattern_slug:string = ShareThemeBackdropOption;
    public static class TL_shareThemeBackdropOption extends TLObject {
        /**
         * Body: id, four 32-bit colors, then pattern_slug.
         */
        public static final int constructor = 0x6cc83b15;
        public long id;
        public int center_color;
        public int edge_color;
        public int pattern_color;
        public int text_color;
        public String pattern_slug;

        public static TL_shareThemeBackdropOption TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            TL_shareThemeBackdropOption result = constructor != TL_shareThemeBackdropOption.constructor ? null : new TL_shareThemeBackdropOption();
            return TLdeserialize(TL_shareThemeBackdropOption.class, result, stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            id = stream.readInt64(exception);
            center_color = stream.readInt32(exception);
            edge_color = stream.readInt32(exception);
            pattern_color = stream.readInt32(exception);
            text_color = stream.readInt32(exception);
            pattern_slug = stream.readString(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(id);
            stream.writeInt32(center_color);
            stream.writeInt32(edge_color);
            stream.writeInt32(pattern_color);
            stream.writeInt32(text_color);
            stream.writeString(pattern_slug);
        }
    }

    // messages.getShareThemeBackdrops = Vector<ShareThemeBackdropOption>;
    public static class TL_messages_getShareThemeBackdrops extends TLMethod<Vector<TL_shareThemeBackdropOption>> {
        /**
         * No parameters; the answer is a bare vector of backdrop options.
         */
        public static final int constructor = 0xa32ca47b;

        public Vector<TL_shareThemeBackdropOption> deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return Vector.TLDeserialize(stream, constructor, exception, TL_shareThemeBackdropOption::TLdeserialize);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    /**
     * One form accepted.
     */
    public abstract static class Reaction extends TLObject {
        public static Reaction TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            Reaction result = constructor != TL_reactionCustomEmoji.constructor ? null : new TL_reactionCustomEmoji();
            return TLdeserialize(Reaction.class, result, stream, constructor, exception);
        }
    }

    // reactionCustomEmoji document_id:long = Reaction;
    public static class TL_reactionCustomEmoji extends Reaction {
        public static final int constructor = 0x8935fc73;
        public long document_id;

        public void readParams(InputSerializedData stream, boolean exception) {
            document_id = stream.readInt64(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(document_id);
        }
    }

    // messages.setShareTheme peer:InputPeer theme:ShareTheme = Bool;
    public static class TL_messages_setShareTheme extends TLMethod<Bool> {
        /**
         * Body: peer, then the theme in full.
         */
        public static final int constructor = 0x698a9b1a;
        public InputPeer peer;
        public ShareTheme theme;

        public Bool deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return Bool.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            peer = InputPeer.TLdeserialize(stream, stream.readInt32(exception), exception);
            theme = ShareTheme.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            peer.serializeToStream(stream);
            theme.serializeToStream(stream);
        }
    }

    // exportedNoPaidMessagesToken token:string url:string expires:int = ExportedNoPaidMessagesToken;
    public static class TL_exportedNoPaidMessagesToken extends TLObject {
        /**
         * Body: token, url, expires.
         */
        public static final int constructor = 0xa2e2c5ab;
        public String token;
        public String url;
        public int expires;

        public static TL_exportedNoPaidMessagesToken TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            TL_exportedNoPaidMessagesToken result = constructor != TL_exportedNoPaidMessagesToken.constructor ? null : new TL_exportedNoPaidMessagesToken();
            return TLdeserialize(TL_exportedNoPaidMessagesToken.class, result, stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            token = stream.readString(exception);
            url = stream.readString(exception);
            expires = stream.readInt32(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(token);
            stream.writeString(url);
            stream.writeInt32(expires);
        }
    }

    // contacts.exportNoPaidMessagesToken flags:# revoke:flags.0?true temporary:flags.1?true = ExportedNoPaidMessagesToken;
    public static class TL_contacts_exportNoPaidMessagesToken extends TLMethod<TL_exportedNoPaidMessagesToken> {
        /**
         * Bit values: 1 revoke, 2 temporary; both are true-flags, so the body is the flags word
         * alone.
         */
        public static final int constructor = 0x3742a63f;
        public int flags;
        public boolean revoke;
        public boolean temporary;

        public TL_exportedNoPaidMessagesToken deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return TL_exportedNoPaidMessagesToken.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            revoke = hasFlag(flags, 1);
            temporary = hasFlag(flags, 2);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            flags = setFlag(flags, 1, revoke);
            flags = setFlag(flags, 2, temporary);
            stream.writeInt32(flags);
        }
    }

    // exportedContactToken url:string expires:int = ExportedContactToken;
    public static class TL_exportedContactToken extends TLObject {
        /**
         * Body: url then expires.
         */
        public static final int constructor = 0x41bf109b;
        public String url;
        public int expires;

        public static TL_exportedContactToken TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            TL_exportedContactToken result = constructor != TL_exportedContactToken.constructor ? null : new TL_exportedContactToken();
            return TLdeserialize(TL_exportedContactToken.class, result, stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            url = stream.readString(exception);
            expires = stream.readInt32(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(url);
            stream.writeInt32(expires);
        }
    }

    // contacts.exportContactToken = ExportedContactToken;
    public static class TL_contacts_exportContactToken extends TLMethod<TL_exportedContactToken> {
        /**
         * No parameters; only the constructor is written.
         */
        public static final int constructor = 0xf8654027;

        public TL_exportedContactToken deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return TL_exportedContactToken.TLdeserialize(stream, constructor, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    /**
     * One form only; the fields live in the base.
     */
    public abstract static class GlobalPrivacySettings extends TLObject {
        public int flags;
        public long noncontact_peers_paid_stars;

        public static GlobalPrivacySettings TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            GlobalPrivacySettings result = constructor != TL_globalPrivacySettings.constructor ? null : new TL_globalPrivacySettings();
            return TLdeserialize(GlobalPrivacySettings.class, result, stream, constructor, exception);
        }
    }

    // globalPrivacySettings flags:# noncontact_peers_paid_stars:flags.0?long = GlobalPrivacySettings;
    public static class TL_globalPrivacySettings extends GlobalPrivacySettings {
        /**
         * Bit 1 guards noncontact_peers_paid_stars.
         */
        public static final int constructor = 0x043bb034;

        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            if (hasFlag(flags, 1))
                noncontact_peers_paid_stars = stream.readInt64(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // A value of 0 counts as absent and is not written.
            flags = setFlag(flags, 1, noncontact_peers_paid_stars != 0);
            stream.writeInt32(flags);
            if (hasFlag(flags, 1))
                stream.writeInt64(noncontact_peers_paid_stars);
        }
    }

    // account.getGlobalPrivacySettings = GlobalPrivacySettings;
    public static class TL_account_getGlobalPrivacySettings extends TLMethod<GlobalPrivacySettings> {
        /**
         * No parameters.
         */
        public static final int constructor = 0xeb2b4cf6;

        public GlobalPrivacySettings deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return GlobalPrivacySettings.TLdeserialize(stream, constructor, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    /**
     * Three forms accepted.
     */
    public abstract static class PrivacyRule extends TLObject {
        public static PrivacyRule TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            PrivacyRule result = null;
            switch (constructor) {
                case TL_privacyValueAllowAll.constructor: result = new TL_privacyValueAllowAll(); break;
                case TL_privacyValueDisallowAll.constructor: result = new TL_privacyValueDisallowAll(); break;
                case TL_privacyValueAllowContacts.constructor: result = new TL_privacyValueAllowContacts(); break;
            }
            return TLdeserialize(PrivacyRule.class, result, stream, constructor, exception);
        }
    }

    // privacyValueAllowAll = PrivacyRule;
    public static class TL_privacyValueAllowAll extends PrivacyRule {
        public static final int constructor = 0x65427b82;

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    // privacyValueDisallowAll = PrivacyRule;
    public static class TL_privacyValueDisallowAll extends PrivacyRule {
        public static final int constructor = 0x8b73e763;

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    // privacyValueAllowContacts = PrivacyRule;
    public static class TL_privacyValueAllowContacts extends PrivacyRule {
        public static final int constructor = 0xfffe1bac;

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    // account.getPrivacy key:int = Vector<PrivacyRule>;
    public static class TL_account_getPrivacy extends TLMethod<Vector<PrivacyRule>> {
        /**
         * Sends a key int; the answer is a bare vector of rules.
         */
        public static final int constructor = 0x5bfd99d5;
        public int key;

        public Vector<PrivacyRule> deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return Vector.TLDeserialize(stream, constructor, exception, PrivacyRule::TLdeserialize);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            key = stream.readInt32(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(key);
        }
    }

    // chatFull flags:# id:long share_theme:flags.0?ShareTheme call:flags.1?InputGroupCall = ChatFull;
    public static class ChatFull extends TLObject {
        /**
         * Bit values: 1 share_theme, 2 call.
         */
        public static final int constructor = 0x86cc0495;
        public int flags;
        public long id;
        public ShareTheme share_theme;
        public InputGroupCall call;

        public static ChatFull TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            ChatFull result = constructor != ChatFull.constructor ? null : new ChatFull();
            return TLdeserialize(ChatFull.class, result, stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            id = stream.readInt64(exception);
            if (hasFlag(flags, 1))
                share_theme = ShareTheme.TLdeserialize(stream, stream.readInt32(exception), exception);
            if (hasFlag(flags, 2))
                call = InputGroupCall.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // Both bits come from null tests, so assigning a field is enough to send it.
            flags = setFlag(flags, 1, share_theme != null);
            flags = setFlag(flags, 2, call != null);
            stream.writeInt32(flags);
            stream.writeInt64(id);
            if (hasFlag(flags, 1))
                share_theme.serializeToStream(stream);
            if (hasFlag(flags, 2))
                call.serializeToStream(stream);
        }
    }

    /**
     * One form accepted.
     */
    public abstract static class InputStickerSet extends TLObject {
        public static InputStickerSet TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            InputStickerSet result = constructor != TL_inputStickerSetShortName.constructor ? null : new TL_inputStickerSetShortName();
            return TLdeserialize(InputStickerSet.class, result, stream, constructor, exception);
        }
    }

    // inputStickerSetShortName short_name:string = InputStickerSet;
    public static class TL_inputStickerSetShortName extends InputStickerSet {
        /**
         * Body is short_name.
         */
        public static final int constructor = 0x861cc8a0;
        public String short_name;

        public void readParams(InputSerializedData stream, boolean exception) {
            short_name = stream.readString(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(short_name);
        }
    }

    // stickerSet id:long title:string short_name:string = StickerSet;
    public static class StickerSet extends TLObject {
        /**
         * Body: id, title, short_name.
         */
        public static final int constructor = 0xdf64183d;
        public long id;
        public String title;
        public String short_name;

        public static StickerSet TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            StickerSet result = constructor != StickerSet.constructor ? null : new StickerSet();
            return TLdeserialize(StickerSet.class, result, stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            id = stream.readInt64(exception);
            title = stream.readString(exception);
            short_name = stream.readString(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(id);
            stream.writeString(title);
            stream.writeString(short_name);
        }
    }

    // stickerPack emoticon:string documents:Vector<long> = StickerPack;
    public static class TL_stickerPack extends TLObject {
        /**
         * documents is a Vector<long> handled by hand.
         */
        public static final int constructor = 0x2f83cef5;
        public String emoticon;
        public ArrayList<Long> documents = new ArrayList<>();

        public static TL_stickerPack TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            TL_stickerPack result = constructor != TL_stickerPack.constructor ? null : new TL_stickerPack();
            return TLdeserialize(TL_stickerPack.class, result, stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            emoticon = stream.readString(exception);
            // The vector header word is read to step past it; each following id is appended to
            // documents.
            int magic = stream.readInt32(exception);
            int count = stream.readInt32(exception);
            for (int i = 0; i < count; i++) {
                documents.add(stream.readInt64(exception));
            }
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(emoticon);
            // Written layout: emoticon, Vector constructor, count, then each 64-bit id.
            stream.writeInt32(Vector.constructor);
            stream.writeInt32(documents.size());
            for (int i = 0; i < documents.size(); i++) {
                stream.writeInt64(documents.get(i));
            }
        }
    }

    // messages.stickerSet set:StickerSet packs:Vector<StickerPack> documents:Vector<Document> = messages.StickerSet;
    public static class TL_messages_stickerSet extends TLObject {
        /**
         * Body: set, packs vector, documents vector.
         */
        public static final int constructor = 0x60e01a54;
        public StickerSet set;
        public ArrayList<TL_stickerPack> packs = new ArrayList<>();
        public ArrayList<Document> documents = new ArrayList<>();

        public static TL_messages_stickerSet TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            TL_messages_stickerSet result = constructor != TL_messages_stickerSet.constructor ? null : new TL_messages_stickerSet();
            return TLdeserialize(TL_messages_stickerSet.class, result, stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            // The set's constructor is read and passed to StickerSet.TLdeserialize.
            set = StickerSet.TLdeserialize(stream, stream.readInt32(exception), exception);
            packs = Vector.deserialize(stream, TL_stickerPack::TLdeserialize, exception);
            documents = Vector.deserialize(stream, Document::TLdeserialize, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            set.serializeToStream(stream);
            Vector.serialize(stream, packs);
            Vector.serialize(stream, documents);
        }
    }

    // messages.getStickerSet stickerset:InputStickerSet hash:int = messages.StickerSet;
    public static class TL_messages_getStickerSet extends TLMethod<TL_messages_stickerSet> {
        public static final int constructor = 0xc8a0ec74;
        public InputStickerSet stickerset;
        public int hash;

        public TL_messages_stickerSet deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return TL_messages_stickerSet.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            stickerset = InputStickerSet.TLdeserialize(stream, stream.readInt32(exception), exception);
            hash = stream.readInt32(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stickerset.serializeToStream(stream);
            stream.writeInt32(hash);
        }
    }

    // contacts.resolvedPeer peer:Peer users:Vector<User> chats:Vector<Chat> = contacts.ResolvedPeer;
    public static class TL_contacts_resolvedPeer extends TLObject {
        /**
         * Body: peer, then users, then chats.
         */
        public static final int constructor = 0xb302ea1a;
        public Peer peer;
        public ArrayList<User> users = new ArrayList<>();
        public ArrayList<Chat> chats = new ArrayList<>();

        public static TL_contacts_resolvedPeer TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            TL_contacts_resolvedPeer result = constructor != TL_contacts_resolvedPeer.constructor ? null : new TL_contacts_resolvedPeer();
            return TLdeserialize(TL_contacts_resolvedPeer.class, result, stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            peer = Peer.TLdeserialize(stream, stream.readInt32(exception), exception);
            // users come before chats here.
            users = Vector.deserialize(stream, User::TLdeserialize, exception);
            chats = Vector.deserialize(stream, Chat::TLdeserialize, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            peer.serializeToStream(stream);
            Vector.serialize(stream, users);
            Vector.serialize(stream, chats);
        }
    }

    // contacts.resolveUsername username:string = contacts.ResolvedPeer;
    public static class TL_contacts_resolveUsername extends TLMethod<TL_contacts_resolvedPeer> {
        /**
         * Body is the username string.
         */
        public static final int constructor = 0xf93ccba3;
        public String username;

        public TL_contacts_resolvedPeer deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return TL_contacts_resolvedPeer.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            username = stream.readString(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(username);
        }
    }

    // messages.getEmojiStickers = Vector<messages.StickerSet>;
    public static class TL_messages_getEmojiStickers extends TLMethod<Vector<TL_messages_stickerSet>> {
        /**
         * No parameters; the answer is a bare vector of sticker sets.
         */
        public static final int constructor = 0x248bf34e;

        public Vector<TL_messages_stickerSet> deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return Vector.TLDeserialize(stream, constructor, exception, TL_messages_stickerSet::TLdeserialize);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    // topPeer peer:Peer rating:double = TopPeer;
    public static class TL_topPeer extends TLObject {
        /**
         * Has no TLdeserialize; callers choose this class by constructor themselves.
         */
        public static final int constructor = 0xedcdc05b;

        public Peer peer;
        public double rating;

        public void readParams(InputSerializedData stream, boolean exception) {
            peer = Peer.TLdeserialize(stream, stream.readInt32(exception), exception);
            rating = stream.readDouble(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            peer.serializeToStream(stream);
            stream.writeDouble(rating);
        }
    }

    // messageActionStarGiftUnique gift:StarGift = MessageAction
    public static class TL_messageActionStarGiftUnique extends MessageAction {
        /**
         * Body is one StarGift.
         */
        public static final int constructor = 0x30069785;
        public org.telegram.tgnet.tl.TL_stars.StarGift gift;

        public void readParams(InputSerializedData stream, boolean exception) {
            gift = org.telegram.tgnet.tl.TL_stars.StarGift.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            gift.serializeToStream(stream);
        }
    }

    // contacts.block id:InputPeer = Bool;
    public static class TL_contacts_block extends TLMethod<Bool> {
        /**
         * Body is the InputPeer to block.
         */
        public static final int constructor = 0x68cc1411;
        public InputPeer id;

        public Bool deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return Bool.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            id = InputPeer.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            id.serializeToStream(stream);
        }
    }

    // contacts.unblock id:InputPeer = Bool;
    public static class TL_contacts_unblock extends TL_contacts_block {
        /**
         * Reuses id, readParams and answer reading from the block request; only the constructor it
         * writes differs, and the static constructor field here hides the parent's.
         */
        public static final int constructor = 0xbea65d50;

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            id.serializeToStream(stream);
        }
    }

    // messages.reportSpam peer:InputPeer = Bool;
    public static class TL_messages_reportSpam extends TLMethod<Bool> {
        /**
         * Body is one InputPeer.
         */
        public static final int constructor = 0xcf1592db;
        public InputPeer peer;

        public Bool deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return Bool.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            peer = InputPeer.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            peer.serializeToStream(stream);
        }
    }

    // webViewResultUrl url:string = WebViewResult;
    public static class TL_webViewResultUrl extends TLObject {
        /**
         * Body is one url string.
         */
        public static final int constructor = 0x5302e1c8;
        public String url;

        public static TL_webViewResultUrl TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            TL_webViewResultUrl result = constructor != TL_webViewResultUrl.constructor ? null : new TL_webViewResultUrl();
            return TLdeserialize(TL_webViewResultUrl.class, result, stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            url = stream.readString(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(url);
        }
    }

    // messages.requestMainWebView peer:InputPeer bot:InputUser = WebViewResult;
    public static class TL_messages_requestMainWebView extends TLMethod<TL_webViewResultUrl> {
        /**
         * Body: peer, then bot.
         */
        public static final int constructor = 0xe1df111d;
        public InputPeer peer;
        public InputUser bot;

        public TL_webViewResultUrl deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return TL_webViewResultUrl.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            peer = InputPeer.TLdeserialize(stream, stream.readInt32(exception), exception);
            bot = InputUser.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            peer.serializeToStream(stream);
            bot.serializeToStream(stream);
        }
    }

    // storyCaption start:int end:int text:string x:double y:double width:double height:double rotation:double = StoryCaption
    public static class TL_storyCaption extends TLObject {
        /**
         * Body: start and end ints, text, then five doubles in fixed order.
         */
        public static final int constructor = 0xe3f81c70;
        public int start;
        public int end;
        public String text;
        public double x;
        public double y;
        public double width;
        public double height;
        public double rotation;

        public static TL_storyCaption TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            TL_storyCaption result = constructor != TL_storyCaption.constructor ? null : new TL_storyCaption();
            return TLdeserialize(TL_storyCaption.class, result, stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            start = stream.readInt32(exception);
            end = stream.readInt32(exception);
            text = stream.readString(exception);
            x = stream.readDouble(exception);
            y = stream.readDouble(exception);
            width = stream.readDouble(exception);
            height = stream.readDouble(exception);
            rotation = stream.readDouble(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(start);
            stream.writeInt32(end);
            stream.writeString(text);
            stream.writeDouble(x);
            stream.writeDouble(y);
            stream.writeDouble(width);
            stream.writeDouble(height);
            stream.writeDouble(rotation);
        }
    }

    // stories.sendStory peer:InputPeer media:InputMedia caption:string captions:Vector<StoryCaption> random_id:long = Updates
    public static class TL_stories_sendStory extends TLMethod<Updates> {
        /**
         * Fixed layout: peer, media, caption, captions vector, random_id.
         */
        public static final int constructor = 0xadcac97f;
        public InputPeer peer;
        public InputMedia media;
        public String caption;
        public ArrayList<TL_storyCaption> captions = new ArrayList<>();
        public long random_id;

        public Updates deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return Updates.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            peer = InputPeer.TLdeserialize(stream, stream.readInt32(exception), exception);
            media = InputMedia.TLdeserialize(stream, stream.readInt32(exception), exception);
            caption = stream.readString(exception);
            captions = Vector.deserialize(stream, TL_storyCaption::TLdeserialize, exception);
            random_id = stream.readInt64(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            peer.serializeToStream(stream);
            media.serializeToStream(stream);
            stream.writeString(caption);
            // The captions vector is written after the caption string.
            Vector.serialize(stream, captions);
            stream.writeInt64(random_id);
        }
    }

    // updateEditMessage message:Message = Update;
    public static class TL_updateEditMessage extends TL_updateNewMessage {
        /**
         * Reads like TL_updateNewMessage through the inherited readParams and writes its own
         * constructor.
         */
        public static final int constructor = 0xb8585f96;

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            message.serializeToStream(stream);
        }
    }

    // updateMessageID id:int random_id:long = Update;
    public static class TL_updateMessageID extends Update {
        /**
         * Body: id, then the 64-bit random_id.
         */
        public static final int constructor = 0x4e90bfd6;
        public int id;
        public long random_id;

        public void readParams(InputSerializedData stream, boolean exception) {
            id = stream.readInt32(exception);
            random_id = stream.readInt64(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(id);
            stream.writeInt64(random_id);
        }
    }

    // groupCall flags:# rtmp_stream:flags.0?true can_start_video:flags.1?true id:long access_hash:long participants_count:int title:flags.2?string schedule_date:flags.3?int = GroupCall;
    public static class GroupCall extends TLObject {
        /**
         * Bit values: 1 rtmp_stream, 2 can_start_video, 4 title, 8 schedule_date.
         */
        public static final int constructor = 0x153f04b3;
        public int flags;
        public boolean rtmp_stream;
        public boolean can_start_video;
        public long id;
        public long access_hash;
        public int participants_count;
        public String title;
        public int schedule_date;

        public static GroupCall TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            GroupCall result = constructor != GroupCall.constructor ? null : new GroupCall();
            return TLdeserialize(GroupCall.class, result, stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            rtmp_stream = hasFlag(flags, 1);
            can_start_video = hasFlag(flags, 2);
            id = stream.readInt64(exception);
            access_hash = stream.readInt64(exception);
            participants_count = stream.readInt32(exception);
            if (hasFlag(flags, 4))
                title = stream.readString(exception);
            if (hasFlag(flags, 8))
                schedule_date = stream.readInt32(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            flags = setFlag(flags, 1, rtmp_stream);
            flags = setFlag(flags, 2, can_start_video);
            flags = setFlag(flags, 4, title != null);
            // schedule_date 0 counts as absent.
            flags = setFlag(flags, 8, schedule_date != 0);
            stream.writeInt32(flags);
            stream.writeInt64(id);
            stream.writeInt64(access_hash);
            stream.writeInt32(participants_count);
            if (hasFlag(flags, 4))
                stream.writeString(title);
            if (hasFlag(flags, 8))
                stream.writeInt32(schedule_date);
        }
    }

    // groupCallParticipantVideoSourceGroup semantics:string sources:Vector<int> = GroupCallParticipantVideoSourceGroup;
    public static class TL_groupCallParticipantVideoSourceGroup extends TLObject {
        /**
         * sources is a Vector<int> handled by Vector's int helpers.
         */
        public static final int constructor = 0x66d83610;
        public String semantics;
        public ArrayList<Integer> sources = new ArrayList<>();

        public static TL_groupCallParticipantVideoSourceGroup TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            TL_groupCallParticipantVideoSourceGroup result = constructor != TL_groupCallParticipantVideoSourceGroup.constructor ? null : new TL_groupCallParticipantVideoSourceGroup();
            return TLdeserialize(TL_groupCallParticipantVideoSourceGroup.class, result, stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            semantics = stream.readString(exception);
            // Ints have no constructors, so the int-specific reader is used instead of an element
            // reader.
            sources = Vector.deserializeInt(stream, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(semantics);
            Vector.serializeInt(stream, sources);
        }
    }

    // groupCallParticipantVideo flags:# paused:flags.0?true endpoint:string source_groups:Vector<GroupCallParticipantVideoSourceGroup> = GroupCallParticipantVideo;
    public static class TL_groupCallParticipantVideo extends TLObject {
        /**
         * Bit 1 is paused; endpoint and source_groups are always present.
         */
        public static final int constructor = 0xbb0c550d;
        public int flags;
        public boolean paused;
        public String endpoint;
        public ArrayList<TL_groupCallParticipantVideoSourceGroup> source_groups = new ArrayList<>();

        public static TL_groupCallParticipantVideo TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            TL_groupCallParticipantVideo result = constructor != TL_groupCallParticipantVideo.constructor ? null : new TL_groupCallParticipantVideo();
            return TLdeserialize(TL_groupCallParticipantVideo.class, result, stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            paused = hasFlag(flags, 1);
            endpoint = stream.readString(exception);
            source_groups = Vector.deserialize(stream, TL_groupCallParticipantVideoSourceGroup::TLdeserialize, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            flags = setFlag(flags, 1, paused);
            stream.writeInt32(flags);
            stream.writeString(endpoint);
            Vector.serialize(stream, source_groups);
        }
    }

    /**
     * The received fields live in the base.
     */
    public abstract static class GroupCallParticipant extends TLObject {
        public int flags;
        public boolean muted;
        public boolean self;
        public boolean can_self_unmute;
        public Peer peer;
        public int date;
        public int source;
        public long raise_hand_rating;
        public TL_groupCallParticipantVideo video;
        public TL_groupCallParticipantVideo presentation;
        /** Kept on the device: when the peer last spoke, how loud, and its videos' endpoints. */
        public long lastSpeakTime;
        public float amplitude;
        public String videoEndpoint;
        public String presentationEndpoint;

        /**
         * One form accepted.
         */
        public static GroupCallParticipant TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            GroupCallParticipant result = constructor != TL_groupCallParticipant.constructor ? null : new TL_groupCallParticipant();
            return TLdeserialize(GroupCallParticipant.class, result, stream, constructor, exception);
        }
    }

    // groupCallParticipant flags:# muted:flags.0?true self:flags.1?true can_self_unmute:flags.2?true peer:Peer date:int source:int raise_hand_rating:flags.3?long video:flags.4?GroupCallParticipantVideo presentation:flags.5?GroupCallParticipantVideo = GroupCallParticipant;
    public static class TL_groupCallParticipant extends GroupCallParticipant {
        /**
         * Bit values: 1 muted, 2 self, 4 can_self_unmute, 8 raise_hand_rating, 16 video, 32
         * presentation.
         */
        public static final int constructor = 0x2090f6e5;

        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            muted = hasFlag(flags, 1);
            self = hasFlag(flags, 2);
            can_self_unmute = hasFlag(flags, 4);
            peer = Peer.TLdeserialize(stream, stream.readInt32(exception), exception);
            date = stream.readInt32(exception);
            source = stream.readInt32(exception);
            if (hasFlag(flags, 8))
                raise_hand_rating = stream.readInt64(exception);
            if (hasFlag(flags, 16))
                video = TL_groupCallParticipantVideo.TLdeserialize(stream, stream.readInt32(exception), exception);
            if (hasFlag(flags, 32))
                presentation = TL_groupCallParticipantVideo.TLdeserialize(stream, stream.readInt32(exception), exception);
            // The endpoint copies are refreshed from the parsed videos on every read; a
            // participant without video gets null.
            videoEndpoint = video != null ? video.endpoint : null;
            presentationEndpoint = presentation != null ? presentation.endpoint : null;
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            flags = setFlag(flags, 1, muted);
            flags = setFlag(flags, 2, self);
            flags = setFlag(flags, 4, can_self_unmute);
            // raise_hand_rating 0 counts as absent.
            flags = setFlag(flags, 8, raise_hand_rating != 0);
            flags = setFlag(flags, 16, video != null);
            flags = setFlag(flags, 32, presentation != null);
            stream.writeInt32(flags);
            peer.serializeToStream(stream);
            stream.writeInt32(date);
            stream.writeInt32(source);
            if (hasFlag(flags, 8))
                stream.writeInt64(raise_hand_rating);
            if (hasFlag(flags, 16))
                video.serializeToStream(stream);
            if (hasFlag(flags, 32))
                presentation.serializeToStream(stream);
        }
    }

    // phone.groupCall call:GroupCall participants:Vector<GroupCallParticipant> users:Vector<User> = phone.GroupCall;
    public static class TL_phone_groupCall extends TLObject {
        /**
         * Body: call, participants, users.
         */
        public static final int constructor = 0x7101e0f8;
        public GroupCall call;
        public ArrayList<GroupCallParticipant> participants = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();

        public static TL_phone_groupCall TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            TL_phone_groupCall result = constructor != TL_phone_groupCall.constructor ? null : new TL_phone_groupCall();
            return TLdeserialize(TL_phone_groupCall.class, result, stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            call = GroupCall.TLdeserialize(stream, stream.readInt32(exception), exception);
            // Each participant is read through GroupCallParticipant.TLdeserialize.
            participants = Vector.deserialize(stream, GroupCallParticipant::TLdeserialize, exception);
            users = Vector.deserialize(stream, User::TLdeserialize, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            call.serializeToStream(stream);
            Vector.serialize(stream, participants);
            Vector.serialize(stream, users);
        }
    }

    // phone.getGroupCall call:InputGroupCall = phone.GroupCall;
    public static class TL_phone_getGroupCall extends TLMethod<TL_phone_groupCall> {
        /**
         * Body is one InputGroupCall.
         */
        public static final int constructor = 0xe0d6ffde;
        public InputGroupCall call;

        public TL_phone_groupCall deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return TL_phone_groupCall.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            call = InputGroupCall.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            call.serializeToStream(stream);
        }
    }

    // phone.joinGroupCall flags:# muted:flags.0?true video_stopped:flags.2?true call:InputGroupCall join_as:InputPeer params:DataJSON = phone.GroupCall;
    public static class TL_phone_joinGroupCall extends TLMethod<TL_phone_groupCall> {
        /**
         * Bit values: 1 muted, 4 video_stopped.
         */
        public static final int constructor = 0xe21d357;
        public int flags;
        public boolean muted;
        public boolean video_stopped;
        public InputGroupCall call;
        public InputPeer join_as;
        public TL_dataJSON params;

        public TL_phone_groupCall deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return TL_phone_groupCall.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            muted = hasFlag(flags, 1);
            video_stopped = hasFlag(flags, 4);
            call = InputGroupCall.TLdeserialize(stream, stream.readInt32(exception), exception);
            join_as = InputPeer.TLdeserialize(stream, stream.readInt32(exception), exception);
            params = TL_dataJSON.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // Both bits come from the booleans.
            flags = setFlag(flags, 1, muted);
            flags = setFlag(flags, 4, video_stopped);
            stream.writeInt32(flags);
            call.serializeToStream(stream);
            join_as.serializeToStream(stream);
            params.serializeToStream(stream);
        }
    }

    // phone.leaveGroupCall call:InputGroupCall source:int = phone.GroupCall;
    public static class TL_phone_leaveGroupCall extends TLMethod<TL_phone_groupCall> {
        /**
         * Body: call, then the source int.
         */
        public static final int constructor = 0xd0d0bb0;
        public InputGroupCall call;
        public int source;

        public TL_phone_groupCall deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return TL_phone_groupCall.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            call = InputGroupCall.TLdeserialize(stream, stream.readInt32(exception), exception);
            source = stream.readInt32(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            call.serializeToStream(stream);
            stream.writeInt32(source);
        }
    }

    // phone.editGroupCallParticipant flags:# call:InputGroupCall participant:InputPeer muted:flags.0?Bool raise_hand:flags.2?Bool = phone.GroupCall;
    public static class TL_phone_editGroupCallParticipant extends TLMethod<TL_phone_groupCall> {
        /**
         * Bit values: 1 muted, 4 raise_hand; each is a Bool object, so null means not sent and a
         * TL_boolFalse instance means false.
         */
        public static final int constructor = 0xe2056742;
        public int flags;
        public InputGroupCall call;
        public InputPeer participant;
        public Bool muted;
        public Bool raise_hand;

        public TL_phone_groupCall deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return TL_phone_groupCall.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            call = InputGroupCall.TLdeserialize(stream, stream.readInt32(exception), exception);
            participant = InputPeer.TLdeserialize(stream, stream.readInt32(exception), exception);
            if (hasFlag(flags, 1))
                muted = Bool.TLdeserialize(stream, stream.readInt32(exception), exception);
            if (hasFlag(flags, 4))
                raise_hand = Bool.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // Bits come from null tests on the Bool objects.
            flags = setFlag(flags, 1, muted != null);
            flags = setFlag(flags, 4, raise_hand != null);
            stream.writeInt32(flags);
            call.serializeToStream(stream);
            participant.serializeToStream(stream);
            if (hasFlag(flags, 1))
                muted.serializeToStream(stream);
            if (hasFlag(flags, 4))
                raise_hand.serializeToStream(stream);
        }
    }

    // messages.getFullChat chat_id:long = ChatFull;
    public static class TL_messages_getFullChat extends TLMethod<ChatFull> {
        /**
         * Body is chat_id.
         */
        public static final int constructor = 0xad60246d;
        public long chat_id;

        public ChatFull deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return ChatFull.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            chat_id = stream.readInt64(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(chat_id);
        }
    }

    // inputPhoneCall id:long access_hash:long = InputPhoneCall;
    public static class TL_inputPhoneCall extends TLObject {
        /**
         * Body: id then access_hash.
         */
        public static final int constructor = 0x1e36fded;
        public long id;
        public long access_hash;

        public static TL_inputPhoneCall TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            return TLdeserialize(TL_inputPhoneCall.class, constructor == TL_inputPhoneCall.constructor ? new TL_inputPhoneCall() : null, stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            id = stream.readInt64(exception);
            access_hash = stream.readInt64(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(id);
            stream.writeInt64(access_hash);
        }
    }

    /** Why a private call ended. */
    public abstract static class PhoneCallDiscardReason extends TLObject {
        /**
         * Two forms accepted.
         */
        public static PhoneCallDiscardReason TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            PhoneCallDiscardReason result = constructor == TL_phoneCallDiscardReasonHangup.constructor ? new TL_phoneCallDiscardReasonHangup()
                : constructor == TL_phoneCallDiscardReasonBusy.constructor ? new TL_phoneCallDiscardReasonBusy() : null;
            return TLdeserialize(PhoneCallDiscardReason.class, result, stream, constructor, exception);
        }
    }

    // phoneCallDiscardReasonHangup = PhoneCallDiscardReason;
    public static class TL_phoneCallDiscardReasonHangup extends PhoneCallDiscardReason {
        public static final int constructor = 0x57adc690;

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    // phoneCallDiscardReasonBusy = PhoneCallDiscardReason;
    public static class TL_phoneCallDiscardReasonBusy extends PhoneCallDiscardReason {
        public static final int constructor = 0xfaf7e8c9;

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    /** A private call's state on the server. */
    public abstract static class PhoneCall extends TLObject {
        /**
         * The base holds the fields of the accepted and active forms; the discarded form fills
         * only id.
         */
        public long id;
        public long access_hash;
        public int date;
        public long admin_id;
        public long participant_id;

        public static PhoneCall TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            PhoneCall result = constructor == TL_phoneCallAccepted.constructor ? new TL_phoneCallAccepted()
                : constructor == TL_phoneCall.constructor ? new TL_phoneCall()
                : constructor == TL_phoneCallDiscarded.constructor ? new TL_phoneCallDiscarded() : null;
            return TLdeserialize(PhoneCall.class, result, stream, constructor, exception);
        }
    }

    // phoneCallAccepted id:long access_hash:long date:int admin_id:long participant_id:long = PhoneCall;
    public static class TL_phoneCallAccepted extends PhoneCall {
        /**
         * Body: id, access_hash, date, admin_id, participant_id.
         */
        public static final int constructor = 0x4b7f4e94;

        public void readParams(InputSerializedData stream, boolean exception) {
            id = stream.readInt64(exception);
            access_hash = stream.readInt64(exception);
            date = stream.readInt32(exception);
            admin_id = stream.readInt64(exception);
            participant_id = stream.readInt64(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(id);
            stream.writeInt64(access_hash);
            stream.writeInt32(date);
            stream.writeInt64(admin_id);
            stream.writeInt64(participant_id);
        }
    }

    // phoneCall id:long access_hash:long date:int admin_id:long participant_id:long start_date:int = PhoneCall;
    public static class TL_phoneCall extends PhoneCall {
        /**
         * Same as the accepted form plus start_date.
         */
        public static final int constructor = 0x5d8f21b5;
        public int start_date;

        public void readParams(InputSerializedData stream, boolean exception) {
            id = stream.readInt64(exception);
            access_hash = stream.readInt64(exception);
            date = stream.readInt32(exception);
            admin_id = stream.readInt64(exception);
            participant_id = stream.readInt64(exception);
            start_date = stream.readInt32(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(id);
            stream.writeInt64(access_hash);
            stream.writeInt32(date);
            stream.writeInt64(admin_id);
            stream.writeInt64(participant_id);
            stream.writeInt32(start_date);
        }
    }

    // phoneCallDiscarded id:long reason:PhoneCallDiscardReason duration:int = PhoneCall;
    public static class TL_phoneCallDiscarded extends PhoneCall {
        public static final int constructor = 0x7783baa8;
        public PhoneCallDiscardReason reason;
        public int duration;

        /**
         * Only id is read here; access_hash, date, admin_id and participant_id stay 0 on a
         * discarded call.
         */
        public void readParams(InputSerializedData stream, boolean exception) {
            id = stream.readInt64(exception);
            reason = PhoneCallDiscardReason.TLdeserialize(stream, stream.readInt32(exception), exception);
            duration = stream.readInt32(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(id);
            reason.serializeToStream(stream);
            stream.writeInt32(duration);
        }
    }

    // phone.phoneCall phone_call:PhoneCall users:Vector<User> = phone.PhoneCall;
    public static class TL_phone_phoneCall extends TLObject {
        /**
         * Body: phone_call, then users.
         */
        public static final int constructor = 0xf3e281d2;
        public PhoneCall phone_call;
        public ArrayList<User> users = new ArrayList<>();

        public static TL_phone_phoneCall TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            return TLdeserialize(TL_phone_phoneCall.class, constructor == TL_phone_phoneCall.constructor ? new TL_phone_phoneCall() : null, stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            phone_call = PhoneCall.TLdeserialize(stream, stream.readInt32(exception), exception);
            users = Vector.deserialize(stream, User::TLdeserialize, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            phone_call.serializeToStream(stream);
            Vector.serialize(stream, users);
        }
    }

    // phone.requestCall user_id:InputUser random_id:int = phone.PhoneCall;
    public static class TL_phone_requestCall extends TLMethod<TL_phone_phoneCall> {
        /**
         * random_id is 32-bit here, unlike the 64-bit random_id of message sends.
         */
        public static final int constructor = 0xf03e2095;
        public InputUser user_id;
        public int random_id;

        public TL_phone_phoneCall deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return TL_phone_phoneCall.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            user_id = InputUser.TLdeserialize(stream, stream.readInt32(exception), exception);
            random_id = stream.readInt32(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            user_id.serializeToStream(stream);
            stream.writeInt32(random_id);
        }
    }

    // phone.confirmCall peer:InputPhoneCall = phone.PhoneCall;
    public static class TL_phone_confirmCall extends TLMethod<TL_phone_phoneCall> {
        public static final int constructor = 0x59a0adfe;
        public TL_inputPhoneCall peer;

        public TL_phone_phoneCall deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return TL_phone_phoneCall.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            peer = TL_inputPhoneCall.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            peer.serializeToStream(stream);
        }
    }

    // phone.discardCall peer:InputPhoneCall duration:int reason:PhoneCallDiscardReason = phone.PhoneCall;
    public static class TL_phone_discardCall extends TLMethod<TL_phone_phoneCall> {
        /**
         * duration precedes reason.
         */
        public static final int constructor = 0x532a41be;
        public TL_inputPhoneCall peer;
        public int duration;
        public PhoneCallDiscardReason reason;

        public TL_phone_phoneCall deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return TL_phone_phoneCall.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            peer = TL_inputPhoneCall.TLdeserialize(stream, stream.readInt32(exception), exception);
            duration = stream.readInt32(exception);
            reason = PhoneCallDiscardReason.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            peer.serializeToStream(stream);
            stream.writeInt32(duration);
            reason.serializeToStream(stream);
        }
    }
}
