package org.telegram.ui.Wallet;

import static org.telegram.messenger.AndroidUtilities.dp;
import static org.telegram.messenger.LocaleController.getString;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalFragment;

import java.util.ArrayList;

/**
 * The wallet's home: the balance, the address (tap to copy), the actions and the history, as
 * GramWallet has them from the server. Only shown while the app config has walletAvailable.
 */
public class WalletActivity extends UniversalFragment implements NotificationCenter.NotificationCenterDelegate {

    private static final int BUTTON_ADDRESS = 1;
    private static final int BUTTON_SEND = 2;

    private GramWallet wallet;
    private TextView balanceView;
    private final TransactionCell.SmartWalletAddressFormatter formatter = new TransactionCell.SmartWalletAddressFormatter();
    private final Runnable onAvailabilityChanged = () -> AndroidUtilities.runOnUIThread(() -> {
        if (isAvailable()) {
            wallet.invalidateState();
        }
        if (listView != null) {
            listView.adapter.update(true);
        }
    });

    @Override
    public boolean onFragmentCreate() {
        wallet = GramWallet.getInstance(currentAccount);
        getNotificationCenter().addObserver(this, NotificationCenter.walletUpdate);
        MessagesController.getInstance(currentAccount).config.walletAvailable.addListener(onAvailabilityChanged);
        if (isAvailable()) {
            wallet.invalidateState();
        }
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        getNotificationCenter().removeObserver(this, NotificationCenter.walletUpdate);
        MessagesController.getInstance(currentAccount).config.walletAvailable.removeListener(onAvailabilityChanged);
        super.onFragmentDestroy();
    }

    private boolean isAvailable() {
        return MessagesController.getInstance(currentAccount).config.walletAvailable.get();
    }

    @Override
    public View createView(Context context) {
        balanceView = new TextView(context);
        balanceView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
        balanceView.setTypeface(AndroidUtilities.bold());
        balanceView.setGravity(Gravity.CENTER);
        balanceView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, getResourceProvider()));
        balanceView.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite, getResourceProvider()));
        balanceView.setPadding(0, dp(24), 0, dp(24));
        return super.createView(context);
    }

    @Override
    protected CharSequence getTitle() {
        return getString(R.string.Wallet);
    }

    @Override
    protected void fillItems(ArrayList<UItem> items, UniversalAdapter adapter) {
        if (!isAvailable()) {
            items.add(UItem.asShadow(getString(R.string.WalletUnavailable)));
            return;
        }
        if (!wallet.isReady()) {
            if (wallet.getError() != null) {
                items.add(UItem.asShadow(LocaleController.formatString(R.string.WalletLoadError, wallet.getError())));
            } else {
                items.add(UItem.asFlicker(0, 1));
            }
            return;
        }
        balanceView.setText(GramWallet.formatGramsBalanceWithUnit(wallet.getBalance(), false));
        items.add(UItem.asCustom(balanceView));
        items.add(UItem.asButton(BUTTON_ADDRESS, WalletEngine2.toUserFriendlyAddress(wallet.getAddress())));
        items.add(UItem.asShadow(null));
        items.add(UItem.asHeader(getString(R.string.WalletTransactions)));
        formatter.clear();
        for (TL_wallet.walletTransaction transaction : wallet.transactions) {
            if (transaction.peer instanceof TL_wallet.walletTransactionPeerUser) {
                formatter.add(WalletEngine2.toUserFriendlyAddress(((TL_wallet.walletTransactionPeerUser) transaction.peer).address));
            }
        }
        formatter.done();
        for (TL_wallet.walletTransaction transaction : wallet.transactions) {
            items.add(TransactionCell.Factory.of(transaction, formatter));
        }
        if (wallet.transactions.isEmpty()) {
            items.add(UItem.asShadow(getString(R.string.WalletNoTransactions)));
        } else if (!wallet.isHistoryEnd()) {
            items.add(UItem.asFlicker(-1, 1));
            wallet.loadMoreTransactions();
        }
    }

    @Override
    protected void onClick(UItem item, View view, int position, float x, float y) {
        if (item.id == BUTTON_ADDRESS && item.viewType == UniversalAdapter.VIEW_TYPE_BUTTON) {
            AndroidUtilities.addToClipboard(WalletEngine2.toUserFriendlyAddress(wallet.getAddress()));
            BulletinFactory.of(this).createSimpleBulletin(R.raw.copy, getString(R.string.WalletAddressCopiedBulletin)).show();
        }
    }

    @Override
    protected boolean onLongClick(UItem item, View view, int position, float x, float y) {
        return false;
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.walletUpdate && listView != null) {
            listView.adapter.update(true);
        }
    }
}
