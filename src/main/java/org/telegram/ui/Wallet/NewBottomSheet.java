/*
 * A bottom sheet whose list holds one custom item, the container view passed to the constructor.
 * The sheet background and a strip behind the navigation bar are painted in one colour. The
 * adapter is assigned only in createAdapter and is used right after the super constructor returns,
 * to fill the list through fillItems. onSheetTop records the sheet's current top, which
 * mainContainerDispatchDraw uses to size the navigation-bar strip.
 */
package org.telegram.ui.Wallet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashSet;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.BottomSheetWithRecyclerListView;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;

public class NewBottomSheet extends BottomSheetWithRecyclerListView implements Theme.Colorable {

    private UniversalAdapter adapter;
    private CharSequence title;

    private ViewGroup container;

    public NewBottomSheet(Context context, ViewGroup container, Theme.ResourcesProvider resourcesProvider) {
        super(context, null, true, false, false, resourcesProvider);
        this.topPadding = 0.1f;
        this.container = container;
        recyclerListView.setPadding(backgroundPaddingLeft, 0, backgroundPaddingLeft, 0);
        updateColors();
        adapter.update(false);
    }

    protected int getSheetBackgroundColor() {
        return getThemedColor(Theme.key_windowBackgroundGray);
    }

    @Override
    public void updateColors() {
        // One colour drives the strip paint, the sheet background and the navigation bar, so they
        // always match.
        final int color = getSheetBackgroundColor();
        navigationBarPaint.setColor(color);
        setBackgroundColor(color);
        fixNavigationBar(color);
        // Redraws the hosted container so it picks up the new colour.
        if (container != null)
            container.invalidate();
    }

    @Override
    public void addColorKeys(HashSet<Integer> colorKeys) {
        colorKeys.add(Theme.key_windowBackgroundGray);
    }

    private float sheetTop;

    @Override
    public void onSheetTop(float top) {
        super.onSheetTop(top);
        this.sheetTop = top;
        if (topBulletinContainer != null) {
            // Keeps the bulletin at the sheet's top, but no higher than the status bar plus 56dp
            // plus its own height.
            final float topToken = containerView.getY() + top + backgroundPaddingTop;
            final float topBound = AndroidUtilities.statusBarHeight + AndroidUtilities.dp(56) + topBulletinContainer.getHeight();
            topBulletinContainer.setTranslationY(Math.max(topToken, topBound) - topBulletinContainer.getBottom());
        }
    }

    private final Paint navigationBarPaint = new Paint();

    @Override
    protected void mainContainerDispatchDraw(Canvas canvas) {
        // The strip starts at the lower of the sheet top and the navigation bar's top. With a 2000
        // px container and a 100 px bar, a sheet at 1500 gives 1900, and a sheet at 1950 gives
        // 1950.
        final float top = Math.max(getContainer().getHeight() - AndroidUtilities.navigationBarHeight, containerView.getY() + sheetTop + backgroundPaddingTop);
        // Nothing is drawn once the sheet has moved entirely below the screen.
        if (top >= getContainer().getHeight()) {
            return;
        }
        // When the sheet is narrower than the window, the strip matches the sheet's width minus
        // its side padding.
        final boolean insetX = containerView.getWidth() < getContainer().getWidth();
        final float left = insetX ? containerView.getX() + backgroundPaddingLeft : 0;
        final float right = insetX ? containerView.getX() + containerView.getWidth() - backgroundPaddingLeft : getContainer().getWidth();
        canvas.drawRect(left, top, right, getContainer().getHeight(), navigationBarPaint);
    }

    @Override
    public void setOverlayNavBarColor(int color) {
        super.setOverlayNavBarColor(color);
        // The window's navigation bar colour is then set to 0, leaving the drawn strip to supply
        // the visible colour.
        AndroidUtilities.setNavigationBarColor(this, 0, false);
    }

    @Override
    public void show() {
        if (getWindow() != null)
            AndroidUtilities.enableEdgeToEdge(getWindow());
        super.show();
        final int color = getSheetBackgroundColor();
        setOverlayNavBarColor(color);
        // Dark navigation bar icons are chosen when the background's perceived brightness is above
        // the threshold.
        AndroidUtilities.setLightNavigationBar(this, AndroidUtilities.computePerceivedBrightness(color) > 0.721f);
        if (getWindow() != null)
            getWindow().getDecorView().requestApplyInsets();
    }

    @Override
    protected CharSequence getTitle() {
        return title;
    }

    @Override
    protected RecyclerListView.SelectionAdapter createAdapter(RecyclerListView listView) {
        adapter = new UniversalAdapter(listView, getContext(), currentAccount, 0, true, this::fillItems, resourcesProvider);
        return adapter;
    }

    private void fillItems(ArrayList<UItem> items, UniversalAdapter adapter) {
        // The whole list is this one custom item wrapping the container.
        items.add(UItem.asCustom(container));
    }

}
