package org.telegram.utils.glass.positions;

import android.graphics.RectF;

import java.util.ArrayList;

/**
 * Rects, in root coordinates, of the glass that needs a captured source. Overlapping rects are
 * merged as they are added, so one capture serves every glass it covers.
 */
public class GlassPositionsArray {

    private final ArrayList<RectF> rects = new ArrayList<>();

    public int size() {
        return rects.size();
    }

    public RectF get(int index) {
        return rects.get(index);
    }

    /** Adds a rect and merges it with every rect it touches, repeating until none overlap. */
    public void addMerged(RectF rect) {
        if (rect.isEmpty()) return;
        RectF merged = new RectF(rect);
        boolean changed = true;
        while (changed) {
            changed = false;
            for (int i = rects.size() - 1; i >= 0; i--) {
                RectF other = rects.get(i);
                if (RectF.intersects(other, merged)) {
                    merged.union(other);
                    rects.remove(i);
                    changed = true;
                }
            }
        }
        rects.add(merged);
    }

    /** Cuts every rect to the given area and drops those left empty. */
    public void clip(float left, float top, float right, float bottom) {
        for (int i = rects.size() - 1; i >= 0; i--) {
            RectF r = rects.get(i);
            if (!r.intersect(left, top, right, bottom) || r.isEmpty()) {
                rects.remove(i);
            }
        }
    }
}
