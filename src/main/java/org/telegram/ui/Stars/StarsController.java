package org.telegram.ui.Stars;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_stars;

import java.util.ArrayList;

/**
 * The account's TON revenue: its balance and its transactions (list 0 all, 1 incoming, 2
 * outgoing), from payments.getStarsTransactions. Each load posts starTransactionsLoaded.
 */
public class StarsController {

    private static final StarsController[] tonInstances = new StarsController[UserConfig.MAX_ACCOUNT_COUNT];

    public static StarsController getTonInstance(int account) {
        StarsController instance = tonInstances[account];
        if (instance == null) {
            tonInstances[account] = instance = new StarsController(account);
        }
        return instance;
    }

    private final int currentAccount;
    @SuppressWarnings("unchecked")
    public final ArrayList<TL_stars.StarsTransaction>[] transactions = new ArrayList[] { new ArrayList<>(), new ArrayList<>(), new ArrayList<>() };
    public long balance;

    private StarsController(int account) {
        currentAccount = account;
    }

    /** Reloads the first page of the transactions (and the balance that comes with them). */
    public void invalidateTransactions(boolean all) {
        TL_stars.TL_payments_getStarsTransactions req = new TL_stars.TL_payments_getStarsTransactions();
        req.ton = true;
        req.peer = new TLRPC.TL_inputPeerSelf();
        req.offset = "";
        req.limit = 50;
        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (status, error) -> {
            if (status == null) {
                return;
            }
            balance = status.balance != null ? status.balance.amount : 0;
            for (ArrayList<TL_stars.StarsTransaction> list : transactions) {
                list.clear();
            }
            for (TL_stars.StarsTransaction tx : status.history) {
                transactions[0].add(tx);
                transactions[tx.amount != null && tx.amount.amount > 0 ? 1 : 2].add(tx);
            }
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.starTransactionsLoaded);
        });
    }

    public void invalidateBalance() {
        invalidateTransactions(true);
    }
}
