/*
 * Shows one account's wallet as a list: a card with balance and address, four action buttons, an
 * optional staking card, collectibles and the transaction history. The list is rebuilt from
 * GramWallet and GramWalletStaking state each time fillItems runs, and the wallet and staking
 * notifications plus the walletAvailable config listener trigger those rebuilds. A
 * touch-intercepting layer of gift stickers sits over the list, and the Host callbacks at the end
 * scroll the card into view while a sticker is dragged and scroll back afterwards. Static helpers
 * build bottom sheets for the QR code, a transaction's details and transfer confirmation, and
 * parse scanned wallet links, so other screens can reuse them.
 */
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
import org.telegram.messenger.Utilities;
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
public class WalletActivity extends UniversalFragment implements NotificationCenter.NotificationCenterDelegate, WalletGiftStickers.Host {

    /**
     * Item ids for the four action buttons; onClick also checks the button view type, so another
     * item sharing one of these small ids does not trigger an action.
     */
    private static final int BUTTON_ADDRESS = 1;
    private static final int BUTTON_SEND = 2;
    private static final int BUTTON_QR = 3;
    private static final int BUTTON_PHRASE = 4;
    /**
     * Sub-item id in the action bar overflow menu, separate from the list item ids above.
     */
    private static final int MENU_CONNECTED_APPS = 10;

    /**
     * Set in onFragmentCreate and used by every later callback, so nothing here may run before the
     * fragment is created.
     */
    private GramWallet wallet;
    private TextView balanceView;
    private TextView fiatView;
    private LinearLayout balanceLayout;
    /**
     * Built in createView, before the list exists, because fillItems writes the balance, fiat
     * text, address and holder into it and the sticker layer needs it as its drop target.
     */
    private WalletCardComponent card;
    private WalletStakingUI.Card stakingCard;
    private WalletGiftStickers stickers;
    /**
     * Pixels still to scroll back down once the card peek ends; showCardFor adds to it and every
     * path that consumes or abandons the return sets it to zero.
     */
    private int cardReturnScroll;
    /**
     * Undoes the scroll-up done by showCardFor: with 400 stored, the list scrolls down 400 and the
     * field resets to 0, so a later run does nothing unless showCardFor adds again.
     */
    private final Runnable returnFromCard = () -> {
        if (listView != null && cardReturnScroll != 0) {
            listView.smoothScrollBy(0, cardReturnScroll);
        }
        cardReturnScroll = 0;
    };
    private final TransactionCell.SmartWalletAddressFormatter formatter = new TransactionCell.SmartWalletAddressFormatter();
    /**
     * The config listener may fire off the UI thread, so the work is posted there; state is
     * refetched only when the wallet just became available, but the list is always rebuilt so the
     * unavailable notice replaces the content too.
     */
    private final Runnable onAvailabilityChanged = () -> AndroidUtilities.runOnUIThread(() -> {
        if (isAvailable()) {
            wallet.invalidateState();
        }
        if (listView != null) {
            listView.adapter.update(true);
        }
    });

    /**
     * Registers for wallet and staking updates and for availability changes; each registration has
     * a matching removal in onFragmentDestroy.
     */
    @Override
    public boolean onFragmentCreate() {
        wallet = GramWallet.getInstance(currentAccount);
        getNotificationCenter().addObserver(this, NotificationCenter.walletUpdate);
        getNotificationCenter().addObserver(this, NotificationCenter.walletStakingUpdate);
        MessagesController.getInstance(currentAccount).config.walletAvailable.addListener(onAvailabilityChanged);
        // Asks the wallet to refetch its state on entry, so the screen does not stay on cached
        // data; skipped when the feature is off.
        if (isAvailable()) {
            wallet.invalidateState();
        }
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        getNotificationCenter().removeObserver(this, NotificationCenter.walletUpdate);
        getNotificationCenter().removeObserver(this, NotificationCenter.walletStakingUpdate);
        MessagesController.getInstance(currentAccount).config.walletAvailable.removeListener(onAvailabilityChanged);
        // A pending card return would otherwise run after the list is gone.
        AndroidUtilities.cancelRunOnUIThread(returnFromCard);
        if (stickers != null) {
            stickers.dispose();
        }
        super.onFragmentDestroy();
    }

    /**
     * Read on every call rather than cached, so each rebuild reflects the current config value.
     */
    private boolean isAvailable() {
        return MessagesController.getInstance(currentAccount).config.walletAvailable.get();
    }

    @Override
    public View createView(Context context) {
        // fillItems dereferences card, balanceView, fiatView, balanceLayout and stakingCard, so
        // all of them exist before super.createView creates the list.
        card = new WalletCardComponent(context, true, R.drawable.wallet_card_qr, 46);
        balanceView = card.getBalanceView();
        fiatView = card.getUsdBalanceView();
        balanceLayout = new LinearLayout(context);
        balanceLayout.setOrientation(LinearLayout.VERTICAL);
        // The card lives inside its own padded layout, which is the custom list item for the
        // balance row.
        balanceLayout.setPadding(dp(16), dp(16), dp(16), dp(8));
        balanceLayout.addView(card, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        // A tap on the card goes to openStaking; its second action opens the stake form directly
        // in its non-position mode.
        stakingCard = new WalletStakingUI.Card(context, getResourceProvider(), this::openStaking, () -> presentFragment(new WalletStakeFragment(false)));
        View view = super.createView(context);
        // Gifts take a third of a row; every other row the whole width.
        androidx.recyclerview.widget.GridLayoutManager grid = new androidx.recyclerview.widget.GridLayoutManager(context, 3);
        grid.setSpanSizeLookup(new androidx.recyclerview.widget.GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // A null item, as at a stale position, falls to the full-width branch.
                UItem item = listView.adapter.getItem(position);
                // Only items whose spanCount is 1 share a row, three across; for example, five
                // gift cells fill one row of three and two cells of the next.
                return item != null && item.spanCount == 1 ? 1 : 3;
            }
        });
        // Replaces the layout manager the base fragment set, so the grid's span lookup governs
        // every row.
        listView.setLayoutManager(grid);
        // The card's gift stickers are drawn over the list and take the touches that pick them up.
        android.widget.FrameLayout root = new android.widget.FrameLayout(context) {
            @Override
            public boolean dispatchTouchEvent(android.view.MotionEvent event) {
                // Stickers see each event before the list; when they consume it, the list never
                // receives it, which keeps a drag from also scrolling.
                if (stickers != null && stickers.touch(event)) {
                    return true;
                }
                return super.dispatchTouchEvent(event);
            }
        };
        root.addView(view, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        // The fragment's view becomes the wrapper, so fillItems can later add the sticker layer to
        // it as a ViewGroup.
        fragmentView = view = root;
        // Without an address yet, the sticker layer is created later by fillItems once the wallet
        // is ready.
        if (isAvailable() && wallet.getAddress() != null) {
            stickers = new WalletGiftStickers(this, card, this);
            root.addView(stickers, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        }
        org.telegram.ui.ActionBar.ActionBarMenuItem other = actionBar.createMenu().addItem(0, R.drawable.ic_ab_other);
        other.setContentDescription(getString(R.string.AccDescrMoreOptions));
        other.addSubItem(MENU_CONNECTED_APPS, R.drawable.msg_settings, getString(R.string.WalletConnectedApps));
        actionBar.setActionBarMenuOnItemClick(new org.telegram.ui.ActionBar.ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // id -1 closes the fragment; the overflow menu's single entry opens the connected
                // apps list.
                if (id == -1) {
                    finishFragment();
                } else if (id == MENU_CONNECTED_APPS) {
                    presentFragment(new WalletTonConnectSessionsFragment());
                }
            }
        });
        // More history loads as its end scrolls into view (RecyclerView also calls this after a layout).
        listView.addOnScrollListener(new androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(androidx.recyclerview.widget.RecyclerView recyclerView, int dx, int dy) {
                // The last attached child is the bottom-most row on screen; with 40 items,
                // position 37 or beyond triggers loading.
                View last = recyclerView.getChildAt(recyclerView.getChildCount() - 1);
                // This runs on every scroll step while the condition holds, so
                // loadMoreTransactions can be called several times in a row.
                if (last != null && wallet.isReady() && recyclerView.getChildAdapterPosition(last) >= recyclerView.getAdapter().getItemCount() - 3) {
                    wallet.loadMoreTransactions();
                }
            }
        });
        return view;
    }

    @Override
    protected CharSequence getTitle() {
        return getString(R.string.Wallet);
    }

    /**
     * Builds one of three layouts: a notice when the feature is off, a loading or error row while
     * the wallet is not ready, or the full screen; the first two return early and leave the card
     * views untouched.
     */
    @Override
    protected void fillItems(ArrayList<UItem> items, UniversalAdapter adapter) {
        if (!isAvailable()) {
            items.add(UItem.asShadow(getString(R.string.WalletUnavailable)));
            return;
        }
        if (!wallet.isReady()) {
            // A non-null error with no ready state shows the formatted error; otherwise a shimmer
            // placeholder stands in until a walletUpdate notification triggers the next rebuild.
            if (wallet.getError() != null) {
                items.add(UItem.asShadow(LocaleController.formatString(R.string.WalletLoadError, wallet.getError())));
            } else {
                items.add(UItem.asFlicker(0, 1));
            }
            return;
        }
        // The card's text views are updated here as a side effect of the rebuild, since the card
        // itself is reused across rebuilds as one custom item.
        balanceView.setText(GramWallet.formatGramsBalanceWithUnit(wallet.getBalance(), false));
        CharSequence fiat = wallet.formatCurrency(wallet.getBalance(), true);
        fiatView.setText(fiat);
        // INVISIBLE rather than GONE keeps the line's space, so the card's height does not change
        // when a fiat rate appears or disappears.
        fiatView.setVisibility(fiat.length() == 0 ? View.INVISIBLE : View.VISIBLE);
        card.setAddress(WalletEngine2.toUserFriendlyAddress(wallet.getAddress()));
        card.setCardHolder(org.telegram.messenger.UserObject.getUserName(org.telegram.messenger.UserConfig.getInstance(currentAccount).getCurrentUser()));
        items.add(UItem.asCustom(balanceLayout));
        items.add(UItem.asButton(BUTTON_ADDRESS, WalletEngine2.toUserFriendlyAddress(wallet.getAddress())));
        items.add(UItem.asButton(BUTTON_SEND, getString(R.string.WalletSendGrams)));
        items.add(UItem.asButton(BUTTON_QR, getString(R.string.WalletTopUp)));
        items.add(UItem.asButton(BUTTON_PHRASE, getString(R.string.WalletSecretPhrase)));
        items.add(UItem.asShadow(null));
        GramWalletStaking staking = GramWalletStaking.getInstance(currentAccount);
        // The staking card appears only once staking info has loaded; didReceivedNotification
        // requests that load on every wallet update.
        if (staking.getInfo() != null) {
            stakingCard.set(staking.getInfo(), wallet.getBalance(), staking.isUpdating());
            items.add(UItem.asCustom(stakingCard));
        }
        // Covers the case where createView ran before the wallet had an address; fragmentView is
        // still null if this runs during super.createView, and then the layer is not created yet.
        if (stickers == null && fragmentView instanceof android.view.ViewGroup) {
            stickers = new WalletGiftStickers(this, card, this);
            ((android.view.ViewGroup) fragmentView).addView(stickers, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        }
        if (stickers != null) {
            // The sticker layer is told the current collectibles before the cells are built, so
            // the gift cells below refer to its up-to-date set.
            stickers.sync(wallet.getCollectibles());
        }
        if (!wallet.getCollectibles().collectibles.isEmpty()) {
            items.add(UItem.asHeader(getString(R.string.WalletCollectibles)));
            for (TL_wallet.nftItem nft : wallet.getCollectibles().collectibles) {
                // Gift collectibles get a cell tied to the sticker layer, which makes them
                // draggable; without the layer, or for non-gift items, a plain collectible cell is
                // used.
                items.add(nft.gift != null && stickers != null ? WalletGiftCell.Factory.of(nft, stickers) : CollectibleCell.Factory.of(nft));
            }
            items.add(UItem.asShadow(null));
        } else if (wallet.getCollectibles().isLoading()) {
            items.add(UItem.asHeader(getString(R.string.WalletCollectibles)));
            for (int i = 0; i < 3; i++) {
                items.add(CollectibleFlickerCell.Factory.of(-100 - i));
            }
            items.add(UItem.asShadow(null));
        }
        items.add(UItem.asHeader(getString(R.string.WalletTransactions)));
        // Two passes over the history: the formatter first collects every counterparty address and
        // is finalized with done, then each row is built with it, so every row is formatted
        // knowing all addresses on screen; clear drops the previous rebuild's set.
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
        // Empty history shows a notice; a non-empty one that is not complete ends with a loading
        // row, which is what the scroll listener's last-three-rows check reaches to load the next
        // page.
        if (wallet.transactions.isEmpty()) {
            items.add(UItem.asShadow(getString(R.string.WalletNoTransactions)));
        } else if (!wallet.isHistoryEnd()) {
            items.add(UItem.asFlicker(-1, 1));
        }
    }

    @Override
    protected void onClick(UItem item, View view, int position, float x, float y) {
        if (item.id == BUTTON_ADDRESS && item.viewType == UniversalAdapter.VIEW_TYPE_BUTTON) {
            AndroidUtilities.addToClipboard(WalletEngine2.toUserFriendlyAddress(wallet.getAddress()));
            BulletinFactory.of(this).createSimpleBulletin(R.raw.copy, getString(R.string.WalletAddressCopiedBulletin)).show();
        } else if (item.id == BUTTON_SEND && item.viewType == UniversalAdapter.VIEW_TYPE_BUTTON) {
            presentFragment(new WalletSendSelectSender());
        } else if (item.id == BUTTON_QR && item.viewType == UniversalAdapter.VIEW_TYPE_BUTTON) {
            openWalletQRAlert(getContext(), currentAccount, getResourceProvider());
        } else if (item.id == BUTTON_PHRASE && item.viewType == UniversalAdapter.VIEW_TYPE_BUTTON) {
            // Without a stored phrase the import screen opens empty; with one, getSecretPhrase is
            // asked for it, and on failure (a null phrase) nothing opens.
            if (!wallet.hasSecretPhrase()) {
                presentFragment(new WalletImportFragment());
                return;
            }
            wallet.getSecretPhrase(true, true, (phrase, error) -> {
                if (phrase != null) {
                    presentFragment(new WalletImportFragment(phrase));
                }
            });
        } else if (item.object instanceof TL_wallet.nftItem) {
            openWalletCollectible((TL_wallet.nftItem) item.object);
        } else if (item.object instanceof TL_wallet.walletTransaction) {
            openTransactionDetails(getContext(), currentAccount, (TL_wallet.walletTransaction) item.object, getResourceProvider());
        }
    }

    /** The wallet's address as a QR code, with the address below it to copy. */
    public static void openWalletQRAlert(Context context, int currentAccount, Theme.ResourcesProvider resourcesProvider) {
        // Without an address there is nothing to encode, so no sheet is shown at all.
        String address = WalletEngine2.toUserFriendlyAddress(GramWallet.getInstance(currentAccount).getAddress());
        if (address == null) {
            return;
        }
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(dp(16), dp(20), dp(16), dp(16));
        TextView title = new TextView(context);
        title.setText(getString(R.string.WalletGramWalletAddress));
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        title.setTypeface(AndroidUtilities.bold());
        title.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        layout.addView(title);
        android.widget.ImageView qr = new android.widget.ImageView(context);
        try {
            // The code leaves its middle free for the diamond, with the error correction to spare it.
            org.telegram.messenger.TelegramQRCodeWriter writer = new org.telegram.messenger.TelegramQRCodeWriter();
            // A transparent center drawable is passed so the writer leaves the middle of the code
            // for the diamond overlay; error correction level M lets scanners recover the covered
            // modules.
            writer.setCenterDrawable(new android.graphics.drawable.ColorDrawable(0));
            qr.setImageBitmap(writer.encode(walletQrUri(address).toString(), dp(220), dp(220), java.util.Collections.singletonMap(com.google.zxing.EncodeHintType.ERROR_CORRECTION, com.google.zxing.qrcode.decoder.ErrorCorrectionLevel.M), null, 0.75f, 0xffffffff, 0xff000000));
        } catch (Exception e) {
            // If encoding fails the error is logged and the sheet still opens, with an empty image
            // above the address.
            org.telegram.messenger.FileLog.e(e);
        }
        android.widget.FrameLayout qrFrame = new android.widget.FrameLayout(context);
        // Lets the diamond and QR views draw past their own bounds instead of being cut at the
        // frame's edges.
        qrFrame.setClipChildren(false);
        qrFrame.addView(qr, LayoutHelper.createFrame(220, 220, Gravity.CENTER));
        // The diamond over the code's middle, which the code's error correction leaves readable.
        qrFrame.addView(new WalletQrDiamond(context), LayoutHelper.createFrame(54, 54, Gravity.CENTER));
        layout.addView(qrFrame, LayoutHelper.createLinear(220, 220, 0, 16, 0, 16));
        TextView addressView = new TextView(context);
        addressView.setText(WalletImportFragment.formatAddressTwoLines(address));
        addressView.setGravity(Gravity.CENTER);
        addressView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        addressView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        // Copies silently, unlike the address button on the main list, which also shows a
        // bulletin.
        addressView.setOnClickListener(v -> AndroidUtilities.addToClipboard(address));
        layout.addView(addressView);
        new org.telegram.ui.ActionBar.BottomSheet.Builder(context, false, resourcesProvider).setCustomView(layout, Gravity.BOTTOM).show();
    }

    /** A sheet with the collectible: its image, name, description, traits and address. */
    public void openWalletCollectible(TL_wallet.nftItem nft) {
        Context context = getContext();
        Theme.ResourcesProvider resourcesProvider = getResourceProvider();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(20), dp(20), dp(20), dp(20));
        org.telegram.ui.Components.BackupImageView image = new org.telegram.ui.Components.BackupImageView(context);
        image.setRoundRadius(dp(16));
        // With no image location, the rounded placeholder is shown by itself instead of loading
        // anything.
        org.telegram.messenger.ImageLocation location = CollectibleCell.getImage(nft, false);
        android.graphics.drawable.Drawable placeholder = Theme.createRoundRectDrawable(dp(16), Theme.multAlpha(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider), .1f));
        if (location != null) {
            image.setImage(location, "160_160", placeholder, nft);
        } else {
            image.setImageDrawable(placeholder);
        }
        layout.addView(image, LayoutHelper.createLinear(120, 120, Gravity.CENTER_HORIZONTAL));
        TextView title = new TextView(context);
        // An empty or null name falls back to the generic collectible title.
        title.setText(android.text.TextUtils.isEmpty(nft.name) ? getString(R.string.WalletCollectible) : nft.name);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        title.setTypeface(AndroidUtilities.bold());
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        layout.addView(title, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 12, 0, 0));
        if (!android.text.TextUtils.isEmpty(nft.description)) {
            // A null label makes addDetail render the description as centered grey text with no
            // heading.
            addDetail(layout, null, nft.description, resourcesProvider);
        }
        for (TL_wallet.nftAttribute attribute : nft.attributes) {
            addDetail(layout, attribute.trait_type, attribute.value, resourcesProvider);
        }
        addDetail(layout, getString(R.string.WalletGramWalletAddress), WalletEngine2.toUserFriendlyAddress(nft.address), resourcesProvider);
        org.telegram.ui.Stories.recorder.ButtonWithCounterView transfer = new org.telegram.ui.Stories.recorder.ButtonWithCounterView(context, resourcesProvider).setRound();
        transfer.setText(getString(R.string.WalletTransferCollectible));
        // The transfer button is disabled while a send of this same item is in progress, so it
        // cannot be started twice from here.
        transfer.setEnabled(!wallet.getCollectibles().isSending(nft.address));
        layout.addView(transfer, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48, 0, 20, 0, 0));
        org.telegram.ui.ActionBar.BottomSheet sheet = new org.telegram.ui.ActionBar.BottomSheet.Builder(context, false, resourcesProvider).setCustomView(layout, Gravity.BOTTOM).show();
        // The sheet is closed first so the sender screen does not open beneath it.
        transfer.setOnClickListener(v -> {
            sheet.dismiss();
            presentFragment(new WalletSendSelectSender().setCollectible(nft));
        });
    }

    /** The link a wallet's QR code holds: ton://transfer/ADDRESS. */
    public static android.net.Uri walletQrUri(String address) {
        // A scanned code that already is a link is read as it is.
        return android.net.Uri.parse(address.contains("://") ? address : "ton://transfer/" + address);
    }

    /** A sheet with one transaction's details: amount, fee, the other side, date, comment. */
    public static void openTransactionDetails(Context context, int currentAccount, TL_wallet.walletTransaction transaction, Theme.ResourcesProvider resourcesProvider) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(20), dp(20), dp(20), dp(20));
        TextView amount = new TextView(context);
        // The sign comes from the incoming flag, not from the amount, which goes through Math.abs;
        // outgoing amounts use the minus sign character rather than a hyphen.
        amount.setText(GramWallet.formatGramsWithUnit((transaction.incoming ? "+" : "−") + GramWallet.formatGrams(Math.abs(transaction.amount))));
        amount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
        amount.setTypeface(AndroidUtilities.bold());
        amount.setGravity(Gravity.CENTER);
        amount.setTextColor(Theme.getColor(transaction.incoming ? Theme.key_color_green : Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        layout.addView(amount);
        String address = transaction.peer instanceof TL_wallet.walletTransactionPeerUser ? WalletEngine2.toUserFriendlyAddress(((TL_wallet.walletTransactionPeerUser) transaction.peer).address) : null;
        // Failed transactions are never read as gift transfers, so they always show the plain
        // failed status.
        OnchainGiftTransaction gift = transaction.failed ? null : OnchainGiftTransaction.of(transaction);
        // This row puts the status as the label and the date as the value; a gift supplies its own
        // status text.
        addDetail(layout, gift != null ? gift.sheetStatus() : getString(transaction.failed ? R.string.WalletTransferStatusFailed : transaction.incoming ? R.string.WalletTransferStatusReceived : R.string.WalletTransferStatusSent), LocaleController.formatShortDate(transaction.date), resourcesProvider);
        // A user peer's address takes precedence; only without one does a gift's counterparty,
        // with its own label, fill the row.
        if (address != null) {
            addDetail(layout, getString(transaction.incoming ? R.string.WalletSender : R.string.WalletRecipient), address, resourcesProvider);
        } else if (gift != null && gift.counterparty != null) {
            addDetail(layout, getString(gift.counterpartyLabel), WalletEngine2.toUserFriendlyAddress(gift.counterparty), resourcesProvider);
        }
        // The fee is shown only on outgoing transfers and only when nonzero.
        if (!transaction.incoming && transaction.fee != 0) {
            addDetail(layout, getString(R.string.WalletFee), GramWallet.formatGramsWithUnit(transaction.fee), resourcesProvider);
        }
        if (!android.text.TextUtils.isEmpty(transaction.comment)) {
            TextView comment = addDetail(layout, getString(R.string.WalletComment), commentText(currentAccount, transaction), resourcesProvider);
            // an encrypted comment shows its text on a tap, after the unlock
            if (transaction.comment_encrypted && GramWallet.getInstance(currentAccount).getRevealedComment(transaction.comment) == null) {
                // Decryption is keyed to the address the transfer went to, from recipientAddress;
                // a null result leaves the placeholder in place, so the user can tap again.
                comment.setOnClickListener(v -> GramWallet.getInstance(currentAccount).revealComment(transaction.comment, recipientAddress(currentAccount, transaction), text -> {
                    if (text != null) {
                        comment.setText(text);
                    }
                }));
            }
        }
        new org.telegram.ui.ActionBar.BottomSheet.Builder(context, false, resourcesProvider).setCustomView(layout, Gravity.BOTTOM).show();
    }

    /** The transaction's comment as shown: an encrypted one as its revealed text, else as encrypted. */
    static CharSequence commentText(int currentAccount, TL_wallet.walletTransaction transaction) {
        // Plain comments are returned as they are; encrypted ones show the cached revealed text,
        // or a placeholder until revealComment has produced it.
        if (!transaction.comment_encrypted) {
            return transaction.comment;
        }
        String text = GramWallet.getInstance(currentAccount).getRevealedComment(transaction.comment);
        return text != null ? text : getString(R.string.WalletCommentEncrypted);
    }

    /** The address the transfer went to: the other side's for an outgoing one, this wallet's for an incoming one. */
    private static String recipientAddress(int currentAccount, TL_wallet.walletTransaction transaction) {
        // A non-user peer has no address of its own here, so it also falls back to this wallet's
        // address.
        return transaction.incoming || !(transaction.peer instanceof TL_wallet.walletTransactionPeerUser) ? GramWallet.getInstance(currentAccount).getAddress() : ((TL_wallet.walletTransactionPeerUser) transaction.peer).address;
    }

    /**
     * The sheet that confirms a transfer before it is sent: the amount, recipient, fee and comment.
     * Confirm gives the comment to onConfirm with a callback for the outcome (null: sent, and the
     * sheet closes; else the error shows); closing it unsent gives the comment to onClose.
     */
    public static void openTransactionSheet(Context context, int currentAccount, TL_wallet.walletTransaction transaction, Utilities.Callback3<String, Boolean, Utilities.Callback<String>> onConfirm, Utilities.Callback2<String, Boolean> onClose, Theme.ResourcesProvider resourcesProvider) {
        // Passes a null encryption key, so the sheet never reports the comment as encrypted to
        // onConfirm, and no onSent callback.
        openTransactionSheet(context, currentAccount, transaction, onConfirm, onClose, null, null, resourcesProvider);
    }

    public static void openTransactionSheet(Context context, int currentAccount, TL_wallet.walletTransaction transaction, Utilities.Callback3<String, Boolean, Utilities.Callback<String>> onConfirm, Utilities.Callback2<String, Boolean> onClose, byte[] encryptionKey, Runnable onSent, Theme.ResourcesProvider resourcesProvider) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(20), dp(20), dp(20), dp(16));
        TextView amount = new TextView(context);
        // Shows the magnitude only, with no sign and in the plain text color, unlike the details
        // sheet.
        amount.setText(GramWallet.formatGramsWithUnit(GramWallet.formatGrams(Math.abs(transaction.amount))));
        amount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
        amount.setTypeface(AndroidUtilities.bold());
        amount.setGravity(Gravity.CENTER);
        amount.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        layout.addView(amount);
        if (transaction.peer instanceof TL_wallet.walletTransactionPeerUser) {
            TL_wallet.walletTransactionPeerUser peer = (TL_wallet.walletTransactionPeerUser) transaction.peer;
            // A user id of 0 means no user is looked up, and only the address shows; a known user
            // adds their name on the line above the address.
            org.telegram.tgnet.TLRPC.User user = peer.user_id == 0 ? null : MessagesController.getInstance(currentAccount).getUser(peer.user_id);
            String address = WalletEngine2.toUserFriendlyAddress(peer.address);
            addDetail(layout, getString(R.string.WalletRecipient), user != null ? org.telegram.messenger.UserObject.getUserName(user) + "\n" + address : address, resourcesProvider);
        }
        addDetail(layout, getString(R.string.WalletFee), GramWallet.formatGramCapital(transaction.fee), resourcesProvider);
        if (!android.text.TextUtils.isEmpty(transaction.comment)) {
            addDetail(layout, getString(R.string.WalletComment), transaction.comment, resourcesProvider);
        }
        org.telegram.ui.Stories.recorder.ButtonWithCounterView button = new org.telegram.ui.Stories.recorder.ButtonWithCounterView(context, resourcesProvider).setRound();
        button.setText(getString(R.string.WalletConfirm));
        layout.addView(button, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48, 0, 20, 0, 0));
        org.telegram.ui.ActionBar.BottomSheet sheet = new org.telegram.ui.ActionBar.BottomSheet.Builder(context, false, resourcesProvider).setCustomView(layout, Gravity.BOTTOM).show();
        // A one-element array so the lambdas below can set and read the flag; it records a
        // successful send so dismissal does not also report a close.
        boolean[] sent = new boolean[1];
        sheet.setOnDismissListener(d -> {
            if (!sent[0] && onClose != null) {
                onClose.run(transaction.comment, transaction.comment_encrypted);
            }
        });
        button.setOnClickListener(v -> {
            // While a request is in flight, further taps are ignored, so onConfirm runs at most
            // once at a time.
            if (button.isLoading()) {
                return;
            }
            button.setLoading(true);
            // The encrypted flag is passed as true only when the transaction asks for encryption
            // and a key was supplied.
            onConfirm.run(transaction.comment, transaction.comment_encrypted && encryptionKey != null, error -> {
                button.setLoading(false);
                if (error == null) {
                    // The flag must be set before dismiss, because dismiss runs the dismiss
                    // listener synchronously and would otherwise call onClose.
                    sent[0] = true;
                    sheet.dismiss();
                    if (onSent != null) {
                        onSent.run();
                    }
                } else if (!GramWallet.isCancelled(error)) {
                    BulletinFactory.of((android.widget.FrameLayout) sheet.getContainer(), resourcesProvider).showForError(error);
                }
            });
        });
    }

    /** Whether a scanned link is this app's wallet link: https://HOST/wallet?to=... or https://HOST/USERNAME/wallet. */
    public static boolean isWalletQrLink(android.net.Uri uri) {
        String host = uri.getHost();
        java.util.List<String> path = uri.getPathSegments();
        // Only the scheme, host and path are checked; query parameters do not affect the result.
        return ("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme())) && host != null
            && MessagesController.getInstance(org.telegram.messenger.UserConfig.selectedAccount).linkPrefix.equalsIgnoreCase(host.startsWith("www.") ? host.substring(4) : host)
            && !path.isEmpty() && path.size() <= 2 && "wallet".equalsIgnoreCase(path.get(path.size() - 1));
    }

    /** The user a wallet link names (https://HOST/USERNAME/wallet), or null. */
    public static String walletQrUsername(android.net.Uri uri) {
        java.util.List<String> path = uri.getPathSegments();
        // Only a two-segment path with a first segment of 1 to 32 letters, digits or underscores
        // yields a name; /wallet alone gives null.
        return path.size() == 2 && path.get(0).matches("[a-zA-Z0-9_]{1,32}") ? path.get(0) : null;
    }

    /** Finds the user by username on the server; done gets it, or null. */
    public static void resolveWalletQrUser(int currentAccount, String username, Utilities.Callback<org.telegram.tgnet.TLRPC.User> done) {
        org.telegram.tgnet.TLRPC.TL_contacts_resolveUsername req = new org.telegram.tgnet.TLRPC.TL_contacts_resolveUsername();
        req.username = username;
        // The callback always runs on the UI thread, with null on any error or when no returned
        // user has the name.
        org.telegram.tgnet.ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            org.telegram.tgnet.TLRPC.User user = null;
            if (response instanceof org.telegram.tgnet.TLRPC.TL_contacts_resolvedPeer) {
                org.telegram.tgnet.TLRPC.TL_contacts_resolvedPeer res = (org.telegram.tgnet.TLRPC.TL_contacts_resolvedPeer) response;
                // Every returned user is cached before the match is picked, so later lookups by id
                // find them.
                MessagesController.getInstance(currentAccount).putUsers(res.users, false);
                for (org.telegram.tgnet.TLRPC.User u : res.users) {
                    // Names are compared ignoring case, and a later match overrides an earlier
                    // one.
                    if (username.equalsIgnoreCase(u.username)) {
                        user = u;
                    }
                }
            }
            done.run(user);
        }));
    }

    /** Scrolls the list to the history. */
    public void showTransactions() {
        if (listView == null) {
            return;
        }
        // Finds the first transaction row and scrolls so the row before it, the history header, is
        // at the top; with the first transaction at 12, position 11 is shown, and Math.max keeps
        // the result at 0 or above.
        for (int i = 0; i < listView.adapter.getItemCount(); i++) {
            UItem item = listView.adapter.getItem(i);
            if (item != null && item.object instanceof TL_wallet.walletTransaction) {
                ((androidx.recyclerview.widget.LinearLayoutManager) listView.getLayoutManager()).scrollToPositionWithOffset(Math.max(0, i - 1), 0);
                return;
            }
        }
    }

    /** Makes the sent transfer's history row visible, for the diamond to land on. */
    public void prepareSendLanding(TL_wallet.walletTransaction transaction) {
        if (listView != null) {
            // The list is rebuilt first so a just-added transaction row exists before
            // showTransactions searches for one.
            listView.adapter.update(false);
        }
        showTransactions();
    }

    /** The visible history row that shows the transfer, or null. */
    public TransactionCell findSendLanding(TL_wallet.walletTransaction transaction) {
        if (listView == null) {
            return null;
        }
        // Searches only attached children, so a row scrolled off screen is never returned.
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            if (child instanceof TransactionCell && ((TransactionCell) child).matches(transaction)) {
                return (TransactionCell) child;
            }
        }
        return null;
    }

    /**
     * Returns the value view so callers can change it later, as the encrypted comment does after a
     * reveal; a null label gives a single centered grey line instead of a label and value pair.
     */
    private static TextView addDetail(LinearLayout layout, CharSequence label, CharSequence value, Theme.ResourcesProvider resourcesProvider) {
        if (label == null) {
            TextView valueView = new TextView(layout.getContext());
            valueView.setText(value);
            valueView.setGravity(Gravity.CENTER);
            valueView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            valueView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider));
            layout.addView(valueView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 6, 0, 0));
            return valueView;
        }
        TextView labelView = new TextView(layout.getContext());
        labelView.setText(label);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        labelView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider));
        layout.addView(labelView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 14, 0, 0));
        TextView valueView = new TextView(layout.getContext());
        valueView.setText(value);
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        valueView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        layout.addView(valueView);
        return valueView;
    }

    @Override
    protected boolean onLongClick(UItem item, View view, int position, float x, float y) {
        // A long press on a gift cell opens the sticker menu for it and consumes the event; any
        // other long press falls through.
        if (view instanceof WalletGiftCell && stickers != null) {
            stickers.showMenu((WalletGiftCell) view);
            return true;
        }
        return false;
    }

    @Override
    public void cancelChildTouches() {
        // A synthetic cancel event clears the list's pressed states and any gesture in progress
        // once the sticker layer takes over the touch; the event is recycled after use.
        android.view.MotionEvent cancel = android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_CANCEL, 0, 0, 0);
        listView.dispatchTouchEvent(cancel);
        cancel.recycle();
    }

    /** Scrolls the card into view and, after the delay, back to where the list was. */
    @Override
    public void showCardFor(long delay) {
        // Does nothing when the card is already at least half visible, so no return scroll is
        // scheduled.
        if (isCardShown()) {
            return;
        }
        // The scroll offset is how far the list sits below its top; scrolling back by it shows the
        // card, and the amount is added to cardReturnScroll, so two peeks before the return sum
        // their distances.
        int offset = listView.computeVerticalScrollOffset();
        listView.smoothScrollBy(0, -offset);
        cardReturnScroll += offset;
        // Any earlier pending return is replaced, so only the latest delay counts.
        AndroidUtilities.cancelRunOnUIThread(returnFromCard);
        AndroidUtilities.runOnUIThread(returnFromCard, delay);
    }

    /** Scrolls the card into view to drop a gift on it. */
    @Override
    public void bringCard() {
        // Cancels a scheduled return and forgets its distance, so the card stays up for the drop
        // instead of scrolling away mid-drag.
        AndroidUtilities.cancelRunOnUIThread(returnFromCard);
        cardReturnScroll = 0;
        if (!isCardShown()) {
            listView.smoothScrollBy(0, -listView.computeVerticalScrollOffset());
        }
    }

    @Override
    public void onDragFinished() {
        // The card stays where the drag brought it.
        AndroidUtilities.cancelRunOnUIThread(returnFromCard);
        cardReturnScroll = 0;
    }

    /** Whether at least half the card is on screen. */
    @Override
    public boolean isCardShown() {
        android.graphics.Rect visible = new android.graphics.Rect();
        // For example, a card 300 pixels tall counts as shown with 150 visible (150 × 2 = 300) but
        // not with 149; getGlobalVisibleRect returns false when none of it is visible.
        return card != null && card.isShown() && card.getGlobalVisibleRect(visible) && visible.height() * 2 >= card.getHeight();
    }

    /**
     * The staking card opens the intro, or the position's sheet; their Stake, Stake More and
     * Unstake open WalletStakeFragment.
     */
    private void openStaking() {
        // Without a position the intro sheet opens; with one, the position sheet offers two
        // actions, opening the stake form with true and with false respectively.
        if (!GramWalletStaking.getInstance(currentAccount).hasPosition()) {
            WalletStakingUI.showIntro(getContext(), currentAccount, getResourceProvider(), () -> presentFragment(new WalletStakeFragment(false)));
        } else {
            WalletStakingUI.showPosition(getContext(), currentAccount, getResourceProvider(),
                () -> presentFragment(new WalletStakeFragment(true)), () -> presentFragment(new WalletStakeFragment(false)));
        }
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.walletUpdate) {
            // Each wallet update also triggers a staking reload with load(true), whose completion
            // later arrives as walletStakingUpdate and rebuilds the list again.
            GramWalletStaking.getInstance(currentAccount).load(true);
        }
        // Before createView has run there is no list to rebuild; the first build happens when the
        // view is created.
        if ((id == NotificationCenter.walletUpdate || id == NotificationCenter.walletStakingUpdate) && listView != null) {
            listView.adapter.update(true);
        }
    }
}
