/*
 * Stand-in for the device's H.264 video encoder (and for reading back what it wrote; this machine
 * has no video codec): a square YUV 4:2:0 planar frame becomes an H.264 baseline access unit in
 * Annex-B form. A frame that differs from the one before, or starts a group of 30, is an IDR
 * picture of I_PCM macroblocks (the samples as they are, which every H.264 decoder reads), led by
 * its SPS and PPS; an unchanged frame is a P picture of skipped macroblocks. decodeIdr reads such
 * an IDR picture back into the frame. TestApplicationLoader registers the encoder with
 * Robolectric's MediaCodec.
 */
package org.telegram.messenger;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

public final class AvcPcm {

    private static final int GOP = 30;

    private byte[] previous;
    private int frame;

    /** The encoder's state ends with its stream: an empty input (the end of stream) starts anew. */
    public void encode(ByteBuffer in, ByteBuffer out) {
        byte[] yuv = new byte[in.remaining()];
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

        void align() {
            bit = (bit + 7) / 8 * 8;
        }
    }
}
