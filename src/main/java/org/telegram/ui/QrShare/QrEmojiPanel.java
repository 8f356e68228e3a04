/*
 * Builds a scrollable emoji picker: a grid split into sections (preset emoji, recently applied or
 * used animated emoji, and one section per installed animated emoji pack) under a horizontal strip
 * with one tab per section. reload() rebuilds the section list from MediaDataController, the
 * preset sticker set, stored preferences and Emoji.recentEmoji, then recomputes each section's
 * start position. The adapter, the span lookup and tab selection all read those start positions
 * through sectionAt(). Scrolling the grid moves the tab highlight, tapping a tab scrolls the grid,
 * and the smoothScrolling flag keeps the two from fighting during a programmatic scroll. Taps on
 * loaded cells go to the Delegate.
 */
package org.telegram.ui.QrShare;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.function.Consumer;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.Emoji;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MediaDataController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.SharedConfig;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Components.AnimatedEmojiDrawable;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerAnimationScrollHelper;
import org.telegram.ui.Components.RecyclerListView;

public class QrEmojiPanel extends FrameLayout implements NotificationCenter.NotificationCenterDelegate {

    /**
     * Callbacks to the host: onEmojiPicked receives a tapped cell's non-zero document id and its
     * document; onUnlock fires from the Unlock button that pack headers show to non-premium
     * accounts.
     */
    public interface Delegate {
        void onEmojiPicked(long documentId, TLRPC.Document document);

        void onUnlock();
    }

    /**
     * Tab strip height in dp; the strip is added over the top of the full-size grid at
     * Gravity.TOP, not stacked above it.
     */
    public static final int TABS_HEIGHT_DP = 36;

    // Short name of the sticker set the preset documents are taken from.
    private static final String PRESETS_SET = "RestrictedEmoji";

    // Document ids of the preset slots, in display order.
    private static final long[] PRESETS = new long[]{
            5449505950283078474L,
            5420315771991497307L,
            5373141891321699086L,
            5373026167722876724L,
            5435957248314579621L,
            5440354006335495210L,
            5436040291507247633L,
            5445284980978621387L,
            5442983582882601962L,
            5409008750893734809L,
            5371017798065592581L,
            5472030678633684592L,
            5467583879948803288L,
            5471952986970267163L,
            5415696465945173620L,
            5397915559037785261L,
            5283020991981693429L,
            5283051451889756068L,
            5282816560128336499L,
            5465449362807070392L,
            5470012829983580233L,
    };

    /**
     * Section kinds: they pick the tab icon (presets and recent get fixed icons, packs their first
     * emoji) and decide which headers may offer Unlock.
     */
    private static final int KIND_PRESETS = 0;
    private static final int KIND_RECENT = 1;
    private static final int KIND_PACK = 2;

    /**
     * Adapter view types; the span lookup gives a header a whole row and an emoji one span.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_EMOJI = 1;

    /**
     * Index in PRESETS whose id may be replaced by the set's snowflake document, see presets().
     */
    private static final int PRESET_SNOW_SLOT = 4;
    /**
     * Recent is capped at this many full rows, so its size follows spanCount: 7 columns allow 21
     * emoji.
     */
    private static final int RECENT_ROWS = 3;

    /**
     * Target cell width; onSizeChanged divides the grid's content width by it to get the column
     * count.
     */
    private static final int CELL_DP = 46;
    private static final int TAB_SIZE_DP = 30;
    private static final int TAB_ICON_DP = 26;
    private static final int TABS_PAD_DP = 3;
    /**
     * Each colour here ORs an alpha byte with 0x00FFFFFF, giving white at that alpha; this one
     * fills the circle behind the selected tab.
     */
    private static final int TAB_ACTIVE_COLOR = 0x5C000000 | 0x00FFFFFF;
    /**
     * Tint for the fixed preset and recent tab icons.
     */
    private static final int TAB_RECENT_COLOR = 0x99000000 | 0x00FFFFFF;
    /**
     * Background of the Unlock button in pack headers.
     */
    private static final int UNLOCK_COLOR = 0x24000000 | 0x00FFFFFF;
    /**
     * Fill of the circle drawn in a cell until its emoji bitmap is loaded.
     */
    private static final int PLACEHOLDER_COLOR = 0x2B000000 | 0x00FFFFFF;
    /**
     * Preference key holding the applied list as comma-separated document ids, written by
     * addRecent and parsed by applied().
     */
    private static final String PREF_APPLIED = "qrAppliedEmoji";

    /**
     * SRC_IN keeps the emoji's alpha and replaces its colour with opaque white.
     */
    private static final PorterDuffColorFilter TEXT_COLOR =
            new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);

    /**
     * True only for animated emoji whose document MessageObject marks as text-colour; plain
     * drawables such as the fixed tab icons return false.
     */
    static boolean isTextColor(Drawable drawable) {
        return drawable instanceof AnimatedEmojiDrawable
                && MessageObject.isTextColorEmoji(((AnimatedEmojiDrawable) drawable).getDocument());
    }

    // Text-color emoji are tinted white for the duration of the draw.
    static void drawEmoji(Canvas canvas, Drawable drawable) {
        boolean textColor = isTextColor(drawable);
        if (textColor) {
            drawable.setColorFilter(TEXT_COLOR);
        }
        drawable.draw(canvas);
        // The filter is cleared again after drawing, so the drawable carries no tint into its next
        // draw.
        if (textColor) {
            drawable.setColorFilter(null);
        }
    }

    private final int account;
    private final Delegate delegate;
    /**
     * Read only in the constructor; pack headers show Unlock when it is false.
     */
    private boolean premium;

    // Preset set, taken from the cache or from the request started on first use.
    private TLRPC.TL_messages_stickerSet presetSet;
    /**
     * Set before the request goes out, so presets() asks for the set at most once per panel, even
     * while the answer is pending.
     */
    private boolean presetsRequested;
    /**
     * Set when the request returns no usable set; presets() then stops showing placeholders and
     * resolves each preset id on its own.
     */
    private boolean presetsFailed;
    /**
     * Ids already handed to the document fetcher; HashSet.add returning false prevents a second
     * fetch of the same id.
     */
    private final HashSet<Long> presetsFetched = new HashSet<>();
    // Ids of the documents currently shown as presets.
    private final HashSet<Long> presetIds = new HashSet<>();

    /**
     * Set by addRecent so that refreshRecent rebuilds only when the applied list changed.
     */
    private boolean recentDirty;

    /**
     * Lazily parsed applied ids, newest first; null until applied() first runs.
     */
    private ArrayList<Long> applied;

    private final Grid grid;
    private final Tabs tabs;
    private final RecyclerAnimationScrollHelper scrollHelper;
    private final GridLayoutManager layoutManager;
    private final Adapter adapter = new Adapter();

    /**
     * Sections in display order with their start positions; itemCount is the total number of
     * adapter positions across them.
     */
    private final ArrayList<Section> sections = new ArrayList<>();
    private int itemCount;

    /**
     * Title colour for headers, kept so headers bound later get what setHeaderColor last set.
     */
    private int headerColor = 0x99FFFFFF;
    /**
     * Column count, 7 until onSizeChanged measures; it also sizes the recent section and the jump
     * threshold in scrollToSection.
     */
    private int spanCount = 7;
    /**
     * True while a tab-triggered scroll runs; onScrolled then leaves the tab highlight alone.
     */
    private boolean smoothScrolling;

    public QrEmojiPanel(Context context, int account, Delegate delegate) {
        super(context);
        this.account = account;
        this.delegate = delegate;
        premium = UserConfig.getInstance(account).isPremium();

        grid = new Grid(context);
        layoutManager = new GridLayoutManager(context, spanCount);
        // Headers span the full row so each section begins on a new line.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.getItemViewType(position) == TYPE_HEADER ? spanCount : 1;
            }
        });
        grid.setLayoutManager(layoutManager);
        scrollHelper = new RecyclerAnimationScrollHelper(grid, layoutManager);
        // A jump via scrollHelper ends here, re-enabling scroll-driven tab selection.
        scrollHelper.setAnimationCallback(new RecyclerAnimationScrollHelper.AnimationCallback() {
            @Override
            public void onEndAnimation() {
                smoothScrolling = false;
            }
        });
        grid.setAdapter(adapter);
        // No rect flash on grid tiles over the app background.
        grid.setSelectorDrawableColor(0);
        // Placeholders are TL_documentEmpty with id 0, so taps on them do nothing.
        grid.setOnItemClickListener((view, position) -> {
            if (view instanceof Cell && ((Cell) view).document != null && ((Cell) view).document.id != 0) {
                TLRPC.Document document = ((Cell) view).document;
                delegate.onEmojiPicked(document.id, document);
            }
        });
        // Without an item animator, notifyDataSetChanged in reload swaps content in place with no
        // item animations.
        grid.setItemAnimator(null);
        grid.setOverScrollMode(OVER_SCROLL_NEVER);
        grid.setVerticalScrollBarEnabled(false);
        // Rows may draw into the grid's padding instead of being clipped at its edge.
        grid.setClipToPadding(false);
        grid.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                // During a user scroll the highlighted tab follows the section owning the first
                // item below the top padding.
                if (!smoothScrolling) {
                    tabs.select(sectionAt(firstShownPosition()), true);
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                // Idle also ends a tab-triggered scroll on the LinearSmoothScroller path, which
                // has no animation callback.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    smoothScrolling = false;
                }
            }
        });
        addView(grid, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        // reload() below calls into tabs, so the strip must exist before it; it is added after the
        // grid and so draws above it.
        tabs = new Tabs(context);
        addView(tabs, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, TABS_HEIGHT_DP, Gravity.TOP));

        // Builds the initial sections; presets() may start the preset set request here.
        reload();
    }

    public Grid getGrid() {
        return grid;
    }

    public Tabs getTabs() {
        return tabs;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Observers are registered only while attached; the reload picks up sticker changes that
        // arrived while detached.
        NotificationCenter.getInstance(account).addWeakObserver(this, NotificationCenter.stickersDidLoad);
        NotificationCenter.getInstance(account).addWeakObserver(this, NotificationCenter.groupStickersDidLoad);
        reload();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        NotificationCenter.getInstance(account).removeObserver(this, NotificationCenter.stickersDidLoad);
        NotificationCenter.getInstance(account).removeObserver(this, NotificationCenter.groupStickersDidLoad);
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        // stickersDidLoad is ignored when its first argument is an Integer other than 5, the same
        // value reload passes to getStickerSets; groupStickersDidLoad always reloads.
        if (id == NotificationCenter.stickersDidLoad && args.length > 0 && (args[0] instanceof Integer) && (Integer) args[0] != 5) {
            return;
        }
        reload();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int contentWidth = w - grid.getPaddingLeft() - grid.getPaddingRight();
        // Example: 360dp of content gives 360 / 46 = 7 columns; narrow widths are floored at 5
        // columns.
        int columns = Math.max(5, contentWidth / dp(CELL_DP));
        // Only a real change triggers the rebuild, since the recent section's cap depends on
        // spanCount.
        if (columns != spanCount) {
            spanCount = columns;
            layoutManager.setSpanCount(spanCount);
            // Rebuild on the next frame, outside the current layout pass.
            post(this::reload);
        }
    }

    /**
     * Only documents with the tgsticker MIME type count as emoji here; pack and recent sections
     * are filtered by it, and null yields false.
     */
    private static boolean isLottie(TLRPC.Document document) {
        return document != null && "application/x-tgsticker".equals(document.mime_type);
    }

    /**
     * Reflects the last presets() call; empty while placeholders are shown.
     */
    public boolean isPreset(long documentId) {
        return presetIds.contains(documentId);
    }

    // Moves the picked emoji to the front of the applied list, capped at the preset count, and
    // stores it as comma-separated ids.
    public void addRecent(long documentId) {
        ArrayList<Long> list = applied();
        // The long is boxed, so this calls remove(Object) and drops an existing copy; an id never
        // appears twice.
        list.remove(documentId);
        list.add(0, documentId);
        while (list.size() > PRESETS.length) {
            list.remove(list.size() - 1);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(list.get(i));
        }
        // The in-memory list is already updated, so apply() writing the preference in the
        // background does not affect later reads.
        MessagesController.getMainSettings(account).edit().putString(PREF_APPLIED, sb.toString()).apply();
        // The grid is not rebuilt here; the host calls refreshRecent for that.
        recentDirty = true;
    }

    // Rebuilds the grid if the applied list changed since the last reload.
    public void refreshRecent() {
        if (recentDirty) {
            recentDirty = false;
            reload();
        }
    }

    public void setHeaderColor(int color) {
        // An unchanged colour returns early; otherwise only bound headers are recoloured here, and
        // the rest read headerColor when next bound.
        if (headerColor == color) {
            return;
        }
        headerColor = color;
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            // Headers that are not bound now pick up the colour in Header.set.
            if (child instanceof Header) {
                ((Header) child).title.setTextColor(color);
            }
        }
    }

    private ArrayList<Long> applied() {
        if (applied == null) {
            applied = new ArrayList<>();
            // An empty preference splits into one empty token, which is skipped; malformed tokens
            // are dropped by the catch.
            for (String token : MessagesController.getMainSettings(account).getString(PREF_APPLIED, "").split(",")) {
                try {
                    if (!token.isEmpty()) {
                        applied.add(Long.parseLong(token));
                    }
                } catch (NumberFormatException e) {
                    // corrupt entry — drop
                }
            }
        }
        return applied;
    }

    // Preset documents in PRESETS order: empty placeholders while the set loads, documents missing
    // from it fetched by id.
    private ArrayList<TLRPC.Document> presets() {
        if (presetSet == null && !presetsRequested) {
            presetsRequested = true;
            TLRPC.TL_inputStickerSetShortName input = new TLRPC.TL_inputStickerSetShortName();
            input.short_name = PRESETS_SET;
            // The return value is used when it already holds documents; the callback handles an
            // answer that arrives later.
            TLRPC.TL_messages_stickerSet fresh = MediaDataController.getInstance(account).getStickerSet(
                    input, null, false, true, set -> {
                        // Ignore the callback when a set was already taken from the return value.
                        if (presetSet != null) {
                            return;
                        }
                        if (set != null && set.documents != null) {
                            presetSet = set;
                        } else {
                            presetsFailed = true;
                        }
                        // Rebuild so the placeholders give way to real documents, or to the
                        // id-by-id fallback after a failure.
                        reload();
                    });
            if (fresh != null && fresh.documents != null && !fresh.documents.isEmpty()) {
                presetSet = fresh;
            }
        }
        ArrayList<TLRPC.Document> documents = new ArrayList<>(PRESETS.length);
        presetIds.clear();
        // Still loading: one TL_documentEmpty per preset, which cells draw as placeholder circles
        // and clicks ignore; presetIds stays empty.
        if (presetSet == null && !presetsFailed) {
            for (int i = 0; i < PRESETS.length; i++) {
                documents.add(new TLRPC.TL_documentEmpty());
            }
            return documents;
        }
        // Index the set's documents by id for the per-slot lookups below.
        HashMap<Long, TLRPC.Document> byId = new HashMap<>();
        if (presetSet != null && presetSet.documents != null) {
            for (TLRPC.Document d : presetSet.documents) {
                if (d != null) {
                    byId.put(d.id, d);
                }
            }
        }
        // The snowflake slot takes the set's "❄" document when it has one.
        long snowflake = 0;
        // The emoticon is compared with U+FE0F variation selectors stripped, so both forms of the
        // snowflake match; the first such pack with documents wins.
        if (presetSet != null && presetSet.packs != null) {
            for (TLRPC.TL_stickerPack pack : presetSet.packs) {
                if (pack != null && pack.emoticon != null
                        && pack.emoticon.replace("\uFE0F", "").equals("❄")
                        && pack.documents != null && !pack.documents.isEmpty()) {
                    snowflake = pack.documents.get(0);
                    break;
                }
            }
        }
        for (int i = 0; i < PRESETS.length; i++) {
            // Example: if the snowflake pack's first id S is in the set, slot 4 shows S instead of
            // PRESETS[4]; if S is not among the set's documents the PRESETS id is kept.
            long id = i == PRESET_SNOW_SLOT && snowflake != 0 && byId.containsKey(snowflake)
                    ? snowflake : PRESETS[i];
            TLRPC.Document document = byId.get(id);
            // Not in the set: try the animated-emoji document cache.
            if (document == null) {
                document = AnimatedEmojiDrawable.findDocument(account, id);
            }
            // Documents not found are left out, so the list can be shorter than PRESETS until the
            // fetches land.
            if (document != null) {
                documents.add(document);
                presetIds.add(document.id);
            } else {
                // Unknown preset: fetch it by id once and reload when it arrives.
                if (presetsFetched.add(id)) {
                    AnimatedEmojiDrawable.getDocumentFetcher(account).fetchDocument(id, doc -> {
                        if (doc != null) {
                            // The rebuild is posted to the UI thread because reload changes the
                            // adapter and views.
                            AndroidUtilities.runOnUIThread(QrEmojiPanel.this::reload);
                        }
                    });
                }
            }
        }
        return documents;
    }

    /**
     * Packs are collected first but appended last, so display order is presets, recent, packs;
     * presets() must run before recent because applied ids are matched against preset documents.
     */
    private void reload() {
        MediaDataController mediaDataController = MediaDataController.getInstance(account);
        sections.clear();

        ArrayList<Section> packs = new ArrayList<>();
        // Sets missing their set info or documents are skipped, and packs with no tgsticker
        // documents get no section.
        for (TLRPC.TL_messages_stickerSet set : mediaDataController.getStickerSets(5)) {
            if (set == null || set.set == null || set.documents == null) {
                continue;
            }
            ArrayList<TLRPC.Document> lottie = new ArrayList<>();
            for (TLRPC.Document d : set.documents) {
                if (isLottie(d)) {
                    lottie.add(d);
                }
            }
            if (!lottie.isEmpty()) {
                packs.add(new Section(KIND_PACK, set.set.title, set.set.id, lottie));
            }
        }

        ArrayList<TLRPC.Document> presets = presets();
        if (!presets.isEmpty()) {
            sections.add(new Section(KIND_PRESETS, LocaleController.getString(R.string.QrEmojiPresets), 0, presets));
        }

        // Recent: applied emoji first, then the app's recent animated emoji, up to RECENT_ROWS rows.
        ArrayList<TLRPC.Document> recent = new ArrayList<>();
        HashSet<Long> used = new HashSet<>();
        // Example: 7 columns give room for 21 recent emoji across both loops.
        int maxRecent = RECENT_ROWS * spanCount;
        ArrayList<Long> list = applied();
        for (int i = 0; i < list.size() && recent.size() < maxRecent; i++) {
            long id = list.get(i);
            TLRPC.Document document = null;
            // Each applied id is looked up among the preset documents first, then in the emoji
            // cache; used blocks duplicates across both loops.
            for (TLRPC.Document d : presets) {
                if (d.id == id) {
                    document = d;
                    break;
                }
            }
            if (document == null) {
                document = AnimatedEmojiDrawable.findDocument(account, id);
            }
            if (isLottie(document) && used.add(document.id)) {
                recent.add(document);
            }
        }
        // Fill the rest from the app-wide recents, keeping only keys of the form animated_<id>;
        // substring(9) strips the nine-character prefix.
        for (int i = 0; i < Emoji.recentEmoji.size() && recent.size() < maxRecent; i++) {
            String key = Emoji.recentEmoji.get(i);
            if (key != null && key.startsWith("animated_")) {
                try {
                    TLRPC.Document document = AnimatedEmojiDrawable.findDocument(account, Long.parseLong(key.substring(9)));
                    if (isLottie(document) && used.add(document.id)) {
                        recent.add(document);
                    }
                } catch (NumberFormatException e) {
                    // ignore
                }
            }
        }
        if (!recent.isEmpty()) {
            sections.add(new Section(KIND_RECENT, LocaleController.getString(R.string.RecentlyUsed), 0, recent));
        }

        sections.addAll(packs);

        // Example with 7 columns: the presets header plus 21 emoji take positions 0 to 21, so
        // recent starts at 22; a section without a title takes no header slot.
        int position = 0;
        for (Section section : sections) {
            section.start = position;
            position += (section.title != null ? 1 : 0) + section.documents.size();
        }
        itemCount = position;
        // Full refresh, since any section may have changed size or order.
        adapter.notifyDataSetChanged();

        // The tabs are rebuilt from scratch, then the highlight is set without animation for the
        // current scroll position.
        tabs.setSections(sections);
        tabs.select(sectionAt(firstShownPosition()), false);
    }

    /**
     * Scans from the last section backwards and returns the first whose start is at or before
     * position; with starts 0, 22, 40, position 30 gives index 1. Returns 0 when none qualifies.
     */
    private int sectionAt(int position) {
        for (int i = sections.size() - 1; i >= 0; i--) {
            if (sections.get(i).start <= position) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Chooses the child with the smallest decorated top that is not above the top padding, the
     * first item fully below the grid's top edge; falls back to 0 when no such child has an
     * adapter position.
     */
    private int firstShownPosition() {
        int top = grid.getPaddingTop();
        int bestPosition = RecyclerView.NO_POSITION;
        int bestTop = Integer.MAX_VALUE;
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            int childTop = layoutManager.getDecoratedTop(child);
            if (childTop >= top && childTop < bestTop) {
                int position = grid.getChildAdapterPosition(child);
                if (position != RecyclerView.NO_POSITION) {
                    bestTop = childTop;
                    bestPosition = position;
                }
            }
        }
        return bestPosition != RecyclerView.NO_POSITION ? bestPosition : 0;
    }

    private void scrollToSection(int index) {
        if (index < 0 || index >= sections.size()) {
            return;
        }
        // Set before the scroll so onScrolled does not move the highlight through the sections
        // passed on the way.
        smoothScrolling = true;
        tabs.select(index, true);
        int target = sections.get(index).start;
        int first = layoutManager.findFirstVisibleItemPosition();
        // Far off-screen targets, or disabled animations, jump instead of smooth-scrolling.
        if (layoutManager.findViewByPosition(target) == null && Math.abs(target - first) > spanCount * 9 || !SharedConfig.animationsEnabled()) {
            grid.stopScroll();
            // Direction 0 when the target is after the first visible item, 1 when going back.
            scrollHelper.setScrollDirection(first < target ? 0 : 1);
            scrollHelper.scrollToPosition(target, 0, false, true);
            return;
        }
        // SNAP_TO_START puts the section's first position at the top instead of merely bringing it
        // into view.
        LinearSmoothScroller scroller = new LinearSmoothScroller(getContext()) {
            @Override
            protected int getVerticalSnapPreference() {
                return SNAP_TO_START;
            }
        };
        scroller.setTargetPosition(sections.get(index).start);
        layoutManager.startSmoothScroll(scroller);
    }

    /**
     * Receives the strip's visible rectangle in its own scrolled coordinates.
     */
    public interface BoundsDraw {
        void draw(Canvas canvas, float startX, float startY, float endX, float endY);
    }

    /**
     * RecyclerListView with two public canvas hooks run around child drawing.
     */
    public static class Grid extends RecyclerListView {

        // Hooks drawn before and after the children.
        public Consumer<Canvas> beforeChildrenDraw;
        public Consumer<Canvas> afterChildrenDraw;

        Grid(Context context) {
            super(context);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            // With an after-hook, everything is drawn into a layer so the hook can blend over the children.
            int restore = afterChildrenDraw != null ? canvas.saveLayer(0, 0, getWidth(), getHeight(), null) : -1;
            if (beforeChildrenDraw != null) {
                beforeChildrenDraw.accept(canvas);
            }
            super.dispatchDraw(canvas);
            // The hook draws inside the layer, and restoreToCount then composites the layer onto
            // the canvas.
            if (afterChildrenDraw != null) {
                afterChildrenDraw.accept(canvas);
                canvas.restoreToCount(restore);
            }
        }
    }

    /**
     * Non-static because tab clicks call the panel's scrollToSection.
     */
    public class Tabs extends HorizontalScrollView {

        /**
         * Hooks drawn before and after the strip, given the visible bounds from getScrollX() to
         * getScrollX() plus the width.
         */
        public BoundsDraw underDraw;
        public BoundsDraw overDraw;

        private final LinearLayout content;
        private final Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * -1 after setSections until select() runs; a NaN circleX makes the circle jump to its
         * target on the next draw.
         */
        private int selected = -1;
        private float circleX = Float.NaN;

        Tabs(Context context) {
            super(context);
            setHorizontalScrollBarEnabled(false);
            setOverScrollMode(OVER_SCROLL_NEVER);
            setFillViewport(true);
            setWillNotDraw(false);

            // The circle is drawn in the content layout before its children, so it sits under the
            // tab icons and scrolls with them.
            content = new LinearLayout(context) {
                @Override
                protected void dispatchDraw(Canvas canvas) {
                    drawCircle(canvas);
                    super.dispatchDraw(canvas);
                }
            };
            content.setOrientation(LinearLayout.HORIZONTAL);
            content.setGravity(Gravity.CENTER_VERTICAL);
            content.setPadding(dp(TABS_PAD_DP), 0, dp(TABS_PAD_DP), 0);
            addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

            circle.setColor(TAB_ACTIVE_COLOR);
        }

        void setSections(ArrayList<Section> sections) {
            content.removeAllViews();
            for (int i = 0; i < sections.size(); i++) {
                Section section = sections.get(i);
                // Pack tabs show the section's first document; preset and recent tabs get a fixed
                // icon.
                Tab tab = new Tab(getContext(), section.kind, section.kind == KIND_PACK ? section.documents.get(0) : null);
                final int index = i;
                tab.setOnClickListener(v -> scrollToSection(index));
                tab.setContentDescription(section.title);
                // Each tab is 34dp wide and 30dp tall.
                content.addView(tab, new LinearLayout.LayoutParams(dp(TAB_SIZE_DP + 4), dp(TAB_SIZE_DP)));
            }
            // Selection and circle position are reset because the old indices may now refer to
            // different sections.
            selected = -1;
            circleX = Float.NaN;
        }

        void select(int index, boolean animate) {
            // The same or an out-of-range index is ignored; a non-animated select clears circleX
            // so the circle jumps instead of sliding.
            if (index == selected || index < 0 || index >= content.getChildCount()) {
                return;
            }
            selected = index;
            if (!animate) {
                circleX = Float.NaN;
            }
            View tab = content.getChildAt(index);
            // Keeps 30dp on each side of the tab visible: scroll left when that margin starts
            // before the viewport, right when it ends past it.
            int left = tab.getLeft() - dp(30);
            int right = tab.getRight() + dp(30);
            if (left < getScrollX()) {
                if (animate) {
                    smoothScrollTo(left, 0);
                } else {
                    scrollTo(left, 0);
                }
            } else if (right > getScrollX() + getWidth()) {
                if (animate) {
                    smoothScrollTo(right - getWidth(), 0);
                } else {
                    scrollTo(right - getWidth(), 0);
                }
            }
            // Redraws the content so drawCircle moves the circle.
            content.invalidate();
        }

        private void drawCircle(Canvas canvas) {
            if (selected < 0 || selected >= content.getChildCount()) {
                return;
            }
            View tab = content.getChildAt(selected);
            float target = tab.getLeft() + tab.getWidth() / 2f;
            // Before the tab is laid out its centre is unknown, so nothing is drawn and circleX
            // stays unset.
            if (tab.getWidth() == 0) {
                return;
            }
            if (Float.isNaN(circleX)) {
                circleX = target;
            } else if (circleX != target) {
                float delta = target - circleX;
                // Moves 30% of the remaining distance per frame and snaps within half a pixel;
                // from 0 to 100 it goes 30, 51, 65.7 and so on until it snaps.
                circleX = Math.abs(delta) < 0.5f ? target : circleX + delta * 0.3f;
                content.invalidate();
            }
            // The circle is 6dp shorter than the strip, centred vertically in the content.
            float radius = (getHeight() - dp(6)) / 2f;
            canvas.drawCircle(circleX, content.getHeight() / 2f, radius, circle);
        }

        @Override
        public void draw(Canvas canvas) {
            if (underDraw != null) {
                // Both hooks get the visible part of the scrolled strip, not its full content
                // width.
                underDraw.draw(canvas, getScrollX(), 0, getScrollX() + getWidth(), getHeight());
            }
            super.draw(canvas);
            if (overDraw != null) {
                overDraw.draw(canvas, getScrollX(), 0, getScrollX() + getWidth(), getHeight());
            }
        }
    }

    /**
     * One tab icon; it shrinks while pressed and draws through drawEmoji so text-colour emoji are
     * tinted.
     */
    private final class Tab extends View {
        private final AnimatedEmojiDrawable emoji;
        private final Drawable icon;
        private boolean pressed;
        private float pressK;

        Tab(Context context, int kind, TLRPC.Document document) {
            super(context);
            if (document != null) {
                emoji = AnimatedEmojiDrawable.make(account, 5, document);
                icon = null;
            } else {
                emoji = null;
                // mutate() gives this tab its own drawable state, so the colour filter does not
                // reach other users of the same resource.
                icon = ContextCompat.getDrawable(context, kind == KIND_PRESETS ? R.drawable.emoji_tabs_faves : R.drawable.msg_emoji_recent).mutate();
                icon.setColorFilter(new PorterDuffColorFilter(TAB_RECENT_COLOR, PorterDuff.Mode.SRC_IN));
            }
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (emoji != null) {
                // The drawable is told about this view only between attach and detach.
                emoji.addView(this);
            }
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            if (emoji != null) {
                emoji.removeView(this);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            // The pressed flag drives the shrink in onDraw; super still handles the click.
            if (action == MotionEvent.ACTION_DOWN) {
                pressed = true;
                invalidate();
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                pressed = false;
                invalidate();
            }
            return super.onTouchEvent(event);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float target = pressed ? 1f : 0f;
            if (pressK != target) {
                float delta = target - pressK;
                // Eases 35% of the remaining distance per frame and snaps within 0.02; pressing
                // goes 0, 0.35, 0.5775 and so on.
                pressK = Math.abs(delta) < 0.02f ? target : pressK + delta * 0.35f;
                invalidate();
            }
            // Fully pressed shrinks the icon by 15% after EASE_OUT: 26dp becomes about 22dp.
            float size = dp(TAB_ICON_DP) * (1f - 0.15f * CubicBezierInterpolator.EASE_OUT.getInterpolation(pressK));
            int x = (int) (getWidth() / 2f - size / 2f);
            int y = (int) (getHeight() / 2f - size / 2f);
            Drawable d = emoji != null ? emoji : icon;
            if (d != null) {
                d.setBounds(x, y, (int) (x + size), (int) (y + size));
                drawEmoji(canvas, d);
            }
        }
    }

    /**
     * Square grid tile showing one document's animated emoji, or a placeholder circle while it
     * loads or for id 0.
     */
    public static class Cell extends View {

        private final int account;
        private long documentId;
        private TLRPC.Document document;
        /**
         * "c:" plus the document id, or null for a placeholder.
         */
        private String key;
        private AnimatedEmojiDrawable drawable;
        private final Paint placeholder = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float pressK;
        // Extra scale factors applied around the cell's centre, set from outside.
        public float selectScale = 1f;
        /**
         * Both multiply the press scale in onDraw; a product of 0.01 or less skips drawing
         * entirely.
         */
        public float cascadeScale = 1f;

        Cell(Context context, int account) {
            super(context);
            this.account = account;
            placeholder.setColor(PLACEHOLDER_COLOR);
        }

        public String getKey() {
            return key;
        }

        void set(TLRPC.Document doc) {
            // Id 0 marks a placeholder: the drawable is released, but the document is kept so the
            // click handler sees id 0.
            if (doc.id == 0) {
                if (drawable != null && isAttachedToWindow()) {
                    drawable.removeView(this);
                }
                drawable = null;
                documentId = 0;
                document = doc;
                key = null;
                invalidate();
                return;
            }
            // The same document is already bound, so the existing drawable is kept rather than
            // recreated.
            if (doc.id == documentId && drawable != null) {
                return;
            }
            // Registration changes only while attached, matching onAttachedToWindow and
            // onDetachedFromWindow so add and remove stay paired.
            if (drawable != null && isAttachedToWindow()) {
                drawable.removeView(this);
            }
            documentId = doc.id;
            document = doc;
            key = "c:" + doc.id;
            drawable = AnimatedEmojiDrawable.make(account, 2, doc);
            if (isAttachedToWindow()) {
                drawable.addView(this);
            }
            setContentDescription(doc.id + "");
            invalidate();
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (drawable != null) {
                drawable.addView(this);
            }
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            if (drawable != null) {
                drawable.removeView(this);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Height follows width, so each cell is as tall as its span is wide.
            setMeasuredDimension(width, width);
        }

        @Override
        public void setPressed(boolean p) {
            // Invalidates only on a real change, starting the press animation in onDraw.
            if (p != isPressed()) {
                super.setPressed(p);
                invalidate();
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float target = isPressed() ? 1f : 0f;
            if (pressK != target) {
                float delta = target - pressK;
                pressK = Math.abs(delta) < 0.02f ? target : pressK + delta * 0.35f;
                invalidate();
            }
            // Example: fully pressed with both extra scales at 1 gives 0.8.
            float scale = (1f - 0.2f * pressK) * selectScale * cascadeScale;
            if (scale <= 0.01f) {
                return;
            }
            // The emoji fills 78% of the width times the scale; a 46dp cell at rest draws it about
            // 35.9dp wide.
            float size = getWidth() * 0.78f * scale;
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            // The placeholder shows until the image receiver has a bitmap, and always for
            // placeholders, which have no drawable.
            boolean loaded = drawable != null && drawable.getImageReceiver() != null && drawable.getImageReceiver().hasBitmapImage();
            if (!loaded) {
                canvas.drawCircle(cx, cy, size * 0.42f, placeholder);
            }
            if (drawable != null) {
                drawable.setBounds((int) (cx - size / 2f), (int) (cy - size / 2f), (int) (cx + size / 2f), (int) (cy + size / 2f));
                drawEmoji(canvas, drawable);
            }
        }
    }

    /**
     * One grid section; start is the adapter position of its header, or its first emoji when
     * untitled, and is set by reload.
     */
    private static final class Section {
        final int kind;
        final String title;
        final long setId;
        final ArrayList<TLRPC.Document> documents;
        int start;

        Section(int kind, String title, long setId, ArrayList<TLRPC.Document> documents) {
            this.kind = kind;
            this.title = title;
            this.setId = setId;
            this.documents = documents;
        }
    }

    /**
     * Section title row, with an Unlock button on its right that is shown only for some sections.
     */
    private final class Header extends FrameLayout {
        final TextView title;
        final TextView unlock;

        Header(Context context) {
            super(context);

            title = new TextView(context);
            title.setTextColor(headerColor);
            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            title.setTypeface(AndroidUtilities.bold());
            title.setSingleLine();
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setGravity(Gravity.CENTER_VERTICAL);
            addView(title, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP | Gravity.LEFT, 15, 8, 15, 0));

            unlock = new TextView(context);
            unlock.setTextColor(0xffffffff);
            unlock.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            unlock.setTypeface(AndroidUtilities.bold());
            unlock.setGravity(Gravity.CENTER);
            unlock.setPadding(dp(10), 0, dp(10), 0);
            unlock.setText(LocaleController.getString(R.string.Unlock));
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(UNLOCK_COLOR);
            bg.setCornerRadius(dp(13));
            unlock.setBackground(bg);
            // The click goes straight to the panel's delegate.
            unlock.setOnClickListener(v -> delegate.onUnlock());
            addView(unlock, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, 26, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 4, 12, 0));
        }

        void set(String text, boolean showUnlock) {
            // Newlines become spaces so the single-line title does not break.
            title.setText(text != null ? text.replace('\n', ' ') : null);
            title.setTextColor(headerColor);
            unlock.setVisibility(showUnlock ? View.VISIBLE : View.GONE);
            // Keep the title clear of the unlock button; relayout only when the margin changes.
            LayoutParams params = (LayoutParams) title.getLayoutParams();
            // Example: margin = 15dp + 12dp right margin + text width + 20dp padding + 6dp gap, so
            // 50px of text at 1x density gives 103px.
            int unlockWidth = (int) Math.ceil(unlock.getPaint().measureText(unlock.getText().toString()));
            int margin = dp(15) + (showUnlock ? dp(12) + unlockWidth + dp(20) + dp(6) : 0);
            // Setting layout params requests a layout, so this happens only when the margin
            // differs.
            if (params.rightMargin != margin) {
                params.rightMargin = margin;
                title.setLayoutParams(params);
            }
        }
    }

    /**
     * Maps flat positions to sections with sectionAt; its count is the itemCount that reload
     * computes.
     */
    private final class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemCount() {
            return itemCount;
        }

        @Override
        public int getItemViewType(int position) {
            Section section = sections.get(sectionAt(position));
            // Only the first position of a titled section is a header.
            return section.title != null && position == section.start ? TYPE_HEADER : TYPE_EMOJI;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view;
            if (viewType == TYPE_HEADER) {
                Header header = new Header(parent.getContext());
                // Headers are 44dp tall; their width spans the row through the span lookup.
                header.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));
                view = header;
            } else {
                Cell cell = new Cell(parent.getContext(), account);
                // MATCH_PARENT fills the span; Cell.onMeasure then sets the height equal to that
                // width.
                cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                view = cell;
            }
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bind(holder, position);
        }

        private void bind(RecyclerView.ViewHolder holder, int position) {
            // Example: with start 22 and a header, position 25 maps to documents[25 - 22 - 1] =
            // documents[2].
            Section section = sections.get(sectionAt(position));
            // Unlock is shown only on pack headers when the account is not premium.
            if (holder.getItemViewType() == TYPE_HEADER) {
                ((Header) holder.itemView).set(section.title, !premium && section.kind == KIND_PACK);
                return;
            }
            TLRPC.Document document = section.documents.get(position - section.start - (section.title != null ? 1 : 0));
            ((Cell) holder.itemView).set(document);
        }
    }
}
