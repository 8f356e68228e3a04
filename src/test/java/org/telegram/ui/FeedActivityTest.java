package org.telegram.ui;

import static org.telegram.messenger.MainLooperWait.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

import java.time.Duration;
import java.util.ArrayList;

/** The feed tab as a user reaches it: start the app, tap Feed. */
@RunWith(RobolectricTestRunner.class)
public class FeedActivityTest {


    private static void collect(View view, Class<?> cls, ArrayList<View> out) {
        if (cls.isInstance(view) && view.isShown()) out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), cls, out);
        }
    }

    private static View find(View root, Class<?> cls, int index) {
        ArrayList<View> out = new ArrayList<>();
        collect(root, cls, out);
        return index < out.size() ? out.get(index) : null;
    }

    private static View findText(View root, String text) {
        ArrayList<View> out = new ArrayList<>();
        collect(root, TextView.class, out);
        for (View v : out) if (text.contentEquals(((TextView) v).getText())) return v;
        return null;
    }

    private static void press(View row, long holdMs) {
        View list = (View) row.getParent();
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + holdMs, MotionEvent.ACTION_UP, x, y, 0));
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
        assertNotNull(waitFor(() -> StandInFeed.current.selectedCategories.contains(2)));
        chip.performClick();
        assertNotNull(waitFor(() -> StandInFeed.current.selectedCategories.isEmpty()));
    }
}
