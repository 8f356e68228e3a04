/*
 * Wraps an EditTextOutline in a draggable EntityView so text can be placed on a photo or video.
 * The field stays unfocusable and this view intercepts every touch, so EntityView's drag and tap
 * handling works until a tap calls beginEditing. That method makes the field focusable and focused
 * and shows the keyboard. While the field has focus, touches reach it and dispatchDraw outlines
 * the view. endEditing reverses these steps. Colour and frame come from the swatch and type
 * through updateColor, which the owner calls again after changing the swatch.
 */
package org.telegram.ui.Components.Paint.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.Paint.PaintTypeface;
import org.telegram.ui.Components.Paint.Swatch;

/**
 * Text on a photo or video: a field in the swatch's colour (type 3 plain, others on a dark frame
 * behind each line). A tap opens it for typing; while it is being edited a frame of
 * {@link #getSelectionWidth()} is drawn around it.
 */
public class TextPaintView extends EntityView {

    private final EditTextOutline editText;
    private final Paint selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The bold typeface is fixed here and applied to the field in the constructor.
     */
    private final PaintTypeface typeface = new PaintTypeface(AndroidUtilities.bold());
    private final Swatch swatch;
    private final int type;

    public TextPaintView(Context context, PointF position, int baseFontSize, CharSequence text, Swatch swatch, int type) {
        super(context, position);
        this.swatch = swatch;
        this.type = type;
        setWillNotDraw(false);
        selectionPaint.setStyle(Paint.Style.STROKE);
        selectionPaint.setStrokeWidth(AndroidUtilities.dp(1.5f));
        selectionPaint.setColor(0xccffffff);
        editText = new EditTextOutline(context);
        editText.setBackground(null);
        // 7 dp of padding on every side keeps the text clear of the per-line frames
        // EditTextOutline draws around each line.
        editText.setPadding(AndroidUtilities.dp(7), AndroidUtilities.dp(7), AndroidUtilities.dp(7), AndroidUtilities.dp(7));
        editText.setGravity(Gravity.CENTER);
        editText.setTypeface(typeface.getTypeface());
        // Starts unfocusable, so the field cannot take focus before a tap starts editing.
        editText.setFocusable(false);
        editText.setText(text);
        editText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Clears the hint once any text exists; emptying the field again does not bring a
                // hint back.
                updateHint();
            }
        });
        // Wraps its content and is centred, so this view's size follows the text and the centre
        // stays at the entity's position.
        addView(editText, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER));
        setBaseFontSize(baseFontSize);
        updateColor();
    }

    public EditTextOutline getEditText() {
        return editText;
    }

    public int getType() {
        return type;
    }

    public Swatch getSwatch() {
        return swatch;
    }

    public PaintTypeface getTypeface() {
        return typeface;
    }

    public float getTextSize() {
        return editText.getTextSize();
    }

    /** 0 left, 1 centre, 2 right, from the field's gravity. */
    public int getAlign() {
        int gravity = editText.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
        // Any other horizontal gravity, including centre or none, maps to 1.
        return gravity == Gravity.LEFT ? 0 : gravity == Gravity.RIGHT ? 2 : 1;
    }

    public void setText(CharSequence text) {
        editText.setText(text);
    }

    public CharSequence getText() {
        return editText.getText();
    }

    public void setBaseFontSize(int baseFontSize) {
        // The size is taken in raw pixels, without sp scaling.
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseFontSize);
    }

    public void setMaxWidth(int maxWidth) {
        editText.setMaxWidth(maxWidth);
    }

    public void updateColor() {
        editText.setTextColor(swatch.color);
        // Type 3 passes frame colour 0, which EditTextOutline treats as no frame; every other type
        // gets opaque black frames.
        editText.setFrameColor(type == 3 ? 0 : 0xff000000);
    }

    protected void updateHint() {
        if (editText.length() > 0) {
            editText.setHint(null);
        }
    }

    protected float getSelectionWidth() {
        // By default the outline spans the full measured width; subclasses can narrow it.
        return getMeasuredWidth();
    }

    protected void updateSelectionView() {
        invalidate();
    }

    public void beginEditing() {
        // The field must be focusable before requestFocus, or the focus request fails; the caret
        // then goes to the end before the keyboard opens.
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        editText.setSelection(editText.length());
        AndroidUtilities.showKeyboard(editText);
        updateSelectionView();
    }

    public void endEditing() {
        // Reverses beginEditing; making the field unfocusable again means the next tap starts a
        // new edit instead of reaching the field.
        AndroidUtilities.hideKeyboard(editText);
        editText.clearFocus();
        editText.setFocusable(false);
        updateSelectionView();
    }

    @Override
    protected void onTap() {
        beginEditing();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // the field takes touches only while it is being typed into
        return !editText.isFocused();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children so the outline sits on top of the text.
        super.dispatchDraw(canvas);
        if (editText.isFocused()) {
            float w = getSelectionWidth(), inset = selectionPaint.getStrokeWidth();
            // Centres a rect of width w and insets it by the stroke width so the stroke stays
            // inside, e.g. width 200, w 160, inset 3 gives left 23 and right 177.
            AndroidUtilities.rectTmp.set((getWidth() - w) / 2f + inset, inset, (getWidth() + w) / 2f - inset, getHeight() - inset);
            canvas.drawRoundRect(AndroidUtilities.rectTmp, AndroidUtilities.dp(10), AndroidUtilities.dp(10), selectionPaint);
        }
    }
}
