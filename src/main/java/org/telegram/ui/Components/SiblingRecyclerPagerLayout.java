package org.telegram.ui.Components;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.function.IntSupplier;

/**
 * A common list whose last reachable row is a boundary spacer, and under it a pager of lists with
 * its tabs. The tabs ride on the spacer's top and pin at the geometry's top; a vertical drag scrolls
 * the common list until the tabs pin, then the shown page's list, and back the other way.
 */
public class SiblingRecyclerPagerLayout extends FrameLayout {

    public interface Geometry {
        float tabsPinnedTop(SiblingRecyclerPagerLayout parent);

        int pageBottomInset(SiblingRecyclerPagerLayout parent);

        void onTabsPinnedChanged(boolean pinned);
    }

    public interface PageList {
        RecyclerView listOf(View page);
    }

    private Geometry geometry;
    private RecyclerView common;
    private IntSupplier boundaryPosition;
    private View boundary;
    private RecyclerPagerView pager;
    private PageList pageList;
    private View tabs;
    private int tabsHeight, bleedTop, bleedBottom;
    private boolean pinned, dragging;
    private float lastY, downX, downY;
    private final int touchSlop;

    public SiblingRecyclerPagerLayout(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setClipChildren(false);
    }

    public void setVerticalBleed(int top, int bottom) {
        bleedTop = top;
        bleedBottom = bottom;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    public LinearLayoutManager createCommonLayoutManager(Context context) {
        return new LinearLayoutManager(context);
    }

    public void setCommonRecyclerView(RecyclerView list, IntSupplier boundaryPosition) {
        common = list;
        this.boundaryPosition = boundaryPosition;
        addView(list, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                place();
            }
        });
    }

    public View createBoundarySpacer(Context context) {
        return boundary = new View(context);
    }

    public void setPager(RecyclerPagerView pager, PageList pageList) {
        this.pager = pager;
        this.pageList = pageList;
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setTabs(View tabs, int height) {
        this.tabs = tabs;
        tabsHeight = height;
        addView(tabs, new LayoutParams(LayoutParams.MATCH_PARENT, height));
    }

    void onPageBound(View page) {
        RecyclerView list = pageList.listOf(page);
        list.setPadding(0, 0, 0, geometry != null ? geometry.pageBottomInset(this) : 0);
        list.setNestedScrollingEnabled(false);
    }

    private float pinnedTop() {
        return geometry != null ? geometry.tabsPinnedTop(this) : 0;
    }

    /** The spacer's top in this layout; below the bottom when it is not laid out yet. */
    private float boundaryTop() {
        if (boundary != null && boundary.getParent() == common) return common.getTop() + boundary.getTop();
        RecyclerView.LayoutManager manager = common.getLayoutManager();
        int first = manager instanceof LinearLayoutManager ? ((LinearLayoutManager) manager).findFirstVisibleItemPosition() : 0;
        return first > boundaryPosition.getAsInt() ? pinnedTop() : getHeight();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        place();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (pager != null) {
            int height = (int) (getMeasuredHeight() - pinnedTop() - tabsHeight) + bleedBottom;
            pager.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Math.max(0, height), MeasureSpec.EXACTLY));
        }
    }

    /** Puts the tabs on the spacer's top (pinned at the geometry's top at most) and the pager under them. */
    private void place() {
        if (common == null || pager == null || tabs == null) return;
        float top = Math.max(pinnedTop(), boundaryTop());
        tabs.setTranslationY(top);
        pager.setTranslationY(top + tabsHeight);
        boolean nowPinned = top <= pinnedTop();
        if (nowPinned != pinned) {
            pinned = nowPinned;
            if (geometry != null) geometry.onTabsPinnedChanged(pinned);
        }
    }

    private RecyclerView pageList() {
        View page = pager == null ? null : pager.getViewPages()[0];
        return page == null ? null : pageList.listOf(page);
    }

    /** Scrolls by dy (positive: the content moves up): the common list until the tabs pin, then the page; back the other way. */
    public void scrollBy(int dy) {
        RecyclerView inner = pageList();
        if (dy > 0) {
            int outer = Math.min(dy, Math.max(0, Math.round(boundaryTop() - pinnedTop())));
            if (outer > 0) common.scrollBy(0, outer);
            if (dy > outer && inner != null) inner.scrollBy(0, dy - outer);
        } else if (dy < 0) {
            int rest = dy;
            if (inner != null) {
                int before = inner.computeVerticalScrollOffset();
                inner.scrollBy(0, rest);
                rest -= inner.computeVerticalScrollOffset() - before;
            }
            if (rest < 0) common.scrollBy(0, rest);
        }
        place();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = lastY = ev.getY();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging) {
            float dx = Math.abs(ev.getX() - downX), dy = Math.abs(ev.getY() - downY);
            dragging = dy > touchSlop && dy > dx;
            lastY = ev.getY();
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            lastY = ev.getY();
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            scrollBy(Math.round(lastY - ev.getY()));
            lastY = ev.getY();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dragging = false;
        }
        return true;
    }
}
