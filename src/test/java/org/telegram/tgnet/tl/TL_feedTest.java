/*
 * Round-trips TL_feed objects through SerializedData and checks fields, flags and bytes. Each test
 * serializes an object, reads its constructor id with readInt32, passes that id into the matching
 * TLdeserialize, and compares the result. The tests never set flags by hand, so the flags read
 * back come from the fields that were set.
 */
package org.telegram.tgnet.tl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.telegram.tgnet.SerializedData;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

import java.util.Arrays;

public class TL_feedTest {

    private static byte[] bytes(TLObject object) {
        SerializedData data = new SerializedData();
        object.serializeToStream(data);
        return data.toByteArray();
    }

    /**
     * A position is a date, a channel peer and a message id.
     */
    private static TL_feed.FeedPosition position(int date, long channelId, int id) {
        TL_feed.FeedPosition position = new TL_feed.FeedPosition();
        position.date = date;
        TLRPC.TL_peerChannel peer = new TLRPC.TL_peerChannel();
        peer.channel_id = channelId;
        position.peer = peer;
        position.id = id;
        return position;
    }

    @Test
    public void feedMessagesRoundTrip() {
        TL_feed.TL_feedMessages sent = new TL_feed.TL_feedMessages();
        sent.max_position = position(100, 5, 42);
        sent.read_max_position = position(90, 5, 40);
        TLRPC.TL_message message = new TLRPC.TL_message();
        message.id = 42;
        // The message shares the max position's peer object.
        message.peer_id = sent.max_position.peer;
        message.date = 100;
        message.message = "hello";
        sent.messages.add(message);
        TLRPC.TL_channel channel = new TLRPC.TL_channel();
        channel.id = 5;
        channel.access_hash = 77;
        channel.title = "News";
        sent.chats.add(channel);
        byte[] wire = bytes(sent);

        SerializedData in = new SerializedData(wire);
        // The constructor id must be read first; TLdeserialize takes it as an argument and reads
        // only the body.
        TL_feed.TL_feedMessages got = (TL_feed.TL_feedMessages) TL_feed.FeedMessages.TLdeserialize(in, in.readInt32(true), true);
        // The two positions that were set give flags 1 | 4, and the unset min_position reads back
        // as null.
        assertEquals(1 | 4, got.flags);
        assertNull(got.min_position);
        assertEquals(90, got.read_max_position.date);
        assertEquals(5, got.max_position.peer.channel_id);
        assertEquals("hello", got.messages.get(0).message);
        assertEquals(77, got.chats.get(0).access_hash);
        assertEquals(0, got.users.size());
        // Serializing the parsed copy yields exactly the same bytes, so nothing was lost or
        // reordered.
        assertArrayEquals(wire, bytes(got));
    }

    @Test
    public void interestCategoriesRoundTrip() {
        TL_feed.TL_interestCategories sent = new TL_feed.TL_interestCategories();
        TL_feed.InterestCategory category = new TL_feed.InterestCategory();
        category.id = 3;
        category.title = "x";
        // A surrogate pair, two chars for one emoji.
        category.emoji = "\uD83D\uDC31";
        sent.categories.add(category);
        sent.selected.addAll(Arrays.asList(3, 9));

        SerializedData in = new SerializedData(bytes(sent));
        TL_feed.TL_interestCategories got = (TL_feed.TL_interestCategories) TL_feed.InterestCategories.TLdeserialize(in, in.readInt32(true), true);
        TL_feed.InterestCategory back = got.categories.get(0);
        // The flags come back as 1 with emoji set, while emoji_document_id, never set, stays 0.
        assertEquals(1, back.flags);
        assertEquals(3, back.id);
        assertEquals("x", back.title);
        assertEquals("\uD83D\uDC31", back.emoji);
        assertEquals(0, back.emoji_document_id);
        // The selected ids keep their order.
        assertEquals(Arrays.asList(3, 9), got.selected);
    }
}
