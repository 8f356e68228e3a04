/*
 * Stand-in for the device's media framework reading a video's audio (Robolectric's MediaExtractor
 * and MediaCodec only play back what a test registers): opening a path reads the file's tracks
 * with media3's Mp4Extractor and hands them to Robolectric's extractor (format with rate, channels
 * and duration; the samples one after another). Raw PCM tracks ("audio/raw", e.g. 'sowt' in an
 * MP4 such as stubs/gallery/talk.mp4) get a decoder that passes the samples through, as a device's
 * PCM decoder does. Listed in robolectric.properties.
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
    }

    @Implementation
    @Override
    protected void setDataSource(String path) {
        // each opening gets its own key: Robolectric's extractor adds, never replaces, a key's tracks
        String key = path + "#" + (++opened);
        try {
            for (Track track : read(new File(path))) {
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
}
