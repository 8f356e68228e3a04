/*
 * Shows a 3D diamond drawn by WalletDiamondTextureView over a static image that stays as the
 * fallback. The surface calls updatePose for each frame, which applies a clock-driven idle spin
 * unless a drag or a return animation owns the angles. Pressing enlarges the view with a spring,
 * dragging turns yaw and pitch, and releasing folds the drag into spinOffset so the idle spin
 * carries on from the released angle while pitch eases back to zero. isStatic reports when callers
 * should avoid the 3D view.
 */
package org.telegram.ui.Wallet;

import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.dynamicanimation.animation.FloatValueHolder;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LiteMode;
import org.telegram.messenger.R;
import org.telegram.messenger.SharedConfig;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.Premium.GLIcon.WalletDiamondTextureView;

final class WalletQrDiamond extends FrameLayout {

    static final float OVERHANG = 1.35f;

    /**
     * Idle spin in radians per second, as used by restingYaw; one full turn takes about 10.5
     * seconds.
     */
    private final static float IDLE_SPEED = 0.5961172f;
    private final static float ENLARGED_SCALE = 3f;

    private final WalletDiamondTextureView surface;
    private final ImageView fallback;

    /**
     * Added to the clock-based angle so that, after a drag, the idle spin resumes from where the
     * user let go.
     */
    private float spinOffset;
    private float yaw;
    private float pitch;
    private float scale = 1f;

    private float lastX;
    private float lastY;
    /**
     * Id of the pointer driving the drag; -1 means no drag is in progress.
     */
    private int pointer = -1;

    private ValueAnimator returnAnimator;
    private SpringAnimation scaleSpring;
    /**
     * True while the release animation runs; updatePose then leaves yaw and pitch to that
     * animation.
     */
    private boolean returning;

    WalletQrDiamond(Context context) {
        super(context);
        setClipChildren(false);

        fallback = new ImageView(context);
        fallback.setImageResource(R.drawable.mini_gram_72);
        fallback.setScaleX(54f / 72f);
        fallback.setScaleY(54f / 72f);
        addView(fallback, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        surface = new WalletDiamondTextureView(context, this::updatePose, 0) {
            @Override
            protected void onRenderError() {
                // Once rendering fails, the surface stays hidden, so onTouchEvent ignores all
                // touches and only the image is shown.
                setPaused(true);
                setVisibility(GONE);
                fallback.setVisibility(VISIBLE);
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                super.onSurfaceTextureUpdated(surface);
                // Keeps the image visible until the surface reports ready on an updated frame.
                if (isReady() && fallback.getVisibility() == VISIBLE) {
                    fallback.setVisibility(INVISIBLE);
                }
            }
        };
        addView(surface, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        surface.setPaused(false);
    }

    @Override
    protected void onDetachedFromWindow() {
        surface.setPaused(true);
        // Ending the animations on detach settles returning and scale at their final values
        // instead of leaving them mid-way.
        if (returnAnimator != null) {
            returnAnimator.end();
        }
        if (scaleSpring != null) {
            scaleSpring.skipToEnd();
        }
        super.onDetachedFromWindow();
    }

    private float restingYaw() {
        // Example: at 20 s uptime, 20 × 0.596 = 11.92 rad, which modulo 2π is about 5.64 rad, plus
        // spinOffset.
        return (float) ((SystemClock.uptimeMillis() / 1000d * IDLE_SPEED) % (Math.PI * 2)) + spinOffset;
    }

    private void updatePose() {
        boolean dragging = pointer != -1;
        if (!dragging && !returning) {
            yaw = restingYaw();
            pitch = 0f;
        }
        // Spin is also requested while the view is still enlarged after release, not only during
        // drag or return.
        boolean spin = dragging || returning || scale > 1.001f;
        surface.setPose(yaw, pitch, spin, spin);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!surface.isReady() || surface.getVisibility() != VISIBLE) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // From rest, the drag starts at the angle currently shown; mid-return or still
                // enlarged, the current yaw and pitch are kept.
                if (!returning && scale <= 1.001f) {
                    yaw = restingYaw();
                    pitch = 0f;
                }
                if (returnAnimator != null) {
                    returnAnimator.cancel();
                    returnAnimator = null;
                }
                returning = false;
                pointer = event.getPointerId(0);
                lastX = event.getX();
                lastY = event.getY();
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                animateScale(ENLARGED_SCALE);
                return true;
            case MotionEvent.ACTION_MOVE: {
                if (pointer == -1) {
                    return false;
                }
                // The drag pointer can be missing from a move event; the drag then ends as if
                // released.
                int i = event.findPointerIndex(pointer);
                if (i < 0) {
                    release();
                    return true;
                }
                // 0.8 degrees per dp: at density 2, a 100 px move is 50 dp, giving 40 degrees,
                // about 0.70 rad.
                float radiansPerPixel = (float) Math.toRadians(0.8f) / AndroidUtilities.density;
                yaw += (event.getX(i) - lastX) * radiansPerPixel;
                pitch += (event.getY(i) - lastY) * radiansPerPixel;
                lastX = event.getX(i);
                lastY = event.getY(i);
                return true;
            }
            case MotionEvent.ACTION_POINTER_UP:
                if (event.getPointerId(event.getActionIndex()) == pointer) {
                    // Hands the drag to index 0 or 1, whichever did not lift, and resets the last
                    // position so the angle does not jump.
                    int j = event.getActionIndex() == 0 ? 1 : 0;
                    pointer = event.getPointerId(j);
                    lastX = event.getX(j);
                    lastY = event.getY(j);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pointer != -1) {
                    release();
                }
                return true;
            default:
                return pointer != -1;
        }
    }

    private void release() {
        pointer = -1;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }

        // Makes restingYaw() equal the released yaw. Example: yaw 7, clock part 1, offset 0 gives
        // 6, reduced to 6 − 2π ≈ −0.28; then 1 − 0.28 = 0.72, which equals 7 modulo 2π.
        spinOffset = (float) Math.IEEEremainder(spinOffset + yaw - restingYaw(), Math.PI * 2);
        // Reducing pitch first means the ease-out never unwinds extra full turns.
        float fromPitch = (float) Math.IEEEremainder(pitch, Math.PI * 2);
        returning = true;
        returnAnimator = ValueAnimator.ofFloat(0f, 1f);
        returnAnimator.setDuration(350);
        returnAnimator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
        returnAnimator.addUpdateListener(animation -> {
            float t = (float) animation.getAnimatedValue();
            float remaining = 1f - t;
            yaw = restingYaw();
            pitch = fromPitch * remaining;
            // returning stays true until the animation reaches t = 1, then idle spin takes over in
            // updatePose.
            returning = remaining > 0f;
        });
        returnAnimator.start();
        animateScale(1f);
    }

    private void animateScale(float target) {
        if (scaleSpring == null) {
            // Created once, starting from the current scale, then retargeted, so a press during
            // release continues from the spring's current value.
            scaleSpring = new SpringAnimation(new FloatValueHolder(scale));
            scaleSpring.setSpring(new SpringForce(target).setDampingRatio(0.55f).setStiffness(280f));
            scaleSpring.setMinimumVisibleChange(0.001f);
            scaleSpring.addUpdateListener((animation, value, velocity) -> {
                scale = value;
                setScaleX(value);
                setScaleY(value);
            });
        }
        scaleSpring.animateToFinalPosition(target);
    }

    static boolean isStatic(Context context) {
        if (SharedConfig.getDevicePerformanceClass() == SharedConfig.PERFORMANCE_CLASS_LOW || LiteMode.isPowerSaverApplied()) {
            return true;
        }
        // Needs OpenGL ES 3.0 or newer to render the 3D diamond
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A null ActivityManager is treated as static; 0x30000 is the reqGlEsVersion encoding of
        // 3.0, with the major version in the high 16 bits.
        return activityManager == null || activityManager.getDeviceConfigurationInfo().reqGlEsVersion < 0x30000;
    }
}
