/*
 * Stand-in for the device's media store (MediaStore's provider, which Robolectric lacks): the
 * images in a folder (-Dstandin.gallery, else stubs/gallery or ../stubs/gallery) are the rows of
 * MediaStore.Images and its videos (.mp4) those of MediaStore.Video (the duration read by
 * ShadowMediaExtractorMp4), one "Camera" bucket, dated by the file's time. A file
 * that appears in the folder later is a new row, and the observers of the media store are told
 * (the folder is looked at twice a second). TestApplicationLoader registers it.
 */
package org.telegram.messenger;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class StandInMediaStore extends ContentProvider {

    private static final int BUCKET = "Camera".hashCode();
    private final HashMap<String, Integer> ids = new HashMap<>();
    private File dir;

    @Override
    public boolean onCreate() {
        String path = System.getProperty("standin.gallery");
        dir = path != null ? new File(path) : new File("stubs/gallery");
        if (!dir.exists()) {
            dir = new File("../stubs/gallery");
        }
        Thread watcher = new Thread(() -> {
            String seen = Arrays.toString(files());
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    return;
                }
                String now = Arrays.toString(files());
                if (!now.equals(seen)) {
                    seen = now;
                    getContext().getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
                }
            }
        }, "standInMediaStore");
        watcher.setDaemon(true);
        watcher.start();
        return true;
    }

    private File[] files() {
        File[] list = dir.listFiles((d, name) -> name.matches("(?i).*\\.(png|jpe?g|heic|mp4)"));
        if (list == null) {
            return new File[0];
        }
        Arrays.sort(list);
        return list;
    }

    /** A file keeps the id it was first listed with; new files get the next one. */
    private synchronized int id(File file) {
        Integer id = ids.get(file.getName());
        if (id == null) {
            ids.put(file.getName(), id = ids.size() + 1);
        }
        return id;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        boolean videos = uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        if (!videos && !uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
            return cursor;
        }
        HashSet<String> only = null;
        if (selection != null && selection.contains(" IN (")) {
            only = new HashSet<>(Arrays.asList(selection.substring(selection.indexOf(" IN (") + 5, selection.lastIndexOf(')')).split(",")));
        }
        ArrayList<Object[]> rows = new ArrayList<>();
        for (File file : files()) {
            int id = id(file);
            if (only != null && !only.contains(String.valueOf(id)) || videos != file.getName().toLowerCase().endsWith(".mp4")) {
                continue;
            }
            long duration = 0;
            if (videos) {
                try {
                    duration = ShadowMediaExtractorMp4.read(file).get(0).durationUs / 1000;
                } catch (Exception ignore) {
                }
            }
            int[] bounds = new int[2];
            try {
                java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(file);
                bounds = image != null ? new int[]{image.getWidth(), image.getHeight()} : bounds;
            } catch (java.io.IOException ignore) {
            }
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    case MediaStore.MediaColumns._ID: row[i] = id; break;
                    case MediaStore.MediaColumns.BUCKET_ID: row[i] = BUCKET; break;
                    case MediaStore.MediaColumns.BUCKET_DISPLAY_NAME: row[i] = "Camera"; break;
                    case MediaStore.MediaColumns.DATA: row[i] = file.getAbsolutePath(); break;
                    case MediaStore.MediaColumns.DATE_MODIFIED: case MediaStore.MediaColumns.DATE_TAKEN: row[i] = file.lastModified() / 1000 * 1000 + id; break;
                    case MediaStore.MediaColumns.WIDTH: row[i] = bounds[0]; break;
                    case MediaStore.MediaColumns.HEIGHT: row[i] = bounds[1]; break;
                    case MediaStore.MediaColumns.SIZE: row[i] = file.length(); break;
                    case MediaStore.MediaColumns.DURATION: row[i] = duration; break;
                    default: row[i] = 0;
                }
            }
            rows.add(row);
        }
        int date = Arrays.asList(projection).indexOf(MediaStore.MediaColumns.DATE_MODIFIED);
        if (date >= 0) {
            rows.sort((a, b) -> Long.compare((Long) b[date], (Long) a[date]));
        }
        for (Object[] row : rows) {
            cursor.addRow(row);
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
