/*
 * Builds and draws the QR sharing scene: a vertical gradient in the theme's colours, a tiled
 * wallpaper pattern, a white card with the QR code of the current link and its caption, up to
 * three picked custom emoji above the card, and the emoji panel's sheet while it is shown. The
 * theme comes from a gift's backdrop, from a palette option chosen in the theme row, or from the
 * defaults, and applyColors animates the change unless instant theme is set. The view keeps the
 * picks, the free-message mode and the link, and reports user changes through Delegate.
 * updatePanel passes the sheet's bounds, which follow the card, to the host on every animation
 * step. drawScene serves both onDraw and renderShareImage; the shared image leaves out the sheet
 * and the child controls.
 */
package org.telegram.ui.QrShare;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.ui.Components.AnimatedEmojiDrawable;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Stars.StarsController;
import org.telegram.utils.wallpaper.WallpaperMaskLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * The QR screen's scene: a backdrop in the theme's colours with its wallpaper pattern, a card with the code of the link and
 * its caption, the picked emoji around the card, the theme row and the Emoji, Share and Save
 * buttons, and the sheet under the emoji panel.
 */
public class QrShareView extends FrameLayout {

    /**
     * Callbacks to the hosting screen. onThemeChanged fires after a swatch tap, pickCustomEmoji or
     * removePickAt. The apply* setters do not call it.
     */
    public interface Delegate {
        void onClose();
        void onShare(String link);
        void onScan();
        void onSave();
        void onBuyGifts();
        void onPremiumSubscribe();
        void onEmojiPanel(boolean show, float top, float alpha);
        void onFeeMode(int mode);
        void onResetCode();
        void onThemeChanged();
        void onSceneLight(boolean angular);
        /**
         * updatePanel passes the sheet's rect twice: first as l, r and bottom, then again as the
         * full sheet with a 20 dp corner radius.
         */
        void onEmojiPanelBounds(float l, float r, float bottom, float sheetL, float sheetT, float sheetR, float sheetB, float sheetRadius);
    }

    /**
     * Cap on picks. pickCustomEmoji drops the oldest pick to make room, and
     * applyThemeEmojiBackdrop stops reading once the cap is reached.
     */
    private static final int MAX_PICKS = 3;
    /**
     * Colours used when neither a gift backdrop nor a non-default palette option applies. They are
     * also the starting point of the first theme animation.
     */
    private static final int DEFAULT_CENTER = 0xFF3E5A8C, DEFAULT_EDGE = 0xFF1B2640, DEFAULT_TEXT = 0xFF1B2640;

    private final int account;
    private final Delegate delegate;
    private String url, caption, freeLink;
    private boolean captionIsUsername;
    private final QrCodeLayer code = new QrCodeLayer();
    /**
     * The link the QR layer was last built for. drawScene rebuilds the code only when
     * getCurrentLink differs from it.
     */
    private String codeLink;

    /**
     * The options shown as swatches. It starts from the shared Backdrops list if one was applied,
     * otherwise empty, and replacePalette swaps it.
     */
    private List<TLRPC.TL_shareThemeBackdropOption> palette = new ArrayList<>();
    /**
     * -1 means no explicit choice. In that case the swatch at 0 shows as selected, and applyColors
     * uses the defaults.
     */
    private int backdropIndex = -1;
    private TL_stars.TL_starGiftUnique gift;
    /**
     * picks and pickDrawables are parallel lists: pickDrawables[i] draws picks[i]. Every add or
     * remove here touches both at the same index.
     */
    private final ArrayList<Long> picks = new ArrayList<>();
    private final ArrayList<Drawable> pickDrawables = new ArrayList<>();
    private Runnable onPicksChanged;
    /**
     * instantTheme makes applyColors jump to the new colours without animating. themeEditable
     * hides the theme row and the Emoji button. timerOnly removes the permanent mode from the fee
     * menu.
     */
    private boolean instantTheme, themeEditable = true, timerOnly, temporaryLink, immediateOnOpen;
    private long feeStars, giftsOwner;
    // the free-message link's mode as QrShareServer numbers it: 0 off, 1 temporary, 2 permanent
    private int freeMode;
    private int linkExpires;
    /**
     * The colours drawScene paints with. themeAnimator blends them between themes.
     */
    private int centerColor = DEFAULT_CENTER, edgeColor = DEFAULT_EDGE, textColor = DEFAULT_TEXT;
    private ValueAnimator themeAnimator;
    private String patternSlug;
    private Bitmap pattern;
    private int patternColor;
    private final Paint patternPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF patternRect = new RectF();

    /**
     * Reveal progress: 0 is hidden, 1 is fully shown. setReveal applies it to the children's alpha
     * and to the scale.
     */
    private float reveal = 1f;
    private boolean revealOpening;
    private boolean emojiOpen;
    /**
     * Starts at 1, but sheetProgress() reports 0 while the sheet is closed and idle.
     */
    private float sheetProgress = 1f;
    /**
     * True while the sheet animates in either direction. This keeps a closing sheet drawn and
     * reported until its animation ends.
     */
    private boolean sheetOpening;
    private ValueAnimator sheetAnimator;

    private final TextView closeButton, scanButton;
    private final LinearLayout themeRow;
    private final TextView emojiButton, shareButton, saveButton, giftsButton, feeButton;
    private final LinearLayout feeMenu;
    private final Paint backgroundPaint = new Paint();
    private final Paint cardPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sheetPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint captionPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final RectF card = new RectF(), sheet = new RectF();

    public QrShareView(Context context, int account, String url, String caption, boolean captionIsUsername, Delegate delegate) {
        super(context);
        this.account = account;
        this.delegate = delegate;
        this.url = url;
        this.caption = caption;
        this.captionIsUsername = captionIsUsername;
        // FrameLayout skips onDraw by default. The whole scene is painted in onDraw, so drawing
        // must be switched on.
        setWillNotDraw(false);
        cardPaint.setColor(0xFFFFFFFF);
        sheetPaint.setColor(0xE6161B26);
        captionPaint.setTypeface(AndroidUtilities.bold());
        captionPaint.setTextSize(dp(22));
        captionPaint.setTextAlign(Paint.Align.CENTER);
        // Reuses the palette last stored through Backdrops.apply, so a new view shows swatches
        // before any reload.
        if (Backdrops.options != null) palette = Backdrops.options;

        closeButton = button(context, LocaleController.getString(R.string.Close));
        closeButton.setOnClickListener(v -> delegate.onClose());
        addView(closeButton, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, 36, Gravity.TOP | Gravity.LEFT, 12, 8, 0, 0));
        scanButton = button(context, LocaleController.getString(R.string.QrScanQr));
        scanButton.setOnClickListener(v -> delegate.onScan());
        addView(scanButton, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, 36, Gravity.TOP | Gravity.RIGHT, 0, 8, 12, 0));
        // Not added here: rebuildThemeRow appends this button after the swatches on every rebuild.
        giftsButton = button(context, LocaleController.getString(R.string.QrGifts));
        giftsButton.setOnClickListener(v -> delegate.onBuyGifts());

        // the free-message link: a pill over the theme row opening its modes and the reset
        feeMenu = new LinearLayout(context);
        feeMenu.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable menuBackground = new GradientDrawable();
        menuBackground.setColor(0xF0161B26);
        menuBackground.setCornerRadius(dp(16));
        feeMenu.setBackground(menuBackground);
        feeMenu.setVisibility(GONE);
        // A bottom margin of 156 dp places the menu above the fee pill (116 dp plus 36 dp height).
        // The pill itself sits above the theme row (64 dp) and the buttons (12 dp).
        addView(feeMenu, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0, 0, 156));
        feeButton = button(context, null);
        // The menu is rebuilt on each open, so its check mark and reset row reflect the current
        // freeMode.
        feeButton.setOnClickListener(v -> {
            if (feeMenuOpen()) {
                closeFeeMenu();
            } else {
                rebuildFeeMenu();
                feeMenu.setVisibility(VISIBLE);
            }
        });
        // Hidden until setFeeStars brings a positive fee; see updateFeeButton.
        feeButton.setVisibility(GONE);
        addView(feeButton, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, 36, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0, 0, 116));

        themeRow = new LinearLayout(context);
        themeRow.setOrientation(LinearLayout.HORIZONTAL);
        themeRow.setGravity(Gravity.CENTER);
        addView(themeRow, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 44, Gravity.BOTTOM, 12, 0, 12, 64));
        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        emojiButton = button(context, LocaleController.getString(R.string.QrEmoji));
        emojiButton.setOnClickListener(v -> setEmojiOpen(!emojiOpen));
        shareButton = button(context, LocaleController.getString(R.string.QrShare));
        shareButton.setOnClickListener(v -> delegate.onShare(getCurrentLink()));
        saveButton = button(context, LocaleController.getString(R.string.QrSave));
        saveButton.setOnClickListener(v -> delegate.onSave());
        buttons.addView(emojiButton, LayoutHelper.createLinear(0, 44, 1f, 4, 0, 4, 0));
        buttons.addView(shareButton, LayoutHelper.createLinear(0, 44, 1f, 4, 0, 4, 0));
        buttons.addView(saveButton, LayoutHelper.createLinear(0, 44, 1f, 4, 0, 4, 0));
        addView(buttons, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 44, Gravity.BOTTOM, 8, 0, 8, 12));
        // Built once here, so the swatches and the Emoji button's visibility match the starting
        // palette and themeEditable.
        rebuildThemeRow();
        // Posted, so the delegate is called from the message queue after construction rather than
        // inside the constructor.
        post(() -> delegate.onSceneLight(false));
    }

    private void rebuildFeeMenu() {
        feeMenu.removeAllViews();
        // With timerOnly set, mode 2 is left out and only off and temporary are offered.
        int[] modes = timerOnly ? new int[]{0, 1} : new int[]{0, 1, 2};
        for (int mode : modes) {
            // The row's check mark goes on the mode currently in force.
            TextView row = menuRow(freeModeName(mode), mode == freeMode);
            row.setOnClickListener(v -> {
                closeFeeMenu();
                // Choosing the mode already in force only closes the menu, with no delegate call.
                if (mode == freeMode) return;
                freeMode = mode;
                // Switching off drops the free link, so getCurrentLink returns url again.
                if (mode == 0) freeLink = null;
                updateFeeButton();
                delegate.onFeeMode(mode);
            });
            feeMenu.addView(row);
        }
        // The reset row appears only while a free mode is on.
        if (freeMode != 0) {
            TextView reset = menuRow(LocaleController.getString(R.string.QrFreeReset), false);
            reset.setOnClickListener(v -> {
                closeFeeMenu();
                delegate.onResetCode();
            });
            feeMenu.addView(reset);
        }
    }

    private TextView menuRow(String text, boolean checked) {
        TextView row = new TextView(getContext());
        // The content description keeps the plain name, so accessibility does not read the check
        // mark.
        row.setText(checked ? "✓ " + text : text);
        row.setContentDescription(text);
        row.setTextColor(0xFFFFFFFF);
        row.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(18), 0, dp(18), 0);
        row.setMinWidth(dp(180));
        row.setHeight(dp(44));
        return row;
    }

    private static String freeModeName(int mode) {
        // 1 maps to temporary and 2 to permanent; 0 and any other value read as off.
        return LocaleController.getString(mode == 1 ? R.string.QrFreeTemporary : mode == 2 ? R.string.QrFreePermanent : R.string.QrFreeOff);
    }

    private void updateFeeButton() {
        String text = LocaleController.formatString(R.string.QrFreeMessages, freeModeName(freeMode));
        feeButton.setText(text);
        feeButton.setContentDescription(text);
        // The pill shows only while a fee is set. A fee of zero or below also closes an open menu.
        feeButton.setVisibility(feeStars > 0 ? VISIBLE : GONE);
        if (feeStars <= 0) closeFeeMenu();
        invalidate();
    }

    private static TextView button(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setContentDescription(text);
        view.setTextColor(0xFFFFFFFF);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        view.setTypeface(AndroidUtilities.bold());
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(14), 0, dp(14), 0);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0x33FFFFFF);
        background.setCornerRadius(dp(22));
        view.setBackground(background);
        return view;
    }

    // ----- theme

    private void rebuildThemeRow() {
        // Every swatch is rebuilt on each call, so the selection stroke and click handlers reflect
        // the current palette and selection.
        themeRow.removeAllViews();
        for (int i = 0; i < palette.size(); i++) {
            TLRPC.TL_shareThemeBackdropOption option = palette.get(i);
            View swatch = new View(getContext());
            // OR-ing with 0xFF000000 forces full alpha, whatever the colour's top byte holds.
            GradientDrawable circle = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{option.center_color | 0xFF000000, option.edge_color | 0xFF000000});
            circle.setShape(GradientDrawable.OVAL);
            // Only the selected swatch gets a visible white ring. The others get a transparent
            // stroke of the same width.
            circle.setStroke(dp(3), i == selectedIndex() ? 0xFFFFFFFF : 0x00FFFFFF);
            swatch.setBackground(circle);
            // The default option is labelled by name, and the others by their index.
            swatch.setContentDescription(isDefaultBackdrop(i) ? LocaleController.getString(R.string.QrThemeDefault) : "Theme " + i);
            int index = i;
            swatch.setOnClickListener(v -> {
                // A tap on the already selected swatch is ignored, unless a gift theme is active;
                // in that case the tap replaces the gift with this option.
                if (selectedIndex() == index && gift == null) return;
                gift = null;
                backdropIndex = index;
                applyColors();
                rebuildThemeRow();
                delegate.onThemeChanged();
            });
            themeRow.addView(swatch, LayoutHelper.createLinear(36, 36, Gravity.CENTER_VERTICAL, 4, 0, 4, 0));
        }
        themeRow.addView(giftsButton, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, 36, Gravity.CENTER_VERTICAL, 4, 0, 4, 0));
        // The row is hidden when the theme is not editable or the palette is empty.
        themeRow.setVisibility(themeEditable && !palette.isEmpty() ? VISIBLE : GONE);
        emojiButton.setVisibility(themeEditable ? VISIBLE : GONE);
    }

    private int selectedIndex() {
        // Maps "no choice" (-1) to index 0, the default swatch.
        return backdropIndex < 0 ? 0 : backdropIndex;
    }

    /**
     * Resolves the target colours in priority order: a gift with a backdrop attribute, then a
     * non-default palette option, then the defaults with no pattern. A gift with no backdrop
     * attribute falls through to the palette branch. patternColor changes only in the palette
     * branch, because only that branch sets a pattern.
     */
    private void applyColors() {
        int center = DEFAULT_CENTER, edge = DEFAULT_EDGE, text = DEFAULT_TEXT;
        String slug = null;
        // A gift's backdrop gives its colours; its symbol is a sticker, not a wallpaper pattern.
        TL_stars.starGiftAttributeBackdrop giftBackdrop = gift != null ? StarsController.findAttribute(gift.attributes, TL_stars.starGiftAttributeBackdrop.class) : null;
        if (giftBackdrop != null) {
            center = giftBackdrop.center_color | 0xFF000000;
            edge = giftBackdrop.edge_color | 0xFF000000;
            text = giftBackdrop.text_color | 0xFF000000;
        } else if (backdropIndex >= 0 && backdropIndex < palette.size() && !isDefaultBackdrop(backdropIndex)) {
            TLRPC.TL_shareThemeBackdropOption option = palette.get(backdropIndex);
            center = option.center_color | 0xFF000000;
            edge = option.edge_color | 0xFF000000;
            text = option.text_color | 0xFF000000;
            slug = option.pattern_slug;
            patternColor = option.pattern_color;
        }
        // The pattern switches at once. Only the colours animate.
        loadPattern(slug);
        // Cancelling stops an earlier animator from writing colours alongside the new one.
        if (themeAnimator != null) themeAnimator.cancel();
        if (instantTheme) {
            centerColor = center;
            edgeColor = edge;
            textColor = text;
            invalidate();
            return;
        }
        // The blend starts from the colours on screen now, which may be mid-animation, so a quick
        // second change continues smoothly from there.
        int fromCenter = centerColor, fromEdge = edgeColor, fromText = textColor;
        int toCenter = center, toEdge = edge, toText = text;
        themeAnimator = ValueAnimator.ofFloat(0f, 1f);
        themeAnimator.addUpdateListener(a -> {
            float t = (float) a.getAnimatedValue();
            centerColor = androidx.core.graphics.ColorUtils.blendARGB(fromCenter, toCenter, t);
            edgeColor = androidx.core.graphics.ColorUtils.blendARGB(fromEdge, toEdge, t);
            textColor = androidx.core.graphics.ColorUtils.blendARGB(fromText, toText, t);
            invalidate();
        });
        themeAnimator.setDuration(250);
        themeAnimator.start();
    }

    /** The backdrop's pattern mask, from the wallpaper of its slug. */
    private void loadPattern(String slug) {
        // An empty slug is treated as null, so "" and null are the same no-pattern state.
        if (TextUtils.isEmpty(slug)) slug = null;
        // The same slug keeps the loaded bitmap and skips a reload.
        if (TextUtils.equals(slug, patternSlug)) return;
        patternSlug = slug;
        // The old bitmap is cleared at once, so the previous backdrop's pattern is not drawn under
        // the new colours while loading.
        pattern = null;
        invalidate();
        if (slug == null) return;
        String requested = slug;
        WallpaperMaskLoader.load(account, slug, null, null, mask -> {
            // A null mask or a slug that changed during the load is ignored, so a slow reply
            // cannot override a newer pattern.
            if (mask != null && requested.equals(patternSlug)) {
                pattern = mask.bitmap;
                invalidate();
            }
        });
    }

    public void replacePalette(List<TLRPC.TL_shareThemeBackdropOption> list) {
        // Remembers the selected option's id so it can be found in the new list. Id 0, or no
        // choice, keeps nothing. Example: id 7 selected at index 2 and found at index 4 in the new
        // list gives backdropIndex 4; if it is absent, backdropIndex stays -1.
        long selectedId = backdropIndex >= 0 && backdropIndex < palette.size() ? palette.get(backdropIndex).id : 0;
        // Updates the shared Backdrops state too, so later views start from this list.
        Backdrops.apply(list);
        palette = list != null ? list : new ArrayList<>();
        backdropIndex = -1;
        for (int i = 0; selectedId != 0 && i < palette.size(); i++) {
            if (palette.get(i).id == selectedId) backdropIndex = i;
        }
        applyColors();
        rebuildThemeRow();
    }

    public void setInstantTheme(boolean instant) {
        instantTheme = instant;
    }

    public void setThemeEditable(boolean editable) {
        themeEditable = editable;
        rebuildThemeRow();
    }

    public void setGiftsOwner(long ownerId) {
        giftsOwner = ownerId;
    }

    public void applyThemeGift(TL_stars.TL_starGiftUnique gift) {
        this.gift = gift;
        // A gift theme replaces any palette choice. applyColors then uses the gift's backdrop, if
        // it has one.
        backdropIndex = -1;
        applyColors();
        rebuildThemeRow();
    }

    /**
     * Restores a saved theme. The palette option is found by id and left at -1 when absent or when
     * hasBackdrop is false. The picks are then rebuilt from custom-emoji reactions only, skipping
     * other reaction types, up to MAX_PICKS.
     */
    public void applyThemeEmojiBackdrop(boolean hasBackdrop, long backdropId, ArrayList<TLRPC.Reaction> emojis) {
        gift = null;
        backdropIndex = -1;
        for (int i = 0; hasBackdrop && i < palette.size(); i++) {
            if (palette.get(i).id == backdropId) backdropIndex = i;
        }
        picks.clear();
        pickDrawables.clear();
        for (int i = 0; emojis != null && i < emojis.size() && picks.size() < MAX_PICKS; i++) {
            if (emojis.get(i) instanceof TLRPC.TL_reactionCustomEmoji) {
                addPick(((TLRPC.TL_reactionCustomEmoji) emojis.get(i)).document_id, null);
            }
        }
        // Runs onPicksChanged and redraws. The delegate's onThemeChanged is not called for
        // restored themes.
        picksChanged();
        applyColors();
        rebuildThemeRow();
    }

    public void applyThemeDefault() {
        gift = null;
        backdropIndex = -1;
        picks.clear();
        pickDrawables.clear();
        picksChanged();
        applyColors();
        rebuildThemeRow();
    }

    public TL_stars.TL_starGiftUnique getThemeGift() {
        return gift;
    }

    /** The gift's saved id among the owner's gifts; gifts here are only known by slug. */
    public long getThemeGiftSavedId() {
        return 0;
    }

    /**
     * Builds new reaction objects from the picked ids, in pick order.
     */
    public ArrayList<TLRPC.Reaction> getPickedEmoji() {
        ArrayList<TLRPC.Reaction> list = new ArrayList<>();
        for (long id : picks) {
            TLRPC.TL_reactionCustomEmoji reaction = new TLRPC.TL_reactionCustomEmoji();
            reaction.document_id = id;
            list.add(reaction);
        }
        return list;
    }

    public int getThemeBackdropIndex() {
        return backdropIndex;
    }

    /** The palette's first option is the plain default look. */
    public boolean isDefaultBackdrop(int index) {
        // Index 0 counts as default in every case. Any other index counts as default when its
        // option's id is 0, and an index past the palette's end does not.
        return index == 0 || index < palette.size() && palette.get(index).id == 0;
    }

    // ----- emoji picks

    private void addPick(long documentId, TLRPC.Document document) {
        picks.add(documentId);
        // The drawable is made from the document when one is given, otherwise from the id alone.
        AnimatedEmojiDrawable drawable = document != null ? AnimatedEmojiDrawable.make(account, AnimatedEmojiDrawable.CACHE_TYPE_KEYBOARD, document) : AnimatedEmojiDrawable.make(account, AnimatedEmojiDrawable.CACHE_TYPE_KEYBOARD, documentId);
        // The callback lets animated frames invalidate this view. verifyDrawable accepts these
        // drawables for that reason.
        drawable.setCallback(this);
        pickDrawables.add(drawable);
    }

    private void picksChanged() {
        if (onPicksChanged != null) onPicksChanged.run();
        invalidate();
    }

    public void pickCustomEmoji(long documentId, TLRPC.Document document) {
        // Picking an emoji that is already picked toggles it off instead.
        int at = picks.indexOf(documentId);
        if (at >= 0) {
            removePickAt(at);
            return;
        }
        // At the cap, the oldest pick at index 0 is dropped, so the newest three stay.
        if (picks.size() >= MAX_PICKS) {
            picks.remove(0);
            pickDrawables.remove(0);
        }
        addPick(documentId, document);
        picksChanged();
        delegate.onThemeChanged();
    }

    public void showPremiumEmojiToast() {
        BulletinFactory.of(this, null).createSimpleBulletin(0, LocaleController.getString(R.string.QrPremiumEmoji), LocaleController.getString(R.string.QrPremiumSubscribe), delegate::onPremiumSubscribe).show();
    }

    public List<String> pickedKeys() {
        ArrayList<String> keys = new ArrayList<>();
        // Each key is "e" plus the document id; for example, id 42 becomes "e42". emojiFor strips
        // the first character and parses the number back.
        for (long id : picks) keys.add("e" + id);
        return keys;
    }

    public Drawable emojiFor(String key) {
        // Returns null for an id that is no longer picked. EmojiPickOverlay skips null drawables.
        int at = picks.indexOf(Long.parseLong(key.substring(1)));
        return at >= 0 ? pickDrawables.get(at) : null;
    }

    public void removePickAt(int index) {
        // An out-of-range index is ignored with no callbacks.
        if (index < 0 || index >= picks.size()) return;
        picks.remove(index);
        pickDrawables.remove(index);
        picksChanged();
        delegate.onThemeChanged();
    }

    public void setOnPicksChanged(Runnable runnable) {
        onPicksChanged = runnable;
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Without this, invalidations from the pick drawables would not redraw the view.
        return pickDrawables.contains(who) || super.verifyDrawable(who);
    }

    // ----- links and the free-code modes

    public void setTimerOnly(boolean timerOnly) {
        this.timerOnly = timerOnly;
    }

    public void setTemporaryLink(boolean temporary) {
        temporaryLink = temporary;
    }

    public void setFeeStars(long stars) {
        feeStars = stars;
        updateFeeButton();
    }

    public void setLinkExpires(int expires) {
        linkExpires = expires;
        invalidate();
    }

    public void restoreFreeMode(boolean temporary) {
        freeMode = temporary ? 1 : 2;
        updateFeeButton();
    }

    public void setFreeLink(String link) {
        freeLink = link;
        invalidate();
    }

    public void setLinks(String url, String caption, boolean captionIsUsername) {
        this.url = url;
        this.caption = caption;
        this.captionIsUsername = captionIsUsername;
        invalidate();
    }

    public void cancelFree(String error) {
        freeLink = null;
        freeMode = 0;
        updateFeeButton();
        if (error != null) showError(error);
        invalidate();
    }

    public void showError(String error) {
        BulletinFactory.of(this, null).createErrorBulletin(error).show();
    }

    /** The free-message link while a mode gives one, else the link. */
    public String getCurrentLink() {
        // Example: freeMode 1 with no free link received yet still gives url.
        return freeMode != 0 && freeLink != null ? freeLink : url;
    }

    public boolean feeMenuOpen() {
        return feeMenu.getVisibility() == VISIBLE;
    }

    public void closeFeeMenu() {
        feeMenu.setVisibility(GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // while the fee menu is open, a touch outside it and its pill closes it and goes no further
        if (feeMenuOpen() && ev.getActionMasked() == MotionEvent.ACTION_DOWN && !hit(feeMenu, ev) && !hit(feeButton, ev)) {
            closeFeeMenu();
            // Returning true intercepts the gesture, so the child under the touch never receives
            // it.
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    private static boolean hit(View view, MotionEvent ev) {
        // Compares against the child's bounds in this view's coordinates. That matches the event
        // coordinates only for direct children, such as feeMenu and feeButton.
        return ev.getX() >= view.getLeft() && ev.getX() < view.getRight() && ev.getY() >= view.getTop() && ev.getY() < view.getBottom();
    }

    // ----- reveal and back

    public void setImmediateOnOpen(boolean immediate) {
        immediateOnOpen = immediate;
    }

    public void setRevealOpening(boolean opening) {
        revealOpening = opening;
    }

    public void setReveal(float value) {
        reveal = value;
        // A value of 0 gives a scale of 0.9 and invisible children; 1 gives full size and opaque
        // children. The scene drawn in onDraw scales but does not fade.
        float scale = 0.9f + 0.1f * value;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setAlpha(value);
        }
        setScaleX(scale);
        setScaleY(scale);
        invalidate();
    }

    public void setRevealStatic() {
        setReveal(1f);
    }

    public float revealTime() {
        // -1 signals that no opening reveal is in progress.
        return revealOpening ? reveal : -1f;
    }

    public boolean canConsumeBack() {
        // Back is consumed only while the emoji panel is open, and closing the panel is all it
        // does.
        return emojiOpen;
    }

    public void onBackPressed() {
        setEmojiOpen(false);
    }

    public void release() {
        // Stops both animators and detaches the drawable callbacks, so nothing invalidates this
        // view after release.
        if (themeAnimator != null) themeAnimator.cancel();
        if (sheetAnimator != null) sheetAnimator.cancel();
        for (Drawable drawable : pickDrawables) drawable.setCallback(null);
    }

    public void setScanHidden(boolean hidden) {
        // INVISIBLE keeps the button's layout, so getScanRect still returns its position while it
        // is hidden.
        scanButton.setVisibility(hidden ? INVISIBLE : VISIBLE);
    }

    public void getScanRect(RectF out) {
        out.set(scanButton.getLeft(), scanButton.getTop(), scanButton.getRight(), scanButton.getBottom());
    }

    public void getCloseRect(RectF out) {
        out.set(closeButton.getLeft(), closeButton.getTop(), closeButton.getRight(), closeButton.getBottom());
    }

    public static float insetTop(View view) {
        WindowInsets insets = view.getRootWindowInsets();
        // Before the view is attached there are no insets, so the status bar height is used
        // instead.
        return insets != null ? insets.getSystemWindowInsetTop() : AndroidUtilities.statusBarHeight;
    }

    public static float easeOutBack(float t, float overshoot) {
        float u = t - 1f;
        // With u = t - 1, t = 0 gives 1 - (s + 1) + s = 0 and t = 1 gives 1. In between, a
        // positive overshoot s pushes the curve above 1 before it settles.
        return 1f + (overshoot + 1f) * u * u * u + overshoot * u * u;
    }

    // ----- the emoji panel's sheet

    private void setEmojiOpen(boolean open) {
        // A repeat request for the current state does nothing, so the running animation is not
        // restarted.
        if (emojiOpen == open) return;
        emojiOpen = open;
        emojiButton.setSelected(open);
        if (sheetAnimator != null) sheetAnimator.cancel();
        // Set for both opening and closing, and cleared only when the animation ends.
        sheetOpening = true;
        // Runs from 0 to 1 when opening and from 1 to 0 when closing.
        sheetAnimator = ValueAnimator.ofFloat(open ? 0f : 1f, open ? 1f : 0f);
        sheetAnimator.addUpdateListener(a -> {
            sheetProgress = (float) a.getAnimatedValue();
            updatePanel();
        });
        sheetAnimator.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                sheetOpening = false;
                updatePanel();
            }
        });
        sheetAnimator.setDuration(220);
        sheetAnimator.start();
        // An immediate update gives the delegate the bounds and visibility before the first
        // animation frame.
        updatePanel();
    }

    private void updatePanel() {
        // The sheet's rect does not depend on progress. The animation only changes the alpha
        // reported and drawn.
        sheet.set(panelFinalLeft(), panelFinalTop(), panelFinalRight(), panelFinalBottom());
        delegate.onEmojiPanelBounds(sheet.left, sheet.right, sheet.bottom, sheet.left, sheet.top, sheet.right, sheet.bottom, dp(20));
        // The panel counts as shown while open, and also while a closing animation is still above
        // 0. Progress is passed along as its alpha.
        delegate.onEmojiPanel(emojiOpen || sheetProgress > 0f && sheetOpening, sheet.top, sheetProgress);
        invalidate();
    }

    public float panelFinalTop() {
        // Follows the card, so the card must be laid out in onSizeChanged before these bounds mean
        // anything.
        return card.bottom + dp(40);
    }

    public float panelFinalBottom() {
        // Matches the fee pill's 116 dp bottom margin, so the sheet ends where the pill starts.
        return getHeight() - dp(116);
    }

    public float panelFinalLeft() {
        return dp(8);
    }

    public float panelFinalRight() {
        return getWidth() - dp(8);
    }

    public float cascadeProgress() {
        return 1f;
    }

    public boolean sheetOpening() {
        return sheetOpening;
    }

    public float sheetProgress() {
        // Reports 0 while closed and idle, hiding the field's initial value of 1.
        return emojiOpen || sheetOpening ? sheetProgress : 0f;
    }

    public int islandTint() {
        return 0x26FFFFFF;
    }

    public int islandFlatColor() {
        // Shares the sheet's paint colour, so the island's flat fill matches the sheet.
        return sheetPaint.getColor();
    }

    public int sectionHeaderColor() {
        return 0x99FFFFFF;
    }

    /** Draws what lies under a point of the scene, for glass over it; this scene has no blur. */
    public boolean drawBlur(Canvas canvas, float dx, float dy) {
        return false;
    }

    public void drawSheetGlass(Canvas canvas, float x, float y, RectF rect) {
        // Paints the flat sheet colour over the given rect.
        canvas.drawRect(rect, sheetPaint);
    }

    // ----- drawing

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The code's side is the smaller of the width minus 96 dp and 36% of the height. Example
        // at density 1, 400 by 800: min(304, 288) = 288. The card is then 328 wide and 364 tall,
        // with its top 72 dp below the inset.
        float size = Math.min(w - dp(96), h * 0.36f);
        float top = insetTop(this) + dp(72);
        card.set((w - size) / 2f - dp(20), top, (w + size) / 2f + dp(20), top + size + dp(76));
        // Posted, so the panel bounds are recomputed after this layout pass with the new card.
        if (emojiOpen) post(this::updatePanel);
    }

    private void drawScene(Canvas canvas, int w, int h, RectF card, boolean withSheet) {
        // A new shader is made on each draw because the colours change during the theme animation.
        backgroundPaint.setShader(new LinearGradient(0, 0, 0, h, centerColor, edgeColor, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, backgroundPaint);
        if (pattern != null) {
            patternPaint.setColor(patternColor);
            // The pattern is scaled to the full width, keeping its aspect ratio, and tiled
            // downward. Example: a 100 by 50 bitmap at a width of 400 gives 200 px tiles at y = 0,
            // 200, 400 and so on.
            float height = pattern.getHeight() * (float) w / pattern.getWidth();
            for (float y = 0; height > 0 && y < h; y += height) {
                patternRect.set(0, y, w, y + height);
                canvas.drawBitmap(pattern, null, patternRect, patternPaint);
            }
        }
        canvas.drawRoundRect(card, dp(24), dp(24), cardPaint);
        String link = getCurrentLink();
        float size = card.width() - dp(40);
        if (!TextUtils.isEmpty(link)) {
            if (!link.equals(codeLink)) {
                // Built at 512. If the build fails, codeLink stays unchanged, so the next draw
                // tries again and the previous code stays shown.
                QrCodeLayer.Code built = QrCodeLayer.build(link, 512);
                if (built != null) {
                    codeLink = link;
                    code.swapTo(built);
                }
            }
            // The code takes the theme's text colour, so it follows the theme animation.
            code.setColor(textColor);
            code.draw(canvas, card.left + dp(20), card.top + dp(20), size);
        }
        if (!TextUtils.isEmpty(caption)) {
            captionPaint.setColor(textColor);
            // A username is shown as "@" plus the upper-cased caption; other captions appear as
            // given.
            String text = captionIsUsername ? "@" + caption.toUpperCase() : caption;
            // Ellipsized to the card's width minus 24 dp and drawn centred 24 dp above the card's
            // bottom.
            canvas.drawText(TextUtils.ellipsize(text, captionPaint, card.width() - dp(24), TextUtils.TruncateAt.END).toString(), card.centerX(), card.bottom - dp(24), captionPaint);
        }
        int emojiSize = dp(36);
        for (int i = 0; i < pickDrawables.size(); i++) {
            // Emoji are spaced evenly across the card. For example, three picks sit at 1/4, 2/4
            // and 3/4 of its width, 28 dp above its top.
            float cx = card.left + card.width() * (i + 1) / (pickDrawables.size() + 1f);
            float cy = card.top - dp(28);
            Drawable drawable = pickDrawables.get(i);
            drawable.setBounds((int) (cx - emojiSize / 2f), (int) (cy - emojiSize / 2f), (int) (cx + emojiSize / 2f), (int) (cy + emojiSize / 2f));
            drawable.draw(canvas);
        }
        if (withSheet && (emojiOpen || sheetOpening)) {
            // The alpha scales with the sheet's progress and is then restored, because
            // islandFlatColor and drawSheetGlass read the same paint.
            sheetPaint.setAlpha((int) (0xE6 * sheetProgress()));
            canvas.drawRoundRect(sheet, dp(20), dp(20), sheetPaint);
            sheetPaint.setAlpha(0xE6);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawScene(canvas, getWidth(), getHeight(), card, true);
        // Keeps requesting frames while the QR layer animates a swap.
        if (code.isAnimating()) invalidate();
    }

    /** The scene without its controls, as an image to share or save. */
    public Bitmap renderShareImage() {
        // Returns null before the view has been laid out.
        if (getWidth() <= 0 || getHeight() <= 0) return null;
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        // Only drawScene is called, without the sheet, so the child buttons and menus are not in
        // the image.
        drawScene(new Canvas(bitmap), getWidth(), getHeight(), card, false);
        return bitmap;
    }

    public void showSavedToast() {
        BulletinFactory.of(this, null).createSimpleBulletin(0, LocaleController.getString(R.string.QrSaved)).show();
    }
}
