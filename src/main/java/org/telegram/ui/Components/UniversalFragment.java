package org.telegram.ui.Components;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BackDrawable;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.utils.glass.BaseFragmentSimpleGlass;

import java.util.ArrayList;

/**
 * A screen that is a list of UItems under an action bar with a back button and getTitle():
 * subclasses list the rows in fillItems and get the taps on them in onClick / onLongClick.
 */
public abstract class UniversalFragment extends BaseFragment {

    public UniversalRecyclerView listView;

    @Override
    public View createView(Context context) {
        if (simpleActionBar != null) {
            simpleActionBar.setBackButtonImage(R.drawable.ic_ab_back);
            simpleActionBar.setTitle(getTitle());
            simpleActionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
                @Override
                public void onItemClick(int id) {
                    if (id == -1) {
                        finishFragment();
                    }
                }
            });
        }
        if (actionBar != null) {
            actionBar.setBackButtonDrawable(new BackDrawable(false));
            actionBar.setTitle(getTitle());
            actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
                @Override
                public void onItemClick(int id) {
                    if (id == -1) {
                        finishFragment();
                    }
                }
            });
        }
        FrameLayout contentView = new FrameLayout(context);
        contentView.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray, getResourceProvider()));
        listView = new UniversalRecyclerView(context, currentAccount, classGuid, this::fillItems, this::onClick, this::onLongClick, getResourceProvider());
        contentView.addView(listView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        if (simpleActionBar != null) {
            getBaseSimpleGlass().setViews(contentView, getListViewForSimpleGlass(), simpleActionBar, getResourceProvider());
            BaseFragmentSimpleGlass.setListViewParams(getListViewForSimpleGlass(), 0, 0, ActionBar.getCurrentActionBarHeight(), 0);
        }
        return fragmentView = contentView;
    }

    protected abstract CharSequence getTitle();

    protected abstract void fillItems(ArrayList<UItem> items, UniversalAdapter adapter);

    protected abstract void onClick(UItem item, View view, int position, float x, float y);

    protected abstract boolean onLongClick(UItem item, View view, int position, float x, float y);

    /** Whether the screen puts the glass action bar over its list instead of the plain one. */
    @Override
    protected boolean useSimpleActionBar() {
        return false;
    }

    /** The list the glass action bar blurs, when the screen uses one. */
    protected RecyclerListView getListViewForSimpleGlass() {
        return listView;
    }

    protected void setHasOwnBackground(boolean hasOwnBackground) {
        this.hasOwnBackground = hasOwnBackground;
    }
}
