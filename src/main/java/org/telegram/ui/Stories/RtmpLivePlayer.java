/*
 * Plays a story's RTMP live stream by joining its group call with a minimal join payload, then
 * starting an RtmpStreamPlayer once the join answer arrives on the UI thread. Rejoin requests from
 * join failures, missing joins and the stream itself go through requestRejoin, which merges
 * overlapping requests and spaces them with a doubling gap. Static lists of live players and of
 * stream players still being released let onOutputSurfaceChanged hand fresh output wrappers to all
 * of them. It also reports when none of them use the old surface any more. OutputTap sits between
 * each stream and the caller's output to track the rotation-corrected video size.
 */
package org.telegram.ui.Stories;

import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.Surface;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.broadcast.RtmpStreamPlayer;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_phone;
import org.telegram.tgnet.tl.TL_stories;

// Plays incoming RTMP live streams.
public class RtmpLivePlayer extends LivePlayer {

    /**
     * Holds every constructed player from its constructor until onDestroy, so a surface change can
     * reach all of them.
     */
    private static final ArrayList<RtmpLivePlayer> active    = new ArrayList<>();
    /**
     * Stream players whose release has not yet called back; an entry is removed on the UI thread
     * once that callback fires.
     */
    private static final ArrayList<RtmpStreamPlayer> releasing = new ArrayList<>();

    /**
     * The first rejoin gap is 4 s, and each later rejoin doubles it up to 60 s; a confirmed join
     * at least 60 s after the last rejoin resets it.
     */
    private static final long REJOIN_MIN_GAP_MS     = 4_000;
    private static final long REJOIN_MAX_GAP_MS     = 60_000;
    private static final long REJOIN_RESET_AFTER_MS = 60_000;

    private RtmpStreamPlayer stream;
    private boolean rejoining;
    private Runnable deferredRejoin;
    /**
     * A rejoinGapMs of 0 means no backoff is in progress, and a nextRejoinAtMs of 0 lets the next
     * rejoin run at once.
     */
    private long rejoinGapMs, nextRejoinAtMs, lastRejoinAtMs;

    private RtmpStreamPlayer.VideoOutput videoOutput;
    private OutputTap outputTap;
    /**
     * These are volatile because OutputTap writes them from the stream's callback while getters
     * may read them from another thread.
     */
    private volatile int videoWidth, videoHeight;
    private Runnable onVideoSizeChanged;

    RtmpLivePlayer(
        Context context,
        int currentAccount,
        TL_stories.StoryItem storyItem,
        long currentStoryDialogId,
        int currentStoryId,
        TLRPC.InputGroupCall inputGroupCall
    ) {
        super(context, currentAccount, storyItem, currentStoryDialogId, currentStoryId, true, inputGroupCall, false);

        active.add(this);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setBluetoothScoOn(false);
    }

    @Override
    protected void init() {
        if (destroyed) return;
        // Because & binds before |, the ssrc is (random & 0x7fffffff) | 1, which is always
        // positive and odd and so never zero; for example, -2 becomes 0x7ffffffe | 1 = 0x7fffffff.
        int callsSsrc = Utilities.random.nextInt() & 0x7fffffff | 1;
        // The payload carries only the ssrc, with empty fingerprints, ufrag and pwd.
        joinCall(callsSsrc, "{\"fingerprints\": [], \"ufrag\": \"\", \"pwd\": \"\", \"ssrc\": " + callsSsrc + ", \"ssrc-groups\": []}");
    }

    @Override
    protected boolean isEngineFree() {
        return true;
    }

    @Override
    protected boolean canUseJoin() {
        return true;
    }

    @Override
    protected void onJoined(TLRPC.TL_dataJSON joinResponse, boolean isRtmpStream) {
        AndroidUtilities.runOnUIThread(this::onJoinAnswered);
    }

    /**
     * When a stream already exists, the answer completes a rejoin and only notifies the stream.
     * Answers with a stream but no pending rejoin are ignored, and a first answer starts the
     * stream.
     */
    private void onJoinAnswered() {
        if (destroyed) return;
        if (stream != null) {
            if (rejoining) {
                rejoining = false;
                stream.rejoined();
            }
            return;
        }
        rejoining = false;
        startStreamPlayer();
    }

    @Override
    protected void onJoinFailed(TLRPC.TL_error error) {
        AndroidUtilities.runOnUIThread(() -> {
            // Only failures during a rejoin are retried here, which puts them back through the
            // backoff.
            if (destroyed || !rejoining) return;
            FileLog.d("[LivePlayer] rejoin failed: " + (error != null ? error.text : null));
            requestRejoin();
        });
    }

    @Override
    protected void onJoinMissing() {
        requestRejoin();
    }

    @Override
    protected void onJoinConfirmed() {
        // For example, if the last rejoin was at t=10 s and confirmation arrives at t=75 s, the 65
        // s elapsed are at least 60 s, so the gap restarts at 4 s next time.
        if (rejoinGapMs != 0 && SystemClock.elapsedRealtime() - lastRejoinAtMs >= REJOIN_RESET_AFTER_MS) {
            rejoinGapMs = 0;
            nextRejoinAtMs = 0;
        }
    }

    private void requestRejoin() {
        if (destroyed) return;
        // The flag is set even when the method returns early, so the answer to an in-flight or
        // deferred join still completes the rejoin.
        rejoining = true;
        if (deferredRejoin != null || joinInFlight) return;
        // For example, if nextRejoinAtMs is 20 000 and now is 17 500, the rejoin is posted 2 500
        // ms later; at or past that time it runs immediately.
        long delay = nextRejoinAtMs - SystemClock.elapsedRealtime();
        if (delay > 0) {
            FileLog.d("[LivePlayer] rejoin in " + delay + " ms");
            AndroidUtilities.runOnUIThread(deferredRejoin = () -> {
                deferredRejoin = null;
                rejoinNow();
            }, delay);
        } else {
            rejoinNow();
        }
    }

    private void rejoinNow() {
        if (destroyed) return;
        long now = SystemClock.elapsedRealtime();
        // Successive gaps run 4 000, 8 000, 16 000, 32 000 ms, then 60 000 ms, since 64 000 is
        // capped.
        rejoinGapMs = rejoinGapMs == 0 ? REJOIN_MIN_GAP_MS : Math.min(rejoinGapMs * 2, REJOIN_MAX_GAP_MS);
        nextRejoinAtMs = now + rejoinGapMs;
        lastRejoinAtMs = now;
        init();
    }

    private void startStreamPlayer() {
        // This guard keeps at most one stream player per instance, even if join answers repeat.
        if (destroyed || stream != null) return;
        setConnected(true);

        stream = new RtmpStreamPlayer(
            currentAccount,
            inputCall,
            getCallStreamDatacenterId(),
            false,
            new RtmpStreamPlayer.Listener() {
                @Override
                public void onStreamChannels(ArrayList<TL_phone.TL_groupCallStreamChannel> channels) {
                    AndroidUtilities.runOnUIThread(() -> {
                        if (destroyed) return;
                        if (channels.isEmpty()) {
                            setEmptyStream(true);
                        } else {
                            setEmptyStream(false);
                            if (participant == null) {
                                participant = new TLRPC.TL_groupCallParticipant();
                                participant.peer = MessagesController.getInstance(currentAccount).getPeer(dialogId);
                                participant.video = new TLRPC.TL_groupCallParticipantVideo();
                                TLRPC.TL_groupCallParticipantVideoSourceGroup sourceGroup = new TLRPC.TL_groupCallParticipantVideoSourceGroup();
                                sourceGroup.semantics = "SIM";
                                for (TL_phone.TL_groupCallStreamChannel channel : channels) {
                                    sourceGroup.sources.add(channel.channel);
                                }
                                participant.video.source_groups.add(sourceGroup);
                                participant.video.endpoint = "unified";
                                participant.videoEndpoint = "unified";
                            }
                        }
                    });
                }

                @Override
                public void onRejoinRequested() {
                    AndroidUtilities.runOnUIThread(() -> {
                        if (destroyed || stream == null) return;
                        FileLog.d("[LivePlayer] stream asks to rejoin");
                        requestRejoin();
                    });
                }
            }
        );
        // A tap is only made when an output was set beforehand; otherwise the stream starts with a
        // null output.
        outputTap = videoOutput == null ? null : new OutputTap(this, videoOutput);
        stream.setVideoOutput(outputTap, null);
        stream.setVolume(volume);
        stream.setNetworkClass(ApplicationLoader.isConnectedToWiFi());
        stream.start();
    }

    private void stopStreamPlayer() {
        if (stream == null) return;
        // The field is cleared before release so later calls see no stream. The player stays in
        // releasing until its release callback, so surface changes still reach it.
        RtmpStreamPlayer player = stream;
        stream = null;
        outputTap = null;
        releasing.add(player);
        player.release(() -> AndroidUtilities.runOnUIThread(() -> releasing.remove(player)));
    }

    @Override
    protected void applyVolume() {
        if (stream != null) stream.setVolume(volume);
    }

    @Override
    protected void onNetworkClass(boolean isWiFi) {
        if (stream != null) stream.setNetworkClass(isWiFi);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the pending rejoin keeps it from re-running init once the player is
        // destroyed.
        if (deferredRejoin != null) {
            AndroidUtilities.cancelRunOnUIThread(deferredRejoin);
            deferredRejoin = null;
        }
        rejoining = false;
        stopStreamPlayer();
        active.remove(this);
    }

    public RtmpStreamPlayer.VideoOutput getVideoOutput() {
        return videoOutput;
    }

    public void setVideoOutput(RtmpStreamPlayer.VideoOutput videoOutput) {
        // Setting the same output again is a no-op; otherwise a fresh tap is built, or the tap is
        // cleared for null, and a running stream switches to it.
        if (this.videoOutput == videoOutput) return;
        this.videoOutput = videoOutput;
        outputTap = videoOutput == null ? null : new OutputTap(this, videoOutput);
        if (stream != null) stream.setVideoOutput(outputTap, null);
    }

    @Override
    public void clearDisplay() {
        setVideoOutput(null);
    }

    /** The position of the part playing, -1 before the first. */
    public long getPositionMs() {
        // Returns -1 when no stream player exists, as well as before the first part.
        return stream != null ? stream.getPositionMs() : -1;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void setOnVideoSizeChanged(Runnable onVideoSizeChanged) {
        this.onVideoSizeChanged = onVideoSizeChanged;
    }

    /**
     * Re-wraps the given output for every player using it and hands the new taps to all
     * running players; players still being released are released again. `onOldSurfaceUnused`
     * runs once every one of them has acknowledged, or at once if there are none.
     */
    public static void onOutputSurfaceChanged(RtmpStreamPlayer.VideoOutput videoOutput, Runnable onOldSurfaceUnused) {
        ArrayList<RtmpStreamPlayer> players = new ArrayList<>();
        ArrayList<OutputTap> taps = new ArrayList<>();
        for (int a = 0; a < active.size(); a++) {
            RtmpLivePlayer live = active.get(a);
            // Only players showing this output get a new tap, but every running player is
            // re-handed its current tap, which may be null.
            if (live.videoOutput == videoOutput) live.outputTap = new OutputTap(live, videoOutput);
            if (live.stream != null) {
                players.add(live.stream);
                taps.add(live.outputTap);
            }
        }
        ArrayList<RtmpStreamPlayer> released = new ArrayList<>(releasing);
        // For example, two running streams plus one releasing stream give count 3, and the
        // callback runs after the third acknowledgement.
        int count = players.size() + released.size();
        if (count == 0) {
            if (onOldSurfaceUnused != null) onOldSurfaceUnused.run();
            return;
        }
        int[] pending = {count};
        // The counter is only decremented on the UI thread, so the single-element array needs no
        // locking.
        Runnable onUnused = () -> AndroidUtilities.runOnUIThread(() -> {
            if (--pending[0] == 0 && onOldSurfaceUnused != null) onOldSurfaceUnused.run();
        });
        for (int p = 0; p < players.size(); p++) {
            players.get(p).setVideoOutput(taps.get(p), onUnused);
        }
        for (int r = 0; r < released.size(); r++) {
            released.get(r).release(onUnused);
        }
    }

    /**
     * Records the rotation-applied video size on the owner, notifies its listener on the
     * UI thread when it changes, and forwards to the wrapped output.
     */
    private static final class OutputTap implements RtmpStreamPlayer.VideoOutput {
        private final RtmpLivePlayer owner;
        private final RtmpStreamPlayer.VideoOutput target;

        OutputTap(RtmpLivePlayer owner, RtmpStreamPlayer.VideoOutput target) {
            this.owner = owner;
            this.target = target;
        }

        @Override
        public Surface getSurface() {
            return target.getSurface();
        }

        @Override
        public boolean isWatched() {
            return target.isWatched();
        }

        @Override
        public void onVideoSizeChanged(int width, int height, int rotationDegrees) {
            // For example, 1920x1080 at 90 degrees is stored as 1080x1920, while the target still
            // receives the raw 1920, 1080, 90.
            boolean swap = rotationDegrees == 90 || rotationDegrees == 270;
            int w = swap ? height : width, h = swap ? width : height;
            if (owner.videoWidth != w || owner.videoHeight != h) {
                owner.videoWidth = w;
                owner.videoHeight = h;
                // The listener is read when the posted task runs, so it uses whichever callback is
                // set at that moment.
                AndroidUtilities.runOnUIThread(() -> {
                    if (owner.onVideoSizeChanged != null) owner.onVideoSizeChanged.run();
                });
            }
            target.onVideoSizeChanged(width, height, rotationDegrees);
        }
    }
}
