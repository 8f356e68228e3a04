/*
 * Holds an empty-result view: a bold title centred over a smaller grey subtitle, shown as a single
 * row in a universal list. Factory.as builds the list item that carries both texts. When the class
 * loads, its static block hands a Factory instance to setup. createView makes the view, bindView
 * copies the item's texts into it through set, and contentsEquals lets the list tell whether a
 * row's content changed.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;

/** The attach menu's audio page; here only its empty-search view, which lists use as a row. */
public class ChatAttachAlertAudioLayout {

    /** A search that found nothing: a title and, below it, what was looked for. */
    public static class EmptyView extends LinearLayout {

        private final TextView titleView;
        private final TextView subtitleView;

        public EmptyView(Context context, Theme.ResourcesProvider resourcesProvider) {
            super(context);
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER);
            // 32dp of padding at the sides and 48dp above and below keep the texts clear of the
            // list's edges.
            setPadding(AndroidUtilities.dp(32), AndroidUtilities.dp(48), AndroidUtilities.dp(32), AndroidUtilities.dp(48));
            titleView = new TextView(context);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
            titleView.setTypeface(AndroidUtilities.bold());
            titleView.setGravity(Gravity.CENTER);
            titleView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
            addView(titleView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
            subtitleView = new TextView(context);
            subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            subtitleView.setGravity(Gravity.CENTER);
            subtitleView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider));
            // An 8dp top margin parts the subtitle from the title.
            addView(subtitleView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL, 0, 8, 0, 0));
        }

        public void set(CharSequence title, CharSequence subtitle) {
            titleView.setText(title);
            subtitleView.setText(subtitle);
            // An empty or null subtitle is set GONE, so it takes neither its line nor its 8dp
            // margin and the title alone stays centred.
            subtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
        }

        public static class Factory extends UItem.UItemFactory<EmptyView> {
            static { setup(new Factory()); }

            @Override
            public EmptyView createView(Context context, RecyclerListView listView, int currentAccount, int classGuid, Theme.ResourcesProvider resourcesProvider) {
                return new EmptyView(context, resourcesProvider);
            }

            @Override
            public void bindView(View view, UItem item, boolean divider, UniversalAdapter adapter, UniversalRecyclerView listView) {
                ((EmptyView) view).set(item.text, item.subtext);
            }

            @Override
            public boolean contentsEquals(UItem a, UItem b) {
                // TextUtils.equals counts two nulls as equal, so two items without a subtitle and
                // with the same title compare as unchanged.
                return TextUtils.equals(a.text, b.text) && TextUtils.equals(a.subtext, b.subtext);
            }

            @Override
            public boolean isClickable() {
                // The row takes no taps.
                return false;
            }

            public static UItem as(CharSequence title, CharSequence subtitle) {
                // ofFactory ties the item to this factory's view type; the texts stay on the item
                // until bindView reads them.
                UItem item = UItem.ofFactory(Factory.class);
                item.text = title;
                item.subtext = subtitle;
                return item;
            }
        }
    }
}
