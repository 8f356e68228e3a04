/*
 * Recovers a partial picture from a PNG whose image data is damaged, and returns null when nothing
 * needs repair. decodeBroken first walks the chunks with CRC checks to decide whether the file is
 * damaged at all. It then walks them again, inflating the IDAT data and counting complete
 * scanlines until the stream fails. The surviving scanlines, together with the ancillary chunks
 * that came before the image data, are wrapped by writeChunk and deflate into a new PNG whose IHDR
 * height is that row count. Android decodes this PNG, and it is drawn at the top of a full-size
 * bitmap.
 */
package org.telegram.utils.twidget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.ByteArrayOutputStream;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Decodes the intact leading rows of a PNG whose image data is damaged.
 *
 * The rows that inflate cleanly, up to the first broken deflate data or the
 * first row with a filter type outside 0..4, are re-encoded as a PNG of that
 * height and drawn onto a transparent bitmap of the full size. A file that
 * reaches IEND with intact IDAT checksums, an interlaced or unsupported image,
 * or one whose rows all decode returns null.
 */
final class WidgetPng {
    private WidgetPng() {}

    /**
     * Compared against offset 0 of the input, and written first into the rebuilt file.
     */
    private static final byte[] SIGNATURE = {(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};

    /** Largest image, in pixels, that is decoded. */
    private static final long MAX_PIXELS = 4_096L * 1_024L;

    /**
     * Returns null for input it rejects or finds undamaged. Returns a fully transparent bitmap
     * when no row survives or the rebuilt PNG fails to decode.
     */
    static Bitmap decodeBroken(byte[] png) {
        int length = png.length;
        // 8 + 25 is the signature plus a whole IHDR chunk: 4 length bytes, 4 type bytes, 13 data
        // bytes and a 4-byte CRC. IHDR must be the first chunk and must declare at least 13 data
        // bytes.
        if (length < 8 + 25 || !startsWith(png, 0, SIGNATURE) || !type(png, 12, "IHDR") || be32(png, 8) < 13) {
            return null;
        }

        // IHDR data begins at offset 16. Width and height are unsigned 32-bit values, and depth,
        // color type and interlace are single bytes at 24, 25 and 28.
        long width = be32(png, 16);
        long height = be32(png, 20);
        int depth = png[24] & 0xFF;
        int colorType = png[25] & 0xFF;
        int interlace = png[28] & 0xFF;

        // Samples per pixel for each PNG color type. A palette image (3) has one index sample, and
        // any other type yields 0 and is rejected.
        int channels = switch (colorType) {
            case 0 -> 1;
            case 2 -> 3;
            case 3 -> 1;
            case 4 -> 2;
            case 6 -> 4;
            default -> 0;
        };
        if (channels == 0 || interlace != 0) {
            return null;
        }
        // For example, 2048 × 2048 = 4,194,304 equals MAX_PIXELS and is still accepted.
        if (width <= 0 || height <= 0 || width > MAX_PIXELS / height) {
            return null;
        }

        // A file whose chunks lead to IEND with every IDAT checksum intact is
        // not damaged; leave it alone.
        boolean reachedEnd = false;
        CRC32 crc = new CRC32();
        // Each chunk costs 12 bytes beyond its data: length, type and CRC. A declared size that
        // runs past the end of the buffer ends the walk, and so does an IDAT whose CRC over type
        // plus data does not match. Either case leaves reachedEnd false, so the file counts as
        // damaged.
        for (int p = 8; p + 12 <= length; ) {
            long size = be32(png, p);
            if (size > length - p - 12) {
                break;
            }
            if (type(png, p + 4, "IEND")) {
                reachedEnd = true;
                break;
            }
            if (type(png, p + 4, "IDAT")) {
                crc.reset();
                crc.update(png, p + 4, (int) size + 4);
                if ((crc.getValue() & 0xFFFFFFFFL) != be32(png, p + 8 + (int) size)) {
                    break;
                }
            }
            p += 12 + (int) size;
        }
        if (reachedEnd) {
            return null;
        }

        // Inflate the IDAT data (zlib header skipped) and count complete rows
        // until the stream breaks or a row carries an invalid filter type.
        int rowBytes = (int) ((depth * channels * width + 7) / 8 + 1);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        ByteArrayOutputStream ancillary = new ByteArrayOutputStream();
        // nowrap mode reads raw deflate data without the zlib header or trailing checksum. The two
        // header bytes are therefore skipped by hand, only at the start of the first IDAT, which
        // is what boundary tracks.
        Inflater inflater = new Inflater(true);
        boolean boundary = true;
        byte[] buffer = new byte[16_384];
        long rows = 0;
        try {
            for (int p = 8; p + 12 <= length && rows < height; ) {
                int size = (int) be32(png, p);
                // A length of 2^31 or more turns negative after the int cast and ends the walk.
                // Unlike the first walk, this one does not recheck CRCs, so data in a chunk with a
                // bad checksum is still inflated.
                if (size < 0 || size > length - p - 12 || type(png, p + 4, "IEND")) {
                    break;
                }
                // Whole non-IDAT chunks, including their length and CRC, are kept only until
                // inflated output begins; IHDR is left out because it is rebuilt. This keeps
                // chunks such as a palette that must precede the image data.
                if (!type(png, p + 4, "IDAT")) {
                    if (stream.size() == 0 && !type(png, p + 4, "IHDR")) {
                        ancillary.write(png, p, 12 + size);
                    }
                    p += 12 + size;
                    continue;
                }

                int skip = boundary ? Math.min(2, size) : 0;
                boundary = false;
                inflater.setInput(png, p + 8 + skip, size - skip);
                boolean filterDefect = false;
                // Inflates until the current chunk's input is used up, the stream ends, or a
                // defect is found. A DataFormatException also ends the outer walk through
                // filterDefect.
                while (!inflater.needsInput() && !inflater.finished() && !filterDefect) {
                    int n;
                    try {
                        n = inflater.inflate(buffer);
                    } catch (DataFormatException error) {
                        filterDefect = true;
                        break;
                    }
                    // A stream that asks for a preset dictionary cannot continue, so output stops
                    // there.
                    if (n == 0 && inflater.needsDictionary()) {
                        break;
                    }
                    stream.write(buffer, 0, n);
                    // Counting resumes at the current row, scanning the whole output so far. A
                    // row's filter byte is checked as soon as it arrives, but the row counts only
                    // once complete. For example, with rowBytes 401 and 1,000 decoded bytes, rows
                    // 0 and 1 are counted, row 2's filter byte at 802 is checked, and counting
                    // waits because 802 + 401 > 1000.
                    byte[] decoded = stream.toByteArray();
                    while (rows < height) {
                        long offset = rows * rowBytes;
                        if (offset >= decoded.length) {
                            break;
                        }
                        int filter = decoded[(int) offset] & 0xFF;
                        if (filter > 4) {
                            filterDefect = true;
                            break;
                        }
                        if (offset + rowBytes > decoded.length) {
                            break;
                        }
                        rows++;
                    }
                    // No output means no progress, so the loop ends instead of spinning.
                    if (n == 0) {
                        break;
                    }
                }
                if (filterDefect) {
                    break;
                }
                p += 12 + size;
            }
        } finally {
            inflater.end();
        }
        if (rows >= height) {
            // Every row decoded; nothing to repair.
            return null;
        }

        // Kept at the declared full size, so rows that did not survive stay transparent.
        Bitmap mutable = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
        if (rows == 0) {
            return mutable;
        }

        byte[] decoded = stream.toByteArray();
        // rows × rowBytes never exceeds the inflated length, because rows are counted only when
        // complete.
        byte[] prefix = new byte[(int) (rows * rowBytes)];
        System.arraycopy(decoded, 0, prefix, 0, prefix.length);

        ByteArrayOutputStream rebuilt = new ByteArrayOutputStream();
        rebuilt.write(SIGNATURE, 0, SIGNATURE.length);
        // Copies the original IHDR data and overwrites its height field, at offset 4, with the
        // surviving row count.
        byte[] header = new byte[13];
        System.arraycopy(png, 16, header, 0, 13);
        putBe32(header, 4, rows);
        writeChunk(rebuilt, "IHDR", header, crc);
        byte[] metadata = ancillary.toByteArray();
        rebuilt.write(metadata, 0, metadata.length);
        // The default Deflater writes a zlib-wrapped stream, which the rebuilt IDAT needs.
        writeChunk(rebuilt, "IDAT", deflate(prefix), crc);
        writeChunk(rebuilt, "IEND", new byte[0], crc);

        byte[] complete = rebuilt.toByteArray();
        Bitmap partial = BitmapFactory.decodeByteArray(complete, 0, complete.length);
        if (partial == null) {
            return mutable;
        }
        // The partial image is drawn at the top-left, and it is recycled once it has been copied.
        new Canvas(mutable).drawBitmap(partial, 0, 0, null);
        partial.recycle();
        return mutable;
    }

    /**
     * Compresses in one pass at the default level, draining 8 KiB at a time until finished.
     */
    private static byte[] deflate(byte[] rows) {
        Deflater deflater = new Deflater();
        deflater.setInput(rows);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8_192];
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        return out.toByteArray();
    }

    /**
     * Writes length, type, payload and a CRC computed over type and payload; the passed CRC32 is
     * reset before use. Each name must have at least four characters, and only its first four are
     * written.
     */
    private static void writeChunk(ByteArrayOutputStream out, String name, byte[] payload, CRC32 crc) {
        byte[] header = new byte[8];
        putBe32(header, 0, payload.length);
        for (int i = 0; i < 4; i++) {
            header[4 + i] = (byte) name.charAt(i);
        }
        out.write(header, 0, 8);
        out.write(payload, 0, payload.length);
        crc.reset();
        crc.update(header, 4, 4);
        crc.update(payload, 0, payload.length);
        byte[] sum = new byte[4];
        putBe32(sum, 0, crc.getValue());
        out.write(sum, 0, 4);
    }

    /**
     * Has no bounds check, so callers must make sure at + prefix.length fits.
     */
    private static boolean startsWith(byte[] bytes, int at, byte[] prefix) {
        for (int i = 0; i < prefix.length; i++) {
            if (bytes[at + i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Matches a four-character chunk type byte by byte. It reads four bytes from at without a
     * bounds check.
     */
    private static boolean type(byte[] bytes, int at, String name) {
        for (int i = 0; i < 4; i++) {
            if (bytes[at + i] != name.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads an unsigned big-endian 32-bit value, so 0xFFFFFFFF becomes 4294967295 rather than -1.
     */
    private static long be32(byte[] bytes, int at) {
        return ((long) (bytes[at] & 0xFF) << 24)
                | ((long) (bytes[at + 1] & 0xFF) << 16)
                | ((long) (bytes[at + 2] & 0xFF) << 8)
                | (bytes[at + 3] & 0xFFL);
    }

    /**
     * Writes only the low 32 bits of value, most significant byte first.
     */
    private static void putBe32(byte[] bytes, int at, long value) {
        bytes[at] = (byte) (value >>> 24);
        bytes[at + 1] = (byte) (value >>> 16);
        bytes[at + 2] = (byte) (value >>> 8);
        bytes[at + 3] = (byte) value;
    }
}
