/*
 * Runs the wallet-side sale flows for unique gifts: buying a listed lot, paying a Stars-priced lot
 * in GRAM, listing, changing the price and unlisting. Each flow sends a server request through
 * prepare or quoteStarsLot and turns the returned payload into a GramWallet.PreparedMessage tagged
 * with a pending wallet action. It then fills an OnchainGiftConfirmSheet, whose callbacks report
 * the sent, finished and failed states through global bulletins. After a listing change is sent,
 * syncGiftState polls the gift on a back-off schedule and replaces the local copies; syncGiftOwner
 * does the same for ownership. A static map keyed by account and slug holds Stars-lot payments for
 * a fixed time, and showError or showStarsLotError turn error codes into alert or bulletin texts
 * chosen by sale kind.
 */
package org.telegram.ui.Gifts;

import android.content.Context;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.AppGlobalConfig;
import org.telegram.messenger.BillingController;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.Emoji;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.utils.tlutils.AmountUtils;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLMethod;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.Bulletin;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.ButtonSpan;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.Stars.StarGiftSheet;
import org.telegram.ui.Stars.StarsController;
import org.telegram.ui.Stars.StarsIntroActivity;
import org.telegram.ui.TON.GramEarningsWithdraw;
import org.telegram.ui.Wallet.GramWallet;
import org.telegram.ui.Wallet.WalletActivity;

/**
 * On-chain gift sale flows: buying, listing, changing the price and unlisting.
 * <p>
 * Every action first has the server prepare the contract message and only then asks for
 * confirmation, so the sheet always carries the real transaction payload.
 * {@link OnchainGiftConfirmSheet} signs and sends it.
 */
public class OnchainGiftSale {
    /** GRAM kept aside from the withdrawable earnings to complete the fee claim. */
    private static final long EARNINGS_FEE_RESERVE = 100_000_000L;
    /**
     * Hold time for a Stars-lot payment: 600,000 ms, which is ten minutes of elapsed realtime. It
     * limits how long isStarsLotPaymentInFlight refuses a repeat payment and how long
     * watchStarsLotPurchase listens for the purchased gift.
     */
    private static final long STARS_LOT_PAYMENT_HOLD_MS = 600_000L;

    /**
     * Maps "account_slug" keys to the SystemClock.elapsedRealtime value taken when a payment was
     * marked in flight. An entry is added when a payment is sent or its outcome is uncertain, and
     * removed when the payment fails. Otherwise it expires lazily on the first check after the
     * hold time. The map is static, so it outlives any sheet and covers every account at once.
     */
    private static final HashMap<String, Long> starsLotPayments = new HashMap<>();

    /**
     * True only for a unique gift flagged with onchain_sale or fixed_sale. Any other StarGift
     * subclass gives false, and so does null, because instanceof is false for null.
     */
    public static boolean usesOnchainMarket(TL_stars.StarGift gift) {
        return gift instanceof TL_stars.TL_starGiftUnique && (((TL_stars.TL_starGiftUnique) gift).onchain_sale || ((TL_stars.TL_starGiftUnique) gift).fixed_sale);
    }

    /**
     * A lot counts as listed only when it uses the on-chain market and carries a non-empty
     * resell_amount list. syncGiftState compares this result with the state it expects.
     */
    public static boolean isOnchainLot(TL_stars.StarGift gift) {
        return usesOnchainMarket(gift) && gift.resell_amount != null && !gift.resell_amount.isEmpty();
    }

    /**
     * Reads the TON resell amount as nano units through asNano. A null gift yields 0, which buy
     * then uses both as the expected amount and as the balance threshold.
     */
    public static long price(TL_stars.StarGift gift) {
        return gift == null ? 0 : gift.getResellAmount(AmountUtils.Currency.TON).asNano();
    }

    /** Server-reported commission for a listed on-chain lot; -1 when not reported. */
    public static int feeBps(TL_stars.TL_starGiftUnique gift) {
        // Requires the tested flag bit to be set and fee_bps to be non-negative; otherwise returns
        // -1, which addSellerRows reads as no known rate and adds no rows. A reported 0 passes
        // through unchanged, so only the "you receive" row appears, and it equals the price.
        return gift != null && (gift.flags & 0x100000) != 0 && gift.fee_bps >= 0 ? gift.fee_bps : -1;
    }

    /** Platform commission withheld from a price. Overflow-safe split: price * bps could exceed long range. */
    public static long platformFee(long price, int feeBps) {
        // A zero or negative price or rate yields no fee. This also covers the -1 "unknown" rate
        // from feeBps.
        if (price <= 0 || feeBps <= 0) {
            return 0;
        }
        // Splits the price into whole blocks of 10,000 and a remainder, so neither product can
        // overflow; the result equals floor(price * feeBps / 10000). Example: price 12,345 at 250
        // bps gives 1 * 250 + 2,345 * 250 / 10,000 = 250 + 58 = 308, which is 308.625 rounded
        // down.
        return (price / 10000) * feeBps + (price % 10000) * feeBps / 10000;
    }

    /** What the seller receives: the price minus the platform commission; returns the price when no fee is reported. */
    public static long sellerAmount(long price, int feeBps) {
        // With the example above the seller receives 12,345 - 308 = 12,037. For a zero or negative
        // rate platformFee returns 0, so the full price comes back.
        return price - platformFee(price, feeBps);
    }

    /** Formats a commission rate, e.g. 1000 bps → "10%", 250 bps → "2.5%". */
    public static String feePercent(int feeBps) {
        // movePointLeft(2) turns basis points into percent. stripTrailingZeros together with
        // toPlainString avoids both "10.00" and the "1E+1" that stripping alone would print for
        // 1000 bps.
        return new BigDecimal(feeBps).movePointLeft(2).stripTrailingZeros().toPlainString() + "%";
    }

    /**
     * Adds the "fee" and "you receive" rows next to the asking price. The fee row carries the
     * commission rate as a badge; it is hidden when the server reported no commission, and both
     * rows when no fee rate is known at all.
     */
    static void addSellerRows(OnchainGiftConfirmSheet sheet, long price, int feeBps, Theme.ResourcesProvider resourcesProvider) {
        // With no known rate nothing is added, so the table keeps only the rows the caller adds
        // itself.
        if (feeBps < 0) {
            return;
        }
        // A zero rate skips the fee row but still adds "you receive", which then equals the price.
        if (feeBps > 0) {
            // The fee cell holds the fee amount followed by a ButtonSpan badge with the rate text
            // from feePercent, for example "2.5%" for 250 bps.
            sheet.tableView.addRow(LocaleController.getString(R.string.GiftOnchainOfferRowPlatformFee), TextUtils.concat(gramPlain(platformFee(price, feeBps)), " ", ButtonSpan.make(
                feePercent(feeBps), null, resourcesProvider
            )));
        }
        // The receive amount is the price minus the rounded-down fee, so fee plus receive always
        // adds back up to the price.
        sheet.tableView.addRow(LocaleController.getString(R.string.GiftOnchainRowYouReceive), gramPlain(sellerAmount(price, feeBps)));
    }

    /**
     * Buys an on-chain listed gift: the server builds the purchase transaction,
     * the confirmation sheet shows the recipient, the listed price, the contract fee and the
     * gift's attributes; on success the profile gifts are invalidated.
     *
     * @param recipientId 0 or the own id for a purchase for yourself, otherwise the recipient
     */
    public static void buy(Context context, int currentAccount, TL_stars.TL_starGiftUnique gift, long recipientId, TLRPC.TL_textWithEntities message, boolean upgrade, Theme.ResourcesProvider resourcesProvider, Utilities.Callback<Boolean> setLoading, BulletinFactory bulletinFactory, Runnable onSent, Runnable onPaid) {
        // A gift without a slug cannot be named in the request, so the call ends at once, with no
        // loading state and no error shown.
        if (gift == null || TextUtils.isEmpty(gift.slug)) {
            return;
        }
        long ownId = UserConfig.getInstance(currentAccount).getClientUserId();
        // Buying for yourself is sent with no peer. Both the own id and 0 collapse to toId 0,
        // which later picks the "you receive" row and the own-profile refresh instead of a
        // recipient row.
        long toId = recipientId == ownId ? 0 : recipientId;
        TLRPC.InputPeer peer = null;
        if (toId != 0) {
            peer = MessagesController.getInstance(currentAccount).getInputPeer(toId);
            // A recipient that MessagesController cannot resolve ends the flow without any message
            // to the user.
            if (peer == null) {
                return;
            }
        }
        long knownPrice = price(gift);
        // The balance is read once here. The earnings branch compares against this captured value
        // rather than reading it again.
        long walletBalance = GramWallet.getInstance(currentAccount).getBalance();
        // When the wallet alone cannot pay and earnings can be withdrawn, the earnings are loaded
        // first. The synchronous balance check further down is skipped on this path.
        if (walletBalance < knownPrice && GramEarningsWithdraw.isAvailable(currentAccount)) {
            if (setLoading != null) {
                setLoading.run(true);
            }
            GramEarningsWithdraw.loadForPurchase(currentAccount, (earnings, error) -> {
                if (setLoading != null) {
                    setLoading.run(false);
                }
                // Earnings are offered only if wallet plus earnings cover the price plus
                // EARNINGS_FEE_RESERVE. Example: price 5,000,000,000, balance 1,000,000,000 and
                // earnings 4,000,000,000 sum to 5,000,000,000, short of 5,100,000,000, so the
                // not-enough path runs instead.
                if (earnings > 0 && walletBalance + earnings >= knownPrice + EARNINGS_FEE_RESERVE) {
                    GramEarningsWithdraw.showUseForPurchase(context, currentAccount, earnings, knownPrice, resourcesProvider, setLoading, () -> {
                        // After the withdrawal flow completes, buy restarts from the top, so
                        // balance, price and earnings are all read again. If the balance now
                        // covers the price, the earnings branch is not taken.
                        buy(context, currentAccount, gift, recipientId, message, upgrade, resourcesProvider, setLoading, bulletinFactory, onSent, onPaid);
                    });
                    return;
                }
                // checkBalance is called with the not-enough text and its result is ignored, so
                // the flow ends here either way.
                OnchainGiftConfirmSheet.checkBalance(context, currentAccount, resourcesProvider, bulletinFactory, knownPrice, R.string.GiftOnchainNotEnoughToBuy);
            });
            return;
        }
        // With enough balance, or with no earnings to draw on, checkBalance decides synchronously,
        // and false ends the flow.
        if (!OnchainGiftConfirmSheet.checkBalance(context, currentAccount, resourcesProvider, bulletinFactory, knownPrice, R.string.GiftOnchainNotEnoughToBuy)) {
            return;
        }
        TL_stars.buyStarGiftOnchain req = new TL_stars.buyStarGiftOnchain();
        req.slug = gift.slug;
        // expected_amount is the price read from the local gift, or 0 when the gift has no TON
        // amount.
        req.expected_amount = knownPrice;
        req.peer = peer;
        req.message = message;
        req.show_name = upgrade;
        String giftName = giftName(gift);
        // The gift's fixed_sale flag only chooses error texts before a response arrives. After
        // that, the callback's fixed flag, taken from the response type, decides the rest.
        boolean fixedSale = gift.fixed_sale;
        long finalPrice = knownPrice;
        long finalOwnId = ownId;
        long finalToId = toId;
        // prepare delivers the message on the UI thread, together with the sale kind taken from
        // the response type.
        prepare(context, currentAccount, req, fixedSale, resourcesProvider, setLoading, bulletinFactory, (prepared, fixed) -> {
            // For a non-fixed lot the prepared amount must equal the listed price exactly.
            // Fixed-sale payloads may carry more and skip this check.
            if (!fixed && prepared.amount != finalPrice) {
                // The lot price changed between listing and buying: never send an off-list amount.
                showAlert(context, resourcesProvider, LocaleController.getString(byKind(fixed, R.string.GiftOnchainErrorPriceChanged, R.string.GiftOnchainErrorPriceChangedFixed, R.string.GiftOnchainErrorPriceChangedFixed)), fixed);
                return;
            }
            // Tags the message with a pending buy action for this gift before the sheet is built.
            // The sheet receives the message later through setMessage.
            prepared.withPending(new TL_wallet.walletOnchainGiftActionBuy(), gift);
            OnchainGiftConfirmSheet sheet = new OnchainGiftConfirmSheet(context, currentAccount, gift, resourcesProvider);
            // The GRAM amount in the confirmation text is the listed price, not the prepared
            // amount, which may include a contract fee.
            String gramsText = LocaleController.formatString(R.string.GiftOnchainGramAmount, AmountUtils.Amount.fromNano(finalPrice, AmountUtils.Currency.TON).asFormatString());
            sheet.setTexts(LocaleController.getString(R.string.GiftOnchainBuyConfirmTitle), AndroidUtilities.replaceTags(LocaleController.formatString(fixed ? R.string.GiftOnchainBuyConfirmTextFixed : R.string.GiftOnchainBuyConfirmText, giftName, gramsText)));
            sheet.tableView.addRow(LocaleController.getString(R.string.GiftOnchainRowPrice), gramWithUsd(finalPrice));
            // Any excess of the prepared amount over the price is shown as the contract fee.
            // Example: 5,050,000,000 prepared against a price of 5,000,000,000 adds a fee row of
            // 50,000,000. Non-fixed lots only get here with equal amounts, so in practice the row
            // appears for fixed sales.
            if (prepared.amount > finalPrice) {
                sheet.tableView.addRow(LocaleController.getString(R.string.GiftOnchainRowContractFee), gramPlain(prepared.amount - finalPrice));
            }
            if (finalToId != 0) {
                sheet.tableView.addRow(LocaleController.getString(R.string.WalletRecipient), DialogObject.getName(currentAccount, finalToId));
                // The gift message is rendered with its entities and emoji only when there is a
                // recipient and the text is non-empty.
                if (message != null && !TextUtils.isEmpty(message.text)) {
                    CharSequence text = new SpannableStringBuilder(message.text);
                    MessageObject.addEntitiesToText(text, message.entities, false, false, false, false);
                    sheet.tableView.addRow(LocaleController.getString(R.string.Message), Emoji.replaceEmoji(text, null, false));
                }
            } else {
                // For a self purchase, the "you receive" row shows the gift's name instead of an
                // amount.
                sheet.tableView.addRow(LocaleController.getString(R.string.GiftOnchainRowYouReceive), giftName);
            }
            addAttributeRows(sheet, gift);
            // Three callbacks follow. The first runs onSent and shows the "sent" bulletin, the
            // second receives a success flag, and the third shows errors on the sheet's own
            // bulletin factory, using the response's sale kind.
            sheet.setConfirmText(LocaleController.getString(R.string.GiftOnchainBuyConfirmButton)).setNotEnoughText(R.string.GiftOnchainNotEnoughToBuy).setMessage(prepared).setCallbacks(() -> {
                if (onSent != null) {
                    onSent.run();
                }
                showGlobalBulletin(gift, finalToId != 0 ? LocaleController.formatString(R.string.GiftOnchainBuySentTo, giftName, DialogObject.getShortName(currentAccount, finalToId)) : LocaleController.formatString(R.string.GiftOnchainBuySent, giftName));
            }, success -> {
                // A failed result only shows a bulletin: onPaid is not called and nothing is
                // invalidated.
                if (!success) {
                    showGlobalBulletin(gift, LocaleController.formatString(R.string.GiftOnchainFailed, giftName));
                    return;
                }
                if (onPaid != null) {
                    onPaid.run();
                }
                // Profile gift lists holding this slug are invalidated first, then the list of the
                // new owner, which is the recipient or the own user.
                StarsController.getInstance(currentAccount).invalidateProfileGiftsWith(gift.slug);
                if (finalToId != 0) {
                    StarsController.getInstance(currentAccount).invalidateProfileGifts(finalToId);
                    showGlobalBulletin(gift, LocaleController.formatString(R.string.GiftOnchainBoughtTo, giftName, DialogObject.getShortName(currentAccount, finalToId)));
                } else {
                    StarsController.getInstance(currentAccount).invalidateProfileGifts(finalOwnId);
                    // For a self purchase the wallet is also told that the collectible at
                    // gift_address has arrived.
                    GramWallet.getInstance(currentAccount).onCollectibleReceived(gift.gift_address);
                    showGlobalBulletin(gift, LocaleController.formatString(R.string.GiftOnchainBought, giftName));
                }
            }, error -> showError(context, currentAccount, resourcesProvider, sheet.getBulletinFactory(), error, fixed)).show();
        });
    }

    /**
     * A sellable gift whose only sale is the native Stars lot can still be paid from the wallet
     * in GRAM. On-chain and fixed-price sales stay ineligible.
     */
    public static boolean canPayStarsLotFromWallet(int currentAccount, TL_stars.TL_starGiftUnique gift, long toId) {
        // Any on-chain or fixed-price marker disqualifies the gift, and so do a TON-only resale, a
        // missing slug or a negative toId. Only the plain Stars lot stays eligible.
        if (gift == null || TextUtils.isEmpty(gift.slug) || gift.resale_ton_only || isOnchainLot(gift) || gift.onchain_sale || gift.fixed_sale || toId < 0) {
            return false;
        }
        AppGlobalConfig config = MessagesController.getInstance(currentAccount).config;
        // Both config switches must be on and the Stars resell amount must be positive, so a gift
        // with no Stars price gives false.
        return config.starsResaleTonTopupEnabled.get() && config.walletAvailable.get() && gift.getResellAmount(AmountUtils.Currency.STARS).asDecimal() > 0;
    }

    /**
     * Pays the native Stars lot in GRAM from the wallet: the server quotes the GRAM amount for
     * the Stars price, and the quote is renewed right before sending.
     */
    public static void buyStarsLot(Context context, int currentAccount, TL_stars.TL_starGiftUnique gift, long recipientId, TLRPC.TL_textWithEntities message, boolean upgrade, Theme.ResourcesProvider resourcesProvider, Utilities.Callback<Boolean> setLoading, BulletinFactory bulletinFactory, Runnable onSent, Runnable onPaid) {
        // Negative recipient ids are refused here as well, matching canPayStarsLotFromWallet.
        if (gift == null || TextUtils.isEmpty(gift.slug) || recipientId < 0) {
            return;
        }
        long ownId = UserConfig.getInstance(currentAccount).getClientUserId();
        long toId = recipientId == ownId ? 0 : recipientId;
        // The peer is resolved only for a recipient other than yourself. If that lookup fails, the
        // flow stops silently below.
        TLRPC.InputPeer peer = toId != 0 ? MessagesController.getInstance(currentAccount).getInputPeer(toId) : null;
        if (toId != 0 && peer == null) {
            return;
        }
        // If a payment for this account and slug was marked within the hold time, a new one is
        // refused with an alert. Expired holds are cleared by the check itself.
        if (isStarsLotPaymentInFlight(currentAccount, gift.slug)) {
            showAlert(context, resourcesProvider, LocaleController.getString(R.string.GiftStarsLotErrorInProgress));
            return;
        }
        // The Stars price is only displayed. The amount actually paid is the GRAM quote from the
        // server.
        long starPrice = gift.getResellAmount(AmountUtils.Currency.STARS).asDecimal();
        String giftName = giftName(gift);
        // Handles the first quote. With no prepared message the error is shown; otherwise the
        // balance is checked against the quote and the confirmation sheet is built.
        Utilities.Callback2<GramWallet.PreparedMessage, TLRPC.TL_error> afterQuote = (prepared, error) -> {
            if (prepared == null) {
                // Errors from the first quote go to the caller's bulletin factory. Errors raised
                // later use the sheet's own factory.
                showStarsLotError(context, currentAccount, resourcesProvider, bulletinFactory, error, toId);
                return;
            }
            // The balance is checked against the server's quote, not the Stars price. If it falls
            // short, the flow ends before any sheet appears.
            if (!OnchainGiftConfirmSheet.checkBalance(context, currentAccount, resourcesProvider, bulletinFactory, prepared.amount, R.string.GiftOnchainNotEnoughToBuy)) {
                return;
            }
            // quotedAmount stays fixed for this sheet, and the re-quote before sending must match
            // it exactly.
            long quotedAmount = prepared.amount;
            OnchainGiftConfirmSheet sheet = new OnchainGiftConfirmSheet(context, currentAccount, gift, resourcesProvider);
            String starsText = LocaleController.formatPluralStringComma("Stars", (int) starPrice);
            String gramsText = LocaleController.formatString(R.string.GiftOnchainGramAmount, AmountUtils.Amount.fromNano(quotedAmount, AmountUtils.Currency.TON).asFormatString());
            sheet.setTexts(LocaleController.getString(R.string.GiftStarsLotConfirmTitle), AndroidUtilities.replaceTags(toId != 0 ? LocaleController.formatString(R.string.GiftStarsLotConfirmTextTo, giftName, starsText, gramsText, DialogObject.getShortName(currentAccount, toId)) : LocaleController.formatString(R.string.GiftStarsLotConfirmText, giftName, starsText, gramsText)));
            sheet.tableView.addRow(LocaleController.getString(R.string.GiftOnchainRowPrice), StarsIntroActivity.replaceStarsWithPlain("⭐️ " + LocaleController.formatNumber(starPrice, ','), .8f));
            // The price row shows the Stars amount. The pay row shows the GRAM quote, with its USD
            // equivalent when a rate is loaded.
            sheet.tableView.addRow(LocaleController.getString(R.string.GiftStarsLotRowPay), gramWithUsd(quotedAmount));
            if (toId != 0) {
                sheet.tableView.addRow(LocaleController.getString(R.string.WalletRecipient), DialogObject.getName(currentAccount, toId));
                if (message != null && !TextUtils.isEmpty(message.text)) {
                    CharSequence text = new SpannableStringBuilder(message.text);
                    MessageObject.addEntitiesToText(text, message.entities, false, false, false, false);
                    sheet.tableView.addRow(LocaleController.getString(R.string.Message), Emoji.replaceEmoji(text, null, false));
                }
            } else {
                // For a self purchase there is no recipient or message row, only the gift's name.
                sheet.tableView.addRow(LocaleController.getString(R.string.GiftOnchainRowYouReceive), giftName);
            }
            addAttributeRows(sheet, gift);
            // The setBeforeSend hook receives a done callback and answers it with either the fresh
            // prepared message or null.
            sheet.setNote(LocaleController.formatString(R.string.GiftStarsLotNote, starsText)).setConfirmText(LocaleController.formatString(R.string.GiftStarsLotPayButton, gramsText)).setNotEnoughText(R.string.GiftOnchainNotEnoughToBuy).setMessage(prepared).setBeforeSend(done -> {
                // Re-quote right before sending; a moved price restarts the flow with a fresh confirmation.
                quoteStarsLot(currentAccount, gift, peer, message, upgrade, quotedAmount, null, (fresh, quoteError) -> {
                    // The re-quote sends quotedAmount as expected_amount and passes no loading
                    // callback. A missing quote, or one with any other amount, answers done with
                    // null.
                    if (fresh == null || fresh.amount != quotedAmount) {
                        done.run(null);
                        // A fresh quote with a different amount, or the server's price-changed
                        // code, dismisses the sheet and restarts buyStarsLot, so a new
                        // confirmation shows the new amount. Any other failure keeps the sheet
                        // open and shows the error on it.
                        if (fresh != null || quoteError != null && "STARGIFT_ONCHAIN_PRICE_CHANGED".equals(quoteError.text)) {
                            sheet.dismiss();
                            showGlobalBulletin(gift, LocaleController.getString(R.string.GiftStarsLotErrorPriceChanged));
                            buyStarsLot(context, currentAccount, gift, recipientId, message, upgrade, resourcesProvider, setLoading, bulletinFactory, onSent, onPaid);
                        } else {
                            showStarsLotError(context, currentAccount, resourcesProvider, sheet.getBulletinFactory(), quoteError, toId);
                        }
                        return;
                    }
                    done.run(fresh);
                });
            }).setCallbacks(() -> {
                // Once sent, the lot is held, so buyStarsLot refuses another payment for it during
                // the hold time. A watcher then refreshes profile gifts when the purchased gift's
                // service message arrives; the charged peer is the recipient or the own user.
                markStarsLotPayment(currentAccount, gift.slug, true);
                watchStarsLotPurchase(currentAccount, gift.slug, toId != 0 ? toId : ownId);
                if (onSent != null) {
                    onSent.run();
                }
                showGlobalBulletin(gift, LocaleController.formatString(R.string.GiftStarsLotSent, giftName));
            }, success -> {
                if (!success) {
                    // A failed payment releases the hold so it can be retried.
                    markStarsLotPayment(currentAccount, gift.slug, false);
                    showGlobalBulletin(gift, LocaleController.formatString(R.string.GiftOnchainFailed, giftName));
                    return;
                }
                // On success, the profile gift lists holding the slug are invalidated before
                // onPaid runs. Unlike buy, there is no per-peer invalidation here; the watcher
                // handles the charged peer when the service message arrives.
                StarsController.getInstance(currentAccount).invalidateProfileGiftsWith(gift.slug);
                if (onPaid != null) {
                    onPaid.run();
                }
                showGlobalBulletin(gift, LocaleController.formatString(R.string.GiftStarsLotPaid, giftName));
            }, sendError -> {
                // Send errors arrive here as plain strings, which showStarsLotError accepts
                // alongside TL_error.
                if ("WALLET_SEND_UNCERTAIN".equals(sendError)) {
                    // The transaction may still have gone through: keep the payment on hold
                    // and watch for the purchased gift.
                    markStarsLotPayment(currentAccount, gift.slug, true);
                    watchStarsLotPurchase(currentAccount, gift.slug, toId != 0 ? toId : ownId);
                }
                // Every send error is still reported, including the uncertain one that keeps the
                // hold.
                showStarsLotError(context, currentAccount, resourcesProvider, sheet.getBulletinFactory(), sendError, toId);
            }).show();
        };
        quoteStarsLot(currentAccount, gift, peer, message, upgrade, 0, setLoading, afterQuote);
    }

    private static boolean isStarsLotPaymentInFlight(int currentAccount, String slug) {
        // Keys join account and slug, so account 1 with slug "abc" gives "1_abc", and holds for
        // one account never block another.
        Long time = starsLotPayments.get(currentAccount + "_" + slug);
        if (time == null) {
            return false;
        }
        // elapsedRealtime keeps counting through device sleep and does not depend on the wall
        // clock. Example: an entry marked at 1,000,000 and checked at 1,700,000 has a 700,000 ms
        // gap, which exceeds the hold, so it is removed and false is returned.
        if (SystemClock.elapsedRealtime() - time > STARS_LOT_PAYMENT_HOLD_MS) {
            starsLotPayments.remove(currentAccount + "_" + slug);
            return false;
        }
        return true;
    }

    private static void markStarsLotPayment(int currentAccount, String slug, boolean inFlight) {
        String key = currentAccount + "_" + slug;
        // true stamps the current time, which restarts any existing hold. false drops the entry at
        // once.
        if (inFlight) {
            starsLotPayments.put(key, SystemClock.elapsedRealtime());
        } else {
            starsLotPayments.remove(key);
        }
    }

    /**
     * Watches new messages for the purchased gift's service message and refreshes the profile
     * gifts once it arrives; stops watching after the payment hold time.
     */
    private static void watchStarsLotPurchase(int currentAccount, String slug, long chargedPeerId) {
        NotificationCenter notificationCenter = NotificationCenter.getInstance(currentAccount);
        // A one-element array lets stopWatching refer to the observer that is created after it, so
        // it removes exactly the instance that was added.
        NotificationCenter.NotificationCenterDelegate[] observerHolder = new NotificationCenter.NotificationCenterDelegate[1];
        // Can run more than once: the first run removes the observer and clears the slot, so both
        // the timeout and the match path may call it safely.
        Runnable stopWatching = () -> {
            if (observerHolder[0] != null) {
                notificationCenter.removeObserver(observerHolder[0], NotificationCenter.didReceiveNewMessages);
                observerHolder[0] = null;
            }
        };
        observerHolder[0] = (id, account, args) -> {
            // Only didReceiveNewMessages events whose second argument is a list are inspected.
            // Other ids, and events with fewer arguments, are ignored.
            if (id != NotificationCenter.didReceiveNewMessages || args.length < 2 || !(args[1] instanceof ArrayList)) {
                return;
            }
            for (Object item : (ArrayList<?>) args[1]) {
                if (!(item instanceof MessageObject)) {
                    continue;
                }
                TLRPC.Message message = ((MessageObject) item).messageOwner;
                // Only service messages carrying the unique-gift action are considered, and the
                // gift's slug must match exactly.
                if (message == null || !(message.action instanceof TLRPC.TL_messageActionStarGiftUnique)) {
                    continue;
                }
                TL_stars.StarGift gift = ((TLRPC.TL_messageActionStarGiftUnique) message.action).gift;
                if (gift instanceof TL_stars.TL_starGiftUnique && TextUtils.equals(slug, ((TL_stars.TL_starGiftUnique) gift).slug)) {
                    StarsController starsController = StarsController.getInstance(currentAccount);
                    // Refreshes the lists holding the slug and the charged peer's profile, then
                    // stops watching at the first match, so later messages are not examined.
                    starsController.invalidateProfileGiftsWith(slug);
                    starsController.invalidateProfileGifts(chargedPeerId);
                    stopWatching.run();
                    return;
                }
            }
        };
        // The observer is registered on the account's own NotificationCenter, so messages arriving
        // for other accounts never reach it.
        notificationCenter.addObserver(observerHolder[0], NotificationCenter.didReceiveNewMessages);
        // The timeout is always scheduled. After an earlier match it finds the slot empty and does
        // nothing.
        AndroidUtilities.runOnUIThread(stopWatching, STARS_LOT_PAYMENT_HOLD_MS);
    }

    /**
     * Quotes (or re-quotes) the Stars-lot payment: the GRAM amount follows the Stars price,
     * so every (re-)preparation asks the server afresh.
     */
    private static void quoteStarsLot(int currentAccount, TL_stars.TL_starGiftUnique gift, TLRPC.InputPeer peer, TLRPC.TL_textWithEntities message, boolean upgrade, long expectedAmount, Utilities.Callback<Boolean> setLoading, Utilities.Callback2<GramWallet.PreparedMessage, TLRPC.TL_error> whenPrepared) {
        // Uses the same request type as buy. expectedAmount is 0 for the first quote and the
        // earlier quoted amount for the re-quote.
        TL_stars.buyStarGiftOnchain req = new TL_stars.buyStarGiftOnchain();
        req.slug = gift.slug;
        req.expected_amount = expectedAmount;
        req.peer = peer;
        req.message = message;
        req.show_name = upgrade;
        // Loading is shown only when a callback is passed, which the re-quote before sending does
        // not do.
        if (setLoading != null) {
            setLoading.run(true);
        }
        // The response is delivered on the UI thread through the runOnUIThread executor. The
        // trailing 2 is passed to sendRequestTyped unchanged.
        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (result, error) -> {
            if (setLoading != null) {
                setLoading.run(false);
            }
            GramWallet.PreparedMessage prepared = null;
            if (result instanceof TL_stars.TL_payments_starGiftOnchainSalePayload) {
                TL_stars.TL_payments_starGiftOnchainSalePayload signable = (TL_stars.TL_payments_starGiftOnchainSalePayload) result;
                // A quote is accepted only with an NFT address, a positive amount, a non-empty
                // payload and no gasless option. The fixed-sale payload type is never accepted
                // here.
                if (!TextUtils.isEmpty(signable.nft_address) && signable.amount > 0 && signable.payload != null && signable.payload.length > 0 && !signable.gasless_available) {
                    prepared = GramWallet.PreparedMessage.of(signable);
                }
            }
            if (prepared == null) {
                // A reply that is neither usable nor an error is reported as
                // WALLET_UNSUPPORTED_SEND_MODE, so whenPrepared always gets a non-null error
                // whenever the message is null.
                if (error == null) {
                    error = new TLRPC.TL_error();
                    error.text = "WALLET_UNSUPPORTED_SEND_MODE";
                }
                whenPrepared.run(null, error);
                return;
            }
            // The message is tagged as a pending buy action for the gift and marked with asTopUp
            // before it is handed on.
            prepared.withPending(new TL_wallet.walletOnchainGiftActionBuy(), gift).asTopUp();
            whenPrepared.run(prepared, null);
        }, 2);
    }

    private static void showStarsLotError(Context context, int currentAccount, Theme.ResourcesProvider resourcesProvider, BulletinFactory bulletinFactory, Object error, long toId) {
        // Accepts either a TL_error or a plain string code. Any other type, or a null, gives a
        // null code.
        String code = error instanceof TLRPC.TL_error ? ((TLRPC.TL_error) error).text : error instanceof String ? (String) error : null;
        if (code == null) {
            // A null code goes through the TL_error overload, which turns it into "NULL_ERROR".
            // That code matches no case, so it reaches showError's default bulletin.
            showError(context, currentAccount, resourcesProvider, bulletinFactory, (TLRPC.TL_error) null);
            return;
        }
        switch (code) {
            case "STARGIFT_ONCHAIN_SALE_DISABLED":
                showAlert(context, resourcesProvider, LocaleController.getString(R.string.GiftStarsLotErrorDisabled));
                return;
            case "STARGIFT_ONCHAIN_PRICE_CHANGED":
                showAlert(context, resourcesProvider, LocaleController.getString(R.string.GiftStarsLotErrorPriceChanged));
                return;
            case "STARGIFT_NOT_FOUND":
            case "STARGIFT_RESELL_NOT_ALLOWED":
                // A lot that is gone or can no longer be resold is shown as a bulletin when a
                // factory exists, and as an alert otherwise.
                if (bulletinFactory != null) {
                    bulletinFactory.createErrorBulletin(LocaleController.getString(R.string.GiftStarsLotErrorGone), resourcesProvider).show();
                } else {
                    showAlert(context, resourcesProvider, LocaleController.getString(R.string.GiftStarsLotErrorGone));
                }
                return;
            case "USER_DISALLOWED_STARGIFTS":
                // Without a recipient, the name argument is an empty string.
                showAlert(context, resourcesProvider, LocaleController.formatString(R.string.GiftStarsLotErrorDisallowed, toId != 0 ? DialogObject.getShortName(currentAccount, toId) : ""));
                return;
            case "STARGIFT_MESSAGE_INVALID":
                showAlert(context, resourcesProvider, LocaleController.getString(R.string.GiftStarsLotErrorMessage));
                return;
            case "PEER_INVALID":
                showAlert(context, resourcesProvider, LocaleController.getString(R.string.GiftStarsLotErrorRecipient));
                return;
            default:
                // Other codes use the general handler with no sale kind, so kind-dependent texts
                // take byKind's unknown choice.
                showError(context, currentAccount, resourcesProvider, bulletinFactory, code, null);
        }
    }

    /** Lists the gift for sale at the given GRAM price (nanograms). */
    public static void list(Context context, int currentAccount, TL_stars.TL_starGiftUnique gift, long priceNano, Theme.ResourcesProvider resourcesProvider, Utilities.Callback<Boolean> setLoading, BulletinFactory bulletinFactory, Runnable onSent) {
        if (gift == null || TextUtils.isEmpty(gift.slug)) {
            return;
        }
        // Listing sends the same update-price request as changePrice. Only the pending action, the
        // texts and the note differ.
        TL_stars.updateStarGiftOnchainPrice req = new TL_stars.updateStarGiftOnchainPrice();
        req.slug = gift.slug;
        req.amount = priceNano;
        String giftName = giftName(gift);
        // A three-way kind used for errors before the response: null when the gift is not
        // onchain_sale, otherwise its fixed_sale flag.
        Boolean fixed = gift.onchain_sale ? gift.fixed_sale : null;
        prepare(context, currentAccount, req, fixed, resourcesProvider, setLoading, bulletinFactory, (message, fixedSale) -> {
            TL_wallet.walletOnchainGiftActionChangePrice action = new TL_wallet.walletOnchainGiftActionChangePrice();
            // The pending change-price action carries only the new price. No old price is set when
            // listing.
            action.new_price = priceNano;
            message.withPending(action, gift);
            OnchainGiftConfirmSheet sheet = new OnchainGiftConfirmSheet(context, currentAccount, gift, resourcesProvider);
            // Title, text and note switch on the kind taken from the response, while errors raised
            // before the response use the three-way fixed value.
            sheet.setTexts(LocaleController.getString(fixedSale ? R.string.GiftOnchainSellFixed : R.string.GiftOnchainSellTitle), AndroidUtilities.replaceTags(LocaleController.formatString(fixedSale ? R.string.GiftOnchainSellFixedConfirmText : R.string.GiftOnchainSellConfirmText, giftName, gramText(priceNano))));
            sheet.tableView.addRow(LocaleController.getString(R.string.GiftOnchainRowPrice), gramWithUsd(priceNano));
            addSellerRows(sheet, priceNano, feeBps(gift), resourcesProvider);
            // The whole prepared amount is shown as the contract fee row, below the seller rows.
            sheet.tableView.addRow(LocaleController.getString(R.string.GiftOnchainRowContractFee), gramPlain(message.amount));
            addAttributeRows(sheet, gift);
            sheet.setNote(LocaleController.getString(fixedSale ? R.string.GiftOnchainSellNoteFixed : R.string.GiftOnchainSellHint)).setConfirmText(LocaleController.getString(R.string.GiftOnchainSellButton)).setNotEnoughText(R.string.GiftOnchainNotEnoughForFee).setMessage(message).setCallbacks(() -> {
                if (onSent != null) {
                    onSent.run();
                }
                showGlobalBulletin(gift, LocaleController.formatString(fixedSale ? R.string.GiftOnchainSellSentFixed : R.string.GiftOnchainSellSent, giftName));
                // Polls until the gift is reported as listed at exactly priceNano.
                syncGiftState(currentAccount, gift.slug, true, priceNano);
            }, success -> showGlobalBulletin(gift, LocaleController.formatString(!success ? R.string.GiftOnchainFailed : fixedSale ? R.string.GiftOnchainListedFixed : R.string.GiftOnchainListed, giftName)), error -> showError(context, currentAccount, resourcesProvider, sheet.getBulletinFactory(), error, fixedSale)).show();
        });
    }

    /** Changes the price of an already listed lot. */
    public static void changePrice(Context context, int currentAccount, TL_stars.TL_starGiftUnique gift, long priceNano, Theme.ResourcesProvider resourcesProvider, Utilities.Callback<Boolean> setLoading, BulletinFactory bulletinFactory, Runnable onSent) {
        if (gift == null || TextUtils.isEmpty(gift.slug)) {
            return;
        }
        TL_stars.updateStarGiftOnchainPrice req = new TL_stars.updateStarGiftOnchainPrice();
        req.slug = gift.slug;
        req.amount = priceNano;
        String giftName = giftName(gift);
        // The kind is taken from the gift before the response; the callback's own fixed flag, from the
        // response type, is what the sheet and errors use.
        boolean fixedSale = gift.fixed_sale;
        prepare(context, currentAccount, req, fixedSale, resourcesProvider, setLoading, bulletinFactory, (message, fixed) -> {
            TL_wallet.walletOnchainGiftActionChangePrice action = new TL_wallet.walletOnchainGiftActionChangePrice();
            // The gift's current TON price becomes old_price. Flag bit 1 is set only when that
            // price is positive, so an unknown old price is left out of the action.
            long oldPrice = gift.getResellAmount(AmountUtils.Currency.TON).asNano();
            if (oldPrice > 0) {
                action.flags |= 1;
                action.old_price = oldPrice;
            }
            action.new_price = priceNano;
            message.withPending(action, gift);
            OnchainGiftConfirmSheet sheet = new OnchainGiftConfirmSheet(context, currentAccount, gift, resourcesProvider);
            sheet.setTexts(LocaleController.getString(R.string.Gift2ChangePrice), AndroidUtilities.replaceTags(LocaleController.formatString(R.string.GiftOnchainChangePriceConfirmText, giftName, gramText(priceNano))));
            sheet.tableView.addRow(LocaleController.getString(R.string.GiftOnchainRowPrice), gramWithUsd(priceNano));
            // The seller rows use the new price, while the fee rate is read from the gift as it
            // was last fetched.
            addSellerRows(sheet, priceNano, feeBps(gift), resourcesProvider);
            sheet.tableView.addRow(LocaleController.getString(R.string.GiftOnchainRowContractFee), gramPlain(message.amount));
            sheet.setConfirmText(LocaleController.getString(R.string.Gift2ChangePrice)).setNotEnoughText(R.string.GiftOnchainNotEnoughForFee).setMessage(message).setCallbacks(() -> {
                if (onSent != null) {
                    onSent.run();
                }
                showGlobalBulletin(gift, LocaleController.formatString(R.string.GiftOnchainChangePriceSent, giftName));
                // Polls the same way as list, until the new price is reported.
                syncGiftState(currentAccount, gift.slug, true, priceNano);
            }, success -> showGlobalBulletin(gift, success ? LocaleController.formatString(R.string.GiftOnchainPriceChanged, giftName, gramText(priceNano)) : LocaleController.formatString(R.string.GiftOnchainFailed, giftName)), error -> showError(context, currentAccount, resourcesProvider, sheet.getBulletinFactory(), error, fixed)).show();
        });
    }

    /** Unlists (delists) the lot. */
    public static void cancel(Context context, int currentAccount, TL_stars.TL_starGiftUnique gift, Theme.ResourcesProvider resourcesProvider, Utilities.Callback<Boolean> setLoading, BulletinFactory bulletinFactory, Runnable onSent) {
        if (gift == null || TextUtils.isEmpty(gift.slug)) {
            return;
        }
        TL_stars.cancelStarGiftOnchainSale req = new TL_stars.cancelStarGiftOnchainSale();
        req.slug = gift.slug;
        String giftName = giftName(gift);
        // The gift's fixed_sale flag is the kind used if the request fails; once a response
        // arrives, its type decides the kind.
        prepare(context, currentAccount, req, gift.fixed_sale, resourcesProvider, setLoading, bulletinFactory, (message, fixedSale) -> {
            // The pending delist action carries no price.
            message.withPending(new TL_wallet.walletOnchainGiftActionDelist(), gift);
            OnchainGiftConfirmSheet sheet = new OnchainGiftConfirmSheet(context, currentAccount, gift, resourcesProvider);
            sheet.setTexts(LocaleController.formatString(R.string.Gift2UnlistTitle, giftName), LocaleController.getString(fixedSale ? R.string.GiftOnchainUnlistConfirmTextFixed : R.string.GiftOnchainUnlistConfirmText));
            sheet.tableView.addRow(LocaleController.getString(R.string.GiftOnchainRowContractFee), gramPlain(message.amount));
            sheet.setConfirmText(LocaleController.getString(R.string.Gift2ActionUnlist)).setNotEnoughText(R.string.GiftOnchainNotEnoughForFee).setMessage(message).setCallbacks(() -> {
                if (onSent != null) {
                    onSent.run();
                }
                showGlobalBulletin(gift, LocaleController.formatString(R.string.GiftOnchainUnlistSent, giftName));
                // Polls until the gift no longer counts as a listed lot. An expected price of 0
                // means no price is compared.
                syncGiftState(currentAccount, gift.slug, false, 0);
            }, success -> showGlobalBulletin(gift, LocaleController.formatString(success ? R.string.GiftOnchainUnlisted : R.string.GiftOnchainFailed, giftName)), error -> showError(context, currentAccount, resourcesProvider, sheet.getBulletinFactory(), error, fixedSale)).show();
        });
    }

    /**
     * After a list/unlist/price-change transaction is sent, re-fetches the gift until the server
     * reports the expected state (or the attempts run out) and replaces it locally.
     */
    public static void syncGiftState(int currentAccount, String slug, boolean expectListed, long expectedPrice) {
        // An empty slug is ignored. Otherwise attempt 0 starts, and its first fetch runs after 3
        // s.
        if (TextUtils.isEmpty(slug)) {
            return;
        }
        syncGiftState(currentAccount, slug, expectListed, expectedPrice, 0);
    }

    // Delays between the re-fetch attempts after a sale or ownership transaction.
    private static final int[] SYNC_DELAYS_MS = {3000, 3000, 4000, 5000, 10000, 15000, 30000, 60000};
    /**
     * Owner sync waits longer between fetches: 5+10+15+30+60+120+180+300 s adds up to 720 s, or
     * twelve minutes, over eight fetches, against 130 s for SYNC_DELAYS_MS.
     */
    private static final int[] OWNER_SYNC_DELAYS_MS = {5000, 10000, 15000, 30000, 60000, 120000, 180000, 300000};

    /**
     * Each attempt waits its own delay on the UI thread, sends getUniqueStarGift, and schedules
     * the next attempt from the response.
     */
    private static void syncGiftState(int currentAccount, String slug, boolean expectListed, long expectedPrice, int attempt) {
        AndroidUtilities.runOnUIThread(() -> {
            TL_stars.getUniqueStarGift req = new TL_stars.getUniqueStarGift();
            req.slug = slug;
            // The network callback is moved back onto the UI thread before the gift is read or any
            // local state is touched.
            ConnectionsManager.getInstance(currentAccount).sendRequest(req, (res, err) -> AndroidUtilities.runOnUIThread(() -> {
                TL_stars.TL_starGiftUnique gift = null;
                if (res instanceof TL_stars.TL_payments_uniqueStarGift) {
                    TL_stars.TL_payments_uniqueStarGift response = (TL_stars.TL_payments_uniqueStarGift) res;
                    // Users and chats from the response are cached before the gift is used.
                    MessagesController.getInstance(currentAccount).putUsers(response.users, false);
                    MessagesController.getInstance(currentAccount).putChats(response.chats, false);
                    if (response.gift instanceof TL_stars.TL_starGiftUnique) {
                        gift = (TL_stars.TL_starGiftUnique) response.gift;
                    }
                }
                // A missing gift or a not yet expected state is retried while attempts remain.
                boolean settled = gift != null && isOnchainLot(gift) == expectListed && (!expectListed || expectedPrice == 0 || gift.getResellAmount(AmountUtils.Currency.TON).asNano() == expectedPrice);
                // Settled means the gift was fetched and its listed state matches. When it is
                // expected to be listed with a nonzero price, that TON price must also match.
                // Example: expecting 2,000,000,000 while the server still shows 1,500,000,000
                // schedules another attempt.
                if (!settled && attempt + 1 < SYNC_DELAYS_MS.length) {
                    syncGiftState(currentAccount, slug, expectListed, expectedPrice, attempt + 1);
                    return;
                }
                // After the last attempt, the fetched gift replaces the local copies even if it
                // never settled. Only a fetch that returned no gift leaves them unchanged.
                if (gift != null) {
                    GramWallet.getInstance(currentAccount).getCollectibles().replaceGift(gift);
                    StarsController.getInstance(currentAccount).replaceUniqueGiftLocally(gift);
                    // The wallet collectibles, the stars cache and ResaleGiftsFragment all receive
                    // the same fetched instance.
                    ResaleGiftsFragment.onLotSynced(currentAccount, gift);
                }
            }));
        }, SYNC_DELAYS_MS[attempt]);
    }

    /**
     * Re-fetches the gift until its owner address is the own wallet (or empty when it left the
     * wallet), then updates it locally and refreshes the own profile gifts.
     */
    public static void syncGiftOwner(int currentAccount, String slug, boolean receivedByMe) {
        if (TextUtils.isEmpty(slug)) {
            return;
        }
        // Attempt 0 waits 5 s before the first fetch.
        syncGiftOwner(currentAccount, slug, receivedByMe, 0);
    }

    private static void syncGiftOwner(int currentAccount, String slug, boolean receivedByMe, int attempt) {
        AndroidUtilities.runOnUIThread(() -> {
            TL_stars.getUniqueStarGift req = new TL_stars.getUniqueStarGift();
            req.slug = slug;
            ConnectionsManager.getInstance(currentAccount).sendRequest(req, (res, err) -> AndroidUtilities.runOnUIThread(() -> {
                TL_stars.TL_starGiftUnique gift = null;
                if (res instanceof TL_stars.TL_payments_uniqueStarGift) {
                    TL_stars.TL_payments_uniqueStarGift response = (TL_stars.TL_payments_uniqueStarGift) res;
                    MessagesController.getInstance(currentAccount).putUsers(response.users, false);
                    MessagesController.getInstance(currentAccount).putChats(response.chats, false);
                    if (response.gift instanceof TL_stars.TL_starGiftUnique) {
                        gift = (TL_stars.TL_starGiftUnique) response.gift;
                    }
                }
                // For a received gift, the owner address must equal the own wallet address by
                // addressEquals. For a gift that left the wallet, the owner address must be empty.
                boolean settled = gift != null && (receivedByMe ? GramWallet.addressEquals(gift.owner_address, GramWallet.getInstance(currentAccount).getAddress()) : TextUtils.isEmpty(gift.owner_address));
                // Unlike syncGiftState, running out of attempts here updates nothing locally.
                if (!settled) {
                    // Retry while the server still reports another owner.
                    if (attempt + 1 < OWNER_SYNC_DELAYS_MS.length) {
                        // Attempts 0 to 7 use the eight delays in turn. After attempt 7 the sync
                        // stops without any notice.
                        syncGiftOwner(currentAccount, slug, receivedByMe, attempt + 1);
                    }
                    return;
                }
                // Only a received gift is put into the wallet collectibles. Both cases replace the
                // cached gift and refresh the own profile gifts.
                if (receivedByMe) {
                    GramWallet.getInstance(currentAccount).getCollectibles().replaceGift(gift);
                }
                StarsController.getInstance(currentAccount).replaceUniqueGiftLocally(gift);
                StarsController.getInstance(currentAccount).invalidateProfileGifts(UserConfig.getInstance(currentAccount).getClientUserId());
            }));
        }, OWNER_SYNC_DELAYS_MS[attempt]);
    }

    public static void addAttributeRows(OnchainGiftConfirmSheet sheet, TL_stars.StarGift gift) {
        // Each attribute is looked up by its class. A missing one is skipped by addAttributeRow,
        // and rows always appear in model, symbol, backdrop order.
        TL_stars.starGiftAttributeModel model = StarsController.findAttribute(gift.attributes, TL_stars.starGiftAttributeModel.class);
        TL_stars.starGiftAttributePattern pattern = StarsController.findAttribute(gift.attributes, TL_stars.starGiftAttributePattern.class);
        TL_stars.starGiftAttributeBackdrop backdrop = StarsController.findAttribute(gift.attributes, TL_stars.starGiftAttributeBackdrop.class);
        addAttributeRow(sheet, LocaleController.getString(R.string.Gift2AttributeModel), model);
        addAttributeRow(sheet, LocaleController.getString(R.string.Gift2AttributeSymbol), pattern);
        addAttributeRow(sheet, LocaleController.getString(R.string.Gift2AttributeBackdrop), backdrop);
    }

    private static void addAttributeRow(OnchainGiftConfirmSheet sheet, CharSequence title, TL_stars.StarGiftAttribute attribute) {
        if (attribute == null) {
            return;
        }
        Integer[] color = new Integer[1];
        // getRarityName fills color[0] through the one-element array. An empty rarity is passed as
        // null, so no rarity text is shown, and color[0] may stay null.
        CharSequence rarity = StarGiftSheet.getRarityName(attribute.rarity, color);
        sheet.tableView.addRow(title, attribute.name, TextUtils.isEmpty(rarity) ? null : rarity, null, color[0]);
    }

    public static String gramText(long amount) {
        // Sentence form that puts GramWallet.formatGrams into the amount template. gramPlain
        // builds the form used in table cells.
        return LocaleController.formatString(R.string.GiftOnchainGramAmount, GramWallet.formatGrams(amount));
    }

    public static CharSequence gramPlain(long amount) {
        // Prefixes the formatted amount with "⭐️ " and passes the text to replaceStarsWithPlain at
        // 0.8 scale. gramStruck relies on the space after the prefix.
        return StarsIntroActivity.replaceStarsWithPlain(true, "⭐️ " + AmountUtils.Amount.fromNano(amount, AmountUtils.Currency.TON).asFormatString(), .8f);
    }

    public static CharSequence gramStruck(long amount) {
        SpannableStringBuilder sb = new SpannableStringBuilder(gramPlain(amount));
        // The strike begins after the first space, so the prefix is not struck. With no space,
        // indexOf gives -1 and the whole text is struck.
        sb.setSpan(new StrikethroughSpan(), TextUtils.indexOf(sb, ' ') + 1, sb.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    /** "⭐️ 17.62 (~$42.87)" — the USD part shown only when the live rate is loaded. */
    public static CharSequence gramWithUsd(long amount) {
        SpannableStringBuilder sb = new SpannableStringBuilder(gramPlain(amount));
        // The USD part is appended only when usd returns non-null.
        String usd = usd(amount);
        if (usd != null) {
            sb.append(" (~").append(usd).append(")");
        }
        return sb;
    }

    /** The USD equivalent as a currency string, or null when the live rate is not loaded yet. */
    public static String usd(long amount) {
        double usd = AmountUtils.Amount.fromNano(amount, AmountUtils.Currency.TON).convertToUsd();
        // Any non-positive conversion counts as no rate loaded. Cents are truncated, not rounded:
        // 42.876 becomes 4,287 and is formatted with two decimals as 42.87.
        return usd <= 0 ? null : BillingController.getInstance().formatCurrency((long) (usd * 100), "USD", 2);
    }

    private static int byKind(Boolean fixed, int fragment, int fixedSale, int unknown) {
        // Picks one of three string ids from a three-way kind: null gives unknown, true gives
        // fixedSale, and false gives the id passed as fragment. Example: byKind(null, a, b, c)
        // returns c.
        return fixed == null ? unknown : fixed ? fixedSale : fragment;
    }

    /**
     * Shared by buy, list, changePrice and cancel. It sends the request, turns the payload into a
     * PreparedMessage, and calls whenPrepared on the UI thread with the message and whether the
     * response was the fixed-sale type.
     */
    private static void prepare(Context context, int currentAccount, TLMethod<TL_stars.StarGiftOnchainSalePayload> request, Boolean fixed, Theme.ResourcesProvider resourcesProvider, Utilities.Callback<Boolean> setLoading, BulletinFactory bulletinFactory, Utilities.Callback2<GramWallet.PreparedMessage, Boolean> whenPrepared) {
        if (setLoading != null) {
            setLoading.run(true);
        }
        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(request, AndroidUtilities::runOnUIThread, (result, error) -> {
            // Loading is cleared before any outcome is handled, so every path, errors included,
            // ends the loading state.
            if (setLoading != null) {
                setLoading.run(false);
            }
            GramWallet.PreparedMessage prepared = null;
            // The kind passed on comes from the response type, not from the caller's fixed
            // argument.
            boolean fixedSale = result instanceof TL_stars.TL_payments_starGiftOnchainFixedSalePayload;
            // Building a PreparedMessage may throw. The exception is logged and shown as an
            // unsupported send mode instead of escaping the callback.
            try {
                if (fixedSale) {
                    TL_stars.TL_payments_starGiftOnchainFixedSalePayload signable = (TL_stars.TL_payments_starGiftOnchainFixedSalePayload) result;
                    // A fixed-sale payload needs at least one message, and a regular one needs a
                    // non-empty NFT address.
                    if (signable.messages != null && !signable.messages.isEmpty()) {
                        prepared = GramWallet.PreparedMessage.of(signable);
                    }
                } else if (result instanceof TL_stars.TL_payments_starGiftOnchainSalePayload) {
                    TL_stars.TL_payments_starGiftOnchainSalePayload signable = (TL_stars.TL_payments_starGiftOnchainSalePayload) result;
                    if (!TextUtils.isEmpty(signable.nft_address)) {
                        prepared = GramWallet.PreparedMessage.of(signable);
                    }
                }
            } catch (Exception e) {
                FileLog.e(e);
                showError(context, currentAccount, resourcesProvider, bulletinFactory, "WALLET_UNSUPPORTED_SEND_MODE", fixedSale);
                return;
            }
            // Without a usable payload, the server error, which may be null, is shown with the
            // caller's kind, because the response gave no kind of its own.
            if (prepared == null) {
                showError(context, currentAccount, resourcesProvider, bulletinFactory, error, fixed);
                return;
            }
            // Payloads that parsed but cannot be signed end here, and no sheet is shown.
            if (!prepared.isSignable()) {
                showError(context, currentAccount, resourcesProvider, bulletinFactory, "WALLET_UNSUPPORTED_SEND_MODE", fixedSale);
                return;
            }
            whenPrepared.run(prepared, fixedSale);
        });
    }

    public static void showNotEnough(Context context, int currentAccount, Theme.ResourcesProvider resourcesProvider, BulletinFactory bulletinFactory, CharSequence message) {
        // Offers a top-up button that opens the wallet QR alert; "not now" only closes the dialog.
        new AlertDialog.Builder(context, resourcesProvider)
            .setTitle(LocaleController.getString(R.string.WalletNotEnoughGram))
            .setMessage(message)
            .setNegativeButton(LocaleController.getString(R.string.WalletNotNow), null)
            .setPositiveButton(LocaleController.getString(R.string.WalletTopUp), (dialog, which) -> WalletActivity.openWalletQRAlert(context, currentAccount, resourcesProvider))
            .show();
    }

    public static void showError(Context context, int currentAccount, Theme.ResourcesProvider resourcesProvider, BulletinFactory bulletinFactory, TLRPC.TL_error error) {
        // Without a kind, kind-dependent texts fall to byKind's unknown choice.
        showError(context, currentAccount, resourcesProvider, bulletinFactory, error, null);
    }

    public static void showError(Context context, int currentAccount, Theme.ResourcesProvider resourcesProvider, BulletinFactory bulletinFactory, TLRPC.TL_error error, Boolean fixed) {
        // A null error, or one without text, becomes "NULL_ERROR". No case matches it, so it
        // reaches the default bulletin.
        showError(context, currentAccount, resourcesProvider, bulletinFactory, error != null && error.text != null ? error.text : "NULL_ERROR", fixed);
    }

    public static void showError(Context context, int currentAccount, Theme.ResourcesProvider resourcesProvider, BulletinFactory bulletinFactory, String error) {
        showError(context, currentAccount, resourcesProvider, bulletinFactory, error, null);
    }

    public static void showError(Context context, int currentAccount, Theme.ResourcesProvider resourcesProvider, BulletinFactory bulletinFactory, String error, Boolean fixed) {
        CharSequence message;
        boolean small = false;
        // Most codes pick a message and continue to the shared display at the end. The cancel,
        // wallet-unavailable and default cases return early.
        switch (error) {
            case "STARGIFT_ONCHAIN_SALE_DISABLED":
                // For this code an unknown kind shares the fixed-sale text.
                message = LocaleController.getString(byKind(fixed, R.string.GiftOnchainErrorSaleDisabled, R.string.GiftOnchainErrorSaleDisabledFixed, R.string.GiftOnchainErrorSaleDisabledFixed));
                break;
            case "STARGIFT_ONCHAIN_PRICE_CHANGED":
                message = LocaleController.getString(byKind(fixed, R.string.GiftOnchainErrorPriceChanged, R.string.GiftOnchainErrorPriceChangedFixed, R.string.GiftOnchainErrorPriceChangedFixed));
                break;
            case "STARGIFT_ONCHAIN_PRICE_INVALID":
                // Quote the configured price range when it is known.
                AppGlobalConfig config = MessagesController.getInstance(currentAccount).config;
                // The range is quoted only when min is positive and max exceeds min. Otherwise a
                // generic invalid-price text is used.
                long rangeMin = config.tonStarGiftResaleAmountMin.get();
                long rangeMax = config.tonStarGiftResaleAmountMax.get();
                message = rangeMin > 0 && rangeMax > rangeMin ? LocaleController.formatString(R.string.GiftOnchainErrorPriceInvalidRange, gramText(rangeMin), gramText(rangeMax)) : LocaleController.getString(R.string.GiftOnchainErrorPriceInvalid);
                break;
            case "STARGIFT_ONCHAIN_NOT_MINTED":
                message = LocaleController.getString(byKind(fixed, R.string.GiftOnchainErrorNotMinted, R.string.GiftOnchainErrorNotMintedFixed, R.string.GiftOnchainErrorNotMintedFixed));
                break;
            case "STARGIFT_ONCHAIN_NOT_OWNER":
                // Unlike most cases, an unknown kind here falls back to the non-fixed text.
                message = LocaleController.getString(byKind(fixed, R.string.GiftOnchainErrorNotOwner, R.string.GiftOnchainErrorNotOwnerFixed, R.string.GiftOnchainErrorNotOwner));
                break;
            case "STARGIFT_ONCHAIN_SELF_PURCHASE":
                message = LocaleController.getString(byKind(fixed, R.string.GiftOnchainErrorSelfPurchase, R.string.GiftOnchainErrorSelfPurchaseFixed, R.string.GiftOnchainErrorSelfPurchaseFixed));
                break;
            case "WALLET_UNSUPPORTED_SEND_MODE":
                message = LocaleController.getString(R.string.GiftOnchainErrorUnsupported);
                break;
            case "WALLET_SEND_FAILED":
            case "WALLET_TRANSFER_SEND_FAILED":
                message = LocaleController.getString(R.string.GiftOnchainErrorSendFailed);
                break;
            case "WALLET_SEND_UNCERTAIN":
                message = LocaleController.getString(R.string.GiftOnchainErrorSendUncertain);
                break;
            case "WALLET_SEND_CANCELLED":
            case "PASSCODE_FAILED":
                // The user aborted - do not tell them as if it is a server-side error.
                return;
            case "STARGIFT_ONCHAIN_NOT_FOR_SALE":
            case "STARGIFT_ONCHAIN_ITEM_NOT_FOUND":
                // small marks codes that are shown as a bulletin when a factory is available. All
                // other codes always use an alert.
                small = true;
                message = LocaleController.getString(byKind(fixed, R.string.GiftOnchainErrorNotForSale, R.string.GiftOnchainErrorNotForSaleFixed, R.string.GiftOnchainErrorNotForSaleFixed));
                break;
            case "STARGIFT_ONCHAIN_SALE_ACTIVE":
                small = true;
                message = LocaleController.getString(byKind(fixed, R.string.GiftOnchainErrorSaleActive, R.string.GiftOnchainErrorSaleActiveFixed, R.string.GiftOnchainErrorSaleActiveFixed));
                break;
            case "STARGIFT_ONCHAIN_SALE_INACTIVE":
                small = true;
                message = LocaleController.getString(byKind(fixed, R.string.GiftOnchainErrorSaleInactive, R.string.GiftOnchainErrorSaleInactiveFixed, R.string.GiftOnchainErrorSaleInactiveFixed));
                break;
            case "WALLET_CREATING":
                small = true;
                message = LocaleController.getString(R.string.GiftOnchainErrorWalletCreating);
                break;
            case "WALLET_UNLOCK_FAILED":
            case "LOCAL_STORAGE_ERROR":
                small = true;
                message = LocaleController.getString(R.string.WalletErrorUnlockFailed);
                break;
            case "TRANSACTION_CREATION_FAILED":
                small = true;
                message = LocaleController.getString(R.string.GiftOnchainErrorTransactionFailed);
                break;
            case "STARGIFT_ONCHAIN_OFFER_NOT_ACTIVE":
                small = true;
                message = LocaleController.getString(R.string.GiftOnchainErrorOfferNotActive);
                break;
            case "STARGIFT_ONCHAIN_OFFER_ALREADY_ACTIVE":
                small = true;
                message = LocaleController.getString(R.string.GiftOnchainOfferErrorAlreadyActive);
                break;
            case "STARGIFT_ONCHAIN_OFFER_INTENT_CONFLICT":
                small = true;
                message = LocaleController.getString(R.string.GiftOnchainOfferErrorTryAgain);
                break;
            case "PEER_INVALID":
                // For PEER_INVALID a false kind gives the self-only text, while fixed and unknown
                // kinds point at the recipient.
                message = LocaleController.getString(byKind(fixed, R.string.GiftOnchainErrorBuyForSelfOnly, R.string.GiftOnchainErrorBuyRecipient, R.string.GiftOnchainErrorBuyRecipient));
                break;
            case "WALLET_UNAVAILABLE":
                // One alert that offers to open the wallet screen.
                new AlertDialog.Builder(context, resourcesProvider).setTitle(LocaleController.getString(R.string.GiftOnchainWalletTitle)).setMessage(LocaleController.getString(byKind(fixed, R.string.GiftOnchainErrorWalletUnavailable, R.string.GiftOnchainErrorWalletUnavailableFixed, R.string.GiftOnchainErrorWalletUnavailableFixed))).setNegativeButton(LocaleController.getString(R.string.Cancel), null).setPositiveButton(LocaleController.getString(R.string.GiftOnchainOpenWallet), (dialog, which) -> {
                    // The wallet screen is pushed onto the current top fragment. With no fragment,
                    // nothing is opened.
                    BaseFragment lastFragment = LaunchActivity.getSafeLastFragment();
                    if (lastFragment != null) {
                        lastFragment.presentFragment(new WalletActivity());
                    }
                }).show();
                return;
            default:
                // Unknown codes go to the factory's own error mapping, or to the global error
                // bulletin when there is no factory.
                if (bulletinFactory != null) {
                    bulletinFactory.showForError(error);
                } else {
                    BulletinFactory.showError(error);
                }
                return;
        }
        // Codes marked small need a factory to become bulletins. Without one they fall back to an
        // alert, like the rest.
        if (small && bulletinFactory != null) {
            bulletinFactory.createErrorBulletin(message, resourcesProvider).show();
        } else {
            showAlert(context, resourcesProvider, message, fixed);
        }
    }

    public static void showAlert(Context context, Theme.ResourcesProvider resourcesProvider, CharSequence message) {
        // A null kind gives the app-name title.
        showAlert(context, resourcesProvider, message, null);
    }

    public static void showAlert(Context context, Theme.ResourcesProvider resourcesProvider, CharSequence message, Boolean fixed) {
        // The title follows the kind: unknown uses the app name, while fixed and non-fixed use
        // their own error titles.
        new AlertDialog.Builder(context, resourcesProvider).setTitle(LocaleController.getString(fixed == null ? R.string.AppName : fixed ? R.string.GiftOnchainErrorTitleFixed : R.string.GiftOnchainErrorTitle)).setMessage(message).setPositiveButton(LocaleController.getString(R.string.OK), null).show();
    }

    public static String giftName(TL_stars.StarGift gift) {
        // Example: title "Cap" with num 1234 gives "Cap #1,234".
        return gift.title + " #" + LocaleController.formatNumber(gift.num, ',');
    }

    public static void showGlobalBulletin(TL_stars.StarGift gift, CharSequence message) {
        // Posted to the UI thread so any callback can call it. It targets the current top
        // fragment, or the global bulletin layer when there is none.
        AndroidUtilities.runOnUIThread(() -> {
            BaseFragment lastFragment = LaunchActivity.getSafeLastFragment();
            BulletinFactory factory = lastFragment != null ? BulletinFactory.of(lastFragment) : BulletinFactory.global();
            TLRPC.Document document = gift.getDocument();
            // Uses the gift's sticker document when one is present, and a check animation
            // otherwise.
            Bulletin bulletin = document != null ? factory.createEmojiBulletin(document, message) : factory.createSimpleBulletin(R.raw.contact_check, message);
            bulletin.ignoreDetach().show();
        });
    }
}
