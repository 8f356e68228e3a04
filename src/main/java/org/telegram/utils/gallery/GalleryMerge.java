/*
 * Applies a batch of new or updated items to a sorted gallery array, optionally keeping only items
 * whose keys are present. It returns the same previous array when nothing would change. Unchanged
 * items keep their old instances, which lets GalleryDiff match them by identity.
 */
package org.telegram.utils.gallery;

import java.util.Arrays;

public final class GalleryMerge {

    private GalleryMerge() {
    }

    /**
     * previous must be in GalleryItem.ORDER. presentKeys, if not null, must be sorted ascending,
     * as sortedKeys returns; null means nothing is pruned.
     */
    public static GalleryItem[] apply(GalleryItem[] previous, GalleryItem[] upserts, long[] presentKeys) {
        GalleryItem[] sortedUpserts = upserts.clone();
        Arrays.sort(sortedUpserts, (a, b) -> Long.compare(a.key(), b.key()));
        long[] upsertKeys = new long[sortedUpserts.length];
        for (int i = 0; i < sortedUpserts.length; i++) {
            upsertKeys[i] = sortedUpserts[i].key();
        }

        boolean changed = false;
        GalleryItem[] kept = new GalleryItem[previous.length];
        int keptCount = 0;
        for (GalleryItem item : previous) {
            long key = item.key();
            int u = Arrays.binarySearch(upsertKeys, key);
            // Any item found among the upserts leaves kept and returns through added, so an
            // updated item lands at its new sort position.
            if (u >= 0) {
                // Reuse the existing instance when nothing changed
                if (item.sameContent(sortedUpserts[u])) {
                    sortedUpserts[u] = item;
                    if (presentKeys != null && Arrays.binarySearch(presentKeys, key) < 0) {
                        changed = true;
                    }
                } else {
                    changed = true;
                }
                continue;
            }
            // A key missing from presentKeys means the item is gone, so it is dropped.
            if (presentKeys != null && Arrays.binarySearch(presentKeys, key) < 0) {
                changed = true;
                continue;
            }
            kept[keptCount++] = item;
        }

        int addCount = 0;
        GalleryItem[] added = new GalleryItem[sortedUpserts.length];
        for (GalleryItem item : sortedUpserts) {
            // Upserts whose keys are not present are skipped.
            if (presentKeys == null || Arrays.binarySearch(presentKeys, item.key()) >= 0) {
                added[addCount++] = item;
            }
        }
        Arrays.sort(added, 0, addCount, GalleryItem.ORDER);

        if (!changed) {
            boolean anyNew = false;
            // With no removals or edits, the result still differs if some upsert is new;
            // containsSame finds old reused instances by identity at their sort position.
            for (int i = 0; i < addCount; i++) {
                if (!containsSame(previous, added[i])) {
                    anyNew = true;
                    break;
                }
            }
            if (!anyNew) {
                return previous;
            }
        }
        // kept is a subsequence of previous and added was just sorted, so both runs are in ORDER.
        return GallerySnapshot.merge(kept, 0, keptCount, added, 0, addCount);
    }

    private static boolean containsSame(GalleryItem[] sorted, GalleryItem item) {
        int index = Arrays.binarySearch(sorted, item, GalleryItem.ORDER);
        return index >= 0 && sorted[index] == item;
    }

    public static long[] sortedKeys(GalleryItem[] items) {
        long[] keys = new long[items.length];
        for (int i = 0; i < items.length; i++) {
            keys[i] = items[i].key();
        }
        Arrays.sort(keys);
        return keys;
    }
}
