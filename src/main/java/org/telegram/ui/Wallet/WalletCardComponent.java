package org.telegram.ui.Wallet;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.LayoutHelper;

import java.util.ArrayList;

/**
 * The wallet's card: a WalletCard2DView (the tilting card face) with the balance, its fiat value,
 * the card number (the address) and the holder's name on its front face, and the diamond.
 */
public class WalletCardComponent extends FrameLayout {

    private final WalletCard2DView cardView;
    private final TextView balanceView;
    private final TextView usdBalanceView;
    private final TextView numberView;
    private final TextView holderView;
    private final WalletDiamondView diamondView;
    private final int qrPad;

    /** hasCardNumber: whether the face shows the address as the card's number. */
    public WalletCardComponent(Context context, boolean hasCardNumber, int iconRes, int qrPad) {
        super(context);
        cardView = new WalletCard2DView(context, iconRes, qrPad);
        cardView.setHasCardNumber(hasCardNumber);
        this.qrPad = qrPad;
        addView(cardView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        FrameLayout face = cardView.getFrontFace();

        balanceView = text(context, 30, true);
        face.addView(balanceView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT, 22, 20, 70, 0));
        usdBalanceView = text(context, 15, false);
        face.addView(usdBalanceView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT, 22, 62, 70, 0));
        numberView = text(context, 14, false);
        numberView.setTypeface(AndroidUtilities.getTypeface("fonts/rmono.ttf"));
        numberView.setVisibility(hasCardNumber ? VISIBLE : GONE);
        face.addView(numberView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT, 22, 0, 22, 46));
        holderView = text(context, 15, true);
        face.addView(holderView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT, 22, 0, 22, 20));
        diamondView = new WalletDiamondView(context, 36, true);
        face.addView(diamondView, LayoutHelper.createFrame(36, 36, Gravity.TOP | Gravity.RIGHT, 0, 18, 20, 0));
    }

    private static TextView text(Context context, int sizeDp, boolean bold) {
        TextView view = new TextView(context);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDp);
        view.setTextColor(0xffffffff);
        view.setShadowLayer(dp(2), 0, dp(1), 0x66000000);
        view.setSingleLine();
        view.setEllipsize(TextUtils.TruncateAt.END);
        if (bold) {
            view.setTypeface(AndroidUtilities.bold());
        }
        return view;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The card keeps its 336:205 design proportions across the given width.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(width * 205 / 336, MeasureSpec.EXACTLY));
    }

    public TextView getBalanceView() {
        return balanceView;
    }

    public TextView getUsdBalanceView() {
        return usdBalanceView;
    }

    public TextView getCardHolderView() {
        return holderView;
    }

    public void setCardHolder(CharSequence name) {
        holderView.setText(name);
    }

    /** Shows the address as the card's number. */
    public void setAddress(String address) {
        numberView.setText(formatCardAddress(address));
    }

    public FrameLayout getFrontFace() {
        return cardView.getFrontFace();
    }

    public boolean isBackFacing() {
        return cardView.isBackFacing();
    }

    /** The address shortened to its first and last four characters. */
    public static String formatAddress(String address) {
        if (address == null || address.length() <= 12) {
            return address;
        }
        return address.substring(0, 4) + "…" + address.substring(address.length() - 4);
    }

    /** The address as a card number: its first and last eight characters in groups of four. */
    public static CharSequence formatCardAddress(String address) {
        if (address == null || address.length() <= 16) {
            return address;
        }
        return address.substring(0, 4) + " " + address.substring(4, 8) + " •••• " + address.substring(address.length() - 8, address.length() - 4) + " " + address.substring(address.length() - 4);
    }

    public float getCardRotationX() {
        return cardView.getCardRotationX();
    }

    public float getCardRotationY() {
        return cardView.getCardRotationY();
    }

    /** Where gift stickers go among the face's children: under the texts and the diamond. */
    public int getStickerLayerIndex() {
        return getFrontFace().indexOfChild(balanceView);
    }

    public void setStickerStyle(float[] style) {
        cardView.setStickerStyle(style);
    }

    public void setStickerKick(float kickX, float kickY) {
        cardView.setStickerKick(kickX, kickY);
    }

    /** A sticker's landing squashes the card: 1 at rest. */
    public void setStickerImpact(float squash) {
        cardView.setScaleX(squash);
        cardView.setScaleY(squash);
    }

    /**
     * How much stickers cover each text (0..1): the covered texts get a stronger shadow and the
     * diamond one of its own, so they stay readable over the art.
     */
    public void setStickerTextShadow(float balance, float holder, float diamond, float number) {
        textShadow(balanceView, balance);
        textShadow(usdBalanceView, balance);
        textShadow(holderView, holder);
        textShadow(numberView, number);
        diamondView.setElevation(dp(4) * diamond);
    }

    private static void textShadow(TextView view, float strength) {
        view.setShadowLayer(dp(2 + 2 * strength), 0, dp(1), (int) (0x66 + (0xdd - 0x66) * strength) << 24);
    }

    /**
     * The face areas stickers keep off, in face coordinates: the balance, the holder, the number,
     * the QR button, the fiat value and the diamond, in that order.
     */
    public ArrayList<RectF> getStickerObstacles() {
        ArrayList<RectF> result = new ArrayList<>();
        result.add(bounds(balanceView));
        result.add(bounds(holderView));
        result.add(bounds(numberView));
        final float scale = getFrontFace().getWidth() / 336f;
        result.add(new RectF((336 - qrPad - 48) * scale, 74 * scale, (336 - qrPad) * scale, 110 * scale));
        result.add(bounds(usdBalanceView));
        result.add(bounds(diamondView));
        return result;
    }

    private static RectF bounds(View view) {
        return new RectF(view.getLeft(), view.getTop(), view.getLeft() + view.getMeasuredWidth(), view.getTop() + view.getMeasuredHeight());
    }

    /** The QR button's outline on a face of the given size, as the card's material draws it. */
    public void getQrButtonPath(Path path, float width, float height) {
        final float sx = width / 336f, sy = height / 205f;
        path.rewind();
        path.addRoundRect((336 - qrPad - 48) * sx, 74 * sy, (336 - qrPad) * sx, 110 * sy, 8 * sx, 8 * sy, Path.Direction.CW);
    }

    /**
     * The transform from face coordinates to the view's, through the card's projection; false
     * when it can't be found (not laid out, or the view's transform has no inverse).
     */
    public boolean getFrontFaceTransform(View view, Matrix result) {
        final FrameLayout face = getFrontFace();
        if (!(face.getParent() instanceof View) || !(face.getParent().getParent() instanceof View)) return false;
        final View projected = (View) face.getParent().getParent();
        result.set(face.getMatrix());
        result.postTranslate(face.getLeft(), face.getTop());
        final Matrix matrix = new Matrix();
        cardView.getFrontFaceProjection(matrix);
        result.postConcat(matrix);
        transformToRoot(projected, matrix);
        result.postConcat(matrix);
        transformToRoot(view, matrix);
        if (!matrix.invert(matrix)) return false;
        result.postConcat(matrix);
        return true;
    }

    /** The transform from the view's coordinates to its root view's. */
    public static void transformToRoot(View view, Matrix result) {
        result.reset();
        View v = view;
        while (v != null) {
            if (!v.getMatrix().isIdentity()) result.postConcat(v.getMatrix());
            result.postTranslate(v.getLeft(), v.getTop());
            ViewParent parent = v.getParent();
            v = parent instanceof View ? (View) parent : null;
            if (v != null) result.postTranslate(-v.getScrollX(), -v.getScrollY());
        }
    }
}
