/*
 * Reads photo and video rows from the Android media store and turns them into GalleryItem arrays
 * plus a map from bucket id to bucket name. Full reads, reads of rows changed after a media-store
 * generation, and reads of a chosen key set all end in read(). read() runs one cursor per table,
 * photos before videos, and both tables share one name map. queryKeys lists only the keys of rows
 * that have a file path. syncState reports the single external volume's version signature and
 * current generation, or null; both it and the generation query rely on API 30 columns and calls.
 */
package org.telegram.utils.gallery;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * {@link GallerySource} backed by {@link MediaStore}.
 *
 * <p>Photo and video rows are read newest first, ordered by the date column.
 */

public final class MediaStoreGallerySource implements GallerySource {

    // Chunk size for the by-id queries.
    private static final int BY_KEYS_CHUNK = 500;

    private final Context context;
    /**
     * Chosen once per instance and used both as the fifth projected column and as the sort key, so
     * every GalleryItem date and the newest-first order come from the same column.
     */
    private final String dateColumn;

    public MediaStoreGallerySource(Context context) {
        this.context = context;
        // From API 29 on, items are dated by date_modified instead of datetaken.
        this.dateColumn = Build.VERSION.SDK_INT > 28
                ? MediaStore.MediaColumns.DATE_MODIFIED
                : MediaStore.MediaColumns.DATE_TAKEN;
    }

    @Override
    public boolean canRead() {
        // API 33 split READ_EXTERNAL_STORAGE into the per-kind media
        // permissions; either of the image and video ones is enough.
        if (Build.VERSION.SDK_INT >= 33) {
            return context.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED ||
                    context.checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED;
        }
        return context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public SyncState syncState() {
        // Below API 30 the generation calls are absent, so callers get null rather than a state.
        if (Build.VERSION.SDK_INT < 30) return null;
        return syncState30();
    }

    // MediaStore.getGeneration only exists from API 30; kept out of
    // syncState() so it is only reached on such a runtime.
    @RequiresApi(30)
    private SyncState syncState30() {
        // Only a single external volume is tracked; otherwise there is no state.
        Set<String> volumes = new TreeSet<>(MediaStore.getExternalVolumeNames(context));
        // Zero volumes and several volumes both yield null; the TreeSet copy only makes the single
        // remaining name easy to take.
        if (volumes.size() != 1) return null;

        String volume = volumes.iterator().next();
        // The signature joins the volume name and its media-store version with a colon, e.g.
        // volume "a" at version "b" gives "a:b". A media-store generation is only comparable with
        // others taken while that version stays the same.
        String signature = volume + ":" + MediaStore.getVersion(context, volume);
        return new SyncState(signature, MediaStore.getGeneration(context, volume));
    }

    @Override
    public Rows queryAll() {
        // Null selection and arguments make both tables return every row, including rows with
        // empty paths, which read() then drops.
        return query(null, null);
    }

    @Override
    public Rows queryModifiedSince(long generation) {
        // The comparison is strict, so rows whose GENERATION_MODIFIED equals the given value are
        // left out; passing 120 returns rows modified at generation 121 and later.
        return query(MediaStore.MediaColumns.GENERATION_MODIFIED + " > ?",
                new String[]{Long.toString(generation)});
    }

    @Override
    public long[] queryKeys() {
        long[] photos = ids(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false);
        long[] videos = ids(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true);
        long[] keys = Arrays.copyOf(photos, photos.length + videos.length);
        System.arraycopy(videos, 0, keys, photos.length, videos.length);
        // The merged keys come back ordered by key value, not by date, unlike the items that
        // read() produces.
        Arrays.sort(keys);
        return keys;
    }

    @Override
    public Rows queryByKeys(long[] keys) {
        // Route each key back to its table by the tag in its own bits.
        ArrayList<String> photoIds = new ArrayList<>();
        ArrayList<String> videoIds = new ArrayList<>();
        // Keys with any bit set above the low 32 go to the video list, the rest to the photo list,
        // and both keep only the low 32 bits as the id. For example, key 4294967338 (1 << 32 plus
        // 42) becomes video id 42, while key 42 becomes photo id 42.
        for (long key : keys) {
            (key >>> 32 != 0 ? videoIds : photoIds).add(Integer.toString((int) key));
        }
        ArrayList<GalleryItem> photos = new ArrayList<>();
        ArrayList<GalleryItem> videos = new ArrayList<>();
        HashMap<Integer, String> names = new HashMap<>();
        // Ids are inlined as integer literals into an IN list of at most BY_KEYS_CHUNK entries, so
        // 1200 photo ids make three queries of 500, 500 and 200. Each chunk appends to the same
        // list, so items are newest-first within a chunk but not across chunks. An empty key array
        // runs no query and yields empty arrays and an empty name map.
        for (int start = 0; start < photoIds.size(); start += BY_KEYS_CHUNK) {
            List<String> chunk = photoIds.subList(start, Math.min(photoIds.size(), start + BY_KEYS_CHUNK));
            read(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false,
                    MediaStore.Images.ImageColumns._ID + " IN (" + TextUtils.join(",", chunk) + ")", null, photos, names);
        }
        for (int start = 0; start < videoIds.size(); start += BY_KEYS_CHUNK) {
            List<String> chunk = videoIds.subList(start, Math.min(videoIds.size(), start + BY_KEYS_CHUNK));
            read(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true,
                    MediaStore.Video.VideoColumns._ID + " IN (" + TextUtils.join(",", chunk) + ")", null, videos, names);
        }
        return new Rows(photos.toArray(new GalleryItem[0]), videos.toArray(new GalleryItem[0]), names);
    }

    private Rows query(String where, String[] args) {
        ArrayList<GalleryItem> photos = new ArrayList<>();
        ArrayList<GalleryItem> videos = new ArrayList<>();
        HashMap<Integer, String> names = new HashMap<>();
        // Photos are read before videos, so a bucket holding both takes its name from its newest
        // photo row that has a path.
        read(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, where, args, photos, names);
        read(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, where, args, videos, names);
        return new Rows(
            photos.toArray(new GalleryItem[0]),
            videos.toArray(new GalleryItem[0]),
            names
        );
    }

    /**
     * Appends one GalleryItem per row with a non-empty path to out and records each new bucket's
     * name in names. Projection positions are fixed: 0 id, 1 bucket, 2 bucket name, 3 path, 4
     * date, 5 orientation for photos or duration for videos, 6 width, 7 height, 8 size.
     */
    private void read(Uri table, boolean video, String where, String[] args, ArrayList<GalleryItem> out, HashMap<Integer, String> names) {
        String[] columns = video
                ? new String[]{MediaStore.Video.VideoColumns._ID, MediaStore.Video.VideoColumns.BUCKET_ID, MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME, MediaStore.Video.VideoColumns.DATA, dateColumn, MediaStore.Video.VideoColumns.DURATION, MediaStore.Video.VideoColumns.WIDTH, MediaStore.Video.VideoColumns.HEIGHT, MediaStore.Video.VideoColumns.SIZE}
                : new String[]{MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.DATA, dateColumn, MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.Images.ImageColumns.WIDTH, MediaStore.Images.ImageColumns.HEIGHT, MediaStore.Images.ImageColumns.SIZE};

        ContentResolver resolver = context.getContentResolver();
        String order = dateColumn + " DESC";
        try (Cursor cursor = resolver.query(table, columns, where, args, order)) {
            // A null cursor raises IllegalStateException rather than giving an empty result, so a
            // failed read is never returned as an empty gallery.
            if (cursor == null)
                throw new IllegalStateException("MediaStore returned no cursor for " + table);
            out.ensureCapacity(out.size() + cursor.getCount());
            while (cursor.moveToNext()) {
                String path = cursor.getString(3);
                // Rows without a path are skipped before the bucket check, so they add neither an
                // item nor a bucket name.
                if (TextUtils.isEmpty(path)) continue;

                int bucket = cursor.getInt(1);
                // First row per bucket supplies the display name; the
                // cursor is sorted newest-first.
                if (!names.containsKey(bucket)) {
                    names.put(bucket, cursor.getString(2));
                }

                int id = cursor.getInt(0);
                long date = cursor.getLong(4);
                // Column 5 differs per table. Photos keep it as orientation, with duration 0.
                // Videos read it as milliseconds and keep whole seconds, e.g. 90500 becomes 90,
                // with orientation 0.
                int orientation = video ? 0 : cursor.getInt(5);
                int duration = video ? (int) (cursor.getLong(5) / 1000L) : 0;
                int width = cursor.getInt(6);
                int height = cursor.getInt(7);
                long size = cursor.getLong(8);
                out.add(new GalleryItem(id, bucket, video, date, path, orientation, duration, width, height, size));
            }
        }
    }

    /** Keys of every row in the table with a non-empty file path. */
    private long[] ids(Uri table, boolean video) {
        String column = video ? MediaStore.Video.VideoColumns._ID : MediaStore.Images.ImageColumns._ID;
        String where = MediaStore.MediaColumns.DATA + " IS NOT NULL AND " + MediaStore.MediaColumns.DATA + " != ''";

        // The selection drops null and empty paths in SQL, matching the rows that read() skips.
        try (Cursor cursor = context.getContentResolver().query(table, new String[]{column}, where, null, null)) {
            if (cursor == null) {
                throw new IllegalStateException("MediaStore returned no cursor for " + table);
            }

            long[] out = new long[cursor.getCount()];
            int n = 0;
            // The n < out.length guard keeps the loop inside the array if the cursor yields more
            // rows than getCount reported, and the copy below trims the array when fewer arrive.
            while (cursor.moveToNext() && n < out.length) {
                out[n++] = GalleryItem.key(cursor.getInt(0), video);
            }
            return n == out.length ? out : Arrays.copyOf(out, n);
        }
    }
}
