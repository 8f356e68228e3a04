/*
 * Withdraws the account's revenue balance to the user's own wallet behind two-step verification,
 * then shows that withdrawal in transaction history until the server reports it settled. Balance
 * checks go through loadStatus, which asks for the revenue stats with ton set and answers on the
 * UI thread. show and showUseForPurchase open a dialog and a password screen; withdraw guards each
 * account with the withdrawing flag, and doWithdraw gets a temporary password and then sends the
 * withdrawal. After a plain withdrawal, track stores one Tracked per account and poll keeps
 * fetching recent transactions until it matches one, remembering its id in preferences and merging
 * it into the StarsController lists. fillHistory reads the same tracked and remembered state to
 * draw a pending placeholder and wallet rows.
 */
package org.telegram.ui.TON;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_account;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.ColoredImageSpan;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.Stars.BotStarsController;
import org.telegram.ui.Stars.StarsController;
import org.telegram.ui.Stars.StarsIntroActivity;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;
import org.telegram.ui.TwoStepVerificationActivity;
import org.telegram.ui.TwoStepVerificationSetupActivity;
import org.telegram.ui.Wallet.GramWallet;
import org.telegram.ui.Wallet.TransactionCell;
import org.telegram.ui.Wallet.WalletActivity;

// Withdraws the user's TON revenue to their own wallet and tracks the resulting transaction.
public class GramEarningsWithdraw {

    /**
     * Preference key for the set of transaction ids matched as wallet withdrawals. It is stored
     * per account through getMainSettings, so fillHistory can keep drawing those ids as wallet
     * rows after the process restarts.
     */
    private static final String PREF_WALLET_WITHDRAWS = "gram_earnings_wallet_withdraws";
    /**
     * Prefix for ids of rows built in fillHistory. The placeholder uses ID_PREFIX plus
     * Tracked.key, and the matched server row reuses that same key, so the row keeps one id as it
     * changes from placeholder to real transaction.
     */
    private static final String ID_PREFIX = "earnings:";
    /**
     * Delay between polls. The first poll runs after POLL_MS / 4, which is 1000 ms, and each later
     * poll follows the previous answer by 4000 ms.
     */
    private static final long POLL_MS = 4000;
    /**
     * 10 * 60 * 1000 = 600000 ms, ten minutes. After this, poll drops the tracked withdrawal and
     * fillHistory stops showing its placeholder.
     */
    private static final long TRACK_MS = 10 * 60 * 1000;
    /**
     * 3 * 60 * 1000 = 180000 ms. With awaitWallet checking every 2000 ms, this allows about 90
     * checks before the purchase flow gives up.
     */
    private static final long PURCHASE_WAIT_MS = 3 * 60 * 1000;
    /**
     * Upper bound on the number of remembered withdrawal ids per account; remember trims the set
     * back to this size.
     */
    private static final int MAX_REMEMBERED = 100;
    /**
     * A transaction dated up to 120 seconds before Tracked.startedAt still counts as a candidate,
     * so a server date slightly earlier than the recorded start does not prevent a match.
     */
    private static final int MATCH_SLACK_SECONDS = 120;

    /**
     * One flag per account index. withdraw sets it, and doWithdraw clears it when its request
     * chain ends in an error or a result, so a second password submission during a pending request
     * is ignored.
     */
    private static final boolean[] withdrawing = new boolean[UserConfig.MAX_ACCOUNT_COUNT];

    /**
     * Turns the gear and gem placeholders in a localized string into 16dp icon spans. The gem gets
     * the blue icon colour key, while the gear passes -1 and so keeps its own colour.
     */
    public static CharSequence withIcons(CharSequence text) {
        SpannableStringBuilder sb = new SpannableStringBuilder(text);
        replaceIcon(sb, "⚙", R.drawable.msg_settings, -1);
        replaceIcon(sb, "💎", R.drawable.mini_gram_16, Theme.key_windowBackgroundWhiteBlueIcon);
        return sb;
    }

    private static void replaceIcon(SpannableStringBuilder sb, String placeholder, int iconResId, int colorKey) {
        int index;
        // The string is searched again from the start after each replacement, so every occurrence
        // is replaced. The loop ends because the single character put in its place never matches
        // the placeholder.
        while ((index = sb.toString().indexOf(placeholder)) >= 0) {
            ColoredImageSpan span = new ColoredImageSpan(iconResId);
            span.setSize(AndroidUtilities.dp(16));
            if (colorKey >= 0) {
                span.setColorKey(colorKey);
            }
            // The placeholder, which may be more than one char, as the two-char gem emoji is,
            // becomes one char so the span covers exactly [index, index + 1).
            sb.replace(index, index + placeholder.length(), "x");
            sb.setSpan(span, index, index + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    // Whether the wallet is enabled for this account.
    public static boolean isAvailable(int currentAccount) {
        return MessagesController.getInstance(currentAccount).config.walletAvailable.get();
    }

    // Fetches the live withdrawable balance, then offers to withdraw all of it.
    public static void showAvailable(BaseFragment fragment, ButtonWithCounterView button) {
        // The button's loading state doubles as a guard, so repeated taps while a status request
        // is pending do nothing.
        if (fragment == null || button == null || button.isLoading()) return;
        button.setLoading(true);
        loadStatus(fragment.getCurrentAccount(), (status, err) -> {
            // Loading is reset before the screen checks, so the button does not stay spinning when
            // the fragment has gone.
            button.setLoading(false);
            if (fragment.getContext() == null || fragment.getParentActivity() == null) return;
            if (err != null) {
                BulletinFactory.showError(err);
                return;
            }
            // A null status with no error skips this check and reaches available = 0, which shows
            // the nothing-to-withdraw bulletin.
            if (status != null && !status.withdrawal_enabled) {
                BulletinFactory.of(fragment).createSimpleBulletin(R.raw.error, LocaleController.getString(R.string.GramEarningsWithdrawDisabled)).show();
                return;
            }
            // A negative server amount is clamped, for example -5 becomes 0, and is treated as
            // nothing to withdraw.
            long available = status != null && status.available_balance != null ? Math.max(0, status.available_balance.amount) : 0;
            if (available <= 0) {
                BulletinFactory.of(fragment).createSimpleBulletin(R.raw.error, LocaleController.getString(R.string.GramEarningsWithdrawNothing)).show();
                return;
            }
            // The fallback is null here, so a feature-disabled error from the server is shown as a
            // bulletin rather than handed to a caller.
            show(fragment, available, null);
        });
    }

    // Fetches the withdrawable balance without touching any view; reports 0 when withdrawal is disabled.
    public static void loadAvailable(int currentAccount, Utilities.Callback2<Long, TLRPC.TL_error> done) {
        loadStatus(currentAccount, (status, err) -> {
            // When withdrawal_enabled is false the result is 0 even for a positive balance, so
            // callers see disabled and empty alike unless err is set.
            long available = (status != null && status.available_balance != null && status.withdrawal_enabled)
                    ? status.available_balance.amount : 0;
            done.run(Math.max(0, available), err);
        });
    }

    // Current TON revenue balance, including amounts that are not withdrawable yet.
    public static void loadBalance(int currentAccount, Utilities.Callback2<Long, TLRPC.TL_error> done) {
        loadStatus(currentAccount, (status, err) -> {
            // Unlike loadAvailable, this uses current_balance, but it still reports 0 when
            // withdrawal is disabled.
            long balance = (status != null && status.current_balance != null && status.withdrawal_enabled)
                    ? status.current_balance.amount : 0;
            done.run(Math.max(0, balance), err);
        });
    }

    // Balance offered as payment by a Gram-priced send.
    // Debug builds on the test backend use the current balance instead of the withdrawable one.
    public static void loadForPurchase(int currentAccount, Utilities.Callback2<Long, TLRPC.TL_error> done) {
        if (BuildVars.DEBUG_PRIVATE_VERSION && ConnectionsManager.getInstance(currentAccount).isTestBackend()) {
            loadBalance(currentAccount, done);
        } else {
            loadAvailable(currentAccount, done);
        }
    }

    /**
     * Shared by every balance query. The callback always runs on the UI thread, because callers
     * touch views and bulletins.
     */
    private static void loadStatus(int currentAccount, Utilities.Callback2<TLRPC.TL_starsRevenueStatus, TLRPC.TL_error> done) {
        TLRPC.TL_payments_getStarsRevenueStats req = new TLRPC.TL_payments_getStarsRevenueStats();
        req.ton = true;
        req.peer = new TLRPC.TL_inputPeerSelf();
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (res, err) -> AndroidUtilities.runOnUIThread(() -> {
            // Any other response, including null on failure, gives a null status; the error is
            // passed through unchanged.
            TLRPC.TL_starsRevenueStatus status = res instanceof TLRPC.TL_payments_starsRevenueStats ? ((TLRPC.TL_payments_starsRevenueStats) res).status : null;
            done.run(status, err);
        }));
    }

    // Used before spending the wallet on a purchase: withdraws the earnings, waits until the
    // wallet balance covers the needed amount, then resumes the purchase if the user is still there.
    public static void showUseForPurchase(Context context, int currentAccount, long available, long needed, Theme.ResourcesProvider resourcesProvider, Utilities.Callback<Boolean> setLoading, Runnable onReady) {
        // The dialog shows the available amount, while needed is only used later to decide when
        // the wallet balance is enough.
        new AlertDialog.Builder(context, resourcesProvider)
            .setTitle(LocaleController.getString(R.string.GramEarningsUseTitle))
            .setMessage(AndroidUtilities.replaceTags(LocaleController.formatString(R.string.GramEarningsUseText,
                LocaleController.formatString(R.string.GiftOnchainGramAmount, GramWallet.formatGrams(available)))))
            .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
            .setPositiveButton(LocaleController.getString(R.string.Proceed), (di, w) -> {
                // The host is read when Proceed is tapped. It is compared later to decide whether
                // the purchase can resume on the same screen.
                BaseFragment host = LaunchActivity.getSafeLastFragment();
                if (host == null) return;
                TwoStepVerificationActivity passwordFragment = new TwoStepVerificationActivity();
                // withdraw receives a null fallback and a non-null onWithdrawn, so doWithdraw
                // skips tracking and the sent bulletin and runs this callback instead.
                passwordFragment.setDelegate(1, password -> withdraw(host, available, password, passwordFragment, null, () -> {
                    // The withdrawal is sent; wait for the wallet balance to cover the purchase.
                    if (setLoading != null) setLoading.run(true);
                    BulletinFactory.global()
                        .createSimpleBulletin(R.raw.contact_check, LocaleController.getString(R.string.GramEarningsUseMoving))
                        .show();

                    // The deadline is fixed here, at 180 s from now. awaitWallet reports true once
                    // the wallet balance reaches needed, or false after the deadline.
                    awaitWallet(currentAccount, needed, System.currentTimeMillis() + PURCHASE_WAIT_MS, 0, arrived -> {
                        if (setLoading != null) setLoading.run(false);
                        if (!arrived) {
                            BulletinFactory.global().createSimpleBulletin(R.raw.error, LocaleController.getString(R.string.GramEarningsUseLate)).setDuration(5000).show();
                        } else if (LaunchActivity.getSafeLastFragment() == host && UserConfig.selectedAccount == currentAccount) {
                            onReady.run();
                        } else {
                            BulletinFactory.global().createSimpleBulletin(R.raw.contact_check, LocaleController.getString(R.string.GramEarningsUseArrived)).setDuration(5000).show();
                        }
                    });
                }));
                // The password screen is preloaded first and then shown as a sheet over the host.
                passwordFragment.preload(() -> {
                    BaseFragment.BottomSheetParams params = new BaseFragment.BottomSheetParams();
                    params.transitionFromLeft = true;
                    params.allowNestedScroll = false;
                    host.showAsSheet(passwordFragment, params);
                });
            })
            .show();
    }

    /**
     * Polls the wallet balance every 2000 ms through delayed calls to itself, with no way to
     * cancel. The balance is checked before the deadline, so an amount that is already enough
     * succeeds at once. State is refreshed on ticks 0, 5, 10 and so on, which is immediately and
     * then every 10 s.
     */
    private static void awaitWallet(int currentAccount, long needed, long deadline, int tick, Utilities.Callback<Boolean> done) {
        GramWallet wallet = GramWallet.getInstance(currentAccount);
        if (wallet.getBalance() >= needed) {
            done.run(true);
            return;
        }
        if (System.currentTimeMillis() > deadline) {
            done.run(false);
            return;
        }
        if (tick % 5 == 0) {
            wallet.invalidateState();
        }
        AndroidUtilities.runOnUIThread(() -> awaitWallet(currentAccount, needed, deadline, tick + 1, done), 2000);
    }

    // Two-step verification, then withdrawal to the user's wallet.
    // When the server reports the feature disabled, fallbackToFragment (if given) is called instead.
    public static void show(BaseFragment fragment, long amount, Utilities.Callback2<TLRPC.InputCheckPasswordSRP, TwoStepVerificationActivity> fallbackToFragment) {
        // Returns without a dialog when the fragment has no context, since the dialog needs one.
        if (fragment == null || fragment.getContext() == null) {
            return;
        }

        new AlertDialog.Builder(fragment.getContext(), fragment.getResourceProvider())
            .setTitle(LocaleController.formatString(R.string.GramEarningsWithdrawTitle, GramWallet.formatGramsWithUnit(amount)))
            .setMessage(withIcons(LocaleController.getString(R.string.GramEarningsWithdrawText)))
            .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
            .setPositiveButton(LocaleController.getString(R.string.GramEarningsWithdrawButton), (di, w) -> {
                TwoStepVerificationActivity passwordFragment = new TwoStepVerificationActivity();
                // Each password the user submits starts a withdrawal of the amount fixed when the
                // dialog was built.
                passwordFragment.setDelegate(1, password -> withdraw(fragment, amount, password, passwordFragment, fallbackToFragment, null));
                // The password screen is pushed only after its preload finishes.
                passwordFragment.preload(() -> fragment.presentFragment(passwordFragment));
            })
            .show();
    }

    /**
     * Entry point after a password is entered. It returns silently while a withdrawal for the same
     * account is pending, and otherwise marks the account busy and starts doWithdraw.
     */
    private static void withdraw(BaseFragment fragment, long amount, TLRPC.InputCheckPasswordSRP password, TwoStepVerificationActivity passwordFragment, Utilities.Callback2<TLRPC.InputCheckPasswordSRP, TwoStepVerificationActivity> fallbackToFragment, Runnable onWithdrawn) {
        int currentAccount = fragment.getCurrentAccount();
        if (withdrawing[currentAccount]) {
            return;
        }
        withdrawing[currentAccount] = true;
        doWithdraw(fragment, amount, password, passwordFragment, fallbackToFragment, onWithdrawn);
    }

    // Shows the alert for a password or session that is too fresh.
    // Returns true when the error was handled; leaves the screen open.
    private static boolean showTooFresh(TLRPC.TL_error error, TwoStepVerificationActivity passwordFragment) {
        if (error == null || error.text == null) {
            return false;
        }

        // Prefix match, because these error texts carry a suffix after the underscore.
        if (error.text.startsWith("PASSWORD_TOO_FRESH_") || error.text.startsWith("SESSION_TOO_FRESH_")) {
            // Returns true without a dialog when the screen is detached, so callers still stop and
            // treat the error as handled.
            if (passwordFragment.getContext() == null) {
                return true;
            }
            SpannableStringBuilder text = new SpannableStringBuilder();
            text.append(LocaleController.getString(R.string.WithdrawChannelAlertText));
            text.append("\n\n\u2022 ").append(AndroidUtilities.replaceTags(LocaleController.getString(R.string.EditAdminTransferAlertText1)));
            text.append("\n\u2022 ").append(AndroidUtilities.replaceTags(LocaleController.getString(R.string.EditAdminTransferAlertText2)));
            text.append("\n\n").append(LocaleController.getString(R.string.EditAdminTransferAlertText3));
            passwordFragment.showDialog(new AlertDialog.Builder(passwordFragment.getContext(), passwordFragment.getResourceProvider())
                .setTitle(LocaleController.getString(R.string.EditAdminTransferAlertTitle))
                .setMessage(text)
                .setPositiveButton(LocaleController.getString(R.string.OK), null)
                .create());
            return true;
        }
        return false;
    }

    /**
     * Runs in two steps: it gets a temporary password that lasts 60 seconds, then uses it to send
     * the withdrawal. Each step handles its own errors, hides the progress indicator and clears
     * the busy flag.
     */
    private static void doWithdraw(BaseFragment fragment, long amount, TLRPC.InputCheckPasswordSRP password, TwoStepVerificationActivity passwordFragment, Utilities.Callback2<TLRPC.InputCheckPasswordSRP, TwoStepVerificationActivity> fallbackToFragment, Runnable onWithdrawn) {
        int currentAccount = fragment.getCurrentAccount();
        ConnectionsManager connections = ConnectionsManager.getInstance(currentAccount);

        TL_account.getTmpPassword tmpReq = new TL_account.getTmpPassword();
        // A null password is sent as an empty check.
        tmpReq.password = password != null ? password : new TLRPC.TL_inputCheckPasswordEmpty();
        tmpReq.period = 60;
        connections.sendRequest(tmpReq, (tmpResponse, tmpError) -> AndroidUtilities.runOnUIThread(() -> {
            if (tmpError != null) {
                // The SRP parameters are stale. The current password settings are fetched, the SRP
                // answer is rebuilt from the password screen, and doWithdraw runs again. The busy
                // flag stays set during the retry.
                if ("SRP_ID_INVALID".equals(tmpError.text)) {
                    connections.sendRequest(new TL_account.getPassword(), (response2, error2) -> AndroidUtilities.runOnUIThread(() -> {
                        if (error2 == null) {
                            TL_account.Password currentPassword = (TL_account.Password) response2;
                            passwordFragment.setCurrentPasswordInfo(null, currentPassword);
                            TwoStepVerificationActivity.initPasswordNewAlgo(currentPassword);
                            doWithdraw(fragment, amount, passwordFragment.getNewSrpPassword(), passwordFragment, fallbackToFragment, onWithdrawn);
                        } else {
                            withdrawing[currentAccount] = false;
                            passwordFragment.needHideProgress();
                            BulletinFactory.showError(error2);
                        }
                    }), 8);
                    return;
                }
                // Every other error on this step ends the attempt, so the flag and the progress
                // indicator are cleared before the error is handled.
                withdrawing[currentAccount] = false;
                passwordFragment.needHideProgress();
                if (showTooFresh(tmpError, passwordFragment)) {
                    return;
                }
                // The account has no two-step password. The dialog offers to set one up, and the
                // password screen stays open behind it.
                if ("PASSWORD_MISSING".equals(tmpError.text)) {
                    passwordFragment.showDialog(new AlertDialog.Builder(passwordFragment.getContext(), passwordFragment.getResourceProvider())
                        .setTitle(LocaleController.getString(R.string.EditAdminTransferAlertTitle))
                        .setMessage(LocaleController.getString(R.string.GramEarningsWithdrawNoPassword))
                        .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
                        .setPositiveButton(LocaleController.getString(R.string.EditAdminTransferSetPassword), (d, i) -> passwordFragment.presentFragment(new TwoStepVerificationSetupActivity(6, null)))
                        .create());
                    return;
                }
                // a wrong password keeps the screen open for another attempt.
                if (!"PASSWORD_HASH_INVALID".equals(tmpError.text)) {
                    passwordFragment.finishFragment();
                }
                BulletinFactory.showError(tmpError);
                return;
            }

            // Second step: the withdrawal request, authorised by the temporary password just
            // received.
            TLRPC.TL_payments_withdrawStarsRevenueToWallet req = new TLRPC.TL_payments_withdrawStarsRevenueToWallet();
            req.ton = true;
            req.peer = MessagesController.getInstance(currentAccount).getInputPeer(UserConfig.getInstance(currentAccount).getClientUserId());
            // A response without an error is cast directly to tmpPassword.
            req.tmp_password = ((TL_account.tmpPassword) tmpResponse).tmp_password;

            connections.sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
                withdrawing[currentAccount] = false;
                // Either of these two error texts counts as the feature being disabled.
                boolean featureDisabled = error != null && ("API_WITHDRAWAL_FEATURE_DISABLED".equals(error.text) || "FEATURE_DISABLED".equals(error.text));
                // With a fallback, control passes to it together with the password and the screen.
                // It returns before hiding progress or closing the screen, so the fallback takes
                // over the screen from here.
                if (featureDisabled && fallbackToFragment != null) {
                    fallbackToFragment.run(password, passwordFragment);
                    return;
                }
                passwordFragment.needHideProgress();
                if (showTooFresh(error, passwordFragment)) {
                    return;
                }
                // Reached for success and for every error not handled above, so the password
                // screen always closes at this point.
                passwordFragment.finishFragment();
                if (error != null) {
                    if (error.text != null && error.text.startsWith("FLOOD_WAIT")) {
                        BulletinFactory.global().createSimpleBulletin(R.raw.error, LocaleController.getString(R.string.FloodWait)).show();
                        return;
                    }
                    // the temporary password expired or is invalid; ask to try again.
                    if (error.text != null && error.text.startsWith("TMP_PASSWORD")) {
                        BulletinFactory.global().createSimpleBulletin(R.raw.error, LocaleController.getString(R.string.GramEarningsWithdrawTryAgain)).show();
                        return;
                    }
                    // Known error texts map to specific messages; any other text gives 0 and the
                    // generic server error bulletin.
                    int textRes = switch (error.text) {
                        case "WALLET_CREATING" -> R.string.GiftOnchainErrorWalletCreating;
                        case "WALLET_UNAVAILABLE" -> R.string.GiftOnchainErrorWalletUnavailableFixed;
                        case "STARS_REVENUE_ONLY_TON" -> R.string.GramEarningsWithdrawOnlyTon;
                        case "AMOUNT_TOO_SMALL", "AVAILABLE_BALANCE_TOO_SMALL" -> R.string.GramEarningsWithdrawNothing;
                        // Reached only when no fallback was given, because with a fallback these
                        // errors return earlier.
                        case "API_WITHDRAWAL_FEATURE_DISABLED", "FEATURE_DISABLED" -> R.string.GramEarningsWithdrawUnavailable;
                        default -> 0;
                    };
                    if (textRes != 0) {
                        // purchase flows show the error globally instead of on the fragment.
                        (onWithdrawn != null ? BulletinFactory.global() : BulletinFactory.of(fragment))
                            .createSimpleBulletin(R.raw.error, LocaleController.getString(textRes))
                            .show();
                    } else {
                        BulletinFactory.showError(error);
                    }
                    return;
                }

                // The purchase flow replaces tracking with its own callback, so no pending row or
                // sent bulletin appears there.
                if (onWithdrawn != null) {
                    onWithdrawn.run();
                } else {
                    track(fragment, amount);
                    // Only the direct path with a fallback forces a reload of the TON
                    // transactions.
                    if (fallbackToFragment != null) {
                        StarsController.getTonInstance(currentAccount).invalidateTransactions(true);
                    }
                }
                // On every success, the revenue balance, bot transactions, revenue stats and
                // wallet state are all refreshed.
                StarsController.getTonInstance(currentAccount).invalidateBalance();
                BotStarsController.getInstance(currentAccount).invalidateTransactions(UserConfig.getInstance(currentAccount).getClientUserId(), true);
                BotStarsController.getInstance(currentAccount).getTONRevenueStats(UserConfig.getInstance(currentAccount).getClientUserId(), true);
                GramWallet.getInstance(currentAccount).invalidateState();
            }));
        }));
    }

    /**
     * Bulletin for a confirmed withdrawal, with an Open action that pushes the wallet screen onto
     * the same fragment.
     */
    private static void showSent(BaseFragment fragment, long amount) {
        BulletinFactory.of(fragment)
            .createSimpleBulletin(
                R.raw.contact_check,
                LocaleController.formatString(R.string.GramEarningsWithdrawSent, GramWallet.formatGramsWithUnit(amount)),
                withIcons(LocaleController.getString(R.string.GramEarningsWithdrawSentText)),
                LocaleController.getString(R.string.Open),
                () -> fragment.presentFragment(new WalletActivity())
            )
            .setDuration(5000)
            .show();
    }

    // A withdrawal in progress: shown as one pending row at once, then replaced with the
    // real transaction once it can be matched.
    private static final class Tracked {
        /**
         * Account index, also used as the index into tracked.
         */
        final int account;
        final long amount;
        /**
         * Random hex id used for the placeholder row and kept for the matched row, so the row id
         * stays stable.
         */
        final String key;
        /**
         * Server time in seconds, compared with transaction dates in isCandidate and shown as the
         * placeholder's date.
         */
        final int startedAt;
        /**
         * Local clock in ms, used only for the ten-minute expiry.
         */
        final long startedMs = System.currentTimeMillis();
        /**
         * Held weakly, so tracking does not keep a closed screen alive; onConfirmed checks whether
         * it still exists.
         */
        final WeakReference<BaseFragment> fragment;
        /**
         * Null until poll matches a transaction; after that, matches are made by this id alone.
         */
        String serverId;
        /**
         * Set once the matched transaction is no longer pending; poll stops as soon as it sees
         * this.
         */
        boolean confirmed;

        Tracked(int account, long amount, BaseFragment fragment) {
            this.account = account;
            this.amount = amount;
            this.key = Long.toHexString(Utilities.random.nextLong());
            this.startedAt = ConnectionsManager.getInstance(account).getCurrentTime();
            this.fragment = new WeakReference<>(fragment);
        }

        boolean expired() {
            return System.currentTimeMillis() - startedMs > TRACK_MS;
        }
    }

    /**
     * At most one withdrawal is tracked per account. A new track replaces the old one, whose
     * polling stops at its next identity check.
     */
    private static final Tracked[] tracked = new Tracked[UserConfig.MAX_ACCOUNT_COUNT];
    @SuppressWarnings("unchecked")
    private static final HashSet<String>[] remembered = new HashSet[UserConfig.MAX_ACCOUNT_COUNT];

    /**
     * Shows the pending row at once through notifyHistory, then starts polling.
     */
    private static void track(BaseFragment fragment, long amount) {
        int account = fragment.getCurrentAccount();
        Tracked t = new Tracked(account, amount, fragment);
        tracked[account] = t;
        notifyHistory(account);
        AndroidUtilities.runOnUIThread(() -> poll(t), POLL_MS / 4);
    }

    private static HashSet<String> remembered(int account) {
        // The first call copies the stored set into a new mutable HashSet, which later calls
        // reuse.
        if (remembered[account] == null) {
            remembered[account] = new HashSet<>(MessagesController.getMainSettings(account).getStringSet(PREF_WALLET_WITHDRAWS, Collections.emptySet()));
        }
        return remembered[account];
    }

    // Persists the ids of transactions that were withdrawals to the wallet.
    private static void remember(int account, String id) {
        HashSet<String> ids = remembered(account);
        // An id that is already present returns without writing preferences.
        if (!ids.add(id)) {
            return;
        }
        // keep the set bounded.
        if (ids.size() > MAX_REMEMBERED) {
            // Ids are dropped in HashSet iteration order, not by age, and the new id is always
            // kept. For example, at 101 ids one other id is removed, leaving 100.
            Iterator<String> it = ids.iterator();
            while (ids.size() > MAX_REMEMBERED && it.hasNext()) {
                if (!it.next().equals(id)) {
                    it.remove();
                }
            }
        }
        // A copy is saved, so the stored set is separate from the one this class keeps changing.
        MessagesController.getMainSettings(account).edit().putStringSet(PREF_WALLET_WITHDRAWS, new HashSet<>(ids)).apply();
    }

    /**
     * A candidate is an outgoing transaction, with a negative amount, to a
     * TL_starsTransactionPeerFragment peer. It must be dated no more than MATCH_SLACK_SECONDS
     * before the start and not already remembered, so an earlier withdrawal is not matched a
     * second time.
     */
    private static boolean isCandidate(Tracked t, TL_stars.StarsTransaction tx) {
        return tx != null
                && tx.id != null
                && tx.peer instanceof TL_stars.TL_starsTransactionPeerFragment
                && tx.amount != null
                && tx.amount.amount < 0
                && tx.date >= t.startedAt - MATCH_SLACK_SECONDS
                && !remembered(t.account).contains(tx.id);
    }

    private static void poll(Tracked t) {
        // Stops a poll chain whose Tracked has been replaced, cleared or confirmed.
        if (tracked[t.account] != t || t.confirmed) {
            return;
        }
        // On expiry the entry is cleared and history refreshed, which removes the placeholder.
        if (t.expired()) {
            tracked[t.account] = null;
            notifyHistory(t.account);
            return;
        }

        // Fetches only the first page of 10 TON transactions; an empty offset means the newest
        // page.
        TL_stars.TL_payments_getStarsTransactions req = new TL_stars.TL_payments_getStarsTransactions();
        req.ton = true;
        req.peer = new TLRPC.TL_inputPeerSelf();
        req.offset = "";
        req.limit = 10;

        ConnectionsManager.getInstance(t.account).sendRequest(req, (res, err) -> AndroidUtilities.runOnUIThread(() -> {
            // Checked again after the network round trip, because a new track or an expiry may
            // have replaced this one meanwhile.
            if (tracked[t.account] != t) {
                return;
            }
            if (res instanceof TL_stars.StarsStatus) {
                TL_stars.StarsStatus status = (TL_stars.StarsStatus) res;
                MessagesController.getInstance(t.account).putUsers(status.users, false);
                MessagesController.getInstance(t.account).putChats(status.chats, false);

                TL_stars.StarsTransaction row = null;
                for (TL_stars.StarsTransaction tx : status.history) {
                    // Before a match, the first candidate in the returned order is taken; after
                    // that, only the same id counts.
                    boolean match = t.serverId != null ? t.serverId.equals(tx.id) : isCandidate(t, tx);
                    if (match) {
                        row = tx;
                        break;
                    }
                }
                if (row != null) {
                    if (t.serverId == null) {
                        t.serverId = row.id;
                        // The id is saved at its first match, so fillHistory keeps showing it as a
                        // wallet row after tracking ends.
                        remember(t.account, row.id);
                    }
                    // The row is merged on every poll while it is pending, so its state stays
                    // current in the lists.
                    putRow(t.account, row);
                    // stop polling once the transaction is no longer pending.
                    if (!row.pending) {
                        t.confirmed = true;
                        onConfirmed(t);
                        return;
                    }
                }
            }
            // No match, a still-pending row, an error or an unexpected response all lead here, so
            // polling goes on until confirmation or expiry.
            AndroidUtilities.runOnUIThread(() -> poll(t), POLL_MS);
        }));
    }

    /**
     * Inserts the row into StarsController transaction lists 0 and 2. An entry with the same id is
     * replaced in place, otherwise the row goes at the front, and list 1 is left unchanged.
     */
    private static void putRow(int account, TL_stars.StarsTransaction row) {
        StarsController c = StarsController.getTonInstance(account);
        for (int type : new int[] { 0, 2 }) {
            ArrayList<TL_stars.StarsTransaction> list = c.transactions[type];
            boolean replaced = false;
            for (int i = 0; i < list.size(); i++) {
                if (row.id.equals(list.get(i).id)) {
                    list.set(i, row);
                    replaced = true;
                    break;
                }
            }
            if (!replaced) {
                list.add(0, row);
            }
        }
        notifyHistory(account);
    }

    /**
     * Refreshes balances and wallet state, then shows the sent bulletin if the screen is still the
     * one showing.
     */
    private static void onConfirmed(Tracked t) {
        StarsController.getTonInstance(t.account).invalidateBalance();
        BotStarsController.getInstance(t.account).getTONRevenueStats(UserConfig.getInstance(t.account).getClientUserId(), true);
        GramWallet.getInstance(t.account).invalidateState();

        BaseFragment fragment = t.fragment.get();
        // show the confirmation only if the fragment is still the current one.
        if (fragment != null && fragment.getParentActivity() != null && LaunchActivity.getLastFragment() == fragment) {
            showSent(fragment, t.amount);
        }
    }

    private static void notifyHistory(int account) {
        // Listeners of starTransactionsLoaded rebuild their history, which then runs fillHistory
        // again.
        NotificationCenter.getInstance(account).postNotificationName(NotificationCenter.starTransactionsLoaded);
    }

    // Shows the tracked withdrawal and remembered wallet withdrawals as wallet rows;
    // all other transactions are added as usual.
    public static void fillHistory(int account, int type, List<TL_stars.StarsTransaction> transactions, ArrayList<UItem> items, TransactionCell.SmartWalletAddressFormatter formatter) {
        // Builds list items from the given transactions. Matched or remembered withdrawals become
        // wallet rows with the user's wallet address as peer, and every other transaction is added
        // as a normal row.
        Tracked t = tracked[account];
        String address = GramWallet.getInstance(account).getAddress();
        // The formatter is reset and seeded with only the wallet address before any row is
        // created.
        formatter.clear();
        formatter.add(address);
        formatter.done();

        // The placeholder shows only before a match and before expiry, and never for type 1. Once
        // serverId is set, the real transaction takes its place with the same id.
        if (t != null && t.serverId == null && !t.expired() && type != 1) {
            TL_wallet.walletTransaction placeholder = new TL_wallet.walletTransaction();
            placeholder.id = ID_PREFIX + t.key;
            placeholder.pending = true;
            placeholder.amount = t.amount;
            placeholder.date = t.startedAt;
            placeholder.peer = new TransactionCell.EarningsWithdrawPeer(address);
            items.add(TransactionCell.Factory.of(placeholder, formatter));
        }

        HashSet<String> ids = remembered(account);
        for (TL_stars.StarsTransaction tx : transactions) {
            // A transaction stays a normal row when its id or amount is null, or when its id is
            // neither remembered nor the tracked serverId.
            if (tx.id == null || (!ids.contains(tx.id) && (t == null || !tx.id.equals(t.serverId))) || tx.amount == null) {
                items.add(StarsIntroActivity.StarsTransactionView.Factory.asTransaction(tx, false));
                continue;
            }
            TL_wallet.walletTransaction row = new TL_wallet.walletTransaction();
            // The tracked match keeps the placeholder's key, while other remembered withdrawals
            // use their own transaction id.
            row.id = ID_PREFIX + (t != null && tx.id.equals(t.serverId) ? t.key : tx.id);
            // A failed transaction is shown as failed and never as pending.
            row.pending = tx.pending && !tx.failed;
            row.failed = tx.failed;
            // Withdrawals are stored as negative amounts and shown positive, for example -250
            // becomes 250.
            row.amount = Math.abs(tx.amount.amount);
            row.date = tx.date;
            row.peer = new TransactionCell.EarningsWithdrawPeer(address);
            items.add(TransactionCell.Factory.of(row, formatter));
        }
    }

}
