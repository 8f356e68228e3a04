/*
 * Stand-in for the server's media storage (part of the messaging-server stand-in, hooked into
 * StandInServer's constructor). upload.saveFilePart keeps each part of a file the app uploads;
 * messages.sendMedia (StandInServer) has join() make the uploaded parts one file and a stored
 * photo (one size "x", its width and height read from the image) or document (the mime type and
 * attributes sent with it), which upload.getFile (StandInFiles) then serves; a poll keeps its
 * question, options and uploaded photo. The media of a
 * server.json message: "photo": id, a photo of stubs/files/<id>.<ext>; or "document": {"id",
 * "mime_type", "name"}, a document of stubs/files/<id>.<ext> ("voice": seconds makes it a voice message,
 * "round": seconds with "size" a round video message).
 */
package org.telegram.tgnet;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.TreeMap;

import javax.imageio.ImageIO;

public class StandInMedia {

    private final HashMap<Long, TreeMap<Integer, byte[]>> parts = new HashMap<>();
    /** Files joined from uploads, by the id of the photo or document they became. */
    final HashMap<Long, byte[]> joined = new HashMap<>();
    /** New ids follow the clock, so a restarted server gives none that an earlier one gave (the app caches media by id). */
    private long nextId = System.currentTimeMillis() * 1000;

    StandInMedia(StandInServer server) {
        server.handlers.put(TLRPC.TL_upload_saveFilePart.constructor, this::saveFilePart);
    }

    private TLObject saveFilePart(InputSerializedData stream) {
        TLRPC.TL_upload_saveFilePart req = new TLRPC.TL_upload_saveFilePart();
        req.readParams(stream, true);
        if (req.file_part < 0 || req.bytes == null || req.bytes.length > 512 * 1024) {
            throw new StandInServer.Error(400, "FILE_PART_INVALID");
        }
        parts.computeIfAbsent(req.file_id, k -> new TreeMap<>()).put(req.file_part, req.bytes);
        return new TLRPC.TL_boolTrue();
    }

    /** The message media an uploaded file becomes; its parts must be 0 .. parts - 1. */
    TLRPC.MessageMedia join(TLRPC.InputMedia media) {
        if (media instanceof TLRPC.TL_inputMediaPoll) {
            return poll((TLRPC.TL_inputMediaPoll) media);
        }
        TreeMap<Integer, byte[]> fileParts = media.file != null ? parts.get(media.file.id) : null;
        if (fileParts == null || fileParts.size() != media.file.parts || fileParts.lastKey() != media.file.parts - 1) {
            throw new StandInServer.Error(400, "FILE_PARTS_INVALID");
        }
        parts.remove(media.file.id);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : fileParts.values()) {
            out.write(part, 0, part.length);
        }
        long id = nextId++;
        byte[] bytes = out.toByteArray();
        joined.put(id, bytes);
        if (media instanceof TLRPC.TL_inputMediaUploadedPhoto) {
            return photo(id, bytes);
        }
        TLRPC.TL_document document = document(id, media.mime_type, bytes.length);
        document.attributes.addAll(media.attributes);
        TLRPC.TL_messageMediaDocument result = new TLRPC.TL_messageMediaDocument();
        result.document = document;
        return result;
    }

    /** A poll keeps its question and 2 to 10 distinct, non-empty options, and gets an id of the server's. */
    private TLRPC.MessageMedia poll(TLRPC.TL_inputMediaPoll media) {
        if (media.poll.question == null || media.poll.question.trim().isEmpty()) {
            throw new StandInServer.Error(400, "POLL_QUESTION_INVALID");
        }
        java.util.HashSet<String> texts = new java.util.HashSet<>();
        for (TLRPC.TL_pollAnswer answer : media.poll.answers) {
            if (answer.text == null || answer.text.trim().isEmpty() || !texts.add(answer.text.trim())) {
                throw new StandInServer.Error(400, "POLL_OPTION_INVALID");
            }
        }
        if (texts.size() < 2 || texts.size() > 10) {
            throw new StandInServer.Error(400, "POLL_ANSWERS_INVALID");
        }
        TLRPC.TL_messageMediaPoll result = new TLRPC.TL_messageMediaPoll();
        result.poll = media.poll;
        result.poll.id = nextId++;
        if (media.photo != null) {
            result.photo = join(media.photo).photo;
        }
        return result;
    }

    static TLRPC.MessageMedia fromJson(JSONObject o) throws Exception {
        if (o.has("photo")) {
            long id = o.getLong("photo");
            return photo(id, Files.readAllBytes(file(id).toPath()));
        }
        JSONObject doc = o.optJSONObject("document");
        if (doc == null) {
            return null;
        }
        long id = doc.getLong("id");
        TLRPC.TL_document document = document(id, doc.getString("mime_type"), file(id).length());
        TLRPC.TL_documentAttributeFilename name = new TLRPC.TL_documentAttributeFilename();
        name.file_name = doc.getString("name");
        document.attributes.add(name);
        if (doc.has("voice")) {
            TLRPC.TL_documentAttributeAudio audio = new TLRPC.TL_documentAttributeAudio();
            audio.voice = true;
            audio.duration = doc.getInt("voice");
            document.attributes.add(audio);
        }
        if (doc.has("round")) {
            TLRPC.TL_documentAttributeVideo video = new TLRPC.TL_documentAttributeVideo();
            video.round_message = true;
            video.duration = doc.getDouble("round");
            video.w = video.h = doc.getInt("size");
            document.attributes.add(video);
        }
        TLRPC.TL_messageMediaDocument result = new TLRPC.TL_messageMediaDocument();
        result.document = document;
        return result;
    }

    private static File file(long id) {
        File[] list = StandInFiles.directory().listFiles((dir, name) -> name.startsWith(id + "."));
        if (list == null || list.length == 0) {
            throw new IllegalStateException("no file for media " + id);
        }
        return list[0];
    }

    private static TLRPC.MessageMedia photo(long id, byte[] bytes) {
        TLRPC.TL_photo photo = new TLRPC.TL_photo();
        photo.id = id;
        photo.dc_id = 1;
        photo.date = (int) (System.currentTimeMillis() / 1000);
        TLRPC.TL_photoSize size = new TLRPC.TL_photoSize();
        size.type = "x";
        size.size = bytes.length;
        try {
            java.awt.image.BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
            if (image == null) {
                throw new StandInServer.Error(400, "PHOTO_INVALID_DIMENSIONS");
            }
            size.w = image.getWidth();
            size.h = image.getHeight();
        } catch (java.io.IOException e) {
            throw new StandInServer.Error(400, "PHOTO_INVALID_DIMENSIONS");
        }
        photo.sizes.add(size);
        TLRPC.TL_messageMediaPhoto media = new TLRPC.TL_messageMediaPhoto();
        media.photo = photo;
        return media;
    }

    private static TLRPC.TL_document document(long id, String mimeType, long size) {
        TLRPC.TL_document document = new TLRPC.TL_document();
        document.id = id;
        document.dc_id = 1;
        document.date = (int) (System.currentTimeMillis() / 1000);
        document.mime_type = mimeType;
        document.size = size;
        return document;
    }
}
