/*
 * Shows a wallet card that tilts in perspective in response to device motion, finger drags, a
 * caller-set extra tilt and a short "sticker kick" offset. Sensor events set a target in the tilt
 * baseline, and a per-frame runnable reads it back, adds the drag and extra tilt, and passes the
 * total to applyRotation. applyRotation decides whether the back is showing, projects the card
 * corners, and pushes the angles to the material and both drawing surfaces. The material that
 * paints the gradient, stars, QR code and rim may load on a background queue; until it arrives the
 * card is hidden and callers can queue one action for when it is ready.
 */
package org.telegram.ui.Wallet;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.DispatchQueue;
import org.telegram.messenger.R;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.ScaleStateListAnimator;

/**
 * The view tree is the projected layer, then the clipped face, then the gradient, the card surface
 * and the front-face content scaled from a 336x205 dp design. Each surface draws through the
 * shared material.
 */
public class WalletCard2DView extends FrameLayout implements SensorEventListener {
    /**
     * Tag object: children of the front face that carry it keep drawing while the back of the card
     * is showing.
     */
    static final Object BACK_PATTERN = new Object();
    /**
     * Width-to-height ratio forced in onMeasure; for example, a width of 328 px gives a height of
     * round(328 / 1.64) = 200 px.
     */
    private static final float CARD_ASPECT = 1.64f;
    /**
     * Set in the static block at the end of the class.
     */
    private static final float GYROSCOPE_SENSITIVITY;
    private static final float GYRO_HORIZONTAL_TILT_MULTIPLIER;
    private static final float MAX_DRAG_Y_ROTATION;
    private static final float MAX_DRAG_X_ROTATION;
    private static final float MAX_CARD_ROTATION_DEGREES;
    private static final float MAX_LIGHT_TILT;
    /**
     * Degrees of drag rotation per pixel of finger travel; 100 px of horizontal travel turns the
     * card 3 degrees about its Y axis.
     */
    private static final float DRAG_X_SENSITIVITY = 0.03f;
    private static final float DRAG_Y_SENSITIVITY = 0.03f;
    /**
    1 keeps every received motion frame; lower values smooth short sensor jitter.
    */
    private static final float ROTATION_SMOOTHING = 1.00f;
    /**
     * Right padding passed to the material when a constructor doesn't supply one.
     */
    private static final int DEFAULT_QR_BUTTON_RIGHT_PADDING = 46;
    /**
     * Shortest time in ms a tap stays pressed before performClick runs; set in the static block.
     */
    private static final long PRESS_ANIMATION_DURATION;

    // Local geometry and matrices are reused to keep card transforms allocation free.
    private final WalletCardProjection faceProjection = new WalletCardProjection();
    /**
     * Four x,y pairs filled by faceProjection.project and turned into the projected layer's matrix
     * by setProjectedCorners.
     */
    private final float[] projectedCorners = new float[8];
    /**
     * Scratch arrays for SensorManager.getRotationMatrixFromVector and getOrientation, reused on
     * every sensor event.
     */
    private final float[] rotationMatrix = new float[9];
    private final float[] orientation = new float[3];
    /**
     * Receives sensor targets with their event timestamps, and is advanced and read once per frame
     * by transformUpdater.
     */
    private final WalletCardTiltBaseline tiltBaseline =
        new WalletCardTiltBaseline(MAX_CARD_ROTATION_DEGREES);
    private final FrameLayout frontFace;
    private final ProjectedCardLayout projectedCard;
    private final GradientSurface gradientSurface;
    private final CardSurface cardSurface;
    private final FaceLayout faceContent;
    /**
     * When true, the view never registers sensors and ignores touches, so its angle changes only
     * through calls such as applyRotation, setAdditionalTilt or setStickerKick.
     */
    private final boolean externallyControlled;
    private final SensorManager sensorManager;
    private final Sensor motionSensor;
    /**
     * True for either rotation-vector sensor; false when only the gyroscope, or no sensor at all,
     * is available.
     */
    private final boolean usesRotationVector;
    private final int touchSlop;
    // Renderer for the card's surfaces; loaded on a background queue unless already prepared.
    private WalletCard2DMaterial material;
    /**
     * Holds at most one pending action; a second whenMaterialReady call before loading ends
     * replaces the first.
     */
    private Runnable onMaterialReady;
    /**
     * Latest icon asked for, so a material that finishes loading later still shows the current
     * icon.
     */
    private int requestedCardIcon;
    /**
     * Raw per-frame sensor angles from the baseline; the applied copies below follow them by
     * ROTATION_SMOOTHING each frame.
     */
    private float sensorRotationX;
    private float sensorRotationY;
    /**
     * Extra degrees added only to the X rotation in every combined angle.
     */
    private float additionalTilt;
    private float appliedSensorRotationX;
    private float appliedSensorRotationY;
    /**
     * Last angles given to applyRotation, without the sticker kick.
     */
    private float currentRotationX;
    private float currentRotationY;
    private boolean backFacing;
    private boolean trackingMotion;
    private boolean cardAttached;
    /**
     * Zero means no earlier gyroscope sample, so the next raw gyroscope event only records its
     * time.
     */
    private long lastGyroscopeTimestamp;
    /**
     * Tilt values kept within plus or minus MAX_LIGHT_TILT; onSensorChanged scales them to card
     * angles.
     */
    private float lightDirectionX = -0.22f;
    private float lightDirectionY = -0.28f;
    private int activeDragPointer = MotionEvent.INVALID_POINTER_ID;
    private float touchDownX;
    private float touchDownY;
    private boolean touchMoved;
    /**
     * Multiplier on the sensor part of the angle; 0 leaves only drag and the extra tilt.
     */
    private float gyroscopeTiltScale = 1f;
    private float dragStartRotationX;
    private float dragStartRotationY;
    private float dragRotationX;
    private float dragRotationY;
    /**
     * Added to the angles only at display time inside applyRotation and never stored in
     * currentRotationX/Y.
     */
    private float stickerKickX;
    private float stickerKickY;
    private ValueAnimator dragReleaseAnimator;

    /**
     * NaN never compares equal, so the first applyRotation, and any after a reset to NaN, always
     * projects again.
     */
    private float renderedX = Float.NaN;
    private float renderedY = Float.NaN;
    private int renderedWidth;
    private int renderedHeight;

    boolean isBackFacing() {
        return backFacing;
    }

    /**
     * The style array is stored on the gradient surface and read both by its own drawing and by
     * the depth pass in the projected layer, so all three views are redrawn.
     */
    void setStickerStyle(float[] style) {
        gradientSurface.style = style;
        projectedCard.invalidate();
        gradientSurface.invalidate();
        cardSurface.invalidate();
    }

    /**
     * Runs the action at once if the material exists; otherwise the async loader runs it once on
     * the UI thread after installing the material.
     */
    void whenMaterialReady(Runnable action) {
        if (material != null) {
            action.run();
        } else {
            onMaterialReady = action;
        }
    }

    /**
     * Builds the view tree, picks a motion sensor, and either creates the material now or loads it
     * on WalletCard2DMaterial.ASSET_QUEUE.
     */
    WalletCard2DView(
        Context context,
        int cardIconResId,
        int qrButtonRightPadding,
        boolean externallyControlled
    ) {
        super(context);

        this.externallyControlled = externallyControlled;
        requestedCardIcon = cardIconResId;

        setClipChildren(false);
        setClipToPadding(false);
        setWillNotDraw(false);
        setCameraDistance(AndroidUtilities.dp(4800));
        ScaleStateListAnimator.apply(this, 0.020f, 1.2f);
        // Flatten the foreground into one projected layer so stars and content skew together.
        projectedCard = new ProjectedCardLayout(context);
        addView(projectedCard, LayoutHelper.createFrame(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT,
            Gravity.CENTER));

        faceContent = new FaceLayout(context);
        // The face extends 2 px past the projected layer on each side through the negative margins
        // below, and this padding brings its clip path back to the layer's own bounds.
        faceContent.setPadding(2, 2, 2, 2);
        faceContent.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT);
        contentParams.setMargins(-2, -2, -2, -2);
        projectedCard.addView(faceContent, contentParams);

        gradientSurface = new GradientSurface(context);
        faceContent.addView(gradientSurface, LayoutHelper.createFrame(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT,
            Gravity.CENTER));

        cardSurface = new CardSurface(context, cardIconResId, qrButtonRightPadding);
        faceContent.addView(cardSurface, LayoutHelper.createFrame(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT,
            Gravity.CENTER));

        // Content views get their own parent so one cheap transform can turn the whole face.
        frontFace = new FrameLayout(context) {
            // While the back faces the viewer, only children tagged BACK_PATTERN are drawn.
            @Override
            protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
                return (!backFacing || child.getTag() == BACK_PATTERN) && super
                    .drawChild(canvas, child, drawingTime);
            }

            // Taking every touch while back facing keeps hidden front controls from reacting.
            @Override
            public boolean onInterceptTouchEvent(MotionEvent event) {
                return backFacing || super.onInterceptTouchEvent(event);
            }
        };
        frontFace.setClipChildren(false);
        frontFace.setClipToPadding(false);
        frontFace.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // A top-left pivot lets the scale set in onSizeChanged stretch the 336x205 dp layout
        // exactly over the card.
        frontFace.setPivotX(0f);
        frontFace.setPivotY(0f);
        faceContent.addView(frontFace, LayoutHelper.createFrame(
            336,
            205,
            Gravity.TOP | Gravity.LEFT));

        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Sensors are tried in order: game rotation vector, rotation vector, then raw gyroscope;
        // with none of them only dragging moves the card.
        Sensor selectedSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
        if (selectedSensor == null) {
            selectedSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        }
        if (selectedSensor == null) {
            selectedSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        }
        motionSensor = selectedSensor;
        usesRotationVector = motionSensor != null && motionSensor.getType() !=
            Sensor.TYPE_GYROSCOPE;

        // Redraws every view that paints with the material; the material receives it as its
        // callback.
        Runnable redrawMaterial = () -> {
            gradientSurface.invalidate();
            cardSurface.invalidate();
            projectedCard.invalidate();
        };
        if (WalletCard2DMaterial.isPrepared(cardIconResId)) {
            material = new WalletCard2DMaterial(
                context.getApplicationContext(),
                cardIconResId,
                qrButtonRightPadding,
                redrawMaterial);
        } else {
            // Hidden until the material exists so no half-drawn card appears.
            projectedCard.setVisibility(View.INVISIBLE);
            DispatchQueue queue = WalletCard2DMaterial.ASSET_QUEUE;
            queue.postRunnable(() -> {
                WalletCard2DMaterial ready = new WalletCard2DMaterial(
                    context.getApplicationContext(),
                    cardIconResId,
                    qrButtonRightPadding,
                    redrawMaterial);
                // The finished material is installed on the UI thread, which is where every field
                // it touches is read.
                AndroidUtilities.runOnUIThread(() -> {
                    material = ready;
                    // Applies the icon from any setCardIcon call made while loading, since that
                    // call found no material to update.
                    material.setIcon(requestedCardIcon);
                    // Clearing the cache makes applyRotation project again and send the depth
                    // projection to the new material, which missed earlier calls.
                    renderedX = Float.NaN;
                    applyRotation(currentRotationX, currentRotationY);
                    projectedCard.setVisibility(View.VISIBLE);
                    redrawMaterial.run();
                    // The action is cleared before it runs, so it runs once even if it calls
                    // whenMaterialReady again.
                    if (onMaterialReady != null) {
                        Runnable action = onMaterialReady;
                        onMaterialReady = null;
                        action.run();
                    }
                });
            });
        }
    }

    public WalletCard2DView(Context context) {
        this(context, R.drawable.wallet_card_qr);
    }

    public WalletCard2DView(Context context, int cardIconResId) {
        this(context, cardIconResId, DEFAULT_QR_BUTTON_RIGHT_PADDING);
    }

    public WalletCard2DView(Context context, int cardIconResId, int qrButtonRightPadding) {
        this(context, cardIconResId, qrButtonRightPadding, false);
    }

    /**
     * Copies the projected layer's matrix and pre-translates by the face's offset, so a point in
     * the face's own coordinates maps to its on-screen position in this view.
     */
    void getFrontFaceProjection(Matrix result) {
        result.set(projectedCard.projection);
        result.preTranslate(faceContent.getLeft(), faceContent.getTop());
    }

    public FrameLayout getFrontFace() {
        return frontFace;
    }

    /**
     * Swaps the old extra tilt for the new one in the current X angle at once; for example,
     * current 10, old 2, new 5 gives 13 degrees.
     */
    public void setAdditionalTilt(float degrees) {
        if (additionalTilt == degrees) {
            return;
        }
        float combinedX = currentRotationX + degrees - additionalTilt;
        additionalTilt = degrees;
        applyRotation(combinedX, currentRotationY);
    }

    /**
     * Recomputes the combined angle right away with the new scale, using the same sum as
     * transformUpdater.
     */
    public void setUseGyroscope(float scale) {
        if (gyroscopeTiltScale == scale) {
            return;
        }
        gyroscopeTiltScale = scale;
        applyRotation(
            appliedSensorRotationX * gyroscopeTiltScale + dragRotationX + additionalTilt,
            appliedSensorRotationY * gyroscopeTiltScale + dragRotationY);
    }

    public float getCardRotationX() {
        return currentRotationX;
    }

    public float getCardRotationY() {
        return currentRotationY;
    }

    public void setHasCardNumber(boolean hasCardNumber) {
        cardSurface.setHasCardNumber(hasCardNumber);
    }

    public void setCardIcon(int cardIconResId) {
        cardSurface.setCardIcon(cardIconResId);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height spec is ignored; height always follows width through CARD_ASPECT.
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int height = Math.round(measuredWidth / CARD_ASPECT);
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Scales the dp-sized front face to the real card; at 3x density dp(336) is 1008, so a 504
        // px wide card scales it by 0.5.
        frontFace.setScaleX((float) w / AndroidUtilities.dp(336));
        frontFace.setScaleY((float) h / AndroidUtilities.dp(205));
        applyRotation(currentRotationX, currentRotationY);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (externallyControlled) {
            return;
        }
        cardAttached = true;
        lastGyroscopeTimestamp = 0;
        tiltBaseline.reset();
        sensorRotationX = 0f;
        sensorRotationY = 0f;
        appliedSensorRotationX = 0f;
        appliedSensorRotationY = 0f;
        updateMotionTracking();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing the flag first lets updateMotionTracking unregister the sensor and stop the
        // frame loop.
        cardAttached = false;
        updateMotionTracking();
        cancelDragRelease();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateMotionTracking();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        updateMotionTracking();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        updateMotionTracking();
    }

    /**
     * Runs after every attach, visibility or focus change and starts or stops tracking only when
     * the wanted state differs from the current one.
     */
    private void updateMotionTracking() {
        if (sensorManager == null || externallyControlled) {
            return;
        }
        // Tracking needs attachment, a shown view, a visible window and window focus all at once.
        boolean shouldTrack = cardAttached && isShown() &&
            getWindowVisibility() == View.VISIBLE && hasWindowFocus();
        if (trackingMotion == shouldTrack) {
            return;
        }
        trackingMotion = shouldTrack;
        // Removing any queued updater first keeps two frame loops from running at the same time.
        removeCallbacks(transformUpdater);
        if (shouldTrack) {
            lastGyroscopeTimestamp = 0;
            if (motionSensor != null) {
                sensorManager.registerListener(
                    this,
                    motionSensor,
                    SensorManager.SENSOR_DELAY_GAME);
            }
            // The frame loop runs even without a sensor, because it is also what applies drag
            // rotation and the drag-release animation.
            postOnAnimation(transformUpdater);
        } else {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (usesRotationVector) {
            // Orientation index 1 is pitch and index 2 is roll in radians; their sines, clamped to
            // MAX_LIGHT_TILT, become the tilt.
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
            SensorManager.getOrientation(rotationMatrix, orientation);
            if (Float.isNaN(orientation[1]) || Float.isNaN(orientation[2])) {
                return;
            }

            // For example, a roll of 0.5 rad gives sin 0.479, which lies inside plus or minus 0.82
            // and stays unchanged.
            lightDirectionX = clamp((float) Math.sin(orientation[2]), -MAX_LIGHT_TILT, MAX_LIGHT_TILT);
            lightDirectionY = clamp(-(float) Math.sin(orientation[1]), -MAX_LIGHT_TILT, MAX_LIGHT_TILT);
        } else {
            updateFromRawGyroscope(event);
        }
        // The tilt is scaled to at most MAX_CARD_ROTATION_DEGREES; lightDirectionY of -0.41 gives
        // targetX = 0.41 / 0.82 * 15 = 7.5 degrees.
        float targetX = -lightDirectionY / MAX_LIGHT_TILT * MAX_CARD_ROTATION_DEGREES;
        float targetY = lightDirectionX / MAX_LIGHT_TILT *
            MAX_CARD_ROTATION_DEGREES;
        tiltBaseline.setSensorRotation(targetX, targetY, event.timestamp);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (externallyControlled) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                cancelDragRelease();
                // Keeps parents from taking the gesture once the card is touched; released again
                // on up or cancel.
                getParent().requestDisallowInterceptTouchEvent(true);
                rebaseDrag(event, 0);
                touchMoved = false;
                setPressed(true);
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger takes over the drag from its own position, counts as movement
                // and cancels the press and click.
                rebaseDrag(event, event.getActionIndex());
                touchMoved = true;
                setPressed(false);
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // If the lifted finger was the one driving the drag, the first other remaining
                // pointer takes over.
                if (event.getPointerId(event.getActionIndex()) == activeDragPointer) {
                    for (int pointer = 0, count = event.getPointerCount(); pointer < count; pointer++) {
                        if (pointer != event.getActionIndex()) {
                            rebaseDrag(event, pointer);
                            break;
                        }
                    }
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // Pointers not tracked here are ignored.
                int pointerIndex = event.findPointerIndex(activeDragPointer);
                if (pointerIndex < 0) {
                    return true;
                }
                float x = event.getX(pointerIndex);
                float y = event.getY(pointerIndex);
                // Movement beyond the scaled touch slop on either axis turns the tap into a drag
                // for the rest of the gesture.
                if (Math.abs(x - touchDownX) > touchSlop || Math.abs(y - touchDownY) > touchSlop) {
                    touchMoved = true;
                    setPressed(false);
                }
                if (touchMoved) {
                    // Moving right turns the card negatively about Y; 200 px gives -6 degrees,
                    // held within 32 degrees of the angle at drag start.
                    dragRotationY = clamp(
                        dragStartRotationY - (x - touchDownX) * DRAG_X_SENSITIVITY,
                        dragStartRotationY - MAX_DRAG_Y_ROTATION,
                        dragStartRotationY + MAX_DRAG_Y_ROTATION);
                    dragRotationX = clamp(
                        dragStartRotationX - (y - touchDownY) * DRAG_Y_SENSITIVITY,
                        dragStartRotationX - MAX_DRAG_X_ROTATION,
                        dragStartRotationX + MAX_DRAG_X_ROTATION);
                }
                return true;
            case MotionEvent.ACTION_UP:
                activeDragPointer = MotionEvent.INVALID_POINTER_ID;
                getParent().requestDisallowInterceptTouchEvent(false);
                setPressed(false);
                if (touchMoved) {
                    animateBackFromDrag();
                } else {
                    // Keeps the press state up for at least PRESS_ANIMATION_DURATION; a lift after
                    // 30 ms posts the click 50 ms later.
                    long minimumPressDuration = Math.max(
                        0,
                        PRESS_ANIMATION_DURATION - (event.getEventTime() -
                            event.getDownTime()));
                    postDelayed(this::performClick, minimumPressDuration);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                activeDragPointer = MotionEvent.INVALID_POINTER_ID;
                getParent().requestDisallowInterceptTouchEvent(false);
                setPressed(false);
                // A cancelled drag springs back, but a cancelled tap produces no click.
                if (touchMoved) {
                    animateBackFromDrag();
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * Starting from the current drag angles keeps the card from jumping when the controlling
     * finger changes.
     */
    private void rebaseDrag(MotionEvent event, int pointerIndex) {
        activeDragPointer = event.getPointerId(pointerIndex);
        touchDownX = event.getX(pointerIndex);
        touchDownY = event.getY(pointerIndex);
        dragStartRotationX = dragRotationX;
        dragStartRotationY = dragRotationY;
    }

    /**
     * Always reports the click as handled, whatever the superclass returns.
     */
    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * The kick is added to the displayed angle but stays out of currentRotationX/Y.
     */
    void setStickerKick(float kickX, float kickY) {
        if (stickerKickX == kickX && stickerKickY == kickY) {
            return;
        }
        stickerKickX = kickX;
        stickerKickY = kickY;
        applyRotation(currentRotationX, currentRotationY);
    }

    /**
     * Runs once per frame while tracking: advances the baseline, updates the sensor angles,
     * applies the combined angle and posts itself again.
     */
    private final Runnable transformUpdater = new Runnable() {
        @Override
        public void run() {
            if (!trackingMotion) {
                return;
            }
            tiltBaseline.update(System.nanoTime());
            sensorRotationX = tiltBaseline.getRotationX();
            // Horizontal tilt is boosted 1.5 times and then clamped; a baseline of 12 degrees
            // becomes 18 and is cut to 15.
            sensorRotationY = clamp(tiltBaseline.getRotationY() * GYRO_HORIZONTAL_TILT_MULTIPLIER,
                -MAX_CARD_ROTATION_DEGREES, MAX_CARD_ROTATION_DEGREES);
            // With smoothing at 1 the applied angle equals the sensor angle after each step.
            appliedSensorRotationX += (sensorRotationX - appliedSensorRotationX) * ROTATION_SMOOTHING;
            appliedSensorRotationY += (sensorRotationY - appliedSensorRotationY) * ROTATION_SMOOTHING;
            // Drag and extra tilt are added after the gyroscope scale, so they still apply when
            // the scale is 0.
            applyRotation(
                appliedSensorRotationX * gyroscopeTiltScale + dragRotationX + additionalTilt,
                appliedSensorRotationY * gyroscopeTiltScale + dragRotationY);
            postOnAnimation(this);
        }
    };

    /**
     * Central transform step, called by the frame loop, the setters, size changes and material
     * loading; x is the forward tilt and y the sideways tilt, in degrees.
     */
    void applyRotation(float x, float y) {
        currentRotationX = x;
        currentRotationY = y;
        float displayX = x + stickerKickX;
        float displayY = y + stickerKickY;
        // The back shows when the product of both cosines is negative: x = 100 and y = 0 gives the
        // back, while x = 100 and y = 100 flips twice and shows the front.
        boolean nextBackFacing = Math.cos(Math.toRadians(displayX)) *
            Math.cos(Math.toRadians(displayY)) < 0;
        if (backFacing != nextBackFacing) {
            backFacing = nextBackFacing;
            frontFace.invalidate();
            cardSurface.invalidate();
        }
        int width = getWidth();
        int height = getHeight();
        // Back-face state is settled above, so unchanged angles and size can skip only the costly
        // projection.
        if (renderedX == displayX && renderedY == displayY && renderedWidth == width &&
            renderedHeight == height) {
            return;
        }
        renderedX = displayX;
        renderedY = displayY;
        renderedWidth = width;
        renderedHeight = height;
        // At zero size the values are still recorded, and the later real size differs from them,
        // so projection happens then.
        if (width > 0 && height > 0) {
            faceProjection.project(
                width,
                height,
                displayX,
                displayY,
                nextBackFacing,
                projectedCorners);
            if (material != null) {
                material.updateDepthProjection(faceProjection, width, height, nextBackFacing);
            }
            projectedCard.setProjectedCorners(projectedCorners);
        }
        // The material and surfaces receive the angles even when projection was skipped above.
        if (material != null) {
            material.setRotation(displayX, displayY);
        }
        gradientSurface.setTilt(displayX, displayY);
        cardSurface.setTilt(displayX, displayY);
    }

    /**
     * Springs the drag angles back to zero over 600 ms with a slight overshoot; the frame loop
     * applies the new values.
     */
    private void animateBackFromDrag() {
        cancelDragRelease();
        final float startX = dragRotationX;
        final float startY = dragRotationY;
        dragReleaseAnimator = ValueAnimator.ofFloat(0f, 1f);
        dragReleaseAnimator.setDuration(600);
        dragReleaseAnimator.setInterpolator(new OvershootInterpolator(1.2f));
        dragReleaseAnimator.addUpdateListener(animation -> {
            float progress = (Float) animation.getAnimatedValue();
            dragRotationX = startX * (1f - progress);
            dragRotationY = startY * (1f - progress);
        });
        dragReleaseAnimator.addListener(new AnimatorListenerAdapter() {
            // Pins both angles at exactly zero, since the interpolator may not end at exactly
            // zero.
            @Override
            public void onAnimationEnd(Animator animation) {
                dragRotationX = 0f;
                dragRotationY = 0f;
                dragReleaseAnimator = null;
            }
        });
        dragReleaseAnimator.start();
    }

    private void cancelDragRelease() {
        if (dragReleaseAnimator != null) {
            // Listeners are removed before cancel, because cancel also fires onAnimationEnd, which
            // would zero the drag; this way a new touch continues from the interrupted angle.
            dragReleaseAnimator.removeAllListeners();
            dragReleaseAnimator.cancel();
            dragReleaseAnimator = null;
        }
    }

    /**
     * Integrates angular speed over time into the tilt; with values[1] = 1 rad/s over 0.016 s,
     * lightDirectionX rises by 0.012 because the sensitivity is negative.
     */
    private void updateFromRawGyroscope(SensorEvent event) {
        if (lastGyroscopeTimestamp != 0) {
            float elapsedSeconds = (event.timestamp - lastGyroscopeTimestamp) * 1e-9f;
            // Gaps of 0.1 s or more, and out-of-order timestamps, add nothing, so a pause doesn't
            // cause a jump.
            if (elapsedSeconds > 0f && elapsedSeconds < 0.1f) {
                lightDirectionX = clamp(
                    lightDirectionX - event.values[1] * elapsedSeconds * GYROSCOPE_SENSITIVITY,
                    -MAX_LIGHT_TILT,
                    MAX_LIGHT_TILT);
                lightDirectionY = clamp(
                    lightDirectionY + event.values[0] * elapsedSeconds * GYROSCOPE_SENSITIVITY,
                    -MAX_LIGHT_TILT,
                    MAX_LIGHT_TILT);
            }
        }
        lastGyroscopeTimestamp = event.timestamp;
    }

    /**
     * Bounds value to [minimum, maximum]; the minimum wins if the bounds cross.
     */
    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Draws the material's depth pass untransformed, then its children through a perspective
     * matrix built from the projected corners.
     */
    private final class ProjectedCardLayout extends FrameLayout {
        private final Matrix projection = new Matrix();
        private final float[] sourceCorners = new float[8];
        private boolean validProjection;

        ProjectedCardLayout(Context context) {
            super(context);
            setClipChildren(false);
            setClipToPadding(false);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // The outer onSizeChanged can run before this layer is resized, and
            // setProjectedCorners returns early at the old size, so the cache is broken here to
            // force a fresh projection.
            renderedWidth = -1;
            applyRotation(currentRotationX, currentRotationY);
        }

        void setProjectedCorners(float[] corners) {
            int width = getWidth();
            int height = getHeight();
            if (width == 0 || height == 0) {
                return;
            }
            sourceCorners[0] = 0f;
            sourceCorners[1] = 0f;
            sourceCorners[2] = width;
            sourceCorners[3] = 0f;
            sourceCorners[4] = width;
            sourceCorners[5] = height;
            sourceCorners[6] = 0f;
            sourceCorners[7] = height;
            // The matrix maps this layer's rectangle onto the four projected corners; if it can't
            // be built, the children aren't drawn.
            validProjection = projection.setPolyToPoly(sourceCorners, 0, corners, 0, 4);
            invalidate();
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            if (material != null) {
                // The depth pass is drawn before the check below, so it still shows when the
                // projection failed.
                material.drawDepth(canvas, gradientSurface.style);
            }
            if (!validProjection) {
                return;
            }
            int save = canvas.save();
            canvas.concat(projection);
            super.dispatchDraw(canvas);
            canvas.restoreToCount(save);
        }

    }

    /**
     * Draws the card background in 336x205 design units through the material, or a flat palette
     * tone before the material exists.
     */
    private final class GradientSurface extends View {
        private float[] style;

        GradientSurface(Context context) {
            super(context);
        }

        /**
         * The angles themselves are unused; a tilt only triggers a redraw.
         */
        void setTilt(float forwardDegrees, float sideDegrees) {
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int save = canvas.save();
            canvas.scale(
                getWidth() / 336f,
                getHeight() / 205f);
            if (material != null) {
                material.drawSurface(canvas, style);
            } else {
                // Fill with the edge tone until the material is ready.
                canvas.drawColor(WalletGiftPalette.card2DEdgeTone(
                    -16216082,
                    style));
            }
            canvas.restoreToCount(save);
        }

    }

    /**
     * Draws stars, the QR code and the rim in the same 336x205 design units; only the stars and
     * the QR code depend on which side shows.
     */
    private final class CardSurface extends View {
        private boolean hasCardNumber;

        CardSurface(Context context, int cardIconResId, int qrButtonRightPadding) {
            super(context);
        }

        /**
         * Stores the icon on the outer view too, so a material that is still loading picks it up.
         */
        void setCardIcon(int cardIconResId) {
            requestedCardIcon = cardIconResId;
            if (material != null) {
                material.setIcon(cardIconResId);
            }
            invalidate();
        }

        void setHasCardNumber(boolean hasCardNumber) {
            this.hasCardNumber = hasCardNumber;
            invalidate();
        }

        void setTilt(float forwardDegrees, float sideDegrees) {
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int save = canvas.save();
            canvas.scale(
                getWidth() / 336f,
                getHeight() / 205f);
            if (material != null) {
                // The stars get the card-number flag only on the front; the QR code is skipped on
                // the back, and the rim is drawn on both sides.
                material.drawStars(canvas, !backFacing && hasCardNumber);
            }
            if (material != null && !backFacing) {
                material.drawQr(canvas);
            }
            if (material != null) {
                material.drawRim(canvas);
            }
            canvas.restoreToCount(save);
        }

    }

    /**
     * Clips all face content to the card outline from WalletCardGeometry.
     */
    private static final class FaceLayout extends FrameLayout {
        private final Path facePath = new Path();

        FaceLayout(Context context) {
            super(context);
            setClipChildren(false);
            setClipToPadding(false);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // The path is built for the padded inner size and shifted by the padding, so the clip
            // lies inside the 2 px slack added by the negative margins.
            WalletCardGeometry.setFacePath(
                facePath,
                w - getPaddingLeft() - getPaddingRight(),
                h - getPaddingTop() - getPaddingBottom());
            facePath.offset(getPaddingLeft(), getPaddingTop());
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            int save = canvas.save();
            canvas.clipPath(facePath);
            super.dispatchDraw(canvas);
            canvas.restoreToCount(save);
        }

    }

    static {
        // Tuning values for tilt range, drag limits and press timing; they are set before any
        // instance exists because a class's static initializer runs first.
        GYRO_HORIZONTAL_TILT_MULTIPLIER = 1.5f;
        MAX_CARD_ROTATION_DEGREES = 15f;
        MAX_LIGHT_TILT = 0.82f;
        GYROSCOPE_SENSITIVITY = -0.75f;
        MAX_DRAG_Y_ROTATION = 32f;
        MAX_DRAG_X_ROTATION = 22f;
        PRESS_ANIMATION_DURATION = 80;
    }
}
