/*
 * Draws a glass rim from up to four white alpha masks: an outer ring, a top highlight band, a
 * bottom band and an inner stroke. Each mask is baked once into a bitmap and tinted at draw time
 * with an SRC_IN colour filter plus paint alpha. Rounded rects are baked at a shrunken size where
 * possible and stretched as a nine-patch, while arbitrary paths are baked at full size and drawn
 * as plain bitmaps. Baked entries are keyed by an FNV-style hash of quantized geometry and held in
 * a process-wide LRU cache; each renderer also remembers its last key and entry per layer.
 * Geometry is written into one static scratch object shared by all renderers without locking.
 */
package org.telegram.ui.Components.blur3.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.SweepGradient;
import android.os.Build;
import android.util.LruCache;

import org.telegram.ui.Components.blur3.utils.NinePatchBuilder;

/**
 * Paints a {@link GlassRim} against arbitrary bounds and corner radii.
 */
public final class GlassRimRenderer {

    /**
     * Indexes the per-renderer arrays below. Drawing happens in the order RING, TOP, BOTTOM,
     * STROKE, not in index order.
     */
    private static final int LAYERS = 4; // top, bottom, ring, stroke
    private static final int TOP = 0, BOTTOM = 1, RING = 2, STROKE = 3;

    /**
     * Process-wide byte cap for baked bitmaps, shared by every renderer.
     */
    private static final int CACHE_BYTES = 4 * 1024 * 1024;
    /**
     * Sizing by the entry's byte count makes the cap a memory budget rather than an entry count.
     */
    private static final LruCache<Long, Entry> cache = new LruCache<Long, Entry>(CACHE_BYTES) {
        @Override
        protected int sizeOf(Long key, Entry value) {
            return value.bytes;
        }
    };
    /**
     * Passed as radii for path layers, so their corner sizes in geometry() come only from the
     * light offset.
     */
    private static final float[] ZERO_RADII = new float[8];
    /**
     * Returned by every geometry() call. Each caller must finish with it (key, bake) before the
     * next call.
     */
    private static final Geometry tmpGeometry = new Geometry();

    /**
     * Last key and entry per layer, so an unchanged layer skips the cache lookup. The held entry
     * stays usable even after the LRU evicts it.
     */
    private final long[] keys = new long[LAYERS];
    private final Entry[] entries = new Entry[LAYERS];
    /**
     * Remembers the tint per layer so a new PorterDuffColorFilter is built only when the RGB
     * changes.
     */
    private final int[] filterColors = new int[LAYERS];
    private final PorterDuffColorFilter[] filters = new PorterDuffColorFilter[LAYERS];
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Scratch output of fitRadii, read by drawLayer through geometry().
     */
    private final float[] radii = new float[8];
    private final Rect dst = new Rect();

    /**
     * Draws the rim for a rounded-rect shell.
     */
    public void draw(Canvas canvas, float left, float top, float right, float bottom, float[] shapeRadii, GlassRim rim, float alpha) {
        float w = right - left;
        float h = bottom - top;
        // Bounds under one pixel or a non-positive alpha draw nothing and bake nothing.
        if (w < 1f || h < 1f || alpha <= 0f) {
            return;
        }
        // shapeRadii needs eight values, an x/y pair per corner in Path.addRoundRect order. They
        // are scaled down to fit the bounds before any layer uses them.
        fitRadii(shapeRadii, w, h, radii);
        if (rim.hasRing()) {
            drawLayer(canvas, RING, left, top, right, bottom, rim, rim.ringColor, alpha);
        }
        if (rim.hasTop()) {
            drawLayer(canvas, TOP, left, top, right, bottom, rim, rim.topColor, alpha);
        }
        if (rim.hasBottom()) {
            drawLayer(canvas, BOTTOM, left, top, right, bottom, rim, rim.bottomColor, alpha);
        }
        if (rim.hasStroke()) {
            drawLayer(canvas, STROKE, left, top, right, bottom, rim, rim.strokeColor, alpha);
        }
    }

    /**
     * Draws the rim for an arbitrary vector {@code shape}. {@code shapeKey}
     * must change whenever the path changes.
     */
    public void drawPath(Canvas canvas, Path shape, long shapeKey, float left, float top, float right, float bottom, GlassRim rim, float alpha) {
        float w = right - left;
        float h = bottom - top;
        if (w < 1f || h < 1f || alpha <= 0f) {
            return;
        }
        if (rim.hasRing()) {
            drawPathLayer(canvas, RING, shape, shapeKey, left, top, right, bottom, rim, rim.ringColor, alpha);
        }
        if (rim.hasTop()) {
            drawPathLayer(canvas, TOP, shape, shapeKey, left, top, right, bottom, rim, rim.topColor, alpha);
        }
        if (rim.hasBottom()) {
            drawPathLayer(canvas, BOTTOM, shape, shapeKey, left, top, right, bottom, rim, rim.bottomColor, alpha);
        }
        if (rim.hasStroke()) {
            drawPathLayer(canvas, STROKE, shape, shapeKey, left, top, right, bottom, rim, rim.strokeColor, alpha);
        }
    }

    /**
     * The path itself is not hashed, so shapeKey, w and h are folded into the geometry key. left
     * and top are left out because the bake moves the path so (left, top) lands at (pad, pad).
     */
    private void drawPathLayer(Canvas canvas, int layer, Path shape, long shapeKey, float left, float top, float right, float bottom, GlassRim rim, int color, float alpha) {
        int w = Math.round(right - left);
        int h = Math.round(bottom - top);
        Geometry g = geometry(layer, rim, ZERO_RADII, w, h);
        long key = g.key();
        key = (key ^ shapeKey) * 1099511628211L;
        key = (key ^ w) * 1099511628211L;
        key = (key ^ h) * 1099511628211L;
        Entry entry = entries[layer];
        // A hit in the per-layer memo avoids the synchronized LruCache lookup on every frame.
        if (entry == null || keys[layer] != key) {
            entry = cache.get(key);
            if (entry == null) {
                entry = bakePath(layer, rim, g, shape, Math.round(left), Math.round(top), w, h);
                cache.put(key, entry);
            }
            keys[layer] = key;
            entries[layer] = entry;
        }
        // The bitmap is fetched or baked before this check, so a layer whose alpha rounds to zero
        // is still baked once.
        if (!setLayerPaint(layer, color, alpha)) {
            return;
        }
        canvas.drawBitmap(entry.bitmap, Math.round(left) - entry.pad, Math.round(top) - entry.pad, paint);
    }

    /** Returns false when the layer is invisible and should be skipped. */
    private boolean setLayerPaint(int layer, int color, float alpha) {
        // Forcing alpha to 0xFF makes the filter depend on RGB only. The colour's own alpha goes
        // into the paint instead: colour alpha 0x80 with alpha 0.5 gives round(128 * 0.5) = 64.
        int opaque = color | 0xFF000000;
        if (filters[layer] == null || filterColors[layer] != opaque) {
            filterColors[layer] = opaque;
            filters[layer] = new PorterDuffColorFilter(opaque, PorterDuff.Mode.SRC_IN);
        }
        paint.setColorFilter(filters[layer]);
        paint.setAlpha(Math.round(Color.alpha(color) * Math.min(1f, alpha)));
        return paint.getAlpha() > 0;
    }

    private static Entry bakePath(int layer, GlassRim rim, Geometry g, Path shape, int left, int top, int w, int h) {
        // The ring grows outward by ringWidth, so it needs that much margin plus two pixels; the
        // other layers stay inside the shape and need one pixel for antialiasing. For example,
        // ringWidth 1.5 gives pad 4.
        int pad = layer == RING ? (int) Math.ceil(rim.ringWidth) + 2 : 1;
        Bitmap bitmap = Bitmap.createBitmap(w + pad * 2, h + pad * 2, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        Path local = new Path(shape);
        // Moves the shape's bounds origin to (pad, pad) inside the bitmap.
        local.offset(pad - left, pad - top);

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xFFFFFFFF);
        c.save();
        if (layer == RING) {
            RectF e = new RectF(pad, pad, pad + w, pad + h);
            p.setStyle(Paint.Style.STROKE);
            // The stroke is centred on the outline at double width, and clipOut removes its inner
            // half. What remains is a band ringWidth wide outside the shape.
            p.setStrokeWidth(rim.ringWidth * 2f);
            p.setStrokeJoin(Paint.Join.ROUND);
            if (!rim.isEvenRing()) {
                p.setShader(ringSweep(rim, e));
            } else {
                // An even ring has one uniform alpha taken from ringSides, capped at fully opaque.
                p.setAlpha(Math.round(Math.min(1f, rim.ringSides) * 255));
            }
            clipOut(c, local);
            c.drawPath(local, p);
        } else if (layer == STROKE) {
            drawInnerStroke(c, local, rim.strokeWidth, p);
        } else {
            Path shifted = new Path(local);
            // The mask is the shape minus a copy shifted by the light offset, leaving a crescent
            // on the opposite side. With lightAngle 0, a top layer shifts down by topWidth and
            // leaves a band of that height along the top edge.
            shifted.offset(g.offsetX, g.offsetY);
            clipOut(c, shifted);
            c.drawPath(local, p);
        }
        c.restore();
        bitmap.prepareToDraw();
        // Path entries carry a bitmap and no NinePatch, since an arbitrary path cannot be
        // stretched by slices.
        return new Entry(null, bitmap, pad, bitmap.getByteCount());
    }

    /**
     * Clipping to the shape and stroking at twice the width keeps only the inner half, a band
     * exactly width wide inside the edge. save/restore confines the clip to this stroke.
     */
    private static void drawInnerStroke(Canvas c, Path shape, float width, Paint p) {
        c.save();
        c.clipPath(shape);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(2f * width);
        p.setStrokeJoin(Paint.Join.ROUND);
        c.drawPath(shape, p);
        c.restore();
    }

    @SuppressWarnings("deprecation")
    private static void clipOut(Canvas c, Path path) {
        // clipOutPath exists from API 26; earlier versions use the DIFFERENCE op, which gives the
        // same result.
        if (Build.VERSION.SDK_INT >= 26) {
            c.clipOutPath(path);
        } else {
            c.clipPath(path, Region.Op.DIFFERENCE);
        }
    }

    /**
     * Same lookup pattern as drawPathLayer, but the key comes from geometry alone, and a sliced
     * entry is stretched to any bounds that share its corners.
     */
    private void drawLayer(Canvas canvas, int layer, float left, float top, float right, float bottom, GlassRim rim, int color, float alpha) {
        int w = Math.round(right - left);
        int h = Math.round(bottom - top);
        Geometry g = geometry(layer, rim, radii, w, h);
        long key = g.key();
        Entry entry = entries[layer];
        if (entry == null || keys[layer] != key) {
            entry = cache.get(key);
            if (entry == null) {
                entry = bake(layer, rim, g);
                cache.put(key, entry);
            }
            keys[layer] = key;
            entries[layer] = entry;
        }

        int opaque = color | 0xFF000000;
        if (filters[layer] == null || filterColors[layer] != opaque) {
            filterColors[layer] = opaque;
            filters[layer] = new PorterDuffColorFilter(opaque, PorterDuff.Mode.SRC_IN);
        }
        paint.setColorFilter(filters[layer]);
        paint.setAlpha(Math.round(Color.alpha(color) * Math.min(1f, alpha)));
        // The baked bitmap has pad pixels around the shape, so the destination grows by pad on
        // every side to put the shape area exactly on the bounds.
        dst.set(Math.round(left) - entry.pad, Math.round(top) - entry.pad, Math.round(right) + entry.pad, Math.round(bottom) + entry.pad);
        entry.patch.draw(canvas, dst, paint);
    }

    /**
     * Scales all radii by one factor so the two radii on each side never exceed that side's
     * length. For example, with w 100 and top x-radii 80 and 60, the sum is 140 and the scale is
     * 100/140 ≈ 0.714. Negative radii become 0.
     */
    private static void fitRadii(float[] in, float w, float h, float[] out) {
        float scale = 1f;
        scale = fit(scale, w, in[0] + in[2]);
        scale = fit(scale, w, in[6] + in[4]);
        scale = fit(scale, h, in[1] + in[7]);
        scale = fit(scale, h, in[3] + in[5]);
        for (int i = 0; i < 8; i++) {
            out[i] = Math.max(0, in[i]) * scale;
        }
    }

    private static float fit(float scale, float side, float sum) {
        // Only ever lowers the scale, and takes the smallest ratio over all four sides.
        return sum > side && sum > 0 ? Math.min(scale, side / sum) : scale;
    }

    // --- geometry -----------------------------------------------------------

    private static final class Geometry {
        int layer;
        final int[] radii = new int[8];
        float offsetX, offsetY;
        int width, height;
        boolean sliceX, sliceY;
        int cornerL, cornerR, cornerT, cornerB;
        int ringWidth, angle, ringTop, ringBottom, ringSides, ringExp;

        /**
         * 64-bit FNV-1a style hash over every field that affects the baked pixels. Sliced sides
         * hash -1 instead of their size, so all bounds large enough to slice share one bitmap.
         */
        long key() {
            long k = 0xCBF29CE484222325L;
            k = mix(k, layer);
            for (int r : radii) {
                k = mix(k, r);
            }
            k = mix(k, Float.floatToIntBits(offsetX));
            k = mix(k, Float.floatToIntBits(offsetY));
            k = mix(k, sliceX ? -1 : width);
            k = mix(k, sliceY ? -1 : height);
            k = mix(k, ringWidth);
            k = mix(k, angle);
            k = mix(k, ringTop);
            k = mix(k, ringBottom);
            k = mix(k, ringSides);
            k = mix(k, ringExp);
            return k;
        }

        private static long mix(long k, int v) {
            return (k ^ v) * 1099511628211L;
        }
    }

    /**
     * Fills the shared geometry with quantized values: radii in quarter
     * pixels, widths in sixteenths, offsets in eighths.
     */
    private static Geometry geometry(int layer, GlassRim rim, float[] radii, int w, int h) {
        // Quantizing means nearby sizes and angles hash alike and reuse one bake. The returned
        // object is the shared scratch instance.
        Geometry g = tmpGeometry;
        g.layer = layer;
        for (int i = 0; i < 8; i++) {
            // For example, a radius of 10.3 px becomes 41 quarter pixels.
            g.radii[i] = Math.round(radii[i] * 4f);
        }
        float rad = (float) Math.toRadians(rim.lightAngle);
        float sa = (float) Math.sin(rad);
        float ca = (float) Math.cos(rad);
        if (layer == STROKE) {
            g.offsetX = 0;
            g.offsetY = 0;
            g.ringWidth = Math.round(rim.strokeWidth * 16f);   // sixteenths
            g.angle = 0;
            g.ringTop = 0;
            g.ringBottom = 0;
            g.ringSides = 0;
            g.ringExp = 0;
        } else if (layer == RING) {
            g.offsetX = 0;
            g.offsetY = 0;
            g.ringWidth = Math.round(rim.ringWidth * 16f); // sixteenths
            // Uneven rings depend on lightAngle, stored in half degrees. Even rings ignore it, so
            // angle and exponent are zeroed to keep their keys equal.
            g.angle = rim.isEvenRing() ? 0 : Math.round(rim.lightAngle * 2f);
            // Alpha factors are stored in thousandths.
            g.ringTop = Math.round(rim.ringTop * 1000f);
            g.ringBottom = Math.round(rim.ringBottom * 1000f);
            g.ringSides = Math.round(rim.ringSides * 1000f);
            g.ringExp = rim.isEvenRing() ? 0 : Math.round(rim.ringExp * 1000f);
        } else {
            // A positive t shifts the clip copy along the light direction and a negative t shifts
            // it against it, which moves the remaining band to the opposite edge.
            float t = layer == TOP ? rim.topWidth : -rim.bottomWidth;
            // For example, topWidth 1.5 at 30° gives sa 0.5 → 0.75 and ca ≈ 0.866 → 1.299, stored
            // as 10/8 = 1.25.
            g.offsetX = Math.round(sa * t * 8f) / 8f;   // eighth-pixel bins
            g.offsetY = Math.round(ca * t * 8f) / 8f;
            g.ringWidth = g.angle = g.ringTop = g.ringBottom = g.ringSides = g.ringExp = 0;
        }
        float ox = Math.abs(g.offsetX), oy = Math.abs(g.offsetY);
        // Each corner slice covers the largest radius on that side plus the shift, rounded up,
        // plus one pixel. For example, radius 12 with shift 0.75 gives ceil(12.75) + 1 = 14.
        g.cornerL = (int) Math.ceil(Math.max(radii[0], radii[6]) + ox) + 1;
        g.cornerR = (int) Math.ceil(Math.max(radii[2], radii[4]) + ox) + 1;
        g.cornerT = (int) Math.ceil(Math.max(radii[1], radii[3]) + oy) + 1;
        g.cornerB = (int) Math.ceil(Math.max(radii[5], radii[7]) + oy) + 1;
        // Slicing needs at least a two-pixel stretchable middle. With corners 14 and 14, any w ≥
        // 30 is baked at width 30.
        g.sliceX = w >= g.cornerL + g.cornerR + 2;
        g.sliceY = h >= g.cornerT + g.cornerB + 2;
        g.width = g.sliceX ? g.cornerL + g.cornerR + 2 : w;
        g.height = g.sliceY ? g.cornerT + g.cornerB + 2 : h;
        return g;
    }

    // --- baking -------------------------------------------------------------

    private static Entry bake(int layer, GlassRim rim, Geometry g) {
        // Uses the same padding rule as bakePath.
        int pad = layer == RING ? (int) Math.ceil(rim.ringWidth) + 2 : 1;
        int bw = g.width + pad * 2;
        int bh = g.height + pad * 2;
        Bitmap bitmap = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);

        RectF e = new RectF(pad, pad, g.width + pad, g.height + pad);
        float[] radii = new float[8];
        for (int i = 0; i < 8; i++) {
            // Baking from the quantized radii keeps every input that maps to the same key
            // pixel-identical.
            radii[i] = g.radii[i] / 4f;   // quantized → baked radius
        }
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xFFFFFFFF);

        if (layer == RING) {
            float rw = rim.ringWidth;
            RectF ring = new RectF(e);
            // The outline is pushed out by half the ring width, and rounded corners grow by the
            // same amount while square ones stay square. A stroke of width rw centred on it then
            // spans exactly from the shape edge to rw outside it.
            ring.inset(-rw / 2f, -rw / 2f);
            float[] ringRadii = new float[8];
            for (int i = 0; i < 8; i++) {
                float r = radii[i];
                ringRadii[i] = r > 0 ? radii[i] + rw / 2f : 0f;
            }
            Path path = new Path();
            path.addRoundRect(ring, ringRadii, Path.Direction.CW);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(rw);
            if (!rim.isEvenRing()) {
                p.setShader(ringSweep(rim, e));
            } else {
                p.setAlpha(Math.round(Math.min(1f, rim.ringSides) * 255));
            }
            c.drawPath(path, p);
        } else if (layer == STROKE) {
            Path shape = new Path();
            shape.addRoundRect(e, radii, Path.Direction.CW);
            drawInnerStroke(c, shape, rim.strokeWidth, p);
        } else {
            Path shape = new Path();
            shape.addRoundRect(e, radii, Path.Direction.CW);
            Path shifted = new Path();
            shifted.addRoundRect(e.left + g.offsetX, e.top + g.offsetY, e.right + g.offsetX, e.bottom + g.offsetY,
                    radii, Path.Direction.CW);
            c.save();
            if (Build.VERSION.SDK_INT >= 26) {
                c.clipOutPath(shifted);
            } else {
                c.clipPath(shifted, Region.Op.DIFFERENCE);
            }
            c.drawPath(shape, p);
            c.restore();
        }
        bitmap.prepareToDraw();

        // The stretch band starts just after the left and top corner slices: two pixels when
        // sliced, or a single centre pixel otherwise. When not sliced, the bitmap is already full
        // size, so drawing stretches nothing.
        int x1 = pad + (g.sliceX ? g.cornerL : g.width / 2);
        int y1 = pad + (g.sliceY ? g.cornerT : g.height / 2);
        byte[] chunk = NinePatchBuilder.createNinePatchChunk(x1, x1 + (g.sliceX ? 2 : 1), y1, y1 + (g.sliceY ? 2 : 1), 0, 0, 0, 0, 1).array();
        return new Entry(new NinePatch(bitmap, chunk, null), null, pad, bitmap.getByteCount());
    }

    // Ring alpha around the shape: alpha = edge + (sides - edge) * |cos(theta)| ^ ringExp,
    // where edge is ringTop on the upper half and ringBottom on the lower half.
    private static SweepGradient ringSweep(GlassRim rim, RectF e) {
        // Uses 73 stops, one every 5°. The last stop at 360° repeats the first to close the sweep.
        int steps = 72;
        int[] colors = new int[steps + 1];
        float[] positions = new float[steps + 1];
        for (int i = 0; i <= steps; i++) {
            double th = Math.toRadians(i * (360.0 / steps));
            float k = (float) Math.pow(Math.abs(Math.cos(th)), rim.ringExp);
            // Android's y axis points down, so a negative sine is the upper half of the sweep. At
            // 0° cos is 1 and alpha equals ringSides; at 90° with ringExp > 0, k is 0 and alpha
            // equals ringBottom.
            float edge = Math.sin(th) < 0 ? rim.ringTop : rim.ringBottom;
            float a = Math.max(0f, Math.min(1f, edge + (rim.ringSides - edge) * k));
            colors[i] = (Math.round(a * 255) << 24) | 0x00FFFFFF;
            positions[i] = i / (float) steps;
        }
        SweepGradient sweep = new SweepGradient(0, 0, colors, positions);
        Matrix m = new Matrix();
        // Rotates the pattern against the light angle, stretches x by the aspect ratio so the
        // sweep follows the rect's proportions, then centres it on the rect.
        m.setRotate(-rim.lightAngle);
        m.postScale(e.width() / Math.max(1f, e.height()), 1f);
        m.postTranslate(e.centerX(), e.centerY());
        sweep.setLocalMatrix(m);
        return sweep;
    }

    /**
     * Holds a patch for rounded-rect bakes or a bitmap for path bakes, never both. pad places it
     * relative to the bounds, and bytes feeds the cache's sizeOf.
     */
    private static final class Entry {
        final NinePatch patch;
        final Bitmap bitmap;
        final int pad;
        final int bytes;

        Entry(NinePatch patch, Bitmap bitmap, int pad, int bytes) {
            this.patch = patch;
            this.bitmap = bitmap;
            this.pad = pad;
            this.bytes = bytes;
        }
    }
}
