/*
 * Wire types and requests for an account's wallet: staking actions and transaction peers as small
 * polymorphic families, NFT items and collections, connected-app sessions, currency rates,
 * transactions, address lookup, transfers, staking, and a card decorated with NFT stickers placed
 * by media-area coordinates. Each request class writes its constructor id and arguments, and its
 * deserializeResponseT turns the reply into the matching result type. Polymorphic families
 * dispatch in a static TLdeserialize switch on the constructor id, and concrete types read fields
 * in exactly the order serializeToStream writes them. Most flagged types recompute their optional
 * bits from field presence before writing; the two gift actions with optional amounts write their
 * stored flags as given.
 */
package org.telegram.tgnet.tl;

import org.telegram.tgnet.InputSerializedData;
import org.telegram.tgnet.OutputSerializedData;
import org.telegram.tgnet.TLMethod;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.Vector;

import java.util.ArrayList;

/** Wallet TL types: the account's wallet, its transactions and the transfers it sends. */
public class TL_wallet {

    /**
     * Maps each of three constructor ids to a subclass that has no fields; an unrecognised id
     * leaves result null for the shared helper to handle.
     */
    public abstract static class WalletStakingAction extends TLObject {
        public static WalletStakingAction TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            WalletStakingAction result = null;
            switch (constructor) {
                case walletStakingActionDeposit.constructor:
                    result = new walletStakingActionDeposit();
                    break;
                case walletStakingActionWithdraw.constructor:
                    result = new walletStakingActionWithdraw();
                    break;
                case walletStakingActionWithdrawPending.constructor:
                    result = new walletStakingActionWithdrawPending();
                    break;
            }
            return TLdeserialize(WalletStakingAction.class, result, stream, constructor, exception);
        }
    }

    // walletStakingActionDeposit = WalletStakingAction;
    public static class walletStakingActionDeposit extends WalletStakingAction {
        /**
         * None of the three staking variants has fields: the constructor id alone says which
         * action happened, so serializeToStream writes only the id and no readParams is declared.
         */
        public static final int constructor = 0x55b9ed3b;

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    // walletStakingActionWithdraw = WalletStakingAction;
    public static class walletStakingActionWithdraw extends WalletStakingAction {
        public static final int constructor = 0x0f18bd73;

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    // walletStakingActionWithdrawPending = WalletStakingAction;
    public static class walletStakingActionWithdrawPending extends WalletStakingAction {
        public static final int constructor = 0x34e46ca8;

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    /**
     * Maps three constructor ids to peer kinds: a user address, a staking action, or an on-chain
     * gift action; any other id passes null to the shared helper.
     */
    public abstract static class WalletTransactionPeer extends TLObject {
        public static WalletTransactionPeer TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            WalletTransactionPeer result = null;
            switch (constructor) {
                case walletTransactionPeerUser.constructor:
                    result = new walletTransactionPeerUser();
                    break;
                case walletTransactionPeerStaking.constructor:
                    result = new walletTransactionPeerStaking();
                    break;
                case walletTransactionPeerOnchainGift.constructor:
                    result = new walletTransactionPeerOnchainGift();
                    break;
            }
            return TLdeserialize(WalletTransactionPeer.class, result, stream, constructor, exception);
        }
    }

    // walletTransactionPeerUser flags:# user_id:flags.0?long address:string = WalletTransactionPeer;
    public static class walletTransactionPeerUser extends WalletTransactionPeer {
        public static final int constructor = 0xcf1a69da;
        public int flags;
        public long user_id;
        public String address;

        public void readParams(InputSerializedData stream, boolean exception) {
            // A user id follows only when bit 1 is set; otherwise user_id keeps its value, 0 on a
            // fresh object, and the address string comes next.
            flags = stream.readInt32(exception);
            if (hasFlag(flags, 1))
                user_id = stream.readInt64(exception);
            address = stream.readString(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // Bit 1 follows user_id != 0, so a zero id is never written and reads back as 0.
            // Example: user_id 42 sets bit 1 and writes 8 id bytes before the address.
            flags = setFlag(flags, 1, user_id != 0);
            stream.writeInt32(flags);
            if (hasFlag(flags, 1))
                stream.writeInt64(user_id);
            stream.writeString(address);
        }
    }

    // walletTransactionPeerStaking action:WalletStakingAction = WalletTransactionPeer;
    public static class walletTransactionPeerStaking extends WalletTransactionPeer {
        public static final int constructor = 0x9f7783f7;
        public WalletStakingAction action;

        public void readParams(InputSerializedData stream, boolean exception) {
            // The action has its own constructor id, which is read here and dispatched through
            // WalletStakingAction.
            action = WalletStakingAction.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // action is written without a null check, so it must be set before serializing.
            action.serializeToStream(stream);
        }
    }

    // nftAttribute trait_type:string value:string = NftAttribute;
    public static class nftAttribute extends TLObject {
        public static final int constructor = 0x8722ac41;
        public String trait_type;
        public String value;

        public static nftAttribute TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            nftAttribute result = constructor != nftAttribute.constructor ? null : new nftAttribute();
            return TLdeserialize(nftAttribute.class, result, stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            // The attribute name comes before its value; the order must match serializeToStream.
            trait_type = stream.readString(exception);
            value = stream.readString(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(trait_type);
            stream.writeString(value);
        }
    }

    // nftItem flags:# address:string name:string description:string image:flags.0?WebDocument image_small:flags.1?WebDocument attributes:Vector<NftAttribute> extra:flags.2?string gift:flags.3?StarGift = NftItem;
    public static class nftItem extends TLObject {
        /**
         * The flag bits mark the optional fields: 1 is image, 2 is image_small, 4 is extra and 8
         * is gift.
         */
        public static final int constructor = 0xfad9a97a;
        public int flags;
        public String address;
        public String name;
        public String description;
        public TLRPC.WebDocument image;
        public TLRPC.WebDocument image_small;
        /**
         * Starts empty so a freshly built item writes an empty vector; readParams replaces the
         * list with the one it reads.
         */
        public ArrayList<nftAttribute> attributes = new ArrayList<>();
        public String extra;
        public TL_stars.StarGift gift;

        public static nftItem TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            nftItem result = constructor != nftItem.constructor ? null : new nftItem();
            return TLdeserialize(nftItem.class, result, stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            // The three strings are always present, the optional images come before the required
            // attribute vector, and extra and gift come after it, so optional and required parts
            // interleave.
            flags = stream.readInt32(exception);
            address = stream.readString(exception);
            name = stream.readString(exception);
            description = stream.readString(exception);
            if (hasFlag(flags, 1))
                image = TLRPC.WebDocument.TLdeserialize(stream, stream.readInt32(exception), exception);
            if (hasFlag(flags, 2))
                image_small = TLRPC.WebDocument.TLdeserialize(stream, stream.readInt32(exception), exception);
            // The attribute vector is required, and each element is read through
            // nftAttribute.TLdeserialize with its own constructor id.
            attributes = Vector.deserialize(stream, nftAttribute::TLdeserialize, exception);
            if (hasFlag(flags, 4))
                extra = stream.readString(exception);
            if (hasFlag(flags, 8))
                gift = TL_stars.StarGift.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // The four bits are recomputed from which optional fields are non-null. Example: image
            // and gift set, image_small and extra null, starting from 0, gives 1 | 8 = 9, so the
            // output is the strings, then image, then the vectors, then gift.
            flags = setFlag(flags, 1, image != null);
            flags = setFlag(flags, 2, image_small != null);
            flags = setFlag(flags, 4, extra != null);
            flags = setFlag(flags, 8, gift != null);
            stream.writeInt32(flags);
            stream.writeString(address);
            stream.writeString(name);
            stream.writeString(description);
            if (hasFlag(flags, 1))
                image.serializeToStream(stream);
            if (hasFlag(flags, 2))
                image_small.serializeToStream(stream);
            // The attribute vector is written even when empty, so attributes must not be null.
            Vector.serialize(stream, attributes);
            if (hasFlag(flags, 4))
                stream.writeString(extra);
            if (hasFlag(flags, 8))
                gift.serializeToStream(stream);
        }
    }

    // walletCollectibles collectibles:Vector<NftItem> = WalletCollectibles;
    public static class walletCollectibles extends TLObject {
        public static final int constructor = 0xfbaf5695;
        /**
         * Starts empty so serializing an unfilled object writes an empty vector.
         */
        public ArrayList<nftItem> collectibles = new ArrayList<>();

        public static walletCollectibles TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            walletCollectibles result = constructor != walletCollectibles.constructor ? null : new walletCollectibles();
            return TLdeserialize(walletCollectibles.class, result, stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            // Each element is read as a full nftItem, including its own flags and optional parts.
            collectibles = Vector.deserialize(stream, nftItem::TLdeserialize, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            Vector.serialize(stream, collectibles);
        }
    }

    // wallet.getCollectibles = WalletCollectibles;
    public static class getCollectibles extends TLMethod<walletCollectibles> {
        /**
         * Takes no arguments: serializeToStream writes only the constructor id, and the reply is
         * read as a walletCollectibles.
         */
        public static final int constructor = 0x7df0fd28;

        public walletCollectibles deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return walletCollectibles.TLdeserialize(stream, constructor, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    // tonConnectManifest flags:# name:string url:string icon:flags.0?WebDocument = TonConnectManifest;
    public static class tonConnectManifest extends TLObject {
        public static final int constructor = 0x268fda74;
        public int flags;
        public String name;
        public String url;
        public TLRPC.WebDocument icon;

        public static tonConnectManifest TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            tonConnectManifest result = constructor != tonConnectManifest.constructor ? null : new tonConnectManifest();
            return TLdeserialize(tonConnectManifest.class, result, stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            // Name and url are always present; an icon follows only when bit 1 is set.
            flags = stream.readInt32(exception);
            name = stream.readString(exception);
            url = stream.readString(exception);
            if (hasFlag(flags, 1))
                icon = TLRPC.WebDocument.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // Bit 1 follows whether icon is non-null, so a manifest without an icon ends after
            // url.
            flags = setFlag(flags, 1, icon != null);
            stream.writeInt32(flags);
            stream.writeString(name);
            stream.writeString(url);
            if (hasFlag(flags, 1))
                icon.serializeToStream(stream);
        }
    }

    // tonConnectSession flags:# dapp_client_id:string nonce:bytes manifest:flags.0?TonConnectManifest = TonConnectSession;
    public static class tonConnectSession extends TLObject {
        public static final int constructor = 0x95d70192;
        public int flags;
        public String dapp_client_id;
        public byte[] nonce;
        public tonConnectManifest manifest;

        public static tonConnectSession TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            tonConnectSession result = constructor != tonConnectSession.constructor ? null : new tonConnectSession();
            return TLdeserialize(tonConnectSession.class, result, stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            // The client id string and the nonce bytes are always present; a nested manifest, with
            // its own constructor id, follows only when bit 1 is set.
            flags = stream.readInt32(exception);
            dapp_client_id = stream.readString(exception);
            nonce = stream.readByteArray(exception);
            if (hasFlag(flags, 1))
                manifest = tonConnectManifest.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // Bit 1 follows whether manifest is non-null, so the flags word and the written fields
            // stay consistent.
            flags = setFlag(flags, 1, manifest != null);
            stream.writeInt32(flags);
            stream.writeString(dapp_client_id);
            stream.writeByteArray(nonce);
            if (hasFlag(flags, 1))
                manifest.serializeToStream(stream);
        }
    }

    // wallet.tonConnectSessions sessions:Vector<TonConnectSession> = wallet.TonConnectSessions;
    public static class tonConnectSessions extends TLObject {
        public static final int constructor = 0x9204b203;
        public ArrayList<tonConnectSession> sessions = new ArrayList<>();

        public static tonConnectSessions TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            tonConnectSessions result = constructor != tonConnectSessions.constructor ? null : new tonConnectSessions();
            return TLdeserialize(tonConnectSessions.class, result, stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            // Each session is read through tonConnectSession.TLdeserialize, so a nested manifest
            // comes along with its session.
            sessions = Vector.deserialize(stream, tonConnectSession::TLdeserialize, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            Vector.serialize(stream, sessions);
        }
    }

    // wallet.getTonConnectSessions = wallet.TonConnectSessions;
    public static class getTonConnectSessions extends TLMethod<tonConnectSessions> {
        /**
         * Takes no arguments; the reply is read as a tonConnectSessions list.
         */
        public static final int constructor = 0x7002df18;

        public tonConnectSessions deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return tonConnectSessions.TLdeserialize(stream, constructor, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    // wallet.disconnectTonConnectSession dapp_client_id:string = Bool;
    public static class disconnectTonConnectSession extends TLMethod<TLRPC.Bool> {
        /**
         * Sends one client id string; the reply is read as a Bool.
         */
        public static final int constructor = 0xb4b65d27;
        public String dapp_client_id;

        public TLRPC.Bool deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return TLRPC.Bool.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            dapp_client_id = stream.readString(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(dapp_client_id);
        }
    }

    // currencyRate flags:# symbol_left:flags.0?true space_between:flags.1?true currency:string symbol:string thousands_separator:string decimal_separator:string exp:int rate:double = CurrencyRate;
    public static class currencyRate extends TLObject {
        public static final int constructor = 0xa721234c;
        public int flags;
        public boolean symbolLeft;
        public boolean spaceBetween;
        public String currency;
        public String symbol;
        public String thousandsSeparator;
        public String decimalSeparator;
        public int exp;
        /** Units of the currency per US dollar. */
        public double rate;

        public static currencyRate TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            currencyRate result = constructor != currencyRate.constructor ? null : new currencyRate();
            return TLdeserialize(currencyRate.class, result, stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            // Bits 1 and 2 carry no wire data: symbolLeft and spaceBetween are taken straight from
            // the flags. Four strings, an int and a double always follow.
            flags = stream.readInt32(exception);
            symbolLeft = hasFlag(flags, 1);
            spaceBetween = hasFlag(flags, 2);
            currency = stream.readString(exception);
            symbol = stream.readString(exception);
            thousandsSeparator = stream.readString(exception);
            decimalSeparator = stream.readString(exception);
            exp = stream.readInt32(exception);
            rate = stream.readDouble(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // The two booleans are written back into bits 1 and 2. Example: symbolLeft true and
            // spaceBetween false, starting from 0, gives flags 1.
            flags = setFlag(flags, 1, symbolLeft);
            flags = setFlag(flags, 2, spaceBetween);
            stream.writeInt32(flags);
            stream.writeString(currency);
            stream.writeString(symbol);
            stream.writeString(thousandsSeparator);
            stream.writeString(decimalSeparator);
            stream.writeInt32(exp);
            stream.writeDouble(rate);
        }
    }

    // currencyRates rates:Vector<CurrencyRate> = CurrencyRates;
    public static class currencyRates extends TLObject {
        public static final int constructor = 0x59a90352;
        public ArrayList<currencyRate> rates = new ArrayList<>();

        public static currencyRates TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            currencyRates result = constructor != currencyRates.constructor ? null : new currencyRates();
            return TLdeserialize(currencyRates.class, result, stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            // Each element is read as a currencyRate, including its flags-derived booleans.
            rates = Vector.deserialize(stream, currencyRate::TLdeserialize, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            Vector.serialize(stream, rates);
        }
    }

    // wallet.getCurrencyRates = CurrencyRates;
    public static class getCurrencyRates extends TLMethod<currencyRates> {
        /**
         * Takes no arguments; the reply is read as a currencyRates list.
         */
        public static final int constructor = 0x291f8abb;

        public currencyRates deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return currencyRates.TLdeserialize(stream, constructor, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    // walletTransaction flags:# incoming:flags.0?true pending:flags.1?true failed:flags.2?true gasless:flags.3?true id:string peer:WalletTransactionPeer amount:long fee:long date:int comment:flags.4?string comment_encrypted:flags.5?true nft:flags.6?NftItem = WalletTransaction;
    public static class walletTransaction extends TLObject {
        /**
         * The flag bits: 1 is incoming, 2 is pending, 4 is failed, 8 is gasless, 16 means a
         * comment string follows, 32 is comment_encrypted with no data, and 64 means an NFT item
         * follows.
         */
        public static final int constructor = 0x6e80f162;
        public int flags;
        public boolean incoming;
        public boolean pending;
        public boolean failed;
        public boolean gasless;
        public String id;
        public WalletTransactionPeer peer;
        public long amount;
        public long fee;
        public int date;
        public String comment;
        public boolean comment_encrypted;
        public nftItem nft;
        /** Local only: the chat message the transfer was sent with. */
        public int localMessageId;

        public static walletTransaction TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            walletTransaction result = constructor != walletTransaction.constructor ? null : new walletTransaction();
            return TLdeserialize(walletTransaction.class, result, stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            // These four booleans carry no wire data and come straight from the flags word.
            incoming = hasFlag(flags, 1);
            pending = hasFlag(flags, 2);
            failed = hasFlag(flags, 4);
            gasless = hasFlag(flags, 8);
            id = stream.readString(exception);
            // The peer is polymorphic and read with its own constructor id through
            // WalletTransactionPeer's switch.
            peer = WalletTransactionPeer.TLdeserialize(stream, stream.readInt32(exception), exception);
            amount = stream.readInt64(exception);
            fee = stream.readInt64(exception);
            date = stream.readInt32(exception);
            // The comment string is present only with bit 16; comment_encrypted is only bit 32, so
            // reading it after the comment consumes no bytes.
            if (hasFlag(flags, 16))
                comment = stream.readString(exception);
            comment_encrypted = hasFlag(flags, 32);
            // With bit 64 set, a full NFT item with its own constructor id ends the record.
            if (hasFlag(flags, 64))
                nft = nftItem.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        /**
         * localMessageId is neither written nor read by these methods, so it does not survive a
         * round trip through the stream.
         */
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // All seven bits are recomputed. Example: incoming true, comment set, every other
            // boolean false and nft null, starting from 0, gives 1 | 16 = 17.
            flags = setFlag(flags, 1, incoming);
            flags = setFlag(flags, 2, pending);
            flags = setFlag(flags, 4, failed);
            flags = setFlag(flags, 8, gasless);
            flags = setFlag(flags, 16, comment != null);
            flags = setFlag(flags, 32, comment_encrypted);
            flags = setFlag(flags, 64, nft != null);
            stream.writeInt32(flags);
            stream.writeString(id);
            // peer is written without a null check and must be set; the order of id, peer, amount,
            // fee and date must match readParams.
            peer.serializeToStream(stream);
            stream.writeInt64(amount);
            stream.writeInt64(fee);
            stream.writeInt32(date);
            if (hasFlag(flags, 16))
                stream.writeString(comment);
            if (hasFlag(flags, 64))
                nft.serializeToStream(stream);
        }
    }

    // walletTransactions transactions:Vector<WalletTransaction> users:Vector<User> = WalletTransactions;
    public static class walletTransactions extends TLObject {
        public static final int constructor = 0x2748afdc;
        public ArrayList<walletTransaction> transactions = new ArrayList<>();
        public ArrayList<TLRPC.User> users = new ArrayList<>();

        public static walletTransactions TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            walletTransactions result = constructor != walletTransactions.constructor ? null : new walletTransactions();
            return TLdeserialize(walletTransactions.class, result, stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            // The transactions vector is read fully before the users vector, the order
            // serializeToStream writes them.
            transactions = Vector.deserialize(stream, walletTransaction::TLdeserialize, exception);
            users = Vector.deserialize(stream, TLRPC.User::TLdeserialize, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            Vector.serialize(stream, transactions);
            Vector.serialize(stream, users);
        }
    }

    // wallet.getWallet = UserWallet;
    public static class getWallet extends TLMethod<TLRPC.TL_userWallet> {
        /**
         * Takes no arguments; the reply is read as a TLRPC.TL_userWallet.
         */
        public static final int constructor = 0xd688cd92;

        public TLRPC.TL_userWallet deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return TLRPC.TL_userWallet.TLdeserialize(stream, constructor, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    // wallet.getTransactions offset_id:string limit:int = WalletTransactions;
    public static class getTransactions extends TLMethod<walletTransactions> {
        public static final int constructor = 0x73391fd2;
        /**
         * Starts as a string rather than null, so a request serialized without setting it still
         * writes a string field.
         */
        public String offset_id = "";
        public int limit;

        public walletTransactions deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return walletTransactions.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            // The offset string comes before the limit int, the order serializeToStream writes
            // them.
            offset_id = stream.readString(exception);
            limit = stream.readInt32(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(offset_id);
            stream.writeInt32(limit);
        }
    }

    // wallet.getTransactionsByMsgHash msg_hash:Vector<string> = WalletTransactions;
    public static class getTransactionsByMsgHash extends TLMethod<walletTransactions> {
        public static final int constructor = 0xcb6f6829;
        public ArrayList<String> msg_hash = new ArrayList<>();

        public walletTransactions deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return walletTransactions.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            // The hashes come as a vector-of-strings object with its own constructor id; if its
            // deserializer returns null, msg_hash becomes an empty list rather than null.
            Vector.Strings list = Vector.Strings.TLdeserialize(stream, stream.readInt32(exception), exception);
            msg_hash = list == null ? new ArrayList<>() : list.values;
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // The wrapper is given the same list object, not a copy, so it writes whatever
            // msg_hash holds at serialize time.
            Vector.Strings list = new Vector.Strings();
            list.values = msg_hash;
            list.serializeToStream(stream);
        }
    }

    // wallet.sendTransfer data_normal:bytes = Updates;
    public static class sendTransfer extends TLMethod<TLRPC.Updates> {
        /**
         * Sends one opaque byte array; the reply is read as TLRPC.Updates.
         */
        public static final int constructor = 0x0fdd7459;
        public byte[] data_normal;

        public TLRPC.Updates deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return TLRPC.Updates.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            data_normal = stream.readByteArray(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeByteArray(data_normal);
        }
    }

    // walletUserAddress flags:# user_id:flags.0?long address:string public_key:flags.1?bytes = WalletUserAddress;
    public static class walletUserAddress extends TLObject {
        /**
         * The flag bits: 1 means a user id follows, 2 means a public key follows after the
         * address.
         */
        public static final int constructor = 0xad505af2;
        public int flags;
        public long user_id;
        public String address;
        public byte[] public_key;

        public static walletUserAddress TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            walletUserAddress result = constructor != walletUserAddress.constructor ? null : new walletUserAddress();
            return TLdeserialize(walletUserAddress.class, result, stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            // The address string is always present, between the optional user id and the optional
            // key.
            flags = stream.readInt32(exception);
            if (hasFlag(flags, 1))
                user_id = stream.readInt64(exception);
            address = stream.readString(exception);
            if (hasFlag(flags, 2))
                public_key = stream.readByteArray(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // Bits are recomputed from the values. Example: user_id 0 and public_key set, starting
            // from 0, gives flags 2, so the output is the address followed by the key with no user
            // id.
            flags = setFlag(flags, 1, user_id != 0);
            flags = setFlag(flags, 2, public_key != null);
            stream.writeInt32(flags);
            if (hasFlag(flags, 1))
                stream.writeInt64(user_id);
            stream.writeString(address);
            if (hasFlag(flags, 2))
                stream.writeByteArray(public_key);
        }
    }

    // wallet.resolveAddress address:string = WalletUserAddress;
    public static class resolveAddress extends TLMethod<walletUserAddress> {
        /**
         * Sends one address string; the reply is read as a walletUserAddress.
         */
        public static final int constructor = 0x99bf2b19;
        public String address;

        public walletUserAddress deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return walletUserAddress.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            address = stream.readString(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(address);
        }
    }

    // wallet.getUserAddress user_id:InputUser = WalletUserAddress;
    public static class getUserAddress extends TLMethod<walletUserAddress> {
        public static final int constructor = 0x942c5426;
        public TLRPC.InputUser user_id;

        public walletUserAddress deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return walletUserAddress.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            user_id = TLRPC.InputUser.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // user_id is an InputUser object, written with its own constructor id without a null
            // check.
            user_id.serializeToStream(stream);
        }
    }

    // wallet.emulateTransfer data_normal:bytes = WalletTransaction;
    public static class emulateTransfer extends TLMethod<walletTransaction> {
        /**
         * Takes the same single byte-array argument as sendTransfer, but its reply is read as one
         * walletTransaction rather than Updates.
         */
        public static final int constructor = 0xdf58d07a;
        public byte[] data_normal;

        public walletTransaction deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return walletTransaction.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            data_normal = stream.readByteArray(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeByteArray(data_normal);
        }
    }

    // walletStakingInfo flags:# halted:flags.0?true deposits_closed:flags.1?true staked:long pending_ton:long available:long apr:double round_closes_at:int = WalletStakingInfo;
    public static class walletStakingInfo extends TLObject {
        public static final int constructor = 0x803d0d11;
        public int flags;
        public boolean halted;
        public boolean deposits_closed;
        public long staked;
        public long pending_ton;
        public long available;
        public double apr;
        public int round_closes_at;

        public static walletStakingInfo TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            // Same dispatch as the other types, written in one expression: a matching id creates
            // the object, any other id passes null.
            return TLdeserialize(walletStakingInfo.class, walletStakingInfo.constructor == constructor ? new walletStakingInfo() : null, stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            // Bits 1 and 2 become halted and deposits_closed with no wire data; three longs, a
            // double and an int always follow, in that order.
            flags = stream.readInt32(exception);
            halted = hasFlag(flags, 1);
            deposits_closed = hasFlag(flags, 2);
            staked = stream.readInt64(exception);
            pending_ton = stream.readInt64(exception);
            available = stream.readInt64(exception);
            apr = stream.readDouble(exception);
            round_closes_at = stream.readInt32(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // The two booleans are written back into bits 1 and 2 before the flags word.
            flags = setFlag(flags, 1, halted);
            flags = setFlag(flags, 2, deposits_closed);
            stream.writeInt32(flags);
            stream.writeInt64(staked);
            stream.writeInt64(pending_ton);
            stream.writeInt64(available);
            stream.writeDouble(apr);
            stream.writeInt32(round_closes_at);
        }
    }

    // wallet.getStakingInfo = WalletStakingInfo;
    public static class getStakingInfo extends TLMethod<walletStakingInfo> {
        /**
         * Takes no arguments; the reply is read as a walletStakingInfo.
         */
        public static final int constructor = 0xbfbf3dd8;

        public walletStakingInfo deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return walletStakingInfo.TLdeserialize(stream, constructor, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    // walletStakingPrepared destination:string value:long body:bytes = WalletStakingPrepared;
    public static class walletStakingPrepared extends TLObject {
        public static final int constructor = 0x36dd1fb5;
        public String destination;
        public long value;
        /** The message body: a cell's data bits, whole bytes. */
        public byte[] body;

        public static walletStakingPrepared TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            return TLdeserialize(walletStakingPrepared.class, walletStakingPrepared.constructor == constructor ? new walletStakingPrepared() : null, stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            // The destination string, the 64-bit value and the body bytes are read in the order
            // serializeToStream writes them.
            destination = stream.readString(exception);
            value = stream.readInt64(exception);
            body = stream.readByteArray(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(destination);
            stream.writeInt64(value);
            stream.writeByteArray(body);
        }
    }

    // wallet.stake flags:# stake_all:flags.0?true amount:long = WalletStakingPrepared;
    public static class stake extends TLMethod<walletStakingPrepared> {
        /**
         * The reply is read as a walletStakingPrepared, which carries the destination, value and
         * body fields.
         */
        public static final int constructor = 0x807c6633;
        public int flags;
        public boolean stake_all;
        public long amount;

        public walletStakingPrepared deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return walletStakingPrepared.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            // stake_all lives only in bit 1; amount is read whether or not that bit is set.
            stake_all = hasFlag(flags, 1);
            amount = stream.readInt64(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // Bit 1 follows stake_all; amount is written in either case.
            flags = setFlag(flags, 1, stake_all);
            stream.writeInt32(flags);
            stream.writeInt64(amount);
        }
    }

    // wallet.unstake flags:# withdraw_all:flags.0?true amount:long = WalletStakingPrepared;
    public static class unstake extends TLMethod<walletStakingPrepared> {
        public static final int constructor = 0xce178364;
        public int flags;
        public boolean withdraw_all;
        public long amount;

        public walletStakingPrepared deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return walletStakingPrepared.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            // withdraw_all lives only in bit 1, and amount follows unconditionally, as in stake.
            withdraw_all = hasFlag(flags, 1);
            amount = stream.readInt64(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // Bit 1 follows withdraw_all before flags and amount are written.
            flags = setFlag(flags, 1, withdraw_all);
            stream.writeInt32(flags);
            stream.writeInt64(amount);
        }
    }

    // walletCard flags:# address:string balance:long stickers:Vector<WalletCardSticker> bg_nft_item:flags.0?NftItem = WalletCard;
    public static class card extends TLObject {
        /**
         * Bit 1 of flags marks a background NFT item after the sticker vector.
         */
        public static final int constructor = 0x06d60778;
        public int flags;
        public String address;
        public long balance;
        public ArrayList<cardSticker> stickers = new ArrayList<>();
        public nftItem bg_nft_item;

        public static card TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            card result = constructor != card.constructor ? null : new card();
            return TLdeserialize(card.class, result, stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            // Address, balance and the sticker vector are always present; the background item
            // comes last and only with bit 1 set.
            flags = stream.readInt32(exception);
            address = stream.readString(exception);
            balance = stream.readInt64(exception);
            // Each sticker is read through cardSticker.TLdeserialize, which reads a full NFT item
            // and its coordinates.
            stickers = Vector.deserialize(stream, cardSticker::TLdeserialize, exception);
            if (hasFlag(flags, 1))
                bg_nft_item = nftItem.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // Bit 1 follows whether bg_nft_item is non-null.
            flags = setFlag(flags, 1, bg_nft_item != null);
            stream.writeInt32(flags);
            // A null address is written as an empty string, so serializing a card with no address
            // still succeeds, and it reads back as that string rather than null.
            stream.writeString(address == null ? "" : address);
            stream.writeInt64(balance);
            Vector.serialize(stream, stickers);
            if (hasFlag(flags, 1))
                bg_nft_item.serializeToStream(stream);
        }
    }

    /** What a sent on-chain gift message does, for its pending row. */
    public abstract static class WalletOnchainGiftAction extends TLObject {
        /**
         * Maps eight constructor ids to gift-action classes; an unrecognised id leaves result null
         * for the shared helper.
         */
        public static WalletOnchainGiftAction TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            WalletOnchainGiftAction result = null;
            switch (constructor) {
                case walletOnchainGiftActionBuy.constructor: result = new walletOnchainGiftActionBuy(); break;
                case walletOnchainGiftActionDelist.constructor: result = new walletOnchainGiftActionDelist(); break;
                case walletOnchainGiftActionChangePrice.constructor: result = new walletOnchainGiftActionChangePrice(); break;
                case walletOnchainGiftActionOfferCreate.constructor: result = new walletOnchainGiftActionOfferCreate(); break;
                case walletOnchainGiftActionOfferAccept.constructor: result = new walletOnchainGiftActionOfferAccept(); break;
                case walletOnchainGiftActionOfferCancel.constructor: result = new walletOnchainGiftActionOfferCancel(); break;
                case walletOnchainGiftActionOfferDecline.constructor: result = new walletOnchainGiftActionOfferDecline(); break;
                case walletOnchainGiftActionOfferExpire.constructor: result = new walletOnchainGiftActionOfferExpire(); break;
            }
            return TLdeserialize(WalletOnchainGiftAction.class, result, stream, constructor, exception);
        }
    }

    // walletOnchainGiftActionBuy = WalletOnchainGiftAction
    public static class walletOnchainGiftActionBuy extends WalletOnchainGiftAction {
        public static final int constructor = 0xf932b52d;

        /**
         * Buy and Delist carry no fields, so only the constructor id is written and no readParams
         * is declared.
         */
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    // walletOnchainGiftActionDelist = WalletOnchainGiftAction
    public static class walletOnchainGiftActionDelist extends WalletOnchainGiftAction {
        public static final int constructor = 0x9a082f8e;

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    // walletOnchainGiftActionChangePrice flags:# old_price:flags.0?long new_price:long = WalletOnchainGiftAction
    public static class walletOnchainGiftActionChangePrice extends WalletOnchainGiftAction {
        public static final int constructor = 0x480a59bd;
        public int flags;
        public long old_price;
        public long new_price;

        public void readParams(InputSerializedData stream, boolean exception) {
            // old_price follows only when bit 1 is set; new_price is always present after it.
            flags = stream.readInt32(exception);
            if (hasFlag(flags, 1))
                old_price = stream.readInt64(exception);
            new_price = stream.readInt64(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // The stored flags are written as they are, not rebuilt from old_price, so whoever
            // builds the object sets bit 1 to include old_price. With flags 1 both prices are
            // written; with flags 0 only new_price is.
            stream.writeInt32(flags);
            if (hasFlag(flags, 1))
                stream.writeInt64(old_price);
            stream.writeInt64(new_price);
        }

        /**
         * old_price defaults to 0, so this check is the way to tell an absent old price from a
         * zero one.
         */
        public boolean hasOldPrice() {
            return hasFlag(flags, 1);
        }
    }

    // walletCardSticker nft:NftItem coordinates:MediaAreaCoordinates = WalletCardSticker;
    public static class cardSticker extends TLObject {
        public static final int constructor = 0xec2e1732;
        public nftItem nft;
        public TL_stories.MediaAreaCoordinates coordinates;

        public static cardSticker TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            cardSticker result = constructor != cardSticker.constructor ? null : new cardSticker();
            return TLdeserialize(cardSticker.class, result, stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            // A full NFT item with its own id is read first, then the coordinates, which are
            // dispatched through MediaAreaCoordinates.
            nft = nftItem.TLdeserialize(stream, stream.readInt32(exception), exception);
            coordinates = TL_stories.MediaAreaCoordinates.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // Both nft and coordinates are written without null checks, so both must be set.
            nft.serializeToStream(stream);
            coordinates.serializeToStream(stream);
        }
    }

    // inputWalletCardSticker nft_address:string coordinates:MediaAreaCoordinates = InputWalletCardSticker;
    public static class inputWalletCardSticker extends TLObject {
        /**
         * Names the NFT by its address string instead of carrying a full item; setCardStickers
         * sends a list of these and gets full cardSticker entries back inside a card.
         */
        public static final int constructor = 0x2bf180a0;
        public String nft_address;
        public TL_stories.MediaAreaCoordinates coordinates;

        public static inputWalletCardSticker TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            inputWalletCardSticker result = constructor != inputWalletCardSticker.constructor ? null : new inputWalletCardSticker();
            return TLdeserialize(inputWalletCardSticker.class, result, stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            nft_address = stream.readString(exception);
            coordinates = TL_stories.MediaAreaCoordinates.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(nft_address);
            coordinates.serializeToStream(stream);
        }
    }

    // wallet.setCardStickers flags:# stickers:Vector<InputWalletCardSticker> bg_nft_address:flags.0?string = WalletCard;
    public static class setCardStickers extends TLMethod<card> {
        public static final int constructor = 0xc425267d;
        public int flags;
        public ArrayList<inputWalletCardSticker> stickers = new ArrayList<>();
        public String bg_nft_address;

        public card deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return card.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            // The sticker vector is always present, and the background address follows only when
            // bit 1 is set.
            flags = stream.readInt32(exception);
            stickers = Vector.deserialize(stream, inputWalletCardSticker::TLdeserialize, exception);
            if (hasFlag(flags, 1))
                bg_nft_address = stream.readString(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // Bit 1 follows whether bg_nft_address is non-null; when it is null, nothing follows
            // the sticker vector.
            flags = setFlag(flags, 1, bg_nft_address != null);
            stream.writeInt32(flags);
            Vector.serialize(stream, stickers);
            if (hasFlag(flags, 1))
                stream.writeString(bg_nft_address);
        }
    }

    // walletTransactionPeerOnchainGift action:WalletOnchainGiftAction = WalletTransactionPeer
    public static class walletTransactionPeerOnchainGift extends WalletTransactionPeer {
        public static final int constructor = 0x4af4aff8;
        public WalletOnchainGiftAction action;

        public void readParams(InputSerializedData stream, boolean exception) {
            // The gift action has its own constructor id and is dispatched through
            // WalletOnchainGiftAction's switch.
            action = WalletOnchainGiftAction.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            action.serializeToStream(stream);
        }
    }

    // walletOnchainGiftActionOfferCreate amount:long price:long service_fee:long expires_at:int counterparty_address:string = WalletOnchainGiftAction
    public static class walletOnchainGiftActionOfferCreate extends WalletOnchainGiftAction {
        public static final int constructor = 0xa32e5562;
        public long amount;
        public long price;
        public long service_fee;
        public int expires_at;
        public String counterparty_address;

        public void readParams(InputSerializedData stream, boolean exception) {
            // There are no flags, so all five fields are required and are read as amount, price,
            // service fee, expiry int and counterparty address.
            amount = stream.readInt64(exception);
            price = stream.readInt64(exception);
            service_fee = stream.readInt64(exception);
            expires_at = stream.readInt32(exception);
            counterparty_address = stream.readString(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(amount);
            stream.writeInt64(price);
            stream.writeInt64(service_fee);
            stream.writeInt32(expires_at);
            stream.writeString(counterparty_address);
        }
    }

    // walletOnchainGiftActionOfferAccept flags:# buyer:flags.0?true price:long service_fee:long counterparty_address:string = WalletOnchainGiftAction
    public static class walletOnchainGiftActionOfferAccept extends WalletOnchainGiftAction {
        public static final int constructor = 0x5a5a9960;
        public int flags;
        public boolean buyer;
        public long price;
        public long service_fee;
        public String counterparty_address;

        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            // buyer lives only in bit 1 with no wire data; price, fee and address always follow.
            buyer = hasFlag(flags, 1);
            price = stream.readInt64(exception);
            service_fee = stream.readInt64(exception);
            counterparty_address = stream.readString(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // Bit 1 follows buyer before the flags word is written.
            flags = setFlag(flags, 1, buyer);
            stream.writeInt32(flags);
            stream.writeInt64(price);
            stream.writeInt64(service_fee);
            stream.writeString(counterparty_address);
        }
    }

    // walletOnchainGiftActionOfferCancel flags:# refund_amount:long price:long fine:flags.2?long counterparty_address:string = WalletOnchainGiftAction
    public static class walletOnchainGiftActionOfferCancel extends WalletOnchainGiftAction {
        public static final int constructor = 0xa3ed4e23;
        public int flags;
        public long refund_amount;
        public long price;
        public long fine;
        public String counterparty_address;

        public void readParams(InputSerializedData stream, boolean exception) {
            // fine sits at flags.2, which is bit value 4, between price and the counterparty
            // address.
            flags = stream.readInt32(exception);
            refund_amount = stream.readInt64(exception);
            price = stream.readInt64(exception);
            if (hasFlag(flags, 4))
                fine = stream.readInt64(exception);
            counterparty_address = stream.readString(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // The stored flags are written unchanged, so fine is included only if the caller set
            // bit 4. Example: flags 4 writes refund, price, fine and address; flags 0 skips fine.
            stream.writeInt32(flags);
            stream.writeInt64(refund_amount);
            stream.writeInt64(price);
            if (hasFlag(flags, 4))
                stream.writeInt64(fine);
            stream.writeString(counterparty_address);
        }
    }

    // walletOnchainGiftActionOfferDecline refund_amount:long price:long counterparty_address:string = WalletOnchainGiftAction
    public static class walletOnchainGiftActionOfferDecline extends WalletOnchainGiftAction {
        public static final int constructor = 0x294151c2;
        public long refund_amount;
        public long price;
        public String counterparty_address;

        public void readParams(InputSerializedData stream, boolean exception) {
            // There are no flags, and the three fields are read as refund amount, price and
            // counterparty address.
            refund_amount = stream.readInt64(exception);
            price = stream.readInt64(exception);
            counterparty_address = stream.readString(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(refund_amount);
            stream.writeInt64(price);
            stream.writeString(counterparty_address);
        }
    }

    // walletOnchainGiftActionOfferExpire refund_amount:long price:long counterparty_address:string = WalletOnchainGiftAction
    public static class walletOnchainGiftActionOfferExpire extends WalletOnchainGiftAction {
        public static final int constructor = 0x3eb00d0b;
        public long refund_amount;
        public long price;
        public String counterparty_address;

        public void readParams(InputSerializedData stream, boolean exception) {
            // The field layout is the same as the decline action; only the constructor id tells
            // the two apart on the wire.
            refund_amount = stream.readInt64(exception);
            price = stream.readInt64(exception);
            counterparty_address = stream.readString(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(refund_amount);
            stream.writeInt64(price);
            stream.writeString(counterparty_address);
        }
    }
}
