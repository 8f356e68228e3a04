/*
 * A hand-drawn header done button that shows either a check icon or bold text, on a glass
 * background or on an accent-filled pill. Two BoolAnimators drive it: the active factor blends the
 * accent fill and is reported to the parent bar, which relayouts, and the loading factor
 * cross-fades the content into a progress spinner. A click reaches parentBar.onItemClick only when
 * the button is active and not loading. Colors are read from the parent bar's theme in
 * updateColors, which has to run again when that theme changes.
 */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import me.vkryl.android.animator.BoolAnimator;
import me.vkryl.android.animator.FactorAnimator;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.ui.Components.CircularProgressDrawable;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.utils.settings.SharedSettings;

public class SimpleActionBarDoneButton extends View implements FactorAnimator.Target {
	private static final int ANIMATOR_ACTIVE = 0;
	private static final int ANIMATOR_LOADING = 1;

	public enum Style {
		GLASS,
		ACCENT
	}

	public enum Shape {
		ICON,
		TEXT
	}

	private final SimpleActionBar parentBar;
	private final Style style;
	private final Shape shape;
	private final int id;
	private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();
	private final Drawable checkDrawable;
	private final CircularProgressDrawable progressDrawable;
	/**
	 * Its id, ANIMATOR_ACTIVE, makes onFactorChanged forward each change to the parent bar.
	 */
	private final BoolAnimator activeAnimator = new BoolAnimator(ANIMATOR_ACTIVE, this, CubicBezierInterpolator.EASE_OUT_QUINT, 380, true);
	private final BoolAnimator loadingAnimator = new BoolAnimator(ANIMATOR_LOADING, this, CubicBezierInterpolator.EASE_OUT_QUINT, 250);
	private CharSequence text;
	private float textWidth;
	private int accentColor;
	private int inactiveColor;
	private int contentColor;
	private int glassContentColor;

	SimpleActionBarDoneButton(Context context, SimpleActionBar parentBar, int id, CharSequence text, Style style, Shape shape) {
		super(context);
		this.parentBar = parentBar;
		this.id = id;
		this.style = style;
		this.shape = shape;
		this.text = text;

		checkDrawable = ContextCompat.getDrawable(context, R.drawable.ic_ab_done).mutate();
		// The white color is replaced in updateColors; the callback lets the spinner request
		// redraws, which verifyDrawable accepts.
		progressDrawable = new CircularProgressDrawable(AndroidUtilities.dp(18), AndroidUtilities.dp(2), 0xffffffff);
		progressDrawable.setCallback(this);

		// Typeface and size are set before updateTextWidth because measureText depends on them.
		textPaint.setTypeface(AndroidUtilities.bold());
		textPaint.setTextSize(AndroidUtilities.dp(15));
		updateColors();
		updateTextWidth();

		setContentDescription(text);
		setOnClickListener(v -> onClick());
	}

	SimpleActionBarDoneButton(Context context, SimpleActionBar parentBar, int id, CharSequence text) {
		// Style and shape are read from shared settings once and kept in final fields, so a
		// changed setting only affects buttons created afterwards.
		this(context, parentBar, id, text, SharedSettings.headerDoneButtonStyle.get(), SharedSettings.headerDoneButtonShape.get());
	}

	public Style getStyle() {
		return style;
	}

	public Shape getShape() {
		return shape;
	}

	public int getButtonId() {
		return id;
	}

	public void setActive(boolean isActive, boolean animated) {
		// Skips when the value already matches and either the call is animated or no animation is
		// running; a non-animated call during an animation still goes on, so the factor jumps to
		// its end.
		if (activeAnimator.getValue() == isActive && (animated || !activeAnimator.isAnimating()))
			return;
		activeAnimator.setValue(isActive, animated && parentBar.isAnimationsAllowed());
		// Called directly so the parent bar and the redraw see the new factor at once, without
		// waiting for an animator callback.
		onFactorChanged(ANIMATOR_ACTIVE, activeAnimator.getFloatValue(), 0f, null);
		parentBar.requestLayout();
	}

	public boolean isActive() {
		return activeAnimator.getValue();
	}

	public void setLoading(boolean isLoading, boolean animated) {
		loadingAnimator.setValue(isLoading, animated && parentBar.isAnimationsAllowed());
		invalidate();
	}

	public boolean isLoading() {
		return loadingAnimator.getValue();
	}

	public void setText(CharSequence text) {
		if (TextUtils.equals(this.text, text))
			return;
		this.text = text;
		setContentDescription(text);
		updateTextWidth();
		requestLayout();
		// The width depends on the text, so the bar has to place its items again.
		parentBar.requestLayout();
	}

	private void onClick() {
		// While loading, every click is ignored, even when the button is active.
		if (loadingAnimator.getValue())
			return;
		if (activeAnimator.getValue()) {
			parentBar.onItemClick(id);
		} else if (style == Style.ACCENT) {
			AndroidUtilities.shakeViewSpring(this, 4f);
		}
	}

	float getVisibleFactor() {
		// Accent buttons always count as fully visible; glass buttons follow the active factor, so
		// an inactive glass button reaches 0.
		return style == Style.ACCENT ? 1f : activeAnimator.getFloatValue();
	}

	float getTargetVisibleFactor() {
		return style == Style.ACCENT || activeAnimator.getValue() ? 1f : 0f;
	}

	boolean drawsGlass() {
		return style == Style.GLASS;
	}

	@Override
	public void onFactorChanged(int id, float factor, float fraction, FactorAnimator callee) {
		if (id == ANIMATOR_ACTIVE)
			parentBar.onDoneButtonFactorChanged();
		invalidate();
	}

	void updateColors() {
		Theme.ResourcesProvider resourcesProvider = parentBar.resourcesProvider;
		accentColor = Theme.getColor(Theme.key_featuredStickers_addButton, resourcesProvider);
		// The inactive fill lies halfway between the gray window background and the accent.
		inactiveColor = ColorUtils.blendARGB(Theme.getColor(Theme.key_windowBackgroundGray, resourcesProvider), accentColor, 0.5f);
		contentColor = Theme.getColor(Theme.key_featuredStickers_buttonText, resourcesProvider);
		glassContentColor = parentBar.getItemsColor(false);

		int iconAndTextColor = style == Style.ACCENT ? contentColor : glassContentColor;
		checkDrawable.setColorFilter(new PorterDuffColorFilter(iconAndTextColor, PorterDuff.Mode.SRC_IN));
		progressDrawable.setColor(iconAndTextColor);
		textPaint.setColor(iconAndTextColor);

		// The ripple selector uses 20% of the content color for accent buttons and the bar's item
		// background for glass ones.
		int bgColor = style == Style.ACCENT
			? Theme.multAlpha(contentColor, 0.2f)
			: parentBar.getItemsBackgroundColor(false);
		setBackground(Theme.createRadSelectorDrawable(bgColor, AndroidUtilities.dp(23), AndroidUtilities.dp(23)));

		invalidate();
	}

	private void updateTextWidth() {
		textWidth = text != null ? textPaint.measureText(text, 0, text.length()) : 0;
	}

	int getButtonWidth() {
		// Icon shape or empty text gives a 46dp square. Otherwise the width is the text width
		// rounded up plus 32dp, with 46dp as the minimum: at a density of 1, text 40.3px wide
		// gives 41 + 32 = 73.
		if (shape == Shape.ICON || TextUtils.isEmpty(text)) {
			return AndroidUtilities.dp(46);
		}
		return Math.max(AndroidUtilities.dp(46), (int) Math.ceil(textWidth) + AndroidUtilities.dp(32));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Height is a fixed 46dp and both measure specs are ignored.
		setMeasuredDimension(getButtonWidth(), AndroidUtilities.dp(46));
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		return who == progressDrawable || super.verifyDrawable(who);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float width = getWidth();
		float height = getHeight();
		if (style == Style.ACCENT) {
			// The fill fades from inactiveColor to accentColor as the active factor goes from 0 to
			// 1; glass buttons draw no fill here.
			fillPaint.setColor(ColorUtils.blendARGB(inactiveColor, accentColor, activeAnimator.getFloatValue()));
			rect.set(0, 0, width, height);
			canvas.drawRoundRect(rect, height / 2f, height / 2f, fillPaint);
		}

		float loadingFactor = loadingAnimator.getFloatValue();
		// As loading goes from 0 to 1, the content shrinks from 1 to 0.6 and fades out. Once
		// loading reaches 1 it is not drawn at all.
		if (loadingFactor < 1f) {
			float scale = AndroidUtilities.lerp(1f, 0.6f, loadingFactor);
			canvas.save();
			canvas.scale(scale, scale, width / 2f, height / 2f);
			int alpha = (int) ((1f - loadingFactor) * 255);
			if (shape != Shape.ICON && !TextUtils.isEmpty(text)) {
				// The paint's own alpha is multiplied, then restored, so the fade does not pile up
				// across frames.
				int basePaintAlpha = textPaint.getAlpha();
				textPaint.setAlpha((int) (basePaintAlpha * (1f - loadingFactor)));
				// Because ascent is negative, (height - descent - ascent) / 2 puts the text's
				// vertical middle at the view's center.
				float y = (height - textPaint.descent() - textPaint.ascent()) / 2f;
				canvas.drawText(text, 0, text.length(), (width - textWidth) / 2f, y, textPaint);
				textPaint.setAlpha(basePaintAlpha);
			} else {
				int checkW = checkDrawable.getIntrinsicWidth();
				int checkH = checkDrawable.getIntrinsicHeight();
				checkDrawable.setBounds((int) ((width - checkW) / 2f), (int) ((height - checkH) / 2f), (int) ((width + checkW) / 2f), (int) ((height + checkH) / 2f));
				checkDrawable.setAlpha(alpha);
				checkDrawable.draw(canvas);
			}
			canvas.restore();
		}

		if (loadingFactor > 0f) {
			// The spinner grows from 0.6 to 1 as it fades in, so during the transition both layers
			// are drawn.
			float scale = AndroidUtilities.lerp(0.6f, 1f, loadingFactor);
			canvas.save();
			canvas.scale(scale, scale, width / 2f, height / 2f);
			progressDrawable.setBounds(0, 0, (int) width, (int) height);
			progressDrawable.setAlpha((int) (loadingFactor * 255));
			progressDrawable.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public void setTranslationX(float translationX) {
		super.setTranslationX(translationX);
		// Moving the button also makes the parent bar redraw with the button's new position.
		parentBar.invalidate();
	}
}
