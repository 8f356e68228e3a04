/*
 * Builds a test screen that passes a vertical list of shared rows, a tab strip and a three-page
 * horizontal pager to a SiblingRecyclerPagerLayout. Each page holds its own vertical list and a
 * bottom action button. createView wires the pieces in order: geometry and bleed first, then the
 * common list with its boundary spacer, then the pager, tabs and page adapter. The common adapter
 * puts the single boundary view at position COMMON_ROWS. The pages differ only in row count, which
 * gives long, medium and short content.
 */
package org.telegram.ui;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.ui.Components.RecyclerPagerView;
import org.telegram.ui.Components.SiblingRecyclerPagerLayout;
import org.telegram.ui.Components.ViewPagerFixed;

public class NestedRecyclerCoordinatorTestActivity extends BaseFragment {

	/**
	 * COMMON_ROWS is both the number of ordinary outer rows and the adapter position of the
	 * boundary spacer, so changing it moves the spacer.
	 */
	private static final int COMMON_ROWS = 14, PAGE_BUTTON_HEIGHT_DP = 48, PAGE_BUTTON_GAP_DP = 8, PAGE_BOTTOM_INSET_DP = 24;

	private SiblingRecyclerPagerLayout coordinator;
	private RecyclerPagerView pager;
	private View boundary;
	/**
	 * Written only by the geometry callback below, so it mirrors the coordinator's pinned state.
	 */
	private boolean tabsPinned;

	@Override
	public boolean isSupportEdgeToEdge() { return true; }

	@Override
	public View createView(Context context) {
		actionBar.setAddToContainer(false);
		coordinator = new SiblingRecyclerPagerLayout(context);
		coordinator.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray, getResourceProvider()));
		fragmentView = coordinator;

		// The bleed above and below equals one page button height, 48dp.
		coordinator.setVerticalBleed(dp(PAGE_BUTTON_HEIGHT_DP), dp(PAGE_BUTTON_HEIGHT_DP));
		// Tabs pin at 200dp from the top, and pages get an 88dp bottom inset.
		coordinator.setGeometry(new SiblingRecyclerPagerLayout.Geometry() {
			@Override
			public float tabsPinnedTop(SiblingRecyclerPagerLayout parent) { return dp(200); }

			@Override
			public int pageBottomInset(SiblingRecyclerPagerLayout parent) { return dp(88); }

			@Override
			public void onTabsPinnedChanged(boolean pinned) { tabsPinned = pinned; }
		});

		final RecyclerListView list = new RecyclerListView(context);
		list.setClipToPadding(false);
		// Unlike the pages, the common list takes its layout manager from the coordinator.
		list.setLayoutManager(coordinator.createCommonLayoutManager(context));
		list.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
		// The supplier reports 14 rows before the boundary, which matches the adapter's layout.
		coordinator.setCommonRecyclerView(list, () -> COMMON_ROWS);
		// One spacer instance is shared by the adapter, so only one adapter position may use view
		// type 1.
		boundary = coordinator.createBoundarySpacer(context);
		boundary.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT));
		list.setAdapter(new CommonAdapter(context));

		pager = new RecyclerPagerView(context, getResourceProvider(), coordinator);
		// The pager finds each page's inner list by casting to Page, so every page view must be a
		// Page.
		coordinator.setPager(pager, child -> ((Page) child).list);
		ViewPagerFixed.TabsView tabs = pager.createTabsView(true, 3);
		tabs.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite, getResourceProvider()));
		coordinator.setTabs(tabs, dp(48));
		pager.setAdapter(new PageAdapter(context));
		return fragmentView;
	}

	/**
	 * Builds a full-width, 64dp-high text row that both adapters use.
	 */
	private static TextView row(Context context) {
		final TextView view = new TextView(context);
		view.setTextSize(16);
		view.setTextColor(Color.BLACK);
		view.setGravity(Gravity.CENTER_VERTICAL);
		view.setPadding(dp(20), 0, dp(20), 0);
		view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, dp(64)));
		return view;
	}

	private final class CommonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private final Context context;

		CommonAdapter(Context context) { this.context = context; }

		@Override
		public int getItemViewType(int position) { return position == COMMON_ROWS ? 1 : 0; }

		@Override
		public int getItemCount() { return COMMON_ROWS + 4; }

		@NonNull
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			return new RecyclerView.ViewHolder(viewType == 1 ? boundary : row(context)) {};
		}

		@Override
		public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
			// The boundary is not a TextView and has nothing to bind, so it must return before the
			// cast.
			if (position == COMMON_ROWS) return;
			final TextView view = (TextView) holder.itemView;
			// For example, position 16 reads "Unreachable row 2".
			view.setText((position < COMMON_ROWS ? "Outer item " + position : "Unreachable row " + (position - COMMON_ROWS)));
			view.setBackgroundColor(position % 2 == 0 ? 0xFFF4F4F6 : Color.WHITE);
		}
	}

	private final class PageAdapter extends ViewPagerFixed.Adapter {
		private final Context context;

		PageAdapter(Context context) { this.context = context; }

		@Override
		public int getItemCount() { return 3; }

		/**
		 * The view type equals the position, so each index builds its own Page. For example, type
		 * 2 is the "Short" page with 4 rows.
		 */
		@Override
		public int getItemViewType(int position) { return position; }

		@Override
		public View createView(int viewType) { return new Page(context, viewType); }

		@Override
		public void bindView(View view, int position, int viewType) {
			// Every bound page is reported to the pager.
			pager.onPageBound(view);
		}

		@Override
		public CharSequence getItemTitle(int position) {
			return position == 0 ? "Long" : position == 1 ? "Medium" : "Short";
		}
	}

	/**
	 * A page is a list filling a container, with a button overlaid at the bottom.
	 */
	@SuppressLint("ViewConstructor")
	private static final class Page extends FrameLayout {
		final RecyclerListView list;
		private int buttonClicks;

		Page(Context context, int page) {
			super(context);
			// Clipping is turned off on the page, the content and the list container so children
			// can draw outside their own bounds.
			setClipChildren(false);
			setClipToPadding(false);
			final FrameLayout content = new FrameLayout(context);
			content.setClipChildren(false);
			content.setClipToPadding(false);
			addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			final FrameLayout listContainer = new FrameLayout(context);
			listContainer.setClipChildren(false);
			listContainer.setClipToPadding(false);
			content.addView(listContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			list = new RecyclerListView(context);
			list.setLayoutManager(new LinearLayoutManager(context));
			list.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
			list.setClipToPadding(false);
			list.setAdapter(new PageRows(context, page));
			listContainer.addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			final TextView button = new TextView(context);
			button.setTextSize(16);
			button.setTextColor(Color.WHITE);
			button.setBackgroundColor(0xFF2678B6);
			button.setGravity(Gravity.CENTER);
			button.setText("Page " + page + " action");
			// Each Page keeps its own click count, so the label shows that page's clicks, such as
			// "Page 1 clicks: 3".
			button.setOnClickListener(v -> button.setText("Page " + page + " clicks: " + (++buttonClicks)));
			// The button is 48dp high, with 16dp side margins, sitting 32dp above the bottom edge.
			final LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, dp(PAGE_BUTTON_HEIGHT_DP), Gravity.BOTTOM);
			params.leftMargin = params.rightMargin = dp(16);
			params.bottomMargin = dp(32);
			addView(button, params);
		}
	}

	private static final class PageRows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private final Context context;
		private final int page;

		PageRows(Context context, int page) {
			this.context = context;
			this.page = page;
		}

		/**
		 * Page 0 has 50 rows, page 1 has 24 and page 2 has 4.
		 */
		@Override
		public int getItemCount() { return page == 0 ? 50 : page == 1 ? 24 : 4; }

		@NonNull
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			return new RecyclerView.ViewHolder(row(context)) {};
		}

		@Override
		public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
			final TextView view = (TextView) holder.itemView;
			view.setText("Page " + page + ", item " + position);
			view.setBackgroundColor(position % 2 == 0 ? Color.WHITE : 0xFFEEF5FF);
		}
	}
}
