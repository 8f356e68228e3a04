/*
 * Stand-in for the wallet's staking pool (part of the messaging-server stand-in, registered by
 * StandInServer), from server.json "staking" ("pool": its address, "apr", "min_stake" in
 * nanograms). wallet.getStakingInfo answers the signed-in user's staked amount, their wallet
 * balance, the rate and the round's end (each hour). wallet.stake prepares a deposit message to
 * the pool: the asked value (or all but a reserve of the balance), which is the stake plus one gram
 * the pool returns (400 WALLET_STAKE_AMOUNT_TOO_SMALL under the minimum stake, 400
 * WALLET_STAKING_BALANCE_LOW over the balance); wallet.unstake a withdrawal message of 1.05 grams
 * naming the amount (400 WALLET_STAKING_NOTHING with nothing staked, 400
 * WALLET_UNSTAKE_AMOUNT_TOO_SMALL under 0.1). When StandInWallet's sendTransfer carries such a
 * message to the pool, the pool stakes the value less the gram and sends the gram back, or pays
 * the amount out with the message's value less 0.05 for the pool's fee, as transfers.
 */
package org.telegram.tgnet;

import org.json.JSONObject;
import org.telegram.tgnet.tl.TL_wallet;

import java.nio.ByteBuffer;
import java.util.HashMap;

public class StandInStaking {

    private static final int OP_DEPOSIT = 0x6465706f;
    private static final int OP_WITHDRAW = 0x77647277;
    private static final long GRAM = 1_000_000_000L;
    private static final long UNSTAKE_VALUE = 1_050_000_000L;
    private static final long POOL_FEE = 50_000_000L;
    private static final long STAKE_ALL_RESERVE = 60_000_000L;

    private final StandInServer server;
    private String pool;
    private double apr;
    private long minStake;
    private final HashMap<String, Long> staked = new HashMap<>();

    private StandInStaking(StandInServer server) {
        this.server = server;
    }

    public static void register(StandInServer server, JSONObject data) throws Exception {
        if (data == null) {
            return;
        }
        StandInStaking staking = new StandInStaking(server);
        staking.pool = data.getString("pool");
        staking.apr = data.getDouble("apr");
        staking.minStake = data.getLong("min_stake");
        server.wallet.staking = staking;
        server.handlers.put(TL_wallet.getStakingInfo.constructor, staking::getStakingInfo);
        server.handlers.put(TL_wallet.stake.constructor, staking::stake);
        server.handlers.put(TL_wallet.unstake.constructor, staking::unstake);
    }

    private StandInWallet.Account self() {
        for (StandInWallet.Account account : server.wallet.accounts) {
            if (account.userId == server.selfId) {
                return account;
            }
        }
        throw new StandInServer.Error(400, "WALLET_UNAVAILABLE");
    }

    private long stakedOf(StandInWallet.Account account) {
        Long value = staked.get(account.address);
        return value == null ? 0 : value;
    }

    private TLObject getStakingInfo(InputSerializedData stream) {
        StandInWallet.Account account = self();
        TL_wallet.walletStakingInfo info = new TL_wallet.walletStakingInfo();
        info.staked = stakedOf(account);
        info.available = account.balance;
        info.apr = apr;
        int now = (int) (System.currentTimeMillis() / 1000);
        info.round_closes_at = now - now % 3600 + 3600;
        return info;
    }

    private TL_wallet.walletStakingPrepared prepared(long value, int op, long amount) {
        TL_wallet.walletStakingPrepared prepared = new TL_wallet.walletStakingPrepared();
        prepared.destination = pool;
        prepared.value = value;
        prepared.body = ByteBuffer.allocate(12).putInt(op).putLong(amount).array();
        return prepared;
    }

    private TLObject stake(InputSerializedData stream) {
        TL_wallet.stake req = new TL_wallet.stake();
        req.readParams(stream, true);
        StandInWallet.Account account = self();
        long value = req.stake_all ? account.balance - STAKE_ALL_RESERVE : req.amount;
        if (value - GRAM < minStake) {
            throw new StandInServer.Error(400, "WALLET_STAKE_AMOUNT_TOO_SMALL");
        }
        if (value > account.balance) {
            throw new StandInServer.Error(400, "WALLET_STAKING_BALANCE_LOW");
        }
        return prepared(value, OP_DEPOSIT, value - GRAM);
    }

    private TLObject unstake(InputSerializedData stream) {
        TL_wallet.unstake req = new TL_wallet.unstake();
        req.readParams(stream, true);
        long stakedNow = stakedOf(self());
        if (stakedNow <= 0) {
            throw new StandInServer.Error(400, "WALLET_STAKING_NOTHING");
        }
        long amount = req.withdraw_all ? stakedNow : Math.min(req.amount, stakedNow);
        if (amount < GRAM / 10) {
            throw new StandInServer.Error(400, "WALLET_UNSTAKE_AMOUNT_TOO_SMALL");
        }
        return prepared(UNSTAKE_VALUE, OP_WITHDRAW, amount);
    }

    /** A transfer StandInWallet carried out: a deposit or withdrawal message reaching the pool. */
    void received(StandInWallet.Account from, StandInWallet.Transfer transfer) {
        if (!pool.equals(transfer.to) || transfer.body == null || transfer.body.length < 12) {
            return;
        }
        ByteBuffer body = ByteBuffer.wrap(transfer.body);
        int op = body.getInt();
        long amount = body.getLong();
        if (op == OP_DEPOSIT) {
            long stake = transfer.amount - GRAM;
            staked.put(from.address, stakedOf(from) + stake);
            pay(from, GRAM, transfer.date);
        } else if (op == OP_WITHDRAW) {
            amount = Math.min(amount, stakedOf(from));
            staked.put(from.address, stakedOf(from) - amount);
            pay(from, amount + transfer.amount - POOL_FEE, transfer.date);
        }
    }

    private void pay(StandInWallet.Account to, long amount, int date) {
        for (StandInWallet.Account account : server.wallet.accounts) {
            if (account.address.equals(pool)) {
                account.balance -= amount;
            }
        }
        to.balance += amount;
        StandInWallet.Transfer payout = new StandInWallet.Transfer();
        payout.id = "t" + (server.wallet.transfers.size() + 1);
        payout.from = pool;
        payout.to = to.address;
        payout.amount = amount;
        payout.date = date;
        server.wallet.transfers.add(payout);
    }
}
