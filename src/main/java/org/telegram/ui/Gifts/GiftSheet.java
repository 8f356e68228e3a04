package org.telegram.ui.Gifts;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;

/** The gift store's sheet for a user; collectibles are sold for stars, which this app cannot buy. */
public class GiftSheet extends BottomSheet {

    private final TextView textView;

    public GiftSheet(Context context, int currentAccount, long userId, Runnable closeParentSheet) {
        super(context, false, null);
        setTitle(LocaleController.getString(R.string.GiftStore));
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText));
        textView.setPadding(AndroidUtilities.dp(24), AndroidUtilities.dp(24), AndroidUtilities.dp(24), AndroidUtilities.dp(24));
        textView.setText(LocaleController.getString(R.string.GiftStoreUnavailable));
        setCustomView(textView);
    }

    /** Opens on the collectibles for sale. */
    public GiftSheet setBrowseCollectibles() {
        textView.setText(LocaleController.getString(R.string.GiftStoreCollectiblesMarket));
        textView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText2));
        textView.setOnClickListener(v -> {
            dismiss();
            org.telegram.ui.ActionBar.BaseFragment fragment = org.telegram.ui.LaunchActivity.getSafeLastFragment();
            if (fragment != null) {
                fragment.presentFragment(new ResaleGiftsFragment());
            }
        });
        return this;
    }

    /**
     * A ribbon across a 48dp corner (top-right) of a card, in one colour, with a short text along
     * it; changed text fades in.
     */
    public static class RibbonDrawable extends android.graphics.drawable.Drawable {

        private final android.view.View parent;
        private final float scale;
        private final android.graphics.Path path = new android.graphics.Path();
        private final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        private final android.text.TextPaint textPaint = new android.text.TextPaint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        private CharSequence text, oldText;
        private long textChanged;

        public RibbonDrawable(android.view.View parent, float scale) {
            this.parent = parent;
            this.scale = scale;
            textPaint.setTypeface(AndroidUtilities.bold());
            textPaint.setTextAlign(android.graphics.Paint.Align.CENTER);
            fillRibbonPath(path, scale, false);
        }

        /** The ribbon's band in a 48dp square at the origin: from the top edge to the right edge. */
        public static void fillRibbonPath(android.graphics.Path path, float scale, boolean unused) {
            float d = AndroidUtilities.dp(1) * scale;
            path.rewind();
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
            textPaint.setTextSize(AndroidUtilities.dp(textSizeDp) * scale);
            this.text = text;
            oldText = null;
            invalidateSelf();
        }

        public void setTextAnimated(int textSizeDp, CharSequence text, boolean bold) {
            if (android.text.TextUtils.equals(this.text, text)) {
                return;
            }
            CharSequence old = this.text;
            setText(textSizeDp, text, bold);
            oldText = old;
            textChanged = android.os.SystemClock.elapsedRealtime();
        }

        @Override
        public void draw(android.graphics.Canvas canvas) {
            android.graphics.Rect bounds = getBounds();
            canvas.save();
            canvas.translate(bounds.left, bounds.top);
            canvas.scale(bounds.width() / (AndroidUtilities.dp(48) * scale), bounds.height() / (AndroidUtilities.dp(48) * scale));
            drawContent(canvas, path);
            float d = AndroidUtilities.dp(1) * scale;
            float progress = Math.min(1f, (android.os.SystemClock.elapsedRealtime() - textChanged) / 320f);
            canvas.rotate(45, 30 * d, 18 * d);
            int alpha = textPaint.getAlpha();
            if (oldText != null && progress < 1f) {
                textPaint.setAlpha((int) (alpha * (1f - progress)));
                canvas.drawText(oldText.toString(), 30 * d, 18 * d - textPaint.ascent() / 2.5f, textPaint);
                textPaint.setAlpha((int) (alpha * progress));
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
            if (parent != null) {
                parent.invalidate();
            }
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(android.graphics.ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return android.graphics.PixelFormat.TRANSLUCENT;
        }
    }

    /** A gift's card: its sticker (or a shape in its backdrop's colour), its name and its price. */
    public static class GiftCell extends android.widget.FrameLayout {

        private final org.telegram.ui.Components.BackupImageView imageView;
        private final TextView nameView;
        private final TextView priceView;
        private final Theme.ResourcesProvider resourcesProvider;

        public GiftCell(android.content.Context context, int currentAccount, Theme.ResourcesProvider resourcesProvider) {
            super(context);
            this.resourcesProvider = resourcesProvider;
            imageView = new org.telegram.ui.Components.BackupImageView(context);
            addView(imageView, org.telegram.ui.Components.LayoutHelper.createFrame(80, 80, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 6, 0, 0));
            nameView = new TextView(context);
            nameView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP, 12);
            nameView.setGravity(Gravity.CENTER);
            nameView.setSingleLine();
            nameView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
            addView(nameView, org.telegram.ui.Components.LayoutHelper.createFrame(-1, -2, Gravity.BOTTOM, 4, 0, 4, 24));
            priceView = new TextView(context);
            priceView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP, 12);
            priceView.setGravity(Gravity.CENTER);
            priceView.setTypeface(AndroidUtilities.bold());
            priceView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText2, resourcesProvider));
            addView(priceView, org.telegram.ui.Components.LayoutHelper.createFrame(-1, -2, Gravity.BOTTOM, 4, 0, 4, 4));
        }

        /** Shows the gift; withBackground fills the card with its backdrop's colour. */
        public void setStarsGift(org.telegram.tgnet.tl.TL_stars.StarGift gift, boolean showName, boolean pinned, boolean selected, boolean withBackground, boolean animated) {
            org.telegram.tgnet.tl.TL_stars.starGiftAttributeBackdrop backdrop = org.telegram.ui.Stars.StarsController.findAttribute(gift.attributes, org.telegram.tgnet.tl.TL_stars.starGiftAttributeBackdrop.class);
            int color = withBackground && backdrop != null ? 0xff000000 | backdrop.center_color : Theme.getColor(Theme.key_windowBackgroundGray, resourcesProvider);
            setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(12), color));
            android.graphics.drawable.Drawable placeholder = Theme.createRoundRectDrawable(AndroidUtilities.dp(40), Theme.getColor(Theme.key_windowBackgroundWhiteBlueText2, resourcesProvider));
            org.telegram.tgnet.TLRPC.Document document = gift.getDocument();
            if (document != null) {
                imageView.setImage(org.telegram.messenger.ImageLocation.getForDocument(document), "80_80", placeholder, gift);
            } else {
                imageView.setImageDrawable(placeholder);
            }
            nameView.setText(org.telegram.ui.Gifts.OnchainGiftSale.giftName(gift));
            long price = OnchainGiftSale.price(gift);
            priceView.setText(price > 0 ? OnchainGiftSale.gramPlain(price) : null);
        }

        public void setImageSize(int size) {
            android.view.ViewGroup.LayoutParams params = imageView.getLayoutParams();
            params.width = params.height = size;
            imageView.setLayoutParams(params);
        }

        public void hidePrice() {
            priceView.setVisibility(GONE);
        }
    }
}
