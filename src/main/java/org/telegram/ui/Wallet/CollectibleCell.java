/*
 * Shows one wallet collectible as either a list row or a grid tile inside a universal recycler
 * list. The factory's bindView calls setGrid before set, and set reads the grid flag for the image
 * size, the corner radius and whether a divider is drawn, so that order matters. set builds a
 * tinted placeholder and keeps its drawables and color, and onDraw later re-tints them through
 * checkThumbColors when the themed gray changes. The factory treats two items as the same entry
 * when their addresses match, and compares several fields to decide whether the content changed.
 */
package org.telegram.ui.Wallet;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Objects;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.WebFile;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.CombinedDrawable;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalRecyclerView;

public class CollectibleCell extends FrameLayout implements Theme.Colorable {

    private final Theme.ResourcesProvider resourcesProvider;

    private final BackupImageView thumbView;
    private final TextView titleView;
    private final TextView subtitleView;

    private boolean grid;
    private boolean needDivider;

    /**
     * The placeholder's icon and background from the last set call, kept so checkThumbColors can
     * re-tint them in place; thumbThemedColor is the color they currently carry.
     */
    private Drawable thumbIconDrawable;
    private Drawable thumbBackgroundDrawable;
    private int thumbThemedColor;

    public CollectibleCell(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;

        // A FrameLayout skips onDraw by default, and onDraw here both draws the divider and
        // re-tints the placeholder.
        setWillNotDraw(false);

        thumbView = new BackupImageView(context);
        thumbView.setRoundRadius(dp(8));
        addView(thumbView, LayoutHelper.createFrame(46, 46, Gravity.CENTER_VERTICAL | Gravity.LEFT, 15, 0, 0, 0));

        LinearLayout textLayout = new LinearLayout(context);
        textLayout.setOrientation(LinearLayout.VERTICAL);
        textLayout.setGravity(Gravity.CENTER_VERTICAL);
        // The 71dp left inset leaves room for the 46dp thumbnail at 15dp plus a 10dp gap, and it
        // matches where the divider starts in onDraw.
        addView(textLayout, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.FILL, 71, 0, 20, 0));

        titleView = new TextView(context);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setIncludeFontPadding(false);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        titleView.setTypeface(AndroidUtilities.getTypeface("fonts/rmedium.ttf"));
        textLayout.addView(titleView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 20));

        subtitleView = new TextView(context);
        subtitleView.setSingleLine(true);
        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        subtitleView.setIncludeFontPadding(false);
        subtitleView.setGravity(Gravity.CENTER_VERTICAL);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        textLayout.addView(subtitleView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 18, 0, 2, 0, 0));

        updateColors();
    }

    /**
     * Returns early when the mode is unchanged, so layout params are replaced only on a real
     * switch; in grid mode the thumbnail fills the tile with small margins and the text column is
     * hidden.
     */
    private void setGrid(boolean grid) {
        if (this.grid == grid) return;
        this.grid = grid;
        thumbView.setLayoutParams(grid ? LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.FILL, 3.33f, 4, 3.33f, 4) : LayoutHelper.createFrame(46, 46, Gravity.CENTER_VERTICAL | Gravity.LEFT, 15, 0, 0, 0));
        thumbView.setRoundRadius(dp(grid ? 11 : 8));
        ((View) titleView.getParent()).setVisibility(grid ? GONE : VISIBLE);
    }

    public void set(TL_wallet.nftItem item, boolean divider) {
        if (TextUtils.isEmpty(item.name)) {
            titleView.setText(LocaleController.getString(R.string.WalletCollectible));
        } else {
            SpannableStringBuilder spanned = new SpannableStringBuilder(item.name);
            final int index = item.name.indexOf('#');
            if (index >= 0) {
                // Dims everything from the first '#' to the end to 65% alpha; for "Cap #123" the
                // index is 4, so "#123" is drawn faded.
                spanned.setSpan(new CharacterStyle() {
                    @Override
                    public void updateDrawState(TextPaint p) {
                        p.setAlpha((int) (p.getAlpha() * 0.65f));
                    }
                }, index, spanned.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            titleView.setText(spanned);
        }
        // The localized model/backdrop line is used only when both attributes are non-empty;
        // otherwise the item's description is shown.
        String modelStr = getAttribute(item, "Model");
        String backdropStr = getAttribute(item, "Backdrop");
        if (!TextUtils.isEmpty(modelStr) && !TextUtils.isEmpty(backdropStr)) {
            subtitleView.setText(LocaleController.formatSpannable(R.string.WalletCollectibleModelBackdrop, modelStr, backdropStr));
        } else {
            subtitleView.setText(item.description);
        }

        // List rows ask for the small image first, while grid tiles ask for the full one.
        ImageLocation location = getImage(item, !grid);
        int color = Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider);
        // mutate() gives this drawable its own state, so the color filter does not tint other
        // users of the same resource.
        Drawable placeholderDrawable = getContext().getResources().getDrawable(R.drawable.wallet_nft_placeholder).mutate();
        placeholderDrawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        Drawable backgroundDrawable = Theme.createRoundRectDrawable(dp(grid ? 11 : 8), Theme.multAlpha(color, .1f));
        CombinedDrawable placeholder = new CombinedDrawable(backgroundDrawable, placeholderDrawable);
        thumbIconDrawable = placeholderDrawable;
        thumbBackgroundDrawable = backgroundDrawable;
        thumbThemedColor = color;

        if (location != null && grid) {
            // A low-resolution preview is passed only when both images exist; otherwise
            // getImage(item, true) would resolve to the same document as location.
            ImageLocation smallLocation = item.image_small != null && item.image != null ? getImage(item, true) : null;
            thumbView.setImage(location, "160_160", smallLocation, "100_100", placeholder, null, 0L, 0, item);
        } else if (location != null) {
            thumbView.setImage(location, "46_46", placeholder, item);
        } else {
            thumbView.setImageDrawable(placeholder);
        }

        // Grid tiles never draw a divider, whatever the adapter passes.
        this.needDivider = divider && !grid;

        updateColors();
        invalidate();
    }

    /**
     * With small set it prefers image_small and falls back to image; otherwise it prefers image
     * and falls back to image_small. It returns null when both are missing.
     */
    static ImageLocation getImage(TL_wallet.nftItem item, boolean small) {
        TLRPC.WebDocument document;
        if (small && item.image_small != null) {
            document = item.image_small;
        } else if (item.image != null) {
            document = item.image;
        } else {
            document = item.image_small;
        }
        return document == null ? null : ImageLocation.getForWebFile(WebFile.createWithWebDocument(document));
    }

    /**
     * Returns the value of the first attribute whose trait_type equals key, or null when there is
     * no match.
     */
    private static String getAttribute(TL_wallet.nftItem item, String key) {
        for (TL_wallet.nftAttribute a : item.attributes) {
            if (TextUtils.equals(a.trait_type, key)) {
                return a.value;
            }
        }
        return null;
    }

    @Override
    public void updateColors() {
        setBackgroundColor(0);
        titleView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        subtitleView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider));
    }

    /**
     * Only the two text colors are listed; the placeholder's gray is checked on each draw by
     * checkThumbColors instead.
     */
    @Override
    public void addColorKeys(HashSet<Integer> colorKeys) {
        colorKeys.add(Theme.key_windowBackgroundWhiteBlackText);
        colorKeys.add(Theme.key_windowBackgroundWhiteGrayText2);
    }

    /**
     * Width follows the parent, but height is forced to 112dp for grid tiles and 58dp for rows,
     * whatever the parent asks for.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(dp(grid ? 112 : 58), MeasureSpec.EXACTLY)
        );
    }

    /**
     * Does nothing before the first set. After that it reapplies the filter and the 10% alpha
     * background only when the themed gray differs from the stored one, so most draws cost only
     * one color lookup.
     */
    private void checkThumbColors() {
        if (thumbIconDrawable == null || thumbBackgroundDrawable == null) return;
        int color = Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider);
        if (color != thumbThemedColor) {
            thumbIconDrawable.setColorFilter(new PorterDuffColorFilter(thumbThemedColor = color, PorterDuff.Mode.SRC_IN));
            Theme.setDrawableColor(thumbBackgroundDrawable, Theme.multAlpha(color, .1f));
            if (thumbView != null) {
                thumbView.invalidate();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        checkThumbColors();
        if (needDivider) {
            // A 1px line on the bottom edge starting at the 71dp text inset; in RTL it runs from 0
            // to width minus 71dp instead.
            canvas.drawRect(
                    LocaleController.isRTL ? 0 : dp(71),
                    getHeight() - 1,
                    getWidth() - (LocaleController.isRTL ? dp(71) : 0),
                    getHeight(),
                    Theme.dividerPaint
            );
        }
    }

    public static class Factory extends UItem.UItemFactory<CollectibleCell> {
        static { setup(new Factory()); }

        @Override
        public CollectibleCell createView(Context context, RecyclerListView listView, int currentAccount, int classGuid, Theme.ResourcesProvider resourcesProvider) {
            return new CollectibleCell(context, resourcesProvider);
        }

        @Override
        public void bindView(View view, UItem item, boolean divider, UniversalAdapter adapter, UniversalRecyclerView listView) {
            ((CollectibleCell) view).setGrid(item.spanCount == 1);
            ((CollectibleCell) view).set((TL_wallet.nftItem) item.object, divider);
        }

        public static UItem of(TL_wallet.nftItem item) {
            UItem i = UItem.ofFactory(CollectibleCell.Factory.class);
            i.object = item;
            return i;
        }

        /**
         * Returns null for a null item or for an object that is not a collectible.
         */
        public static TL_wallet.nftItem getCollectible(UItem item) {
            if (item == null || !(item.object instanceof TL_wallet.nftItem)) return null;
            return (TL_wallet.nftItem) item.object;
        }

        @Override
        public boolean equals(UItem a, UItem b) {
            // Identity is the address alone: two null objects are equal, and a single null is not.
            TL_wallet.nftItem collectibleA = (TL_wallet.nftItem) a.object;
            TL_wallet.nftItem collectibleB = (TL_wallet.nftItem) b.object;
            if (collectibleA == null || collectibleB == null) {
                return collectibleA == collectibleB;
            }
            return TextUtils.equals(collectibleA.address, collectibleB.address);
        }

        @Override
        public boolean contentsEquals(UItem a, UItem b) {
            // Different entries never match; the same instance always matches; otherwise the
            // displayed fields plus attributes and extra are compared with Objects.equals.
            if (!equals(a, b)) return false;
            TL_wallet.nftItem collectibleA = (TL_wallet.nftItem) a.object;
            TL_wallet.nftItem collectibleB = (TL_wallet.nftItem) b.object;
            return collectibleA == collectibleB || collectibleA != null && collectibleB != null &&
                Objects.equals(collectibleA.name, collectibleB.name) &&
                Objects.equals(collectibleA.image, collectibleB.image) &&
                Objects.equals(collectibleA.image_small, collectibleB.image_small) &&
                Objects.equals(collectibleA.description, collectibleB.description) &&
                Objects.equals(collectibleA.attributes, collectibleB.attributes) &&
                Objects.equals(collectibleA.extra, collectibleB.extra);
        }

        @Override
        public boolean isClickable() {
            return true;
        }
    }

}
