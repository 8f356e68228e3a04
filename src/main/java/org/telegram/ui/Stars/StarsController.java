/*
 * One class serves two sets of per-account singletons. getTonInstance's objects hold the TON
 * revenue transactions and balance. getInstance's objects hold the Stars balance and each
 * profile's unique gifts. Both kinds write the shared balance field, but they are separate
 * objects, so the two values never mix. Every reply is handled on the UI thread, where state is
 * changed and then either starTransactionsLoaded or starUserGiftsLoaded is posted.
 */
package org.telegram.ui.Stars;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessagesController;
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

    /**
     * Kept apart from the instances array below, so an account's TON controller and Stars
     * controller are distinct objects. The account index must be below MAX_ACCOUNT_COUNT.
     */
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
    /**
     * On a TON instance it is written by invalidateTransactions; on a Stars instance by
     * getBalance. It is 0 until a load succeeds.
     */
    public long balance;

    private StarsController(int account) {
        currentAccount = account;
    }

    /** Reloads the first page of the transactions (and the balance that comes with them). */
    public void invalidateTransactions(boolean all) {
        TL_stars.TL_payments_getStarsTransactions req = new TL_stars.TL_payments_getStarsTransactions();
        req.ton = true;
        req.peer = new TLRPC.TL_inputPeerSelf();
        // An empty offset with a limit of 50 asks for the first page, so every reload replaces the
        // lists rather than extending them.
        req.offset = "";
        req.limit = 50;
        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (status, error) -> {
            // A failed request leaves the old balance and lists as they are and posts nothing.
            if (status == null) {
                return;
            }
            balance = status.balance != null ? status.balance.amount : 0;
            // Clearing first keeps the three lists in step with the single page just received.
            for (ArrayList<TL_stars.StarsTransaction> list : transactions) {
                list.clear();
            }
            for (TL_stars.StarsTransaction tx : status.history) {
                transactions[0].add(tx);
                // Each transaction goes into list 0 and into exactly one of 1 or 2. An amount of
                // +3 lands in 0 and 1. An amount of −2, an amount of 0 or a missing amount lands
                // in 0 and 2.
                transactions[tx.amount != null && tx.amount.amount > 0 ? 1 : 2].add(tx);
            }
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.starTransactionsLoaded);
        });
    }

    /**
     * The balance comes with the transactions, so it is refreshed by the same first-page request.
     */
    public void invalidateBalance() {
        invalidateTransactions(true);
    }

    private static final StarsController[] instances = new StarsController[UserConfig.MAX_ACCOUNT_COUNT];

    /** The account's Stars side: its Stars balance, and the profiles' gifts. */
    public static StarsController getInstance(int account) {
        StarsController instance = instances[account];
        if (instance == null) {
            instances[account] = instance = new StarsController(account);
        }
        return instance;
    }

    /**
     * balanceLoading stops a second request while one is pending. balanceLoaded is set only on
     * success, so a failed load is retried on the next getBalance.
     */
    private boolean balanceLoaded, balanceLoading;
    private final java.util.HashMap<Long, ArrayList<TL_stars.TL_starGiftUnique>> profileGifts = new java.util.HashMap<>();

    /** The Stars balance (loaded on first use; starTransactionsLoaded tells when it changes). */
    public long getBalance() {
        // Returns at once with the current value, which is 0 before the first reply. Callers
        // redraw on starTransactionsLoaded.
        if (!balanceLoaded && !balanceLoading) {
            balanceLoading = true;
            TL_stars.getStarsStatus req = new TL_stars.getStarsStatus();
            req.peer = new TLRPC.TL_inputPeerSelf();
            ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (status, error) -> {
                balanceLoading = false;
                if (status == null) {
                    return;
                }
                balanceLoaded = true;
                balance = status.balance != null ? status.balance.amount : 0;
                NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.starTransactionsLoaded);
            });
        }
        return balance;
    }

    /** The gifts a profile shows (null until loaded; the load starts here). */
    public ArrayList<TL_stars.TL_starGiftUnique> getProfileGifts(long dialogId) {
        ArrayList<TL_stars.TL_starGiftUnique> gifts = profileGifts.get(dialogId);
        // Each call made while the map has no entry sends another request.
        if (gifts == null) {
            invalidateProfileGifts(dialogId);
        }
        return gifts;
    }

    /** Loads the profile's gifts again. */
    public void invalidateProfileGifts(long dialogId) {
        TL_stars.getSavedStarGifts req = new TL_stars.getSavedStarGifts();
        req.peer = MessagesController.getInstance(currentAccount).getInputPeer(dialogId);
        // With no input peer nothing is sent, and the map stays empty for that dialog.
        if (req.peer == null) {
            return;
        }
        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, error) -> {
            if (res == null) {
                return;
            }
            // The users are stored before starUserGiftsLoaded is posted, so listeners that redraw
            // can look them up.
            MessagesController.getInstance(currentAccount).putUsers(res.users, false);
            ArrayList<TL_stars.TL_starGiftUnique> gifts = new ArrayList<>();
            for (TL_stars.StarGift gift : res.gifts) {
                // Only unique gifts are kept; every other kind of saved gift is dropped.
                if (gift instanceof TL_stars.TL_starGiftUnique) {
                    gifts.add((TL_stars.TL_starGiftUnique) gift);
                }
            }
            profileGifts.put(dialogId, gifts);
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.starUserGiftsLoaded, dialogId);
        });
    }

    /** Reloads each loaded profile that shows the gift. */
    public void invalidateProfileGiftsWith(String slug) {
        // Walks a copy of the entries. The break means a profile is reloaded once even if it holds
        // the slug more than once.
        for (java.util.Map.Entry<Long, ArrayList<TL_stars.TL_starGiftUnique>> entry : new ArrayList<>(profileGifts.entrySet())) {
            for (TL_stars.TL_starGiftUnique gift : entry.getValue()) {
                if (android.text.TextUtils.equals(slug, gift.slug)) {
                    invalidateProfileGifts(entry.getKey());
                    break;
                }
            }
        }
    }

    /** Puts the fresher copy of a gift in place of the old one in the loaded profiles. */
    public void replaceUniqueGiftLocally(TL_stars.TL_starGiftUnique gift) {
        for (java.util.Map.Entry<Long, ArrayList<TL_stars.TL_starGiftUnique>> entry : profileGifts.entrySet()) {
            ArrayList<TL_stars.TL_starGiftUnique> gifts = entry.getValue();
            for (int i = 0; i < gifts.size(); i++) {
                // Swaps the object in place without asking the server, and posts
                // starUserGiftsLoaded for each match found.
                if (android.text.TextUtils.equals(gift.slug, gifts.get(i).slug)) {
                    gifts.set(i, gift);
                    NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.starUserGiftsLoaded, entry.getKey());
                }
            }
        }
    }

    /** The first attribute of the class, or null. */
    public static <T> T findAttribute(ArrayList<TL_stars.StarGiftAttribute> attributes, Class<T> cls) {
        // A null list is treated like an empty one and yields null.
        for (int i = 0; attributes != null && i < attributes.size(); i++) {
            if (cls.isInstance(attributes.get(i))) {
                return cls.cast(attributes.get(i));
            }
        }
        return null;
    }
}
