/*
 * Keeps one shared content object registered with the PiP coordinator while a group call is alive
 * and feeds it a mosaic of participant videos. The static update() creates, re-registers or
 * releases that object. Before system PiP it only plans a container aspect from the call's videos,
 * reported as a content size of aspect × 1000 by 1000. createSystemView(), onSystemEnter() and
 * onSystemExit() or releaseSystemView() bracket the life of a MosaicView; while one is set it owns
 * the aspect. A 250 ms tick diffs its tiles against the call's videos, lays them out with
 * MosaicLayout and animates between layouts. Each Tile receives frames through an extra remote
 * sink and switches between the video and an avatar.
 */
package org.telegram.ui.Components.voip;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.voip.VideoCapturerDevice;
import org.telegram.messenger.voip.VoIPService;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.GroupCallPip;
import org.telegram.ui.GroupCallActivity;
import org.telegram.utils.pip.MosaicLayout;
import org.telegram.utils.pip.PipAction;
import org.telegram.utils.pip.PipContent;
import org.telegram.utils.pip.PipCoordinator;
import org.telegram.utils.pip.PipSession;
import org.telegram.utils.pip.PipTextureView;
import org.webrtc.RendererCommon;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * Picture-in-picture content for group calls: a mosaic of participant videos, or a single avatar
 * tile when nobody shows video. RTMP streams are handled by {@link RtmpStreamPipContent}.
 */
public class GroupCallPipContent implements PipContent {

    /* Limits of the container's aspect ratio */
    private static final float MIN_ASPECT = 0.45f;
    /**
     * Both bounds are passed to every MosaicLayout.layout call except the one that fits the real
     * window, where the window's own aspect is used for both.
     */
    private static final float MAX_ASPECT = 2.35f;
    /* Layout weight of a screen share in MosaicLayout */
    private static final float PRESENTATION_CROP_WEIGHT = 2f;
    /**
     * Returned by getPriority() to the coordinator, which compares it against other registered
     * contents.
     */
    private static final int PRIORITY = 10;
    /* Key of the placeholder tile shown when there are no videos */
    private static final String AVATAR_KEY = "avatar";

    /**
     * Created and dropped only by update(); the other static entry points do nothing while it is
     * null.
     */
    private static GroupCallPipContent instance;

    /**
     * Obtained from PipCoordinator.register(); set to null by release() and onDismissed(), after
     * which update() registers again.
     */
    private PipSession session;
    /* Aspect reported to the session while there is no system view */
    private float plannedAspect = 1f;
    /* Video keys and aspects the planned aspect was computed for */
    private String plannedSignature;
    /* System PiP view, set between onSystemEnter() and onSystemExit() */
    private MosaicView mosaic;

    /**
     * Creates or removes the call's PiP session according to the call's state
     * and pushes the up-to-date state into it.
     */
    public static void update () {
        // The RTMP content is refreshed from the same entry point, so callers need only this one
        // update call.
        RtmpStreamPipContent.update();
        VoIPService svc = VoIPService.getSharedInstance();
        // A hanging-up service counts as no call, so the session goes away as soon as hang-up
        // starts and not only when the service disappears.
        boolean alive = svc != null && svc.groupCall != null && !svc.isHangingUp();
        if (!alive) {
            if (instance != null) {
                // The static reference is cleared before release(), so isInSystemPip() and
                // onBubbleChanged() already see no instance while the session shuts down.
                GroupCallPipContent old = instance;
                instance = null;
                old.release();
            }
            return;
        }
        if (instance == null) {
            instance = new GroupCallPipContent();
        }
        // A session that is missing or no longer alive, for example after onDismissed(), is
        // replaced, and the new one is told the bubble's current state at once.
        if (instance.session == null || !instance.session.isAlive()) {
            instance.session = PipCoordinator.getInstance().register(instance);
            onBubbleChanged();
        }
        // planAspect() returns at once while a MosaicView is set; invalidate() lets the session
        // read the size and actions again.
        instance.planAspect();
        instance.session.invalidate();
    }

    /**
     * The floating bubble ({@link GroupCallPip}) has been shown or removed.
     */
    public static void onBubbleChanged () {
        // Called from outside whenever the bubble changes, so it must tolerate having no instance
        // or a dead session.
        if (instance == null || instance.session == null || !instance.session.isAlive()) {
            return;
        }
        GroupCallPip pip = GroupCallPip.getInstance();
        // The second flag can only be true when a bubble exists.
        instance.session.setOwnFloating(pip != null, pip != null && pip.isOverlay());
    }

    /**
     * Whether the mosaic is currently shown in system PiP.
     */
    public static boolean isInSystemPip () {
        // mosaic is non-null only between onSystemEnter() and onSystemExit() or
        // releaseSystemView().
        return instance != null && instance.mosaic != null;
    }

    /**
     * Same order as in update(): the field is cleared first, then the detached session is
     * released, and a second call does nothing.
     */
    private void release () {
        if (session != null) {
            PipSession s = session;
            session = null;
            s.release();
        }
    }

    /**
     * Null when there is no service; callers treat that like a call that has ended.
     */
    private static ChatObject.Call getCall () {
        VoIPService svc = VoIPService.getSharedInstance();
        return svc != null ? svc.groupCall : null;
    }

    /**
     * Current video participants: the one pinned for a fullscreen view first, then the visible
     * ones. Videos that are not present are skipped.
     */
    private static ArrayList<ChatObject.VideoParticipant> collectVideos (ChatObject.Call call, long selfId) {
        // Pinned video first, then the visible ones in the call's order; MosaicView.update() keys
        // this list by endpoint, keeping that order.
        ArrayList<ChatObject.VideoParticipant> result = new ArrayList<>();
        GroupCallActivity ui = GroupCallActivity.groupCallInstance;
        ChatObject.VideoParticipant pinned = ui != null ? ui.getFullscreenVideoParticipant() : null;
        // The pinned video is added only if it passes the same checks as the others.
        if (pinned != null && isVideoPresent(call, pinned, selfId)) {
            result.add(pinned);
        }
        for (int i = 0; i < call.visibleVideoParticipants.size(); ++i) {
            ChatObject.VideoParticipant v = call.visibleVideoParticipants.get(i);
            // Identity comparison keeps the pinned entry from being added a second time when it
            // also appears among the visible videos.
            if (v != pinned && isVideoPresent(call, v, selfId)) {
                result.add(v);
            }
        }
        return result;
    }

    /**
     * Whether the video belongs to another participant still in the call and has a stream
     * and an endpoint.
     */
    private static boolean isVideoPresent (ChatObject.Call call, ChatObject.VideoParticipant video, long selfId) {
        // Excludes the call's placeholder for an unavailable video, entries without a participant
        // and one's own video, which is checked both by the self flag and by peer id.
        if (video == call.videoNotAvailableParticipant || video.participant == null || video.participant.self) {
            return false;
        }
        long peerId = MessageObject.getPeerId(video.participant.peer);
        // A participant no longer in the call's participant map is dropped even if its video entry
        // is still listed.
        if (peerId == selfId || call.participants.get(peerId) == null) {
            return false;
        }
        // A screen share checks the presentation stream, a camera video the video stream.
        TLRPC.TL_groupCallParticipantVideo media = video.presentation ? video.participant.presentation : video.participant.video;
        // The endpoint must be non-null because it becomes the tile's key and part of the planning
        // signature.
        return media != null && keyOf(video) != null;
    }

    /**
     * Camera and screen share read separate endpoint fields, so one participant sharing both gets
     * two tiles whenever the endpoints differ.
     */
    private static String keyOf (ChatObject.VideoParticipant video) {
        return video.presentation ? video.participant.presentationEndpoint : video.participant.videoEndpoint;
    }

    /**
     * The current speaker, other than oneself, who spoke most recently; 0 if there is none.
     */
    private static long pickSpeaker (ChatObject.Call call, long selfId) {
        // 0 is the result when no one other than oneself is speaking.
        long result = 0;
        long lastSpeakTime = 0;
        for (int i = 0; i < call.currentSpeakingPeers.size(); ++i) {
            TLRPC.GroupCallParticipant p = call.currentSpeakingPeers.valueAt(i);
            long peerId = call.currentSpeakingPeers.keyAt(i);
            if (p == null || peerId == selfId) {
                continue;
            }
            // The first eligible peer is taken unconditionally; later ones replace it only with a
            // strictly greater lastSpeakTime, e.g. times 500, 700, 700 pick the second peer.
            if (result == 0 || p.lastSpeakTime > lastSpeakTime) {
                lastSpeakTime = p.lastSpeakTime;
                result = peerId;
            }
        }
        return result;
    }

    /**
     * The first participant in the call's sort order other than oneself, or oneself.
     */
    private static long pickParticipant (ChatObject.Call call, long selfId) {
        // Follows sortedParticipants; if the list is empty or holds only oneself, selfId is
        // returned.
        for (int i = 0; i < call.sortedParticipants.size(); ++i) {
            long peerId = MessageObject.getPeerId(call.sortedParticipants.get(i).peer);
            if (peerId != selfId) {
                return peerId;
            }
        }
        return selfId;
    }

    /**
     * Computes the aspect to report before system PiP starts, so the window can open at the
     * mosaic's shape.
     */
    private void planAspect () {
        // While in system PiP the aspect comes from MosaicView.containerAspect instead, see
        // getAspect().
        if (mosaic != null) {
            return; /* the layout owns the aspect in the system mode */
        }
        VoIPService svc = VoIPService.getSharedInstance();
        ChatObject.Call call = getCall();
        if (svc == null || call == null) {
            return;
        }
        ArrayList<ChatObject.VideoParticipant> videos = collectVideos(call, svc.getSelfId());
        // With no videos the array still has one entry left at 0, so the plan matches the single
        // avatar tile MosaicView shows in that case.
        float[] aspects = new float[Math.max(1, videos.size())];
        float[] weights = new float[aspects.length];
        Arrays.fill(weights, 1f);
        StringBuilder signature = new StringBuilder();
        for (int i = 0; i < videos.size(); ++i) {
            ChatObject.VideoParticipant v = videos.get(i);
            // Non-positive ratios become 0, the same value Tile.aspect holds while its aspect is
            // not yet known.
            aspects[i] = v.aspectRatio > 0 ? v.aspectRatio : 0f;
            weights[i] = v.presentation ? PRESENTATION_CROP_WEIGHT : 1f;
            // The signature holds each key and the aspect in hundredths, e.g. 1.7778 is written as
            // 178, so changes under 0.005 don't trigger a new layout.
            signature.append(keyOf(v)).append(':').append(Math.round(aspects[i] * 100)).append(';');
        }
        String sig = signature.toString();
        // plannedSignature starts as null, so the first call always computes an aspect.
        if (!sig.equals(plannedSignature)) {
            plannedSignature = sig;
            // No previous order and 0 for the container aspect are passed, and only the resulting
            // aspect is kept.
            plannedAspect = MosaicLayout.layout(aspects, weights, MIN_ASPECT, MAX_ASPECT, null, 0).aspect;
        }
    }

    private float getAspect () {
        return mosaic != null ? mosaic.containerAspect : plannedAspect;
    }

    @Override
    public int getContentWidth () {
        // Height is fixed at 1000, so the width carries the aspect: 1.7778 gives 1778 by 1000, 0.5
        // gives 500 by 1000.
        return Math.round(getAspect() * 1000);
    }

    @Override
    public int getContentHeight () {
        return 1000;
    }

    @Override
    public int getPriority () {
        return PRIORITY;
    }

    @Override
    public boolean canEnterWithoutUi () {
        return true;
    }

    @Override
    public boolean isOverlayAllowed () {
        return true;
    }

    @Override
    public void getPrimaryVideoRect (Rect outScreenRect) {
        // Reports an empty rectangle; this content has no in-app video view to hand over.
        outScreenRect.setEmpty();
    }

    @Override
    public boolean isPrimaryVisible () {
        // Both the activity instance and its visibility flag must be set.
        return GroupCallActivity.groupCallInstance != null && GroupCallActivity.groupCallUiVisible;
    }

    @Override
    public boolean needsPipOutsideApp () {
        // Scheduled calls, hanging-up services and RTMP streams are left out.
        VoIPService svc = VoIPService.getSharedInstance();
        ChatObject.Call call = getCall();
        /* RTMP streams are handled by RtmpStreamPipContent */
        return svc != null
            && call != null
            && !svc.isHangingUp()
            && !call.isScheduled()
            && (call.call == null || !call.call.rtmp_stream);
    }

    /**
     * A live call has no timeline: it always reports playing, never completed, zero duration,
     * position and buffer, and play, pause and seekTo do nothing.
     */
    @Override
    public boolean isPlaying () {
        return true;
    }

    @Override
    public boolean isCompleted () {
        return false;
    }

    @Override
    public void play () {
    }

    @Override
    public void pause () {
    }

    @Override
    public long getDuration () {
        return 0;
    }

    @Override
    public long getCurrentPosition () {
        return 0;
    }

    @Override
    public float getBufferedProgress () {
        return 0;
    }

    @Override
    public void seekTo (long positionMs) {
    }

    @Override
    public void getSystemActions (List<PipAction> out, int maxActions) {
        CallPipActions.build(out, maxActions, true);
    }

    @Override
    public void onSystemAction (int actionId) {
        // Runs the chosen action; the delayed update() then refreshes the planned aspect and
        // invalidates the session.
        CallPipActions.perform(actionId, true);
        /* Refresh the session once the action has taken effect */
        AndroidUtilities.runOnUIThread(GroupCallPipContent::update, 300);
    }

    @Override
    public View createSystemView (Context context) {
        // The view is only built here; it starts ticking and subscribing to video in
        // onSystemEnter().
        return new MosaicView(context);
    }

    @Override
    public void onSystemEnter (View systemView) {
        // mosaic is set before start(), because start() runs update(true) and the tiles'
        // onVideoChanged() only reach a view that is the current mosaic.
        CallPipActions.onSystemEnter();
        mosaic = (MosaicView) systemView;
        /* Hide the fullscreen call UI while in PiP */
        GroupCallActivity ui = GroupCallActivity.groupCallInstance;
        // The call activity is paused and its decor view hidden, and onSystemExit() undoes both in
        // reverse order.
        if (ui != null) {
            ui.onPause();
            if (ui.getWindow() != null) {
                ui.getWindow().getDecorView().setVisibility(View.INVISIBLE);
            }
        }
        mosaic.start();
        // Runs after mosaic is set, so isInSystemPip() already reports true to the bubble logic.
        GroupCallPip.updateVisibility(systemView.getContext());
    }

    @Override
    public void onSystemExit (View systemView) {
        CallPipActions.onSystemExit();
        // stop() is done before anything else, so the view's tick and frame sinks end even if it
        // is no longer the current mosaic.
        MosaicView view = (MosaicView) systemView;
        view.stop();
        // Only the current view is cleared; an exit for an older view leaves a newer one in place.
        if (mosaic == view) {
            /* Keep the actual geometry for the next entry */
            plannedAspect = mosaic.containerAspect;
            // The aspect is copied first, so planAspect() and getAspect() continue from the
            // window's last geometry.
            mosaic = null;
        }
        GroupCallActivity ui = GroupCallActivity.groupCallInstance;
        if (ui != null) {
            if (ui.getWindow() != null) {
                ui.getWindow().getDecorView().setVisibility(View.VISIBLE);
            }
            // The decor view is made visible before onResume(), the reverse of the order used on
            // entry.
            ui.onResume();
        }
        GroupCallPip.updateVisibility(systemView.getContext());
    }

    @Override
    public void releaseSystemView (View systemView) {
        ((MosaicView) systemView).stop();
        // Unlike onSystemExit(), the aspect isn't kept and the call UI isn't touched; stop() does
        // nothing if the view was already stopped.
        if (mosaic == systemView) {
            mosaic = null;
        }
    }

    @Override
    public void onDismissed () {
        // Dropping the session lets the posted update() register a fresh one if the call is still
        // alive.
        session = null;
        GroupCallActivity ui = GroupCallActivity.groupCallInstance;
        if (ui != null && ui.getWindow() != null) {
            ui.getWindow().getDecorView().setVisibility(View.VISIBLE);
        }
        // Posted rather than called directly, so re-registration happens after the coordinator has
        // finished dismissing.
        AndroidUtilities.runOnUIThread(GroupCallPipContent::update);
    }

    @Override
    public void releasePrimary (PipTextureView target) {
        /* Nothing to release */
    }

    @Override
    public void restorePrimary (SurfaceTexture texture) {
        // With no primary view to take it back, the handed-back texture is released here.
        texture.release();
    }

    @Override
    public void onExpandRequested () {
    }

    /**
     * The system PiP view: a black container with three overlays (mic, status, self view) and
     * tiles held in three lists. Tile rectangles are fractions of the container; each relayout
     * stores start and end rectangles and `progress` blends between them during the animation.
     */
    private final class MosaicView extends ViewGroup {

        /**
         * The tick interval, and the duration of the move and fade between layouts.
         */
        private static final long TICK_MS = 250;
        private static final long ANIMATION_MS = 420;
        /* Log-ratio by which a tile's aspect may drift before the mosaic is laid out again */
        private static final float ASPECT_EPSILON = 0.1f;
        /* How long an animation waits for the window to take the new aspect */
        private static final long WINDOW_RESIZE_TIMEOUT_MS = 500;
        /* How long a new video may wait for its aspect */
        private static final long NEW_VIDEO_TIMEOUT_MS = 2000;
        /* Window size checks are skipped this long after entering PiP */
        private static final long ENTER_GRACE_MS = 1000;

        private final ImageView micView;
        private final TextView statusView;
        private final CallPipSelfView selfView;

        /**
         * Each tile is in exactly one of the three lists from creation until it is released and
         * removed as a child.
         */
        private final ArrayList<Tile> tiles = new ArrayList<>();
        /**
         * Kept as children until the running animation ends, see finishRemoving().
         */
        private final ArrayList<Tile> removing = new ArrayList<>(); /* tiles fading out */
        /**
         * Pending tiles are children with alpha 0, so their sinks already receive frames while
         * they wait.
         */
        private final ArrayList<Tile> pending = new ArrayList<>(); /* new videos waiting for their aspect */

        private final int gap;
        /**
         * Set to null whenever list membership or the children change, so the next draw rebuilds
         * it.
         */
        private int[] drawingOrder; /* cached result of getChildDrawingOrder() */
        /**
         * 0 to 1 between the captured and the target rectangles; 1 means the tiles are at rest.
         */
        private float progress = 1f;
        /* Aspect the current layout was computed for, reported to the session */
        float containerAspect;
        /**
         * Differs from containerAspect when the layout was fitted to a window that doesn't match
         * it; checkWindowFit() compares against this value.
         */
        private float layoutContainerAspect;
        private ValueAnimator animator;
        /* A relayout that changed the aspect waits for the window to be resized before animating,
           see onSizeChanged() */
        private boolean animationPending;
        /**
         * Start of the grace period read by isWindowInPip().
         */
        private long startTime;
        /**
         * Kept so the avatar can keep showing the previous speaker after everyone falls silent.
         */
        private long lastSpeakerId;
        /**
         * Last CallPipActions.stateKey(); a change invalidates the session so the system actions
         * are rebuilt.
         */
        private long lastActionsKey;
        private boolean started;

        /**
         * Runs either when the window resize timeout expires or, posted from onSizeChanged(), once
         * the window matches; the flag makes a cancelled wait a no-op.
         */
        private final Runnable startPendingAnimation = () -> {
            if (animationPending) {
                startAnimation();
                // Posted so the fit check runs after the animation has started, in case the window
                // never reached the planned aspect.
                post(MosaicView.this::checkWindowFit);
            }
        };

        /**
         * Keeps rescheduling itself every TICK_MS until stop() clears started and cancels it.
         */
        private final Runnable tick = new Runnable () {
            @Override
            public void run () {
                if (!started) {
                    return;
                }
                /* Periodically refresh the layout and the tiles' state */
                update(false);
                AndroidUtilities.runOnUIThread(this, TICK_MS);
            }
        };

        /**
         * The constructor adds the three overlays as the first children; tiles are added after
         * them.
         */
        MosaicView (Context context) {
            super(context);
            setBackgroundColor(0xFF000000);
            setChildrenDrawingOrderEnabled(true); /* Tiles are drawn below the overlays, see getChildDrawingOrder() */
            // Starts from the aspect already reported to the session, so the first layout tends to
            // keep the window's size.
            containerAspect = plannedAspect;
            gap = AndroidUtilities.dp(2);

            micView = new ImageView(context);
            micView.setScaleType(ImageView.ScaleType.CENTER);
            micView.setColorFilter(0xffffffff);
            micView.setBackground(Theme.createCircleDrawable(AndroidUtilities.dp(28), 0x66000000));
            addView(micView);

            statusView = new TextView(context);
            statusView.setTextColor(0xB3FFFFFF);
            statusView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            statusView.setSingleLine(true);
            statusView.setGravity(Gravity.CENTER_HORIZONTAL);
            statusView.setShadowLayer(AndroidUtilities.dp(2), 0, 0, 0x80000000);
            statusView.setVisibility(GONE);
            addView(statusView);

            selfView = new CallPipSelfView(context);
            addView(selfView);
        }

        /**
         * Calling it twice does nothing; the actions key is read before update(true) so the first
         * pass doesn't invalidate the session without need.
         */
        void start () {
            if (started) {
                return;
            }
            started = true;
            startTime = SystemClock.elapsedRealtime();
            VoIPService.getSharedInstance();
            lastActionsKey = CallPipActions.stateKey();
            selfView.start();
            // The first pass places all current videos at once with no animation; the tick then
            // keeps the layout current.
            update(true);
            AndroidUtilities.runOnUIThread(tick, TICK_MS);
        }

        /**
         * Repeated calls do nothing. Listeners are removed before cancel(), so onAnimationEnd
         * doesn't run finishRemoving() on lists that are being emptied here.
         */
        void stop () {
            if (!started) {
                return;
            }
            started = false;
            AndroidUtilities.cancelRunOnUIThread(tick);
            selfView.stop();
            animationPending = false;
            AndroidUtilities.cancelRunOnUIThread(startPendingAnimation);
            if (animator != null) {
                animator.removeAllListeners();
                animator.cancel();
                animator = null;
            }
            // Tiles in all three lists are released and removed, then progress goes back to 1 so a
            // later start() lays out from rest.
            for (Tile t : tiles) {
                t.release();
                removeView(t);
            }
            for (Tile t : removing) {
                t.release();
                removeView(t);
            }
            for (Tile t : pending) {
                t.release();
                removeView(t);
            }
            tiles.clear();
            removing.clear();
            pending.clear();
            progress = 1f;
        }

        /**
         * Recalculates and applies the layout - `initial` puts it without animation.
         */
        void update (boolean initial) {
            // Tile callbacks and the tick are posted, so they can arrive after stop(); they must
            // do nothing then.
            if (!started) {
                return;
            }
            VoIPService svc = VoIPService.getSharedInstance();
            ChatObject.Call call = getCall();
            if (svc == null || call == null) {
                return;
            }
            long selfId = svc.getSelfId();
            long now = SystemClock.elapsedRealtime();
            updateOverlays(svc);

            // A LinkedHashMap keeps the order of collectVideos(), pinned first, and collapses
            // entries with the same endpoint into one tile.
            LinkedHashMap<String, ChatObject.VideoParticipant> videos = new LinkedHashMap<>();
            for (ChatObject.VideoParticipant v : collectVideos(call, selfId)) {
                videos.put(keyOf(v), v);
            }
            // With no usable video at all, the view shows a single avatar tile.
            boolean avatarMode = videos.isEmpty();

            boolean relayoutNeeded = false;

            /* Tiles that are not wanted any more */
            for (int i = tiles.size() - 1; i >= 0; --i) {
                Tile t = tiles.get(i);
                boolean avatar = t.isAvatar();
                // In avatar mode every video tile leaves; otherwise a video tile leaves only if
                // its key is gone. Leaving tiles stop receiving frames now but keep their renderer
                // until they have faded out.
                if (avatarMode ? !avatar : (!avatar && !videos.containsKey(t.key))) {
                    tiles.remove(i);
                    t.unsubscribe();
                    removing.add(t);
                    relayoutNeeded = true;
                }
            }
            /* Pending videos that went away */
            for (int i = pending.size() - 1; i >= 0; --i) {
                Tile t = pending.get(i);
                // A pending tile was never visible, so it is released and removed at once rather
                // than faded out.
                if (!videos.containsKey(t.key)) {
                    pending.remove(i);
                    t.release();
                    removeView(t);
                    drawingOrder = null;
                }
            }
            // After the loop above, tiles is empty in avatar mode unless the avatar is already
            // there, so only one avatar tile is ever created.
            if (avatarMode) {
                if (tiles.isEmpty()) {
                    addTile(new Tile(getContext(), AVATAR_KEY, null));
                    relayoutNeeded = true;
                }
            } else {
                /* New videos go straight into the first layout; later ones wait invisibly in pending */
                for (ChatObject.VideoParticipant v : videos.values()) {
                    // A key is looked up in both lists so a video that is already waiting isn't
                    // added twice.
                    String key = keyOf(v);
                    Tile existing = findTile(tiles, key);
                    if (existing == null) {
                        existing = findTile(pending, key);
                    }
                    if (existing == null) {
                        Tile t = new Tile(getContext(), key, v);
                        // The first pass puts videos straight into the layout; later ones wait
                        // invisibly in pending so the mosaic isn't reshaped before their aspect is
                        // known.
                        if (initial) {
                            addTile(t);
                            relayoutNeeded = true;
                        } else {
                            t.pendingSince = now;
                            t.setAlpha(0f);
                            pending.add(t);
                            addView(t);
                        }
                    } else {
                        // Refreshes the participant data that updateState() and the presentation
                        // weight read.
                        existing.video = v;
                    }
                }
            }
            /* Pending tiles join the layout once their aspect is known or after a timeout */
            for (int i = 0; i < pending.size(); ++i) {
                Tile t = pending.get(i);
                // Pending tiles are checked without the aspect hint, so only received frames count
                // as a known aspect.
                t.updateAspect(false);
                // A tile joins once its aspect is known or after NEW_VIDEO_TIMEOUT_MS, e.g.
                // pendingSince 10000 joins at 12000 even with aspect still 0.
                if (t.aspect > 0 || now - t.pendingSince >= NEW_VIDEO_TIMEOUT_MS) {
                    // The index is stepped back because the element at i was just removed.
                    pending.remove(i--);
                    tiles.add(t);
                    drawingOrder = null;
                    relayoutNeeded = true;
                }
            }
            if (!avatarMode) {
                /* The avatar gives way to a stream that has appeared */
                boolean hasVideo = false;
                // hasVideo is computed from tiles, not pending, so the avatar stays until a video
                // has actually joined the layout.
                for (Tile t : tiles) {
                    hasVideo |= !t.isAvatar();
                }
                // The avatar tile has no sink, so it is moved to removing without unsubscribing.
                for (int i = tiles.size() - 1; i >= 0 && hasVideo; --i) {
                    Tile t = tiles.get(i);
                    if (t.isAvatar()) {
                        tiles.remove(i);
                        removing.add(t);
                        relayoutNeeded = true;
                    }
                }
            }
            /* Relayout when the tiles' aspects changed, unless a new video is still waiting for frames */
            boolean aspectChanged = false;
            // A relayout caused only by aspect changes is held back while a tile under 2 s old
            // still has no aspect, so the mosaic isn't rebuilt twice in a row.
            boolean waitingForFrames = false;
            for (Tile t : tiles) {
                // Tiles in the layout may use the call's aspect hint when no frame size is known.
                t.updateAspect(true);
                boolean wasKnown = t.layoutAspect > 0;
                boolean known = t.aspect > 0;
                // A change counts when the aspect became known or unknown, or drifts by more than
                // the log-ratio limit: 1.0 to 1.1 gives 0.095 and is ignored, 1.0 to 1.12 gives
                // 0.113 and triggers a relayout.
                if (wasKnown != known || known && Math.abs(Math.log(t.aspect / t.layoutAspect)) > ASPECT_EPSILON) {
                    aspectChanged = true;
                }
                if (!known && !t.isAvatar() && now - t.createdAt < NEW_VIDEO_TIMEOUT_MS) {
                    waitingForFrames = true;
                }
            }
            if (aspectChanged && !waitingForFrames) {
                relayoutNeeded = true;
            }
            // The first pass always lays out, without animation; later passes animate.
            if (relayoutNeeded || initial) {
                relayout(!initial);
            }

            /* The avatar shows the current or the last speaker, else the chat or another participant */
            long speakerId = pickSpeaker(call, selfId);
            // The current speaker, or else in video mode the first tile's participant, becomes the
            // fallback for later silent periods.
            if (speakerId != 0) {
                lastSpeakerId = speakerId;
            } else if (!avatarMode && !tiles.isEmpty() && tiles.get(0).video != null) {
                lastSpeakerId = MessageObject.getPeerId(tiles.get(0).video.participant.peer);
            }
            // Current speaker, then the remembered speaker if still in the call, then the chat as
            // a negated id (showPeer() negates it back), then another participant.
            long avatarPeerId = speakerId != 0 ? speakerId
                : lastSpeakerId != 0 && call.participants.get(lastSpeakerId) != null ? lastSpeakerId
                : svc.getChat() != null ? -svc.getChat().id : pickParticipant(call, selfId);

            // Only tiles in the layout are updated; pending tiles stay hidden and removing tiles
            // keep their last state while fading.
            for (Tile t : tiles) {
                t.updateState(svc, call, now, avatarPeerId);
            }
        }

        private void updateOverlays (VoIPService svc) {
            boolean muted = svc.isMicMute();
            // The mic icon follows the service's mute state on every tick.
            micView.setImageResource(muted ? R.drawable.msg_voice_muted : R.drawable.msg_voice_unmuted);
            selfView.update();
            long actionsKey = CallPipActions.stateKey();
            // The session is invalidated only when the actions' state key changes, not on every
            // tick.
            if (actionsKey != lastActionsKey) {
                lastActionsKey = actionsKey;
                if (session != null) {
                    session.invalidate();
                }
            }
            // Reconnecting has its own text; any other state except established shows the
            // connecting text.
            int state = svc.getCallState();
            if (state == VoIPService.STATE_RECONNECTING) {
                statusView.setText(LocaleController.getString(R.string.VoipReconnecting));
                statusView.setVisibility(VISIBLE);
            } else if (state != VoIPService.STATE_ESTABLISHED) {
                statusView.setText(LocaleController.getString(R.string.VoipConnecting));
                statusView.setVisibility(VISIBLE);
            } else {
                statusView.setVisibility(GONE);
            }
        }

        private Tile findTile (ArrayList<Tile> list, String key) {
            for (Tile t : list) {
                // TextUtils.equals tolerates null keys.
                if (TextUtils.equals(t.key, key)) {
                    return t;
                }
            }
            return null;
        }

        private void addTile (Tile t) {
            tiles.add(t);
            addView(t);
        }

        /**
         * Lays the tiles out for their current aspects and (optionally) animates them from their
         * present positions. Removed tiles fade out in place.
         */
        private void relayout (boolean animate) {
            // Builds the inputs for MosaicLayout from the tiles in their current order; a
            // presentation gets a larger weight.
            float[] aspects = new float[tiles.size()];
            float[] weights = new float[aspects.length];
            int[] prevOrder = new int[aspects.length];
            boolean hasUnknown = false;
            for (int i = 0; i < aspects.length; ++i) {
                Tile t = tiles.get(i);
                aspects[i] = t.aspect;
                weights[i] = t.video != null && t.video.presentation ? PRESENTATION_CROP_WEIGHT : 1f;
                // Tiles already placed pass their index as the previous order; new ones pass -1.
                prevOrder[i] = t.hasLayout ? i : -1;
                // Set when a placed tile was laid out with an unknown aspect and now has one.
                hasUnknown |= t.hasLayout && t.layoutAspect <= 0 && t.aspect > 0;
            }
            // In that case 0 is passed instead of the current container aspect, the same value
            // planAspect() uses.
            MosaicLayout.Result result = MosaicLayout.layout(aspects, weights, MIN_ASPECT, MAX_ASPECT, prevOrder, hasUnknown ? 0 : containerAspect);
            int current = getWidth(), currentHeight = getHeight();
            boolean inWindow = false;
            // When the result keeps the container aspect but the real PiP window, past its grace
            // period, doesn't match it, the tiles are fitted to the window instead. For example a
            // container of 1.0 in a 640x360 window gives log(1.778) = 0.575, above 0.06, so the
            // layout runs with 1.778 as both bounds.
            if (Math.abs(result.aspect - containerAspect) <= 0.001f
                && current > 0 && currentHeight > 0
                && !matchesAspect(current, currentHeight)
                && isWindowInPip()) {
                /* The PiP window doesn't match the container - lay out for the window's own aspect */
                float target = current / (float) currentHeight;
                result = MosaicLayout.layout(aspects, weights, target, target, prevOrder, 0);
                inWindow = true;
            }
            // The aspect the rectangles were computed for, which checkWindowFit() later compares
            // with the window.
            layoutContainerAspect = result.aspect;
            if (BuildVars.LOGS_ENABLED) {
                FileLog.d("group call pip: mosaic " + Arrays.toString(aspects) + (inWindow ? " in the window" : "") + " -> " + result);
            }

            /* Animate from the current positions */
            for (Tile t : tiles) {
                // Capturing at the current progress lets a relayout in mid-animation continue from
                // where the tiles are drawn, without a jump.
                t.captureFrom(progress);
            }
            for (Tile t : removing) {
                t.captureFrom(progress);
                // Removing tiles keep their position and only fade, since their target rectangle
                // equals their start.
                System.arraycopy(t.fromRect, 0, t.toRect, 0, 4);
                t.toShown = 0f;
            }
            ArrayList<Tile> newOrder = new ArrayList<>(tiles.size());
            for (int i = 0; i < aspects.length; ++i) {
                Tile t = tiles.get(i);
                System.arraycopy(result.rects, i * 4, t.toRect, 0, 4);
                t.toShown = 1f;
                t.layoutAspect = aspects[i];
                // New tiles, or any tile without animation, start at their target: animated new
                // ones fade in place from 0, others appear at full opacity.
                if (!t.hasLayout || !animate) {
                    System.arraycopy(t.toRect, 0, t.fromRect, 0, 4);
                    t.fromShown = animate ? 0f : 1f;
                    t.hasLayout = true;
                }
            }
            // result.order indexes into tiles in its old order, so the new list is built
            // completely before tiles is replaced.
            for (int i : result.order) {
                newOrder.add(tiles.get(i));
            }
            tiles.clear();
            tiles.addAll(newOrder);
            drawingOrder = null;

            /* A changed container aspect is reported to the session */
            boolean relayout = !inWindow && Math.abs(result.aspect - containerAspect) > 0.001f;
            // Only a changed container aspect that isn't a window fit is reported; the session
            // then reads the new width from getContentWidth().
            if (relayout) {
                containerAspect = result.aspect;
                if (session != null) {
                    session.invalidate();
                }
            }

            // Texture sizes follow the target rectangles, so video buffers are sized for where the
            // tiles will end up.
            updateTextureSizes();

            // A running animation is dropped without its end listener; tiles still fading stay in
            // removing and are carried into the new animation.
            if (animator != null) {
                animator.removeAllListeners();
                animator.cancel();
                animator = null;
            }
            animationPending = false;
            AndroidUtilities.cancelRunOnUIThread(startPendingAnimation);
            if (animate) {
                // Tiles wait at their start positions while the window is being resized.
                progress = 0f;
                /* Wait for the window to take the new aspect, see onSizeChanged() */
                if (relayout && getWidth() > 0 && getHeight() > 0 && !matchesAspect(getWidth(), getHeight())) {
                    // If the window never matches, the animation starts anyway after
                    // WINDOW_RESIZE_TIMEOUT_MS.
                    animationPending = true;
                    AndroidUtilities.runOnUIThread(startPendingAnimation, WINDOW_RESIZE_TIMEOUT_MS);
                } else {
                    startAnimation();
                }
            } else {
                // Without animation the tiles snap to the end state and fading tiles are removed
                // at once.
                progress = 1f;
                finishRemoving();
            }
            layoutTiles();
        }

        /**
         * Lays the tiles out again when the PiP window's size no longer matches the layout.
         */
        private void checkWindowFit () {
            // Skipped while an animation waits for a resize, before any layout, with no tiles, or
            // during the grace period after entering.
            int w = getWidth(), h = getHeight();
            if (started
                && !animationPending
                && w > 0 && h > 0
                && !tiles.isEmpty()
                && layoutContainerAspect > 0) {
                // Tolerance is a log ratio of 0.06: a layout for 1.5 shown in 1.6 gives 0.065, so
                // the tiles are laid out again for the window.
                if (isWindowInPip()
                    && Math.abs(Math.log((w / (float) h) / layoutContainerAspect)) > 0.06) {
                    relayout(true);
                }
            }
        }

        private boolean isWindowInPip () {
            Activity activity = AndroidUtilities.findActivity(getContext());
            // During the first ENTER_GRACE_MS after start() the window is treated as not being in
            // PiP.
            return activity != null && AndroidUtilities.isInPictureInPictureMode(activity) && SystemClock.elapsedRealtime() - startTime > ENTER_GRACE_MS;
        }

        private boolean matchesAspect (int w, int h) {
            // Uses the same 0.06 log-ratio tolerance: with containerAspect 1.5, 300x200 matches
            // and 320x200 does not.
            return Math.abs(Math.log((w / (float) h) / containerAspect)) < 0.06;
        }

        /**
         * relayout() has already set progress to 0, so the first animated value continues from the
         * captured positions.
         */
        private void startAnimation () {
            animationPending = false;
            AndroidUtilities.cancelRunOnUIThread(startPendingAnimation);
            if (animator != null) {
                animator.removeAllListeners();
                animator.cancel();
            }
            // progress runs 0 to 1 over ANIMATION_MS with a quintic ease-out, and each frame moves
            // the tiles.
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(ANIMATION_MS);
            animator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
            animator.addUpdateListener(animation -> {
                progress = (float) animation.getAnimatedValue();
                layoutTiles();
            });
            // The end listener drops the animator, removes faded tiles and lays out the final
            // state once more.
            animator.addListener(new AnimatorListenerAdapter () {
                @Override
                public void onAnimationEnd (Animator animation) {
                    animator = null;
                    progress = 1f;
                    finishRemoving();
                    layoutTiles();
                }
            });
            animator.start();
        }

        /**
         * Releases each fading tile's renderer as it is removed as a child.
         */
        private void finishRemoving () {
            for (Tile t : removing) {
                t.release();
                removeView(t);
            }
            removing.clear();
            drawingOrder = null;
        }

        /**
         * The target rectangle is scaled to pixels, e.g. [0, 0, 0.5, 1] in 400x300 gives 200x300;
         * nothing happens before the view has a size.
         */
        private void updateTextureSizes () {
            int w = getWidth(), h = getHeight();
            if (w == 0 || h == 0) {
                return;
            }
            for (Tile t : tiles) {
                t.setTargetSize(Math.round((t.toRect[2] - t.toRect[0]) * w), Math.round((t.toRect[3] - t.toRect[1]) * h));
            }
        }

        /**
         * Fading tiles are placed first, then the live ones.
         */
        private void layoutTiles () {
            int w = getWidth(), h = getHeight();
            if (w == 0 || h == 0) {
                return;
            }
            for (Tile t : removing) {
                layoutTile(t, w, h);
            }
            for (Tile t : tiles) {
                layoutTile(t, w, h);
            }
            invalidate();
        }

        /**
         * Turns a tile's interpolated fractional rectangle into pixel bounds with gaps, then
         * applies its fade.
         */
        private void layoutTile (Tile t, int w, int h) {
            float[] rect = t.currentRect;
            t.getRect(progress, rect);
            float g = gap / 2f;
            // Half the gap is taken only on inner edges: with 400 px width and a 4 px gap, tiles
            // meeting at 0.5 end at 198 and start at 202, while the outer edges stay flush with
            // the container.
            int l = Math.round(rect[0] * w + (rect[0] > 0.001f ? g : 0));
            int top = Math.round(rect[1] * h + (rect[1] > 0.001f ? g : 0));
            int r = Math.round(rect[2] * w - (rect[2] < 0.999f ? g : 0));
            int b = Math.round(rect[3] * h - (rect[3] < 0.999f ? g : 0));
            // Each side is kept at least one pixel.
            int tileWidth = Math.max(1, r - l), tileHeight = Math.max(1, b - top);
            // Tiles are measured again only when their size changes or they request layout, since
            // this runs on every animation frame.
            if (t.getMeasuredWidth() != tileWidth || t.getMeasuredHeight() != tileHeight || t.isLayoutRequested()) {
                t.measure(MeasureSpec.makeMeasureSpec(tileWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(tileHeight, MeasureSpec.EXACTLY));
            }
            t.layout(l, top, l + tileWidth, top + tileHeight);
            // The fade value drives both alpha and scale, from 0.8 at invisible to 1.0 when fully
            // shown.
            float shown = t.getShown(progress);
            t.setAlpha(shown);
            /* Tiles grow slightly as they fade in */
            t.setScaleX(0.8f + 0.2f * shown);
            t.setScaleY(0.8f + 0.2f * shown);
        }

        @Override
        protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
            // The view takes the size it is given; tiles aren't measured here but in layoutTile().
            int w = MeasureSpec.getSize(widthMeasureSpec), h = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(w, h);
            // The mic button is a 28 dp square; the status text leaves 32 dp on each side; the
            // self view covers the whole view.
            micView.measure(MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(28), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(28), MeasureSpec.EXACTLY));
            statusView.measure(MeasureSpec.makeMeasureSpec(Math.max(0, w - AndroidUtilities.dp(64)), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            selfView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }

        @Override
        protected void onSizeChanged (int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Texture sizes depend on the pixel size, so they are recomputed for every new size.
            updateTextureSizes();
            /* A pending animation starts once the window matches the new aspect */
            if (animationPending && w > 0 && h > 0 && matchesAspect(w, h)) {
                // The waiting animation starts as soon as the window reaches the planned aspect,
                // without waiting for the timeout.
                post(startPendingAnimation);
            } else if (!animationPending) {
                // Without a waiting animation, a size change may call for a layout fitted to the
                // window.
                post(this::checkWindowFit);
            }
        }

        @Override
        protected void onLayout (boolean changed, int l, int t, int r, int b) {
            // The mic sits 6 dp from the top left, the status text is centred 8 dp from the top,
            // and the self view fills the view; tiles follow their own rectangles.
            micView.layout(AndroidUtilities.dp(6), AndroidUtilities.dp(6), AndroidUtilities.dp(6) + micView.getMeasuredWidth(), AndroidUtilities.dp(6) + micView.getMeasuredHeight());
            int sl = (r - l - statusView.getMeasuredWidth()) / 2;
            statusView.layout(sl, AndroidUtilities.dp(8), sl + statusView.getMeasuredWidth(), AndroidUtilities.dp(8) + statusView.getMeasuredHeight());
            selfView.layout(0, 0, r - l, b - t);
            layoutTiles();
        }

        @Override
        public void onViewAdded (View child) {
            // Any change to the children makes the cached drawing order stale.
            super.onViewAdded(child);
            drawingOrder = null;
        }

        @Override
        public void onViewRemoved (View child) {
            super.onViewRemoved(child);
            drawingOrder = null;
        }

        @Override
        protected int getChildDrawingOrder (int childCount, int drawingPosition) {
            // Draw order is pending, then fading, then live tiles, then the overlays, so the
            // overlays are always on top. The order is rebuilt when the cache was cleared or the
            // child count differs.
            if (drawingOrder == null || drawingOrder.length != childCount) {
                int[] order = new int[childCount];
                int n = 0;
                for (Tile t : pending) {
                    int index = indexOfChild(t);
                    if (index >= 0 && n < childCount) {
                        order[n++] = index;
                    }
                }
                for (Tile t : removing) {
                    int index = indexOfChild(t);
                    if (index >= 0 && n < childCount) {
                        order[n++] = index;
                    }
                }
                for (Tile t : tiles) {
                    int index = indexOfChild(t);
                    if (index >= 0 && n < childCount) {
                        order[n++] = index;
                    }
                }
                /* The remaining are the overlay elements */
                for (int i = 0; i < childCount && n < childCount; ++i) {
                    // The overlays keep their child order among themselves.
                    View v = getChildAt(i);
                    if (!(v instanceof Tile)) {
                        order[n++] = i;
                    }
                }
                // If the lists and the children don't account for exactly childCount entries, the
                // natural child order is used.
                if (n != childCount) { /* Fall back to the natural order */
                    for (int i = 0; i < childCount; ++i) {
                        order[i] = i;
                    }
                }
                drawingOrder = order;
            }
            return drawingOrder[drawingPosition];
        }

        /**
         * A single mosaic tile: a participant's video, or an avatar when there is no video.
         */
        private final class Tile extends ViewGroup {

            /* Video is considered stalled when no frame arrived for this long */
            private static final long STALL_MS = 1500;
            /* How long a new video is shown while waiting for its first frame */
            private static final long FIRST_FRAME_WAIT_MS = 1200;

            /**
             * A tile is one participant video with an avatar underneath, or an avatar only; key is
             * the video's endpoint or AVATAR_KEY.
             */
            final String key;
            /**
             * Measured on the elapsed-realtime clock, like the times in MosaicView.update() and
             * the first-frame wait.
             */
            final long createdAt = SystemClock.elapsedRealtime();
            /**
             * Null for the avatar tile; replaced with fresh data on each update pass.
             */
            ChatObject.VideoParticipant video;
            /**
             * Its presence decides isAvatar(), so a tile never switches between video and avatar
             * kinds.
             */
            private final VoIPTextureView textureView; /* null for the avatar tile */
            private final CallPipAvatarView avatarView;
            private final TextView nameView;
            private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final RectF borderRect = new RectF();
            /**
             * 0 means the speaking border's animation is at rest, so the next frame uses a nominal
             * 16 ms step.
             */
            private long lastDrawTime;
            /**
             * Fades towards 1 while speaking over a shown video, and towards 0 otherwise.
             */
            private float speakingProgress;
            /* Whether the video is shown instead of the avatar */
            private boolean videoShown;

            /**
             * A missing stream counts as paused.
             */
            private boolean isStreamPaused (ChatObject.VideoParticipant video) {
                TLRPC.TL_groupCallParticipantVideo media = video.presentation ? video.participant.presentation : video.participant.video;
                return media == null || media.paused;
            }

            private long shownPeerId;
            private boolean speaking;
            /**
             * Texture size chosen by setTargetSize() to cover the target tile at the video's
             * aspect; 0 until known.
             */
            private int textureWidth, textureHeight;
            private int targetWidth, targetHeight;
            /**
             * Written in frameSink and read on the UI thread; volatile because onFrame may run on
             * another thread.
             */
            private volatile int frameWidth, frameHeight;
            /**
             * 0 while unknown; set by updateAspect() and used as the tile's layout input.
             */
            float aspect = 0f;
            /* The aspect the mosaic was laid out for */
            float layoutAspect = 0f;

            /* Positions for animation - [left, top, right, bottom] relative to the container */
            final float[] fromRect = new float[4];
            /**
             * Fractions of the container as [left, top, right, bottom]; currentRect is scratch
             * storage for layoutTile().
             */
            final float[] toRect = new float[4];
            final float[] currentRect = new float[4];
            /**
             * Fade values at the start and end of the animation, blended by getShown().
             */
            float fromShown, toShown;
            /* Placed by relayout() at least once */
            boolean hasLayout;

            /**
             * Time of the last frame received through frameSink; 0 until the first one.
             */
            private volatile long lastFrameTime;

            /* When the tile was put into pending */
            long pendingSince;

            /**
             * Non-null exactly while the sink is registered, and holds the participant and flag it
             * was added with, so removal uses the same pair even after video is replaced.
             */
            private TLRPC.GroupCallParticipant subscribedParticipant;
            private boolean subscribedPresentation;

            private final VideoSink frameSink = new VideoSink () {
                @Override
                public void onFrame (VideoFrame frame) {
                    // Each frame updates the staleness time and the rotated size before it goes to
                    // the renderer.
                    lastFrameTime = SystemClock.elapsedRealtime();
                    frameWidth = frame.getRotatedWidth();
                    frameHeight = frame.getRotatedHeight();
                    if (textureView != null) {
                        textureView.renderer.onFrame(frame);
                    }
                }
            };

            /**
             * Sets up the tile's clipping, the renderer for video tiles, the avatar and the name,
             * and subscribes last, once the texture view exists.
             */
            Tile (Context context, String key, ChatObject.VideoParticipant video) {
                super(context);
                this.key = key;
                this.video = video;

                setBackgroundColor(0xff1b1f23);
                // The rounded outline and setClipToOutline clip both the video and the avatar to 4
                // dp corners.
                setOutlineProvider(new ViewOutlineProvider () {
                    @Override
                    public void getOutline (View view, Outline outline) {
                        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), AndroidUtilities.dp(4));
                    }
                });
                setClipToOutline(true);

                if (video != null) {
                    textureView = new VoIPTextureView(context, false, false, false, false);
                    // The renderer fits the frame; onLayout() then scales the texture view so the
                    // video covers the tile.
                    textureView.renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                    textureView.renderer.setEnableHardwareScaler(true);
                    textureView.scaleType = VoIPTextureView.SCALE_TYPE_FIT;
                    /* The first frame or a resolution change may change the mosaic */
                    textureView.renderer.init(VideoCapturerDevice.getEglBase().getEglBaseContext(), new RendererCommon.RendererEvents () {
                        @Override
                        public void onFirstFrameRendered () {
                            // Renderer events are moved onto the UI thread before touching the
                            // mosaic.
                            AndroidUtilities.runOnUIThread(Tile.this::onVideoChanged);
                        }
                        @Override
                        public void onFrameResolutionChanged (int width, int height, int rotation) {
                            AndroidUtilities.runOnUIThread(Tile.this::onVideoChanged);
                        }
                    });
                    if (textureView.backgroundView != null) {
                        textureView.backgroundView.setVisibility(GONE);
                    }
                    addView(textureView);
                } else {
                    textureView = null;
                }
                // Added after the texture view, so when visible it covers the video.
                avatarView = new CallPipAvatarView(context);
                addView(avatarView);

                nameView = new TextView(context);
                nameView.setTextColor(0xffffffff);
                nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                nameView.setSingleLine(true);
                nameView.setEllipsize(TextUtils.TruncateAt.END);
                nameView.setGravity(Gravity.CENTER_HORIZONTAL);
                nameView.setShadowLayer(AndroidUtilities.dp(2), 0, 0, 0x80000000);
                addView(nameView);

                borderPaint.setStyle(Paint.Style.STROKE);
                borderPaint.setStrokeWidth(AndroidUtilities.dp(2));
                borderPaint.setColor(Theme.getColor(Theme.key_voipgroup_speakingText));
                // Needed so dispatchDraw() paints the speaking border.
                setWillNotDraw(false);

                // If subscribing fails here, updateState() tries again on every pass.
                subscribe();
            }

            boolean isAvatar () {
                return textureView == null;
            }

            /**
             * A first frame or resolution change triggers an immediate update instead of waiting
             * for the tick, but only for a tile that still belongs to the current mosaic.
             */
            private void onVideoChanged () {
                if (mosaic != null && (mosaic.tiles.contains(this) || mosaic.pending.contains(this))) {
                    mosaic.update(false);
                }
            }

            private void subscribe () {
                VoIPService svc = VoIPService.getSharedInstance();
                // Subscribes once, only for video tiles, and only when a service exists.
                if (video != null && textureView != null && subscribedParticipant == null && svc != null) {
                    // If the sink isn't added, subscribedParticipant stays null and the attempt is
                    // repeated later.
                    if (svc.addExtraRemoteSink(video.participant, video.presentation, frameSink)) {
                        subscribedParticipant = video.participant;
                        subscribedPresentation = video.presentation;
                    }
                }
            }

            void unsubscribe () {
                VoIPService svc = VoIPService.getSharedInstance();
                // Without a service only the local state is cleared.
                if (subscribedParticipant != null && svc != null) {
                    svc.removeExtraRemoteSink(subscribedParticipant, subscribedPresentation, frameSink);
                }
                subscribedParticipant = null;
            }

            /**
             * Unsubscribes before releasing the renderer, so no frame is forwarded to a released
             * renderer by this tile's sink.
             */
            void release () {
                unsubscribe();
                if (textureView != null) {
                    textureView.renderer.release();
                }
            }

            /**
             * Takes the aspect from the received frames; `allowHint` also allows the call's
             * aspect hint when nothing better is known.
             */
            void updateAspect (boolean allowHint) {
                // Sources in order: the last frame's rotated size, then the renderer's rotated
                // size after its first frame, then the call's hint only when allowed and no aspect
                // is known yet. A 1280x720 frame gives 1.778.
                int w = frameWidth, h = frameHeight;
                if (w > 0 && h > 0) {
                    aspect = w / (float) h;
                } else if (textureView != null && textureView.renderer.isFirstFrameRendered() && textureView.renderer.rotatedFrameWidth > 0 && textureView.renderer.rotatedFrameHeight > 0) {
                    aspect = textureView.renderer.rotatedFrameWidth / (float) textureView.renderer.rotatedFrameHeight;
                } else if (allowHint && aspect <= 0 && video != null && video.aspectRatio > 0) {
                    aspect = video.aspectRatio;
                }
            }

            /**
             * Switches between video and avatar and updates the shown peer and its speaking state.
             */
            void updateState (VoIPService svc, ChatObject.Call call, long now, long avatarPeerId) {
                // Retries a subscription that failed or hasn't happened yet.
                if (subscribedParticipant == null) {
                    subscribe();
                }
                // Video counts as live after the renderer's first frame while frames keep arriving
                // within STALL_MS; for a new unpaused stream it is also shown for the first
                // FIRST_FRAME_WAIT_MS. A tile created at t with no frame by t + 1.3 s therefore
                // shows its avatar.
                boolean alive = textureView != null && subscribedParticipant != null && textureView.renderer.isFirstFrameRendered() && now - lastFrameTime < STALL_MS;
                /* A new, unpaused video is kept shown for a while before its first frame */
                boolean loading = textureView != null && subscribedParticipant != null && !textureView.renderer.isFirstFrameRendered() && video != null && !isStreamPaused(video) && now - createdAt < FIRST_FRAME_WAIT_MS;
                setVideoShown(alive || loading);

                // A video tile always names its own participant; the avatar tile follows the peer
                // chosen by MosaicView.update().
                long peerId = video != null ? MessageObject.getPeerId(video.participant.peer) : avatarPeerId;
                // The avatar and name are reloaded only when the peer changes.
                if (peerId != shownPeerId) {
                    shownPeerId = peerId;
                    showPeer(svc.getAccount(), peerId);
                }
                TLRPC.GroupCallParticipant participant = call.participants.get(peerId);
                // Speaking requires both membership in the call and an entry among the current
                // speakers; otherwise the amplitude passed is 0.
                boolean speaking = participant != null && call.currentSpeakingPeers.get(peerId, null) != null;
                avatarView.setSpeaking(speaking, speaking ? participant.amplitude : 0f);
                if (this.speaking != speaking) {
                    this.speaking = speaking;
                    invalidate();
                }
            }

            private void setVideoShown (boolean shown) {
                if (videoShown == shown) {
                    return;
                }
                videoShown = shown;
                // The texture view stays visible; the avatar above it is shown or hidden.
                avatarView.setVisibility(shown ? GONE : VISIBLE);
                if (BuildVars.LOGS_ENABLED && textureView != null) {
                    long sinceFrame = lastFrameTime == 0 ? -1 : SystemClock.elapsedRealtime() - lastFrameTime;
                    FileLog.d("group call pip: " + key + (shown ? " video" : " avatar") + ", last frame " + sinceFrame + " ms ago, subscribed " + (subscribedParticipant != null) + ", rendered " + textureView.renderer.isFirstFrameRendered());
                }
                invalidate();
            }

            private void showPeer (int account, long peerId) {
                MessagesController messagesController = MessagesController.getInstance(account);
                TLObject object;
                String name;
                // A user id loads a user; other ids are negated to load a chat, and a missing chat
                // gets an empty name.
                if (DialogObject.isUserDialog(peerId)) {
                    object = messagesController.getUser(peerId);
                    name = UserObject.getUserName((TLRPC.User) object);
                } else {
                    object = messagesController.getChat(-peerId);
                    name = object != null ? ((TLRPC.Chat) object).title : "";
                }
                avatarView.setPeer(account, object);
                nameView.setText(name);
            }

            /**
             * Stores the tile's drawn state at the given progress as the start of the next
             * animation.
             */
            void captureFrom (float progress) {
                getRect(progress, fromRect);
                fromShown = getShown(progress);
            }

            void getRect (float progress, float[] out) {
                for (int i = 0; i < 4; ++i) {
                    out[i] = fromRect[i] + (toRect[i] - fromRect[i]) * progress;
                }
            }

            float getShown (float progress) {
                return fromShown + (toShown - fromShown) * progress;
            }

            /**
             * Keeps the texture at least 1x1 and scales it up to cover the target: 200x300 with
             * aspect 1.778 becomes 533x300, so the sides are cropped.
             */
            void setTargetSize (int w, int h) {
                targetWidth = w;
                targetHeight = h;
                int tw = Math.max(1, w), th = Math.max(1, h);
                /* Cover the target size at the video's aspect */
                if (aspect > 0) {
                    if (tw / (float) th > aspect) {
                        th = Math.round(tw / aspect);
                    } else {
                        tw = Math.round(th * aspect);
                    }
                }
                // Layout is requested only when the texture size changes.
                if (tw != textureWidth || th != textureHeight) {
                    textureWidth = tw;
                    textureHeight = th;
                    requestLayout();
                }
            }

            /**
             * The tile takes its given size; the texture view is measured at its cover size, or at
             * the tile's size while that is unknown.
             */
            @Override
            protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
                int w = MeasureSpec.getSize(widthMeasureSpec), h = MeasureSpec.getSize(heightMeasureSpec);
                setMeasuredDimension(w, h);
                avatarView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                nameView.measure(MeasureSpec.makeMeasureSpec(Math.max(0, w - AndroidUtilities.dp(12)), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                if (textureView != null) {
                    int wm = textureWidth > 0 ? textureWidth : w, hm = textureHeight > 0 ? textureHeight : h;
                    if (textureView.getMeasuredWidth() != wm || textureView.getMeasuredHeight() != hm || textureView.isLayoutRequested()) {
                        textureView.measure(MeasureSpec.makeMeasureSpec(wm, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(hm, MeasureSpec.EXACTLY));
                    }
                }
            }

            /**
             * Centers the texture view and scales it up to cover the tile; with 533x300 in 200x300
             * the scale is max(0.375, 1) = 1.
             */
            @Override
            protected void onLayout (boolean changed, int l, int t, int r, int b) {
                int w = r - l, h = b - t;
                avatarView.layout(0, 0, w, h);
                if (textureView != null) {
                    int tw = textureView.getMeasuredWidth(), th = textureView.getMeasuredHeight();
                    // Odd size differences are rounded down by integer division, so the offset can
                    // be off by at most one pixel.
                    int left = (w - tw) / 2, top = (h - th) / 2;
                    textureView.layout(left, top, left + tw, top + th);
                    /* Scale the centered video to cover the tile */
                    float scale = Math.max(w / (float) tw, h / (float) th);
                    textureView.setScaleX(scale);
                    textureView.setScaleY(scale);
                }
                /* Show the name only when the tile is large enough */
                boolean wide = w >= AndroidUtilities.dp(72) && h >= AndroidUtilities.dp(48);
                // The name is shown only when the tile is at least 72 dp wide and 48 dp tall; it
                // sits 6 dp from the bottom left.
                nameView.setVisibility(wide ? VISIBLE : GONE);
                int nt = h - AndroidUtilities.dp(6) - nameView.getMeasuredHeight();
                nameView.layout(AndroidUtilities.dp(6), nt, AndroidUtilities.dp(6) + nameView.getMeasuredWidth(), nt + nameView.getMeasuredHeight());
                // The outline depends on the size, so it is recomputed on every layout.
                invalidateOutline();
            }

            /**
             * Paints the speaking border above the children and animates its fade frame by frame.
             */
            @Override
            protected void dispatchDraw (Canvas canvas) {
                super.dispatchDraw(canvas);
                long now = SystemClock.uptimeMillis();
                // The frame step is capped at 48 ms, so a long pause between draws doesn't jump
                // the fade.
                long dt = lastDrawTime == 0 ? 16 : Math.min(48, now - lastDrawTime);
                lastDrawTime = now;
                /* The speaking border is drawn only over a shown video */
                float target = speaking && videoShown ? 1f : 0f;
                // Moves a share of dt/150 towards the target each frame, e.g. 16 ms covers about
                // 11% of the remaining distance.
                speakingProgress += (target - speakingProgress) * Math.min(1f, dt / 150f);

                if (speakingProgress > 0.01f) {
                    float inset = borderPaint.getStrokeWidth() / 2;
                    borderRect.set(inset, inset, getWidth() - inset, getHeight() - inset);
                    borderPaint.setAlpha((int) (speakingProgress * 255));
                    canvas.drawRoundRect(borderRect, AndroidUtilities.dp(4), AndroidUtilities.dp(4), borderPaint);
                }
                // Frames keep being requested until the fade is within 0.01 of its target; it then
                // snaps there and resets the clock for the next change.
                if (Math.abs(target - speakingProgress) > 0.01f) {
                    invalidate();
                } else {
                    speakingProgress = target;
                    lastDrawTime = 0;
                }
            }
        }
    }
}
