package org.telegram.ui;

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
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class NewsAdsTest {

    private static <T> T waitFor(Supplier<T> condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            T value = condition.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void queueLoadsTheServersAdsWithTheirSpacingAndReportsViewsAndClicks() throws Exception {
        Robolectric.buildActivity(LaunchActivity.class).setup();
        NewsAds.Queue queue = new NewsAds.Queue(UserConfig.selectedAccount, false);
        boolean[] done = new boolean[1];
        queue.load(0, () -> done[0] = true);
        assertTrue(waitFor(() -> done[0]));
        assertEquals(1, queue.pending.size());
        NewsAds.Ad ad = queue.pending.get(0);
        assertEquals("Trail Shoes", ad.name);
        assertEquals("shop.example", ad.domain());
        assertEquals(2, queue.postsBetween);
        assertEquals(1, queue.firstAfterPosts);

        StandInFeed.Ad served = StandInFeed.current.ads.get(0);
        queue.markViewed(ad);
        queue.markViewed(ad);
        queue.markClicked(ad, false);
        assertTrue(waitFor(() -> served.clicks == 1));
        assertEquals(1, served.views);
    }

    @Test
    public void domainDropsTheSchemeWhateverItsCase() {
        TLRPC.TL_sponsoredMessage message = new TLRPC.TL_sponsoredMessage();
        message.url = "HTTPS://Shop.example/x";
        assertEquals("Shop.example", new NewsAds.Ad(message).domain());
    }
}
