/*
 * Shows the local camera preview as a small rounded tile pinned to the top-right corner, sized to
 * the camera frame's aspect ratio. start() initialises the renderer and registers a sink that
 * records each local frame's size and arrival time and renders it. update(), on the UI thread,
 * uses that data to decide visibility, mirroring and relayout. The tile shows only while the
 * camera is on and frames arrived within the last second, and start() and stop() are no-ops when
 * repeated.
 */
package org.telegram.ui.Components.voip;

import android.content.Context;
import android.graphics.Outline;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.voip.VideoCapturerDevice;
import org.telegram.messenger.voip.VoIPService;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.webrtc.RendererCommon;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

// The user's own camera, as a small rounded tile in the top-right corner. It stays hidden
// until the local camera actually delivers frames, so a slow camera start doesn't flash an
// empty tile.
final class CallPipSelfView extends ViewGroup {

    /**
     * The tile aims to cover this share of the view's area. MAX_SIDE_FRACTION then caps each side,
     * and DEFAULT_ASPECT applies until a frame size is known.
     */
    private static final float AREA_FRACTION = 0.10f;
    private static final float MAX_SIDE_FRACTION = 0.42f;
    private static final float DEFAULT_ASPECT = 3f / 4f;
    /**
     * A gap longer than this between frames counts as a stall. update() hides the tile then, and
     * the next frame posts an update to show it again.
     */
    private static final long STALL_MS = 1000;

    private final VoIPTextureView textureView;
    private final FrameLayout frame;
    private final int margin = AndroidUtilities.dp(6);
    private final int radius = AndroidUtilities.dp(6);

    private boolean started;

    // Updated on the sink's WebRTC thread, read on the UI thread.
    private volatile int frameWidth;
    private volatile int frameHeight;
    private volatile long lastFrameTime;
    private volatile boolean updatePosted;

    private boolean shown;
    private float frameAspect;
    private boolean mirror = true;

    CallPipSelfView(Context context) {
        super(context);
        frame = new FrameLayout(context);
        frame.setBackgroundColor(0xFF1B1F23);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            frame.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
                }
            });
            frame.setClipToOutline(true);
            frame.setElevation(AndroidUtilities.dp(2));
        }
        textureView = new VoIPTextureView(context, false, true, false, false);
        textureView.renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        textureView.renderer.setEnableHardwareScaler(true);
        textureView.renderer.setMirror(true);
        textureView.scaleType = VoIPTextureView.SCALE_TYPE_FILL;
        if (textureView.backgroundView != null) {
            textureView.backgroundView.setVisibility(GONE);
        }
        frame.addView(textureView);
        frame.setAlpha(0f);
        frame.setScaleX(0.6f);
        frame.setScaleY(0.6f);
        frame.setVisibility(INVISIBLE);
        addView(frame);
    }

    void start() {
        if (started) {
            return;
        }
        started = true;
        // The renderer is initialised before the sink is registered, so the first frames have a
        // renderer to draw into.
        textureView.renderer.init(VideoCapturerDevice.getEglBase().getEglBaseContext(), null);
        VoIPService svc = VoIPService.getSharedInstance();
        if (svc != null) {
            svc.addExtraLocalSink(frameSink);
        }
        update();
    }

    void stop() {
        if (!started) {
            return;
        }
        started = false;
        VoIPService svc = VoIPService.getSharedInstance();
        if (svc != null) {
            // The sink is removed before the renderer is released, so frames stop being routed to
            // it.
            svc.removeExtraLocalSink(frameSink);
        }
        AndroidUtilities.cancelRunOnUIThread(postedUpdate);
        // Clearing the flag after cancelling lets the sink post again after a later start().
        updatePosted = false;
        textureView.renderer.release();
    }

    private final Runnable postedUpdate = () -> {
        updatePosted = false;
        update();
    };

    private final VideoSink frameSink = new VideoSink() {
        @Override
        public void onFrame(VideoFrame videoFrame) {
            // lastFrameTime starts at 0, so the very first frame also counts as a stall and
            // triggers a UI update.
            boolean wasStalled = SystemClock.elapsedRealtime() - lastFrameTime > STALL_MS;
            lastFrameTime = SystemClock.elapsedRealtime();
            frameWidth = videoFrame.getRotatedWidth();
            frameHeight = videoFrame.getRotatedHeight();
            textureView.renderer.onFrame(videoFrame);
            // updatePosted keeps at most one update queued. Steady frames post nothing, so hiding
            // the tile on a stall depends on update() being called from outside.
            if (wasStalled && !updatePosted) {
                updatePosted = true;
                AndroidUtilities.runOnUIThread(postedUpdate);
            }
        }
    };

    // Only a running camera, not a screencast, has a local preview.
    static boolean isCameraOn(VoIPService svc) {
        return svc != null && svc.getVideoState(false) == 2 && !svc.isScreencast();
    }

    void update() {
        if (!started) {
            return;
        }
        VoIPService svc = VoIPService.getSharedInstance();
        boolean camera = isCameraOn(svc);
        boolean hasFrames = SystemClock.elapsedRealtime() - lastFrameTime < STALL_MS;
        // Mirroring follows the front camera. The renderer is only touched when the value changes.
        if (svc != null && mirror != svc.isFrontFaceCamera()) {
            mirror = svc.isFrontFaceCamera();
            textureView.renderer.setMirror(mirror);
        }
        int w = frameWidth;
        int h = frameHeight;
        float aspect = w > 0 && h > 0 ? w / (float) h : 0;
        // Changes under 0.01 are ignored so small jitter in frame size doesn't relayout every
        // frame.
        if (aspect > 0 && Math.abs(aspect - frameAspect) > 0.01f) {
            frameAspect = aspect;
            requestLayout();
        }
        setShown(camera && hasFrames);
    }

    private void setShown(boolean show) {
        if (shown == show) {
            return;
        }
        shown = show;
        // The running animation is cancelled first so a quick show-hide-show doesn't finish in the
        // wrong state. Clearing the end action on show prevents the hide's INVISIBLE step from
        // running.
        frame.animate().cancel();
        if (show) {
            frame.setVisibility(VISIBLE);
            frame.animate()
                    .alpha(1f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(220)
                    .setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT)
                    .withEndAction(null)
                    .start();
        } else {
            frame.animate()
                    .alpha(0f)
                    .scaleX(0.6f)
                    .scaleY(0.6f)
                    .setDuration(180)
                    .setInterpolator(CubicBezierInterpolator.EASE_OUT)
                    .withEndAction(() -> frame.setVisibility(INVISIBLE))
                    .start();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        float aspect = frameAspect > 0 ? frameAspect : DEFAULT_ASPECT;
        // Example for a 400 by 300 view at aspect 0.75: the area is 12000, so the tile is about
        // 94.9 by 126.5. The height limit 0.42 * 300 = 126 gives a scale of about 0.996, so the
        // tile ends at about 95 by 126.
        float targetArea = width * AREA_FRACTION * height;
        float frameHeight = (float) Math.sqrt(targetArea / aspect);
        float frameWidth = frameHeight * aspect;
        // Shrink so that neither side exceeds MAX_SIDE_FRACTION of the view.
        float fit = Math.min(MAX_SIDE_FRACTION * width / Math.max(1, frameWidth),
                MAX_SIDE_FRACTION * height / Math.max(1, frameHeight));
        float scale = Math.min(1f, fit);
        frameWidth *= scale;
        frameHeight *= scale;
        frame.measure(
                MeasureSpec.makeMeasureSpec(Math.max(1, Math.round(frameWidth)), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(1, Math.round(frameHeight)), MeasureSpec.EXACTLY)
        );
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // right becomes the view's width minus the margin. The tile hangs from that edge, margin
        // pixels from the top.
        right -= left + margin;
        int top1 = margin;
        frame.layout(right - frame.getMeasuredWidth(), top1, right, top1 + frame.getMeasuredHeight());
        // Scale the tile around its top-right corner.
        frame.setPivotX(frame.getMeasuredWidth());
        frame.setPivotY(0);
    }
}
