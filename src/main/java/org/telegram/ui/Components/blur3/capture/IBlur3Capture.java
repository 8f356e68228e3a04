package org.telegram.ui.Components.blur3.capture;

import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * Draws the content under the glass into a capture canvas that is in root coordinates; position
 * is the root area being captured.
 */
public interface IBlur3Capture {
    void capture(Canvas canvas, RectF position);
}
