package org.telegram.utils.wallpaper.drawable;

import android.graphics.Canvas;

/** One scene layer — paints to a Canvas given the live {@link WallpaperFrame}. */
interface WallpaperRenderer {
    /**
     * Draws this layer onto canvas using the state carried by frame.
     */
    void draw(Canvas canvas, WallpaperFrame frame);
}
