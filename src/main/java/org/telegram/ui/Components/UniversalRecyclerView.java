package org.telegram.ui.Components;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.Theme;

import java.util.ArrayList;

/**
 * A RecyclerListView showing UItems through its own UniversalAdapter: a tap or long press on an
 * item goes to the given callbacks with that item. With setSections() the white sections are
 * drawn as rounded cards (by BitmapSectionsItemDecoration).
 */
public class UniversalRecyclerView extends RecyclerListView {

    public final UniversalAdapter adapter;
    public final LinearLayoutManager layoutManager;
    private BitmapSectionsItemDecoration sections;

    public UniversalRecyclerView(
        Context context,
        int currentAccount,
        int classGuid,
        Utilities.Callback2<ArrayList<UItem>, UniversalAdapter> fillItems,
        Utilities.Callback5<UItem, View, Integer, Float, Float> onClick,
        Utilities.Callback5Return<UItem, View, Integer, Float, Float, Boolean> onLongClick,
        Theme.ResourcesProvider resourcesProvider
    ) {
        super(context, resourcesProvider);
        setLayoutManager(layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        itemAnimator.setSupportsChangeAnimations(false);
        setItemAnimator(itemAnimator);
        setAdapter(adapter = new UniversalAdapter(this, context, currentAccount, classGuid, false, fillItems, resourcesProvider));
        if (onClick != null) {
            setOnItemClickListener((view, position, x, y) -> {
                UItem item = adapter.getItem(position);
                if (item != null) {
                    onClick.run(item, view, position, x, y);
                }
            });
        }
        if (onLongClick != null) {
            setOnItemLongClickListener((view, position, x, y) -> {
                UItem item = adapter.getItem(position);
                return item != null && onLongClick.run(item, view, position, x, y);
            });
        }
    }

    public int findPositionByItemId(int id) {
        return adapter.findPositionByItemId(id);
    }

    /**
     * Draws the white sections as rounded cards inset from the list's sides. An item off screen
     * counts as a section item unless it is a gap (shadow or space).
     */
    public void setSections() {
        if (sections != null) {
            return;
        }
        final Paint sectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final float radius = AndroidUtilities.dp(16);
        sections = new BitmapSectionsItemDecoration(this,
            child -> adapter.isInWhiteSection(getChildAdapterPosition(child)),
            viewType -> viewType != UniversalAdapter.VIEW_TYPE_SHADOW && viewType != UniversalAdapter.VIEW_TYPE_SPACE,
            AndroidUtilities.dp(12), radius,
            (canvas, rect, unusedA, unusedB, alpha) -> {
                sectionPaint.setColor(getSectionColorForDecoration());
                sectionPaint.setAlpha((int) (sectionPaint.getAlpha() * alpha));
                canvas.drawRoundRect(rect, radius, radius, sectionPaint);
            },
            true, false, SectionsDrawingMode.OPAQUE_BACKGROUND);
        addItemDecoration(sections);
        adapter.notifyDataSetChanged();
    }

    /** Whether the sections decoration also paints the grey background around the cards. */
    public void setSectionsDrawBackground(boolean drawBackground) {
        setSections();
        sections.setDrawBackground(drawBackground);
    }

    public boolean hasSections() {
        return sections != null;
    }

    /** Flashes the row at the position the supplier gives (asked when the flash starts). */
    public void highlightRow(Utilities.Callback0Return<Integer> position) {
        Integer p = position.run();
        View view = p == null ? null : findViewByPosition(p);
        if (view == null) {
            return;
        }
        ColorDrawable flash = new ColorDrawable(Theme.getColor(Theme.key_listSelector, resourcesProvider));
        view.setForeground(flash);
        ValueAnimator animator = ValueAnimator.ofInt(255, 0);
        animator.setDuration(1200);
        animator.setStartDelay(300);
        animator.addUpdateListener(a -> flash.setAlpha((int) a.getAnimatedValue()));
        animator.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator a) {
                if (view.getForeground() == flash) {
                    view.setForeground(null);
                }
            }
        });
        animator.start();
    }
}
