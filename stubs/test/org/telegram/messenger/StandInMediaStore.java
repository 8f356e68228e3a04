/*
 * Stand-in for the device's media store (MediaStore's provider, which Robolectric lacks): the
 * images in a folder (-Dstandin.gallery, else stubs/gallery or ../stubs/gallery) are the rows of
 * MediaStore.Images and its videos (.mp4) those of MediaStore.Video (the duration read by
 * ShadowMediaExtractorMp4), one "Camera" bucket, dated by the file's time. A file
 * that appears in the folder later is a new row, and the observers of the media store are told
 * (the folder is looked at twice a second). An insert is a new row of the "Pictures" bucket: its
 * file, under its display name in the device's shared folder of its relative path, is written
 * through the row's uri. TestApplicationLoader registers it.
 */
package org.telegram.messenger;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class StandInMediaStore extends ContentProvider {

    private static final int BUCKET = "Camera".hashCode();
    private static final int PICTURES = "Pictures".hashCode();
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
            String seen = listing();
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    return;
                }
                String now = listing();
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
        ArrayList<File> all = new ArrayList<>();
        for (File folder : new File[]{dir, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)}) {
            File[] list = folder.listFiles((d, name) -> name.matches("(?i).*\\.(png|jpe?g|heic|mp4)"));
            if (list != null) {
                Arrays.sort(list);
                all.addAll(Arrays.asList(list));
            }
        }
        return all.toArray(new File[0]);
    }

    /** The files with their sizes: a saved file's row changes once its bytes are written. */
    private String listing() {
        StringBuilder listing = new StringBuilder();
        for (File file : files()) {
            listing.append(file).append(':').append(file.length()).append('\n');
        }
        return listing.toString();
    }

    /** A file keeps the id it was first listed with; new files get the next one. */
    private synchronized int id(File file) {
        Integer id = ids.get(file.getPath());
        if (id == null) {
            ids.put(file.getPath(), id = ids.size() + 1);
        }
        return id;
    }

    private File file(Uri uri) throws FileNotFoundException {
        long id = ContentUris.parseId(uri);
        for (File file : files()) {
            if (id(file) == id) {
                return file;
            }
        }
        throw new FileNotFoundException(uri.toString());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        boolean videos = uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        // Any uri other than the two external collections gives an empty cursor, whereas the media
        // store also answers a query for a single row by its uri.
        if (!videos && !uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
            return cursor;
        }
        HashSet<String> only = null;
        // Only an " IN (" list of ids in the selection is honored; selectionArgs and sortOrder are
        // ignored, and rows come newest first only when DATE_MODIFIED is projected. MediaStore
        // applies the whole SQL clause.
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
                    case MediaStore.MediaColumns.BUCKET_ID: row[i] = file.getParentFile().equals(dir) ? BUCKET : PICTURES; break;
                    case MediaStore.MediaColumns.BUCKET_DISPLAY_NAME: row[i] = file.getParentFile().equals(dir) ? "Camera" : "Pictures"; break;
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

    /**
     * No MIME type is given, where MediaStore's provider reports the type of the row or
     * collection.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String path = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        File folder = Environment.getExternalStoragePublicDirectory(path != null ? path : Environment.DIRECTORY_PICTURES);
        File file = new File(folder, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        try {
            folder.mkdirs();
            if (!file.createNewFile()) {
                return null;
            }
        } catch (java.io.IOException e) {
            return null;
        }
        return ContentUris.withAppendedId(uri, id(file));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * Deleting changes nothing and reports 0 rows, as does update below, where MediaStore removes
     * or edits the rows and their files.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
