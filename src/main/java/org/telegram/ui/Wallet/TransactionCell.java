/*
 * Renders one wallet transaction as a fixed-height list row and lets a send animation find and
 * land on it. set fills the title, subtitle and signed amount from a walletTransaction, shortening
 * bare addresses through an optional SmartWalletAddressFormatter shared by the list. That
 * formatter only shows more than four characters per side once done has been called over the
 * addresses added to it. matches, getPendingDiamond, holdForFlight and playLanding let a flying
 * diamond locate this row's pending transfer and squash into it. Factory plugs the cell into
 * UniversalAdapter, carrying the transaction as object and the formatter as object2.
 */
package org.telegram.ui.Wallet;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalRecyclerView;

import java.util.ArrayList;

/** A row of the wallet's history: the other side, the date or comment, and the signed amount. */
public class TransactionCell extends FrameLayout {

    /**
     * Account used to look up the peer's user and to build the comment text.
     */
    private final int currentAccount;
    private final Theme.ResourcesProvider resourcesProvider;
    private final TextView titleView;
    private final TextView subtitleView;
    private final WalletTransactionAmountView amountView;
    /**
     * Last transaction bound by set; null until then, which makes matches return false.
     */
    private TL_wallet.walletTransaction transaction;

    public TransactionCell(Context context, int currentAccount, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.currentAccount = currentAccount;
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
        subtitleView.setSingleLine();
        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        subtitleView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider));
        texts.addView(subtitleView);
        // The 120dp right margin keeps the two text lines clear of the amount view on the right.
        addView(texts, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT, 21, 0, 120, 0));

        amountView = new WalletTransactionAmountView(context);
        addView(amountView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, 21, 0));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The row is always exactly 58dp tall whatever height the parent offers; only the width
        // follows the given spec.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(dp(58), MeasureSpec.EXACTLY));
    }

    public void set(TL_wallet.walletTransaction transaction, SmartWalletAddressFormatter formatter) {
        this.transaction = transaction;
        CharSequence title = null;
        if (transaction.peer instanceof TL_wallet.walletTransactionPeerUser) {
            TL_wallet.walletTransactionPeerUser peer = (TL_wallet.walletTransactionPeerUser) transaction.peer;
            // A user_id of 0 skips the user lookup, so the row falls back to the address.
            TLRPC.User user = peer.user_id == 0 ? null : MessagesController.getInstance(currentAccount).getUser(peer.user_id);
            String address = WalletEngine2.toUserFriendlyAddress(peer.address);
            // Title precedence: the user's name, then the formatter's shortened address, then the
            // full user-friendly address when no formatter is given.
            title = user != null ? UserObject.getUserName(user) : formatter != null ? formatter.format(address) : address;
        } else if (transaction.peer instanceof TL_wallet.walletTransactionPeerStaking) {
            title = LocaleController.getString(R.string.WalletStakingTitle);
        } else if (transaction.peer instanceof EarningsWithdrawPeer) {
            title = LocaleController.getString(R.string.GramEarningsWithdrawRow);
        }
        // A gift replaces any title chosen above with its NFT's name, or with null when the
        // transaction has no NFT, even for a user peer.
        OnchainGiftTransaction gift = OnchainGiftTransaction.of(transaction);
        if (gift != null) {
            title = transaction.nft != null ? transaction.nft.name : null;
        }
        titleView.setText(title);
        CharSequence subtitle = LocaleController.formatShortDate(transaction.date);
        // Subtitle precedence: a settled gift gets the date plus its list status; failed replaces
        // the date; pending shows the loading string; otherwise a non-empty comment is appended to
        // the date. A failed or pending gift falls through to those branches.
        if (gift != null && !transaction.failed && !transaction.pending) {
            subtitle = new android.text.SpannableStringBuilder(subtitle).append(" · ").append(gift.listStatus());
        } else if (transaction.failed) {
            subtitle = LocaleController.getString(R.string.WalletTransferStatusFailed);
        } else if (transaction.pending) {
            subtitle = LocaleController.getString(R.string.Loading);
        } else if (!TextUtils.isEmpty(transaction.comment)) {
            subtitle = subtitle + " · " + WalletActivity.commentText(currentAccount, transaction);
        }
        subtitleView.setText(subtitle);
        // A gift row's amount is the gift coming in or going out (with the kind's icon), else its grams.
        boolean plus = gift != null ? (gift.item != 0 ? gift.item > 0 : gift.grams > 0) : transaction.incoming;
        // Failure wins over direction, so a failed incoming transfer is red rather than green.
        int color = Theme.getColor(transaction.failed ? Theme.key_text_RedRegular : plus ? Theme.key_color_green : Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
        // mutate gives this row its own drawable state, so the colour filter below does not tint
        // other users of the same resource.
        android.graphics.drawable.Drawable gram = getContext().getResources().getDrawable(gift != null && gift.item != 0 ? gift.icon : R.drawable.mini_gram_72).mutate();
        gram.setColorFilter(new android.graphics.PorterDuffColorFilter(gift != null && gift.item != 0 ? Theme.getColor(gift.green ? Theme.key_color_green : Theme.key_windowBackgroundWhiteBlueText, resourcesProvider) : color, android.graphics.PorterDuff.Mode.SRC_IN));
        // An item gift shows "+1" or "−1" next to the gift's icon; otherwise the absolute grams
        // (the gift's or the transaction's amount) are formatted with the sign taken from plus.
        amountView.setAmount((plus ? "+" : "−") + (gift != null && gift.item != 0 ? "1" : GramWallet.formatGrams(Math.abs(gift != null ? gift.grams : transaction.amount))), gram);
        amountView.setColor(color);
        // A pending transfer shows the turning diamond until it lands.
        amountView.setPendingProgress(transaction.pending && !transaction.failed ? 1f : 0f);
    }

    /** Whether the row shows this transaction (the same id, or the same pending local send). */
    public boolean matches(TL_wallet.walletTransaction transaction) {
        // Either side being null means no match.
        if (this.transaction == null || transaction == null) {
            return false;
        }
        // Equal non-null ids match; a null id on this row falls through to the local message
        // check.
        if (this.transaction.id != null && this.transaction.id.equals(transaction.id)) {
            return true;
        }
        // A localMessageId of 0 never matches, so two transactions that were never sent locally
        // are not confused.
        return transaction.localMessageId != 0 && this.transaction.localMessageId == transaction.localMessageId;
    }

    /** The diamond of the pending transfer this row shows, where a sent diamond lands; or null. */
    public WalletDiamondView getPendingDiamond() {
        return amountView.getPendingDiamond();
    }

    /** Hides the row's own diamond while a flying copy heads for it. */
    public void holdForFlight(boolean hold) {
        // No pending diamond means there is nothing to hide.
        WalletDiamondView diamond = getPendingDiamond();
        if (diamond != null) {
            diamond.setAlpha(hold ? 0f : 1f);
        }
    }

    /** The diamond lands: it squashes by the speed it came in with (dp per second) and springs back. */
    public void playLanding(float velocity) {
        WalletDiamondView diamond = getPendingDiamond();
        if (diamond == null) {
            return;
        }
        // Squash grows with speed and is capped at 0.3: at 1200 dp/s it is 0.2, so the scale is
        // multiplied by 0.8; at 3000 dp/s or more it is 0.3.
        float squash = Math.min(0.3f, Math.abs(velocity) / 6000f);
        // Cancelling first stops an earlier spring from overriding the new squash.
        diamond.animate().cancel();
        diamond.setScaleY(diamond.getScaleY() * (1f - squash));
        diamond.animate().scaleY(1f).setDuration(320).setInterpolator(new android.view.animation.OvershootInterpolator()).start();
    }

    /**
     * Shortens the addresses of one list: each to its first and last chars, with as many of
     * them as it takes to tell apart the addresses added since the last clear.
     */
    public static class SmartWalletAddressFormatter {

        /**
         * The fewest characters kept on each side of the ellipsis.
         */
        private static final int MIN_CHARS = 4;

        private final ArrayList<String> addresses = new ArrayList<>();
        /**
         * Characters currently kept per side; clear and done reset it to MIN_CHARS.
         */
        private int chars = MIN_CHARS;

        public void clear() {
            addresses.clear();
            chars = MIN_CHARS;
        }

        public void add(String address) {
            // Null and repeated addresses are skipped, so identical entries never count as a
            // clash.
            if (address != null && !addresses.contains(address)) {
                addresses.add(address);
            }
        }

        /** Widens the shown part until no two added addresses look the same. */
        public void done() {
            // Growth starts over at MIN_CHARS and stops once both sides together reach the longest
            // address; with a 48-character maximum, chars stops at 24.
            chars = MIN_CHARS;
            while (hasClash() && chars * 2 < maxLength()) {
                chars++;
            }
        }

        private int maxLength() {
            int max = 0;
            for (String a : addresses) {
                max = Math.max(max, a.length());
            }
            return max;
        }

        /**
         * True when two distinct added addresses shorten to the same text at the current width.
         */
        private boolean hasClash() {
            ArrayList<String> seen = new ArrayList<>();
            for (String a : addresses) {
                String s = shorten(a, chars);
                if (seen.contains(s)) {
                    return true;
                }
                seen.add(s);
            }
            return false;
        }

        private static String shorten(String address, int chars) {
            // With chars 4, an address of 9 characters or fewer is returned whole; a 10-character
            // one becomes its first four, an ellipsis, and its last four.
            if (address.length() <= chars * 2 + 1) {
                return address;
            }
            return address.substring(0, chars) + "…" + address.substring(address.length() - chars);
        }

        public String format(String address) {
            // Null passes through; otherwise the width last set by done or clear is used.
            return address == null ? null : shorten(address, chars);
        }
    }

    public static class Factory extends UItem.UItemFactory<TransactionCell> {
        static {
            // Registers the factory once, when the class is first initialized.
            setup(new Factory());
        }

        @Override
        public TransactionCell createView(Context context, RecyclerListView listView, int currentAccount, int classGuid, Theme.ResourcesProvider resourcesProvider) {
            return new TransactionCell(context, currentAccount, resourcesProvider);
        }

        @Override
        public void bindView(android.view.View view, UItem item, boolean divider, UniversalAdapter adapter, UniversalRecyclerView listView) {
            ((TransactionCell) view).set((TL_wallet.walletTransaction) item.object, (SmartWalletAddressFormatter) item.object2);
        }

        @Override
        public boolean contentsEquals(UItem a, UItem b) {
            // Contents compare by reference: a new transaction object counts as changed even with
            // the same data.
            return a.object == b.object;
        }

        public static UItem of(TL_wallet.walletTransaction transaction, SmartWalletAddressFormatter formatter) {
            UItem item = UItem.ofFactory(Factory.class);
            // Transactions without an id all get item id 0.
            item.id = transaction.id == null ? 0 : transaction.id.hashCode();
            item.object = transaction;
            item.object2 = formatter;
            return item;
        }
    }

    /** The other side of an earnings withdrawal shown as a wallet row: the user's own wallet. */
    public static class EarningsWithdrawPeer extends TL_wallet.WalletTransactionPeer {
        /**
         * Address given at construction; it is also what serializeToStream writes.
         */
        public final String address;

        public EarningsWithdrawPeer(String address) {
            this.address = address;
        }

        /** Written as the user peer of the wallet's own address. */
        public void serializeToStream(org.telegram.tgnet.OutputSerializedData stream) {
            // Only the address is set on the user peer, leaving its user_id at the default.
            TL_wallet.walletTransactionPeerUser peer = new TL_wallet.walletTransactionPeerUser();
            peer.address = address;
            peer.serializeToStream(stream);
        }
    }
}
