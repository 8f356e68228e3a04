/*
 * Draws and animates a gram-transfer card for a chat action: a tilting gradient or gift-backdrop
 * background, a diamond, the signed amount, address, optional peer name, a status ribbon and an
 * optional comment below the card. set() rebuilds the texts and chooses the ribbon and sending
 * state from the action, and draw() renders everything each frame from that shared state plus
 * several spring, ValueAnimator and AnimatedFloat timelines that call back into invalidation. When
 * a GLES 3 TextureView surface is enabled, it can replace the Lottie diamond, and touches on it
 * drag-rotate the diamond while other touches press the card. Attach and detach callbacks reset
 * the animations and register or drop the user-info observer that feeds the card backdrop.
 */
package org.telegram.ui.Wallet;

import static org.telegram.messenger.AndroidUtilities.dp;
import static org.telegram.messenger.AndroidUtilities.dpf2;
import static org.telegram.messenger.LocaleController.getString;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.RelativeSizeSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.ColorUtils;
import androidx.dynamicanimation.animation.FloatValueHolder;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Stack;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.Emoji;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.SharedConfig;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AnimatedFloat;
import org.telegram.ui.Components.ButtonBounce;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.LoadingDrawable;
import org.telegram.ui.Components.Premium.GLIcon.WalletDiamondTextureView;
import org.telegram.ui.Components.RLottieDrawable;
import org.telegram.ui.Components.Text;
import org.telegram.ui.Components.TextStyleSpan;
import org.telegram.ui.Components.spoilers.SpoilerEffect;
import org.telegram.ui.Gifts.GiftSheet;

public class WalletActionLayout{

    /**
     * Ribbon color for sent transfers; drawRibbon compares colors against this exact value to
     * decide when to draw the inner stroke.
     */
    private static final int RIBBON_SENT_COLOR = -15352320;
    private static final int NAME_COLOR = 0xFF5DE3FF;
    private static final int CARD_NUMBER_COLOR = 0xFF0145D0;
    // Idle spin speed of the diamond, in radians per second.
    private static final float IDLE_SPEED = 0.5961172f;
    /**
     * Milliseconds between the ribbon finishing its reveal and the diagonal highlight starting.
     */
    private static final long RIBBON_HIGHLIGHT_DELAY = 500;
    /**
     * Length of one ribbon highlight sweep in milliseconds, also used as the single cycle of the
     * card border shimmer in animateHighlight.
     */
    private static final long RIBBON_HIGHLIGHT_DURATION = 600;
    /**
     * Time constant in seconds for the post-send spin momentum; a momentum of 18 rad/s decays to
     * add about 18 × 0.75 = 13.5 radians of extra rotation in total.
     */
    private static final float SENT_SPIN_DECAY = 0.75f;

    private final View parentView;
    private final Theme.ResourcesProvider resourcesProvider;
    private final Drawable cardDrawable;
    private final WalletCardMotion cardMotion;
    private TLRPC.TL_messageActionGramTransfer action;
    private final RLottieDrawable gramDrawable;
    private Text amountText;
    private Text addressText, peerLinkText, commentText;
    private final ArrayList<SpoilerEffect> commentSpoilers = new ArrayList<>();
    private final Stack<SpoilerEffect> commentSpoilersPool = new Stack<>();
    private LoadingDrawable loadingDrawable;
    private boolean out;
    private final AnimatedFloat sendingClockReveal;
    private final AnimatedFloat ribbonRevealAnimation;
    private final AnimatedFloat ribbonColorAnimation;
    private final GiftSheet.RibbonDrawable ribbon;
    private final RectF cardRect = new RectF();
    private final RectF loadingRect = new RectF();
    private final Path loadingPath = new Path();
    private final Path cardClip = new Path();
    private final WalletSendParticles sentParticles = new WalletSendParticles();
    private final Rect diamondBounds = new Rect();
    /**
     * Pointer id of the finger dragging the diamond, or -1 when no drag is active.
     */
    private int diamondPointer = -1;
    private float diamondX, diamondY;
    private float diamondYaw, diamondPitch;
    private boolean diamondReturning;
    private ValueAnimator diamondReturn;
    private float diamondScale = 1f;
    private SpringAnimation diamondSpring;
    private WalletDiamondTextureView diamondSurface;
    private boolean surfaceEnabled, surfaceFailed;
    private float surfaceOriginX, surfaceOriginY;
    private boolean spoilersSuppressed;
    private boolean touchCaptured;
    private float landingPress;
    private SpringAnimation landingSpring;
    private SpringAnimation sentSpring;
    private final Paint ribbonHighlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean ribbonHighlightPending;
    private long ribbonHighlightStarted;
    private final Paint sendingClockPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private long sendingClockStarted;
    private final Path ribbonInnerStrokePath = new Path();
    private final Paint ribbonInnerStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The ribbon color tween runs from ribbonColorFrom to ribbonColorTo, and ribbonColorCurrent
     * keeps the last blended value so a new target starts from what is on screen; ribbonColorTo of
     * 0 means no color has been set yet.
     */
    private int ribbonColorFrom, ribbonColorTo, ribbonColorCurrent;
    private boolean ribbonFailed;
    private float sentScale = 1f;
    /**
     * Extra yaw and its decaying speed, added on top of the idle spin by getDiamondRestingYaw;
     * spinUpdated is the uptime of the last integration step, 0 meaning none.
     */
    private float spinOffset, spinSpeed;
    private float sentSpinMomentum;
    private long spinUpdated;
    private float sendingGradientRotation;
    private long sendingGradientUpdated;
    /**
     * True while the last set() saw an outgoing message in the sending state; it gates the ribbon,
     * the clock, the gradient rotation and the sent bounce on the next state change.
     */
    private boolean wasSending;
    private boolean waitingForReceive;
    private ValueAnimator receiveAnimator;
    private Runnable onReceiveAnimationEnd;
    private boolean gramAnimationStarted;
    /**
     * Elapsed-realtime start of a highlight shimmer on the loading border, 0 when no highlight
     * owns the loading drawable.
     */
    private long highlightShimmerStarted;
    private boolean highlightShimmerDisappearing;
    private boolean preparingCommentRevealed;
    private Runnable onClick;
    private final ButtonBounce bounce;
    private final AnimatedFloat cardBackdropAnimation;
    private TL_stars.starGiftAttributeBackdrop cardBackdrop, cardBackdropFrom;
    private long cardUserId;
    /**
     * Account and user whose wallet card backdrop is shown; -1 in observingAccount means no
     * observer is registered.
     */
    private int cardAccount = -1;
    private int observingAccount = -1;
    private final Paint cardBackdropPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cardBackdropFromPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final int BACKDROP_BITMAP_SIZE = 96;
    private final Matrix backdropShaderMatrix = new Matrix();
    private boolean diamondHeldForFlight;
    private int textColor = NAME_COLOR;
    /**
     * Reads textColor when the text is drawn, so the unit text around the amount follows the
     * backdrop color tween without rebuilding the Text.
     */
    private final CharacterStyle unitColorSpan = new CharacterStyle() {
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(textColor);
        }
    };
    /**
     * Reacts only to userInfoDidLoad for the card's account when args[0] is the card user's id,
     * then fades in the backdrop from the loaded UserFull in args[1].
     */
    private final NotificationCenter.NotificationCenterDelegate userInfoObserver =
            (id, account, args) -> {
                if (id == NotificationCenter.userInfoDidLoad && account == cardAccount
                        && cardUserId != 0 && args.length > 1 && args[0] instanceof Long
                        && (Long) args[0] == cardUserId) {
                    setCardBackdrop(getCardBackdrop((TLRPC.UserFull) args[1]), true);
                }
            };

    public WalletActionLayout(View parent) {
        this(parent, null);
    }

    /**
     * Inflates a mutable copy of the card gradient so tinting or bounds changes do not leak to
     * other users of the drawable, and creates the 42 dp Lottie diamond with auto-repeat off.
     */
    public WalletActionLayout(View parent, Theme.ResourcesProvider resourcesProvider) {
        parentView = parent;
        this.resourcesProvider = resourcesProvider;
        cardDrawable = parent.getResources().getDrawable(R.drawable.wallet_action_card_gradient).mutate();
        cardMotion = WalletCardMotion.get(parent.getContext());
        gramDrawable = new RLottieDrawable(R.raw.wallet_diamond_white, dp(42), dp(42), false, null);
        gramDrawable.setMasterParent(parent);
        gramDrawable.setAutoRepeat(0);
        // On detach, every running animation is cancelled and state is reset, so a reattached view
        // starts from a resting card; on attach, the surface pause state is restored from
        // surfaceEnabled.
        parent.addOnAttachStateChangeListener(new android.view.View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                if (diamondSurface != null) {
                    diamondSurface.setPaused(!surfaceEnabled);
                }
                updateUserInfoObserver();
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                finishReceiveAnimation();
                resetRibbonHighlight();
                resetDiamond();
                resetSentBounce();
                resetLanding();
                cardMotion.detach(parent);
                updateUserInfoObserver();
                if (diamondSurface != null) {
                    diamondSurface.setPaused(true);
                }
                gramDrawable.stop();
                gramAnimationStarted = false;
            }
        });
        sendingClockPaint.setColor(0xFF66E6FF);
        sendingClockPaint.setStyle(Paint.Style.STROKE);
        sendingClockPaint.setStrokeWidth(dpf2(1));
        // Clock reveal starts fully visible, while the ribbon reveal and color tweens start at
        // their defaults and are forced explicitly by set().
        sendingClockReveal = new AnimatedFloat(1f, parent::invalidate, 0, 180, CubicBezierInterpolator.EASE_OUT_QUINT);
        ribbonRevealAnimation = new AnimatedFloat(parent::invalidate, 0, 320, CubicBezierInterpolator.EASE_OUT_QUINT);
        ribbonColorAnimation = new AnimatedFloat(parent::invalidate, 0, 320, CubicBezierInterpolator.EASE_OUT_QUINT);
        ribbon = new GiftSheet.RibbonDrawable(parent, 1f) {
            @Override
            public void invalidateSelf() {
                super.invalidateSelf();
                parent.invalidate();
            }
        };
        ribbon.setTextColor(Color.WHITE);
        // Builds the ribbon outline once; it is reused as both a clip and a stroke path,
        // translated to the ribbon's top-left each time it is drawn.
        GiftSheet.RibbonDrawable.fillRibbonPath(ribbonInnerStrokePath, 1f, false);
        ribbonInnerStrokePaint.setStyle(Paint.Style.STROKE);
        ribbonInnerStrokePaint.setStrokeWidth(dpf2(4));
        ribbonInnerStrokePaint.setPathEffect(new CornerPathEffect(dp(2.33f)));
        ribbonInnerStrokePaint.setShader(new LinearGradient(0, 0, dp(48), dp(48), new int[]{
            0x00ffffff, Theme.multAlpha(0x00ffffff, 0.35f), 0x00ffffff
        }, new float[]{0, 0.5f, 1}, Shader.TileMode.CLAMP));
        // A 20 dp horizontal band, transparent at the edges and half-white in the middle, swept
        // across the ribbon by drawRibbonHighlight.
        ribbonHighlightPaint.setShader(new LinearGradient(
            -dp(10), 0, dp(10), 0,
            new int[]{0x00ffffff, 0x80ffffff, 0x00ffffff},
            new float[]{0, 0.5f, 1},
            Shader.TileMode.CLAMP));
        bounce = new ButtonBounce(parent);
        // Bounce scale changes also invalidate the parent view, since the card transform is
        // applied to drawing outside this view's own pass.
        bounce.setAdditionalInvalidate(this::invalidateCardBackground);
        cardBackdropAnimation = new AnimatedFloat(1f, parent::invalidate, 0, 400, CubicBezierInterpolator.EASE_OUT_QUINT);
    }

    /**
     * Shows the cached UserFull's backdrop right away; when none is cached, it requests a load,
     * and the observer registered first applies the result with animation when it arrives.
     */
    public void setCardUser(int account, long userId, boolean animated) {
        cardAccount = account;
        cardUserId = userId;
        updateUserInfoObserver();
        TLRPC.UserFull userFull = null;
        if (userId != 0) {
            MessagesController controller = MessagesController.getInstance(account);
            userFull = controller.getUserFull(userId);
            if (userFull == null) {
                controller.loadFullUser(controller.getUser(userId), 0, false);
            }
        }
        setCardBackdrop(getCardBackdrop(userFull), animated);
    }

    private void updateUserInfoObserver() {
        // Observes only while attached and with a nonzero user; comparing with observingAccount
        // avoids registering twice and moves the observer when the account changes.
        int account = parentView.isAttachedToWindow() && cardUserId != 0 ? cardAccount : -1;
        if (account == observingAccount) {
            return;
        }
        if (observingAccount >= 0) {
            NotificationCenter.getInstance(observingAccount).removeObserver(userInfoObserver, NotificationCenter.userInfoDidLoad);
        }
        observingAccount = account;
        if (account >= 0) {
            NotificationCenter.getInstance(account).addWeakObserver(userInfoObserver, NotificationCenter.userInfoDidLoad);
        }
    }

    /**
     * Returns the first backdrop attribute of the wallet card's background gift, or null if any
     * link in the chain is missing or no attribute is a backdrop.
     */
    private static TL_stars.starGiftAttributeBackdrop getCardBackdrop(TLRPC.UserFull userFull) {
        if (userFull == null || userFull.wallet_card == null
                || userFull.wallet_card.bg_nft_item == null
                || userFull.wallet_card.bg_nft_item.gift == null
                || userFull.wallet_card.bg_nft_item.gift.attributes == null) {
            return null;
        }
        for (TL_stars.StarGiftAttribute attribute : userFull.wallet_card.bg_nft_item.gift.attributes) {
            if (attribute instanceof TL_stars.starGiftAttributeBackdrop) {
                return (TL_stars.starGiftAttributeBackdrop) attribute;
            }
        }
        return null;
    }

    /**
     * Two nulls are equal and one null is not; otherwise only the four colors are compared, so
     * backdrops differing in other fields count as the same.
     */
    private static boolean sameBackdrop(TL_stars.starGiftAttributeBackdrop a, TL_stars.starGiftAttributeBackdrop b) {
        return a == null || b == null
                ? a == b
                : a.center_color == b.center_color
                        && a.edge_color == b.edge_color
                        && a.pattern_color == b.pattern_color
                        && a.text_color == b.text_color;
    }

    /**
     * When the backdrop is unchanged, a non-animated call still jumps any running fade to its end;
     * otherwise the old shader moves to the from-paint and the fade restarts at 0.
     */
    private void setCardBackdrop(TL_stars.starGiftAttributeBackdrop backdrop, boolean animated) {
        if (sameBackdrop(cardBackdrop, backdrop)) {
            if (!animated && cardBackdropAnimation.get() < 1f) {
                cardBackdropFrom = null;
                cardBackdropFromPaint.setShader(null);
                cardBackdropAnimation.force(1f);
            }
            return;
        }
        if (animated) {
            cardBackdropFrom = cardBackdrop;
            Shader currentShader = cardBackdropPaint.getShader();
            cardBackdropFromPaint.setShader(currentShader);
            cardBackdropAnimation.force(0f);
        } else {
            cardBackdropFrom = null;
            cardBackdropFromPaint.setShader(null);
            cardBackdropAnimation.force(1f);
        }
        cardBackdrop = backdrop;
        cardBackdropPaint.setShader(backdrop == null ? null : createBackdropShader(backdrop));
        invalidateCard();
    }

    /**
     * Both surface colors come from the palette with different base blues, alternating over four
     * quarter turns of a sweep gradient centered at the origin.
     */
    private static Shader createBackdropShader(TL_stars.starGiftAttributeBackdrop backdrop) {
        int dark = WalletGiftPalette.surface(0xFF088FEE, backdrop.center_color, backdrop.edge_color);
        int light = WalletGiftPalette.surface(0xFF16ABF9, backdrop.center_color, backdrop.edge_color);
        Shader shader = new SweepGradient(0, 0, new int[]{dark, light, dark, light, dark}, new float[]{0f, 0.25f, 0.5f, 0.75f, 1f});
        // Low-class devices use the sweep gradient directly; others render it once into a 96 px
        // bitmap, blur it with radius 16 and draw it as a BitmapShader.
        if (SharedConfig.getDevicePerformanceClass() == SharedConfig.PERFORMANCE_CLASS_LOW) {
            return shader;
        }
        Bitmap bitmap = Bitmap.createBitmap(BACKDROP_BITMAP_SIZE, BACKDROP_BITMAP_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setShader(shader);
        // Moves the sweep center to the bitmap center so the four quarters meet in the middle of
        // the 96 px square.
        canvas.translate(BACKDROP_BITMAP_SIZE / 2f, BACKDROP_BITMAP_SIZE / 2f);
        canvas.drawPaint(paint);
        Utilities.stackBlurBitmap(bitmap, 16);
        return new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
    }

    private void drawBackdrop(Canvas canvas, float radius, Paint paint) {
        Shader shader = paint.getShader();
        // Maps the 96 px bitmap onto a square of side 2 × radius centered at the origin; for a 135
        // dp radius the scale is 270 dp / 96. A SweepGradient is already centered there and needs
        // no matrix.
        if (shader instanceof BitmapShader) {
            backdropShaderMatrix.setTranslate(-BACKDROP_BITMAP_SIZE / 2f, -BACKDROP_BITMAP_SIZE / 2f);
            backdropShaderMatrix.postScale(radius * 2f / BACKDROP_BITMAP_SIZE, radius * 2f / BACKDROP_BITMAP_SIZE);
            shader.setLocalMatrix(backdropShaderMatrix);
        }
        canvas.drawRect(-radius, -radius, radius, radius, paint);
    }

    private static int getNameColor(TL_stars.starGiftAttributeBackdrop backdrop) {
        // Backdrop text colors are stored without alpha, so the top byte is forced to opaque.
        return backdrop == null ? NAME_COLOR : 0xff000000 | backdrop.text_color;
    }

    private static int getCardNumberColor(TL_stars.starGiftAttributeBackdrop backdrop) {
        return backdrop == null
                ? CARD_NUMBER_COLOR
                : WalletGiftPalette.cardNumberColor(backdrop.pattern_color, backdrop.edge_color);
    }

    public void set(boolean out, TLRPC.TL_messageActionGramTransfer action) {
        set(out, action, null);
    }

    public void set(boolean out, TLRPC.TL_messageActionGramTransfer action, String peerUsername) {
        set(out, action, peerUsername, 0);
    }

    /**
     * Animates by default only when a different action object is passed; the comparison is by
     * reference, so re-setting the same instance keeps running animations.
     */
    public void set(boolean out, TLRPC.TL_messageActionGramTransfer action, String peerUsername, int sendingState) {
        set(out, action, peerUsername, sendingState, this.action != action);
    }

    public void set(boolean out, TLRPC.TL_messageActionGramTransfer action, String peerUsername, int sendingState, boolean animate) {
        set(out, action, peerUsername, sendingState, animate, false);
    }

    public void set(boolean out, TLRPC.TL_messageActionGramTransfer action, String peerUsername, int sendingState, boolean animate, boolean waitForReceiveAnimation) {
        // A new action cancels every running animation and clears sending, spin and shimmer state
        // before the new one is applied.
        if (animate) {
            finishReceiveAnimation();
            resetRibbonHighlight();
            wasSending = false;
            resetDiamond();
            resetSentBounce();
            resetLanding();
            sendingGradientRotation = 0f;
            sendingGradientUpdated = 0;
            gramDrawable.stop();
            gramAnimationStarted = false;
        }
        this.out = out;
        this.action = action;
        // Only incoming transfers can wait for the receive animation; while waiting, the ribbon is
        // hidden until playReceiveAnimation runs.
        this.waitingForReceive = !out && waitForReceiveAnimation;
        if (waitingForReceive) {
            forceRibbonReveal(0f);
        } else if (animate) {
            forceRibbonReveal(1f);
        }
        this.preparingCommentRevealed = false;
        // Failed and sending states apply only to outgoing messages; incoming ones always show as
        // received.
        boolean isFailed = out && sendingState == MessageObject.MESSAGE_SEND_STATE_SEND_ERROR, sending = out && sendingState == MessageObject.MESSAGE_SEND_STATE_SENDING;
        // The step from sending to sent plays the bounce, the particles and a spin burst;
        // getDiamondRestingYaw is called first so elapsed time is folded in before the new
        // momentum of 18 starts.
        if (wasSending && out && sendingState == MessageObject.MESSAGE_SEND_STATE_SENT) {
            animateSentBounce();
            getDiamondRestingYaw();
            sentSpinMomentum = 18f;
            sentParticles.sent(0, 0);
            parentView.invalidate();
        }
        // The ribbon stays hidden while sending and shows at once on failure; the clock start time
        // is kept across repeated sending updates.
        if (sending) {
            if (!wasSending) {
                sendingClockStarted = SystemClock.elapsedRealtime();
            }
            forceRibbonReveal(0f);
        } else if (isFailed) {
            forceRibbonReveal(1f);
        }
        // Folds in the gradient rotation up to now before wasSending changes, then restarts its
        // timer only if still sending, so rotation freezes where it stopped.
        updateSendingGradient();
        wasSending = sending;
        sendingGradientUpdated = sending ? SystemClock.elapsedRealtime() : 0;
        if (sending) {
            ensureLoadingDrawable();
            // Sending uses a cycle duration of 0, unlike the single 600 ms cycle of
            // animateHighlight, and restarts the border if it was fading out.
            loadingDrawable.setSingleCycleDuration(0);
            if (loadingDrawable.isDisappearing() || loadingDrawable.isDisappeared()) {
                loadingDrawable.reset();
                loadingDrawable.resetDisappear();
            }
            parentView.invalidate();
        } else if (loadingDrawable != null && highlightShimmerStarted == 0
                && !loadingDrawable.isDisappearing() && !loadingDrawable.isDisappeared()) {
            loadingDrawable.disappear();
            parentView.invalidate();
        }
        int ribbonColor = isFailed
                ? Theme.getColor(Theme.key_text_RedBold, resourcesProvider)
                : out ? RIBBON_SENT_COLOR : 0xFF4BB9FE;
        ribbonFailed = isFailed;
        // The first set() jumps straight to the ribbon color; later changes tween from the
        // currently blended color.
        if (ribbonColorTo == 0) {
            ribbonColorFrom = ribbonColor;
            ribbonColorTo = ribbonColor;
            ribbonColorCurrent = ribbonColor;
        } else if (ribbonColor != ribbonColorTo) {
            ribbonColorFrom = ribbonColorCurrent;
            ribbonColorTo = ribbonColor;
            ribbonColorAnimation.force(0f);
            parentView.invalidate();
        }
        String ribbonText = isFailed
                ? getString(R.string.WalletTransferStatusFailed)
                : out ? getString(R.string.WalletTransferStatusSent) : getString(R.string.WalletTransferStatusReceived);
        if (sending) {
            // While sending, the ribbon is hidden, so its text is replaced without animation.
            ribbon.setText(10, ribbonText, true);
        } else {
            ribbon.setTextAnimated(10, ribbonText, true);
        }

        // The formatter's size spans are stripped and replaced by one 0.75 span from the decimal
        // point to the end, after the sign is inserted; a formatted "12.5" becomes "+12.5" with
        // ".5" smaller.
        SpannableStringBuilder amountSb = GramWallet.formatGramsScaled(Math.abs(action.amount), 0.75f);
        RelativeSizeSpan[] spans = amountSb.getSpans(0, amountSb.length(), RelativeSizeSpan.class);
        for (RelativeSizeSpan span : spans) amountSb.removeSpan(span);
        amountSb.insert(0, out ? "–" : "+");
        int dotPos = amountSb.toString().indexOf('.');
        if (dotPos >= 0) {
            amountSb.setSpan(new RelativeSizeSpan(0.75f), dotPos, amountSb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // A marker span tracks where the number lands inside the unit-wrapped text; getSpanStart
        // and getSpanEnd give -1 if it was lost, which the bounds checks below skip.
        Object numberSpan = new Object();
        amountSb.setSpan(numberSpan, 0, amountSb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableStringBuilder localized = new SpannableStringBuilder(GramWallet.formatGramsWithUnit(amountSb));
        int numberStart = localized.getSpanStart(numberSpan);
        int numberEnd = localized.getSpanEnd(numberSpan);
        localized.removeSpan(numberSpan);
        // Unit text before and after the number takes textColor; CharacterStyle.wrap makes a
        // separate span object for each range, since one object cannot be attached twice.
        if (numberStart > 0) {
            localized.setSpan(CharacterStyle.wrap(unitColorSpan), 0, numberStart, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (numberEnd >= 0 && numberEnd < localized.length()) {
            localized.setSpan(CharacterStyle.wrap(unitColorSpan), numberEnd, localized.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        amountText = new Text(localized, 16, AndroidUtilities.bold());

        // The address is uppercased and formatted, then laid out in at most two lines of monospace
        // text.
        String address = WalletCardComponent.formatAddress(action.peer_address.toUpperCase(Locale.US));
        addressText = new Text("", 9.3f, AndroidUtilities.getTypeface("fonts/rmono.ttf")).multiline(2);
        addressText.setText(WalletCardComponent.formatCardAddress(address));
        if (TextUtils.isEmpty(peerUsername)) {
            peerLinkText = null;
        } else {
            peerLinkText = new Text("", 10, Typeface.create(AndroidUtilities.getTypeface("fonts/rmono.ttf"), Typeface.BOLD));
            // The username is uppercased, newlines are replaced and it is ellipsized to the card
            // width minus 24 dp, so it fits on a single line.
            peerLinkText.setText(TextUtils.ellipsize(AndroidUtilities.replaceNewLines(peerUsername.toUpperCase(Locale.US)), peerLinkText.paint, getWidth() - dp(24), TextUtils.TruncateAt.END));
        }

        // Current spoilers go back to the pool before the comment is rebuilt, so addSpoilers can
        // reuse them.
        commentSpoilersPool.addAll(commentSpoilers);
        commentSpoilers.clear();
        if (TextUtils.isEmpty(action.comment)) {
            commentText = null;
        } else {
            commentText = new Text("", 12);
            commentText.multiline(Integer.MAX_VALUE).align(Layout.Alignment.ALIGN_CENTER).setMaxWidth(dp(184));
            // Encrypted or preparing comments are not laid out as text; a fixed 25-character run
            // flagged as a spoiler gives SpoilerEffect a layout to build its particle regions
            // from.
            if ((action.comment_encrypted || action.comment_encrypted_preparing) && !preparingCommentRevealed) {
                SpannableStringBuilder spoilerHiddenText = new SpannableStringBuilder(String.join("", Collections.nCopies(25, "a")));
                TextStyleSpan.TextStyleRun run = new TextStyleSpan.TextStyleRun();
                run.flags |= TextStyleSpan.FLAG_STYLE_SPOILER;
                spoilerHiddenText.setSpan(new TextStyleSpan(run), 0, spoilerHiddenText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                commentText.setText(spoilerHiddenText);
                SpoilerEffect.addSpoilers(parentView, commentText.getLayout(), commentSpoilersPool, commentSpoilers);
                // Applies the stored suppression flag to the newly created spoilers.
                setSpoilersSuppressed(spoilersSuppressed);
            } else {
                commentText.setText(Emoji.replaceEmoji(action.comment, commentText.paint.getFontMetricsInt(), false));
            }
        }
    }

    public int getWidth() {
        return dp(206);
    }

    public int getHeight() {
        // The card is 140 dp tall; a comment adds 10 dp of gap plus its own height, rounded up.
        return commentText == null ? dp(140) : (dp(150) + (int) Math.ceil(commentText.getHeight()));
    }

    private float getCardScaleX() {
        // The bounce, the sent spring and the landing press combine multiplicatively; at full
        // press the card widens by 1.2% and flattens by 4%, and getCardOffsetY pushes it 4 dp
        // down.
        return bounce.getScale(0.025f) * sentScale * (1f + landingPress * 0.012f);
    }

    private float getCardScaleY() {
        return bounce.getScale(0.025f) * sentScale * (1f - landingPress * 0.04f);
    }

    private float getCardOffsetY() {
        return dp(4) * landingPress;
    }

    public void applyCardTransform(Canvas canvas, float left, float top) {
        canvas.translate(0, getCardOffsetY());
        // Scales about the card center, horizontally at half the width and vertically at 70 dp,
        // half the 140 dp card.
        canvas.scale(getCardScaleX(), getCardScaleY(), left + getWidth() / 2f, top + dp(70));
    }

    private void invalidateCardBackground() {
        if (parentView.getParent() instanceof View) {
            ((View) parentView.getParent()).invalidate();
        }
    }

    private void invalidateCard() {
        parentView.invalidate();
        invalidateCardBackground();
    }

    public void draw(Canvas canvas) {
        canvas.save();
        float cardScaleX = getCardScaleX();
        float cardScaleY = getCardScaleY();
        float cardOffsetY = getCardOffsetY();
        applyCardTransform(canvas, 0, 0);

        float margin = dp(4);
        cardRect.set(margin, margin, getWidth() - margin, dp(140) - margin);
        if (!canvas.quickReject(cardRect, Canvas.EdgeType.AA)) {
            // Reports the draw to cardMotion only when the card is not clipped away entirely.
            cardMotion.drawn(parentView);
        }
        cardClip.rewind();
        cardClip.addRoundRect(cardRect, dp(16), dp(16), Path.Direction.CW);
        canvas.save();
        canvas.clipPath(cardClip);
        // The background is shifted and rotated with the motion tilt plus the sending rotation,
        // inside the rounded clip.
        canvas.translate(
            cardRect.centerX() + dp(10) * cardMotion.x,
            cardRect.centerY() + dp(8) * cardMotion.y
        );
        updateSendingGradient();
        canvas.rotate(cardMotion.x * 14f + cardMotion.y * 6f + sendingGradientRotation);
        // The radius is half the card diagonal plus 16 dp, so the rotated background always covers
        // the card; for a 198 × 132 dp card, hypot gives about 238 dp, so the radius is about 135
        // dp.
        float backgroundRadius = (float) Math.hypot(cardRect.width(), cardRect.height()) / 2f + dp(16);
        int imageWidth = Math.max(1, cardDrawable.getIntrinsicWidth());
        int imageHeight = Math.max(1, cardDrawable.getIntrinsicHeight());
        // Scales the drawable so its shorter side spans twice the radius, covering the circle the
        // rotation sweeps.
        float scale = backgroundRadius / Math.min(imageWidth, imageHeight);
        int cardHalfWidth = (int) Math.ceil(imageWidth * scale);
        int cardHalfHeight = (int) Math.ceil(imageHeight * scale);
        float backdropPosition = cardBackdropAnimation.set(1f);
        boolean drawFrom = cardBackdropFrom != null && backdropPosition < 1f;
        boolean drawTo = cardBackdrop != null;
        // The default gradient shows when there is no backdrop, or underneath while a backdrop
        // fades in from none.
        if (!drawTo || (backdropPosition < 1f && !drawFrom)) {
            cardDrawable.setBounds(-cardHalfWidth, -cardHalfHeight, cardHalfWidth, cardHalfHeight);
            cardDrawable.draw(canvas);
        }
        if (drawFrom) {
            // Fading to no backdrop lowers the old one's alpha over the default gradient; fading
            // to a new backdrop keeps the old one opaque underneath.
            int fromAlpha = cardBackdrop == null ? Math.round((1f - backdropPosition) * 255f) : 255;
            cardBackdropFromPaint.setAlpha(fromAlpha);
            drawBackdrop(canvas, backgroundRadius, cardBackdropFromPaint);
        }
        if (drawTo) {
            cardBackdropPaint.setAlpha(Math.round(255f * backdropPosition));
            drawBackdrop(canvas, backgroundRadius, cardBackdropPaint);
        }
        // textColor is computed here each frame, so unitColorSpan and the peer name share the
        // blended backdrop text color.
        textColor = backdropPosition >= 1f ? getNameColor(cardBackdrop) : ColorUtils.blendARGB(
                getNameColor(cardBackdropFrom), getNameColor(cardBackdrop), backdropPosition);
        canvas.restore();

        int imageSize = dp(42);
        // Maps diamond scale 1..3 to 0..1; a scale of 2 gives 0.5, halfway between its resting
        // spot 8 dp below the card top and the card center.
        float focusProgress = Math.max(0, Math.min(1, (diamondScale - 1) / 2));
        int fill = Math.round(cardRect.centerX() - imageSize / 2f);
        float restingTop = cardRect.top + dp(8);
        int vertical = Math.round((cardRect.centerY() - imageSize / 2f - restingTop) * focusProgress + restingTop);
        gramDrawable.setBounds(fill, vertical, fill + imageSize, vertical + imageSize);
        boolean gramVisible = !canvas.quickReject(fill, vertical, fill + imageSize, vertical + imageSize, Canvas.EdgeType.AA);
        diamondBounds.set(gramDrawable.getBounds());
        if (sentParticles.isActive()) {
            canvas.save();
            canvas.clipPath(cardClip);
            canvas.translate(diamondBounds.exactCenterX(), diamondBounds.exactCenterY());
            sentParticles.draw(canvas);
            canvas.restore();
            parentView.postInvalidateOnAnimation();
        }
        updateDiamondPose();
        if (diamondSurface != null) {
            // Maps the diamond center through the card scale about the same pivot that
            // applyCardTransform uses, so the surface overlays the Lottie position exactly.
            float centerX = getWidth() / 2f + (diamondBounds.exactCenterX() - getWidth() / 2f) * cardScaleX;
            float centerY = dp(70) + cardOffsetY + (diamondBounds.exactCenterY() - dp(70)) * cardScaleY;
            diamondSurface.setTranslationX(surfaceOriginX + centerX - imageSize / 2f);
            diamondSurface.setTranslationY(surfaceOriginY + centerY - imageSize / 2f);
            diamondSurface.setScaleX(diamondScale * cardScaleX);
            diamondSurface.setScaleY(diamondScale * cardScaleY);
        }
        // A ready native surface replaces the Lottie diamond, which is stopped; otherwise the
        // Lottie animation starts once, from frame 0, when it first becomes visible.
        boolean nativeDiamond = gramVisible && diamondSurface != null && diamondSurface.isReady();
        if (nativeDiamond) {
            gramDrawable.stop();
            gramAnimationStarted = false;
        } else if (!gramAnimationStarted && gramVisible) {
            gramAnimationStarted = true;
            gramDrawable.setProgress(0);
            gramDrawable.start();
        }
        if (!nativeDiamond && !diamondHeldForFlight) {
            gramDrawable.draw(canvas);
        }
        if (amountText != null) {
            float textWidth = amountText.getWidth();
            float maxWidth = cardRect.width() - dp(16);
            // Shrinks the amount uniformly when it is wider than the card minus 16 dp; a 220 dp
            // text in a 182 dp space is drawn at about 0.83.
            float textScale = textWidth > maxWidth ? maxWidth / textWidth : 1f;
            float textY = cardRect.top + dp(55) + amountText.getHeight() / 2f;
            canvas.save();
            canvas.scale(textScale, textScale, cardRect.centerX(), textY);
            amountText.draw(canvas, cardRect.centerX() - textWidth / 2f, textY, 0xffffffff, 1f);
            canvas.restore();
        }
        if (addressText != null) {
            float x = (getWidth() - addressText.getWidth()) / 2f;
            float y = cardRect.bottom - dp(7) - addressText.getHeight();
            if (peerLinkText != null) {
                peerLinkText.draw(canvas, (getWidth() - peerLinkText.getWidth()) / 2f, y - dp(4) - peerLinkText.getHeight() / 2f, textColor, 1f);
            }
            // The address is drawn first 1 dp lower in faint white, then in the card number color
            // over it.
            addressText.draw(canvas, x, y + dp(1), 0x0fffffff, 1f);
            int bottomCardColor = backdropPosition >= 1f
                    ? getCardNumberColor(cardBackdrop)
                    : ColorUtils.blendARGB(getCardNumberColor(cardBackdropFrom), getCardNumberColor(cardBackdrop), backdropPosition);
            addressText.draw(canvas, x, y, bottomCardColor, 1f);
        }

        if (loadingDrawable != null && !loadingDrawable.isDisappeared()) {
            // After the 600 ms highlight cycle, and only when not sending, the shimmer border
            // begins to disappear once.
            if (highlightShimmerStarted != 0 && !wasSending && !highlightShimmerDisappearing
                    && SystemClock.elapsedRealtime() - highlightShimmerStarted >= RIBBON_HIGHLIGHT_DURATION) {
                loadingDrawable.disappear();
                highlightShimmerDisappearing = true;
            }
            // The border path is inset by half the stroke width, and its corner radius is reduced
            // by the same amount, so the stroke stays inside the card.
            float strokeInset = loadingDrawable.strokePaint.getStrokeWidth() / 2f;
            loadingRect.set(cardRect);
            loadingRect.inset(strokeInset, strokeInset);
            float radius = Math.max(0, dp(16) - strokeInset);
            loadingPath.rewind();
            loadingPath.addRoundRect(loadingRect, radius, radius, Path.Direction.CW);
            loadingDrawable.setBounds(cardRect);
            loadingDrawable.draw(canvas);
            // Once the shimmer has faded out, the highlight marker is cleared so animateHighlight
            // can run again.
            if (highlightShimmerStarted != 0 && loadingDrawable.isDisappeared()) {
                highlightShimmerStarted = 0;
            }
        }
        // The ribbon stays hidden during the first 1000 ms of the 2400 ms receive animation.
        boolean waitingRibbonDelay = receiveAnimator != null && receiveAnimator.getCurrentPlayTime() < 1000;
        float ribbonReveal = ribbonRevealAnimation.set(!wasSending && !waitingForReceive && !waitingRibbonDelay ? 1f : 0f);
        if (!wasSending && !waitingForReceive && !waitingRibbonDelay) {
            drawRibbon(canvas, ribbonReveal);
        }
        float clockReveal = sendingClockReveal.set(diamondHeldForFlight ? 0f : 1f);
        // The clock shows only for outgoing cards whose diamond is not in flight, fading out as
        // the ribbon reveals.
        if (out && !diamondHeldForFlight && ribbonReveal < 1f && clockReveal > 0f) drawSendingClock(canvas, (1f - ribbonReveal) * clockReveal);

        if (commentText != null) {
            int color = Theme.isCompactMode(resourcesProvider) ? Theme.getColor(Theme.key_chat_compact_actionText, resourcesProvider) : Color.WHITE;
            // Hidden comments draw only their spoiler particles, 143 dp down and centered, using
            // the same origin as the revealed text.
            if ((action.comment_encrypted || action.comment_encrypted_preparing) && !preparingCommentRevealed) {
                canvas.save();
                canvas.translate((getWidth() - commentText.getWidth()) / 2f, dp(143));
                for (SpoilerEffect e : commentSpoilers) {
                    e.setColor(color);
                    e.draw(canvas);
                }
                canvas.restore();
            } else {
                commentText.draw(canvas, (getWidth() - commentText.getWidth()) / 2f, dp(143), color, 1f);
            }
        }

        canvas.restore();
    }

    /**
     * Runs once per waiting state and returns false if not waiting or already playing; it replays
     * the sent bounce, spin and particles and turns the background 240 degrees over 2400 ms.
     */
    public boolean playReceiveAnimation(Runnable onEnd) {
        if (!waitingForReceive || receiveAnimator != null) {
            return false;
        }
        waitingForReceive = false;
        onReceiveAnimationEnd = onEnd;
        forceRibbonReveal(0f);
        animateSentBounce();
        getDiamondRestingYaw();
        sentSpinMomentum = 18f;
        sentParticles.sent(0, 0);
        gramDrawable.setProgress(0);
        gramDrawable.start();
        gramAnimationStarted = true;
        float fromRotation = sendingGradientRotation;
        receiveAnimator = ValueAnimator.ofFloat(0, 1);
        receiveAnimator.setDuration(1200 * 2);
        receiveAnimator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
        receiveAnimator.addUpdateListener(animation -> {
            sendingGradientRotation = (fromRotation + 2 * 4 * 30f * (float) animation.getAnimatedValue()) % 360f;
            parentView.invalidate();
        });
        receiveAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                finishReceiveAnimation();
            }
        });
        receiveAnimator.start();
        parentView.invalidate();
        return true;
    }

    /**
     * receiveAnimator is cleared and its listeners removed before cancel, since cancel would
     * otherwise call onAnimationEnd back into this method.
     */
    private void finishReceiveAnimation() {
        if (receiveAnimator == null) {
            return;
        }
        ValueAnimator animator = receiveAnimator;
        receiveAnimator = null;
        animator.removeAllListeners();
        animator.cancel();
        // A ribbon still mid-reveal is forced fully shown, and its highlight is reset so it is not
        // left pending.
        if (ribbonRevealAnimation.isInProgress()) {
            resetRibbonHighlight();
        }
        ribbonRevealAnimation.force(1f);
        sentSpinMomentum = 0f;
        sentParticles.clear();
        Runnable callback = onReceiveAnimationEnd;
        onReceiveAnimationEnd = null;
        parentView.invalidate();
        if (callback != null) {
            // The end callback is posted to the UI thread rather than run inline inside a draw,
            // detach or set() call.
            AndroidUtilities.runOnUIThread(callback, 1);
        }
    }

    /**
     * Starts a squash spring from 0 with its start velocity clamped to 20..36; a speed of 600 dp
     * gives 600 × 0.04 = 24.
     */
    void playLanding(float speedDp) {
        resetLanding();
        landingSpring = new SpringAnimation(new FloatValueHolder(0));
        landingSpring.setSpring(new SpringForce(0).setDampingRatio(0.65f).setStiffness(200));
        landingSpring.setMinimumVisibleChange(0.001f);
        landingSpring.setStartVelocity(Math.max(20, Math.min(36, speedDp * 0.04f)));
        landingSpring.addUpdateListener((anim, value, velocity) -> {
            landingPress = value;
            invalidateCard();
        });
        landingSpring.start();
    }

    private void resetLanding() {
        if (landingSpring != null) {
            landingSpring.cancel();
            landingSpring = null;
        }
        landingPress = 0f;
        invalidateCard();
    }

    /**
     * Springs sentScale back to 1 with a negative start velocity, so the card first shrinks and
     * then overshoots before settling.
     */
    private void animateSentBounce() {
        if (parentView.isShown()) {
            AndroidUtilities.vibrateCursor(parentView);
        }
        if (sentSpring != null) {
            sentSpring.cancel();
        }
        sentSpring = new SpringAnimation(new FloatValueHolder(sentScale));
        sentSpring.setSpring(new SpringForce(1).setDampingRatio(0.55f).setStiffness(280));
        sentSpring.setMinimumVisibleChange(0.001f);
        sentSpring.setStartVelocity(-3f);
        sentSpring.addUpdateListener((anim, value, velocity) -> {
            sentScale = value;
            invalidateCard();
        });
        sentSpring.start();
    }

    private void resetSentBounce() {
        if (sentSpring != null) {
            sentSpring.cancel();
            sentSpring = null;
        }
        sentScale = 1f;
        invalidateCard();
    }

    /**
     * Skipped while sending, or while an earlier highlight still has the border visible; && binds
     * tighter than ||, so the second test is one group.
     */
    public void animateHighlight() {
        if (wasSending || highlightShimmerStarted != 0 && loadingDrawable != null && !loadingDrawable.isDisappeared()) {
            return;
        }
        ensureLoadingDrawable();
        loadingDrawable.setSingleCycleDuration(RIBBON_HIGHLIGHT_DURATION);
        loadingDrawable.reset();
        loadingDrawable.resetDisappear();
        highlightShimmerStarted = SystemClock.elapsedRealtime();
        highlightShimmerDisappearing = false;
        parentView.invalidate();
    }

    private void ensureLoadingDrawable() {
        if (loadingDrawable != null) {
            return;
        }
        // This subclass also draws the address into a layer and masks it with the stroke gradient
        // using SRC_IN, so the shimmer sweeps across the card number as well.
        loadingDrawable = new LoadingDrawable(resourcesProvider) {
            private final Paint numberGradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            {
                numberGradientPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            }

            @Override
            protected void drawContent(Canvas canvas, Path path) {
                super.drawContent(canvas, path);
                if (addressText != null) {
                    canvas.saveLayer(cardRect, null);
                    addressText.draw(canvas, (WalletActionLayout.this.getWidth() - addressText.getWidth()) / 2f, cardRect.bottom - dp(7) - addressText.getHeight(), 0xffffffff, 1f);
                    numberGradientPaint.setShader(strokePaint.getShader());
                    canvas.drawRect(cardRect, numberGradientPaint);
                    canvas.restore();
                }
            }

            @Override
            public void invalidateSelf() {
                super.invalidateSelf();
                parentView.invalidate();
            }
        };
        loadingDrawable.setColors(0x004BD5F9, Theme.multAlpha(0xFF4BD5F9, 0.125f), 0x004BD5F9, Theme.multAlpha(0xFF4BD5F9, 0.75f));
        loadingDrawable.strokePaint.setStrokeWidth(dpf2(2));
        loadingDrawable.setGradientScale(2);
        loadingDrawable.usePath(loadingPath);
        loadingDrawable.setAppearByGradient(true);
    }

    /**
     * Each call also integrates the spin: spinSpeed eases toward its target with a 0.2 s time
     * constant, the step is capped at 0.1 s, and sent momentum decays with SENT_SPIN_DECAY.
     * Callers rely on this side effect.
     */
    private float getDiamondRestingYaw() {
        long now = SystemClock.uptimeMillis();
        if (spinUpdated != 0) {
            float delta = Math.min(0.1f, (now - spinUpdated) / 1000f);
            float targetSpeed = wasSending ? 1.7883515f : 0f;
            float decay = (float) Math.exp(-delta / 0.2f);
            spinOffset = (spinOffset + targetSpeed * delta + (spinSpeed - targetSpeed) * 0.2f * (1f - decay)) % (float) (Math.PI * 2);
            spinSpeed = targetSpeed + (spinSpeed - targetSpeed) * decay;

            float sentDecay = (float) Math.exp(-delta / SENT_SPIN_DECAY);
            spinOffset = (spinOffset + sentSpinMomentum * SENT_SPIN_DECAY * (1f - sentDecay)) % (float) (Math.PI * 2);
            sentSpinMomentum *= sentDecay;
            if (sentSpinMomentum < 0.001f) sentSpinMomentum = 0f;
        }
        spinUpdated = now;
        // The idle angle comes from the uptime clock, so every card spins in step; spin offset and
        // a small tilt term are added.
        return (float) ((now / 1000.0 * IDLE_SPEED) % (Math.PI * 2)) + spinOffset + cardMotion.x * 0.14f;
    }

    private float getDiamondRestingPitch() {
        return cardMotion.y * 0.14f;
    }

    private void updateDiamondPose() {
        if (diamondSurface == null) {
            return;
        }
        // The resting pose is applied only while the diamond is neither dragged nor returning, so
        // a drag keeps its own yaw and pitch.
        if (!isDiamondDragging() && !diamondReturning) {
            diamondYaw = getDiamondRestingYaw();
            diamondPitch = getDiamondRestingPitch();
        }
        // The first flag is set when dragged, sending or any spin state is nonzero; the second
        // only when dragged, returning or scaled above 1.
        boolean dragged = isDiamondDragging() || (diamondReturning || diamondScale > 1.001f);
        diamondSurface.setPose(
            diamondYaw,
            diamondPitch,
            dragged || wasSending || spinOffset != 0 || spinSpeed != 0 || sentSpinMomentum != 0,
            dragged
        );
    }

    public void setSurfaceOrigin(float x, float y) {
        surfaceOriginX = x;
        surfaceOriginY = y;
    }

    /**
     * Hiding snaps the clock away; releasing a held diamond while still sending restarts the clock
     * time, and the native surface is hidden through alpha.
     */
    void holdDiamondForFlight(boolean hold) {
        if (hold) {
            sendingClockReveal.force(0f);
        } else if (diamondHeldForFlight && wasSending) {
            sendingClockStarted = SystemClock.elapsedRealtime();
        }
        diamondHeldForFlight = hold;
        if (diamondSurface != null) {
            diamondSurface.setAlpha(hold ? 0f : 1f);
        }
        parentView.invalidate();
    }

    float getFlightYaw() {
        return getDiamondRestingYaw();
    }

    float getFlightPitch() {
        return getDiamondRestingPitch();
    }

    public View getDiamondSurface() {
        return diamondSurface;
    }

    public void setSurfaceEnabled(boolean enabled) {
        surfaceEnabled = enabled;
        // The surface is created at most once, only for a ViewGroup parent, on non-low devices,
        // with no earlier render failure and GLES 3.0 or newer.
        if (enabled && diamondSurface == null && !surfaceFailed && parentView instanceof ViewGroup && SharedConfig.getDevicePerformanceClass() != SharedConfig.PERFORMANCE_CLASS_LOW) {
            ActivityManager activityManager = (ActivityManager) parentView.getContext().getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null && activityManager.getDeviceConfigurationInfo().reqGlEsVersion >= 0x00030000) {
                diamondSurface = new WalletDiamondTextureView(parentView.getContext(), this::updateDiamondPose) {
                    @Override
                    protected void onRenderError() {
                        surfaceFailed = true;
                        setPaused(true);
                        setVisibility(android.view.View.GONE);
                        parentView.invalidate();
                    }
                };
                ((ViewGroup) parentView).addView(diamondSurface, new ViewGroup.LayoutParams(dp(42), dp(42)));
            }
        }
        if (diamondSurface != null) {
            diamondSurface.setVisibility(enabled && !surfaceFailed ? android.view.View.VISIBLE : android.view.View.GONE);
            diamondSurface.setPaused(!enabled || surfaceFailed);
        }
        // Disabling ends any receive animation and resets the diamond to rest.
        if (!enabled) {
            finishReceiveAnimation();
            resetDiamond();
        }
    }

    private void updateSendingGradient() {
        if (!wasSending || sendingGradientUpdated == 0) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // One full turn every 4000 ms; 1000 ms elapsed adds 90 degrees.
        sendingGradientRotation = (sendingGradientRotation + (now - sendingGradientUpdated) * 360f / 4000f) % 360f;
        sendingGradientUpdated = now;
    }

    private void drawSendingClock(Canvas canvas, float alpha) {
        sendingClockPaint.setAlpha(Math.round(255f * alpha));
        float cx = cardRect.right - dpf2(15.5f), cy = cardRect.top + dpf2(15.5f);
        canvas.drawCircle(cx, cy, dpf2(5), sendingClockPaint);
        long elapsed = SystemClock.elapsedRealtime() - sendingClockStarted;
        // The long hand turns every 2 s and the short hand every 24 s; the second rotation is
        // relative, so it subtracts the first.
        float minuteAngle = (elapsed % 2000) / 2000f * 360f;
        float hourAngle = (elapsed % 24000) / 24000f * 360f;
        canvas.save();
        canvas.rotate(minuteAngle, cx, cy);
        canvas.drawLine(cx, cy, cx, cy - dpf2(4), sendingClockPaint);
        canvas.rotate(hourAngle - minuteAngle, cx, cy);
        canvas.drawLine(cx, cy, cx + dpf2(2.5f), cy, sendingClockPaint);
        canvas.restore();
        parentView.postInvalidateOnAnimation();
    }

    private void resetRibbonHighlight() {
        ribbonHighlightPending = false;
        ribbonHighlightStarted = 0;
    }

    private void forceRibbonReveal(float value) {
        ribbonRevealAnimation.force(value);
        resetRibbonHighlight();
    }

    /**
     * The highlight waits until the ribbon is fully revealed, starts 500 ms later and sweeps for
     * 600 ms; the delayed invalidate wakes drawing for the start.
     */
    private void drawRibbonHighlight(Canvas canvas, float ribbonReveal) {
        if (ribbonReveal < 1f || ribbonRevealAnimation.isInProgress()) {
            ribbonHighlightPending = true;
            ribbonHighlightStarted = 0;
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (ribbonHighlightPending) {
            ribbonHighlightPending = false;
            ribbonHighlightStarted = now + RIBBON_HIGHLIGHT_DELAY;
            parentView.postInvalidateDelayed(RIBBON_HIGHLIGHT_DELAY);
        }
        if (ribbonHighlightStarted == 0 || now < ribbonHighlightStarted) {
            return;
        }
        float progress = (now - ribbonHighlightStarted) / (float) RIBBON_HIGHLIGHT_DURATION;
        if (progress >= 1f) {
            ribbonHighlightStarted = 0;
            return;
        }
        Rect bounds = ribbon.getBounds();
        canvas.save();
        canvas.translate(bounds.right - dp(48), bounds.top);
        canvas.clipPath(ribbonInnerStrokePath);
        canvas.rotate(45f);
        float travel = dp(10);
        // The band moves 2 × 10 dp plus the 48 dp diagonal, about 88 dp in total, so it enters and
        // leaves the clipped ribbon fully.
        float bandWidth = travel * 2f + dp(48) * (float) Math.sqrt(2);
        canvas.translate(-travel + bandWidth * progress, 0);
        canvas.drawRect(-travel, -dp(48), travel, dp(48), ribbonHighlightPaint);
        canvas.restore();
        parentView.postInvalidateOnAnimation();
    }

    private void drawRibbon(Canvas canvas, float ribbonReveal) {
        // A failed ribbon at rest rereads the red color from the theme, so theme changes apply.
        if (ribbonFailed && ribbonColorAnimation.get() >= 1f) {
            ribbonColorTo = Theme.getColor(Theme.key_text_RedBold, resourcesProvider);
        }
        float colorPosition = ribbonColorAnimation.set(1f);
        ribbonColorCurrent = colorPosition >= 1f
                ? ribbonColorTo
                : ColorUtils.blendARGB(ribbonColorFrom, ribbonColorTo, colorPosition);
        ribbon.setColor(ribbonColorCurrent);
        // The ribbon is a 48 dp square overhanging the top-right card corner by 2 dp.
        ribbon.setBounds(
                (int) cardRect.right - dp(46),
                (int) cardRect.top - dp(2),
                (int) cardRect.right + dp(2),
                (int) cardRect.top + dp(46));
        canvas.save();
        if (ribbonReveal < 1f) {
            float centerX = ribbon.getBounds().exactCenterX();
            float centerY = ribbon.getBounds().exactCenterY();
            // Reveals the ribbon by clipping a strip along its diagonal; the strip's half-width
            // grows to about 33.9 dp at reveal 1.
            float revealHalfDiagonal = dp(48) * (float) Math.sqrt(0.5) * ribbonReveal;
            canvas.rotate(45f, centerX, centerY);
            canvas.clipRect(
                centerX - revealHalfDiagonal,
                centerY - dp(48),
                centerX + revealHalfDiagonal,
                centerY + dp(48)
            );
            canvas.rotate(-45f, centerX, centerY);
        }
        ribbon.draw(canvas);
        float innerStrokeAlpha;
        // The inner stroke exists only for the sent color and fades with the color tween into or
        // out of it.
        if (ribbonColorTo == RIBBON_SENT_COLOR) {
            innerStrokeAlpha = colorPosition;
        } else if (ribbonColorFrom == RIBBON_SENT_COLOR) {
            innerStrokeAlpha = 1f - colorPosition;
        } else {
            innerStrokeAlpha = 0f;
        }
        if (innerStrokeAlpha > 0f) {
            Rect ribbonBounds = ribbon.getBounds();
            canvas.save();
            canvas.translate(ribbonBounds.right - dp(48), ribbonBounds.top);
            canvas.clipPath(ribbonInnerStrokePath);
            ribbonInnerStrokePaint.setAlpha((int) (255 * innerStrokeAlpha));
            canvas.drawPath(ribbonInnerStrokePath, ribbonInnerStrokePaint);
            canvas.restore();
        }
        drawRibbonHighlight(canvas, ribbonReveal);
        canvas.restore();
    }

    /**
     * x and y are this layout's origin in event coordinates; the diamond gets the first chance at
     * every event.
     */
    public boolean onTouchEvent(float x, float y, MotionEvent event) {
        float localX = event.getX() - x;
        float localY = event.getY() - y;
        if (onDiamondTouch(x, y, event)) return true;
        float margin = dp(4);
        boolean insideCard = localX >= margin && localX <= getWidth() - margin && localY >= margin && localY <= dp(140) - margin, insideSpoiler = false;
        // Only hidden comments have spoilers to hit, tested in comment-local coordinates.
        if (commentText != null && (action.comment_encrypted || action.comment_encrypted_preparing) && !preparingCommentRevealed) {
            localX -= (getWidth() - commentText.getWidth()) / 2f;
            localY -= dp(143);
            for (SpoilerEffect s : commentSpoilers) {
                if (s.getBounds().contains((int) localX, (int) localY)) {
                    insideSpoiler = true;
                    break;
                }
            }
        }
        boolean inside = insideCard | insideSpoiler;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchCaptured = inside;
            bounce.setPressed(inside);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (touchCaptured) {
                bounce.setPressed(inside);
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // A tap needs a DOWN inside the card or spoiler and an UP still inside; a spoiler tap
            // reveals only a preparing comment, and requestLayout follows because the height
            // changes.
            boolean captured = touchCaptured, hit = captured && event.getAction() == MotionEvent.ACTION_UP && inside;
            touchCaptured = false;
            bounce.setPressed(false);
            if (hit && insideSpoiler && action.comment_encrypted_preparing) {
                preparingCommentRevealed = true;
                commentText.setText(Emoji.replaceEmoji(action.comment, commentText.paint.getFontMetricsInt(), false));
                commentSpoilersPool.addAll(commentSpoilers);
                commentSpoilers.clear();
                parentView.requestLayout();
                parentView.invalidate();
            } else if (hit && onClick != null) {
                onClick.run();
            }
            return captured;
        }
        return touchCaptured;
    }

    public void setOnClickListener(Runnable onClick) {
        this.onClick = onClick;
    }

    public boolean isDiamondDragging() {
        return diamondPointer != -1;
    }

    /**
     * Uses the diamond bounds from the last draw in unscaled card coordinates, and counts only
     * when the native surface is ready.
     */
    public boolean isDiamondTouch(float x, float y) {
        return diamondSurface != null && diamondSurface.isReady() && diamondBounds.contains((int) x, (int) y);
    }

    private boolean onDiamondTouch(float x, float y, MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (!isDiamondTouch(e.getX() - x, e.getY() - y)) {
                return false;
            }
            // A diamond at rest takes its resting pose as the drag start; one still returning or
            // scaled keeps its current pose, so grabbing it again does not jump.
            if (!diamondReturning && diamondScale <= 1.001f) {
                diamondYaw = getDiamondRestingYaw();
                diamondPitch = getDiamondRestingPitch();
            }
            if (diamondReturn != null) {
                diamondReturn.cancel();
                diamondReturn = null;
            }
            diamondReturning = false;
            diamondPointer = e.getPointerId(0);
            diamondX = e.getX();
            diamondY = e.getY();
            // Grabbing the diamond cancels the card press and stops the parent from intercepting
            // the drag.
            touchCaptured = false;
            bounce.setPressed(false);
            if (parentView.getParent() != null) {
                parentView.getParent().requestDisallowInterceptTouchEvent(true);
            }
            animateDiamondScale(3f);
            return true;
        } else if (!isDiamondDragging()) {
            return false;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_UP:
                if (e.getPointerId(e.getActionIndex()) == diamondPointer) {
                    // With two pointers, the drag hands over to the other one, index 1 if the
                    // lifted pointer is index 0, otherwise index 0.
                    int next = e.getActionIndex() == 0 ? 1 : 0;
                    diamondPointer = e.getPointerId(next);
                    diamondX = e.getX(next);
                    diamondY = e.getY(next);
                }
                break;
            case MotionEvent.ACTION_MOVE: {
                int index = e.findPointerIndex(diamondPointer);
                if (index < 0) {
                    releaseDiamond();
                    return true;
                }
                float density = 0.8f;
                // About 0.8 degrees of rotation per dp moved, since dividing by density turns
                // pixels into dp; a 100 dp drag turns about 80 degrees.
                float sensitivity = (float) Math.toRadians(density) / AndroidUtilities.density;
                diamondYaw += (e.getX(index) - diamondX) * sensitivity;
                diamondPitch += (e.getY(index) - diamondY) * sensitivity;
                diamondX = e.getX(index);
                diamondY = e.getY(index);
                parentView.invalidate();
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                releaseDiamond();
                break;
        }
        return true;
    }

    /**
     * The spring is created once and later calls only retarget it, so a grab during the shrink
     * continues smoothly.
     */
    private void animateDiamondScale(float target) {
        if (diamondSpring == null) {
            diamondSpring = new SpringAnimation(new FloatValueHolder(diamondScale));
            diamondSpring.setSpring(new SpringForce(target).setDampingRatio(0.55f).setStiffness(280));
            diamondSpring.setMinimumVisibleChange(0.001f);
            diamondSpring.addUpdateListener((anim, value, velocity) -> {
                diamondScale = value;
                parentView.invalidate();
            });
        }
        diamondSpring.animateToFinalPosition(target);
    }

    private void releaseDiamond() {
        diamondPointer = -1;
        if (parentView.getParent() != null) {
            parentView.getParent().requestDisallowInterceptTouchEvent(false);
        }
        // IEEEremainder gives the signed difference in −π..π, so the diamond returns the short
        // way; a difference of 3π/2 becomes −π/2.
        float yaw = (float) Math.IEEEremainder(diamondYaw - getDiamondRestingYaw(), Math.PI * 2);
        float pitch = (float) Math.IEEEremainder(diamondPitch - getDiamondRestingPitch(), Math.PI * 2);
        diamondReturning = true;
        diamondReturn = ValueAnimator.ofFloat(0, 1);
        diamondReturn.setDuration(350);
        diamondReturn.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
        diamondReturn.addUpdateListener(animation -> {
            float remaining = 1f - (float) animation.getAnimatedValue();
            // The offset shrinks toward zero while the resting pose keeps spinning, so the return
            // blends into the live idle rotation.
            diamondYaw = getDiamondRestingYaw() + yaw * remaining;
            diamondPitch = getDiamondRestingPitch() + pitch * remaining;
            diamondReturning = remaining > 0;
            parentView.invalidate();
        });
        diamondReturn.start();
        animateDiamondScale(1f);
    }

    /**
     * spinUpdated is set to 0 so the next getDiamondRestingYaw starts a fresh integration instead
     * of applying the gap since the last call.
     */
    private void resetDiamond() {
        holdDiamondForFlight(false);
        sendingClockReveal.force(1f);
        if (isDiamondDragging() && parentView.getParent() != null) {
            parentView.getParent().requestDisallowInterceptTouchEvent(false);
        }
        diamondPointer = -1;
        if (diamondReturn != null) {
            diamondReturn.cancel();
            diamondReturn = null;
        }
        if (diamondSpring != null) {
            diamondSpring.cancel();
            diamondSpring = null;
        }
        diamondReturning = false;
        diamondScale = 1f;
        diamondPitch = 0f;
        spinUpdated = 0;
        sentSpinMomentum = 0f;
        spinSpeed = 0f;
        spinOffset = 0f;
        sentParticles.clear();
        if (diamondSurface != null) {
            diamondSurface.setScaleX(1f);
            diamondSurface.setScaleY(1f);
        }
    }

    /**
     * The flag is stored so that spoilers built later in set() take the same suppression.
     */
    public void setSpoilersSuppressed(boolean suppressed) {
        spoilersSuppressed = suppressed;
        for (SpoilerEffect spoiler : commentSpoilers) {
            spoiler.setSuppressUpdates(suppressed);
        }
    }
}
