/*
 * Exercises the feed tab end to end against the StandInFeed server model, which records events,
 * metrics, likes, ad views and selected categories. Helpers find views by class, text or message
 * id, and send touches in the coordinate space of the row's parent list so that RecyclerView item
 * handling sees them. Each test starts LaunchActivity, navigates by taps or by presenting a
 * ChatActivity, and asserts on what StandInFeed.current received. A @Before step clears the
 * reported-row map, because it is static and would otherwise carry rows reported in an earlier
 * test.
 */
package org.telegram.ui;

import static org.telegram.messenger.MainLooperWait.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telegram.tgnet.StandInFeed;
import org.telegram.ui.Cells.FeedAdCell;
import org.telegram.ui.Cells.FeedItemCell;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;

/** The feed tab as a user reaches it: start the app, tap Feed. */
@RunWith(RobolectricTestRunner.class)
public class FeedActivityTest {


    /**
     * Depth-first walk in child order that adds every shown instance of cls, so index 0 in find is
     * the first such view in layout order.
     */
    private static void collect(View view, Class<?> cls, ArrayList<View> out) {
        if (cls.isInstance(view) && view.isShown()) out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), cls, out);
        }
    }

    /**
     * Returns null rather than throwing when fewer than index + 1 matches are shown.
     */
    private static View find(View root, Class<?> cls, int index) {
        ArrayList<View> out = new ArrayList<>();
        collect(root, cls, out);
        return index < out.size() ? out.get(index) : null;
    }

    /**
     * Matches the whole text exactly, unlike the prefix or suffix matches used elsewhere.
     */
    private static View findText(View root, String text) {
        ArrayList<View> out = new ArrayList<>();
        collect(root, TextView.class, out);
        for (View v : out) if (text.contentEquals(((TextView) v).getText())) return v;
        return null;
    }

    /**
     * getLeft and getTop are relative to the parent, so the events go to that list, not the root.
     * Advancing the looper clock by holdMs between down and up lets delayed long-press handlers
     * fire; for example 800 ms opens the context popup, while 50 ms counts as a short press.
     */
    private static void press(View row, long holdMs) {
        View list = (View) row.getParent();
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + holdMs, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void tapAt(View row, View part) {
        View list = (View) row.getParent();
        // part's getX and getY are relative to the row, and its size is multiplied by its scale so
        // that a shrunken child is still hit near its drawn centre.
        float x = row.getLeft() + part.getX() + part.getWidth() * part.getScaleX() / 2f, y = row.getTop() + part.getY() + part.getHeight() * part.getScaleY() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static View openFeed() throws InterruptedException {
        View root = Robolectric.buildActivity(LaunchActivity.class).setup().get().getWindow().getDecorView();
        waitFor(() -> findText(root, "Feed")).performClick();
        // Returns once at least one post is shown, so later lookups in the caller do not race the
        // first load.
        waitFor(() -> find(root, FeedItemCell.class, 0));
        return root;
    }

    /**
     * Finds the post cell by its message id, or returns null when that post is not on screen.
     */
    private static FeedItemCell post(View root, int id) {
        ArrayList<View> out = new ArrayList<>();
        collect(root, FeedItemCell.class, out);
        for (View v : out) if (((FeedItemCell) v).getMessage().getId() == id) return (FeedItemCell) v;
        return null;
    }

    private static void pickCulture(View root) throws InterruptedException {
        View chip = waitFor(() -> {
            ArrayList<View> out = new ArrayList<>();
            collect(root, TextView.class, out);
            // Matched by its ending, so any leading part of the chip's label does not matter.
            for (View v : out) if (((TextView) v).getText().toString().endsWith("Culture")) return v;
            return null;
        });
        chip.performClick();
    }

    /** Rows are reported once per run of the app: forget those an earlier test's chats list reported. */
    @org.junit.Before
    public void forgetReportedRows() {
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(org.telegram.messenger.FeedReports.class, "listViewsSent")).clear();
    }

    @Test
    public void aChannelRowStillInTheChatsListIsReportedOnce() throws Exception {
        View root = Robolectric.buildActivity(LaunchActivity.class).setup().get().getWindow().getDecorView();
        assertNotNull(waitFor(() -> findText(root, "City News")));
        // Extra looper time lets any report the chats list still has pending go out before the tab
        // switch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        findText(root, "Feed").performClick();
        // the rows of both channels, City News and Harbor Radio, are reported, each once
        assertNotNull(waitFor(() -> StandInFeed.current.events.stream().filter(e -> "list_view".equals(e.action) && e.surface.equals("chat_list")).count() == 2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After another three seconds there are still two events, one per distinct channel id, so
        // switching to the feed sent no duplicates.
        assertEquals(2, new ArrayList<>(StandInFeed.current.events).stream().mapToLong(e -> ((org.telegram.tgnet.TLRPC.TL_inputPeerChannel) e.peer).channel_id).distinct().count());
        assertEquals(2, StandInFeed.current.events.size());
    }

    @Test
    public void readingAChannelReportsItsReadMetrics() throws Exception {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        LaunchActivity.getLastFragment().presentFragment(ChatActivity.of(-3001));
        // Five seconds of looper time stands in for reading the channel before leaving it with
        // back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        activity.onBackPressed();
        assertNotNull(waitFor(() -> StandInFeed.current.metrics.isEmpty() ? null : true));
    }

    /** The chat's laid-out, shown text starting with {@code start}. */
    private static TextView laidOut(View chat, String start) throws InterruptedException {
        return (TextView) waitFor(() -> {
            ArrayList<View> out = new ArrayList<>();
            collect(chat, TextView.class, out);
            for (View v : out) if (((TextView) v).getText().toString().startsWith(start) && !v.isLayoutRequested() && v.getGlobalVisibleRect(new android.graphics.Rect())) return v;
            return null;
        });
    }

    /** A tap on the character {@code offset} of the text. */
    private static void tapText(TextView text, int offset) {
        int[] at = new int[2];
        text.getLocationInWindow(at);
        android.text.Layout layout = text.getLayout();
        int line = layout.getLineForOffset(offset);
        float x = at[0] + text.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset), y = at[1] + text.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        long now = SystemClock.uptimeMillis();
        text.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        text.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void aPostsChatOpensAtThePostAndReportsItsLinkVoiceAndForwardAsFeedEvents() throws Exception {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // as the feed opens a post's channel, its older post 104 the opened one
        ChatActivity chat = ChatActivity.of(-3001);
        // The visit is tied to the attribution and the opened post id 104, which the later events
        // must carry.
        chat.feedVisit = org.telegram.messenger.FeedReports.newVisit(new org.telegram.messenger.FeedTelemetry.Attribution(null, 4, null), new int[]{104}, 0);
        LaunchActivity.getLastFragment().presentFragment(chat);
        TextView post = laidOut(chat.getFragmentView(), "Old maps");
        assertNotNull(post);
        // Four characters past the start of "https" lands inside the link, so the tap hits the
        // link span rather than plain text.
        tapText(post, post.getText().toString().indexOf("https") + 4);
        // the channel's oldest message, its voice message, played
        RecyclerView list = (RecyclerView) find(chat.getFragmentView(), RecyclerView.class, 0);
        // Scrolls to the last adapter position, where the voice message is shown.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        waitFor(() -> findText(chat.getFragmentView(), "Play")).performClick();
        assertNotNull(waitFor(() -> findText(chat.getFragmentView(), "Pause")));
        // the header of a post forwarded from Harbor Radio opens that channel
        tapText(laidOut(chat.getFragmentView(), "Forwarded from Harbor Radio"), 3);
        // The tap on the forward header must open the other channel, dialog -3002, as a new
        // ChatActivity.
        assertNotNull(waitFor(() -> LaunchActivity.getLastFragment() instanceof ChatActivity && ((ChatActivity) LaunchActivity.getLastFragment()).getDialogId() == -3002));
        // Two backs close both chats, and the checks that follow expect the three events by then.
        activity.onBackPressed();
        activity.onBackPressed();
        assertNotNull(waitFor(() -> StandInFeed.current.events.stream().anyMatch(e -> "open_link".equals(e.action) && e.msg_id == 104)
                && StandInFeed.current.events.stream().anyMatch(e -> "open_media".equals(e.action) && "voice".equals(e.kind) && e.msg_id == 1)
                && StandInFeed.current.events.stream().anyMatch(e -> "open_channel".equals(e.action) && e.msg_id == 26)));
    }

    @Test
    public void aLongPostIsCutAtTenLinesUntilShowMore() throws Exception {
        View root = openFeed();
        FeedItemCell cell = waitFor(() -> post(root, 105));
        press(cell, 50);
        // The cell has finished its expand animation and is still cut at ten lines.
        assertNotNull(waitFor(() -> cell.getProgress() == 1f && cell.isCut()));
        tapAt(cell, findText(cell, "Show more"));
        assertNotNull(waitFor(() -> !cell.isCut() && cell.getProgress() == 1f));
    }

    @Test
    public void tappingAPostsAuthorOpensItsChannelAtThePostsStart() throws Exception {
        View root = openFeed();
        FeedItemCell cell = waitFor(() -> post(root, 105));
        // Child 0 of the cell is taken as the author header.
        tapAt(cell, cell.getChildAt(0));
        ChatActivity chat = (ChatActivity) waitFor(() -> LaunchActivity.getLastFragment() instanceof ChatActivity ? LaunchActivity.getLastFragment() : null);
        assertEquals(-3001, chat.getDialogId());
        assertNotNull(chat.feedVisit);
        // the post, taller than the screen, shows its first line at the list's top
        TextView post = laidOut(chat.getFragmentView(), "Line 1 of the council's summer plan");
        View list = find(chat.getFragmentView(), RecyclerView.class, 0);
        assertNotNull(waitFor(() -> {
            int[] text = new int[2], top = new int[2];
            post.getLocationInWindow(text);
            list.getLocationInWindow(top);
            // The post is taller than the list, and its top is not above the list's top, so its
            // first line is visible.
            return post.getHeight() > list.getHeight() && text[1] >= top[1];
        }));
    }

    @Test
    public void pickingCultureLeavesOnlyItsPosts() throws Exception {
        View root = openFeed();
        pickCulture(root);
        // 103 disappears while 102 stays, so the filter removed posts outside Culture rather than
        // clearing the list.
        assertNotNull(waitFor(() -> post(root, 103) == null && post(root, 102) != null));
        assertNotNull(post(root, 105));
    }

    @Test
    public void aReloadPlacesTheAdOnceAndCountsOneView() throws Exception {
        View root = openFeed();
        assertNotNull(waitFor(() -> find(root, FeedAdCell.class, 0)));
        pickCulture(root);
        assertNotNull(waitFor(() -> post(root, 103) == null && post(root, 104) != null));
        // Thirty rounds of 50 ms give 1.5 s of looper time plus real sleeps for the reload and ad
        // placement to finish.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        org.telegram.ui.Components.UniversalAdapter adapter = (org.telegram.ui.Components.UniversalAdapter) ((androidx.recyclerview.widget.RecyclerView) post(root, 104).getParent()).getAdapter();
        int placed = 0;
        // Counts adapter items backed by NewsAds.Ad, including rows not attached to the screen.
        for (int i = 0; i < adapter.getItemCount(); i++) if (adapter.getItem(i).object instanceof NewsAds.Ad) placed++;
        assertEquals(1, placed);
        // One view for the first ad, even though the list was rebuilt by the reload.
        assertEquals(1, StandInFeed.current.ads.get(0).views);
    }

    @Test
    public void feedTabShowsTheServersPostsWithAnAdAndALikeIsCounted() throws Exception {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        waitFor(() -> findText(root, "Feed")).performClick();

        // newest first; the server asks for the first ad after one post, then every two
        FeedItemCell first = (FeedItemCell) waitFor(() -> find(root, FeedItemCell.class, 0));
        assertNotNull(first);
        assertEquals(103, first.getMessage().getId());
        FeedAdCell ad = (FeedAdCell) waitFor(() -> find(root, FeedAdCell.class, 0));
        assertNotNull(ad);
        assertEquals("Trail Shoes", ad.getAd().name);
        ViewGroup list = (ViewGroup) first.getParent();
        // The ad is the next child after the newest post, matching the server's placement after
        // one post.
        assertEquals(list.indexOfChild(first) + 1, list.indexOfChild(ad));

        StandInFeed.Post post = null;
        for (StandInFeed.Post p : StandInFeed.current.posts) if (p.id == 103) post = p;
        int likes = post.likes;
        press(first, 800);
        View like = waitFor(() -> {
            android.widget.PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return popup != null && popup.isShowing() ? findText(popup.getContentView(), "Like") : null;
        });
        assertNotNull(like);
        ((View) like.getParent()).performClick();
        // A final copy of the post so the lambda can read its like count.
        StandInFeed.Post rated = post;
        assertNotNull(waitFor(() -> rated.likes == likes + 1));
    }

    @Test
    public void tappingAnInterestSendsThePickedSet() throws Exception {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        waitFor(() -> findText(root, "Feed")).performClick();
        View chip = waitFor(() -> {
            ArrayList<View> out = new ArrayList<>();
            collect(root, TextView.class, out);
            for (View v : out) if (((TextView) v).getText().toString().endsWith("Outdoors")) return v;
            return null;
        });
        assertNotNull(chip);
        chip.performClick();
        // Category 2 is the Outdoors chip's id; the second click toggles it off and leaves the set
        // empty.
        assertNotNull(waitFor(() -> StandInFeed.current.selectedCategories.contains(2)));
        chip.performClick();
        assertNotNull(waitFor(() -> StandInFeed.current.selectedCategories.isEmpty()));
    }
}
