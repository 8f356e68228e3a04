/*
 * A sheet whose list holds exactly one row, a vertical LinearLayout, so subclasses put their
 * content into layout.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import org.telegram.ui.ActionBar.Theme;

/** A sheet whose scrolling content is one vertical layout. */
public class BottomSheetLayouted extends BottomSheetWithRecyclerListView {

    /**
     * Assigned by createAdapter, which the base constructor calls before this class's field
     * initialisers run; giving this field an initialiser would overwrite it with null.
     */
    protected LinearLayout layout;

    public BottomSheetLayouted(Context context, Theme.ResourcesProvider resourcesProvider) {
        // Passes no fragment, no focus, no fixed size and no nested scrolling.
        super(context, null, false, false, false, resourcesProvider);
    }

    @Override
    protected CharSequence getTitle() {
        return null;
    }

    /** The title is the content's own; the sheet keeps it as its description. */
    @Override
    public void setTitle(CharSequence title) {
        recyclerListView.setContentDescription(title);
    }

    @Override
    protected RecyclerListView.SelectionAdapter createAdapter(RecyclerListView listView) {
        layout = new LinearLayout(listView.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        return new RecyclerListView.SelectionAdapter() {
            @Override
            public boolean isEnabled(RecyclerView.ViewHolder holder) {
                // The single row cannot be selected.
                return false;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Every holder wraps the same layout, and with one item only one holder is needed.
                return new RecyclerListView.Holder(layout);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        };
    }
}
