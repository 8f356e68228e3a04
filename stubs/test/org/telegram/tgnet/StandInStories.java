/*
 * Stand-in for the server's stories side (part of the messaging-server stand-in, hooked into
 * StandInServer's constructor). stories.sendStory joins the uploaded file (StandInMedia) and keeps
 * the story on the user's own profile with the next id, with its video's timed captions; only the
 * user's own peer and a video document are taken (else 400 PEER_ID_INVALID / MEDIA_INVALID).
 * stories.getPeerStories answers a peer's active stories: those of server.json "stories" (each a
 * "peer" dialog id, an "id" and a video "document" as a message's, posted when the server loads,
 * for a day), and a chat's live story (StandInCalls).
 */
package org.telegram.tgnet;

import java.util.ArrayList;

public class StandInStories {

    /** A posted story: its id, its video document, its caption and its video's captions. */
    public static class Story {
        public int id;
        public TLRPC.Document document;
        public String caption;
        public java.util.List<TLRPC.TL_storyCaption> captions;
        public int date;
    }

    private final StandInServer server;
    public final ArrayList<Story> posted = new ArrayList<>();
    private final java.util.HashMap<Long, ArrayList<org.telegram.tgnet.tl.TL_stories.TL_storyItem>> active = new java.util.HashMap<>();

    private StandInStories(StandInServer server) {
        this.server = server;
    }

    static StandInStories register(StandInServer server, org.json.JSONArray list) throws Exception {
        StandInStories stories = new StandInStories(server);
        int now = (int) (System.currentTimeMillis() / 1000);
        for (int i = 0; list != null && i < list.length(); i++) {
            org.json.JSONObject o = list.getJSONObject(i);
            org.telegram.tgnet.tl.TL_stories.TL_storyItem story = new org.telegram.tgnet.tl.TL_stories.TL_storyItem();
            story.id = o.getInt("id");
            story.date = now;
            story.expire_date = now + 86400;
            story.media = StandInMedia.fromJson(o);
            stories.active.computeIfAbsent(o.getLong("peer"), k -> new ArrayList<>()).add(story);
        }
        server.handlers.put(TLRPC.TL_stories_sendStory.constructor, stories::sendStory);
        server.handlers.put(org.telegram.tgnet.tl.TL_stories.TL_getPeerStories.constructor, stories::getPeerStories);
        return stories;
    }

    private synchronized TLObject getPeerStories(InputSerializedData stream) {
        org.telegram.tgnet.tl.TL_stories.TL_getPeerStories req = new org.telegram.tgnet.tl.TL_stories.TL_getPeerStories();
        req.readParams(stream, true);
        long dialog = server.dialogOf(req.peer);
        Vector<org.telegram.tgnet.tl.TL_stories.TL_storyItem> answer = new Vector<>(org.telegram.tgnet.tl.TL_stories.TL_storyItem::TLdeserialize);
        answer.objects.addAll(active.getOrDefault(dialog, new ArrayList<>()));
        if (dialog < 0) {
            server.streams.addLiveStories(-dialog, answer.objects);
        }
        return answer;
    }

    private synchronized TLObject sendStory(InputSerializedData stream) {
        TLRPC.TL_stories_sendStory req = new TLRPC.TL_stories_sendStory();
        req.readParams(stream, true);
        if (server.dialogOf(req.peer) != server.selfId) {
            throw new StandInServer.Error(400, "PEER_ID_INVALID");
        }
        TLRPC.MessageMedia media = server.media.join(req.media);
        TLRPC.Document document = media instanceof TLRPC.TL_messageMediaDocument ? ((TLRPC.TL_messageMediaDocument) media).document : null;
        if (document == null || document.mime_type == null || !document.mime_type.startsWith("video/")) {
            throw new StandInServer.Error(400, "MEDIA_INVALID");
        }
        Story story = new Story();
        story.id = posted.size() + 1;
        story.document = document;
        story.caption = req.caption;
        story.captions = req.captions;
        story.date = (int) (System.currentTimeMillis() / 1000);
        posted.add(story);
        TLRPC.TL_updates answer = new TLRPC.TL_updates();
        answer.date = story.date;
        return answer;
    }
}
