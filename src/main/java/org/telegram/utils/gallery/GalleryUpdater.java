/*
 * Turns a GallerySource into successive GallerySnapshots, keeping the last snapshot and the
 * source's sync state between calls. An unreadable source produces an empty snapshot. With a prior
 * snapshot, a matching database and a mode other than FULL, only modified rows and unfamiliar keys
 * are read and merged. When no sync state is available, MODE_CHECK compares the key sets, and
 * every other case does a full scan. update returns null when nothing changed; otherwise publish
 * drops the names of emptied buckets and builds a snapshot with the next version.
 */
package org.telegram.utils.gallery;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

// Builds gallery snapshots from a GallerySource, either incrementally
// from the source's generation or with a full scan.
//
// State is touched only by the GalleryStore background queue, so the updater
// is single-threaded and lock-free.
public final class GalleryUpdater {

    /**
     * Ordered by strength, so GalleryStore can merge requests with Math.max.
     */
    public static final int MODE_CHECK = 0;
    public static final int MODE_UPDATE = 1;
    public static final int MODE_FULL = 2;

    public static final class Result {
        public final GallerySnapshot snapshot;
        // True when the whole catalog was read or cleared.
        public final boolean full;
        // Number of rows read from the source for this result.
        public final int rowsRead;

        Result(GallerySnapshot snapshot, boolean full, int rowsRead) {
            this.snapshot = snapshot;
            this.full = full;
            this.rowsRead = rowsRead;
        }
    }

    // If more unknown keys than this (or a quarter of all keys, whichever
    // is larger) turn up, a full scan is done instead of fetching them by key.
    private static final int FULL_SCAN_UNKNOWN_ROWS = 500;

    private final GallerySource source;
    private final String cameraFolder;
    private GallerySnapshot.Names names;

    private GallerySnapshot snapshot;
    private GallerySource.SyncState state;
    /**
     * Incremented once per published snapshot and passed to GallerySnapshot.build.
     */
    private int version;

    public GalleryUpdater(GallerySource source, GallerySnapshot.Names names, String cameraFolder) {
        this.source = source;
        this.names = names;
        this.cameraFolder = cameraFolder;
    }

    public GallerySnapshot snapshot() {
        return snapshot;
    }

    public boolean isIncremental() {
        // Both are needed for the incremental path; state is cleared whenever the source becomes
        // unreadable.
        return snapshot != null && state != null;
    }

    // The names reflect the current locale, so they must be
    // refreshed on each run.
    public void setNames(GallerySnapshot.Names names) {
        this.names = names;
    }

    public Result update(int mode) throws Exception {
        if (!source.canRead()) {
            state = null;
            // An already empty snapshot is reported as no change rather than being republished.
            if (snapshot != null && snapshot.isEmpty()) {
                return null;
            }
            return publish(new GalleryItem[0], new GalleryItem[0], new HashMap<>(), true, 0);
        }
        GallerySource.SyncState current = source.syncState();
        if (snapshot != null && mode != MODE_FULL && current != null && current.sameDatabase(state)) {
            GallerySource.Rows changed = source.queryModifiedSince(state.generation);
            long[] liveKeys = source.queryKeys();
            // A growable buffer, doubled when full.
            long[] unknown = new long[8];
            int unknownCount = 0;
            long[] changedKeys = sortedKeys(changed);
            for (long key : liveKeys) {
                // A live key counts as known if the snapshot holds it or it came back among the
                // modified rows; anything else has to be fetched by key.
                if (find(key) != null || Arrays.binarySearch(changedKeys, key) >= 0) {
                    continue;
                }
                if (unknownCount == unknown.length) {
                    unknown = Arrays.copyOf(unknown, unknownCount * 2);
                }
                unknown[unknownCount++] = key;
            }
            if (unknownCount > Math.max(FULL_SCAN_UNKNOWN_ROWS, liveKeys.length / 4)) {
                return fullScan(current);
            }
            GallerySource.Rows extra = unknownCount > 0
                    ? source.queryByKeys(Arrays.copyOf(unknown, unknownCount))
                    : null;
            GalleryItem[] photoUpserts = concat(changed.photos, extra != null ? extra.photos : null);
            GalleryItem[] videoUpserts = concat(changed.videos, extra != null ? extra.videos : null);
            GalleryItem[] photos = GalleryMerge.apply(snapshot.photos, photoUpserts, liveKeys);
            GalleryItem[] videos = GalleryMerge.apply(snapshot.videos, videoUpserts, liveKeys);
            // Counts only the upserted items, not the live keys that were listed.
            int rowsRead = photoUpserts.length + videoUpserts.length;
            state = current;
            HashMap<Integer, String> buckets = new HashMap<>(snapshot.bucketNames);
            buckets.putAll(changed.bucketNames);
            if (extra != null) {
                buckets.putAll(extra.bucketNames);
            }
            // Arrays are compared by reference, so only a merge that hands back the existing
            // arrays counts as unchanged.
            if (photos == snapshot.photos && videos == snapshot.videos
                    && buckets.equals(snapshot.bucketNames) && names.equals(snapshot.names)) {
                return null;
            }
            return publish(photos, videos, buckets, false, rowsRead);
        }
        // Without a sync state, a check compares the sorted live keys with the snapshot's keys.
        // This spots additions and removals, not edits to an existing key.
        if (snapshot != null && current == null && mode == MODE_CHECK && names.equals(snapshot.names)
                && Arrays.equals(source.queryKeys(), keysOf(snapshot))) {
            return null;
        }
        return fullScan(current);
    }

    private Result fullScan(GallerySource.SyncState current) throws Exception {
        GallerySource.Rows rows = source.queryAll();
        GalleryItem[] photos = reuse(rows.photos);
        GalleryItem[] videos = reuse(rows.videos);
        // Sorting puts scan results in snapshot order, so Arrays.equals below compares element by
        // element, helped by the identity reuse.
        Arrays.sort(photos, GalleryItem.ORDER);
        Arrays.sort(videos, GalleryItem.ORDER);
        int rowsRead = rows.photos.length + rows.videos.length;
        // Recorded even when nothing changed, so the next call can go incremental.
        state = current;
        if (snapshot != null && Arrays.equals(photos, snapshot.photos)
                && Arrays.equals(videos, snapshot.videos)
                // An unchanged full scan keeps the current snapshot.
                && rows.bucketNames.equals(snapshot.bucketNames)
                && names.equals(snapshot.names)) {
            return null;
        }
        return publish(photos, videos, rows.bucketNames, true, rowsRead);
    }

    private Result publish(GalleryItem[] photos, GalleryItem[] videos,
                           Map<Integer, String> rawNames, boolean full, int rowsRead) {
        // Keep only the names of buckets that still hold items.
        HashMap<Integer, String> names = new HashMap<>();
        for (GalleryItem item : photos) {
            // A bucket with no raw name still gets an entry, with a null value.
            names.put(item.bucketId, rawNames.get(item.bucketId));
        }
        for (GalleryItem item : videos) {
            names.put(item.bucketId, rawNames.get(item.bucketId));
        }
        snapshot = GallerySnapshot.build(++version, photos, videos, names, cameraFolder, this.names, snapshot);
        return new Result(snapshot, full, rowsRead);
    }

    private GalleryItem find(long key) {
        // The low 32 bits are the id, and any set high bit marks a video. For example, key
        // 0x1_0000002A looks up video 42. This is only called once a snapshot exists.
        return snapshot.find((int) key, (key >>> 32) != 0);
    }

    // Reuses unchanged items from the previous snapshot, so they
    // compare equal by identity. Works on a copy of the scanned rows.
    private GalleryItem[] reuse(GalleryItem[] scanned) {
        GalleryItem[] out = scanned.clone();
        if (snapshot == null) {
            return out;
        }
        for (int i = 0; i < out.length; i++) {
            GalleryItem item = snapshot.find(out[i].id, out[i].video);
            if (item != null && item.sameContent(out[i])) {
                out[i] = item;
            }
        }
        return out;
    }

    private static long[] keysOf(GallerySnapshot snapshot) {
        long[] result = new long[snapshot.size()];
        int i = 0;
        for (GalleryItem item : snapshot.photos) result[i++] = item.key();
        for (GalleryItem item : snapshot.videos) result[i++] = item.key();
        Arrays.sort(result);
        return result;
    }

    /**
     * Sorted so that update can use binarySearch on it.
     */
    private static long[] sortedKeys(GallerySource.Rows rows) {
        long[] result = new long[rows.photos.length + rows.videos.length];
        int i = 0;
        for (GalleryItem item : rows.photos) result[i++] = item.key();
        for (GalleryItem item : rows.videos) result[i++] = item.key();
        Arrays.sort(result);
        return result;
    }

    private static GalleryItem[] concat(GalleryItem[] first, GalleryItem[] second) {
        // Returns first itself, uncopied, when there is nothing to append.
        if (second == null || second.length == 0) {
            return first;
        }
        GalleryItem[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
