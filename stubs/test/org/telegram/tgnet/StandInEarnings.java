/*
 * Stand-in for the server's two-step password and TON revenue (part of the messaging-server
 * stand-in, registered by StandInServer). The password is server.json "password" ("value", the
 * plain password it starts with, or none; "hint"; the SRP group "p" hex and "g"); the stand-in
 * keeps only its salts and verifier, and checks each InputCheckPasswordSRP by SRP against them
 * (a wrong proof: 400 PASSWORD_HASH_INVALID; an old srp_id: 400 SRP_ID_INVALID; none set or
 * the empty check: 400 PASSWORD_MISSING). account.getPassword answers the algorithm with a fresh B,
 * account.getTmpPassword a temporary password for a passed check, account.updatePasswordSettings
 * keeps a new verifier. The revenue is server.json "earnings" ("revenue": per peer id the
 * available, current and overall amounts in nanograms, withdrawal_enabled, its "history";
 * "payout": the address withdrawals come from). payments.getStarsRevenueStats answers a peer's
 * amounts, payments.getStarsTransactions its history newest first,
 * payments.withdrawStarsRevenueToWallet (with a valid temporary password) moves the available
 * amount to the signed-in user's wallet (StandInWallet) as an incoming transfer.
 */
package org.telegram.tgnet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.tl.TL_account;
import org.telegram.tgnet.tl.TL_stars;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StandInEarnings {

    static class Revenue {
        long available;
        long current;
        long overall;
        boolean enabled;
        final ArrayList<TL_stars.StarsTransaction> history = new ArrayList<>();
    }

    private final StandInServer server;
    private BigInteger p;
    private int g;
    private byte[] salt1;
    private byte[] salt2;
    /** The verifier g^x mod p of the password, null while none is set. */
    private BigInteger v;
    private String hint;
    private long srpId;
    private BigInteger b;
    private byte[] srpB;
    private final HashMap<String, Integer> tmpPasswords = new HashMap<>();
    private final HashMap<Long, Revenue> revenue = new HashMap<>();
    private String payout;
    private int withdrawals;

    private StandInEarnings(StandInServer server) {
        this.server = server;
    }

    public static void register(StandInServer server, JSONObject data) throws Exception {
        StandInEarnings earnings = new StandInEarnings(server);
        JSONObject password = data.optJSONObject("password");
        if (password != null) {
            earnings.p = new BigInteger(password.getString("p"), 16);
            earnings.g = password.getInt("g");
            earnings.hint = password.optString("hint", null);
            String value = password.optString("value", null);
            if (value != null) {
                earnings.salt1 = random(8);
                earnings.salt2 = random(16);
                earnings.v = BigInteger.valueOf(earnings.g).modPow(new BigInteger(1, earnings.hash(value.getBytes(StandardCharsets.UTF_8))), earnings.p);
            }
        }
        JSONObject revenue = data.optJSONObject("earnings");
        if (revenue != null) {
            earnings.payout = revenue.getString("payout");
            JSONArray list = revenue.getJSONArray("revenue");
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                Revenue r = new Revenue();
                r.available = o.getLong("available");
                r.current = o.getLong("current");
                r.overall = o.getLong("overall");
                r.enabled = o.optBoolean("withdrawal_enabled");
                JSONArray history = o.optJSONArray("history");
                for (int j = 0; history != null && j < history.length(); j++) {
                    JSONObject h = history.getJSONObject(j);
                    r.history.add(transaction(h.getString("id"), h.getLong("amount"), h.getInt("date"), h.optBoolean("withdrawal")));
                }
                earnings.revenue.put(o.getLong("peer"), r);
            }
        }
        server.handlers.put(TL_account.getPassword.constructor, earnings::getPassword);
        server.handlers.put(TL_account.getTmpPassword.constructor, earnings::getTmpPassword);
        server.handlers.put(TL_account.updatePasswordSettings.constructor, earnings::updatePasswordSettings);
        server.handlers.put(TLRPC.TL_payments_getStarsRevenueStats.constructor, earnings::getStarsRevenueStats);
        server.handlers.put(TL_stars.TL_payments_getStarsTransactions.constructor, earnings::getStarsTransactions);
        server.handlers.put(TLRPC.TL_payments_withdrawStarsRevenueToWallet.constructor, earnings::withdraw);
    }

    private static TL_stars.StarsTransaction transaction(String id, long amount, int date, boolean withdrawal) {
        TL_stars.StarsTransaction tx = new TL_stars.StarsTransaction();
        tx.id = id;
        tx.amount = new TL_stars.TL_starsTonAmount(amount);
        tx.date = date;
        tx.peer = withdrawal ? new TL_stars.TL_starsTransactionPeerFragment() : new TL_stars.TL_starsTransactionPeerAds();
        return tx;
    }

    private static byte[] random(int length) {
        byte[] bytes = new byte[length];
        Utilities.random.nextBytes(bytes);
        return bytes;
    }

    private static byte[] sha256(byte[]... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (byte[] part : parts) {
                digest.update(part);
            }
            return digest.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] pad(BigInteger value) {
        byte[] bytes = value.toByteArray();
        byte[] result = new byte[256];
        int length = Math.min(bytes.length, 256);
        System.arraycopy(bytes, bytes.length - length, result, 256 - length, length);
        return result;
    }

    /** PBKDF2-HMAC-SHA512 over raw bytes. */
    private static byte[] pbkdf2(byte[] password, byte[] salt, int iterations) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA512");
        mac.init(new SecretKeySpec(password, "HmacSHA512"));
        mac.update(salt);
        byte[] u = mac.doFinal(new byte[] { 0, 0, 0, 1 });
        byte[] result = u.clone();
        for (int i = 1; i < iterations; i++) {
            u = mac.doFinal(u);
            for (int j = 0; j < result.length; j++) {
                result[j] ^= u[j];
            }
        }
        return result;
    }

    /** x for the password under the current salts. */
    private byte[] hash(byte[] password) throws Exception {
        byte[] h = sha256(salt2, sha256(salt1, password, salt1), salt2);
        return sha256(salt2, pbkdf2(h, salt1, 100000), salt2);
    }

    private TL_account.passwordKdfAlgoModPow algo(byte[] s1, byte[] s2) {
        TL_account.passwordKdfAlgoModPow algo = new TL_account.passwordKdfAlgoModPow();
        algo.salt1 = s1;
        algo.salt2 = s2;
        algo.g = g;
        algo.p = pad(p);
        return algo;
    }

    private TLObject getPassword(InputSerializedData stream) {
        if (p == null) {
            throw new StandInServer.Error(400, "PASSWORD_UNAVAILABLE");
        }
        TL_account.Password answer = new TL_account.Password();
        answer.has_password = v != null;
        if (v != null) {
            // a fresh B = k*v + g^b for this srp_id
            BigInteger k = new BigInteger(1, sha256(pad(p), pad(BigInteger.valueOf(g))));
            b = new BigInteger(1, random(256));
            srpB = pad(k.multiply(v).add(BigInteger.valueOf(g).modPow(b, p)).mod(p));
            srpId = Utilities.random.nextLong();
            answer.current_algo = algo(salt1, salt2);
            answer.srp_B = srpB;
            answer.srp_id = srpId;
            answer.hint = hint;
        }
        answer.new_algo = algo(random(8), random(16));
        answer.secure_random = random(32);
        return answer;
    }

    /** Refuses the check unless it proves the password set. */
    private void check(TLRPC.InputCheckPasswordSRP password) {
        if (v == null || !(password instanceof TLRPC.TL_inputCheckPasswordSRP)) {
            throw new StandInServer.Error(400, "PASSWORD_MISSING");
        }
        TLRPC.TL_inputCheckPasswordSRP srp = (TLRPC.TL_inputCheckPasswordSRP) password;
        if (srpB == null || srp.srp_id != srpId) {
            throw new StandInServer.Error(400, "SRP_ID_INVALID");
        }
        BigInteger A = new BigInteger(1, srp.A);
        if (A.signum() <= 0 || A.compareTo(p) >= 0) {
            throw new StandInServer.Error(400, "SRP_A_INVALID");
        }
        byte[] aBytes = pad(A);
        BigInteger u = new BigInteger(1, sha256(aBytes, srpB));
        // S = (A * v^u)^b
        byte[] K = sha256(pad(A.multiply(v.modPow(u, p)).mod(p).modPow(b, p)));
        byte[] hp = sha256(pad(p));
        byte[] hg = sha256(pad(BigInteger.valueOf(g)));
        for (int i = 0; i < hp.length; i++) {
            hp[i] ^= hg[i];
        }
        byte[] M1 = sha256(hp, sha256(salt1), sha256(salt2), aBytes, srpB, K);
        if (!MessageDigest.isEqual(M1, srp.M1)) {
            throw new StandInServer.Error(400, "PASSWORD_HASH_INVALID");
        }
    }

    private TLObject getTmpPassword(InputSerializedData stream) {
        TL_account.getTmpPassword req = new TL_account.getTmpPassword();
        req.readParams(stream, true);
        check(req.password);
        TL_account.tmpPassword answer = new TL_account.tmpPassword();
        answer.tmp_password = random(32);
        answer.valid_until = (int) (System.currentTimeMillis() / 1000) + Math.max(60, req.period);
        tmpPasswords.put(Utilities.bytesToHex(answer.tmp_password), answer.valid_until);
        return answer;
    }

    private TLObject updatePasswordSettings(InputSerializedData stream) {
        TL_account.updatePasswordSettings req = new TL_account.updatePasswordSettings();
        req.readParams(stream, true);
        if (v != null) {
            check(req.password);
        }
        if (req.new_settings.new_algo instanceof TL_account.passwordKdfAlgoModPow) {
            TL_account.passwordKdfAlgoModPow algo = (TL_account.passwordKdfAlgoModPow) req.new_settings.new_algo;
            BigInteger verifier = new BigInteger(1, req.new_settings.new_password_hash);
            if (verifier.compareTo(BigInteger.ONE) <= 0 || verifier.compareTo(p) >= 0 || algo.salt1.length < 8) {
                throw new StandInServer.Error(400, "NEW_SETTINGS_INVALID");
            }
            salt1 = algo.salt1;
            salt2 = algo.salt2;
            v = verifier;
            hint = req.new_settings.hint;
        } else {
            v = null;
        }
        srpB = null;
        return new TLRPC.TL_boolTrue();
    }

    private long peerId(TLRPC.InputPeer peer) {
        if (peer instanceof TLRPC.TL_inputPeerSelf) {
            return server.selfId;
        } else if (peer instanceof TLRPC.TL_inputPeerUser) {
            return ((TLRPC.TL_inputPeerUser) peer).user_id;
        } else if (peer instanceof TLRPC.TL_inputPeerChannel) {
            return -((TLRPC.TL_inputPeerChannel) peer).channel_id;
        }
        throw new StandInServer.Error(400, "PEER_ID_INVALID");
    }

    private Revenue revenueOf(TLRPC.InputPeer peer) {
        Revenue r = revenue.get(peerId(peer));
        return r != null ? r : new Revenue();
    }

    private TLObject getStarsRevenueStats(InputSerializedData stream) {
        TLRPC.TL_payments_getStarsRevenueStats req = new TLRPC.TL_payments_getStarsRevenueStats();
        req.readParams(stream, true);
        Revenue r = revenueOf(req.peer);
        TLRPC.TL_payments_starsRevenueStats answer = new TLRPC.TL_payments_starsRevenueStats();
        answer.status = new TLRPC.TL_starsRevenueStatus();
        answer.status.withdrawal_enabled = r.enabled;
        answer.status.available_balance = new TL_stars.TL_starsTonAmount(r.available);
        answer.status.current_balance = new TL_stars.TL_starsTonAmount(r.current);
        answer.status.overall_revenue = new TL_stars.TL_starsTonAmount(r.overall);
        return answer;
    }

    private TLObject getStarsTransactions(InputSerializedData stream) {
        TL_stars.TL_payments_getStarsTransactions req = new TL_stars.TL_payments_getStarsTransactions();
        req.readParams(stream, true);
        Revenue r = revenueOf(req.peer);
        TL_stars.TL_payments_starsStatus answer = new TL_stars.TL_payments_starsStatus();
        answer.balance = new TL_stars.TL_starsTonAmount(r.current);
        // Only the newest limit entries are returned, because this stub ignores the request's
        // offset and never sets next_offset; the real server pages through the history with them.
        for (int i = r.history.size() - 1; i >= 0 && answer.history.size() < req.limit; i--) {
            answer.history.add(r.history.get(i));
        }
        return answer;
    }

    private TLObject withdraw(InputSerializedData stream) {
        TLRPC.TL_payments_withdrawStarsRevenueToWallet req = new TLRPC.TL_payments_withdrawStarsRevenueToWallet();
        req.readParams(stream, true);
        Integer validUntil = tmpPasswords.get(Utilities.bytesToHex(req.tmp_password));
        if (validUntil == null || validUntil < System.currentTimeMillis() / 1000) {
            throw new StandInServer.Error(400, "TMP_PASSWORD_INVALID");
        }
        Revenue r = revenue.get(peerId(req.peer));
        if (r == null || !r.enabled) {
            throw new StandInServer.Error(400, "FEATURE_DISABLED");
        }
        if (r.available <= 0) {
            throw new StandInServer.Error(400, "AVAILABLE_BALANCE_TOO_SMALL");
        }
        StandInWallet.Account account = null;
        for (StandInWallet.Account a : server.wallet.accounts) {
            if (a.userId == server.selfId) {
                account = a;
            }
        }
        if (account == null) {
            throw new StandInServer.Error(400, "WALLET_UNAVAILABLE");
        }
        long amount = r.available;
        int now = (int) (System.currentTimeMillis() / 1000);
        r.available = 0;
        r.current -= amount;
        r.history.add(transaction("withdrawal" + (++withdrawals), -amount, now, true));
        account.balance += amount;
        StandInWallet.Transfer transfer = new StandInWallet.Transfer();
        transfer.id = "earnings" + withdrawals;
        transfer.from = payout;
        transfer.to = account.address;
        transfer.amount = amount;
        transfer.date = now;
        server.wallet.transfers.add(transfer);
        return new TLRPC.TL_boolTrue();
    }
}
