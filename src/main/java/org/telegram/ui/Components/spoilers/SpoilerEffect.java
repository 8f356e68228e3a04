package org.telegram.ui.Components.spoilers;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.QuoteSpan;
import org.telegram.ui.Components.TextStyleSpan;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Hides one line's run of spoiler text (a TextStyleSpan with FLAG_STYLE_SPOILER) under drifting
 * dots in the text colour, within its bounds. A ripple started at a point grows over the whole
 * text; the code revealing the text clips to its path, and the end callback runs once it has
 * grown fully.
 */
public class SpoilerEffect extends Drawable {

    private static final long RIPPLE_DURATION = 450;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private View parentView;
    private boolean suppressUpdates;
    private float rippleX, rippleY, rippleMaxRadius;
    private long rippleStart = -1;
    private Runnable onRippleEnd;

    /** The spoilers of a TextView's current layout; quote blocks are already placed by that layout. */
    public static void addSpoilers(TextView textView, Stack<SpoilerEffect> pool, List<SpoilerEffect> out, ArrayList<QuoteSpan.Block> quoteBlocks) {
        addSpoilers(textView, textView.getLayout(), pool, out);
    }

    /** One effect per line of each spoiler span in {@code layout}, reusing effects from {@code pool}. */
    public static void addSpoilers(View view, Layout layout, Stack<SpoilerEffect> pool, List<SpoilerEffect> out) {
        if (layout == null || !(layout.getText() instanceof Spanned)) {
            return;
        }
        Spanned text = (Spanned) layout.getText();
        for (TextStyleSpan span : text.getSpans(0, text.length(), TextStyleSpan.class)) {
            if ((span.getTextStyleRun().flags & TextStyleSpan.FLAG_STYLE_SPOILER) == 0) {
                continue;
            }
            int start = text.getSpanStart(span), end = text.getSpanEnd(span);
            for (int line = layout.getLineForOffset(start); line <= layout.getLineForOffset(end) && line < layout.getLineCount(); line++) {
                int from = Math.max(start, layout.getLineStart(line));
                int to = Math.min(end, layout.getLineEnd(line));
                if (from >= to) {
                    continue;
                }
                float left = layout.getPrimaryHorizontal(from);
                float right = to == layout.getLineEnd(line) ? layout.getLineRight(line) : layout.getPrimaryHorizontal(to);
                SpoilerEffect effect = pool != null && !pool.isEmpty() ? pool.pop() : new SpoilerEffect();
                effect.parentView = view;
                effect.rippleStart = -1;
                effect.onRippleEnd = null;
                effect.setBounds((int) Math.min(left, right), layout.getLineTop(line), (int) Math.max(left, right), layout.getLineBottom(line));
                out.add(effect);
            }
        }
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    /** Stops the dots moving (and asking for new frames). */
    public void setSuppressUpdates(boolean suppressUpdates) {
        this.suppressUpdates = suppressUpdates;
    }

    public void setOnRippleEndCallback(Runnable callback) {
        onRippleEnd = callback;
    }

    public void startRipple(float x, float y, float radius) {
        rippleX = x;
        rippleY = y;
        rippleMaxRadius = radius;
        rippleStart = SystemClock.elapsedRealtime();
        invalidateParent();
    }

    /** The ripple's share of its growth, or -1 when none runs. Runs the end callback once it is full. */
    public float getRippleProgress() {
        if (rippleStart < 0) {
            return -1;
        }
        float progress = (SystemClock.elapsedRealtime() - rippleStart) / (float) RIPPLE_DURATION;
        if (progress >= 1f) {
            rippleStart = -1;
            Runnable callback = onRippleEnd;
            onRippleEnd = null;
            if (callback != null) {
                callback.run();
            }
            return -1;
        }
        return progress;
    }

    public boolean hasRipplePath() {
        return rippleStart >= 0;
    }

    public void getRipplePath(Path path) {
        float progress = getRippleProgress();
        if (progress >= 0) {
            path.addCircle(rippleX, rippleY, rippleMaxRadius * progress, Path.Direction.CW);
        }
    }

    private void invalidateParent() {
        if (parentView != null) {
            parentView.invalidate();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int step = Math.max(2, AndroidUtilities.dp(3));
        float dot = Math.max(1, AndroidUtilities.dp(1)) / 2f;
        // Each dot drifts around its grid point along its own phase; time moves them.
        float time = (suppressUpdates ? 0 : SystemClock.elapsedRealtime() % 100000) / 600f;
        int alpha = paint.getAlpha();
        for (int y = bounds.top + step / 2, j = 0; y < bounds.bottom; y += step, j++) {
            for (int x = bounds.left + step / 2, i = 0; x < bounds.right; x += step, i++) {
                int hash = (i * 73856093) ^ (j * 19349663);
                float phase = (hash & 0xff) / 40f;
                float dx = (float) Math.sin(time + phase) * step / 2f;
                float dy = (float) Math.cos(time * 0.8f + phase * 1.3f) * step / 2f;
                paint.setAlpha(alpha * (96 + ((hash >> 8) & 0x9f)) / 255);
                canvas.drawCircle(x + dx, y + dy, dot, paint);
            }
        }
        paint.setAlpha(alpha);
        if (!suppressUpdates || rippleStart >= 0) {
            invalidateParent();
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
