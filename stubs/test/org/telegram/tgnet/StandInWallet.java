/*
 * Stand-in for the server's wallet side (part of the messaging-server stand-in, hooked into
 * StandInServer's constructor): the chain accounts and their transfers, from server.json
 * "wallet" ("accounts": address, balance in nanograms, optional owner user id and public key hex;
 * "transfers": id, from, to, amount, fee, date, optional comment). wallet.getWallet answers the
 * signed-in user's account, wallet.getTransactions its transfers newest first (paged by the id
 * before which to start), each seen from its side, with the users who own the other side.
 * wallet.getTransactionsByMsgHash answers the signed-in user's transfers sent with one of the
 * given message hashes ("msg_hash"). toncenter.performApiRequest answers /api/v3/dns/records
 * (query domain=...&limit=...) with the records of "dns" (domain -> address) for that domain.
 * wallet.getCollectibles answers the signed-in user's NFTs ("nfts": owner, address, name,
 * description, attributes by trait, and for a gift "gift": id, slug, model and pattern document
 * ids, whose png files stubs/files serves, and backdrop colours), wallet.getCurrencyRates the "rates" (units per US dollar).
 * wallet.getTonConnectSessions lists the signed-in user's "ton_connect" sessions (user,
 * dapp_client_id, name, url); wallet.disconnectTonConnectSession removes one (400
 * SESSION_NOT_FOUND for an unknown id).
 * wallet.resolveAddress answers an address with its owner (when an account's owner is known),
 * wallet.getUserAddress a user's account in its user-friendly form, as a gram transfer's card
 * carries it (400 WALLET_USER_UNAVAILABLE without one).
 * wallet.emulateTransfer and wallet.sendTransfer read the wallet's external message (a bag of
 * cells: the sender's address, the body with its Ed25519 signature over the hash of the signed
 * cell, valid-until, and the messages with recipient, amount and text comment, or an encrypted
 * comment (op 0x2167da4b), kept as its encrypted bytes (base64) and answered as comment_encrypted). The fee is
 * 0.0025 plus 0.00001 per byte of the message; both refuse a transfer over the balance
 * (400 BALANCE_TOO_LOW). sendTransfer checks the signature against the
 * sender's key (400 WALLET_KEY_MISMATCH), that the sender is the signed-in user, the expiry
 * (400 WALLET_MESSAGE_EXPIRED), a replay (400 WALLET_MESSAGE_DUPLICATE) and the seqno, which must be
 * the sender's next one (each account keeps it, optional "seqno" of an account, and wallet.getWallet
 * gives it in the state init's data; another one is refused as 400 WALLET_KEY_MISMATCH, the state the
 * message was signed against being stale); then it moves both balances (an unknown recipient address gets an
 * account), records the transfer with the message's normalized hash, and, when the recipient
 * has an owner, stores a gram-transfer service message in their chat; it answers that message
 * and updateSentWalletTransaction with the hash. A transfer that carried out a gift sale action
 * shows in the history as that action, with the gift as it was then.
 * wallet.setCardStickers keeps the signed-in user's card stickers (each an NFT the wallet holds,
 * else 400 WALLET_NFT_NOT_OWNED) and the backdrop gift and answers the card; users.getFullUser
 * gives a user with an account that card (its address, balance and the stickers still held).
 * A user without an account gets 400 WALLET_NOT_FOUND.
 */
package org.telegram.tgnet;

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.tgnet.tl.TL_toncenter;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.Wallet.WalletEngine2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Answers wallet requests through the handlers that register puts into the server's handler table,
 * from accounts, transfers, DNS records, NFTs, rates and sessions loaded from one JSON object and
 * kept in this object's lists. Most requests act on the account whose user id is the server's
 * selfId, which self() finds or refuses. emulateTransfer and sendTransfer read the submitted bag
 * of cells into a Message through Cell. sendTransfer then changes balances, the seqno, NFT owners
 * and the transfer list in place, and getTransactions, getTransactionsByMsgHash, getCollectibles
 * and the card read those changes. registerCards wraps whichever users.getFullUser handler is in
 * the table when it runs, so it must be called after that handler is put.
 */
public class StandInWallet {

    static class Account {
        String address;
        long balance;
        long userId;
        byte[] publicKey;
        /** The seqno the account's next transfer must carry: one more per transfer it sent. */
        int seqno;
    }

    static class Transfer {
        String id;
        String from;
        String to;
        long amount;
        long fee;
        int date;
        String comment;
        /** The comment is encrypted (op 0x2167da4b): comment holds its bytes as base64. */
        boolean commentEncrypted;
        String msgHash;
        /** The message body when it is not a text comment (its cell's data bytes). */
        byte[] body;
        /** For an NFT transfer (op 0x5fcc3d14 to the item): the item's new owner. */
        String nftNewOwner;
        /** A gift sale action this transfer carried out (StandInGifts), and the gift as it was then. */
        TL_wallet.WalletOnchainGiftAction giftAction;
        TL_stars.TL_starGiftUnique gift;
    }

    private final StandInServer server;
    final ArrayList<Account> accounts = new ArrayList<>();
    final ArrayList<Transfer> transfers = new ArrayList<>();
    final HashMap<String, String> dns = new HashMap<>();
    /** The NFTs, each with its "owner" address. */
    final ArrayList<JSONObject> nfts = new ArrayList<>();
    JSONArray rates = new JSONArray();
    /** The staking pool that messages to its address reach, or null. */
    StandInStaking staking;
    /** The gifts whose sale messages reach their addresses, or null. */
    StandInGifts gifts;
    final ArrayList<JSONObject> tonConnect = new ArrayList<>();
    /** Each account's card stickers and backdrop gift, by the account's address. */
    final HashMap<String, TL_wallet.setCardStickers> cards = new HashMap<>();

    private StandInWallet(StandInServer server) {
        this.server = server;
    }

    public static void register(StandInServer server, JSONObject data) throws Exception {
        StandInWallet wallet = new StandInWallet(server);
        server.wallet = wallet;
        if (data != null) {
            JSONArray list = data.getJSONArray("accounts");
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                Account account = new Account();
                account.address = o.getString("address");
                account.balance = o.getLong("balance");
                account.userId = o.optLong("user");
                account.publicKey = Utilities.hexToBytes(o.optString("public_key", ""));
                account.seqno = o.optInt("seqno");
                wallet.accounts.add(account);
            }
            list = data.getJSONArray("transfers");
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                Transfer transfer = new Transfer();
                transfer.id = o.getString("id");
                transfer.from = o.getString("from");
                transfer.to = o.getString("to");
                transfer.amount = o.getLong("amount");
                transfer.fee = o.optLong("fee");
                transfer.date = o.getInt("date");
                transfer.comment = o.optString("comment", null);
                transfer.msgHash = o.optString("msg_hash", null);
                wallet.transfers.add(transfer);
            }
            JSONObject records = data.optJSONObject("dns");
            for (Iterator<String> it = records != null ? records.keys() : null; it != null && it.hasNext(); ) {
                String domain = it.next();
                wallet.dns.put(domain, records.getString(domain));
            }
            JSONArray nfts = data.optJSONArray("nfts");
            for (int i = 0; nfts != null && i < nfts.length(); i++) {
                wallet.nfts.add(nfts.getJSONObject(i));
            }
            JSONArray sessions = data.optJSONArray("ton_connect");
            for (int i = 0; sessions != null && i < sessions.length(); i++) {
                wallet.tonConnect.add(sessions.getJSONObject(i));
            }
            if (data.has("rates")) {
                wallet.rates = data.getJSONArray("rates");
            }
        }
        server.handlers.put(TL_wallet.getWallet.constructor, wallet::getWallet);
        server.handlers.put(TL_wallet.getTransactions.constructor, wallet::getTransactions);
        server.handlers.put(TL_wallet.getTransactionsByMsgHash.constructor, wallet::getTransactionsByMsgHash);
        server.handlers.put(TL_toncenter.performApiRequest.constructor, wallet::performApiRequest);
        server.handlers.put(TL_wallet.getCollectibles.constructor, wallet::getCollectibles);
        server.handlers.put(TL_wallet.getCurrencyRates.constructor, wallet::getCurrencyRates);
        server.handlers.put(TL_wallet.getTonConnectSessions.constructor, wallet::getTonConnectSessions);
        server.handlers.put(TL_wallet.disconnectTonConnectSession.constructor, wallet::disconnectTonConnectSession);
        server.handlers.put(TL_wallet.resolveAddress.constructor, wallet::resolveAddress);
        server.handlers.put(TL_wallet.getUserAddress.constructor, wallet::getUserAddress);
        server.handlers.put(TL_wallet.emulateTransfer.constructor, wallet::emulateTransfer);
        server.handlers.put(TL_wallet.sendTransfer.constructor, wallet::sendTransfer);
        server.handlers.put(TL_wallet.setCardStickers.constructor, wallet::setCardStickers);
    }

    /** A data-file message's gram transfer ("gram_transfer": amount, the recipient's address, optional comment), or null. */
    static TLRPC.MessageAction gramTransfer(JSONObject o) throws Exception {
        if (o == null) {
            return null;
        }
        TLRPC.TL_messageActionGramTransfer action = new TLRPC.TL_messageActionGramTransfer();
        action.amount = o.getLong("amount");
        action.peer_address = WalletEngine2.toUserFriendlyAddress(o.getString("address"));
        action.comment = o.optString("comment", null);
        return action;
    }

    /** Adds the card to users.getFullUser's answers (called once the other areas registered theirs). */
    void registerCards() {
        StandInServer.Handler fullUser = server.handlers.get(TLRPC.TL_users_getFullUser.constructor);
        server.handlers.put(TLRPC.TL_users_getFullUser.constructor, stream -> {
            TLObject answer = fullUser.answer(stream);
            if (answer instanceof TLRPC.UserFull) {
                Account account = accountOf(((TLRPC.UserFull) answer).id);
                ((TLRPC.UserFull) answer).wallet_card = account == null ? null : card(account);
            }
            return answer;
        });
    }

    private TL_wallet.card card(Account account) {
        TL_wallet.card card = new TL_wallet.card();
        card.address = account.address;
        card.balance = account.balance;
        TL_wallet.setCardStickers stored = cards.get(account.address);
        try {
            for (int i = 0; stored != null && i < stored.stickers.size(); i++) {
                JSONObject nft = heldNft(account, stored.stickers.get(i).nft_address);
                if (nft == null) {
                    continue;
                }
                TL_wallet.cardSticker sticker = new TL_wallet.cardSticker();
                sticker.nft = nftToTL(nft);
                sticker.coordinates = stored.stickers.get(i).coordinates;
                card.stickers.add(sticker);
            }
            JSONObject bg = stored == null || stored.bg_nft_address == null ? null : heldNft(account, stored.bg_nft_address);
            card.bg_nft_item = bg == null ? null : nftToTL(bg);
        } catch (Exception e) {
            throw new StandInServer.Error(500, "INTERNAL");
        }
        return card;
    }

    private JSONObject heldNft(Account account, String address) {
        try {
            return ownedNft(account, address);
        } catch (StandInServer.Error e) {
            return null;
        }
    }

    private TLObject setCardStickers(InputSerializedData stream) {
        TL_wallet.setCardStickers req = new TL_wallet.setCardStickers();
        req.readParams(stream, true);
        Account account = self();
        for (TL_wallet.inputWalletCardSticker sticker : req.stickers) {
            if (heldNft(account, sticker.nft_address) == null) {
                throw new StandInServer.Error(400, "WALLET_NFT_NOT_OWNED");
            }
        }
        if (req.bg_nft_address != null && heldNft(account, req.bg_nft_address) == null) {
            throw new StandInServer.Error(400, "WALLET_NFT_NOT_OWNED");
        }
        cards.put(account.address, req);
        return card(account);
    }

    private Account accountOf(long userId) {
        for (Account account : accounts) {
            if (account.userId == userId) {
                return account;
            }
        }
        return null;
    }

    private Account accountAt(String address) {
        for (Account account : accounts) {
            if (account.address.equals(address) || account.address.equals(rawAddress(address))) {
                return account;
            }
        }
        return null;
    }

    private Account self() {
        Account account = accountOf(server.selfId);
        if (account == null) {
            throw new StandInServer.Error(400, "WALLET_NOT_FOUND");
        }
        return account;
    }

    private TLObject getWallet(InputSerializedData stream) {
        Account account = self();
        TLRPC.TL_userWallet answer = new TLRPC.TL_userWallet();
        answer.address = account.address;
        answer.balance = account.balance;
        answer.public_key = account.publicKey;
        answer.state_init = stateInit(account);
        return answer;
    }

    /**
     * The account's state as a state init: no code, and its data cell (seqno, the basic subwallet
     * id, the public key) as a one-cell bag.
     */
    private static byte[] stateInit(Account account) {
        java.nio.ByteBuffer data = java.nio.ByteBuffer.allocate(8 + account.publicKey.length);
        data.putInt(account.seqno).putInt(698983191).put(account.publicKey);
        java.nio.ByteBuffer bag = java.nio.ByteBuffer.allocate(13 + data.capacity());
        // magic, 1-byte indices and offsets, one cell, one root, none absent, the cells' size, root 0
        bag.putInt(0xb5ee9c72).put((byte) 1).put((byte) 1).put((byte) 1).put((byte) 1).put((byte) 0)
            .put((byte) (2 + data.capacity())).put((byte) 0)
            // the cell: no references, whole bytes of data
            .put((byte) 0).put((byte) (data.capacity() * 2)).put(data.array());
        return org.telegram.ui.Wallet.TonBoc.stateInit(null, bag.array());
    }

    /** The transfer as the given account sees it. */
    private TL_wallet.walletTransaction toTL(Transfer transfer, Account account) {
        TL_wallet.walletTransaction tx = new TL_wallet.walletTransaction();
        tx.id = transfer.id;
        tx.incoming = transfer.to.equals(account.address);
        String other = tx.incoming ? transfer.from : transfer.to;
        TL_wallet.walletTransactionPeerUser peer = new TL_wallet.walletTransactionPeerUser();
        peer.address = other;
        Account owner = accountAt(other);
        peer.user_id = owner != null ? owner.userId : 0;
        tx.peer = peer;
        if (transfer.giftAction != null) {
            TL_wallet.walletTransactionPeerOnchainGift giftPeer = new TL_wallet.walletTransactionPeerOnchainGift();
            giftPeer.action = transfer.giftAction;
            tx.peer = giftPeer;
            tx.nft = new TL_wallet.nftItem();
            tx.nft.address = transfer.gift.gift_address;
            tx.nft.name = transfer.gift.title + " #" + transfer.gift.num;
            tx.nft.description = "";
            tx.nft.gift = transfer.gift;
        }
        tx.amount = tx.incoming ? transfer.amount : -transfer.amount;
        tx.fee = tx.incoming ? 0 : transfer.fee;
        tx.date = transfer.date;
        tx.comment = transfer.comment;
        tx.comment_encrypted = transfer.commentEncrypted;
        return tx;
    }

    private TLObject getTransactions(InputSerializedData stream) {
        TL_wallet.getTransactions req = new TL_wallet.getTransactions();
        req.readParams(stream, true);
        Account account = self();
        TL_wallet.walletTransactions answer = new TL_wallet.walletTransactions();
        boolean started = req.offset_id == null || req.offset_id.isEmpty();
        for (int i = transfers.size() - 1; i >= 0 && answer.transactions.size() < req.limit; i--) {
            Transfer transfer = transfers.get(i);
            if (!started) {
                started = transfer.id.equals(req.offset_id);
                continue;
            }
            if (transfer.from.equals(account.address) || transfer.to.equals(account.address)) {
                TL_wallet.walletTransaction tx = toTL(transfer, account);
                answer.transactions.add(tx);
                TLRPC.User user = tx.peer instanceof TL_wallet.walletTransactionPeerUser ? server.users.get(((TL_wallet.walletTransactionPeerUser) tx.peer).user_id) : null;
                if (user != null && !answer.users.contains(user)) {
                    answer.users.add(user);
                }
            }
        }
        return answer;
    }

    private TLObject getTransactionsByMsgHash(InputSerializedData stream) {
        TL_wallet.getTransactionsByMsgHash req = new TL_wallet.getTransactionsByMsgHash();
        req.readParams(stream, true);
        Account account = self();
        TL_wallet.walletTransactions answer = new TL_wallet.walletTransactions();
        for (Transfer transfer : transfers) {
            if (transfer.msgHash != null && req.msg_hash.contains(transfer.msgHash)
                    && (transfer.from.equals(account.address) || transfer.to.equals(account.address))) {
                answer.transactions.add(toTL(transfer, account));
            }
        }
        return answer;
    }

    /** The value of one key of a query string, URL-decoded; null when absent. */
    private static String queryValue(String query, String key) {
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(key)) {
                return android.net.Uri.decode(pair.substring(eq + 1));
            }
        }
        return null;
    }

    private TLObject performApiRequest(InputSerializedData stream) {
        TL_toncenter.performApiRequest req = new TL_toncenter.performApiRequest();
        req.readParams(stream, true);
        if (!"/api/v3/dns/records".equals(req.endpoint)) {
            throw new StandInServer.Error(400, "ENDPOINT_INVALID");
        }
        String domain = queryValue(req.query, "domain");
        String limit = queryValue(req.query, "limit");
        if (domain == null || limit == null) {
            throw new StandInServer.Error(400, "QUERY_INVALID");
        }
        try {
            JSONArray records = new JSONArray();
            String address = dns.get(domain);
            if (address != null && Integer.parseInt(limit) > 0) {
                records.put(new JSONObject().put("domain", domain).put("dns_wallet", address));
            }
            TL_toncenter.apiResponse answer = new TL_toncenter.apiResponse();
            answer.response = new TLRPC.TL_dataJSON();
            answer.response.data = new JSONObject().put("records", records).toString();
            return answer;
        } catch (Exception e) {
            throw new StandInServer.Error(400, "QUERY_INVALID");
        }
    }

    private static TL_wallet.nftItem nftToTL(JSONObject o) throws Exception {
        TL_wallet.nftItem item = new TL_wallet.nftItem();
        item.address = o.getString("address");
        item.name = o.getString("name");
        item.description = o.optString("description", "");
        JSONObject attributes = o.optJSONObject("attributes");
        for (Iterator<String> it = attributes != null ? attributes.keys() : null; it != null && it.hasNext(); ) {
            TL_wallet.nftAttribute attribute = new TL_wallet.nftAttribute();
            attribute.trait_type = it.next();
            attribute.value = attributes.getString(attribute.trait_type);
            item.attributes.add(attribute);
        }
        JSONObject gift = o.optJSONObject("gift");
        if (gift != null) {
            TL_stars.TL_starGiftUnique unique = new TL_stars.TL_starGiftUnique();
            unique.id = gift.getLong("id");
            unique.title = item.name;
            unique.slug = gift.getString("slug");
            TL_stars.starGiftAttributeModel model = new TL_stars.starGiftAttributeModel();
            model.name = attributes != null ? attributes.optString("Model") : "";
            model.document = giftDocument(gift.getLong("model_document"));
            unique.attributes.add(model);
            TL_stars.starGiftAttributePattern pattern = new TL_stars.starGiftAttributePattern();
            pattern.name = "";
            pattern.document = giftDocument(gift.getLong("pattern_document"));
            unique.attributes.add(pattern);
            JSONArray colors = gift.getJSONArray("backdrop");
            TL_stars.starGiftAttributeBackdrop backdrop = new TL_stars.starGiftAttributeBackdrop();
            backdrop.center_color = Integer.parseUnsignedInt(colors.getString(0), 16);
            backdrop.edge_color = Integer.parseUnsignedInt(colors.getString(1), 16);
            backdrop.pattern_color = Integer.parseUnsignedInt(colors.getString(2), 16);
            backdrop.text_color = Integer.parseUnsignedInt(colors.getString(3), 16);
            unique.attributes.add(backdrop);
            item.gift = unique;
        }
        return item;
    }

    private static TLRPC.TL_document giftDocument(long id) {
        TLRPC.TL_document document = new TLRPC.TL_document();
        document.id = id;
        document.dc_id = 1;
        document.mime_type = "image/png";
        document.size = new java.io.File(StandInFiles.directory(), id + ".png").length();
        return document;
    }

    private TLObject getCollectibles(InputSerializedData stream) {
        Account account = self();
        TL_wallet.walletCollectibles answer = new TL_wallet.walletCollectibles();
        try {
            for (JSONObject o : nfts) {
                if (account.address.equals(o.getString("owner"))) {
                    answer.collectibles.add(nftToTL(o));
                }
            }
        } catch (Exception e) {
            throw new StandInServer.Error(500, "INTERNAL");
        }
        return answer;
    }

    private TLObject getCurrencyRates(InputSerializedData stream) {
        TL_wallet.currencyRates answer = new TL_wallet.currencyRates();
        try {
            for (int i = 0; i < rates.length(); i++) {
                JSONObject o = rates.getJSONObject(i);
                TL_wallet.currencyRate rate = new TL_wallet.currencyRate();
                rate.currency = o.getString("currency");
                rate.symbol = o.getString("symbol");
                rate.symbolLeft = o.optBoolean("symbol_left");
                rate.spaceBetween = o.optBoolean("space_between");
                rate.thousandsSeparator = o.getString("thousands_separator");
                rate.decimalSeparator = o.getString("decimal_separator");
                rate.exp = o.getInt("exp");
                rate.rate = o.getDouble("rate");
                answer.rates.add(rate);
            }
        } catch (Exception e) {
            throw new StandInServer.Error(500, "INTERNAL");
        }
        return answer;
    }

    private TLObject getTonConnectSessions(InputSerializedData stream) {
        self();
        TL_wallet.tonConnectSessions answer = new TL_wallet.tonConnectSessions();
        for (JSONObject o : tonConnect) {
            if (o.optLong("user") != server.selfId) {
                continue;
            }
            TL_wallet.tonConnectSession session = new TL_wallet.tonConnectSession();
            session.dapp_client_id = o.optString("dapp_client_id");
            session.nonce = Utilities.hexToBytes(o.optString("nonce", "00"));
            session.manifest = new TL_wallet.tonConnectManifest();
            session.manifest.name = o.optString("name");
            session.manifest.url = o.optString("url");
            answer.sessions.add(session);
        }
        return answer;
    }

    private TLObject disconnectTonConnectSession(InputSerializedData stream) {
        TL_wallet.disconnectTonConnectSession req = new TL_wallet.disconnectTonConnectSession();
        req.readParams(stream, true);
        self();
        for (JSONObject o : tonConnect) {
            if (o.optLong("user") == server.selfId && o.optString("dapp_client_id").equals(req.dapp_client_id)) {
                tonConnect.remove(o);
                return new TLRPC.TL_boolTrue();
            }
        }
        throw new StandInServer.Error(400, "SESSION_NOT_FOUND");
    }

    /** The raw "workchain:hex" form of a raw or user-friendly address; the input when neither. */
    static String rawAddress(String address) {
        // A 48-character address is taken as user-friendly when it decodes to 36 bytes, and only
        // the workchain byte and the 32 hash bytes are used. Unlike TON's own address parsing,
        // which rejects a wrong CRC16, this stub never checks the leading flag byte or the two
        // trailing checksum bytes.
        if (address != null && address.length() == 48) {
            try {
                byte[] data = java.util.Base64.getUrlDecoder().decode(address.replace('+', '-').replace('/', '_'));
                if (data.length == 36) {
                    return data[1] + ":" + Utilities.bytesToHex(java.util.Arrays.copyOfRange(data, 2, 34)).toLowerCase();
                }
            } catch (IllegalArgumentException ignore) {
            }
        }
        return address;
    }

    private TLObject resolveAddress(InputSerializedData stream) {
        TL_wallet.resolveAddress req = new TL_wallet.resolveAddress();
        req.readParams(stream, true);
        TL_wallet.walletUserAddress answer = new TL_wallet.walletUserAddress();
        answer.address = req.address;
        Account account = accountAt(req.address);
        if (account != null) {
            answer.user_id = account.userId;
            answer.public_key = account.publicKey.length > 0 ? account.publicKey : null;
        }
        return answer;
    }

    private TLObject getUserAddress(InputSerializedData stream) {
        TL_wallet.getUserAddress req = new TL_wallet.getUserAddress();
        req.readParams(stream, true);
        Account account = accountOf(req.user_id instanceof TLRPC.TL_inputUserSelf ? server.selfId : req.user_id.user_id);
        if (account == null || account.userId == 0) {
            throw new StandInServer.Error(400, "WALLET_USER_UNAVAILABLE");
        }
        TL_wallet.walletUserAddress answer = new TL_wallet.walletUserAddress();
        answer.address = WalletEngine2.toUserFriendlyAddress(account.address);
        answer.user_id = account.userId;
        answer.public_key = account.publicKey.length > 0 ? account.publicKey : null;
        return answer;
    }

    /** One cell of a bag: its data bits and references. */
    static class Cell {
        byte[] data;
        int bits;
        Cell[] refs;
        int at;

        boolean bit() {
            boolean b = ((data[at / 8] >> (7 - at % 8)) & 1) != 0;
            at++;
            return b;
        }

        long uint(int count) {
            long v = 0;
            for (int i = 0; i < count; i++) {
                v = v << 1 | (bit() ? 1 : 0);
            }
            return v;
        }

        byte[] bytes(int count) {
            byte[] out = new byte[count];
            for (int i = 0; i < count; i++) {
                out[i] = (byte) uint(8);
            }
            return out;
        }

        long grams() {
            return uint((int) uint(4) * 8);
        }

        /** addr_std as "workchain:hex". */
        String address() {
            if (uint(2) != 2 || bit()) {
                throw new StandInServer.Error(400, "WALLET_MESSAGE_INVALID");
            }
            return (byte) uint(8) + ":" + Utilities.bytesToHex(bytes(32)).toLowerCase();
        }

        int depth() {
            int depth = 0;
            for (Cell ref : refs) {
                depth = Math.max(depth, ref.depth() + 1);
            }
            return depth;
        }

        /** The cell's representation hash over its bits from the given one. */
        byte[] hash(int from) throws Exception {
            int count = bits - from;
            byte[] bytes = new byte[(count + 7) / 8];
            for (int i = 0; i < count; i++) {
                if (((data[(from + i) / 8] >> (7 - (from + i) % 8)) & 1) != 0) {
                    bytes[i / 8] |= (byte) (0x80 >> (i % 8));
                }
            }
            if (count % 8 != 0) {
                bytes[count / 8] |= (byte) (0x80 >> (count % 8));
            }
            java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
            digest.update(new byte[]{(byte) refs.length, (byte) (count / 8 + (count + 7) / 8)});
            digest.update(bytes);
            for (Cell ref : refs) {
                digest.update(new byte[]{(byte) (ref.depth() >> 8), (byte) ref.depth()});
            }
            for (Cell ref : refs) {
                digest.update(ref.hash(0));
            }
            return digest.digest();
        }

        /** The root of a bag of cells with one root. */
        static Cell parse(byte[] boc) {
            java.nio.ByteBuffer in = java.nio.ByteBuffer.wrap(boc);
            if (in.getInt() != 0xb5ee9c72) {
                throw new StandInServer.Error(400, "WALLET_MESSAGE_INVALID");
            }
            int flags = in.get() & 0xff;
            int size = flags & 7;
            int offsetSize = in.get() & 0xff;
            int count = (int) read(in, size);
            read(in, size);
            read(in, size);
            read(in, offsetSize);
            int root = (int) read(in, size);
            // Of the flags, only the index flag (0x80) is acted on, to skip the offsets. When flag
            // 0x40 is set, TON's bag-of-cells format ends with a CRC32C that TON's parsers check.
            // This stub never reads or checks it.
            if ((flags & 0x80) != 0) {
                in.position(in.position() + count * offsetSize);
            }
            Cell[] cells = new Cell[count];
            int[][] refs = new int[count][];
            for (int i = 0; i < count; i++) {
                Cell cell = cells[i] = new Cell();
                int d1 = in.get() & 0xff, d2 = in.get() & 0xff;
                cell.data = new byte[(d2 + 1) / 2];
                in.get(cell.data);
                cell.bits = cell.data.length * 8;
                if (d2 % 2 == 1) {
                    int last = cell.data[cell.data.length - 1] & 0xff;
                    cell.bits -= Integer.numberOfTrailingZeros(last) + 1;
                    cell.data[cell.data.length - 1] = (byte) (last & (last - 1));
                }
                // Only the low three bits of the first descriptor (the reference count) are kept,
                // and the exotic flag and level mask are dropped. Every cell is therefore read,
                // and later hashed, as an ordinary level-0 cell, whereas TON hashes exotic cells
                // such as pruned branches in another way.
                refs[i] = new int[d1 & 7];
                for (int r = 0; r < refs[i].length; r++) {
                    refs[i][r] = (int) read(in, size);
                }
            }
            for (int i = count - 1; i >= 0; i--) {
                cells[i].refs = new Cell[refs[i].length];
                for (int r = 0; r < refs[i].length; r++) {
                    cells[i].refs[r] = cells[refs[i][r]];
                }
            }
            return cells[root];
        }

        private static long read(java.nio.ByteBuffer in, int size) {
            long v = 0;
            for (int i = 0; i < size; i++) {
                v = v << 8 | (in.get() & 0xff);
            }
            return v;
        }
    }

    /** A wallet's external message, read. */
    static class Message {
        String from;
        byte[] signature;
        byte[] signedHash;
        byte[] normalizedHash;
        int validUntil;
        int seqno;
        final ArrayList<Transfer> out = new ArrayList<>();
        int size;
    }

    private static Message readMessage(byte[] boc) {
        try {
            Cell root = Cell.parse(boc);
            Message message = new Message();
            message.size = boc.length;
            if (root.uint(2) != 2 || root.uint(2) != 0) {
                throw new StandInServer.Error(400, "WALLET_MESSAGE_INVALID");
            }
            int fromAt = root.at;
            message.from = root.address();
            root.grams();
            if (root.bit() || !root.bit() || root.refs.length != 1) {
                throw new StandInServer.Error(400, "WALLET_MESSAGE_INVALID");
            }
            // the normalized external message: no import fee, no init, the body by reference
            Cell normalized = new Cell();
            normalized.data = new byte[35];
            normalized.refs = root.refs;
            normalized.data[0] = (byte) 0x80;
            for (int i = 0; i < 267; i++) {
                if (((root.data[(fromAt + i) / 8] >> (7 - (fromAt + i) % 8)) & 1) != 0) {
                    normalized.data[(4 + i) / 8] |= (byte) (0x80 >> ((4 + i) % 8));
                }
            }
            normalized.data[276 / 8] |= (byte) (0x80 >> (276 % 8));
            normalized.bits = 277;
            message.normalizedHash = normalized.hash(0);
            Cell body = root.refs[0];
            message.signature = body.bytes(64);
            message.signedHash = body.hash(512);
            body.uint(32);
            message.validUntil = (int) body.uint(32);
            message.seqno = (int) body.uint(32);
            for (Cell ref : body.refs) {
                body.uint(8);
                if (ref.bit()) {
                    throw new StandInServer.Error(400, "WALLET_MESSAGE_INVALID");
                }
                ref.uint(3);
                ref.uint(2);
                Transfer transfer = new Transfer();
                transfer.from = message.from;
                transfer.to = ref.address();
                transfer.amount = ref.grams();
                ref.bit();
                ref.grams();
                ref.grams();
                ref.uint(64 + 32);
                ref.bit();
                if (ref.bit()) {
                    Cell text = ref.refs[0];
                    long op = text.uint(32);
                    if (op == 0x5fcc3d14L) {
                        text.uint(64);
                        transfer.nftNewOwner = text.address();
                        text.address();
                        text.bit();
                        text.grams();
                        text = text.bit() ? text.refs[0] : null;
                        op = text != null ? text.uint(32) : -1;
                    }
                    if (op == 0 || op == 0x2167da4bL) {
                        java.io.ByteArrayOutputStream utf8 = new java.io.ByteArrayOutputStream();
                        for (Cell c = text; c != null; c = c.refs.length > 0 ? c.refs[0] : null) {
                            while (c.at + 8 <= c.bits) {
                                utf8.write((int) c.uint(8));
                            }
                        }
                        transfer.commentEncrypted = op != 0;
                        transfer.comment = op == 0 ? new String(utf8.toByteArray(), java.nio.charset.StandardCharsets.UTF_8) : java.util.Base64.getEncoder().encodeToString(utf8.toByteArray());
                    } else if (transfer.nftNewOwner == null) {
                        transfer.body = java.util.Arrays.copyOf(text.data, text.bits / 8);
                    }
                }
                message.out.add(transfer);
            }
            return message;
        } catch (StandInServer.Error e) {
            throw e;
        } catch (Exception e) {
            throw new StandInServer.Error(400, "WALLET_MESSAGE_INVALID");
        }
    }

    /** The NFT at the address that the account owns, or the NFT_NOT_OWNED error. */
    private JSONObject ownedNft(Account account, String address) {
        for (JSONObject o : nfts) {
            if (rawAddress(address).equals(o.optString("address")) && account.address.equals(o.optString("owner"))) {
                return o;
            }
        }
        throw new StandInServer.Error(400, "NFT_NOT_OWNED");
    }

    private static long fee(Message message) {
        // A fixed 2,500,000 nanograms plus 10,000 per byte of the whole bag, so a 300-byte message
        // costs 5,500,000. On TON the fee comes from the network's gas, storage and forwarding
        // prices, not from the message's size alone.
        return 2_500_000L + 10_000L * message.size;
    }

    private TLObject emulateTransfer(InputSerializedData stream) {
        TL_wallet.emulateTransfer req = new TL_wallet.emulateTransfer();
        req.readParams(stream, true);
        Account account = self();
        Message message = readMessage(req.data_normal);
        TL_wallet.walletTransaction answer = new TL_wallet.walletTransaction();
        answer.id = "";
        answer.fee = fee(message);
        TL_wallet.walletTransactionPeerUser peer = new TL_wallet.walletTransactionPeerUser();
        for (Transfer transfer : message.out) {
            answer.amount -= transfer.amount;
            peer.address = transfer.to;
            Account owner = accountAt(transfer.to);
            peer.user_id = owner != null ? owner.userId : 0;
        }
        peer.address = peer.address != null ? peer.address : account.address;
        if (answer.fee - answer.amount > account.balance) {
            throw new StandInServer.Error(400, "BALANCE_TOO_LOW");
        }
        for (Transfer transfer : message.out) {
            if (transfer.nftNewOwner != null) {
                ownedNft(account, transfer.to);
                peer.address = transfer.nftNewOwner;
                Account owner = accountAt(transfer.nftNewOwner);
                peer.user_id = owner != null ? owner.userId : 0;
            }
        }
        answer.peer = peer;
        answer.date = (int) (System.currentTimeMillis() / 1000);
        return answer;
    }

    private TLObject sendTransfer(InputSerializedData stream) {
        TL_wallet.sendTransfer req = new TL_wallet.sendTransfer();
        req.readParams(stream, true);
        Account account = self();
        Message message = readMessage(req.data_normal);
        Ed25519Signer verifier = new Ed25519Signer();
        verifier.init(false, new Ed25519PublicKeyParameters(account.publicKey, 0));
        verifier.update(message.signedHash, 0, message.signedHash.length);
        if (!account.address.equals(message.from) || !verifier.verifySignature(message.signature)) {
            throw new StandInServer.Error(400, "WALLET_KEY_MISMATCH");
        }
        int now = (int) (System.currentTimeMillis() / 1000);
        if (message.validUntil < now) {
            throw new StandInServer.Error(400, "WALLET_MESSAGE_EXPIRED");
        }
        // signed against another state of the wallet than its current one
        if (message.seqno != account.seqno) {
            throw new StandInServer.Error(400, "WALLET_KEY_MISMATCH");
        }
        String hash = Utilities.bytesToHex(message.normalizedHash).toLowerCase();
        for (Transfer transfer : transfers) {
            if (hash.equals(transfer.msgHash)) {
                throw new StandInServer.Error(400, "WALLET_MESSAGE_DUPLICATE");
            }
        }
        long fee = fee(message), total = fee;
        for (Transfer transfer : message.out) {
            total += transfer.amount;
        }
        if (total > account.balance) {
            throw new StandInServer.Error(400, "BALANCE_TOO_LOW");
        }
        for (Transfer transfer : message.out) {
            if (transfer.nftNewOwner != null) {
                ownedNft(account, transfer.to);
            }
        }
        // The sender's balance and seqno change at once, within this request. On TON an external
        // message is only accepted here, and its outgoing messages reach their recipients in later
        // transactions.
        account.balance -= total;
        account.seqno++;
        TLRPC.TL_updates answer = new TLRPC.TL_updates();
        for (Transfer transfer : message.out) {
            Account to = accountAt(transfer.to);
            // An unknown recipient address simply gets a new account holding the amount, and the
            // bounce bit read earlier is ignored. On TON a bounceable transfer to an address with
            // no deployed contract is sent back to the sender, less fees.
            if (to == null) {
                to = new Account();
                to.address = transfer.to;
                to.publicKey = new byte[0];
                accounts.add(to);
            }
            to.balance += transfer.amount;
            if (transfer.nftNewOwner != null) {
                try {
                    ownedNft(account, transfer.to).put("owner", transfer.nftNewOwner);
                } catch (Exception e) {
                    throw new StandInServer.Error(500, "INTERNAL");
                }
            }
            transfer.id = "t" + (transfers.size() + 1);
            transfer.fee = fee;
            fee = 0;
            transfer.date = now;
            transfer.msgHash = hash;
            transfers.add(transfer);
            if (staking != null) {
                staking.received(account, transfer);
            }
            TLRPC.TL_updates delivered = gifts != null ? gifts.received(account, transfer) : null;
            if (delivered != null) {
                answer.updates.addAll(delivered.updates);
                answer.users.addAll(delivered.users);
            }
            if (to.userId != 0 && to.userId != account.userId) {
                TLRPC.TL_messageActionGramTransfer action = new TLRPC.TL_messageActionGramTransfer();
                action.amount = transfer.amount;
                action.peer_address = WalletEngine2.toUserFriendlyAddress(to.address);
                action.comment = transfer.comment;
                action.comment_encrypted = transfer.commentEncrypted;
                TLRPC.TL_updates stored = server.storeService(to.userId, account.userId, action);
                answer.updates.addAll(stored.updates);
                answer.users.addAll(stored.users);
            }
        }
        org.telegram.tgnet.tl.TL_update.TL_updateSentWalletTransaction sent = new org.telegram.tgnet.tl.TL_update.TL_updateSentWalletTransaction();
        sent.msg_hash = hash;
        answer.updates.add(0, sent);
        answer.date = now;
        return answer;
    }
}
