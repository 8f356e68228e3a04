/*
 * Per-account staking state, read from getStakingInfo, cached in SharedPreferences as hex of the
 * serialized object, and exposed only while the staking config flag is on and the wallet is ready.
 * Every read goes through setInfo, which keeps the persisted cache, the no-pending timestamp and
 * the round-close timer in step and then posts walletStakingUpdate. stake and unstake share
 * prepare, which asks the server for a prepared message, checks its value, balance and pending
 * transfers, sends it through GramWallet and then starts pollAfterSend. Polling re-reads on a
 * growing schedule until the info changes from the pre-send snapshot. All callbacks, the request
 * state and the timers run on the UI thread.
 */
package org.telegram.ui.Wallet;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.Locale;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.SerializedData;
import org.telegram.tgnet.TLMethod;
import org.telegram.tgnet.tl.TL_wallet;

/**
 * Staking state for one account. Holds the latest cached walletStakingInfo,
 * re-reads it on a schedule after a send and after a round closes, and wraps
 * stake/unstake prepare+send, checking the server-prepared value before it is
 * sent.
 */
public class GramWalletStaking {

    public static final long MIN_STAKE = 1_000_000_000L; // 1 TON, the staking floor

    // Kept on the balance on top of the prepared value.
    public static final long FEE_RESERVE = 5_000_000L;

    public static final long MIN_UNSTAKE = 100_000_000L; // 0.1 TON to unstake

    // Upper bound for the prepared value of an unstake.
    private static final long UNSTAKE_VALUE_LIMIT = 1_500_000_000L;

    public static final long STAKE_GAS_RESERVE = 1_000_000_000L;

    public static final long UNSTAKE_VALUE = 1_050_000_000L;

    public static final long STAKE_ALL_RESERVE = 60_000_000L;

    // How long a loaded info counts as fresh for a non-forced load.
    private static final long FRESH_MS = 60_000L;

    public final int currentAccount;

    private static final GramWalletStaking[] instances = new GramWalletStaking[4];

    /**
     * Creates the instance for an account slot lazily, checking the slot again under the class
     * lock so that two threads never build two instances for one account.
     */
    public static GramWalletStaking getInstance(int account) {
        GramWalletStaking instance = instances[account];
        if (instance == null) {
            synchronized (GramWalletStaking.class) {
                instance = instances[account];
                if (instance == null) {
                    instances[account] = instance = new GramWalletStaking(account);
                }
            }
        }
        return instance;
    }

    /**
     * Id of the in-flight getStakingInfo request, or -1; load sends at most one at a time.
     */
    private int requestId = -1;

    private TL_wallet.walletStakingInfo info;
    /**
     * Stays 0 for info restored from the cache, so loadedSince is false until a network read
     * lands.
     */
    private long loadedAt; // SystemClock.elapsedRealtime()
    /**
     * round_closes_at value the roundClosed timer is armed for, or 0 when none is armed; it lets
     * scheduleRoundClose skip re-arming for the same round.
     */
    private int scheduledRoundClose;

    // Re-read schedule after a send.
    private static final long[] POLL_DELAYS_MS = { 4000L, 10_000L, 30_000L, 60_000L, 120_000L };

    /**
     * Index into POLL_DELAYS_MS of the next scheduled read, or -1 when not polling.
     */
    private int pollStep = -1;
    // Info as it was before the send; polling stops once a read differs from it.
    private TL_wallet.walletStakingInfo pollBase;

    /**
     * True from the first prepare attempt until its result callback runs, including the delayed
     * retry.
     */
    private boolean preparing;

    // Server time of the last read without a pending payout, minus
    // SNAPSHOT_AGE: withdraw-pending rows dated before it are finished.
    private int noPendingSince;
    private static final int SNAPSHOT_AGE = 150;
    // Smallest change in staked/available that counts as a change while polling.
    private static final long POLL_CHANGE_MIN = 10_000_000L;

    // Extra wait after the round close time before re-reading.
    private static final long ROUND_CLOSE_DELAY_MS = 30_000L;
    /**
     * Kept in one field so that the same Runnable can be cancelled before it is posted again.
     */
    private final Runnable roundClosed = this::onRoundClosed;

    // -------------------------------------------------------------------
    // Public surface.
    // -------------------------------------------------------------------

    public boolean isEnabled() {
        // Both the remote config flag and wallet readiness must hold; getInfo and load depend on
        // this.
        return MessagesController.getInstance(currentAccount).config.walletStaking.get()
                && GramWallet.getInstance(currentAccount).isReady();
    }

    /** Last known info, or null when unknown or staking is unavailable. */
    public TL_wallet.walletStakingInfo getInfo() {
        // The field keeps its value while disabled; only the getter hides it.
        return isEnabled() ? info : null;
    }

    public boolean hasPosition() {
        TL_wallet.walletStakingInfo info = getInfo();
        // Counts an open position when coins are staked or a payout is still pending, even with
        // nothing staked.
        return info != null && (info.staked > 0 || info.pending_ton > 0);
    }

    public boolean hasPendingPayout() {
        TL_wallet.walletStakingInfo info = getInfo();
        return info != null && info.pending_ton > 0;
    }

    /**
     * Whether this is a withdraw-pending staking transaction whose payout
     * is still outstanding.
     */
    public boolean isAwaitingPayout(TL_wallet.walletTransaction transaction) {
        // Example: if the last read without a pending payout came at server time 10_000,
        // noPendingSince is 9_850, so a withdraw-pending row dated 9_800 reads as finished while
        // one dated 9_900 still awaits payout.
        return transaction != null
                && transaction.peer instanceof TL_wallet.walletTransactionPeerStaking
                && ((TL_wallet.walletTransactionPeerStaking) transaction.peer).action instanceof TL_wallet.walletStakingActionWithdrawPending
                && hasPendingPayout()
                && transaction.date >= noPendingSince;
    }

    public static String formatCountdown(int seconds) {
        // Negative input shows as "0:00". Example: 3725 gives "1:02:05" and 65 gives "1:05".
        seconds = Math.max(0, seconds);
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs)
                : String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /**
     * Seconds until this pool round closes, by server time, or 0 when unknown.
     */
    public int secondsToRoundClose() {
        TL_wallet.walletStakingInfo info = getInfo();
        // Uses server time from ConnectionsManager, so the device clock does not skew the
        // countdown; a round already past clamps to 0.
        return info == null || info.round_closes_at <= 0 ? 0 :
                Math.max(0, info.round_closes_at - ConnectionsManager.getInstance(currentAccount).getCurrentTime());
    }

    /** Prepare, post-send polling or a staking send in flight. */
    public boolean isUpdating() {
        // Any of the three blocks a new stake or unstake; prepare answers WALLET_STAKING_BUSY
        // then.
        return preparing || pollStep >= 0 || GramWallet.getInstance(currentAccount).hasPendingStaking();
    }

    public boolean loadedSince(long elapsedRealtime) {
        // The argument must be an elapsedRealtime value, the same clock that loadedAt uses.
        return info != null && loadedAt > 0 && loadedAt >= elapsedRealtime;
    }

    /** Wipes everything staking for the account. */
    public static void cleanup(int account) {
        // Never creates an instance; an account that was never used has nothing to wipe.
        GramWalletStaking instance = instances[account];
        if (instance != null) {
            instance.reset();
        }
    }

    private GramWalletStaking(int account) {
        currentAccount = account;
        // Restores the last cached info and payout cutoff so that the UI has values before the
        // first network read.
        info = readCache();
        noPendingSince = prefs().getInt("no_pending_since", 0);
    }

    private void reset() {
        // Cancels the in-flight read so that its callback cannot repopulate state after the wipe.
        if (requestId >= 0) {
            ConnectionsManager.getInstance(currentAccount).cancelRequest(requestId, true);
            requestId = -1;
        }
        AndroidUtilities.cancelRunOnUIThread(pollRunnable);
        AndroidUtilities.cancelRunOnUIThread(roundClosed);
        pollStep = -1;
        pollBase = null;
        scheduledRoundClose = 0;
        preparing = false;
        info = null;
        loadedAt = 0;
        noPendingSince = 0;
        // Clears the whole per-account preferences file, both the cached info and
        // no_pending_since.
        prefs().edit().clear().apply();
    }

    /**
     * Fetches {@code getStakingInfo}, unless {@code force} is off and the
     * cached info is fresh enough.
     */
    public void load(boolean force) {
        // A request already in flight wins even when force is set, so a forced poll during a
        // running read just relies on that read.
        if (!isEnabled() || requestId >= 0) {
            return;
        }
        // Example: with info read 30 s ago, load(false) returns at once; at 61 s it fetches again.
        if (!force && info != null && SystemClock.elapsedRealtime() - loadedAt < FRESH_MS) {
            return;
        }
        requestId = ConnectionsManager.getInstance(currentAccount).sendRequestTyped(new TL_wallet.getStakingInfo(),
                AndroidUtilities::runOnUIThread, (res, err) -> {
            // Cleared first so that setInfo or a later load can start a new request.
            requestId = -1;
            if (res != null) {
                setInfo(res);
            } else if (err != null) {
                FileLog.e("wallet staking: getStakingInfo " + err.text);
                // Only these three errors clear the info; any other error keeps the last known
                // value.
                if ("WALLET_STAKING_DISABLED".equals(err.text) || "WALLET_CREATING".equals(err.text) || "WALLET_UNAVAILABLE".equals(err.text)) {
                    setInfo(null);
                }
            }
        });
    }

    private void setInfo(TL_wallet.walletStakingInfo res) {
        // Taken before the field is overwritten so that a drop in pending payout can be detected
        // below.
        long previousPending = info != null ? info.pending_ton : 0;
        info = res;
        loadedAt = SystemClock.elapsedRealtime();
        // A null result removes the cached entry so that a restart does not revive the old info.
        writeCache(res);

        // Skipped while polling, since a read taken right after a send may not show the new
        // pending payout yet. The cutoff only moves forward, to server time minus SNAPSHOT_AGE.
        if (res != null && res.pending_ton <= 0 && pollStep < 0) {
            noPendingSince = Math.max(noPendingSince, ConnectionsManager.getInstance(currentAccount).getCurrentTime() - SNAPSHOT_AGE);
            prefs().edit().putInt("no_pending_since", noPendingSince).apply();
        }
        if (res != null && previousPending > 0 && res.pending_ton < previousPending) {
            // Pending payout went down: refresh the wallet state.
            GramWallet.getInstance(currentAccount).invalidateState();
        }
        // Must come after info is assigned, because it reads the field and the remaining seconds.
        scheduleRoundClose();
        // Compares against the pre-send snapshot, so only a visible effect of the send ends
        // polling early.
        if (pollStep >= 0 && changed(pollBase, res)) {
            stopPolling(); // the send is reflected in the info
        }
        // Posted last so that observers see the new info, timers and polling state together.
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.walletStakingUpdate);
    }

    private static boolean changed(TL_wallet.walletStakingInfo a, TL_wallet.walletStakingInfo b) {
        // A null on one side alone counts as a change; two nulls count as unchanged.
        if (a == null || b == null) {
            return a != b;
        }
        // Staked and available need a move of at least POLL_CHANGE_MIN while any pending_ton
        // difference counts. Example: staked moving by 5_000_000 alone does not stop polling.
        return Math.abs(a.staked - b.staked) >= POLL_CHANGE_MIN
                || a.pending_ton != b.pending_ton
                || Math.abs(a.available - b.available) >= POLL_CHANGE_MIN;
    }

    /**
     * Starts the re-read schedule after a send, until the info differs
     * from {@code base} or the schedule runs out.
     */
    public void pollAfterSend(TL_wallet.walletStakingInfo base) {
        // Restarting drops any older schedule so that only one chain of reads runs.
        AndroidUtilities.cancelRunOnUIThread(pollRunnable);
        pollBase = base;
        pollStep = 0;
        AndroidUtilities.runOnUIThread(pollRunnable, POLL_DELAYS_MS[0]);
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.walletStakingUpdate);
    }

    private final Runnable pollRunnable = this::poll;

    /**
     * Reads fall at about 4, 14, 44, 104 and 224 s after the send; after the fifth read polling
     * stops before that read's result arrives.
     */
    private void poll() {
        if (pollStep < 0) {
            return;
        }
        load(true);
        if ((pollStep + 1) >= POLL_DELAYS_MS.length) {
            stopPolling();
            return;
        }
        // Pre-increments so that pollStep names the delay just scheduled.
        AndroidUtilities.runOnUIThread(pollRunnable, POLL_DELAYS_MS[++pollStep]);
    }

    private void stopPolling() {
        AndroidUtilities.cancelRunOnUIThread(pollRunnable);
        pollStep = -1;
        pollBase = null;
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.walletStakingUpdate);
    }

    // -------------------------------------------------------------------
    // Round close: while a payout is pending, re-read after the round
    // close time.
    // -------------------------------------------------------------------

    private void scheduleRoundClose() {
        // The timer only matters while a payout is pending and the round end is known; otherwise
        // any armed timer is dropped.
        if (info == null || info.pending_ton <= 0 || info.round_closes_at <= 0) {
            AndroidUtilities.cancelRunOnUIThread(roundClosed);
            scheduledRoundClose = 0;
            return;
        }
        if (scheduledRoundClose == info.round_closes_at) {
            return;
        }
        scheduledRoundClose = info.round_closes_at;
        AndroidUtilities.cancelRunOnUIThread(roundClosed);
        // Example: a round closing in 90 s gets a re-read after 120_000 ms, leaving
        // ROUND_CLOSE_DELAY_MS for the pool to settle.
        AndroidUtilities.runOnUIThread(roundClosed, secondsToRoundClose() * 1000L + ROUND_CLOSE_DELAY_MS);
    }

    private void onRoundClosed() {
        // Cleared so that the next setInfo re-arms the timer even if round_closes_at comes back
        // unchanged.
        scheduledRoundClose = 0;
        load(true);
        // A closed round may have paid out, so the wallet state is refreshed too.
        GramWallet.getInstance(currentAccount).invalidateState();
    }

    /**
     * Builds an incoming row for the pending payout that is not stored anywhere; only peer,
     * direction and amount are set.
     */
    public TL_wallet.walletTransaction pendingPayoutTransaction() {
        TL_wallet.walletStakingInfo info = getInfo();
        if (info == null || info.pending_ton <= 0) {
            return null;
        }
        TL_wallet.walletTransaction t = new TL_wallet.walletTransaction();
        t.peer = new PendingPayoutPeer();
        t.incoming = true;
        t.amount = info.pending_ton;
        return t;
    }

    /**
     * Marks the synthetic payout row; its action is a plain withdraw, unlike the withdraw-pending
     * rows that isAwaitingPayout checks.
     */
    public static class PendingPayoutPeer extends TL_wallet.walletTransactionPeerStaking {
        public PendingPayoutPeer() {
            action = new TL_wallet.walletStakingActionWithdraw();
        }
    }

    // -------------------------------------------------------------------
    // Stake / unstake prepare+send.
    // -------------------------------------------------------------------

    private interface ActionOf {
        TL_wallet.WalletStakingAction run(TL_wallet.walletStakingPrepared prepared);
    }

    /**
     * Gives the signed amount recorded with the pending send: negative for a deposit, 0 for an
     * unstake.
     */
    private interface AmountOf {
        long run(TL_wallet.walletStakingPrepared prepared);
    }

    /**
     * Stakes. The request asks for {@code MIN_STAKE + amount}; the prepared
     * value must match it, or for {@code stakeAll} be above
     * {@code MIN_STAKE} and within the balance.
     */
    public void stake(long amount, boolean stakeAll, Utilities.Callback<String> whenSent) {
        TL_wallet.stake req = new TL_wallet.stake();
        req.stake_all = stakeAll;
        // Example: amount 5_000_000_000 asks for 6_000_000_000; the prepared value must equal it,
        // and the pending amount recorded is -5_000_000_000, the part above MIN_STAKE. Stake-all
        // sends 0 and leaves the sum to the server.
        req.amount = stakeAll ? 0 : MIN_STAKE + amount;

        // Read before the request, so the stake-all check uses the balance at the time of the
        // call.
        long balance = GramWallet.getInstance(currentAccount).getBalance();
        prepare(req, true, result -> {
            long v = result.value;
            return stakeAll
                    ? (v > balance || v <= MIN_STAKE) ? "WALLET_STAKING_PREPARED_MISMATCH" : null
                    : v == req.amount ? null : "WALLET_STAKING_PREPARED_MISMATCH";
        }, result -> new TL_wallet.walletStakingActionDeposit(), result -> -(result.value - MIN_STAKE), whenSent);
    }

    /**
     * Unstakes. Accepts the prepared value only if
     * {@code 0 < result.value <= UNSTAKE_VALUE_LIMIT}.
     */
    public void unstake(long amount, boolean withdrawAll, Utilities.Callback<String> whenSent) {
        TL_wallet.unstake req = new TL_wallet.unstake();
        req.withdraw_all = withdrawAll;
        // Withdraw-all sends 0 and lets the server choose; the value checked is the message value,
        // not the amount withdrawn.
        req.amount = withdrawAll ? 0 : amount;

        prepare(req,
                true,
                result -> (result.value > 0 && result.value <= UNSTAKE_VALUE_LIMIT)
                        ? null : "WALLET_STAKING_PREPARED_MISMATCH",
                result -> new TL_wallet.walletStakingActionWithdrawPending(), result -> 0, whenSent);
    }

    /**
     * Returns an error code to reject the prepared result, or null to accept it.
     */
    private interface Check {
        String run(TL_wallet.walletStakingPrepared prepared);
    }

    private void prepare(
            TLMethod<TL_wallet.walletStakingPrepared> req,
            boolean retry,
            Check check,
            ActionOf action,
            AmountOf amount,
            Utilities.Callback<String> sent) {
        // retry is true only on the first attempt. The delayed retry passes false because
        // preparing is still set, so the busy check would refuse it, and it must not schedule
        // another retry.
        if (retry) {
            if (isUpdating()) {
                sent.run("WALLET_STAKING_BUSY");
                return;
            }
            preparing = true;
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.walletStakingUpdate);
        }
        // Every exit path ends here so that preparing is cleared and observers are told before the
        // caller gets its code.
        Utilities.Callback<String> whenSent = error -> {
            preparing = false;
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.walletStakingUpdate);
            sent.run(error);
        };

        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (prepared, err) -> {
            if (err != null || prepared == null) {
                String error = err != null ? err.text : "NULL_RESPONSE";
                // Only an unreachable pool gets the one retry after 1500 ms; other errors,
                // including a null response, go straight to the caller.
                if (retry && "WALLET_STAKING_POOL_UNREACHABLE".equals(error)) {
                    // one delayed retry
                    AndroidUtilities.runOnUIThread(
                            () -> prepare(req, false, check, action, amount, sent), 1500);
                } else {
                    whenSent.run(error);
                }
                return;
            }

            String rejection = check.run(prepared);
            if (rejection != null) {
                FileLog.e("wallet staking: prepared value " + prepared.value + " refused");
                whenSent.run(rejection);
                return;
            }

            GramWallet wallet = GramWallet.getInstance(currentAccount);
            // Refuses while another outgoing transfer is pending, checked after the server
            // replied.
            if (wallet.hasPendingOutgoing()) {
                whenSent.run("WALLET_STAKING_TRANSFER_PENDING");
                return;
            }
            // Example: a prepared 6_000_000_000 needs a balance of at least 6_005_000_000, since
            // FEE_RESERVE stays on top.
            if (prepared.value + FEE_RESERVE > wallet.getBalance()) {
                whenSent.run("WALLET_STAKING_BALANCE_LOW");
                return;
            }

            GramWallet.PreparedMessage message = new GramWallet.PreparedMessage(
                    prepared.destination,
                    prepared.value,
                    prepared.body,
                    null,
                    3)
                    .withPendingStaking(action.run(prepared), amount.run(prepared));
            // Snapshot of the info before the send; polling then runs until a read differs from
            // it.
            TL_wallet.walletStakingInfo base = info;
            // On failure polling stops and a fresh read follows; either way the wallet state is
            // marked stale. The last callback also starts polling from the same snapshot.
            wallet.sendPreparedMessage(message, whenSent, success -> {
                if (success) {
                    pollAfterSend(base);
                } else {
                    stopPolling();
                    load(true);
                }
                wallet.invalidateState();
            }, () -> pollAfterSend(base));
        });
    }

    // -------------------------------------------------------------------
    // Cache, persisted per account.
    // -------------------------------------------------------------------

    private SharedPreferences prefs() {
        // One preferences file per account index, which reset clears in full.
        return ApplicationLoader.applicationContext.getSharedPreferences("wallet_staking_" + currentAccount, Context.MODE_PRIVATE);
    }

    private TL_wallet.walletStakingInfo readCache() {
        try {
            String hex = prefs().getString("info", null);
            if (TextUtils.isEmpty(hex)) {
                return null;
            }
            SerializedData data = new SerializedData(Utilities.hexToBytes(hex));
            // Reads the constructor id first, then deserializes without throwing; any failure logs
            // and falls back to no cache.
            TL_wallet.walletStakingInfo result = TL_wallet.walletStakingInfo.TLdeserialize(data, data.readInt32(false), false);
            data.cleanup();
            return result;
        } catch (Exception e) {
            FileLog.e(e);
            return null;
        }
    }

    private void writeCache(TL_wallet.walletStakingInfo value) {
        // Removes only the info key, leaving no_pending_since in place.
        if (value == null) {
            prefs().edit().remove("info").apply();
            return;
        }
        SerializedData data = new SerializedData(value.getObjectSize());
        value.serializeToStream(data);
        prefs().edit().putString("info", Utilities.bytesToHex(data.toByteArray())).apply();
        data.cleanup();
    }

    public static CharSequence errorText(String error) {
        if (error == null) {
            return null;
        }
        // Codes not listed, including server errors passed through, map to null, so callers must
        // handle a null text.
        String localized = switch (error) {
            case "WALLET_STAKE_AMOUNT_TOO_SMALL" -> LocaleController.getString(R.string.WalletStakingErrorTooSmall);
            case "WALLET_UNSTAKE_AMOUNT_TOO_SMALL" -> LocaleController.getString(R.string.WalletUnstakingErrorTooSmall);
            case "WALLET_STAKING_DEPOSITS_CLOSED" -> LocaleController.getString(R.string.WalletStakingErrorDepositsClosed);
            case "WALLET_STAKING_POOL_HALTED" -> LocaleController.getString(R.string.WalletStakingErrorHalted);
            case "WALLET_STAKING_POOL_UNREACHABLE" -> LocaleController.getString(R.string.WalletStakingErrorUnreachable);
            case "WALLET_STAKING_NOTHING" -> LocaleController.getString(R.string.WalletStakingErrorNothing);
            case "WALLET_STAKING_BALANCE_LOW" -> LocaleController.getString(R.string.WalletStakingErrorBalanceLow);
            case "WALLET_STAKING_DISABLED" -> LocaleController.getString(R.string.WalletStakingErrorDisabled);
            case "WALLET_STAKING_PREPARED_MISMATCH" -> LocaleController.getString(R.string.WalletStakingErrorMismatch);
            case "WALLET_STAKING_TRANSFER_PENDING" -> LocaleController.getString(R.string.WalletStakingWaitTransfer);
            case "WALLET_STAKING_BUSY" -> LocaleController.getString(R.string.WalletStakingUpdating);
            case "WALLET_CREATING" -> LocaleController.getString(R.string.GiftOnchainErrorWalletCreating);
            case "WALLET_UNAVAILABLE" -> LocaleController.getString(R.string.WalletStakingErrorWalletUnavailable);
            default -> null;
        };
        return localized;
    }
}
