/*
 * Shows a bottom sheet that asks the user to confirm one prepared wallet message, with an optional
 * gift preview, texts, a table, a note, a fee line and cancel/confirm buttons. setMessage starts a
 * fee emulation, and confirm either waits for it (bounded by ESTIMATE_TIMEOUT_MS) or goes straight
 * to doConfirm. doConfirm rechecks the deadline, optionally lets beforeSend swap in a refreshed
 * message, checks the balance, then passes the message to wallet.sendPreparedMessage. The flags
 * queued, sending, handedOver and broadcastRan are shared by the three send callbacks, dismiss and
 * the deadline check, so that onSent and onBroadcast each run at most once. The static estimateFee
 * and checkBalance offer the same estimate and balance check without a sheet.
 */
package org.telegram.ui.Gifts;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeBind;
import org.telegram.ui.Components.BottomSheetLayouted;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.LinkSpanDrawable.LinksTextView;
import org.telegram.ui.Components.LoadingSpan;
import org.telegram.ui.Components.TableView;
import org.telegram.ui.Components.TextHelper;
import org.telegram.ui.Stars.StarsController;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;
import org.telegram.ui.Wallet.GramWallet;

/*
 * Confirmation sheet for on-chain gift actions: it estimates the network fee of a prepared
 * wallet message and sends that message when the user confirms.
 */
public class OnchainGiftConfirmSheet extends BottomSheetLayouted {

    /**
     * Bounds both the confirm wait in confirm and the standalone wait in estimateFee.
     */
    private static final long ESTIMATE_TIMEOUT_MS = 5_000;

    private final GramWallet wallet;

    public final TableView tableView;
    private final TextView titleView;
    private final LinksTextView textView;
    private final LinksTextView noteView;
    private final ButtonWithCounterView confirmButton;
    private final ButtonWithCounterView cancelButton;
    private final TextView feeView;
    private final ImageView closeButton;
    private final FrameLayout bulletinContainer;

    /**
     * Stays null until setMessage, and confirm and doConfirm do nothing while it is null; a
     * beforeSend round may replace it.
     */
    private GramWallet.PreparedMessage message;
    /**
     * queued is set once sendPreparedMessage reports no scheduling error; sending blocks cancel,
     * repeated confirms and the deadline close while a beforeSend round or send is in flight;
     * handedOver marks that onSent's handover has happened; broadcastRan keeps runBroadcast to one
     * call.
     */
    private boolean queued, sending, handedOver, broadcastRan;

    /* If the fee estimate has not arrived within ESTIMATE_TIMEOUT_MS after confirm,
     * the send goes on without it. */
    private final Runnable estimateTimeout = this::onEstimateTimeout;
    /**
     * Set while confirm is waiting for the estimate; the estimate callback, onEstimateTimeout or
     * dismiss clears it, and only the first of the first two goes on to doConfirm.
     */
    private boolean confirmWhenEstimated;
    private Utilities.Callback<Utilities.Callback<GramWallet.PreparedMessage>> beforeSend;
    /**
     * True only during the nested doConfirm call made from the beforeSend callback, so the
     * refreshed message is not handed to beforeSend again; it is reset right after so a later
     * confirm asks again.
     */
    private boolean checkedBeforeSend;
    /* deadline is a unix timestamp; deadlineCheck closes the sheet once it passes. */
    private int deadline;
    private final Runnable deadlineCheck = this::checkDeadline;
    /**
     * Cancel handle of the running emulation; its being non-null is how confirm knows an estimate
     * is still pending.
     */
    private Runnable cancelEmulation;
    private Runnable onSent, onBroadcast;
    private Utilities.Callback<Boolean> onCompleted;
    private Utilities.Callback<String> onError;
    private Runnable onDeadline;
    /**
     * Stays 0 until an estimate returns a positive fee, so after a failed or timed-out estimate
     * the balance check uses message.amount alone.
     */
    private long fee;
    /**
     * String format that receives the formatted required amount when the balance is too low.
     */
    private int notEnoughResId = R.string.GiftOnchainNotEnoughForFee;

    public OnchainGiftConfirmSheet(Context context, int account, TL_stars.StarGift gift, Theme.ResourcesProvider resourcesProvider) {
        super(context, resourcesProvider);
        currentAccount = account;
        wallet = GramWallet.getInstance(account);
        fixNavigationBar();
        layout.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
        topPadding = .1f;

        /* Horizontal inset of the sheet background, in dp. */
        final float side = backgroundPaddingLeft / AndroidUtilities.density;

        final FrameLayout header = new FrameLayout(context);
        layout.addView(header, LayoutHelper.createLinear(-1, -2));

        closeButton = new ImageView(context);
        closeButton.setScaleType(ImageView.ScaleType.CENTER);
        closeButton.setImageResource(R.drawable.msg_close);
        ThemeBind.colorFilter(closeButton, Theme.key_windowBackgroundWhiteGrayIcon, resourcesProvider, PorterDuff.Mode.SRC_IN);
        closeButton.setBackground(Theme.createSelectorDrawable(Theme.getColor(Theme.key_listSelector, resourcesProvider), 1));
        closeButton.setContentDescription(LocaleController.getString(R.string.Close));
        closeButton.setOnClickListener(e -> dismiss());
        // Hidden until showCloseButton is called.
        closeButton.setVisibility(View.GONE);
        header.addView(closeButton, LayoutHelper.createFrame(40, 40, Gravity.LEFT | Gravity.TOP, side + 8, 8, 0, 0));

        if (gift != null) {
            GiftSheet.GiftCell cell = new GiftSheet.GiftCell(context, account, resourcesProvider) {
                @Override
                public boolean dispatchTouchEvent(MotionEvent ev) {
                    // Returning false makes the preview display-only: it never handles a touch.
                    return false;
                }
            };
            // A gift with a backdrop attribute is drawn with its background.
            boolean withBackground = StarsController.findAttribute(gift.attributes, TL_stars.starGiftAttributeBackdrop.class) != null;
            cell.setStarsGift(gift, false, false, false, withBackground, false);
            cell.setImageSize(AndroidUtilities.dp(90));
            cell.hidePrice();
            // Without a gift no cell is added, and the title takes a 20 dp top margin instead to
            // make up for the missing preview.
            header.addView(cell, LayoutHelper.createFrame(120, 120, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 20, 0, 12));
        }

        titleView = TextHelper.makeTextView(context, 20, Theme.key_windowBackgroundWhiteBlackText, true);
        titleView.setGravity(Gravity.CENTER);
        layout.addView(titleView, LayoutHelper.createLinear(-1, -2, Gravity.CENTER, 32, gift == null ? 20 : 0, 32, 0));

        textView = new LinksTextView(context, resourcesProvider);
        textView.setTextSize(1, 15);
        textView.setGravity(Gravity.CENTER);
        ThemeBind.textColor(textView, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
        ThemeBind.linkTextColor(textView, Theme.key_windowBackgroundWhiteLinkText, resourcesProvider);
        layout.addView(textView, LayoutHelper.createLinear(-1, -2, Gravity.CENTER, 32, 8, 32, 0));

        tableView = new TableView(context, resourcesProvider);
        layout.addView(tableView, LayoutHelper.createLinear(-1, -2, Gravity.FILL_HORIZONTAL, side + 14, 18, side + 14, 0));

        noteView = new LinksTextView(context, resourcesProvider);
        noteView.setTextSize(1, 15);
        noteView.setGravity(Gravity.CENTER);
        ThemeBind.textColor(noteView, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
        noteView.setVisibility(View.GONE);
        layout.addView(noteView, LayoutHelper.createLinear(-1, -2, Gravity.CENTER, 32, 16, 32, 0));

        feeView = TextHelper.makeTextView(context, 14, Theme.key_windowBackgroundWhiteGrayText, false);
        feeView.setGravity(Gravity.CENTER);
        layout.addView(feeView, LayoutHelper.createLinear(-1, -2, Gravity.CENTER, 32, 14, 32, 12));

        FrameLayout bottomBar = new FrameLayout(context);
        ThemeBind.backgroundColor(bottomBar, Theme.key_dialogBackground, resourcesProvider);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);

        cancelButton = new ButtonWithCounterView(context, false, resourcesProvider);
        cancelButton.setRound();
        cancelButton.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(24), Theme.multAlpha(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider), 0.07f)));
        cancelButton.setTextColorKey(Theme.key_windowBackgroundWhiteBlackText);
        cancelButton.setText(LocaleController.getString(R.string.Cancel), false);
        cancelButton.setOnClickListener(e -> {
            // Closing is refused while a send or beforeSend round is in flight.
            if (sending) return;
            dismiss();
        });
        row.addView(cancelButton, LayoutHelper.createLinear(0, 48, 1f, 0, 0, 6, 0));

        confirmButton = new ButtonWithCounterView(context, resourcesProvider);
        confirmButton.setRound();
        confirmButton.setText(LocaleController.getString(R.string.Confirm), false);
        confirmButton.setOnClickListener(e -> confirm());
        row.addView(confirmButton, LayoutHelper.createLinear(0, 48, 1f, 6, 0, 0, 0));

        bottomBar.addView(row, LayoutHelper.createFrame(-1, 48, Gravity.FILL, side + 16, 8, side + 16, 16));
        // The bar is added to containerView rather than the scrolling layout, so it stays pinned
        // at the bottom.
        containerView.addView(bottomBar, LayoutHelper.createFrame(-1, -2, Gravity.BOTTOM | Gravity.FILL_HORIZONTAL));

        bulletinContainer = new FrameLayout(context);
        bulletinContainer.setPadding(backgroundPaddingLeft + AndroidUtilities.dp(6), 0, backgroundPaddingLeft + AndroidUtilities.dp(6), 0);
        // The 72 dp bottom margin equals the bar's height: 8 top margin + 48 row + 16 bottom
        // margin, so bulletins appear just above the buttons.
        containerView.addView(bulletinContainer, LayoutHelper.createFrame(-1, 200, Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0, 0, 72));

        // The same 72 dp is added to the list's bottom padding so the last content can scroll
        // clear of the pinned bar.
        recyclerListView.setPadding(recyclerListView.getPaddingLeft(), recyclerListView.getPaddingTop(), recyclerListView.getPaddingRight(), recyclerListView.getPaddingBottom() + AndroidUtilities.dp(72));
    }

    public OnchainGiftConfirmSheet showCloseButton() {
        closeButton.setVisibility(View.VISIBLE);
        return this;
    }

    /* The action is ignored while a send is in progress. */
    public OnchainGiftConfirmSheet setNegativeAction(CharSequence text, Runnable action) {
        cancelButton.setText(text, false);
        // Replaces the default listener, so the action runs instead of dismiss and the sheet does
        // not close on its own here.
        cancelButton.setOnClickListener(e -> {
            if (sending) return;
            action.run();
        });
        return this;
    }

    public OnchainGiftConfirmSheet setTexts(CharSequence title, CharSequence text) {
        titleView.setText(title);
        // The title goes both to the visible view and to the sheet's own title; an empty text
        // hides the text view.
        setTitle(title);
        textView.setText(text);
        textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        return this;
    }

    /* Once the unix time passes, the sheet closes and onPassed runs, unless a send is in progress. */
    public OnchainGiftConfirmSheet setDeadline(int unixTime, Runnable onPassed) {
        // A value of 0 or below turns the deadline off.
        deadline = unixTime;
        onDeadline = onPassed;
        scheduleDeadline();
        return this;
    }

    private boolean deadlinePassed() {
        // Inclusive: the deadline counts as passed when the current time, in seconds, equals it.
        return deadline > 0 && ConnectionsManager.getInstance(currentAccount).getCurrentTime() >= deadline;
    }

    private void scheduleDeadline() {
        // Cancelling first keeps at most one check pending.
        AndroidUtilities.cancelRunOnUIThread(deadlineCheck);
        if (deadline <= 0) return;
        // The long cast keeps the multiplication by 1000 from overflowing an int; a deadline 30 s
        // ahead gives 30000 ms, and one already past gives a negative delay that is clamped to 0
        // so the check runs at once.
        final long delay = ((long) deadline - ConnectionsManager.getInstance(currentAccount).getCurrentTime()) * 1000;
        AndroidUtilities.runOnUIThread(deadlineCheck, Math.max(0, delay));
    }

    private void checkDeadline() {
        // While sending or after handover nothing happens and no new check is scheduled; a later
        // confirm still meets the deadline check in doConfirm.
        if (sending || handedOver) return;
        if (!deadlinePassed()) {
            // A check that fires early, for example after a clock shift, simply waits again.
            scheduleDeadline();
            return;
        }
        dismiss();
        if (onDeadline != null) onDeadline.run();
    }

    public OnchainGiftConfirmSheet setNote(CharSequence note) {
        noteView.setText(note);
        noteView.setVisibility(TextUtils.isEmpty(note) ? View.GONE : View.VISIBLE);
        return this;
    }

    public OnchainGiftConfirmSheet setConfirmText(CharSequence text) {
        confirmButton.setText(text, false);
        return this;
    }

    public OnchainGiftConfirmSheet setNotEnoughText(int resId) {
        notEnoughResId = resId;
        return this;
    }

    /* Runs once after the message has been sent. */
    public OnchainGiftConfirmSheet setOnBroadcast(Runnable onBroadcast) {
        this.onBroadcast = onBroadcast;
        return this;
    }

    @Override
    public BulletinFactory getBulletinFactory() {
        return BulletinFactory.of(bulletinContainer, resourcesProvider);
    }

    /* Called before sending; the caller passes back a refreshed message, or null to send nothing. */
    public OnchainGiftConfirmSheet setBeforeSend(Utilities.Callback<Utilities.Callback<GramWallet.PreparedMessage>> beforeSend) {
        this.beforeSend = beforeSend;
        return this;
    }

    /* onSent runs when the send is handed over and the sheet closes; onCompleted receives the
     * final result; onError receives the error of a failed send. */
    public OnchainGiftConfirmSheet setCallbacks(Runnable onSent, Utilities.Callback<Boolean> onCompleted, Utilities.Callback<String> onError) {
        this.onSent = onSent;
        this.onCompleted = onCompleted;
        this.onError = onError;
        return this;
    }

    public OnchainGiftConfirmSheet setMessage(GramWallet.PreparedMessage prepared) {
        message = prepared;
        // Cancels the previous estimate so its result cannot overwrite the fee for the new
        // message.
        if (cancelEmulation != null) {
            cancelEmulation.run();
        }
        SpannableStringBuilder loading = new SpannableStringBuilder(" ");
        loading.setSpan(new LoadingSpan(feeView, AndroidUtilities.dp(140)), 0, loading.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Shows a 140 dp loading placeholder until the estimate answers.
        feeView.setText(loading);
        feeView.setVisibility(View.VISIBLE);
        fee = 0;
        /* Estimate the network fee by emulating the message. */
        cancelEmulation = wallet.emulatePreparedMessage(prepared, (result, error) -> {
            // Clearing the handle first marks the estimate as finished for confirm.
            cancelEmulation = null;
            if (result != null && result.fee > 0) {
                fee = result.fee;
                feeView.setText(LocaleController.formatString(R.string.GiftOnchainNetworkFee, OnchainGiftSale.gramText(fee)));
            } else {
                // An error or a zero fee hides the fee line and leaves fee at 0.
                feeView.setVisibility(View.GONE);
            }
            // If the user already confirmed, the pending timeout is cancelled and the send goes on
            // with the fee just set.
            if (confirmWhenEstimated) {
                confirmWhenEstimated = false;
                AndroidUtilities.cancelRunOnUIThread(estimateTimeout);
                confirmButton.setLoading(false);
                doConfirm();
            }
        });
        return this;
    }

    private void confirm() {
        // Also swallows extra taps while waiting for the estimate.
        if (sending || confirmWhenEstimated || message == null) return;
        /* Wait for the running fee estimate, at most ESTIMATE_TIMEOUT_MS. */
        if (cancelEmulation != null) {
            confirmWhenEstimated = true;
            confirmButton.setLoading(true);
            AndroidUtilities.runOnUIThread(estimateTimeout, ESTIMATE_TIMEOUT_MS);
            return;
        }
        // With no estimate pending, the current fee, possibly still 0, is used at once.
        doConfirm();
    }

    private void onEstimateTimeout() {
        // A late estimate after this point finds confirmWhenEstimated false and only updates the
        // fee line.
        if (!confirmWhenEstimated) return;
        confirmWhenEstimated = false;
        confirmButton.setLoading(false);
        doConfirm();
    }

    private void doConfirm() {
        if (sending || message == null) return;
        if (deadlinePassed()) {
            /* confirm can fire after the estimate wait, so the deadline is checked again here. */
            checkDeadline();
            return;
        }
        if (beforeSend != null && !checkedBeforeSend) {
            /* Let the caller refresh the message first; nothing is sent if the sheet
             * closed in the meantime. */
            sending = true;
            // sending stays true during the round, which blocks cancel, deadline closing and
            // further confirms.
            confirmButton.setLoading(true);
            beforeSend.run(updated -> {
                sending = false;
                confirmButton.setLoading(false);
                // A null message means the caller aborted; handedOver or isDismissed means the
                // sheet already closed.
                if (updated == null || handedOver || isDismissed()) return;
                /* Confirm once with the refreshed message, skipping this step. */
                message = updated;
                checkedBeforeSend = true;
                doConfirm();
                checkedBeforeSend = false;
            });
            return;
        }
        // A gasless variant is used only when the message offers one and the wallet allows it;
        // then only gasless.amount must be covered.
        final boolean sponsored = message.gasless != null && wallet.isGaslessAvailable();
        // Example: amount 1000000000 and fee 5000000 give required 1005000000 in the balance's
        // units; a balance of 1000000000 fails the check below.
        final long required = sponsored ? message.gasless.amount : message.amount + fee;
        if (wallet.getBalance() < required) {
            OnchainGiftSale.showNotEnough(getContext(), currentAccount, resourcesProvider, BulletinFactory.of(container, resourcesProvider),
                    LocaleController.formatString(notEnoughResId, GramWallet.formatGramCapital(required)));
            return;
        }
        sending = true;
        confirmButton.setLoading(true);
        // Three callbacks follow: the first tells whether scheduling succeeded, the second gives
        // the final success flag, and the third hands over the same way as a successful queued
        // completion.
        wallet.sendPreparedMessage(message, schedulingError -> {
            if (schedulingError != null) {
                sending = false;
                confirmButton.setLoading(false);
                // Cancellation errors re-enable the button silently.
                if (onError != null && !GramWallet.isCancelled(schedulingError)) {
                    onError.run(schedulingError);
                }
                return;
            }
            queued = true;
        }, success -> {
            // Only a queued send changes the sheet here; once finishSent or dismiss has cleared
            // queued, only onCompleted sees the result.
            if (queued) {
                /* A queued send failed: if the server may already have the message, the
                 * sheet closes and the outcome is reported as uncertain. */
                if (!success) {
                    queued = false;
                    sending = false;
                    confirmButton.setLoading(false);
                    // If the message may already have reached the server, the sheet closes and the
                    // outcome is reported as uncertain; otherwise the sheet stays open so the user
                    // can try again.
                    if (message.handedToServer) {
                        handedOver = true;
                        dismiss();
                        if (onError != null) onError.run("WALLET_SEND_UNCERTAIN");
                    } else if (onError != null) {
                        onError.run("WALLET_SEND_FAILED");
                    }
                    // A failed queued send returns before onCompleted, so onCompleted is not told
                    // about it.
                    return;
                }
                // finishSent and runBroadcast guard themselves, so the completion and the third
                // callback may both call them safely.
                finishSent();
                runBroadcast();
            }
            if (onCompleted != null) {
                onCompleted.run(success);
            }
        }, () -> {
            finishSent();
            runBroadcast();
        });
    }

    private void finishSent() {
        if (handedOver) return;
        // Setting handedOver before dismiss keeps dismiss from running onSent a second time.
        handedOver = true;
        queued = false;
        sending = false;
        // The sheet closes before onSent runs.
        dismiss();
        if (onSent != null) onSent.run();
    }

    private void runBroadcast() {
        if (broadcastRan) return;
        broadcastRan = true;
        if (onBroadcast != null) {
            onBroadcast.run();
        }
    }

    @Override
    public void dismiss() {
        /* A queued send goes on after the sheet closes, so it is reported as sent. */
        if (queued && !handedOver) {
            handedOver = true;
            queued = false;
            if (onSent != null) onSent.run();
        }
        // Clears the estimate wait, both timers and any running emulation, so no late callback can
        // start a send on a closed sheet.
        confirmWhenEstimated = false;
        AndroidUtilities.cancelRunOnUIThread(estimateTimeout);
        AndroidUtilities.cancelRunOnUIThread(deadlineCheck);
        if (cancelEmulation != null) {
            cancelEmulation.run();
            cancelEmulation = null;
        }
        super.dismiss();
    }

    /* Estimates the fee without a sheet; reports 0 if the estimate fails or times out. */
    public static void estimateFee(int account, GramWallet.PreparedMessage prepared, Utilities.Callback<Long> callback) {
        // One-element arrays give both lambdas shared mutable state; done lets only the first of
        // the timeout and the estimate report.
        boolean[] done = new boolean[1];
        Runnable[] cancel = new Runnable[1];
        Runnable timeout = () -> {
            if (done[0]) return;
            done[0] = true;
            // The timeout cancels the emulation and reports 0.
            if (cancel[0] != null) cancel[0].run();
            callback.run(0L);
        };
        // The timeout is posted before the emulation starts, so the wait is bounded from the
        // moment of the call.
        AndroidUtilities.runOnUIThread(timeout, ESTIMATE_TIMEOUT_MS);
        cancel[0] = GramWallet.getInstance(account).emulatePreparedMessage(prepared, (result, error) -> {
            if (done[0]) return;
            done[0] = true;
            AndroidUtilities.cancelRunOnUIThread(timeout);
            // A missing result or a fee of 0 or less is reported as 0.
            callback.run(result != null && result.fee > 0 ? result.fee : 0L);
        });
    }

    /* Returns false and shows the not-enough-balance prompt if the wallet balance is below required. */
    public static boolean checkBalance(Context context, int account, Theme.ResourcesProvider resourcesProvider, BulletinFactory bulletinFactory, long required, int notEnoughResId) {
        // A balance exactly equal to required passes.
        if (GramWallet.getInstance(account).getBalance() >= required) return true;
        // On a shortfall the prompt shows the required amount formatted into notEnoughResId.
        OnchainGiftSale.showNotEnough(context, account, resourcesProvider, bulletinFactory,
                LocaleController.formatString(notEnoughResId, GramWallet.formatGramCapital(required)));
        return false;
    }
}
