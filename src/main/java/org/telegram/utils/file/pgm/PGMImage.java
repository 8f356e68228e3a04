package org.telegram.utils.file.pgm;

import android.graphics.Bitmap;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Binary PGM ("P5", 8 bits per pixel) for alpha masks: each grey value is one pixel's alpha.
 * Comment lines ("# ...") of the header carry extra text.
 */
public final class PGMImage {

    private PGMImage() {}

    /**
     * Reads one image from in (which is left just after the pixels) into an ALPHA_8 bitmap; the
     * header's comments, without "# ", are added to comments when it is not null.
     */
    public static Bitmap read(InputStream in, List<String> comments) throws IOException {
        if (!"P5".equals(readToken(in, comments))) {
            throw new IOException("not a binary PGM");
        }
        final int width = Integer.parseInt(readToken(in, comments));
        final int height = Integer.parseInt(readToken(in, comments));
        final int maxValue = Integer.parseInt(readToken(in, comments));
        if (width <= 0 || height <= 0 || maxValue <= 0 || maxValue > 255) {
            throw new IOException("unsupported PGM " + width + "x" + height + " max " + maxValue);
        }
        // readToken consumed the single whitespace byte that ends the header
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
        final int rowBytes = bitmap.getRowBytes();
        byte[] pixels = new byte[rowBytes * height];
        for (int y = 0; y < height; y++) {
            readFully(in, pixels, y * rowBytes, width);
            if (maxValue != 255) {
                for (int x = 0; x < width; x++) {
                    int i = y * rowBytes + x;
                    pixels[i] = (byte) Math.round((pixels[i] & 0xFF) * 255f / maxValue);
                }
            }
        }
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));
        return bitmap;
    }

    /** Writes an ALPHA_8 bitmap with the given comment lines (may be null). */
    public static void write(Bitmap bitmap, OutputStream out, List<String> comments) throws IOException {
        if (bitmap.getConfig() != Bitmap.Config.ALPHA_8) {
            throw new IllegalArgumentException("PGM holds ALPHA_8 bitmaps only");
        }
        StringBuilder header = new StringBuilder("P5\n");
        if (comments != null) {
            for (String comment : comments) {
                header.append("# ").append(comment.replace('\n', ' ')).append('\n');
            }
        }
        final int width = bitmap.getWidth(), height = bitmap.getHeight();
        header.append(width).append(' ').append(height).append("\n255\n");
        out.write(header.toString().getBytes(StandardCharsets.US_ASCII));
        final int rowBytes = bitmap.getRowBytes();
        ByteBuffer buffer = ByteBuffer.allocate(rowBytes * height);
        bitmap.copyPixelsToBuffer(buffer);
        byte[] pixels = buffer.array();
        for (int y = 0; y < height; y++) {
            out.write(pixels, y * rowBytes, width);
        }
    }

    /** The next whitespace-separated header token; comment lines go to comments. */
    private static String readToken(InputStream in, List<String> comments) throws IOException {
        StringBuilder token = new StringBuilder();
        while (true) {
            int c = in.read();
            if (c == -1) {
                if (token.length() == 0) throw new EOFException();
                break;
            }
            if (c == '#' && token.length() == 0) {
                StringBuilder comment = new StringBuilder();
                while ((c = in.read()) != -1 && c != '\n' && c != '\r') {
                    comment.append((char) c);
                }
                if (comments != null) {
                    String text = comment.toString();
                    comments.add(text.startsWith(" ") ? text.substring(1) : text);
                }
                continue;
            }
            if (Character.isWhitespace(c)) {
                if (token.length() > 0) break;
                continue;
            }
            token.append((char) c);
        }
        return token.toString();
    }

    private static void readFully(InputStream in, byte[] out, int offset, int length) throws IOException {
        while (length > 0) {
            int read = in.read(out, offset, length);
            if (read < 0) throw new EOFException("PGM pixels cut short");
            offset += read;
            length -= read;
        }
    }
}
