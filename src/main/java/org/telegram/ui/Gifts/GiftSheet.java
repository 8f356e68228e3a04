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
        textView.setText(LocaleController.getString(R.string.GiftStoreCollectiblesUnavailable));
        return this;
    }
}
