package org.telegram.messenger;

import static org.telegram.messenger.MainLooperWait.waitFor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telegram.tgnet.StandInFeed;
import org.telegram.ui.LaunchActivity;

import java.time.Duration;

/** A like the last run saved but could not send goes out when the app comes back, with no new event. */
@RunWith(RobolectricTestRunner.class)
public class FeedOutboxResumeTest {


    @Test
    public void comingBackToTheAppSendsTheSavedOutbox() throws Exception {
        org.robolectric.android.controller.ActivityController<LaunchActivity> app = Robolectric.buildActivity(LaunchActivity.class).setup();
        int account = UserConfig.selectedAccount;
        waitFor(() -> UserConfig.getInstance(account).isClientActivated());
        StandInFeed.Post post = waitFor(() -> StandInFeed.current != null ? StandInFeed.current.post(3001, 101) : null);
        int before = post.likes;
        // a like an earlier run saved and could not send
        FeedTelemetry.Event saved = new FeedTelemetry.Event(-3001, 9001, 101, FeedTelemetry.Event.LIKE, null, "feed", null,
                FeedReports.now(account), 77L);
        RuntimeEnvironment.getApplication().getSharedPreferences("feed_events", Context.MODE_PRIVATE)
                .edit().putString("outbox" + UserConfig.getInstance(account).getClientUserId(), saved.encode() + "\n").commit();
        // as after a restart: no outbox in memory yet, only what the prefs kept
        java.lang.reflect.Field outboxes = FeedReports.class.getDeclaredField("outboxes");
        outboxes.setAccessible(true);
        ((java.util.Map<?, ?>) outboxes.get(null)).clear();
        app.pause().resume();
        assertTrue(waitFor(() -> post.likes == before + 1));
    }
}
