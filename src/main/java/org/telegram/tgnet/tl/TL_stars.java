/*
 * Declares the TL wire types and RPC request classes for stars balances and transaction history,
 * unique star gifts with their attributes and prices, and the on-chain gift sale flows. Each
 * concrete type has a constructor id; types with fields read them in readParams, and
 * serializeToStream writes the id and then the same fields in the same order. Abstract bases
 * choose a subclass from an id the caller has already read, in a static TLdeserialize. Optional
 * fields sit behind bits of an int flags word, and most serializers recompute those bits from
 * booleans or null checks before writing. Request classes decode their replies in
 * deserializeResponseT through the matching base dispatcher.
 */
package org.telegram.tgnet.tl;

import org.telegram.messenger.utils.tlutils.AmountUtils;
import org.telegram.tgnet.InputSerializedData;
import org.telegram.tgnet.OutputSerializedData;
import org.telegram.tgnet.TLMethod;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.Vector;

import java.util.ArrayList;

/** Star gift TL types; TON revenue amounts, transactions and their status. */
public class TL_stars {

    /**
     * Base of the three attribute kinds a unique gift lists. name and rarity live here because the
     * model and pattern kinds both read them, while the backdrop kind carries only colors.
     */
    public abstract static class StarGiftAttribute extends TLObject {
        public String name;
        /** Per mille of the collection that has this attribute. */
        public int rarity;

        /**
         * Maps the constructor id to backdrop, model or pattern. Any other id leaves result null,
         * and that null goes to the shared TLdeserialize helper together with the exception flag.
         * The id must already have been read from the stream, as the readParams callers here do
         * when they pass stream.readInt32.
         */
        public static StarGiftAttribute TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            StarGiftAttribute result = constructor == starGiftAttributeBackdrop.constructor ? new starGiftAttributeBackdrop() : constructor == starGiftAttributeModel.constructor ? new starGiftAttributeModel() : constructor == starGiftAttributePattern.constructor ? new starGiftAttributePattern() : null;
            return TLdeserialize(StarGiftAttribute.class, result, stream, constructor, exception);
        }
    }

    // starGiftAttributeBackdrop center_color:int edge_color:int pattern_color:int text_color:int = StarGiftAttribute;
    public static class starGiftAttributeBackdrop extends StarGiftAttribute {
        /**
         * Wire id that serializeToStream writes first and that StarGiftAttribute.TLdeserialize
         * compares against, so changing it breaks both reading and writing.
         */
        public static final int constructor = 0xc512baa2;
        /**
         * The colors travel as plain 32-bit ints, and nothing in this class converts or checks
         * them.
         */
        public int center_color;
        public int edge_color;
        public int pattern_color;
        public int text_color;

        /**
         * Reads the four colors in wire order: center, edge, pattern, text. The caller has already
         * taken the constructor id. The inherited name and rarity are not on the wire for this
         * kind, so they keep their defaults after reading.
         */
        public void readParams(InputSerializedData stream, boolean exception) {
            center_color = stream.readInt32(exception);
            edge_color = stream.readInt32(exception);
            pattern_color = stream.readInt32(exception);
            text_color = stream.readInt32(exception);
        }

        /**
         * Writes the id and then the colors in the order readParams expects. Reordering either
         * side would shift every later value in the stream.
         */
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(center_color);
            stream.writeInt32(edge_color);
            stream.writeInt32(pattern_color);
            stream.writeInt32(text_color);
        }
    }

    /**
     * Shared base for the two amount kinds. The subclass, not a field, tells stars from TON, and
     * getResellAmount depends on that instanceof distinction.
     */
    public abstract static class StarsAmount extends TLObject {
        /**
         * Raw 64-bit count whose unit depends on the subclass. Conversion happens in AmountUtils
         * callers such as getResellAmount, not here.
         */
        public long amount;

        /**
         * Chooses TL_starsTonAmount or TL_starsAmount by id, and passes null on for any other id.
         * Both subclasses read and write exactly one int64, so only the id tells them apart on the
         * wire.
         */
        public static StarsAmount TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            StarsAmount result = constructor == TL_starsTonAmount.constructor ? new TL_starsTonAmount() : constructor == TL_starsAmount.constructor ? new TL_starsAmount() : null;
            return TLdeserialize(StarsAmount.class, result, stream, constructor, exception);
        }
    }

    // starsTonAmount amount:long = StarsAmount
    public static class TL_starsTonAmount extends StarsAmount {
        public static final int constructor = 0x74aee3e0;

        public TL_starsTonAmount() {
        }

        /**
         * Convenience constructor for building a TON amount to send. TL_starsAmount has no such
         * constructor, so its amount has to be set on the field.
         */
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
        /**
         * Switches over the two known ids. The chosen subclasses declare no fields and no
         * readParams, so nothing past the id belongs to them on the wire.
         */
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

        /**
         * Only the constructor id is written, because this peer kind has no parameters.
         */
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
        /**
         * StarsTransaction is concrete and has its own static TLdeserialize. StarsStatus uses that
         * method as the element factory when it reads history as a vector.
         */
        public static final int constructor = 0x38ce2d16;
        public int flags;
        public boolean pending;
        public boolean failed;
        public String id;
        public StarsAmount amount;
        public int date;
        public StarsTransactionPeer peer;

        /**
         * Accepts only its own id; any other id reaches the helper as null.
         */
        public static StarsTransaction TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            return TLdeserialize(StarsTransaction.class, StarsTransaction.constructor == constructor ? new StarsTransaction() : null, stream, constructor, exception);
        }

        /**
         * Reads in wire order: flags, id, amount, date, peer. pending comes only from mask 1
         * (flags.0) and failed from mask 2 (flags.1), and no extra bytes are read for them. amount
         * and peer each read their own id and then go through their base dispatcher.
         */
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            pending = hasFlag(flags, 1);
            failed = hasFlag(flags, 2);
            id = stream.readString(exception);
            amount = StarsAmount.TLdeserialize(stream, stream.readInt32(exception), exception);
            date = stream.readInt32(exception);
            peer = StarsTransactionPeer.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        /**
         * Recomputes masks 1 and 2 from pending and failed before writing, so the booleans
         * override whatever flags held, and every other bit in flags is written unchanged. For
         * example, pending true and failed false on flags 0 writes flags 1. amount and peer must
         * be non-null because their serializeToStream is called directly.
         */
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

    /**
     * Base for the balance and history reply. The lists start empty rather than null, and
     * readParams replaces them with the decoded vectors.
     */
    public abstract static class StarsStatus extends TLObject {
        public int flags;
        public StarsAmount balance;
        public ArrayList<StarsTransaction> history = new ArrayList<>();
        /**
         * Paging cursor, where null means absent; the serializer clears flags.0 in that case.
         */
        public String next_offset;
        public ArrayList<TLRPC.Chat> chats = new ArrayList<>();
        public ArrayList<TLRPC.User> users = new ArrayList<>();

        /**
         * Only TL_payments_starsStatus is recognised. Both getStarsStatus and
         * TL_payments_getStarsTransactions decode their replies through here.
         */
        public static StarsStatus TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            StarsStatus result = constructor != TL_payments_starsStatus.constructor ? null : new TL_payments_starsStatus();
            return TLdeserialize(StarsStatus.class, result, stream, constructor, exception);
        }
    }

    // payments.starsStatus flags:# balance:StarsAmount history:Vector<StarsTransaction> next_offset:flags.0?string chats:Vector<Chat> users:Vector<User> = payments.StarsStatus
    public static class TL_payments_starsStatus extends StarsStatus {
        public static final int constructor = 0xe75f70b7;

        /**
         * Field order is fixed: flags, balance, history, the optional next_offset, chats, users.
         * next_offset is present only when mask 1 (flags.0) is set, and reading it out of turn
         * would shift chats and users.
         */
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            balance = StarsAmount.TLdeserialize(stream, stream.readInt32(exception), exception);
            // Each history element is decoded with StarsTransaction.TLdeserialize, so each entry
            // must carry the starsTransaction id.
            history = Vector.deserialize(stream, StarsTransaction::TLdeserialize, exception);
            if (hasFlag(flags, 1))
                next_offset = stream.readString(exception);
            chats = Vector.deserialize(stream, TLRPC.Chat::TLdeserialize, exception);
            users = Vector.deserialize(stream, TLRPC.User::TLdeserialize, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // Derives mask 1 from next_offset so that the flag and the optional string always
            // agree. For example, next_offset "abc" sets mask 1 and the string follows history.
            // With null, chats are written straight after history.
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
        /**
         * Request for a page of transactions. ton maps to flags.0 (mask 1) and has no bytes of its
         * own.
         */
        public static final int constructor = 0xfdfd507f;
        public int flags;
        public boolean ton;
        public TLRPC.InputPeer peer;
        public String offset;
        public int limit;

        /**
         * The reply goes through the StarsStatus dispatcher, so a page arrives with balance,
         * history, an optional next_offset, chats and users.
         */
        public StarsStatus deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return StarsStatus.TLdeserialize(stream, constructor, exception);
        }

        /**
         * Mirrors serializeToStream so a serialized request can be read back. peer dispatches
         * through InputPeer by its own id.
         */
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            ton = hasFlag(flags, 1);
            peer = TLRPC.InputPeer.TLdeserialize(stream, stream.readInt32(exception), exception);
            offset = stream.readString(exception);
            limit = stream.readInt32(exception);
        }

        /**
         * peer, offset and limit are written unconditionally after flags. peer must be non-null
         * because its serializeToStream is called directly.
         */
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            flags = setFlag(flags, 1, ton);
            stream.writeInt32(flags);
            peer.serializeToStream(stream);
            stream.writeString(offset);
            stream.writeInt32(limit);
        }
    }

    /**
     * Base for gifts. title, num, attributes, resell_amount and slug sit here so the helper
     * methods below work on any subclass. resell_amount stays null when no price list was read.
     */
    public abstract static class StarGift extends TLObject {
        public String title;
        public int num;
        public ArrayList<StarGiftAttribute> attributes = new ArrayList<>();
        public ArrayList<StarsAmount> resell_amount;
        public String slug;

        /**
         * Only TL_starGiftUnique is mapped. Every gift read in this class goes through this
         * method: the list in TL_payments_savedStarGifts and the single gift in
         * TL_payments_uniqueStarGift and SavedStarGift.
         */
        public static StarGift TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            StarGift result = constructor != TL_starGiftUnique.constructor ? null : new TL_starGiftUnique();
            return TLdeserialize(StarGift.class, result, stream, constructor, exception);
        }

        /** The resale price in the currency (zero when not for sale in it). */
        public AmountUtils.Amount getResellAmount(AmountUtils.Currency currency) {
            // The null check is part of the loop condition, so a missing list falls straight
            // through to the zero return. The first entry of the matching kind wins, and later
            // entries of the same kind are ignored.
            for (int i = 0; resell_amount != null && i < resell_amount.size(); i++) {
                StarsAmount amount = resell_amount.get(i);
                // Compares two booleans: TON entries match only the TON currency, and star entries
                // match every other currency. Take [starsAmount 500, starsTonAmount 2000000000].
                // With TON the loop skips 500 and returns the second entry; with any other
                // currency it returns 500.
                if ((amount instanceof TL_starsTonAmount) == (currency == AmountUtils.Currency.TON)) {
                    // TON raw values go through fromNano and values in other currencies through
                    // fromDecimal, so AmountUtils interprets the same stored long differently per
                    // currency.
                    return currency == AmountUtils.Currency.TON ? AmountUtils.Amount.fromNano(amount.amount, currency) : AmountUtils.Amount.fromDecimal(amount.amount, currency);
                }
            }
            // A missing list or no matching kind yields a zero amount in the requested currency
            // rather than null, so callers need no null check.
            return AmountUtils.Amount.fromNano(0, currency);
        }

        /** The sticker of the gift's model, or null. */
        public TLRPC.Document getDocument() {
            // Returns the document of the first model attribute, and that document is itself null
            // when the model was read without flags.0. Backdrop and pattern attributes are
            // skipped, even though the pattern kind also carries a document.
            for (StarGiftAttribute attribute : attributes) {
                if (attribute instanceof starGiftAttributeModel) {
                    return ((starGiftAttributeModel) attribute).document;
                }
            }
            return null;
        }
    }

    // starGiftUnique flags:# onchain_sale:flags.0?true fixed_sale:flags.1?true resale_ton_only:flags.2?true id:long title:string slug:string num:int owner_id:flags.3?long owner_address:flags.4?string gift_address:flags.5?string attributes:Vector<StarGiftAttribute> resell_amount:flags.6?Vector<StarsAmount> fee_bps:flags.20?int = StarGift
    public static class TL_starGiftUnique extends StarGift {
        /**
         * The id the StarGift dispatcher checks; this is the only gift kind mapped in this class.
         */
        public static final int constructor = 0x20d52e2c;
        public int flags;
        public boolean onchain_sale;
        public boolean fixed_sale;
        public boolean resale_ton_only;
        public long id;
        /**
         * Zero means absent: the serializer sets flags.3 only for a nonzero owner_id, so an
         * owner_id of 0 is never written.
         */
        public long owner_id;
        public String owner_address;
        public String gift_address;
        /**
         * Optional int under flags.20 (mask 0x100000). Unlike the other optional fields,
         * serializeToStream does not derive its bit. It is written only when that bit is already
         * set in flags, for example after readParams.
         */
        public int fee_bps;

        /**
         * Masks map bit n to 1 << n: flags.0 is 1, flags.2 is 4, flags.6 is 64 and flags.20 is
         * 0x100000. The three sale booleans take no bytes. id, title, slug and num are always
         * present. owner_id, owner_address and gift_address follow when their bits are set, then
         * attributes, then resell_amount and fee_bps when flagged.
         */
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            onchain_sale = hasFlag(flags, 1);
            fixed_sale = hasFlag(flags, 2);
            resale_ton_only = hasFlag(flags, 4);
            id = stream.readInt64(exception);
            title = stream.readString(exception);
            slug = stream.readString(exception);
            num = stream.readInt32(exception);
            if (hasFlag(flags, 8))
                owner_id = stream.readInt64(exception);
            if (hasFlag(flags, 16))
                owner_address = stream.readString(exception);
            if (hasFlag(flags, 32))
                gift_address = stream.readString(exception);
            // Attributes are decoded element by element through StarGiftAttribute.TLdeserialize,
            // so each element carries its own id.
            attributes = Vector.deserialize(stream, StarGiftAttribute::TLdeserialize, exception);
            // resell_amount stays null when flags.6 is clear, and getResellAmount treats that as
            // zero for any currency.
            if (hasFlag(flags, 64))
                resell_amount = Vector.deserialize(stream, StarsAmount::TLdeserialize, exception);
            if (hasFlag(flags, 0x100000))
                fee_bps = stream.readInt32(exception);
        }

        /**
         * Recomputes masks 1, 2 and 4 from the booleans and masks 8, 16, 32 and 64 from the
         * optional fields, then writes in readParams order. For example, all booleans false,
         * owner_address set, gift_address null and a one-entry resell_amount give 16 | 64 = 80,
         * plus any untouched bits such as 0x100000.
         */
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            flags = setFlag(flags, 1, onchain_sale);
            flags = setFlag(flags, 2, fixed_sale);
            flags = setFlag(flags, 4, resale_ton_only);
            flags = setFlag(flags, 8, owner_id != 0);
            flags = setFlag(flags, 16, owner_address != null);
            flags = setFlag(flags, 32, gift_address != null);
            flags = setFlag(flags, 64, resell_amount != null);
            stream.writeInt32(flags);
            stream.writeInt64(id);
            stream.writeString(title);
            stream.writeString(slug);
            stream.writeInt32(num);
            if (hasFlag(flags, 8))
                stream.writeInt64(owner_id);
            if (hasFlag(flags, 16))
                stream.writeString(owner_address);
            if (hasFlag(flags, 32))
                stream.writeString(gift_address);
            // Attributes are always written, even when the list is empty, because the wire form
            // has no flag for them.
            Vector.serialize(stream, attributes);
            if (hasFlag(flags, 64))
                Vector.serialize(stream, resell_amount);
            if (hasFlag(flags, 0x100000))
                stream.writeInt32(fee_bps);
        }
    }

    /**
     * Names a saved gift either by slug or by a peer plus saved_id. The dispatcher switches on the
     * id and passes null for any other id.
     */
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

        /**
         * The peer is decoded through InputPeer by its own id, and saved_id follows as an int64.
         * On write, peer must be non-null because its serializeToStream is called directly.
         */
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

    // starsAmount amount:long = StarsAmount
    public static class TL_starsAmount extends StarsAmount {
        /**
         * Star-denominated amount with the same int64 layout as TL_starsTonAmount; only this id
         * tells the two apart.
         */
        public static final int constructor = 0xb29bc124;

        public void readParams(InputSerializedData stream, boolean exception) {
            amount = stream.readInt64(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(amount);
        }
    }

    // starGiftAttributeModel flags:# name:string document:flags.0?Document rarity:int = StarGiftAttribute
    public static class starGiftAttributeModel extends StarGiftAttribute {
        public static final int constructor = 0x8404ee41;
        public int flags;
        public TLRPC.Document document;

        /**
         * The document sits between name and rarity only when flags.0 (mask 1) is set. rarity is
         * read last in either case, so skipping the flag check would read the document bytes as
         * rarity.
         */
        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            name = stream.readString(exception);
            if (hasFlag(flags, 1))
                document = TLRPC.Document.TLdeserialize(stream, stream.readInt32(exception), exception);
            rarity = stream.readInt32(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // flags.0 is derived from document, and the write below tests document directly, so
            // the flag and the payload always agree.
            flags = setFlag(flags, 1, document != null);
            stream.writeInt32(flags);
            stream.writeString(name);
            if (document != null)
                document.serializeToStream(stream);
            stream.writeInt32(rarity);
        }
    }

    // starGiftAttributePattern flags:# name:string document:flags.0?Document rarity:int = StarGiftAttribute
    public static class starGiftAttributePattern extends StarGiftAttribute {
        /**
         * Same layout and flag handling as the model attribute under a different id. getDocument
         * never looks at this kind.
         */
        public static final int constructor = 0x276b2c65;
        public int flags;
        public TLRPC.Document document;

        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            name = stream.readString(exception);
            if (hasFlag(flags, 1))
                document = TLRPC.Document.TLdeserialize(stream, stream.readInt32(exception), exception);
            rarity = stream.readInt32(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            flags = setFlag(flags, 1, document != null);
            stream.writeInt32(flags);
            stream.writeString(name);
            if (document != null)
                document.serializeToStream(stream);
            stream.writeInt32(rarity);
        }
    }

    /** A contract message the server prepared for an on-chain sale action, for the wallet to sign. */
    public abstract static class StarGiftOnchainSalePayload extends TLObject {
        /**
         * Two reply shapes share this base: a single payload with nft_address, amount and bytes,
         * or a fixed-sale list of messages. Every on-chain request below decodes its reply through
         * here.
         */
        public static StarGiftOnchainSalePayload TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            StarGiftOnchainSalePayload result = constructor == TL_payments_starGiftOnchainSalePayload.constructor ? new TL_payments_starGiftOnchainSalePayload() : constructor == TL_payments_starGiftOnchainFixedSalePayload.constructor ? new TL_payments_starGiftOnchainFixedSalePayload() : null;
            return TLdeserialize(StarGiftOnchainSalePayload.class, result, stream, constructor, exception);
        }
    }

    // payments.starGiftOnchainSalePayload flags:# gasless_available:flags.0?true nft_address:string amount:long payload:bytes = payments.StarGiftOnchainSalePayload
    public static class TL_payments_starGiftOnchainSalePayload extends StarGiftOnchainSalePayload {
        public static final int constructor = 0x2f0f52b1;
        public int flags;
        public boolean gasless_available;
        public String nft_address;
        public long amount;
        public byte[] payload;

        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            // gasless_available is only a flag bit (flags.0, mask 1) with no bytes of its own.
            gasless_available = hasFlag(flags, 1);
            nft_address = stream.readString(exception);
            amount = stream.readInt64(exception);
            // payload is kept exactly as readByteArray returns it, and nothing in this class
            // inspects its content.
            payload = stream.readByteArray(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            flags = setFlag(flags, 1, gasless_available);
            stream.writeInt32(flags);
            stream.writeString(nft_address);
            stream.writeInt64(amount);
            stream.writeByteArray(payload);
        }
    }

    // starGiftOnchainMessage address:string amount:long payload:bytes = StarGiftOnchainMessage
    public static class starGiftOnchainMessage extends TLObject {
        /**
         * Element of TL_payments_starGiftOnchainFixedSalePayload.messages. It carries address,
         * amount and payload like the single-payload reply, but without flags.
         */
        public static final int constructor = 0x4d9435ef;
        public String address;
        public long amount;
        public byte[] payload;

        /**
         * Static factory that Vector.deserialize uses to build each message. Only this id is
         * accepted; others reach the helper as null.
         */
        public static starGiftOnchainMessage TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            return TLdeserialize(starGiftOnchainMessage.class, constructor != starGiftOnchainMessage.constructor ? null : new starGiftOnchainMessage(), stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            address = stream.readString(exception);
            amount = stream.readInt64(exception);
            payload = stream.readByteArray(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(address);
            stream.writeInt64(amount);
            stream.writeByteArray(payload);
        }
    }

    // payments.starGiftOnchainFixedSalePayload messages:Vector<StarGiftOnchainMessage> = payments.StarGiftOnchainSalePayload
    public static class TL_payments_starGiftOnchainFixedSalePayload extends StarGiftOnchainSalePayload {
        public static final int constructor = 0x3dd760e1;
        public ArrayList<starGiftOnchainMessage> messages = new ArrayList<>();

        public void readParams(InputSerializedData stream, boolean exception) {
            // Replaces the initial empty list with the decoded messages, each of which carries its
            // own id.
            messages = Vector.deserialize(stream, starGiftOnchainMessage::TLdeserialize, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            Vector.serialize(stream, messages);
        }
    }

    // payments.buyStarGiftOnchain flags:# show_name:flags.0?true slug:string expected_amount:long peer:flags.1?InputPeer message:flags.2?TextWithEntities = payments.StarGiftOnchainSalePayload
    public static class buyStarGiftOnchain extends TLMethod<StarGiftOnchainSalePayload> {
        /**
         * Flag masks: show_name is flags.0 (1), peer is flags.1 (2) and message is flags.2 (4).
         * slug and expected_amount are always sent.
         */
        public static final int constructor = 0x4379e4c5;
        public int flags;
        public boolean show_name;
        public String slug;
        public long expected_amount;
        public TLRPC.InputPeer peer;
        public TLRPC.TL_textWithEntities message;

        public StarGiftOnchainSalePayload deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return StarGiftOnchainSalePayload.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            // peer and message are read only when their bits are set, in that order, after
            // expected_amount.
            show_name = hasFlag(flags, 1);
            slug = stream.readString(exception);
            expected_amount = stream.readInt64(exception);
            if (hasFlag(flags, 2))
                peer = TLRPC.InputPeer.TLdeserialize(stream, stream.readInt32(exception), exception);
            if (hasFlag(flags, 4))
                message = TLRPC.TL_textWithEntities.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            flags = setFlag(flags, 1, show_name);
            // The optional bits come from null checks, and the writes below test the same fields,
            // so the output matches what readParams expects. For example, show_name true, peer set
            // and message null give flags 3, and peer is written right after expected_amount.
            flags = setFlag(flags, 2, peer != null);
            flags = setFlag(flags, 4, message != null);
            stream.writeInt32(flags);
            stream.writeString(slug);
            stream.writeInt64(expected_amount);
            if (peer != null)
                peer.serializeToStream(stream);
            if (message != null)
                message.serializeToStream(stream);
        }
    }

    // payments.updateStarGiftOnchainPrice slug:string amount:long = payments.StarGiftOnchainSalePayload
    public static class updateStarGiftOnchainPrice extends TLMethod<StarGiftOnchainSalePayload> {
        /**
         * Sends two required fields, slug then amount, with no flags. The reply goes through the
         * StarGiftOnchainSalePayload dispatcher, so either payload shape may come back.
         */
        public static final int constructor = 0xc240e3cf;
        public String slug;
        public long amount;

        public StarGiftOnchainSalePayload deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return StarGiftOnchainSalePayload.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            slug = stream.readString(exception);
            amount = stream.readInt64(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(slug);
            stream.writeInt64(amount);
        }
    }

    // payments.cancelStarGiftOnchainSale slug:string = payments.StarGiftOnchainSalePayload
    public static class cancelStarGiftOnchainSale extends TLMethod<StarGiftOnchainSalePayload> {
        /**
         * Sends only the slug, and decodes the reply the same way as the other on-chain requests.
         */
        public static final int constructor = 0xa24f493a;
        public String slug;

        public StarGiftOnchainSalePayload deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return StarGiftOnchainSalePayload.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            slug = stream.readString(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(slug);
        }
    }

    // payments.sendStarGiftOnchainOffer random_id:long slug:string amount:long duration:int = payments.StarGiftOnchainSalePayload
    public static class sendStarGiftOnchainOffer extends TLMethod<StarGiftOnchainSalePayload> {
        /**
         * Fields go out in the fixed order random_id, slug, amount, duration. random_id is an
         * int64 the caller sets on this object.
         */
        public static final int constructor = 0x207f9899;
        public long random_id;
        public String slug;
        public long amount;
        public int duration;

        public StarGiftOnchainSalePayload deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return StarGiftOnchainSalePayload.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            random_id = stream.readInt64(exception);
            slug = stream.readString(exception);
            amount = stream.readInt64(exception);
            duration = stream.readInt32(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(random_id);
            stream.writeString(slug);
            stream.writeInt64(amount);
            stream.writeInt32(duration);
        }
    }

    // payments.uniqueStarGift gift:StarGift users:Vector<User> chats:Vector<Chat> = payments.UniqueStarGift
    public static class TL_payments_uniqueStarGift extends TLObject {
        /**
         * Reply to getUniqueStarGift. Here users come before chats, the reverse of
         * TL_payments_starsStatus, and readParams and serializeToStream both keep that order.
         */
        public static final int constructor = 0xd32ce4e4;
        public StarGift gift;
        public ArrayList<TLRPC.User> users = new ArrayList<>();
        public ArrayList<TLRPC.Chat> chats = new ArrayList<>();

        public static TL_payments_uniqueStarGift TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            return TLdeserialize(TL_payments_uniqueStarGift.class, constructor != TL_payments_uniqueStarGift.constructor ? null : new TL_payments_uniqueStarGift(), stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            // The gift is decoded through StarGift.TLdeserialize, so only the unique gift id is
            // mapped.
            gift = StarGift.TLdeserialize(stream, stream.readInt32(exception), exception);
            users = Vector.deserialize(stream, TLRPC.User::TLdeserialize, exception);
            chats = Vector.deserialize(stream, TLRPC.Chat::TLdeserialize, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            gift.serializeToStream(stream);
            Vector.serialize(stream, users);
            Vector.serialize(stream, chats);
        }
    }

    // payments.getUniqueStarGift slug:string = payments.UniqueStarGift
    public static class getUniqueStarGift extends TLMethod<TL_payments_uniqueStarGift> {
        /**
         * Looks up one gift by slug. Its deserializeResponseT accepts only the uniqueStarGift id.
         */
        public static final int constructor = 0xa1974d72;
        public String slug;

        public TL_payments_uniqueStarGift deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return TL_payments_uniqueStarGift.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            slug = stream.readString(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(slug);
        }
    }

    // payments.savedStarGifts gifts:Vector<StarGift> users:Vector<User> = payments.SavedStarGifts
    public static class TL_payments_savedStarGifts extends TLObject {
        /**
         * Reply shared by getSavedStarGifts and getResaleStarGifts. It holds gifts and users only,
         * with no chats vector.
         */
        public static final int constructor = 0x39c6a391;
        public ArrayList<StarGift> gifts = new ArrayList<>();
        public ArrayList<TLRPC.User> users = new ArrayList<>();

        public static TL_payments_savedStarGifts TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            return TLdeserialize(TL_payments_savedStarGifts.class, constructor != TL_payments_savedStarGifts.constructor ? null : new TL_payments_savedStarGifts(), stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            gifts = Vector.deserialize(stream, StarGift::TLdeserialize, exception);
            users = Vector.deserialize(stream, TLRPC.User::TLdeserialize, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            Vector.serialize(stream, gifts);
            Vector.serialize(stream, users);
        }
    }

    // payments.getSavedStarGifts peer:InputPeer = payments.SavedStarGifts
    public static class getSavedStarGifts extends TLMethod<TL_payments_savedStarGifts> {
        /**
         * Sends a single InputPeer, which must be non-null when serializing.
         */
        public static final int constructor = 0x3d6ddb14;
        public TLRPC.InputPeer peer;

        public TL_payments_savedStarGifts deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return TL_payments_savedStarGifts.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            peer = TLRPC.InputPeer.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            peer.serializeToStream(stream);
        }
    }

    // payments.getStarsStatus peer:InputPeer = payments.StarsStatus
    public static class getStarsStatus extends TLMethod<StarsStatus> {
        /**
         * Sends only a peer. The reply uses the same StarsStatus decoder as
         * TL_payments_getStarsTransactions.
         */
        public static final int constructor = 0x104fcfa7;
        public TLRPC.InputPeer peer;

        public StarsStatus deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return StarsStatus.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            peer = TLRPC.InputPeer.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            peer.serializeToStream(stream);
        }
    }

    // payments.getResaleStarGifts offset:string limit:int = payments.SavedStarGifts
    public static class getResaleStarGifts extends TLMethod<TL_payments_savedStarGifts> {
        public static final int constructor = 0x8574e6ba;
        /**
         * offset starts as an empty string, so a request built without setting it still writes a
         * string. limit keeps the int default of 0 unless set.
         */
        public String offset = "";
        public int limit;

        public TL_payments_savedStarGifts deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return TL_payments_savedStarGifts.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            offset = stream.readString(exception);
            limit = stream.readInt32(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(offset);
            stream.writeInt32(limit);
        }
    }

    // savedStarGift gift:StarGift = SavedStarGift;
    public static class SavedStarGift extends TLObject {
        /**
         * Wraps one gift and declares no static TLdeserialize of its own. Decoding it means
         * constructing it and calling readParams after its id has been read, and the gift then
         * dispatches through StarGift.TLdeserialize.
         */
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
