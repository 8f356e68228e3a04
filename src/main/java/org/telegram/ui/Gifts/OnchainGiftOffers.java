/*
 * Sends an offer to buy a unique gift on-chain. intentRandomId keeps one random id per account and
 * gift slug for a given amount and duration. send asks the server for the offer's prepared message
 * under that id, then shows a confirm sheet from which the wallet sends it. Once the sheet reports
 * the offer sent, forgetIntents drops the stored id so the next offer gets a fresh one. The static
 * map of ids is shared by every caller.
 */
package org.telegram.ui.Gifts;

import android.content.Context;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Wallet.GramWallet;

import java.util.HashMap;

/**
 * Offers to buy someone's on-chain gift: the server prepares the offer's contract message (the
 * offered grams, held until the owner accepts or the offer runs out) and the wallet sends it.
 * A retry of the same offer keeps its random id, so the server counts it once.
 */
public class OnchainGiftOffers {

    /**
     * The key is account and slug; the value holds amount, duration and random id, in that order.
     */
    private static final HashMap<String, long[]> intents = new HashMap<>();

    public static long minAmount(TL_stars.TL_starGiftUnique gift) {
        // Puts a floor of 10_000_000 under the configured minimum. Both limits read the selected
        // account's config rather than a passed account.
        return Math.max(MessagesController.getInstance(org.telegram.messenger.UserConfig.selectedAccount).config.tonStarGiftResaleAmountMin.get(), 10_000_000L);
    }

    public static long maxAmount(TL_stars.TL_starGiftUnique gift) {
        return MessagesController.getInstance(org.telegram.messenger.UserConfig.selectedAccount).config.tonStarGiftResaleAmountMax.get();
    }

    /** The random id of this offer: the earlier one for the same amount and duration, else a new one. */
    public static void intentRandomId(int currentAccount, String slug, long amount, int duration, Utilities.Callback<Long> done) {
        // For example, account 0 and slug "abc" give the key "0_abc".
        String key = currentAccount + "_" + slug;
        long[] intent = intents.get(key);
        // An id is reused only on an exact match: resending the same amount and duration keeps it,
        // while changing either value replaces it with a new random id.
        if (intent == null || intent[0] != amount || intent[1] != duration) {
            intents.put(key, intent = new long[] { amount, duration, Utilities.random.nextLong() });
        }
        // Answers synchronously through the callback.
        done.run(intent[2]);
    }

    public static void forgetIntents(int currentAccount, String slug) {
        // Called after an offer is sent, so the next offer counts as new.
        intents.remove(currentAccount + "_" + slug);
    }

    public static void send(Context context, int currentAccount, TL_stars.TL_starGiftUnique gift, long ownerDialogId, long amount, int duration, long randomId, Theme.ResourcesProvider resourcesProvider, Utilities.Callback<Boolean> setLoading, BulletinFactory bulletinFactory, Runnable onSent, Runnable onFailed) {
        TL_stars.sendStarGiftOnchainOffer req = new TL_stars.sendStarGiftOnchainOffer();
        req.random_id = randomId;
        req.slug = gift.slug;
        req.amount = amount;
        req.duration = duration;
        // setLoading brackets the request: true now, and false as the first step of the reply,
        // which runs on the UI thread.
        setLoading.run(true);
        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, err) -> {
            setLoading.run(false);
            GramWallet.PreparedMessage prepared = null;
            // A payload that fails to parse counts as no message.
            try {
                if (res instanceof TL_stars.TL_payments_starGiftOnchainSalePayload) {
                    prepared = GramWallet.PreparedMessage.of((TL_stars.TL_payments_starGiftOnchainSalePayload) res);
                }
            } catch (Exception e) {
                prepared = null;
            }
            // The server error is shown only when no message came back; an unsignable message
            // shows the generic error.
            if (prepared == null || !prepared.isSignable()) {
                OnchainGiftSale.showError(context, currentAccount, resourcesProvider, bulletinFactory, prepared == null ? err : null);
                onFailed.run();
                return;
            }
            String giftName = OnchainGiftSale.giftName(gift);
            String owner = DialogObject.getShortName(currentAccount, ownerDialogId);
            OnchainGiftConfirmSheet sheet = new OnchainGiftConfirmSheet(context, currentAccount, gift, resourcesProvider);
            sheet.setTexts(LocaleController.getString(R.string.GiftOfferToBuyTitle), AndroidUtilities.replaceTags(LocaleController.formatString(R.string.GiftOnchainOfferConfirmText, OnchainGiftSale.gramText(amount), giftName, owner)));
            sheet.tableView.addRow(LocaleController.getString(R.string.GiftOnchainRowPrice), OnchainGiftSale.gramWithUsd(amount));
            // duration is in seconds and is shown in whole hours; 86400 gives 24.
            sheet.tableView.addRow(LocaleController.getString(R.string.GiftOfferDuration), LocaleController.formatPluralString("GiftOfferHours", duration / 3600));
            sheet.setConfirmText(LocaleController.getString(R.string.GiftOnchainOfferButtonSend)).setNotEnoughText(R.string.GiftOnchainOfferInsufficient).setMessage(prepared).setCallbacks(() -> {
                // Once the offer is sent, the stored id is dropped so a later offer is not merged
                // with this one.
                forgetIntents(currentAccount, gift.slug);
                onSent.run();
                OnchainGiftSale.showGlobalBulletin(gift, LocaleController.formatString(R.string.GiftOnchainOfferSent, giftName, owner));
            }, success -> {
                if (!success) {
                    OnchainGiftSale.showGlobalBulletin(gift, LocaleController.formatString(R.string.GiftOnchainFailed, giftName));
                }
            }, error -> {
                // Errors show on the sheet's own bulletin layer, and then the caller is told the
                // offer failed.
                OnchainGiftSale.showError(context, currentAccount, resourcesProvider, sheet.getBulletinFactory(), error);
                onFailed.run();
            }).show();
        });
    }
}
