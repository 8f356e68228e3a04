/*
 * Produces timed caption segments for a video's audio by decoding it to 16 kHz mono PCM and
 * passing it to the on-device recognizer in 30-second chunks. The constructor first probes the
 * start of the range on a background thread to find a recognition route, keeping a one-entry
 * static cache keyed by source key and range start. After that, start() drives pump(), which picks
 * the next unfinished chunk around the playback position. recognize() decodes that chunk off the
 * main thread and chooses its cut points, and transcribe() feeds it to the recognizer. rebuild()
 * merges every chunk's kept words and build() turns them into width-limited lines. Worker results
 * are posted back to the UI thread and dropped once generation has moved on, and destroy() closes
 * any stream sources still being read.
 */
package org.telegram.ui.Stories.recorder;

import android.media.MediaCodec;
import android.media.MediaDataSource;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSpec;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.FileStreamLoadOperation;
import org.telegram.messenger.Utilities;
import org.telegram.ui.Dictation.DictationAsr;
import org.telegram.ui.Dictation.DictationController;

/**
 * Auto captions for story videos and opened stories.
 * Audio is decoded and recognized on the device (see {@link DictationAsr})
 * in 30-second chunks that follow the playhead. The model is downloaded
 * on first use unless it is already there.
 */
public class StoryCaptions {

    /**
     * One caption line. start and end get build()'s offset added; words holds four ints per word,
     * with text positions relative to this segment's text and absolute times.
     */
    public static class Segment {
        public long start, end;   // milliseconds from the start of the source
        public CharSequence text;
        public int[] words;       // quadruples (start in text, end in text, start ms, end ms)
        /**
         * build() still recomputes end for an edited segment; only text and words are frozen.
         */
        public boolean edited;    // user edited; recognition leaves its text alone
    }

    /**
     * Where the captions come from: a local file, or a document streamed
     * through Telegram's own loader. The key identifies the content, so the
     * detected language can be reused for the same source.
     */
    public interface Source {
        /**
         * Must be stable for the same content, because it feeds the static route cache together
         * with the range start.
         */
        String key();
        /** Wires the source into the extractor and returns what must be closed afterwards, if anything. */
        Closeable open(MediaExtractor extractor) throws IOException;
    }

    /**
     * The key mixes path, length and modification time, so a rewritten file at the same path
     * misses the route cache. No closeable is returned because the extractor reads the path
     * itself.
     */
    public static Source fromFile(File file) {
        final String path = file.getAbsolutePath();
        return new Source() {
            @Override
            public String key() {
                return path + "|" + file.length() + "|" + file.lastModified();
            }

            @Override
            public Closeable open(MediaExtractor extractor) throws IOException {
                extractor.setDataSource(path);
                return null;
            }
        };
    }

    /** Null when the uri carries no positive size. */
    public static Source fromStream(Uri uri) {
        // Reads the declared byte size from the uri's size query parameter; StreamSource relies on
        // it for getSize() and its end-of-data check, so without a positive value no source is
        // made.
        final Long known = uri == null ? null : Utilities.parseLong(uri.getQueryParameter("size"));
        if (known == null || known <= 0) return null;
        return new Source() {
            @Override
            public String key() {
                // Keyed by the id query parameter and size rather than by the whole uri.
                return "tg|" + uri.getQueryParameter("id") + "|" + known;
            }

            @Override
            public Closeable open(MediaExtractor extractor) throws IOException {
                // Each open makes a fresh StreamSource; returning it lets decode() register it for
                // destroy() and close it when the decode ends.
                final StreamSource stream = new StreamSource(uri, known);
                extractor.setDataSource(stream);
                return stream;
            }
        };
    }

    /** Recognition work, one 30-second chunk at a time. */
    private static final long CHUNK_MS = 30_000;
    /** Longest stretch of audio a single decode reads. */
    private static final long MAX_DURATION_MS = 600_000;
    /** Lengths of audio probed for the spoken language, shortest first. */
    private static final long[] DETECT_MS = {CHUNK_MS, CHUNK_MS * 3};
    /** Chunk cuts are placed at the quietest moment within this of the nominal time. */
    private static final long CUT_SEARCH_MS = 2_000;
    /** A range that ends within this past a probe window is probed whole. */
    private static final long RANGE_SLACK_MS = 500;
    /** Extra audio on each side of a chunk so words at the cuts are heard whole. */
    private static final long OVERLAP_MS = 1_500;
    /** A silence longer than this between words ends a phrase. */
    private static final long MAX_WORD_GAP_MS = 700;
    /** How long a line stays up after its last word. */
    private static final long SEGMENT_TAIL_MS = 300;

    // Fallback wrapping width in characters when no layout measurer is supplied.
    private static final int MAX_SEGMENT_CHARS = 36;

    /**
     * Rebuilt in place by build(); the same list instance is handed to the listener each time.
     */
    private final ArrayList<Segment> segments = new ArrayList<>();
    private final Source file;
    /**
     * Source key plus the constructor's rangeStart, compared with cacheKey to skip detection.
     */
    private final String key;
    /**
     * Run on the UI thread when detection finds a route; not run when the route comes from the
     * cache.
     */
    private final Runnable onAvailable;
    /**
     * Closeables of decodes in progress, added and removed by worker threads and drained by
     * destroy().
     */
    private final Set<Closeable> activeSources = Collections.synchronizedSet(new HashSet<>());

    /**
     * Null until detection finds speech in a language with a model; gates start(), pump() and
     * isAvailable().
     */
    private DictationAsr.Route route;
    private float maxLineWidth;
    private Listener listener;
    private Measurer measurer;
    private long rangeStart;
    /**
     * A rangeEnd not after rangeStart means open-ended, and pump() then runs to the detected end
     * of audio.
     */
    private long rangeEnd;
    private boolean started;
    /** Chunks to recognize past the position; -1 for the whole range. */
    private int lookahead = -1;
    /**
     * Supplies the playhead in ms; without it pump() treats rangeStart as the position.
     */
    private Position position;

    // One chunk's recognized text and its word entries.
    private static final class Chunk {
        /**
         * Set when recognition finished, when the chunk had no usable audio, or when it failed
         * after earlier success; stop() drops chunks without it.
         */
        boolean done;
        /**
         * Only this chunk's kept words joined together; the positions in words point into it.
         */
        String text;
        int[] words;
    }

    /**
     * Keyed by chunk index; a TreeMap so rebuild() joins chunks in time order.
     */
    private final TreeMap<Integer, Chunk> chunks = new TreeMap<>();
    /**
     * Chosen cut time in ms per boundary: entry i is the start of chunk i and the end of chunk
     * i-1, so neighbours share one cut and a word is neither kept twice nor lost.
     */
    private final HashMap<Integer, Long> cuts = new HashMap<>();
    /**
     * Lowest audio end seen so far in ms, MAX_VALUE until a decode comes up short; chunks starting
     * at or past it count as done.
     */
    private long fileEnd = Long.MAX_VALUE;
    /**
     * Separates a failure before any result, which reports onFailed, from a later one, which marks
     * the chunk done and moves on.
     */
    private boolean anyRecognized;
    /**
     * One chunk at a time: true from recognize() until its final result or failure, and cleared by
     * stop().
     */
    private boolean busy;
    /**
     * Keeps the final onSegments(done = true) to one call per start().
     */
    private boolean reportedDone;
    private Runnable cancel;
    /**
     * Registered with DictationAsr while the model is missing; relays download progress until
     * stopProgress() removes it.
     */
    private Runnable progressListener;

    /**
     * Checked by worker threads and UI callbacks so work finishing after destroy() is dropped.
     */
    private boolean destroyed;

    /**
     * One-entry cache: the last key whose detection succeeded, with its route, so reopening the
     * same source and range skips probing.
     */
    private static String cacheKey;
    private static DictationAsr.Route cacheRoute;

    public interface Measurer {
        /**
         * Width of text in the same units as the maxLineWidth passed to setLine().
         */
        float width(CharSequence text);
    }

    public interface Position {
        long get();
    }

    /**
     * onSegments gets the live segments list, with done true once nothing more is targeted.
     * onDownload(false, 0, 0) ends a download wait. onFailed comes when nothing could be
     * recognized, after which started is false.
     */
    public interface Listener {
        void onSegments(ArrayList<Segment> segments, boolean done);
        void onDownload(boolean active, long progress, long size);
        void onFailed();
    }

    public StoryCaptions(File file, long rangeStart, long rangeEnd, Runnable onAvailable) {
        this(fromFile(file), rangeStart, rangeEnd, onAvailable);
    }

    /**
     * Uses the cached route at once when the key matches, without running onAvailable; otherwise
     * starts detection on a worker thread.
     */
    public StoryCaptions(Source file, long rangeStart, long rangeEnd, Runnable onAvailable) {
        this.file = file;
        this.onAvailable = onAvailable;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        key = file.key() + "|" + rangeStart;
        if (key.equals(cacheKey)) {
            route = cacheRoute;
            return;
        }
        // Copies for the thread, since start() can change the fields later.
        final long startedAt = rangeStart;
        final long endedAt = rangeEnd;
        new Thread(() -> {
            DictationAsr.Route detected = null;
            try {
                // Receives the first decoded timestamp from decode(); detection does not read it
                // back.
                long[] offset = {startedAt};
                for (long windowMs : DETECT_MS) {
                    // A range that fits in this window is probed whole.
                    boolean fitsClip = endedAt > startedAt && endedAt <= startedAt + windowMs + RANGE_SLACK_MS;
                    long at = SystemClock.elapsedRealtime();
                    float[] probe = decode(file, startedAt, fitsClip ? endedAt : startedAt + windowMs, offset);
                    float peak = 0;
                    // Peak over every seventh sample, only for the log line; 16 samples make one
                    // millisecond at 16 kHz.
                    for (int i = 0; probe != null && i < probe.length; i += 7) {
                        peak = Math.max(peak, Math.abs(probe[i]));
                    }
                    FileLog.d("Dictation: captions: " + (probe == null ? "no audio" : probe.length / 16 + " ms of audio (peak " + Math.round(peak * 100) + "%)") + " from " + startedAt + " ms, decoded in " + (SystemClock.elapsedRealtime() - at) + " ms");
                    // No audio, or destroyed meanwhile: stop probing with no route.
                    if (probe == null || destroyed) break;
                    detected = DictationAsr.detectRoute(probe);
                    // Stops on a found route, when the whole range was already probed, or when
                    // audio ran out more than CUT_SEARCH_MS before the window's end, since a
                    // longer window would hear nothing more. Example: 30 s window, 25 s decoded:
                    // 25000 < 28000, so the 90 s probe is skipped.
                    if (detected != null || fitsClip || probe.length / 16 < windowMs - CUT_SEARCH_MS) {
                        break;
                    }
                    // Nothing recognized in a full window: try the longer one.
                }
                FileLog.d("Dictation: captions: " + (detected != null ? "can be made, " + detected : "can't be made (no speech in a language with a model)"));
            } catch (Throwable e) {
                FileLog.e("Dictation: captions: can't hear the video", e);
            }
            DictationAsr.Route found = detected;
            // The result is applied on the UI thread, where route is read.
            AndroidUtilities.runOnUIThread(() -> {
                // The cache is filled even after destroy(), so a new instance for the same source
                // and range reuses the route.
                if (found != null) {
                    cacheKey = key;
                    cacheRoute = found;
                }
                if (destroyed) {
                    return;
                }
                route = found;
                if (found != null && onAvailable != null) {
                    onAvailable.run();
                }
            });
        }, "StoryCaptions").start();
    }

    public boolean isAvailable() {
        return route != null;
    }

    public boolean isModelReady() {
        // True when the route's model is loaded or already on disk, so recognition needs no
        // download.
        return route != null && (DictationAsr.isLoaded(route.model) || DictationAsr.isDownloaded(route.model));
    }

    public String languageName() {
        return route == null ? "" : DictationController.languageName(route.first());
    }

    public boolean isStarted() {
        return started;
    }

    /** Pass -1 to recognize the whole range, or n >= 0 for the chunk at the position and n chunks past it. */
    public void setLookahead(int chunks) {
        // Read by pump() at every pick, so a change applies from the next chunk on.
        lookahead = chunks;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    /**
     * The listener is stored even without a route, but nothing starts then; call again after
     * onAvailable. These ranges replace the constructor's, though key keeps the old start.
     * Segments already built are sent right away.
     */
    public void start(long rangeStart, long rangeEnd, Listener listener) {
        this.listener = listener;
        if (!isAvailable()) {
            return;
        }
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        started = true;
        // Allows a new final report after a restart.
        reportedDone = false;
        if (!segments.isEmpty()) {
            listener.onSegments(segments, false);
        }
        pump();
    }

    /**
     * Negative times clamp to chunk 0; for example 65000 ms is chunk 2.
     */
    private static int chunkOf(long ms) {
        return (int) (Math.max(0, ms) / CHUNK_MS);
    }

    /**
     * Chunks starting at or past fileEnd count as done. Example: fileEnd 45000 leaves chunk 1
     * (30000) to do while chunk 2 (60000) is done.
     */
    private boolean isDone(int index) {
        Chunk existing = chunks.get(index);
        return existing != null && existing.done || index * CHUNK_MS >= fileEnd;
    }

    /**
     * Whether captions for this moment are still being made; nudges recognition if so.
     */
    public boolean isPendingAt(long ms) {
        // False when the chunk covering ms is finished or captions are not running.
        if (!started || destroyed || isDone(chunkOf(ms))) return false;
        // Lets a jump of the playhead start its chunk when nothing is busy.
        pump();
        return true;
    }

    /** Picks the next chunk to recognize, or reports that everything is done. */
    private void pump() {
        // Only one chunk is recognized at a time; the next pump() comes from that chunk's
        // completion.
        if (!started || busy || destroyed || route == null) {
            return;
        }
        final int first = chunkOf(rangeStart);
        // Last chunk index: from rangeEnd for a closed range, otherwise from fileEnd once known,
        // else unbounded. Example: rangeEnd 65000 gives chunkOf(64999) = 2.
        final int last = rangeEnd > rangeStart ? chunkOf(rangeEnd - 1) : fileEnd == Long.MAX_VALUE ? Integer.MAX_VALUE : chunkOf(fileEnd - 1);
        int at = chunkOf(position != null ? position.get() : rangeStart);
        int target = -1;
        // The chunk under the playhead always comes first, even outside the range.
        if (!isDone(at)) {
            target = at;
        } else if (lookahead >= 0) {
            // Lookahead mode checks only the next lookahead chunks, stopping at fileEnd; if all
            // are done it returns without a final report, since a later position may need more.
            for (int i = at + 1; i <= at + lookahead && target < 0 && i * CHUNK_MS < fileEnd; i++) {
                if (!isDone(i)) target = i;
            }
            if (target < 0) return;
        } else {
            // Whole-range mode scans from the playhead to last, then wraps to the chunks before
            // the playhead.
            for (int i = Math.max(first, at); i <= last && target < 0 && i * CHUNK_MS < fileEnd; i++) {
                if (!isDone(i)) target = i;
            }
            for (int i = first; i < at && i <= last && target < 0; i++) {
                if (!isDone(i)) target = i;
            }
        }
        // Nothing left to do: report the final state once.
        if (target < 0) {
            if (!reportedDone && listener != null) {
                reportedDone = true;
                listener.onSegments(segments, true);
            }
            return;
        }
        recognize(target);
    }

    /**
     * The middle of the lowest-energy 100 ms window in [from, to), in samples.
     */
    private static int quietest(float[] samples, int from, int to) {
        // Slides 100 ms frames in 50 ms steps and keeps the middle of the frame with the lowest
        // sum of squares; a range shorter than one frame returns the clamped midpoint.
        final int frame = 16 * 100; // 100 ms
        from = Math.max(0, from);
        to = Math.min(samples.length, to);
        int best = Math.max(0, Math.min(samples.length, (from + to) / 2));
        double bestEnergy = Double.MAX_VALUE;
        // Example: from 0, to 3200 samples checks frames at 0, 800 and 1600, returning 800, 1600
        // or 2400.
        for (int at = from; at + frame <= to; at += frame / 2) {
            double energy = 0;
            for (int i = at; i < at + frame; i++) {
                energy += samples[i] * samples[i];
            }
            if (energy < bestEnergy) {
                bestEnergy = energy;
                best = at + frame / 2;
            }
        }
        return best;
    }

    /**
     * Decodes the chunk with CUT_SEARCH_MS and OVERLAP_MS added on each side on a worker thread,
     * picks its cuts, and back on the UI thread records them and starts transcription.
     */
    private void recognize(int index) {
        busy = true;
        // Captured so results arriving after stop() are ignored.
        final int gen = generation;
        final long nominalStart = index * CHUNK_MS;
        final long nominalEnd = nominalStart + CHUNK_MS;
        // Cuts already chosen for neighbouring chunks are reused so both sides of a boundary
        // agree.
        final Long knownStart = cuts.get(index);
        final Long knownEnd = cuts.get(index + 1);
        new Thread(() -> {
            float[] samples = null;
            long[] actual = {nominalStart};
            // Example: chunk 1 (30000..60000) decodes 26500..63500 ms.
            long audioStart = Math.max(0, nominalStart - CUT_SEARCH_MS - OVERLAP_MS);
            long audioEnd = nominalEnd + CUT_SEARCH_MS + OVERLAP_MS;
            try {
                samples = decode(file, audioStart, audioEnd, actual);
            } catch (Throwable e) {
                FileLog.e("Dictation: captions: can't hear the video", e);
            }
            long cutStart = nominalStart;
            long cutEnd = nominalEnd;
            long found = Long.MAX_VALUE;
            long offset = nominalStart;
            float[] pcm = null;
            if (samples != null) {
                // decode() may start a little before or after audioStart; all sample indices below
                // are relative to this first kept timestamp, at 16 samples per ms.
                long sampleOffset = actual[0];
                long audioExtent = sampleOffset + (long) samples.length / 16;
                // Audio ending more than a second before the requested end marks the end of the
                // file.
                if (audioExtent < audioEnd - 1_000) {
                    found = audioExtent;
                }
                // Start cut: chunk 0 begins at the first decoded audio; other chunks use the cut
                // shared with the previous chunk, or else the quietest moment within CUT_SEARCH_MS
                // of the nominal start.
                long actualStart = index == 0 ? sampleOffset : knownStart != null ? knownStart : sampleOffset + quietest(
                    samples,
                    (int) (nominalStart - CUT_SEARCH_MS - sampleOffset) * 16,
                    (int) (nominalStart + CUT_SEARCH_MS - sampleOffset) * 16
                ) / 16;
                // End cut: the end of audio if it comes before the search window closes, else the
                // shared cut, else the quietest moment around the nominal end.
                long actualEnd = found <= nominalEnd + CUT_SEARCH_MS
                    ? found
                    : knownEnd != null
                    ? knownEnd
                    : sampleOffset + quietest(samples, (int) (nominalEnd - CUT_SEARCH_MS - sampleOffset) * 16, (int) (nominalEnd + CUT_SEARCH_MS - sampleOffset) * 16) / 16;
                // Both cuts are clamped into the decoded audio, with cutEnd never before cutStart.
                cutStart = Math.max(sampleOffset, Math.min(sampleOffset + samples.length / 16, actualStart));
                cutEnd = Math.max(cutStart, Math.min(sampleOffset + samples.length / 16, actualEnd));
                // The recognizer gets OVERLAP_MS beyond each cut so boundary words are heard
                // whole; words in the overlap are later dropped by their middle.
                int from = (int) Math.max(0, Math.min(samples.length, (cutStart - OVERLAP_MS - sampleOffset) * 16));
                int to = (int) Math.max(from, Math.min(samples.length, (cutEnd + OVERLAP_MS - sampleOffset) * 16));
                // Absolute ms of pcm's first sample; the recognizer's word times are relative to
                // it.
                offset = sampleOffset + from / 16;
                // A span under 100 ms yields no pcm, and the chunk is then marked done without
                // recognition.
                if (cutEnd - cutStart >= 100) {
                    pcm = Arrays.copyOfRange(samples, from, to);
                }
            }
            float[] chunkPcm = pcm;
            long chunkStart = cutStart;
            long chunkEnd = cutEnd;
            long chunkOffset = offset;
            // Without samples, audio is taken to end where this decode began; otherwise found,
            // which stays MAX_VALUE when the decode reached its requested end.
            long endOfAudio = samples == null ? audioStart : found;
            AndroidUtilities.runOnUIThread(() -> {
                if (destroyed || gen != generation) return;
                if (endOfAudio != Long.MAX_VALUE) {
                    // fileEnd only shrinks, and is at least 1 so no audio at time 0 still reads as
                    // ended in the check below.
                    fileEnd = Math.min(fileEnd, Math.max(endOfAudio, 1));
                }
                Chunk chunk = new Chunk();
                // Registered before transcription so rebuild() includes its partial results.
                chunks.put(index, chunk);
                if (chunkPcm == null) {
                    chunk.done = true;
                    busy = false;
                    // No audio from the very start and nothing recognized: captions stop with
                    // onFailed; otherwise move on.
                    if (index == 0 && fileEnd <= 1 && !anyRecognized && listener != null) {
                        started = false;
                        listener.onFailed();
                    } else {
                        pump();
                    }
                    return;
                }
                // Shares this chunk's cuts with its neighbours; no end cut is stored at the end of
                // the audio.
                cuts.put(index, chunkStart);
                if (chunkEnd < fileEnd) {
                    cuts.put(index + 1, chunkEnd);
                }
                // The last chunk keeps everything to the end and the first everything before its
                // end cut; otherwise a word stays only with the chunk whose span holds its middle.
                long keepTo = chunkEnd >= fileEnd ? Long.MAX_VALUE : chunkEnd;
                long keepFrom = index == 0 ? Long.MIN_VALUE : chunkStart;
                transcribe(chunk, chunkPcm, chunkOffset, keepFrom, keepTo, gen);
            });
        }, "StoryCaptions").start();
    }

    /**
     * Runs the recognizer on one chunk and rewrites each partial or final result into the chunk's
     * kept words; while the model is missing it also relays download progress.
     */
    private void transcribe(Chunk chunk, float[] pcm, long offset, long keepFrom, long keepTo, int gen) {
        DictationAsr.Model model = route.model;
        // One progress listener per session, added only while the model is neither loaded nor
        // downloaded.
        if (listener != null && progressListener == null && !DictationAsr.isLoaded(model) && !DictationAsr.isDownloaded(model)) {
            long[] bytes = new long[2];
            progressListener = () -> {
                if (listener == null || progressListener == null) {
                    return;
                }
                if (DictationAsr.isDownloading(model)) {
                    // missingProgress fills bytes, which are passed on as progress and size.
                    DictationAsr.missingProgress(bytes);
                    listener.onDownload(true, bytes[0], bytes[1]);
                } else if (DictationAsr.isDownloaded(model)) {
                    stopProgress();
                }
            };
            DictationAsr.addListener(progressListener);
        }
        // Taken before transcribe() so the check below can tell whether a callback already ended
        // the download wait.
        Runnable progress = progressListener;
        cancel = DictationAsr.transcribe(pcm, route, (text, words, done) -> {
            // May arrive several times, with done set on the last result.
            if (destroyed || gen != generation) return;
            // Any result means the model is usable, so the download report ends.
            stopProgress();
            // Null text is a failure: before any success it stops captions; later it marks the
            // chunk done so the rest goes on.
            if (text == null) {
                cancel = null;
                busy = false;
                if (!anyRecognized) {
                    started = false;
                    if (listener != null) {
                        listener.onFailed();
                    }
                } else {
                    chunk.done = true;
                    pump();
                }
                return;
            }
            anyRecognized = true;
            // Keep only the words whose middle falls within this chunk's own span.
            StringBuilder sb = new StringBuilder();
            int[] rebased = new int[words == null ? 0 : words.length];
            int n = 0;
            int prevStart = -1;
            // Example: offset 26500 and a word at 3500..3900 ms in the pcm has middle 30200; with
            // keepFrom 30000 it is kept and stored as 30000..30400.
            for (int i = 0; words != null && i + 3 < words.length; i += 4) {
                long mid = offset + (words[i + 2] + words[i + 3]) / 2;
                if (mid < keepFrom || mid >= keepTo) {
                    continue;
                }
                // Entries with text positions out of range or empty are dropped.
                if (words[i] < 0 || words[i + 1] > text.length() || words[i] >= words[i + 1]) {
                    continue;
                }
                if (sb.length() > 0) {
                    // Between consecutive kept words the recognizer's own separator text is
                    // copied; after a dropped word, or if positions go backwards, a single space
                    // is used.
                    sb.append(prevStart == i - 4 && words[i - 3] <= words[i] ? text.substring(words[i - 3], words[i]) : " ");
                }
                // Text positions are rewritten into sb and times made absolute.
                rebased[n++] = sb.length();
                sb.append(text, words[i], words[i + 1]);
                rebased[n++] = sb.length();
                rebased[n++] = (int) (offset + words[i + 2]);
                rebased[n++] = (int) (offset + words[i + 3]);
                prevStart = i;
            }
            // Each result replaces the chunk's earlier partial text.
            chunk.text = sb.toString();
            chunk.words = Arrays.copyOf(rebased, n);
            // Only the final result frees busy and moves on.
            if (done) {
                chunk.done = true;
                cancel = null;
                busy = false;
            }
            // Rebuilt on every result so partial captions show at once.
            rebuild();
            if (done) {
                pump();
            }
        });
        // Skipped when a callback during transcribe() already ended the download wait.
        if (progress != null && progress == progressListener) {
            // Report the download state right away while still waiting for the model.
            progress.run();
        }
    }

    /**
     * Joins every chunk's kept text in index order with single spaces, shifting text positions by
     * each chunk's place in the joined string; times are already absolute, so build() gets offset
     * 0.
     */
    private void rebuild() {
        StringBuilder all = new StringBuilder();
        int words = 0;
        for (Chunk chunk : chunks.values()) {
            if (chunk.words != null) {
                words += chunk.words.length;
            }
        }
        int[] merged = new int[words];
        int n = 0;
        for (Chunk chunk : chunks.values()) {
            if (chunk.text == null || chunk.words == null || chunk.words.length == 0) {
                continue;
            }
            if (all.length() > 0) {
                all.append(' ');
            }
            int base = all.length();
            all.append(chunk.text);
            for (int i = 0; i + 3 < chunk.words.length; i += 4) {
                merged[n++] = chunk.words[i] + base;
                merged[n++] = chunk.words[i + 1] + base;
                merged[n++] = chunk.words[i + 2];
                merged[n++] = chunk.words[i + 3];
            }
        }
        // The array is trimmed only when a chunk with words was skipped for lacking text.
        build(segments, all.toString(), n == merged.length ? merged : Arrays.copyOf(merged, n), 0, measurer, maxLineWidth);
        if (listener != null) {
            listener.onSegments(segments, false);
        }
    }

    /**
     * Does nothing when no listener is registered; otherwise onDownload(false, 0, 0) tells the
     * listener the wait is over.
     */
    private void stopProgress() {
        if (progressListener == null) {
            return;
        }
        DictationAsr.removeListener(progressListener);
        progressListener = null;
        if (listener != null) {
            listener.onDownload(false, 0, 0);
        }
    }

    /**
     * Bumps generation so pending decode results and recognizer callbacks are ignored, then
     * cancels recognition and detaches the listener. Finished chunks, cuts and segments stay, so a
     * later start() resumes from them.
     */
    public void stop() {
        generation++;
        if (cancel != null) {
            cancel.run();
            cancel = null;
        }
        // Unfinished chunks are dropped so they are recognized again later.
        for (Iterator<Chunk> it = chunks.values().iterator(); it.hasNext(); ) {
            if (!it.next().done) {
                it.remove();
            }
        }
        busy = false;
        started = false;
        stopProgress();
        listener = null;
    }

    /**
     * Closing active stream sources makes their pending and later reads throw, ending running
     * decodes.
     */
    public void destroy() {
        destroyed = true;
        stop();
        Closeable[] sources;
        // Copied under the set's own lock, since iterating a synchronized set needs it while
        // workers remove entries.
        synchronized (activeSources) {
            sources = activeSources.toArray(new Closeable[0]);
        }
        for (Closeable source : sources) {
            try {
                source.close();
            } catch (Throwable ignore) {}
        }
    }

    /**
     * Sentence-final marks in several scripts end a phrase in build().
     */
    private static boolean endsSentence(CharSequence word) {
        if (word.length() == 0) {
            return false;
        }
        char last = word.charAt(word.length() - 1);
        return last == '.' || last == '!' || last == '?' || last == '…' || last == '。' || last == '！' || last == '？' || last == '۔';
    }

    /**
     * Applies from the next rebuild; segments already built keep their lines.
     */
    public void setLine(Measurer measurer, float maxLineWidth) {
        this.measurer = measurer;
        this.maxLineWidth = maxLineWidth;
    }

    /**
     * Clause marks make a line break after the word cheaper in split().
     */
    private static boolean endsClause(CharSequence word) {
        if (word.length() == 0) {
            return false;
        }
        char last = word.charAt(word.length() - 1);
        return last == ',' || last == ';' || last == ':' || last == '—' || last == '–' || last == '،' || last == '、' || last == '，';
    }

    /**
     * Rebuilds a segment's word timings from where its words sit in the text.
     */
    public static int[] retime(CharSequence text, Segment segment) {
        // Splits text on whitespace. If the word count matches the old one each word keeps its old
        // times; otherwise the span is cut evenly. Example: span 1000..2000 and three words give
        // 1000..1333, 1333..1666, 1666..2000.
        ArrayList<Integer> bounds = new ArrayList<>();
        int start = -1;
        for (int i = 0; i <= text.length(); i++) {
            boolean delimiter = i == text.length() || Character.isWhitespace(text.charAt(i));
            if (!delimiter && start < 0) {
                start = i;
            } else if (delimiter && start >= 0) {
                bounds.add(start);
                bounds.add(i);
                start = -1;
            }
        }
        int count = bounds.size() / 2;
        boolean reuse = segment.words != null && segment.words.length == count * 4;
        // Without at least one word entry, the segment's own start and end form the span.
        long spanStart = segment.words != null && segment.words.length >= 4 ? segment.words[2] : segment.start;
        long spanEnd = segment.words != null && segment.words.length >= 4 ? segment.words[segment.words.length - 1] : segment.end;
        spanEnd = Math.max(spanStart, spanEnd);
        int[] words = new int[count * 4];
        for (int i = 0; i < count; i++) {
            words[i * 4] = bounds.get(i * 2);
            words[i * 4 + 1] = bounds.get(i * 2 + 1);
            words[i * 4 + 2] = reuse ? segment.words[i * 4 + 2] : (int) (spanStart + (spanEnd - spanStart) * i / count);
            words[i * 4 + 3] = reuse ? segment.words[i * 4 + 3] : (int) (spanStart + (spanEnd - spanStart) * (i + 1) / count);
        }
        return words;
    }

    /**
     * Splits timed words into segments: phrases break at long pauses and sentence ends, short
     * phrases merge into neighbours, overlong phrases are split evenly, and one-word lines merge
     * where they fit. Old segments are reused by start time so edits survive.
     */
    static void build(ArrayList<Segment> out, String text, int[] words, long offset, Measurer measurer, float maxLineWidth) {
        // Copy needed because out is cleared and refilled below.
        ArrayList<Segment> old = new ArrayList<>(out);
        out.clear();
        if (text == null || words == null) return;
        final int count = words.length / 4;
        if (count == 0) return;

        // Without a measurer, widths are character counts limited to MAX_SEGMENT_CHARS.
        final float widthLimit = measurer != null && maxLineWidth > 0 ? maxLineWidth : MAX_SEGMENT_CHARS;
        // prefix[i + 1] is the width through word i including separators, and sep[i] is the gap
        // before word i, so any run's width is one subtraction.
        final float[] prefix = new float[count + 1];
        final float[] sep = new float[count];
        for (int i = 0; i < count; i++) {
            int s = words[i * 4], e = words[i * 4 + 1];
            if (i > 0) {
                int pe = words[i * 4 - 3];
                // The separator is the text between the previous word's end and this word's start,
                // zero if they touch.
                sep[i] = pe < s ? (measurer != null ? measurer.width(text.subSequence(pe, s)) : s - pe) : 0;
            }
            prefix[i + 1] = prefix[i] + sep[i] + (measurer != null ? measurer.width(text.subSequence(s, e)) : e - s);
        }

        ArrayList<int[]> phrases = new ArrayList<>();
        for (int i = 0, from = 0; i < count; i++) {
            // A phrase ends at the last word, after a pause over MAX_WORD_GAP_MS, or after a
            // sentence mark.
            if (i == count - 1 || gap(words, i) > MAX_WORD_GAP_MS || endsSentence(text.subSequence(words[i * 4], words[i * 4 + 1]))) {
                phrases.add(new int[]{from, i});
                from = i + 1;
            }
        }
        for (int k = 0; k < phrases.size(); k++) {
            int[] phrase = phrases.get(k);
            // Only phrases of one or two words are merged.
            if (phrase[1] - phrase[0] > 1) continue;
            int[] prev = k > 0 ? phrases.get(k - 1) : null;
            int[] next = k + 1 < phrases.size() ? phrases.get(k + 1) : null;
            boolean toPrev = prev != null && gap(words, prev[1]) <= MAX_WORD_GAP_MS && width(prefix, sep, prev[0], phrase[1]) <= widthLimit;
            boolean toNext = next != null && gap(words, phrase[1]) <= MAX_WORD_GAP_MS && width(prefix, sep, phrase[0], next[1]) <= widthLimit;
            // Prefers the side with the shorter pause, a tie going to the previous phrase.
            if (toPrev && (!toNext || gap(words, prev[1]) <= gap(words, phrase[1]))) {
                prev[1] = phrase[1];
                phrases.remove(k);
                // Steps back so the loop's k++ lands on the grown phrase and checks it again.
                k = Math.max(-1, k - 2);
            } else if (toNext) {
                next[0] = phrase[0];
                phrases.remove(k);
                k = Math.max(-1, k - 1);
            }
        }

        ArrayList<int[]> lines = new ArrayList<>();
        for (int[] phrase : phrases) {
            // A single word stays on its own line even when too wide.
            if (phrase[0] == phrase[1] || width(prefix, sep, phrase[0], phrase[1]) <= widthLimit) {
                lines.add(phrase);
            } else {
                split(lines, text, words, prefix, sep, phrase[0], phrase[1], widthLimit);
            }
        }
        // Merge one-word lines into a neighbouring line where they fit.
        for (int k = 0; k < lines.size(); k++) {
            int[] line = lines.get(k);
            if (line[0] != line[1]) continue;
            int[] prev = k > 0 ? lines.get(k - 1) : null;
            int[] next = k + 1 < lines.size() ? lines.get(k + 1) : null;
            boolean toPrev = prev != null && gap(words, prev[1]) <= MAX_WORD_GAP_MS && width(prefix, sep, prev[0], line[1]) <= widthLimit;
            boolean toNext = next != null && gap(words, line[1]) <= MAX_WORD_GAP_MS && width(prefix, sep, line[0], next[1]) <= widthLimit;
            if (toPrev && (!toNext || gap(words, prev[1]) <= gap(words, line[1]))) {
                prev[1] = line[1];
                // k-- makes the loop revisit the line that moved into this index.
                lines.remove(k--);
            } else if (toNext) {
                next[0] = line[0];
                lines.remove(k--);
            }
        }

        for (int[] line : lines) {
            int from = line[0], to = line[1];
            // An old segment with the same start is reused, so an edited segment stays edited.
            long segmentStart = offset + words[from * 4 + 2];
            Segment segment = null;
            for (int i = 0; i < old.size(); i++) {
                if (old.get(i).start == segmentStart) {
                    segment = old.get(i);
                    break;
                }
            }
            if (segment == null) {
                segment = new Segment();
                segment.start = segmentStart;
            }
            // end is always recomputed, with SEGMENT_TAIL_MS after the last word.
            segment.end = offset + words[to * 4 + 3] + SEGMENT_TAIL_MS;
            if (!segment.edited) {
                String segmentText = text.substring(words[from * 4], words[to * 4 + 1]);
                // The text object is replaced only when its content changed.
                if (segment.text == null || !segmentText.contentEquals(segment.text)) {
                    segment.text = segmentText;
                }
                int[] entries = new int[(to - from + 1) * 4];
                for (int i = from; i <= to; i++) {
                    // Text positions become relative to the segment's text; times stay absolute.
                    entries[(i - from) * 4] = words[i * 4] - words[from * 4];
                    entries[(i - from) * 4 + 1] = words[i * 4 + 1] - words[from * 4];
                    entries[(i - from) * 4 + 2] = (int) (offset + words[i * 4 + 2]);
                    entries[(i - from) * 4 + 3] = (int) (offset + words[i * 4 + 3]);
                }
                segment.words = entries;
            }
            out.add(segment);
        }
        // Each end is pulled back to the next segment's start, but never before its own start, so
        // lines never overlap.
        for (int i = 0; i + 1 < out.size(); i++) {
            out.get(i).end = Math.max(out.get(i).start, Math.min(out.get(i).end, out.get(i + 1).start));
        }
    }

    /**
     * Pause in ms from word i's end to word i + 1's start, negative if they overlap; callers only
     * pass i below the last word.
     */
    private static long gap(int[] words, int i) {
        return words[(i + 1) * 4 + 2] - words[i * 4 + 3];
    }

    /**
     * Width of words from..to without the separator before from. Example: "ab" and "cde" with one
     * space and no measurer give prefix 0, 2, 6 and sep 0, 1, so width(0, 1) = 6 and width(1, 1) =
     * 3.
     */
    private static float width(float[] prefix, float[] sep, int from, int to) {
        return prefix[to + 1] - prefix[from] - sep[from];
    }

    /**
     * Tries part counts from max(2, ceil(total / limit)) upward and keeps the first that a dynamic
     * program can fill; if none works, every word gets its own line.
     */
    private static void split(ArrayList<int[]> lines, String text, int[] words, float[] prefix, float[] sep, int from, int to, float widthLimit) {
        final int size = to - from + 1;
        final float total = width(prefix, sep, from, to);
        final float[] gapCost = new float[size + 1];
        for (int j = 1; j < size; j++) {
            int left = from + j - 1;
            if (endsClause(text.subSequence(words[left * 4], words[left * 4 + 1]))) {
                // gapCost[j] is the break before word from + j; a clause mark on the word before
                // lowers it by 0.3.
                gapCost[j] -= 0.3f;
            }
            // Pauses take off up to another 0.3, scaled to RANGE_SLACK_MS: a 250 ms pause gives
            // 0.15.
            gapCost[j] -= Math.min(RANGE_SLACK_MS, Math.max(0, gap(words, left))) * 0.3f / RANGE_SLACK_MS;
        }
        for (int parts = Math.max(2, (int) Math.ceil(total / widthLimit)); parts <= size; parts++) {
            final float target = total / parts;
            // cost[k][j] is the best cost of the first j words in k lines, and back[k][j] where
            // the k-th line starts.
            final float[][] cost = new float[parts + 1][size + 1];
            final int[][] back = new int[parts + 1][size + 1];
            for (float[] row : cost) {
                Arrays.fill(row, Float.MAX_VALUE);
            }
            cost[0][0] = 0;
            for (int k = 1; k <= parts; k++) {
                // j leaves at least one word for each remaining line.
                for (int j = k; j <= size - (parts - k); j++) {
                    for (int i = k - 1; i < j; i++) {
                        if (cost[k - 1][i] == Float.MAX_VALUE) continue;
                        float width = width(prefix, sep, from + i, from + j - 1);
                        if (width > widthLimit && j - i > 1) continue; // a single overlong word is unavoidable
                        float diff = (width - target) / widthLimit;
                        // Squared deviation from an even width plus the break cost; gapCost[size]
                        // stays zero, so the phrase end gets no bonus.
                        float c = cost[k - 1][i] + diff * diff + gapCost[j];
                        if (j - i == 1 && size > parts) c += 1; // penalize one-word lines
                        if (c < cost[k][j]) {
                            cost[k][j] = c;
                            back[k][j] = i;
                        }
                    }
                }
            }
            if (cost[parts][size] == Float.MAX_VALUE) continue;
            // Lines are inserted at one index while walking back, so they end up in order.
            int at = lines.size();
            for (int j = size, k = parts; k >= 1; k--) {
                int i = back[k][j];
                lines.add(at, new int[]{from + i, from + j - 1});
                j = i;
            }
            return;
        }
        for (int i = from; i <= to; i++) {
            lines.add(new int[]{i, i});
        }
    }


    /**
     * Feeds the extractor from the streaming loader: consecutive reads reuse one open operation,
     * and a read at any other position closes it and opens a new one there.
     */
    private static final class StreamSource extends MediaDataSource {
        private final Uri uri;
        private final long size;
        private volatile FileStreamLoadOperation operation;
        /**
         * -1 so the first read always opens an operation.
         */
        private long position = -1;
        private volatile boolean closed;

        StreamSource(Uri uri, long size) {
            this.uri = uri;
            this.size = size;
        }

        @Override
        public synchronized int readAt(long at, byte[] buffer, int offset, int length) throws IOException {
            // readAt is synchronized so reads don't interleave; close() is not, and works through
            // the volatile fields so it can run while a read waits.
            if (closed) throw new IOException("closed");
            // Reads at or past size return the end-of-data value.
            if (at >= size) return -1;
            if (length == 0) return 0;
            if (operation == null || at != position) {
                FileStreamLoadOperation previous = operation;
                operation = null; // a close() racing this read must not reach the op being replaced
                if (previous != null) previous.close();
                FileStreamLoadOperation next = new FileStreamLoadOperation();
                // Opened from at with unset length, reading on to the end.
                next.open(new DataSpec(uri, at, C.LENGTH_UNSET));
                operation = next;
                position = at;
            }
            int read = operation.read(buffer, offset, length);
            // Checked again because close() may have run during the read.
            if (closed) throw new IOException("closed");
            // A negative read maps to -1, which MediaDataSource treats as end of data.
            if (read <= 0) return read == 0 ? 0 : -1;
            position += read;
            return read;
        }

        @Override
        public long getSize() {
            return size;
        }

        @Override
        public void close() {
            closed = true;
            FileStreamLoadOperation active = operation;
            if (active != null) {
                try {
                    active.close();
                } catch (Throwable ignore) {}
            }
        }
    }

    /**
     * Incremented by stop(); recognize() and transcribe() capture it and drop results once it has
     * moved on.
     */
    private int generation;

    /**
     * The instance form registers stream sources so destroy() can close them.
     */
    private float[] decode(Source file, long startMs, long endMs, long[] actualStart) throws Exception {
        return decode(file, startMs, endMs, actualStart, this);
    }

    /** Decodes up to ten minutes of a file's audio from its start. */
    public static float[] decodeAudio(File file) throws Exception {
        // endMs 0 is not after startMs, so MAX_DURATION_MS is read; no registry means the source
        // is not tracked for destroy().
        return decode(fromFile(file), 0, 0, new long[1], null);
    }

    /**
     * 16 kHz mono float PCM for the requested window, downmixed and downsampled by block averaging.
     */
    private static float[] decode(Source file, long startMs, long endMs, long[] actualStart, StoryCaptions registry) throws Exception {
        // endMs not after startMs reads MAX_DURATION_MS from the start, and any window is capped
        // at that. Example: 26500..63500 ms gives 26,500,000..63,500,000 µs.
        final long fromUs = Math.max(0, startMs) * 1000;
        final long toUs = (endMs > startMs ? Math.min(endMs, startMs + MAX_DURATION_MS) : startMs + MAX_DURATION_MS) * 1000;
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        Closeable closeable = null;
        try {
            closeable = file.open(extractor);
            // Registered so destroy() can close it mid-decode; if destroyed already, it is closed
            // here.
            if (registry != null && closeable != null) {
                registry.activeSources.add(closeable);
                if (registry.destroyed) {
                    // Destroyed while this decoder was opening; nothing will close it otherwise.
                    closeable.close();
                }
            }
            MediaFormat format = null;
            // Only the first audio track is decoded.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat f = extractor.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    extractor.selectTrack(i);
                    format = f;
                    break;
                }
            }
            if (format == null) {
                return null;
            }
            if (fromUs > 0) {
                // Seeking to the previous sync sample can start decoding early; buffers beginning
                // more than 100 ms before fromUs are skipped below.
                extractor.seekTo(fromUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            }
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();

            // Defaults when the format omits them; a later output format change overrides both.
            int inputRate = format.containsKey(MediaFormat.KEY_SAMPLE_RATE) ? format.getInteger(MediaFormat.KEY_SAMPLE_RATE) : 48000;
            int channels = format.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ? format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 1;
            final int outputRate = 16000;

            // A little over ten minutes at 16 kHz.
            final long maxSamples = 9_680_000L;
            // Starts with room for 30 s at 16 kHz and grows by doubling.
            float[] result = new float[480_000];
            int resultCount = 0;
            long firstUs = -1;
            // Fractional read position in input frames, carried over so averaging blocks continue
            // across buffer boundaries.
            double carry = 0;
            boolean inputDone = false;
            boolean outputDone = false;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (!outputDone) {
                if (!inputDone) {
                    // Timeouts are 5 ms, so feeding and draining alternate without blocking long.
                    int input = codec.dequeueInputBuffer(5_000);
                    if (input >= 0) {
                        int size = extractor.readSampleData(codec.getInputBuffer(input), 0);
                        // Input ends at the extractor's end or at the first sample past toUs, by
                        // queuing an empty end-of-stream buffer.
                        if (size < 0 || extractor.getSampleTime() > toUs) {
                            codec.queueInputBuffer(input, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            codec.queueInputBuffer(input, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                int output = codec.dequeueOutputBuffer(info, 5_000);
                // Some decoders report the real rate and channel count only here.
                if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat f = codec.getOutputFormat();
                    if (f.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                        inputRate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    }
                    if (f.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                        channels = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    }
                } else if (output >= 0) {
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        outputDone = true;
                    }
                    // The first kept buffer's time goes to actualStart, telling callers where
                    // sample 0 lies.
                    if (info.size > 0 && info.presentationTimeUs + 100_000 >= fromUs) {
                        if (firstUs < 0) {
                            firstUs = info.presentationTimeUs;
                            actualStart[0] = firstUs / 1000;
                        }
                        ByteBuffer buffer = codec.getOutputBuffer(output);
                        ((Buffer) buffer).position(info.offset);
                        ((Buffer) buffer).limit(info.offset + info.size);
                        // The output is read as 16-bit little-endian samples with channels
                        // interleaved.
                        ShortBuffer shorts = buffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
                        // Number of frames, one sample per channel each.
                        int inputSamples = shorts.remaining() / Math.max(1, channels);
                        final double step = inputRate / (double) outputRate;
                        // Past maxSamples this buffer is still converted, but it is the last.
                        if (resultCount + (int) (inputSamples / step) + 2 > maxSamples) {
                            outputDone = true;
                        }
                        // Downsample while reading so a long-form audio track never turns into a full-rate float buffer.
                        if (result.length < resultCount + (int) (inputSamples / step) + 2) {
                            result = Arrays.copyOf(result, Math.max(resultCount + (int) (inputSamples / step) + 2, result.length * 2));
                        }
                        // Each output sample averages the frames from carry to carry + step over
                        // all channels, scaled to -1..1. Example: 48 kHz stereo gives step 3, so
                        // six shorts are summed and divided by 6 and 32768.
                        while (carry < inputSamples) {
                            int a = (int) carry;
                            // Always at least one frame, and the last block is cut short at the
                            // buffer end.
                            int b = Math.max(a + 1, Math.min(inputSamples, (int) (carry + step)));
                            int sum = 0;
                            for (int i = a; i < b; i++) {
                                for (int c = 0; c < channels; c++) {
                                    sum += shorts.get(i * channels + c);
                                }
                            }
                            result[resultCount++] = sum / (float) ((b - a) * channels) / 32768f;
                            carry += step;
                        }
                        // The leftover carry moves into the next buffer's frame numbering.
                        carry -= inputSamples;
                    }
                    codec.releaseOutputBuffer(output, false);
                }
            }
            // No kept audio returns null, which callers treat as no audio.
            if (resultCount == 0) {
                return null;
            }
            return Arrays.copyOf(result, resultCount);
        } finally {
            // Codec, extractor and source are released however decode ends; errors while stopping
            // are ignored.
            if (codec != null) {
                try {
                    codec.stop();
                    codec.release();
                } catch (Throwable ignore) {}
            }
            extractor.release();
            if (closeable != null) {
                if (registry != null) {
                    // Removed from the registry before closing so destroy() won't pick it up
                    // again.
                    registry.activeSources.remove(closeable);
                }
                try {
                    closeable.close();
                } catch (Throwable ignore) {}
            }
        }
    }
}
