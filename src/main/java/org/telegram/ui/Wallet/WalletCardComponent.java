package org.telegram.ui.Wallet;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.LayoutHelper;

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

    /** hasCardNumber: whether the face shows the address as the card's number. */
    public WalletCardComponent(Context context, boolean hasCardNumber, int iconRes, int qrPad) {
        super(context);
        cardView = new WalletCard2DView(context, iconRes, qrPad);
        cardView.setHasCardNumber(hasCardNumber);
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
}
