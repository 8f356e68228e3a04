package org.telegram.ui;

import android.view.View;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalFragment;

import java.util.ArrayList;

/** What Premium adds, shown where a feature asks for it; the app sells no subscription. */
public class PremiumPreviewFragment extends UniversalFragment {

    /** Where the user came from (e.g. "qr_emoji"). */
    public final String source;

    public PremiumPreviewFragment(String source) {
        this.source = source;
    }

    @Override
    protected CharSequence getTitle() {
        return LocaleController.getString(R.string.PremiumPreviewTitle);
    }

    @Override
    protected void fillItems(ArrayList<UItem> items, UniversalAdapter adapter) {
        items.add(UItem.asShadow(LocaleController.getString(R.string.PremiumPreviewText)));
    }

    @Override
    protected void onClick(UItem item, View view, int position, float x, float y) {
    }

    @Override
    protected boolean onLongClick(UItem item, View view, int position, float x, float y) {
        return false;
    }
}
