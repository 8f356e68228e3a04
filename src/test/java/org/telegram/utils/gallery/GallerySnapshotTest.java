/*
 * Checks the order of the media albums that GallerySnapshot.build makes from photos, videos,
 * bucket names, a camera path prefix and display names. With no photo under the camera prefix, the
 * list is All, Videos, then the bucket albums. Once a photo lies under "/dcim/", a Camera album
 * comes first and the rest keep their order.
 */
package org.telegram.utils.gallery;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;

public class GallerySnapshotTest {

    private static GalleryItem item(int id, int bucket, boolean video, long date, String path) {
        return new GalleryItem(id, bucket, video, date, path, 0, 0, 1, 1, 1);
    }

    /**
     * Joins the names of mediaAlbums in order, so a test can compare the whole ordering as one
     * string.
     */
    private static String kinds(GallerySnapshot snapshot) {
        ArrayList<String> names = new ArrayList<>();
        for (GalleryAlbum album : snapshot.mediaAlbums) {
            names.add(album.name);
        }
        return names.toString();
    }

    @Test
    public void allVideosFollowsAllMediaAndTheCameraAlbum() {
        HashMap<Integer, String> buckets = new HashMap<>();
        buckets.put(1, "Screens");
        buckets.put(2, "Camera");
        GallerySnapshot.Names names = new GallerySnapshot.Names("All", "Photos", "Videos");
        GalleryItem[] videos = {item(9, 1, true, 50, "/s/v.mp4")};

        GalleryItem[] photos = {item(1, 1, false, 100, "/s/a.jpg")};
        GallerySnapshot noCamera = GallerySnapshot.build(1, photos, videos, buckets, "/dcim/", names);
        assertEquals("[All, Videos, Screens]", kinds(noCamera));

        // Item 2 is in bucket 2 and its path is under the camera prefix; the expected list puts
        // Camera ahead of All.
        GalleryItem[] withCamera = {item(2, 2, false, 200, "/dcim/b.jpg"), item(1, 1, false, 100, "/s/a.jpg")};
        GallerySnapshot camera = GallerySnapshot.build(1, withCamera, videos, buckets, "/dcim/", names);
        assertEquals("[Camera, All, Videos, Screens]", kinds(camera));
    }
}
