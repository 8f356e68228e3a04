/*
 * Stand-in for the device's MP4 muxer (Robolectric's MediaMuxer writes the samples' bytes as they
 * come): an H.264 video track's samples (Annex-B, as an encoder or MediaExtractor gives them) are
 * written at stop() as an MP4 file that media3 and a device read: ftyp, mdat with the NAL units
 * length-prefixed, and moov with the avcC from the format's csd-0/csd-1 or else from the first
 * sample's SPS and PPS, the samples' times and their sync samples (the key frame flag, or an IDR
 * unit). Listed in robolectric.properties.
 */
package org.telegram.messenger;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

@Implements(MediaMuxer.class)
public class ShadowMediaMuxerMp4 {

    private static final int TIMESCALE = 90000;

    private String path;
    private MediaFormat format;
    private byte[] sps, pps;
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();
    private final ArrayList<long[]> samples = new ArrayList<>(); // size, pts, sync

    /**
     * The format argument is ignored, so the file written is always MP4, whereas MediaMuxer writes
     * the container that the format names, such as WebM.
     */
    @Implementation
    protected void __constructor__(String path, int format) {
        this.path = path;
    }

    @Implementation
    protected int addTrack(MediaFormat format) {
        // Only one track is taken, and it must be H.264 video, with index 0 always returned;
        // MediaMuxer also accepts an audio track and gives each track its own index.
        if (this.format != null || !MediaFormat.MIMETYPE_VIDEO_AVC.equals(format.getString(MediaFormat.KEY_MIME))) {
            throw new IllegalArgumentException("this muxer writes one H.264 video track");
        }
        this.format = format;
        if (format.containsKey("csd-0") && format.containsKey("csd-1")) {
            sps = withoutStartCode(format.getByteBuffer("csd-0"));
            pps = withoutStartCode(format.getByteBuffer("csd-1"));
        }
        return 0;
    }

    /**
     * The rotation is dropped and the matrix written stays the identity, while MediaMuxer stores
     * the hint in the track's transform so that players turn the video.
     */
    @Implementation
    protected void setOrientationHint(int degrees) {
    }

    @Implementation
    protected void start() {
    }

    /**
     * The track index is not checked, and samples are taken even before start(); MediaMuxer throws
     * IllegalStateException when it has not been started and IllegalArgumentException for an
     * unknown track.
     */
    @Implementation
    protected void writeSampleData(int track, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        byte[] unit = new byte[info.size];
        ByteBuffer in = buffer.duplicate();
        in.position(info.offset);
        in.get(unit);
        int before = data.size();
        boolean sync = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
        for (int at = 0; at < unit.length; ) {
            int start = at + (unit[at + 2] == 1 ? 3 : 4), end = start;
            while (end + 2 < unit.length && !(unit[end] == 0 && unit[end + 1] == 0 && (unit[end + 2] == 1 || unit[end + 2] == 0 && end + 3 < unit.length && unit[end + 3] == 1))) end++;
            if (end + 2 >= unit.length) end = unit.length;
            int type = unit[start] & 0x1F;
            byte[] nal = java.util.Arrays.copyOfRange(unit, start, end);
            if (type == 7) {
                if (sps == null) sps = nal;
            } else if (type == 8) {
                if (pps == null) pps = nal;
            } else {
                sync |= type == 5;
                data.write(nal.length >>> 24);
                data.write(nal.length >>> 16);
                data.write(nal.length >>> 8);
                data.write(nal.length);
                data.write(nal, 0, nal.length);
            }
            at = end;
        }
        samples.add(new long[]{data.size() - before, info.presentationTimeUs, sync ? 1 : 0});
    }

    @Implementation
    protected void stop() throws IOException {
        if (format == null || sps == null || pps == null || samples.isEmpty()) {
            throw new IllegalStateException("nothing to write");
        }
        int width = format.getInteger(MediaFormat.KEY_WIDTH), height = format.getInteger(MediaFormat.KEY_HEIGHT);
        int n = samples.size();
        long[] durations = new long[n];
        for (int i = 0; i < n; i++) {
            long next = i + 1 < n ? samples.get(i + 1)[1] : samples.get(i)[1] + (n > 1 ? samples.get(i)[1] - samples.get(i - 1)[1] : 33_333);
            durations[i] = Math.max(1, (next - samples.get(i)[1]) * TIMESCALE / 1_000_000);
        }
        long sum = 0;
        for (long d : durations) sum += d;
        final long total = sum;
        long movieDuration = total * 1000 / TIMESCALE;

        byte[] ftyp = box("ftyp", out -> {
            out.writeBytes("isom");
            out.writeInt(512);
            out.writeBytes("isomiso2avc1mp41");
        });
        long mdatOffset = ftyp.length + 8;
        byte[] avcC = box("avcC", out -> {
            out.write(1);
            out.write(sps[1]);
            out.write(sps[2]);
            out.write(sps[3]);
            out.write(0xFF);
            out.write(0xE1);
            out.writeShort(sps.length);
            out.write(sps);
            out.write(1);
            out.writeShort(pps.length);
            out.write(pps);
        });
        byte[] stbl = box("stbl", out -> {
            out.write(box("stsd", o -> {
                o.writeInt(0);
                o.writeInt(1);
                o.write(box("avc1", a -> {
                    a.write(new byte[6]);
                    a.writeShort(1);
                    a.write(new byte[16]);
                    a.writeShort(width);
                    a.writeShort(height);
                    a.writeInt(0x00480000);
                    a.writeInt(0x00480000);
                    a.writeInt(0);
                    a.writeShort(1);
                    a.write(new byte[32]);
                    a.writeShort(0x18);
                    a.writeShort(-1);
                    a.write(avcC);
                }));
            }));
            out.write(box("stts", o -> {
                ArrayList<long[]> runs = new ArrayList<>();
                for (long d : durations) {
                    if (!runs.isEmpty() && runs.get(runs.size() - 1)[1] == d) runs.get(runs.size() - 1)[0]++;
                    else runs.add(new long[]{1, d});
                }
                o.writeInt(0);
                o.writeInt(runs.size());
                for (long[] run : runs) {
                    o.writeInt((int) run[0]);
                    o.writeInt((int) run[1]);
                }
            }));
            out.write(box("stss", o -> {
                int count = 0;
                for (long[] s : samples) count += (int) s[2];
                o.writeInt(0);
                o.writeInt(count);
                for (int i = 0; i < n; i++) if (samples.get(i)[2] == 1) o.writeInt(i + 1);
            }));
            out.write(box("stsc", o -> {
                o.writeInt(0);
                o.writeInt(1);
                o.writeInt(1);
                o.writeInt(n);
                o.writeInt(1);
            }));
            out.write(box("stsz", o -> {
                o.writeInt(0);
                o.writeInt(0);
                o.writeInt(n);
                for (long[] s : samples) o.writeInt((int) s[0]);
            }));
            out.write(box("stco", o -> {
                o.writeInt(0);
                o.writeInt(1);
                o.writeInt((int) mdatOffset);
            }));
        });
        byte[] moov = box("moov", out -> {
            out.write(box("mvhd", o -> {
                o.writeInt(0);
                o.writeInt(0);
                o.writeInt(0);
                o.writeInt(1000);
                o.writeInt((int) movieDuration);
                o.writeInt(0x00010000);
                o.writeShort(0x0100);
                o.write(new byte[10]);
                matrix(o);
                o.write(new byte[24]);
                o.writeInt(2);
            }));
            out.write(box("trak", t -> {
                t.write(box("tkhd", o -> {
                    o.writeInt(3);
                    o.writeInt(0);
                    o.writeInt(0);
                    o.writeInt(1);
                    o.writeInt(0);
                    o.writeInt((int) movieDuration);
                    o.write(new byte[8]);
                    o.writeShort(0);
                    o.writeShort(0);
                    o.writeShort(0);
                    o.writeShort(0);
                    matrix(o);
                    o.writeInt(width << 16);
                    o.writeInt(height << 16);
                }));
                t.write(box("mdia", m -> {
                    m.write(box("mdhd", o -> {
                        o.writeInt(0);
                        o.writeInt(0);
                        o.writeInt(0);
                        o.writeInt(TIMESCALE);
                        o.writeInt((int) total);
                        o.writeShort(0x55C4);
                        o.writeShort(0);
                    }));
                    m.write(box("hdlr", o -> {
                        o.writeInt(0);
                        o.writeInt(0);
                        o.writeBytes("vide");
                        o.write(new byte[12]);
                        o.writeBytes("VideoHandler");
                        o.write(0);
                    }));
                    m.write(box("minf", i -> {
                        i.write(box("vmhd", o -> {
                            o.writeInt(1);
                            o.write(new byte[8]);
                        }));
                        i.write(box("dinf", o -> o.write(box("dref", d -> {
                            d.writeInt(0);
                            d.writeInt(1);
                            d.write(box("url ", u -> u.writeInt(1)));
                        }))));
                        i.write(stbl);
                    }));
                }));
            }));
        });
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(ftyp);
            DataOutputStream header = new DataOutputStream(out);
            header.writeInt(8 + data.size());
            header.writeBytes("mdat");
            data.writeTo(out);
            out.write(moov);
        }
    }

    @Implementation
    protected void release() {
    }

    private static void matrix(DataOutputStream o) throws IOException {
        int[] m = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};
        for (int v : m) o.writeInt(v);
    }

    private static byte[] withoutStartCode(ByteBuffer buffer) {
        byte[] b = new byte[buffer.remaining()];
        buffer.duplicate().get(b);
        int skip = b.length > 4 && b[0] == 0 && b[1] == 0 && b[2] == 0 && b[3] == 1 ? 4 : b.length > 3 && b[0] == 0 && b[1] == 0 && b[2] == 1 ? 3 : 0;
        return java.util.Arrays.copyOfRange(b, skip, b.length);
    }

    private interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    private static byte[] box(String type, Body body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        body.write(out);
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        DataOutputStream w = new DataOutputStream(whole);
        w.writeInt(8 + bytes.size());
        w.writeBytes(type);
        bytes.writeTo(w);
        return whole.toByteArray();
    }
}
