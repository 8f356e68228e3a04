package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;

/**
 * A sheet whose content is one list, with the adapter from createAdapter. The list takes up to
 * the window's height less topPadding (a fraction of it); onSheetTop tells where its content
 * begins as it lays out and scrolls, and mainContainerDispatchDraw draws under the sheet, across
 * the whole window.
 */
public abstract class BottomSheetWithRecyclerListView extends BottomSheet {

    protected final BaseFragment baseFragment;
    public RecyclerListView recyclerListView;
    /** The part of the window's height left above the sheet at most. */
    public float topPadding = 0.4f;

    public BottomSheetWithRecyclerListView(Context context, BaseFragment fragment, boolean needFocus, boolean hasFixedSize, boolean useNested, Theme.ResourcesProvider resourcesProvider) {
        super(context, needFocus, resourcesProvider);
        this.baseFragment = fragment;
        recyclerListView = new RecyclerListView(context, resourcesProvider) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                int max = (int) (AndroidUtilities.displaySize.y * (1f - topPadding));
                super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST));
            }
        };
        recyclerListView.setHasFixedSize(hasFixedSize);
        recyclerListView.setNestedScrollingEnabled(useNested);
        recyclerListView.setLayoutManager(new LinearLayoutManager(context));
        recyclerListView.setAdapter(createAdapter(recyclerListView));
        recyclerListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                sheetTopChanged |= notifySheetTop();
            }
        });
        CharSequence title = getTitle();
        if (title != null) {
            setTitle(title);
        }
        setCustomView(recyclerListView);
    }

    private float lastSheetTop = Float.NaN;
    private boolean sheetTopChanged;

    /** Tells onSheetTop the content's top when it moved; whether it did. */
    private boolean notifySheetTop() {
        View first = recyclerListView.getChildAt(0);
        float top = recyclerListView.getTop() + (first == null ? 0 : Math.max(0, first.getTop()));
        if (top == lastSheetTop) {
            return false;
        }
        lastSheetTop = top;
        onSheetTop(top);
        return true;
    }

    protected abstract CharSequence getTitle();

    protected abstract RecyclerListView.SelectionAdapter createAdapter(RecyclerListView listView);

    /** Where the sheet's content begins, in the sheet's coordinates. */
    public void onSheetTop(float top) {
    }

    /** Draws over the whole window's layer, under the sheet. */
    protected void mainContainerDispatchDraw(Canvas canvas) {
    }

    @Override
    public void show() {
        super.show();
        ViewGroup container = getContainer();
        if (container.getTag() == null) {
            container.setTag(this);
            View under = new View(getContext()) {
                @Override
                protected void onDraw(Canvas canvas) {
                    mainContainerDispatchDraw(canvas);
                }
            };
            under.setWillNotDraw(false);
            container.addView(under, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            container.getViewTreeObserver().addOnPreDrawListener(() -> {
                if (notifySheetTop() || sheetTopChanged) {
                    sheetTopChanged = false;
                    under.invalidate();
                }
                return true;
            });
        }
    }
}
