/*
 * Stand-in for the device's media framework reading a video's audio (Robolectric's MediaExtractor
 * and MediaCodec only play back what a test registers): opening a path reads the file's tracks
 * with media3's Mp4Extractor and hands them to Robolectric's extractor (format with rate, channels
 * and duration; the samples one after another). Raw PCM tracks ("audio/raw", e.g. 'sowt' in an
 * MP4 such as stubs/gallery/talk.mp4) get a decoder that passes the samples through, as a device's
 * PCM decoder does. A file with a video track is read sample by sample instead (each track's
 * samples with their times and sync flags; seeking to a sync sample), as a device's extractor
 * reads a recorded round video. Listed in robolectric.properties.
 */
package org.telegram.messenger;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.DataReader;
import androidx.media3.common.Format;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.extractor.DefaultExtractorInput;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;
import androidx.media3.extractor.mp4.Mp4Extractor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

@Implements(MediaExtractor.class)
public class ShadowMediaExtractorMp4 extends ShadowMediaExtractor {

    private static int opened;

    /** One track of a file: its format and its samples joined. */
    public static class Track {
        public Format format;
        public long durationUs = C.TIME_UNSET;
        public final ByteArrayOutputStream samples = new ByteArrayOutputStream();
        final ArrayList<long[]> meta = new ArrayList<>(); // time, flags, size, offset
        private byte[] joined;

        /** The bytes of sample i. */
        public byte[] sample(int i) {
            if (joined == null) joined = samples.toByteArray();
            long[] m = meta.get(i);
            return java.util.Arrays.copyOfRange(joined, (int) m[3], (int) (m[3] + m[2]));
        }

        /** The last sync sample at or before the time. */
        public int syncAt(long timeUs) {
            int found = 0;
            for (int i = 0; i < meta.size(); i++) {
                if ((meta.get(i)[1] & C.BUFFER_FLAG_KEY_FRAME) != 0 && meta.get(i)[0] <= timeUs) found = i;
            }
            return found;
        }
    }

    /** The tracks of a file with video, read here sample by sample; null otherwise. */
    private ArrayList<Track> own;
    private int selected = -1, sample;

    @Implementation
    @Override
    protected void setDataSource(String path) {
        // each opening gets its own key: Robolectric's extractor adds, never replaces, a key's tracks
        String key = path + "#" + (++opened);
        try {
            ArrayList<Track> tracks = read(new File(path));
            for (Track track : tracks) {
                if (track.format.sampleMimeType != null && track.format.sampleMimeType.startsWith("video/")) {
                    own = tracks;
                    return;
                }
            }
            for (Track track : tracks) {
                if (track.format.sampleMimeType == null || !track.format.sampleMimeType.startsWith("audio/")) {
                    continue;
                }
                MediaFormat format = MediaFormat.createAudioFormat(track.format.sampleMimeType, track.format.sampleRate, track.format.channelCount);
                if (track.durationUs != C.TIME_UNSET) {
                    format.setLong(MediaFormat.KEY_DURATION, track.durationUs);
                }
                ShadowMediaExtractor.addTrack(DataSource.toDataSource(key), format, track.samples.toByteArray());
                if ("audio/raw".equals(track.format.sampleMimeType)) {
                    ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
                }
            }
        } catch (IOException ignore) {
            // not a file media3 reads: no tracks, as for a file without audio
        }
        super.setDataSource(key);
    }

    /** The tracks of an MP4 file, read to its end. */
    public static ArrayList<Track> read(File file) throws IOException {
        ArrayList<Track> tracks = new ArrayList<>();
        Extractor extractor = new Mp4Extractor();
        extractor.init(new ExtractorOutput() {
            @Override
            public TrackOutput track(int id, int type) {
                Track track = new Track();
                tracks.add(track);
                return new TrackOutput() {
                    @Override
                    public void durationUs(long durationUs) {
                        track.durationUs = durationUs;
                    }

                    @Override
                    public void format(Format format) {
                        track.format = format;
                    }

                    @Override
                    public int sampleData(DataReader input, int length, boolean allowEndOfInput, int part) throws IOException {
                        byte[] bytes = new byte[length];
                        int read = input.read(bytes, 0, length);
                        if (read == C.RESULT_END_OF_INPUT) {
                            return read;
                        }
                        track.samples.write(bytes, 0, read);
                        return read;
                    }

                    @Override
                    public void sampleData(ParsableByteArray data, int length, int part) {
                        track.samples.write(data.getData(), data.getPosition(), length);
                        data.skipBytes(length);
                    }

                    @Override
                    public void sampleMetadata(long timeUs, int flags, int size, int offset, CryptoData cryptoData) {
                        track.meta.add(new long[]{timeUs, flags, size, track.samples.size() - offset - size});
                    }
                };
            }

            @Override
            public void endTracks() {
            }

            @Override
            public void seekMap(SeekMap seekMap) {
                for (Track track : tracks) {
                    if (track.durationUs == C.TIME_UNSET) {
                        track.durationUs = seekMap.getDurationUs();
                    }
                }
            }
        });
        PositionHolder position = new PositionHolder();
        long at = 0;
        int result = Extractor.RESULT_SEEK;
        while (result != Extractor.RESULT_END_OF_INPUT) {
            FileDataSource source = new FileDataSource();
            try {
                long length = source.open(new DataSpec(Uri.fromFile(file), at, C.LENGTH_UNSET));
                DefaultExtractorInput input = new DefaultExtractorInput(source, at, length == C.LENGTH_UNSET ? C.LENGTH_UNSET : at + length);
                do {
                    result = extractor.read(input, position);
                } while (result == Extractor.RESULT_CONTINUE);
                at = position.position;
            } finally {
                source.close();
            }
        }
        extractor.release();
        return tracks;
    }

    @Implementation
    @Override
    protected int getTrackCount() {
        return own != null ? own.size() : super.getTrackCount();
    }

    @Implementation
    @Override
    protected MediaFormat getTrackFormat(int index) {
        if (own == null) {
            return super.getTrackFormat(index);
        }
        Format f = own.get(index).format;
        MediaFormat format = f.sampleMimeType.startsWith("video/") ? MediaFormat.createVideoFormat(f.sampleMimeType, f.width, f.height)
                : MediaFormat.createAudioFormat(f.sampleMimeType, f.sampleRate, f.channelCount);
        for (int i = 0; i < f.initializationData.size(); i++) {
            format.setByteBuffer("csd-" + i, java.nio.ByteBuffer.wrap(f.initializationData.get(i)));
        }
        if (own.get(index).durationUs != C.TIME_UNSET) {
            format.setLong(MediaFormat.KEY_DURATION, own.get(index).durationUs);
        }
        return format;
    }

    @Implementation
    @Override
    protected void selectTrack(int index) {
        if (own == null) {
            super.selectTrack(index);
            return;
        }
        selected = index;
        sample = 0;
    }

    @Implementation
    @Override
    protected int getSampleTrackIndex() {
        return own == null ? super.getSampleTrackIndex() : selected >= 0 && sample < own.get(selected).meta.size() ? selected : -1;
    }

    @Implementation
    protected long getSampleTime() {
        return getSampleTrackIndex() < 0 || own == null ? -1 : own.get(selected).meta.get(sample)[0];
    }

    @Implementation
    protected int getSampleFlags() {
        return getSampleTrackIndex() < 0 || own == null ? 0 : (own.get(selected).meta.get(sample)[1] & C.BUFFER_FLAG_KEY_FRAME) != 0 ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
    }

    @Implementation
    @Override
    protected int readSampleData(java.nio.ByteBuffer buffer, int offset) {
        if (own == null) {
            return super.readSampleData(buffer, offset);
        }
        if (getSampleTrackIndex() < 0) {
            return -1;
        }
        long[] m = own.get(selected).meta.get(sample);
        // as a device's extractor: written from the offset up to the buffer's capacity, whatever
        // its limit; a sample that doesn't fit is refused
        if (m[2] > buffer.capacity() - offset) {
            throw new IllegalArgumentException("sample of " + m[2] + " bytes, buffer of " + (buffer.capacity() - offset));
        }
        buffer.limit(buffer.capacity()).position(offset);
        buffer.put(own.get(selected).sample(sample));
        buffer.position(offset).limit(offset + (int) m[2]);
        return (int) m[2];
    }

    @Implementation
    @Override
    protected boolean advance() {
        if (own == null) {
            return super.advance();
        }
        sample++;
        return getSampleTrackIndex() >= 0;
    }

    /** To the sync sample at or before the time (SEEK_TO_PREVIOUS_SYNC), after it (NEXT) or nearest (CLOSEST). */
    @Implementation
    protected void seekTo(long timeUs, int mode) {
        if (own == null || selected < 0) {
            return;
        }
        ArrayList<long[]> meta = own.get(selected).meta;
        int before = own.get(selected).syncAt(timeUs), after = -1;
        for (int i = before + 1; i < meta.size() && after < 0; i++) {
            if ((meta.get(i)[1] & C.BUFFER_FLAG_KEY_FRAME) != 0 && meta.get(i)[0] > timeUs) after = i;
        }
        if (mode == MediaExtractor.SEEK_TO_NEXT_SYNC) {
            sample = after >= 0 ? after : meta.size();
        } else if (mode == MediaExtractor.SEEK_TO_CLOSEST_SYNC && after >= 0 && meta.get(after)[0] - timeUs < timeUs - meta.get(before)[0]) {
            sample = after;
        } else {
            sample = before;
        }
    }
}
