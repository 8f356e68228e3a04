/*
 * Flies a copy of the send form's diamond into the new transaction's row in the wallet list, with
 * sparks, while the send form slides away. The constructor measures the source, adds a full-size
 * overlay holding the copy, asks the wallet to prepare the landing row, then polls awaitLanding
 * each frame. The flight starts once the row's diamond is laid out and vertically inside root;
 * otherwise, after 450 ms or when root leaves the window, a short exit runs instead with no
 * visible diamond. Each flight frame slides the form out and moves the copy along a curve. finish,
 * reached once by end, cancel or early cancel(), hands rotation and impact speed to the row,
 * restores the source, runs completion and removes the overlay later.
 */
package org.telegram.ui.Wallet;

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
import android.view.ViewParent;
import android.view.animation.LinearInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.Components.ChatAttachAlert;
import org.telegram.ui.Components.LayoutHelper;

public final class WalletSendTransition {
    private final ViewGroup root;
    private final FrameLayout overlay;
    private final View outgoing;
    private final WalletDiamondView diamond;
    private final WalletActivity wallet;
    private final TL_wallet.walletTransaction transaction;
    private final Runnable completion;
    private final ChatAttachAlert sheet;
    private final WalletDiamondView source;
    private final float sourceAlpha;
    private final WalletSendParticles particles = new WalletSendParticles();
    private final PathInterpolator exitCurve = new PathInterpolator(0.30f, 0f, 0.80f, 0.15f);
    private final AnimatorSet animation = new AnimatorSet();
    /**
     * from is set in the constructor; to stays empty until a target is measured, and drawFrame and
     * finish both check for that.
     */
    private final RectF from, to = new RectF();
    private final long created = SystemClock.uptimeMillis();
    /**
     * A single Runnable instance is kept so removeCallbacks in finish matches what was posted.
     */
    private final Runnable awaitLanding = this::awaitLanding;
    /**
     * ready comes from the copy diamond's whenReady callback; started stops polling; finished
     * makes finish run once and stops drawFrame.
     */
    private boolean ready, started, finished;
    private TransactionCell landing;

    WalletSendTransition(ViewGroup root, View outgoing, WalletDiamondView source,
            WalletActivity wallet, TL_wallet.walletTransaction transaction, Runnable completion) {
        this(root, outgoing, source, wallet, transaction, completion, null);
    }

    public WalletSendTransition(ChatAttachAlert alert, WalletDiamondView source,
            WalletActivity wallet, TL_wallet.walletTransaction transaction, Runnable completion) {
        this(alert.getContainer(), alert.getSheetContainer(), source, wallet, transaction, completion, alert);
    }

    private WalletSendTransition(ViewGroup root, View outgoing, WalletDiamondView source,
            WalletActivity wallet, TL_wallet.walletTransaction transaction, Runnable completion,
            ChatAttachAlert sheet) {
        this.sheet = sheet;
        this.root = root;
        this.outgoing = outgoing;
        this.source = source;
        sourceAlpha = source.getAlpha();
        this.wallet = wallet;
        this.transaction = transaction;
        this.completion = completion;
        from = bounds(source, root);
        overlay = new FrameLayout(root.getContext()) {
            @Override
            protected void dispatchDraw(Canvas canvas) {
                canvas.save();
                // Shifting by the overlay's own position makes sparks use root coordinates, the
                // same ones position and the bounds helpers produce; sparks are painted under the
                // diamond child.
                canvas.translate(-getLeft(), -getTop());
                particles.draw(canvas);
                canvas.restore();
                super.dispatchDraw(canvas);
                if (particles.isActive()) {
                    // Frames keep coming only while sparks remain, which also lets the overlay
                    // keep animating after the diamond is removed.
                    postInvalidateOnAnimation();
                }
            }
        };
        overlay.setClipChildren(false);
        overlay.setClipToPadding(false);
        // A clickable overlay takes touches during the flight; finish turns this off.
        overlay.setClickable(true);
        diamond = new WalletDiamondView(root.getContext(), 60, true);
        diamond.setContinuousRotation(540);
        // Starting from the source's rotation hides the swap between the two diamonds.
        diamond.copyRotationFrom(source);
        diamond.setAlpha(0);
        overlay.addView(diamond, LayoutHelper.createFrame(60, 60, Gravity.LEFT | Gravity.TOP));
        root.addView(overlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        position(from.centerX(), from.centerY(), from.width());
        diamond.whenReady(() -> ready = true);
        ValueAnimator flight = ValueAnimator.ofFloat(0, 1).setDuration(600);
        flight.setInterpolator(new LinearInterpolator());
        // A LinearInterpolator keeps the raw 0..1 value, because drawFrame applies its own curves
        // to it.
        flight.addUpdateListener(animator -> drawFrame((Float) animator.getAnimatedValue()));
        animation.playTogether(flight);
        animation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animator) {
                if (WalletSendTransition.this.sheet != null) {
                    AndroidUtilities.hideKeyboard(WalletSendTransition.this.source);
                }
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                finish();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                finish();
            }
        });
        // The landing row is prepared first, then polling starts after the overlay's first layout
        // pass.
        wallet.prepareSendLanding(transaction);
        overlay.post(awaitLanding);
    }

    public AnimatorSet animator() {
        return animation;
    }

    private void awaitLanding() {
        if (finished || started) {
            return;
        }
        // The source is measured again on every poll because it may still move while the form
        // settles.
        updateSourceBounds();
        position(from.centerX(), from.centerY(), from.width());
        TransactionCell cell = wallet.findSendLanding(transaction);
        if (cell != null && cell.getWidth() > 0) {
            // If the list binds the transaction to another cell, the hold moves from the old cell
            // to the new one.
            if (landing != cell) {
                if (landing != null) {
                    landing.holdForFlight(false);
                }
                landing = cell;
                landing.holdForFlight(true);
            }
            WalletDiamondView target = landing.getPendingDiamond();
            if (ready && target != null && target.getWidth() > 0 && !landing.isLayoutRequested()) {
                to.set(targetBounds(target));
                // The flight starts only when the target centre is vertically inside root, so the
                // diamond does not head off-screen.
                if (to.centerY() > 0 && to.centerY() < root.getHeight()) {
                    started = true;
                    diamond.copyRotationFrom(source);
                    diamond.setAlpha(1);
                    source.setAlpha(0);
                    particles.burst(from.centerX(), from.centerY());
                    animation.start();
                    return;
                }
            }
        }
        // Fallback: setDuration on the set also shortens its flight child to 180 ms, and with the
        // copy hidden only the form's exit shows.
        if (SystemClock.uptimeMillis() - created > 450 || !root.isAttachedToWindow()) {
            started = true;
            diamond.setAlpha(0);
            animation.setDuration(180);
            animation.start();
            return;
        }
        overlay.postOnAnimation(awaitLanding);
    }

    private void drawFrame(float linear) {
        if (finished) {
            return;
        }
        updateSourceBounds();
        // The form's exit takes the first half of the flight; at linear 0.25, send is 0.5 before
        // the exit curve.
        float send = Math.min(1, linear * 2);
        float vanish = exitCurve.getInterpolation(send);
        if (sheet != null) {
            sheet.setGramSendTransitionProgress(vanish);
        } else {
            outgoing.setTranslationY(outgoing.getHeight() * vanish);
        }
        // In the fallback there may be no row or target, so only the form moves.
        if (landing == null || to.isEmpty()) {
            return;
        }
        WalletDiamondView target = landing.getPendingDiamond();
        // The target is measured again each frame while the cell still shows this transaction,
        // following list scrolls and relayouts.
        if (target != null && landing.matches(transaction) && target.isAttachedToWindow()) {
            to.set(targetBounds(target));
        }
        float inverse = 1 - linear;
        float controlX = from.centerX() + (to.centerX() - from.centerX()) * 0.35f;
        // Quadratic Bezier: the control point is 35% of the way across and 150 dp above the higher
        // centre; from y 1000 and to y 400 give control y 400 minus 150 dp.
        float controlY = Math.min(from.centerY(), to.centerY()) - AndroidUtilities.dp(150);
        float x = inverse*inverse*from.centerX() + 2*inverse*linear*controlX + linear*linear*to.centerX();
        float y = inverse*inverse*from.centerY() + 2*inverse*linear*controlY + linear*linear*to.centerY();
        position(x, y, from.width() + (to.width() - from.width()) * linear);
        // The trail stops for the last 8% so no sparks are left at the row.
        if (linear < 0.92f) {
            particles.trail(x, y);
        }
        overlay.invalidate();
    }

    private void updateSourceBounds() {
        if (sheet == null) {
            updateSourceBounds(source, outgoing, root, from);
        } else if (source.isAttachedToWindow() && source.getRootView() == root.getRootView()) {
            from.set(bounds(source, root));
            // Taking off the sheet's exit translation keeps the start point from following the
            // sheet as it slides away.
            from.offset(0, -sheet.getGramSendExitTranslationY());
        }
    }

    private RectF targetBounds(View target) {
        if (sheet == null) {
            return bounds(target, root);
        }
        // In sheet mode the target is in another view tree, so its bounds go through screen
        // coordinates: offset by its root's screen position, then minus root's.
        ViewGroup targetRoot = (ViewGroup) target.getRootView();
        RectF rect = bounds(target, targetRoot);
        int[] targetOrigin = new int[2];
        targetRoot.getLocationOnScreen(targetOrigin);
        rect.offset(targetOrigin[0], targetOrigin[1]);
        int[] rootOrigin = new int[2];
        root.getLocationOnScreen(rootOrigin);
        rect.offset(-rootOrigin[0], -rootOrigin[1]);
        return rect;
    }

    private void position(float x, float y, float size) {
        // The copy is always laid out at 60 dp; translation puts its centre at (x, y) in overlay
        // coordinates and scale turns 60 dp into size.
        float native_size = AndroidUtilities.dp(60);
        diamond.setTranslationX(x - overlay.getLeft() - native_size / 2);
        diamond.setTranslationY(y - overlay.getTop() - native_size / 2);
        diamond.setScaleX(size / native_size);
        diamond.setScaleY(size / native_size);
    }

    /**
     * Writes into result only when the source is attached, non-empty and reaches root; otherwise
     * result keeps its previous value.
     */
    static void updateSourceBounds(View source, View sheet, ViewGroup root, RectF result) {
        if (!source.isAttachedToWindow() || source.getWidth() <= 0 || source.getHeight() <= 0) {
            return;
        }
        RectF rect = new RectF(0, 0, source.getWidth(), source.getHeight());
        View current = source;
        while (current != root) {
            // The matrix applies translation, scale and rotation about the pivot before the view's
            // offset inside its parent is added.
            current.getMatrix().mapRect(rect);
            if (current == sheet) {
                // For the sheet view, its translationY is taken back out after the matrix, so its
                // slide does not move the result.
                rect.offset(0, -sheet.getTranslationY());
            }
            rect.offset(current.getLeft(), current.getTop());
            ViewParent parent = current.getParent();
            if (!(parent instanceof View)) {
                return;
            }
            current = (View) parent;
            // A parent's scroll shifts where its children appear.
            rect.offset(-current.getScrollX(), -current.getScrollY());
        }
        result.set(rect);
    }

    /**
     * Same walk as above but keeps every translation; if the parent chain ends before root, the
     * partial rectangle is returned.
     */
    static RectF bounds(View source, ViewGroup root) {
        RectF rect = new RectF(0, 0, source.getWidth(), source.getHeight());
        View current = source;
        while (current != root) {
            current.getMatrix().mapRect(rect);
            rect.offset(current.getLeft(), current.getTop());
            ViewParent parent = current.getParent();
            if (!(parent instanceof View)) {
                return rect;
            }
            current = (View) parent;
            rect.offset(-current.getScrollX(), -current.getScrollY());
        }
        return rect;
    }

    /**
     * After the start, cancelling the set fires onAnimationCancel, which calls finish; before it,
     * finish is called directly and polling stops.
     */
    public void cancel() {
        if (finished) {
            return;
        }
        if (animation.isStarted()) {
            animation.cancel();
        } else {
            finish();
        }
    }

    private void finish() {
        if (finished) {
            return;
        }
        finished = true;
        overlay.removeCallbacks(awaitLanding);
        // Clearing the ready callback stops the copy diamond from calling back into a finished
        // transition.
        diamond.whenReady(null);
        // Only a cell still showing this transaction receives the landing.
        if (landing != null && landing.matches(transaction)) {
            WalletDiamondView landingDiamond = landing.getPendingDiamond();
            if (landingDiamond != null) {
                landingDiamond.copyRotationFrom(diamond);
            }
            landing.holdForFlight(false);
            if (!to.isEmpty()) {
                float controlY = Math.min(from.centerY(), to.centerY()) - AndroidUtilities.dp(150);
                // The Bezier's vertical speed at the end is 2 times (to minus control) per unit of
                // progress, over 0.6 s, in dp; 300 px at density 2 gives 500 dp/s.
                float velocity = (to.centerY() - controlY) * 2 / 0.6f / AndroidUtilities.density;
                landing.playLanding(velocity);
            }
        } else if (landing != null) {
            landing.holdForFlight(false);
        }
        // The copy is paused before it is removed from the overlay.
        diamond.setPaused(true);
        overlay.removeView(diamond);
        overlay.setClickable(false);
        source.setAlpha(sourceAlpha);
        if (sheet == null) {
            outgoing.setTranslationY(0);
        } else {
            sheet.setGramSendTransitionProgress(1);
        }
        // Move the overlay into the wallet layout so active particles outlive the sheet;
        // the screen offset keeps them where they were.
        ViewGroup particleHost = root;
        // The overlay moves only in sheet mode, when sparks remain and the wallet layout is
        // attached.
        if (sheet != null && particles.isActive() && wallet.getParentLayout() != null) {
            ViewGroup walletRoot = wallet.getParentLayout().getView();
            if (walletRoot.isAttachedToWindow()) {
                int[] fromLocation = new int[2];
                int[] toLocation = new int[2];
                root.getLocationOnScreen(fromLocation);
                walletRoot.getLocationOnScreen(toLocation);
                root.removeView(overlay);
                // The translation is the screen offset between the two hosts, so sparks stay where
                // they were on screen.
                overlay.setTranslationX(fromLocation[0] - toLocation[0]);
                overlay.setTranslationY(fromLocation[1] - toLocation[1]);
                walletRoot.addView(overlay, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                particleHost = walletRoot;
            }
        }
        // completion runs before the overlay is removed, so the remaining sparks keep drawing over
        // whatever it shows.
        completion.run();
        ViewGroup host = particleHost;
        // Give the remaining particles time to burn out before the overlay disappears.
        AndroidUtilities.runOnUIThread(() -> host.removeView(overlay), 650);
    }
}
