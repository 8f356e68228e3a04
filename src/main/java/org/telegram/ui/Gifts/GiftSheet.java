/*
 * Builds the gift store sheet and two reusable gift visuals. The sheet shows only a centred
 * message. setBrowseCollectibles turns that message into a link that closes the sheet and opens
 * the resale market on the top fragment. RibbonDrawable paints a diagonal band with a cross-fading
 * label inside a 48dp corner square. GiftCell owns one ribbon and draws it over a rounded tile
 * filled either with faint grey or with a radial gradient from the gift's backdrop attribute. Both
 * setStarsGift overloads share one image and backdrop path; the StarGift form wraps the gift in a
 * SavedStarGift and then adds name and on-chain price labels.
 */
package org.telegram.ui.Gifts;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_stars;

/** The gift store's sheet for a user; collectibles are sold for stars, which this app cannot buy. */
public class GiftSheet extends BottomSheet {

    /**
     * The sheet's only content: the constructor fills it with the unavailable message, and
     * setBrowseCollectibles may later turn it into a link.
     */
    private final TextView textView;

    public GiftSheet(Context context, int currentAccount, long userId, Runnable closeParentSheet) {
        super(context, false, null);
        setTitle(LocaleController.getString(R.string.GiftStore));
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText));
        textView.setPadding(AndroidUtilities.dp(24), AndroidUtilities.dp(24), AndroidUtilities.dp(24), AndroidUtilities.dp(24));
        // Default text: the sheet has no gift list, so until setBrowseCollectibles is called it
        // only says the store is unavailable.
        textView.setText(LocaleController.getString(R.string.GiftStoreUnavailable));
        setCustomView(textView);
    }

    /** Opens on the collectibles for sale. */
    public GiftSheet setBrowseCollectibles() {
        // Replaces the unavailable message and switches to the link colour so the text reads as
        // tappable.
        textView.setText(LocaleController.getString(R.string.GiftStoreCollectiblesMarket));
        textView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText2));
        textView.setOnClickListener(v -> {
            // The sheet closes first so it does not stay over the market fragment that is pushed
            // next.
            dismiss();
            // The top fragment hosts the market; if there is none, the tap only closes the sheet.
            org.telegram.ui.ActionBar.BaseFragment fragment = org.telegram.ui.LaunchActivity.getSafeLastFragment();
            if (fragment != null) {
                fragment.presentFragment(new ResaleGiftsFragment());
            }
        });
        // Returns this so the call can be chained onto the constructor before show().
        return this;
    }

    /**
     * A ribbon across a 48dp corner (top-right) of a card, in one colour, with a short text along
     * it; changed text fades in.
     */
    public static class RibbonDrawable extends android.graphics.drawable.Drawable {

        private final android.view.View parent;
        /**
         * Multiplier on every dp size, so the path and text keep their proportions at larger or
         * smaller corner sizes.
         */
        private final float scale;
        private final android.graphics.Path path = new android.graphics.Path();
        private final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        private final android.text.TextPaint textPaint = new android.text.TextPaint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        /**
         * oldText is non-null only while a setTextAnimated cross-fade may still be running.
         */
        private CharSequence text, oldText;
        /**
         * elapsedRealtime of the last animated change. It is 0 until then, which makes draw's fade
         * progress reach 1 at once.
         */
        private long textChanged;

        public RibbonDrawable(android.view.View parent, float scale) {
            this.parent = parent;
            this.scale = scale;
            textPaint.setTypeface(AndroidUtilities.bold());
            textPaint.setTextAlign(android.graphics.Paint.Align.CENTER);
            // The path is built once here at this drawable's scale; draw stretches it to the
            // bounds instead of rebuilding it.
            fillRibbonPath(path, scale, false);
        }

        /** The ribbon's band in a 48dp square at the origin: from the top edge to the right edge. */
        public static void fillRibbonPath(android.graphics.Path path, float scale, boolean unused) {
            // One dp in path units; with scale 1 the band spans the full 48dp square.
            float d = AndroidUtilities.dp(1) * scale;
            path.rewind();
            // The four points make a strip running diagonally from the top edge (x 8 to 24) to the
            // right edge (y 24 to 40).
            path.moveTo(8 * d, 0);
            path.lineTo(24 * d, 0);
            path.lineTo(48 * d, 24 * d);
            path.lineTo(48 * d, 40 * d);
            path.close();
        }

        public void setColor(int color) {
            paint.setColor(color);
        }

        public void setTextColor(int color) {
            textPaint.setColor(color);
        }

        public void setText(int textSizeDp, CharSequence text, boolean bold) {
            // The text size is scaled like the path so it keeps its proportion to the band.
            textPaint.setTextSize(AndroidUtilities.dp(textSizeDp) * scale);
            this.text = text;
            // A plain set cancels any cross-fade, so the next draw shows only the new text.
            oldText = null;
            invalidateSelf();
        }

        public void setTextAnimated(int textSizeDp, CharSequence text, boolean bold) {
            // Equal text (or both null) is a no-op, so repeated calls neither restart the fade nor
            // reset its timer.
            if (android.text.TextUtils.equals(this.text, text)) {
                return;
            }
            CharSequence old = this.text;
            // setText clears oldText, so the previous text is captured before the call and put
            // back after it.
            setText(textSizeDp, text, bold);
            oldText = old;
            // Starts the 320 ms fade that draw reads; invalidateSelf has already run inside
            // setText.
            textChanged = android.os.SystemClock.elapsedRealtime();
        }

        @Override
        public void draw(android.graphics.Canvas canvas) {
            android.graphics.Rect bounds = getBounds();
            canvas.save();
            // Content is laid out in a square of 48dp times scale at the origin, and the scale
            // maps that square onto the bounds. For example, scale 1 and 96dp-wide bounds give a
            // factor of 2.
            canvas.translate(bounds.left, bounds.top);
            canvas.scale(bounds.width() / (AndroidUtilities.dp(48) * scale), bounds.height() / (AndroidUtilities.dp(48) * scale));
            drawContent(canvas, path);
            float d = AndroidUtilities.dp(1) * scale;
            // Fade progress over 320 ms, clamped to 1: 160 ms after a change it is 0.5.
            float progress = Math.min(1f, (android.os.SystemClock.elapsedRealtime() - textChanged) / 320f);
            // Rotating 45 degrees about the text anchor (30, 18) lays the text along the band's
            // diagonal.
            canvas.rotate(45, 30 * d, 18 * d);
            // The paint's own alpha is saved so the fade scales it rather than replacing it, and
            // it is restored at the end.
            int alpha = textPaint.getAlpha();
            if (oldText != null && progress < 1f) {
                // The old text fades out while the new text fades in; at progress 0.5 both draw at
                // half the saved alpha.
                textPaint.setAlpha((int) (alpha * (1f - progress)));
                // ascent() is negative, so subtracting ascent/2.5 moves the baseline down and
                // roughly centres the glyphs on y 18.
                canvas.drawText(oldText.toString(), 30 * d, 18 * d - textPaint.ascent() / 2.5f, textPaint);
                textPaint.setAlpha((int) (alpha * progress));
                // Requests another frame while the fade runs. Once progress reaches 1 this branch
                // is skipped and the redraws stop.
                invalidateSelf();
            }
            if (text != null) {
                canvas.drawText(text.toString(), 30 * d, 18 * d - textPaint.ascent() / 2.5f, textPaint);
            }
            textPaint.setAlpha(alpha);
            canvas.restore();
        }

        /** Fills the band; subclasses draw over it within the same transform. */
        protected void drawContent(android.graphics.Canvas canvas, android.graphics.Path path) {
            canvas.drawPath(path, paint);
        }

        @Override
        public void invalidateSelf() {
            super.invalidateSelf();
            // The shown code sets no Drawable callback on the ribbon, so invalidating the parent
            // view is what gets fade frames drawn.
            if (parent != null) {
                parent.invalidate();
            }
        }

        @Override
        public void setAlpha(int alpha) {
            // Opacity applies to the band only; the text keeps textPaint's alpha.
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(android.graphics.ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Always reported as translucent, since the band covers only part of the bounds.
            return android.graphics.PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * A gift's tile: its sticker on the backdrop's colours in a rounded card. The wallet shows its
     * collectible gifts with it and marks the ones put on its card.
     */
    public static class GiftCell extends android.widget.FrameLayout {

        protected final int currentAccount;
        protected final Theme.ResourcesProvider resourcesProvider;
        /**
         * The rounded tile, inset 4dp inside the cell. It paints the backdrop, holds the sticker
         * and draws the ribbon over its children.
         */
        public final android.widget.FrameLayout card;
        public final org.telegram.ui.Components.BackupImageView imageView;
        private final TextView nameView;
        private final TextView priceView;
        private final RibbonDrawable ribbon;
        /**
         * The tile's fill: faint grey by default, or white carrying a radial gradient shader when
         * a backdrop applies.
         */
        private final android.graphics.Paint backdropPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        /**
         * The pending one-shot layout listener that installs the gradient, kept so a later
         * setStarsGift can cancel it.
         */
        private android.view.View.OnLayoutChangeListener backdropListener;
        private TL_stars.StarGift gift;
        /**
         * The last state passed to setWalletStickerState, compared there to skip repeated calls.
         */
        private float onCard;
        private boolean ribbonShown;

        public GiftCell(Context context, int currentAccount, Theme.ResourcesProvider resourcesProvider) {
            super(context);
            this.currentAccount = currentAccount;
            this.resourcesProvider = resourcesProvider;
            card = new android.widget.FrameLayout(context) {
                @Override
                protected void dispatchDraw(android.graphics.Canvas canvas) {
                    // The backdrop is drawn first, then the children, then the ribbon, so the
                    // ribbon sits on top of the sticker.
                    AndroidUtilities.rectTmp.set(0, 0, getWidth(), getHeight());
                    canvas.drawRoundRect(AndroidUtilities.rectTmp, AndroidUtilities.dp(12), AndroidUtilities.dp(12), backdropPaint);
                    super.dispatchDraw(canvas);
                    if (ribbonShown) {
                        // Ribbon bounds follow the tile's top-right 48dp on every frame, so size
                        // changes need no extra bookkeeping.
                        ribbon.setBounds(getWidth() - AndroidUtilities.dp(48), 0, getWidth(), AndroidUtilities.dp(48));
                        ribbon.draw(canvas);
                    }
                }
            };
            card.setWillNotDraw(false);
            addView(card, org.telegram.ui.Components.LayoutHelper.createFrame(-1, -1, Gravity.FILL, 4, 4, 4, 4));
            imageView = new org.telegram.ui.Components.BackupImageView(context);
            // The sticker fills the tile minus 14dp on each side, until setImageSize centres it at
            // a fixed size.
            card.addView(imageView, org.telegram.ui.Components.LayoutHelper.createFrame(-1, -1, Gravity.FILL, 14, 14, 14, 14));
            nameView = new TextView(context);
            nameView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP, 12);
            nameView.setGravity(Gravity.CENTER);
            nameView.setSingleLine();
            nameView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
            nameView.setVisibility(GONE);
            // The name sits 24dp above the bottom, leaving room for the price line below it; both
            // start hidden.
            addView(nameView, org.telegram.ui.Components.LayoutHelper.createFrame(-1, -2, Gravity.BOTTOM, 4, 0, 4, 24));
            priceView = new TextView(context);
            priceView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP, 12);
            priceView.setGravity(Gravity.CENTER);
            priceView.setTypeface(AndroidUtilities.bold());
            priceView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText2, resourcesProvider));
            priceView.setVisibility(GONE);
            addView(priceView, org.telegram.ui.Components.LayoutHelper.createFrame(-1, -2, Gravity.BOTTOM, 4, 0, 4, 4));
            // The ribbon invalidates the tile, which is the view that draws it.
            ribbon = new RibbonDrawable(card, 1f);
            ribbon.setColor(Theme.getColor(Theme.key_featuredStickers_addButton, resourcesProvider));
            ribbon.setTextColor(0xffffffff);
            // The label is fixed at 9dp; setWalletStickerState only decides whether it is drawn.
            ribbon.setText(9, LocaleController.getString(R.string.WalletGiftOnCard), true);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            final int width = MeasureSpec.getSize(widthMeasureSpec);
            // Measures with height equal to width, so every cell is square.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY));
        }

        /** Shows the gift's sticker; withBackdrop paints the tile in the gift's backdrop colours. */
        public void setStarsGift(TL_stars.SavedStarGift savedGift, boolean withBackdrop, boolean animated) {
            // A null savedGift clears the tile: no description, grey fill and no image.
            gift = savedGift == null ? null : savedGift.gift;
            // Only unique gifts have a title to announce for accessibility.
            setContentDescription(gift instanceof TL_stars.TL_starGiftUnique ? ((TL_stars.TL_starGiftUnique) gift).title : null);
            TL_stars.starGiftAttributeBackdrop backdrop = gift == null ? null : org.telegram.ui.Stars.StarsController.findAttribute(gift.attributes, TL_stars.starGiftAttributeBackdrop.class);
            // Grey text colour at 12% alpha, the plain tile fill.
            final int fallback = Theme.multAlpha(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider), .12f);
            // Reset on every call so a reused cell never keeps the previous gift's gradient.
            backdropPaint.setShader(null);
            backdropPaint.setColor(fallback);
            // A listener still waiting from an earlier call is dropped, so its colours cannot land
            // after this gift's.
            if (backdropListener != null) {
                card.removeOnLayoutChangeListener(backdropListener);
                backdropListener = null;
            }
            if (withBackdrop && backdrop != null) {
                // OR-ing with 0xff000000 forces full alpha on the server's colours.
                final int center = backdrop.center_color | 0xff000000, edge = backdrop.edge_color | 0xff000000;
                // The gradient needs the tile's size, so it is built on the next layout rather
                // than now.
                card.addOnLayoutChangeListener(backdropListener = new OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(android.view.View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                        // The listener removes itself, so the gradient is built once per
                        // setStarsGift and not on every later layout.
                        card.removeOnLayoutChangeListener(this);
                        backdropListener = null;
                        // A shader is modulated by the paint's alpha, so the paint is made fully
                        // opaque; the 12% fallback colour would otherwise fade the gradient.
                        backdropPaint.setColor(0xffffffff);
                        // Centred on the tile, with a radius of 0.7 of its width (70px for a 100px
                        // tile). The radius is at least 1 because a radial gradient needs a
                        // positive radius; beyond it, CLAMP keeps the edge colour.
                        backdropPaint.setShader(new android.graphics.RadialGradient((r - l) / 2f, (b - t) / 2f, Math.max(1, (r - l) * .7f), center, edge, android.graphics.Shader.TileMode.CLAMP));
                        card.invalidate();
                    }
                });
                // Forces a layout pass so the listener fires even when the tile's size has not
                // changed.
                card.requestLayout();
            }
            final TLRPC.Document document = gift == null ? null : gift.getDocument();
            if (document != null) {
                // Loads the sticker at the 120_120 filter, with the gift as the parent object.
                imageView.setImage(org.telegram.messenger.ImageLocation.getForDocument(document), "120_120", null, gift);
            } else {
                imageView.setImageDrawable(null);
            }
            // The fade-in starts from 0 and lasts 220 ms; when animated is false the image's alpha
            // is left as it is.
            if (animated) {
                imageView.setAlpha(0f);
                imageView.animate().alpha(1f).setDuration(220).start();
            }
            // Redraws the tile for the fill change made above.
            card.invalidate();
        }

        public void setWalletStickerState(float onCard, boolean ribbon) {
            // Defaults to animating the tile's fade.
            setWalletStickerState(onCard, ribbon, true);
        }

        /**
         * onCard 1: the gift's sticker is on the wallet card, so the tile keeps a faded copy of it;
         * ribbon marks the tile.
         */
        public void setWalletStickerState(float onCard, boolean ribbon, boolean animated) {
            // Equal values return early, so rebinding a cell does not restart its animation.
            if (this.onCard == onCard && ribbonShown == ribbon) return;
            this.onCard = onCard;
            ribbonShown = ribbon;
            // onCard 1 gives alpha 0.35, 0.5 gives 0.675, and 0 keeps the tile opaque.
            final float alpha = 1f - 0.65f * onCard;
            if (animated) {
                card.animate().alpha(alpha).setDuration(200).start();
            } else {
                // Cancelling first stops a running fade from overriding the alpha set here.
                card.animate().cancel();
                card.setAlpha(alpha);
            }
            // Redraws so the ribbon appears or disappears with the new state.
            card.invalidate();
        }

        /** Shows the gift with its name and its on-chain price; withBackground paints the tile in its backdrop colours. */
        public void setStarsGift(TL_stars.StarGift gift, boolean showName, boolean pinned, boolean selected, boolean withBackground, boolean animated) {
            // Wraps the gift so both overloads share one backdrop and image path.
            TL_stars.SavedStarGift saved = new TL_stars.SavedStarGift();
            saved.gift = gift;
            setStarsGift(saved, withBackground, animated);
            nameView.setText(OnchainGiftSale.giftName(gift));
            nameView.setVisibility(showName ? VISIBLE : GONE);
            // A price of 0 or less hides the price line; a positive price is shown as plain gram
            // text.
            long price = OnchainGiftSale.price(gift);
            priceView.setText(price > 0 ? OnchainGiftSale.gramPlain(price) : null);
            priceView.setVisibility(price > 0 ? VISIBLE : GONE);
        }

        public void setImageSize(int size) {
            android.view.ViewGroup.LayoutParams params = imageView.getLayoutParams();
            // size is in pixels. The cast holds because the image sits in a FrameLayout, and
            // centring keeps it in the middle of the tile.
            params.width = params.height = size;
            ((LayoutParams) params).gravity = Gravity.CENTER;
            imageView.setLayoutParams(params);
        }

        public void hidePrice() {
            priceView.setVisibility(GONE);
        }

        /** Draws the tile into another canvas at the given size, at the given opacity. */
        public void customDraw(android.view.View view, android.graphics.Canvas canvas, float width, float height, float progress) {
            // A view that is not laid out yet has no size to scale from, so nothing is drawn.
            if (view.getWidth() <= 0 || view.getHeight() <= 0) return;
            // progress is clamped to 0..1 and becomes the layer alpha; 0.5 gives 127.
            canvas.saveLayerAlpha(0, 0, width, height, (int) (255 * Math.max(0, Math.min(1, progress))));
            // Maps the given view's size onto width by height. dispatchDraw draws only the
            // children, so the cell's own background is left out.
            canvas.scale(width / view.getWidth(), height / view.getHeight());
            dispatchDraw(canvas);
            // One restore undoes both the layer and the scale.
            canvas.restore();
        }
    }
}
