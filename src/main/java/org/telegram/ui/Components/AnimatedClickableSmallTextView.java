package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;
import android.text.TextUtils;

import me.vkryl.android.animator.FactorAnimator;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;

// A LinkSpanDrawable.ClickableSmallTextView that swaps its text with a
// vertical slide + cross fade: the outgoing text is drawn fading out and
// translating up over the incoming text coming from below.
public class AnimatedClickableSmallTextView extends LinkSpanDrawable.ClickableSmallTextView
    implements FactorAnimator.Target {

  /**
   * Length of the slide and cross fade, in milliseconds.
   */
  private static final long DURATION = 320L;

  private final FactorAnimator changeAnimator = new FactorAnimator(0, this, CubicBezierInterpolator.EASE_OUT_QUINT, DURATION, 1f);

  // The outgoing text, recorded once when a change starts and composited for
  // the whole animation.
  private Picture outPicture;
  private float outTranslationX;

  // The layer type last requested by callers; it is applied only while no
  // outgoing composite is in flight.
  private int requestedLayerType = LAYER_TYPE_NONE;
  private Paint requestedLayerPaint;

  public AnimatedClickableSmallTextView(Context context) {
    super(context);
  }

  public AnimatedClickableSmallTextView(Context context, Theme.ResourcesProvider resourcesProvider) {
    super(context, resourcesProvider);
  }

  // Sets the text, animating the swap from the previous one. Text applied
  // before the view is laid out is taken as the starting content and drawn
  // plain.
  public boolean setTextAnimated (CharSequence text, boolean isUpdate) {
    CharSequence oldText = getText();
    if (TextUtils.equals(oldText, text)) {
      // Same text means there is nothing to animate, and a transition already running keeps going.
      return setText(text);
    }
    // When there is no visible change to animate, jump straight to the end state. This also drops
    // any outgoing picture still in flight.
    if (!isUpdate || !isAttachedToWindow() || !isLaidOut() || getVisibility() != VISIBLE || getAlpha() <= 0f || getWidth() <= 0 || getHeight() <= 0 || TextUtils.isEmpty(oldText)) {
      changeAnimator.forceFactor(1f);
      finishChange();
    } else {
      Picture picture = new Picture();
      // This must run before setText below. It records the old text at full alpha and at its rest
      // position.
      drawContent(picture.beginRecording(getWidth(), getHeight()), 1f, 0f);
      picture.endRecording();
      // A change during a running transition restarts from 0. Only the current text is recorded,
      // so the previous outgoing picture is dropped.
      changeAnimator.forceFactor(0f);
      outPicture = picture;
      // Saved so onDraw can cancel any translationX change made after recording.
      outTranslationX = getTranslationX();
      // The layer type is cleared while the composite runs, and finishChange restores the one last
      // requested.
      super.setLayerType(LAYER_TYPE_NONE, null);
      changeAnimator.animateTo(1f);
    }
    invalidate();

    return setText(text);
  }

  @Override
  protected void onDraw (Canvas canvas) {
    if (outPicture == null) {
      super.onDraw(canvas);
      return;
    }

    float progress = changeAnimator.getFactor();
    int offset = AndroidUtilities.dp(6);
    // The outgoing text is static: fade it alone in its own layer, tracking
    // any change of this view's translationX since it was recorded.
    canvas.save();
    // With an offset of 6dp at progress 0.5, the outgoing text sits 3dp up at alpha 127 and the
    // incoming text sits 3dp down at alpha 127.
    canvas.translate(outTranslationX - getTranslationX(), -offset * progress);
    canvas.saveLayerAlpha(0, 0, outPicture.getWidth(), outPicture.getHeight(), (int) (255f * (1f - progress)));
    canvas.drawPicture(outPicture);
    canvas.restore();
    canvas.restore();
    // The incoming text is drawn live, riding in over the outgoing one and
    // settling at rest.
    drawContent(canvas, progress, offset * (1f - progress));
  }

  private void drawContent (Canvas canvas, float alpha, float dy) {
    // At rest no layer is needed, so the text is drawn directly.
    if (alpha >= 1f && dy == 0f) {
      super.onDraw(canvas);
      return;
    }
    canvas.save();
    canvas.translate(0, dy);
    canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(), (int) (255f * alpha));
    super.onDraw(canvas);
    canvas.restore();
    canvas.restore();
  }

  @Override
  public void onFactorChanged (int id, float factor, float fraction, FactorAnimator callee) {
    invalidate();
  }

  @Override
  public void onFactorChangeFinished (int id, float finalFactor, FactorAnimator callee) {
    // The outgoing picture is dropped only when the animation reaches 1.
    if (finalFactor == 1f) {
      finishChange();
    }
  }

  private void finishChange () {
    if (outPicture != null) {
      outPicture = null;
      // Settle on the layer type last requested by callers.
      super.setLayerType(requestedLayerType, requestedLayerPaint);
    }
    invalidate();
  }

  @Override
  public void setLayerType (int layerType, Paint paint) {
    // Always record the caller's intent; apply it only while no composite is
    // in flight.
    requestedLayerType = layerType;
    requestedLayerPaint = paint;
    if (outPicture == null) {
      super.setLayerType(layerType, paint);
    }
  }

  @Override
  public int getLayerType () {
    // This reports the requested type, which can differ from the applied one during a transition.
    return requestedLayerType;
  }
}
