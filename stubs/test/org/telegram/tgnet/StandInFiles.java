/*
 * Stand-in for the server's file storage (part of the messaging-server stand-in, hooked into
 * StandInServer's constructor). upload.getFile answers the bytes [offset, offset + limit) of the
 * file kept for the location's photo or document id: stubs/files/<id>_<thumb size>.<ext> for a
 * thumb size, else stubs/files/<id>.<ext> (directory: -Dstandin.files, else stubs/files or
 * ../stubs/files). messages.getCustomEmojiDocuments answers the custom emoji documents listed in
 * server.json "files"."emoji", each the image file of its id. server.json "files"."user_photos" /
 * "chat_photos" give users and channels a profile photo id, whose file is served the same way.
 * upload.getWebFile answers from the file named as the url's last path segment
 * (https://host/a/b.png: stubs/files/b.png). A file joined from an upload (StandInMedia) is served by its id.
 */
package org.telegram.tgnet;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Iterator;

public class StandInFiles {

    private final File dir;
    private final HashMap<Long, String> emoji = new HashMap<>();
    private final StandInServer server;

    private StandInFiles(File dir, StandInServer server) {
        this.dir = dir;
        this.server = server;
    }

    static File directory() {
        String path = System.getProperty("standin.files");
        File dir = path != null ? new File(path) : new File("stubs/files");
        if (!dir.exists()) {
            dir = new File("../stubs/files");
        }
        return dir;
    }

    public static void register(StandInServer server, JSONObject data) throws Exception {
        StandInFiles files = new StandInFiles(directory(), server);
        JSONObject state = data.optJSONObject("files");
        if (state != null) {
            JSONObject photos = state.optJSONObject("user_photos");
            for (Iterator<String> it = photos != null ? photos.keys() : null; it != null && it.hasNext(); ) {
                String id = it.next();
                TLRPC.User user = server.users.get(Long.parseLong(id));
                if (user != null) {
                    user.photo = new TLRPC.TL_userProfilePhoto();
                    user.photo.photo_id = photos.getLong(id);
                    // Every profile photo is placed on data center 1 here, while the real server
                    // names the data center that actually stores the photo.
                    user.photo.dc_id = 1;
                }
            }
            photos = state.optJSONObject("chat_photos");
            for (Iterator<String> it = photos != null ? photos.keys() : null; it != null && it.hasNext(); ) {
                String id = it.next();
                TLRPC.Chat chat = server.chats.get(Long.parseLong(id));
                if (chat != null) {
                    chat.photo = new TLRPC.TL_chatPhoto();
                    chat.photo.photo_id = photos.getLong(id);
                    chat.photo.dc_id = 1;
                }
            }
            JSONArray list = state.optJSONArray("emoji");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                files.emoji.put(o.getLong("id"), o.optString("mime_type", "image/png"));
            }
        }
        server.handlers.put(TLRPC.TL_upload_getFile.constructor, files::getFile);
        server.handlers.put(TLRPC.TL_messages_getCustomEmojiDocuments.constructor, files::getCustomEmojiDocuments);
        server.handlers.put(TLRPC.TL_upload_getWebFile.constructor, files::getWebFile);
    }

    /** The file kept under {@code name} with any extension, or null. */
    private File find(String name) {
        File[] list = dir.listFiles();
        for (int i = 0; list != null && i < list.length; i++) {
            String file = list[i].getName();
            int dot = file.lastIndexOf('.');
            if ((dot >= 0 ? file.substring(0, dot) : file).equals(name)) {
                return list[i];
            }
        }
        return null;
    }

    private TLObject getFile(InputSerializedData stream) {
        TLRPC.TL_upload_getFile req = new TLRPC.TL_upload_getFile();
        req.readParams(stream, true);
        byte[] uploaded = server.media.joined.get(req.location.id);
        if (uploaded != null) {
            TLRPC.TL_upload_file answer = new TLRPC.TL_upload_file();
            answer.bytes = java.util.Arrays.copyOfRange(uploaded, (int) Math.min(req.offset, uploaded.length), (int) Math.min(req.offset + Math.max(0, req.limit), uploaded.length));
            return answer;
        }
        File file = null;
        if (req.location.thumb_size != null && !req.location.thumb_size.isEmpty()) {
            file = find(req.location.id + "_" + req.location.thumb_size);
        }
        if (file == null) {
            file = find(String.valueOf(req.location.id));
        }
        if (file == null) {
            throw new StandInServer.Error(400, "FILE_ID_INVALID");
        }
        TLRPC.TL_upload_file answer = new TLRPC.TL_upload_file();
        answer.mtime = (int) (file.lastModified() / 1000);
        answer.bytes = read(file, req.offset, req.limit);
        return answer;
    }

    private TLObject getWebFile(InputSerializedData stream) {
        TLRPC.TL_upload_getWebFile req = new TLRPC.TL_upload_getWebFile();
        req.readParams(stream, true);
        String url = req.location.url != null ? req.location.url : "";
        File file = new File(dir, url.substring(url.lastIndexOf('/') + 1));
        if (!file.isFile()) {
            throw new StandInServer.Error(400, "WEBFILE_NOT_AVAILABLE");
        }
        TLRPC.TL_upload_webFile answer = new TLRPC.TL_upload_webFile();
        answer.size = (int) file.length();
        // Only a name ending in .png gets an image type in this stub, and every other file is
        // called application/octet-stream, whereas the real server reports the web file's own mime
        // type.
        answer.mime_type = file.getName().endsWith(".png") ? "image/png" : "application/octet-stream";
        answer.mtime = (int) (file.lastModified() / 1000);
        answer.bytes = read(file, req.offset, req.limit);
        return answer;
    }

    /** The bytes [offset, offset + limit) of the file, fewer at its end. */
    private static byte[] read(File file, long offset, int limit) {
        if (offset < 0 || limit <= 0) {
            throw new StandInServer.Error(400, "LIMIT_INVALID");
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] bytes = new byte[(int) Math.max(0, Math.min(limit, in.length() - offset))];
            in.seek(Math.min(offset, in.length()));
            in.readFully(bytes);
            return bytes;
        } catch (java.io.IOException e) {
            throw new StandInServer.Error(500, "FILE_READ_FAILED");
        }
    }

    private TLObject getCustomEmojiDocuments(InputSerializedData stream) {
        TLRPC.TL_messages_getCustomEmojiDocuments req = new TLRPC.TL_messages_getCustomEmojiDocuments();
        req.readParams(stream, true);
        Vector<TLRPC.Document> answer = new Vector<>(TLRPC.Document::TLdeserialize);
        for (long id : req.document_id) {
            File file = find(String.valueOf(id));
            if (!emoji.containsKey(id) || file == null) {
                continue;
            }
            // Each document here carries only its id, data center, mime type, size and a file name
            // attribute, with no access hash, file reference or custom emoji attribute, unlike
            // real custom emoji documents, which come with a documentAttributeCustomEmoji.
            TLRPC.TL_document document = new TLRPC.TL_document();
            document.id = id;
            document.dc_id = 1;
            document.mime_type = emoji.get(id);
            document.size = file.length();
            TLRPC.TL_documentAttributeFilename name = new TLRPC.TL_documentAttributeFilename();
            name.file_name = file.getName();
            document.attributes.add(name);
            answer.objects.add(document);
        }
        return answer;
    }
}
