package org.telegram.ui.Wallet;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.os.SystemClock;
import android.text.Layout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.OvershootInterpolator;

import androidx.core.graphics.ColorUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.AppGlobalConfig;
import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.ImageReceiver;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.tgnet.tl.TL_stories;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.ItemOptions;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RLottieDrawable;
import org.telegram.ui.Stories.recorder.HintView2;

/**
 * A View above the wallet screen, raised in translation Z, that draws the bin and any sticker not
 * resting on the card; the constructor also adds two child views to the card's front face that
 * draw everything that sits on the card.
 */
final class WalletGiftStickers extends View {
    /**
     * Upper clamp on the user scale in rotate(). With a sticker edge of width * SHARE at scale 1,
     * the largest sticker is 0.231 * 1.21 ≈ 0.28 of the card width.
     */
    private static final float MAX_SCALE = 1.21f;
    /**
     * Sticker edge at user scale 1, as a fraction of the card face width; a 336 px wide face gives
     * a 77.6 px sticker. toCoordinates and putOnCard convert through the same factor, so changing
     * it moves saved sizes.
     */
    private static final float SHARE = 0.231f;
    /**
     * Length in seconds of one hint demo loop; hintPose's timeline ends at 1.92 s, so about 0.08 s
     * of rest follows each cycle.
     */
    private static final float HINT_LOOP = 2f;

    private final BaseFragment fragment;
    private final WalletCardComponent card;
    private final Host host;
    private final SharedPreferences prefs;

    /**
     * Stickers keyed by NFT address. Iteration follows insertion order, but draw and hit order
     * come from each sticker's z through ordered() and stickerAt().
     */
    private final LinkedHashMap<String, Sticker> stickers = new LinkedHashMap<>();
    /**
     * Cells currently bound by the list; cell() scans them to find the on-screen tile of a
     * sticker.
     */
    private final ArrayList<WalletGiftCell> cells = new ArrayList<>();
    private final ArrayList<Ripple> ripples = new ArrayList<>();
    /**
     * face maps card-face coordinates into this overlay and inverse maps back; geometry()
     * refreshes both, and local()/root() read them.
     */
    private final Matrix face = new Matrix(), inverse = new Matrix();

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    /**
     * Used only to paint the decoded gift image into a sticker's 288 px plain bitmap.
     */
    private final Paint plainPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF plainRect = new RectF();
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Path path = new Path();

    private final float[] point = new float[2];
    /**
     * Vertex buffer for drawCurl: (MESH + 1)² vertices with two floats each, and MESH is 14, so 15
     * × 15 × 2 = 450 floats; meshColors holds one shade per vertex, 225 in all.
     */
    private final float[] mesh = new float[(14 + 1) * 2 * 15];
    private final int[] meshColors = new int[15 * 15];

    /**
     * Scratch matrices for tile(), reused to avoid allocating on each call.
     */
    private final Matrix tileTransform = new Matrix(), overlayTransform = new Matrix();

    /**
     * bin springs from 0 (hidden) to 1 (shown); binHover widens the pill and blends it to red when
     * a sticker is over it. Both are stepped in tick and read in drawBin.
     */
    private final Spring bin = new Spring(0, 260, 0.78f);
    private final Spring binHover = new Spring(0, 420, 0.72f);
    /**
     * Vertical fling speed stored by finishTouch and read once by home(), which uses it to pick a
     * shorter flight time and then clears it.
     */
    private float releaseVelocityY;

    /**
     * Card reaction springs: tick adds velocity to them when a sticker lands, and passes their
     * values to card.setStickerImpact and card.setStickerKick.
     */
    private final Spring squash = new Spring(1, 420, 0.38f);
    private final Spring kickH = new Spring(0, 170, 0.42f);
    private final Spring kickV = new Spring(0, 170, 0.42f);

    /**
     * Short-lived star particle on the card face; position in face pixels, velocity in pixels per
     * second, life and age in seconds, rot in degrees.
     */
    private static final class Spark {
        float x, y, vx, vy, life, age, size, rot;
    }

    private final ArrayList<Spark> sparks = new ArrayList<>();

    private final Path sparkPath = new Path();

    private final Paint sheenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * A one-unit-wide stripe, clear except for a faint white band in the middle; drawOnCard
     * stretches it to 1.5 card widths, tilts it by -24° and slides it with the card rotation, so a
     * glint moves across stickers as the card tilts.
     */
    private final LinearGradient sheen = new LinearGradient(0, 0, 1, 0,
        new int[] {0x00ffffff, 0x00ffffff, 0x14ffffff, 0x00ffffff, 0x00ffffff},
        new float[] {0f, .36f, .5f, .64f, 1f}, Shader.TileMode.CLAMP);
    private final Matrix sheenMatrix = new Matrix();

    /**
     * Current frame of the trash Lottie. While the lid closes, tick sets it directly up to 66;
     * otherwise it springs toward 28 while a sticker hovers over the bin and back to 0.
     */
    private final Spring trashFrame = new Spring(0, 120f, 1f);

    private final RLottieDrawable trashDrawable;
    private boolean overBin;
    private final Paint trashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Paints for the dashed selection ring and its two handle dots, configured on each
     * drawSelection call.
     */
    private final Paint selectionDash = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectionDot = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectionStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Sticker showing the selection ring and rotate handles; only drawn and hit-tested while it is
     * in the card state.
     */
    private Sticker selected;
    /**
     * handling means the touch began on a selection handle; holding means a long press on a card
     * sticker switched the gesture from moving to rotating and scaling.
     */
    private boolean handling;
    private boolean holding;
    /**
     * Rotation gesture state: knobBase is the rotation target at gesture start, knobTotal the
     * unwrapped degrees turned since, knobAngle the finger's previous angle and knobDistance its
     * first distance from the centre; NaN in the last two means no sample yet.
     */
    private float knobBase, knobTotal, knobAngle, knobDistance;
    /**
     * Whether the previous rotate() snapped to a right angle, so the haptic tick fires only when a
     * snap begins.
     */
    private boolean snapped;

    /**
     * True while the options menu is open; touch() then ignores events until the menu's dismiss
     * callback clears it.
     */
    private boolean menuOpen;

    /**
     * Sticker whose backdrop currently tints the card; oldStyle is the one being faded or wiped
     * out while reveal climbs from 0 to 1.
     */
    private Sticker shownStyle;

    private Sticker oldStyle;
    /**
     * Progress of the backdrop transition, advanced in tick over 0.45 s for a fade or 1.2 s for a
     * wipe.
     */
    private float reveal = 1f;
    private boolean disposed;

    /**
     * Key of a sticker whose colour should appear once its toss lands; tick starts the reveal at
     * the moment of contact and clears this.
     */
    private String pendingStyle;

    /**
     * Chooses a plain crossfade over the circular wipe that grows from revealX/revealY.
     */
    private boolean fadeReveal;

    /**
     * Wipe origin as fractions of card width and height, copied from the styled sticker's target
     * position.
     */
    private float revealX = 0.5f, revealY = 0.5f;
    /**
     * One shared Runnable instance, so cancelRunOnUIThread can remove the pending debounce before
     * it is reposted.
     */
    private final Runnable sendCard = this::sendCard;
    /**
     * Set by changed() when the local layout should be sent; while set, applyCard records server
     * data but leaves local stickers alone.
     */
    private boolean dirty;
    /**
     * Raised while applyCard moves stickers, so changed() does not treat server-driven moves as
     * local edits.
     */
    private boolean applying;
    /**
     * The drag began from a sticker already on the card; only such drags can reach the bin.
     */
    private boolean peeled;
    /**
     * Address of the gift whose colour is applied; persisted under "style" and sent as
     * bg_nft_address.
     */
    private String styleKey;

    /**
     * z is a counter bumped whenever a sticker should come to the front, giving draw and hit
     * order; addedCounter numbers placements so the oldest can be evicted.
     */
    private long z;
    private long addedCounter;

    /**
     * Maximum stickers on the card; evictOverLimit sends the oldest home when a new placement
     * would exceed it.
     */
    private static final int MAX_CARD_STICKERS = 10;

    private final boolean readOnly;
    /**
     * serverSignature is a string form of serverCard that sendCard compares with localSignature to
     * skip requests that would change nothing.
     */
    private TL_wallet.card serverCard;
    private String serverSignature;
    /**
     * Non-zero while a setCardStickers request is in flight; sendCard and applyCard both wait for
     * it.
     */
    private int syncRequestId;
    /**
     * Set when the server answers WALLET_NFT_NOT_OWNED; sync() then drops stickers missing from
     * the next complete collectibles list loaded after cardLoadedAt, and clears the flag.
     */
    private boolean notOwnedReported;
    private long cardLoadedAt;
    /**
     * First-use hint, active until the user drags a sticker or closes the bubble; the global
     * setting "walletcardstickerhint" keeps it off afterwards.
     */
    private boolean hintOn;
    /**
     * hintFit is the fitting() result [x, y, scale] on the card face for the hinted gift; it is
     * reused when that gift is later tossed so it lands on the shown outline.
     */
    private Sticker hintSticker;
    private float[] hintFit;
    /**
     * hintView is the bubble above the demo tile; dragTipView is the bubble pointing at the dashed
     * target outline during a hinted drag.
     */
    private HintView2 hintView, dragTipView;
    private final float[] hintPose = new float[3];
    /**
     * Fades the peel demo inside the hinted grid cell in and out.
     */
    private final Spring hintDemo = new Spring(0, 260, 1f);

    private final Spring outlineShow = new Spring(0, 220, 1f);

    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outlineFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix outlineMatrix = new Matrix();
    private final Path outlinePath = new Path();
    private final RectF outlineBounds = new RectF();
    /**
     * hintWanted records that the bubble was placed; if it later reports not shown, the user
     * closed it and the hint is dismissed for good.
     */
    private boolean hintWanted;
    /**
     * True while the user drags the hinted sticker from the grid; keeps the outline and drag tip
     * visible after hintOn turns off.
     */
    private boolean hintDragOn;

    /**
     * Scrolling reruns tick so the hint bubbles follow the tile.
     */
    private final ViewTreeObserver.OnScrollChangedListener hintScroll = this::wakeHint;
    private final ViewTreeObserver.OnPreDrawListener rotationSync = this::syncRotation;

    private float rotX, rotY;

    /**
     * Runs before each draw: when the card rotation has changed, only the card layer is
     * invalidated, because its parallax and sheen depend on the rotation. Returning true lets
     * drawing continue.
     */
    private boolean syncRotation() {
        float x = card.getCardRotationX(), y = card.getCardRotationY();
        if (x != rotX || y != rotY) {
            rotX = x;
            rotY = y;
            cardLayer.invalidate();
        }
        return true;
    }

    /**
     * Entry point used by touch() and scrolling to keep the hint animation running.
     */
    void wakeHint() {
        if (hintOn) wake();
    }

    /**
     * Editable mode for the user's own wallet; host supplies card visibility and touch control.
     */
    WalletGiftStickers(WalletActivity fragment, WalletCardComponent card, Host host) {
        this(fragment, card, host, null);
    }

    /**
     * Read-only mode for a profile card; host is null, so every path that calls host must stay
     * unreachable here, which touch() ensures by returning false.
     */
    WalletGiftStickers(BaseFragment fragment, WalletCardComponent card, TL_wallet.card profileCard) {
        this(fragment, card, null, profileCard);
    }

    private WalletGiftStickers(BaseFragment fragment, WalletCardComponent card, Host host, TL_wallet.card profileCard) {
        super(fragment.getContext());
        // DST_OUT erase paint, used in drawOnCard to cut the QR button shape out of stickers that
        // overlap it.
        erasePaint.setColor(Color.BLACK);
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        this.fragment = fragment;
        readOnly = profileCard != null;
        // The trash lid animation, 42 dp square; its frame is set by hand in drawBin instead of
        // playing.
        trashDrawable = new RLottieDrawable(R.raw.wallet_gift_trash, dp(42), dp(42), true, null);
        trashDrawable.setMasterParent(this);
        this.card = card;
        this.host = host;
        sheenPaint.setShader(sheen);
        // SRC_ATOP limits the sheen to pixels already drawn in the sticker's layer.
        sheenPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        // Preferences are named per account and per wallet address, so each wallet keeps its own
        // layout.
        prefs = readOnly ? null : getContext().getSharedPreferences("wallet_card_stickers_" +
            fragment.getCurrentAccount() + "_" + GramWallet.getInstance(fragment.getCurrentAccount()).getAddress(),
            Context.MODE_PRIVATE);
        styleKey = readOnly ? null : prefs.getString("style", null);
        // The hint runs unless the global flag was already written by startDrag or dismissHint.
        hintOn = !readOnly && !MessagesController.getGlobalMainSettings().getBoolean("walletcardstickerhint", false);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeCap(Paint.Cap.ROUND);
        outlinePaint.setStrokeJoin(Paint.Join.ROUND);
        outlineFill.setColor(0xffffffff);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // The raised Z keeps this overlay, and the hint bubbles placed one step above it, over
        // sibling views.
        setTranslationZ(dp(24));
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeCap(Paint.Cap.ROUND);
        text.setTypeface(AndroidUtilities.bold());
        // patternLayer goes in at index 0 of the front face, so the backdrop pattern sits beneath
        // all other face content; cardLayer goes in at the index the card picks for stickers.
        patternLayer = new View(getContext()) {
            @Override
            protected void onDraw(Canvas canvas) {
                drawPatterns(canvas);
            }
        };
        cardLayer = new View(getContext()) {
            @Override
            protected void onDraw(Canvas canvas) {
                drawOnCard(canvas);
            }
        };
        patternLayer.setTag(WalletCard2DView.BACK_PATTERN);
        card.getFrontFace().addView(patternLayer, 0, LayoutHelper.createFrame(-1, -1f));
        card.getFrontFace().addView(cardLayer, card.getStickerLayerIndex(), LayoutHelper.createFrame(-1, -1f));
        if (readOnly) {
            // Read-only stickers are positioned in percent of the face; when the card layer
            // changes size, clearing restored makes tick call restore() again, which re-runs
            // putOnCard with the new width and height.
            cardLayer.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
                if (r - l != or - ol || b - t != ob - ot) {
                    for (Sticker s : stickers.values()) {
                        s.restored = false;
                    }
                    wake();
                }
            });
            // A profile card is applied straight away; the own card is fetched by loadCard.
            applyCard(profileCard);
        } else {
            loadCard();
        }
    }

    /**
     * Registers a list cell and creates its sticker if needed, then pushes the ribbon state to the
     * cell (1 for every state except grid) and wakes tick.
     */
    void bind(WalletGiftCell cell) {
        if (!cells.contains(cell)) cells.add(cell);
        Sticker s = ensure(cell.nft);
        cell.setWalletStickerState(s.state == 0 ? 0f : 1f, s.ribbonOn, false);
        wake();
    }

    void unbind(WalletGiftCell cell) {
        cells.remove(cell);
    }

    /**
     * A sticker can be moved only when its NFT carries gift data, which the Sticker constructor
     * also reads.
     */
    private boolean allowed(Sticker s) {
        return s != null && s.nft != null && s.nft.gift != null;
    }

    private boolean colorAllowed(Sticker s) {
        return allowed(s) && isCardBgGift(fragment.getCurrentAccount(), s.nft.gift.slug);
    }

    /**
     * Strips a trailing "-suffix" after the last dash and checks the rest against the configured
     * set; "abc-12" looks up "abc", while a slug whose only dash is at index 0 is looked up whole.
     * An empty slug or missing set gives false.
     */
    public static boolean isCardBgGift(int currentAccount, String slug) {
        if (TextUtils.isEmpty(slug)) return false;
        final int dash = slug.lastIndexOf('-');
        final Set<String> gifts = AppGlobalConfig.getInstance(currentAccount).walletCardBgGifts.get();
        return gifts != null && gifts.contains(dash > 0 ? slug.substring(0, dash) : slug);
    }

    boolean isColorApplied(TL_wallet.nftItem nft) {
        return nft != null && nft.address != null && nft.address.equals(styleKey);
    }

    boolean isOnCard(TL_wallet.nftItem nft) {
        if (nft == null || nft.address == null) return false;
        final Sticker s = stickers.get(nft.address);
        return s != null && s.onCard();
    }

    /**
     * Public entry from the UI; does nothing until the card face is laid out and its transform is
     * invertible.
     */
    void toggleColor(TL_wallet.nftItem nft) {
        if (!geometry()) return;
        toggleColor(ensure(nft));
    }

    /**
     * Tapping the applied colour removes it. Otherwise, for an allowed gift on the card the reveal
     * starts at its position now; for a gift in the grid the sticker is tossed first and
     * pendingStyle makes tick start the reveal on landing. If the toss finds no spot or tile the
     * sticker stays in state 0, so the style is dropped again.
     */
    private void toggleColor(Sticker s) {
        if (s.key.equals(styleKey)) {
            clearStyle();
        } else if (colorAllowed(s)) {
            styleKey = s.key;
            if (s.onCard()) {
                startReveal(s, false);
                changed();
            } else {
                pendingStyle = s.key;
                toss(s);
                if (s.state == 0) {
                    pendingStyle = styleKey = null;
                } else {
                    changed();
                }
            }
            save();
        }
    }

    /**
     * Creates a sticker on first sight of an address and always swaps in the newest nft object.
     * Building a Sticker reads nft.gift, so callers pass gifts.
     */
    private Sticker ensure(TL_wallet.nftItem nft) {
        Sticker s = stickers.get(nft.address);
        if (s == null) {
            stickers.put(nft.address, s = new Sticker(nft));
        }
        s.nft = nft;
        return s;
    }

    /**
     * Adds stickers for every gift in the list, then removes stickers that list.isSending reports,
     * or that a not-owned reconcile finds gone. Dragged stickers (state 3) are never removed
     * mid-gesture. A removed sticker that held the colour clears it with a fade, releases its
     * image receivers and loses its saved entry; save() and changed() then push the smaller
     * layout.
     */
    void sync(GramWallet.CollectiblesList list) {
        for (TL_wallet.nftItem nft : list.collectibles) {
            if (nft.gift != null) ensure(nft);
        }
        // Reconciling needs a complete list loaded after the card was applied, so a stale or
        // partial list cannot remove stickers; the flag is consumed so it runs once per server
        // report.
        final boolean reconcile = !readOnly && notOwnedReported && list.isCompleteSince(cardLoadedAt);
        if (reconcile) notOwnedReported = false;
        final HashSet<String> listed = new HashSet<>();
        if (reconcile) {
            for (TL_wallet.nftItem nft : list.collectibles) listed.add(nft.address);
        }
        boolean changed = false;
        Iterator<Sticker> it = stickers.values().iterator();
        while (it.hasNext()) {
            final Sticker s = it.next();
            // A sticker counts as gone only when it is absent both from this list's items and from
            // list.has.
            boolean gone = reconcile && !listed.contains(s.key) && !list.has(s.key);
            if (s.state != 3 && (gone || list.isSending(s.key))) {
                if (s.key.equals(styleKey) || s.key.equals(pendingStyle)) {
                    pendingStyle = styleKey = null;
                    startReveal(null, true);
                }
                s.image.onDetachedFromWindow();
                s.pattern.onDetachedFromWindow();
                it.remove();
                if (prefs != null) prefs.edit().remove(s.key).apply();
                changed = true;
            }
        }
        if (changed && !readOnly) {
            save();
            changed();
        }
        wake();
    }

    private void updateCell(WalletGiftCell cell, Sticker s) {
        cell.setWalletStickerState(s.state == 0 ? 0f : 1f, s.ribbonOn);
    }

    /**
     * Linear scan for the attached cell showing this address; null when the cell is recycled or
     * detached.
     */
    private WalletGiftCell cell(Sticker s) {
        for (WalletGiftCell c : cells) {
            if (c.isAttachedToWindow() && c.nft.address.equals(s.key)) return c;
        }
        return null;
    }

    /**
     * Maps the cell's bounds into this overlay: cell to root, then the inverse of overlay to root.
     * Returns null when the cell is hidden, the overlay transform cannot be inverted, or the tile
     * lies fully above or below this view.
     */
    private RectF tile(Sticker s) {
        final WalletGiftCell cell = cell(s);
        if (cell == null || !cell.isShown()) return null;
        WalletCardComponent.transformToRoot(cell, tileTransform);
        WalletCardComponent.transformToRoot(this, overlayTransform);
        if (!overlayTransform.invert(overlayTransform)) return null;
        tileTransform.postConcat(overlayTransform);
        final RectF r = new RectF(0, 0, cell.getWidth(), cell.getHeight());
        tileTransform.mapRect(r);
        if (r.bottom <= 0 || r.top >= getHeight()) return null;
        return r;
    }

    /**
     * Fraction of the tile width that the sticker bitmap spans. The art view covers 268 of the
     * bitmap's 288 px (plainRect insets 10 px), hence the 288/268 factor; a 100 px art view in a
     * 130 px cell gives about 0.83. With no usable cell it falls back to 0.77.
     */
    private float artShare(Sticker s) {
        WalletGiftCell cell = cell(s);
        if (cell == null || cell.getWidth() <= 0 || cell.imageView.getWidth() <= 0) return 0.77f;
        return cell.imageView.getWidth() / (float) cell.getWidth() * 288 / 268;
    }

    private final View patternLayer;
    private final View cardLayer;

    /**
     * Card face size in its own pixels, refreshed by geometry(); save() and drawing skip work
     * while it is zero.
     */
    private float width, height;

    /**
     * Refreshes width, height, face and inverse. Callers must check the result first, since
     * local(), root(), size() and every face fraction depend on it.
     */
    private boolean geometry() {
        width = card.getFrontFace().getWidth();
        height = card.getFrontFace().getHeight();
        return width > 0 && height > 0 && card.getFrontFaceTransform(this, face) &&
            face.invert(inverse);
    }

    /**
     * Overlay point to card-face point; a new array each call, so results can be held.
     */
    private float[] local(float x, float y) {
        final float[] p = {x, y};
        inverse.mapPoints(p);
        return p;
    }

    /**
     * Card-face point to overlay point, the reverse of local().
     */
    private float[] root(float x, float y) {
        final float[] p = {x, y};
        face.mapPoints(p);
        return p;
    }

    private float size() {
        return width * SHARE;
    }

    /**
     * Vertical centre of the bin pill in overlay pixels, 64 dp above the bottom and the navigation
     * bar.
     */
    private float binY() {
        return getHeight() - dp(64) - AndroidUtilities.navigationBarHeight;
    }

    /**
     * Menu action: a sticker on the card flies home when the card is visible, or jumps home at
     * once when it is not; a grid sticker with gift data is tossed onto the card.
     */
    void toggle(TL_wallet.nftItem nft) {
        if (!geometry()) return;
        Sticker s = ensure(nft);
        if (s.onCard()) {
            if (host.isCardShown()) home(s);
            else snapHome(s);
        } else if (s.state == 0 && allowed(s)) {
            toss(s);
        }
        changed();
    }

    /**
     * Instant return to the grid without a flight, used when the card is hidden; the cell pops
     * from 0.93 back to 1 with an overshoot as feedback.
     */
    private void snapHome(Sticker s) {
        if (s.key.equals(styleKey)) clearStyle();
        s.perched = false;
        back(s);
        WalletGiftCell cell = cell(s);
        if (cell != null) {
            cell.setScaleX(.93f);
            cell.setScaleY(.93f);
            cell.animate().scaleX(1).scaleY(1).setDuration(260)
                .setInterpolator(new OvershootInterpolator(2f)).start();
        }
        performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        save();
        wake();
    }

    /**
     * Opens the options menu from a long press. It first cancels the long-press timer, gives the
     * touch back to the list and drops the velocity tracker, so the menu cannot leave a
     * half-finished gesture. Returns without a menu for a sticker that is neither movable nor on
     * the card.
     */
    void showMenu(WalletGiftCell cell) {
        removeCallbacks(longPress);
        menuOpen = true;
        ownsTouch = false;
        getParent().requestDisallowInterceptTouchEvent(false);
        if (velocity != null) {
            velocity.recycle();
            velocity = null;
        }
        cell.releaseIntoDrawnScale(150);
        Sticker s = ensure(cell.nft);
        if (!allowed(s) && !s.onCard()) {
            menuOpen = false;
            return;
        }
        ItemOptions options = ItemOptions.makeOptions(fragment, cell, true);
        options.setDimAlpha(0x33);
        // The colour item appears for allowed gifts, and also for the gift that already holds the
        // colour so it can still be removed.
        if (colorAllowed(s) || s.key.equals(styleKey)) {
            options.add(R.drawable.msg_colors,
                LocaleController.getString(s.key.equals(styleKey) ? R.string.WalletGiftRemoveColor : R.string.WalletGiftApplyColor),
                () -> toggleColor(s));
        }
        options.add(R.drawable.msg_sticker,
            LocaleController.getString(s.onCard() ? R.string.WalletGiftRemoveFromCard : R.string.WalletGiftAddToCard),
            () -> toggle(s.nft));
        // Clearing menuOpen and touched on dismiss re-enables touch() for the next gesture.
        options.setOnDismiss(() -> {
            menuOpen = false;
            touched = null;
            wake();
        });
        options.show();
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    }

    /**
     * touched is the sticker under the current gesture; ownsTouch means this view has taken the
     * gesture from the list.
     */
    private Sticker touched;
    private boolean ownsTouch;
    /**
     * A grid press that has not yet decided between drag and list scroll; pickUp or enough
     * movement settles it.
     */
    private boolean pending;
    private int pointerId;
    /**
     * Snapshot of a card sticker at touch down, used by finishTouch to put it back when the
     * gesture is cancelled.
     */
    private float downX, downY, originalAngle, originalScale, originalX, originalY;
    private long downTime;
    private int originalState;
    /**
     * The press landed within the central 70% of the tile (0.35 of the size on each side of the
     * centre), the only place a grid drag can start straight from movement.
     */
    private boolean onArt;
    private VelocityTracker velocity;

    /**
     * fromCard means the gesture began on a card sticker or handle; dragX/dragY is the offset from
     * the finger to the sticker centre.
     */
    private boolean fromCard;
    private float dragX, dragY;
    private boolean dragging;

    /**
     * Long press. On a card sticker it switches to rotate-and-scale: the sticker is selected, the
     * knob state is reset, realSize is zeroed so the press growth shows, and its animation plays.
     * On a grid cell it opens the menu, but only after pickUp has claimed the touch.
     */
    private final Runnable longPress = () -> {
        if (touched == null || dragging) return;
        if (fromCard) {
            holding = true;
            selected = touched;
            knobAngle = knobDistance = Float.NaN;
            knobTotal = 0;
            snapped = false;
            knobBase = touched.rotation.target;
            touched.realSize.set(0);
            touched.press.with(260, .58f).to(1);
            touched.z = ++z;

            touched.image.setAllowStartLottieAnimation(true);
            touched.image.startAnimation();

            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            wake();
        } else if (ownsTouch) {
            WalletGiftCell cell = cell(touched);
            if (cell != null) showMenu(cell);
        }
    };

    /**
     * A still press on a grid cell claims the gesture after this many milliseconds.
     */
    private static final long PICKUP_MS = 170;

    /**
     * Claims the gesture from the list after PICKUP_MS without movement and shrinks the cell to
     * 0.94 as pressed feedback.
     */
    private final Runnable pickUp = () -> {
        if (!pending || touched == null) return;
        claim();
        performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
        WalletGiftCell cell = cell(touched);
        if (cell != null) {
            cell.takeDrawnScale();
            cell.animate().scaleX(0.94f).scaleY(0.94f).setDuration(100).start();
        }
        wake();
    };

    /**
     * Called with overlay coordinates for every touch event; returns true while this view owns the
     * gesture. A card touch is claimed at once, while a grid touch stays pending and returns
     * false, so the list can still scroll until pickUp or a drag claims it.
     */
    boolean touch(MotionEvent event) {
        if (readOnly) return false;
        if (card.isBackFacing() && !ownsTouch && !pending) return false;
        // While busy, ownership keeps its previous answer, so an owned gesture is not handed back
        // to the list part-way.
        if (disposed || menuOpen || !geometry()) return ownsTouch;
        if (hintOn) wake();
        final int action = event.getActionMasked();
        // Down resets every gesture flag and timer, because an earlier gesture may have ended
        // without an up or cancel reaching finishTouch.
        if (action == MotionEvent.ACTION_DOWN) {
            removeCallbacks(longPress);
            removeCallbacks(pickUp);
            touched = null;
            peeled = false;
            handling = holding = dragging = pending = ownsTouch = false;
            pointerId = event.getPointerId(0);
            final float x = event.getX(), y = event.getY();
            final float[] base = local(x, y);
            // Handles are tested before sticker bodies, because they sit outside the sticker and
            // would otherwise miss.
            handling = handleAt(x, y);
            touched = handling ? selected : stickerAt(base[0], base[1]);
            // Touching anywhere other than the selected sticker clears the selection.
            if (!handling && touched != selected) {
                selected = null;
                wake();
            }
            fromCard = touched != null;

            if (touched == null) {
                // the first tile under the finger wins, even if its gift can't be picked up
                for (Sticker candidate : stickers.values()) {
                    final RectF tile = tile(candidate);
                    if (tile != null && tile.contains(x, y)) {
                        if (allowed(candidate)) {
                            onArt = Math.abs(x - tile.centerX()) < tile.width() * 0.35f &&
                                Math.abs(y - tile.centerY()) < tile.height() * 0.35f;
                            touched = candidate;
                        }
                        break;
                    }
                }
            }
            // Only grid and resting card stickers can start a gesture; stickers in flight, homing
            // or being trashed are skipped.
            if (touched == null || (touched.state != 0 && touched.state != 2)) {
                touched = null;
                return false;
            }
            downX = x;
            downY = y;
            downTime = SystemClock.uptimeMillis();
            originalState = touched.state;
            originalX = touched.x.target;
            originalY = touched.y.target;
            originalAngle = touched.rotation.target;
            originalScale = touched.user.target;
            if (velocity != null) velocity.recycle();
            velocity = VelocityTracker.obtain();
            velocity.addMovement(event);
            // A touch on a handle starts rotating at once from the current rotation; other touches
            // wait 450 ms on the card or 500 ms in the grid for a long press.
            if (handling) {
                knobAngle = knobDistance = Float.NaN;
                knobTotal = 0;
                knobBase = touched.rotation.target;
                snapped = false;
                touched.z = ++z;
                rotate(touched, x, y);
            } else {
                postDelayed(longPress, fromCard ? 450 : 500);
            }
            if (fromCard) {
                ownsTouch = true;
                getParent().requestDisallowInterceptTouchEvent(true);
                wake();
                return true;
            }
            pending = true;
            postDelayed(pickUp, PICKUP_MS);
            return false;
        }
        // Later events matter only while the gesture is owned or pending.
        if (!ownsTouch && !pending) return false;
        if (velocity != null) velocity.addMovement(event);
        // Lifting just the tracked finger ends the gesture, as an up does.
        final boolean primaryUp = action == MotionEvent.ACTION_POINTER_UP &&
            event.getPointerId(event.getActionIndex()) == pointerId;
        final int index = event.findPointerIndex(pointerId);
        // If the tracked pointer has vanished from the event, the gesture is dropped: abandoned
        // while pending, finished as cancelled otherwise.
        if (index < 0) {
            if (pending) abandon();
            else finishTouch(true, 0, 0);
            return true;
        }
        final float x = event.getX(index), y = event.getY(index);

        // While pending, moving past the touch slop on the art of a grid sticker claims the touch
        // and starts a drag at once; moving anywhere else, or lifting, abandons it so the list
        // keeps the gesture.
        if (pending) {
            if (action == MotionEvent.ACTION_MOVE &&
                Utilities.dist(x, y, downX, downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                if (onArt && touched.state == 0) {
                    claim();
                    startDrag(touched, x, y);
                    drag(touched, x, y);
                    wake();
                    return true;
                }
                abandon();
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || primaryUp) {
                abandon();
            }
            return false;
        }
        if (action == MotionEvent.ACTION_MOVE && touched != null) {
            if (holding || handling) {
                rotate(touched, x, y);
            } else if (Utilities.dist(x, y, downX, downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                removeCallbacks(longPress);
                if (!dragging && (fromCard || touched.state == 0)) startDrag(touched, x, y);
                if (dragging) drag(touched, x, y);
            }
            wake();
        }
        // Velocity is in pixels per second for the tracked pointer and drives flings in
        // finishTouch.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || primaryUp) {
            float vx = 0, vy = 0;
            if (velocity != null) {
                velocity.computeCurrentVelocity(1000);
                vx = velocity.getXVelocity(pointerId);
                vy = velocity.getYVelocity(pointerId);
            }
            finishTouch(action == MotionEvent.ACTION_CANCEL, vx, vy);
        }
        return true;
    }

    /**
     * Ends the pending phase and takes the gesture: the host cancels child touches so the cell
     * does not also react, and the parent stops intercepting.
     */
    private void claim() {
        pending = false;
        ownsTouch = true;
        removeCallbacks(pickUp);
        host.cancelChildTouches();
        getParent().requestDisallowInterceptTouchEvent(true);
    }

    /**
     * Drops a pending grid press without side effects, so the list handles the gesture.
     */
    private void abandon() {
        pending = false;
        removeCallbacks(pickUp);
        removeCallbacks(longPress);
        touched = null;
        if (velocity != null) {
            velocity.recycle();
            velocity = null;
        }
        wake();
    }

    /**
     * User scale when the current rotate gesture took its first sample.
     */
    private float knobScale;

    /**
     * Turns a finger position into scale and rotation around the sticker centre in overlay
     * coordinates. A handle scales by distance ratio: starting 100 px out at scale 1 and moving to
     * 120 px gives 1.2. A long-press hold scales linearly, each extra dp(110) adding MAX_SCALE
     * minus min. Scale is clamped between a 32 dp edge and MAX_SCALE.
     */
    private void rotate(Sticker s, float x, float y) {
        float[] center = root(s.x.value, s.y.value);
        float distance = Utilities.dist(x, y, center[0], center[1]);
        if (Float.isNaN(knobDistance)) {
            knobDistance = distance;
            knobScale = s.user.target;
        }
        // Once the finger moves more than 5 dp, realSize springs to 1, which removes the press
        // growth in drawing so the sticker shows its real size.
        if (Math.abs(distance - knobDistance) > dp(5)) s.realSize.with(700, 1f).to(1);
        final float min = dp(32) / size();
        float scale = handling ?
            knobScale * distance / Math.max(1, knobDistance) :
            knobScale + (distance - knobDistance) / dp(110) * (MAX_SCALE - min);
        s.user.with(900, 1f).to(Math.max(min, Math.min(MAX_SCALE, scale)));
        // Within 14 dp of the centre the angle is unreliable, so the previous sample is dropped
        // and the next one starts fresh without adding a jump.
        if (distance < dp(14)) {
            knobAngle = Float.NaN;
            return;
        }
        float angle = (float) Math.toDegrees(Math.atan2(y - center[1], x - center[0]));
        if (!Float.isNaN(knobAngle)) {
            // The step is wrapped to [-180, 180] so crossing the atan2 seam at ±180 does not add a
            // whole turn; knobTotal itself is unbounded.
            knobTotal += angle(angle - knobAngle);
        }
        knobAngle = angle;
        float pending = knobBase + knobTotal;
        // snaps to right angles within 5 degrees
        float near = Math.round(pending / 90) * 90;
        boolean snap = Math.abs(pending - near) < 5;
        if (snap && !snapped) performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
        snapped = snap;
        s.rotation.with(900, 0.95f).to(snap ? near : pending);
    }

    /**
     * Wraps degrees into [-180, 180]: 270 becomes -90, -190 becomes 170, 540 becomes 180.
     */
    private static float angle(float value) {
        value %= 360;
        if (value > 180) value -= 360;
        if (value < -180) value += 360;
        return value;
    }

    /**
     * Turns a press into a drag. The first drag ends the hint for good. A card sticker keeps its
     * current centre; a grid sticker starts at its tile centre, scaled to the tile's art with no
     * border, and the host brings the card into view. Springs are set, not animated, to the start
     * point so the sticker does not jump, then lift and border animate in.
     */
    private void startDrag(Sticker s, float x, float y) {
        selected = null;
        dragging = true;
        peeled = originalState == 2;
        if (hintOn) {
            hintDragOn = s == hintSticker && !peeled;
            hintWanted = false;
            hintOn = false;
            MessagesController.getGlobalMainSettings().edit()
                .putBoolean("walletcardstickerhint", true).apply();
        }
        if (s.perched) {
            s.perched = false;
            s.user.with(420, 0.80f).to(1);
        }
        final WalletGiftCell sourceCell = cell(s);
        if (sourceCell != null) sourceCell.animate().scaleX(1).scaleY(1).setDuration(220).start();
        overBin = false;
        float[] center;
        if (peeled) {
            center = root(s.x.value, s.y.value);
        } else {
            final RectF tile = tile(s);
            if (tile == null) return;
            center = new float[] {tile.centerX(), tile.centerY()};
            s.scale.with(500, 0.75f).set(tile.width() * artShare(s) / size());
            s.border.set(0);
            host.bringCard();
        }
        s.x.with(1100, 0.9f).set(center[0]);
        s.y.with(1100, 0.9f).set(center[1]);
        s.state = 3;
        s.z = ++z;
        s.border.to(1);
        s.lift.with(320, .75f).to(1);
        s.press.set(0);
        // Offset from finger to sticker centre; drag() shrinks it by 10% per move, so the sticker
        // slides under the finger.
        dragX = center[0] - x;
        dragY = center[1] - y;
        bin.to(peeled ? 1 : 0);
        performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
    }

    /**
     * Moves a dragged sticker to the finger. After ten moves 0.9^10 ≈ 35% of the offset remains.
     * Over the bin (a card sticker outside the face, within 78 dp of the bin centre) it parks
     * above the bin icon at 38 dp. Inside the card it shows at card size; outside, at grid art
     * size, both enlarged by 1.24.
     */
    private void drag(Sticker s, float x, float y) {
        dragX *= 0.9f;
        dragY *= 0.9f;
        final float[] local = local(x + dragX, y + dragY);
        final boolean inside = local[0] >= 0 && local[0] <= width && local[1] >= 0 && local[1] <= height;
        final boolean over = peeled && !inside && Utilities.dist(x, y, getWidth() / 2f, binY()) < dp(78);
        if (over != overBin) performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
        overBin = over;
        bin.to(peeled && !inside ? 1 : 0);
        binHover.to(over ? 1 : 0);
        s.x.to(over ? binIconX() : x + dragX);
        s.y.to(over ? binY() - dp(46) : y + dragY);
        final RectF tile = tile(s);
        final float art = tile == null ? size() : tile.width();
        s.scale.to(over ? dp(38) / size() : (inside ? 1 : art * 0.77f / size()) * 1.24f);
        // A card sticker turns back to its original angle inside the card and to level outside,
        // along the shortest way.
        if (peeled) {
            s.rotation.with(260, 0.9f)
                .to(s.rotation.value + angle((inside ? originalAngle : 0) - s.rotation.value));
        }
    }

    /**
     * Lets the host know this view holds the gesture.
     */
    boolean isInteracting() {
        return ownsTouch;
    }

    /**
     * Ends a gesture. A cancelled card drag returns to its saved spot, a cancelled grid drag goes
     * home, a drop on the bin trashes the sticker, and other drops land or go home. Taps open the
     * collectible from the grid or select a card sticker; holds and handle drags just release the
     * press.
     */
    private void finishTouch(boolean cancel, float vx, float vy) {
        getParent().requestDisallowInterceptTouchEvent(false);
        removeCallbacks(longPress);
        removeCallbacks(pickUp);
        releaseVelocityY = vy;
        if (dragging) host.onDragFinished();

        final Sticker s = touched;
        if (s != null) {
            final WalletGiftCell cell = cell(s);
            if (cell != null) {
                cell.animate().scaleX(1.0f).scaleY(1.0f)
                    .setDuration(220).start();
            }
            if (dragging) {
                // place() with the snapshot flies the sticker back, starting from its current
                // point in face coordinates.
                if (cancel && originalState == 2) {
                    float[] old = local(s.x.value, s.y.value);
                    s.user.to(originalScale);
                    s.rotation.to(originalAngle);
                    place(s, old, new float[] {originalX, originalY, originalScale}, false);
                } else if (cancel) {
                    home(s);
                } else if (overBin) {
                    s.state = 5;
                    s.z = ++z;
                    s.added = 0;
                    trashClosing = true;
                    trashFrame.set(Math.max(30, trashFrame.value));

                    s.x.with(500, 0.9f).to(binIconX());
                    s.y.with(500, 0.9f).to(binY());
                    s.scale.with(240, 0.95f).to(0);
                    s.lift.to(0);
                    s.rotation.to(0);
                    if (s.key.equals(styleKey)) clearStyle();
                    performHapticFeedback(HapticFeedbackConstants.CONFIRM);
                } else {
                    // A fast fling (over 700 dp/s) from the grid drops by momentum when it starts
                    // inside the card or moves upward faster than 600 dp/s: the aim is projected
                    // 80 ms ahead, clamped to the face, and fitting() finds a free spot near it. A
                    // slow release inside keeps the exact point; outside it goes home.
                    float[] local = local(s.x.value, s.y.value);
                    boolean inside = local[0] >= 0 && local[0] <= width && local[1] >= 0 && local[1] <= height;
                    boolean drop = !peeled && (float) Math.hypot(vx, vy) > dp(700) &&
                        (inside || vy < -dp(600));
                    float[] aim = inside ? fitting(s, local[0], local[1], false) : null;
                    if (drop) aim = fitting(s, Math.max(0, Math.min(width, local[0] + vx * 0.08f)),
                        Math.max(0, Math.min(height, local[1] + vy * 0.08f)), true);
                    if (aim != null) {
                        place(s, local, aim, false);
                    } else {
                        home(s);
                    }
                    // flewIn gives a harder landing with sparks in tick; a momentum drop also gets
                    // softer position springs.
                    if (aim != null) {
                        s.flewIn = drop;
                        if (drop) {
                            s.x.with(260, 0.8f);
                            s.y.with(260, 0.8f);
                        }
                    }
                }
            } else if (!holding && !handling) {
                if (!cancel) {
                    if (!fromCard) {
                         ((WalletActivity) fragment).openWalletCollectible(s.nft);
                    } else {
                        selected = s;
                        s.scale.velocity += 3;
                        s.z = ++z;

                        s.playOnce = true;
                        s.playStarted = false;
                        s.image.setAllowStartLottieAnimation(true);
                        s.image.startAnimation();

                        performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                    }
                }
            } else {
                // Releasing a hold lets the press spring settle back.
                s.press.with(380, 0.62f).to(0);
                // The target is wrapped after a hold and the value is kept beside it, so later
                // rotation targets stay within one turn.
                s.rotation.target = angle(s.rotation.target);
                s.rotation.value = s.rotation.target + angle(s.rotation.value - s.rotation.target);
            }
        }
        if (velocity != null) {
            velocity.recycle();
            velocity = null;
        }
        // Only moves, holds and handle drags can change the layout, so only they schedule a server
        // sync.
        if (s != null && (dragging || holding || handling)) changed();
        hintDragOn = peeled = overBin = handling = holding = dragging = pending = ownsTouch = false;
        touched = null;
        bin.to(0);
        binHover.to(0);
        save();
        wake();
    }

    /**
     * Card text and icon areas that stickers avoid, each grown by 1.2% of the width; the third
     * rect, which drawOnCard names the number mask, also reaches 3.5% of the width further left.
     */
    private ArrayList<RectF> obstacles() {
        final ArrayList<RectF> result = card.getStickerObstacles();
        final float pad = width * 0.012f;
        for (RectF r : result) r.inset(-pad, -pad);
        result.get(2).left -= width * 0.035f;
        return result;
    }

    /**
     * Distance from a point to a rectangle, zero inside it.
     */
    private static float distanceTo(RectF r, float x, float y) {
        return Utilities.dist(x, y,
            Math.max(r.left, Math.min(r.right, x)),
            Math.max(r.top, Math.min(r.bottom, y)));
    }

    // Scans the card on a grid and scores every spot by room, balance and distance to other stickers.
    private float[] fitting(Sticker self, float preferX, float preferY, boolean natural) {
        if (!natural) {
            self.perched = false;
            return new float[] {preferX, preferY, self.user.target};
        }
        final ArrayList<RectF> avoid = obstacles();
        final float min = dp(32) / size();
        final float baseScale = self.user.target;
        self.perched = false;
        final ArrayList<Sticker> placed = new ArrayList<>();
        for (Sticker other : stickers.values()) {
            if (other != self && other.onCard()) placed.add(other);
        }
        final boolean hasPrefer = !Float.isNaN(preferX) && !Float.isNaN(preferY);

        // With no target and an empty card, the hinted gift lands exactly where its outline was
        // shown.
        if (!hasPrefer && self == hintSticker && hintFit != null && placed.isEmpty()) {
            return hintFit.clone();
        }
        if (!hasPrefer) {
            preferX = width * 0.6f;
            preferY = height * 0.68f;
        }

        // The seed mixes the key, the sticker count and a time bucket of 0.4 s, so calls within
        // one bucket agree while later attempts vary.
        final long seed = self.key.hashCode() * 7919L + placed.size() * 31L + System.nanoTime() / 400_000_000L;
        final Random random = new Random(seed);
        // Each further placed sticker lowers the starting scale by 5 to 9%, down to 74% of the
        // base; with two placed and spacing 0.07 the cap is 0.86 of the base scale.
        final float spacing = 0.05f + random.nextFloat() * 0.04f;
        final float balanceX = width * (0.5f + (random.nextFloat() - 0.5f) * 0.08f);
        final float balanceY = height * (0.55f + (random.nextFloat() - 0.5f) * 0.08f);

        float bestScore = -Float.MAX_VALUE;
        float[] best = null;
        // Half of the smallest allowed edge, which is dp(16) whatever the card size, keeps the
        // search inside the card.
        final float margin = size() * min * 0.5f;
        for (float y = margin; y <= height - margin; y += dp(5)) {
            for (float x = margin; x <= width - margin; x += dp(5)) {
                final float fromEdge = Math.min(Math.min(x, width - x), Math.min(y, height - y));
                float scale = Math.min(Math.max(0.74f, 1 - placed.size() * spacing) * baseScale,
                    fromEdge / (size() * 0.5f));
                float nearestObstacle = Float.MAX_VALUE;
                for (RectF r : avoid) nearestObstacle = Math.min(nearestObstacle, distanceTo(r, x, y));
                scale = Math.min(scale, nearestObstacle / (size() * 0.44f));
                for (Sticker other : placed) {
                    final float gap = Utilities.dist(x, y, other.x.target, other.y.target);
                    scale = Math.min(scale, gap / (size() * 0.29f) - other.user.target);
                }
                // Within 14 dp of an edge the scale eases down by up to 10%, so stickers do not
                // touch the edge.
                scale *= 0.9f + 0.1f * Utilities.clamp01((fromEdge - size() * 0.5f * scale) / dp(14));
                if (scale < min) continue;

                float score;
                // The first sticker favours size and a spot near 60% across and 68% down, moved
                // 20% toward the requested point, with a few dp of jitter.
                if (placed.isEmpty()) {
                    final float deskX = width * 0.6f + (preferX - width * 0.6f) * 0.2f;
                    final float deskY = height * 0.68f + (preferY - height * 0.68f) * 0.2f;
                    score = 1.1f * size() * scale - 0.45f * Utilities.dist(x, y, deskX, deskY) +
                        dp(5) * random.nextFloat();
                } else {
                    float minGap = Float.MAX_VALUE;
                    float balance = x * scale * scale, balanceYSum = y * scale * scale, balanceW = scale * scale;
                    float align = 0;
                    for (Sticker other : placed) {
                        minGap = Math.min(minGap, Utilities.dist(x, y, other.x.target, other.y.target)
                            - size() * 0.40f * (other.user.target + scale));
                        final float weight = other.user.target * other.user.target;
                        balance += other.x.target * weight;
                        balanceYSum += other.y.target * weight;
                        balanceW += weight;
                        align += Math.max(0, 1f - Math.abs(other.x.target - x) / (size() * 0.12f));
                        align += Math.max(0, 1f - Math.abs(other.y.target - y) / (size() * 0.12f));
                    }
                    // Overlap (negative gap) costs 2.5 times its size, while positive room counts
                    // only up to 0.3 of a sticker, so spreading far apart gains little. The score
                    // also rewards size and clearance, pulls the weighted centre of all stickers
                    // toward a jittered balance point, and penalises lining up with another
                    // sticker's x or y.
                    final float spread = minGap < 0 ? minGap * 2.5f : Math.min(minGap, size() * 0.3f);
                    score = 1.2f * spread + 0.9f * scale * size() + 0.2f * Math.min(Math.min(fromEdge, nearestObstacle), size()) -
                        0.35f * Utilities.dist(balance / balanceW, balanceYSum / balanceW, balanceX, balanceY) -
                        0.08f * align * size() - 0.04f * Utilities.dist(x, y, width * 0.5f, height * 0.55f) +
                        random.nextFloat() * dp(10) -
                        (hasPrefer ? 0.04f * Utilities.dist(x, y, preferX, preferY) : 0);
                }
                if (score > bestScore) {
                    bestScore = score;
                    best = new float[] {x, y, scale};
                }
            }
        }
        return best;
    }

    /**
     * Throws a grid sticker onto the card: the host shows the card for 2600 ms, fitting() picks a
     * spot, and the sticker starts at its tile centre at tile art size before flying. When there
     * is no spot or no visible tile the cell wiggles 3° and the sticker stays in the grid, which
     * toggleColor checks.
     */
    private void toss(Sticker s) {
        host.showCardFor(2600);
        if (!geometry()) return;
        float[] spot = fitting(s, Float.NaN, Float.NaN, true);
        final RectF tile = tile(s);
        if (spot == null || tile == null) {
            final WalletGiftCell cell = cell(s);
            if (cell != null) {
                cell.animate().rotation(3).setDuration(90)
                    .withEndAction(() -> cell.animate().rotation(0).setDuration(120).start()).start();
            }
            return;
        }
        s.scale.set(tile.width() * artShare(s) / size());
        s.border.set(0);
        s.lift.set(1);
        place(s, local(tile.centerX(), tile.centerY()), spot, true);
        performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
    }

    /**
     * Starts the flight to a card position given as [x, y, scale] in face coordinates. A first
     * placement takes the next added number and may evict the oldest sticker. A toss uses softer
     * springs (150 instead of 500) for a longer flight. curl begins at 0.9 and flattens, with its
     * axis along the direction of travel, or straight down for moves under 6 dp.
     */
    private void place(Sticker s, float[] from, float[] to, boolean toss) {
        if (s.added == 0) {
            s.added = ++addedCounter;
            evictOverLimit(s);
        }
        s.state = 1;
        s.slapped = false;
        s.ring = false;
        s.contact = false;
        s.flewIn = toss;
        s.tossed = toss;
        s.z = ++z;
        s.arcX.set(0);
        s.arcY.set(0);
        s.x.with(toss ? 150 : 500, toss ? .82f : 1f).set(from[0]).to(to[0]);
        s.y.with(toss ? 150 : 500, toss ? .82f : 1f).set(from[1]).to(to[1]);
        s.user.to(to[2]);
        s.scale.with(300, 0.5f).to(1);
        s.lift.with(toss ? 110 : 150, .9f).to(0);
        s.border.to(1);
        s.press.to(0);
        final float dx = to[0] - from[0], dy = to[1] - from[1];
        final float length = Math.max(1, (float) Math.hypot(dx, dy));
        s.curlX = length > dp(6) ? dx / length : 0;
        s.curlY = length > dp(6) ? dy / length : 1;
        s.curl.set(0.9f).to(0);
        // A toss kicks the arc springs with velocity across the travel direction, plus some upward
        // bias, so they swing out and settle back to zero, giving a curved path that bows away
        // from the direction of travel.
        if (toss) {
            // the flight bows sideways, away from the direction of travel
            float bow = Math.min(dp(110), 0.32f * length);
            float side = dx < 0 ? bow : -bow;
            s.arcX.set(0).velocity = -dy / length * side * 20;
            s.arcY.set(0).velocity = (dx / length * side - bow * 0.5f) * 20;
        }
        save();
        wake();
    }

    /**
     * Counts other stickers on the card; with ten or more, sends home the oldest by added number
     * until nine remain, so the new one makes ten. With 10 others the loop runs once; with 11 it
     * runs twice.
     */
    private void evictOverLimit(Sticker placed) {
        ArrayList<Sticker> others = new ArrayList<>();
        for (Sticker other : stickers.values()) {
            if (other != placed && other.onCard()) others.add(other);
        }
        if (others.size() < MAX_CARD_STICKERS) return;
        others.sort(Comparator.comparingLong(it -> it.added));
        for (int i = 0; i <= others.size() - MAX_CARD_STICKERS; i++) {
            final Sticker oldest = others.get(i);
            if (host.isCardShown()) home(oldest);
            else snapHome(oldest);
        }
        changed();
    }

    /**
     * Starts the flight back to the grid. Card positions are mapped into overlay coordinates
     * first, because the flight is drawn by this view. The start pose is recorded for tick to
     * interpolate; the flight lasts 0.32 s after a fast downward fling and 0.44 s otherwise. The
     * cell's running animation is stopped and its drawn scale taken as the start.
     */
    private void home(Sticker s) {
        s.added = 0;
        if (s.key.equals(styleKey)) clearStyle();
        if (s.onCard()) {
            float[] root = root(s.x.value, s.y.value);
            s.x.set(root[0]);
            s.y.set(root[1]);
        }
        s.state = 4;
        s.homeT = 0;
        s.homeX = s.x.value;
        s.homeY = s.y.value;
        s.homeScale = s.scale.value * s.user.value;
        s.homeAngle = s.rotation.value;
        s.homeDuration = releaseVelocityY > dp(650) ? 0.32f : 0.44f;
        releaseVelocityY = 0;
        WalletGiftCell cell = cell(s);
        if (cell != null) {
            cell.animate().cancel();
            cell.takeDrawnScale();
        }
        s.homeCell = cell != null ? cell.getScaleX() : 1;
        final RectF tile = tile(s);
        if (tile != null) {
            float dx = tile.centerX() - s.homeX, dy = tile.centerY() - s.homeY;
            float length = (float) Math.hypot(dx, dy);
            // Points the curl toward the tile, or straight down when the tile is within 6 dp.
            s.curlX = length > dp(6) ? dx / length : 0;
            s.curlY = length > dp(6) ? dy / length : 1;
        }
        s.press.set(0);
        s.user.set(1);
        s.z = ++z;
        save();
        wake();
    }

    /**
     * Puts a sticker back in the grid with neutral springs and restores its cell's scale at once.
     */
    private void back(Sticker s) {
        s.state = 0;
        s.added = 0;
        s.scale.set(1);
        s.user.set(1);
        s.rotation.set(0);
        s.border.set(0);
        s.lift.set(0);
        s.curl.set(0);
        WalletGiftCell cell = cell(s);
        if (cell != null) {
            cell.animate().cancel();
            cell.setScaleX(1);
            cell.setScaleY(1);
        }
    }

    /**
     * The shown style becomes the old one and reveal restarts at 0; a null style keeps the
     * previous wipe origin.
     */
    private void startReveal(Sticker style, boolean fade) {
        oldStyle = shownStyle;
        shownStyle = style;
        reveal = 0;
        fadeReveal = fade;
        if (style != null) {
            revealX = style.x.target / width;
            revealY = style.y.target / height;
        }
        wake();
    }

    /**
     * Removes the colour with a fade and persists and syncs the change.
     */
    private void clearStyle() {
        pendingStyle = styleKey = null;
        startReveal(null, true);
        save();
        changed();
    }

    /**
     * Writes each on-card sticker as JSON with position as fractions of the face, rotation target,
     * user scale and the perched flag; other stickers lose their entry. Skipped before layout,
     * since the fractions would divide by zero.
     */
    private void save() {
        if (readOnly) return;
        if (width <= 0 || height <= 0) return;
        SharedPreferences.Editor edit = prefs.edit();
        for (Sticker s : stickers.values()) {
            if (s.onCard()) {
                try {
                    JSONObject params = new JSONObject();
                    params.put("x", s.x.target / width);
                    params.put("y", s.y.target / height);
                    params.put("r", s.rotation.target);
                    params.put("s", s.user.target);
                    params.put("q", s.perched);
                    edit.putString(s.key, params.toString());
                } catch (Exception ignore) {}
            } else {
                edit.remove(s.key);
            }
        }
        if (styleKey == null) {
            edit.remove("style");
        } else {
            edit.putString("style", styleKey);
        }
        edit.apply();
    }

    /**
     * Runs once per sticker from tick, after geometry is known. When a server card is known its
     * coordinates win, and only the local perched flag is kept; a sticker absent there stays in
     * the grid. Without server data the JSON from save() is used. A styled sticker shows its
     * colour at once, with no reveal.
     */
    private void restore(Sticker s) {
        if (s.restored) return;
        s.restored = true;
        String stored = readOnly ? null : prefs.getString(s.key, null);
        if (serverCard != null) {
            TL_wallet.cardSticker stored2 = serverSticker(s.key);
            if (stored2 != null) {
                boolean perched = false;
                if (stored != null) {
                    try { perched = new JSONObject(stored).optBoolean("q"); } catch (Exception ignore) {}
                }
                putOnCard(s, stored2.coordinates, perched);
            }
            return;
        }
        if (stored == null) return;
        try {
            JSONObject params = new JSONObject(stored);
            s.user.set((float) params.optDouble("s", 1));
            s.rotation.set((float) params.optDouble("r", 0));
            s.perched = params.optBoolean("q");
            float[] pos = {(float) params.getDouble("x") * width, (float) params.getDouble("y") * height, s.user.target};
            s.x.set(pos[0]);
            s.y.set(pos[1]);
            s.user.set(pos[2]);
            s.state = 2;
            s.z = ++z;
            s.border.set(1);
            if (s.added == 0) s.added = ++addedCounter;
            if (s.key.equals(styleKey)) {
                shownStyle = oldStyle = s;
                reveal = 1;
                applyStyle();
            }
        } catch (Exception ignore) {}
    }

    /**
     * Server coordinates are percentages of the face: x 50 is half the width, and w 23.1 gives
     * user scale 1 because SHARE × 100 is 23.1. Transient springs reset so the sticker rests in
     * the card state.
     */
    private void putOnCard(Sticker s, TL_stories.MediaAreaCoordinates coordinates, boolean perched) {
        s.user.set((float) (coordinates.w / (SHARE * 100f)));
        s.rotation.set(angle((float) coordinates.rotation));
        s.perched = perched;
        s.x.set((float) coordinates.x / 100f * width);
        s.y.set((float) coordinates.y / 100f * height);
        s.scale.set(1);
        s.lift.set(0);
        s.curl.set(0);
        s.arcX.set(0);
        s.arcY.set(0);
        s.press.set(0);
        s.state = 2;
        s.z = ++z;
        s.border.set(1);
        if (s.added == 0) s.added = ++addedCounter;
        if (s.key.equals(styleKey)) {
            shownStyle = oldStyle = s;
            reveal = 1;
            applyStyle();
        }
    }

    /**
     * Uses the cached full user if present, otherwise loads it and applies the card on the UI
     * thread; a user without a card is treated as an empty one. cardLoadedAt marks when the data
     * arrived for sync()'s reconcile.
     */
    private void loadCard() {
        int account = fragment.getCurrentAccount();
        MessagesController controller = MessagesController.getInstance(account);
        long self = UserConfig.getInstance(account).getClientUserId();
        TLRPC.UserFull full = controller.getUserFull(self);
        if (full != null) {
            cardLoadedAt = SystemClock.elapsedRealtime();
            applyCard(full.wallet_card != null ? full.wallet_card : new TL_wallet.card());
            return;
        }
        controller.loadFullUser(controller.getUser(self), 0, true, user -> AndroidUtilities.runOnUIThread(() -> {
            if (disposed || user == null) return;
            cardLoadedAt = SystemClock.elapsedRealtime();
            applyCard(user.wallet_card != null ? user.wallet_card : new TL_wallet.card());
        }));
    }

    /**
     * Linear search of the server card for a sticker with this address.
     */
    private TL_wallet.cardSticker serverSticker(String address) {
        if (serverCard == null || serverCard.stickers == null) return null;
        for (TL_wallet.cardSticker it : serverCard.stickers) {
            if (it.nft != null && address.equals(it.nft.address)) return it;
        }
        return null;
    }

    /**
     * Always records the server card and its signature, but leaves local stickers alone while a
     * local edit is queued, a request is in flight or a gesture is held. Otherwise it moves each
     * restored, resting sticker to its server spot or sends it home when absent, restacks them in
     * server order, and starts a reveal if the colour changed. Read-only mode just shows the
     * backdrop.
     */
    private void applyCard(TL_wallet.card card) {
        serverCard = card;
        serverSignature = signature(card);
        if (dirty || syncRequestId != 0) return;
        if (ownsTouch) return;
        final String nextKey = card.bg_nft_item == null ? null : card.bg_nft_item.address;
        final boolean styleChanged = !TextUtils.equals(nextKey, styleKey);
        if (styleChanged) {
            styleKey = nextKey;
            pendingStyle = null;
        }
        if (card.stickers != null) {
            for (TL_wallet.cardSticker it : card.stickers) {
                if (it.nft != null && it.nft.gift != null) ensure(it.nft);
            }
        }
        if (readOnly) {
            final TL_wallet.nftItem backdrop = card.bg_nft_item;
            shownStyle = oldStyle = backdrop != null && backdrop.gift != null ? ensure(backdrop) : null;
            reveal = 1;
            applyStyle();
            wake();
            return;
        }
        if (!geometry()) {
            wake();
            return;
        }
        applying = true;
        for (Sticker s : ordered()) {
            // Unrestored stickers are left for restore(), which reads serverCard; moving, homing
            // and trashed ones finish their animation first.
            if (!s.restored || s.state == 3 || s.state == 4 || s.state == 5) continue;
            TL_wallet.cardSticker stored = serverSticker(s.key);
            if (stored != null) {
                // Comparing the two-decimal strings ignores float noise below what the server
                // stores.
                if (!s.onCard() || !coordinates(s).equals(format(stored.coordinates))) {
                    putOnCard(s, stored.coordinates, s.perched);
                }
            } else if (s.onCard()) {
                home(s);
            }
        }
        // Raising z in server order makes the server's list order the stacking order, which also
        // keeps localSignature in the same order as signature().
        if (card.stickers != null) {
            for (TL_wallet.cardSticker it : card.stickers) {
                Sticker s = it.nft == null ? null : stickers.get(it.nft.address);
                if (s != null && s.state == 2) s.z = ++z;
            }
        }
        if (styleChanged) {
            Sticker style = styleKey == null ? null : stickers.get(styleKey);
            if (style != null && style.onCard()) startReveal(style, false);
            else startReveal(null, true);
        }
        applying = false;
        save();
        wake();
    }

    /**
     * Debounces syncing: each call restarts a 1.5 s wait before sendCard.
     */
    private void changed() {
        if (readOnly || applying) return;
        dirty = true;
        AndroidUtilities.cancelRunOnUIThread(sendCard);
        AndroidUtilities.runOnUIThread(sendCard, 1500);
    }

    /**
     * Sends the on-card layout in z order. A disposed view sends at once; otherwise it needs no
     * held touch and a laid-out card, or retries in 1 s. Nothing is sent when the layout matches
     * serverSignature. The cached user is updated first with the expected card. On success, edits
     * made meanwhile are resent against the reply; otherwise the reply is applied. On failure the
     * cached card is restored and the server layout re-applied.
     */
    private void sendCard() {
        if (!dirty || syncRequestId != 0) return;
        if (disposed || !ownsTouch && geometry()) {
            TL_wallet.setCardStickers req = new TL_wallet.setCardStickers();
            for (Sticker s : ordered()) {
                if (!s.onCard()) continue;
                TL_wallet.inputWalletCardSticker sticker = new TL_wallet.inputWalletCardSticker();
                sticker.nft_address = s.key;
                sticker.coordinates = toCoordinates(s);
                req.stickers.add(sticker);
                // The colour is sent only for a sticker still on the card that is allowed to
                // colour it.
                if (s.key.equals(styleKey) && colorAllowed(s)) req.bg_nft_address = s.key;
            }
            if (localSignature().equals(serverSignature)) {
                dirty = false;
                return;
            }
            dirty = false;
            final int account = fragment.getCurrentAccount();
            final TL_wallet.card previous = serverCard;
            updateUserFull(account, localCard(req));
            syncRequestId = ConnectionsManager.getInstance(account).sendRequestTyped(req,
                AndroidUtilities::runOnUIThread, (res, err) -> {
                    syncRequestId = 0;
                    if (res != null) {
                        updateUserFull(account, res);
                        if (disposed) return;
                        if (dirty) {
                            serverCard = res;
                            serverSignature = signature(res);
                            sendCard();
                        } else {
                            applyCard(res);
                        }
                    } else {
                        if (previous != null) updateUserFull(account, previous);
                        if (disposed) return;
                        if (err != null) BulletinFactory.of(fragment).showForError(err);
                        // Not owned triggers a fresh collectibles list, which sync() then uses to
                        // drop the missing stickers.
                        if (err != null && "WALLET_NFT_NOT_OWNED".equals(err.text)) {
                            notOwnedReported = true;
                            GramWallet.getInstance(account).getCollectibles().invalidate();
                        }
                        dirty = false;
                        if (serverCard != null) applyCard(serverCard);
                    }
                });
            return;
        }
        AndroidUtilities.runOnUIThread(sendCard, 1000);
    }

    /**
     * Builds the card the request should produce, for the cached user; address and balance come
     * from the last server card.
     */
    private TL_wallet.card localCard(TL_wallet.setCardStickers req) {
        TL_wallet.card card = new TL_wallet.card();
        if (serverCard != null) {
            card.address = serverCard.address;
            card.balance = serverCard.balance;
        }
        for (TL_wallet.inputWalletCardSticker stored : req.stickers) {
            Sticker s = stickers.get(stored.nft_address);
            if (s == null || s.nft == null) continue;
            TL_wallet.cardSticker it = new TL_wallet.cardSticker();
            it.nft = s.nft;
            it.coordinates = stored.coordinates;
            card.stickers.add(it);
            if (stored.nft_address.equals(req.bg_nft_address)) card.bg_nft_item = s.nft;
        }
        return card;
    }

    /**
     * Does nothing when the full user is not cached; otherwise stores the card and persists it.
     */
    private static void updateUserFull(int account, TL_wallet.card card) {
        long self = UserConfig.getInstance(account).getClientUserId();
        TLRPC.UserFull full = MessagesController.getInstance(account).getUserFull(self);
        if (full == null) return;
        full.wallet_card = card;
        MessagesStorage.getInstance(account).updateUserInfo(full, false);
    }

    /**
     * Converts a sticker to server percentages rounded to two decimals. w and h come from the same
     * pixel edge, so on a 300 × 183 face a scale-1 sticker (69.3 px) gives w 23.1 and h 37.87.
     * Rotation is normalised to [0, 360), so -90 becomes 270.
     */
    private TL_stories.MediaAreaCoordinates toCoordinates(Sticker s) {
        TL_stories.TL_mediaAreaCoordinates stored = new TL_stories.TL_mediaAreaCoordinates();
        float px = size() * s.user.target;
        stored.x = round(s.x.target / width * 100);
        stored.y = round(s.y.target / height * 100);
        stored.w = round(px / width * 100);
        stored.h = round(px / height * 100);
        float rotation = s.rotation.target % 360;
        if (rotation < 0) rotation += 360;
        stored.rotation = round(rotation);
        return stored;
    }

    /**
     * Rounds to two decimals: 12.3456 becomes 12.35.
     */
    private static double round(float value) {
        return Math.round(value * 100) / 100.0;
    }

    private String coordinates(Sticker s) {
        return format(toCoordinates(s));
    }

    /**
     * String key used for change detection; it leaves out h, which follows from w and the face
     * shape.
     */
    private static String format(TL_stories.MediaAreaCoordinates m) {
        if (m == null) return "";
        return String.format(Locale.US, "%.2f,%.2f,%.2f,%.2f", m.x, m.y, m.w, m.rotation % 360);
    }

    /**
     * Same format as signature(card), key:x,y,w,r; entries followed by bg:, so equal strings mean
     * equal layout, order and colour.
     */
    private String localSignature() {
        StringBuilder s = new StringBuilder();
        String bg = null;
        for (Sticker it : ordered()) {
            if (!it.onCard()) continue;
            s.append(it.key).append(':').append(coordinates(it)).append(';');
            if (it.key.equals(styleKey) && colorAllowed(it)) bg = it.key;
        }
        return s.append("bg:").append(bg).toString();
    }

    private static String signature(TL_wallet.card card) {
        StringBuilder s = new StringBuilder();
        if (card.stickers != null) {
            for (TL_wallet.cardSticker it : card.stickers) {
                if (it.nft != null) {
                    s.append(it.nft.address).append(':').append(format(it.coordinates)).append(';');
                }
            }
        }
        return s.append("bg:").append(card.bg_nft_item == null ? null : card.bg_nft_item.address).toString();
    }

    private boolean trashClosing;

    /**
     * Packs 18 floats for the card: old and new palette triples, wipe origin, eased progress and
     * the fade flag, then each backdrop through putBackdrop. A fade eases with smoothstep and a
     * wipe with an ease-out quartic: at reveal 0.5 the fade gives 0.5 and the wipe 1 - 0.5⁴ =
     * 0.9375.
     */
    private void applyStyle() {
        float[] older = WalletGiftPalette.of(oldStyle == null ? null : oldStyle.backdrop);
        float[] newer = WalletGiftPalette.of(shownStyle == null ? null : shownStyle.backdrop);
        float progress = fadeReveal ? reveal * reveal * (3 - 2 * reveal) :
            1 - (float) Math.pow(1 - reveal, 4);
        float[] uniforms = new float[18];
        float[] head = {
            older[0], older[1], older[2],
            newer[0], newer[1], newer[2],
            revealX, revealY, progress,
            fadeReveal ? 1 : 0
        };
        System.arraycopy(head, 0, uniforms, 0, head.length);
        WalletGiftPalette.putBackdrop(uniforms, 0, oldStyle == null ? null : oldStyle.backdrop);
        WalletGiftPalette.putBackdrop(uniforms, 1, shownStyle == null ? null : shownStyle.backdrop);
        card.setStickerStyle(uniforms);
    }

    /**
     * Time of the previous tick; 0 makes the next tick assume a 1/60 s step.
     */
    private long lastFrame;

    /**
     * Coalesces requests into one tick on the next animation frame.
     */
    private void wake() {
        if (disposed || !isAttachedToWindow()) return;
        removeCallbacks(tick);
        postOnAnimation(tick);
    }

    /**
     * Per-frame driver: restores and steps each sticker, runs landing, homing and trash logic,
     * steps sparks, ripples, the reveal and the bin, pushes card effects and cell state, and
     * repaints all three surfaces. It keeps rescheduling while anything moves, a ripple lives or a
     * touch is held.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (disposed || !isAttachedToWindow()) return;
            final long now = SystemClock.uptimeMillis();
            // Capping the step at 32 ms keeps springs from leaping after a stall.
            final float dt = lastFrame == 0 ? 1 / 60f : Math.min(0.032f, (now - lastFrame) / 1000f);
            lastFrame = now;
            if (!geometry()) return;
            boolean moving = false;
            for (Sticker s : stickers.values()) {
                restore(s);
                if (s.onCard()) s.bitmap();
                for (Spring spring : s.springs) moving |= spring.step(dt);
                // A flight adds a ripple when it comes within 24 dp and lift drops below 0.36,
                // then makes contact at 12 dp and lift below 0.22.
                if (s.state == 1) {
                    float distance = Utilities.dist(s.x.value + s.arcX.value, s.y.value + s.arcY.value,
                        s.x.target, s.y.target);
                    if (!s.ring && s.lift.value < 0.36f && distance < dp(24)) {
                        s.ring = true;
                        ripples.add(new Ripple(s.x.target, s.y.target));
                    }
                    if (!s.contact && s.lift.value < 0.22f && distance < dp(12)) {
                        s.contact = true;
                        s.impact.set(1f).to(0);
                        squash.with(s.flewIn ? 420 : 260, s.flewIn ? 0.38f : 0.85f).velocity -= s.flewIn ? 0.75f : 0.28f;
                        // Kicks grow with the landing's offset from the card centre: a thrown
                        // sticker at 90% of the width adds 0.8 × 3.4 = 2.72 to kickH's velocity.
                        kickH.velocity += (s.x.target / width - 0.5f) * 2 * (s.flewIn ? 3.4f : 1.4f);
                        kickV.velocity += (s.y.target / height - 0.5f) * 2 * (s.flewIn ? 3.4f : 1.4f);
                        if (s.flewIn) spawnSparks(s.x.target, s.y.target);
                        if (s.key.equals(pendingStyle)) {
                            startReveal(s, false);
                            pendingStyle = null;
                        }
                    }
                    // The slap dip and haptic happen once, when the curl has mostly flattened.
                    if (!s.slapped && s.curl.value < 0.30f) {
                        s.slapped = true;
                        s.scale.velocity -= 1.4f;
                        performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                    }
                    // The flight settles into the card state once within 0.5 px of its target with
                    // its scale at rest; the springs are snapped so no drift remains.
                    if (s.slapped && distance < 0.5f && Math.abs(s.scale.value - 1) < 0.004f && Math.abs(s.scale.velocity) < 0.02f) {
                        s.state = 2;
                        s.x.set(s.x.target);
                        s.y.set(s.y.target);
                    }
                    moving = true;
                } else if (s.state == 4) {
                    // Home flight: t runs from 0 to 1 over homeDuration, and v = 1 - (1 - t)²
                    // eases out. The cell's scale returns to 1 over the first half with a
                    // smoothstep.
                    s.homeT = Math.min(1f, s.homeT + dt / s.homeDuration);
                    float t = s.homeT;
                    float v = 1 - (1 - t) * (1 - t);
                    WalletGiftCell cell = cell(s);
                    float back = cell != null ? AndroidUtilities.lerp(s.homeCell, 1f, Utilities.clamp01(t / 0.5f) * Utilities.clamp01(t / 0.5f) * (3 - 2 * Utilities.clamp01(t / 0.5f))) : 1;
                    if (cell != null) {
                        cell.setScaleX(back);
                        cell.setScaleY(back);
                    }
                    RectF tile = tile(s);
                    // With no visible tile the sticker just shrinks to nothing over the flight.
                    if (tile == null) {
                        s.scale.set(s.homeScale * (1 - v));
                    } else {
                        float bow = (float) Math.sin(v * Math.PI);
                        float mid = Math.min(dp(90), Utilities.dist(tile.centerX(), tile.centerY(), s.homeX, s.homeY) * 0.28f);
                        s.x.set(AndroidUtilities.lerp(s.homeX, tile.centerX(), v));
                        // The path rises by 2v(1 - v)·mid, highest at v = 0.5 with mid/2, where
                        // mid is 28% of the distance but no more than 90 dp.
                        s.y.set(AndroidUtilities.lerp(s.homeY, tile.centerY(), v) - 2 * v * (1 - v) * mid);
                        // The end size is the tile art divided by the cell's current scale, then
                        // multiplied by that scale as v grows, so the sticker matches the cell as
                        // drawn; it swells 5% mid-flight, unwinds rotation the short way, and
                        // fades its border between v 0.35 and 0.75.
                        float target = tile.width() / back * artShare(s) / size();
                        s.scale.set(AndroidUtilities.lerp(s.homeScale, target, v) * (1 + 0.05f * bow) * AndroidUtilities.lerp(1, back, v));
                        s.lift.set(0.8f * bow);
                        s.rotation.set(s.homeAngle + angle(-s.homeAngle) * v);
                        s.border.set(Utilities.clamp01(1 - (v - 0.35f) / 0.4f));
                    }
                    if (t >= 1) {
                        back(s);
                        if (cell != null) {
                            cell.animate().scaleX(0.955f).scaleY(0.955f).setDuration(70).setInterpolator(null)
                                .withEndAction(() -> cell.animate().scaleX(1).scaleY(1).setDuration(260)
                                    .setInterpolator(new OvershootInterpolator(2f)).start()).start();
                        }
                    }
                    moving = true;
                } else if (s.state == 5) {
                    if (s.scale.value < 0.03f) back(s);
                    moving = true;
                }
                // The ribbon turns on once a sticker is on the card and off only back in the grid,
                // so it holds its last value during drags, home flights and trashing.
                if (s.onCard()) {
                    s.ribbonOn = true;
                } else if (s.state == 0) {
                    s.ribbonOn = false;
                }
                // Frame 2 or later marks that playback has begun; when the animation wraps back
                // below frame 2 with no press held it is stopped, so it plays one loop. A
                // tap-triggered play is kept until it has started.
                if (s.image.isLottieRunning()) {
                    RLottieDrawable lottie = s.image.getLottieAnimation();
                    final int frame = lottie == null ? 0 : lottie.getCurrentFrame();
                    if (frame >= 2) s.playStarted = true;
                    final boolean pinned = s.playOnce && !s.playStarted && s.state == 2;
                    if (s.press.target == 0 && !pinned && lottie != null && frame < 2) {
                        s.image.stopAnimation();
                        s.image.setAllowStartLottieAnimation(false);
                        s.playOnce = false;
                    }
                    moving = true;
                }
            }

            moving |= stepHint(dt);

            for (int i = sparks.size() - 1; i >= 0; --i) {
                Spark it = sparks.get(i);
                it.age += dt;
                // Drag e^(-2.4·dt) leaves about 9% of a spark's speed after one second.
                float drag = (float) Math.exp(-2.4f * dt);
                it.vx *= drag; it.vy *= drag;
                it.x += it.vx * dt;
                it.y += it.vy * dt;
                it.rot += dt * 90;
                if (it.age >= it.life) sparks.remove(i);
            }
            if (!sparks.isEmpty()) moving = true;
            for (int i = ripples.size() - 1; i >= 0; --i) {
                Ripple it = ripples.get(i);
                it.age += dt;
                if (it.age > 0.42f) ripples.remove(i);
            }
            if (reveal < 1) {
                reveal = Math.min(1, reveal + dt / (fadeReveal ? 0.45f : 1.2f));
                applyStyle();
                moving = true;
            }
            boolean trashing = false;
            for (Sticker s : stickers.values()) if (s.state == 5) trashing = true;
            // The bin shows while a card sticker is dragged outside the card, while one shrinks
            // into it, and while the lid closes.
            bin.to(dragging && peeled && bin.target > 0 || trashing || trashClosing ? 1 : 0);
            binHover.to(overBin || trashing || trashClosing ? 1 : 0);
            final boolean frameBusy;
            if (trashClosing) {
                // Closing plays the lid at 60 frames per second up to frame 66, then resets to 0.
                trashFrame.set(Math.min(66, trashFrame.value + 60 * dt));
                if (trashFrame.value >= 66) {
                    trashClosing = false;
                    trashFrame.set(0);
                }
                frameBusy = true;
            } else {
                trashFrame.to(overBin ? 28 : 0);
                frameBusy = trashFrame.step(dt);
            }
            moving |= frameBusy | bin.step(dt) | binHover.step(dt) | squash.step(dt) |
                kickH.step(dt) | kickV.step(dt);
            card.setStickerImpact(squash.value);
            card.setStickerKick(Math.max(-1f, Math.min(1f, kickH.value)),
                Math.max(-1f, Math.min(1f, kickV.value)));
            rotX = card.getCardRotationX();
            rotY = card.getCardRotationY();
            for (WalletGiftCell cell : cells) {
                Sticker got = stickers.get(cell.nft.address);
                if (got != null) updateCell(cell, got);
            }
            invalidate();
            cardLayer.invalidate();
            patternLayer.invalidate();
            // When nothing moves, lastFrame is cleared so the next wake starts with a fresh step.
            if (moving || !ripples.isEmpty() || ownsTouch) postOnAnimation(this);
            else lastFrame = 0;
        }
    };

    /**
     * Fourteen sparks evenly spaced around a circle, each angle jittered by up to 0.35 rad, flying
     * 265 to 445 dp/s and living 0.7 to 1.05 s.
     */
    private void spawnSparks(float x, float y) {
        final Random random = new Random();
        for (int i = 0; i < 14; ++i) {
            Spark it = new Spark();
            float direction = (float) (i / 14f * Math.PI * 2) + random.nextFloat() * 0.35f;
            float speed = dp(265) + random.nextFloat() * dp(180);
            it.x = x;
            it.y = y;
            it.vx = (float) Math.cos(direction) * speed;
            it.vy = (float) Math.sin(direction) * speed;
            it.size = dp(0.8f) + random.nextFloat() * dp(1.1f);
            it.life = 0.7f + random.nextFloat() * 0.35f;
            it.rot = random.nextFloat() * 360;
            sparks.add(it);
        }
    }

    /**
     * A sorted copy by ascending z; later entries draw on top.
     */
    private ArrayList<Sticker> ordered() {
        ArrayList<Sticker> list = new ArrayList<>(stickers.values());
        list.sort(Comparator.comparingLong(it -> it.z));
        return list;
    }

    private final RectF stickerBounds = new RectF();
    private final Paint erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Draws on the card face in face coordinates: sparks, ripples, the hint outline, every resting
     * sticker and any flight that is low or not tossed, then the selection. Stickers are drawn
     * back to front, each with a parallax shadow and sheen. How much a sticker covers each text
     * area goes to the card so it can add text shadows.
     */
    private void drawOnCard(Canvas canvas) {
        if (width <= 0) return;
        paint.setShader(null);
        paint.setColorFilter(null);
        for (Spark it : sparks) {
            final float t = it.age / it.life;
            // Sparks grow over the first 10% of their life, then fade quadratically.
            final float pop = t < 0.1f ? t / 0.1f : (1 - (t - 0.1f) / 0.9f) * (1 - (t - 0.1f) / 0.9f);
            final float r = it.size * (0.6f + 0.4f * pop);
            paint.setColor(0xffffffff);
            paint.setAlpha((int) (130 * Utilities.clamp01(pop)));
            canvas.save();
            canvas.translate(it.x, it.y);
            canvas.rotate(it.rot);
            // four-pointed star
            sparkPath.rewind();
            sparkPath.moveTo(0, -r * 2);
            sparkPath.lineTo(r * 0.35f, -r * 0.35f);
            sparkPath.lineTo(r * 2, 0);
            sparkPath.lineTo(r * 0.35f, r * 0.35f);
            sparkPath.lineTo(0, r * 2);
            sparkPath.lineTo(-r * 0.35f, r * 0.35f);
            sparkPath.lineTo(-r * 2, 0);
            sparkPath.lineTo(-r * 0.35f, -r * 0.35f);
            sparkPath.close();
            canvas.drawPath(sparkPath, paint);
            canvas.restore();
        }
        paint.setAlpha(255);
        for (Ripple it : ripples) {
            final float t = Utilities.clamp01(it.age / 0.42f);
            // Ripples grow with a cubic ease-out from 0.42 to 0.85 of a sticker edge over 0.42 s
            // while thinning and fading.
            final float grow = 1 - (1 - t) * (1 - t) * (1 - t);
            line.setColor(0xffffffff);
            line.setAlpha((int) (90 * (1 - t)));
            line.setStrokeWidth(dp(2.4f) * (1 - t));
            canvas.drawCircle(it.x, it.y, size() * (0.42f + 0.43f * grow), line);
        }
        drawHintOutline(canvas);
        // Sheen offset follows the card tilt, with the rotation about X weighted at 0.6.
        final float shift = (rotY + rotX * 0.6f) / 10f;
        sheenMatrix.setScale(width * 1.5f, 1);
        sheenMatrix.postRotate(-24);
        sheenMatrix.postTranslate(-width * 0.25f + width * shift * 0.45f, 0);
        sheen.setLocalMatrix(sheenMatrix);
        final ArrayList<RectF> obstacles = card.getStickerObstacles();
        final RectF balanceText = obstacles.get(0);
        final RectF holderText = obstacles.get(1);
        final RectF numberMask = obstacles.get(2);
        final RectF qrMask = obstacles.get(3);
        final RectF usdText = obstacles.get(4);
        final RectF diamondIcon = obstacles.get(5);
        float balanceShadow = 0, holderShadow = 0, diamondFallback = 0, numberShadow = 0;
        for (Sticker s : ordered()) {
            // A tossed flight is drawn here only once its lift is at most 0.3; higher, onDraw
            // shows it in the overlay so it can pass beyond the card.
            if (s.state != CARD && !(s.state == FLIGHT && (!s.tossed || s.lift.value <= 0.3f))) continue;
            final Bitmap bitmap = s.bitmap();
            final float press = s.press.value;
            final float appear = Utilities.clamp01(s.appear.value);
            // Edge includes a 4% press growth that realSize cancels once scaling starts, and grows
            // from 0.8 to full as a newly composed sticker appears.
            final float size = size() * s.scale.value * s.user.value * (1 + HOLD_GROW * press * (1 - s.realSize.value * 0.9f))
                * (0.8f + 0.2f * appear);
            if (bitmap == null || size < 1) continue;
            final float lift = Math.max(s.lift.value, 0.7f * press);
            // the sticker floats towards the tilt while its shadow stays behind
            final float depth = dp(1.5f) + dp(9) * lift;
            final float px = (float) Math.sin(Math.toRadians(rotY)) * depth * 2.2f;
            final float py = (float) Math.sin(Math.toRadians(rotX)) * depth * 2.2f;
            final float x = s.x.value + s.arcX.value + px;
            final float y = s.y.value + s.arcY.value + py - dp(4) * lift;
            final float sx = s.x.value - px * 0.3f;
            final float sy = s.y.value - py * 0.3f + depth * 0.22f;
            final float presence = Utilities.clamp01(3 * lift + press * 1.5f + s.impact.value + s.curl.value);
            stickerBounds.set(Math.min(x, sx) - size, Math.min(y, sy) - size, Math.max(x, sx) + size, Math.max(y, sy) + size);
            final boolean overQr = RectF.intersects(stickerBounds, qrMask);
            rect.set(x - size * 0.4f, y - size * 0.4f, x + size * 0.4f, y + size * 0.4f);
            // Text shadow strength is the largest coverage of any sticker, scaled by how far it
            // has appeared.
            balanceShadow = Math.max(balanceShadow, Math.max(coverage(rect, balanceText), coverage(rect, usdText)) * appear);
            holderShadow = Math.max(holderShadow, coverage(rect, holderText) * appear);
            diamondFallback = Math.max(diamondFallback, coverage(rect, diamondIcon) * appear);
            numberShadow = Math.max(numberShadow, coverage(rect, numberMask) * appear);
            // A sticker touching the QR button is drawn in its own layer so the button shape can
            // be erased from it afterwards and stay visible.
            final int maskLayer = overQr ? canvas.saveLayer(stickerBounds, null) : -1;
            canvas.save();
            canvas.rotate(s.rotation.value, sx, sy);
            drawShadow(canvas, s, sx, sy, size * (0.97f + 0.08f * lift + s.impact.value * 0.07f),
                Math.max(lift, s.curl.value * 0.5f), s.impact.value, presence * appear);
            canvas.restore();
            // A layer per sticker confines the SRC_ATOP sheen to this sticker's pixels.
            final int layer = canvas.saveLayer(x - size, y - size, x + size, y + size, null);
            paint.setAlpha((int) (255 * appear));
            if (s.curl.value > 0.004f) {
                drawCurl(canvas, s, bitmap, x, y, size, s.curl.value, 1f);
            } else {
                canvas.save();
                canvas.rotate(s.rotation.value, x, y);
                rect.set(x - size / 2, y - size / 2, x + size / 2, y + size / 2);
                canvas.drawBitmap(bitmap, null, rect, paint);
                canvas.restore();
            }
            paint.setAlpha(255);
            canvas.drawRect(x - size, y - size, x + size, y + size, sheenPaint);
            canvas.restoreToCount(layer);
            if (overQr) {
                card.getQrButtonPath(path, width, height);
                canvas.drawPath(path, erasePaint);
                canvas.restoreToCount(maskLayer);
            }
        }
        drawSelection(canvas);
        card.setStickerTextShadow(balanceShadow, holderShadow, diamondFallback, numberShadow);
    }

    /**
     * Overlap area relative to the text area, multiplied by 4 and clamped, so a quarter covered
     * counts fully: 500 of 2000 px² gives 1.
     */
    private static float coverage(RectF art, RectF text) {
        final float w = Math.min(art.right, text.right) - Math.max(art.left, text.left);
        final float h = Math.min(art.bottom, text.bottom) - Math.max(art.top, text.top);
        if (w <= 0 || h <= 0 || text.width() <= 0 || text.height() <= 0) return 0;
        return Utilities.clamp01(w * h / (text.width() * text.height()) * 4);
    }

    /**
     * Draws the hinted target as a faint fill with marching dashes, a wide dark stroke under a
     * thin white one, whose phase advances 18 dp per second of the hint clock.
     */
    private void drawHintOutline(Canvas canvas) {
        final float show = Utilities.clamp01(outlineShow.value);
        if (show < 0.01f || !hintOutline()) return;
        outlineFill.setAlpha((int) (22 * show));
        canvas.drawPath(outlinePath, outlineFill);
        final float dash = dp(6), gap = dp(4.5f), period = dash + gap;
        outlinePaint.setPathEffect(new DashPathEffect(new float[] {dash, gap},
            period - (hintClock * dp(18)) % period));
        outlinePaint.setStrokeWidth(dp(3.2f));
        outlinePaint.setColor(Color.argb((int) (40 * show), 0, 18, 48));
        canvas.drawPath(outlinePath, outlinePaint);
        outlinePaint.setStrokeWidth(dp(1.8f));
        outlinePaint.setColor(Color.argb((int) (180 * show), 255, 255, 255));
        canvas.drawPath(outlinePath, outlinePaint);
    }

    /**
     * Scales the unit outline by the hinted sticker's size at its fitted scale and moves it to the
     * fitted centre; false when there is no fit or no art yet.
     */
    private boolean hintOutline() {
        final Path source = hintFit == null ? null : outlineOf(hintSticker);
        if (source == null) return false;
        final float s = size() * hintFit[2];
        outlineMatrix.setScale(s, s);
        outlineMatrix.postTranslate(hintFit[0], hintFit[1]);
        source.transform(outlineMatrix, outlinePath);
        return true;
    }

    // Traces the contour of the opaque art on a small grid and smooths it into a unit-sized path.
    private Path outlineOf(Sticker s) {
        if (s != null && s.outline == null && s.art != null) {
            final int grid = 128;
            Bitmap small = Bitmap.createScaledBitmap(s.art, grid, grid, true);
            final int[] px = new int[grid * grid];
            small.getPixels(px, 0, grid, 0, 0, grid, grid);
            if (small != s.art) small.recycle();
            final boolean[] filled = new boolean[px.length];
            int start = -1;
            for (int i = 0; i < px.length; ++i) {
                filled[i] = px[i] >>> 24 >= 110;
                if (start < 0 && filled[i]) start = i;
            }
            if (start < 0) return null;

            // Neighbour offsets in clockwise screen order starting at the left: left, up-left, up,
            // up-right, right, down-right, down, down-left.
            final int[] dx = {-1, -1, 0, 1, 1, 1, 0, -1};
            final int[] dy = {0, -1, -1, -1, 0, 1, 1, 1};
            int x = start % grid, y = start / grid;
            // The start is the first filled pixel in row order, so the pixel to its left is empty
            // or off the grid and serves as the first backtrack.
            int bx = x - 1, by = y;
            int count = 0;
            float[] trace = new float[512];
            for (int go = 0; go < 20000; ++go) {
                if (count * 2 + 2 > trace.length) trace = Arrays.copyOf(trace, trace.length * 2);
                trace[count * 2] = x + 0.5f;
                trace[count * 2 + 1] = y + 0.5f;
                ++count;
                // Searching clockwise from the backtrack neighbour finds the next boundary pixel;
                // the neighbour just before it becomes the new backtrack.
                int from = 0;
                for (int k = 0; k < 8; ++k) {
                    if (dx[k] == bx - x && dy[k] == by - y) {
                        from = k;
                        break;
                    }
                }
                boolean moved = false;
                for (int k = 1; k <= 8; ++k) {
                    int dir = (from + k) % 8;
                    int nx = x + dx[dir], ny = y + dy[dir];
                    if (nx >= 0 && ny >= 0 && nx < grid && ny < grid && filled[ny * grid + nx]) {
                        int prev = (dir + 7) % 8;
                        bx = x + dx[prev];
                        by = y + dy[prev];
                        x = nx;
                        y = ny;
                        moved = true;
                        break;
                    }
                }
                // Stops back at the start pixel, at an isolated pixel, or after 20000 steps.
                if (!moved || x == start % grid && y == start / grid) break;
            }
            // Keeps ceil(count / 2) points; fewer than three cannot form a shape.
            final int kept = (count + 1) / 2;
            if (kept < 3) return null;
            final float[] even = new float[kept * 2];
            for (int i = 0; i < count; i += 2) {
                float ax = 0, ay = 0;
                for (int k = -3; k <= 3; ++k) {
                    int at = ((i + k) % count + count) % count;
                    ax += trace[at * 2];
                    ay += trace[at * 2 + 1];
                }
                even[i] = ax / 7 / grid - 0.5f;
                even[i + 1] = ay / 7 / grid - 0.5f;
            }
            Path outline = new Path();
            outline.moveTo((even[0] + even[2]) / 2, (even[1] + even[3]) / 2);
            for (int i = 1; i <= kept; ++i) {
                int a = i % kept, b = (i + 1) % kept;
                outline.quadTo(even[a * 2], even[a * 2 + 1],
                    (even[a * 2] + even[b * 2]) / 2, (even[a * 2 + 1] + even[b * 2 + 1]) / 2);
            }
            outline.close();
            s.outline = outline;
            return outline;
        }
        return s == null ? null : s.outline;
    }

    /**
     * Creates a bubble in the parent, a 150 px tall frame at the top, one Z step above this view
     * and sized to split the text evenly.
     */
    private HintView2 hintBubble(int string, boolean addable) {
        HintView2 view = new HintView2(getContext(), HintView2.DIRECTION_BOTTOM)
            .setMultilineText(true)
            .setInnerPadding(11, 6, addable ? 15 : 11, 7)
            .setCloseButton(addable)
            .setTextAlign(Layout.Alignment.ALIGN_NORMAL)
            .setRounding(12)
            .setDuration(-1);
        CharSequence text = LocaleController.getString(string);
        view.setMaxWidthPx(HintView2.cutInFancyHalf(text, view.getTextPaint()));
        view.setText(text);
        view.setPadding(dp(16), 0, dp(16), 0);
        view.setTranslationZ(getTranslationZ() + 1);
        ((ViewGroup) getParent()).addView(view, LayoutHelper.createFrame(-1, 150, Gravity.TOP));
        return view;
    }

    /**
     * Points the arrow down at x, with the bubble's bottom at y.
     */
    private static void pointHint(HintView2 bubble, float x, float y) {
        direct(bubble, HintView2.DIRECTION_BOTTOM);
        bubble.setJointPx(0, x - bubble.getPaddingLeft());
        bubble.setTranslationY(y - bubble.getLayoutParams().height);
        bubble.invalidate();
    }

    private static void pointHintBelow(HintView2 bubble, float x, float y) {
        direct(bubble, HintView2.DIRECTION_TOP);
        bubble.setJointPx(0, x - bubble.getPaddingLeft());
        bubble.setTranslationY(y);
        bubble.invalidate();
    }

    /**
     * Stores the direction in the tag so it is set, and the joint reset, only when it actually
     * changes.
     */
    private static void direct(HintView2 bubble, int direction) {
        if (!(bubble.getTag() instanceof Integer) || (int) (Integer) bubble.getTag() != direction) {
            bubble.setTag(direction);
            bubble.setDirection(direction);
            bubble.setJointPx(1, 0);
        }
    }

    /**
     * Demo timeline in seconds: the peel curls up from 0.45 to 0.82 (to 0.9) and back from 1.30 to
     * 1.72; the art rises from 0.60 to 0.92 and settles from 1.18 to 1.46 with a 3.5% bob between;
     * a quick squash runs from 1.58 to 1.92.
     */
    private float[] hintPose(float clock) {
        float pickup = ease(clock, 0.45f, 0.82f) - ease(clock, 1.30f, 1.72f);
        float rise = ease(clock, 0.60f, 0.92f) - ease(clock, 1.18f, 1.46f);
        rise += (float) Math.sin(Utilities.clamp01((clock - 0.92f) / 0.26f) * Math.PI) * 0.035f;
        float fold = ease(clock, 1.58f, 1.70f) - ease(clock, 1.70f, 1.92f);
        hintPose[0] = pickup * 0.9f;
        hintPose[1] = rise;
        hintPose[2] = fold;
        return hintPose;
    }

    /**
     * Smoothstep between from and to: halfway gives 0.5, a quarter of the way 0.15625.
     */
    private static float ease(float t, float from, float to) {
        float x = Utilities.clamp01((t - from) / (to - from));
        return x * x * (3 - 2 * x);
    }

    /**
     * True while the demo pose, weighted by its fade, differs visibly from rest.
     */
    private boolean posed() {
        float[] pose = hintPose(hintClock % HINT_LOOP);
        return Math.max(pose[0], Math.max(pose[1], pose[2])) * Utilities.clamp01(hintDemo.value) >= 0.003f;
    }

    private WalletGiftCell demoCell;

    /**
     * Called by the demo cell while it draws, in that cell's coordinates. The art keeps the
     * 288/268 framing of artShare, grows 7% with lift and shrinks 2.5% with the squash. As lift
     * passes about 0.71 the plain art is fully replaced by the outlined art, and a shadow appears
     * beneath.
     */
    void drawHintDemo(Canvas canvas, WalletGiftCell cell) {
        final Sticker s = hintSticker;
        if (cell != demoCell || s == null || s.plain == null) return;
        paint.setShader(null);
        paint.setColorFilter(null);
        final float ease = Utilities.clamp01(hintDemo.value);
        float[] pose = hintPose(hintClock % HINT_LOOP);
        final float curl = pose[0] * ease, lift = pose[1] * ease, squashed = pose[2] * ease;
        final View art = cell.imageView;
        final float cx = cell.card.getLeft() + art.getLeft() + art.getWidth() / 2f;
        final float cy = cell.card.getTop() + art.getTop() + art.getHeight() / 2f;
        final float width = art.getWidth() * 288 / 268f * (1f + lift * 0.07f - squashed * 0.025f);

        if (lift > 0.01f && s.shadow != null) {
            final float shadow = width * 176f / 128f;
            final float top = cy + dp(2) * lift;
            final float half = shadow / 2f;
            rect.set(cx - half, top - half, cx + half, top + half);
            paint.setColor(Color.BLACK);
            paint.setAlpha((int) (60 * lift));
            canvas.drawBitmap(s.shadow, null, rect, paint);
            paint.setColor(0xffffffff);
        }

        final float showArt = s.art == null ? 0 : Utilities.clamp01(lift * 1.4f);
        final float pivotY = cy - dp(5) * lift;
        final float slant = lift * -5f;
        if (showArt < 0.99f) {
            paint.setAlpha(255);
            // A fixed curl axis of (0.24, 0.97), nearly straight down, with a slant of up to -5°
            // as the art rises.
            drawCurl(canvas, s.plain, cx, pivotY, width, curl, 1f, slant, 0.24f, 0.97f);
        }
        if (showArt > 0.01f) {
            paint.setAlpha((int) (255 * showArt));
            drawCurl(canvas, s.art, cx, pivotY, width, curl, 1f, slant, 0.24f, 0.97f);
        }
        paint.setAlpha(255);
    }

    /**
     * Places the tile bubble while the demo is visible and the drag tip while the hinted sticker
     * is dragged. A bubble shown before but now hidden means the user closed it, which ends the
     * hint. The tip sits above the outline, or below it when it would pass under the action bar.
     */
    private void updateHintBubbles(WalletGiftCell dragCell) {
        if (!(getParent() instanceof ViewGroup)) return;
        RectF frame = dragCell == null ? null : tile(hintSticker);
        if (frame != null) {
            if (hintView == null) hintView = hintBubble(R.string.WalletGiftDragHint, true);
            else if (hintWanted && !hintView.shown()) {
                dismissHint();
                return;
            }
            pointHint(hintView, frame.centerX(), frame.top + dp(4));
            if (!hintView.shown()) hintView.show();
            hintWanted = true;
        } else {
            hintWanted = false;
            if (hintView != null && hintView.shown()) hintView.hide();
        }
        if (!hintDragOn || outlineShow.value <= 0.5f || host == null || !host.isCardShown() || !hintOutline()) {
            if (dragTipView != null && dragTipView.shown()) dragTipView.hide();
            return;
        }
        if (dragTipView == null) dragTipView = hintBubble(R.string.WalletGiftDragHere, false);
        outlinePath.computeBounds(outlineBounds, true);
        float[] top = root(outlineBounds.centerX(), outlineBounds.top);
        float top2 = top[1] - dp(2) - dp(56);
        float minY = AndroidUtilities.statusBarHeight + ActionBar.getCurrentActionBarHeight();
        if (top2 < minY) {
            float[] bottom = root(outlineBounds.centerX(), outlineBounds.bottom);
            pointHintBelow(dragTipView, bottom[0], bottom[1] + dp(2));
        } else {
            pointHint(dragTipView, top[0], top[1] - dp(2));
        }
        if (!dragTipView.shown()) dragTipView.show();
    }

    /**
     * Ends the hint for good and stores the global flag, except in read-only mode.
     */
    private void dismissHint() {
        hintWanted = false;
        hintDragOn = hintOn = false;
        if (hintView != null && hintView.shown()) hintView.hide();
        if (!readOnly) MessagesController.getGlobalMainSettings().edit()
            .putBoolean("walletcardstickerhint", true).apply();
        wake();
    }

    /**
     * Drawn edge of a card sticker including the 4% press growth, shared by hit-testing and the
     * selection ring.
     */
    private float selectionSize(Sticker s) {
        return size() * s.scale.value * s.user.value * (1f + s.press.value * 0.04f * (1 - s.realSize.value * 0.9f));
    }

    /**
     * Topmost resting sticker whose centre lies within 44% of its edge from the point, in face
     * coordinates.
     */
    private Sticker stickerAt(float x, float y) {
        Sticker found = null;
        for (Sticker s : stickers.values()) {
            if (s.state != 2) continue;
            float hit = selectionSize(s) * 0.44f;
            if (Utilities.dist(x, y, s.x.value, s.y.value) < hit &&
                (found == null || s.z > found.z)) found = s;
        }
        return found;
    }

    /**
     * Tests the two handles at the ends of the selected sticker's rotated horizontal axis, half
     * the edge plus 9 dp out. Each is mapped into overlay coordinates because the touch point is
     * there, with a 22 dp touch radius.
     */
    private boolean handleAt(float x, float y) {
        Sticker s = selected;
        if (s == null || s.state != 2) return false;
        float r = selectionSize(s) * 0.5f + dp(9);
        double angle = Math.toRadians(s.rotation.value);
        for (int side = -1; side <= 1; side += 2) {
            float[] h = root(s.x.value + s.arcX.value + side * r * (float) Math.cos(angle),
                s.y.value + s.arcY.value + side * r * (float) Math.sin(angle));
            if (Utilities.dist(x, y, h[0], h[1]) < dp(22)) return true;
        }
        return false;
    }

    /**
     * Draws in face coordinates a dashed ring as two half arcs with a handle dot at each end of
     * the rotated horizontal axis.
     */
    private void drawSelection(Canvas canvas) {
        Sticker s = selected;
        if (s == null || s.state != 2) return;
        float cx = s.x.value + s.arcX.value, cy = s.y.value + s.arcY.value;
        float r = selectionSize(s) * 0.5f + dp(9);
        selectionDash.setColor(Color.WHITE);
        selectionDash.setStyle(Paint.Style.STROKE);
        selectionDash.setStrokeCap(Paint.Cap.ROUND);
        selectionDash.setStrokeWidth(dp(2));
        if (selectionDash.getPathEffect() == null)
            selectionDash.setPathEffect(new DashPathEffect(new float[] {dp(10), dp(10)}, 0.5f));
        selectionDash.setShadowLayer(dp(0.75f), 0, 0, 0x50000000);
        selectionStroke.setColor(Color.WHITE);
        selectionStroke.setStyle(Paint.Style.STROKE);
        selectionStroke.setStrokeWidth(dp(2.66f));
        selectionStroke.setShadowLayer(dp(0.75f), 0, 0, 0x50000000);
        selectionDot.setColor(0xff1a9cff);
        canvas.save();
        canvas.rotate(s.rotation.value, cx, cy);
        canvas.drawArc(cx - r, cy - r, cx + r, cy + r, 0, 180, false, selectionDash);
        canvas.drawArc(cx - r, cy - r, cx + r, cy + r, 180, 180, false, selectionDash);
        for (int side = -1; side <= 1; side += 2) {
            canvas.drawCircle(cx + side * r, cy, dp(5.66f), selectionStroke);
            canvas.drawCircle(cx + side * r, cy, dp(4.66f), selectionDot);
        }
        canvas.restore();
    }

    /**
     * Full width of the open bin pill: 72 dp plus the label.
     */
    private float binOpenWidth() {
        text.setTextSize(dp(15));
        return dp(72) + text.measureText(LocaleController.getString(R.string.Remove));
    }

    /**
     * Overlay x of the bin icon when the pill is fully open: 30 dp in from its left edge, where
     * drag() parks stickers.
     */
    private float binIconX() {
        return getWidth() / 2f - binOpenWidth() / 2f + dp(30);
    }

    /**
     * Bin pill: slides up 90 dp and grows from 0.6 to full as it shows, widens from 56 dp toward
     * the open width and blends to red as hover rises. The lid icon moves from the centre to its
     * open position, and the label fades in after hover passes 0.4, clipped to the pill.
     */
    private void drawBin(Canvas canvas) {
        final float show = bin.value;
        if (show < 0.01f) return;
        final float swell = Math.max(0, Math.min(1.2f, binHover.value));
        final float bloom = Utilities.clamp01(swell);
        final float halfWidth = dp(56) + (binOpenWidth() - dp(56)) * swell;
        canvas.save();
        canvas.translate(getWidth() / 2f, binY() + (1 - show) * dp(90));
        final float pop = 0.6f + 0.4f * show;
        canvas.scale(pop, pop);
        paint.setColor(ColorUtils.blendARGB(Theme.getColor(Theme.key_windowBackgroundWhite, fragment.getResourceProvider()),
            0xffe5484d, bloom));
        paint.setAlpha((int) (255 * Utilities.clamp01(show)));
        rect.set(-halfWidth / 2, -dp(28), halfWidth / 2, dp(28));
        canvas.drawRoundRect(rect, dp(28), dp(28), paint);
        float lidLeft = -halfWidth / 2 + dp(30);
        final float iconX = lidLeft * bloom;
        final float half = dp(21);
        trashDrawable.setCurrentFrame(Math.round(trashFrame.value), false);
        trashDrawable.setBounds((int) (iconX - half), (int) -half, (int) (iconX + half), (int) half);
        trashPaint.setColorFilter(new PorterDuffColorFilter(ColorUtils.blendARGB(
            Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, fragment.getResourceProvider()),
            0xffffffff, bloom), PorterDuff.Mode.SRC_IN));
        trashPaint.setAlpha((int) (255 * Utilities.clamp01(show)));
        int wrap = canvas.saveLayer(iconX - half, -half, iconX + half, half, trashPaint);
        trashDrawable.draw(canvas);
        canvas.restoreToCount(wrap);
        if (bloom > 0.02f) {
            text.setColor(0xffffffff);
            text.setAlpha((int) (255 * Utilities.clamp01((bloom - 0.4f) / 0.6f)));
            Paint.FontMetrics m = text.getFontMetrics();
            canvas.save();
            canvas.clipRect(iconX + dp(22), -dp(28), halfWidth / 2 - dp(16), dp(28));
            canvas.drawText(LocaleController.getString(R.string.Remove), iconX + dp(22), -(m.ascent + m.descent) / 2, text);
            canvas.restore();
        }
        canvas.restore();
    }

    /**
     * A wipe clips the new pattern to a circle up to 1.2 card widths across; -1 turns the clip off
     * for a fade or a finished wipe.
     */
    private void drawPatterns(Canvas canvas) {
        if (width <= 0) return;
        final float progress = fadeReveal ? reveal * reveal * (3 - 2 * reveal) :
            1 - (float) Math.pow(1 - reveal, 4);
        final float front = fadeReveal || progress >= 1 ? -1 : width * 1.2f * progress;
        if (oldStyle != null && progress < 1) {
            drawPattern(canvas, oldStyle, fadeReveal ? 1 - progress : 1, front, true);
        }
        if (shownStyle != null) {
            drawPattern(canvas, shownStyle, fadeReveal ? progress : 1, front, false);
        }
    }

    /**
     * Tiles the backdrop's pattern image in its colour over a 336 × 205 reference grid scaled to
     * the face: columns 33 apart from 16 (ten columns), rows 37 apart with every other column
     * offset 18. It is clipped to the face minus the QR button. Marks fade in over 48 reference
     * units from the edges at a base of 15% opacity.
     */
    private void drawPattern(Canvas canvas, Sticker s, float alpha, float front, boolean fading) {
        Bitmap mask = s.pattern.getBitmap();
        if (mask == null || s.backdrop == null) return;
        canvas.save();
        WalletCardGeometry.setFacePath(path, width, height);
        canvas.clipPath(path);
        card.getQrButtonPath(path, width, height);
        canvas.clipPath(path, Region.Op.DIFFERENCE);
        if (front >= 0 && !fading) {
            path.rewind();
            path.addCircle(revealX * width, revealY * height, front, Path.Direction.CW);
            canvas.clipPath(path);
        }
        paint.setColorFilter(new PorterDuffColorFilter(s.backdrop.pattern_color | 0xff000000, PorterDuff.Mode.SRC_IN));
        final float scaleX = width / 336f, scaleY = height / 205f;
        final float mark = 12;
        int column = 0;
        for (int sx = 16; sx < 336; sx += 33, ++column) {
            for (int sy = 16 + column % 2 * 18; sy < 205; sy += 37) {
                float x = sx * scaleX, y = sy * scaleY;
                float size = mark * scaleX;
                float edge = Utilities.clamp01(Math.min(Math.min(sx, 336 - sx), Math.min(sy, 205 - sy)) / 48f);
                edge = edge * edge * (3 - 2 * edge);
                float mine = 0.15f * alpha * edge;
                // Near the wipe front, collected rises from 0 to 1 over 120 dp inside it: old
                // marks shrink by up to 80% and vanish, new ones grow from 20% with a slight
                // overshoot and fade in.
                if (front >= 0) {
                    float collected = Utilities.clamp01((front - Utilities.dist(x, y, revealX * width, revealY * height)) / dp(120));
                    if (fading) {
                        size *= 1 - 0.8f * collected;
                        mine *= 1 - Utilities.clamp01(1.6f * collected);
                    } else {
                        size *= (collected + 0.28f * (float) Math.sin(collected * Math.PI)) * 0.8f + 0.2f;
                        mine *= Utilities.clamp01(collected * 1.6f);
                    }
                }
                paint.setAlpha((int) (255 * mine));
                rect.set(x - size / 2, y - size / 2, x + size / 2, y + size / 2);
                canvas.drawBitmap(mask, null, rect, paint);
            }
        }
        paint.setColorFilter(null);
        paint.setAlpha(255);
        canvas.restore();
    }

    /**
     * Sticker states: grid 0, flight 1, card 2, drag 3, home 4, trash 5; MESH is the curl mesh's
     * cells per side.
     */
    private static final int CARD = 2, GRID = 0, DRAG = 3, MESH = 14;
    private static final int FLIGHT = 1, HOME = 4, TRASH = 5;
    private static final float HOLD_GROW = 0.04f;

    /**
     * Seconds the hint has been visible, reset once both the demo and the outline have faded out.
     */
    private float hintClock;

    /**
     * Per-frame hint logic: picks the hinted gift and shows the demo only when that gift is in the
     * grid with a fully visible tile and no menu or touch is active. The fitted spot is computed
     * once the art exists. The outline shows during the demo or a hinted drag, and the cell's demo
     * mode is on only while the pose visibly moves.
     */
    private boolean stepHint(float dt) {
        if (readOnly) return false;
        if (hintOn) {
            Sticker hinted = hintCandidate();
            if (hinted != null && hinted != hintSticker) {
                hintSticker = hinted;
                hintFit = null;
                hintClock = 0;
            }
        }
        Sticker s = hintSticker;
        WalletGiftCell cell = s == null ? null : cell(s);
        final boolean wanted = hintOn && s != null && s.state == GRID && allowed(s) && cell != null &&
            fullyShown(cell) && !menuOpen && !ownsTouch;
        if (s != null && (wanted || hintDragOn)) {
            s.bitmap();
            if (hintFit == null && s.art != null) {
                hintFit = fitting(s, width * 0.6f, height * 0.68f, true);
                s.perched = false;
            }
        }
        hintDemo.to(wanted ? 1f : 0f);
        outlineShow.to((wanted || hintDragOn) && hintFit != null &&
            outlineOf(hintSticker) != null ? 1 : 0);
        boolean moving = hintDemo.step(dt) | outlineShow.step(dt);
        boolean running = hintDemo.value > 0.002f || outlineShow.value > 0.002f;
        if (running) {
            hintClock += dt;
        } else {
            hintClock = 0;
            if (!hintOn && !hintDragOn) hintFit = null;
        }
        WalletGiftCell live = s != null && s.state == GRID && s.plain != null &&
            hintDemo.value > 0.002f && posed() ? cell : null;
        if (demoCell != null && demoCell != live) demoCell.setHintDemo(false);
        demoCell = live;
        if (live != null) live.setHintDemo(true);
        updateHintBubbles(wanted && hintDemo.value > 0.5f ? cell : null);
        return moving || running;
    }

    /**
     * Keeps the current gift while it is still valid, so the hint does not jump; otherwise picks
     * the highest fully visible tile, leftmost among tiles within 1 px of the same top.
     */
    private Sticker hintCandidate() {
        if (hintSticker != null && hintSticker.state == GRID) {
            WalletGiftCell keep = cell(hintSticker);
            if (keep != null && fullyShown(keep) && allowed(hintSticker)) return hintSticker;
        }
        Sticker best = null;
        float bestTop = 0, bestLeft = 0;
        for (WalletGiftCell c : cells) {
            Sticker s = stickers.get(c.nft.address);
            if (s == null || s.state != GRID || !allowed(s) || !c.isAttachedToWindow() ||
                !fullyShown(c)) continue;
            RectF frame = tile(s);
            if (frame == null) continue;
            if (best == null || frame.top < bestTop - 1 || Math.abs(frame.top - bestTop) <= 1 &&
                frame.left < bestLeft) {
                best = s;
                bestTop = frame.top;
                bestLeft = frame.left;
            }
        }
        return best;
    }

    private final Rect visible = new Rect();

    /**
     * True when the on-screen part of the cell covers its whole size within 1 px.
     */
    private boolean fullyShown(WalletGiftCell c) {
        return c.isShown() && c.getGlobalVisibleRect(visible) &&
            visible.width() >= c.getWidth() - 1 && visible.height() >= c.getHeight() - 1;
    }

    /**
     * Overlay drawing: the bin first, then stickers off the card in z order: high tossed flights
     * (mapped from face coordinates and 15% larger with lift), drags, home flights and trash.
     * Border crossfades the plain image into the outlined art.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (!geometry()) return;
        drawBin(canvas);
        paint.setShader(null);
        paint.setColorFilter(null);
        paint.setAlpha(255);
        for (Sticker s : ordered()) {
            float px = s.x.value, py = s.y.value;
            float size = size() * s.scale.value * s.user.value;
            float growth = s.lift.value;
            if (s.state == FLIGHT && s.tossed && growth > 0.3f) {
                float[] center = root(s.arcX.value + px, s.arcY.value + py);
                px = center[0];
                py = center[1];
                size *= 1 + 0.15f * growth;
            } else if (s.state != DRAG && s.state != HOME && s.state != TRASH) continue;
            Bitmap bitmap = s.bitmap();
            if (bitmap == null || size < 1) continue;
            canvas.save();
            canvas.rotate(s.rotation.value, px, py);
            drawShadow(canvas, s, px, py + dp(1.5f) + dp(5) * growth, size * (1 + 0.04f * growth), growth, 0, 1);
            canvas.restore();

            final float reveal = Utilities.clamp01(s.border.value);
            // In the last 40% of a home flight the sticker curls as it settles into the cell,
            // fading out as it lands; the curl is weaker when moving upward.
            if (s.state == HOME && s.homeT > 0.6f && cell(s) != null) {
                final float settle = Utilities.clamp01((s.homeT - 0.6f) / 0.4f);
                final float decay = settle * settle * (3 - 2 * settle);
                final float amount = 0.45f * (1f - decay);
                final float shade = 1 - 0.6f * Utilities.clamp01(-s.curlY);
                final float strength = 0.55f * shade;
                if (reveal < 1) {
                    paint.setAlpha((int) (255 * (1 - reveal)));
                    drawCurl(canvas, s, s.plain, px, py, size, amount, strength);
                }
                if (reveal > 0) {
                    paint.setAlpha((int) (255 * reveal));
                    drawCurl(canvas, s, bitmap, px, py, size, amount, strength);
                }
                paint.setAlpha(255);
                continue;
            }
            canvas.save();
            canvas.rotate(s.rotation.value, px, py);
            rect.set(px - size / 2, py - size / 2, px + size / 2, py + size / 2);
            if (reveal < 1) {
                paint.setAlpha((int) (255 * (1 - reveal)));
                canvas.drawBitmap(s.plain, null, rect, paint);
            }
            if (reveal > 0) {
                paint.setAlpha((int) (255 * reveal));
                canvas.drawBitmap(bitmap, null, rect, paint);
            }
            paint.setAlpha(255);
            canvas.restore();
        }
    }

    /**
     * Draws the soft shadow bitmap, 176/128 of the sticker edge. Opacity starts near 16% and eases
     * with lift, rises with impact, and scales with border and presence: at rest it is 0.16 × 255
     * ≈ 40.
     */
    private void drawShadow(Canvas canvas, Sticker s, float cx, float cy, float size, float growth, float impact, float presence) {
        if (presence <= 0.01f) return;
        Bitmap shadow = s.shadow;
        if (shadow == null) return;
        final float native2288 = 176 * size / 128;
        final float plate = native2288 * (1f + 0.05f * growth);
        rect.set(cx - plate / 2, cy - plate / 2, cx + plate / 2, cy + plate / 2);
        final float ink = Utilities.clamp01(0.16f - 0.05f * growth + 0.12f * impact) * 255;
        final int saved = paint.getAlpha();
        paint.setColor(0xff0b2e5c);
        paint.setAlpha((int) (ink * Utilities.clamp01(s.border.value) * presence));
        canvas.drawBitmap(shadow, null, rect, paint);
        paint.setColor(0xffffffff);
        paint.setAlpha(saved);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        wake();
    }

    /**
     * Image receivers follow this view's attachment so animations and loads run only while
     * attached.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnScrollChangedListener(hintScroll);
        getViewTreeObserver().addOnPreDrawListener(rotationSync);
        for (Sticker s : stickers.values()) {
            s.image.onAttachedToWindow();
            s.pattern.onAttachedToWindow();
        }
        wake();
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnScrollChangedListener(hintScroll);
        getViewTreeObserver().removeOnPreDrawListener(rotationSync);
        removeCallbacks(tick);
        removeCallbacks(longPress);
        for (Sticker s : stickers.values()) {
            s.image.onDetachedFromWindow();
            s.pattern.onDetachedFromWindow();
        }
        lastFrame = 0;
        super.onDetachedFromWindow();
    }

    /**
     * Final teardown: saves, cancels the debounce, marks disposed and then sends any pending edit
     * at once, which sendCard allows when disposed. Then it releases the drawable, timers, tracker
     * and image receivers.
     */
    void dispose() {
        AndroidUtilities.removeFromParent(hintView);
        AndroidUtilities.removeFromParent(dragTipView);
        hintView = dragTipView = null;
        save();
        AndroidUtilities.cancelRunOnUIThread(sendCard);
        selected = null;
        disposed = true;
        if (dirty) sendCard();
        trashDrawable.recycle(false);
        removeCallbacks(tick);
        removeCallbacks(longPress);
        removeCallbacks(pickUp);
        if (velocity != null) {
            velocity.recycle();
            velocity = null;
        }
        for (Sticker s : stickers.values()) {
            s.image.onDetachedFromWindow();
            s.pattern.onDetachedFromWindow();
        }
        cells.clear();
    }

    /**
     * Calls back into the wallet screen to control card visibility and child touches.
     */
    interface Host {
        void cancelChildTouches();
        void showCardFor(long delay);
        void bringCard();
        void onDragFinished();
        boolean isCardShown();
    }

    /**
     * A landing ring on the card face; age in seconds, removed after 0.42 s.
     */
    private static final class Ripple {
        float x, y, age;

        Ripple(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    // Damped spring integrated in fixed sub-steps of 1/480 s.
    static final class Spring {
        /**
         * damping is a ratio: the drag term is 2·damping·√stiffness, so 1 settles without
         * overshoot and lower values bounce; stiffness 900 with damping 0.86 gives a drag of 51.6.
         */
        float value, velocity, target, stiffness, damping;

        Spring(float value, float stiffness, float damping) {
            this.value = target = value;
            this.stiffness = stiffness;
            this.damping = damping;
        }

        /**
         * Jumps to a value with no velocity; to() keeps the current velocity, which is how callers
         * add a kick before retargeting.
         */
        Spring set(float value) {
            this.value = target = value;
            this.velocity = 0;
            return this;
        }

        Spring to(float target) {
            this.target = target;
            return this;
        }

        Spring with(float stiffness, float damping) {
            this.stiffness = stiffness;
            this.damping = damping;
            return this;
        }

        /**
         * Semi-implicit Euler in sub-steps of at most 1/480 s (eight for a 1/60 s frame). Within
         * 0.002 of the target and slower than 0.02 per second it snaps to the target and reports
         * rest.
         */
        boolean step(float dt) {
            final float drag = 2 * damping * (float) Math.sqrt(stiffness);
            while (dt > 0) {
                final float h = Math.min(dt, 1 / 480f);
                velocity += (-stiffness * (value - target) - drag * velocity) * h;
                value += velocity * h;
                dt -= h;
            }
            final boolean moving = Math.abs(value - target) > 0.002f || Math.abs(velocity) > 0.02f;
            if (!moving) set(target);
            return moving;
        }
    }

    /**
     * One gift's sticker: its image receivers, spring animations, state code and cached bitmaps.
     */
    final class Sticker {
        final String key;
        TL_wallet.nftItem nft;
        /**
         * Each new animation frame triggers tick, so the composed art follows playback.
         */
        final ImageReceiver image = new ImageReceiver(WalletGiftStickers.this) {
            @Override
            public void invalidate() {
                super.invalidate();
                WalletGiftStickers.this.wake();
            }
        };

        /**
         * Pattern image drawn on patternLayer for the backdrop.
         */
        final ImageReceiver pattern = new ImageReceiver(WalletGiftStickers.this.patternLayer);
        TL_stars.starGiftAttributeBackdrop backdrop;

        /**
         * Reads the backdrop and pattern attributes from the gift, loads the pattern's first frame
         * and the gift animation, which loops but starts only when allowed. Needs nft.gift to be
         * non-null.
         */
        Sticker(TL_wallet.nftItem nft) {
            this.key = (this.nft = nft).address;
            for (TL_stars.StarGiftAttribute attribute : nft.gift.attributes) {
                if (attribute instanceof TL_stars.starGiftAttributeBackdrop)
                    backdrop = (TL_stars.starGiftAttributeBackdrop) attribute;
                if (attribute instanceof TL_stars.starGiftAttributePattern) {
                    pattern.setImage(ImageLocation.getForDocument(((TL_stars.starGiftAttributePattern) attribute).document),
                        "60_60_firstframe", null, null, nft.gift, 1);
                }
            }
            ImageReceiver.ImageReceiverDelegate delegate = (imageReceiver, set, thumb, memCache) -> WalletGiftStickers.this.wake();
            image.setDelegate(delegate);
            pattern.setDelegate(delegate);
            image.setCurrentAccount(fragment.getCurrentAccount());
            pattern.setCurrentAccount(fragment.getCurrentAccount());
            image.setAllowStartLottieAnimation(false);
            image.setAutoRepeat(1);
            image.setImage(ImageLocation.getForDocument(nft.gift.getDocument()), "120_120_nolimit", null, null, nft.gift, 1);
            if (isAttachedToWindow()) {
                image.onAttachedToWindow();
                pattern.onAttachedToWindow();
            }
        }

        /**
         * x and y are in card-face pixels while the sticker is on the card and overlay pixels
         * otherwise; user is the chosen scale, scale the transient size factor.
         */
        final Spring x = new Spring(0, 900, 0.86f);
        final Spring y = new Spring(0, 900, 0.86f);
        final Spring scale = new Spring(1, 420, 0.78f);
        final Spring user = new Spring(1, 700, 0.9f);
        final Spring rotation = new Spring(0, 700, 0.9f);
        final Spring lift = new Spring(0, 380, 0.82f);
        final Spring curl = new Spring(0, 30, 1f);
        final Spring press = new Spring(0, 520, 0.62f);
        final Spring border = new Spring(0, 300, 1f);

        final Spring arcX = new Spring(0, 150, 0.82f);

        final Spring realSize = new Spring(0, 700, 1f);

        final Spring appear = new Spring(1, 260, 1f);

        final Spring arcY = new Spring(0, 150, 0.82f);
        final Spring impact = new Spring(0, 240, 1f);

        /**
         * Every spring tick steps for this sticker.
         */
        final Spring[] springs = {x, y, scale, user, rotation, lift, curl, press, border, arcX, arcY, impact, realSize, appear};
        int state;
        /**
         * Unit direction of the curl axis, set from travel by place() and home().
         */
        float curlX, curlY = 1;
        /**
         * Home flight state: start pose, progress t, duration in seconds and the cell's starting
         * scale.
         */
        float homeX, homeY, homeScale, homeAngle, homeT, homeDuration, homeCell = 1;
        boolean flewIn, tossed, slapped, ring, contact;
        boolean ribbonOn;
        boolean playOnce, playStarted;
        /**
         * added is the placement order for eviction, zero when not placed; z is the draw and hit
         * order.
         */
        long added;
        long z;
        boolean perched;
        boolean restored;
        /**
         * Source bitmap and Lottie frame last composed; -2 forces the first compose.
         */
        Bitmap lastBitmap;
        int lastImageFrame = -2;
        /**
         * plain holds the raw art inset 10 px in a 288 px square; art is the outlined version
         * composed off the UI thread; shadow is computed once.
         */
        Bitmap plain;
        Canvas plainCanvas;
        Bitmap art, shadow;
        Path outline;
        int[] outlineInput, outlineOutput, outlineAlpha, outlineLine;
        /**
         * outlining means a compose job is running; outlineStale means a newer frame arrived
         * meanwhile, so another job runs when it finishes.
         */
        boolean outlining, outlineStale;

        /**
         * Returns the composed art, which may still be from an earlier frame or null before the
         * first compose. It redraws plain only when the source bitmap or animation frame changed,
         * then starts or queues a compose.
         */
        Bitmap bitmap() {
            final Bitmap cutout = image.getBitmap();
            if (cutout == null || cutout.isRecycled()) return art;
            final RLottieDrawable anim = image.getLottieAnimation();
            final int frame = anim == null ? 0 : anim.getCurrentFrame();
            if (plain != null && lastBitmap == cutout && lastImageFrame == frame)
                return art;
            lastBitmap = cutout;
            lastImageFrame = frame;
            if (plain == null) {
                plain = Bitmap.createBitmap(288, 288, Bitmap.Config.ARGB_8888);
                plainCanvas = new Canvas(plain);
            }
            plain.eraseColor(0);
            plainRect.set(10, 10, 278, 278);
            plainCanvas.drawBitmap(cutout, null, plainRect, plainPaint);
            if (outlining) outlineStale = true;
            else outline();
            return art;
        }

        /**
         * Copies plain's pixels on the UI thread and composes on the outline queue, reusing one
         * set of buffers; only one job runs at a time because those buffers are shared. The UI
         * thread then copies the result into art, creating it the first time and fading it in if
         * the card is visible.
         */
        private void outline() {
            if (outlineInput == null) {
                outlineInput = new int[288 * 288];
                outlineOutput = new int[288 * 288];
                outlineAlpha = new int[288 * 288];
                outlineLine = new int[WalletStickerOutline.lineBufferSize()];
            }
            plain.getPixels(outlineInput, 0, 288, 0, 0, 288, 288);
            outlining = true;
            outlineStale = false;
            final boolean needShadow = shadow == null;
            final int[] input = outlineInput, output = outlineOutput;
            final int[] alpha = outlineAlpha, line = outlineLine;
            WalletStickerOutline.queue().postRunnable(() -> {
                WalletStickerOutline.compose(input, output, alpha, line);
                final Bitmap shade = needShadow && WalletStickerOutline.covered(output)
                    ? WalletStickerOutline.shadow(output) : null;
                AndroidUtilities.runOnUIThread(() -> {
                    outlining = false;
                    if (disposed) return;
                    if (art == null) {
                        art = Bitmap.createBitmap(288, 288, Bitmap.Config.ARGB_8888);
                        if (card.isShown() && card.getAlpha() > 0) appear.set(0).to(1);
                    }
                    art.setPixels(output, 0, 288, 0, 0, 288, 288);
                    if (shade != null && shadow == null) shadow = shade;
                    if (outlineStale) outline();
                    wake();
                });
            });
        }

        /**
         * Flights count as on the card, so eviction, saving and syncing include stickers still
         * landing.
         */
        boolean onCard() {
            return state == CARD || state == FLIGHT;
        }
    }

    private void drawCurl(Canvas canvas, Sticker s, Bitmap picture, float cx, float cy, float size, float amount, float strength) {
        drawCurl(canvas, picture, cx, cy, size, amount, strength, s.rotation.value, s.curlX, s.curlY);
    }

    // Bends the bitmap around a cylinder along (curlX, curlY) with a slight perspective and shading.
    private void drawCurl(Canvas canvas, Bitmap picture, float cx, float cy, float size, float amount, float strength, float rotation, float curlX, float curlY) {
        // amount 0 puts the edge at the back border so almost nothing curls; 0.9 curls 90% of the
        // sticker.
        final float edge = -size / 2 + size * amount;
        final float bend = 0.30f * size;
        final float eye = 3.2f * size;
        final float fold = 0.72f * strength;
        final float arc = bend * fold;
        final float facing = (float) Math.cos(Math.toRadians(rotation));
        final float side = (float) Math.sin(Math.toRadians(rotation));
        int out = 0;
        for (int iy = 0; iy <= MESH; ++iy) {
            for (int ix = 0; ix <= MESH; ++ix, ++out) {
                final float bx = (ix / (float) MESH - 0.5f) * size;
                final float by = (iy / (float) MESH - 0.5f) * size;
                final float rx = bx * facing - by * side;
                final float ry = bx * side + by * facing;
                final float along = rx * curlX + ry * curlY;
                final float across = -rx * curlY + ry * curlX;
                float dist = edge - along;
                float rise = 0, lay = along, light = 1;
                if (dist > 0) {
                    final float a = Math.min(fold, dist / bend);
                    final float flat = Math.max(0, dist - arc);
                    lay = edge - (float) Math.sin(a) * bend - (float) Math.cos(a) * flat;
                    rise = (1 - (float) Math.cos(a)) * bend + (float) Math.sin(a) * flat;
                    light = 0.62f + 0.38f * (float) Math.cos(a);
                }
                final float z = eye / (eye - rise);
                mesh[out * 2] = cx + (lay * curlX - across * curlY) * z;
                mesh[out * 2 + 1] = cy + (lay * curlY + across * curlX) * z - 0.15f * rise;
                final int shade = (int) (255 * light);
                meshColors[out] = Color.rgb(shade, shade, shade);
            }
        }
        canvas.drawBitmapMesh(picture, MESH, MESH, mesh, 0, meshColors, 0, paint);
    }
}
