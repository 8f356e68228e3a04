/*
 * Shows a bottom sheet that asks the user to approve a wallet request from a bot, then reports the
 * result through a Delegate. The request is either a TON Connect transfer or a sign-data request.
 * open waits for the wallet to be ready, and show takes a snapshot of the wallet address and
 * public key, validates the JSON and picks a sheet. Each sheet shares a Window object that holds
 * its closed, busy and settled flags, a tap guard and one-time settlement. Secret-phrase work runs
 * on a background queue, while UI updates and delegate calls run on the UI thread.
 */
package org.telegram.ui.Wallet;

import android.content.Context;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_update;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeBind;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.IconBackgroundColors;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.LoadingSpan;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;

public final class GramWalletWidget {

    /**
     * The four ways a widget request can end. The wrapper built by once ensures only the first
     * call reaches the caller.
     */
    public interface Delegate {
        void sendOutcome(TLRPC.WidgetQueryType outcome);
        void rejected();
        void badRequest();
        void failed();
    }

    /**
     * Interactive delay after a sheet opens. During it, the buttons stay disabled and tapping
     * outside does not dismiss the sheet.
     */
    private static final long TAP_GUARD_MS = 700;
    /**
     * How long open waits for the wallet to become ready before it gives up with badRequest.
     */
    private static final long READY_WAIT_MS = 10000;

    /**
     * Holds each pending start runnable from open until that call's timeout removes it.
     */
    private static final ArrayList<Runnable> waiting = new ArrayList<>();

    private GramWalletWidget() {}

    /**
     * Entry point. Runs show at most once, either immediately or when the wallet reports ready. If
     * neither happens within READY_WAIT_MS, it reports badRequest.
     */
    public static void open(Context context, int currentAccount, TLRPC.User bot, JSONObject param, Theme.ResourcesProvider resourcesProvider, Delegate delegate) {
        Delegate once = once(delegate);
        GramWallet gramWallet = GramWallet.getInstance(currentAccount);

        // started and declared refer to the same one-element array. Whichever of start or timeout
        // flips it first wins, and the other does nothing.
        boolean[] started = { false };
        final boolean[] declared = started;
        Runnable start = () -> {
            if (declared[0]) {
                return;
            }
            declared[0] = true;
            show(context, currentAccount, bot, param, resourcesProvider, once);
        };

        if (gramWallet.isReady()) {
            start.run();
            return;
        }

        // Example: the wallet becomes ready at 3 s, so start shows the sheet and sets the flag. At
        // 10 s the timeout only removes start from waiting. If the wallet is not ready by 10 s,
        // the timeout reports badRequest, and a later ready callback finds the flag set and
        // returns.
        waiting.add(start);
        gramWallet.whenReady(start);
        Runnable timeout = () -> {
            waiting.remove(start);
            if (declared[0]) {
                return;
            }
            declared[0] = true;
            BulletinFactory.showError(LocaleController.getString(R.string.WalletWidgetNoWallet));
            once.badRequest();
        };
        AndroidUtilities.runOnUIThread(timeout, READY_WAIT_MS);
    }

    /**
     * Runs the checks shared by both request kinds before any UI is built. A missing address,
     * public key or engine ends the request as badRequest.
     */
    private static void show(Context context, int currentAccount, TLRPC.User bot, JSONObject param, Theme.ResourcesProvider resourcesProvider, Delegate delegate) {
        GramWallet gramWallet = GramWallet.getInstance(currentAccount);
        String walletAddress = gramWallet.getAddress();
        // These values are compared later by sameWallet. If the open wallet changes while the
        // sheet is up, the request is abandoned instead of being signed by a different key.
        byte[] walletPublicKey = gramWallet.getPublicKey(); // snapshot of the open wallet

        if (walletAddress == null || walletPublicKey == null || gramWallet.tonConnectEngine() == null) {
            BulletinFactory.showError(LocaleController.getString(R.string.WalletWidgetNoWallet));
            delegate.badRequest();
            return;
        }

        // Server-adjusted time, passed to validateTransaction so the expiry check does not rely on
        // the device clock.
        int now = ConnectionsManager.getInstance(currentAccount).getCurrentTime();
        try {
            String method = param.optString("method");
            // Only the exact method "signData" selects the signing sheet. Any other value,
            // including a missing method, is treated as a transaction.
            if ("signData".equals(method)) {
                JSONObject signData = param.getJSONObject("payload");
                GramWalletTonConnect.validateSignData(signData, walletAddress);
                // A clone is passed so later comparisons use a copy that nothing else holds.
                showSignData(context, currentAccount, bot, signData, walletAddress, walletPublicKey.clone(), resourcesProvider, delegate);
            } else {
                JSONObject rawTransaction = param.getJSONObject("transaction");
                GramWalletTonConnect.validateTransaction(rawTransaction, walletAddress, now);
                GramWalletTonConnect.Transaction transaction = new GramWalletTonConnect.Transaction(rawTransaction);
                showTransaction(context, currentAccount, bot, transaction, walletAddress, walletPublicKey.clone(), resourcesProvider, delegate);
            }
        } catch (Exception e) {
            BulletinFactory.showError(GramWalletTonConnect.exception("widget call", e));
            delegate.badRequest();
        }
    }

    /**
     * Builds the transfer confirmation sheet. It simulates the transfer to show a fee and only
     * enables Confirm once the simulation succeeds (or offers Top Up when the balance is short).
     * On confirm it unlocks the secret phrase, prepares the transfer and hands it to send.
     */
    private static void showTransaction(Context context, int currentAccount, TLRPC.User bot, GramWalletTonConnect.Transaction transaction, String walletAddress, byte[] walletPublicKey, Theme.ResourcesProvider resourcesProvider, Delegate delegate) {
        GramWallet gramWallet = GramWallet.getInstance(currentAccount);
        NavBottomSheet sheet = new NavBottomSheet(context, resourcesProvider)
                .setBackgroundOverride(Theme.getColor(Theme.key_windowBackgroundGray, resourcesProvider));

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        addBotHeader(context, content, bot, LocaleController.formatSpannable(R.string.WalletAppRequestsTransfer, UserObject.getUserName(bot)), resourcesProvider);

        WalletCardComponent card = new WalletCardComponent(context, false, R.drawable.wallet_card_info, 24);
        card.getCardHolderView().setMaxLines(2);
        card.getCardHolderView().setSingleLine(false);
        // The card shows only the first message's destination, even when the transaction has
        // several messages. Each message is listed separately below.
        card.setCardHolder(WalletImportFragment.formatAddressTwoLines(transaction.messages.get(0).address));
        card.getBalanceView().setText(GramWalletTonConnect.formatCardDebit(transaction.total));
        card.getUsdBalanceView().setText(gramWallet.formatCurrency(transaction.total));
        content.addView(card, LayoutHelper.createLinear(-1, -2));

        LinearLayout actions = GramWalletTonConnect.transactionBlock(context, LocaleController.getString(R.string.WalletActions), resourcesProvider);
        // A message is labelled as a contract call only when it has a payload and no comment. A
        // plain transfer, or a payload with a comment, is labelled as a transfer.
        for (GramWalletTonConnect.Transaction.Message message : transaction.messages) {
            actions.addView(GramWalletTonConnect.block(
                    context,
                    IconBackgroundColors.BLUE,
                    R.drawable.mini_gram_24,
                    LocaleController.getString(message.payload != null && message.comment == null ? R.string.WalletContractCall : R.string.WalletTransfer),
                    LocaleController.formatSpannable(R.string.WalletTransferTo, GramWalletTonConnect.shortAddress(message.address)),
                    GramWalletTonConnect.actionPrice(-message.amount),
                    message.comment,
                    resourcesProvider
            ), LayoutHelper.createLinear(-1, -2));
        }
        // The action list scrolls inside a 240 dp cap, so a long list of messages cannot push the
        // footer off screen.
        ScrollView scroll = limited(context, 240);
        scroll.addView(actions);
        content.addView(scroll, LayoutHelper.createLinear(-1, -2, 12, 6, 12, 0));

        NavBottomSheet.Page page = new NavBottomSheet.Page(context);
        page.getContent().addView(content, LayoutHelper.createFrame(-1, -2));
        sheet.addPage(page);

        LinearLayout footer = new LinearLayout(context);
        footer.setOrientation(LinearLayout.VERTICAL);

        TextView status = GramWalletTonConnect.requestText(context, null, 14, resourcesProvider);
        ThemeBind.textColor(status, Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider);
        footer.addView(status, LayoutHelper.createLinear(-1, -2, 20, 16, 20, 16));

        LinearLayout actionButtons = new LinearLayout(context);
        actionButtons.setPadding(AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16), AndroidUtilities.dp(16));
        ButtonWithCounterView declineButton = new ButtonWithCounterView(context, resourcesProvider).setRound().setNeutral();
        declineButton.setText(LocaleController.getString(R.string.WalletDecline));
        actionButtons.addView(declineButton, LayoutHelper.createLinear(0, 44, 1f, 0, 0, 6, 0));
        ButtonWithCounterView confirmButton = new ButtonWithCounterView(context, resourcesProvider).setRound();
        confirmButton.setText(LocaleController.getString(R.string.WalletConfirm));
        actionButtons.addView(confirmButton, LayoutHelper.createLinear(0, 44, 1f, 6, 0, 0, 0));
        footer.addView(actionButtons);
        sheet.setFixedFooter(footer);

        Window window = new Window(sheet, delegate);
        // Shared across the lambdas below. Confirm acts only in state 1 (sends) or state 2 (opens
        // top-up).
        int[] previewState = { 0 }; // 0 loading, 1 ready, 2 insufficient, 3 failed
        // One-element array so the observer can call the preview runnable defined after it.
        Runnable[] renderPreview = new Runnable[1];
        // Re-evaluates labels and enabled flags from the guard, busy and previewState. For
        // example, state 2 with the guard passed shows Top Up and enabled. State 0 or 3 keeps
        // Confirm disabled, while Decline stays enabled.
        Runnable updateButtons = () -> {
            boolean guarded = window.guarded();
            confirmButton.setText(LocaleController.getString(previewState[0] == 2 ? R.string.WalletTopUp : R.string.WalletConfirm));
            confirmButton.setEnabled(!guarded && !window.busy && (previewState[0] == 1 || previewState[0] == 2));
            declineButton.setEnabled(!guarded && !window.busy);
        };
        // Resets to the loading state and requests a fresh simulation. It is skipped once the
        // window is closed or a send is in progress, so a late rerun cannot overwrite the sending
        // state.
        renderPreview[0] = () -> {
            if (window.closed || window.busy) {
                return;
            }
            previewState[0] = 0;
            // A single space carries a LoadingSpan, which draws an 80 dp placeholder where the fee
            // amount will appear.
            SpannableStringBuilder loading = new SpannableStringBuilder(" ");
            loading.setSpan(new LoadingSpan(status, AndroidUtilities.dp(80)), 0, loading.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            status.setText(LocaleController.formatSpannable(R.string.WalletFeeAmount, loading));
            updateButtons.run();
            WalletEngine2 engine = gramWallet.tonConnectEngine();
            if (engine == null) {
                previewState[0] = 3;
                status.setText(LocaleController.getString(R.string.WalletTransactionSimulationFailed));
                updateButtons.run();
                return;
            }
            engine.previewTonConnect(transaction, (preview, previewException) -> {
                // The preview may arrive after the user closed the sheet or started sending. In
                // both cases the result is dropped.
                if (window.closed || window.busy) {
                    return;
                }
                // A failed, incomplete or missing trace counts as "not enough funds" when the
                // balance is below the total. Otherwise it counts as a simulation failure, and
                // only the failure case is logged.
                if (preview == null || !preview.traceSucceeded || preview.traceIncomplete) {
                    if (gramWallet.getBalance() < transaction.total) {
                        previewState[0] = 2;
                        status.setText(LocaleController.getString(R.string.WalletNotEnoughGram));
                    } else {
                        previewState[0] = 3;
                        status.setText(LocaleController.getString(R.string.WalletTransactionSimulationFailed));
                        if (previewException != null) {
                            GramWalletTonConnect.log("widget preview", previewException);
                        }
                    }
                } else {
                    previewState[0] = 1;
                    CharSequence fee = GramWallet.formatGramCapital(preview.fee, true);
                    CharSequence fiat = gramWallet.formatCurrency(preview.fee, true);
                    // The fiat amount is added only when formatCurrency yields text. Otherwise
                    // only the Gram fee is shown.
                    status.setText(TextUtils.isEmpty(fiat)
                            ? LocaleController.formatSpannable(R.string.WalletFeeAmount, fee)
                            : LocaleController.formatSpannable(R.string.WalletFeeAmountWithCurrency, fee, fiat));
                }
                updateButtons.run();
            });
        };

        // Reruns the preview only after an insufficient-funds result, and only once a wallet
        // update shows the balance now covers the total. Other states ignore updates.
        NotificationCenter.NotificationCenterDelegate observer = (id, account, args) -> {
            if (previewState[0] == 2 && gramWallet.getBalance() >= transaction.total) {
                renderPreview[0].run();
            }
        };
        NotificationCenter.getInstance(currentAccount).addObserver(observer, NotificationCenter.walletUpdate);
        // Removes the observer when the window closes, so wallet updates no longer touch this
        // sheet.
        window.onClose = () -> NotificationCenter.getInstance(currentAccount).removeObserver(observer, NotificationCenter.walletUpdate);
        // Buttons are built disabled by the guard, so this refresh after TAP_GUARD_MS is what
        // first enables them.
        window.onGuardPassed = updateButtons;

        declineButton.setOnClickListener(v -> {
            if (window.guarded() || window.busy) {
                return;
            }
            window.finish(Delegate::rejected);
        });
        confirmButton.setOnClickListener(v -> {
            if (window.guarded() || window.busy) {
                return;
            }
            // In the insufficient state, Confirm opens the top-up QR dialog and leaves the request
            // pending.
            if (previewState[0] == 2) {
                WalletActivity.openWalletQRAlert(context, currentAccount, resourcesProvider);
                return;
            }
            if (previewState[0] != 1) {
                return;
            }
            ConnectionsManager connectionsManager = ConnectionsManager.getInstance(currentAccount);
            // A validUntil of 0 means no expiry. Otherwise the request is refused once server time
            // reaches it, even though it passed validation when opened.
            if (transaction.validUntil != 0 && transaction.validUntil <= connectionsManager.getCurrentTime()) {
                BulletinFactory.showError(LocaleController.getString(R.string.WalletWidgetRequestExpired));
                window.finish(Delegate::badRequest);
                return;
            }
            // Setting busy blocks both buttons, preview reruns and sheet dismissal (see
            // showGuarded) until send finishes or fail resets it.
            window.busy = true;
            confirmButton.setLoading(true);
            updateButtons.run();
            // Returns the sheet to an interactive state after an unlock or preparation problem. A
            // null error means nothing is shown, for example when the user backed out of
            // unlocking.
            Utilities.Callback<String> fail = error -> {
                window.busy = false;
                confirmButton.setLoading(false);
                if (error != null) {
                    BulletinFactory.showError(error, sheet.topBulletinContainer, resourcesProvider);
                }
                updateButtons.run();
            };
            gramWallet.getSecretPhrase(true, false, (value, error) -> {
                if (window.closed) {
                    return;
                }
                if (value == null || error != null) {
                    fail.run(error);
                    return;
                }
                // The unlocked phrase must belong to the same address and key captured when the
                // sheet opened. Otherwise the request ends as badRequest.
                if (!sameWallet(gramWallet, walletAddress, walletPublicKey)) {
                    BulletinFactory.showError(LocaleController.getString(R.string.WalletWidgetNoWallet));
                    window.finish(Delegate::badRequest);
                    return;
                }
                WalletEngine2 engine = gramWallet.tonConnectEngine();
                if (engine == null) {
                    fail.run(LocaleController.getString(R.string.WalletWidgetNoWallet));
                    return;
                }
                // A private copy is made because the phrase is used on another thread and closed
                // here. The copy is closed in the finally block once prepareTonConnectTransfer
                // returns, or right away if the window was closed meanwhile.
                GramWallet.SecretPhrase copy = value.copy();
                Utilities.globalQueue.postRunnable(() -> {
                    // The wallet state-init is derived off the UI thread. A null result is
                    // allowed, and userWallet then leaves out the key and state-init.
                    byte[] stateInit = stateInit(copy, walletAddress, walletPublicKey);
                    AndroidUtilities.runOnUIThread(() -> {
                        try {
                            if (window.closed) {
                                return;
                            }
                            // Each attempt gets a new source id made from the bot id and a random
                            // long.
                            String sourceId = "widget:" + bot.id + ":" + Utilities.random.nextLong();
                            engine.prepareTonConnectTransfer(copy, transaction, sourceId, (prepared, preparationError) -> send(
                                    currentAccount, gramWallet, sheet, window, prepared, preparationError,
                                    walletAddress, walletPublicKey, stateInit, resourcesProvider));
                        } finally {
                            copy.close();
                        }
                    });
                });
            });
        });

        showGuarded(sheet, window);
        renderPreview[0].run();
    }

    /**
     * Submits a prepared transfer and settles the window from the server reply. It keeps going for
     * a window that is closed but still busy, so an in-flight send is still reported.
     */
    private static void send(int currentAccount, GramWallet gramWallet, BottomSheet sheet, Window window, TL_wallet.sendTransfer request, String prepareError, String walletAddress, byte[] walletPublicKey, byte[] stateInit, Theme.ResourcesProvider resourcesProvider) {
        if (window.closed && !window.busy) {
            return;
        }
        // A null request means preparation failed. The preparation error is shown when present,
        // and the request ends as badRequest.
        if (request == null) {
            BulletinFactory.showError(prepareError != null ? prepareError : LocaleController.getString(R.string.WalletTransactionSimulationFailed));
            window.finish(delegate -> delegate.badRequest());
            return;
        }
        // Callbacks are delivered through AndroidUtilities.runOnUIThread, so the window and
        // bulletin updates below happen on the UI thread.
        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(request, AndroidUtilities::runOnUIThread, (response, error) -> {
            TL_update.TL_updateSentWalletTransaction sent = null;
            if (response != null) {
                // The sent-transaction update is looked for in both update and updates. If several
                // match, the last one in updates wins.
                if (response.update instanceof TL_update.TL_updateSentWalletTransaction) {
                    sent = (TL_update.TL_updateSentWalletTransaction) response.update;
                }
                for (TLRPC.Update update : response.updates) {
                    if (update instanceof TL_update.TL_updateSentWalletTransaction) {
                        sent = (TL_update.TL_updateSentWalletTransaction) update;
                    }
                }
                // Passes the whole response to MessagesController on the stage queue, so any other
                // updates it carries are applied as usual.
                Utilities.stageQueue.postRunnable(() -> MessagesController.getInstance(currentAccount).processUpdates(response, false));
            }
            // This error marks the cached wallet state stale via invalidateState. The request
            // still fails below, because no sent update is present.
            if (error != null && "WALLET_KEY_MISMATCH".equals(error.text)) {
                gramWallet.invalidateState();
            }
            // Success requires a sent update with a non-empty hash. Otherwise an HTTP-style 400 is
            // reported as badRequest and every other case as failed.
            if (sent == null || TextUtils.isEmpty(sent.msg_hash)) {
                String message = GramWalletTonConnect.rpc("widget sendTransfer", error);
                BulletinFactory.showError(message);
                window.finish(error != null && error.code == 400 ? Delegate::badRequest : Delegate::failed);
                return;
            }
            TLRPC.TL_widgetQueryTypeSentTransaction outcome = new TLRPC.TL_widgetQueryTypeSentTransaction();
            outcome.wallet = userWallet(gramWallet, walletAddress, walletPublicKey, stateInit);
            outcome.msg_hash = botMessageHash(request, sent.msg_hash);
            window.finish(delegate -> delegate.sendOutcome(outcome));
        });
    }

    /**
     * Prefers a hash taken from the request's data_normal: a normalized hex string is turned into
     * bytes and encoded as unwrapped Base64. If normalized returns null, the server's msg_hash is
     * returned unchanged.
     */
    private static String botMessageHash(TL_wallet.sendTransfer request, String fallback) {
        String dataNormal = WalletMessageHash.normalized(request.data_normal);
        if (dataNormal != null) {
            return Base64.encodeToString(Utilities.hexToBytes(dataNormal), Base64.NO_WRAP);
        }
        return fallback;
    }

    /**
     * Builds the sign-data sheet. Text payloads are shown in monospace under a blue heading. Other
     * payload types show a red warning in place of the data. Sign unlocks the phrase and signs in
     * the background.
     */
    private static void showSignData(Context context, int currentAccount, TLRPC.User bot, JSONObject signData, String walletAddress, byte[] walletPublicKey, Theme.ResourcesProvider resourcesProvider, Delegate delegate) {
        GramWallet gramWallet = GramWallet.getInstance(currentAccount);
        // Only type "text" is shown as readable content. Every other type, including a missing
        // one, takes the binary-warning layout.
        boolean text = "text".equals(signData.optString("type"));

        NavBottomSheet sheet = new NavBottomSheet(context, resourcesProvider)
                .setBackgroundOverride(Theme.getColor(Theme.key_windowBackgroundGray, resourcesProvider));

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        addBotHeader(context, content, bot, LocaleController.formatSpannable(R.string.WalletAppRequestsSignature, UserObject.getUserName(bot)), resourcesProvider);

        LinearLayout dataCard = new LinearLayout(context);
        dataCard.setOrientation(LinearLayout.VERTICAL);
        dataCard.setPadding(AndroidUtilities.dp(20), AndroidUtilities.dp(16), AndroidUtilities.dp(20), AndroidUtilities.dp(16));
        ThemeBind.fillBackground(dataCard, Theme.createRoundRectDrawable(AndroidUtilities.dp(16), Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider)), ThemeBind.of(Theme.key_windowBackgroundWhite), resourcesProvider);

        TextView label = GramWalletTonConnect.requestText(context, LocaleController.getString(text ? R.string.WalletSigningData : R.string.WalletBinaryData), 14, resourcesProvider);
        label.setGravity(Gravity.LEFT);
        label.setTypeface(AndroidUtilities.bold());
        ThemeBind.textColor(label, text ? Theme.key_windowBackgroundWhiteBlueHeader : Theme.key_text_RedBold, resourcesProvider);
        dataCard.addView(label, LayoutHelper.createLinear(-1, -2, 0, 0, 0, text ? 12 : 4));

        TextView value = GramWalletTonConnect.requestText(context, text ? signData.optString("text") : LocaleController.getString(R.string.WalletBinaryDataWarning), text ? 14 : 16, resourcesProvider);
        value.setGravity(Gravity.LEFT);
        if (text) {
            value.setTypeface(Typeface.MONOSPACE);
        }
        dataCard.addView(value, LayoutHelper.createLinear(-1, -2));

        // Data is capped at 320 dp of height and scrolls inside the card.
        ScrollView scroll = limited(context, 320);
        scroll.addView(dataCard);
        content.addView(scroll, LayoutHelper.createLinear(-1, -2, 12, 4, 12, 0));

        NavBottomSheet.Page page = new NavBottomSheet.Page(context);
        page.getContent().addView(content, LayoutHelper.createFrame(-1, -2));
        sheet.addPage(page);

        LinearLayout footer = new LinearLayout(context);
        footer.setOrientation(LinearLayout.VERTICAL);
        // The extra review hint appears only for text payloads, because binary payloads already
        // carry a warning in the card.
        if (text) {
            TextView warning = GramWalletTonConnect.requestText(context, LocaleController.getString(R.string.WalletReviewSigningData), 14, resourcesProvider);
            warning.setGravity(Gravity.LEFT);
            ThemeBind.textColor(warning, Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider);
            footer.addView(warning, LayoutHelper.createLinear(-1, -2, 36, 12, 36, 0));
        }
        LinearLayout actionButtons = new LinearLayout(context);
        actionButtons.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(16), AndroidUtilities.dp(16), AndroidUtilities.dp(16));
        ButtonWithCounterView cancelButton = new ButtonWithCounterView(context, resourcesProvider).setRound().setNeutral();
        cancelButton.setText(LocaleController.getString(R.string.Cancel));
        ButtonWithCounterView signButton = new ButtonWithCounterView(context, resourcesProvider).setRound();
        signButton.setText(LocaleController.getString(R.string.WalletSign));
        actionButtons.addView(cancelButton, LayoutHelper.createLinear(0, 44, 1f, 0, 0, 6, 0));
        actionButtons.addView(signButton, LayoutHelper.createLinear(0, 44, 1f, 6, 0, 0, 0));
        footer.addView(actionButtons);
        sheet.setFixedFooter(footer);

        Window window = new Window(sheet, delegate);
        // Unlike the transfer sheet there is no preview, so both buttons depend only on the guard
        // and busy.
        Runnable updateButtons = () -> {
            boolean guarded = window.guarded();
            signButton.setEnabled(!guarded && !window.busy);
            cancelButton.setEnabled(!guarded && !window.busy);
        };
        window.onGuardPassed = updateButtons;
        cancelButton.setOnClickListener(v -> {
            if (window.guarded() || window.busy) {
                return;
            }
            window.finish(Delegate::rejected);
        });
        signButton.setOnClickListener(v -> {
            if (window.guarded() || window.busy) {
                return;
            }
            window.busy = true;
            signButton.setLoading(true);
            updateButtons.run();
            // A null phrase or any error returns the sheet to interactive. The error text is shown
            // only when provided.
            gramWallet.getSecretPhrase(true, false, (borrowed, error) -> {
                if (window.closed) {
                    return;
                }
                if (borrowed == null || error != null) {
                    window.busy = false;
                    signButton.setLoading(false);
                    if (error != null) {
                        BulletinFactory.showError(error, sheet.topBulletinContainer, resourcesProvider);
                    }
                    updateButtons.run();
                    return;
                }
                if (!sameWallet(gramWallet, walletAddress, walletPublicKey)) {
                    BulletinFactory.showError(LocaleController.getString(R.string.WalletWidgetNoWallet));
                    window.finish(Delegate::badRequest);
                    return;
                }
                GramWallet.SecretPhrase copy = borrowed.copy();
                // Timestamp and origin are captured on the UI thread before the background work.
                // The origin has the form "bot" followed by the numeric bot id.
                int now = ConnectionsManager.getInstance(currentAccount).getCurrentTime();
                String origin = "bot" + bot.id;
                Utilities.globalQueue.postRunnable(() -> {
                    JSONObject signed = null;
                    String signError = null;
                    byte[] stateInit = null;
                    try {
                        // Signing uses a throwaway session from signingSession. If signData
                        // throws, stateInit is skipped and signed stays null.
                        signed = WalletEngine2.signData(copy, signingSession(), walletAddress, walletPublicKey, signData, origin, now);
                        stateInit = stateInit(copy, walletAddress, walletPublicKey);
                    } catch (Exception e) {
                        signError = GramWalletTonConnect.exception("widget sign data", e);
                    } finally {
                        // The phrase copy is closed whether signing succeeds or throws.
                        copy.close();
                    }
                    JSONObject result = signed;
                    String message = signError;
                    byte[] finalStateInit = stateInit;
                    AndroidUtilities.runOnUIThread(() -> {
                        // A null result means signing failed, so the captured message is shown and
                        // the request ends as badRequest.
                        if (result == null) {
                            BulletinFactory.showError(message);
                            window.finish(Delegate::badRequest);
                            return;
                        }
                        TLRPC.TL_widgetQueryTypeSignData outcome = new TLRPC.TL_widgetQueryTypeSignData();
                        // finalStateInit may be null if only the state-init step failed. The
                        // signature is still returned, just without the key and state-init fields.
                        outcome.wallet = userWallet(gramWallet, walletAddress, walletPublicKey, finalStateInit);
                        outcome.sign_data = new TLRPC.TL_dataJSON();
                        outcome.sign_data.data = result.toString();
                        window.finish(d -> d.sendOutcome(outcome));
                    });
                });
            });
        });

        showGuarded(sheet, window);
        updateButtons.run();
    }

    /**
     * Creates a one-off TON Connect session with a random 32-byte client id, stored as lowercase
     * hex, and a random 32-byte nonce. Each call returns a new session.
     */
    private static TL_wallet.tonConnectSession signingSession() {
        TL_wallet.tonConnectSession session = new TL_wallet.tonConnectSession();
        byte[] clientId = new byte[32];
        Utilities.random.nextBytes(clientId);
        session.dapp_client_id = Utilities.bytesToHex(clientId).toLowerCase(Locale.ROOT);
        session.nonce = new byte[32];
        Utilities.random.nextBytes(session.nonce);
        return session;
    }

    /**
     * The address and current balance are always filled in. public_key and state_init are added
     * only as a pair, when both are non-null.
     */
    private static TLRPC.TL_userWallet userWallet(GramWallet gramWallet, String walletAddress, byte[] walletPublicKey, byte[] stateInit) {
        TLRPC.TL_userWallet wallet = new TLRPC.TL_userWallet();
        wallet.address = walletAddress;
        wallet.balance = gramWallet.getBalance();
        if (walletPublicKey != null && stateInit != null) {
            wallet.public_key = walletPublicKey;
            wallet.state_init = stateInit;
        }
        return wallet;
    }

    /**
     * Asks the engine for account data and decodes its Base64 walletStateInit. Any failure, such
     * as a missing field or bad Base64, is logged and turned into null.
     */
    private static byte[] stateInit(GramWallet.SecretPhrase phrase, String walletAddress, byte[] walletPublicKey) {
        try {
            JSONObject response = WalletEngine2.tonConnectCrypto(phrase, signingSession(), walletAddress, walletPublicKey, new JSONObject().put("account", true));
            return Base64.decode(response.getJSONObject("account").getString("walletStateInit"), Base64.NO_WRAP);
        } catch (Exception e) {
            FileLog.e(e);
            return null;
        }
    }

    /**
     * True only when both the live address and the live public key still match the values captured
     * at open.
     */
    private static boolean sameWallet(GramWallet gramWallet, String walletAddress, byte[] walletPublicKey) {
        return Objects.equals(walletAddress, gramWallet.getAddress())
                && Arrays.equals(walletPublicKey, gramWallet.getPublicKey());
    }

    private static void addBotHeader(Context context, LinearLayout content, TLRPC.User bot, CharSequence title, Theme.ResourcesProvider resourcesProvider) {
        BackupImageView imageView = new BackupImageView(context);
        imageView.setRoundRadius(AndroidUtilities.dp(38));
        AvatarDrawable avatarDrawable = new AvatarDrawable();
        avatarDrawable.setInfo(bot);
        imageView.setForUserOrChat(bot, avatarDrawable);
        content.addView(imageView, LayoutHelper.createLinear(76, 76, Gravity.CENTER_HORIZONTAL, 0, 24, 0, 0));

        TextView titleView = GramWalletTonConnect.requestText(context, title, 20, resourcesProvider);
        titleView.setTypeface(AndroidUtilities.bold());
        content.addView(titleView, LayoutHelper.createLinear(-1, -2, 24, 12, 24, 0));

        String username = UserObject.getPublicUsername(bot);
        if (!TextUtils.isEmpty(username)) {
            content.addView(GramWalletTonConnect.domainView(context, "@" + username, resourcesProvider), LayoutHelper.createLinear(-2, -2, Gravity.CENTER_HORIZONTAL, 36, 6, 36, 12));
        } else {
            content.addView(new View(context), LayoutHelper.createLinear(-1, 12));
        }
    }

    /**
     * A ScrollView whose height never exceeds the given dp. For example, with 240 and a parent
     * offering 900 px on a screen where dp(240) is 720 px, it measures AT_MOST 720. If the parent
     * offers less, that smaller size is used.
     */
    private static ScrollView limited(Context context, int dp) {
        return new ScrollView(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int maxHeight = AndroidUtilities.dp(dp);
                // AT_MOST lets short content wrap to its own height instead of always filling the
                // cap.
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Math.min(MeasureSpec.getSize(heightMeasureSpec), maxHeight), MeasureSpec.AT_MOST));
            }
        };
    }

    /**
     * Shows the sheet with outside-tap dismissal off for the guard period. Dismissal is refused
     * while busy, and any dismissal closes the Window, which settles an unsettled request as
     * rejected.
     */
    private static void showGuarded(BottomSheet sheet, Window window) {
        sheet.setCanDismissWithTouchOutside(false);
        sheet.setDelegate(new BottomSheet.BottomSheetDelegate() {
            @Override
            public boolean canDismiss() {
                return !window.busy;
            }
        });
        sheet.setOnDismissListener(dialog -> window.close());
        sheet.show();
        // After TAP_GUARD_MS, and only if still open, outside taps are allowed again and
        // onGuardPassed refreshes the buttons.
        AndroidUtilities.runOnUIThread(() -> {
            if (window.closed) {
                return;
            }
            sheet.setCanDismissWithTouchOutside(true);
            if (window.onGuardPassed != null) {
                window.onGuardPassed.run();
            }
        }, TAP_GUARD_MS);
    }

    /**
     * Wraps the caller's delegate so only the first of its four callbacks goes through, whichever
     * one it is. This covers paths outside any Window, such as the open timeout and show's early
     * errors.
     */
    private static Delegate once(Delegate delegate) {
        boolean[] settled = { false };
        return new Delegate() {
            @Override
            public void sendOutcome(TLRPC.WidgetQueryType outcome) {
                if (settled[0]) {
                    return;
                }
                settled[0] = true;
                delegate.sendOutcome(outcome);
            }

            @Override
            public void rejected() {
                if (settled[0]) {
                    return;
                }
                settled[0] = true;
                delegate.rejected();
            }

            @Override
            public void badRequest() {
                if (settled[0]) {
                    return;
                }
                settled[0] = true;
                delegate.badRequest();
            }

            @Override
            public void failed() {
                if (settled[0]) {
                    return;
                }
                settled[0] = true;
                delegate.failed();
            }
        };
    }

    /**
     * Per-sheet state shared by the button handlers, async callbacks and the dismiss listener.
     * closed tracks the sheet being gone, busy tracks a send or sign in progress, and settled
     * tracks whether the delegate has been told.
     */
    private static final class Window {
        final BottomSheet sheet;
        final Delegate delegate;
        /**
         * Uptime clock, so the tap guard is not affected by wall-clock changes.
         */
        final long opened = SystemClock.uptimeMillis();
        boolean closed;
        boolean busy;
        boolean settled;
        Runnable onClose;
        Runnable onGuardPassed;

        Window(BottomSheet sheet, Delegate delegate) {
            this.sheet = sheet;
            this.delegate = delegate;
        }

        /**
         * True for the first TAP_GUARD_MS after construction. The handlers check it directly too,
         * not only through the disabled buttons.
         */
        boolean guarded() {
            return SystemClock.uptimeMillis() - opened < TAP_GUARD_MS;
        }

        /**
         * Clears busy first so canDismiss allows the dismiss below. The outcome is delivered only
         * if nothing settled earlier. The dismiss then reaches close through the listener, which
         * sees settled and does not add a rejection.
         */
        void finish(Utilities.Callback<Delegate> outcome) {
            busy = false;
            if (!settled) {
                settled = true;
                outcome.run(delegate);
            }
            if (!closed) {
                sheet.dismiss();
            }
        }

        /**
         * Idempotent. Runs the cleanup hook once, and treats closing an unsettled request as the
         * user rejecting it.
         */
        void close() {
            if (closed) {
                return;
            }
            closed = true;
            if (onClose != null) {
                onClose.run();
            }
            if (!settled) {
                settled = true;
                delegate.rejected();
            }
        }
    }
}
