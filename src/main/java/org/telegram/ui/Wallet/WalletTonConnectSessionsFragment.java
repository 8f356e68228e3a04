/*
 * Lists the account's TON Connect sessions and lets the user disconnect one from a bottom sheet.
 * The fragment registers for walletUpdate when created and unregisters on destroy, and each update
 * makes the adapter rebuild its rows from GramWallet's tonConnect session list in fillItems.
 * Tapping a session row opens openSessionSheet, passing a callback that forwards the sheet's
 * result callback to disconnectSession. The sheet reports back through that result callback: null
 * closes it and a message shows an error. TONConnectionCell draws each row, and its Factory
 * registers itself the first time Factory.of builds an item.
 */
package org.telegram.ui.Wallet;

import static org.telegram.messenger.AndroidUtilities.dp;
import static org.telegram.messenger.LocaleController.getString;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.WebFile;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeBind;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.ui.Components.ScaleStateListAnimator;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalFragment;
import org.telegram.ui.Components.UniversalRecyclerView;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;

public class WalletTonConnectSessionsFragment extends UniversalFragment implements NotificationCenter.NotificationCenterDelegate {

    @Override
    public boolean onFragmentCreate() {
        // Observing walletUpdate from creation keeps the list in step with session changes made
        // elsewhere; the matching removal in onFragmentDestroy must stay, or a destroyed fragment
        // would keep receiving updates.
        getNotificationCenter().addWeakObserver(this, NotificationCenter.walletUpdate);
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        getNotificationCenter().removeObserver(this, NotificationCenter.walletUpdate);
        super.onFragmentDestroy();
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.walletUpdate) {
            // A notification can arrive before createView has built the list, so the null check
            // skips the refresh until a list exists.
            if (listView != null)
                listView.adapter.update(true);
        }
    }

    @Override
    public View createView(Context context) {
        fragmentView = super.createView(context);
        actionBar.setAdaptiveBackground(listView);
        // Clipping is turned off so rows can draw into the list's padding, which onInsets later
        // sets to the bottom inset.
        listView.setSections();
        listView.setClipToPadding(false);
        return fragmentView;
    }

    @Override
    protected CharSequence getTitle() {
        return LocaleController.getString(R.string.WalletConnectedApps);
    }

    @Override
    protected void fillItems(ArrayList<UItem> items, UniversalAdapter adapter) {
        GramWallet wallet = GramWallet.getInstance(currentAccount);
        // The header is added only when at least one session exists. The info shadow below is
        // always added, so an empty list still shows the explanatory text.
        if (!wallet.tonConnect.sessions.isEmpty()) {
            items.add(UItem.asHeader(getString(R.string.WalletActiveConnections)));
        }
        for (TL_wallet.tonConnectSession session : wallet.tonConnect.sessions) {
            items.add(TONConnectionCell.Factory.of(session));
        }
        wallet.tonConnect.isLoadingSessions();
        items.add(UItem.asShadow(getString(R.string.WalletConnectedAppsInfo)));
    }

    @Override
    protected void onClick(UItem item, View view, int position, float x, float y) {
        // Only items built by TONConnectionCell.Factory.of carry a session object, so taps on the
        // header or the info shadow do nothing.
        if (item.object instanceof TL_wallet.tonConnectSession) {
            TL_wallet.tonConnectSession session = (TL_wallet.tonConnectSession) item.object;
            // The sheet hands over its resolve callback, and disconnectSession receives it
            // unchanged. The sheet expects resolve to be called with null on success or with an
            // error string on failure.
            openSessionSheet(getContext(), session, getResourceProvider(), resolve -> {
                GramWallet wallet = GramWallet.getInstance(currentAccount);
                wallet.tonConnect.disconnectSession(session, resolve);
            });
        }
    }

    @Override
    protected boolean onLongClick(UItem item, View view, int position, float x, float y) {
        return false;
    }

    @Override
    public boolean isSupportEdgeToEdge() {
        return true;
    }

    @Override
    public void onInsets(int left, int top, int right, int bottom) {
        // The bottom inset becomes bottom padding, and turning clipping off again lets the last
        // rows scroll under the system bar area instead of being cut off at the padding edge.
        listView.setPadding(0, 0, 0, bottom);
        listView.setClipToPadding(false);
    }

    /**
     * Builds the layout from top to bottom: a close button and the app icon, the name, an optional
     * domain line, an info text and a red Disconnect button. It then shows the layout in a
     * NewBottomSheet. onDelete receives a String callback that the button uses to learn the
     * outcome of the disconnect.
     */
    public static void openSessionSheet(Context context, TL_wallet.tonConnectSession session, Theme.ResourcesProvider resourcesProvider, Utilities.Callback<Utilities.Callback<String>> onDelete) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        FrameLayout topLayout = new FrameLayout(context);

        ImageView closeView = new ImageView(context);
        closeView.setImageResource(R.drawable.ic_ab_close);
        closeView.setScaleType(ImageView.ScaleType.CENTER);
        ThemeBind.selectorBackground(
            closeView,
            Theme.createSelectorDrawable(Theme.getColor(Theme.key_listSelector, resourcesProvider)),
            null, ThemeBind.of(Theme.key_listSelector), resourcesProvider);
        ThemeBind.colorFilter(closeView,
            Theme.key_windowBackgroundWhiteBlackText,
            resourcesProvider, PorterDuff.Mode.SRC_IN);
        ScaleStateListAnimator.apply(closeView);
        topLayout.addView(closeView, LayoutHelper.createFrame(48, 48, Gravity.LEFT | Gravity.TOP, 4, 0, 0, 0));

        BackupImageView imageView = new BackupImageView(context);
        // A radius of 38dp is half the 76dp frame below, so the icon is drawn as a circle.
        imageView.setRoundRadius(dp(38));
        // Without a manifest or icon nothing is loaded, and the 76dp slot stays empty but keeps
        // its space.
        if (session.manifest != null && session.manifest.icon != null) {
            imageView.setImage(
                ImageLocation.getForWebFile(WebFile.createWithWebDocument(session.manifest.icon)),
                "76_76", null, 0, session.manifest);
        }
        topLayout.addView(imageView, LayoutHelper.createFrame(76, 76, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 32, 0, 0));

        linearLayout.addView(topLayout, LayoutHelper.createLinear(-1, -2));

        TextView titleView = new TextView(context);
        titleView.setTypeface(AndroidUtilities.bold());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        titleView.setGravity(Gravity.CENTER);
        // A session without a manifest falls back to the generic connected-app string.
        titleView.setText(session.manifest != null ? session.manifest.name : getString(R.string.WalletConnectedApp));
        ThemeBind.textColor(titleView, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
        linearLayout.addView(titleView, LayoutHelper.createLinear(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 36, 16, 36, 0));

        // The domain comes from the manifest URL. With no manifest a null URL is passed, and the
        // domain row is added only when the result is non-empty.
        String domain = AndroidUtilities.getHostAuthority(session.manifest != null ? session.manifest.url : null);
        if (!TextUtils.isEmpty(domain)) {
            TextView urlView = new TextView(context);
            urlView.setTypeface(AndroidUtilities.bold());
            urlView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            ThemeBind.textColor(urlView, Theme.key_featuredStickers_addButton, resourcesProvider);
            SpannableStringBuilder urlSpan = new SpannableStringBuilder();
            urlSpan.append(domain);
            urlView.setText(urlSpan);
            linearLayout.addView(urlView, LayoutHelper.createLinear(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 36, 6, 36, 0));
        }

        TextView infoView = new TextView(context);
        infoView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        infoView.setGravity(Gravity.CENTER);
        infoView.setText(getString(R.string.WalletConnectedAppInfo));
        ThemeBind.textColor(infoView, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
        linearLayout.addView(infoView, LayoutHelper.createLinear(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 36, 16, 36, 28));

        ButtonWithCounterView doneView = new ButtonWithCounterView(context, resourcesProvider).setRound();
        doneView.setText(getString(R.string.WalletDisconnect));
        doneView.setColor(Theme.getColor(Theme.key_text_RedBold, resourcesProvider));
        // The red tint is bound only when the button already has a background drawable to fill.
        if (doneView.getBackground() != null)
            ThemeBind.fillBackground(doneView, doneView.getBackground(), ThemeBind.of(Theme.key_text_RedBold), resourcesProvider);
        linearLayout.addView(doneView, LayoutHelper.createLinear(-1, 44, Gravity.CENTER_HORIZONTAL, 16, 0, 16, 16));


        // The sheet is created before the listeners are attached because both click handlers
        // capture it to dismiss it or to show errors in it.
        final NewBottomSheet sheet = new NewBottomSheet(context, linearLayout, resourcesProvider);
        sheet.show();

        closeView.setOnClickListener(v -> {
            sheet.dismiss();
        });

        doneView.setOnClickListener(v -> {
            // While a disconnect is pending, the loading flag turns repeated taps into no-ops, so
            // only one request is in flight at a time.
            if (doneView.isLoading()) return;
            doneView.setLoading(true);
            // Loading is cleared in both outcomes. A null error closes the sheet, and any other
            // value appears in the sheet's top bulletin container while the sheet stays open so
            // the user can retry.
            onDelete.run(error -> {
                doneView.setLoading(false);
                if (error == null) {
                    sheet.dismiss();
                } else {
                    BulletinFactory.showError(error, sheet.topBulletinContainer, resourcesProvider);
                }
            });
        });
    }

    /**
     * A list row 58dp tall with a 28dp rounded icon at 18dp from the left and a title and subtitle
     * column starting at 62dp. Theme.Colorable lets the row re-read its two text colors when the
     * theme changes.
     */
    private static class TONConnectionCell extends FrameLayout implements Theme.Colorable {

        private final Theme.ResourcesProvider resourcesProvider;

        private final BackupImageView imageView;
        private final LinearLayout textLayout;
        private final TextView titleView, subtitleView;

        public TONConnectionCell(Context context, Theme.ResourcesProvider resourcesProvider) {
            super(context);
            this.resourcesProvider = resourcesProvider;

            imageView = new BackupImageView(context);
            imageView.setRoundRadius(dp(10));
            addView(imageView, LayoutHelper.createFrame(28, 28, Gravity.CENTER_VERTICAL | Gravity.LEFT, 18, 0, 0, 0));

            textLayout = new LinearLayout(context);
            textLayout.setOrientation(LinearLayout.VERTICAL);
            addView(textLayout, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.FILL_HORIZONTAL | Gravity.CENTER_VERTICAL, 62, 0, 20, 0));

            titleView = new TextView(context);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            textLayout.addView(titleView, LayoutHelper.createLinear(-1, -2, 0, 0, 0, 2));

            subtitleView = new TextView(context);
            subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            textLayout.addView(subtitleView, LayoutHelper.createLinear(-1, -2, 0, 0, 0, 0));

            updateColors();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The width is taken exactly from the parent and the height is forced to 58dp whatever
            // the text measures, so every session row has the same height.
            super.onMeasure(
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(dp(58), MeasureSpec.EXACTLY)
            );
        }

        @Override
        public void updateColors() {
            titleView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
            subtitleView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider));
        }

        @Override
        public void addColorKeys(HashSet<Integer> arrayList) {
            arrayList.add(Theme.key_windowBackgroundWhiteBlackText);
            arrayList.add(Theme.key_windowBackgroundWhiteGrayText2);
        }

        /**
         * Rows are recycled, so the icon is explicitly cleared when the session has no icon.
         * Without that, the previous session's icon would stay visible.
         */
        public void set(TL_wallet.tonConnectSession session) {
            if (session.manifest != null && session.manifest.icon != null) {
                imageView.setImage(
                    ImageLocation.getForWebFile(WebFile.createWithWebDocument(session.manifest.icon)),
                    "28_28", null, 0, session.manifest);
            } else {
                imageView.setImageDrawable(null);
            }
            titleView.setText(session.manifest != null ? session.manifest.name : getString(R.string.WalletConnectedApp));
            // With no manifest or no URL the subtitle is whatever getHostAuthority returns for
            // null, and the row keeps its fixed height either way.
            subtitleView.setText(AndroidUtilities.getHostAuthority(session.manifest != null ? session.manifest.url : null));
        }

        /**
         * The static block registers the factory when the class is initialized. Calling the static
         * method of triggers that initialization, so registration happens before the first item is
         * created.
         */
        public static class Factory extends UItem.UItemFactory<TONConnectionCell> {
            static { setup(new Factory()); }

            @Override
            public TONConnectionCell createView(Context context, RecyclerListView listView, int currentAccount, int classGuid, Theme.ResourcesProvider resourcesProvider) {
                return new TONConnectionCell(context, resourcesProvider);
            }

            @Override
            public void bindView(View view, UItem item, boolean divider, UniversalAdapter adapter, UniversalRecyclerView listView) {
                ((TONConnectionCell) view).set((TL_wallet.tonConnectSession) item.object);
            }

            public static UItem of(TL_wallet.tonConnectSession session) {
                final UItem item = UItem.ofFactory(Factory.class);
                item.object = session;
                return item;
            }
        }
    }

}
