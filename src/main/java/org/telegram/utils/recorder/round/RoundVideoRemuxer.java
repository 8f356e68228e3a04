/*
 * Writes a time range of a recorded mp4 into a RoundVideoMp4Writer, copying compressed video
 * samples where it can. copyRange first reads the track formats. findSyncSamples then finds the
 * sync sample at or before the start and the first one after it. If the start sits on a sync,
 * samples are copied directly; otherwise the frames up to the next sync, or up to the range end,
 * are re-encoded through RoundVideoTranscoder, and the rest is copied or re-encoded as well.
 * Audio, when requested, is copied after the video, and each pass opens its own MediaExtractor and
 * releases it in a finally block.
 */
package org.telegram.utils.recorder.round;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Stream-copies a range of an existing mp4 into the writer. Re-encodes leading frames when the trim start falls inside a GOP.
 *
 */
final class RoundVideoRemuxer {

    /**
     * 2 << 20 is 2,097,152 bytes (2 MiB); each copy pass allocates one direct buffer of this size
     * and reuses it for every sample it reads.
     */
    private static final int BUFFER_SIZE = 2 << 20;

    private RoundVideoRemuxer() {}

    /**
     * Settings handed to RoundVideoTranscoder when frames must be re-encoded; videoFrameRate is
     * also given to the writer in every mode.
     */
    static final class EncoderConfig {
        final int outputSize;
        final int videoBitrate;
        final int videoFrameRate;

        EncoderConfig(int outputSize, int videoBitrate, int videoFrameRate) {
            this.outputSize = outputSize;
            this.videoBitrate = videoBitrate;
            this.videoFrameRate = videoFrameRate;
        }
    }

    /**
     * startMs is the clamped start actually used, and durationMs is read from the writer after all
     * samples are written.
     */
    static final class Result {
        final long startMs;
        final long durationMs;
        final String mode; // copy | reencode-head | reencode-all | reencode-range-in-gop

        Result(long startMs, long durationMs, String mode) {
            this.startMs = startMs;
            this.durationMs = durationMs;
            this.mode = mode;
        }
    }

    /**
     * Write [startMs, endMs) to writer.
     */
    static Result copyRange(File src, RoundVideoMp4Writer writer, long startMs, long endMs, boolean hasAudio, EncoderConfig enc) throws IOException {
        // Negative starts clamp to 0, and an end before the start collapses to an empty range,
        // e.g. startMs 1500 and endMs 1000 give startUs = endUs = 1,500,000.
        final long startUs = Math.max(0, startMs * 1000L);
        final long endUs = Math.max(startUs, endMs * 1000L);

        final MediaFormat videoFormat;
        final MediaFormat audioFormat;
        // This extractor only reads track formats and is released before any sample is written.
        final MediaExtractor info = new MediaExtractor();
        try {
            info.setDataSource(src.getAbsolutePath());
            int videoInd = findTrack(info, true);
            int audioInd = findTrack(info, false);
            if (videoInd < 0 || (hasAudio && audioInd < 0)) {
                throw new IOException("Source file has no required tracks");
            }
            videoFormat = info.getTrackFormat(videoInd);
            audioFormat = hasAudio ? info.getTrackFormat(audioInd) : null;
        } finally {
            info.release();
        }
        // The audio format is set before the video format, which is chosen per mode below because
        // it depends on whether frames are re-encoded.
        writer.setEncoderFrameRate(enc.videoFrameRate);
        if (audioFormat != null) {
            writer.setTrackFormat(false, audioFormat);
        }

        final long[] gop = findSyncSamples(src, startUs, endUs);
        final long lastKey = gop[0], nextKey = gop[1];

        // MIN_VALUE means no sync sample at or before the start was found before endUs, which
        // includes the case where the first sync lies after startUs.
        if (lastKey == Long.MIN_VALUE) {
            throw new IOException("Trim range has no video sync sample");
        }

        final String mode;
        // Example with syncs at 0, 2 s and 4 s: a start of exactly 2,000,000 us copies straight
        // away, while a start of 2,500,000 us re-encodes with lastKey 2,000,000 and nextKey
        // 4,000,000.
        if (lastKey == startUs) {
            writer.setTrackFormat(true, videoFormat);
            copyVideo(src, writer, startUs, startUs, endUs);
            mode = "copy";
        } else {
            // Re-encode GOP prefix, then (if the codec config matches the source) stream-copy rest.
            final long decodeEndUs = Math.min(nextKey, endUs);
            final RoundVideoTranscoder.CollectingSink head = new RoundVideoTranscoder.CollectingSink();
            RoundVideoTranscoder.transcode(src, lastKey, startUs, decodeEndUs, enc.outputSize, enc.videoBitrate, enc.videoFrameRate, head);
            if (head.format == null || head.samples.isEmpty()) {
                throw new IOException("Re-encoded trim start produced no frames");
            }
            // When the head's csd-0 and csd-1 match the source's, one track format can describe
            // both the re-encoded and the copied samples.
            final boolean reuseSourceColumns = RoundVideoMp4Writer.sameCodecSpecificData(videoFormat, head.format, "csd-0", "csd-1");
            // The range ends inside the first GOP, so the head alone covers it and no source
            // sample is copied.
            if (decodeEndUs >= endUs) {
                writer.setTrackFormat(true, reuseSourceColumns ? videoFormat : head.format);
                writeCollected(writer, head, startUs);
                mode = "reencode-range-in-gop";
            } else if (reuseSourceColumns) {
                writer.setTrackFormat(true, videoFormat);
                writeCollected(writer, head, startUs);
                // Copying resumes at nextKey with the same -startUs offset, so the copied samples
                // follow the head on one timeline.
                copyVideo(src, writer, nextKey, startUs, endUs);
                mode = "reencode-head";
            } else {
                // In this branch the head is used only for the codec-data comparison; the whole
                // range is transcoded again, and the track format comes from the transcoder's
                // onFormat callback.
                final long base = startUs;
                RoundVideoTranscoder.transcode(src, lastKey, startUs, endUs, enc.outputSize, enc.videoBitrate, enc.videoFrameRate, new RoundVideoTranscoder.Sink() {
                    @Override
                    public void onFormat(MediaFormat format) throws IOException {
                        writer.setTrackFormat(true, format);
                    }
                    @Override
                    public void onSample(ByteBuffer data, MediaCodec.BufferInfo info) throws IOException {
                        writer.writeSample(true, data, info, -base);
                    }
                });
                mode = "reencode-all";
            }
        }

        // Audio is copied after the video in every mode, with the same start and offset.
        if (hasAudio) {
            copyAudio(src, writer, startUs, endUs);
        }
        return new Result(startUs / 1000L, writer.getDurationMs(), mode);
    }

    /**
     * Truncates the file to zero length, then deletes it; a failed truncation is ignored so that
     * deletion is still tried.
     */
    static void erase(File file) {
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(0);
        } catch (IOException ignore) {}
        if (file.exists()) file.delete();
    }

    /**
     * Pairs samples.get(i) with infos.get(i), so both lists must be the same length and already in
     * output order.
     */
    private static void writeCollected(RoundVideoMp4Writer writer, RoundVideoTranscoder.CollectingSink collected, long startUs) throws IOException {
        for (int i = 0; i < collected.samples.size(); i++) {
            writer.writeSample(true, collected.samples.get(i), collected.infos.get(i), -startUs);
        }
    }

    private static void copyVideo(File src, RoundVideoMp4Writer writer, long seekTo, long startUs, long endUs) throws IOException {
        final MediaExtractor video = new MediaExtractor();
        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        final ByteBuffer buffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
        try {
            video.setDataSource(src.getAbsolutePath());
            int track = findTrack(video, true);
            if (track < 0) {
                throw new IOException("Source track disappeared");
            }
            video.selectTrack(track);
            // The seek lands on the previous sync, so samples before seekTo are stepped over
            // without being read; when seekTo is itself a sync time, nothing is skipped.
            video.seekTo(seekTo, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            while (true) {
                long pts = video.getSampleTime();
                // Stops at end of stream (negative time) or at the first sample at or past endUs.
                if (pts < 0 || pts >= endUs) break;
                if (pts >= seekTo) {
                    ((Buffer) buffer).clear();
                    int size = video.readSampleData(buffer, 0);
                    if (size < 0) break;
                    int flags = video.getSampleFlags();
                    info.set(0, size, pts, flags);
                    // -startUs shifts timestamps so that a sample at startUs is written at time 0.
                    writer.writeSample(true, buffer, info, -startUs);
                }
                video.advance();
            }
        } finally {
            video.release();
        }
    }

    private static void copyAudio(File src, RoundVideoMp4Writer writer, long startUs, long endUs) throws IOException {
        final MediaExtractor audio = new MediaExtractor();
        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        final ByteBuffer buffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
        try {
            audio.setDataSource(src.getAbsolutePath());
            int trackA = findTrack(audio, false);
            if (trackA < 0) {
                throw new IOException("Source track disappeared");
            }
            audio.selectTrack(trackA);
            // The closest sync may lie before startUs; the loop below drops those samples, so no
            // written audio sample starts before the range.
            audio.seekTo(startUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            while (audio.getSampleTime() >= 0 && audio.getSampleTime() < startUs) {
                audio.advance();
            }
            while (true) {
                long pts = audio.getSampleTime();
                if (pts < 0 || pts >= endUs) break;
                ((Buffer) buffer).clear();
                int size = audio.readSampleData(buffer, 0);
                if (size < 0) break;
                info.set(0, size, pts, audio.getSampleFlags());
                writer.writeSample(false, buffer, info, -startUs);
                audio.advance();
            }
        } finally {
            audio.release();
        }
    }

    /**
     * Returns [lastKey, nextKey] GOP boundaries.
     */
    private static long[] findSyncSamples(File src, long startUs, long endUs) throws IOException {
        // Starts with no sync found and no next sync; the walk below narrows both.
        long lastKey = Long.MIN_VALUE, nextKey = Long.MAX_VALUE;
        final MediaExtractor index = new MediaExtractor();
        try {
            index.setDataSource(src.getAbsolutePath());
            int track = findTrack(index, true);
            if (track >= 0) {
                index.selectTrack(track);
                while (index.getSampleTime() >= 0) {
                    long sampleTimeUs = index.getSampleTime();
                    boolean sync = (index.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0;
                    // Samples at or after endUs end the scan, leaving nextKey at MAX_VALUE when no
                    // sync follows the start inside the range.
                    if (sampleTimeUs >= endUs) break;
                    // First sync strictly after startUs ends the prefix; the sync at startUs counts as the prefix itself.
                    if (sync) {
                        if (sampleTimeUs > startUs) {
                            nextKey = sampleTimeUs;
                            break;
                        }
                        // Each sync at or before startUs replaces the previous one, so lastKey
                        // ends as the last sync not after the start.
                        lastKey = sampleTimeUs;
                    }
                    index.advance();
                }
            }
        } finally {
            index.release();
        }
        return new long[]{lastKey, nextKey};
    }

    /**
     * Returns the index of the first track whose MIME starts with video/ or audio/, skipping
     * tracks without a MIME, or -1 if none match.
     */
    private static int findTrack(MediaExtractor extractor, boolean video) {
        String prefix = video ? "video/" : "audio/";
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(prefix)) {
                return i;
            }
        }
        return -1;
    }
}
