/*
 * Watches for one sent message, identified by its hash, until it shows up in wallet history or as
 * a finished on-chain trace. The history path calls requestTransactions repeatedly, with delays
 * from DELAYS_MS and a 45-second deadline on each request. The optional chain path calls
 * requestChainTrace first after 8 seconds, then 10 seconds after each answer. Timers and responses
 * both run through AndroidUtilities.runOnUIThread, so the mutable fields are used from one thread.
 * On either path, a subscriber that accepts the result ends in stop(), which cancels every timer
 * and request. Generation counters make late responses do nothing.
 */
package org.telegram.ui.Wallet;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.MessagesController;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.tl.TL_toncenter;
import org.telegram.tgnet.tl.TL_wallet;

/**
 * Адаптивный опрос истории кошелька для одной отправленной транзакции.
 *
 * После каждого ответа без нужной транзакции (в том числе ошибки или таймаута)
 * следующий запрос откладывается на очередную задержку из DELAYS_MS; при
 * обнаружении транзакции опрос прекращается.
 */
public class GramWalletPolling {

    public interface IGramWalletPollingSubscriber {
        /** @return true, если транзакция найдена и обработана — опрос можно остановить */
        boolean onTransactions(TL_wallet.walletTransactions transactions);
    }

    /** Дополнительная проверка: msg_hash ищется через toncenter /api/v3/traces
     *  после небольшой задержки, параллельно с опросом истории кошелька. */
    public interface IGramWalletChainSubscriber {
        /** @return true, если обновление принято и опрос можно остановить */
        boolean onChainTransaction(String id, String hash, boolean success);
    }

    /**
     * The first trace check runs 8 s after start(). Later checks are counted from the end of the
     * previous answer, not from when that request was sent.
     */
    private static final long CHAIN_CHECK_FIRST_MS = 8_000;
    private static final long CHAIN_CHECK_EVERY_MS = 10_000;
    /** Дедлайн на один запрос истории. */
    private static final long REQUEST_TIMEOUT_MS = 45_000;

    /** Задержки до следующего запроса, мс. Последняя повторяется до остановки. */
    private static final long[] DELAYS_MS = { 500, 1_000, 3_000, 5_000, 10_000 };

    /**
     * Both public fields are fixed at construction and are also used in log lines and in the
     * request bodies.
     */
    public final int currentAccount;
    public final String messageHash;

    private final String walletAddress;
    private final IGramWalletPollingSubscriber subscriber;
    /**
     * May be null, and then the trace path never starts.
     */
    private final IGramWalletChainSubscriber chainSubscriber;

    private boolean running;
    /**
     * Index into DELAYS_MS for the next poll. It stops at the last index, so the 10 s delay
     * repeats.
     */
    private int attempt;
    /**
     * -1 means no history request is in flight, so cancelRequest does nothing.
     */
    private int requestId = -1;
    /**
     * -1 means no trace request is in flight. requestChainTrace will not send a second one while
     * this is set.
     */
    private int chainRequestId = -1;

    /** Поколение запроса. stop() его инкрементирует, поэтому ответ уже
     *  отменённого запроса не сможет ни обработать найденные транзакции,
     *  ни перепланировать следующий опрос. */
    private int generation;
    /**
     * Does the same job as generation for trace responses. Both stop() and each new trace request
     * increment it.
     */
    private int chainGeneration;

    /**
     * The runnables are kept in fields so that cancelRunOnUIThread can remove the exact instance
     * that was posted.
     */
    private final Runnable timeout = this::onRequestTimeout;
    private final Runnable chainCheck = this::requestChainTrace;
    private final Runnable poll = this::requestTransactions;

    public GramWalletPolling(int account, String messageHash, String walletAddress, IGramWalletPollingSubscriber subscriber, IGramWalletChainSubscriber chainSubscriber) {
        currentAccount = account;
        this.messageHash = messageHash;
        this.walletAddress = walletAddress;
        this.subscriber = subscriber;
        this.chainSubscriber = chainSubscriber;
    }

    public boolean isRunning() {
        return running;
    }

    public void start() {
        // A second start() while running does nothing, and an empty hash gives nothing to search
        // for.
        if (running || TextUtils.isEmpty(messageHash)) {
            return;
        }
        running = true;
        attempt = 0;
        schedule();
        // onChainTrace needs walletAddress to pick the wallet's transaction, and it needs
        // chainSubscriber to report it, so the chain check is posted only when both exist.
        if (chainSubscriber != null && !TextUtils.isEmpty(walletAddress)) {
            AndroidUtilities.runOnUIThread(chainCheck, CHAIN_CHECK_FIRST_MS);
        }
    }

    public void stop() {
        running = false;
        // Bumping both counters makes any callback still on its way return without acting, even if
        // cancellation comes too late.
        generation++;
        chainGeneration++;
        AndroidUtilities.cancelRunOnUIThread(poll);
        AndroidUtilities.cancelRunOnUIThread(timeout);
        AndroidUtilities.cancelRunOnUIThread(chainCheck);
        cancelRequest();
        if (chainRequestId >= 0) {
            ConnectionsManager.getInstance(currentAccount).cancelRequest(chainRequestId, true);
            chainRequestId = -1;
        }
    }

    private ConnectionsManager connections() {
        return ConnectionsManager.getInstance(currentAccount);
    }

    private void cancelRequest() {
        if (requestId >= 0) {
            connections().cancelRequest(requestId, true);
            requestId = -1;
        }
    }

    private void schedule() {
        if (!running) {
            return;
        }
        // Successive calls wait 500, 1000, 3000, 5000 ms, then 10000 ms on every later call,
        // because attempt stays at 4.
        long delay = DELAYS_MS[attempt];
        if (attempt < DELAYS_MS.length - 1) {
            attempt++;
        }
        AndroidUtilities.runOnUIThread(poll, delay);
    }

    private void onRequestTimeout() {
        if (!running) {
            return;
        }
        // Runs only if no response for this attempt arrived within REQUEST_TIMEOUT_MS, because a
        // response cancels this runnable.
        FileLog.d("[gram-wallet-polling] account=" + currentAccount + " msg_hash=" + messageHash + " no answer in " + REQUEST_TIMEOUT_MS + " ms");
        // ответ уже отменённого запроса (если он всё же придёт)
        // должен обрабатываться, как ничейный
        generation++;
        // The generation was bumped first, so if the cancelled request still answers, its callback
        // sees a mismatch. The poll schedule then continues with the next delay.
        cancelRequest();
        schedule();
    }

    private void scheduleChainCheck() {
        if (!running) {
            return;
        }
        // Removing any pending check first keeps at most one chainCheck queued.
        AndroidUtilities.cancelRunOnUIThread(chainCheck);
        AndroidUtilities.runOnUIThread(chainCheck, CHAIN_CHECK_EVERY_MS);
    }

    private void requestChainTrace() {
        if (!running || chainRequestId >= 0) {
            return;
        }
        // Captured so the callback can tell whether a later request or stop() has replaced this
        // one.
        final int requestGeneration = ++chainGeneration;
        TL_toncenter.performApiRequest req = new TL_toncenter.performApiRequest();
        req.endpoint = "/api/v3/traces";
        req.query = "msg_hash=" + Uri.encode(messageHash) + "&include_actions=false";
        // запрос к apiv3 отправляется в datacenter для веб-файлов
        int proxyDc = MessagesController.getInstance(currentAccount).webFileDatacenterId;
        // The callback runs on the UI thread. The request is routed to the account's web-file
        // datacenter.
        chainRequestId = connections().sendRequestTyped(req, AndroidUtilities::runOnUIThread, (response, error) -> {
            if (!running || chainGeneration != requestGeneration) {
                return;
            }
            // The id is cleared before rescheduling so that the next requestChainTrace is not
            // blocked by the in-flight guard.
            chainRequestId = -1;
            boolean completed = false;
            if (response != null && response.response != null) {
                try {
                    JSONObject json = new JSONObject(response.response.data);
                    completed = onChainTrace(json);
                } catch (Exception e) {
                    FileLog.e("[gram-wallet-polling] chain: bad traces response for msg_hash=" + messageHash, e);
                }
            } else {
                FileLog.d("[gram-wallet-polling] chain: msg_hash=" + messageHash + " errorCode=" + (error == null ? "none" : error.code));
            }
            if (completed) {
                stop();
            } else {
                // Network errors, bad JSON and incomplete traces all retry every 10 s. The trace
                // path has no per-request timeout.
                scheduleChainCheck();
            }
        }, proxyDc, 0);
    }

    /**
     * external msg_hash -> traces -> transactions_order -> tx of this wallet.
     * Обновление передаётся подписчику только для завершённого трейса.
     */
    private boolean onChainTrace(JSONObject json) {
        JSONArray traces = json.optJSONArray("traces");
        // Only the first trace in the response is examined.
        JSONObject trace = traces == null ? null : traces.optJSONObject(0);
        if (trace == null) {
            FileLog.d("[gram-wallet-polling] chain: msg_hash=" + messageHash + " not on chain yet");
            return false;
        }
        JSONObject info = trace.optJSONObject("trace_info");
        // The trace counts as complete only if all three hold. is_incomplete must be explicitly
        // false (a missing flag counts as true), trace_state must be "complete", and
        // pending_messages must be zero or absent. A missing trace_info gives an empty state, so
        // completed is false.
        String traceState = info == null ? "" : info.optString("trace_state");
        boolean completed = !trace.optBoolean("is_incomplete", true)
            && "complete".equals(traceState)
            && (info == null || info.optInt("pending_messages", 0) == 0);
        JSONObject transactions = trace.optJSONObject("transactions");
        JSONArray order = trace.optJSONArray("transactions_order");
        JSONObject tx = null;
        if (transactions != null && order != null) {
            // Transactions are walked in transactions_order, and the first one whose account
            // equals the wallet address is kept.
            for (int i = 0; i < order.length() && tx == null; i++) {
                JSONObject candidate = transactions.optJSONObject(order.optString(i));
                if (candidate != null && GramWallet.addressEquals(candidate.optString("account"), walletAddress)) {
                    tx = candidate;
                }
            }
        }
        if (tx == null) {
            FileLog.d("[gram-wallet-polling] chain: msg_hash=" + messageHash + " trace=" + trace.optString("trace_id") + " state=" + traceState + ", no transaction of the wallet yet");
            return false;
        }
        // A missing description means failure. A missing compute_ph or action object, or a missing
        // success flag, does not.
        JSONObject description = tx.optJSONObject("description");
        JSONObject computePh = description == null ? null : description.optJSONObject("compute_ph");
        JSONObject txAction = description == null ? null : description.optJSONObject("action");
        // aborted или неуспешная фаза compute/action — транзакция неуспешна
        boolean success = description != null
            && !description.optBoolean("aborted", false)
            && (computePh == null || computePh.optBoolean("success", true))
            && (txAction == null || txAction.optBoolean("success", true));
        JSONObject inMsg = tx.optJSONObject("in_msg");
        String hash = tx.optString("hash");
        // For example, lt 4711 and hash "ab" give the id "4711:ab".
        String id = tx.optString("lt") + ":" + hash;
        FileLog.d("[gram-wallet-polling] chain: expected msg_hash=" + messageHash
            + ", trace=" + trace.optString("trace_id") + " (external " + trace.optString("external_hash") + ")"
            + " state=" + traceState + " complete=" + completed
            + ", wallet tx id=" + id
            + " in_msg=" + (inMsg == null ? "none" : inMsg.optString("hash"))
            + " success=" + success);
        // The subscriber is called only for a complete trace with a non-empty hash. Otherwise the
        // method returns false and the check is rescheduled.
        return completed && !TextUtils.isEmpty(hash) && chainSubscriber.onChainTransaction(id, hash, success);
    }

    private void requestTransactions() {
        if (!running) {
            return;
        }
        // Incrementing here marks any earlier history response as stale.
        final int requestGeneration = ++generation;
        TL_wallet.getTransactionsByMsgHash req = new TL_wallet.getTransactionsByMsgHash();
        req.msg_hash.add(messageHash);
        // deadline перезапускается на каждую попытку
        AndroidUtilities.runOnUIThread(timeout, REQUEST_TIMEOUT_MS);
        // The deadline was posted before sending and is cancelled only by a matching response,
        // stop(), or its own firing.
        requestId = connections().sendRequestTyped(req, AndroidUtilities::runOnUIThread, (result, error) -> {
            if (!running || generation != requestGeneration) {
                // опрос уже остановлен или запрос устарел —
                // результат не обрабатывается и опрос не перепланируется
                return;
            }
            requestId = -1;
            // The response arrived in time, so the pending timeout must not fire and start a
            // second schedule.
            AndroidUtilities.cancelRunOnUIThread(timeout);
            FileLog.d("[gram-wallet-polling] account=" + currentAccount + " msg_hash=" + messageHash
                    + " transactions=" + (result == null ? "none" : result.transactions.size())
                    + " errorCode=" + (error != null ? error.code : "none"));
            // Results that come with an error are logged but not passed to the subscriber.
            if (error == null && result != null && subscriber.onTransactions(result)) {
                stop();
                return;
            }
            // This is checked again because the subscriber call above may have called stop()
            // itself, and a second schedule would restart polling.
            if (running && generation == requestGeneration) {
                schedule();
            }
        });
    }
}
