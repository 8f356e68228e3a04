package org.telegram.ui.Stars;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;

import java.util.HashMap;

/**
 * The TON revenue stats of a dialog (the account's own for its user id), from
 * payments.getStarsRevenueStats; each load posts botStarsUpdated with the dialog id.
 */
public class BotStarsController {

    private static final BotStarsController[] instances = new BotStarsController[UserConfig.MAX_ACCOUNT_COUNT];

    public static BotStarsController getInstance(int account) {
        BotStarsController instance = instances[account];
        if (instance == null) {
            instances[account] = instance = new BotStarsController(account);
        }
        return instance;
    }

    private final int currentAccount;
    private final HashMap<Long, TLRPC.TL_payments_starsRevenueStats> tonStats = new HashMap<>();

    private BotStarsController(int account) {
        currentAccount = account;
    }

    /** The stats loaded last (null until the first load); reload asks the server again. */
    public TLRPC.TL_payments_starsRevenueStats getTONRevenueStats(long dialogId, boolean reload) {
        if (reload || !tonStats.containsKey(dialogId)) {
            TLRPC.TL_payments_getStarsRevenueStats req = new TLRPC.TL_payments_getStarsRevenueStats();
            req.ton = true;
            req.peer = dialogId == UserConfig.getInstance(currentAccount).getClientUserId() ? new TLRPC.TL_inputPeerSelf() : MessagesController.getInstance(currentAccount).getInputPeer(dialogId);
            ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (stats, error) -> {
                if (stats != null) {
                    tonStats.put(dialogId, stats);
                    NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.botStarsUpdated, dialogId);
                }
            });
        }
        return tonStats.get(dialogId);
    }

    /** The account's own TON transactions are those of its TON revenue. */
    public void invalidateTransactions(long dialogId, boolean all) {
        if (dialogId == UserConfig.getInstance(currentAccount).getClientUserId()) {
            StarsController.getTonInstance(currentAccount).invalidateTransactions(all);
        }
    }
}
