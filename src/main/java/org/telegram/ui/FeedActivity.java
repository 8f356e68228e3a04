/*
 * Builds the feed screen from three server sources: posts from getFeed, interest categories from
 * getInterestCategories, and sponsored posts from a NewsAds.Queue. Every change goes through
 * updateList, which has the UniversalRecyclerView call fillItems to rebuild the rows. Those rows
 * are the interests row, then the posts with ads in fixed slots, or an empty note. Expansion state
 * lives in sets keyed by dialog and message id, and the cells read it back through FeedListView's
 * Host methods. Taps on a post's avatar or name open its channel with a feed visit attached. Long
 * presses send like or dislike events through FeedReports.
 */
package org.telegram.ui;

import android.content.Context;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FeedReports;
import org.telegram.messenger.FeedTelemetry;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.browser.Browser;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_feed;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.FeedAdCell;
import org.telegram.ui.Cells.FeedCategoriesCell;
import org.telegram.ui.Cells.FeedItemCell;
import org.telegram.ui.Components.ItemOptions;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.LinkSpanDrawable;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalRecyclerView;
import org.telegram.ui.Components.URLSpanMono;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The feed tab: the user's interests above the channel posts the server recommends, newest
 * first, with sponsored posts placed among them as the server spaces them. Tapping an interest
 * picks or drops it, tapping a post expands it, long-pressing it likes or dislikes it; tapping an
 * ad's button opens its link.
 */
public class FeedActivity extends BaseFragment {

    /**
     * Surface name sent with every like or dislike event.
     */
    private static final String SURFACE = "feed";

    /**
     * Replaced wholesale by each successful feed load.
     */
    private final ArrayList<MessageObject> posts = new ArrayList<>();
    /**
     * Keys from key() of posts shown expanded; collapsing a post also removes it from shownMore.
     */
    private final HashSet<String> expanded = new HashSet<>();
    /** Expanded posts whose "Show more" was tapped: their whole body shows. */
    private final HashSet<String> shownMore = new HashSet<>();
    /**
     * One flag shared by all ads at once.
     */
    private boolean adsExpanded;
    private final ArrayList<TL_feed.InterestCategory> categories = new ArrayList<>();
    private final HashSet<Integer> selectedCategories = new HashSet<>();
    /**
     * placed holds ads in the order of their slots, and pending holds loaded ads that have not yet
     * been given a slot.
     */
    private NewsAds.Queue ads;
    private FeedListView listView;
    /**
     * True while a getFeed request is out; reloadFeed records that another load was asked for in
     * the meantime.
     */
    private boolean loading;
    private boolean reloadFeed;

    @Override
    public boolean onFragmentCreate() {
        // The ad queue must exist before loadFeed, because its response calls ads.load.
        ads = new NewsAds.Queue(currentAccount, false);
        loadFeed();
        loadCategories();
        return super.onFragmentCreate();
    }

    @Override
    public View createView(Context context) {
        actionBar.setTitle(LocaleController.getString(R.string.Feed));
        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setBackgroundColor(getThemedColor(Theme.key_windowBackgroundWhite));
        listView = new FeedListView(context);
        listView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // an ad counts as viewed once its row comes on screen
                if (view instanceof FeedAdCell) {
                    ads.markViewed(((FeedAdCell) view).getAd());
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
        frameLayout.addView(listView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        fragmentView = frameLayout;
        return fragmentView;
    }

    private void loadFeed() {
        // Calls made while a request is out collapse into one flag, so at most one getFeed is in
        // flight. Three toggles during a load lead to exactly one more request.
        if (loading) {
            reloadFeed = true;
            return;
        }
        loading = true;
        TL_feed.TL_feed_getFeed req = new TL_feed.TL_feed_getFeed();
        req.limit = 20;
        int reqId = ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (response, error) -> {
            loading = false;
            // The answer to a request that has since been superseded is thrown away and a fresh
            // one is sent, so the list matches the latest call.
            if (reloadFeed) {
                reloadFeed = false;
                loadFeed();
                return;
            }
            // On failure the old posts stay. The rebuild still runs because loading is now false,
            // which lets an empty list show its empty note.
            if (!(response instanceof TL_feed.TL_feedMessages)) {
                updateList();
                return;
            }
            TL_feed.TL_feedMessages res = (TL_feed.TL_feedMessages) response;
            // Users and chats are stored in MessagesController first, so later lookups by the
            // posts' ids, such as rate's getChat, can find them.
            MessagesController.getInstance(currentAccount).putUsers(res.users, false);
            MessagesController.getInstance(currentAccount).putChats(res.chats, false);
            posts.clear();
            for (TLRPC.Message message : res.messages) {
                posts.add(new MessageObject(currentAccount, message));
            }
            // Ads are loaded after each feed load, and their callback removes duplicates of
            // already placed ads before redrawing.
            ads.load(classGuid, this::dropPlacedAds);
            updateList();
        });
        ConnectionsManager.getInstance(currentAccount).bindRequestToGuid(reqId, classGuid);
    }

    private void loadCategories() {
        TL_feed.TL_feed_getInterestCategories req = new TL_feed.TL_feed_getInterestCategories();
        int reqId = ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (response, error) -> {
            // On failure the previous categories and selection stay.
            if (!(response instanceof TL_feed.TL_interestCategories)) {
                return;
            }
            TL_feed.TL_interestCategories res = (TL_feed.TL_interestCategories) response;
            categories.clear();
            categories.addAll(res.categories);
            selectedCategories.clear();
            selectedCategories.addAll(res.selected);
            // the interests row comes above the posts: a list still at its top shows it
            boolean atTop = listView == null || !listView.canScrollVertically(-1);
            updateList();
            if (atTop && listView != null) {
                listView.scrollToPosition(0);
            }
        });
        ConnectionsManager.getInstance(currentAccount).bindRequestToGuid(reqId, classGuid);
    }

    /** A tapped interest is picked or dropped; the server gets the new set and the feed reloads by it. */
    private void toggleCategory(int id) {
        // remove returns false when the id was not selected, which turns the tap into an add.
        if (!selectedCategories.remove(id)) {
            selectedCategories.add(id);
        }
        // The interests row redraws before the server answers.
        updateList();
        TL_feed.TL_feed_setInterestCategories req = new TL_feed.TL_feed_setInterestCategories();
        // The whole current set is sent, not just the change.
        req.category_ids.addAll(selectedCategories);
        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (response, error) -> {
            // Only a true reply reloads the feed; otherwise the local choice stays on screen and
            // the posts are not reloaded.
            if (response instanceof TLRPC.TL_boolTrue) {
                loadFeed();
            }
        });
    }

    /** A reload gets the same sponsored posts again: those already placed keep their place only. */
    private void dropPlacedAds() {
        for (NewsAds.Ad placed : ads.placed) {
            // random_id is a byte array, so ids are compared by content.
            ads.pending.removeIf(ad -> java.util.Arrays.equals(ad.message.random_id, placed.message.random_id));
        }
        updateList();
    }

    private void updateList() {
        if (listView != null) {
            listView.adapter.update(true);
        }
    }

    private FeedAdCell.Style adStyle() {
        FeedAdCell.Style style = new FeedAdCell.Style();
        style.design = NewsAds.getDesign();
        style.button = NewsAds.getButton();
        style.label = NewsAds.LABELS[NewsAds.getLabel()];
        style.labelBold = NewsAds.isLabelBold();
        style.labelDots = NewsAds.hasLabelDots();
        return style;
    }

    /** Posts, with an ad after post firstAfterPosts and then after every postsBetween posts. */
    private void fillItems(ArrayList<UItem> items, UniversalAdapter adapter) {
        // With ad design off, style stays null and no slot is ever filled.
        FeedAdCell.Style style = NewsAds.getDesign() != NewsAds.DESIGN_OFF ? adStyle() : null;
        int placedIndex = 0;
        // The interests row goes first, and only once categories have loaded.
        if (!categories.isEmpty()) {
            items.add(FeedCategoriesCell.Factory.of(categories, selectedCategories, this::toggleCategory));
        }
        for (int i = 0; i < posts.size(); i++) {
            items.add(FeedItemCell.Factory.of(posts.get(i)));
            int shown = i + 1;
            // shown is the 1-based post count. With firstAfterPosts 3 and postsBetween 5, ads
            // follow posts 3, 8, 13 and so on.
            if (style == null || shown < ads.firstAfterPosts || (shown - ads.firstAfterPosts) % ads.postsBetween != 0) {
                continue;
            }
            // Slots reuse placed ads in order, so each rebuild puts the same ad after the same
            // post. A slot beyond them takes the head of pending, or stays empty when pending has
            // run out.
            if (placedIndex >= ads.placed.size()) {
                if (ads.pending.isEmpty()) continue;
                ads.placed.add(ads.pending.remove(0));
            }
            NewsAds.Ad ad = ads.placed.get(placedIndex++);
            // A hidden ad keeps its slot, because placedIndex has already moved on, so later ads
            // do not shift up.
            if (!ad.hidden) {
                items.add(FeedAdCell.Factory.of(ad, style));
            }
        }
        // The empty note shows only after loading has ended with no posts.
        if (posts.isEmpty() && !loading) {
            items.add(UItem.asShadow(LocaleController.getString(R.string.NewsEmpty)));
        }
    }

    private static String key(MessageObject message) {
        // For dialog -1001 and message 42 the key is "-1001_42".
        return message.getDialogId() + "_" + message.getId();
    }

    private void onClick(UItem item, View view, int position, float x, float y) {
        if (view instanceof FeedItemCell) {
            FeedItemCell cell = (FeedItemCell) view;
            MessageObject message = cell.getMessage();
            View part = partAt(cell, x, y);
            // the avatar and the name, the cell's first two children, open the post's chat
            if (part != null && (part == cell.getChildAt(0) || part == cell.getChildAt(1))) {
                openChat(message, position);
                return;
            }
            // Show more is recognised by the tapped text view's text matching the ShowMore string,
            // and only while the cell reports its body cut.
            if (cell.isCut() && part instanceof TextView && LocaleController.getString(R.string.ShowMore).contentEquals(((TextView) part).getText())) {
                shownMore.add(key(message));
            } else if (!expanded.remove(key(message))) {
                expanded.add(key(message));
            } else {
                shownMore.remove(key(message));
            }
            cell.syncProgress();
            listView.adapter.notifyItemChanged(position);
        } else if (view instanceof FeedAdCell) {
            FeedAdCell cell = (FeedAdCell) view;
            NewsAds.Ad ad = cell.getAd();
            int part = cell.getPartAt(x, y);
            if (part == FeedAdCell.PART_ROW) {
                // Flipping the shared flag affects every ad, so each visible ad cell is re-synced
                // and rebound.
                adsExpanded = !adsExpanded;
                for (int i = 0; i < listView.getChildCount(); i++) {
                    View child = listView.getChildAt(i);
                    if (child instanceof FeedAdCell) {
                        ((FeedAdCell) child).syncProgress();
                        int childPosition = listView.getChildAdapterPosition(child);
                        if (childPosition != RecyclerView.NO_POSITION) {
                            listView.adapter.notifyItemChanged(childPosition);
                        }
                    }
                }
            } else if (part == FeedAdCell.PART_BUTTON || part == FeedAdCell.PART_INLINE) {
                // The click is recorded even when the ad has no link to open.
                ads.markClicked(ad, false);
                if (ad.url != null) {
                    Browser.openUrl(getParentActivity(), ad.url);
                }
            }
        }
    }

    private static View partAt(ViewGroup cell, float x, float y) {
        // Walks the children from last to first, so where children overlap, the one added last
        // wins. Hidden or gone children never match, and each hit box is scaled by the child's
        // scale factors.
        for (int i = cell.getChildCount() - 1; i >= 0; i--) {
            View child = cell.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE && x >= child.getX() && x < child.getX() + child.getWidth() * child.getScaleX() && y >= child.getY() && y < child.getY() + child.getHeight() * child.getScaleY()) {
                return child;
            }
        }
        return null;
    }

    /** The post's channel, with the post and its place in the feed as the visit's attribution. */
    private void openChat(MessageObject message, int position) {
        ChatActivity chat = ChatActivity.of(message.getDialogId());
        // position is the adapter position, so the interests row and any ad rows above the post
        // count toward it. The visit also carries the post's id and its grouped_id.
        chat.feedVisit = FeedReports.newVisit(new FeedTelemetry.Attribution(null, position, null), new int[]{message.getId()}, message.messageOwner.grouped_id);
        presentFragment(chat);
    }

    private boolean onLongClick(UItem item, View view, int position, float x, float y) {
        // Only posts have options; returning false leaves other long presses unhandled.
        if (!(view instanceof FeedItemCell)) {
            return false;
        }
        MessageObject message = ((FeedItemCell) view).getMessage();
        ItemOptions.makeOptions(this, view, false)
            .add(0, LocaleController.getString(R.string.NewsLikePost), () -> rate(message, FeedTelemetry.Event.LIKE))
            .add(0, LocaleController.getString(R.string.NewsDislikePost), () -> rate(message, FeedTelemetry.Event.DISLIKE))
            .show();
        return true;
    }

    /** Likes and dislikes go through the feed's event outbox, which sends each as its own call. */
    private void rate(MessageObject message, String action) {
        long dialogId = message.getDialogId();
        // access_hash falls back to 0 when the channel is not in MessagesController, and each
        // event gets a fresh random id.
        TLRPC.Chat chat = MessagesController.getInstance(currentAccount).getChat(-dialogId);
        FeedReports.event(currentAccount, new FeedTelemetry.Event(
            dialogId, chat != null ? chat.access_hash : 0, message.getId(), action, null, SURFACE, null,
            FeedReports.now(currentAccount), Utilities.random.nextLong()
        ));
    }

    /** The list: cells ask it how far each post or ad is expanded and hand it their links. */
    private class FeedListView extends UniversalRecyclerView implements FeedItemCell.Host, FeedAdCell.Host {

        FeedListView(Context context) {
            // Rows come from fillItems, and taps and long presses go to the fragment's handlers.
            super(context, currentAccount, classGuid, FeedActivity.this::fillItems, FeedActivity.this::onClick, FeedActivity.this::onLongClick, getResourceProvider());
        }

        @Override
        public float getExpandProgress(MessageObject message) {
            // Progress is only ever fully on or fully off.
            return expanded.contains(key(message)) ? 1f : 0f;
        }

        @Override
        public float getShowMoreProgress(MessageObject message) {
            return shownMore.contains(key(message)) ? 1f : 0f;
        }

        @Override
        public void copyMono(MessageObject message, URLSpanMono span) {
            // Copies the span's own text.
            AndroidUtilities.addToClipboard(span.getText());
        }

        @Override
        public boolean onLink(MessageObject message, ClickableSpan span) {
            return false;
        }

        @Override
        public void openLink(LinkSpanDrawable.LinksTextView view, MessageObject message, ArrayList<MessageObject> album, ClickableSpan span) {
            // Web links open in the browser; any other span runs its own click.
            if (span instanceof URLSpan) {
                Browser.openUrl(getParentActivity(), ((URLSpan) span).getURL());
            } else {
                span.onClick(view);
            }
        }

        @Override
        public void onLinkLongPress(LinkSpanDrawable.LinksTextView view, MessageObject message, ArrayList<MessageObject> album, ClickableSpan span) {
            // Only web links are copied on a long press.
            if (span instanceof URLSpan) {
                AndroidUtilities.addToClipboard(((URLSpan) span).getURL());
            }
        }

        @Override
        public float getAdProgress() {
            // Tapping an ad's row expands or collapses every ad of the feed.
            return adsExpanded ? 1f : 0f;
        }
    }
}
