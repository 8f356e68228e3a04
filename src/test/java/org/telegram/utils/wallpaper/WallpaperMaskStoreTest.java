/*
 * Exercises WallpaperMaskStore, which turns a pattern image into an ALPHA_8 mask at a requested
 * width, writes it to a disk cache, and loads it back by key. It also covers the mask store's
 * bundled SVG pattern and WallpaperImageStore's pictures saved by name. Each test first points the
 * store at its own temporary folder with setDirectory, so files from other tests are never seen.
 */
package org.telegram.utils.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/** Pattern masks rasterized once and read back from the disk cache; wallpaper pictures stored by name. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperMaskStoreTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pngPatternBecomesAnAlphaMaskCachedOnDisk() throws Exception {
        WallpaperMaskStore.setDirectory(tmp.newFolder("mask"));
        Bitmap png = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        // A uniform alpha of 128 lets the mask value be checked after the PNG round trip.
        png.eraseColor(Color.argb(128, 0, 0, 0));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        png.compress(Bitmap.CompressFormat.PNG, 100, out);
        WallpaperMaskStore.Key key = WallpaperMaskStore.Key.of("abc", 100);

        // The supplier opens a new stream on each call.
        WallpaperBitmapHolder made = WallpaperMaskStore.loadOrCreate(key, () -> new ByteArrayInputStream(out.toByteArray()));
        assertEquals(100, made.bitmap.getWidth());
        // 200x300 scaled to the key's width of 100 keeps the 2:3 aspect ratio, giving 150.
        assertEquals(150, made.bitmap.getHeight());
        assertEquals(Bitmap.Config.ALPHA_8, made.bitmap.getConfig());
        assertTrue(WallpaperMaskStore.contains(key));

        // This load reads the mask back from the disk cache written by loadOrCreate.
        WallpaperBitmapHolder read = WallpaperMaskStore.load(key);
        assertNotNull(read);
        assertEquals(100, read.bitmap.getWidth());
        // An alpha of 128 survives the round trip within 1 for rounding.
        assertEquals(128, Color.alpha(read.bitmap.getPixel(50, 75)), 1);
    }

    @Test
    public void bundledSvgPatternIsRasterizedAtScreenWidth() throws Exception {
        WallpaperMaskStore.setDirectory(tmp.newFolder("bundled"));
        // The bundled pattern is rasterized at screenWidth(), and its height is twice that, within
        // 1.
        WallpaperBitmapHolder holder = WallpaperMaskStore.loadBundled();
        assertNotNull(holder);
        int width = WallpaperMaskStore.screenWidth();
        assertEquals(width, holder.bitmap.getWidth());
        assertEquals(width * 2, holder.bitmap.getHeight(), 1);
        // the square at 40..80 of the 200-wide pattern is filled, the space left of it is not
        float s = width / 200f;
        // s turns pattern units into pixels, so (60, 200) falls inside the square and (10, 200)
        // falls left of it.
        assertEquals(255, Color.alpha(holder.bitmap.getPixel((int) (60 * s), (int) (200 * s))));
        assertEquals(0, Color.alpha(holder.bitmap.getPixel((int) (10 * s), (int) (200 * s))));
    }

    @Test
    public void pictureSavedByNameLoadsBack() throws Exception {
        WallpaperImageStore.setDirectory(tmp.newFolder("pictures"));
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        String name = WallpaperImageStore.photoName(7);
        // save returns true once the file is in place.
        assertTrue(WallpaperImageStore.save(name, bitmap));
        assertTrue(WallpaperImageStore.contains(name));
        // saved through a temp file renamed into place: no temp file is left
        assertEquals(1, new java.io.File(tmp.getRoot(), "pictures").list().length);
    }
}
