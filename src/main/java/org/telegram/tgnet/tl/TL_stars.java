package org.telegram.tgnet.tl;

import org.telegram.tgnet.InputSerializedData;
import org.telegram.tgnet.OutputSerializedData;
import org.telegram.tgnet.TLMethod;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.Vector;

import java.util.ArrayList;

/** Star gift TL types; TON revenue amounts, transactions and their status. */
public class TL_stars {

    public abstract static class StarGiftAttribute extends TLObject {
        public static StarGiftAttribute TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            StarGiftAttribute result = constructor == starGiftAttributeBackdrop.constructor ? new starGiftAttributeBackdrop() : constructor == starGiftAttributeModel.constructor ? new starGiftAttributeModel() : constructor == starGiftAttributePattern.constructor ? new starGiftAttributePattern() : null;
            return TLdeserialize(StarGiftAttribute.class, result, stream, constructor, exception);
        }
    }

    // starGiftAttributeBackdrop center_color:int edge_color:int pattern_color:int text_color:int = StarGiftAttribute;
    public static class starGiftAttributeBackdrop extends StarGiftAttribute {
        public static final int constructor = 0xc512baa2;
        public int center_color;
        public int edge_color;
        public int pattern_color;
        public int text_color;

        public void readParams(InputSerializedData stream, boolean exception) {
            center_color = stream.readInt32(exception);
            edge_color = stream.readInt32(exception);
            pattern_color = stream.readInt32(exception);
            text_color = stream.readInt32(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(center_color);
            stream.writeInt32(edge_color);
            stream.writeInt32(pattern_color);
            stream.writeInt32(text_color);
        }
    }

    public abstract static class StarsAmount extends TLObject {
        public long amount;

        public static StarsAmount TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            StarsAmount result = constructor != TL_starsTonAmount.constructor ? null : new TL_starsTonAmount();
            return TLdeserialize(StarsAmount.class, result, stream, constructor, exception);
        }
    }

    // starsTonAmount amount:long = StarsAmount
    public static class TL_starsTonAmount extends StarsAmount {
        public static final int constructor = 0x74aee3e0;

        public TL_starsTonAmount() {
        }

        public TL_starsTonAmount(long amount) {
            this.amount = amount;
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            amount = stream.readInt64(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(amount);
        }
    }

    public abstract static class StarsTransactionPeer extends TLObject {
        public static StarsTransactionPeer TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            StarsTransactionPeer result = null;
            switch (constructor) {
                case TL_starsTransactionPeerFragment.constructor:
                    result = new TL_starsTransactionPeerFragment();
                    break;
                case TL_starsTransactionPeerAds.constructor:
                    result = new TL_starsTransactionPeerAds();
                    break;
            }
            return TLdeserialize(StarsTransactionPeer.class, result, stream, constructor, exception);
        }
    }

    // starsTransactionPeerFragment = StarsTransactionPeer
    public static class TL_starsTransactionPeerFragment extends StarsTransactionPeer {
        public static final int constructor = 0xe92fd902;

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    // starsTransactionPeerAds = StarsTransactionPeer
    public static class TL_starsTransactionPeerAds extends StarsTransactionPeer {
        public static final int constructor = 0x60682812;

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    // starsTransaction flags:# pending:flags.0?true failed:flags.1?true id:string amount:StarsAmount date:int peer:StarsTransactionPeer = StarsTransaction
    public static class StarsTransaction extends TLObject {
        public static final int constructor = 0x38ce2d16;
        public int flags;
        public boolean pending;
        public boolean failed;
        public String id;
        public StarsAmount amount;
        public int date;
        public StarsTransactionPeer peer;

        public static StarsTransaction TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            return TLdeserialize(StarsTransaction.class, StarsTransaction.constructor == constructor ? new StarsTransaction() : null, stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            pending = hasFlag(flags, 1);
            failed = hasFlag(flags, 2);
            id = stream.readString(exception);
            amount = StarsAmount.TLdeserialize(stream, stream.readInt32(exception), exception);
            date = stream.readInt32(exception);
            peer = StarsTransactionPeer.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            flags = setFlag(flags, 1, pending);
            flags = setFlag(flags, 2, failed);
            stream.writeInt32(flags);
            stream.writeString(id);
            amount.serializeToStream(stream);
            stream.writeInt32(date);
            peer.serializeToStream(stream);
        }
    }

    public abstract static class StarsStatus extends TLObject {
        public int flags;
        public StarsAmount balance;
        public ArrayList<StarsTransaction> history = new ArrayList<>();
        public String next_offset;
        public ArrayList<TLRPC.Chat> chats = new ArrayList<>();
        public ArrayList<TLRPC.User> users = new ArrayList<>();

        public static StarsStatus TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            StarsStatus result = constructor != TL_payments_starsStatus.constructor ? null : new TL_payments_starsStatus();
            return TLdeserialize(StarsStatus.class, result, stream, constructor, exception);
        }
    }

    // payments.starsStatus flags:# balance:StarsAmount history:Vector<StarsTransaction> next_offset:flags.0?string chats:Vector<Chat> users:Vector<User> = payments.StarsStatus
    public static class TL_payments_starsStatus extends StarsStatus {
        public static final int constructor = 0xe75f70b7;

        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            balance = StarsAmount.TLdeserialize(stream, stream.readInt32(exception), exception);
            history = Vector.deserialize(stream, StarsTransaction::TLdeserialize, exception);
            if (hasFlag(flags, 1))
                next_offset = stream.readString(exception);
            chats = Vector.deserialize(stream, TLRPC.Chat::TLdeserialize, exception);
            users = Vector.deserialize(stream, TLRPC.User::TLdeserialize, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            flags = setFlag(flags, 1, next_offset != null);
            stream.writeInt32(flags);
            balance.serializeToStream(stream);
            Vector.serialize(stream, history);
            if (hasFlag(flags, 1))
                stream.writeString(next_offset);
            Vector.serialize(stream, chats);
            Vector.serialize(stream, users);
        }
    }

    // payments.getStarsTransactions flags:# ton:flags.0?true peer:InputPeer offset:string limit:int = payments.StarsStatus
    public static class TL_payments_getStarsTransactions extends TLMethod<StarsStatus> {
        public static final int constructor = 0xfdfd507f;
        public int flags;
        public boolean ton;
        public TLRPC.InputPeer peer;
        public String offset;
        public int limit;

        public StarsStatus deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return StarsStatus.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            ton = hasFlag(flags, 1);
            peer = TLRPC.InputPeer.TLdeserialize(stream, stream.readInt32(exception), exception);
            offset = stream.readString(exception);
            limit = stream.readInt32(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            flags = setFlag(flags, 1, ton);
            stream.writeInt32(flags);
            peer.serializeToStream(stream);
            stream.writeString(offset);
            stream.writeInt32(limit);
        }
    }

    public abstract static class StarGift extends TLObject {
        public ArrayList<StarGiftAttribute> attributes = new ArrayList<>();
        public String slug;

        /** The gift's sticker: its model's document, or null. */
        public TLRPC.Document getDocument() {
            for (StarGiftAttribute attribute : attributes) {
                if (attribute instanceof starGiftAttributeModel) return ((starGiftAttributeModel) attribute).document;
            }
            return null;
        }

        public static StarGift TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            StarGift result = constructor != TL_starGiftUnique.constructor ? null : new TL_starGiftUnique();
            return TLdeserialize(StarGift.class, result, stream, constructor, exception);
        }
    }

    // starGiftUnique id:long title:string slug:string attributes:Vector<StarGiftAttribute> = StarGift;
    public static class TL_starGiftUnique extends StarGift {
        public static final int constructor = 0x9f8fa59a;
        public long id;
        public String title;

        public void readParams(InputSerializedData stream, boolean exception) {
            id = stream.readInt64(exception);
            title = stream.readString(exception);
            slug = stream.readString(exception);
            attributes = Vector.deserialize(stream, StarGiftAttribute::TLdeserialize, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(id);
            stream.writeString(title);
            stream.writeString(slug);
            Vector.serialize(stream, attributes);
        }
    }

    public abstract static class InputSavedStarGift extends TLObject {
        public static InputSavedStarGift TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            InputSavedStarGift result = null;
            switch (constructor) {
                case TL_inputSavedStarGiftSlug.constructor: result = new TL_inputSavedStarGiftSlug(); break;
                case TL_inputSavedStarGiftChat.constructor: result = new TL_inputSavedStarGiftChat(); break;
            }
            return TLdeserialize(InputSavedStarGift.class, result, stream, constructor, exception);
        }
    }

    // inputSavedStarGiftSlug slug:string = InputSavedStarGift;
    public static class TL_inputSavedStarGiftSlug extends InputSavedStarGift {
        public static final int constructor = 0x2085c238;
        public String slug;

        public void readParams(InputSerializedData stream, boolean exception) {
            slug = stream.readString(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(slug);
        }
    }

    // inputSavedStarGiftChat peer:InputPeer saved_id:long = InputSavedStarGift;
    public static class TL_inputSavedStarGiftChat extends InputSavedStarGift {
        public static final int constructor = 0xf101aa7f;
        public TLRPC.InputPeer peer;
        public long saved_id;

        public void readParams(InputSerializedData stream, boolean exception) {
            peer = TLRPC.InputPeer.TLdeserialize(stream, stream.readInt32(exception), exception);
            saved_id = stream.readInt64(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            peer.serializeToStream(stream);
            stream.writeInt64(saved_id);
        }
    }

    // starGiftAttributeModel name:string document:Document = StarGiftAttribute;
    public static class starGiftAttributeModel extends StarGiftAttribute {
        public static final int constructor = 0x36252c19;
        public String name;
        public TLRPC.Document document;

        public void readParams(InputSerializedData stream, boolean exception) {
            name = stream.readString(exception);
            document = TLRPC.Document.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(name);
            document.serializeToStream(stream);
        }
    }

    // starGiftAttributePattern name:string document:Document = StarGiftAttribute;
    public static class starGiftAttributePattern extends StarGiftAttribute {
        public static final int constructor = 0x348b9bda;
        public String name;
        public TLRPC.Document document;

        public void readParams(InputSerializedData stream, boolean exception) {
            name = stream.readString(exception);
            document = TLRPC.Document.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(name);
            document.serializeToStream(stream);
        }
    }

    // savedStarGift gift:StarGift = SavedStarGift;
    public static class SavedStarGift extends TLObject {
        public static final int constructor = 0xcda79fa2;
        public StarGift gift;

        public void readParams(InputSerializedData stream, boolean exception) {
            gift = StarGift.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            gift.serializeToStream(stream);
        }
    }
}
