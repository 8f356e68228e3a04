/*
 * A rounded pill that shows a localized title followed by one balance with its icon. The balance
 * comes from the GRAM wallet or from the Stars controller. While the pill is attached to a window,
 * it listens for walletUpdate and starTransactionsLoaded on its account and redraws on either.
 * setWalletBalance switches the pill to the wallet balance and also redraws once the wallet
 * reports it is ready.
 */
package org.telegram.ui.Stars;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.utils.tlutils.AmountUtils;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Wallet.GramWallet;

/** A pill over a sheet with the account's balance in one currency, kept up to date. */
public class BalanceCloud extends TextView implements NotificationCenter.NotificationCenterDelegate {

    private final int currentAccount;
    private final AmountUtils.Currency currency;
    /**
     * Set only by setWalletBalance and never cleared. Once true, the wallet balance is shown
     * whatever the currency is.
     */
    private boolean wallet;

    /**
     * Only styles the view. The text first appears on the first update(), which runs on attach or
     * in setWalletBalance.
     */
    public BalanceCloud(Context context, int currentAccount, AmountUtils.Currency currency, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.currentAccount = currentAccount;
        this.currency = currency;
        setGravity(Gravity.CENTER);
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        setTypeface(AndroidUtilities.bold());
        setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        setPadding(AndroidUtilities.dp(14), AndroidUtilities.dp(6), AndroidUtilities.dp(14), AndroidUtilities.dp(6));
        setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(16), Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider)));
    }

    /** Shows the wallet's GRAM balance (loading the wallet if needed). */
    public void setWalletBalance() {
        wallet = true;
        GramWallet gramWallet = GramWallet.getInstance(currentAccount);
        // Redraws once the wallet has loaded. The update() right after shows whatever balance the
        // wallet holds now.
        gramWallet.whenReady(this::update);
        update();
    }

    private void update() {
        // The wallet flag or the TON currency picks the GRAM figure with the gram icon. Otherwise
        // StarsController.getBalance is used, which may start a load whose reply posts
        // starTransactionsLoaded, and this view listens for it. Example: a Stars balance of 250
        // becomes "⭐️ 250", with the star turned into an icon at 0.9 of the text size.
        CharSequence amount = wallet || currency == AmountUtils.Currency.TON
            ? StarsIntroActivity.replaceStarsWithPlain(true, "⭐️ " + GramWallet.formatGramsBalance(GramWallet.getInstance(currentAccount).getBalance(), false), .9f)
            : StarsIntroActivity.replaceStarsWithPlain("⭐️ " + StarsController.getInstance(currentAccount).getBalance(), .9f);
        setText(new android.text.SpannableStringBuilder(LocaleController.getString(R.string.BalanceCloudTitle)).append(" ").append(amount));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Updates on attach because any change that came while the view was detached was not seen.
        NotificationCenter.getInstance(currentAccount).addObserver(this, NotificationCenter.walletUpdate);
        NotificationCenter.getInstance(currentAccount).addObserver(this, NotificationCenter.starTransactionsLoaded);
        update();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Mirrors onAttachedToWindow, so a detached view gets no more notifications from the
        // account's NotificationCenter.
        NotificationCenter.getInstance(currentAccount).removeObserver(this, NotificationCenter.walletUpdate);
        NotificationCenter.getInstance(currentAccount).removeObserver(this, NotificationCenter.starTransactionsLoaded);
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.walletUpdate || id == NotificationCenter.starTransactionsLoaded) {
            update();
        }
    }
}
