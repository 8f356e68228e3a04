/*
 * Keeps rasterized wallpaper pattern masks as gzip-compressed PGM files, one per pattern name and
 * pixel width, by default under the app cache directory. loadOrCreate reads the cached file under
 * a per-file lock, or on a miss opens a Source and decodes it. A PNG or JPEG source is reduced to
 * its alpha channel, and any other source is parsed as an SVG mask. The result is written back
 * through a temporary file and a rename. Gift pattern positions from SVG travel hex-encoded in a
 * PGM comment and are restored on read. A file that fails to read is deleted so the next
 * loadOrCreate builds it again.
 */
package org.telegram.utils.wallpaper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.R;
import org.telegram.messenger.SvgHelper;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.SerializedData;
import org.telegram.utils.file.pgm.PGMImage;

/** On-disk store for ready-to-use wallpaper pattern masks. */
public final class WallpaperMaskStore {

    /**
     * Part of every file name, so changing it leaves older cached files unreachable by key.
     */
    private static final int VERSION = 1;
    private static final int MAX_WIDTH = 1440;
    private static final SvgHelper.ScaleMode SCALE_MODE = SvgHelper.ScaleMode.ByWidth;
    /**
     * Prefix of the PGM comment that carries the hex-encoded gift pattern positions.
     */
    private static final String POSITIONS_COMMENT = "patterns = ";

    /**
     * This slug maps to the pattern shipped as a raw resource instead of a per-slug file.
     */
    private static final String BUNDLED_PATTERN_SLUG = "fqv01SQemVIBAAAApND8LDRUhRU";
    private static final String BUNDLED_PATTERN_NAME = "r-default_pattern";

    /**
     * Two keys with the same fileName share both the cache file and the lock.
     */
    public static final class Key {
        public final String pattern;
        public final int width;

        private Key(String pattern, int width) {
            this.pattern = pattern;
            this.width = width;
        }

        public static Key of(String slug) {
            return of(slug, screenWidth());
        }

        public static Key of(String slug, int width) {
            if (BUNDLED_PATTERN_SLUG.equals(slug)) {
                return new Key(BUNDLED_PATTERN_NAME, width);
            }
            // Other slugs get an "s-" prefix after sanitizing, e.g. "a/b c" becomes "s-a.b.c", so
            // the name stays a single path component.
            return new Key("s-" + sanitize(slug), width);
        }

        public static Key ofBundled() {
            return new Key(BUNDLED_PATTERN_NAME, screenWidth());
        }

        String fileName() {
            // E.g. pattern "s-abc" at width 1080 gives "s-abc_w1080_v1.pgm.gz".
            return pattern + "_w" + width + "_v" + VERSION + ".pgm.gz";
        }

        /**
         * Replaces every char outside ASCII letters, digits, '-' and '_' with '.'.
         */
        private static String sanitize(String s) {
            StringBuilder b = new StringBuilder(s.length());
            for (int i = 0, n = s.length(); i < n; i++) {
                char c = s.charAt(i);
                boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                        || (c >= '0' && c <= '9') || c == '-' || c == '_';
                b.append(ok ? c : '.');
            }
            return b.toString();
        }
    }

    public static int screenWidth() {
        // Takes the shorter display side capped at MAX_WIDTH, so orientation does not matter:
        // 1080x2400 gives 1080, and 1600x2560 gives 1440.
        return Math.min(MAX_WIDTH, Math.min(AndroidUtilities.displaySize.x, AndroidUtilities.displaySize.y));
    }

    /**
     * Opened only when no cached file exists; it may return null, which makes rasterizing yield
     * null.
     */
    public interface Source {
        InputStream open() throws Exception;
    }

    /**
     * Volatile so a directory set or derived on one thread is seen by the others.
     */
    private static volatile File directory;
    /**
     * One monitor per file name, never removed, so reads and writes of the same file run one at a
     * time.
     */
    private static final ConcurrentHashMap<String, Object> locks = new ConcurrentHashMap<>();

    private WallpaperMaskStore() {
    }

    public static void setDirectory(File dir) {
        directory = dir;
    }

    private static File getDirectory() {
        File dir = directory;
        // The first use picks the cache subdirectory and deletes legacy files; the directory is
        // recreated whenever it is missing.
        if (dir == null) {
            dir = new File(ApplicationLoader.applicationContext.getCacheDir(), "wallpaper/mask");
            directory = dir;
            WallpaperFiles.deleteLegacyFiles();
        }
        if (!dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        return dir;
    }

    private static File getFile(Key key) {
        return new File(getDirectory(), key.fileName());
    }

    private static Object getLock(Key key) {
        String name = key.fileName();
        Object lock = locks.get(name);
        if (lock == null) {
            Object created = new Object();
            // putIfAbsent settles a race between two threads creating a lock: the loser adopts the
            // winner's object, so both synchronize on one monitor.
            lock = locks.putIfAbsent(name, created);
            if (lock == null) {
                lock = created;
            }
        }
        return lock;
    }

    public static boolean contains(Key key) {
        return getFile(key).exists();
    }

    public static boolean isBundled(String slug) {
        return BUNDLED_PATTERN_SLUG.equals(slug);
    }

    @Nullable
    public static WallpaperBitmapHolder loadBundled() {
        // The raw resource is rasterized once and then read from the cache under the bundled key.
        return loadOrCreate(Key.ofBundled(), () -> ApplicationLoader.applicationContext.getResources().openRawResource(R.raw.default_pattern));
    }

    @Nullable
    public static WallpaperBitmapHolder loadLocal(String slug) {
        return isBundled(slug) ? loadBundled() : load(Key.of(slug));
    }

    @Nullable
    public static WallpaperBitmapHolder load(Key key) {
        // Reads the cache only; it never rasterizes.
        synchronized (getLock(key)) {
            return read(getFile(key));
        }
    }

    @Nullable
    public static WallpaperBitmapHolder loadOrCreate(Key key, @Nullable Source source) {
        // The lock spans read, rasterize and write, so while one caller builds a mask, others for
        // the same key wait and then read its file.
        synchronized (getLock(key)) {
            File file = getFile(key);
            WallpaperBitmapHolder cached = read(file);
            if (cached != null) {
                return cached;
            }
            WallpaperBitmapHolder rasterized = rasterize(key, source);
            // A failed write is logged inside write and the mask is still returned; only later
            // loads repeat the work.
            if (rasterized != null) {
                write(file, rasterized);
            }
            return rasterized;
        }
    }

    @Nullable
    private static WallpaperBitmapHolder rasterize(Key key, @Nullable Source source) {
        if (source == null) {
            return null;
        }
        // Any exception from opening, decoding or parsing is logged and turns into null.
        try (InputStream in = source.open()) {
            if (in == null) {
                return null;
            }
            // Buffering supports the mark and reset that the signature check needs.
            BufferedInputStream buffered = new BufferedInputStream(in, 64 * 1024);
            if (isRasterImage(buffered)) {
                Bitmap mask = decodeMask(buffered, key.width);
                return mask == null ? null : new WallpaperBitmapHolder(mask, 1, null);
            }
            // Only the SVG path can produce gift pattern positions; raster masks carry none.
            SvgHelper.SvgResult result = SvgHelper.getMask(buffered, key.width, key.width, SCALE_MODE);
            Bitmap mask = result != null ? result.getBitmap() : null;
            return mask == null ? null : new WallpaperBitmapHolder(mask, 1, result.getGiftPatternPositions());
        } catch (Throwable e) {
            FileLog.e(e);
            return null;
        }
    }

    private static boolean isRasterImage(BufferedInputStream in) throws IOException {
        byte[] signature = new byte[4];
        // Peeks four bytes and rewinds, so the decoder still sees the whole stream; fewer than
        // four bytes read counts as not raster.
        in.mark(signature.length);
        int read = in.read(signature);
        in.reset();
        if (read < signature.length) {
            return false;
        }
        boolean png = signature[0] == (byte) 0x89 && signature[1] == (byte) 0x50
                && signature[2] == (byte) 0x4E && signature[3] == (byte) 0x47;
        boolean jpeg = signature[0] == (byte) 0xFF && signature[1] == (byte) 0xD8;
        return png || jpeg;
    }

    @Nullable
    private static Bitmap decodeMask(InputStream in, int width) {
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        if (bitmap == null) {
            return null;
        }
        // Scales to the target width and keeps the aspect ratio, e.g. 2000x3000 at width 1000
        // gives height 1500, never below 1.
        if (bitmap.getWidth() != width) {
            int height = Math.max(1, Math.round(bitmap.getHeight() * ((float) width / bitmap.getWidth())));
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
            // The source is recycled only when a distinct scaled bitmap came back.
            if (scaled != bitmap) {
                bitmap.recycle();
                bitmap = scaled;
            }
        }
        Bitmap mask = bitmap.extractAlpha();
        bitmap.recycle();
        return mask;
    }

    @Nullable
    private static WallpaperBitmapHolder read(File file) {
        if (!file.exists()) {
            return null;
        }
        Bitmap bitmap = null;
        List<WallpaperGiftPatternPosition> positions = null;
        // On any error the partial bitmap is recycled and the file deleted, so the next
        // loadOrCreate rebuilds it.
        try (InputStream fileStream = new FileInputStream(file)) {
            try (InputStream in = new GZIPInputStream(fileStream, 64 * 1024)) {
                ArrayList<String> comments = new ArrayList<>(1);
                bitmap = PGMImage.read(in, comments);
                //noinspection StatementWithEmptyBody
                while (in.read() != -1) ;
                for (int i = 0, n = comments.size(); i < n; i++) {
                    String comment = comments.get(i);
                    // If several comments match, the last one wins.
                    if (comment.startsWith(POSITIONS_COMMENT)) {
                        positions = deserializePositions(comment.substring(POSITIONS_COMMENT.length()));
                    }
                }
            }
        } catch (Throwable e) {
            FileLog.e(e);
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
        return bitmap == null ? null : new WallpaperBitmapHolder(bitmap, 1, positions);
    }

    private static boolean write(File file, WallpaperBitmapHolder holder) {
        // Data goes to a .tmp file that is renamed over the target only after a full write and
        // sync, so readers see no file or a complete one.
        File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
        Bitmap alpha = null;
        Bitmap bitmap = null;
        boolean committed = false;
        try {
            // ALPHA_8 bitmaps are written as they are; others get an alpha copy that is recycled
            // in finally, leaving the caller's bitmap untouched.
            if (holder.bitmap.getConfig() == Bitmap.Config.ALPHA_8) {
                bitmap = holder.bitmap;
            } else {
                alpha = bitmap = holder.bitmap.extractAlpha();
            }
            List<String> comments = null;
            if (holder.giftPatternPositions != null && !holder.giftPatternPositions.isEmpty()) {
                comments = Collections.singletonList(POSITIONS_COMMENT + serializePositions(holder.giftPatternPositions));
            }
            try (FileOutputStream fout = new FileOutputStream(tmp);
                 GZIPOutputStream out = new GZIPOutputStream(new BufferedOutputStream(fout, 64 * 1024))) {
                PGMImage.write(bitmap, out, comments);
                // finish writes the gzip trailer, and sync forces the bytes to disk before the
                // rename.
                out.finish();
                out.flush();
                fout.getFD().sync();
            }
            committed = tmp.renameTo(file);
        } catch (Throwable e) {
            FileLog.e(e);
        } finally {
            if (alpha != null) {
                alpha.recycle();
            }
            // Any failure, including a failed rename, deletes the temp file.
            if (!committed) {
                //noinspection ResultOfMethodCallIgnored
                tmp.delete();
            }
        }
        return committed;
    }

    private static String serializePositions(List<WallpaperGiftPatternPosition> positions) {
        // Positions are serialized back to back and hex-encoded so they fit in a text comment.
        SerializedData data = new SerializedData(positions.size() * 52);
        for (int i = 0, n = positions.size(); i < n; i++) {
            positions.get(i).serialize(data);
        }
        String hex = Utilities.bytesToHex(data.toByteArray());
        data.cleanup();
        return hex;
    }

    private static List<WallpaperGiftPatternPosition> deserializePositions(String hex) {
        byte[] bytes = Utilities.hexToBytes(hex);
        // Integer division drops any remainder, e.g. 110 bytes give 2 positions.
        int count = bytes.length / 52;
        SerializedData data = new SerializedData(bytes);
        ArrayList<WallpaperGiftPatternPosition> positions = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            positions.add(WallpaperGiftPatternPosition.deserialize(data));
        }
        data.cleanup();
        return positions;
    }
}
