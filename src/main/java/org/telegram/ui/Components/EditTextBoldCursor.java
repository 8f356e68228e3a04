package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.text.Layout;
import android.widget.EditText;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Dictation.DictationRebuild;

/**
 * The app's text field: it draws its own cursor (colour, height and width of its own, blinking,
 * optionally gliding to a new place), tints the selection handles, draws an underline in the
 * normal, focused or error colour once line colours are set, and can paint its hint with a shader.
 */
public class EditTextBoldCursor extends EditText {

    /** The cursor glides to its new place instead of jumping (while text is dictated). */
    public boolean smoothCursorEnabled;
    /** When set, the hint is painted with this shader instead of its colour. */
    public Shader hintShaderOverride;
    /** The sweep that redraws the text after an AI restyle; its layers wrap the text's draw. */
    public DictationRebuild dictationRebuild;

    private final GradientDrawable cursorDrawable = new GradientDrawable();
    private final Paint linePaint = new Paint();
    private int cursorColor = 0xff000000;
    private int cursorSize;
    private float cursorWidth = 2f;
    private int handlesColor;
    private int lineColor, activeLineColor, errorLineColor;
    private boolean lineVisible;
    private int hintColor;
    private int headerHintColor;
    private boolean allowDrawCursor = true;
    private boolean clipToPadding = true;
    private long cursorShownAt;
    private float drawnCursorX = -1;

    private final Runnable blink = new Runnable() {
        @Override
        public void run() {
            invalidate();
            if (isFocused()) {
                postDelayed(this, 500);
            }
        }
    };

    public EditTextBoldCursor(Context context) {
        super(context);
        setCursorVisible(false);
        hintColor = getCurrentHintTextColor();
    }

    public void setCursorColor(int color) {
        cursorColor = color;
        invalidate();
    }

    public int getCursorColor() {
        return cursorColor;
    }

    /** Cursor height in px (0: the line's height). */
    public void setCursorSize(int size) {
        cursorSize = size;
    }

    /** Cursor width in dp. */
    public void setCursorWidth(float width) {
        cursorWidth = width;
    }

    public void setAllowDrawCursor(boolean allow) {
        allowDrawCursor = allow;
        invalidate();
    }

    public void setHandlesColor(int color) {
        handlesColor = color;
        if (Build.VERSION.SDK_INT >= 29) {
            Drawable[] handles = {getTextSelectHandle(), getTextSelectHandleLeft(), getTextSelectHandleRight()};
            for (Drawable handle : handles) {
                if (handle != null) {
                    handle.setTint(color);
                }
            }
        }
    }

    public int getHandlesColor() {
        return handlesColor;
    }

    public void setLineColors(int color, int active, int error) {
        lineVisible = true;
        lineColor = color;
        activeLineColor = active;
        errorLineColor = error;
        invalidate();
    }

    public void setLineColor(int color) {
        setLineColors(color, activeLineColor, errorLineColor);
    }

    public int getLineColor() {
        return lineColor;
    }

    public void setActiveLineColor(int color) {
        setLineColors(lineColor, color, errorLineColor);
    }

    public int getActiveLineColor() {
        return activeLineColor;
    }

    public void setErrorLineColor(int color) {
        setLineColors(lineColor, activeLineColor, color);
    }

    public int getErrorLineColor() {
        return errorLineColor;
    }

    public void setHintText(CharSequence text) {
        setHint(text);
    }

    public void setHintColor(int color) {
        hintColor = color;
        setHintTextColor(color);
    }

    public int getHintColor() {
        return hintColor;
    }

    /** The colour of the hint when it is shown as a small header above the typed text. */
    public void setHeaderHintColor(int color) {
        headerHintColor = color;
        invalidate();
    }

    public int getHeaderHintColor() {
        return headerHintColor;
    }

    /** With false, the cursor may be drawn over the padding (e.g. a caret at the very edge). */
    public void setClipToPadding(boolean clip) {
        clipToPadding = clip;
        invalidate();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, android.graphics.Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        removeCallbacks(blink);
        if (focused) {
            cursorShownAt = SystemClock.uptimeMillis();
            post(blink);
        }
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // A moved cursor shows at once and only then starts blinking again.
        cursorShownAt = SystemClock.uptimeMillis();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final boolean hintShown = length() == 0 && hintShaderOverride != null;
        if (hintShown) {
            getPaint().setShader(hintShaderOverride);
        }
        final DictationRebuild rebuild = dictationRebuild;
        final Layout textLayout = getLayout();
        final boolean rebuilding = rebuild != null && rebuild.isActive() && textLayout != null;
        final int rebuildLayer = rebuilding ? rebuild.beginNew(canvas, getTotalPaddingLeft(), getTotalPaddingTop(), textLayout.getWidth(), textLayout.getHeight()) : 0;
        super.onDraw(canvas);
        if (rebuilding) {
            rebuild.endNew(canvas, rebuildLayer, getTotalPaddingLeft(), getTotalPaddingTop(), textLayout.getWidth(), textLayout.getHeight());
        }
        if (hintShown) {
            getPaint().setShader(null);
        }
        if (lineVisible) {
            linePaint.setColor(getError() != null ? errorLineColor : isFocused() ? activeLineColor : lineColor);
            final int height = AndroidUtilities.dp(isFocused() ? 2 : 1);
            final int bottom = getScrollY() + getHeight();
            canvas.drawRect(getScrollX(), bottom - height, getScrollX() + getWidth(), bottom, linePaint);
        }
        drawOwnCursor(canvas);
    }

    private void drawOwnCursor(Canvas canvas) {
        final Layout layout = getLayout();
        final int selection = getSelectionStart();
        if (!allowDrawCursor || !isFocused() || layout == null || selection < 0 || selection != getSelectionEnd()) {
            drawnCursorX = -1;
            return;
        }
        final int line = layout.getLineForOffset(selection);
        final float targetX = getTotalPaddingLeft() + layout.getPrimaryHorizontal(selection);
        if (smoothCursorEnabled && drawnCursorX >= 0 && Math.abs(drawnCursorX - targetX) > 0.5f) {
            drawnCursorX += (targetX - drawnCursorX) * 0.35f;
            invalidate();
        } else {
            drawnCursorX = targetX;
        }
        if ((SystemClock.uptimeMillis() - cursorShownAt) % 1000 >= 500) {
            return;
        }
        final int lineTop = layout.getLineTop(line), lineBottom = layout.getLineBottom(line);
        final float centerY = getTotalPaddingTop() + (lineTop + lineBottom) / 2f;
        final float height = cursorSize > 0 ? cursorSize : lineBottom - lineTop;
        final float width = AndroidUtilities.dpf2(cursorWidth);
        canvas.save();
        if (clipToPadding) {
            canvas.clipRect(getScrollX() + getPaddingLeft() - width, getScrollY() + getPaddingTop(), getScrollX() + getWidth() - getPaddingRight() + width, getScrollY() + getHeight() - getPaddingBottom());
        }
        cursorDrawable.setColor(cursorColor);
        cursorDrawable.setBounds(Math.round(drawnCursorX - width / 2f), Math.round(centerY - height / 2f), Math.round(drawnCursorX + width / 2f), Math.round(centerY + height / 2f));
        drawCursor(canvas, cursorDrawable);
        canvas.restore();
    }

    /** Draws the cursor drawable, already placed; subclasses may reshape it first. */
    protected void drawCursor(Canvas canvas, GradientDrawable drawable) {
        drawable.draw(canvas);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(blink);
    }
}
