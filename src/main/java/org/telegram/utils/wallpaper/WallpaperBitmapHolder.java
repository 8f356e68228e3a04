/*
 * Pairs a wallpaper bitmap with its drawing mode, MODE_DEFAULT or MODE_PATTERN, and an optional
 * list of gift pattern positions; the two-argument constructor leaves that list null.
 */
package org.telegram.utils.wallpaper;

import android.graphics.Bitmap;

import java.util.List;

public class WallpaperBitmapHolder {

    public static final int MODE_DEFAULT = 0;
    public static final int MODE_PATTERN = 1;

    public final Bitmap bitmap;
    public final int mode;
    public final List<WallpaperGiftPatternPosition> giftPatternPositions;

    public WallpaperBitmapHolder(Bitmap bitmap, int mode) {
        this(bitmap, mode, null);
    }

    public WallpaperBitmapHolder(Bitmap bitmap, int mode, List<WallpaperGiftPatternPosition> giftPatternPositions) {
        this.giftPatternPositions = giftPatternPositions;
        this.bitmap = bitmap;
        this.mode = mode;
    }
}
