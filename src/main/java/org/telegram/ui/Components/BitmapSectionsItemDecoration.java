/*
 * Paints grouped background panels behind runs of "section" rows in a RecyclerListView, and
 * rounded corners over them, and can redraw the same panel shapes into a capture canvas. onDraw
 * fills the panels and, when drawBackground is on, the opaque background around them; the drawing
 * mode picks between a full fill, a section-colour fill, one batched drawVertices call, or the
 * default overlapping rectangles. onDrawOver then stamps corners cut from a small bitmap whose
 * pixels are the background colour with a transparent circle in the middle. The two passes share
 * state: flags set around drawSectionsBackgrounds steer drawSectionRect and drawBackgroundRect,
 * and while the list animates onDraw fills animatedGroups, which onDrawOver reads. onDraw must
 * therefore run before onDrawOver in each frame.
 */
package org.telegram.ui.Components;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.Utilities;
import org.telegram.ui.Components.blur3.capture.IBlur3Capture;

public class BitmapSectionsItemDecoration extends RecyclerView.ItemDecoration implements IBlur3Capture {
    /**
     * Pixels by which the default-mode background rectangles reach into the section areas to hide
     * seams. mergeOpaqueIntervals also uses it as the largest gap that still joins two intervals.
     */
    private static final float OPAQUE_BACKGROUND_OVERLAP = 1f;
    /**
     * Largest gap in pixels between sorted animated bands that still joins them into one drawn
     * group.
     */
    private static final float ANIMATED_SECTION_CONNECT_TOLERANCE = 1.5f;
    /**
     * Each batched rectangle takes four (x, y) vertices (8 floats), four colours and six indices,
     * which form two triangles.
     */
    private static final int VERTEX_FLOATS_PER_RECT = 8;
    private static final int VERTEX_COLORS_PER_RECT = 4;
    private static final int VERTEX_INDICES_PER_RECT = 6;

    /**
     * The only list this decoration draws for; onDraw and onDrawOver return early for any other
     * RecyclerView.
     */
    private final RecyclerListView parent;
    private final Utilities.CallbackReturn<View, Boolean> isSectionView;
    private final Utilities.CallbackReturn<Integer, Boolean> isViewTypeSection;
    private final Utilities.Callback5<Canvas, RectF, Float, Float, Float> drawSectionBackground;

    private final int padding;
    private final float radius;
    private final boolean enableTopPadding;
    private boolean drawBackground;
    private RecyclerListView.SectionsDrawingMode drawingMode;

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint cornerVerticesPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint();
    private final Paint sectionPaint = new Paint();
    private final Paint verticesPaint = new Paint();
    private final RectF backgroundRect = new RectF();
    private final Rect cornerSrc = new Rect();
    private final RectF cornerDst = new RectF();
    /**
     * Flat (top, bottom) pairs that are rebuilt on every default, section-colour or vertex-mode
     * onDraw; opaqueIntervalsCount counts floats, not pairs.
     */
    private float[] opaqueIntervals = new float[32];
    private int opaqueIntervalsCount;
    /**
     * -1 matches no real radius, so ensureBitmaps rebuilds the corner bitmap after a reset.
     */
    private float bitmapRadius = -1;
    private int bitmapSize;
    private boolean collectingVertices;
    /**
     * Reusable vertex-mode buffers; each count is the number of used slots in its array, not the
     * number of rectangles.
     */
    private float[] vertices = new float[128];
    private int verticesCount;
    private int[] vertexColors = new int[64];
    private int vertexColorsCount;
    private short[] vertexIndices = new short[96];
    private int vertexIndicesCount;
    /**
     * True only while SECTION_COLOR_BACKGROUND redraws panels over a view already filled with the
     * opaque section colour.
     */
    private boolean sectionColorBackgroundDrawn;
    private boolean collectingCornerVertices;
    private boolean capturingSections;
    /**
     * Parallel arrays: cornerVertices holds screen positions and cornerTexs holds matching
     * corner-bitmap pixel coordinates, at the same index.
     */
    private float[] cornerVertices = new float[128];
    private float[] cornerTexs = new float[128];
    private int cornerVerticesCount;
    private short[] cornerIndices = new short[96];
    private int cornerIndicesCount;
    /**
     * (top, bottom, alpha) triples for every band gathered during an animated frame.
     */
    private float[] animatedSections = new float[48];
    private int animatedSectionsCount;
    private Bitmap cornerBitmap;
    private BitmapShader cornerBitmapShader;
    /**
     * (top, bottom, topRadiusAlpha, bottomRadiusAlpha) quads, one per drawn animated group. They
     * are written in onDraw and read by drawAnimatedCorners.
     */
    private float[] animatedGroups = new float[32];
    private int animatedGroupsCount;

    public BitmapSectionsItemDecoration(RecyclerListView parent, Utilities.CallbackReturn<View, Boolean> isSectionView, Utilities.CallbackReturn<Integer, Boolean> isViewTypeSection, int padding, float radius, Utilities.Callback5<Canvas, RectF, Float, Float, Float> drawSectionBackground, boolean enableTopPadding, boolean drawBackground, RecyclerListView.SectionsDrawingMode drawingMode) {
        this.parent = parent;
        this.isSectionView = isSectionView;
        this.isViewTypeSection = isViewTypeSection;
        this.padding = padding;
        this.radius = radius;
        this.drawSectionBackground = drawSectionBackground;
        this.enableTopPadding = enableTopPadding;
        this.drawBackground = drawBackground;
        this.drawingMode = drawingMode;
        // The per-vertex colours carry the real fill in vertex mode; the paint itself is set to
        // opaque white.
        verticesPaint.setColor(0xFFFFFFFF);
    }

    public boolean isDrawBackground() {
        return drawBackground;
    }

    /**
     * Changes only trigger a redraw when the value actually differs.
     */
    public void setDrawBackground(boolean drawBackground) {
        if (this.drawBackground == drawBackground) return;
        this.drawBackground = drawBackground;
        parent.invalidateItemDecorations();
        parent.invalidate();
    }

    public void setDrawingMode(RecyclerListView.SectionsDrawingMode drawingMode) {
        if (this.drawingMode == drawingMode) return;
        this.drawingMode = drawingMode;
        parent.invalidateItemDecorations();
        parent.invalidate();
    }

    /**
     * The corner bitmap bakes in the background colour, so a colour change drops it and
     * ensureBitmaps rebuilds it on the next onDrawOver.
     */
    private void updateBackgroundColor() {
        final int color = parent.getSectionsBackgroundColorForDecoration();
        if (backgroundPaint.getColor() == color) return;
        backgroundPaint.setColor(color);
        cornerBitmap = null;
        cornerBitmapShader = null;
        bitmapRadius = -1;
    }

    boolean isSectionItem(View view) {
        return isSectionView.run(view);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (!isSectionItem(view)) return;
        outRect.left = outRect.right = padding;

        final RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        final RecyclerView.Adapter adapter = parent.getAdapter();
        if (holder == null || adapter == null) return;
        final int p = holder.getAdapterPosition();
        if (p == RecyclerView.NO_POSITION) return;
        if (p == 0) {
            outRect.top = enableTopPadding ? padding : AndroidUtilities.dp(4);
        }
        if (p == adapter.getItemCount() - 1) {
            outRect.bottom = padding;
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (parent != this.parent) return;
        updateBackgroundColor();
        if (!drawBackground) {
            drawSectionsBackgrounds(c);
            return;
        }
        switch (drawingMode) {
            case FULL_BACKGROUND:
                c.drawRect(0, 0, this.parent.getWidth(), this.parent.getHeight(), backgroundPaint);
                drawSectionsBackgrounds(c);
                break;
            case SECTION_COLOR_BACKGROUND:
                sectionPaint.setColor(getSectionColor(1f));
                c.drawRect(0, 0, this.parent.getWidth(), this.parent.getHeight(), sectionPaint);
                // Zero overlap here: any overlap would paint background colour over the section
                // colour that was just filled.
                drawOpaqueBackground(c, 0);
                // Makes drawSectionRect skip panels with alpha 1, since the full-view fill already
                // shows them; translucent ones are still blended.
                sectionColorBackgroundDrawn = true;
                drawSectionsBackgrounds(c);
                sectionColorBackgroundDrawn = false;
                break;
            case DRAW_VERTICES:
                beginVertices();
                // Set after beginVertices and cleared before flushVertices, so only this pass
                // lands in the batch.
                collectingVertices = true;
                drawOpaqueBackground(c, 0);
                drawSectionsBackgrounds(c);
                collectingVertices = false;
                flushVertices(c);
                break;
            default:
                drawOpaqueBackground(c, OPAQUE_BACKGROUND_OVERLAP);
                drawSectionsBackgrounds(c);
                break;
        }
    }

    @Override
    public void capture(Canvas canvas, RectF rectF) {
        canvas.save();
        try {
            canvas.clipRect(rectF);
            capturingSections = true;
            drawSectionsBackgrounds(canvas);
        } finally {
            capturingSections = false;
            canvas.restore();
        }
    }

    /**
     * Fills everything except the merged section intervals in the padded column: a band above the
     * first interval, a band below the last, left and right strips between them, and each gap
     * between intervals inside the column. Example: w=400, h=1000, column 16..384, intervals
     * [100,300] and [400,600], overlap 1 give bands 0..101 and 599..1000, strips 0..17 and
     * 383..400 over 100..600, and a gap rectangle 16..384 over 299..401.
     */
    private void drawOpaqueBackground(Canvas c, float overlap) {
        final float w = parent.getWidth();
        final float h = parent.getHeight();
        final float sectionLeft = Math.max(0, Math.min(w, parent.getPaddingLeft() + padding));
        final float sectionRight = Math.max(sectionLeft, Math.min(w, w - parent.getPaddingRight() - padding));
        // If padding collapses the column to zero width there is no section area, so the whole
        // view gets background.
        if (sectionLeft >= sectionRight) {
            drawBackgroundRect(c, 0, 0, w, h);
            return;
        }

        collectOpaqueIntervals(h);
        sortOpaqueIntervals();
        mergeOpaqueIntervals(h, overlap);

        if (opaqueIntervalsCount == 0) {
            drawBackgroundRect(c, 0, 0, w, h);
            return;
        }

        // After merging, index 0 is the first interval's top and the last index is the last
        // interval's bottom.
        final float firstSectionTop = opaqueIntervals[0];
        final float lastSectionBottom = opaqueIntervals[opaqueIntervalsCount - 1];
        if (firstSectionTop > 0) {
            drawBackgroundRect(c, 0, 0, w, Math.min(h, firstSectionTop + overlap));
        }
        if (lastSectionBottom < h) {
            drawBackgroundRect(c, 0, Math.max(0, lastSectionBottom - overlap), w, h);
        }

        final float sidesTop = firstSectionTop > 0 ? firstSectionTop : 0;
        final float sidesBottom = lastSectionBottom < h ? lastSectionBottom : h;
        if (sidesBottom > sidesTop) {
            drawBackgroundRect(c, 0, sidesTop, Math.min(w, sectionLeft + overlap), sidesBottom);
            drawBackgroundRect(c, Math.max(0, sectionRight - overlap), sidesTop, w, sidesBottom);
        }

        // Slot i-1 is the bottom of the previous interval and slot i is the top of the next one,
        // so each pass fills the gap between them.
        for (int i = 2; i < opaqueIntervalsCount; i += 2) {
            final float top = opaqueIntervals[i - 1];
            final float bottom = opaqueIntervals[i];
            if (bottom <= top) continue;
            drawBackgroundRect(c, sectionLeft, Math.max(0, top - overlap), sectionRight, Math.min(h, bottom + overlap));
        }
    }

    /**
     * Expects pairs already sorted by top. Merges in place, which works because the write index
     * never passes the read index. Each pair is clamped to [0, h] and empty pairs are dropped. A
     * pair whose top lies within overlap of the previous bottom extends it; for example [100,300]
     * then [300.5,500] with overlap 1 become [100,500]. Touching pairs also merge with overlap 0,
     * because the test is <=.
     */
    private void mergeOpaqueIntervals(float h, float overlap) {
        int merged = 0;
        for (int i = 0; i < opaqueIntervalsCount; i += 2) {
            final float top = Math.max(0, opaqueIntervals[i]);
            final float bottom = Math.min(h, opaqueIntervals[i + 1]);
            if (bottom <= top) continue;
            if (merged > 0 && top <= opaqueIntervals[merged - 1] + overlap) {
                opaqueIntervals[merged - 1] = Math.max(opaqueIntervals[merged - 1], bottom);
            } else {
                opaqueIntervals[merged++] = top;
                opaqueIntervals[merged++] = bottom;
            }
        }
        opaqueIntervalsCount = merged;
    }

    /**
     * Adds one interval per visible section row, plus one per forced section spanning its visible
     * rows. Rows inside forced sections are skipped in the first loop, so their area is counted
     * once through the second.
     */
    private void collectOpaqueIntervals(float h) {
        opaqueIntervalsCount = 0;

        for (int i = 0; i < parent.getChildCount(); i++) {
            final View child = parent.getChildAt(i);
            final int position = parent.getChildAdapterPosition(child);
            final RecyclerView.ViewHolder holder = parent.getChildViewHolder(child);

            // During animations, rows being removed and already fading are treated as gone so
            // background can show through them.
            if (child == parent.getEmptyView() || child.getVisibility() != View.VISIBLE || child.getAlpha() <= 0 || parent.isAnimating() && holder != null && holder.isRemoved() && child.getAlpha() < 1) {
                continue;
            }
            if (!isSectionItem(child) || parent.isInsideForcedSection(position)) {
                continue;
            }

            float top = RecyclerListView.top(child);
            float bottom = RecyclerListView.bottom(child);
            if (child instanceof JoinToSendSettingsView) {
                // The bottom info margin of this view type is kept outside the panel.
                bottom -= ((JoinToSendSettingsView) child).getBottomInfoMargin();
            }
            if (parent.applyPaddingToSections) {
                top = Math.max(parent.getPaddingTop(), top);
                bottom = Math.min(h - parent.getPaddingBottom(), bottom);
            }
            addOpaqueInterval(top, bottom);
        }

        if (parent.forcedSections != null) {
            for (int i = 0; i < parent.forcedSections.size(); ++i) {
                final long section = parent.forcedSections.get(i);
                final int a = AndroidUtilities.unpackA(section);
                final int b = AndroidUtilities.unpackB(section);
                // The range starts inverted (top=h, bottom=0), so a forced section with no
                // attached rows is rejected by addOpaqueInterval.
                float top = h, bottom = 0;
                for (int k = 0; k < parent.getChildCount(); ++k) {
                    final View child = parent.getChildAt(k);
                    final int p = parent.getChildAdapterPosition(child);
                    if (p < a || p > b) continue;
                    top = Math.min(top, RecyclerListView.top(child));
                    bottom = Math.max(bottom, RecyclerListView.bottom(child));
                }
                addOpaqueInterval(top, bottom);
            }
        }
    }

    /**
     * Rejects empty or inverted ranges and doubles the array when a pair does not fit.
     */
    private void addOpaqueInterval(float top, float bottom) {
        if (bottom <= top) return;
        if (opaqueIntervalsCount + 2 > opaqueIntervals.length) {
            float[] grown = new float[opaqueIntervals.length * 2];
            System.arraycopy(opaqueIntervals, 0, grown, 0, opaqueIntervalsCount);
            opaqueIntervals = grown;
        }
        opaqueIntervals[opaqueIntervalsCount++] = top;
        opaqueIntervals[opaqueIntervalsCount++] = bottom;
    }

    /**
     * Insertion sort over pairs by top. Equal tops keep insertion order because the shift uses a
     * strict >.
     */
    private void sortOpaqueIntervals() {
        for (int i = 2; i < opaqueIntervalsCount; i += 2) {
            final float top = opaqueIntervals[i];
            final float bottom = opaqueIntervals[i + 1];
            int j = i - 2;
            while (j >= 0 && opaqueIntervals[j] > top) {
                opaqueIntervals[j + 2] = opaqueIntervals[j];
                opaqueIntervals[j + 3] = opaqueIntervals[j + 1];
                j -= 2;
            }
            opaqueIntervals[j + 2] = top;
            opaqueIntervals[j + 3] = bottom;
        }
    }

    /**
     * Forced sections are drawn last in both branches; the two other passes skip rows inside them.
     */
    private void drawSectionsBackgrounds(Canvas c) {
        if (parent.isAnimating()) {
            drawAnimatingSectionsBackgrounds(c);
        } else {
            drawStableSectionsBackgrounds(c);
        }
        drawForcedSectionsBackgrounds(c);
    }

    /**
     * Walks children in layout order and gathers consecutive visible section rows into runs. A
     * hidden, non-section or forced-section child closes the current run, and an alpha jump above
     * 0.1 between neighbours starts a new one, since each run is painted with its first view's
     * alpha. Runs are flushed with child indices, which hasAbove and hasBelow compare against the
     * child count.
     */
    private void drawStableSectionsBackgrounds(Canvas c) {
        View firstSectionView = null;
        View lastSectionView = null;
        int firstSectionIndex = RecyclerView.NO_POSITION;
        int lastSectionIndex = RecyclerView.NO_POSITION;

        for (int i = 0; i < parent.getChildCount(); i++) {
            final View child = parent.getChildAt(i);
            if (child == parent.getEmptyView() || child.getVisibility() != View.VISIBLE || child.getAlpha() <= 0) {
                drawSectionBackground(c, firstSectionView, lastSectionView, hasAbove(firstSectionView, firstSectionIndex), hasBelow(lastSectionView, lastSectionIndex));
                firstSectionIndex = RecyclerView.NO_POSITION;
                lastSectionIndex = RecyclerView.NO_POSITION;
                firstSectionView = null;
                lastSectionView = null;
                continue;
            }
            if (!isSectionItem(child) || parent.isInsideForcedSection(parent.getChildAdapterPosition(child))) {
                drawSectionBackground(c, firstSectionView, lastSectionView, hasAbove(firstSectionView, firstSectionIndex), hasBelow(lastSectionView, lastSectionIndex));
                firstSectionIndex = RecyclerView.NO_POSITION;
                lastSectionIndex = RecyclerView.NO_POSITION;
                firstSectionView = null;
                lastSectionView = null;
                continue;
            }
            // Only the run start is reset here; lastSectionView is reassigned below to the current
            // child, which becomes the new run's first and last view.
            if (firstSectionView != null && Math.abs(lastSectionView.getAlpha() - child.getAlpha()) > .1f) {
                drawSectionBackground(c, firstSectionView, lastSectionView, hasAbove(firstSectionView, firstSectionIndex), hasBelow(lastSectionView, lastSectionIndex));
                firstSectionIndex = RecyclerView.NO_POSITION;
                firstSectionView = null;
            }
            if (firstSectionView == null) {
                firstSectionIndex = i;
                firstSectionView = child;
            }
            lastSectionIndex = i;
            lastSectionView = child;
        }
        // Flushes the run still open after the last child; drawSectionBackground ignores a null
        // run.
        drawSectionBackground(c, firstSectionView, lastSectionView, hasAbove(firstSectionView, firstSectionIndex), hasBelow(lastSectionView, lastSectionIndex));
    }

    /**
     * Gathers a (top, bottom, alpha) band for every visible section row, including rows being
     * removed. It sorts the bands, groups those whose top lies within 1.5px of the running group
     * bottom, and draws each group as one rectangle that is also recorded for the corner pass.
     * Example: bands 0..100, 101..200 and 300..400 form two groups, 0..200 and 300..400.
     */
    private void drawAnimatingSectionsBackgrounds(Canvas c) {
        animatedSectionsCount = 0;
        animatedGroupsCount = 0;
        for (int i = 0; i < parent.getChildCount(); i++) {
            final View child = parent.getChildAt(i);
            if (child == parent.getEmptyView() || child.getVisibility() != View.VISIBLE || child.getAlpha() <= 0 || !isSectionItem(child)) {
                continue;
            }
            float top = RecyclerListView.top(child);
            float bottom = RecyclerListView.bottom(child);
            RecyclerView.ViewHolder holder = parent.getChildViewHolder(child);
            // A fading row being removed is stretched down to the top of the next live section
            // row, one position past the one taken from mOldCompoundPosition, and raised by 1px,
            // so the panel has no hole while the neighbour slides up. It is dropped if that
            // neighbour now sits above its top.
            if (holder != null && holder.isRemoved() && child.getAlpha() < 1) {
                if (holder.mOldCompoundPosition >= 0) {
                    final int npos = (int) Math.ceil(holder.mOldCompoundPosition / 1000.0) + 1;
                    final View neighborView = parent.findViewByPosition(npos);
                    if (neighborView != null && bottom > neighborView.getY() && isSectionItem(neighborView)) {
                        final RecyclerView.ViewHolder neighborHolder = parent.getChildViewHolder(neighborView);
                        if (neighborHolder != null && !neighborHolder.isRemoved()) {
                            top -= 1;
                            bottom = neighborView.getY();
                            if (bottom < top) {
                                continue;
                            }
                        }
                    }
                }
            } else if (parent.isInsideForcedSection(parent.getChildAdapterPosition(child))) {
                continue;
            }
            addAnimatedSection(top, bottom, child.getAlpha());
        }
        sortAnimatedSections();
        int start = 0;
        // The loop steps by triples: end is the first band that starts past the group's bottom
        // plus tolerance, and it becomes the next start.
        while (start < animatedSectionsCount) {
            float groupBottom = animatedSections[start + 1];
            int end = start + 3;
            while (end < animatedSectionsCount && animatedSections[end] <= groupBottom + ANIMATED_SECTION_CONNECT_TOLERANCE) {
                groupBottom = Math.max(groupBottom, animatedSections[end + 1]);
                end += 3;
            }
            drawAnimatedSectionGroup(c, start, end);
            start = end;
        }
    }

    /**
     * Doubles the array when a triple does not fit and appends top, bottom and alpha.
     */
    private void addAnimatedSection(float top, float bottom, float alpha) {
        if (animatedSectionsCount + 3 > animatedSections.length) {
            float[] grown = new float[animatedSections.length * 2];
            System.arraycopy(animatedSections, 0, grown, 0, animatedSectionsCount);
            animatedSections = grown;
        }
        animatedSections[animatedSectionsCount++] = top;
        animatedSections[animatedSectionsCount++] = bottom;
        animatedSections[animatedSectionsCount++] = alpha;
    }

    /**
     * Insertion sort of (top, bottom, alpha) triples by top, keeping each triple together.
     */
    private void sortAnimatedSections() {
        for (int i = 3; i < animatedSectionsCount; i += 3) {
            final float top = animatedSections[i];
            final float bottom = animatedSections[i + 1];
            final float alpha = animatedSections[i + 2];
            int j = i - 3;
            while (j >= 0 && animatedSections[j] > top) {
                animatedSections[j + 3] = animatedSections[j];
                animatedSections[j + 4] = animatedSections[j + 1];
                animatedSections[j + 5] = animatedSections[j + 2];
                j -= 3;
            }
            animatedSections[j + 3] = top;
            animatedSections[j + 4] = bottom;
            animatedSections[j + 5] = alpha;
        }
    }

    /**
     * If the group has an opaque band (alpha >= 0.99), the rectangle spans the opaque bands and
     * reaches toward translucent bands outside them by their overhang times their alpha, drawn at
     * alpha 1, so an appearing row makes the panel grow. Example: opaque 100..300 plus a band
     * 300..400 at alpha 0.25 give 100..325. Without an opaque band, the group's full extent is
     * drawn at its largest alpha; nearly invisible groups are skipped.
     */
    private void drawAnimatedSectionGroup(Canvas c, int start, int end) {
        float stableTop = Float.MAX_VALUE, stableBottom = -Float.MAX_VALUE;
        float maxTop = Float.MAX_VALUE, maxBottom = -Float.MAX_VALUE;
        float maxAlpha = 0;
        for (int i = start; i < end; i += 3) {
            final float top = animatedSections[i];
            final float bottom = animatedSections[i + 1];
            final float alpha = animatedSections[i + 2];
            maxTop = Math.min(maxTop, top);
            maxBottom = Math.max(maxBottom, bottom);
            maxAlpha = Math.max(maxAlpha, alpha);
            if (alpha >= .99f) {
                stableTop = Math.min(stableTop, top);
                stableBottom = Math.max(stableBottom, bottom);
            }
        }
        if (maxAlpha < 0.001f) return;

        final float groupAlpha;
        final float top, bottom;
        if (stableTop == Float.MAX_VALUE) {
            groupAlpha = maxAlpha;
            top = maxTop;
            bottom = maxBottom;
        } else {
            float extendTop = 0, extendBottom = 0;
            for (int i = start; i < end; i += 3) {
                final float sectionTop = animatedSections[i];
                final float sectionBottom = animatedSections[i + 1];
                final float alpha = animatedSections[i + 2];
                if (alpha >= .99f) continue;
                if (sectionTop < stableTop) {
                    extendTop = Math.max(extendTop, (stableTop - sectionTop) * alpha);
                }
                if (sectionBottom > stableBottom) {
                    extendBottom = Math.max(extendBottom, (sectionBottom - stableBottom) * alpha);
                }
            }

            groupAlpha = 1f;
            top = stableTop - extendTop;
            bottom = stableBottom + extendBottom;
        }
        if (bottom <= top) return;

        // The horizontal edges come from list padding, not from the rows, so every group has the
        // same width.
        backgroundRect.set(
            parent.getPaddingLeft() + padding,
            top,
            parent.getWidth() - parent.getPaddingRight() - padding,
            bottom
        );
        drawSectionRect(c, backgroundRect, groupAlpha);
        // Both radius alphas start equal; drawAnimatedCorners lowers them when neighbouring groups
        // come close.
        addAnimatedGroup(top, bottom, groupAlpha, groupAlpha);
    }

    /**
     * Appends a (top, bottom, topRadiusAlpha, bottomRadiusAlpha) quad, doubling the array when it
     * does not fit.
     */
    private void addAnimatedGroup(float top, float bottom, float topRadiusAlpha, float bottomRadiusAlpha) {
        if (animatedGroupsCount + 4 > animatedGroups.length) {
            float[] grown = new float[animatedGroups.length * 2];
            System.arraycopy(animatedGroups, 0, grown, 0, animatedGroupsCount);
            animatedGroups = grown;
        }
        animatedGroups[animatedGroupsCount++] = top;
        animatedGroups[animatedGroupsCount++] = bottom;
        animatedGroups[animatedGroupsCount++] = topRadiusAlpha;
        animatedGroups[animatedGroupsCount++] = bottomRadiusAlpha;
    }

    /**
     * Draws one opaque rectangle per forced section, from its topmost to its bottommost attached
     * row in the range a..b. The start values are inverted beyond the view by radius, so a section
     * with no attached rows fails top < bottom and draws nothing.
     */
    private void drawForcedSectionsBackgrounds(Canvas c) {
        if (parent.forcedSections == null) return;
        for (int i = 0; i < parent.forcedSections.size(); ++i) {
            final long section = parent.forcedSections.get(i);
            final int a = AndroidUtilities.unpackA(section);
            final int b = AndroidUtilities.unpackB(section);
            float top = parent.getHeight() + radius, bottom = -radius;
            for (int k = 0; k < parent.getChildCount(); ++k) {
                final View child = parent.getChildAt(k);
                final int p = parent.getChildAdapterPosition(child);
                if (p < a || p > b)
                    continue;
                top = Math.min(top, RecyclerListView.top(child));
                bottom = Math.max(bottom, RecyclerListView.bottom(child));
            }
            if (top < bottom) {
                backgroundRect.set(
                    parent.getPaddingLeft() + padding,
                    top,
                    parent.getWidth() - parent.getPaddingRight() - padding,
                    bottom
                );
                drawSectionRect(c, backgroundRect, 1f);
            }
        }
    }

    /**
     * Builds the run's rectangle from its first view's horizontal edges. When the adapter has a
     * section row just outside the visible edge, the rectangle reaches radius further past that
     * edge so no rounded end shows there. The vertical range is clamped to the padded area when
     * applyPaddingToSections is set, otherwise to between -radius minus the top overscan and
     * height + radius. A zero-height result is still drawn, because the check is >=.
     */
    private void drawSectionBackground(Canvas c, View first, View last, boolean hasAbove, boolean hasBelow) {
        if (first == null || last == null) return;
        final float joinToSendMargin = (last instanceof JoinToSendSettingsView) ? ((JoinToSendSettingsView) last).getBottomInfoMargin() : 0;
        backgroundRect.set(
            first.getLeft(),
            Math.max(
                parent.applyPaddingToSections ?
                    parent.getPaddingTop() :
                    -radius - parent.getSectionsOverscanTop(),
                RecyclerListView.top(first) - (hasAbove ? radius : 0)
            ),
            first.getRight(),
            Math.min(
                parent.getHeight() - (parent.applyPaddingToSections ?
                    parent.getPaddingBottom() :
                    -radius),
                RecyclerListView.bottom(last) + (hasBelow ? radius : 0) - joinToSendMargin
            )
        );
        if (backgroundRect.bottom >= backgroundRect.top) {
            drawSectionRect(c, backgroundRect, first.getAlpha());
        }
    }

    /**
     * Three paths. Capture draws a rounded rectangle in the raw section colour scaled by alpha.
     * Background mode uses the section colour composited over the background, batched in vertex
     * mode and skipped when an opaque panel already shows through the section-colour fill.
     * Otherwise drawing goes to the caller's callback with zeros for its two middle arguments and
     * the alpha.
     */
    private void drawSectionRect(Canvas c, RectF rect, float alpha) {
        if (capturingSections) {
            final int color = parent.getSectionColorForDecoration();
            final int alphaWithSectionAlpha = Math.round(Color.alpha(color) * Math.max(0, Math.min(1, alpha)));
            sectionPaint.setColor(ColorUtils.setAlphaComponent(color, alphaWithSectionAlpha));
            c.drawRoundRect(rect, radius, radius, sectionPaint);
        } else if (drawBackground) {
            sectionPaint.setColor(getSectionColor(alpha));
            if ((!sectionColorBackgroundDrawn || alpha < 1)) {
                if (collectingVertices) {
                    addVerticesRect(rect.left, rect.top, rect.right, rect.bottom, sectionPaint.getColor());
                } else {
                    c.drawRect(rect, sectionPaint);
                }
            }
        } else {
            drawSectionBackground.run(c, rect, 0f, 0f, alpha);
        }
    }

    /**
     * Scales the section colour's own alpha by the clamped alpha, then composites it over the
     * background colour. Over an opaque background the result is always opaque; for example alpha
     * 0.5 on a fully opaque section colour gives a 50/50 mix of the two colours.
     */
    private int getSectionColor(float alpha) {
        final int color = parent.getSectionColorForDecoration();
        final int alphaWithSectionAlpha = Math.round(Color.alpha(color) * Math.max(0, Math.min(1, alpha)));
        final int sectionColor = ColorUtils.setAlphaComponent(color, alphaWithSectionAlpha);
        return ColorUtils.compositeColors(sectionColor, backgroundPaint.getColor());
    }

    /**
     * Skips empty rectangles, then either queues a quad in the vertex batch or draws directly.
     */
    private void drawBackgroundRect(Canvas c, float left, float top, float right, float bottom) {
        if (right <= left || bottom <= top) return;
        if (collectingVertices) {
            addVerticesRect(left, top, right, bottom, backgroundPaint.getColor());
        } else {
            c.drawRect(left, top, right, bottom, backgroundPaint);
        }
    }

    /**
     * Resets the counts only; the arrays are kept and reused between frames.
     */
    private void beginVertices() {
        verticesCount = 0;
        vertexColorsCount = 0;
        vertexIndicesCount = 0;
    }

    /**
     * Vertices go in the order top-left, top-right, bottom-left, bottom-right, with the same
     * colour at all four, and the indices (0,1,2) and (2,1,3) form the two triangles.
     * vertexColorsCount equals the number of vertices added so far, so it serves as this quad's
     * base index.
     */
    private void addVerticesRect(float left, float top, float right, float bottom, int color) {
        if (right <= left || bottom <= top) return;
        ensureVerticesCapacity();
        final int vertexIndexBase = vertexColorsCount;
        vertices[verticesCount++] = left;
        vertices[verticesCount++] = top;
        vertices[verticesCount++] = right;
        vertices[verticesCount++] = top;
        vertices[verticesCount++] = left;
        vertices[verticesCount++] = bottom;
        vertices[verticesCount++] = right;
        vertices[verticesCount++] = bottom;
        vertexColors[vertexColorsCount++] = color;
        vertexColors[vertexColorsCount++] = color;
        vertexColors[vertexColorsCount++] = color;
        vertexColors[vertexColorsCount++] = color;
        vertexIndices[vertexIndicesCount++] = (short) vertexIndexBase;
        vertexIndices[vertexIndicesCount++] = (short) (vertexIndexBase + 1);
        vertexIndices[vertexIndicesCount++] = (short) (vertexIndexBase + 2);
        vertexIndices[vertexIndicesCount++] = (short) (vertexIndexBase + 2);
        vertexIndices[vertexIndicesCount++] = (short) (vertexIndexBase + 1);
        vertexIndices[vertexIndicesCount++] = (short) (vertexIndexBase + 3);
    }

    /**
     * One doubling is enough for each array, because a single rectangle needs at most 8, 4 or 6
     * slots and the arrays start larger than that.
     */
    private void ensureVerticesCapacity() {
        if (verticesCount + VERTEX_FLOATS_PER_RECT > vertices.length) {
            float[] grown = new float[vertices.length * 2];
            System.arraycopy(vertices, 0, grown, 0, verticesCount);
            vertices = grown;
        }
        if (vertexColorsCount + VERTEX_COLORS_PER_RECT > vertexColors.length) {
            int[] grown = new int[vertexColors.length * 2];
            System.arraycopy(vertexColors, 0, grown, 0, vertexColorsCount);
            vertexColors = grown;
        }
        if (vertexIndicesCount + VERTEX_INDICES_PER_RECT > vertexIndices.length) {
            short[] grown = new short[vertexIndices.length * 2];
            System.arraycopy(vertexIndices, 0, grown, 0, vertexIndicesCount);
            vertexIndices = grown;
        }
    }

    private void flushVertices(Canvas canvas) {
        if (verticesCount == 0) return;
        // verticesCount counts floats, which is the unit drawVertices expects for its vertex
        // count.
        canvas.drawVertices(Canvas.VertexMode.TRIANGLES, verticesCount, vertices, 0, null, 0, vertexColors, 0, vertexIndices, 0, vertexIndicesCount, verticesPaint);
    }

    /**
     * Only the first visible child can have an off-screen section row above it. The check then
     * asks the adapter whether the item at the previous position is a section view type.
     */
    private boolean hasAbove(View view, int position) {
        if (view != null && position <= 0) {
            final RecyclerView.Adapter adapter = parent.getAdapter();
            final int p = parent.getChildAdapterPosition(view);
            return adapter != null && p > 0 && isViewTypeSection.run(adapter.getItemViewType(p - 1));
        }
        return false;
    }

    /**
     * The mirror of hasAbove: it applies only to the last child and checks the adapter item after
     * it, within the item count.
     */
    private boolean hasBelow(View view, int position) {
        if (view != null && position >= parent.getChildCount() - 1) {
            final RecyclerView.Adapter adapter = parent.getAdapter();
            final int p = parent.getChildAdapterPosition(view);
            return adapter != null && p >= 0 && p < adapter.getItemCount() - 1 && isViewTypeSection.run(adapter.getItemViewType(p + 1));
        }
        return false;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (parent != this.parent || radius <= 0) return;
        updateBackgroundColor();
        ensureBitmaps();
        collectingCornerVertices = drawBackground && drawingMode == RecyclerListView.SectionsDrawingMode.DRAW_VERTICES;
        if (collectingCornerVertices) beginCornerVertices();
        if (parent.isAnimating()) {
            drawAnimatedCorners(c);
        } else {
            drawStableCorners(c);
        }
        drawForcedSectionsCorners(c);
        if (collectingCornerVertices) {
            collectingCornerVertices = false;
            flushCornerVertices(c);
        }
    }

    /**
     * For each settled section row, draws top corners when the previous adapter position is not a
     * section (and the row has no content above its top) and bottom corners when the next position
     * is not a section. Neighbours are checked by adapter position, not child index, so off-screen
     * neighbours count too.
     */
    private void drawStableCorners(Canvas c) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.ViewHolder holder = parent.getChildViewHolder(child);
            final int position = parent.getChildAdapterPosition(child);

            if (child == parent.getEmptyView() || child.getVisibility() != View.VISIBLE || child.getAlpha() <= 0) {
                continue;
            }

            if (position == RecyclerView.NO_POSITION) continue;
            if (holder != null && holder.isRemoved()) continue;
            if (!isSectionItem(child) || parent.isInsideForcedSection(position)) continue;

            final float left = child.getX();
            final float right = left + child.getWidth();
            if (!isSectionPosition(position - 1) && !RecyclerListView.hasSectionContentAboveTop(child)) {
                drawTopCorners(c, left, right, RecyclerListView.top(child), 1f);
            }
            if (!isSectionPosition(position + 1)) {
                drawBottomCorners(c, left, right, RecyclerListView.bottom(child), 1f);
            }
        }
    }

    /**
     * Corners sit at each group's top and bottom from the preceding onDraw. When two groups come
     * within 20% of radius, the facing corners shrink in proportion to the gap. Example: radius 10
     * gives a threshold of 2, so a 1px gap halves the corner size and touching groups show no
     * corner there.
     */
    private void drawAnimatedCorners(Canvas c) {
        final float left = parent.getPaddingLeft() + padding;
        final float right = parent.getWidth() - parent.getPaddingRight() - padding;
        final float mergeRadiusAlphaProgress = radius * .2f;
        for (int i = 0; i < animatedGroupsCount; i += 4) {
            float top = animatedGroups[i];
            float bottom = animatedGroups[i + 1];
            float topRadiusAlpha = animatedGroups[i + 2];
            float bottomRadiusAlpha = animatedGroups[i + 3];
            if (mergeRadiusAlphaProgress > 0 && i > 0) {
                // animatedGroups[i - 3] is the previous group's bottom, since each quad is four
                // floats.
                final float gap = top - animatedGroups[i - 3];
                topRadiusAlpha = Math.min(topRadiusAlpha, Math.max(0, Math.min(1, gap / mergeRadiusAlphaProgress)));
            }
            if (mergeRadiusAlphaProgress > 0 && i + 4 < animatedGroupsCount) {
                final float gap = animatedGroups[i + 4] - bottom;
                bottomRadiusAlpha = Math.min(bottomRadiusAlpha, Math.max(0, Math.min(1, gap / mergeRadiusAlphaProgress)));
            }
            if (!isTopWithContentAbove(top)) {
                drawTopCorners(c, left, right, top, topRadiusAlpha);
            }
            drawBottomCorners(c, left, right, bottom, bottomRadiusAlpha);
        }
    }

    /**
     * Matches a group top to a row that reports content above its top, within 1px, so that top
     * keeps square corners.
     */
    private boolean isTopWithContentAbove(float top) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            final View child = parent.getChildAt(i);
            if (RecyclerListView.hasSectionContentAboveTop(child) && Math.abs(RecyclerListView.top(child) - top) < 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Forced sections get corners only at the rows at their first and last positions that are
     * currently laid out; either end is skipped when its row is not attached.
     */
    private void drawForcedSectionsCorners(Canvas c) {
        if (parent.forcedSections == null) return;
        for (int i = 0; i < parent.forcedSections.size(); ++i) {
            final long section = parent.forcedSections.get(i);
            final int firstPosition = AndroidUtilities.unpackA(section);
            final int lastPosition = AndroidUtilities.unpackB(section);
            final View firstView = parent.findViewByPosition(firstPosition);
            final View lastView = parent.findViewByPosition(lastPosition);
            if (firstView != null && !RecyclerListView.hasSectionContentAboveTop(firstView)) {
                drawTopCorners(c, firstView.getX(), firstView.getX() + firstView.getWidth(), RecyclerListView.top(firstView), 1f);
            }
            if (lastView != null) {
                drawBottomCorners(c, lastView.getX(), lastView.getX() + lastView.getWidth(), RecyclerListView.bottom(lastView), 1f);
            }
        }
    }

    /**
     * Builds a square of side 2*ceil(radius), at least 1 pixel, filled with the background colour,
     * with a circle of the given radius cleared at its centre. Each quadrant is an inverse corner
     * mask. Example: radius 12.5 gives size 13 and a 26x26 bitmap. It is rebuilt only when the
     * radius, the size or the background colour changes.
     */
    private void ensureBitmaps() {
        final int size = Math.max(1, (int) Math.ceil(radius));
        if (cornerBitmap != null && bitmapSize == size && bitmapRadius == radius) return;
        bitmapSize = size;
        bitmapRadius = radius;
        cornerBitmap = Bitmap.createBitmap(size * 2, size * 2, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(cornerBitmap);
        canvas.drawColor(backgroundPaint.getColor());
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawCircle(size, size, radius, paint);
        cornerBitmapShader = new BitmapShader(cornerBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        cornerVerticesPaint.setShader(cornerBitmapShader);
    }

    /**
     * Positions outside the adapter are never sections. An attached row is checked through its
     * view; otherwise the adapter view type decides. Rows in forced sections never count.
     */
    private boolean isSectionPosition(int position) {
        final RecyclerView.Adapter adapter = parent.getAdapter();
        if (position < 0 || adapter == null || position >= adapter.getItemCount()) {
            return false;
        }
        final View view = parent.findViewByPosition(position);
        if (view != null) {
            return isSectionItem(view) && !parent.isInsideForcedSection(position);
        }
        return isViewTypeSection.run(adapter.getItemViewType(position)) && !parent.isInsideForcedSection(position);
    }

    /**
     * Alpha shrinks the stamped square instead of fading it; for example bitmapSize 12 at alpha
     * 0.5 stamps 6px corners. Index 0 is top-left and index 1 is top-right.
     */
    private void drawTopCorners(Canvas c, float left, float right, float top, float alpha) {
        if (alpha <= 0) return;
        final float size = bitmapSize * Math.min(1, alpha);
        drawCorner(c, 0, left, top, left + size, top + size);
        drawCorner(c, 1, right - size, top, right, top + size);
    }

    /**
     * Index 2 is bottom-left and index 3 is bottom-right, both anchored to the bottom edge.
     */
    private void drawBottomCorners(Canvas c, float left, float right, float bottom, float alpha) {
        if (alpha <= 0) return;
        final float size = bitmapSize * Math.min(1, alpha);
        drawCorner(c, 2, left, bottom - size, left + size, bottom);
        drawCorner(c, 3, right - size, bottom - size, right, bottom);
    }

    /**
     * Bit 0 of index selects the right half of the bitmap and index >= 2 selects the bottom half.
     * The full quadrant is always the source, scaled into the destination square.
     */
    private void drawCorner(Canvas c, int index, float left, float top, float right, float bottom) {
        final int srcLeft = (index & 1) == 0 ? 0 : bitmapSize;
        final int srcTop = index >= 2 ? bitmapSize : 0;
        if (collectingCornerVertices) {
            addCornerVertices(left, top, right, bottom, srcLeft, srcTop, srcLeft + bitmapSize, srcTop + bitmapSize);
            return;
        }
        cornerSrc.set(srcLeft, srcTop, srcLeft + bitmapSize, srcTop + bitmapSize);
        cornerDst.set(left, top, right, bottom);
        c.drawBitmap(cornerBitmap, cornerSrc, cornerDst, bitmapPaint);
    }

    private void beginCornerVertices() {
        cornerVerticesCount = 0;
        cornerIndicesCount = 0;
    }

    /**
     * Positions and texture coordinates use the same slot order as addVerticesRect, with the
     * quadrant's pixel coordinates as texs for the bitmap shader. The base index is the float
     * count divided by two.
     */
    private void addCornerVertices(float left, float top, float right, float bottom, float srcLeft, float srcTop, float srcRight, float srcBottom) {
        ensureCornerVerticesCapacity();
        final int vertexBase = cornerVerticesCount >> 1;
        cornerVertices[cornerVerticesCount] = left;
        cornerTexs[cornerVerticesCount++] = srcLeft;
        cornerVertices[cornerVerticesCount] = top;
        cornerTexs[cornerVerticesCount++] = srcTop;
        cornerVertices[cornerVerticesCount] = right;
        cornerTexs[cornerVerticesCount++] = srcRight;
        cornerVertices[cornerVerticesCount] = top;
        cornerTexs[cornerVerticesCount++] = srcTop;
        cornerVertices[cornerVerticesCount] = left;
        cornerTexs[cornerVerticesCount++] = srcLeft;
        cornerVertices[cornerVerticesCount] = bottom;
        cornerTexs[cornerVerticesCount++] = srcBottom;
        cornerVertices[cornerVerticesCount] = right;
        cornerTexs[cornerVerticesCount++] = srcRight;
        cornerVertices[cornerVerticesCount] = bottom;
        cornerTexs[cornerVerticesCount++] = srcBottom;
        cornerIndices[cornerIndicesCount++] = (short) vertexBase;
        cornerIndices[cornerIndicesCount++] = (short) (vertexBase + 1);
        cornerIndices[cornerIndicesCount++] = (short) (vertexBase + 2);
        cornerIndices[cornerIndicesCount++] = (short) (vertexBase + 2);
        cornerIndices[cornerIndicesCount++] = (short) (vertexBase + 1);
        cornerIndices[cornerIndicesCount++] = (short) (vertexBase + 3);
    }

    /**
     * Both coordinate arrays grow together so they stay parallel.
     */
    private void ensureCornerVerticesCapacity() {
        if (cornerVerticesCount + VERTEX_FLOATS_PER_RECT > cornerVertices.length) {
            int capacity = cornerVertices.length * 2;
            float[] grown = new float[capacity];
            float[] grownTexs = new float[capacity];
            System.arraycopy(cornerVertices, 0, grown, 0, cornerVerticesCount);
            System.arraycopy(cornerTexs, 0, grownTexs, 0, cornerVerticesCount);
            cornerVertices = grown;
            cornerTexs = grownTexs;
        }
        if (cornerIndicesCount + VERTEX_INDICES_PER_RECT > cornerIndices.length) {
            short[] grown = new short[cornerIndices.length * 2];
            System.arraycopy(cornerIndices, 0, grown, 0, cornerIndicesCount);
            cornerIndices = grown;
        }
    }

    private void flushCornerVertices(Canvas canvas) {
        if (cornerVerticesCount == 0) return;
        // Texture coordinates are sampled through cornerVerticesPaint's BitmapShader, which is set
        // up in ensureBitmaps before any corner is collected.
        canvas.drawVertices(Canvas.VertexMode.TRIANGLES, cornerVerticesCount, cornerVertices, 0, cornerTexs, 0, null, 0, cornerIndices, 0, cornerIndicesCount, cornerVerticesPaint);
    }
}
