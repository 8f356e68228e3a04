/*
 * Checks what TLdeserialize does with a constructor id it does not know. With exception false it
 * returns null and posts a TLParseException to tlSchemeParseException on the global
 * NotificationCenter; with exception true it throws one. The message names the id in hex without
 * prefix, the type being read and the data source, LOCAL for this SerializedData built from a byte
 * array.
 */
package org.telegram.tgnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.NotificationCenter;
import org.telegram.tgnet.tl.TL_feed;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class TLParseExceptionTest {

    @Test
    public void unknownConstructorIsPostedAndThrown() {
        ArrayList<Object> posted = new ArrayList<>();
        // Keeps args[0], the exception.
        NotificationCenter.getGlobalInstance().addObserver((id, account, args) -> posted.add(args[0]), NotificationCenter.tlSchemeParseException);
        SerializedData data = new SerializedData(new byte[0]);

        assertNull(TL_feed.FeedItem.TLdeserialize(data, 0x1234, false));
        // This id also yields null from the empty data but adds no post, as the count of 1 shows.
        assertNull(TL_feed.FeedItem.TLdeserialize(data, 0xcd78e586, false));
        // The post is delivered on the main looper, so the looper must be drained before counting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, posted.size());
        assertEquals("can't parse magic 1234 in FeedItem. Source: LOCAL", ((TLParseException) posted.get(0)).getMessage());

        try {
            TL_feed.FeedMessages.TLdeserialize(data, 0x1234, true);
            fail();
        } catch (TLParseException e) {
            assertEquals("can't parse magic 1234 in FeedMessages. Source: LOCAL", e.getMessage());
        }
    }
}
