/*
 * Runs GalleryStore against a fake media provider registered under the MediaStore authority. At
 * first the provider returns null cursors: the store must publish and keep the shared empty
 * snapshot and answer each load with its own guid. Once the provider has data, reload must publish
 * the snapshot the store then holds, built newest first, with pathless rows dropped and video
 * durations in seconds. Results reach a listener on the main looper, so each step waits by idling
 * it.
 */
package org.telegram.utils.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GalleryStoreTest {

    /** MediaStore rows: id, bucket, bucket name, path, date, orientation or duration, w, h, size. */
    public static class FakeMediaStore extends ContentProvider {
        /**
         * Each full row is returned unchanged for any projection with more than one column, so
         * such a projection must have exactly these nine columns in this order, or
         * MatrixCursor.addRow rejects it. The row with an empty path is the one the store leaves
         * out.
         */
        static final Object[][] IMAGES = {
                {1, 10, "Camera", "/sdcard/DCIM/Camera/a.jpg", 100L, 90, 40, 30, 1000L},
                {2, 20, "Screenshots", "/sdcard/Pictures/Screenshots/b.png", 300L, 0, 40, 80, 2000L},
                {4, 20, "Screenshots", "", 400L, 0, 40, 80, 2000L},
        };
        /**
         * One camera video dated 200, which falls between the two photos in date order. Its
         * duration of 2500 comes back as 2, so it is read as milliseconds and truncated to whole
         * seconds.
         */
        static final Object[][] VIDEOS = {
                {3, 10, "Camera", "/sdcard/DCIM/Camera/c.mp4", 200L, 2500L, 64, 36, 3000L},
        };

        /**
         * Static so the test can switch it between loads. While it is true, every query returns
         * null; it starts true so that the first load fails.
         */
        static boolean unavailable = true;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            if (unavailable) {
                return null;
            }
            MatrixCursor cursor = new MatrixCursor(projection);
            // Picks video or image rows by whether the URI path contains "video".
            Object[][] rows = uri.getPath().contains("video") ? VIDEOS : IMAGES;
            ArrayList<Object[]> sorted = new ArrayList<>(Arrays.asList(rows));
            // Sorted newest first by the date column; the sortOrder argument is not read.
            sorted.sort((a, b) -> Long.compare((long) b[4], (long) a[4]));
            for (Object[] row : sorted) {
                // A one-column projection gets just the id; any other projection gets the full
                // row.
                cursor.addRow(projection.length == 1 ? new Object[]{row[0]} : row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private GallerySnapshot delivered;
    private int[] deliveredGuids;

    /**
     * Clears delivered first so a result from an earlier step cannot satisfy the wait. Then it
     * polls up to 500 times every 10 ms, idling the main looper so the listener can run.
     */
    private void awaitDelivery() throws InterruptedException {
        delivered = null;
        for (int i = 0; i < 500 && delivered == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void storeListsTheDeviceMediaAfterAFailedFirstLoad() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // Registers the fake provider under MediaStore's authority, so the store's media queries
        // reach it.
        Robolectric.buildContentProvider(FakeMediaStore.class).create(MediaStore.AUTHORITY);
        GalleryStore store = GalleryStore.getInstance();
        store.addListener((old, updated, prepared, guids) -> {
            delivered = updated;
            deliveredGuids = guids;
        });

        // a failing media store publishes an empty snapshot, and it is also what the store holds
        store.load(1);
        awaitDelivery();
        assertSame(GallerySnapshot.EMPTY, delivered);
        assertSame(GallerySnapshot.EMPTY, store.snapshot());
        // a second load while it still fails gets its reply too
        store.load(3);
        awaitDelivery();
        assertEquals(3, deliveredGuids[0]);

        FakeMediaStore.unavailable = false;
        // reload, with a new guid, is what picks up the data now that queries succeed.
        store.reload(2);
        awaitDelivery();
        assertEquals(2, deliveredGuids[0]);
        GallerySnapshot snapshot = store.snapshot();
        assertSame(delivered, snapshot);
        // newest first; the row without a path is left out; video durations are in seconds
        assertEquals("[p2@300, v3@200, p1@100]", Arrays.toString(snapshot.allMedia.items));
        assertEquals(2, snapshot.find(3, true).duration);
        assertEquals(90, snapshot.find(1, false).orientation);
        assertEquals("[p2@300, p1@100]", Arrays.toString(snapshot.allPhotos.items));
        assertEquals("Screenshots", snapshot.photoAlbums.get(1).name);
    }
}
