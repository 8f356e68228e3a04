/*
 * Stand-in for the device's H.264 video encoder (and for reading back what it wrote; this machine
 * has no video codec): a square YUV 4:2:0 planar frame becomes an H.264 baseline access unit in
 * Annex-B form. A frame that differs from the one before, or starts a group of 30, is an IDR
 * picture of I_PCM macroblocks (the samples as they are, which every H.264 decoder reads), led by
 * its SPS and PPS; an unchanged frame is a P picture of skipped macroblocks. decodeIdr reads such
 * an IDR picture back into the frame. Decoder is the device's H.264 decoder for such streams and
 * for the live stream parts of stubs/files/city_news_parts.py: I_PCM macroblocks, I_16x16 ones
 * predicted with no residual, and skipped ones; a frame decodes into YUV 4:2:0 planar, cut to
 * the SPS's cropping, or, given a surface, is posted to its SurfaceTexture as a picture. The
 * encoder's frame size is the one it is configured with. TestApplicationLoader registers both
 * with Robolectric's MediaCodec.
 */
package org.telegram.messenger;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;
import org.telegram.messenger.voip.render.ShadowGles;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Arrays;

public final class AvcPcm implements ShadowMediaCodec.CodecConfig.Codec {

    private static final int GOP = 30;

    private byte[] previous;
    private int frame;
    private int configuredSide;

    @Override
    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        // Only the width is read, and frames must be square. The height, bit rate, colour format
        // and key-frame interval in the format are ignored, where a device encoder honours them.
        configuredSide = format.containsKey(MediaFormat.KEY_WIDTH) ? format.getInteger(MediaFormat.KEY_WIDTH) : 0;
        previous = null;
        frame = 0;
    }

    @Override
    public void process(ByteBuffer in, ByteBuffer out) {
        encode(in, out);
    }

    /** The encoder's state ends with its stream: an empty input (the end of stream) starts anew. */
    public void encode(ByteBuffer in, ByteBuffer out) {
        int frameBytes = configuredSide * configuredSide * 3 / 2;
        byte[] yuv = new byte[frameBytes > 0 && in.remaining() > frameBytes ? frameBytes : in.remaining()];
        in.get(yuv);
        if (yuv.length == 0) {
            previous = null;
            frame = 0;
            return;
        }
        int side = (int) Math.round(Math.sqrt(yuv.length * 2 / 3.0));
        if (side % 16 != 0 || side * side * 3 / 2 != yuv.length) {
            throw new IllegalArgumentException("not a square frame of whole macroblocks: " + yuv.length + " bytes");
        }
        // Key frames come on every content change and every 30 frames, whatever the format says.
        // Each holds raw samples, so the output is larger than the frame, unlike a device
        // encoder's compressed output.
        if (frame % GOP == 0 || !Arrays.equals(yuv, previous)) {
            frame = 0;
            out.put(nal(0x67, sps(side)));
            out.put(nal(0x68, pps()));
            out.put(nal(0x65, idr(yuv, side)));
        } else {
            out.put(nal(0x41, pSkip(side, frame)));
        }
        previous = yuv;
        frame++;
    }

    private static byte[] sps(int side) {
        Bits b = new Bits();
        b.u(8, 66).u(8, 0xC0).u(8, 30);
        b.ue(0).ue(0).ue(2).ue(1).u(1, 0);
        b.ue(side / 16 - 1).ue(side / 16 - 1);
        b.u(1, 1).u(1, 1).u(1, 0).u(1, 0);
        return b.trailing();
    }

    private static byte[] pps() {
        Bits b = new Bits();
        b.ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0).se(0).se(0).se(0).u(1, 1).u(1, 0).u(1, 0);
        return b.trailing();
    }

    private static byte[] idr(byte[] yuv, int side) {
        Bits b = new Bits();
        b.ue(0).ue(7).ue(0).u(4, 0).ue(0).u(1, 0).u(1, 0).se(0).ue(1);
        int mbs = side / 16, chroma = side / 2, cb = side * side, cr = cb + chroma * chroma;
        for (int my = 0; my < mbs; my++) {
            for (int mx = 0; mx < mbs; mx++) {
                b.ue(25).align();
                for (int y = 0; y < 16; y++) {
                    b.bytes(yuv, (my * 16 + y) * side + mx * 16, 16);
                }
                for (int plane : new int[]{cb, cr}) {
                    for (int y = 0; y < 8; y++) {
                        b.bytes(yuv, plane + (my * 8 + y) * chroma + mx * 8, 8);
                    }
                }
            }
        }
        return b.trailing();
    }

    private static byte[] pSkip(int side, int frameNum) {
        Bits b = new Bits();
        b.ue(0).ue(5).ue(0).u(4, frameNum % 16).u(1, 0).u(1, 0).u(1, 0).se(0).ue(1);
        b.ue((side / 16) * (side / 16));
        return b.trailing();
    }

    /** The NAL unit with its start code, its payload guarded against start-code emulation. */
    private static byte[] nal(int header, byte[] rbsp) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(rbsp.length + 16);
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(1);
        out.write(header);
        int zeros = 0;
        for (byte v : rbsp) {
            if (zeros == 2 && (v & 0xFF) <= 3) {
                out.write(3);
                zeros = 0;
            }
            out.write(v);
            zeros = v == 0 ? zeros + 1 : 0;
        }
        return out.toByteArray();
    }

    /**
     * The picture of an access unit (Annex-B or 4-byte length prefixed) holding an IDR of I_PCM
     * macroblocks, as ARGB; null for another picture. The side is its SPS's, else the one given.
     */
    public static Bitmap decodeIdr(byte[] unit, boolean lengthPrefixed, int side) {
        for (int at = 0; at < unit.length; ) {
            int start, end;
            if (lengthPrefixed) {
                int length = ByteBuffer.wrap(unit, at, 4).getInt();
                start = at + 4;
                end = start + length;
            } else {
                start = at + 4;
                end = start;
                while (end + 3 < unit.length && !(unit[end] == 0 && unit[end + 1] == 0 && unit[end + 2] == 0 && unit[end + 3] == 1)) end++;
                if (end + 3 >= unit.length) end = unit.length;
            }
            byte[] rbsp = unescape(unit, start + 1, end);
            int type = unit[start] & 0x1F;
            if (type == 7) {
                Reader r = new Reader(rbsp);
                r.u(24);
                r.ue();
                r.ue();
                r.ue();
                r.ue();
                r.u(1);
                side = (r.ue() + 1) * 16;
            } else if (type == 5 && side > 0) {
                return picture(rbsp, side);
            }
            at = end;
        }
        return null;
    }

    private static Bitmap picture(byte[] rbsp, int side) {
        Reader r = new Reader(rbsp);
        r.ue();
        r.ue();
        r.ue();
        r.u(4);
        r.ue();
        r.u(2);
        r.ue();
        r.ue();
        int mbs = side / 16;
        int[] argb = new int[side * side];
        byte[] block = new byte[384];
        for (int my = 0; my < mbs; my++) {
            for (int mx = 0; mx < mbs; mx++) {
                if (r.ue() != 25) {
                    return null;
                }
                r.align();
                for (int i = 0; i < 384; i++) {
                    block[i] = (byte) r.u(8);
                }
                for (int y = 0; y < 16; y++) {
                    for (int x = 0; x < 16; x++) {
                        double l = 1.164 * ((block[y * 16 + x] & 0xFF) - 16);
                        int u = (block[256 + y / 2 * 8 + x / 2] & 0xFF) - 128, v = (block[320 + y / 2 * 8 + x / 2] & 0xFF) - 128;
                        int red = clamp(l + 1.596 * v), green = clamp(l - 0.392 * u - 0.813 * v), blue = clamp(l + 2.017 * u);
                        argb[(my * 16 + y) * side + mx * 16 + x] = 0xFF000000 | red << 16 | green << 8 | blue;
                    }
                }
            }
        }
        return Bitmap.createBitmap(argb, side, side, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(double v) {
        return (int) Math.max(0, Math.min(255, Math.round(v)));
    }

    private static byte[] unescape(byte[] data, int from, int to) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(to - from);
        int zeros = 0;
        for (int i = from; i < to; i++) {
            if (zeros == 2 && data[i] == 3) {
                zeros = 0;
                continue;
            }
            out.write(data[i]);
            zeros = data[i] == 0 ? zeros + 1 : 0;
        }
        return out.toByteArray();
    }

    /** The device's H.264 decoder for these streams; its state is that of the stream it is configured for. */
    public static final class Decoder implements ShadowMediaCodec.CodecConfig.Codec {
        Surface surface;
        private int mbWidth, mbHeight, cropRight, cropBottom, frameNumBits, pocType, pocBits;
        private boolean deblockingControl;
        private byte[] y, u, v;
        private int[] coefficients;

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            this.surface = surface;
            y = null;
            for (String csd : new String[]{"csd-0", "csd-1"}) {
                if (format.containsKey(csd)) {
                    ByteBuffer data = format.getByteBuffer(csd).duplicate();
                    byte[] bytes = new byte[data.remaining()];
                    data.get(bytes);
                    units(bytes);
                }
            }
        }

        /** An access unit (Annex-B) in, its frame out: planar YUV 4:2:0, or posted to the surface. */
        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            byte[] unit = new byte[in.remaining()];
            in.get(unit);
            if (units(unit) && y != null) {
                int width = mbWidth * 16 - cropRight, height = mbHeight * 16 - cropBottom;
                if (surface != null) {
                    post(width, height);
                }
                for (int row = 0; row < height; row++) out.put(y, row * mbWidth * 16, width);
                for (byte[] plane : new byte[][]{u, v}) {
                    for (int row = 0; row < height / 2; row++) out.put(plane, row * mbWidth * 8, width / 2);
                }
            }
        }

        /** The frame as a picture on the surface's SurfaceTexture, which is told a frame is there. */
        private void post(int width, int height) {
            SurfaceTexture texture = (SurfaceTexture) ShadowGles.window(surface);
            if (texture == null) {
                return;
            }
            int[] argb = new int[width * height];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    argb[row * width + col] = rgb(y[row * mbWidth * 16 + col] & 0xFF, (u[row / 2 * mbWidth * 8 + col / 2] & 0xFF) - 128, (v[row / 2 * mbWidth * 8 + col / 2] & 0xFF) - 128);
                }
            }
            ShadowGles.post(texture, Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888));
            ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative", ReflectionHelpers.ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
        }

        /** Reads each NAL unit; true when a picture was decoded. */
        private boolean units(byte[] unit) {
            boolean picture = false;
            for (int at = 0; at + 4 < unit.length; ) {
                int start = at + (unit[at + 2] == 1 ? 3 : 4), end = start;
                while (end + 2 < unit.length && !(unit[end] == 0 && unit[end + 1] == 0 && (unit[end + 2] == 1 || end + 3 < unit.length && unit[end + 2] == 0 && unit[end + 3] == 1))) end++;
                if (end + 2 >= unit.length) end = unit.length;
                Reader r = new Reader(unescape(unit, start + 1, end));
                int type = unit[start] & 0x1F;
                if (type == 7) {
                    sps(r);
                } else if (type == 8) {
                    r.ue();
                    r.ue();
                    // The entropy coding flag read here is ignored, so a CABAC stream is parsed as
                    // CAVLC, which a standard decoder would not do.
                    r.u(2);
                    r.ue();
                    r.ue();
                    r.ue();
                    r.u(3);
                    r.se();
                    r.se();
                    r.se();
                    deblockingControl = r.u(1) == 1;
                } else if ((type == 5 || type == 1) && mbWidth > 0) {
                    picture |= slice(r, type == 5, (unit[start] & 0x60) != 0);
                }
                at = end;
            }
            return picture;
        }

        private void sps(Reader r) {
            r.u(24);
            r.ue();
            frameNumBits = r.ue() + 4;
            pocType = r.ue();
            // Only the baseline and main profile layout is read. The extra chroma and bit-depth
            // fields of higher profiles and the type 1 order-count fields are not parsed, so such
            // streams are misread.
            if (pocType == 0) pocBits = r.ue() + 4;
            r.ue();
            r.u(1);
            mbWidth = r.ue() + 1;
            mbHeight = r.ue() + 1;
            r.u(2);
            cropRight = cropBottom = 0;
            if (r.u(1) == 1) {
                r.ue();
                // The left and top offsets are skipped, and the picture is cut from its top-left
                // corner, whereas a standard decoder also crops by them.
                cropRight = 2 * r.ue();
                r.ue();
                cropBottom = 2 * r.ue();
            }
            y = new byte[mbWidth * mbHeight * 256];
            u = new byte[y.length / 4];
            v = new byte[y.length / 4];
            coefficients = new int[mbWidth * mbHeight];
        }

        private boolean slice(Reader r, boolean idr, boolean reference) {
            int mb = r.ue(), sliceType = r.ue() % 5;
            r.ue();
            r.u(frameNumBits);
            if (idr) r.ue();
            if (pocType == 0) r.u(pocBits);
            if (sliceType == 0) {
                if (r.u(1) == 1) r.ue();
                r.u(1);
            }
            // Only flag bits are read here and for list modification above, so a slice carrying
            // modification or adaptive marking commands is misread; a full decoder parses them.
            if (idr) r.u(2); else if (reference) r.u(1);
            r.se();
            // No deblocking filter ever runs, where a standard decoder filters macroblock edges
            // unless the slice turns filtering off.
            if (deblockingControl && r.ue() != 1) {
                r.se();
                r.se();
            }
            int count = mbWidth * mbHeight;
            while (mb < count) {
                if (sliceType == 0) {
                    // skipped macroblocks keep the reference picture's samples (motion zero)
                    mb += r.ue();
                    if (mb >= count) break;
                    // Inter macroblocks (P-slice types 0 to 4) give a negative type and fail the
                    // frame; a device decoder also decodes motion-compensated macroblocks.
                    if (!intra(r, mb, r.ue() - 5)) return false;
                } else if (!intra(r, mb, r.ue())) {
                    return false;
                }
                mb++;
            }
            return true;
        }

        /** An I macroblock of the given type: I_PCM, or I_16x16 with no coded residual. */
        private boolean intra(Reader r, int mb, int type) {
            int mx = mb % mbWidth, my = mb / mbWidth, stride = mbWidth * 16;
            if (type == 25) {
                r.align();
                for (int row = 0; row < 16; row++) for (int col = 0; col < 16; col++) y[(my * 16 + row) * stride + mx * 16 + col] = (byte) r.u(8);
                for (byte[] plane : new byte[][]{u, v}) {
                    for (int row = 0; row < 8; row++) for (int col = 0; col < 8; col++) plane[(my * 8 + row) * stride / 2 + mx * 8 + col] = (byte) r.u(8);
                }
                coefficients[mb] = 16;
                return true;
            }
            // Only types 1 to 4 pass, those with no chroma or AC residual; a standard decoder
            // accepts every I_16x16 type.
            if (type < 1 || type > 12 || (type - 1) / 4 != 0) {
                return false;
            }
            int chromaMode = r.ue();
            r.se();
            // the DC block's coeff_token for no coefficients, by the neighbours' counts
            int left = mx > 0 ? coefficients[mb - 1] : -1, top = my > 0 ? coefficients[mb - mbWidth] : -1;
            int nc = left >= 0 && top >= 0 ? (left + top + 1) >> 1 : Math.max(0, Math.max(left, top));
            int bits = nc < 2 ? 1 : nc < 4 ? 2 : nc < 8 ? 4 : 6, code = nc < 2 ? 1 : nc < 4 ? 3 : nc < 8 ? 15 : 3;
            // Any coded DC coefficient fails the frame too, where a standard decoder decodes it.
            if (r.u(bits) != code) {
                return false;
            }
            coefficients[mb] = 0;
            int chroma = chromaMode == 0 ? 2 : chromaMode == 1 ? 1 : chromaMode == 2 ? 0 : 3;
            return predict(y, stride, mx * 16, my * 16, 16, (type - 1) % 4, false)
                    && predict(u, stride / 2, mx * 8, my * 8, 8, chroma, true) && predict(v, stride / 2, mx * 8, my * 8, 8, chroma, true);
        }

        /** Intra prediction of a block: 0 vertical, 1 horizontal, 2 DC (by 4x4 blocks for chroma). */
        private static boolean predict(byte[] plane, int stride, int x0, int y0, int size, int mode, boolean chroma) {
            boolean hasTop = y0 > 0, hasLeft = x0 > 0;
            if (mode == 0 && hasTop || mode == 1 && hasLeft) {
                for (int row = 0; row < size; row++) {
                    for (int col = 0; col < size; col++) {
                        plane[(y0 + row) * stride + x0 + col] = mode == 0 ? plane[(y0 - 1) * stride + x0 + col] : plane[(y0 + row) * stride + x0 - 1];
                    }
                }
                return true;
            }
            // Plane prediction (mode 3) is not supported and fails the frame, unlike a standard
            // decoder.
            if (mode != 2) {
                return false;
            }
            int block = chroma ? 4 : size;
            for (int by = 0; by < size; by += block) {
                for (int bx = 0; bx < size; bx += block) {
                    int top = 0, left = 0;
                    for (int i = 0; i < block; i++) {
                        if (hasTop) top += plane[(y0 - 1) * stride + x0 + bx + i] & 0xFF;
                        if (hasLeft) left += plane[(y0 + by + i) * stride + x0 - 1] & 0xFF;
                    }
                    boolean useTop = hasTop && (!chroma || bx == by || bx > 0 || !hasLeft);
                    boolean useLeft = hasLeft && (!chroma || bx == by || by > 0 || !hasTop);
                    int n = (useTop ? block : 0) + (useLeft ? block : 0);
                    int dc = n == 0 ? 128 : ((useTop ? top : 0) + (useLeft ? left : 0) + n / 2) / n;
                    for (int row = 0; row < block; row++) {
                        Arrays.fill(plane, (y0 + by + row) * stride + x0 + bx, (y0 + by + row) * stride + x0 + bx + block, (byte) dc);
                    }
                }
            }
            return true;
        }

        private static int rgb(int luma, int cb, int cr) {
            double l = 1.164 * (luma - 16);
            return 0xFF000000 | clamp(l + 1.596 * cr) << 16 | clamp(l - 0.392 * cb - 0.813 * cr) << 8 | clamp(l + 2.017 * cb);
        }
    }

    private static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current, count;

        Bits u(int n, int value) {
            for (int i = n - 1; i >= 0; i--) {
                current = current << 1 | (value >>> i & 1);
                if (++count == 8) {
                    out.write(current);
                    current = count = 0;
                }
            }
            return this;
        }

        Bits ue(int value) {
            int v = value + 1, length = 32 - Integer.numberOfLeadingZeros(v);
            return u(length - 1, 0).u(length, v);
        }

        Bits se(int value) {
            return ue(value <= 0 ? -2 * value : 2 * value - 1);
        }

        Bits align() {
            while (count != 0) u(1, 0);
            return this;
        }

        Bits bytes(byte[] data, int offset, int length) {
            out.write(data, offset, length);
            return this;
        }

        byte[] trailing() {
            u(1, 1);
            align();
            return out.toByteArray();
        }
    }

    private static final class Reader {
        private final byte[] data;
        private int bit;

        Reader(byte[] data) {
            this.data = data;
        }

        int u(int n) {
            int v = 0;
            for (int i = 0; i < n; i++, bit++) {
                v = v << 1 | (bit / 8 < data.length ? data[bit / 8] >> (7 - bit % 8) & 1 : 0);
            }
            return v;
        }

        int ue() {
            int zeros = 0;
            while (u(1) == 0 && zeros < 31) zeros++;
            return (1 << zeros) - 1 + u(zeros);
        }

        int se() {
            int k = ue();
            return (k & 1) == 1 ? (k + 1) / 2 : -k / 2;
        }

        void align() {
            bit = (bit + 7) / 8 * 8;
        }
    }
}
