/*
 * Shows one wallet NFT gift as a tile in a universal recycler list, reusing the gift sheet's gift
 * cell for layout and drawing. The factory binds an nftItem and an optional sticker board to each
 * recycled cell. It then wraps the NFT's gift for the base cell and moves the board binding from
 * the old item to the new one. The cell also binds the board on attach and unbinds it on detach.
 * Press feedback uses a separate drawn scale applied to the canvas, which multiplies with the
 * view's own scaleX/scaleY. takeDrawnScale and releaseIntoDrawnScale move scale between the two.
 */
package org.telegram.ui.Wallet;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import org.telegram.tgnet.tl.TL_stars;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalRecyclerView;
import org.telegram.ui.Gifts.GiftSheet;

class WalletGiftCell extends GiftSheet.GiftCell {

    WalletGiftStickers board;
    TL_wallet.nftItem nft;

    WalletGiftCell(Context context, int currentAccount, Theme.ResourcesProvider resourcesProvider) {
        super(context, currentAccount, resourcesProvider);
        // Clears any state-list animator so a press is shown only by the drawn-scale animation
        // below.
        setStateListAnimator(null);
        setWillNotDraw(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Writes to a static field shared with CollectibleFlickerCell, so it holds the height of
        // whichever cell was measured last.
        CollectibleFlickerCell.lastGiftCellHeight = getMeasuredHeight();
    }

    private boolean wasPressed;
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // drawableStateChanged also fires for non-press state changes, so only a real change in
        // pressed state starts an animation.
        if (isPressed() == wasPressed) return;
        wasPressed = isPressed();
        // A press shrinks the tile to 0.96 in 80 ms. A release returns it to 1 over 350 ms with an
        // overshoot, which briefly passes above 1.
        animateDrawnScale(wasPressed ? 0.96f : 1f, wasPressed ? 80 : 350, wasPressed ? null : new OvershootInterpolator(1.5f));
    }

    // Scale applied only while drawing, independent of the view's own scaleX/scaleY
    private float drawnScale = 1f;
    private ValueAnimator drawnScaleAnimator;
    /**
     * Moves the view's scale into the drawn scale, then eases the drawn scale to 1. For example,
     * scaleX 1.2 with drawnScale 1 becomes view scale 1 with drawnScale 1.2. The view animation is
     * cancelled first so it cannot reapply scale. Only scaleX is read, so uniform scale is
     * assumed.
     */
    void releaseIntoDrawnScale(long duration) {
        animate().cancel();
        setDrawnScale(getScaleX() * drawnScale);
        setScaleX(1f);
        setScaleY(1f);
        animateDrawnScale(1f, duration, null);
    }
    /**
     * Reverse of releaseIntoDrawnScale: folds the drawn scale into the view scale so the visible
     * size is unchanged. For example, view 1 with drawn 0.96 becomes view 0.96 with drawn 1. Any
     * running drawn-scale animation is cancelled so it stops overwriting drawnScale.
     */
    void takeDrawnScale() {
        if (drawnScaleAnimator != null) {
            drawnScaleAnimator.cancel();
        }
        if (drawnScale == 1f) return;
        setScaleX(getScaleX() * drawnScale);
        setScaleY(getScaleY() * drawnScale);
        setDrawnScale(1f);
    }
    private void animateDrawnScale(float scale, long duration, TimeInterpolator interpolator) {
        if (drawnScaleAnimator != null) {
            drawnScaleAnimator.cancel();
        }
        // Starts from the current drawnScale, so an interrupted press or release continues without
        // a jump.
        drawnScaleAnimator = ValueAnimator.ofFloat(drawnScale, scale);
        drawnScaleAnimator.addUpdateListener(a -> setDrawnScale((float) a.getAnimatedValue()));
        if (interpolator != null) {
            drawnScaleAnimator.setInterpolator(interpolator);
        }
        drawnScaleAnimator.setDuration(duration);
        drawnScaleAnimator.start();
    }
    private void setDrawnScale(float scale) {
        this.drawnScale = scale;
        invalidate();
        if (getParent() instanceof View) ((View) getParent()).invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        if (drawnScale == 1f) {
            super.draw(canvas);
        } else {
            canvas.save();
            // Scales about the centre so the tile shrinks in place. The 1f check skips
            // save/restore when no scale is applied.
            canvas.scale(drawnScale, drawnScale, getWidth() / 2f, getHeight() / 2f);
            super.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public void customDraw(View view, Canvas canvas, float width, float height, float progress) {
        if (drawnScale == 1f) {
            super.customDraw(view, canvas, width, height, progress);
        } else {
            canvas.save();
            // Same centring, but it uses the passed width and height rather than the view's size.
            canvas.scale(drawnScale, drawnScale, width / 2f, height / 2f);
            super.customDraw(view, canvas, width, height, progress);
            canvas.restore();
        }
    }


    void setHintDemo(boolean demo) {
        // Demo mode hides the gift image. Alpha is set only when it changes, but the cell always
        // redraws.
        float alpha = demo ? 0 : 1;
        if (imageView.getAlpha() != alpha)
            imageView.setAlpha(alpha);
        invalidate();
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean r = super.drawChild(canvas, child, drawingTime);
        // The board's hint demo is painted right after the card child, so it sits above the card.
        if (child == card && board != null) {
            board.drawHintDemo(canvas, this);
        }
        return r;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (board != null) board.bind(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unbinds before super, while the cell is still attached; this mirrors the bind in
        // onAttachedToWindow.
        if (board != null) board.unbind(this);
        super.onDetachedFromWindow();
    }

    public static class Factory extends UItem.UItemFactory<WalletGiftCell> {
        static { setup(new Factory()); }

        @Override
        public WalletGiftCell createView(Context context, RecyclerListView listView, int currentAccount, int classGuid, Theme.ResourcesProvider resourcesProvider) {
            return new WalletGiftCell(context, currentAccount, resourcesProvider);
        }

        @Override
        public void bindView(View view, UItem item, boolean divider, UniversalAdapter adapter, UniversalRecyclerView listView) {
            WalletGiftCell cell = (WalletGiftCell) view;
            // A recycled cell may still belong to an earlier item. It is unbound and its drawn
            // scale and image alpha are reset before the new objects are taken.
            if (cell.board != null) {
                cell.board.unbind(cell);
            }
            if (cell.drawnScaleAnimator != null) {
                cell.drawnScaleAnimator.cancel();
            }
            cell.drawnScale = 1.0f;
            cell.imageView.setAlpha(1.0f);
            cell.nft = (TL_wallet.nftItem) item.object;
            cell.board = (WalletGiftStickers) item.object2;
            // The base cell takes a saved star gift, so the NFT's gift is wrapped in a new one
            // with only gift set.
            TL_stars.SavedStarGift savedStarGift = new TL_stars.SavedStarGift();
            savedStarGift.gift = cell.nft.gift;
            cell.setWalletStickerState(0f, false);
            cell.setStarsGift(savedStarGift, true, false);
            if (cell.board != null) {
                cell.board.bind(cell);
            }
        }

        public static UItem of(TL_wallet.nftItem nft, WalletGiftStickers board) {
            UItem item = UItem.ofFactory(Factory.class).setSpanCount(1);
            item.object = nft;
            item.object2 = board;
            return item;
        }

        @Override
        public boolean equals(UItem a, UItem b) {
            // Items match by NFT address. TextUtils.equals counts two null addresses as equal.
            return TextUtils.equals(((TL_wallet.nftItem)a.object).address, ((TL_wallet.nftItem)b.object).address);
        }

        @Override
        public boolean isClickable() {
            return true;
        }
    }

}
