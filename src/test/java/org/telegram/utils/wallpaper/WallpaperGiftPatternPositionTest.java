/*
 * Round-trips a WallpaperGiftPatternPosition, a matrix plus a rectangle, through SerializedData.
 * It checks that the record is exactly 52 bytes and that both parts read back equal.
 */
package org.telegram.utils.wallpaper;

import static org.junit.Assert.assertEquals;

import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.tgnet.SerializedData;

@RunWith(RobolectricTestRunner.class)
public class WallpaperGiftPatternPositionTest {

    /** The mask store reads positions back as 52-byte records. */
    @Test
    public void recordIs52BytesAndReadsBack() {
        WallpaperGiftPatternPosition position = new WallpaperGiftPatternPosition();
        // A rotation about (5, 7) fills more matrix entries than a plain translate would, so more
        // of the record is checked.
        position.matrix.setRotate(30, 5, 7);
        position.rect.set(1.5f, 2f, 40f, 41.25f);
        SerializedData out = new SerializedData(52);
        position.serialize(out);
        byte[] bytes = out.toByteArray();
        assertEquals(52, bytes.length);

        WallpaperGiftPatternPosition read = WallpaperGiftPatternPosition.deserialize(new SerializedData(bytes));
        assertEquals(new RectF(1.5f, 2f, 40f, 41.25f), read.rect);
        // Matrix equality compares all nine values.
        assertEquals(position.matrix, read.matrix);
    }
}
