package org.telegram.ui.Components;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import org.telegram.ui.ActionBar.Theme;

/**
 * A small pill in the profile header (under the name) whose content a subclass measures and draws:
 * the pill is centred and as wide as {@link #getContentWidth} asks, within the view's width.
 */
public abstract class ProfileMusicView extends View {

    protected final Theme.ResourcesProvider resourcesProvider;
    /** The colour the content is drawn in. */
    protected int textColor;
    /** The profile has its own colour, so the content takes the coloured look. */
    protected boolean hasProfileColor;
    private boolean onProfilePhoto;
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public ProfileMusicView(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        textColor = Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
    }

    /** The content's width when at most maxWidth is free. */
    protected abstract float getContentWidth(float maxWidth);

    /** Draws the content from x = 0, vertically within the view's height. */
    protected abstract void drawContent(Canvas canvas, float alpha);

    /** The pill lies over the expanded profile photo (white content on a dark pill). */
    public boolean isOnProfilePhoto() {
        return onProfilePhoto;
    }

    public void setOnProfilePhoto(boolean onProfilePhoto, boolean hasProfileColor) {
        this.onProfilePhoto = onProfilePhoto;
        this.hasProfileColor = hasProfileColor;
        textColor = onProfilePhoto || hasProfileColor ? 0xFFFFFFFF : Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), dp(24));
    }

    /** The pill is measured at each draw, so a content change needs only an invalidate. */
    @Override
    protected void onDraw(Canvas canvas) {
        float width = Math.min(getWidth(), getContentWidth(getWidth() - dp(16)) + dp(16));
        float left = (getWidth() - width) / 2f;
        backgroundPaint.setColor(Theme.multAlpha(textColor, .1f));
        rect.set(left, 0, left + width, getHeight());
        canvas.drawRoundRect(rect, getHeight() / 2f, getHeight() / 2f, backgroundPaint);
        canvas.save();
        canvas.translate(left + dp(8), 0);
        drawContent(canvas, 1f);
        canvas.restore();
    }
}
