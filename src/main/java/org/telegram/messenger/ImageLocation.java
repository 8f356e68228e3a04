package org.telegram.messenger;

import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

/**
 * Where an image comes from: one size of a photo, a document's thumb, or a whole document. It
 * names the file the loader keeps it in and the location the server reads it from; a stripped
 * size carries its bytes inline and needs no load.
 */
public class ImageLocation {

    public static final int TYPE_BIG = 0;
    public static final int TYPE_SMALL = 1;

    public TLRPC.Photo photo;
    public TLRPC.PhotoSize photoSize;
    public TLRPC.Document document;
    public WebFile webFile;
    public long currentSize;

    public static ImageLocation getForPhoto(TLRPC.PhotoSize photoSize, TLRPC.Photo photo) {
        if (photoSize == null || photo == null || photo instanceof TLRPC.TL_photoEmpty) {
            return null;
        }
        ImageLocation location = new ImageLocation();
        location.photo = photo;
        location.photoSize = photoSize;
        location.currentSize = photoSize.size;
        return location;
    }

    public static ImageLocation getForDocument(TLRPC.PhotoSize photoSize, TLRPC.Document document) {
        if (photoSize == null || document == null || document instanceof TLRPC.TL_documentEmpty) {
            return null;
        }
        ImageLocation location = new ImageLocation();
        location.document = document;
        location.photoSize = photoSize;
        location.currentSize = photoSize.size;
        return location;
    }

    public static ImageLocation getForDocument(TLRPC.Document document) {
        if (document == null || document instanceof TLRPC.TL_documentEmpty) {
            return null;
        }
        ImageLocation location = new ImageLocation();
        location.document = document;
        location.currentSize = document.size;
        return location;
    }

    public static ImageLocation getForWebFile(WebFile webFile) {
        if (webFile == null) {
            return null;
        }
        ImageLocation location = new ImageLocation();
        location.webFile = webFile;
        location.currentSize = webFile.size;
        return location;
    }

    /** A user's profile photo, small (TYPE_SMALL) or big; null when the user has none. */
    public static ImageLocation getForUser(TLRPC.User user, int type) {
        if (user == null || user.photo == null) {
            return null;
        }
        return getForProfilePhoto(user.photo.photo_id, user.photo.dc_id, type);
    }

    /** A chat's photo, small (TYPE_SMALL) or big; null when the chat has none. */
    public static ImageLocation getForChat(TLRPC.Chat chat, int type) {
        if (chat == null || chat.photo == null) {
            return null;
        }
        return getForProfilePhoto(chat.photo.photo_id, chat.photo.dc_id, type);
    }

    /** A profile photo is a photo whose sizes "a" (small) and "c" (big) the server keeps. */
    private static ImageLocation getForProfilePhoto(long photoId, int dcId, int type) {
        TLRPC.TL_photo photo = new TLRPC.TL_photo();
        photo.id = photoId;
        photo.dc_id = dcId;
        TLRPC.TL_photoSize size = new TLRPC.TL_photoSize();
        size.type = type == TYPE_SMALL ? "a" : "c";
        size.w = size.h = type == TYPE_SMALL ? 160 : 640;
        size.location = new TLRPC.TL_fileLocationToBeDeprecated();
        photo.sizes.add(size);
        return getForPhoto(size, photo);
    }

    /** The image's bytes when they travel inside the object (a stripped size), else null. */
    public byte[] getStrippedBytes() {
        return photoSize instanceof TLRPC.TL_photoStrippedSize ? photoSize.bytes : null;
    }

    /** The location the server reads the file from (an InputWebFileLocation for a web file). */
    public TLObject getInputLocation() {
        if (webFile != null) {
            return webFile.location;
        }
        TLRPC.InputFileLocation location;
        if (photo != null) {
            location = new TLRPC.TL_inputPhotoFileLocation();
            location.id = photo.id;
            location.access_hash = photo.access_hash;
            location.file_reference = photo.file_reference;
        } else {
            location = new TLRPC.TL_inputDocumentFileLocation();
            location.id = document.id;
            location.access_hash = document.access_hash;
            location.file_reference = document.file_reference;
        }
        location.thumb_size = photoSize != null ? photoSize.type : "";
        return location;
    }

    /** The name of the file this image is kept in, unique per photo size or document. */
    public String getAttachFileName() {
        if (webFile != null) {
            String ext = webFile.mime_type != null && webFile.mime_type.indexOf('/') >= 0 ? webFile.mime_type.substring(webFile.mime_type.indexOf('/') + 1) : "jpg";
            return Utilities.MD5(webFile.url) + "." + ext;
        }
        if (photoSize == null) {
            return FileLoader.getAttachFileName(document);
        }
        long id = photo != null ? photo.id : document.id;
        return id + "_" + photoSize.type + ".jpg";
    }
}
