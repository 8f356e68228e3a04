package org.telegram.messenger.broadcast;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.Surface;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.ByteArrayDataSource;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.MediaCodecAudioRenderer;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer;
import androidx.media3.exoplayer.video.VideoRendererEventListener;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.ForwardingExtractor;
import androidx.media3.extractor.ForwardingExtractorOutput;
import androidx.media3.extractor.ForwardingTrackOutput;
import androidx.media3.extractor.TrackOutput;
import androidx.media3.extractor.mp4.Mp4Extractor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.FileLog;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_phone;

/**
 * Live RTMP stream playback through Media3/ExoPlayer, fed part by part by the broadcast
 * controller. Each downloaded part is appended to the player as its own media item.
 */
public final class RtmpStreamPlayer implements BroadcastController.Host {
    private static final String TAG = "[RtmpStream] ";

    // Buffered media required to start or resume playback
    private static final int BUFFER_FOR_PLAYBACK_MS = 200;
    // After this much time without a watched output the video is switched off
    private static final long VIDEO_OFF_DELAY_MS = 1500;
    // Position reports are held back for this long after a video on/off switch while not playing
    private static final long VIDEO_TOGGLE_GRACE_MS = 500;
    // Max input size set on the extracted audio track format
    private static final int AUDIO_MAX_INPUT_SIZE = 8 * 1024;

    public interface Listener {
        void onStreamChannels(ArrayList<TL_phone.TL_groupCallStreamChannel> channels);
        void onRejoinRequested();
    }

    public interface VideoOutput {
        Surface getSurface();
        /** False when nobody is looking at the video -> the broadcast switches to audio-only. */
        boolean isWatched();
        /** Player thread; may arrive before the surface actually exists. */
        void onVideoSizeChanged(int width, int height, int rotationDegrees);
    }

    private final HandlerThread thread;
    private final Handler handler;
    private final boolean callAudio;
    private final Listener listener;
    private final BroadcastNetwork network;
    private final BroadcastController controller;

    private ExoPlayer player;
    private VideoOutput videoOutput;
    private boolean released;
    private boolean ended;
    private float volume = 1f;
    // Timestamp base of each media item (player thread), index-aligned with the player timeline:
    // unified position = itemTimestamps.get(currentItem) + currentPosition.
    private final ArrayDeque<Long> itemTimestamps = new ArrayDeque<>();
    // Unified position the next joined part should start playing from; applied as a seek when
    // the first source is added (player thread, -1 = disabled).
    private long pendingSeekOffsetMs = -1;
    // Quality of the last delivered part, used to log quality switches.
    private int lastDeliveredQuality = -1;
    /**
     * A single instance, so removeCallbacks in release() cancels the pending poll.
     */
    private final Runnable playbackPoll = this::pollPlayback;
    // Video on/off state, reported to the controller via setVideoWatched.
    private boolean videoEnabled = true;
    /**
     * -1 means the output is currently watched, or nothing has been recorded yet.
     */
    private long unwatchedSinceMs = -1;
    /**
     * -1 means the video has never been toggled.
     */
    private long videoToggledAtMs = -1;
    private volatile long positionMs = -1;

    public RtmpStreamPlayer(int account, TLRPC.InputGroupCall call, int datacenterId, boolean callAudio, Listener listener) {
        this.callAudio = callAudio;
        this.listener = listener;
        thread = new HandlerThread("RtmpStreamPlayer");
        thread.start();
        handler = new Handler(thread.getLooper());
        // Network callbacks are routed through post(), so they run on the player thread.
        network = new BroadcastNetwork(account, call, datacenterId, true,
                this::post,
                channels -> { if (this.listener != null) this.listener.onStreamChannels(channels); });
        controller = new BroadcastController(this);
    }

    /** Any thread. Creates the player and starts downloading. */
    public void start() {
        post(() -> {
            if (released) return;
            createPlayer();
            controller.start();
            // The first poll runs 100 ms after start. Each poll reschedules itself.
            handler.postDelayed(playbackPoll, 100);
        });
    }

    /** Any thread. Tells the controller that the call was rejoined. */
    public void rejoined() {
        post(controller::rejoined);
    }

    /** Any thread. Network class for the controller: 0 on wifi, 1 otherwise. */
    public void setNetworkClass(boolean wifi) {
        post(() -> controller.setNetworkClass(!wifi ? 1 : 0));
    }

    /** Any thread. */
    public void setVolume(float value) {
        post(() -> {
            volume = value;
            if (player != null) player.setVolume(value);
        });
    }

    /**
     * Any thread. onDetached runs on the player thread once the output is switched, or right away
     * on the calling thread if the player thread is already gone.
     */
    public void setVideoOutput(VideoOutput output, Runnable onDetached) {
        postOrRun(onDetached, () -> {
            if (videoOutput != output) {
                videoOutput = output;
                if (player != null) {
                    // A new output gets the surface only while the video is enabled. Otherwise
                    // updateVideoEnabled attaches it later.
                    player.setVideoSurface(videoEnabled && output != null ? output.getSurface() : null);
                    if (output != null) {
                        VideoSize size = player.getVideoSize();
                        // The size is 0x0 until the first video format is known. A known size is
                        // pushed right away so a late-attached output still learns it.
                        if (size.width > 0 && size.height > 0) {
                            output.onVideoSizeChanged(size.width, size.height, size.unappliedRotationDegrees);
                        }
                    }
                }
            }
            // Runs after the switch, also when the output did not change.
            if (onDetached != null) onDetached.run();
        });
    }

    /**
     * Any thread. Releases everything on the player thread, then runs onReleased there (or right
     * away on the calling thread if the player thread is already gone).
     */
    public void release(Runnable onReleased) {
        postOrRun(onReleased, () -> {
            if (!released) {
                // Repeated calls skip teardown but still run onReleased.
                released = true;
                controller.stop();
                handler.removeCallbacks(playbackPoll);
                if (player != null) {
                    player.release();
                    player = null;
                }
                videoOutput = null;
                // After this, posts fail, and postOrRun callers fall back to running their
                // callback directly.
                thread.quitSafely();
            }
            if (onReleased != null) onReleased.run();
        });
    }

    /** Any thread. The unified position last played, -1 before the first part plays. */
    public long getPositionMs() {
        return positionMs;
    }

    private void post(Runnable runnable) {
        handler.post(runnable);
    }

    private void postOrRun(Runnable fallback, Runnable runnable) {
        // post() fails once the looper has quit after release(). The fallback then runs on the
        // caller's thread. On a successful post the runnable runs it itself, so it runs once
        // either way.
        if (!handler.post(runnable) && fallback != null) fallback.run();
    }

    private void createPlayer() {
        // Min 1000 ms and max 30000 ms of buffer, with 200 ms needed to start or resume. Both
        // variants get the same values, so either choice behaves alike.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(1000, 30000, BUFFER_FOR_PLAYBACK_MS, BUFFER_FOR_PLAYBACK_MS)
                .setBufferDurationsMsForLocalPlayback(1000, 30000, BUFFER_FOR_PLAYBACK_MS, BUFFER_FOR_PLAYBACK_MS)
                .build();
        player = new ExoPlayer.Builder(ApplicationLoader.applicationContext, new StreamRenderersFactory(ApplicationLoader.applicationContext))
                .setLooper(thread.getLooper())
                .setLoadControl(loadControl)
                .build();
        // false turns off audio focus handling by the player.
        player.setAudioAttributes(
                new AudioAttributes.Builder()
                        .setUsage(callAudio ? C.USAGE_VOICE_COMMUNICATION : C.USAGE_MEDIA)
                        .setContentType(callAudio ? C.AUDIO_CONTENT_TYPE_SPEECH : C.AUDIO_CONTENT_TYPE_MOVIE)
                        .build(),
                false
        );
        player.setVolume(volume);
        player.addListener(new Player.Listener() {
            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {
                if (videoOutput != null && videoSize.width > 0 && videoSize.height > 0) {
                    videoOutput.onVideoSizeChanged(videoSize.width, videoSize.height, videoSize.unappliedRotationDegrees);
                }
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                // Read by deliver() to restart playback from a newly appended part.
                ended = state == Player.STATE_ENDED;
                if (player != null) {
                    log("player state " + stateName(state) + " at item " + player.getCurrentMediaItemIndex()
                            + "/" + itemTimestamps.size() + " +" + player.getCurrentPosition() + " ms");
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                FileLog.e(TAG + "player error", error);
                // The deque and the player items are cleared together to keep them aligned.
                // prepare() moves the player out of IDLE, and the next delivered part is treated
                // as the first.
                itemTimestamps.clear();
                if (player != null) {
                    player.clearMediaItems();
                    player.prepare();
                }
            }
        });
        // An output set before start() is attached here, subject to the same videoEnabled rule.
        if (videoOutput != null && videoEnabled) {
            player.setVideoSurface(videoOutput.getSurface());
        }
        player.setPlayWhenReady(true);
    }

    private static String stateName(int state) {
        switch (state) {
            case Player.STATE_IDLE: return "idle";
            case Player.STATE_BUFFERING: return "buffering";
            case Player.STATE_READY: return "ready";
            case Player.STATE_ENDED: return "ended";
            default: return String.valueOf(state);
        }
    }

    /**
     * Player thread. Switches the video off once the output has been unwatched for
     * VIDEO_OFF_DELAY_MS and back on as soon as it is watched again.
     */
    private void updateVideoEnabled(long now) {
        boolean watched = videoOutput != null && videoOutput.isWatched();
        if (watched) {
            unwatchedSinceMs = -1;
        } else if (unwatchedSinceMs < 0) {
            unwatchedSinceMs = now;
        }
        // The video stays on until VIDEO_OFF_DELAY_MS of continuous unwatched time has passed. For
        // example, unwatched since 1000 stays on at 2499 and goes off at 2500.
        boolean enable = watched || now - unwatchedSinceMs < VIDEO_OFF_DELAY_MS;
        if (enable == videoEnabled) return;
        videoEnabled = enable;
        videoToggledAtMs = now;
        log("video " + (enable ? "on" : "off"));
        // The surface is detached while the video is off and reattached when it comes back on.
        player.setVideoSurface(enable && videoOutput != null ? videoOutput.getSurface() : null);
        controller.setVideoWatched(enable);
    }

    private void pollPlayback() {
        // Returning without reposting ends the polling loop.
        if (released || player == null) return;
        long now = SystemClock.elapsedRealtime();
        updateVideoEnabled(now);

        // Drop fully played items, keeping only the one right before the current item
        int current = player.getCurrentMediaItemIndex();
        // Removes items 0..current-2, so the current item ends up at index 1 with one played item
        // kept before it. For example, current 3 removes two items and current becomes 1. The
        // deque head is dropped by the same count to stay index-aligned.
        if (current > 1) {
            player.removeMediaItems(0, current - 1);
            // The isEmpty bound covers a deque that was cleared (error or reposition) while the
            // player still held items.
            for (int i = 0; i < current - 1 && !itemTimestamps.isEmpty(); i++) {
                itemTimestamps.pollFirst();
            }
        }

        // Unified position of the current item; head removal keeps the deque index-aligned
        // with the player timeline
        long position = -1;
        int index = 0;
        int currentIndex = player.getCurrentMediaItemIndex();
        // position stays -1 when the deque has no entry at the current index, for example right
        // after a clear, and nothing is reported then.
        for (long timestamp : itemTimestamps) {
            if (index++ == currentIndex) {
                // A negative current position is treated as 0.
                position = timestamp + Math.max(0, player.getCurrentPosition());
                break;
            }
        }
        // Counts as playing only when ready and set to play, not while buffering or paused.
        boolean play = player.getPlaybackState() == Player.STATE_READY && player.getPlayWhenReady();
        boolean toggling = videoToggledAtMs >= 0 && now - videoToggledAtMs < VIDEO_TOGGLE_GRACE_MS;
        // While playing, the position is always reported. While not playing, reports are skipped
        // during the grace period after a video toggle.
        if (position >= 0 && (play || !toggling)) {
            controller.updatePlayback(position, play);
            positionMs = position;
        }
        // The loop keeps a fixed 100 ms period measured from the end of each poll.
        handler.postDelayed(playbackPoll, 100);
    }

    // BroadcastController.Host

    @Override
    public long nowMs() {
        return SystemClock.elapsedRealtime();
    }

    @Override
    public BroadcastController.Cancellable schedule(long delayMs, Runnable action) {
        // Guarded so that nothing scheduled runs after release()
        Runnable guarded = () -> {
            // Checked when the action runs, because a cancel can come too late to remove an
            // already queued action.
            if (!released) action.run();
        };
        // Negative delays are clamped so the action runs as soon as possible.
        handler.postDelayed(guarded, Math.max(0, delayMs));
        return () -> handler.removeCallbacks(guarded);
    }

    @Override
    public void requestLiveEdge(BroadcastController.LiveEdgeCallback callback) {
        network.requestLiveEdge(callback);
    }

    @Override
    public BroadcastController.Cancellable loadPart(BroadcastController.PartRequest req, BroadcastController.PartCallback callback) {
        return network.loadPart(req, callback);
    }

    @Override
    public void setUnifiedPosition(long unifiedMs) {
        // Ignored before start() creates the player and after release().
        if (player == null) return;
        // Drop whatever is queued at the old position; the seek is applied once the next part arrives
        itemTimestamps.clear();
        player.clearMediaItems();
        // The seek is applied in deliver() against the timestamp of the next part.
        pendingSeekOffsetMs = unifiedMs;
    }

    @Override
    public void deliver(BroadcastController.Segment segment) {
        // Parts arriving before start() or after release() are dropped.
        if (player == null) return;
        BroadcastPartHeader header = BroadcastPartHeader.parse(segment.data, segment.length);
        if (header == null || header.sliceLength <= 0) {
            log("bad part " + segment.timestampMs);
            return;
        }
        // Only the media payload after the part header is given to the extractor.
        byte[] slice = Arrays.copyOfRange(segment.data, header.sliceOffset, header.sliceOffset + header.sliceLength);
        MediaSource source = new ProgressiveMediaSource.Factory(() -> new ByteArrayDataSource(slice), () -> new Extractor[]{new PartExtractor()})
                .createMediaSource(MediaItem.fromUri(Uri.parse("tgstream://part/" + segment.timestampMs)));
        if (segment.quality != lastDeliveredQuality) {
            log("quality " + lastDeliveredQuality + " -> " + segment.quality + " at " + segment.timestampMs);
            lastDeliveredQuality = segment.quality;
        }
        // Every part is an independent media item carrying its own timebase:
        //  - first item -> seek to the pending offset and prepare
        //  - playback ended -> move on to the newly appended item
        boolean starting = itemTimestamps.isEmpty();
        player.addMediaSource(source);
        itemTimestamps.addLast(segment.timestampMs);
        if (starting) {
            // Offset into the first item of the unified target position. For example, a pending
            // 10500 with a part at 10000 seeks 500 ms in; a part at 11000 would give -1000,
            // clamped to 0. The pending offset is used only once.
            long seekMs = pendingSeekOffsetMs >= 0 ? Math.max(0, pendingSeekOffsetMs - segment.timestampMs) : 0;
            pendingSeekOffsetMs = -1;
            player.seekTo(0, seekMs);
            player.prepare();
        } else if (ended) {
            ended = false;
            player.seekTo(itemTimestamps.size() - 1, 0);
        }
    }

    @Override
    public void setPlaybackRate(float rate) {
        if (player != null) player.setPlaybackParameters(new PlaybackParameters(rate));
    }

    @Override
    public void requestRejoin() {
        if (listener != null) listener.onRejoinRequested();
    }

    @Override
    public void log(String message) {
        if (BuildVars.LOGS_ENABLED) FileLog.d(TAG + message);
    }

    /**
     * Mp4Extractor for a single part that rewrites the audio track format: encoder delay and
     * padding are cleared and the max input size is fixed.
     */
    private static final class PartExtractor extends ForwardingExtractor {
        PartExtractor() {
            super(new Mp4Extractor());
        }

        @Override
        public void init(ExtractorOutput output) {
            super.init(new ForwardingExtractorOutput(output) {
                @Override
                public TrackOutput track(int id, int type) {
                    // Only audio tracks get their format rewritten. Other track types pass through
                    // unchanged.
                    TrackOutput to = super.track(id, type);
                    if (type != C.TRACK_TYPE_AUDIO) return to;
                    return new ForwardingTrackOutput(to) {
                        @Override
                        public void format(Format format) {
                            // No trimming of decoded audio at part boundaries
                            super.format(format.buildUpon()
                                    .setEncoderDelay(0)
                                    .setEncoderPadding(0)
                                    .setMaxInputSize(AUDIO_MAX_INPUT_SIZE)
                                    .build());
                        }
                    };
                }
            });
        }
    }

    /**
     * Renderers tuned for playing back-to-back parts: audio codecs are kept across formats, and
     * video never falls back to a placeholder or detached surface.
     */
    private static final class StreamRenderersFactory extends DefaultRenderersFactory {
        StreamRenderersFactory(Context context) {
            super(context);
        }

        @Override
        protected void buildAudioRenderers(Context context, int extensionRendererMode, MediaCodecSelector mediaCodecSelector, boolean enableDecoderFallback, AudioSink audioSink, Handler eventHandler, AudioRendererEventListener eventListener, ArrayList<Renderer> out) {
            // Where the codec would be reused with a flush, reuse it without reconfiguration instead
            out.add(new MediaCodecAudioRenderer(context, getCodecAdapterFactory(), mediaCodecSelector, enableDecoderFallback, eventHandler, eventListener, audioSink) {
                @Override
                protected DecoderReuseEvaluation canReuseCodec(MediaCodecInfo codecInfo, Format oldFormat, Format newFormat, boolean isAdaptiveFormatChange) {
                    DecoderReuseEvaluation evaluation = super.canReuseCodec(codecInfo, oldFormat, newFormat, isAdaptiveFormatChange);
                    // Only a flush verdict is upgraded. Other results, including a full reinit,
                    // are kept.
                    if (evaluation.result == DecoderReuseEvaluation.REUSE_RESULT_YES_WITH_FLUSH) {
                        return new DecoderReuseEvaluation(codecInfo.name, oldFormat, newFormat, DecoderReuseEvaluation.REUSE_RESULT_YES_WITHOUT_RECONFIGURATION, 0);
                    }
                    return evaluation;
                }
            });
        }

        @Override
        protected void buildVideoRenderers(Context context, int extensionRendererMode, MediaCodecSelector mediaCodecSelector, boolean enableDecoderFallback, Handler eventHandler, VideoRendererEventListener eventListener, long allowedVideoJoiningTimeMs, ArrayList<Renderer> out) {
            out.add(new StreamVideoRenderer(new MediaCodecVideoRenderer.Builder(context)
                    .setCodecAdapterFactory(getCodecAdapterFactory())
                    .setMediaCodecSelector(mediaCodecSelector)
                    .setAllowedJoiningTimeMs(allowedVideoJoiningTimeMs)
                    .setEnableDecoderFallback(enableDecoderFallback)
                    .setEventHandler(eventHandler)
                    .setEventListener(eventListener)
                    .setMaxDroppedFramesToNotify(50)));
        }
    }

    /**
     * Video renderer that renders only into a real output surface.
     */
    private static final class StreamVideoRenderer extends MediaCodecVideoRenderer {
        StreamVideoRenderer(Builder builder) {
            super(builder);
        }

        @Override
        protected boolean shouldUsePlaceholderSurface(MediaCodecInfo codecInfo) {
            // Never render into a placeholder surface
            return false;
        }

        @Override
        protected boolean shouldUseDetachedSurface(MediaCodecInfo codecInfo) {
            // Never use a detached surface
            return false;
        }
    }
}
