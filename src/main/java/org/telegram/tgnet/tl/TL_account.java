/*
 * Encodes and decodes account requests and their answers in TL: fetching a wallpaper, reading the
 * two-step password state, getting a temporary password and changing password settings. Each
 * request class writes its constructor, then its fields in schema order, and turns the server's
 * answer into a typed object in deserializeResponseT. Optional fields are gated by masks in a
 * flags int: Password uses 4 for the three current-password fields and 8 for hint, and
 * passwordInputSettings uses 1 for all three of its fields. Serializing recomputes those bits from
 * the fields, so the written flags match what follows them.
 */
package org.telegram.tgnet.tl;

import org.telegram.tgnet.InputSerializedData;
import org.telegram.tgnet.OutputSerializedData;
import org.telegram.tgnet.TLMethod;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

/** Account TL methods: a wallpaper by its slug; the two-step password (its state, a temporary password, setting it). */
public class TL_account {
    // account.getWallPaper wallpaper:InputWallPaper = WallPaper
    public static class getWallPaper extends TLMethod<TLRPC.WallPaper> {
        public static final int constructor = 0xfc8ddbea;
        /**
         * Written boxed: its own serializeToStream writes it, and readParams reads its constructor
         * before dispatching on it.
         */
        public TLRPC.InputWallPaper wallpaper;

        public TLRPC.WallPaper deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return TLRPC.WallPaper.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            // The int32 read here is the wallpaper's constructor, which
            // InputWallPaper.TLdeserialize uses to pick the subtype.
            wallpaper = TLRPC.InputWallPaper.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            wallpaper.serializeToStream(stream);
        }
    }

    public abstract static class PasswordKdfAlgo extends TLObject {
        /**
         * Maps a known constructor to a fresh subtype; any other value leaves result null, and
         * that null goes with the constructor to the inherited TLdeserialize.
         */
        public static PasswordKdfAlgo TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            PasswordKdfAlgo result = null;
            switch (constructor) {
                case passwordKdfAlgoModPow.constructor:
                    result = new passwordKdfAlgoModPow();
                    break;
                case passwordKdfAlgoUnknown.constructor:
                    result = new passwordKdfAlgoUnknown();
                    break;
            }
            return TLdeserialize(PasswordKdfAlgo.class, result, stream, constructor, exception);
        }
    }

    // passwordKdfAlgoModPow salt1:bytes salt2:bytes g:int p:bytes = PasswordKdfAlgo
    public static class passwordKdfAlgoModPow extends PasswordKdfAlgo {
        public static final int constructor = 0xc624199f;
        public byte[] salt1;
        public byte[] salt2;
        public int g;
        public byte[] p;

        /**
         * Field order must match serializeToStream exactly: two salts, the int g, then p.
         */
        public void readParams(InputSerializedData stream, boolean exception) {
            salt1 = stream.readByteArray(exception);
            salt2 = stream.readByteArray(exception);
            g = stream.readInt32(exception);
            p = stream.readByteArray(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeByteArray(salt1);
            stream.writeByteArray(salt2);
            stream.writeInt32(g);
            stream.writeByteArray(p);
        }
    }

    // passwordKdfAlgoUnknown = PasswordKdfAlgo
    public static class passwordKdfAlgoUnknown extends PasswordKdfAlgo {
        /**
         * Carries no fields, so the constructor is all that is written and nothing follows it.
         */
        public static final int constructor = 0xd45ab096;

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    // account.password flags:# has_password:flags.2?true current_algo:flags.2?PasswordKdfAlgo srp_B:flags.2?bytes srp_id:flags.2?long hint:flags.3?string new_algo:PasswordKdfAlgo secure_random:bytes = account.Password
    public static class Password extends TLObject {
        public static final int constructor = 0xc25e70d5;
        public int flags;
        public boolean has_password;
        public PasswordKdfAlgo current_algo;
        public byte[] srp_B;
        public long srp_id;
        public String hint;
        public PasswordKdfAlgo new_algo;
        public byte[] secure_random;

        public static Password TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            // Only Password's own constructor yields an instance; anything else passes null on.
            return TLdeserialize(Password.class, Password.constructor == constructor ? new Password() : null, stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            // Mask 4 is flags.2 in the schema; that one bit gates current_algo, srp_B and srp_id
            // together, so they are all present or all absent. For example, flags 12 sets both
            // has_password and the hint.
            has_password = hasFlag(flags, 4);
            if (has_password) {
                current_algo = PasswordKdfAlgo.TLdeserialize(stream, stream.readInt32(exception), exception);
                srp_B = stream.readByteArray(exception);
                srp_id = stream.readInt64(exception);
            }
            // Mask 8 is flags.3; without it hint keeps its previous value, null on a fresh
            // instance.
            if (hasFlag(flags, 8))
                hint = stream.readString(exception);
            // new_algo and secure_random are read every time, after whatever optional fields the
            // flags selected.
            new_algo = PasswordKdfAlgo.TLdeserialize(stream, stream.readInt32(exception), exception);
            secure_random = stream.readByteArray(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // Bits 4 and 8 are taken from has_password and hint rather than from whatever flags
            // held before, so a hand-set value for those bits is overwritten.
            flags = setFlag(flags, 4, has_password);
            flags = setFlag(flags, 8, hint != null);
            stream.writeInt32(flags);
            if (has_password) {
                // With has_password true, current_algo must be non-null, or this call throws
                // NullPointerException.
                current_algo.serializeToStream(stream);
                stream.writeByteArray(srp_B);
                stream.writeInt64(srp_id);
            }
            if (hasFlag(flags, 8))
                stream.writeString(hint);
            // new_algo is written in every case, so it must be set even when there is no current
            // password.
            new_algo.serializeToStream(stream);
            stream.writeByteArray(secure_random);
        }
    }

    // account.getPassword = account.Password
    public static class getPassword extends TLMethod<Password> {
        /**
         * Takes no parameters, so the request is only this constructor.
         */
        public static final int constructor = 0x548a30f5;

        public Password deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return Password.TLdeserialize(stream, constructor, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    // account.tmpPassword tmp_password:bytes valid_until:int = account.TmpPassword
    public static class tmpPassword extends TLObject {
        public static final int constructor = 0xbdbf66c0;
        public byte[] tmp_password;
        public int valid_until;

        public static tmpPassword TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            return TLdeserialize(tmpPassword.class, tmpPassword.constructor == constructor ? new tmpPassword() : null, stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            tmp_password = stream.readByteArray(exception);
            valid_until = stream.readInt32(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeByteArray(tmp_password);
            stream.writeInt32(valid_until);
        }
    }

    // account.getTmpPassword password:InputCheckPasswordSRP period:int = account.TmpPassword
    public static class getTmpPassword extends TLMethod<tmpPassword> {
        public static final int constructor = 0x449e0b51;
        public TLRPC.InputCheckPasswordSRP password;
        public int period;

        public tmpPassword deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return tmpPassword.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            password = TLRPC.InputCheckPasswordSRP.TLdeserialize(stream, stream.readInt32(exception), exception);
            // period follows the boxed password, in the same order serializeToStream writes them.
            period = stream.readInt32(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            password.serializeToStream(stream);
            stream.writeInt32(period);
        }
    }

    // account.passwordInputSettings flags:# new_algo:flags.0?PasswordKdfAlgo new_password_hash:flags.0?bytes hint:flags.0?string = account.PasswordInputSettings
    public static class passwordInputSettings extends TLObject {
        public static final int constructor = 0x7b70f623;
        public int flags;
        public PasswordKdfAlgo new_algo;
        public byte[] new_password_hash;
        public String hint;

        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            // Mask 1 is flags.0: the new algorithm, the hash and the hint are present only
            // together.
            if (hasFlag(flags, 1)) {
                new_algo = PasswordKdfAlgo.TLdeserialize(stream, stream.readInt32(exception), exception);
                new_password_hash = stream.readByteArray(exception);
                hint = stream.readString(exception);
            }
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // new_algo alone decides bit 1, so a hash or hint set without new_algo is dropped and
            // only the constructor and flags are written.
            flags = setFlag(flags, 1, new_algo != null);
            stream.writeInt32(flags);
            if (hasFlag(flags, 1)) {
                new_algo.serializeToStream(stream);
                stream.writeByteArray(new_password_hash);
                // A null hint is written as an empty string because, once bit 1 is set, the hint
                // field must be present; reading it back gives "" rather than null.
                stream.writeString(hint != null ? hint : "");
            }
        }
    }

    // account.updatePasswordSettings password:InputCheckPasswordSRP new_settings:account.PasswordInputSettings = Bool
    public static class updatePasswordSettings extends TLMethod<TLRPC.Bool> {
        public static final int constructor = 0xa59b102f;
        public TLRPC.InputCheckPasswordSRP password;
        public passwordInputSettings new_settings;

        public TLRPC.Bool deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return TLRPC.Bool.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            password = TLRPC.InputCheckPasswordSRP.TLdeserialize(stream, stream.readInt32(exception), exception);
            // Discards the int32 that passwordInputSettings.serializeToStream writes ahead of its
            // fields (its constructor) without comparing it, then reads the fields into a new
            // instance directly.
            stream.readInt32(exception);
            new_settings = new passwordInputSettings();
            new_settings.readParams(stream, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            password.serializeToStream(stream);
            // Written boxed with its constructor, which is why readParams skips one int32 before
            // reading the settings.
            new_settings.serializeToStream(stream);
        }
    }
}
