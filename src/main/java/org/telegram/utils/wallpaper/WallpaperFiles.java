/*
 * Decides where wallpaper and theme pictures live on disk and writes them through a temporary file
 * that is synced and then renamed over the target. saveBitmap, copy and the legacy lookup in
 * picture() share one lock, so these writes and moves do not interleave. userPicture and
 * themePicture map keys to names and, when the file is missing, move a same-named file from the
 * legacy folder into the pictures directory. deleteLegacyFiles runs a background sweep of old file
 * names and a cache folder until it has once finished without an error.
 */
package org.telegram.utils.wallpaper;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.regex.Pattern;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.Utilities;

/**
 * Owns wallpaper picture and theme picture filenames and their atomic writes.
 */
public final class WallpaperFiles {
    /**
     * Written to global settings once the sweep succeeds; raising CLEANUP_VERSION makes
     * deleteLegacyFiles run again.
     */
    private static final String CLEANUP_KEY = "wallpaperFilesCleanup";
    private static final int CLEANUP_VERSION = 1;
    private static final Pattern legacyFile = Pattern.compile("^(.+_\\d+_.+_v\\d+(_debug)?\\.jpg|-?\\d+_-?\\d+\\.jpg|wallpaper_thumb_-?\\d+\\.png)$");

    /**
     * Every write goes through a fixed name.tmp sibling of its target, so two writes to the same
     * target must not overlap; this lock serializes them.
     */
    private static final Object saveLock = new Object();

    /**
     * Each reader copies these into a local first, so a concurrent setPicturesDirectory cannot
     * change the folder partway through a call.
     */
    private static volatile File picturesDirectory;
    private static volatile File legacyDirectory;

    private WallpaperFiles() {
    }

    /**
     * Returns true only when compression succeeded and the temp file was renamed onto target;
     * otherwise the temp file is removed and target is left as it was. A null bitmap or target
     * returns false.
     */
    public static boolean saveBitmap(Bitmap bitmap, Bitmap.CompressFormat format, int quality, File target) {
        if (bitmap == null || target == null) {
            return false;
        }

        synchronized (saveLock) {
            File temp = new File(target.getParentFile(), target.getName() + ".tmp");
            boolean complete = false;
            try {
                boolean written;
                try (FileOutputStream outStream = new FileOutputStream(temp)) {
                    written = bitmap.compress(format, quality, outStream);
                    if (written) {
                        outStream.flush();
                        // Synced before the rename so the renamed file already has its data on
                        // disk.
                        outStream.getFD().sync();
                    }
                }
                complete = written && temp.renameTo(target);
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

    public static File getPicturesDirectory() {
        File directory = picturesDirectory;
        if (directory == null) {
            directory = new File(ApplicationLoader.getFilesDirFixed(), "wallpaper");
            directory.mkdirs();

            picturesDirectory = directory;
        }

        return directory;
    }

    /**
     * A null directory makes the next getPicturesDirectory fall back to filesDir/wallpaper; a null
     * legacy makes legacy lookups use filesDir.
     */
    public static void setPicturesDirectory(File directory, File legacy) {
        if (directory != null) {
            directory.mkdirs();
        }

        picturesDirectory = directory;
        legacyDirectory = legacy;
    }

    public static File userPicture(String key) {
        // An empty or null key resolves to the placeholder .none; otherwise the key itself is the
        // file name.
        return picture(TextUtils.isEmpty(key) ? null : key);
    }

    public static File themePicture(String key) {
        // Theme keys are hashed with MD5, so keys of any length become fixed-length file names
        // with a .wp suffix.
        return picture(TextUtils.isEmpty(key) ? null : Utilities.MD5(key) + ".wp");
    }

    private static File picture(String name) {
        File directory = getPicturesDirectory();
        if (name == null) {
            return new File(directory, ".none");
        }

        File target = new File(directory, name);
        if (target.exists()) {
            return target;
        }

        // Locked so a concurrent save or copy cannot run while the file moves; target is checked
        // again inside because another caller may have moved it in the meantime.
        synchronized (saveLock) {
            File legacyDir = legacyDirectory;
            File legacyFolder = legacyDir != null ? legacyDir : ApplicationLoader.getFilesDirFixed();
            File legacy = new File(legacyFolder, name);
            if (!legacy.isFile()) {
                return target;
            }

            // Move the legacy file into place; fall back to it if the move fails
            if (!target.exists() && !legacy.renameTo(target)) {
                return legacy;
            }

            return target;
        }
    }

    /**
     * Same temp-then-rename scheme as saveBitmap; copying a file onto itself returns true without
     * touching it.
     */
    public static boolean copy(File from, File to) {
        if (from == null || to == null) {
            return false;
        }

        if (from.equals(to)) {
            return true;
        }

        synchronized (saveLock) {
            File temp = new File(to.getParentFile(), to.getName() + ".tmp");
            boolean complete = false;
            try {
                try (FileInputStream inStream = new FileInputStream(from); FileOutputStream outStream = new FileOutputStream(temp)) {
                    outStream.getChannel().transferFrom(inStream.getChannel(), 0, inStream.getChannel().size());
                    outStream.getFD().sync();
                }
                complete = temp.renameTo(to);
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

    /**
     * Skips entirely once the stored version reaches CLEANUP_VERSION. The sweep runs on the global
     * queue, and the version is written only after it finishes without throwing, so a failed sweep
     * is retried on a later call.
     */
    public static void deleteLegacyFiles() {
        SharedPreferences preferences = MessagesController.getGlobalMainSettings();
        if (preferences.getInt(CLEANUP_KEY, 0) >= CLEANUP_VERSION) {
            return;
        }

        Utilities.globalQueue.postRunnable(() -> {
            try {
                File directory = ApplicationLoader.getFilesDirFixed();
                String[] files = directory.list();
                if (files != null) {
                    for (String name : files) {
                        // Only top-level names in filesDir that match the old naming patterns are
                        // removed.
                        if (legacyFile.matcher(name).matches()) {
                            new File(directory, name).delete();
                        }
                    }
                }

                // The cache files are deleted first because File.delete cannot remove a non-empty
                // directory.
                File cacheDirectory = new File(directory, "rasterized/wallpaper");
                File[] cacheFiles = cacheDirectory.listFiles();
                if (cacheFiles != null) {
                    for (File file : cacheFiles) {
                        file.delete();
                    }
                }

                cacheDirectory.delete();

                preferences.edit().putInt(CLEANUP_KEY, CLEANUP_VERSION).apply();
            } catch (Throwable e) {
                FileLog.e(e);
            }
        });
    }
}
