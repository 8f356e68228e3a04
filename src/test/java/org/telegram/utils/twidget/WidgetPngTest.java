/*
 * Checks that WidgetPng.decodeBroken rescues damaged PNGs. The test builds tiny PNGs by hand with
 * an uncompressed deflate stream, so it can cut the image data short or corrupt a filter byte at a
 * known offset. A whole file or bytes that are not a PNG give null. A truncated or corrupted file
 * gives a full-size bitmap that holds only the rows that decoded, with the rest left transparent.
 */
package org.telegram.utils.twidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetPngTest {

    /**
     * Writes one PNG chunk: a 4-byte big-endian length, the 4-byte type, the data, then a CRC32.
     * The 12 extra bytes in the buffer hold the length, the type and the CRC.
     */
    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        ByteBuffer b = ByteBuffer.allocate(12 + data.length);
        b.putInt(data.length).put(type.getBytes()).put(data);
        CRC32 crc = new CRC32();
        // The CRC starts at offset 4 so it skips the length field and covers only the type and the
        // data.
        crc.update(b.array(), 4, 4 + data.length);
        b.putInt((int) crc.getValue());
        out.write(b.array(), 0, b.capacity());
    }

    /** A 4x4 opaque red RGBA PNG, stored uncompressed; idatBytes cuts the image data short. */
    private static byte[] png(int idatBytes, boolean end) {
        // Each row is a filter byte (0, no filter) plus 4 pixels of 4 RGBA bytes, which makes 17
        // bytes.
        byte[] rows = new byte[4 * 17];
        for (int r = 0; r < 4; r++) {
            for (int x = 0; x < 4; x++) {
                // Offset 1 is red and offset 4 is alpha. Green and blue stay 0, so each pixel is
                // 0xFFFF0000.
                rows[r * 17 + 1 + x * 4] = (byte) 0xFF;
                rows[r * 17 + 4 + x * 4] = (byte) 0xFF;
            }
        }
        // NO_COMPRESSION emits a stored block, so the raw rows sit at fixed offsets after the
        // 2-byte zlib header and the 5-byte block header.
        Deflater deflater = new Deflater(Deflater.NO_COMPRESSION);
        deflater.setInput(rows);
        deflater.finish();
        // The stream needs 2 + 5 + 68 + 4 = 79 bytes, which fits easily in 256.
        byte[] z = new byte[256];
        int n = deflater.deflate(z);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A}, 0, 8);
        // The header gives width 4, height 4, bit depth 8 and colour type 6 (RGBA). Compression,
        // filter and interlace stay 0.
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(4).putInt(4).put((byte) 8).put((byte) 6).array());
        // Any idatBytes of at least n keeps the stream whole; a smaller value truncates it.
        chunk(out, "IDAT", Arrays.copyOf(z, Math.min(n, idatBytes)));
        if (end) chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    @Test
    public void truncatedImageDataKeepsTheCompleteRows() {
        // zlib header 2 + stored block header 5 + 40 bytes: two whole 17-byte rows.
        Bitmap bitmap = WidgetPng.decodeBroken(png(47, false));
        assertNotNull(bitmap);
        assertEquals(4, bitmap.getWidth());
        assertEquals(4, bitmap.getHeight());
        // The last pixel of the second complete row is still decoded.
        assertEquals(0xFFFF0000, bitmap.getPixel(3, 1));
        // The partial third row is dropped entirely rather than half drawn.
        assertEquals(0, bitmap.getPixel(0, 2));
    }

    @Test
    public void intactOrForeignFilesAreLeftAlone() {
        // A complete file with IEND and matching CRCs is left to normal decoding.
        assertNull(WidgetPng.decodeBroken(png(1000, true)));
        assertNull(WidgetPng.decodeBroken("not a png at all, not a png at all".getBytes()));
        // Nothing decodes: a transparent bitmap of the full size.
        Bitmap empty = WidgetPng.decodeBroken(png(10, false));
        assertEquals(0, empty.getPixel(0, 0));
    }

    @Test
    public void badFilterByteEndsTheRowsThere() {
        byte[] file = png(1000, true);
        // Row 1's filter byte sits after signature 8, IHDR 25, IDAT length/type 8, zlib 2, block header 5, row 0.
        file[8 + 25 + 8 + 2 + 5 + 17] = 9;
        // The IDAT checksum no longer matches, so the file counts as damaged.
        Bitmap bitmap = WidgetPng.decodeBroken(file);
        // Row 0 came before the bad byte, and 9 is outside PNG's filter types 0..4.
        assertEquals(0xFFFF0000, bitmap.getPixel(0, 0));
        assertEquals(0, bitmap.getPixel(0, 1));
    }
}
