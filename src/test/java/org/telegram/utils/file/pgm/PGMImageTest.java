/*
 * Checks PGMImage's round trip of an ALPHA_8 mask through the PGM format, and that a file whose
 * maximum value is below 255 is stretched to the full alpha range on reading. write takes the
 * bitmap, a stream and a list of comment lines. read returns the bitmap and fills the given list
 * with the comments, or accepts null when they are not wanted.
 */
package org.telegram.utils.file.pgm;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PGMImageTest {

    @Test
    public void maskAndCommentSurviveWriteAndRead() throws Exception {
        // width 3 leaves padding at the end of each ALPHA_8 row
        Bitmap mask = Bitmap.createBitmap(3, 2, Bitmap.Config.ALPHA_8);
        // ALPHA_8 keeps only the alpha channel, so these two calls set alphas 255 and 0x80. Every
        // other pixel stays 0, which the read-back checks at (1,1).
        mask.setPixel(2, 0, 0xFF000000);
        mask.setPixel(0, 1, 0x80000000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PGMImage.write(mask, out, Collections.singletonList("positions:00ff"));

        ArrayList<String> comments = new ArrayList<>();
        Bitmap read = PGMImage.read(new ByteArrayInputStream(out.toByteArray()), comments);
        assertEquals(Collections.singletonList("positions:00ff"), comments);
        assertEquals(3, read.getWidth());
        assertEquals(255, Color.alpha(read.getPixel(2, 0)));
        assertEquals(0x80, Color.alpha(read.getPixel(0, 1)));
        assertEquals(0, Color.alpha(read.getPixel(1, 1)));
    }

    @Test
    public void smallerMaxValueScalesTo255() throws Exception {
        // A hand-built binary P5 header for a 2x1 image with maximum value 15, followed by one
        // byte per pixel.
        byte[] header = "P5\n2 1\n15\n".getBytes(StandardCharsets.US_ASCII);
        byte[] data = new byte[header.length + 2];
        System.arraycopy(header, 0, data, 0, header.length);
        data[header.length] = 15;
        data[header.length + 1] = 5;
        Bitmap read = PGMImage.read(new ByteArrayInputStream(data), null);
        assertEquals(255, Color.alpha(read.getPixel(0, 0)));
        // Scaled as value * 255 / 15, so 15 gives 255 and 5 gives 85.
        assertEquals(85, Color.alpha(read.getPixel(1, 0)));
    }
}
