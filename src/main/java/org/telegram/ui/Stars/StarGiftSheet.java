/*
 * Static helpers for a unique star gift's sheet: two text formatters, and open(), which builds a
 * vertical layout holding the gift card, an info table and action buttons inside a bottom sheet.
 * Which buttons appear depends on two things: whether the account owns the gift, and whether the
 * gift is an on-chain lot. Each button hands off to OnchainGiftSale, OnchainSellPriceSheet or
 * OnchainOfferSheet. They all share three things: setLoading, which dims the layout; one bulletin
 * factory; and a close runnable that dismisses the sheet.
 */
package org.telegram.ui.Stars;

import android.text.SpannableStringBuilder;

/**
 * Star gift sheet helpers.
 */
public class StarGiftSheet {

    /** The "Understood" button label, with a check mark before it. */
    public static CharSequence replaceUnderstood(String text) {
        // The check mark is plain text placed in front of the label, not an icon span.
        return new SpannableStringBuilder("✓ ").append(text);
    }

    /** "1.5%": how rare an attribute is (per mille of the collection); colorOut gets no colour. */
    public static CharSequence getRarityName(int permille, Integer[] colorOut) {
        // A zero or negative rarity yields null, so open() adds the attribute row with no rarity
        // text.
        if (permille <= 0) {
            return null;
        }
        // Per mille to percent: 15 → 1.5 → "1.5%", 5 → "0.5%", 10 → 1.0 → stripped to 1 → "1%".
        // toPlainString matters for 100, which stripTrailingZeros turns into 1E+1; it is printed
        // as "10%".
        return new java.math.BigDecimal(permille).movePointLeft(1).stripTrailingZeros().toPlainString() + "%";
    }

    /**
     * A unique gift's sheet: its card, owner and price, and what this account can do with it:
     * sell, reprice or unlist its own gift; buy someone's listed gift (or pay a Stars lot in
     * grams); offer grams for it.
     */
    public static void open(org.telegram.ui.ActionBar.BaseFragment fragment, org.telegram.tgnet.tl.TL_stars.TL_starGiftUnique gift) {
        android.content.Context context = fragment.getContext();
        int account = fragment.getCurrentAccount();
        org.telegram.ui.ActionBar.Theme.ResourcesProvider rp = fragment.getResourceProvider();
        long selfId = org.telegram.messenger.UserConfig.getInstance(account).getClientUserId();
        android.widget.LinearLayout layout = new android.widget.LinearLayout(context);
        layout.setOrientation(android.widget.LinearLayout.VERTICAL);
        int dp16 = org.telegram.messenger.AndroidUtilities.dp(16);
        layout.setPadding(dp16, dp16, dp16, dp16);
        org.telegram.ui.Gifts.GiftSheet.GiftCell cell = new org.telegram.ui.Gifts.GiftSheet.GiftCell(context, account, rp);
        cell.setStarsGift(gift, true, false, false, true, false);
        // The price is shown in the table row below instead of on the card.
        cell.hidePrice();
        layout.addView(cell, org.telegram.ui.Components.LayoutHelper.createLinear(120, 120, android.view.Gravity.CENTER_HORIZONTAL));
        org.telegram.ui.Components.TableView table = new org.telegram.ui.Components.TableView(context, rp);
        table.addRow(org.telegram.messenger.LocaleController.getString(org.telegram.messenger.R.string.Gift2Owner), org.telegram.messenger.DialogObject.getName(account, gift.owner_id));
        long price = org.telegram.ui.Gifts.OnchainGiftSale.price(gift);
        long stars = gift.getResellAmount(org.telegram.messenger.utils.tlutils.AmountUtils.Currency.STARS).asDecimal();
        // Picks the price text: an on-chain lot shows its gram price with a USD figure, a positive
        // Stars resale amount shows Stars, and anything else shows the not-for-sale label.
        CharSequence priceText = org.telegram.ui.Gifts.OnchainGiftSale.isOnchainLot(gift) ? org.telegram.ui.Gifts.OnchainGiftSale.gramWithUsd(price)
            : stars > 0 ? StarsIntroActivity.replaceStarsWithPlain("⭐️ " + org.telegram.messenger.LocaleController.formatNumber(stars, ','), .8f)
            : org.telegram.messenger.LocaleController.getString(org.telegram.messenger.R.string.Gift2NotForSale);
        table.addRow(org.telegram.messenger.LocaleController.getString(org.telegram.messenger.R.string.GiftOnchainRowPrice), priceText);
        for (org.telegram.tgnet.tl.TL_stars.StarGiftAttribute attribute : gift.attributes) {
            if (attribute.name != null) {
                // Model attributes get the model label and every other named attribute gets the
                // symbol label. Attributes without a name get no row.
                table.addRow(org.telegram.messenger.LocaleController.getString(attribute instanceof org.telegram.tgnet.tl.TL_stars.starGiftAttributeModel ? org.telegram.messenger.R.string.Gift2AttributeModel : org.telegram.messenger.R.string.Gift2AttributeSymbol), attribute.name, getRarityName(attribute.rarity, null), null, null);
            }
        }
        layout.addView(table, org.telegram.ui.Components.LayoutHelper.createLinear(-1, -2, 0, 12, 0, 4));
        // A one-element array so the lambdas can refer to the sheet, which is only created at the
        // very end. close runs only on a click, and by then sheet[0] is set.
        org.telegram.ui.ActionBar.BottomSheet[] sheet = new org.telegram.ui.ActionBar.BottomSheet[1];
        // Dims the whole sheet to 60% while a sale request runs, and restores full opacity
        // afterward.
        org.telegram.messenger.Utilities.Callback<Boolean> setLoading = loading -> layout.setAlpha(loading ? .6f : 1f);
        org.telegram.ui.Components.BulletinFactory bulletins = org.telegram.ui.Components.BulletinFactory.of(fragment);
        Runnable close = () -> sheet[0].dismiss();
        // The owner sees either reprice and unlist, for a listed on-chain lot, or sell. Everyone
        // else sees buy or pay options plus an offer.
        if (gift.owner_id == selfId) {
            if (org.telegram.ui.Gifts.OnchainGiftSale.isOnchainLot(gift)) {
                addButton(layout, rp, org.telegram.messenger.LocaleController.getString(org.telegram.messenger.R.string.Gift2ChangePrice), () -> {
                    // The array lets the price callback dismiss its own sheet before the request
                    // goes out.
                    org.telegram.ui.Gifts.OnchainSellPriceSheet[] priceSheet = new org.telegram.ui.Gifts.OnchainSellPriceSheet[1];
                    priceSheet[0] = new org.telegram.ui.Gifts.OnchainSellPriceSheet(context, account, rp, newPrice -> {
                        priceSheet[0].dismiss();
                        org.telegram.ui.Gifts.OnchainGiftSale.changePrice(context, account, gift, newPrice, rp, setLoading, bulletins, close);
                    }).setChangePrice(price);
                    priceSheet[0].show();
                });
                addButton(layout, rp, org.telegram.messenger.LocaleController.getString(org.telegram.messenger.R.string.Gift2ActionUnlist), () -> org.telegram.ui.Gifts.OnchainGiftSale.cancel(context, account, gift, rp, setLoading, bulletins, close));
            } else {
                addButton(layout, rp, org.telegram.messenger.LocaleController.getString(org.telegram.messenger.R.string.Gift2ActionSell), () -> {
                    org.telegram.ui.Gifts.OnchainSellPriceSheet[] priceSheet = new org.telegram.ui.Gifts.OnchainSellPriceSheet[1];
                    priceSheet[0] = new org.telegram.ui.Gifts.OnchainSellPriceSheet(context, account, rp, newPrice -> {
                        priceSheet[0].dismiss();
                        org.telegram.ui.Gifts.OnchainGiftSale.list(context, account, gift, newPrice, rp, setLoading, bulletins, close);
                    }).setFixedSale(gift.fixed_sale);
                    priceSheet[0].show();
                });
            }
        } else {
            if (org.telegram.ui.Gifts.OnchainGiftSale.isOnchainLot(gift)) {
                // The buy label includes the gram price, and the buy is made for the account
                // itself (selfId).
                addButton(layout, rp, org.telegram.messenger.LocaleController.formatString(org.telegram.messenger.R.string.Gift2ActionBuy, org.telegram.ui.Gifts.OnchainGiftSale.gramText(price)), () -> org.telegram.ui.Gifts.OnchainGiftSale.buy(context, account, gift, selfId, null, false, rp, setLoading, bulletins, close, null));
            } else if (org.telegram.ui.Gifts.OnchainGiftSale.canPayStarsLotFromWallet(account, gift, 0)) {
                addButton(layout, rp, org.telegram.messenger.LocaleController.getString(org.telegram.messenger.R.string.Gift2ActionPayStarsLot), () -> org.telegram.ui.Gifts.OnchainGiftSale.buyStarsLot(context, account, gift, selfId, null, false, rp, setLoading, bulletins, close, null));
            }
            // Every non-owner can make an offer; it goes to the current owner_id.
            addButton(layout, rp, org.telegram.messenger.LocaleController.getString(org.telegram.messenger.R.string.Gift2ActionOffer), () -> new org.telegram.ui.Gifts.OnchainOfferSheet(context, account, gift, gift.owner_id, rp, close).show());
        }
        // Creating and showing the sheet last means all buttons are in the layout before it
        // appears, and sheet[0] is filled here.
        sheet[0] = new org.telegram.ui.ActionBar.BottomSheet.Builder(context, false, rp).setCustomView(layout, android.view.Gravity.BOTTOM).show();
    }

    /**
     * Appends a full-width, 48dp, rounded button with an 8dp top margin. Buttons stack under the
     * table in the order they are added.
     */
    private static void addButton(android.widget.LinearLayout layout, org.telegram.ui.ActionBar.Theme.ResourcesProvider rp, CharSequence text, Runnable onClick) {
        org.telegram.ui.Stories.recorder.ButtonWithCounterView button = new org.telegram.ui.Stories.recorder.ButtonWithCounterView(layout.getContext(), rp).setRound();
        button.setText(text, false);
        button.setOnClickListener(v -> onClick.run());
        layout.addView(button, org.telegram.ui.Components.LayoutHelper.createLinear(-1, 48, 0, 8, 0, 0));
    }
}
