/*
 * Draws the attach sheet's background, its square corner fill and its top handle, and clips later
 * drawing to the sheet body, all from one already-resolved metrics frame. drawBehind paints the
 * background drawable either whole or, when a hole rect is given, as up to four clipped bands
 * around it. It then draws the handle, faded by revive and by the metrics' round factor.
 * clipToBody limits drawing to the column from sheetTop down, rounding only the top corners, and
 * caches its path until an input changes. The shared rect is scratch space for both the handle and
 * the clip path.
 */
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import org.telegram.messenger.AndroidUtilities;

// The sheet surface: rounded body, corner fill, background with an optional
// hole and the top handle, drawn from an already-resolved AttachSheetMetrics.
final class AttachSheetChrome {

  /**
   * Top corner radius at full rounding; clipToBody scales it by metrics.round.
   */
  static final int CORNER_DP = 12;
  /**
   * Side of the square patches that cover the column's top corners while round is below 1.
   */
  static final int CORNER_EXTENT_DP = 24;

  private final Drawable background;
  private final int backgroundPaddingTop;
  private final Paint cornerPaint = new Paint();
  private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final RectF rect = new RectF();
  private final Path clipPath = new Path();
  private final float[] clipRadii = new float[8];
  /**
   * Starting clipPathTop at NaN makes the first cache check fail, because NaN never equals a
   * number, so the path is built on the first clipToBody call.
   */
  private float clipPathTop = Float.NaN, clipPathRadius, clipPathLeft, clipPathRight, clipPathBottom;

  AttachSheetChrome(Drawable background, int backgroundPaddingTop) {
    this.background = background;
    this.backgroundPaddingTop = backgroundPaddingTop;
  }

  /**
   * revivePaint is a color whose alpha, times revive and metrics.round, gives the handle's alpha.
   * A null hole paints the background in one pass.
   */
  void drawBehind(Canvas canvas, AttachSheetMetrics metrics, int width, float revive, int revivePaint, RectF hole) {
    int sheetTop = Math.round(metrics.sheetTop);
    if (hole == null) {
      drawBackground(canvas, metrics, width, sheetTop);
    } else {
      // Same bottom edge as the drawable bounds in drawBackground, so the four bands cover exactly
      // the area the whole background would.
      float bottom = metrics.containerHeight + AndroidUtilities.dp(45) + backgroundPaddingTop;
      // Bands above, below, left of and right of the hole; each one redraws the full background
      // under its own clip, leaving the hole unpainted.
      drawBackgroundPart(canvas, metrics, width, sheetTop, 0, sheetTop - backgroundPaddingTop, width, hole.top);
      drawBackgroundPart(canvas, metrics, width, sheetTop, 0, hole.bottom, width, bottom);
      drawBackgroundPart(canvas, metrics, width, sheetTop, 0, hole.top, hole.left, hole.bottom);
      drawBackgroundPart(canvas, metrics, width, sheetTop, hole.right, hole.top, width, hole.bottom);
    }

    // Example: alpha 255, revive 0.5 and round 1 give 127. When round is 0 the handle is hidden.
    int reviveAlpha = (int) (Color.alpha(revivePaint) * revive * metrics.round);
    if (reviveAlpha > 0) {
      // The handle is 36dp by 4dp with 2dp corner radii, centered, 20dp below the top of the
      // background bounds.
      float y = sheetTop - backgroundPaddingTop + AndroidUtilities.dp(20);
      int w = AndroidUtilities.dp(36);
      rect.set((width - w) / 2f, y, (width + w) / 2f, y + AndroidUtilities.dp(4));
      handlePaint.setColor(revivePaint);
      handlePaint.setAlpha(reviveAlpha);
      canvas.drawRoundRect(rect, AndroidUtilities.dp(2), AndroidUtilities.dp(2), handlePaint);
    }
  }

  private void drawBackgroundPart(Canvas canvas, AttachSheetMetrics metrics, int width, int sheetTop, float left, float top, float right, float bottom) {
    // Degenerate bands are skipped; for example, a hole touching the left edge yields an empty
    // left band.
    if (right <= left || bottom <= top) {
      return;
    }
    canvas.save();
    canvas.clipRect(left, top, right, bottom);
    drawBackground(canvas, metrics, width, sheetTop);
    canvas.restore();
  }

  private void drawBackground(Canvas canvas, AttachSheetMetrics metrics, int width, int sheetTop) {
    // Forced to full alpha on each draw, so earlier setAlpha calls on the drawable have no effect
    // here.
    background.setAlpha(255);
    background.setBounds(0, sheetTop - backgroundPaddingTop, width, metrics.containerHeight + AndroidUtilities.dp(45) + backgroundPaddingTop);
    background.draw(canvas);

    // The fill fades out as rounding grows. With round 0.25 and an opaque color the alpha is 191;
    // at round 1 nothing is drawn.
    if (metrics.round < 1f) {
      cornerPaint.setColor(metrics.backgroundColor);
      cornerPaint.setAlpha((int) (Color.alpha(metrics.backgroundColor) * (1f - metrics.round)));
      int extent = AndroidUtilities.dp(CORNER_EXTENT_DP);
      canvas.drawRect(metrics.columnLeft, sheetTop, metrics.columnLeft + extent, sheetTop + extent, cornerPaint);
      canvas.drawRect(metrics.columnRight - extent, sheetTop, metrics.columnRight, sheetTop + extent, cornerPaint);
    }
  }

  void clipToBody(Canvas canvas, AttachSheetMetrics metrics) {
    // Example: round 0.5 gives a 6dp radius.
    float radius = AndroidUtilities.dp(CORNER_DP) * metrics.round;
    float bottom = metrics.containerHeight + AndroidUtilities.dp(45);
    // Below one pixel the rounding cannot be seen, so a plain rect clip replaces the path.
    if (radius < 1f) {
      canvas.clipRect(metrics.columnLeft, metrics.sheetTop, metrics.columnRight, bottom);
      return;
    }
    // The path is rebuilt only when its top, radius, sides or bottom differ from the cached
    // inputs.
    if (clipPathTop != metrics.sheetTop || clipPathRadius != radius || clipPathLeft != metrics.columnLeft || clipPathRight != metrics.columnRight || clipPathBottom != bottom) {
      clipPathTop = metrics.sheetTop;
      clipPathRadius = radius;
      clipPathLeft = metrics.columnLeft;
      clipPathRight = metrics.columnRight;
      clipPathBottom = bottom;
      clipPath.rewind();
      rect.set(metrics.columnLeft, metrics.sheetTop, metrics.columnRight, bottom);
      // Only the first four entries are set (top-left and top-right x/y radii). The other four
      // stay 0 from array creation, so the bottom corners remain square.
      clipRadii[0] = clipRadii[1] = clipRadii[2] = clipRadii[3] = radius;
      clipPath.addRoundRect(rect, clipRadii, Path.Direction.CW);
    }
    canvas.clipPath(clipPath);
  }
}
