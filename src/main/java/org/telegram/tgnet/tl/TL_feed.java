/*
 * Defines request and response objects for a feed service, each turning its fields into the binary
 * TL wire format and, for responses, rebuilding them from it. Request classes extend TLMethod:
 * serializeToStream writes the constructor id followed by the arguments, and deserializeResponseT
 * hands the reply to the matching response type's static TLdeserialize. Abstract response bases
 * pick a concrete subclass by switching on the constructor id already read from the stream, then
 * pass it, or null for an unknown id, to the inherited TLdeserialize helper. Optional fields are
 * gated by bits in a flags word, so the field order in readParams and serializeToStream must match
 * exactly.
 */
package org.telegram.tgnet.tl;

import java.util.ArrayList;

import org.telegram.tgnet.InputSerializedData;
import org.telegram.tgnet.OutputSerializedData;
import org.telegram.tgnet.TLMethod;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.Vector;

public class TL_feed {
    /**
     * Request carrying a peer and a message id that expects a boolean reply.
     */
    public static class TL_feed_dislikePost extends TLMethod<TLRPC.Bool> {
        public static final int constructor = 1299191644;
        public int msg_id;
        public TLRPC.InputPeer peer;

        public TLRPC.Bool deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return TLRPC.Bool.TLdeserialize(stream, constructor, exception);
        }

        /**
         * Layout is constructor, peer, then msg_id; peer must be set or serialization fails with a
         * NullPointerException.
         */
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            this.peer.serializeToStream(stream);
            stream.writeInt32(this.msg_id);
        }
    }

    /**
     * Paged feed request; the three FeedPosition fields are optional cursors, and hash is always
     * sent last.
     */
    public static class TL_feed_getFeed extends TLMethod<FeedMessages> {
        public static final int constructor = 2121717715;
        public int add_offset;
        public int filter_id;
        public int flags;
        public long hash;
        public int limit;
        public FeedPosition max_position;
        public FeedPosition min_position;
        public boolean offset_to_max_read;
        public FeedPosition offset_position;

        public FeedMessages deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return FeedMessages.TLdeserialize(stream, constructor, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // Flag bits are recomputed from the fields on every call, so callers set the fields,
            // not the bits. Bit 8 carries no payload of its own, only the boolean. Example:
            // starting from 0 with offset_to_max_read true and only offset_position non-null gives
            // flags 9 (bits 1 and 8).
            this.flags = setFlag(this.flags, 8, this.offset_to_max_read);
            this.flags = setFlag(this.flags, 1, this.offset_position != null);
            this.flags = setFlag(this.flags, 2, this.max_position != null);
            this.flags = setFlag(this.flags, 4, this.min_position != null);
            stream.writeInt32(this.flags);
            // filter_id sits between flags and the optional offset_position, so the reader must
            // expect it before any cursor.
            stream.writeInt32(this.filter_id);
            if (hasFlag(this.flags, 1)) {
                this.offset_position.serializeToStream(stream);
            }
            // add_offset and limit are written unconditionally, between the offset cursor and the
            // max/min cursors; moving them would shift every later field on the wire.
            stream.writeInt32(this.add_offset);
            stream.writeInt32(this.limit);
            // Bits 2 and 4 are tested in this order because max_position precedes min_position in
            // the layout; with both cursors and offset_position set, flags is 7.
            if (hasFlag(this.flags, 2)) {
                this.max_position.serializeToStream(stream);
            }
            if (hasFlag(this.flags, 4)) {
                this.min_position.serializeToStream(stream);
            }
            stream.writeInt64(this.hash);
        }
    }

    /**
     * The only argument is the for_you switch, encoded as bit 1 of flags; nothing follows the
     * flags word.
     */
    public static class TL_feed_getSponsoredMessages extends TLMethod<TLRPC.messages_SponsoredMessages> {
        public static final int constructor = -2018568492;
        public int flags;
        public boolean for_you;

        public TLRPC.messages_SponsoredMessages deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return TLRPC.messages_SponsoredMessages.TLdeserialize(stream, constructor, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            this.flags = setFlag(this.flags, 1, this.for_you);
            stream.writeInt32(this.flags);
        }
    }

    /**
     * Marks the feed read up to max_position for filter_id; there is no flags word, so
     * max_position is required and a null value makes serialization throw.
     */
    public static class TL_feed_readFeed extends TLMethod<TLRPC.Updates> {
        public static final int constructor = -1271479809;
        public int filter_id;
        public FeedPosition max_position;

        public TLRPC.Updates deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return TLRPC.Updates.TLdeserialize(stream, constructor, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(this.filter_id);
            this.max_position.serializeToStream(stream);
        }
    }

    /**
     * Same wire layout as the dislike request, differing only in constructor id; peer must be
     * non-null.
     */
    public static class TL_feed_likePost extends TLMethod<TLRPC.Bool> {
        public static final int constructor = 457925246;
        public int msg_id;
        public TLRPC.InputPeer peer;

        public TLRPC.Bool deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return TLRPC.Bool.TLdeserialize(stream, constructor, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            this.peer.serializeToStream(stream);
            stream.writeInt32(this.msg_id);
        }
    }



    /**
     * One selectable interest category, with an optional emoji string and an optional emoji
     * document id.
     */
    public static class InterestCategory extends TLObject {
        public static final int constructor = 1816553187;

        public static InterestCategory TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            // Only the single known constructor id yields an instance; any other id passes null to
            // the shared helper.
            InterestCategory result = constructor != 1816553187 ? null : new InterestCategory();
            return TLdeserialize(InterestCategory.class, result, stream, constructor, exception);
        }

        public int id;
        public String title;
        public String emoji;
        public long emoji_document_id;
        public int flags;

        public void readParams(InputSerializedData stream, boolean exception) {
            // flags is read first because its bits decide whether emoji and emoji_document_id
            // follow title.
            flags = stream.readInt32(exception);
            id = stream.readInt32(exception);
            title = stream.readString(exception);
            if (hasFlag(flags, 1))
                emoji = stream.readString(exception);
            if (hasFlag(flags, 2))
                emoji_document_id = stream.readInt64(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            flags = setFlag(flags, 1, emoji != null);
            // A document id of 0 is treated as absent, so it is omitted from the stream and reads
            // back as the default 0.
            flags = setFlag(flags, 2, emoji_document_id != 0);
            stream.writeInt32(flags);
            stream.writeInt32(id);
            stream.writeString(title);
            if (hasFlag(flags, 1))
                stream.writeString(emoji);
            if (hasFlag(flags, 2))
                stream.writeInt64(emoji_document_id);
        }
    }

    /**
     * Polymorphic item in a recommendation list; TLdeserialize maps each of three constructor ids
     * to a subclass and leaves result null for any other id.
     */
    public abstract static class FeedItem extends TLObject {
        public static FeedItem TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            FeedItem result = null;
            switch (constructor) {
                case 1697598577:
                    result = new TL_feedItemMessageGroup();
                    break;
                case 2121511845:
                    result = new TL_feedItemMessage();
                    break;
                case 1810307195:
                    result = new TL_feedItemInterestCategories();
                    break;
            }
            return TLdeserialize(FeedItem.class, result, stream, constructor, exception);
        }
    }

    /**
     * Marker item with no fields, so only its constructor id is written and nothing is read after
     * it.
     */
    public static class TL_feedItemInterestCategories extends FeedItem {
        public static final int constructor = 1810307195;

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    public static class TL_feedItemMessage extends FeedItem {
        public static final int constructor = 2121511845;
        public TLRPC.Message message;

        public void readParams(InputSerializedData stream, boolean exception) {
            // The nested message's own constructor id is read here and used to pick the Message
            // subclass.
            message = TLRPC.Message.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            message.serializeToStream(stream);
        }
    }

    /**
     * Bundles several messages into one feed item, stored as a TL vector.
     */
    public static class TL_feedItemMessageGroup extends FeedItem {
        public static final int constructor = 1697598577;
        public ArrayList<TLRPC.Message> messages = new ArrayList();

        public void readParams(InputSerializedData stream, boolean exception) {
            // Replaces the list instead of appending, so a reused instance keeps no earlier
            // entries.
            messages = Vector.deserialize(stream, TLRPC.Message::TLdeserialize, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            Vector.serialize(stream, messages);
        }
    }

    /**
     * Reply to the paged feed request: either a full page or a not-modified marker with no body.
     */
    public abstract static class FeedMessages extends TLObject {
        public static FeedMessages TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            FeedMessages result = null;
            switch (constructor) {
                case -587770695:
                    result = new TL_feedMessages();
                    break;
                case -619039485:
                    result = new TL_feedMessagesNotModified();
                    break;
            }
            return TLdeserialize(FeedMessages.class, result, stream, constructor, exception);
        }
    }

    /**
     * Full page; each position field is optional, and the three vectors always follow the
     * positions.
     */
    public static class TL_feedMessages extends FeedMessages {
        public static final int constructor = -587770695;
        public int flags;
        public FeedPosition max_position;
        public FeedPosition min_position;
        public FeedPosition read_max_position;
        public ArrayList<TLRPC.Message> messages = new ArrayList();
        public ArrayList<TLRPC.Chat> chats = new ArrayList();
        public ArrayList<TLRPC.User> users = new ArrayList();

        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            // The position bits are tested in the order 1, 2, 4 because the optional positions are
            // laid out in that order.
            if (hasFlag(flags, 1))
                max_position = FeedPosition.TLdeserialize(stream, stream.readInt32(exception), exception);
            if (hasFlag(flags, 2))
                min_position = FeedPosition.TLdeserialize(stream, stream.readInt32(exception), exception);
            if (hasFlag(flags, 4))
                read_max_position = FeedPosition.TLdeserialize(stream, stream.readInt32(exception), exception);
            messages = Vector.deserialize(stream, TLRPC.Message::TLdeserialize, exception);
            chats = Vector.deserialize(stream, TLRPC.Chat::TLdeserialize, exception);
            users = Vector.deserialize(stream, TLRPC.User::TLdeserialize, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // Flags are recomputed from which positions are non-null, so a position set to null is
            // dropped from the output.
            flags = setFlag(flags, 1, max_position != null);
            flags = setFlag(flags, 2, min_position != null);
            flags = setFlag(flags, 4, read_max_position != null);
            stream.writeInt32(flags);
            if (hasFlag(flags, 1))
                max_position.serializeToStream(stream);
            if (hasFlag(flags, 2))
                min_position.serializeToStream(stream);
            if (hasFlag(flags, 4))
                read_max_position.serializeToStream(stream);
            Vector.serialize(stream, messages);
            Vector.serialize(stream, chats);
            Vector.serialize(stream, users);
        }
    }

    /**
     * Carries no data; only the constructor id is on the wire.
     */
    public static class TL_feedMessagesNotModified extends FeedMessages {
        public static final int constructor = -619039485;

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    /**
     * Cursor into the feed made of a date, a peer and a message id.
     */
    public static class FeedPosition extends TLObject {
        public static final int constructor = 1348066419;

        public static FeedPosition TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            FeedPosition result = constructor != 1348066419 ? null : new FeedPosition();
            return TLdeserialize(FeedPosition.class, result, stream, constructor, exception);
        }

        public int date;
        public TLRPC.Peer peer;
        public int id;

        public void readParams(InputSerializedData stream, boolean exception) {
            date = stream.readInt32(exception);
            // The peer's constructor id is read inline so the right Peer subclass is chosen before
            // id is read.
            peer = TLRPC.Peer.TLdeserialize(stream, stream.readInt32(exception), exception);
            id = stream.readInt32(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(date);
            // peer must be non-null; it is written between date and id, matching readParams.
            peer.serializeToStream(stream);
            stream.writeInt32(id);
        }
    }

    /**
     * Request for a recommendation feed, with an optional search query and a result limit.
     */
    public static class TL_feed_getForYou extends TLMethod<ForYouFeed> {
        public static final int constructor = 867755499;
        public int limit;
        public String query;

        public ForYouFeed deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return ForYouFeed.TLdeserialize(stream, constructor, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // flags is a local rebuilt on each call, so only bit 1 (query present) is ever sent.
            // Example: a null query gives flags 0, and the stream holds the constructor, 0, then
            // limit.
            int flags = 0;
            flags = setFlag(flags, 1, query != null);
            stream.writeInt32(flags);
            if (hasFlag(flags, 1))
                stream.writeString(query);
            stream.writeInt32(limit);
        }
    }

    /**
     * Recommendation feed reply: mixed feed items plus the chats and users they refer to, and an
     * optional recommendation id.
     */
    public static class ForYouFeed extends TLObject {
        public static final int constructor = -1096716611;

        public static ForYouFeed TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            ForYouFeed result = constructor != -1096716611 ? null : new ForYouFeed();
            return TLdeserialize(ForYouFeed.class, result, stream, constructor, exception);
        }

        public int flags;
        public ArrayList<FeedItem> items = new ArrayList();
        public ArrayList<TLRPC.Chat> chats = new ArrayList();
        public ArrayList<TLRPC.User> users = new ArrayList();
        public long recommendation_id;

        public void readParams(InputSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            // Items go through FeedItem.TLdeserialize, so each element becomes whichever of the
            // three item subclasses its constructor id names.
            items = Vector.deserialize(stream, FeedItem::TLdeserialize, exception);
            chats = Vector.deserialize(stream, TLRPC.Chat::TLdeserialize, exception);
            users = Vector.deserialize(stream, TLRPC.User::TLdeserialize, exception);
            // recommendation_id comes after the three vectors, so it can only be read once they
            // have been consumed.
            if (hasFlag(flags, 1))
                recommendation_id = stream.readInt64(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // Unlike the other classes here, flags is written as stored and not recomputed, so bit
            // 1 must already be set for recommendation_id to be written.
            stream.writeInt32(flags);
            Vector.serialize(stream, items);
            Vector.serialize(stream, chats);
            Vector.serialize(stream, users);
            if (hasFlag(flags, 1))
                stream.writeInt64(recommendation_id);
        }
    }

    /**
     * Request for the category list; hash is sent alone after the constructor id.
     */
    public static class TL_feed_getInterestCategories extends TLMethod<InterestCategories> {
        public static final int constructor = -1166402118;
        public long hash;

        public InterestCategories deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return InterestCategories.TLdeserialize(stream, constructor, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(hash);
        }
    }

    /**
     * Reply to the category request: the full list or a not-modified marker.
     */
    public abstract static class InterestCategories extends TLObject {
        public static InterestCategories TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            InterestCategories result = null;
            switch (constructor) {
                case -323604576:
                    result = new TL_interestCategories();
                    break;
                case 2043617685:
                    result = new TL_interestCategoriesNotModified();
                    break;
            }
            return TLdeserialize(InterestCategories.class, result, stream, constructor, exception);
        }
    }

    /**
     * Category list plus the ids of the categories currently selected.
     */
    public static class TL_interestCategories extends InterestCategories {
        public static final int constructor = -323604576;
        public ArrayList<InterestCategory> categories = new ArrayList();
        public ArrayList<Integer> selected = new ArrayList();

        public void readParams(InputSerializedData stream, boolean exception) {
            categories = Vector.deserialize(stream, InterestCategory::TLdeserialize, exception);
            // selected is a vector of plain 32-bit ints, not TL objects, so it uses the
            // int-specific vector reader.
            selected = Vector.deserializeInt(stream, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            Vector.serialize(stream, categories);
            Vector.serializeInt(stream, selected);
        }
    }

    /**
     * Carries no data; only the constructor id is written.
     */
    public static class TL_interestCategoriesNotModified extends InterestCategories {
        public static final int constructor = 2043617685;

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    /**
     * Sends the chosen category ids as a bare int vector and expects a boolean reply.
     */
    public static class TL_feed_setInterestCategories extends TLMethod<TLRPC.Bool> {
        public static final int constructor = -1624680228;
        public ArrayList<Integer> category_ids = new ArrayList();

        public TLRPC.Bool deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return TLRPC.Bool.TLdeserialize(stream, constructor, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            Vector.serializeInt(stream, category_ids);
        }
    }
}
