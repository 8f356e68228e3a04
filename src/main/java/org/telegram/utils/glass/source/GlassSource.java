package org.telegram.utils.glass.source;

import android.graphics.Canvas;

/**
 * Content a glass element blurs and refracts.
 */
public interface GlassSource {
    /**
     * Changes whenever the source content changes.
     */
    default long getGenerationId() {
        // Constant default, so sources that don't override this never report a change.
        return 0;
    }

    /** Draws {@code [left, top, right, bottom]} of the source into the canvas. */
    void draw(Canvas canvas, float left, float top, float right, float bottom);
}
