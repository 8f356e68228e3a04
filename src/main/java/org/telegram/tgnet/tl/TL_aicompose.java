/*
 * Builds and parses the wire form of the AI compose objects: four ways a request can name a tone,
 * two kinds of tone entry in a tone list, a style made of an emojify bit, an optional tone and an
 * optional target language, and three requests. Each readParams reads its fields in the same order
 * its serializeToStream writes them, after a TLdeserialize dispatcher has already read the
 * constructor int. Optional fields depend on a flags int that serializeToStream rebuilds from
 * which fields are set, so callers fill the fields rather than the flags. A style holds a tone,
 * chatStyle and setChatStyle hold a style, and getChatStyle is answered with a chatStyle.
 */
package org.telegram.tgnet.tl;

import android.text.TextUtils;

import org.telegram.tgnet.InputSerializedData;
import org.telegram.tgnet.OutputSerializedData;
import org.telegram.tgnet.TLMethod;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.Vector;

/** AI compose TL types: the tones, a chat's AI style, and the requests that read and keep them. */
public class TL_aicompose {

    public abstract static class InputAiComposeTone extends TLObject {
        /**
         * Maps the constructor int the caller has already read to an empty instance of one of the
         * four kinds. For any other value result stays null, and the shared TLdeserialize gets
         * that null together with the exception flag.
         */
        public static InputAiComposeTone TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            InputAiComposeTone result = null;
            switch (constructor) {
                case inputAiComposeToneDefault.constructor:
                    result = new inputAiComposeToneDefault();
                    break;
                case inputAiComposeToneID.constructor:
                    result = new inputAiComposeToneID();
                    break;
                case inputAiComposeToneSlug.constructor:
                    result = new inputAiComposeToneSlug();
                    break;
                case inputAiComposeToneSingleUse.constructor:
                    result = new inputAiComposeToneSingleUse();
                    break;
            }
            return TLdeserialize(InputAiComposeTone.class, result, stream, constructor, exception);
        }

        /** The same kind of tone with the same value; two nulls are equal. */
        public static boolean equals(InputAiComposeTone a, InputAiComposeTone b) {
            // The null check comes first: equals(null, null) is true, and a null against any tone
            // is false because a == b is then false.
            if (a == null || b == null) return a == b;
            // Different kinds never match, even when their strings agree: a slug tone "x" and a
            // default tone "x" compare false here. After this check, each cast below is to the
            // class that b already has.
            if (a.getClass() != b.getClass()) return false;
            // IDs compare as primitives, so id 7 against id 7 is true.
            if (a instanceof inputAiComposeToneID) return ((inputAiComposeToneID) a).id == ((inputAiComposeToneID) b).id;
            // TextUtils.equals treats two null strings as equal, so two slug tones whose slugs are
            // both unset match.
            if (a instanceof inputAiComposeToneSlug) return TextUtils.equals(((inputAiComposeToneSlug) a).slug, ((inputAiComposeToneSlug) b).slug);
            if (a instanceof inputAiComposeToneDefault) return TextUtils.equals(((inputAiComposeToneDefault) a).tone, ((inputAiComposeToneDefault) b).tone);
            // Any pair not matched above is compared as single-use tones, by prompt.
            return TextUtils.equals(((inputAiComposeToneSingleUse) a).prompt, ((inputAiComposeToneSingleUse) b).prompt);
        }
    }

    // inputAiComposeToneDefault tone:string = InputAiComposeTone
    public static class inputAiComposeToneDefault extends InputAiComposeTone {
        public static final int constructor = 0x1fe9a9bf;
        public String tone;

        public void readParams(InputSerializedData stream, boolean exception) {
            tone = stream.readString(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(tone);
        }
    }

    // inputAiComposeToneID id:long = InputAiComposeTone
    public static class inputAiComposeToneID extends InputAiComposeTone {
        public static final int constructor = 0x0f20a504;
        public long id;

        public void readParams(InputSerializedData stream, boolean exception) {
            id = stream.readInt64(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(id);
        }
    }

    // inputAiComposeToneSlug slug:string = InputAiComposeTone
    public static class inputAiComposeToneSlug extends InputAiComposeTone {
        public static final int constructor = 0x1fa01357;
        public String slug;

        public void readParams(InputSerializedData stream, boolean exception) {
            slug = stream.readString(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(slug);
        }
    }

    // inputAiComposeToneSingleUse prompt:string = InputAiComposeTone
    public static class inputAiComposeToneSingleUse extends InputAiComposeTone {
        public static final int constructor = 0x8f69c60e;
        public String prompt;

        public void readParams(InputSerializedData stream, boolean exception) {
            prompt = stream.readString(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(prompt);
        }
    }

    /**
     * The title lives on the base, so both kinds carry it and it can be read without a cast.
     */
    public abstract static class AiComposeTone extends TLObject {
        public String title;

        /**
         * Dispatches the same way as the input tones, over the two listed kinds.
         */
        public static AiComposeTone TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            AiComposeTone result = null;
            switch (constructor) {
                case TL_aiComposeTone.constructor:
                    result = new TL_aiComposeTone();
                    break;
                case TL_aiComposeToneDefault.constructor:
                    result = new TL_aiComposeToneDefault();
                    break;
            }
            return TLdeserialize(AiComposeTone.class, result, stream, constructor, exception);
        }
    }

    // aiComposeTone id:long slug:string title:string = AiComposeTone
    public static class TL_aiComposeTone extends AiComposeTone {
        public static final int constructor = 0x050b24ab;
        public long id;
        public String slug;

        /**
         * The order id, slug, title must match serializeToStream exactly. The stream carries no
         * field names, so reordering the two string reads would put the slug into title without
         * any error.
         */
        public void readParams(InputSerializedData stream, boolean exception) {
            id = stream.readInt64(exception);
            slug = stream.readString(exception);
            title = stream.readString(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(id);
            stream.writeString(slug);
            stream.writeString(title);
        }
    }

    // aiComposeToneDefault tone:string title:string = AiComposeTone
    public static class TL_aiComposeToneDefault extends AiComposeTone {
        public static final int constructor = 0xebc9d522;
        public String tone;

        public void readParams(InputSerializedData stream, boolean exception) {
            // Here tone comes before the inherited title.
            tone = stream.readString(exception);
            title = stream.readString(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(tone);
            stream.writeString(title);
        }
    }

    // inputAiComposeStyle flags:# emojify:flags.0?true tone:flags.1?InputAiComposeTone to_lang:flags.2?string = InputAiComposeStyle
    public static class inputAiComposeStyle extends TLObject {
        public static final int constructor = 0x1a79b87c;
        /**
         * Mask 1 is emojify (schema flags.0), mask 2 marks a tone and mask 4 a target language.
         * serializeToStream rebuilds these three bits from the fields.
         */
        public int flags;
        public boolean emojify;
        public InputAiComposeTone tone;
        public String to_lang;

        public static inputAiComposeStyle TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            // Only this type's own constructor is accepted; any other value hands null to the
            // shared helper.
            inputAiComposeStyle result = constructor != inputAiComposeStyle.constructor ? null : new inputAiComposeStyle();
            return TLdeserialize(inputAiComposeStyle.class, result, stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            // emojify has no payload of its own and is carried only by bit 1 of flags.
            emojify = hasFlag(flags, 1);
            // The tone can be any of several kinds, so its own constructor int is read first and
            // passed to the InputAiComposeTone dispatcher.
            if (hasFlag(flags, 2))
                tone = InputAiComposeTone.TLdeserialize(stream, stream.readInt32(exception), exception);
            if (hasFlag(flags, 4))
                to_lang = stream.readString(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // The flags are recomputed from the fields before being written. For example, emojify
            // true, tone set and to_lang null sets bits 1 and 2 and clears bit 4.
            flags = setFlag(flags, 1, emojify);
            flags = setFlag(flags, 2, tone != null);
            flags = setFlag(flags, 4, to_lang != null);
            stream.writeInt32(flags);
            // The tone writes its own constructor int first, which matches the read path reading
            // one before dispatching.
            if (tone != null)
                tone.serializeToStream(stream);
            if (to_lang != null)
                stream.writeString(to_lang);
        }
    }

    // aicompose.chatStyle flags:# style:flags.0?InputAiComposeStyle = aicompose.ChatStyle
    public static class chatStyle extends TLObject {
        public static final int constructor = 0x3cf249ff;
        /**
         * Only bit 1 is used, and it marks whether a style follows.
         */
        public int flags;
        public inputAiComposeStyle style;

        public static chatStyle TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            chatStyle result = constructor != chatStyle.constructor ? null : new chatStyle();
            return TLdeserialize(chatStyle.class, result, stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            // When bit 1 is clear, style stays null.
            if (hasFlag(flags, 1))
                style = inputAiComposeStyle.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // A null style clears bit 1 so the reader skips it. A chatStyle without a style goes
            // out as just the constructor and then flags.
            flags = setFlag(flags, 1, style != null);
            stream.writeInt32(flags);
            if (style != null)
                style.serializeToStream(stream);
        }
    }

    // aicompose.getTones = Vector<AiComposeTone>
    public static class getTones extends TLMethod<Vector<AiComposeTone>> {
        /**
         * The request has no arguments, so its body is only the constructor.
         */
        public static final int constructor = 0x596bc233;

        /**
         * The reply is a vector whose elements are each decoded by AiComposeTone.TLdeserialize, so
         * one list can mix both tone kinds.
         */
        public Vector<AiComposeTone> deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return Vector.TLDeserialize(stream, constructor, exception, AiComposeTone::TLdeserialize);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    // aicompose.getChatStyle peer:InputPeer = aicompose.ChatStyle
    public static class getChatStyle extends TLMethod<chatStyle> {
        public static final int constructor = 0xee1f859e;
        public TLRPC.InputPeer peer;

        public chatStyle deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return chatStyle.TLdeserialize(stream, constructor, exception);
        }

        /**
         * Mirrors serializeToStream, so the request can be parsed from its own bytes.
         */
        public void readParams(InputSerializedData stream, boolean exception) {
            peer = TLRPC.InputPeer.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // peer must be set before writing; if it is null, calling serializeToStream on it
            // throws NullPointerException here.
            peer.serializeToStream(stream);
        }
    }

    // aicompose.setChatStyle flags:# peer:InputPeer style:flags.0?InputAiComposeStyle = Bool
    public static class setChatStyle extends TLMethod<TLRPC.Bool> {
        public static final int constructor = 0x5d9939c0;
        /**
         * Only bit 1 is used, for style.
         */
        public int flags;
        public TLRPC.InputPeer peer;
        public inputAiComposeStyle style;

        /**
         * The reply is a TL Bool, read by its own dispatcher from the constructor int.
         */
        public TLRPC.Bool deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return TLRPC.Bool.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            // Unlike in chatStyle, peer is mandatory, and it sits between flags and the optional
            // style.
            peer = TLRPC.InputPeer.TLdeserialize(stream, stream.readInt32(exception), exception);
            if (hasFlag(flags, 1))
                style = inputAiComposeStyle.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // Bit 1 follows style; with style null the request carries only flags and peer.
            flags = setFlag(flags, 1, style != null);
            stream.writeInt32(flags);
            peer.serializeToStream(stream);
            if (style != null)
                style.serializeToStream(stream);
        }
    }
}
