/*
 * Shows the account's TON revenue as a list. It asks the bot stars controller for the TON revenue
 * stats of the account's own user id and asks the TON stars controller for its transactions. It
 * rebuilds the list whenever either one reports new data. On each rebuild, fillItems reads both
 * from the controllers, shows a loading row until stats with a status are held, and otherwise
 * shows the balance block followed by the history. The balance block is a custom view built once
 * in createView, and fillItems rewrites its texts on every rebuild.
 */
package org.telegram.ui.TON;

import static org.telegram.messenger.AndroidUtilities.dp;
import static org.telegram.messenger.LocaleController.getString;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalFragment;
import org.telegram.ui.Stars.BotStarsController;
import org.telegram.ui.Stars.StarsController;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;
import org.telegram.ui.Wallet.GramWallet;
import org.telegram.ui.Wallet.TransactionCell;

import java.util.ArrayList;

/**
 * The account's TON earnings (the revenue of its channels and bots): the amount that can be
 * withdrawn, the balance, the button that withdraws to the wallet, and the revenue's history.
 */
public class GramEarningsActivity extends UniversalFragment implements NotificationCenter.NotificationCenterDelegate {

    /**
     * The client user id of currentAccount, set in onFragmentCreate; the revenue stats are
     * requested and read for this id.
     */
    private long selfId;
    private LinearLayout balanceLayout;
    private TextView availableView;
    private TextView balanceView;
    private ButtonWithCounterView withdrawButton;
    /**
     * One formatter is kept for all rebuilds and handed to fillHistory for the transaction rows.
     */
    private final TransactionCell.SmartWalletAddressFormatter formatter = new TransactionCell.SmartWalletAddressFormatter();

    @Override
    public boolean onFragmentCreate() {
        selfId = UserConfig.getInstance(currentAccount).getClientUserId();
        // Both observers are added before the requests below are sent, so the notifications that
        // announce loaded data reach didReceivedNotification.
        getNotificationCenter().addObserver(this, NotificationCenter.botStarsUpdated);
        getNotificationCenter().addObserver(this, NotificationCenter.starTransactionsLoaded);
        // The same getter is called with true here and with false in fillItems; a null result
        // there keeps the list on its loading row.
        BotStarsController.getInstance(currentAccount).getTONRevenueStats(selfId, true);
        StarsController.getTonInstance(currentAccount).invalidateTransactions(true);
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        // Removes the same two observers that onFragmentCreate added, so no notifications reach a
        // destroyed screen.
        getNotificationCenter().removeObserver(this, NotificationCenter.botStarsUpdated);
        getNotificationCenter().removeObserver(this, NotificationCenter.starTransactionsLoaded);
        super.onFragmentDestroy();
    }

    @Override
    public View createView(Context context) {
        // The balance block is built before super.createView because fillItems writes into
        // availableView and balanceView and adds the block as a custom item.
        balanceLayout = new LinearLayout(context);
        balanceLayout.setOrientation(LinearLayout.VERTICAL);
        balanceLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        balanceLayout.setPadding(dp(16), dp(16), dp(16), dp(16));
        availableView = new TextView(context);
        availableView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
        availableView.setTypeface(AndroidUtilities.bold());
        availableView.setGravity(Gravity.CENTER);
        availableView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, getResourceProvider()));
        balanceLayout.addView(availableView);
        balanceView = new TextView(context);
        balanceView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        balanceView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, getResourceProvider()));
        balanceLayout.addView(balanceView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, 0, 4, 0, 12));
        withdrawButton = new ButtonWithCounterView(context, getResourceProvider()).setRound();
        withdrawButton.setText(getString(R.string.GramEarningsWithdrawAll), false);
        // Withdrawal is handed to GramEarningsWithdraw, which gets both the fragment and the
        // button itself.
        withdrawButton.setOnClickListener(v -> GramEarningsWithdraw.showAvailable(this, withdrawButton));
        balanceLayout.addView(withdrawButton, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48));
        return super.createView(context);
    }

    @Override
    protected CharSequence getTitle() {
        return getString(R.string.GramEarningsTitle);
    }

    @Override
    protected void fillItems(ArrayList<UItem> items, UniversalAdapter adapter) {
        TLRPC.TL_payments_starsRevenueStats stats = BotStarsController.getInstance(currentAccount).getTONRevenueStats(selfId, false);
        // Until stats with a status are held, the list is a single loading row, and a later
        // botStarsUpdated rebuilds it.
        if (stats == null || stats.status == null) {
            items.add(UItem.asFlicker(0, 1));
            return;
        }
        items.add(UItem.asHeader(getString(R.string.GramEarningsAvailable)));
        // A missing amount shows as zero grams; the available and current balances are formatted
        // the same way, the latter inside the balance string.
        availableView.setText(GramWallet.formatGramsWithUnit(stats.status.available_balance != null ? stats.status.available_balance.amount : 0));
        balanceView.setText(org.telegram.messenger.LocaleController.formatString(R.string.GramEarningsBalance, GramWallet.formatGramsWithUnit(stats.status.current_balance != null ? stats.status.current_balance.amount : 0)));
        items.add(UItem.asCustom(balanceLayout));
        items.add(UItem.asShadow(getString(R.string.GramEarningsWithdrawInfo)));
        items.add(UItem.asHeader(getString(R.string.GramEarningsHistory)));
        // History rows come from slot 0 of the TON controller's transactions, formatted by the
        // shared formatter.
        GramEarningsWithdraw.fillHistory(currentAccount, 0, StarsController.getTonInstance(currentAccount).transactions[0], items, formatter);
    }

    @Override
    protected void onClick(UItem item, View view, int position, float x, float y) {
    }

    @Override
    protected boolean onLongClick(UItem item, View view, int position, float x, float y) {
        return false;
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        // Either notification rebuilds the whole list; nothing happens while the list view is not
        // yet created.
        if (id == NotificationCenter.botStarsUpdated || id == NotificationCenter.starTransactionsLoaded) {
            if (listView != null) {
                listView.adapter.update(true);
            }
        }
    }
}
