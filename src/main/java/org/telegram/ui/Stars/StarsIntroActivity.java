/*
 * A fixed-height list row for TON revenue transactions, registered with the UItem factory system
 * so lists can add rows through asTransaction. Alongside it sits replaceStarsWithPlain, which
 * turns each "⭐️" marker into an icon span; BalanceCloud and StarGiftSheet build their amounts
 * with it.
 */
package org.telegram.ui.Stars;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalRecyclerView;
import org.telegram.ui.Wallet.GramWallet;

/** The revenue screens' parts: a transaction row. */
public class StarsIntroActivity {

    /** A revenue transaction: where it came from or went, its date, and its signed TON amount. */
    public static class StarsTransactionView extends FrameLayout {

        private final Theme.ResourcesProvider resourcesProvider;
        private final TextView titleView;
        private final TextView subtitleView;
        private final TextView amountView;

        public StarsTransactionView(Context context, Theme.ResourcesProvider resourcesProvider) {
            super(context);
            this.resourcesProvider = resourcesProvider;
            setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider));
            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            titleView = new TextView(context);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            titleView.setSingleLine();
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            titleView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
            texts.addView(titleView);
            subtitleView = new TextView(context);
            subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            subtitleView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider));
            texts.addView(subtitleView);
            // The 120dp right margin keeps the title and subtitle clear of the amount, which sits
            // at the right edge.
            addView(texts, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT, 21, 0, 120, 0));
            amountView = new TextView(context);
            amountView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            amountView.setTypeface(AndroidUtilities.bold());
            addView(amountView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, 21, 0));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The height is forced to 58dp whatever the text needs; the width still comes from the
            // parent.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(58), MeasureSpec.EXACTLY));
        }

        public void set(TL_stars.StarsTransaction transaction) {
            // Only a Fragment peer is labelled a withdrawal; every other peer is labelled ad
            // revenue.
            titleView.setText(LocaleController.getString(transaction.peer instanceof TL_stars.TL_starsTransactionPeerFragment ? R.string.GramEarningsWithdrawal : R.string.GramEarningsAdRevenue));
            // Failed wins over pending, and pending wins over the date. A failed transaction that
            // is still pending shows as failed.
            subtitleView.setText(transaction.failed ? LocaleController.getString(R.string.WalletTransferStatusFailed) : transaction.pending ? LocaleController.getString(R.string.Loading) : LocaleController.formatShortDate(transaction.date));
            long amount = transaction.amount != null ? transaction.amount.amount : 0;
            // A positive amount gets "+"; zero and negative amounts get the "−" minus sign in
            // front of the magnitude. Example: −1500 shows as "−" followed by formatGrams(1500),
            // with the unit added.
            amountView.setText(GramWallet.formatGramsWithUnit((amount > 0 ? "+" : "−") + GramWallet.formatGrams(Math.abs(amount))));
            // Failed amounts are red whatever their sign, positive ones are green, and the rest
            // use the normal text colour.
            amountView.setTextColor(Theme.getColor(transaction.failed ? Theme.key_text_RedRegular : amount > 0 ? Theme.key_color_green : Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        }

        public static class Factory extends UItem.UItemFactory<StarsTransactionView> {
            static {
                // Registers the factory once, when the class is first loaded, so UItem.ofFactory
                // can find it.
                setup(new Factory());
            }

            @Override
            public StarsTransactionView createView(Context context, RecyclerListView listView, int currentAccount, int classGuid, Theme.ResourcesProvider resourcesProvider) {
                return new StarsTransactionView(context, resourcesProvider);
            }

            @Override
            public void bindView(android.view.View view, UItem item, boolean divider, UniversalAdapter adapter, UniversalRecyclerView listView) {
                ((StarsTransactionView) view).set((TL_stars.StarsTransaction) item.object);
            }

            public static UItem asTransaction(TL_stars.StarsTransaction transaction, boolean bot) {
                UItem item = UItem.ofFactory(Factory.class);
                // The row id is the hash of the transaction id, or 0 when the id is null.
                item.id = transaction.id == null ? 0 : transaction.id.hashCode();
                item.object = transaction;
                return item;
            }
        }
    }

    /** The text with each "⭐️" as a Stars icon at the scale of the text. */
    public static CharSequence replaceStarsWithPlain(CharSequence text, float scale) {
        return replaceStarsWithPlain(false, text, scale);
    }

    /** The text with each "⭐️" as a GRAM icon (ton) or a Stars icon, at the scale of the text. */
    public static CharSequence replaceStarsWithPlain(boolean ton, CharSequence text, float scale) {
        android.text.SpannableStringBuilder sb = new android.text.SpannableStringBuilder(text);
        // Each search starts one character past the last match, so every marker is found in turn.
        for (int index = TextUtils.indexOf(sb, "⭐️"); index >= 0; index = TextUtils.indexOf(sb, "⭐️", index + 1)) {
            org.telegram.ui.Components.ColoredImageSpan span = new org.telegram.ui.Components.ColoredImageSpan(ton ? R.drawable.mini_gram_16 : R.drawable.mini_stars_16);
            // The icon size is 16dp times the scale; at 0.9 that is 14.4dp, truncated to whole
            // pixels.
            span.setSize((int) (AndroidUtilities.dp(16) * scale));
            span.recolorDrawable = false;
            // "⭐️" is two chars, the star and a variation selector, and the span covers both. In
            // "⭐️ 250" it covers positions 0 to 2.
            sb.setSpan(span, index, index + "⭐️".length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }
}
