/*
 * Shows a session's content in a small window added through a WindowManager. The window sits
 * inside the activity, or becomes an application overlay when the content allows it and the
 * overlay permission is granted. show builds the view tree from the content's own floating view,
 * or from a texture view with an optional placeholder until its first frame. It then sizes the
 * window from the content and adds it; later calls move, resize, hide or re-type that window.
 * RootView turns touches into drags, taps on drawn controls and long-press seeking, and snapToSide
 * settles the window after a drag. dismiss and removeForExpand both set a flag that stops later
 * resizing and re-typing.
 */
package org.telegram.utils.pip;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.Utilities;
import org.telegram.ui.Components.SeekSpeedDrawable;

/**
 * The compact floating window of a {@link PipSession}: a small window over the app, or over other
 * apps when "Display over other apps" is granted and the content allows it. It can be dragged,
 * snaps to the nearest side, and shows close, expand and play-pause controls on tap; holding its
 * left or right half seeks.
 */
final class FloatingHost {

    /**
     * Milliseconds that tapped-open controls stay before hiding themselves, unless the content has
     * completed.
     */
    private static final long CONTROLS_HIDE_DELAY = 3000;

    private final PipSession session;
    private final Activity activity;
    private final RootView root;
    /**
     * One params object is reused for every add, layout update and drag move. With TOP|LEFT
     * gravity its x and y are the window's left and top offsets.
     */
    private final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    private final SeekSpeedDrawable seekSpeedDrawable = new SeekSpeedDrawable();

    private PipTextureView textureView;
    private ImageView placeholderView;
    private View floatingView;
    private WindowManager windowManager;
    /**
     * attached is true only between a successful addView and removeWindow. hidden comes from
     * setHidden and appHidden from onAppShown and onAppHidden; updateVisibility combines them with
     * overlay.
     */
    private boolean attached;
    private boolean overlay;
    private boolean hidden;
    private boolean appHidden;
    private boolean controlsVisible;
    private boolean rewinding;
    private float rewindProgress;
    private boolean dismissing;
    private ValueAnimator snapAnimator;

    /**
     * Kept as one instance so cancelRunOnUIThread can drop a pending hide when the controls are
     * reshown or the window goes.
     */
    private final Runnable hideControls = () -> setControlsVisible(false);

    FloatingHost(PipSession session, Activity activity) {
        this.session = session;
        this.activity = activity;
        root = new RootView(activity);
        // The root is the drawable's callback, so the seek-speed drawable's own invalidations
        // redraw the window.
        seekSpeedDrawable.setCallback(root);
    }

    /**
     * The default window rect for content of the given size: its longer side half the shorter
     * screen side, at the top right corner below the status bar.
     */
    static void getTargetRect(int width, int height, RectF out) {
        // A non-positive size falls back to a square. Example: 1920x1080 content gives an aspect
        // of about 1.78; on a 1080x2340 display the long side is 540, so the window is 540 by
        // about 304.
        float aspect = width > 0 && height > 0 ? (float) width / height : 1f;
        aspect = Utilities.clamp(aspect, 2f, 0.5f);
        float longSide = Math.min(AndroidUtilities.displaySize.x, AndroidUtilities.displaySize.y) * 0.5f;
        // For a wide aspect the width takes the long side, otherwise the height does. Example:
        // aspect 0.5 with a long side of 540 gives a window 270 wide and 540 high.
        float w = aspect >= 1f ? longSide : longSide * aspect;
        float h = aspect >= 1f ? longSide / aspect : longSide;
        float margin = AndroidUtilities.dp(10);
        float right = AndroidUtilities.displaySize.x - margin;
        // The right edge sits one margin in from the display's right, and the top sits one margin
        // below the status bar.
        float top = AndroidUtilities.statusBarHeight + margin;
        out.set(right - w, top, right, top + h);
    }

    static float getCornerRadius() {
        return AndroidUtilities.dp(10);
    }

    static boolean isWindowRoot(View view) {
        return view instanceof RootView;
    }

    PipTextureView show(Bitmap placeholder, boolean animate) {
        PipContent content = session.content;
        // With a floating view from the content no texture view is made, and show returns null.
        floatingView = content.getFloatingView();
        if (floatingView != null) {
            // addView throws for a child that still has a parent, so the content's view is
            // detached first.
            AndroidUtilities.removeFromParent(floatingView);
            root.addView(floatingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            textureView = new PipTextureView(activity);
            root.addView(textureView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (placeholder != null) {
                placeholderView = new ImageView(activity);
                placeholderView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                placeholderView.setImageBitmap(placeholder);
                root.addView(placeholderView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // The placeholder covers the texture until its first frame arrives; then
                // removePlaceholder drops it.
                textureView.setFirstFrameCallback(this::removePlaceholder);
            }
        }

        RectF rect = new RectF();
        computeRect(rect);
        params.width = (int) rect.width();
        params.height = (int) rect.height();
        params.x = (int) rect.left;
        params.y = (int) rect.top;
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.format = PixelFormat.TRANSLUCENT;
        // NOT_FOCUSABLE leaves key input to the windows below. LAYOUT_NO_LIMITS lets the window be
        // placed partly off the screen while it is dragged.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        // Secure content sets FLAG_SECURE, which keeps the window out of screenshots and
        // non-secure displays.
        if (content.isSecure()) {
            params.flags |= WindowManager.LayoutParams.FLAG_SECURE;
        }
        // The window type is chosen when the window is added; checkWindowType re-adds it if the
        // permission later changes.
        addWindow(shouldUseOverlay());

        if (animate) {
            // Starts at alpha 0 and 80% scale and grows into place over 220 ms.
            root.setAlpha(0f);
            root.setScaleX(0.8f);
            root.setScaleY(0.8f);
            root.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(220).start();
        }
        return textureView;
    }

    private void computeRect(RectF out) {
        PipContent content = session.content;
        int width = content.getContentWidth();
        int height = content.getContentHeight();
        // Round content uses a square of its shorter side, at least 1, so the circular outline
        // fits. Example: 640x480 becomes 480x480.
        if (content.getFloatingShape() == PipContent.SHAPE_ROUND) {
            width = height = Math.max(1, Math.min(width, height));
        }
        getTargetRect(width, height, out);
    }

    private boolean shouldUseOverlay() {
        // Both must hold: the content permits an overlay and the permission is granted right now.
        return session.content.isOverlayAllowed() && PipEnvironment.canDrawOverlays(ApplicationLoader.applicationContext);
    }

    private void addWindow(boolean asOverlay) {
        // overlay is recorded before adding, so it reflects the requested type even when addView
        // fails and attached stays false.
        overlay = asOverlay;
        if (asOverlay) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            // Overlay windows go through the application context's window manager, so they are not
            // tied to the activity; in-app windows use the activity's.
            windowManager = (WindowManager) ApplicationLoader.applicationContext.getSystemService(Context.WINDOW_SERVICE);
        } else {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
            windowManager = activity.getWindowManager();
        }
        // A failed add is logged and leaves attached false, which turns updateLayout and
        // removeWindow into no-ops.
        try {
            windowManager.addView(root, params);
            attached = true;
        } catch (Exception e) {
            FileLog.e(e);
            attached = false;
        }
        updateVisibility();
    }

    private void removeWindow() {
        if (!attached) {
            return;
        }
        // Cleared before removing, so the host counts as detached even if removeViewImmediate
        // throws.
        attached = false;
        try {
            windowManager.removeViewImmediate(root);
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    private void removePlaceholder() {
        if (placeholderView != null) {
            root.removeView(placeholderView);
            placeholderView = null;
        }
    }

    void getRect(RectF out) {
        // Same coordinates as params' x and y, with the size the window currently has.
        out.set(params.x, params.y, params.x + params.width, params.y + params.height);
    }

    Bitmap getCurrentFrame() {
        // Returns null when the content drew its own view, when the surface is not ready yet, or
        // when grabbing the frame throws.
        if (textureView != null && textureView.isAvailable()) {
            try {
                return textureView.getBitmap();
            } catch (Throwable e) {
                FileLog.e(e);
            }
        }
        return null;
    }

    void setHidden(boolean hidden) {
        this.hidden = hidden;
        updateVisibility();
    }

    private void updateVisibility() {
        // && binds before ||, so the window hides while setHidden(true) holds, or while the app is
        // hidden and the window is in-app. An overlay window stays visible while the app is
        // hidden.
        root.setVisibility(hidden || appHidden && !overlay ? View.GONE : View.VISIBLE);
    }

    /** The content changed: fits the window to its new size, keeping the corner it sits at. */
    void invalidateState() {
        if (attached && !dismissing) {
            RectF rect = new RectF();
            computeRect(rect);
            // The side is taken from the window's centre against the screen's. Example: on a 1080
            // screen, x 530 and width 540 put the centre at 800, on the right. Shrinking the width
            // to 300 moves x to 770, so the right edge stays at 1070.
            boolean right = params.x + params.width / 2 > AndroidUtilities.displaySize.x / 2;
            if (right) {
                params.x += params.width - (int) rect.width();
            }
            params.width = (int) rect.width();
            params.height = (int) rect.height();
            updateLayout();
        }
        // Redrawn even when detached or dismissing, so the drawn overlay follows the content's
        // state.
        root.invalidate();
    }

    void onVideoCompleted() {
        // Shows the controls; because the content has completed, setControlsVisible schedules no
        // auto-hide and they stay.
        setControlsVisible(true);
    }

    void onRewindStart(boolean forward) {
        rewinding = true;
        // dispatchDraw paints the seek-speed drawable and bar only while rewinding is true.
        rewindProgress = 0;
        seekSpeedDrawable.setForward(forward);
        root.invalidate();
    }

    void onRewindProgress(float progress, boolean byBackSeek) {
        rewindProgress = progress;
        // The direction follows the latest progress report rather than the one given at the start.
        seekSpeedDrawable.setForward(!byBackSeek);
        root.invalidate();
    }

    void onRewindCanceled() {
        rewinding = false;
        root.invalidate();
    }

    void dismiss(boolean animated, Runnable onDone) {
        // A second call is ignored, including its onDone.
        if (dismissing) {
            return;
        }
        dismissing = true;
        AndroidUtilities.cancelRunOnUIThread(hideControls);
        // onDone runs only after the window is removed and the texture released.
        Runnable finish = () -> {
            removeWindow();
            if (textureView != null) {
                textureView.releaseSurfaceTexture();
            }
            if (onDone != null) {
                onDone.run();
            }
        };
        // Fades out only when an attached, visible window exists; otherwise it finishes at once.
        if (animated && attached && root.getVisibility() == View.VISIBLE) {
            root.animate().alpha(0f).scaleX(0.8f).scaleY(0.8f).setDuration(180).withEndAction(finish).start();
        } else {
            finish.run();
        }
    }

    /** Closes the window and hands its surface texture on, so the primary view keeps the video. */
    void removeForExpand(Utilities.Callback<SurfaceTexture> consumeTexture) {
        // Blocks later resizing and re-typing the same way dismiss does.
        dismissing = true;
        AndroidUtilities.cancelRunOnUIThread(hideControls);
        // The texture is taken before the window goes. consumeTexture receives null when the
        // content used its own view.
        SurfaceTexture texture = textureView != null ? textureView.takeSurfaceTexture() : null;
        removeWindow();
        if (consumeTexture != null) {
            consumeTexture.run(texture);
        }
    }

    /** Moves the window between in-app and over-other-apps when the permission changed. */
    void checkWindowType() {
        boolean useOverlay = shouldUseOverlay();
        // Does nothing when not attached, while dismissing, or when the wanted type matches the
        // current one.
        if (!attached || dismissing || useOverlay == overlay) {
            return;
        }
        // The new type takes effect by removing the root and adding it again with the same params.
        removeWindow();
        addWindow(useOverlay);
    }

    boolean isOverlay() {
        return overlay;
    }

    boolean hasFloatingView() {
        return floatingView != null;
    }

    void onAppShown() {
        appHidden = false;
        updateVisibility();
    }

    void onAppHidden() {
        appHidden = true;
        updateVisibility();
    }

    void onConfigurationChanged() {
        if (attached) {
            // The display size may have changed. The snap here is not animated, and an unanimated
            // snap never closes the window.
            snapToSide(false);
        }
    }

    /** Gives the texture view to the system window; the floating window hides meanwhile. */
    PipTextureView detachForSystem() {
        // Returns null when there is no texture view; the root stays attached but hidden, so
        // attachAfterSystem can bring it back.
        PipTextureView view = textureView;
        if (view != null) {
            root.removeView(view);
        }
        removePlaceholder();
        setHidden(true);
        return view;
    }

    void attachAfterSystem(PipTextureView view) {
        AndroidUtilities.removeFromParent(view);
        textureView = view;
        // Index 0 puts the texture below any other children of the root.
        root.addView(view, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setHidden(false);
    }

    private void updateLayout() {
        if (attached) {
            try {
                // Failures are logged and ignored; nothing is sent while detached.
                windowManager.updateViewLayout(root, params);
            } catch (Exception e) {
                FileLog.e(e);
            }
        }
    }

    private void cancelSnapAnimation() {
        if (snapAnimator != null) {
            snapAnimator.cancel();
            snapAnimator = null;
        }
    }

    private void setControlsVisible(boolean visible) {
        controlsVisible = visible;
        AndroidUtilities.cancelRunOnUIThread(hideControls);
        // Each call cancels any pending hide. A new one is scheduled only when showing controls
        // for content that has not completed.
        if (visible && !session.content.isCompleted()) {
            AndroidUtilities.runOnUIThread(hideControls, CONTROLS_HIDE_DELAY);
        }
        root.invalidate();
    }

    /**
     * Moves the window to the nearest side within the screen; a window dragged more than half out
     * of the screen is closed instead.
     */
    private void snapToSide(boolean animated) {
        cancelSnapAnimation();
        int screenWidth = AndroidUtilities.displaySize.x;
        int screenHeight = AndroidUtilities.displaySize.y;
        int margin = AndroidUtilities.dp(10);
        int centerX = params.x + params.width / 2;
        // Only a drag release, which snaps animated, can close the window, and only when its
        // centre is off either side. Example: width 540 at x -300 gives a centre of -30.
        if (animated && (centerX < 0 || centerX > screenWidth)) {
            session.dismissByUser(true);
            return;
        }
        // Example with a 30 px margin on a 1080 screen: width 540 with its centre at 700 snaps to
        // x 510.
        int toX = centerX < screenWidth / 2 ? margin : screenWidth - params.width - margin;
        // The top is kept between one margin below the status bar and one margin above the bottom
        // of the screen.
        int toY = Utilities.clamp(params.y, screenHeight - params.height - margin, AndroidUtilities.statusBarHeight + margin);
        if (!animated) {
            params.x = toX;
            params.y = toY;
            updateLayout();
            return;
        }
        int fromX = params.x;
        int fromY = params.y;
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        // Each frame interpolates from the release position. A new drag stops the animation
        // through cancelSnapAnimation.
        animator.addUpdateListener(a -> {
            float t = (float) a.getAnimatedValue();
            params.x = AndroidUtilities.lerp(fromX, toX, t);
            params.y = AndroidUtilities.lerp(fromY, toY, t);
            updateLayout();
        });
        animator.setDuration(200);
        snapAnimator = animator;
        animator.start();
    }

    private final class RootView extends FrameLayout {

        private final Paint dimPaint = new Paint();
        private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final GestureDetector gestureDetector;
        private float downRawX;
        private float downRawY;
        private int downX;
        private int downY;
        private boolean dragging;
        private boolean seekingByTouch;

        RootView(Context context) {
            super(context);
            setWillNotDraw(false);
            dimPaint.setColor(0x66000000);
            iconPaint.setColor(0xFFFFFFFF);
            iconPaint.setStrokeWidth(AndroidUtilities.dp(2));
            iconPaint.setStrokeCap(Paint.Cap.ROUND);
            progressPaint.setColor(0xFFFFFFFF);
            // A round shape clips to a circle, any other to a rounded rect. Clipping covers the
            // content and the drawn controls.
            setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    if (session.content.getFloatingShape() == PipContent.SHAPE_ROUND) {
                        outline.setOval(0, 0, view.getWidth(), view.getHeight());
                    } else {
                        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), getCornerRadius());
                    }
                }
            });
            setClipToOutline(true);
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    // Returning true keeps the detector tracking the gesture, so it can report
                    // taps, double taps and long presses.
                    return true;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    // Confirmed taps wait out the double-tap window, so a double tap expands
                    // without first toggling the controls.
                    onTap(e.getX(), e.getY());
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    session.expand();
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // No seeking during a drag or without playback controls; seekingByTouch
                    // records whether startRewind took the gesture.
                    if (dragging || !session.content.hasPlaybackControls()) {
                        return;
                    }
                    // A press on the right half seeks forward, on the left half backward.
                    boolean forward = e.getX() > getWidth() / 2f;
                    seekingByTouch = session.content.startRewind(forward, e.getX(), seekSpeedDrawable);
                }
            });
        }

        private void onTap(float x, float y) {
            // The first tap only shows the controls; the buttons act only while the controls are
            // already visible.
            if (!controlsVisible) {
                setControlsVisible(true);
                return;
            }
            // Hit areas are 36 dp squares at the top corners, moved in by cornerInset, plus a
            // square twice that wide around the centre for play and pause.
            float button = AndroidUtilities.dp(36), inset = cornerInset();
            PipContent content = session.content;
            if (x > getWidth() - inset - button && x < getWidth() - inset && y > inset && y < inset + button) {
                session.dismissByUser(true);
            } else if (x > inset && x < inset + button && y > inset && y < inset + button) {
                session.expand();
            } else if (content.hasPlaybackControls() && Math.abs(x - getWidth() / 2f) < button && Math.abs(y - getHeight() / 2f) < button) {
                if (content.isPlaying()) {
                    content.pause();
                } else {
                    // Completed content restarts from 0 before playing.
                    if (content.isCompleted()) {
                        content.seekTo(0);
                    }
                    content.play();
                }
                session.invalidate();
                setControlsVisible(true);
            } else {
                // A tap outside every button hides the controls.
                setControlsVisible(false);
            }
        }

        /** A round window's corners are cut off: its corner controls sit inside the circle. */
        private float cornerInset() {
            // Example: a 540 px round window moves its corner controls in by about 79 px.
            return session.content.getFloatingShape() == PipContent.SHAPE_ROUND ? getWidth() * 0.1464f : 0;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // Every touch is taken from the children, whether texture or floating view, and
            // handled here.
            return true;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                // Raw screen coordinates are used because the window moves under the finger, which
                // would shift view-local ones.
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                downX = params.x;
                downY = params.y;
                dragging = false;
            }
            // While seeking, moves go only to the rewind and bypass the detector and dragging; up
            // or cancel ends it.
            if (seekingByTouch) {
                if (action == MotionEvent.ACTION_MOVE) {
                    session.content.updateRewind(event.getX());
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    seekingByTouch = false;
                    session.content.cancelRewind();
                }
                return true;
            }
            // The detector sees every other event, including those of a drag.
            gestureDetector.onTouchEvent(event);
            if (action == MotionEvent.ACTION_MOVE) {
                float dx = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;
                // A drag begins after 8 dp of movement, and any running snap animation is stopped
                // so it does not fight the finger.
                if (!dragging && Math.hypot(dx, dy) > AndroidUtilities.dp(8)) {
                    dragging = true;
                    cancelSnapAnimation();
                }
                if (dragging) {
                    // The position is the down position plus the total raw offset, so rounding
                    // errors do not build up over many moves.
                    params.x = downX + (int) dx;
                    params.y = downY + (int) dy;
                    updateLayout();
                }
            } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && dragging) {
                dragging = false;
                // Releasing a drag always snaps with animation, which may close the window.
                snapToSide(true);
            }
            return true;
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            // Layers: children, then the content's overlay, then the dimmed controls, then the
            // rewind display on top.
            super.dispatchDraw(canvas);
            int w = getWidth();
            int h = getHeight();
            session.content.drawFloatingOverlay(canvas, w, h);
            if (controlsVisible) {
                canvas.drawRect(0, 0, w, h, dimPaint);
                float s = AndroidUtilities.dp(6);
                // c is the centre of both corner icons: 18 dp from the edges plus the round inset,
                // inside the 36 dp hit squares used by onTap.
                float c = AndroidUtilities.dp(18) + cornerInset();
                // close: a cross at the top right
                iconPaint.setStyle(Paint.Style.STROKE);
                canvas.drawLine(w - c - s, c - s, w - c + s, c + s, iconPaint);
                canvas.drawLine(w - c - s, c + s, w - c + s, c - s, iconPaint);
                // expand: two corners at the top left
                canvas.drawLine(c - s, c - s, c, c - s, iconPaint);
                canvas.drawLine(c - s, c - s, c - s, c, iconPaint);
                canvas.drawLine(c + s, c + s, c, c + s, iconPaint);
                canvas.drawLine(c + s, c + s, c + s, c, iconPaint);
                if (session.content.hasPlaybackControls()) {
                    float cx = w / 2f;
                    float cy = h / 2f;
                    float r = AndroidUtilities.dp(10);
                    iconPaint.setStyle(Paint.Style.FILL);
                    // While playing it shows two pause bars; otherwise it draws a play triangle.
                    if (session.content.isPlaying()) {
                        canvas.drawRect(cx - r * 0.7f, cy - r, cx - r * 0.2f, cy + r, iconPaint);
                        canvas.drawRect(cx + r * 0.2f, cy - r, cx + r * 0.7f, cy + r, iconPaint);
                    } else {
                        path.rewind();
                        path.moveTo(cx - r * 0.6f, cy - r);
                        path.lineTo(cx + r, cy);
                        path.lineTo(cx - r * 0.6f, cy + r);
                        path.close();
                        canvas.drawPath(path, iconPaint);
                    }
                    long duration = session.content.getDuration();
                    if (duration > 0) {
                        // The buffered bar is drawn first at low alpha, then the played part at
                        // full alpha over it. Example: 30 s of 120 s fills a quarter of the width.
                        float progress = Utilities.clamp01((float) session.content.getCurrentPosition() / duration);
                        float bar = AndroidUtilities.dp(3);
                        progressPaint.setAlpha(80);
                        canvas.drawRect(0, h - bar, w * session.content.getBufferedProgress(), h, progressPaint);
                        progressPaint.setAlpha(255);
                        canvas.drawRect(0, h - bar, w * progress, h, progressPaint);
                    }
                }
            }
            if (rewinding) {
                // progressPaint is at full alpha here whether or not the controls block ran.
                seekSpeedDrawable.setBounds(0, 0, w, h);
                seekSpeedDrawable.draw(canvas);
                float bar = AndroidUtilities.dp(3);
                canvas.drawRect(0, h - bar, w * Utilities.clamp01(rewindProgress), h, progressPaint);
            }
        }
    }
}
