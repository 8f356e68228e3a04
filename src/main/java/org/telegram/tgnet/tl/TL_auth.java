/*
 * Encodes the two requests of a phone sign-in and the replies to them. TL_auth_sendCode carries a
 * phone number and is answered by TL_auth_sentCode; that reply's phone_code_hash is then copied
 * into TL_auth_signIn along with the same number and the code. The reply to TL_auth_signIn is
 * TL_auth_authorization, which holds the user. Each class reads its fields in the order it writes
 * them, after the constructor int.
 */
package org.telegram.tgnet.tl;

import org.telegram.tgnet.InputSerializedData;
import org.telegram.tgnet.OutputSerializedData;
import org.telegram.tgnet.TLMethod;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

/** Signing in with a phone number: a code is sent to the number (auth.sendCode), then given back with it (auth.signIn). */
public class TL_auth {

    // auth.sentCodeTypeSms length:int = auth.SentCodeType;
    public static class TL_auth_sentCodeTypeSms extends TLObject {
        public static final int constructor = 0xc000bba2;
        public int length;

        public void readParams(InputSerializedData stream, boolean exception) {
            length = stream.readInt32(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(length);
        }
    }

    // auth.sentCode type:auth.SentCodeType phone_code_hash:string = auth.SentCode;
    public static class TL_auth_sentCode extends TLObject {
        public static final int constructor = 0x0ecac5a7;
        /**
         * The field is typed as the SMS kind only, so readParams builds an object only for that
         * constructor.
         */
        public TL_auth_sentCodeTypeSms type;
        public String phone_code_hash;

        public static TL_auth_sentCode TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            // For an unknown constructor, null is handed to the shared helper along with the
            // exception flag.
            return TLdeserialize(TL_auth_sentCode.class, constructor == TL_auth_sentCode.constructor ? new TL_auth_sentCode() : null, stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            // The code type has its own constructor int. Only the SMS constructor builds an
            // object; any other value hands null to the shared helper.
            int typeConstructor = stream.readInt32(exception);
            type = TLdeserialize(TL_auth_sentCodeTypeSms.class, typeConstructor == TL_auth_sentCodeTypeSms.constructor ? new TL_auth_sentCodeTypeSms() : null, stream, typeConstructor, exception);
            phone_code_hash = stream.readString(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // type must be non-null when writing, and it writes its own constructor before its
            // length.
            type.serializeToStream(stream);
            stream.writeString(phone_code_hash);
        }
    }

    // auth.authorization user:User = auth.Authorization;
    public static class TL_auth_authorization extends TLObject {
        public static final int constructor = 0xff036af1;
        public TLRPC.User user;

        public static TL_auth_authorization TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            return TLdeserialize(TL_auth_authorization.class, constructor == TL_auth_authorization.constructor ? new TL_auth_authorization() : null, stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            // The user can be any of several kinds and is decoded by TLRPC.User's dispatcher,
            // using the constructor read just before it.
            user = TLRPC.User.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            user.serializeToStream(stream);
        }
    }

    // auth.sendCode phone_number:string = auth.SentCode;
    public static class TL_auth_sendCode extends TLMethod<TL_auth_sentCode> {
        public static final int constructor = 0xe244de1a;
        public String phone_number;

        /**
         * The answer to sendCode is decoded strictly as TL_auth_sentCode.
         */
        public TL_auth_sentCode deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return TL_auth_sentCode.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            // Mirrors the write order, so the request can be parsed from its own bytes.
            phone_number = stream.readString(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(phone_number);
        }
    }

    // auth.signIn phone_number:string phone_code_hash:string phone_code:string = auth.Authorization;
    public static class TL_auth_signIn extends TLMethod<TL_auth_authorization> {
        public static final int constructor = 0xbcd51581;
        public String phone_number;
        public String phone_code_hash;
        /**
         * The wire order is phone_number, phone_code_hash, phone_code, and readParams and
         * serializeToStream must keep it identical. All three are strings, so a swap would not be
         * caught by type.
         */
        public String phone_code;

        public TL_auth_authorization deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            // The reply is decoded strictly as TL_auth_authorization; any other constructor hands
            // null to the shared helper.
            return TL_auth_authorization.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            phone_number = stream.readString(exception);
            phone_code_hash = stream.readString(exception);
            phone_code = stream.readString(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(phone_number);
            stream.writeString(phone_code_hash);
            stream.writeString(phone_code);
        }
    }
}
