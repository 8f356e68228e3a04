/*
 * Flies a payment's diamond from the send sheet, or from an outgoing view, to the diamond in its
 * chat bubble, on a full-size overlay added to root. The constructor builds the overlay with a
 * spinning WalletDiamondView and a WalletDiamondTextureView, then starts awaitLanding, which polls
 * once per animation frame until the landing cell and both diamond surfaces are ready and then
 * starts the 600 ms flight, or gives up and runs a 180 ms pass with hidden diamonds. Each flight
 * frame in drawFrame slides the sheet out, looks up the landing cell again, moves both diamonds
 * along an arc and cross-fades them, while updateCoolPose turns the rendered copy toward the
 * bubble's pose. finish runs once, from the animation's end or cancel or from cancel(); it
 * restores the source, starts the bubble's landing animation and runs completion.
 */
package org.telegram.ui.Wallet;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static org.telegram.messenger.AndroidUtilities.dp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.Cells.ChatActionCell;
import org.telegram.ui.ChatActivity;
import org.telegram.ui.Components.ChatAttachAlert;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.Premium.GLIcon.WalletDiamondTextureView;

/**
 * Animates a sent payment's diamond to its landing chat bubble.
 * The flying diamond cross-fades into a rendered copy that hands off to the bubble's diamond.
 */
public final class WalletChatSendTransition {
    private final ViewGroup root;
    private final View outgoing;
    private final WalletDiamondView source;
    private final ChatActivity chat;
    private final TL_wallet.walletTransaction transaction;
    private final Runnable completion;
    /**
     * Source opacity captured before the flight hides the source; it is the flying diamond's
     * starting alpha and is restored in finish.
     */
    private final float sourceAlpha;
    /**
     * Source bounds in root coordinates, refreshed while the sheet moves; an empty to means there
     * is no usable target this frame.
     */
    private final RectF from;
    private final RectF to = new RectF();
    private final FrameLayout overlay;
    private final WalletDiamondView diamond;
    private final WalletDiamondTextureView coolDiamond;
    private final WalletSendParticles particles = new WalletSendParticles();
    private final PathInterpolator exitCurve = new PathInterpolator(.3f, 0f, .8f, .15f);
    private final AnimatorSet animation = new AnimatorSet();
    private final long created = SystemClock.uptimeMillis();
    /**
     * Held in a field so the same instance can be reposted each frame and removed in finish.
     */
    private final Runnable awaitLanding = this::awaitLanding;
    private final ChatAttachAlert sheet;
    private ChatActionCell landing;
    private boolean ready;
    private boolean started;
    /**
     * Set by the texture view's render-error callback; awaitLanding then falls back and drawFrame
     * hides both diamonds.
     */
    private boolean renderFailed;
    /**
     * Last flight value that reached the target branch of drawFrame; finish starts the bubble
     * landing only when it is 1.
     */
    private float progress;
    private boolean finished;

    public WalletChatSendTransition(ChatAttachAlert sheet, WalletDiamondView source, ChatActivity chat,
                                    TL_wallet.walletTransaction transaction, Runnable completion) {
        this(sheet.getContainer(), sheet.getSheetContainer(), source, chat, transaction, completion, sheet);
    }

    WalletChatSendTransition(ViewGroup root, View outgoing, WalletDiamondView source, ChatActivity chat,
                             TL_wallet.walletTransaction transaction, Runnable completion) {
        this(root, outgoing, source, chat, transaction, completion, null);
    }

    private WalletChatSendTransition(ViewGroup root, View outgoing, WalletDiamondView source, ChatActivity chat,
                                     TL_wallet.walletTransaction transaction, Runnable completion,
                                     ChatAttachAlert sheet) {
        this.sheet = sheet;
        this.root = root;
        this.outgoing = outgoing;
        this.source = source;
        this.sourceAlpha = source.getAlpha();
        this.chat = chat;
        this.transaction = transaction;
        this.completion = completion;
        from = WalletSendTransition.bounds(source, root);
        updateSourceBounds();

        overlay = new FrameLayout(root.getContext()) {
            @Override
            protected void dispatchDraw(Canvas canvas) {
                canvas.save();
                // Particles are placed in root coordinates, so the canvas is shifted back by the
                // overlay's own offset; they draw beneath the diamonds and keep invalidating while
                // any remain.
                canvas.translate(-getLeft(), -getTop());
                particles.draw(canvas);
                canvas.restore();
                super.dispatchDraw(canvas);
                if (particles.isActive()) {
                    postInvalidateOnAnimation();
                }
            }
        };
        overlay.setClipChildren(false);
        overlay.setClipToPadding(false);
        // A clickable overlay takes the touches, so the content underneath can't be tapped during
        // the flight; finish turns this off.
        overlay.setClickable(true);
        diamond = new WalletDiamondView(root.getContext(), 60, true);
        diamond.setContinuousRotation(540f);
        diamond.copyRotationFrom(source);
        diamond.setAlpha(0f);
        overlay.addView(diamond, LayoutHelper.createFrame(60, 60, Gravity.LEFT | Gravity.TOP));
        coolDiamond = new WalletDiamondTextureView(root.getContext(), this::updateCoolPose) {
            @Override
            protected void onRenderError() {
                renderFailed = true;
            }
        };
        // Starts at a near-zero alpha rather than zero; awaitLanding waits for its isReady before
        // the flight starts.
        coolDiamond.setAlpha(0.001f);
        coolDiamond.setPaused(false);
        overlay.addView(coolDiamond, LayoutHelper.createFrame(60, 60, Gravity.LEFT | Gravity.TOP));
        root.addView(overlay, new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        position(from.centerX(), from.centerY(), from.width());
        diamond.whenReady(() -> ready = true);

        ValueAnimator flight = ValueAnimator.ofFloat(0f, 1f);
        flight.setDuration(600);
        flight.setInterpolator(new LinearInterpolator());
        flight.addUpdateListener(a -> drawFrame((float) a.getAnimatedValue()));
        animation.playTogether(flight);
        animation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (WalletChatSendTransition.this.sheet != null) {
                    AndroidUtilities.hideKeyboard(source);
                }
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                finish(true);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                finish(false);
            }
        });
        // Polling starts on a later UI-thread pass and then repeats once per animation frame.
        overlay.post(awaitLanding);
    }

    public AnimatorSet animator() {
        return animation;
    }

    private void awaitLanding() {
        if (finished || started) return;
        updateSourceBounds();
        // The hidden diamonds are moved to the source on every poll, so the flight starts from
        // wherever the source is now.
        position(from.centerX(), from.centerY(), from.width());
        ChatActionCell cell = chat.findWalletSendLanding(transaction);
        if (cell != null && cell.getWidth() > 0) {
            if (landing != cell) {
                // The cell found for the transaction can change between polls; the old one has its
                // diamond hold released first.
                if (landing != null) {
                    landing.walletActionLayout.holdDiamondForFlight(false);
                }
                landing = cell;
            }
            // Wait for the cell's layout and both diamond surfaces to be ready.
            View target = landing.walletActionLayout.getDiamondSurface();
            if (ready && coolDiamond.isReady() && target instanceof WalletDiamondTextureView
                    && ((WalletDiamondTextureView) target).isReady()
                    && target.getWidth() > 0 && !landing.isLayoutRequested()) {
                to.set(targetBounds(target));
                // Flies only if the target's center is vertically inside root and the source is
                // visibly opaque; otherwise to is cleared and polling goes on.
                if (to.centerY() > 0 && to.centerY() < root.getHeight() && sourceAlpha > .01f) {
                    started = true;
                    landing.walletActionLayout.holdDiamondForFlight(true);
                    diamond.copyRotationFrom(source);
                    diamond.setAlpha(sourceAlpha);
                    source.setAlpha(0f);
                    particles.burst(from.centerX(), from.centerY());
                    animation.start();
                    return;
                }
                to.setEmpty();
            }
        }
        // Fallback after 700 ms, a render error or a detached root: the diamonds stay hidden and
        // the set runs for 180 ms, so the sheet still slides out and finish still runs; with to
        // empty, drawFrame stops after moving the sheet and no landing plays.
        if (SystemClock.uptimeMillis() - created > 700 || renderFailed || !root.isAttachedToWindow()) {
            started = true;
            diamond.setAlpha(0f);
            coolDiamond.setAlpha(0f);
            animation.setDuration(180);
            animation.start();
            return;
        }
        overlay.postOnAnimation(awaitLanding);
    }

    private void drawFrame(float p) {
        if (finished) return;
        updateSourceBounds();
        // The sheet exits over the first half of the flight: p 0.25 feeds 0.5 into exitCurve, and
        // p 0.5 or later feeds 1.
        float sheetProgress = exitCurve.getInterpolation(Math.min(1f, p * 2f));
        if (sheet != null) {
            sheet.setGramSendTransitionProgress(sheetProgress);
        } else {
            outgoing.setTranslationY(outgoing.getHeight() * sheetProgress);
        }
        if (landing == null || to.isEmpty()) return;
        ChatActionCell current = chat.findWalletSendLanding(transaction);
        // The cell is looked up again every frame; the hold moves to the new cell, or the diamonds
        // hide if none is found.
        if (current != landing) {
            landing.walletActionLayout.holdDiamondForFlight(false);
            landing = current;
        }
        if (landing == null || renderFailed) {
            to.setEmpty();
            diamond.setAlpha(0f);
            coolDiamond.setAlpha(0f);
            return;
        }
        landing.walletActionLayout.holdDiamondForFlight(true);
        View target = landing.walletActionLayout.getDiamondSurface();
        if (target == null || !target.isAttachedToWindow()) {
            to.setEmpty();
            diamond.setAlpha(0f);
            coolDiamond.setAlpha(0f);
            return;
        }
        to.set(targetBounds(target));
        progress = p;
        // Smoothstep cross-fade from p 0.25 to 0.75: p 0.375 gives linear 0.25 and eased 0.15625,
        // and p 0.5 gives 0.5.
        float crossFade = Math.max(0f, Math.min(1f, (p - .25f) / .5f));
        crossFade = crossFade * crossFade * (3f - 2f * crossFade);
        diamond.setAlpha(sourceAlpha * (1f - crossFade));
        coolDiamond.setAlpha(crossFade);
        updateCoolPose();

        float q = 1f - p;
        // Quadratic Bezier between the two centers, with the control point 35% of the way across
        // and 150 dp above the higher center; at p 0.5 the point is 0.25 start + 0.5 control +
        // 0.25 end, and the size moves linearly from source width to target width.
        float controlX = from.centerX() + (to.centerX() - from.centerX()) * .35f;
        float controlY = Math.min(from.centerY(), to.centerY()) - dp(150);
        float x = q * q * from.centerX() + 2f * q * p * controlX + p * p * to.centerX();
        float y = q * q * from.centerY() + 2f * q * p * controlY + p * p * to.centerY();
        position(x, y, from.width() + (to.width() - from.width()) * p);
        if (p < .92f) {
            particles.trail(x, y);
        }
        overlay.invalidate();
    }

    private void updateSourceBounds() {
        // Skipped while the source is detached or sits in a different window than root, leaving
        // from at its last value.
        if (!source.isAttachedToWindow() || source.getRootView() != root.getRootView()) return;
        if (sheet == null) {
            WalletSendTransition.updateSourceBounds(source, outgoing, root, from);
        } else {
            from.set(WalletSendTransition.bounds(source, root));
            from.offset(0f, -sheet.getGramSendExitTranslationY());
        }
    }

    private RectF targetBounds(View target) {
        if (sheet == null) return WalletSendTransition.bounds(target, root);
        // With a sheet, the target is under another root view, so its bounds are measured there
        // and moved through screen positions: a target root at screen y 0 and root at y 200 shift
        // the rect up by 200.
        ViewGroup targetRoot = (ViewGroup) target.getRootView();
        RectF rect = WalletSendTransition.bounds(target, targetRoot);
        int[] a = new int[2];
        int[] b = new int[2];
        targetRoot.getLocationOnScreen(a);
        root.getLocationOnScreen(b);
        rect.offset(a[0], a[1]);
        rect.offset(-b[0], -b[1]);
        return rect;
    }

    private void position(float cx, float cy, float size) {
        // Both diamonds are laid out at 60 dp in the overlay's top-left corner; translation
        // centers them on (cx, cy) and scale maps 60 dp to size, so size 90 px with dp(60) of 180
        // px gives 0.5.
        float base = dp(60);
        diamond.setTranslationX(cx - overlay.getLeft() - base / 2f);
        diamond.setTranslationY(cy - overlay.getTop() - base / 2f);
        diamond.setScaleX(size / base);
        diamond.setScaleY(size / base);
        coolDiamond.setTranslationX(diamond.getTranslationX());
        coolDiamond.setTranslationY(diamond.getTranslationY());
        coolDiamond.setScaleX(size / base);
        coolDiamond.setScaleY(size / base);
    }

    private void updateCoolPose() {
        // Returns early while coolDiamond is still unassigned; this method is also the texture
        // view's pose callback.
        if (coolDiamond == null) return;
        float yaw = diamond.getFlightYaw();
        float pitch = diamond.getFlightPitch();
        if (landing != null) {
            // From progress 0.55 to 1 the rendered copy eases from the flying diamond's pose to
            // the bubble's pose, so the two match on arrival.
            float t = Math.max(0f, Math.min(1f, (progress - .55f) / .45f));
            t = t * t * (3f - 2f * t);
            // IEEEremainder takes the short way round: flying yaw 0.1 and landing yaw 6.2 give
            // about -0.18 rad rather than 6.1.
            yaw += (float) Math.IEEEremainder(landing.walletActionLayout.getFlightYaw() - yaw, Math.PI * 2d) * t;
            pitch += (landing.walletActionLayout.getFlightPitch() - pitch) * t;
        }
        coolDiamond.setPose(yaw, pitch, true, true);
    }

    public void cancel() {
        if (finished) return;
        // A started set reports through onAnimationCancel, which calls finish(false); before the
        // flight starts, finish is called directly.
        if (animation.isStarted()) animation.cancel();
        else finish(false);
    }

    private void finish(boolean landed) {
        if (finished) return;
        finished = true;
        // Stops pending polls and the readiness callback, so nothing can restart the flight after
        // teardown.
        overlay.removeCallbacks(awaitLanding);
        diamond.whenReady(null);
        if (landing != null) {
            landing.walletActionLayout.holdDiamondForFlight(false);
            // The landing plays only after a full flight to a known target, with the cell still
            // attached and still showing this transaction.
            if (landed && progress >= 1f && !to.isEmpty() && landing.isAttachedToWindow() &&
                    GramWallet.messageMatchesTransaction(landing.getMessageObject(), transaction)) {
                float landControlY = Math.min(from.centerY(), to.centerY()) - dp(150);
                // Arrival speed is the curve's vertical slope at p 1, 2(to.y - control.y), over
                // the 0.6 s flight, in dp: a 300 px gap gives 1000 px/s, or 400 dp/s at density
                // 2.5.
                float landSpeed = (to.centerY() - landControlY) * 2f / .6f / AndroidUtilities.density;
                landing.walletActionLayout.playLanding(landSpeed);
            }
        }
        coolDiamond.setPaused(true);
        overlay.removeView(coolDiamond);
        diamond.setPaused(true);
        overlay.removeView(diamond);
        overlay.setClickable(false);
        source.setAlpha(sourceAlpha);
        if (sheet == null) {
            outgoing.setTranslationY(0f);
        } else {
            sheet.setGramSendTransitionProgress(1f);
        }

        ViewGroup particleRoot = root;
        // If particles are still alive after a landed sheet flight, the overlay moves into the
        // chat's root view, offset by the gap between the two screen positions, so the particles
        // stay where they were.
        if (sheet != null && landed && particles.isActive() && chat.getParentLayout() != null) {
            ViewGroup chatRoot = chat.getParentLayout().getView();
            if (chatRoot.isAttachedToWindow()) {
                int[] sheetPos = new int[2];
                int[] chatPos = new int[2];
                root.getLocationOnScreen(sheetPos);
                chatRoot.getLocationOnScreen(chatPos);
                root.removeView(overlay);
                overlay.setTranslationX(sheetPos[0] - chatPos[0]);
                overlay.setTranslationY(sheetPos[1] - chatPos[1]);
                chatRoot.addView(overlay, new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                particleRoot = chatRoot;
            }
        }
        completion.run();
        ViewGroup cleanupRoot = particleRoot;
        // The overlay is removed 650 ms after completion, from whichever parent now holds it.
        AndroidUtilities.runOnUIThread(() -> cleanupRoot.removeView(overlay), 650);
    }
}
