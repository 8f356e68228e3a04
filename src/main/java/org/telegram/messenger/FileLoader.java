package org.telegram.messenger;

import android.os.SystemClock;
import android.text.TextUtils;

import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Downloads files from the server in parts (upload.getFile with the file's location, an offset
 * and a limit) into one file per attachment in the app's cache, and tells NotificationCenter
 * about it: fileLoadProgressChanged (name, loaded, total), then fileLoaded (name, file) or
 * fileLoadFailed (name, reason), on the UI thread. A file that is already loading is not
 * requested twice. Each load spaces its part requests with DownloadRequestPacer, and each part
 * answered feeds DownloadSpeedEstimator.
 */
public class FileLoader {

    /** Bytes asked for in each request. */
    public static final int PART_SIZE = 32 * 1024;

    /** Holds back paced part requests, apart from the shared queues' longer work. */
    private static final DispatchQueue fileLoaderQueue = new DispatchQueue("fileLoaderQueue");

    private static final FileLoader[] Instance = new FileLoader[UserConfig.MAX_ACCOUNT_COUNT];

    private final int currentAccount;
    private final HashMap<String, Load> loading = new HashMap<>();

    private class Load {
        final String name;
        final TLObject location;
        final long total;
        final File target;
        final File temp;
        final DownloadRequestPacer pacer = new DownloadRequestPacer();
        long offset;

        Load(String name, TLObject location, long total, File target) {
            this.name = name;
            this.location = location;
            this.total = total;
            this.target = target;
            this.temp = new File(target.getParentFile(), target.getName() + ".temp");
        }
    }

    public static FileLoader getInstance(int num) {
        FileLoader localInstance = Instance[num];
        if (localInstance == null) {
            synchronized (FileLoader.class) {
                localInstance = Instance[num];
                if (localInstance == null) {
                    Instance[num] = localInstance = new FileLoader(num);
                }
            }
        }
        return localInstance;
    }

    public FileLoader(int account) {
        currentAccount = account;
    }

    public static File getDirectory() {
        File dir = new File(ApplicationLoader.applicationContext.getCacheDir(), "files");
        dir.mkdirs();
        return dir;
    }

    /** The size in {@code sizes} closest to {@code side} (its longer side). */
    public static TLRPC.PhotoSize getClosestPhotoSizeWithSize(ArrayList<TLRPC.PhotoSize> sizes, int side) {
        return getClosestPhotoSizeWithSize(sizes, side, false, null, false);
    }

    /**
     * The smallest size at least {@code side} long on its longer side, else the largest one;
     * with {@code byMinSide} the shorter side is measured. Stripped sizes only when nothing else
     * is there; {@code toIgnore} is skipped. {@code ignoreStripped} leaves stripped sizes out.
     */
    public static TLRPC.PhotoSize getClosestPhotoSizeWithSize(ArrayList<TLRPC.PhotoSize> sizes, int side, boolean byMinSide, TLRPC.PhotoSize toIgnore, boolean ignoreStripped) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        TLRPC.PhotoSize closest = null;
        int closestSide = 0;
        for (int a = 0; a < sizes.size(); a++) {
            TLRPC.PhotoSize obj = sizes.get(a);
            if (obj == null || obj == toIgnore || obj instanceof TLRPC.TL_photoSizeEmpty) {
                continue;
            }
            if (obj instanceof TLRPC.TL_photoStrippedSize) {
                if (ignoreStripped || closest != null) {
                    continue;
                }
                closest = obj;
                continue;
            }
            int currentSide = byMinSide ? Math.min(obj.w, obj.h) : Math.max(obj.w, obj.h);
            if (closest == null || closest instanceof TLRPC.TL_photoStrippedSize
                    || closestSide < side && currentSide > closestSide
                    || currentSide >= side && currentSide < closestSide) {
                closest = obj;
                closestSide = currentSide;
            }
        }
        return closest;
    }

    public static String getDocumentFileName(TLRPC.Document document) {
        if (document != null) {
            for (int a = 0; a < document.attributes.size(); a++) {
                TLRPC.DocumentAttribute attribute = document.attributes.get(a);
                if (attribute instanceof TLRPC.TL_documentAttributeFilename && attribute.file_name != null) {
                    return attribute.file_name;
                }
            }
        }
        return "";
    }

    /** The name of the file a document is kept in. */
    public static String getAttachFileName(TLObject attach) {
        if (attach instanceof TLRPC.Document) {
            TLRPC.Document document = (TLRPC.Document) attach;
            String name = getDocumentFileName(document);
            int dot = name.lastIndexOf('.');
            String ext = dot >= 0 ? name.substring(dot) : "";
            if (TextUtils.isEmpty(ext) && document.mime_type != null) {
                int slash = document.mime_type.indexOf('/');
                ext = slash >= 0 ? "." + document.mime_type.substring(slash + 1) : "";
            }
            return document.dc_id + "_" + document.id + ext;
        }
        return "";
    }

    /** Where the file of a message's document is kept once loaded; null for a message without one. */
    public File getPathToMessage(TLRPC.Message message) {
        if (message == null || !(message.media instanceof TLRPC.TL_messageMediaDocument) || ((TLRPC.TL_messageMediaDocument) message.media).document == null) {
            return null;
        }
        return getPathToAttach(((TLRPC.TL_messageMediaDocument) message.media).document, false);
    }

    public File getPathToAttach(TLObject attach, boolean forceCache) {
        return new File(getDirectory(), getAttachFileName(attach));
    }

    public void loadFile(TLRPC.Document document, Object parentObject, int priority, int cacheType) {
        if (document == null) {
            return;
        }
        String name = getAttachFileName(document);
        ImageLocation location = ImageLocation.getForDocument(document);
        start(name, location.getInputLocation(), document.size);
    }

    public void loadFile(ImageLocation imageLocation, Object parentObject, String ext, int priority, int cacheType) {
        if (imageLocation == null) {
            return;
        }
        start(imageLocation.getAttachFileName(), imageLocation.getInputLocation(), imageLocation.currentSize);
    }

    public boolean isLoadingFile(String name) {
        synchronized (loading) {
            return loading.containsKey(name);
        }
    }

    private void start(String name, TLObject location, long total) {
        Load load = new Load(name, location, total, new File(getDirectory(), name));
        synchronized (loading) {
            if (loading.containsKey(name)) {
                return;
            }
            loading.put(name, load);
        }
        load.temp.delete();
        requestPart(load);
    }

    private void requestPart(Load load) {
        long delay = load.pacer.remainingDelay(SystemClock.elapsedRealtime());
        if (delay > 0) {
            fileLoaderQueue.postRunnable(() -> requestPart(load), delay);
            return;
        }
        TLObject req;
        if (load.location instanceof TLRPC.InputWebFileLocation) {
            TLRPC.TL_upload_getWebFile web = new TLRPC.TL_upload_getWebFile();
            web.location = (TLRPC.InputWebFileLocation) load.location;
            web.offset = (int) load.offset;
            web.limit = PART_SIZE;
            req = web;
        } else {
            TLRPC.TL_upload_getFile file = new TLRPC.TL_upload_getFile();
            file.location = (TLRPC.InputFileLocation) load.location;
            file.offset = load.offset;
            file.limit = PART_SIZE;
            req = file;
        }
        long sentAt = SystemClock.elapsedRealtime();
        load.pacer.onRequestSent(sentAt);
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> {
            byte[] bytes = response instanceof TLRPC.upload_File ? ((TLRPC.upload_File) response).bytes
                    : response instanceof TLRPC.upload_WebFile ? ((TLRPC.upload_WebFile) response).bytes : null;
            if (error != null || bytes == null) {
                finish(load, false, error != null ? error.text : "no file");
                return;
            }
            // In bits, as isFast() and the bandwidth meter it falls back to count.
            DownloadSpeedEstimator.onSample(bytes.length * 8L, SystemClock.elapsedRealtime() - sentAt);
            try (RandomAccessFile out = new RandomAccessFile(load.temp, "rw")) {
                out.seek(load.offset);
                out.write(bytes);
            } catch (Exception e) {
                FileLog.e(e);
                finish(load, false, "write failed");
                return;
            }
            load.offset += bytes.length;
            long loaded = load.offset;
            AndroidUtilities.runOnUIThread(() -> NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.fileLoadProgressChanged, load.name, loaded, Math.max(load.total, loaded)));
            // A short part is the file's last one.
            if (bytes.length < PART_SIZE || load.total > 0 && load.offset >= load.total) {
                finish(load, load.temp.renameTo(load.target), "rename failed");
            } else {
                requestPart(load);
            }
        });
    }

    private void finish(Load load, boolean ok, String reason) {
        synchronized (loading) {
            loading.remove(load.name);
        }
        if (!ok) {
            load.temp.delete();
        }
        AndroidUtilities.runOnUIThread(() -> {
            if (ok) {
                NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.fileLoaded, load.name, load.target);
            } else {
                NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.fileLoadFailed, load.name, reason);
            }
        });
    }
}
