/*
 * Draws a round selection mark of sizeDp, centred in the view, entirely in onDraw from the fields
 * that each setter changes before it calls invalidate. Checked, it fills a circle with the
 * background colour and strokes a three-point tick over it. Unchecked, it strokes only an outline
 * ring, or draws nothing when drawUnchecked is false.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;

/**
 * A round check mark: a filled circle of the background colour key with a tick of the check
 * colour; unchecked it draws an outline ring unless setDrawUnchecked(false).
 */
public class CheckBox2 extends View {

    private final int sizeDp;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path tick = new Path();
    private boolean drawUnchecked = true;
    private boolean checked;
    private int checkColor = 0xFFFFFFFF;
    /**
     * -1 means no theme key, and onDraw then falls back to a fixed blue fill.
     */
    private int backgroundKey = -1;
    private int ringKey = -1;
    private int arcMode = -1;

    public CheckBox2(Context context, int sizeDp) {
        super(context);
        this.sizeDp = sizeDp;
    }

    /**
     * When false, an unchecked box draws nothing at all.
     */
    public void setDrawUnchecked(boolean value) {
        drawUnchecked = value;
        invalidate();
    }

    /** The tick colour, a colour key for the unchecked ring (-1: the background's), and the background colour key. */
    public void setColor(int checkColor, int ringKey, int backgroundKey) {
        this.checkColor = checkColor;
        this.backgroundKey = backgroundKey;
        this.ringKey = ringKey;
        invalidate();
    }

    public void setDrawBackgroundAsArc(int mode) {
        arcMode = mode;
        invalidate();
    }

    public void setChecked(boolean checked, boolean animated) {
        this.checked = checked;
        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // The radius is half the size less 1dp; e.g. sizeDp 24 gives 11dp.
        float r = AndroidUtilities.dp(sizeDp) / 2f - AndroidUtilities.dp(1);
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        int bg = backgroundKey >= 0 ? Theme.getColor(backgroundKey) : 0xFF3A8FE5;
        if (checked) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(bg);
            canvas.drawCircle(cx, cy, r, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(AndroidUtilities.dp(2));
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(checkColor);
            // rewind clears the path left from the last draw but keeps its storage, so each frame
            // builds the tick anew.
            tick.rewind();
            // The tick starts left of centre, dips to a low point just left of centre, then rises
            // to the right; with r = 11 its corners lie at (-4.95, 0), (-1.1, 3.85) and (4.95,
            // -3.3) from the centre, y growing downward.
            tick.moveTo(cx - r * 0.45f, cy);
            tick.lineTo(cx - r * 0.1f, cy + r * 0.35f);
            tick.lineTo(cx + r * 0.45f, cy - r * 0.3f);
            canvas.drawPath(tick, paint);
        } else if (drawUnchecked) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(AndroidUtilities.dp(1.5f));
            // The ring uses its own key when one is set; otherwise it takes the fill colour, which
            // may itself be the fixed blue.
            paint.setColor(ringKey >= 0 ? Theme.getColor(ringKey) : bg);
            canvas.drawCircle(cx, cy, r, paint);
        }
    }
}
