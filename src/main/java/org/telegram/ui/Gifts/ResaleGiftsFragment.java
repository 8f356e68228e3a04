/*
 * Lists unique gifts for resale. They are loaded in one request of up to 100 lots and reloaded
 * whenever the buyer's gifts reload. Open instances are kept in a static list, so onLotSynced can
 * patch every market of the same account after a sale action without another request. fillItems
 * turns the lots into rows labelled by giftRow, and tapping a row opens that gift's sheet.
 */
package org.telegram.ui.Gifts;

import android.text.TextUtils;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalFragment;
import org.telegram.ui.Stars.StarGiftSheet;

import java.util.ArrayList;

/** The gift market: unique gifts listed for sale, each opening its gift sheet. */
public class ResaleGiftsFragment extends UniversalFragment implements NotificationCenter.NotificationCenterDelegate {

    /**
     * Fragments between create and destroy; onLotSynced walks this list.
     */
    private static final ArrayList<ResaleGiftsFragment> open = new ArrayList<>();
    private final ArrayList<TL_stars.TL_starGiftUnique> lots = new ArrayList<>();
    /**
     * True while a load is in flight; fillItems shows a placeholder row during that time.
     */
    private boolean loading;

    /** A lot's state after a sale action settled: it shows as listed now, or leaves the market. */
    public static void onLotSynced(int currentAccount, TL_stars.TL_starGiftUnique gift) {
        for (ResaleGiftsFragment fragment : open) {
            if (fragment.currentAccount != currentAccount) {
                continue;
            }
            int index = -1;
            // The loop has no break, so with duplicate slugs the last match is the one updated.
            for (int i = 0; i < fragment.lots.size(); i++) {
                if (TextUtils.equals(fragment.lots.get(i).slug, gift.slug)) {
                    index = i;
                }
            }
            // A lot counts as listed when it is sold on-chain or has a positive star price.
            boolean listed = OnchainGiftSale.isOnchainLot(gift) || gift.getResellAmount(org.telegram.messenger.utils.tlutils.AmountUtils.Currency.STARS).asDecimal() > 0;
            // Present and listed: replaced. Present and not listed: removed. Absent and listed:
            // appended. Absent and not listed: nothing changes.
            if (index >= 0 && listed) {
                fragment.lots.set(index, gift);
            } else if (index >= 0) {
                fragment.lots.remove(index);
            } else if (listed) {
                fragment.lots.add(gift);
            }
            // listView is null until the fragment's view exists; the lots are still updated for
            // when it does.
            if (fragment.listView != null) {
                fragment.listView.adapter.update(true);
            }
        }
    }

    @Override
    public boolean onFragmentCreate() {
        // Added on create and removed on destroy, so only live fragments receive syncs.
        open.add(this);
        // a purchase reloads the buyer's gifts once it lands: the bought lot leaves the market
        getNotificationCenter().addObserver(this, NotificationCenter.starUserGiftsLoaded);
        load();
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();
        open.remove(this);
        getNotificationCenter().removeObserver(this, NotificationCenter.starUserGiftsLoaded);
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        // Only starUserGiftsLoaded is observed, so any notification here means a full reload.
        load();
    }

    private void load() {
        loading = true;
        TL_stars.getResaleStarGifts req = new TL_stars.getResaleStarGifts();
        req.limit = 100;
        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, err) -> {
            // An error keeps the previous lots and only shows a bulletin.
            loading = false;
            if (err != null) {
                BulletinFactory.of(this).showForError(err);
            }
            if (res != null) {
                // A result replaces the whole list, and gifts that are not unique are skipped.
                lots.clear();
                // Caches the reply's users in the messages controller.
                getMessagesController().putUsers(res.users, false);
                for (TL_stars.StarGift gift : res.gifts) {
                    if (gift instanceof TL_stars.TL_starGiftUnique) {
                        lots.add((TL_stars.TL_starGiftUnique) gift);
                    }
                }
            }
            if (listView != null) {
                listView.adapter.update(true);
            }
        });
    }

    @Override
    protected CharSequence getTitle() {
        return LocaleController.getString(R.string.GiftMarket);
    }

    @Override
    protected void fillItems(ArrayList<UItem> items, UniversalAdapter adapter) {
        for (TL_stars.TL_starGiftUnique lot : lots) {
            // Every row shares id 1; the lot itself travels in item.object for onClick.
            UItem item = UItem.asButton(1, giftRow(lot));
            item.object = lot;
            items.add(item);
        }
        // The flicker row follows any lots already shown. The empty note appears only after
        // loading ends with no lots.
        if (loading) {
            items.add(UItem.asFlicker(-1, 1));
        } else if (lots.isEmpty()) {
            items.add(UItem.asShadow(LocaleController.getString(R.string.GiftMarketEmpty)));
        }
    }

    /** "Name #12  ·  price" for a list row. */
    public static CharSequence giftRow(TL_stars.TL_starGiftUnique gift) {
        long stars = gift.getResellAmount(org.telegram.messenger.utils.tlutils.AmountUtils.Currency.STARS).asDecimal();
        // An on-chain price wins over a star price. With neither, the row is the name alone; with
        // 250 stars it is the name, the separator and the star text.
        CharSequence price = OnchainGiftSale.isOnchainLot(gift) ? OnchainGiftSale.gramPlain(OnchainGiftSale.price(gift))
            : stars > 0 ? org.telegram.ui.Stars.StarsIntroActivity.replaceStarsWithPlain("⭐️ " + stars, .8f) : null;
        return price == null ? OnchainGiftSale.giftName(gift) : TextUtils.concat(OnchainGiftSale.giftName(gift), "  ·  ", price);
    }

    @Override
    protected void onClick(UItem item, View view, int position, float x, float y) {
        if (item.object instanceof TL_stars.TL_starGiftUnique) {
            StarGiftSheet.open(this, (TL_stars.TL_starGiftUnique) item.object);
        }
    }

    @Override
    protected boolean onLongClick(UItem item, View view, int position, float x, float y) {
        // Long-press has no action.
        return false;
    }
}
