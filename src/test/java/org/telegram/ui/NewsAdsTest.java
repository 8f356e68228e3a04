/*
 * Loads sponsored posts for the selected account through NewsAds.Queue against the feed data kept
 * in StandInFeed. It checks the parsed ad, the spacing values the server sends, and the view and
 * click counts that reach the served ad. A second test checks Ad.domain on a URL whose scheme is
 * upper case.
 */
package org.telegram.ui;

import static org.telegram.messenger.MainLooperWait.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.StandInFeed;
import org.telegram.tgnet.TLRPC;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NewsAdsTest {


    @Test
    public void queueLoadsTheServersAdsWithTheirSpacingAndReportsViewsAndClicks() throws Exception {
        // The activity is launched before the queue is built, and the queue then loads for the
        // selected account.
        Robolectric.buildActivity(LaunchActivity.class).setup();
        NewsAds.Queue queue = new NewsAds.Queue(UserConfig.selectedAccount, false);
        boolean[] done = new boolean[1];
        // The callback sets a one-element array because a lambda can only capture effectively
        // final locals.
        queue.load(0, () -> done[0] = true);
        assertTrue(waitFor(() -> done[0]));
        assertEquals(1, queue.pending.size());
        NewsAds.Ad ad = queue.pending.get(0);
        assertEquals("Trail Shoes", ad.name);
        assertEquals("shop.example", ad.domain());
        assertEquals(2, queue.postsBetween);
        assertEquals(1, queue.firstAfterPosts);

        StandInFeed.Ad served = StandInFeed.current.ads.get(0);
        // Two markViewed calls on the same ad must leave the served view count at 1. Views are
        // read only after waitFor has seen the click arrive.
        queue.markViewed(ad);
        queue.markViewed(ad);
        queue.markClicked(ad, false);
        assertTrue(waitFor(() -> served.clicks == 1));
        assertEquals(1, served.views);
    }

    @Test
    public void domainDropsTheSchemeWhateverItsCase() {
        TLRPC.TL_sponsoredMessage message = new TLRPC.TL_sponsoredMessage();
        // The expected "Shop.example" shows three things: the scheme is removed whatever its case,
        // the path "/x" is dropped, and the host keeps its case.
        message.url = "HTTPS://Shop.example/x";
        assertEquals("Shop.example", new NewsAds.Ad(message).domain());
    }
}
