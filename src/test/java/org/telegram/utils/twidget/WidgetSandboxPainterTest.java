/*
 * Paints hand-built display lists with WidgetSandboxPainter onto a 40x40 bitmap and reads pixels
 * back. It checks a fill, a clip that ends at its restore, and a transform with opacity. Lists are
 * little-endian int words: five header ints, the command words, then a trailing zero. The canvas
 * is scaled by density first, so list coordinates are logical units.
 */
package org.telegram.utils.twidget;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The frame painter draws what a display list says, scoped as it says (J11). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetSandboxPainterTest {

    /**
     * Marks a command that carries a rectangle. Shifted above the low byte, it can be ORed with
     * the small opcodes the tests use (0, 10, 12, 13).
     */
    private static final int RECT = WidgetDisplayList.HAS_RECT << 8;

    /**
     * Float operands are stored as their raw IEEE bits because the list holds only int words.
     */
    private static int f(float value) {
        return Float.floatToIntBits(value);
    }

    /**
     * The 24 bytes hold the five header ints and the trailing zero.
     */
    private static byte[] list(int commands, int... words) {
        ByteBuffer out = ByteBuffer.allocate(24 + words.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        out.putInt(WidgetDisplayList.MAGIC).putInt(WidgetDisplayList.VERSION).putInt(commands).putInt(0).putInt(5 + words.length);
        for (int w : words) out.putInt(w);
        out.putInt(0);
        return out.array();
    }

    private static Bitmap paint(byte[] bytes, float density) {
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(density, density);
        WidgetSandboxPainter painter = new WidgetSandboxPainter();
        painter.beginFrame(40, 40);
        // Every resource lookup returns null because these lists draw no text, images or canvases.
        // The area is 40/density logical units on each side, so it covers the whole bitmap at any
        // density.
        painter.paint(canvas, WidgetDisplayList.parse(bytes, 100), new WidgetSandboxPainter.Resources() {
            @Override public Paint font(int id) { return null; }
            @Override public Paint deviceFont(int id) { return null; }
            @Override public Bitmap image(int id) { return null; }
            @Override public Bitmap canvas(int id) { return null; }
        }, density, 0, 0, 40 / density, 40 / density);
        return bitmap;
    }

    @Test
    public void fillsInLogicalUnitsScaledByDensity() {
        // At density 2 the logical 10x10 rectangle covers pixels 0..19.
        Bitmap bitmap = paint(list(1, RECT, f(0), f(0), f(10), f(10), 0xffff0000), 2f);
        assertEquals(0xffff0000, bitmap.getPixel(19, 19));
        // Pixel 21 lies just past the scaled rectangle.
        assertEquals(0, bitmap.getPixel(21, 21));
    }

    @Test
    public void aClipLastsUntilItsRestore() {
        // Clip to the left half, fill everything, restore, then fill the bottom strip unclipped.
        Bitmap bitmap = paint(list(4,
                10 | RECT, f(0), f(0), f(20), f(40),
                0 | RECT, f(0), f(0), f(40), f(40), 0xff00ff00,
                13,
                0 | RECT, f(0), f(30), f(40), f(10), 0xff0000ff), 1f);
        // Inside the left-half clip the green fill lands.
        assertEquals(0xff00ff00, bitmap.getPixel(5, 5));
        // The right half stays clear because the clip was still active during the full fill.
        assertEquals(0, bitmap.getPixel(30, 5));
        // After the restore (13) the blue strip reaches the right half.
        assertEquals(0xff0000ff, bitmap.getPixel(30, 35));
    }

    @Test
    public void aTransformMovesAndFadesWhatItHolds() {
        // matrix(1, 0, 0, 1, 20, 0) at half opacity around a 10x10 black square.
        Bitmap bitmap = paint(list(3,
                12, f(1), f(0), f(0), f(1), f(20), f(0), f(0.5f), 0,
                0 | RECT, f(0), f(0), f(10), f(10), 0xff000000,
                13), 1f);
        // The translate of 20 moves the square off its untransformed spot.
        assertEquals(0, bitmap.getPixel(5, 5));
        // An opacity of 0.5 on an opaque square gives an alpha of about 128, with 2 allowed for
        // rounding.
        int alpha = bitmap.getPixel(25, 5) >>> 24;
        assertEquals(128, alpha, 2);
    }
}
