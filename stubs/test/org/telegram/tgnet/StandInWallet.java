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
 * description, attributes by trait), wallet.getCurrencyRates the "rates" (units per US dollar).
 * wallet.getTonConnectSessions lists the signed-in user's "ton_connect" sessions (user,
 * dapp_client_id, name, url); wallet.disconnectTonConnectSession removes one (400
 * SESSION_NOT_FOUND for an unknown id).
 * A user without an account gets 400 WALLET_NOT_FOUND.
 */
package org.telegram.tgnet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.tl.TL_toncenter;
import org.telegram.tgnet.tl.TL_wallet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class StandInWallet {

    static class Account {
        String address;
        long balance;
        long userId;
        byte[] publicKey;
    }

    static class Transfer {
        String id;
        String from;
        String to;
        long amount;
        long fee;
        int date;
        String comment;
        String msgHash;
    }

    private final StandInServer server;
    final ArrayList<Account> accounts = new ArrayList<>();
    final ArrayList<Transfer> transfers = new ArrayList<>();
    final HashMap<String, String> dns = new HashMap<>();
    /** The NFTs, each with its "owner" address. */
    final ArrayList<JSONObject> nfts = new ArrayList<>();
    JSONArray rates = new JSONArray();
    final ArrayList<JSONObject> tonConnect = new ArrayList<>();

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
            if (account.address.equals(address)) {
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
        return answer;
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
        tx.amount = tx.incoming ? transfer.amount : -transfer.amount;
        tx.fee = tx.incoming ? 0 : transfer.fee;
        tx.date = transfer.date;
        tx.comment = transfer.comment;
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
                TLRPC.User user = server.users.get(((TL_wallet.walletTransactionPeerUser) tx.peer).user_id);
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
        return item;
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
}
