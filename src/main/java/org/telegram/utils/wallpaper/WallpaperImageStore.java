/*
 * Keeps wallpaper bitmaps as image files in one cache directory, addressed by names from photoName
 * or thumbName. load decodes a file and removes it if decoding fails. save writes through a
 * per-thread temp file that is renamed over the target.
 */
package org.telegram.utils.wallpaper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;

/**
 * Stores wallpaper bitmaps as files in a cache directory.
 */
public final class WallpaperImageStore {
    /**
     * Set by setDirectory, or on first lookup to cache/wallpaper/image.
     */
    private static volatile File directory;

    private WallpaperImageStore() {
    }

    /** Photo names include the current screen width. */
    public static String photoName(long wallpaperId) {
        return "photo_" + wallpaperId + "_w" + WallpaperMaskStore.screenWidth();
    }

    public static String thumbName(long themeId) {
        return "thumb_" + themeId;
    }

    public static void setDirectory(File directory) {
        WallpaperImageStore.directory = directory;
    }

    private static File getFile(String name) {
        File directory = WallpaperImageStore.directory;
        if (directory == null) {
            directory = new File(ApplicationLoader.applicationContext.getCacheDir(), "wallpaper/image");
            WallpaperImageStore.directory = directory;
        }

        // Checked on every lookup, so a removed directory is recreated before the file is used.
        if (!directory.exists()) {
            directory.mkdirs();
        }

        return new File(directory, name);
    }

    public static boolean contains(String name) {
        return getFile(name).exists();
    }

    public static Bitmap load(String name) {
        File file = getFile(name);
        if (!file.exists()) {
            return null;
        }

        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        } catch (Throwable e) {
            FileLog.e(e);
        }

        // An unreadable file is deleted, so contains() then returns false and the image can be
        // saved again.
        if (bitmap == null) {
            file.delete();
        }

        return bitmap;
    }

    public static boolean save(String name, Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }

        File target = getFile(name);
        // The temp name includes the thread id, so two threads saving the same name write separate
        // temp files and the last rename wins.
        File temp = new File(target.getParentFile(), name + "." + Thread.currentThread().getId() + ".tmp");
        boolean complete = false;
        try {
            boolean compressed;
            try (FileOutputStream stream = new FileOutputStream(temp)) {
                // Bitmaps with alpha are stored losslessly as PNG, opaque ones as JPEG at quality
                // 92.
                compressed = bitmap.hasAlpha() ?
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream) :
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 92, stream);
                if (compressed) {
                    stream.flush();
                    stream.getFD().sync();
                }
            }
            complete = compressed && temp.renameTo(target);
        } catch (Throwable e) {
            FileLog.e(e);
        } finally {
            if (!complete) {
                temp.delete();
            }
        }

        return complete;
    }
}
