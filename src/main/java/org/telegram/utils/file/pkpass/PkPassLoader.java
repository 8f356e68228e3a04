/*
 * Loads passes attached to messages on a single background queue and keeps the results in
 * process-wide static state. That state is an LRU cache of parsed passes sized in bitmap bytes, an
 * access-ordered set of failed ids capped at 512, and a map of callbacks for loads in flight. The
 * worker never touches pending or failed directly and posts its outcome to the UI thread. So load,
 * get and isFailed are meant to run on that thread too. canPreview is the gate callers use before
 * load, which does not repeat its type and size checks.
 */
package org.telegram.utils.file.pkpass;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.LruCache;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.DispatchQueue;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLRPC;

public class PkPassLoader {

    /**
     * Budget in bytes, because sizeOf returns bytes: 24 * 1024 * 1024 = 25,165,824.
     */
    private static final int CACHE_BYTES = 24 * 1024 * 1024;
    private static final int MAX_FAILED = 512;

    // Sized by the total allocation of all bitmaps held by a pass
    private static final LruCache<Long, PkPass> cache = new LruCache<Long, PkPass>(CACHE_BYTES) {
        @Override
        protected int sizeOf(Long key, PkPass value) {
            // A pass with no bitmaps still counts as one unit. An ARGB_8888 icon of 100x100
            // typically adds 40,000 bytes.
            return Math.max(1, bytes(value.icon) + bytes(value.logo) + bytes(value.strip) +
                    bytes(value.thumbnail) + bytes(value.background) + bytes(value.footer) +
                    bytes(value.barcode));
        }
    };

    private static int bytes(android.graphics.Bitmap bitmap) {
        return bitmap == null ? 0 : bitmap.getAllocationByteCount();
    }

    /**
     * Access-ordered, and removeEldestEntry drops the least recently used id once there are more
     * than 512. Only put refreshes the order here, since containsKey is not an access.
     */
    private static final LinkedHashMap<Long, Boolean> failed = new LinkedHashMap<Long, Boolean>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, Boolean> eldest) {
            return size() > MAX_FAILED;
        }
    };

    /**
     * An entry exists exactly while a load for that id is in flight, so repeated load calls only
     * append their callbacks.
     */
    private static final HashMap<Long, ArrayList<Runnable>> pending = new HashMap<>();

    /**
     * Created lazily on first load and reused for every later load.
     */
    private static DispatchQueue queue;

    public static boolean isDisabled(int account) {
        return MessagesController.getInstance(account).config.pkpassPreviewDisabled.get();
    }

    /**
     * Accepts sizes from 1 byte up to 2 * 1024 * 1024 = 2,097,152 bytes inclusive. A zero or
     * negative size is refused.
     */
    public static boolean canPreview(int account, TLRPC.Document document) {
        return !isDisabled(account) && isPkPass(document) &&
                document.size > 0 && document.size <= 2 * 1024 * 1024 &&
                !failed.containsKey(document.id);
    }

    /**
     * Removing from the cache first makes get return null, so callers fall back as for any failed
     * pass.
     */
    public static void markFailed(long id) {
        cache.remove(id);
        failed.put(id, Boolean.TRUE);
    }

    public static boolean isPkPass(TLRPC.Document document) {
        if (document == null) {
            return false;
        }
        if ("application/vnd.apple.pkpass".equalsIgnoreCase(document.mime_type)) {
            return true;
        }
        // Falls back to the file name extension. Locale.ROOT keeps the lower-casing independent of
        // the user's locale.
        String name = FileLoader.getDocumentFileName(document);
        return name != null && name.toLowerCase(Locale.ROOT).endsWith(".pkpass");
    }

    public static PkPass get(long id) {
        return cache.get(id);
    }

    public static boolean isFailed(long id) {
        return failed.containsKey(id);
    }

    public static void load(int account, MessageObject messageObject, Runnable onDone) {
        TLRPC.Document document = messageObject.getDocument();
        if (document == null) {
            return;
        }
        long id = document.id;
        // These early returns never run onDone, so callers must check get or isFailed themselves.
        if (isDisabled(account) || cache.get(id) != null || failed.containsKey(id)) {
            return;
        }
        ArrayList<Runnable> callbacks = pending.get(id);
        if (callbacks != null) {
            if (onDone != null) {
                callbacks.add(onDone);
            }
            return;
        }
        callbacks = new ArrayList<>();
        if (onDone != null) {
            callbacks.add(onDone);
        }
        pending.put(id, callbacks);

        TLRPC.Message message = messageObject.messageOwner;
        // Locale language and density are read on the calling thread and captured for the worker.
        String language = LocaleController.getInstance().getCurrentLocale().getLanguage();
        float density = AndroidUtilities.density;
        int fileAccount = account;

        if (queue == null) {
            queue = new DispatchQueue("pkpass");
        }
        queue.postRunnable(() -> {
            File file = null;
            // Prefers the message's local attach path, then the path FileLoader resolves for the
            // message.
            if (message != null && !TextUtils.isEmpty(message.attachPath)) {
                File fromPath = new File(message.attachPath);
                if (fromPath.exists()) {
                    file = fromPath;
                }
            }
            if (file == null) {
                File fromCache = FileLoader.getInstance(fileAccount).getPathToMessage(message);
                if (fromCache != null && fromCache.exists()) {
                    file = fromCache;
                }
            }
            if (file == null) {
                // With no file on disk, only the pending entry is dropped: no failure is recorded
                // and no callbacks run, so a later load can retry after download.
                AndroidUtilities.runOnUIThread(() -> pending.remove(id));
                return;
            }
            PkPass result = null;
            try {
                result = PkPassParser.parse(file, language, density);
                if (result.background != null) {
                    // Replace the background with a blurred mutable copy
                    Bitmap blurred = result.background.copy(Bitmap.Config.ARGB_8888, true);
                    if (blurred != null) {
                        // Radius is the longer side / 24, but at least 4. For example, 640x960
                        // gives 40, while 60x60 gives 60 / 24 = 2, raised to 4.
                        int radius = Math.max(4, Math.max(blurred.getWidth(), blurred.getHeight()) / 24);
                        Utilities.stackBlurBitmap(blurred, radius);
                        // The original is recycled only after a copy exists; if copy returns null,
                        // the unblurred background stays.
                        result.background.recycle();
                        result.background = blurred;
                    }
                }
            } catch (PkPassParser.PkPassException e) {
                // Parser errors are logged at debug level and anything else as an error. Both
                // leave no result.
                FileLog.d("pkpass: " + e.getMessage());
                result = null;
            } catch (Throwable e) {
                FileLog.e(e);
                result = null;
            }
            final PkPass loaded = result;
            AndroidUtilities.runOnUIThread(() -> {
                if (loaded != null) {
                    cache.put(id, loaded);
                }
                // Checks the cache rather than loaded, because LruCache trims on put. A pass
                // larger than the whole budget is evicted at once and so is marked failed too.
                if (cache.get(id) == null) {
                    failed.put(id, Boolean.TRUE);
                }
                // Callbacks run on the UI thread after cache and failed are updated, for both
                // success and failure.
                ArrayList<Runnable> list = pending.remove(id);
                if (list != null) {
                    for (Runnable callback : list) {
                        callback.run();
                    }
                }
            });
        });
    }
}
