/*
 * Tests GalleryUpdater's incremental pass against an in-memory GallerySource whose sync state is a
 * generation counter. A full update reads every row. After an add, a delete and a change, an
 * update reads only the rows written since the last pass and returns a merged snapshot without the
 * deleted row, which no longer appears in queryKeys. A further update with nothing changed returns
 * null and leaves the held snapshot in place.
 */
package org.telegram.utils.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.TreeMap;

public class GalleryUpdaterTest {

    /** Rows by key, each stamped with the generation of its last write. */
    static class FakeSource implements GallerySource {
        /**
         * rows looks keys up with Arrays.binarySearch, so any key array passed to queryByKeys must
         * be sorted ascending; the TreeMap makes queryKeys return keys in that order.
         */
        final TreeMap<Long, GalleryItem> items = new TreeMap<>();
        /**
         * Generation of each key's last put. A removed key keeps its stamp here but is gone from
         * items, so rows never returns it.
         */
        final HashMap<Long, Long> written = new HashMap<>();
        long generation;

        void put(GalleryItem item) {
            items.put(item.key(), item);
            // Each write bumps the generation and stamps the key with it: p1 gets 1 and p2 gets 2.
            written.put(item.key(), ++generation);
        }

        void remove(GalleryItem item) {
            items.remove(item.key());
            // Removal bumps the generation without stamping anything, so the sync state changes
            // even though no row carries a newer stamp.
            generation++;
        }

        /**
         * Returns the rows stamped after since, optionally limited to the given keys, split into
         * photos and videos. A since of -1 takes every row, because stamps start at 1. Every row
         * shares the single bucket name.
         */
        private Rows rows(long since, long[] keys) {
            ArrayList<GalleryItem> photos = new ArrayList<>();
            ArrayList<GalleryItem> videos = new ArrayList<>();
            for (GalleryItem item : items.values()) {
                if (written.get(item.key()) > since && (keys == null || Arrays.binarySearch(keys, item.key()) >= 0)) {
                    (item.video ? videos : photos).add(item);
                }
            }
            HashMap<Integer, String> names = new HashMap<>();
            names.put(1, "Bucket");
            return new Rows(photos.toArray(new GalleryItem[0]), videos.toArray(new GalleryItem[0]), names);
        }

        @Override
        public boolean canRead() {
            return true;
        }

        @Override
        public SyncState syncState() {
            // A fixed identifier plus the generation, so any put or remove changes the state. With
            // no writes, the final update sees the same state as before.
            return new SyncState("db", generation);
        }

        @Override
        public Rows queryAll() {
            return rows(-1, null);
        }

        @Override
        public Rows queryModifiedSince(long cursor) {
            return rows(cursor, null);
        }

        @Override
        public long[] queryKeys() {
            return items.keySet().stream().mapToLong(Long::longValue).toArray();
        }

        @Override
        public Rows queryByKeys(long[] keys) {
            return rows(-1, keys);
        }
    }

    private static GalleryItem photo(int id, long date, int orientation) {
        return new GalleryItem(id, 1, false, date, "/p" + id, orientation, 0, 1, 1, 1);
    }

    @Test
    public void incrementalPassMergesAddsDeletesAndChanges() throws Exception {
        FakeSource source = new FakeSource();
        GalleryItem p1 = photo(1, 100, 0);
        GalleryItem p2 = photo(2, 200, 0);
        source.put(p1);
        source.put(p2);
        GalleryUpdater updater = new GalleryUpdater(source, new GallerySnapshot.Names("All", "Photos", "Videos"), null);
        GalleryUpdater.Result first = updater.update(GalleryUpdater.MODE_FULL);
        assertTrue(first.full);
        assertEquals("[p2@200, p1@100]", Arrays.toString(first.snapshot.photos));

        source.put(photo(3, 300, 0));
        source.remove(p2);
        // Re-putting id 1 with orientation 90 replaces it under the same key with a new stamp. The
        // generation is now 5, with p3 stamped 3 and p1 stamped 5.
        source.put(photo(1, 100, 90));
        GalleryUpdater.Result second = updater.update(GalleryUpdater.MODE_UPDATE);
        assertFalse(second.full);
        // Only p3 and the new p1 are stamped after the first pass's generation of 2, so two rows
        // are read.
        assertEquals(2, second.rowsRead);
        assertEquals("[p3@300, p1@100]", Arrays.toString(second.snapshot.photos));
        assertEquals(90, second.snapshot.find(1, false).orientation);

        // No write since the second pass, so the sync state is unchanged: update returns null and
        // the updater keeps the previous snapshot.
        assertNull(updater.update(GalleryUpdater.MODE_UPDATE));
        assertSame(second.snapshot, updater.snapshot());
    }
}
