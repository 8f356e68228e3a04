package org.telegram.messenger;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import org.telegram.tgnet.TLRPC;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

/** Decodes images: files and content uris scaled to a size, and the stripped thumbs sent inline. */
public class ImageLoader {

    /** The stripped size among {@code sizes} as a drawable, or null when there is none. */
    public static Drawable createStripedBitmap(ArrayList<TLRPC.PhotoSize> sizes) {
        if (sizes == null) {
            return null;
        }
        for (int a = 0; a < sizes.size(); a++) {
            TLRPC.PhotoSize size = sizes.get(a);
            if (size instanceof TLRPC.TL_photoStrippedSize && size.bytes != null) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(size.bytes, 0, size.bytes.length);
                if (bitmap != null) {
                    return new BitmapDrawable(ApplicationLoader.applicationContext.getResources(), bitmap);
                }
            }
        }
        return null;
    }

    /**
     * The image at {@code path} (or {@code uri} when path is null), sampled down by powers of two
     * so that it stays near maxWidth x maxHeight: at least that size, or with {@code useMaxScale}
     * at most that size. Null when it can't be read.
     */
    public static Bitmap loadBitmap(String path, Uri uri, float maxWidth, float maxHeight, boolean useMaxScale) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(path, uri, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        float scaleW = options.outWidth / maxWidth;
        float scaleH = options.outHeight / maxHeight;
        float scale = useMaxScale ? Math.max(scaleW, scaleH) : Math.min(scaleW, scaleH);
        int sample = 1;
        while (sample * 2 <= scale) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return decode(path, uri, options);
    }

    private static Bitmap decode(String path, Uri uri, BitmapFactory.Options options) {
        if (path == null && uri == null) {
            return null;
        }
        try (InputStream stream = path != null ? new FileInputStream(path) : ApplicationLoader.applicationContext.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(stream, null, options);
        } catch (Exception e) {
            FileLog.e(e);
            return null;
        }
    }
}
