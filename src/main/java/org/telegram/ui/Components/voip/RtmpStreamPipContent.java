/*
 * Shows a live RTMP stream of the current group call in a floating window and in a system-level
 * view, both fed from one video subscription. A lazily created singleton registers with
 * PipCoordinator for a PipSession and follows call updates through NotificationCenter. On each
 * update, bindStream picks the first visible video participant and subscribes the shared
 * FrameFanout, which passes every frame to whichever of the two sinks is attached. A 500 ms
 * UI-thread tick compares frame times against the no-frame and stall limits; it pushes an avatar
 * placeholder into the floating renderer, or fades the system view's video out.
 */
package org.telegram.ui.Components.voip;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;

import java.nio.ByteBuffer;

import org.telegram.messenger.AccountInstance;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.ImageReceiver;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.voip.VideoCapturerDevice;
import org.telegram.messenger.voip.VoIPService;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.GroupCallActivity;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.RtmpStreamActivity;
import org.telegram.utils.pip.PipContent;
import org.telegram.utils.pip.PipCoordinator;
import org.telegram.utils.pip.PipSession;
import org.telegram.utils.pip.PipTextureView;
import org.webrtc.JavaI420Buffer;
import org.webrtc.RendererCommon;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * Floating (picture-in-picture) rendering of an RTMP stream joined as a viewer.
 * <p>
 * Frames of a single designated stream tile fan out through
 * {@link org.telegram.messenger.voip.VoIPService#addExtraRemoteSink} to up to two sinks:
 * the floating {@link PipEglRenderer} and the inline {@link VoIPTextureView} inside the
 * {@link StreamSystemView}.
 */
public class RtmpStreamPipContent implements PipContent, NotificationCenter.NotificationCenterDelegate {

    private static final int PRIORITY = 10;
    /** How long a silent stream keeps showing the last frame before the "stalled" tile takes over. */
    private static final long STALL_MS = 5000;
    /** Grace period before the first frame during which no placeholder is shown. */
    private static final long NO_FRAMES_MS = 700;

    /**
     * Lazily created singleton; update() clears it and releases it as soon as no RTMP stream call
     * remains.
     */
    private static RtmpStreamPipContent instance;

    private final int account;

    /**
     * The one VideoSink registered with VoIPService; swapping its floating and system fields
     * changes the targets without subscribing again.
     */
    private final FrameFanout fanout = new FrameFanout();

    private PipSession session;
    private PipEglRenderer floatingRenderer;
    private StreamSystemView systemView;
    private StallPlaceholder stallPlaceholder;

    /**
     * Participant and presentation flag the fanout is subscribed to; a null participant means no
     * subscription, and bindStream compares against both to skip redundant work.
     */
    private TLRPC.GroupCallParticipant boundParticipant;
    private boolean boundPresentation;

    /**
     * elapsedRealtime when the current floating renderer was attached; it is the start of the
     * no-frames grace period.
     */
    private long floatingStartTime;
    /**
     * Runs every 500 ms on the UI thread while a floating renderer exists, and stops on its own
     * once the renderer is gone. When no live video is due, it feeds the cached placeholder frame
     * into the renderer, so the window shows the avatar tile instead of a frozen or empty picture.
     */
    private final Runnable stallTick = new Runnable() {
        @Override
        public void run() {
            PipEglRenderer renderer = floatingRenderer;
            if (renderer == null) {
                return;
            }
            if (!fanout.isShowingVideo(floatingStartTime)) {
                if (stallPlaceholder == null) {
                    stallPlaceholder = new StallPlaceholder();
                }
                stallPlaceholder.drawInto(renderer);
            }
            AndroidUtilities.runOnUIThread(this, 500);
        }
    };

    /**
     * The account is fixed here, and release() removes observers from the same account.
     */
    private RtmpStreamPipContent(int account) {
        this.account = account;
        NotificationCenter.getInstance(account).addObserver(this, NotificationCenter.groupCallUpdated);
        NotificationCenter.getInstance(account).addObserver(this, NotificationCenter.applyGroupCallVisibleParticipants);
    }

    /**
     * Uses the running call's account when a VoIP service exists, otherwise the selected account;
     * later calls return the same instance whatever the account.
     */
    private static RtmpStreamPipContent obtain() {
        if (instance == null) {
            VoIPService service = VoIPService.getSharedInstance();
            instance = new RtmpStreamPipContent(service != null ? service.getAccount() : UserConfig.selectedAccount);
        }
        return instance;
    }

    /**
     * Both notifications can change which participant is visible, so the subscription is
     * recomputed and the system view's video state is refreshed.
     */
    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.groupCallUpdated || id == NotificationCenter.applyGroupCallVisibleParticipants) {
            bindStream();
            if (systemView != null) {
                systemView.update();
            }
        }
    }

    /**
     * Returns null when there is no service, no call, the call is not an RTMP stream, or the
     * service is hanging up; every entry point uses this as its "stream active" test.
     */
    private static ChatObject.Call getStreamCall() {
        VoIPService service = VoIPService.getSharedInstance();
        ChatObject.Call call = service != null ? service.groupCall : null;
        if (service == null || call == null || call.call == null || !call.call.rtmp_stream || service.isHangingUp()) {
            return null;
        }
        return call;
    }

    /**
     * Entry point after call changes: with no stream it detaches and releases the singleton first;
     * otherwise it makes sure a live session exists, rebinds, and asks the session to recompute
     * layout.
     */
    public static void update() {
        if (getStreamCall() == null) {
            if (instance != null) {
                RtmpStreamPipContent content = instance;
                instance = null;
                content.release();
            }
            return;
        }
        RtmpStreamPipContent content = obtain();
        content.ensureSession();
        content.bindStream();
        content.session.invalidate();
    }

    public static boolean isFloating() {
        return instance != null && instance.session != null && instance.session.isFloating();
    }

    /**
     * Returns true only when a floating window is showing as a result of this call or was already
     * showing.
     */
    public static boolean openFloating(Activity activity) {
        if (getStreamCall() == null) {
            return false;
        }
        RtmpStreamPipContent content = obtain();
        content.ensureSession();
        // When the session's state is not 0, no new window is started; the result is just whether
        // the session is floating.
        if (content.session.getState() != 0) {
            return content.session.isFloating();
        }
        // A null target means the coordinator declined to float, so nothing is created or
        // dismissed.
        PipTextureView target = content.session.startFloating(activity, null, true);
        if (target == null) {
            return false;
        }
        // The renderer must be set in the fanout before bindStream, which only subscribes when at
        // least one sink exists.
        content.floatingRenderer = new PipEglRenderer(target);
        content.fanout.floating = content.floatingRenderer;
        content.bindStream();
        content.startStallWatch();
        // The call sheet and stream screen are closed only after the floating window is in place.
        if (GroupCallActivity.groupCallInstance != null) {
            GroupCallActivity.groupCallInstance.dismiss();
        }
        if (RtmpStreamActivity.instance != null) {
            RtmpStreamActivity.instance.dismiss();
        }
        notifyVisibility();
        return true;
    }

    /** Closes the floating window when the call sheet is shown. */
    public static void onSheetShown() {
        if (instance != null && instance.session != null && instance.session.isFloating()) {
            instance.closeFloatingForSheet();
        }
    }

    /**
     * Registers again when the previous session was released or is no longer alive, so a dismissed
     * session is never reused.
     */
    private void ensureSession() {
        if (session == null || !session.isAlive()) {
            session = PipCoordinator.getInstance().register(this);
        }
    }

    /**
     * Full teardown used only when the stream ends: observers, session and all renderers.
     */
    private void release() {
        NotificationCenter.getInstance(account).removeObserver(this, NotificationCenter.groupCallUpdated);
        NotificationCenter.getInstance(account).removeObserver(this, NotificationCenter.applyGroupCallVisibleParticipants);
        if (session != null) {
            PipSession s = session;
            session = null;
            s.release();
        }
        releaseRenderers();
    }

    /**
     * Resets the grace period and replaces any pending tick, so the first placeholder check comes
     * NO_FRAMES_MS after attach.
     */
    private void startStallWatch() {
        floatingStartTime = SystemClock.elapsedRealtime();
        AndroidUtilities.cancelRunOnUIThread(stallTick);
        AndroidUtilities.runOnUIThread(stallTick, NO_FRAMES_MS);
    }

    /**
     * Cancels the tick before releasing the renderer so stallTick cannot draw into a released
     * renderer; clearing both sinks makes the final unbindStream drop the subscription.
     */
    private void releaseRenderers() {
        AndroidUtilities.cancelRunOnUIThread(stallTick);
        if (stallPlaceholder != null) {
            stallPlaceholder.release();
            stallPlaceholder = null;
        }
        fanout.floating = null;
        fanout.system = null;
        if (floatingRenderer != null) {
            floatingRenderer.release();
            floatingRenderer = null;
        }
        unbindStream();
    }

    /**
     * Subscription is desired only while some sink is attached and the call has a visible video
     * participant; otherwise participant stays null and the existing subscription is dropped.
     */
    private void bindStream() {
        VoIPService service = VoIPService.getSharedInstance();
        ChatObject.Call call = getStreamCall();
        TLRPC.GroupCallParticipant participant = null;
        boolean presentation = false;
        if ((fanout.floating != null || fanout.system != null) && call != null && !call.visibleVideoParticipants.isEmpty()) {
            ChatObject.VideoParticipant video = call.visibleVideoParticipants.get(0);
            participant = video.participant;
            presentation = video.presentation;
        }
        // Same participant object and flag means already subscribed (or both null), so nothing
        // changes.
        if (participant == boundParticipant && presentation == boundPresentation) {
            return;
        }
        unbindStream();
        // If addExtraRemoteSink returns false, boundParticipant stays null, so the next bindStream
        // tries again instead of short-circuiting.
        if (participant != null && service != null && service.addExtraRemoteSink(participant, presentation, fanout)) {
            boundParticipant = participant;
            boundPresentation = presentation;
            log("bound " + (presentation ? participant.presentationEndpoint : participant.videoEndpoint));
        }
    }

    /**
     * Only the participant is cleared; bindStream treats a null participant as unbound.
     */
    private void unbindStream() {
        if (boundParticipant != null) {
            VoIPService service = VoIPService.getSharedInstance();
            if (service != null) {
                service.removeExtraRemoteSink(boundParticipant, boundPresentation, fanout);
            }
            boundParticipant = null;
        }
    }

    /** Ends the floating window and releases its renderer and texture once the expand completes. */
    private void closeFloatingForSheet() {
        // The renderer is taken out of the fanout at once, so no more frames reach it during the
        // expand animation; its release waits for the session's callback.
        if (session == null) {
            return;
        }
        PipEglRenderer renderer = floatingRenderer;
        floatingRenderer = null;
        fanout.floating = null;
        // After the expand, the renderer and the handed-back texture are released, and bindStream
        // unsubscribes if the system view is not attached either.
        session.completeExpand(texture -> {
            if (renderer != null) {
                renderer.release();
            }
            if (texture != null) {
                texture.release();
            }
            bindStream();
        });
        notifyVisibility();
    }

    /**
     * Posted rather than sent inline, so listeners run on the UI thread after the current state
     * changes are done.
     */
    private static void notifyVisibility() {
        AndroidUtilities.runOnUIThread(() -> NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.groupCallVisibilityChanged));
    }

    /** Hides or reveals the windows of the group call sheet and the RTMP stream screen. */
    private static void setSheetHidden(boolean hidden) {
        GroupCallActivity sheet = GroupCallActivity.groupCallInstance;
        if (sheet != null && sheet.getWindow() != null) {
            sheet.getWindow().getDecorView().setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        }
        RtmpStreamActivity screen = RtmpStreamActivity.instance;
        if (screen != null && screen.getWindow() != null) {
            screen.getWindow().getDecorView().setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Prefers the real rotated frame size. Before the first frame it uses the participant's aspect
     * scaled to a height of 1000, e.g. aspect 1.5 gives 1500 by 1000, and with no aspect it falls
     * back to 16 by 9.
     */
    @Override
    public int getContentWidth() {
        if (fanout.frameWidth > 0) {
            return fanout.frameWidth;
        }
        // A non-positive aspect, including the 0 from getParticipantAspect when nobody is visible,
        // selects the 16-wide fallback.
        float aspect = getParticipantAspect();
        return aspect > 0 ? Math.round(1000 * aspect) : 16;
    }

    /**
     * Must take the same branches as getContentWidth so the pair stays consistent: frame height,
     * else 1000, else 9.
     */
    @Override
    public int getContentHeight() {
        if (fanout.frameHeight > 0) {
            return fanout.frameHeight;
        }
        return getParticipantAspect() > 0 ? 1000 : 9;
    }

    private static float getParticipantAspect() {
        ChatObject.Call call = getStreamCall();
        if (call != null && !call.visibleVideoParticipants.isEmpty()) {
            return call.visibleVideoParticipants.get(0).aspectRatio;
        }
        return 0;
    }

    @Override
    public int getPriority() {
        return PRIORITY;
    }

    /**
     * A live stream has nothing to control: it always reports playing and never completed, has no
     * duration or position, and play, pause and seek do nothing.
     */
    @Override
    public boolean hasPlaybackControls() {
        return false;
    }

    @Override
    public boolean isPlaying() {
        return true;
    }

    @Override
    public boolean isCompleted() {
        return false;
    }

    @Override
    public void play() {
    }

    @Override
    public void pause() {
    }

    @Override
    public long getDuration() {
        return 0;
    }

    @Override
    public long getCurrentPosition() {
        return 0;
    }

    @Override
    public float getBufferedProgress() {
        return 0;
    }

    @Override
    public void seekTo(long positionMs) {
    }

    /**
     * Floating outside the app is requested for as long as the stream call is active.
     */
    @Override
    public boolean needsPipOutsideApp() {
        return getStreamCall() != null;
    }

    /**
     * Counted as visible only when the stream screen exists and the call UI is flagged visible.
     */
    @Override
    public boolean isPrimaryVisible() {
        return RtmpStreamActivity.instance != null && GroupCallActivity.groupCallUiVisible;
    }

    /**
     * An empty rect gives the coordinator no on-screen source to animate from.
     */
    @Override
    public void getPrimaryVideoRect(Rect outScreenRect) {
        outScreenRect.setEmpty();
    }

    /**
     * The coordinator hands over the texture for the floating window; attaching works like
     * openFloating, with a fresh grace period.
     */
    @Override
    public void releasePrimary(PipTextureView target) {
        floatingRenderer = new PipEglRenderer(target);
        fanout.floating = floatingRenderer;
        bindStream();
        startStallWatch();
    }

    /**
     * Detaches and rebinds before releasing, so the renderer is out of the fanout before it is
     * torn down; the surface texture is released here as well.
     */
    @Override
    public void restorePrimary(SurfaceTexture surfaceTexture) {
        PipEglRenderer renderer = floatingRenderer;
        floatingRenderer = null;
        fanout.floating = null;
        bindStream();
        if (renderer != null) {
            renderer.release();
        }
        surfaceTexture.release();
    }

    /**
     * With a live stream and an activity, the call sheet opens only if neither it nor the stream
     * screen exists, and the floating window then closes into it; otherwise the session is
     * dismissed.
     */
    @Override
    public void onExpandRequested() {
        VoIPService service = VoIPService.getSharedInstance();
        LaunchActivity activity = LaunchActivity.instance;
        if (service != null && activity != null && getStreamCall() != null) {
            if (GroupCallActivity.groupCallInstance == null && RtmpStreamActivity.instance == null) {
                GroupCallActivity.create(activity, AccountInstance.getInstance(service.getAccount()), null, null, false, null);
            }
            closeFloatingForSheet();
        } else if (session != null) {
            session.dismiss();
        }
    }

    /**
     * The session is already gone, so the reference is cleared first; onSizeChanged checks it for
     * null and will not invalidate a dead session.
     */
    @Override
    public void onDismissed() {
        session = null;
        if (systemView != null) {
            setSheetHidden(false);
        }
        releaseRenderers();
        notifyVisibility();
        // Re-evaluate whether the stream still needs a session.
        AndroidUtilities.runOnUIThread(RtmpStreamPipContent::update);
    }

    @Override
    public View createSystemView(Context context) {
        return new StreamSystemView(context);
    }

    /**
     * Starts the view's tick and attaches its renderer as the system sink, then subscribes if not
     * yet bound.
     */
    @Override
    public void onSystemEnter(View view) {
        systemView = (StreamSystemView) view;
        systemView.start();
        fanout.system = systemView.textureView.renderer;
        bindStream();
    }

    /**
     * The sheet and stream screen windows go invisible only once the system view has fully
     * entered.
     */
    @Override
    public void onSystemEntered(View view) {
        setSheetHidden(true);
    }

    @Override
    public void onSystemExit(View view) {
        setSheetHidden(false);
        detachSystemView(view);
    }

    /**
     * The sheet is only revealed again when the released view is the active one; the renderer is
     * released after detaching, so the fanout no longer points at it.
     */
    @Override
    public void releaseSystemView(View view) {
        if (view == systemView) {
            setSheetHidden(false);
        }
        detachSystemView(view);
        ((StreamSystemView) view).release();
    }

    /**
     * Ignores stale views; for the active one it stops the tick and removes its sink, and
     * bindStream may then drop the subscription.
     */
    private void detachSystemView(View view) {
        if (view == systemView) {
            systemView.stop();
            systemView = null;
            fanout.system = null;
            bindStream();
        }
    }

    private static void log(String message) {
        if (BuildVars.LOGS_ENABLED) {
            FileLog.d("rtmp pip: " + message);
        }
    }

    /** Tracks the latest frame and forwards it to whichever sinks are currently attached. */
    private final class FrameFanout implements VideoSink {
        /**
         * Volatile: onFrame reads these references, while the UI thread reassigns them.
         */
        volatile VideoSink floating;
        volatile VideoSink system;
        /**
         * Rotated size of the last frame, 0 until one arrives; getContentWidth and
         * getContentHeight read it.
         */
        volatile int frameWidth;
        volatile int frameHeight;
        /**
         * elapsedRealtime of the last frame, 0 before any, which puts the first frame into the
         * stalled branch of onFrame.
         */
        volatile long lastFrameTime;

        /**
         * Posted to the UI thread from onFrame so the window relayouts and the system view
         * re-checks whether video is showing.
         */
        private final Runnable onSizeChanged = () -> {
            if (session != null) {
                session.invalidate();
            }
            if (systemView != null) {
                systemView.update();
            }
        };

        @Override
        public void onFrame(VideoFrame frame) {
            long now = SystemClock.elapsedRealtime();
            // Measured before lastFrameTime is updated: a frame after more than STALL_MS of
            // silence, or the very first frame, counts as a resume.
            boolean wasStalled = now - lastFrameTime > STALL_MS;
            lastFrameTime = now;
            int w = frame.getRotatedWidth();
            int h = frame.getRotatedHeight();
            // A resize or a resume triggers relayout; frames at an unchanged size after a short
            // gap post nothing.
            if (w != frameWidth || h != frameHeight || wasStalled) {
                frameWidth = w;
                frameHeight = h;
                AndroidUtilities.runOnUIThread(onSizeChanged);
            }
            // Each field is read once, so a sink cleared by another thread between the null check
            // and the call is still called through the captured reference.
            VideoSink f = floating;
            VideoSink s = system;
            if (f != null) {
                f.onFrame(frame);
            }
            if (s != null) {
                s.onFrame(frame);
            }
        }

        /**
         * Two windows: no frame since the given start time means video counts as showing only
         * during the first NO_FRAMES_MS; after a frame it counts as showing until STALL_MS of
         * silence. E.g. attached at 0 with no frames: true at 500, false at 800; frame at 1000:
         * true at 5900, false at 6100.
         */
        boolean isShowingVideo(long since) {
            long now = SystemClock.elapsedRealtime();
            if (lastFrameTime < since) {
                return now - since < NO_FRAMES_MS;
            }
            return now - lastFrameTime < STALL_MS;
        }
    }

    @SuppressLint("ViewConstructor")
    private final class StreamSystemView extends FrameLayout {

        /**
         * Drawn under the texture view; it shows through when the video fades to transparent.
         */
        private final CallPipAvatarView avatarView;
        final VoIPTextureView textureView;
        /**
         * Start of this view's own grace period, passed to isShowingVideo.
         */
        private final long createdAt = SystemClock.elapsedRealtime();
        private boolean videoShown = true;
        private boolean started;

        /**
         * Re-checks video state every 500 ms and stops rescheduling once stop() clears started.
         */
        private final Runnable tick = new Runnable() {
            @Override
            public void run() {
                update();
                if (started) {
                    AndroidUtilities.runOnUIThread(this, 500);
                }
            }
        };

        /**
         * Black background and the avatar under a fill-scaled texture; the renderer is initialised
         * on the shared capturer EGL context before any frame can arrive.
         */
        StreamSystemView(Context context) {
            super(context);
            setBackgroundColor(Color.BLACK);
            avatarView = new CallPipAvatarView(context);
            addView(avatarView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

            textureView = new VoIPTextureView(context, false, false, false, false);
            textureView.renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
            textureView.scaleType = VoIPTextureView.SCALE_TYPE_FILL;
            textureView.renderer.setRotateTextureWithScreen(true);
            textureView.renderer.init(VideoCapturerDevice.getEglBase().getEglBaseContext(), null);
            if (textureView.backgroundView != null) {
                textureView.backgroundView.setVisibility(View.GONE);
            }
            addView(textureView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

            // The avatar gets the chat's peer only when the stream call, service and chat all
            // exist; otherwise it stays unset.
            ChatObject.Call call = getStreamCall();
            VoIPService service = VoIPService.getSharedInstance();
            if (call != null && service != null && service.getChat() != null) {
                avatarView.setPeer(service.getAccount(), service.getChat());
            }
        }

        /**
         * Guarded so repeated onSystemEnter calls do not schedule the tick twice; update runs at
         * once either way.
         */
        void start() {
            if (!started) {
                started = true;
                AndroidUtilities.runOnUIThread(tick, 500);
            }
            update();
        }

        void stop() {
            started = false;
            AndroidUtilities.cancelRunOnUIThread(tick);
        }

        void update() {
            setVideoShown(fanout.isShowingVideo(createdAt));
        }

        /**
         * Starts at true, so the first false fades the video out; identical states are ignored, so
         * a running fade is not restarted.
         */
        private void setVideoShown(boolean shown) {
            if (videoShown == shown) {
                return;
            }
            videoShown = shown;
            textureView.animate().cancel();
            textureView.animate().alpha(shown ? 1 : 0).setDuration(200).start();
        }

        /**
         * Stops the tick before releasing the renderer, so no update runs against a released view.
         */
        void release() {
            stop();
            textureView.renderer.release();
        }
    }

    /** The "stream stalled" tile: the chat's avatar centered on a dark background, as an I420 frame. */
    private static final class StallPlaceholder {

        /**
         * Placeholder frame size in pixels; the avatar is drawn 120 pixels square at its centre.
         */
        private static final int WIDTH = 640;
        private static final int HEIGHT = 360;

        /**
         * Loads the chat photo; its delegate rebuilds the frame once the full image is set.
         */
        private final ImageReceiver imageReceiver = new ImageReceiver();
        private VideoFrame frame;

        /**
         * With no chat, the receiver gets no image location and only the AvatarDrawable, and the
         * account is not set; an initial frame is built at once so drawInto has something to send.
         */
        StallPlaceholder() {
            VoIPService service = VoIPService.getSharedInstance();
            TLRPC.Chat chat = service != null ? service.getChat() : null;
            AvatarDrawable avatarDrawable = new AvatarDrawable();
            if (chat != null) {
                avatarDrawable.setInfo(service.getAccount(), chat);
                imageReceiver.setCurrentAccount(service.getAccount());
            }
            imageReceiver.setRoundRadius(60);
            // Thumbnails are skipped; only a full, set image triggers a new frame.
            imageReceiver.setDelegate((receiver, set, thumb, memCache) -> {
                if (set && !thumb) {
                    rebuild();
                }
            });
            imageReceiver.onAttachedToWindow();
            // Attached first so the receiver will load and report through the delegate.
            imageReceiver.setImage(chat != null ? ImageLocation.getForChat(chat, 1) : null, "100_100", avatarDrawable, null, chat, 0);
            rebuild();
        }

        /**
         * Renders the whole tile again on each call: dark fill, avatar, then conversion to I420.
         */
        private void rebuild() {
            Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(0xFF1B1F23);
            // Centres a 120-pixel square: (640 − 120) / 2 = 260 across and (360 − 120) / 2 = 120
            // down.
            imageReceiver.setImageCoords((WIDTH - 120) / 2f, (HEIGHT - 120) / 2f, 120, 120);
            imageReceiver.draw(canvas);
            // Rotation 0 and timestamp 0; the bitmap is recycled right after, since the I420
            // buffer has its own copy of the pixels.
            VideoFrame newFrame = new VideoFrame(toI420(bitmap), 0, 0);
            bitmap.recycle();
            // The old frame is released only after the new one exists, so frame is never left null
            // between rebuilds.
            if (frame != null) {
                frame.release();
            }
            frame = newFrame;
        }

        /**
         * The same cached frame is sent on every tick until a rebuild replaces it.
         */
        void drawInto(VideoSink sink) {
            if (frame != null) {
                sink.onFrame(frame);
            }
        }

        void release() {
            imageReceiver.onDetachedFromWindow();
            if (frame != null) {
                frame.release();
                frame = null;
            }
        }

        /**
         * Fixed-point RGB to YUV: every pixel gets a Y sample, and U and V come from the top-left
         * pixel of each 2×2 block (even row and column), giving the half-size chroma planes of
         * I420. A black pixel gives Y = (128 >> 8) + 16 = 16 and U = V = (128 >> 8) + 128 = 128.
         */
        private static JavaI420Buffer toI420(Bitmap bitmap) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int[] argb = new int[w * h];
            bitmap.getPixels(argb, 0, w, 0, 0, w, h);
            JavaI420Buffer buffer = JavaI420Buffer.allocate(w, h);
            ByteBuffer y = buffer.getDataY();
            ByteBuffer u = buffer.getDataU();
            ByteBuffer v = buffer.getDataV();
            int strideY = buffer.getStrideY();
            int strideU = buffer.getStrideU();
            int strideV = buffer.getStrideV();
            // Writes use each plane's stride rather than its width, since rows may be padded in
            // the allocated buffer.
            for (int row = 0; row < h; row++) {
                for (int col = 0; col < w; col++) {
                    int c = argb[row * w + col];
                    int r = (c >> 16) & 0xFF;
                    int g = (c >> 8) & 0xFF;
                    int b = c & 0xFF;
                    y.put(row * strideY + col, (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
                    // Chroma indexes are halved, so the pixel at row 2, column 4 fills U and V at
                    // row 1, column 2.
                    if ((row & 1) == 0 && (col & 1) == 0) {
                        u.put((row >> 1) * strideU + (col >> 1), (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
                        v.put((row >> 1) * strideV + (col >> 1), (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
                    }
                }
            }
            return buffer;
        }
    }
}
