package org.telegram.ui.Components.Paint.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.Layout;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.EditTextBoldCursor;

/**
 * The text field of a text drawn on a photo or video: each line can sit on a rounded frame of a
 * colour of its own (taller with setTallFrame), and for spoken captions the words not yet spoken
 * at the current time are drawn faded.
 */
public class EditTextOutline extends EditTextBoldCursor {

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int frameColor;
    private boolean tallFrame;
    /** Quadruples: start in text, end in text, start ms, end ms. */
    private int[] spokenWords;
    private long spokenTime;
    private final Path unspoken = new Path();
    private final Path wordPath = new Path();

    public EditTextOutline(Context context) {
        super(context);
    }

    public void setFrameColor(int color) {
        frameColor = color;
        invalidate();
    }

    public void setTallFrame(boolean tall) {
        tallFrame = tall;
        invalidate();
    }

    public void setSpokenWords(int[] quads) {
        spokenWords = quads;
        invalidate();
    }

    public void setSpokenTime(long ms) {
        if (spokenTime != ms) {
            spokenTime = ms;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final Layout layout = getLayout();
        if (layout == null) {
            super.onDraw(canvas);
            return;
        }
        if (frameColor != 0 && length() > 0) {
            framePaint.setColor(frameColor);
            final float padH = AndroidUtilities.dp(6), padV = AndroidUtilities.dp(tallFrame ? 4 : 1), radius = AndroidUtilities.dp(8);
            for (int i = 0; i < layout.getLineCount(); i++) {
                if (layout.getLineRight(i) - layout.getLineLeft(i) <= 0) {
                    continue;
                }
                AndroidUtilities.rectTmp.set(
                    getTotalPaddingLeft() + layout.getLineLeft(i) - padH, getTotalPaddingTop() + layout.getLineTop(i) - padV,
                    getTotalPaddingLeft() + layout.getLineRight(i) + padH, getTotalPaddingTop() + layout.getLineBottom(i) + padV
                );
                canvas.drawRoundRect(AndroidUtilities.rectTmp, radius, radius, framePaint);
            }
        }
        unspoken.rewind();
        if (spokenWords != null) {
            for (int i = 0; i + 3 < spokenWords.length; i += 4) {
                final int start = spokenWords[i], end = Math.min(spokenWords[i + 1], length());
                if (spokenWords[i + 2] > spokenTime && start >= 0 && start < end) {
                    layout.getSelectionPath(start, end, wordPath);
                    unspoken.addPath(wordPath);
                }
            }
        }
        if (unspoken.isEmpty()) {
            super.onDraw(canvas);
            return;
        }
        // Two passes: everything but the words still to come at full strength, then those faded.
        unspoken.offset(getTotalPaddingLeft(), getTotalPaddingTop());
        canvas.save();
        canvas.clipOutPath(unspoken);
        super.onDraw(canvas);
        canvas.restore();
        canvas.saveLayerAlpha(null, 0x60);
        canvas.clipPath(unspoken);
        super.onDraw(canvas);
        canvas.restore();
    }
}
