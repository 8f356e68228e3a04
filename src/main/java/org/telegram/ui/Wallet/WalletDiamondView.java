package org.telegram.ui.Wallet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;

/**
 * The wallet's diamond at sizeDp. Its 3D renderer is not part of this build: the view draws a
 * flat placeholder diamond (a rhombus with a lighter upper facet) and turns it by the rotation it
 * is given.
 */
public class WalletDiamondView extends View {

    private final int sizeDp;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private float rotation;
    private float continuousRotation;
    private long lastFrame;
    private boolean paused;
    private float introProgress = 1f;
    private float conversionWobble;
    private boolean inputDriven;
    private float inputKick;

    public WalletDiamondView(Context context, int sizeDp) {
        this(context, sizeDp, false);
    }

    public WalletDiamondView(Context context, int sizeDp, boolean white) {
        super(context);
        this.sizeDp = sizeDp;
        paint.setColor(white ? 0xffffffff : 0xff3a9df2);
    }

    /** Degrees per second it keeps turning by (0 stops it). */
    public void setContinuousRotation(float degreesPerSecond) {
        continuousRotation = degreesPerSecond;
        lastFrame = 0;
        invalidate();
    }

    /** Stops (or resumes) its turning. */
    public void setPaused(boolean paused) {
        this.paused = paused;
        lastFrame = 0;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = AndroidUtilities.dp(sizeDp);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        canvas.save();
        canvas.scale(introProgress, introProgress, w / 2f, h / 2f);
        float squeeze = (float) Math.abs(Math.cos(Math.toRadians(rotation + conversionWobble + inputKick)));
        float half = w / 2f * (0.35f + 0.65f * squeeze);
        path.rewind();
        path.moveTo(w / 2f - half, h * 0.35f);
        path.lineTo(w / 2f - half * 0.6f, h * 0.12f);
        path.lineTo(w / 2f + half * 0.6f, h * 0.12f);
        path.lineTo(w / 2f + half, h * 0.35f);
        path.lineTo(w / 2f, h * 0.9f);
        path.close();
        paint.setAlpha(255);
        canvas.drawPath(path, paint);
        path.rewind();
        path.moveTo(w / 2f - half, h * 0.35f);
        path.lineTo(w / 2f - half * 0.6f, h * 0.12f);
        path.lineTo(w / 2f + half * 0.6f, h * 0.12f);
        path.lineTo(w / 2f + half, h * 0.35f);
        path.close();
        int color = paint.getColor();
        paint.setColor(0xffffffff);
        paint.setAlpha(150);
        canvas.drawPath(path, paint);
        paint.setColor(color);
        canvas.restore();
        if (inputKick != 0) {
            inputKick = Math.abs(inputKick) < 1f ? 0 : inputKick * 0.85f;
            invalidate();
        }
        if (continuousRotation != 0 && !paused) {
            long now = System.currentTimeMillis();
            if (lastFrame != 0) {
                rotation = (rotation + continuousRotation * (now - lastFrame) / 1000f) % 360f;
            }
            lastFrame = now;
            invalidate();
        }
    }

    /** The flat diamond has nothing to load: the action runs at once (null: nothing is pending). */
    public void whenReady(Runnable action) {
        if (action != null) {
            action.run();
        }
    }

    public boolean canAnimateIntro() {
        return true;
    }

    public boolean canAnimateFlight() {
        return true;
    }

    /** Grows from nothing (0) to its size (1) as the screen opens. */
    public void setIntroProgress(float progress) {
        introProgress = progress;
        invalidate();
    }

    /** From now on it turns as the amount is typed (onAmountEdited) rather than on its own. */
    public void setInputDrivenRotation() {
        inputDriven = true;
        continuousRotation = 0;
        invalidate();
    }

    /** A typed digit turns it one way, an erased one the other, easing back. */
    public void onAmountEdited(boolean added) {
        if (!inputDriven) {
            return;
        }
        inputKick += added ? 40f : -40f;
        invalidate();
    }

    public float getConversionWobble() {
        return conversionWobble;
    }

    /** Extra degrees of turn while the amount switches between grams and the currency. */
    public void setConversionWobble(float degrees) {
        conversionWobble = degrees;
        invalidate();
    }

    /** Takes the other diamond's pose, so a copy flies on from where it was. */
    public void copyRotationFrom(WalletDiamondView other) {
        rotation = other.rotation + other.conversionWobble + other.inputKick;
        invalidate();
    }

    /** The turn about the vertical axis, in radians. */
    public float getFlightYaw() {
        return (float) Math.toRadians(rotation + conversionWobble + inputKick);
    }

    /** The flat diamond does not tilt forward. */
    public float getFlightPitch() {
        return 0f;
    }
}
