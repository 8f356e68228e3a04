/*
 * Checks WidgetCanvas, which runs batches of int-encoded drawing ops into a pixel buffer and reads
 * regions back as RGBA bytes. Each run call takes the canvas size, an op array in which floats
 * travel as their IEEE bit patterns, and a Resources object for images, other canvases and fonts;
 * NONE returns null for all three. The helpers build that encoding: rect makes a path, fill wraps
 * one in a fill op, and concat joins the pieces. Tests cover op 6 pixel writes, fills with clear
 * and half-alpha layers, snapshot reuse, and rejection of short or oversized batches.
 */
package org.telegram.utils.twidget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetCanvasTest {

    private static final WidgetCanvas.Resources NONE = new WidgetCanvas.Resources() {
        @Override public Bitmap image(int id) { return null; }
        @Override public Bitmap canvasBitmap(int canvasId) { return null; }
        @Override public Paint font(int fontId) { return null; }
    };

    private static int f(float value) {
        return Float.floatToIntBits(value);
    }

    /** A closed rectangle path: 5 verbs (move, 3 lines, close), 8 coordinates. */
    private static int[] rect(float l, float t, float r, float b) {
        // Verb count 5 and coordinate count 8, then verbs 0, 1, 1, 1, 4, then the four corners as
        // x, y pairs.
        return new int[]{5, 8, 0, 1, 1, 1, 4, f(l), f(t), f(r), f(t), f(r), f(b), f(l), f(b)};
    }

    private static int[] concat(int[]... parts) {
        int n = 0;
        for (int[] p : parts) n += p.length;
        int[] out = new int[n];
        int at = 0;
        for (int[] p : parts) {
            System.arraycopy(p, 0, out, at, p.length);
            at += p.length;
        }
        return out;
    }

    /** Fill op: kind 1, no clips, path, fill rule, identity transform, alpha, composite, no shadow, solid colour. */
    private static int[] fill(int[] path, float alpha, int argb) {
        // After kind 1 and clip count 0 come the path, fill rule 0, the identity matrix as the six
        // words 1, 0, 0, 1, 0, 0, alpha, composite 0, shadow 0, and 0 followed by the colour.
        return concat(new int[]{1, 0}, path,
                new int[]{0, f(1), f(0), f(0), f(1), f(0), f(0), f(alpha), 0, 0, 0, argb});
    }

    private static byte[] rgba(int r, int g, int b, int a) {
        return new byte[]{(byte) r, (byte) g, (byte) b, (byte) a};
    }

    @Test
    public void putImageWritesRgbaPixelsThatReadBack() {
        WidgetCanvas canvas = new WidgetCanvas(1);
        // op 6 at (1, 0), 2x1 pixels, 8 bytes: opaque RGBA 11 22 33 and 44 55 66.
        canvas.run(4, 2, new int[]{6, f(1), f(0), 2, 1, 8, 0xFF332211, 0xFF665544}, NONE);
        // The int 0xFF332211 yields bytes 11 22 33 FF, so op 6 takes each word's low byte as red
        // and its high byte as alpha.
        assertArrayEquals(concat2(rgba(0x11, 0x22, 0x33, 0xFF), rgba(0x44, 0x55, 0x66, 0xFF)), canvas.read(1, 0, 2, 1));
        // Pixels outside the block read as zero, at the requested offsets.
        assertArrayEquals(concat2(rgba(0, 0, 0, 0), rgba(0, 0, 0, 0), rgba(0x11, 0x22, 0x33, 0xFF)), canvas.read(-1, 0, 3, 1));
        // Erase clears everything.
        canvas.run(4, 2, new int[]{0}, NONE);
        // Op 0 alone empties the canvas.
        assertArrayEquals(rgba(0, 0, 0, 0), canvas.read(1, 0, 1, 1));
    }

    /**
     * Byte-array counterpart of concat, used to build expected RGBA rows.
     */
    private static byte[] concat2(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) n += p.length;
        byte[] out = new byte[n];
        int at = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, at, p.length);
            at += p.length;
        }
        return out;
    }

    @Test
    public void fillsClearsAndLayersPaths() {
        WidgetCanvas canvas = new WidgetCanvas(1);
        canvas.run(10, 10, fill(rect(0, 0, 10, 10), 1f, 0xFF0000FF), NONE);
        // Colour 0xFF0000FF reads back as blue, so fill colours use the ARGB order of Android
        // ints, unlike op 6's pixel words.
        assertArrayEquals(rgba(0, 0, 0xFF, 0xFF), canvas.read(5, 5, 1, 1));
        // A clear op punches a hole in its path only.
        canvas.run(10, 10, concat(new int[]{3, 0}, rect(0, 0, 5, 10)), NONE);
        // x 2 lies in the cleared left half and x 7 keeps the earlier fill, so a batch without op
        // 0 draws over the previous content.
        assertEquals(0, canvas.read(2, 5, 1, 1)[3]);
        assertEquals((byte) 0xFF, canvas.read(7, 5, 1, 1)[3]);
        // Half alpha goes through a layer.
        canvas.run(10, 10, concat(new int[]{0}, fill(rect(0, 0, 10, 10), 0.5f, 0xFFFF0000)), NONE);
        // 0.5 of 255 is 127.5, hence 128 within 1; the leading op 0 keeps this from mixing with
        // the earlier blue.
        assertEquals(128, canvas.read(5, 5, 1, 1)[3] & 0xFF, 1);
    }

    @Test
    public void snapshotIsMemoizedUntilTheNextBatch() {
        WidgetCanvas canvas = new WidgetCanvas(1);
        canvas.run(2, 2, new int[]{0}, NONE);
        Bitmap first = canvas.snapshot();
        // The same object comes back until the next run.
        assertSame(first, canvas.snapshot());
        canvas.run(2, 2, new int[]{0}, NONE);
        assertNotSame(first, canvas.snapshot());
    }

    @Test
    public void truncatedOrOversizedBatchesFailCleanly() {
        WidgetCanvas canvas = new WidgetCanvas(1);
        // The path header asks for 5 verbs and 8 coordinates but only one word follows.
        assertThrows(IllegalArgumentException.class, () -> canvas.run(4, 4, new int[]{1, 0, 5, 8, 0}, NONE));
        // A clip count of 100 with no clip data after it.
        assertThrows(IllegalArgumentException.class, () -> canvas.run(4, 4, new int[]{1, 100}, NONE));
        // 400 pixel bytes are declared for a 1x1 block and none are supplied.
        assertThrows(IllegalArgumentException.class, () -> canvas.run(4, 4, new int[]{6, f(0), f(0), 1, 1, 400}, NONE));
        // A pixel size that disagrees with the dimensions draws nothing.
        canvas.run(4, 4, new int[]{6, f(0), f(0), 2, 2, 4, 0xFFFFFFFF}, NONE);
        // A 2x2 block needs 16 bytes but declares 4, so the op is skipped rather than thrown.
        assertArrayEquals(rgba(0, 0, 0, 0), canvas.read(0, 0, 1, 1));
    }
}
