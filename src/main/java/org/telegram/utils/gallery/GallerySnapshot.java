/*
 * Turns separate photo and video arrays into one view of the gallery. build puts each item into
 * the all-media, all-photos, all-videos and per-bucket albums, moves the first camera bucket to
 * the front, and passes the results to the private constructor. The constructor also indexes every
 * item by its key so lookups can use binary search. Passing the previous snapshot to build keeps
 * unchanged albums as the old instances, so callers can spot changes by identity. findAlbum maps
 * an album from any snapshot to the matching album in this one.
 */
package org.telegram.utils.gallery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class GallerySnapshot {

    public final int version;
    public final GalleryItem[] photos;
    public final GalleryItem[] videos;
    public final Map<Integer, String> bucketNames;
    public final String cameraFolder;
    public final Names names;

    public final GalleryAlbum allMedia;
    public final GalleryAlbum allPhotos;
    public final GalleryAlbum allVideos;
    /**
     * Order example: with a camera bucket and both media types this is [camera bucket, all media,
     * all videos, other buckets in first-seen order].
     */
    public final List<GalleryAlbum> mediaAlbums;
    public final List<GalleryAlbum> photoAlbums;
    /**
     * Bucket id of the album moved to the front of mediaAlbums because the item that created it
     * has a path starting with cameraFolder; null when no bucket qualified.
     */
    public final Integer mediaCameraBucketId;

    public static final class Names {
        public final String allMedia;
        public final String allPhotos;
        public final String allVideos;
        public final String storageRoot;
        /**
         * When non-null, this replaces the built-in /storage/emulated/N and /sdcard check in
         * volumeRootName.
         */
        public final VolumeRoots volumeRoots;

        public Names(String allMedia, String allPhotos, String allVideos) {
            this(allMedia, allPhotos, allVideos, "", null);
        }

        public Names(String allMedia, String allPhotos, String allVideos,
                     String storageRoot, VolumeRoots volumeRoots) {
            this.allMedia = allMedia;
            this.allPhotos = allPhotos;
            this.allVideos = allVideos;
            this.storageRoot = storageRoot;
            this.volumeRoots = volumeRoots;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Names)) return false;
            Names n = (Names) o;
            // volumeRoots is compared by reference, so two Names with separate but equivalent
            // resolvers are not equal.
            return allMedia.equals(n.allMedia)
                    && allPhotos.equals(n.allPhotos)
                    && allVideos.equals(n.allVideos)
                    && storageRoot.equals(n.storageRoot)
                    && volumeRoots == n.volumeRoots;
        }

        @Override
        public int hashCode() {
            // Only two fields feed the hash, which still agrees with equals because equal Names
            // share those fields.
            return allMedia.hashCode() * 31 + allPhotos.hashCode();
        }
    }

    public interface VolumeRoots {
        String rootName(String path);
    }

    /**
     * With no items, allMedia, allPhotos and allVideos are null, both album lists are empty and
     * mediaCameraBucketId is null.
     */
    public static final GallerySnapshot EMPTY = build(
            0, new GalleryItem[0], new GalleryItem[0], Collections.emptyMap(), null,
            new Names("", "", ""));

    /**
     * The low 30 bits of a packed sort entry hold the item's position in photos-then-videos order;
     * the mask is 1073741823.
     */
    private static final int INDEX_BITS = 30;
    private static final long INDEX_MASK = (1L << INDEX_BITS) - 1;

    private final long[] sortedKeys;
    private final GalleryItem[] itemsByKey;

    private GallerySnapshot(int version, GalleryItem[] photos, GalleryItem[] videos,
                            Map<Integer, String> bucketNames, String cameraFolder,
                            Names names, GalleryAlbum allMedia, GalleryAlbum allPhotos, GalleryAlbum allVideos,
                            List<GalleryAlbum> mediaAlbums, List<GalleryAlbum> photoAlbums,
                            Integer mediaCameraBucketId) {
        this.version = version;
        this.photos = photos;
        this.videos = videos;
        this.bucketNames = bucketNames;
        this.cameraFolder = cameraFolder;
        this.names = names;
        this.allMedia = allMedia;
        this.allPhotos = allPhotos;
        this.allVideos = allVideos;
        this.mediaAlbums = mediaAlbums;
        this.photoAlbums = photoAlbums;
        this.mediaCameraBucketId = mediaCameraBucketId;
        // Packs each key above its position, so one primitive sort orders by key and then by
        // position, with no comparator. Example: photo p0 with key 5 and video v0 with key 2 give
        // entries 5<<30|0 and 2<<30|1; after sorting, sortedKeys is [2, 5] and itemsByKey is [v0,
        // p0].
        int n = photos.length + videos.length;
        long[] tmp = new long[n];
        for (int i = 0; i < n; i++) {
            GalleryItem it = i < photos.length ? photos[i] : videos[i - photos.length];
            tmp[i] = (it.key() << INDEX_BITS) | i;
        }
        Arrays.sort(tmp);
        long[] keys = new long[n];
        GalleryItem[] byKey = new GalleryItem[n];
        for (int i = 0; i < n; i++) {
            // Unpacks the position to fetch the item, and keeps the key with an unsigned shift so
            // it stays aligned with itemsByKey.
            int idx = (int) (tmp[i] & INDEX_MASK);
            keys[i] = tmp[i] >>> INDEX_BITS;
            byKey[i] = idx < photos.length ? photos[idx] : videos[idx - photos.length];
        }
        sortedKeys = keys;
        itemsByKey = byKey;
    }

    public int keyCount() {
        return sortedKeys.length;
    }

    public GalleryItem itemAtKeyIndex(int index) {
        return itemsByKey[index];
    }

    public long keyAt(int index) {
        return sortedKeys[index];
    }

    /**
     * Returns -(insertion point) - 1 when the key is absent, as Arrays.binarySearch does.
     */
    public int indexOfKey(long key) {
        return Arrays.binarySearch(sortedKeys, key);
    }

    public int size() {
        return photos.length + videos.length;
    }

    public boolean isEmpty() {
        return photos.length == 0 && videos.length == 0;
    }

    /**
     * Builds the same key the constructor sorted on from id and media type, and returns null when
     * there is no match.
     */
    public GalleryItem find(int id, boolean video) {
        int index = Arrays.binarySearch(sortedKeys, GalleryItem.key(id, video));
        return index >= 0 ? itemsByKey[index] : null;
    }

    // Album kinds: 0 all media, 1 all photos, 2 all videos, 3 media bucket, 4 photo bucket.
    public GalleryAlbum findAlbum(GalleryAlbum album) {
        if (album == null) return null;
        switch (album.kind) {
            case GalleryAlbum.KIND_ALL_MEDIA:
                return allMedia;
            case GalleryAlbum.KIND_ALL_PHOTOS:
                return allPhotos;
            case GalleryAlbum.KIND_ALL_VIDEOS:
                return allVideos;
            default:
                // Bucket albums are matched by kind and bucketId with a linear scan of the list
                // that holds that kind.
                List<GalleryAlbum> albums = album.kind == GalleryAlbum.KIND_BUCKET_PHOTOS ? photoAlbums : mediaAlbums;
                int n = albums.size();
                for (int i = 0; i < n; i++) {
                    GalleryAlbum a = albums.get(i);
                    if (a.kind == album.kind && a.bucketId == album.bucketId) return a;
                }
                return null;
        }
    }

    /**
     * With no previous snapshot, every album is a new instance.
     */
    public static GallerySnapshot build(int version, GalleryItem[] photos, GalleryItem[] videos,
                                        Map<Integer, String> bucketNames, String cameraFolder,
                                        Names names) {
        return build(version, photos, videos, bucketNames, cameraFolder, names, null);
    }

    public static GallerySnapshot build(int version, GalleryItem[] photos, GalleryItem[] videos,
                                        Map<Integer, String> bucketNames, String cameraFolder,
                                        Names names, GallerySnapshot previous) {
        ArrayList<AlbumBuilder> mediaBuilders = new ArrayList<>();
        ArrayList<AlbumBuilder> photoBuilders = new ArrayList<>();
        HashMap<Integer, AlbumBuilder> mediaByBucket = new HashMap<>();
        HashMap<Integer, AlbumBuilder> photoByBucket = new HashMap<>();
        AlbumBuilder allMediaB = null;
        AlbumBuilder allPhotosB = null;
        AlbumBuilder allVideosB = null;
        Integer mediaCamera = null;
        Integer photoCamera = null;

        // Photos go into the all-photos, all-media, media-bucket and photo-bucket builders; the
        // first item of each builder becomes its cover.
        for (GalleryItem item : photos) {
            if (allPhotosB == null) {
                allPhotosB = new AlbumBuilder(GalleryAlbum.KIND_ALL_PHOTOS, 0, names.allPhotos, item,
                        photos.length);
                // All-photos goes to the front; a camera bucket found later is inserted ahead of
                // it.
                photoBuilders.add(0, allPhotosB);
            }
            if (allMediaB == null) {
                allMediaB = new AlbumBuilder(GalleryAlbum.KIND_ALL_MEDIA, 0, names.allMedia, item,
                        photos.length + videos.length);
                mediaBuilders.add(0, allMediaB);
            }
            allPhotosB.add(item);
            allMediaB.add(item);
            AlbumBuilder b = mediaByBucket.get(item.bucketId);
            if (b == null) {
                b = new AlbumBuilder(GalleryAlbum.KIND_BUCKET_MEDIA, item.bucketId,
                        albumName(bucketNames.get(item.bucketId), item, names), item, 16);
                mediaByBucket.put(item.bucketId, b);
                // Only the first bucket whose creating item lies under cameraFolder moves to the
                // front, giving [camera, all media, ...]; later camera-folder buckets are
                // appended.
                if (mediaCamera == null && isCamera(cameraFolder, item)) {
                    mediaBuilders.add(0, b);
                    mediaCamera = item.bucketId;
                } else {
                    mediaBuilders.add(b);
                }
            }
            b.add(item);
            b = photoByBucket.get(item.bucketId);
            if (b == null) {
                b = new AlbumBuilder(GalleryAlbum.KIND_BUCKET_PHOTOS, item.bucketId,
                        albumName(bucketNames.get(item.bucketId), item, names), item, 16);
                photoByBucket.put(item.bucketId, b);
                if (photoCamera == null && isCamera(cameraFolder, item)) {
                    photoBuilders.add(0, b);
                    photoCamera = item.bucketId;
                } else {
                    photoBuilders.add(b);
                }
            }
            b.add(item);
        }
        // Videos enter only the media lists, after every photo, so each media builder holds a
        // photo run followed by a video run.
        for (GalleryItem item : videos) {
            if (allVideosB == null) {
                allVideosB = new AlbumBuilder(GalleryAlbum.KIND_ALL_VIDEOS, 0, names.allVideos, item,
                        videos.length);
                // Puts all-videos right after all-media and the camera bucket. Example: photos
                // with a camera bucket give [camera, all media], so the index is 2. With no photos
                // the index is 0, and all-media is then inserted ahead of it.
                int videoIndex = (allMediaB != null ? 1 : 0) + (mediaCamera != null ? 1 : 0);
                mediaBuilders.add(Math.min(videoIndex, mediaBuilders.size()), allVideosB);
            }
            // Reached only when there are no photos, so the capacity is videos.length.
            if (allMediaB == null) {
                allMediaB = new AlbumBuilder(GalleryAlbum.KIND_ALL_MEDIA, 0, names.allMedia, item,
                        videos.length);
                mediaBuilders.add(0, allMediaB);
            }
            allVideosB.add(item);
            allMediaB.add(item);
            AlbumBuilder b = mediaByBucket.get(item.bucketId);
            if (b == null) {
                b = new AlbumBuilder(GalleryAlbum.KIND_BUCKET_MEDIA, item.bucketId,
                        albumName(bucketNames.get(item.bucketId), item, names), item, 16);
                mediaByBucket.put(item.bucketId, b);
                if (mediaCamera == null && isCamera(cameraFolder, item)) {
                    mediaBuilders.add(0, b);
                    mediaCamera = item.bucketId;
                } else {
                    mediaBuilders.add(b);
                }
            }
            b.add(item);
        }

        ArrayList<GalleryAlbum> mediaAlbums = new ArrayList<>(mediaBuilders.size());
        GalleryAlbum allMedia = null;
        GalleryAlbum allVideos = null;
        GalleryAlbum allPhotosA = null;
        for (int i = 0; i < mediaBuilders.size(); i++) {
            AlbumBuilder b = mediaBuilders.get(i);
            // The mixed kinds merge their photo and video runs, while all-videos is copied as is.
            GalleryAlbum a = reuse(previous, b.build(b.kind == GalleryAlbum.KIND_ALL_MEDIA
                    || b.kind == GalleryAlbum.KIND_BUCKET_MEDIA));
            mediaAlbums.add(a);
            // Builders are matched by identity to pick out the special albums, which stay null
            // when no item of that type exists.
            if (b == allMediaB) allMedia = a;
            else if (b == allVideosB) allVideos = a;
        }
        ArrayList<GalleryAlbum> photoAlbums = new ArrayList<>(photoBuilders.size());
        for (int i = 0; i < photoBuilders.size(); i++) {
            AlbumBuilder b = photoBuilders.get(i);
            GalleryAlbum a = reuse(previous, b.build(false));
            photoAlbums.add(a);
            if (b == allPhotosB) allPhotosA = a;
        }
        return new GallerySnapshot(version, photos, videos, bucketNames, cameraFolder, names,
                allMedia, allPhotosA, allVideos,
                Collections.unmodifiableList(mediaAlbums), Collections.unmodifiableList(photoAlbums),
                mediaCamera);
    }

    /**
     * Returns the previous instance only if the cover is the same object, the names are equal and
     * every item matches by reference in the same order; otherwise it returns the new album.
     */
    private static GalleryAlbum reuse(GallerySnapshot previous, GalleryAlbum a) {
        GalleryAlbum old = previous != null ? previous.findAlbum(a) : null;
        if (old != null && old.cover == a.cover
                && old.items.length == a.items.length
                && (old.name == null ? a.name == null : old.name.equals(a.name))) {
            for (int i = 0; i < old.items.length; i++) {
                if (old.items[i] != a.items[i]) return a;
            }
            return old;
        }
        return a;
    }

    /**
     * Example: a cover at /storage/emulated/0/DCIM/Camera/a.jpg gives cdir
     * /storage/emulated/0/DCIM/Camera, which is not a root, so the name is the bucket name or else
     * "Camera". A file at /storage/emulated/0/a.jpg gets storageRoot. A file directly under "/"
     * has no cdir.
     */
    static String albumName(String bucketName, GalleryItem cover, Names names) {
        String cdir = null;
        if (cover != null) {
            String path = cover.path;
            int slash = path == null ? -1 : path.lastIndexOf('/');
            if (slash > 0) cdir = path.substring(0, slash);
        }
        if (cdir != null) {
            String root = volumeRootName(cdir, names);
            if (root != null) return root;
        }
        if (bucketName != null && !bucketName.isEmpty()) return bucketName;
        if (cdir != null) {
            String folder = cdir.substring(cdir.lastIndexOf('/') + 1);
            if (!folder.isEmpty()) return folder;
        }
        return names.storageRoot;
    }

    private static String volumeRootName(String dir, Names names) {
        if (names.volumeRoots != null) {
            return names.volumeRoots.rootName(dir);
        }
        // This fallback applies only when no VolumeRoots resolver was supplied.
        return (dir.matches("/storage/emulated/\\d+") || dir.equals("/sdcard"))
                ? names.storageRoot
                : null;
    }

    private static boolean isCamera(String cameraFolder, GalleryItem item) {
        // A plain string prefix test on the item's path.
        return cameraFolder != null && item.path != null && item.path.startsWith(cameraFolder);
    }

    /**
     * Merges two ranges by GalleryItem.compareOrder into a new array; on ties the element from a
     * comes first, and empty ranges just copy the other range.
     */
    static GalleryItem[] merge(GalleryItem[] a, int f1, int t1, GalleryItem[] b, int f2, int t2) {
        GalleryItem[] r = new GalleryItem[(t1 - f1) + (t2 - f2)];
        int i = f1, j = f2, k = 0;
        while (i < t1 && j < t2) {
            r[k++] = GalleryItem.compareOrder(a[i], b[j]) <= 0 ? a[i++] : b[j++];
        }
        while (i < t1) r[k++] = a[i++];
        while (j < t2) r[k++] = b[j++];
        return r;
    }

    private static final class AlbumBuilder {
        final int kind;
        final int bucketId;
        final String name;
        final GalleryItem cover;
        GalleryItem[] items;
        int count;
        /**
         * Position of the first video added, which is also where the photo run ends; it stays -1
         * if no video was added.
         */
        int firstVideo = -1;

        AlbumBuilder(int kind, int bucketId, String name, GalleryItem cover, int cap) {
            this.kind = kind;
            this.bucketId = bucketId;
            this.name = name;
            this.cover = cover;
            // A capacity of at least 1 keeps the doubling in add from staying at 0.
            items = new GalleryItem[Math.max(1, cap)];
        }

        void add(GalleryItem item) {
            if (item.video && firstVideo < 0) firstVideo = count;
            if (count == items.length) {
                items = Arrays.copyOf(items, count * 2);
            }
            items[count++] = item;
        }

        GalleryAlbum build(boolean photosFirst) {
            // Merges only when both runs are non-empty. Example: 3 photos and 2 videos give
            // firstVideo = 3 and count = 5, so items[0..3) is merged with items[3..5). A full
            // array is returned without copying.
            GalleryItem[] out = photosFirst && firstVideo > 0 && firstVideo < count
                    ? merge(items, 0, firstVideo, items, firstVideo, count)
                    : (count == items.length ? items : Arrays.copyOf(items, count));
            return new GalleryAlbum(kind, bucketId, name, cover, out);
        }
    }
}
