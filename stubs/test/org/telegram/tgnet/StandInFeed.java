/*
 * Stand-in for the messaging server's feed side (part of StandInServer): the news feed of channel
 * posts, their likes and dislikes, the feed's sponsored posts and the feed's reports. State from the
 * "feed" key of stubs/server.json: "posts" (channel, id, date, category, text, likes; each is also a
 * message in its channel's history), "ads" (title, message,
 * url, button_text, sponsor_info), "posts_between" and "first_after_posts"; changed by the requests:
 * a like is counted once per post and a dislike takes it back, views and clicks of an ad are
 * counted, and each reported event and read metric is kept. Handlers: feed.getFeed, feed.likePost,
 * feed.dislikePost, feed.getSponsoredMessages, feed.getInterestCategories, feed.setInterestCategories (the
 * picked "categories" ids are kept, and feed.getFeed then answers with their posts only), messages.viewSponsoredMessage,
 * messages.clickSponsoredMessage, messages.reportFeedEvents, messages.reportReadMetrics.
 */
package org.telegram.tgnet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.tgnet.tl.TL_feed;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

public class StandInFeed {

    public static class Post {
        public long channelId;
        public int id;
        public int date;
        public int category;
        public String text;
        public int likes;
        public int dislikes;
        public boolean liked;
    }

    public static class Ad {
        public TLRPC.TL_sponsoredMessage message;
        public int views;
        public int clicks;
    }

    /** The state of the last loaded server, for tests to read. */
    public static StandInFeed current;

    public final ArrayList<Post> posts = new ArrayList<>();
    public final ArrayList<Ad> ads = new ArrayList<>();
    public final ArrayList<TLRPC.TL_inputFeedEvent> events = new ArrayList<>();
    public final ArrayList<TLRPC.TL_inputMessageReadMetric> metrics = new ArrayList<>();
    public final ArrayList<TL_feed.InterestCategory> categories = new ArrayList<>();
    /** The interest categories the user picked, as feed.setInterestCategories last set them. */
    public final ArrayList<Integer> selectedCategories = new ArrayList<>();
    private final StandInServer server;
    private final int postsBetween;
    private final int firstAfterPosts;

    private StandInFeed(StandInServer server, JSONObject data) throws Exception {
        this.server = server;
        postsBetween = data.optInt("posts_between");
        firstAfterPosts = data.optInt("first_after_posts");
        JSONArray list = data.getJSONArray("posts");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            Post post = new Post();
            post.channelId = o.getLong("channel");
            post.id = o.getInt("id");
            post.date = o.getInt("date");
            post.text = o.getString("text");
            post.likes = o.optInt("likes");
            post.category = o.optInt("category");
            posts.add(post);
        }
        // a feed post is a message of its channel, in the channel's history too (oldest first)
        ArrayList<Post> byDate = new ArrayList<>(posts);
        byDate.sort((a, b) -> Integer.compare(a.date, b.date));
        for (Post post : byDate) {
            server.storePost(-post.channelId, post.id, post.date, post.text);
        }
        list = data.optJSONArray("ads");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            Ad ad = new Ad();
            ad.message = new TLRPC.TL_sponsoredMessage();
            // Each ad's random_id here is the fixed ASCII bytes of "ad" plus its index (for
            // example "ad0"), whereas the real server hands out opaque random bytes.
            ad.message.random_id = ("ad" + i).getBytes(StandardCharsets.US_ASCII);
            ad.message.title = o.getString("title");
            ad.message.message = o.getString("message");
            ad.message.url = o.getString("url");
            ad.message.button_text = o.getString("button_text");
            ad.message.sponsor_info = o.optString("sponsor_info", null);
            ads.add(ad);
        }
        list = data.optJSONArray("categories");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            TL_feed.InterestCategory category = new TL_feed.InterestCategory();
            category.id = o.getInt("id");
            category.title = o.getString("title");
            category.emoji = o.optString("emoji", null);
            categories.add(category);
        }
    }

    public static void register(StandInServer server, JSONObject data) {
        if (data == null) {
            return;
        }
        try {
            StandInFeed feed = new StandInFeed(server, data);
            current = feed;
            server.handlers.put(TL_feed.TL_feed_getFeed.constructor, feed::getFeed);
            server.handlers.put(TL_feed.TL_feed_likePost.constructor, stream -> feed.rate(stream, true));
            server.handlers.put(TL_feed.TL_feed_dislikePost.constructor, stream -> feed.rate(stream, false));
            server.handlers.put(TL_feed.TL_feed_getSponsoredMessages.constructor, feed::getSponsoredMessages);
            server.handlers.put(TLRPC.TL_messages_viewSponsoredMessage.constructor, stream -> feed.countAd(stream, false));
            server.handlers.put(TLRPC.TL_messages_clickSponsoredMessage.constructor, stream -> feed.countAd(stream, true));
            server.handlers.put(TLRPC.TL_messages_reportFeedEvents.constructor, feed::reportFeedEvents);
            server.handlers.put(TLRPC.TL_messages_reportReadMetrics.constructor, feed::reportReadMetrics);
            server.handlers.put(TL_feed.TL_feed_getInterestCategories.constructor, stream -> {
                stream.readInt64(true);
                TL_feed.TL_interestCategories answer = new TL_feed.TL_interestCategories();
                answer.categories.addAll(feed.categories);
                answer.selected.addAll(feed.selectedCategories);
                return answer;
            });
            server.handlers.put(TL_feed.TL_feed_setInterestCategories.constructor, stream -> {
                ArrayList<Integer> ids = Vector.deserializeInt(stream, true);
                feed.selectedCategories.clear();
                for (TL_feed.InterestCategory category : feed.categories) {
                    if (ids.contains(category.id)) feed.selectedCategories.add(category.id);
                }
                return bool(true);
            });
        } catch (Exception e) {
            throw new RuntimeException("stand-in feed data", e);
        }
    }

    public Post post(long channelId, int id) {
        for (Post post : posts) {
            if (post.channelId == channelId && post.id == id) {
                return post;
            }
        }
        return null;
    }

    private static TLRPC.Bool bool(boolean value) {
        return value ? new TLRPC.TL_boolTrue() : new TLRPC.TL_boolFalse();
    }

    private TLRPC.Message toTL(Post post) {
        TLRPC.TL_message message = new TLRPC.TL_message();
        message.id = post.id;
        TLRPC.TL_peerChannel peer = new TLRPC.TL_peerChannel();
        peer.channel_id = post.channelId;
        message.peer_id = peer;
        message.date = post.date;
        message.message = post.text;
        return message;
    }

    // feed.getFeed flags:# filter_id:int offset_position:flags.0?FeedPosition add_offset:int limit:int max_position:flags.1?FeedPosition min_position:flags.2?FeedPosition hash:long
    private TLObject getFeed(InputSerializedData stream) {
        int flags = stream.readInt32(true);
        stream.readInt32(true);
        TL_feed.FeedPosition offset = null;
        if ((flags & 1) != 0) {
            offset = TL_feed.FeedPosition.TLdeserialize(stream, stream.readInt32(true), true);
        }
        int addOffset = stream.readInt32(true);
        int limit = stream.readInt32(true);
        // Newest first, of the picked interest categories if any; an offset position starts below that post.
        ArrayList<Post> sorted = new ArrayList<>(posts);
        sorted.removeIf(post -> !selectedCategories.isEmpty() && !selectedCategories.contains(post.category));
        sorted.sort((a, b) -> Integer.compare(b.date, a.date));
        int start = 0;
        if (offset != null) {
            while (start < sorted.size() && sorted.get(start).date >= offset.date) {
                start++;
            }
        }
        start = Math.max(0, start + addOffset);
        TL_feed.TL_feedMessages answer = new TL_feed.TL_feedMessages();
        for (int i = start; i < sorted.size() && answer.messages.size() < Math.max(0, limit); i++) {
            Post post = sorted.get(i);
            answer.messages.add(toTL(post));
            TLRPC.Chat chat = server.chats.get(post.channelId);
            if (chat != null && !answer.chats.contains(chat)) {
                answer.chats.add(chat);
            }
        }
        return answer;
    }

    private TLObject rate(InputSerializedData stream, boolean like) {
        TLRPC.InputPeer peer = TLRPC.InputPeer.TLdeserialize(stream, stream.readInt32(true), true);
        int msgId = stream.readInt32(true);
        Post post = post(-server.dialogOf(peer), msgId);
        if (post == null) {
            throw new StandInServer.Error(400, "MSG_ID_INVALID");
        }
        if (like && !post.liked) {
            post.liked = true;
            post.likes++;
        } else if (!like) {
            if (post.liked) {
                post.liked = false;
                post.likes--;
            }
            post.dislikes++;
        }
        return bool(true);
    }

    private TLObject getSponsoredMessages(InputSerializedData stream) {
        stream.readInt32(true);
        if (ads.isEmpty()) {
            return new TLRPC.TL_messages_sponsoredMessagesEmpty();
        }
        TLRPC.TL_messages_sponsoredMessages answer = new TLRPC.TL_messages_sponsoredMessages();
        answer.flags = (postsBetween > 0 ? 1 : 0) | (firstAfterPosts > 0 ? 8 : 0);
        answer.posts_between = postsBetween;
        answer.first_after_posts = firstAfterPosts;
        for (Ad ad : ads) {
            answer.messages.add(ad.message);
        }
        return answer;
    }

    private TLObject countAd(InputSerializedData stream, boolean click) {
        if (click) {
            stream.readInt32(true);
        }
        byte[] randomId = stream.readByteArray(true);
        for (Ad ad : ads) {
            if (Arrays.equals(ad.message.random_id, randomId)) {
                if (click) {
                    ad.clicks++;
                } else {
                    ad.views++;
                }
                return bool(true);
            }
        }
        throw new StandInServer.Error(400, "RANDOM_ID_INVALID");
    }

    private TLObject reportFeedEvents(InputSerializedData stream) {
        TLRPC.TL_messages_reportFeedEvents req = new TLRPC.TL_messages_reportFeedEvents();
        req.readParams(stream, true);
        events.addAll(req.events);
        for (TLRPC.TL_inputFeedEvent event : req.events) {
            System.out.println("feed stand-in: event " + event.action + " " + event.surface + " msg " + event.msg_id);
        }
        return bool(true);
    }

    private TLObject reportReadMetrics(InputSerializedData stream) {
        TLRPC.TL_messages_reportReadMetrics req = new TLRPC.TL_messages_reportReadMetrics();
        req.readParams(stream, true);
        server.dialogOf(req.peer);
        metrics.addAll(req.metrics);
        return bool(true);
    }
}
