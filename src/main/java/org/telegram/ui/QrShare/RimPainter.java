/*
 * Paints a rounded-rect rim in two layers. The first is a stroke whose alpha varies with angle
 * through a cached sweep gradient. The second is a pair of offset crescent highlights, aimed by a
 * shared tilt angle and weighted between top and bottom by a shared balance. Per-group numbers
 * come from RimTune rows, and QrGlass gets the first chance to draw the rim instead.
 */
package org.telegram.ui.QrShare;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.SweepGradient;

import org.telegram.messenger.AndroidUtilities;

/**
 * Draws the rim of a rounded rect: a sweep-gradient stroke plus top and bottom
 * highlights offset along the current tilt.
 */
final class RimPainter {

    /**
     * Shared by every painter. tiltRot is in degrees. With tiltBal at -1 the top highlight
     * vanishes, and at 1 the bottom one does.
     */
    static float tiltRot, tiltBal;

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG),
                        stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final SweepGradient[] sweeps = new SweepGradient[RimTune.NG];
    private int builtVersion = -1;
    private final Matrix matrix = new Matrix();
    private final Path outline = new Path();
    private final RectF bounds = new RectF(), offsetBounds = new RectF();

    RimPainter() {
        stroke.setStyle(Paint.Style.STROKE);
    }

    private void ensure() {
        if (builtVersion == RimTune.version) {
            return;
        }
        builtVersion = RimTune.version;
        for (int g = 0; g < RimTune.NG; g++) {
            float[] c = RimTune.g[g];
            // There are 73 stops at 5 degree steps, so the last stop, at 360 degrees, repeats the
            // first. Stops carry alpha only, with zero RGB. The value |cos|^EXP blends from the
            // half's base alpha toward D_A. For BIG, 0 degrees gives 0.33*255 rounded to 84, and
            // 90 degrees gives the bottom base 3/100, which is 8.
            int[] cols = new int[73];
            float[] pos = new float[73];
            for (int i = 0; i < 73; i++) {
                double t = Math.toRadians(i * 5);
                float ax = (float) Math.pow(Math.abs(Math.cos(t)), c[RimTune.D_EXP]);
                float by = (float) Math.sin(t);
                float base = (by < 0 ? c[RimTune.D_TOP] : c[RimTune.D_BOT]) / 100f;
                float amt = Math.max(0, Math.min(1, (c[RimTune.D_A] / 100f - base) * ax + base));
                cols[i] = (int) (255f * amt + 0.5f) << 24;
                pos[i] = i / 72f;
            }
            sweeps[g] = new SweepGradient(0, 0, cols, pos);
        }
    }

    void draw(Canvas canvas, RectF box, float radius, int group, float alpha) {
        draw(canvas, box, radius, group, alpha, false);
    }

    void draw(Canvas canvas, RectF box, float radius, int group, float alpha, boolean isolated) {
        if (alpha <= 0.004f) {
            return;
        }
        
        // If QrGlass reports that it drew the rim, nothing else is painted.
        if (QrGlass.drawRim(canvas, box, radius, group, alpha)) {
            return;
        }
        ensure();
        float[] c = RimTune.g[group];
        
        float rot = RimPainter.tiltRot;
        float bal = RimPainter.tiltBal;
        float inset = AndroidUtilities.dpf2(c[RimTune.INSET]);
        
        
        bounds.set(box);
        bounds.inset(inset, inset);
        float r = Math.max(0, radius - inset);
        matrix.setRotate(rot);
        // The gradient is rotated first, then its x axis is stretched by width/height so the
        // angular pattern follows the rect's aspect, then its origin is moved to the box center.
        matrix.postScale(bounds.width() / Math.max(1, bounds.height()), 1f);
        matrix.postTranslate(bounds.centerX(), bounds.centerY());
        
        
        float sw = AndroidUtilities.dpf2(c[RimTune.D_W]);
        if (sw > 0.05f) {
            sweeps[group].setLocalMatrix(matrix);
            stroke.setShader(sweeps[group]);
            stroke.setColor(Color.WHITE);
            stroke.setAlpha((int) (alpha * 255f));
            stroke.setStrokeWidth(sw);
            offsetBounds.set(bounds);
            // The box grows by half the stroke width so the stroke's inner edge sits on the inset
            // bounds. The radius gains the same half so the corners stay concentric.
            offsetBounds.inset(-sw / 2f, -sw / 2f);
            canvas.drawRoundRect(offsetBounds, sw / 2f + r, sw / 2f + r, stroke);
            stroke.setShader(null);
        }
        
        
        double t = Math.toRadians(rot);
        // The direction is (0,1) at zero tilt and rotates with it. The top pass shifts along this
        // direction and the bottom pass shifts against it.
        float ux = (float) -Math.sin(t), uy = (float) Math.cos(t);
        float offTop = AndroidUtilities.dpf2(c[RimTune.T_TOP]);
        float offBot = AndroidUtilities.dpf2(c[RimTune.T_BOT]);
        
        float brTop = Math.min(1f, c[RimTune.A_TOP] / 100f * (bal + 1f));
        float brBot = Math.min(1f, c[RimTune.A_BOT] / 100f * (1f - bal));

        boolean soft = !isolated && QrRender.hasNodes();
        float cr = Math.min(r, Math.min(bounds.width(), bounds.height()) / 2f);
        // Each pass clips out a shifted copy of the rounded rect and fills the unshifted one, so
        // only the crescent uncovered by the shift is painted. Passes with brightness of 0.004 or
        // less, or an offset under 0.1px, are skipped.
        for (int pass = 0; pass < 2; pass++) {
            float b = pass == 0 ? brTop : brBot;
            float off = pass == 0 ? offTop : -offBot;
            if (b <= 0.004f || Math.abs(off) < 0.1f) {
                continue;
            }
            offsetBounds.set(bounds);
            offsetBounds.offset(ux * off, uy * off);
            outline.rewind();
            outline.addRoundRect(offsetBounds, cr, cr, Path.Direction.CW);
            canvas.save();
            QrRender.clipOut(canvas, outline);
            // When not isolated and nodes exist, brightness goes into the gray level at full rim
            // alpha under QrRender blend mode 1, which is reset to 0 afterwards. Otherwise the
            // fill is white with the brightness folded into alpha.
            if (soft) {
                int g = Math.round(Math.min(1f, b) * 255);
                fill.setColor(0xFF000000 | (g << 16) | (g << 8) | g);
                fill.setAlpha((int) (alpha * 255f));
                QrRender.setBlendMode(fill, 1);
            } else {
                fill.setColor(Color.WHITE);
                fill.setAlpha((int) (b * 255f * alpha));
            }
            canvas.drawRoundRect(bounds, cr, cr, fill);
            if (soft) {
                QrRender.setBlendMode(fill, 0);
            }
            canvas.restore();
        }
    }
}
