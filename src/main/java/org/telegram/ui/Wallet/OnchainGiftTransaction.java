/*
 * Turns a wallet transaction whose peer is an on-chain gift action into an immutable display row:
 * a kind constant, icon, green flag, item index, signed grams, price, fee, fine, expiry and
 * counterparty, chosen per action type. The static `of` is the only way to build one; it sends the
 * cancel, decline and expire offers through `refund`, which they share. listStatus and sheetStatus
 * then turn the kind into localized text, and listStatus adds an amount through withGrams. The
 * mutable fineKnown and oldPrice are filled in by `of` after construction, only for the cancel and
 * price-change cases.
 */
package org.telegram.ui.Wallet;

import android.text.TextUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.Gifts.OnchainGiftSale;
import org.telegram.ui.Stars.StarsIntroActivity;

/**
 * Presentation model — one on-chain gift action decoded from walletTransactionPeerOnchainGift.
 */
public final class OnchainGiftTransaction {

    /**
     * Kind codes switched on by listStatus and sheetStatus; a kind outside these ten yields an
     * empty string there.
     */
    public static final int KIND_BOUGHT           = 0;
    public static final int KIND_SOLD             = 1;
    public static final int KIND_OFFER_ACCEPTED   = 2;
    public static final int KIND_LISTED           = 3;
    public static final int KIND_DELISTED         = 4;
    public static final int KIND_OFFER_SENT       = 5;
    public static final int KIND_OFFER_CANCELLED  = 6;
    public static final int KIND_OFFER_DECLINED   = 7;
    public static final int KIND_OFFER_EXPIRED    = 8;
    public static final int KIND_PRICE_CHANGED    = 9;

    /** Whether the cancel action actually carried its fine (flags bit 2). */
    public boolean fineKnown;
    /**
     * Nonzero only for KIND_PRICE_CHANGED rows built from an action that carried old_price; every
     * other row keeps the default 0.
     */
    public long oldPrice;

    /**
     * green is true for every kind except KIND_LISTED and KIND_OFFER_SENT; item takes only the
     * values -1, 0 and 1.
     */
    public final int kind;
    public final int icon;
    public final boolean green;
    public final int item;
    /**
     * Signed: the Buy branch stores raw t.amount here, offer-sent and buyer-side accept rows store
     * a negative value, and refund rows store a magnitude.
     */
    public final long grams;
    public final long price;
    public final long serviceFee;
    public final long fine;
    public final int expiresAt;
    public final String counterparty;
    public final int counterpartyLabel;

    private OnchainGiftTransaction(int kind, int icon, boolean green, int item, long grams, long price,
                                   long serviceFee, long fine, int expiresAt, String counterparty, int counterpartyLabel) {
        this.kind = kind;
        this.icon = icon;
        this.green = green;
        this.item = item;
        this.grams = grams;
        this.price = price;
        this.serviceFee = serviceFee;
        this.fine = fine;
        this.expiresAt = expiresAt;
        // An empty address is stored as null, so readers of counterparty need only a null check.
        this.counterparty = TextUtils.isEmpty(counterparty) ? null : counterparty;
        this.counterpartyLabel = counterpartyLabel;
    }

    /**
     * Returns null when t is null, its peer is not an on-chain gift, or the action is none of the
     * eight handled types.
     */
    public static OnchainGiftTransaction of(TL_wallet.walletTransaction t) {
        if (t == null || !(t.peer instanceof TL_wallet.walletTransactionPeerOnchainGift)) return null;
        TL_wallet.WalletOnchainGiftAction a = ((TL_wallet.walletTransactionPeerOnchainGift) t.peer).action;
        if (a instanceof TL_wallet.walletOnchainGiftActionBuy) {
            // Sold when the balance went up, or when nothing moved and the transfer wasn't incoming.
            boolean sold = t.amount > 0 || (t.amount == 0 && !t.incoming);
            // In a sold row amount is the seller's take; the price is grossed up by the fee rate
            // read off the gift. Without a usable rate, the take is shown as is.
            long grams = Math.abs(t.amount);
            // Stays 0 unless the gross-up below runs, so a buy row never shows a fee.
            long fee = 0;
            // The rate is looked up only for a sale with a positive amount on a unique gift;
            // otherwise -1 skips the gross-up.
            int bps = sold && t.amount > 0 && t.nft != null && t.nft.gift instanceof TL_stars.TL_starGiftUnique
                    ? OnchainGiftSale.feeBps((TL_stars.TL_starGiftUnique) t.nft.gift) : -1;
            // Bounds exclude 10_000, where the divisor would be zero, and zero or negative rates.
            // Example: amount 950 at 500 bps gives 950*10000/9500 = 1000, so fee = 50.
            if (bps > 0 && bps < 10_000) {
                grams = new BigDecimal(t.amount).multiply(BigDecimal.valueOf(10_000))
                        .divide(BigDecimal.valueOf(10_000 - bps), 0, RoundingMode.HALF_UP).longValue();
                fee = grams - t.amount;
            }
            // A sold row with a positive amount gets 0, a sold row with nothing moved gets -1, and
            // a bought row gets 1.
            int item = sold ? (t.amount > 0 ? 0 : -1) : 1;
            // The grams field receives raw t.amount, while the local grams (possibly grossed up)
            // goes into price.
            return new OnchainGiftTransaction(sold ? KIND_SOLD : KIND_BOUGHT, R.drawable.wallet_transaction_swap, true,
                    item, t.amount, grams, fee, 0, 0, null,
                    sold ? R.string.GiftOnchainRowBuyer : R.string.GiftOnchainRowSeller);
        } else if (a instanceof TL_wallet.walletOnchainGiftActionChangePrice) {
            TL_wallet.walletOnchainGiftActionChangePrice cp = (TL_wallet.walletOnchainGiftActionChangePrice) a;
            // Without old_price the change is shown as a plain listing.
            if (!cp.hasOldPrice()) {
                return new OnchainGiftTransaction(KIND_LISTED, R.drawable.wallet_transaction_out, false, -1,
                        t.amount, cp.new_price, 0, 0, 0, null, 0);
            }
            OnchainGiftTransaction r = new OnchainGiftTransaction(KIND_PRICE_CHANGED, R.drawable.wallet_transaction_reprice, true, 0,
                    t.amount, cp.new_price, 0, 0, 0, null, 0);
            r.oldPrice = cp.old_price;
            return r;
        } else if (a instanceof TL_wallet.walletOnchainGiftActionDelist) {
            return new OnchainGiftTransaction(KIND_DELISTED, R.drawable.wallet_transaction_in, true, 1,
                    t.amount, 0, 0, 0, 0, null, 0);
        } else if (a instanceof TL_wallet.walletOnchainGiftActionOfferCreate) {
            TL_wallet.walletOnchainGiftActionOfferCreate ac = (TL_wallet.walletOnchainGiftActionOfferCreate) a;
            // When the transaction moved nothing, the action's own amount stands in. It is stored
            // negated, so t.amount 0 and ac.amount 500 give grams -500.
            long locked = t.amount != 0 ? Math.abs(t.amount) : ac.amount;
            return new OnchainGiftTransaction(KIND_OFFER_SENT, R.drawable.wallet_transaction_out, false, 0,
                    -locked, ac.price, ac.service_fee, 0, ac.expires_at, ac.counterparty_address,
                    R.string.WalletRecipient);
        } else if (a instanceof TL_wallet.walletOnchainGiftActionOfferAccept) {
            TL_wallet.walletOnchainGiftActionOfferAccept ac = (TL_wallet.walletOnchainGiftActionOfferAccept) a;
            // On the buyer side the row becomes KIND_BOUGHT with negative grams, falling back to
            // price plus fee. On the seller side grams is positive, falling back to price. The
            // counterparty label swaps with the side.
            return ac.buyer
                    ? new OnchainGiftTransaction(KIND_BOUGHT, R.drawable.wallet_transaction_swap, true, 1,
                    -(t.amount != 0 ? Math.abs(t.amount) : ac.price + ac.service_fee), ac.price, ac.service_fee, 0, 0,
                    ac.counterparty_address, R.string.GiftOnchainRowSeller)
                    : new OnchainGiftTransaction(KIND_OFFER_ACCEPTED, R.drawable.wallet_transaction_swap, true, 0,
                    t.amount != 0 ? Math.abs(t.amount) : ac.price, ac.price, ac.service_fee, 0, 0,
                    ac.counterparty_address, R.string.GiftOnchainRowBuyer);
        } else if (a instanceof TL_wallet.walletOnchainGiftActionOfferCancel) {
            TL_wallet.walletOnchainGiftActionOfferCancel ac = (TL_wallet.walletOnchainGiftActionOfferCancel) a;
            OnchainGiftTransaction r = refund(KIND_OFFER_CANCELLED, t, ac.refund_amount, ac.price, ac.fine, ac.counterparty_address);
            // Set after refund because refund takes no flags.
            r.fineKnown = (ac.flags & 4) != 0;
            return r;
        } else if (a instanceof TL_wallet.walletOnchainGiftActionOfferDecline) {
            TL_wallet.walletOnchainGiftActionOfferDecline ac = (TL_wallet.walletOnchainGiftActionOfferDecline) a;
            return refund(KIND_OFFER_DECLINED, t, ac.refund_amount, ac.price, 0, ac.counterparty_address);
        } else if (a instanceof TL_wallet.walletOnchainGiftActionOfferExpire) {
            TL_wallet.walletOnchainGiftActionOfferExpire ac = (TL_wallet.walletOnchainGiftActionOfferExpire) a;
            return refund(KIND_OFFER_EXPIRED, t, ac.refund_amount, ac.price, 0, ac.counterparty_address);
        }
        return null;
    }

    /**
     * grams is |t.amount|, or the locked amount when the transaction moved nothing; the service
     * fee is always 0, and the fine is passed in (nonzero only from the cancel branch).
     */
    private static OnchainGiftTransaction refund(int kind, TL_wallet.walletTransaction t, long locked, long price, long fine, String who) {
        return new OnchainGiftTransaction(kind, R.drawable.wallet_transaction_in, true, 0,
                t.amount != 0 ? Math.abs(t.amount) : locked, price, 0, fine, 0, who,
                R.string.WalletRecipient);
    }

    /**
     * Unlike the constructor, this returns the address unchanged, empty strings included; it
     * returns null for Buy, ChangePrice, Delist and any other action.
     */
    public static String counterpartyOf(TL_wallet.WalletOnchainGiftAction a) {
        if (a instanceof TL_wallet.walletOnchainGiftActionOfferCreate) {
            return ((TL_wallet.walletOnchainGiftActionOfferCreate) a).counterparty_address;
        } else if (a instanceof TL_wallet.walletOnchainGiftActionOfferAccept) {
            return ((TL_wallet.walletOnchainGiftActionOfferAccept) a).counterparty_address;
        } else if (a instanceof TL_wallet.walletOnchainGiftActionOfferCancel) {
            return ((TL_wallet.walletOnchainGiftActionOfferCancel) a).counterparty_address;
        } else if (a instanceof TL_wallet.walletOnchainGiftActionOfferDecline) {
            return ((TL_wallet.walletOnchainGiftActionOfferDecline) a).counterparty_address;
        } else if (a instanceof TL_wallet.walletOnchainGiftActionOfferExpire) {
            return ((TL_wallet.walletOnchainGiftActionOfferExpire) a).counterparty_address;
        }
        return null;
    }

    /**
     * Bought rows prefer price over |grams|, and sold rows prefer |grams| over price. A sold row
     * from the Buy branch therefore shows the seller's raw take (950 in the example above), not
     * the grossed-up price.
     */
    public CharSequence listStatus() {
        switch (kind) {
            case KIND_BOUGHT:          return withGrams(R.string.WalletOnchainGiftBoughtFor,     price != 0 ? price : Math.abs(grams));
            case KIND_SOLD:            return withGrams(R.string.WalletOnchainGiftSoldFor,       grams != 0 ? Math.abs(grams) : price);
            case KIND_OFFER_ACCEPTED:  return withGrams(R.string.WalletOnchainGiftOfferAcceptedFor, Math.abs(grams));
            // A listing with a zero price falls back to the text without an amount.
            case KIND_LISTED:          return price != 0 ? withGrams(R.string.WalletOnchainGiftPutOnSaleFor, price) : LocaleController.getString(R.string.WalletOnchainGiftPutOnSale);
            case KIND_DELISTED:        return LocaleController.getString(R.string.WalletOnchainGiftRemovedFromSale);
            case KIND_OFFER_SENT:      return LocaleController.getString(R.string.WalletOnchainGiftOfferSent);
            case KIND_OFFER_CANCELLED: return LocaleController.getString(R.string.WalletOnchainGiftOfferCancelled);
            case KIND_OFFER_DECLINED:  return LocaleController.getString(R.string.WalletOnchainGiftOfferDeclined);
            case KIND_OFFER_EXPIRED:   return LocaleController.getString(R.string.WalletOnchainGiftOfferExpired);
            case KIND_PRICE_CHANGED:   return withGrams(R.string.WalletOnchainGiftRepriced, price);
        }
        return "";
    }

    /**
     * Unlike listStatus, this never includes an amount; the four offer sent, cancelled, declined
     * and expired kinds reuse the same strings as the list.
     */
    public String sheetStatus() {
        switch (kind) {
            case KIND_BOUGHT:          return LocaleController.getString(R.string.WalletOnchainGiftStatusPurchased);
            case KIND_SOLD:            return LocaleController.getString(R.string.WalletOnchainGiftStatusSold);
            case KIND_OFFER_ACCEPTED:  return LocaleController.getString(R.string.WalletOnchainGiftStatusOfferAccepted);
            case KIND_LISTED:          return LocaleController.getString(R.string.WalletOnchainGiftStatusPutOnSale);
            case KIND_DELISTED:        return LocaleController.getString(R.string.WalletOnchainGiftStatusRemovedFromSale);
            case KIND_OFFER_SENT:      return LocaleController.getString(R.string.WalletOnchainGiftOfferSent);
            case KIND_OFFER_CANCELLED: return LocaleController.getString(R.string.WalletOnchainGiftOfferCancelled);
            case KIND_OFFER_DECLINED:  return LocaleController.getString(R.string.WalletOnchainGiftOfferDeclined);
            case KIND_OFFER_EXPIRED:   return LocaleController.getString(R.string.WalletOnchainGiftOfferExpired);
            case KIND_PRICE_CHANGED:   return LocaleController.getString(R.string.WalletOnchainGiftStatusPriceChanged);
        }
        return "";
    }

    /**
     * Prefixes the formatted grams with a marker, substitutes the result into the resource string,
     * and lets replaceStarsWithPlain swap that marker at scale 0.7f.
     */
    private static CharSequence withGrams(int res, long amount) {
        String amt = "\u2b50\ufe0f " + GramWallet.formatGrams(amount);
        return StarsIntroActivity.replaceStarsWithPlain(true, LocaleController.formatString(res, amt), 0.7f);
    }
}
