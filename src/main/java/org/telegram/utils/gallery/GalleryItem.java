/*
 * Immutable record of one photo or video. It provides the total order used to keep gallery arrays
 * sorted, two notions of equality, and a packed long key used for lookups.
 */
package org.telegram.utils.gallery;

import java.util.Comparator;

public final class GalleryItem {

    /**
     * Used for sorting and for binary searches over sorted gallery arrays.
     */
    public static final Comparator<GalleryItem> ORDER = GalleryItem::compareOrder;

    public final int id;

    public final int bucketId;

    public final boolean video;

    public final long date;

    public final String path;

    public final int orientation;

    public final int duration;

    public final int width;

    public final int height;

    public final long size;

    public GalleryItem(int id, int bucketId, boolean video, long date, String path, int orientation, int duration, int width, int height, long size) {
        this.id = id;
        this.bucketId = bucketId;
        this.video = video;
        this.date = date;
        this.path = path;
        this.orientation = orientation;
        this.duration = duration;
        this.width = width;
        this.height = height;
        this.size = size;
    }

    // Newest first, photos before videos on equal dates, then higher id first
    public static int compareOrder(GalleryItem a, GalleryItem b) {
        if (a.date != b.date) {
            return a.date > b.date ? -1 : 1;
        }
        if (a.video != b.video) {
            return a.video ? 1 : -1;
        }
        // For example, two photos with equal dates and ids 5 and 9 sort with 9 first. Only the
        // same date, type and id compare equal, which GalleryDiff treats as one row.
        return Integer.compare(b.id, a.id);
    }

    public boolean sameRow(GalleryItem other) {
        return id == other.id && video == other.video;
    }

    /**
     * Compares every field, with the path compared null-safely; GalleryDiff emits CHANGE when this
     * is false for a row.
     */
    public boolean sameContent(GalleryItem other) {
        return id == other.id && video == other.video
                && bucketId == other.bucketId
                && date == other.date
                && orientation == other.orientation
                && duration == other.duration
                && width == other.width
                && height == other.height
                && size == other.size
                && (path == null ? other.path == null : path.equals(other.path));
    }

    public long key() {
        return key(id, video);
    }

    // Video flag in bit 32, id in the low 32 bits
    public static long key(int id, boolean video) {
        // Masking keeps a negative id from sign-extending into bit 32. A photo with id -1 gives
        // 0xFFFFFFFF and a video with id 1 gives 0x100000001, so sorted keys put all photos before
        // all videos.
        return ((video ? 1L << 32 : 0L) | (id & 0xFFFFFFFFL));
    }

    @Override
    public String toString() {
        return (video ? "v" : "p") + id + "@" + date;
    }
}
