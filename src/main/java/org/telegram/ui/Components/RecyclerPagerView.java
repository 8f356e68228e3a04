package org.telegram.ui.Components;

import android.content.Context;
import android.view.View;

import org.telegram.ui.ActionBar.Theme;

/** Pages of lists under a {@link SiblingRecyclerPagerLayout}: each bound page's list is handed to it. */
public class RecyclerPagerView extends ViewPagerFixed {

    private final SiblingRecyclerPagerLayout coordinator;
    private final Theme.ResourcesProvider resourcesProvider;

    public RecyclerPagerView(Context context, Theme.ResourcesProvider resourcesProvider, SiblingRecyclerPagerLayout coordinator) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        this.coordinator = coordinator;
    }

    /** The adapter bound a page: the coordinator scrolls its list together with the common one. */
    public void onPageBound(View page) {
        coordinator.onPageBound(page);
    }
}
