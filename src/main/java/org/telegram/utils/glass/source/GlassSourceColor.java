/*
 * Fills the requested rectangle with one colour. Its generation id rises on each real colour
 * change, so readers can tell when an earlier fill is stale.
 */
package org.telegram.utils.glass.source;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * A glass source of one flat colour.
 */
public class GlassSourceColor implements GlassSource {

    private final Paint paint = new Paint();
    private int color;
    private long generationId = 1;

    public GlassSourceColor() {
    }

    public void setColor(int color) {
        if (this.color != color) {
            this.color = color;
            paint.setColor(color);
            // Bumped only when the value differs, so setting the same colour twice keeps the id.
            generationId++;
        }
    }

    public int getColor() {
        return color;
    }

    @Override
    public long getGenerationId() {
        return generationId;
    }

    @Override
    public void draw(Canvas canvas, float left, float top, float right, float bottom) {
        // The colour starts at 0, which is fully transparent, so a fresh source draws nothing
        // until setColor gives it a visible colour.
        if (Color.alpha(color) != 0) {
            canvas.drawRect(left, top, right, bottom, paint);
        }
    }
}
