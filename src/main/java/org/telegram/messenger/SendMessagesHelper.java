package org.telegram.messenger;

import android.graphics.Bitmap;

import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Sends media: a photo is scaled to at most the photo size and sent as JPEG (a HEIF one that can't
 * be, or a motion photo, as a document of its file), a file as it is; the
 * bytes go up in parts (upload.saveFilePart), then messages.sendMedia names the uploaded file
 * (a poll's photo goes up the same way, inside the poll).
 * The sent message comes back as an update; a refusal posts messageSendError with the dialog id
 * and the error.
 */
public class SendMessagesHelper {

    /** Bytes sent in each upload request. */
    public static final int UPLOAD_PART_SIZE = 64 * 1024;

    private static final SendMessagesHelper[] Instance = new SendMessagesHelper[UserConfig.MAX_ACCOUNT_COUNT];

    private final int currentAccount;

    /** A photo or video from the device picked to be sent. */
    public static class SendingMediaInfo {
        public String path;
        public boolean isVideo;
        public CharSequence caption;
    }

    public static SendMessagesHelper getInstance(int num) {
        SendMessagesHelper localInstance = Instance[num];
        if (localInstance == null) {
            synchronized (SendMessagesHelper.class) {
                localInstance = Instance[num];
                if (localInstance == null) {
                    Instance[num] = localInstance = new SendMessagesHelper(num);
                }
            }
        }
        return localInstance;
    }

    public SendMessagesHelper(int num) {
        currentAccount = num;
    }

    /** Sends each picked photo as its own message; its caption goes with it. */
    public void sendMedia(ArrayList<SendingMediaInfo> media, long dialogId) {
        for (SendingMediaInfo info : media) {
            Utilities.globalQueue.postRunnable(() -> {
                byte[] jpeg = photoJpeg(info.path);
                HeifMotionPhoto heif = null;
                try {
                    heif = HeifMotionPhoto.parse(new File(info.path));
                } catch (Exception e) {
                    FileLog.e(e);
                }
                if (heif != null && (jpeg == null || heif.isMotionPhoto())) {
                    // a HEIF photo that can't be re-encoded, or whose video part JPEG would drop, goes as its file
                    sendDocument(info.path, dialogId, info.caption != null ? info.caption.toString() : "");
                    return;
                }
                if (jpeg == null) {
                    fail(dialogId, "PHOTO_INVALID");
                    return;
                }
                TLRPC.TL_inputMediaUploadedPhoto inputMedia = new TLRPC.TL_inputMediaUploadedPhoto();
                upload(jpeg, "photo.jpg", inputMedia, inputMedia, info.caption != null ? info.caption.toString() : "", dialogId);
            });
        }
    }

    /** The photo at {@code path} scaled to at most the photo size, as JPEG; null when it can't be read. */
    private static byte[] photoJpeg(String path) {
        int side = AndroidUtilities.getPhotoSize();
        Bitmap bitmap = ImageLoader.loadBitmap(path, null, side, side, true);
        if (bitmap == null) {
            return null;
        }
        float scale = Math.min(1f, side / (float) Math.max(bitmap.getWidth(), bitmap.getHeight()));
        if (scale < 1f) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 87, out);
        return out.toByteArray();
    }

    /** Sends a poll with its question and options; the photo at {@code photoPath} (if any) goes up with it. */
    public void sendPoll(String question, ArrayList<String> options, String photoPath, long dialogId) {
        TLRPC.TL_inputMediaPoll inputMedia = new TLRPC.TL_inputMediaPoll();
        inputMedia.poll = new TLRPC.TL_poll();
        inputMedia.poll.question = question;
        for (int i = 0; i < options.size(); i++) {
            TLRPC.TL_pollAnswer answer = new TLRPC.TL_pollAnswer();
            answer.text = options.get(i);
            answer.option = new byte[] {(byte) i};
            inputMedia.poll.answers.add(answer);
        }
        if (photoPath == null) {
            sendMedia(inputMedia, "", dialogId);
            return;
        }
        Utilities.globalQueue.postRunnable(() -> {
            byte[] jpeg = photoJpeg(photoPath);
            if (jpeg == null) {
                fail(dialogId, "PHOTO_INVALID");
                return;
            }
            inputMedia.photo = new TLRPC.TL_inputMediaUploadedPhoto();
            upload(jpeg, "photo.jpg", inputMedia.photo, inputMedia, "", dialogId);
        });
    }

    /** Sends the file at {@code path} as a document with its name and the mime type of its extension. */
    public void sendDocument(String path, long dialogId) {
        sendDocument(path, dialogId, "");
    }

    /** Sends the file at {@code path} as a document, with {@code caption} as its text. */
    private void sendDocument(String path, long dialogId, String caption) {
        Utilities.globalQueue.postRunnable(() -> {
            File file = new File(path);
            String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(java.util.Locale.ROOT);
            String mimeType = "pkpass".equals(ext) ? "application/vnd.apple.pkpass" : android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            byte[] bytes;
            try {
                bytes = Files.readAllBytes(file.toPath());
            } catch (Exception e) {
                fail(dialogId, "FILE_READ_FAILED");
                return;
            }
            TLRPC.TL_inputMediaUploadedDocument inputMedia = new TLRPC.TL_inputMediaUploadedDocument();
            inputMedia.mime_type = mimeType != null ? mimeType : "application/octet-stream";
            TLRPC.TL_documentAttributeFilename name = new TLRPC.TL_documentAttributeFilename();
            name.file_name = file.getName();
            inputMedia.attributes.add(name);
            upload(bytes, file.getName(), inputMedia, inputMedia, caption, dialogId);
        });
    }

    /** Sends the recorded file at {@code path} as a voice message of {@code duration} seconds, with {@code caption} as its text. */
    public void sendVoice(String path, int duration, long dialogId, String caption) {
        Utilities.globalQueue.postRunnable(() -> {
            byte[] bytes;
            try {
                bytes = Files.readAllBytes(new File(path).toPath());
            } catch (Exception e) {
                fail(dialogId, "FILE_READ_FAILED");
                return;
            }
            TLRPC.TL_inputMediaUploadedDocument inputMedia = new TLRPC.TL_inputMediaUploadedDocument();
            inputMedia.mime_type = "audio/ogg";
            TLRPC.TL_documentAttributeAudio audio = new TLRPC.TL_documentAttributeAudio();
            audio.voice = true;
            audio.duration = duration;
            inputMedia.attributes.add(audio);
            upload(bytes, "voice.ogg", inputMedia, inputMedia, caption != null ? caption : "", dialogId);
        });
    }

    /** Uploads {@code bytes} as the file of {@code uploaded}, then sends {@code inputMedia}, which holds it. */
    private void upload(byte[] bytes, String name, TLRPC.InputMedia uploaded, TLRPC.InputMedia inputMedia, String caption, long dialogId) {
        uploaded.file = new TLRPC.TL_inputFile();
        uploaded.file.id = Utilities.random.nextLong();
        uploaded.file.parts = Math.max(1, (bytes.length + UPLOAD_PART_SIZE - 1) / UPLOAD_PART_SIZE);
        uploaded.file.name = name;
        savePart(bytes, 0, uploaded, inputMedia, caption, dialogId);
    }

    private void sendMedia(TLRPC.InputMedia inputMedia, String caption, long dialogId) {
        TLRPC.TL_messages_sendMedia req = new TLRPC.TL_messages_sendMedia();
        req.peer = MessagesController.getInstance(currentAccount).getInputPeer(dialogId);
        req.media = inputMedia;
        req.message = caption;
        req.random_id = Utilities.random.nextLong();
        MessagesController.getInstance(currentAccount).putSendingMessage(req.random_id, dialogId);
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> {
            if (response instanceof TLRPC.Updates) {
                MessagesController.getInstance(currentAccount).processUpdates((TLRPC.Updates) response, false);
            } else {
                MessagesController.getInstance(currentAccount).removeSendingMessage(req.random_id);
                AndroidUtilities.runOnUIThread(() -> NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.messageSendError, dialogId, error));
            }
        });
    }

    private void savePart(byte[] bytes, int part, TLRPC.InputMedia uploaded, TLRPC.InputMedia inputMedia, String caption, long dialogId) {
        if (part == uploaded.file.parts) {
            sendMedia(inputMedia, caption, dialogId);
            return;
        }
        TLRPC.TL_upload_saveFilePart req = new TLRPC.TL_upload_saveFilePart();
        req.file_id = uploaded.file.id;
        req.file_part = part;
        req.bytes = Arrays.copyOfRange(bytes, part * UPLOAD_PART_SIZE, Math.min(bytes.length, (part + 1) * UPLOAD_PART_SIZE));
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> {
            if (response instanceof TLRPC.TL_boolTrue) {
                savePart(bytes, part + 1, uploaded, inputMedia, caption, dialogId);
            } else {
                AndroidUtilities.runOnUIThread(() -> NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.messageSendError, dialogId, error));
            }
        });
    }

    /** Posts messageSendError for the dialog with the error's text. */
    public void fail(long dialogId, String text) {
        TLRPC.TL_error error = new TLRPC.TL_error();
        error.code = 400;
        error.text = text;
        AndroidUtilities.runOnUIThread(() -> NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.messageSendError, dialogId, error));
    }

    private int lastLocalServiceId;

    /**
     * Shows an outgoing service message (the action) in the user's chat at once, with a local
     * (negative) id, while it is being sent; replaceSending puts the server's message in its place.
     */
    public MessageObject showSendingService(long userId, TLRPC.MessageAction action, int date) {
        TLRPC.TL_messageService message = new TLRPC.TL_messageService();
        message.id = --lastLocalServiceId;
        message.out = true;
        message.from_id = new TLRPC.TL_peerUser();
        message.from_id.user_id = UserConfig.getInstance(currentAccount).getClientUserId();
        message.peer_id = new TLRPC.TL_peerUser();
        message.peer_id.user_id = userId;
        message.date = date;
        message.action = action;
        message.message = "";
        MessageObject messageObject = new MessageObject(currentAccount, message);
        ArrayList<MessageObject> objects = new ArrayList<>();
        objects.add(messageObject);
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.didReceiveNewMessages, userId, objects, false);
        return messageObject;
    }

    /** The sending message becomes the server's (its id and content), where the chat shows it. */
    public void replaceSending(MessageObject sending, TLRPC.Message sent) {
        sending.messageOwner = sent;
    }

    /** A text message to send: its text, its dialog and the message it replies to. */
    public static class SendMessageParams {
        public String message;
        public long peer;
        public MessageObject replyToMsg;
        public boolean notify;

        public static SendMessageParams of(String message, long peer, MessageObject replyToMsg, MessageObject replyToTopMsg, Object webPage, boolean searchLinks,
                                           ArrayList<?> entities, Object replyMarkup, java.util.HashMap<String, String> params, boolean notify, int scheduleDate,
                                           int scheduleRepeatPeriod, Object sendAnimationData, boolean updateStickersOrder) {
            SendMessageParams p = new SendMessageParams();
            p.message = message;
            p.peer = peer;
            p.replyToMsg = replyToMsg;
            p.notify = notify;
            return p;
        }
    }

    /** Sends the text message; a reply names the message it answers. */
    public void sendMessage(SendMessageParams params) {
        TLRPC.TL_inputReplyToMessage replyTo = null;
        if (params.replyToMsg != null) {
            replyTo = new TLRPC.TL_inputReplyToMessage();
            replyTo.reply_to_msg_id = params.replyToMsg.getId();
        }
        MessagesController.getInstance(currentAccount).sendMessage(params.message, params.peer, replyTo);
    }

    /** Posts the video at {@code path} ({@code duration} seconds) as a story on the user's own profile, with the captions among {@code editedInfo}'s media entities; {@code done} gets the error, or null once it is posted. */
    public void sendStory(String path, double duration, VideoEditedInfo editedInfo, Utilities.Callback<TLRPC.TL_error> done) {
        ArrayList<TLRPC.TL_storyCaption> captions = new ArrayList<>();
        for (int i = 0; editedInfo != null && editedInfo.mediaEntities != null && i < editedInfo.mediaEntities.size(); i++) {
            VideoEditedInfo.MediaEntity entity = editedInfo.mediaEntities.get(i);
            if (entity.type != 11) {
                continue;
            }
            TLRPC.TL_storyCaption caption = new TLRPC.TL_storyCaption();
            caption.start = (int) entity.captionStart;
            caption.end = (int) entity.captionEnd;
            caption.text = entity.text;
            caption.x = entity.x;
            caption.y = entity.y;
            caption.width = entity.width;
            caption.height = entity.height;
            caption.rotation = entity.rotation;
            captions.add(caption);
        }
        Utilities.globalQueue.postRunnable(() -> {
            byte[] bytes;
            try {
                bytes = Files.readAllBytes(new File(path).toPath());
            } catch (Exception e) {
                TLRPC.TL_error error = new TLRPC.TL_error();
                error.code = 400;
                error.text = "FILE_READ_FAILED";
                AndroidUtilities.runOnUIThread(() -> done.run(error));
                return;
            }
            TLRPC.TL_inputMediaUploadedDocument media = new TLRPC.TL_inputMediaUploadedDocument();
            media.mime_type = "video/mp4";
            TLRPC.TL_documentAttributeVideo video = new TLRPC.TL_documentAttributeVideo();
            video.supports_streaming = true;
            video.duration = duration;
            media.attributes.add(video);
            media.file = new TLRPC.TL_inputFile();
            media.file.id = Utilities.random.nextLong();
            media.file.parts = Math.max(1, (bytes.length + UPLOAD_PART_SIZE - 1) / UPLOAD_PART_SIZE);
            media.file.name = new File(path).getName();
            saveStoryPart(bytes, 0, media, captions, done);
        });
    }

    private void saveStoryPart(byte[] bytes, int part, TLRPC.TL_inputMediaUploadedDocument media, ArrayList<TLRPC.TL_storyCaption> captions, Utilities.Callback<TLRPC.TL_error> done) {
        TLObject req;
        if (part == media.file.parts) {
            TLRPC.TL_stories_sendStory send = new TLRPC.TL_stories_sendStory();
            send.peer = new TLRPC.TL_inputPeerSelf();
            send.media = media;
            send.caption = "";
            send.captions = captions;
            send.random_id = Utilities.random.nextLong();
            req = send;
        } else {
            TLRPC.TL_upload_saveFilePart save = new TLRPC.TL_upload_saveFilePart();
            save.file_id = media.file.id;
            save.file_part = part;
            save.bytes = Arrays.copyOfRange(bytes, part * UPLOAD_PART_SIZE, Math.min(bytes.length, (part + 1) * UPLOAD_PART_SIZE));
            req = save;
        }
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> {
            if (response instanceof TLRPC.TL_boolTrue) {
                saveStoryPart(bytes, part + 1, media, captions, done);
            } else {
                AndroidUtilities.runOnUIThread(() -> done.run(response instanceof TLRPC.Updates ? null : error));
            }
        });
    }

    /** Sends the mp4 at {@code path} as a round video message of {@code duration} seconds, {@code size} pixels square. */
    public void sendRoundVideo(String path, double duration, int size, long dialogId) {
        Utilities.globalQueue.postRunnable(() -> {
            byte[] bytes;
            try {
                bytes = Files.readAllBytes(new File(path).toPath());
            } catch (Exception e) {
                fail(dialogId, "FILE_READ_FAILED");
                return;
            }
            TLRPC.TL_inputMediaUploadedDocument inputMedia = new TLRPC.TL_inputMediaUploadedDocument();
            inputMedia.mime_type = "video/mp4";
            TLRPC.TL_documentAttributeVideo video = new TLRPC.TL_documentAttributeVideo();
            video.round_message = true;
            video.duration = duration;
            video.w = video.h = size;
            inputMedia.attributes.add(video);
            upload(bytes, "round.mp4", inputMedia, inputMedia, "", dialogId);
        });
    }
}
