/*
 * Replays a WidgetDisplayList command stream onto an Android Canvas, turning each command's
 * operands into Paint, Path, Shader and Matrix calls. paint walks the commands in order through
 * one cursor, so each command must consume all of its operands even when it draws nothing. Scope
 * commands push a canvas save onto a fixed stack of MAX_DEPTH entries and note whether they opened
 * a transform or a shadow; closing commands pop that save, drop the transform count or restore the
 * outer shadow. The paint, rect, path and shadow fields are reused from command to command, so
 * each draw through the shared paint resets it first.
 */
package org.telegram.utils.twidget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;

import org.json.JSONArray;

import java.util.Arrays;

/**
 * Draws a widget display list (see WidgetDisplayList.toJson for the layout of each command) on a
 * canvas in logical units. Commands 9, 10, 12, 14, 15 and 17 open a scope that lasts until the
 * next 13 or 16; a command's own clip prefix applies to that command only.
 */
final class WidgetSandboxPainter {
    /**
     * Looks up fonts, images and canvases by the ids in the commands; a null or recycled bitmap
     * makes the command draw nothing.
     */
    interface Resources {
        Paint font(int id);
        Paint deviceFont(int id);
        Bitmap image(int id);
        Bitmap canvas(int id);
    }

    /**
     * Caps the scope stack; scopes nested deeper than this get no recorded save.
     */
    private static final int MAX_DEPTH = 64;

    /**
     * Reused for each shape, gradient and image, so callers reset it before setting colour, shader
     * or shadow.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF rect = new RectF();
    private final RectF clip = new RectF();
    private final RectF visible = new RectF();
    private final float[] radii = new float[8];
    private final float[] values = new float[8];
    private final Path path = new Path();
    private final Matrix matrix = new Matrix();
    /**
     * Canvas save counts of the open scopes, popped by commands 13 and 16 with restoreToCount.
     */
    private final int[] saves = new int[MAX_DEPTH];
    /** Kind of each open scope: 1 = transform, 2 = shadow, 0 = other. */
    private final byte[] scopes = new byte[MAX_DEPTH];
    /** Shadow in effect outside each open shadow scope (color, then x, y, blur). */
    private final int[] outerShadowColor = new int[MAX_DEPTH];
    /**
     * Three floats per depth: x, y, blur, next to outerShadowColor at the same depth.
     */
    private final float[] outerShadow = new float[MAX_DEPTH * 3];
    /**
     * Frame size in pixels, set by beginFrame and used for commands that carry no rect.
     */
    private int widthPx, heightPx;
    /** Shadow of the innermost shadow scope, applied to the shapes drawn inside it. */
    private int shadowColor;
    /**
     * A shadowColor of 0 means no shadow is applied in plain.
     */
    private float shadowX, shadowY, shadowBlur;

    /**
     * Must run before paint for each frame so a shadow left open by the previous frame is cleared.
     */
    void beginFrame(int widthPx, int heightPx) {
        this.widthPx = widthPx;
        this.heightPx = heightPx;
        shadowColor = 0;
    }

    /** Visible rect (left, top, right, bottom) is in logical units; untransformed commands outside it are skipped. */
    void paint(Canvas canvas, WidgetDisplayList list, Resources res, float density,
            float left, float top, float right, float bottom) {
        // Used only to skip commands that are not under any transform, so the rect is compared in
        // the same logical units.
        visible.set(left, top, right, bottom);
        WidgetDisplayList.Cursor c = list.cursor();
        int depth = 0;
        int transformed = 0;
        // Scope kinds are cleared each call so a stale transform or shadow mark cannot be popped.
        Arrays.fill(scopes, (byte) 0);
        // Everything saved by this call is undone back to this count in the finally block.
        int base = canvas.save();
        try {
            for (int n = 0; n < list.count; n++) {
                int head = c.i();
                // The low 8 bits hold the command kind and the higher bits its presence flags.
                int kind = head & 0xff;
                int present = head >>> 8;
                boolean hasRect = (present & WidgetDisplayList.HAS_RECT) != 0;
                boolean hasRadii = (present & WidgetDisplayList.HAS_RADII) != 0;
                boolean hasClip = (present & WidgetDisplayList.HAS_CLIP) != 0;
                // Without a rect a command covers the whole frame in logical units, e.g. 1080 px
                // at density 2.5 gives a width of 432.
                if (hasRect) c.rect(rect); else rect.set(0, 0, widthPx / density, heightPx / density);
                if (hasRadii) c.floats(radii, 8);
                if (hasClip) c.rect(clip);
                // Skipping is turned off inside any transform, because there the rect's
                // coordinates are no longer in the visible rect's space.
                boolean skip = transformed == 0 && hasRect && !RectF.intersects(rect, visible);
                int restore = -1;
                // The clip prefix only wraps drawing kinds; the scope commands 9, 10, 12 and up
                // read it but do not apply it.
                if (hasClip && (kind < 9 || kind == 11)) {
                    restore = canvas.save();
                    canvas.clipRect(clip);
                }
                switch (kind) {
                    case 0: case 2: {
                        // The operand is read before the skip test so the cursor stays aligned
                        // with the next command.
                        int color = c.i();
                        if (skip) break;
                        plain(color, Paint.Style.FILL, 0);
                        shape(canvas, kind == 2, hasRadii);
                        break;
                    }
                    case 1: case 3: {
                        int color = c.i();
                        float width = c.f();
                        if (skip) break;
                        plain(color, Paint.Style.STROKE, width);
                        shape(canvas, kind == 3, hasRadii);
                        break;
                    }
                    case 4: {
                        int color = c.i();
                        int font = c.i();
                        float x = c.f();
                        float y = c.f();
                        String text = list.string(c.i());
                        // Text has no skip test; it draws whenever a device font exists and the
                        // string is non-empty.
                        Paint device = res.deviceFont(font);
                        if (device == null || text.isEmpty()) break;
                        // Text is shaped with the device-size font and drawn in device pixels, so
                        // glyphs are not scaled up from the logical size.
                        int count = canvas.save();
                        // With density 3, a logical x of 10 is drawn at 30 device pixels under a
                        // 1/3 scale, landing back on 10 logical units.
                        canvas.scale(1f / density, 1f / density);
                        // The device font Paint belongs to the resources, so its colour is put
                        // back after drawing.
                        int was = device.getColor();
                        device.setColor(color);
                        canvas.drawText(text, x * density, y * density, device);
                        device.setColor(was);
                        canvas.restoreToCount(count);
                        break;
                    }
                    case 5: {
                        int isCanvas = c.i();
                        int id = c.i();
                        if (skip) break;
                        // A nonzero flag picks a canvas bitmap, otherwise an image, both looked up
                        // by the same id.
                        Bitmap bitmap = isCanvas != 0 ? res.canvas(id) : res.image(id);
                        if (bitmap == null || bitmap.isRecycled()) break;
                        paint.reset();
                        // Reset drops any shadow or shader from earlier commands; the flags are
                        // set again because reset clears them.
                        paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                        if (hasRadii) {
                            int count = canvas.save();
                            roundRect(rect);
                            // Rounded images are clipped to the rounded path rather than drawn
                            // with a rounded shape.
                            canvas.clipPath(path);
                            canvas.drawBitmap(bitmap, null, rect, paint);
                            canvas.restoreToCount(count);
                        } else {
                            canvas.drawBitmap(bitmap, null, rect, paint);
                        }
                        break;
                    }
                    case 6: case 7: case 8: {
                        // The four geometry values and the stops are read before the skip test so
                        // the cursor advances.
                        c.floats(values, 4);
                        Shader shader = gradient(kind, values, readStops(c));
                        if (skip || shader == null) break;
                        paint.reset();
                        paint.setAntiAlias(true);
                        paint.setShader(shader);
                        shape(canvas, false, hasRadii);
                        break;
                    }
                    case 9: {
                        boolean has = c.i() != 0;
                        // Past MAX_DEPTH the save is not recorded; the final restoreToCount(base)
                        // still undoes it.
                        if (depth < MAX_DEPTH) saves[depth++] = canvas.save();
                        if (has) {
                            readPath(c, path);
                            canvas.clipPath(path);
                        }
                        break;
                    }
                    case 10: {
                        if (depth < MAX_DEPTH) saves[depth++] = canvas.save();
                        if (hasRadii) {
                            roundRect(rect);
                            canvas.clipPath(path);
                        } else {
                            canvas.clipRect(rect);
                        }
                        break;
                    }
                    case 11: {
                        // A zero flag means the command carries no path data to read.
                        if (c.i() == 0) break;
                        readPath(c, path);
                        svg(canvas, c, skip);
                        break;
                    }
                    case 12: {
                        // Six matrix values, then opacity, then one int that is read only to keep
                        // the cursor aligned.
                        c.floats(values, 6);
                        float opacity = c.f();
                        c.i();
                        // Opacity below 1 opens an alpha layer, e.g. 0.5 gives alpha 128;
                        // otherwise a plain save suffices.
                        int count = opacity < 1f
                                ? canvas.saveLayerAlpha(null, Math.max(0, Math.round(opacity * 255)))
                                : canvas.save();
                        if (depth < MAX_DEPTH) {
                            scopes[depth] = 1;
                            saves[depth++] = count;
                        }
                        // CSS matrix(a, b, c, d, e, f).
                        matrix.setValues(new float[]{values[0], values[2], values[4], values[1], values[3], values[5], 0, 0, 1});
                        canvas.concat(matrix);
                        // While this is above zero, no command is skipped by the visible-rect
                        // test.
                        transformed++;
                        break;
                    }
                    case 13: case 16: {
                        // A close with no open scope is ignored rather than popping below the base
                        // save.
                        if (depth > 0) {
                            canvas.restoreToCount(saves[--depth]);
                            // Closing a transform scope lets the visible-rect test apply again
                            // once no transform is left open.
                            if (scopes[depth] == 1 && transformed > 0) transformed--;
                            if (scopes[depth] == 2) {
                                // Closing a shadow scope brings back the shadow that was in effect
                                // outside it.
                                shadowColor = outerShadowColor[depth];
                                shadowX = outerShadow[depth * 3];
                                shadowY = outerShadow[depth * 3 + 1];
                                shadowBlur = outerShadow[depth * 3 + 2];
                            }
                            scopes[depth] = 0;
                        }
                        break;
                    }
                    case 14: {
                        // Reads a colour, four floats of which x, y and blur are used, and one
                        // more int kept only for alignment.
                        int color = c.i();
                        c.floats(values, 4);
                        c.i();
                        if (depth < MAX_DEPTH) {
                            scopes[depth] = 2;
                            // Saves the outer shadow at this depth so the matching close can
                            // restore it.
                            outerShadowColor[depth] = shadowColor;
                            outerShadow[depth * 3] = shadowX;
                            outerShadow[depth * 3 + 1] = shadowY;
                            outerShadow[depth * 3 + 2] = shadowBlur;
                            saves[depth++] = canvas.save();
                        }
                        shadowColor = color;
                        shadowX = values[0];
                        shadowY = values[1];
                        shadowBlur = values[2];
                        break;
                    }
                    case 15: case 17: {
                        // k filters of five values each: a type, three floats and an int, all read
                        // so the cursor stays aligned.
                        int k = c.count(WidgetDisplayList.MAX_FILTERS, 5);
                        float opacity = 1f;
                        for (int j = 0; j < k; j++) {
                            int type = c.i();
                            float a = c.f();
                            c.f();
                            c.f();
                            c.i();
                            // Type 1 is opacity; the others need the engine's filter shaders.
                            if (type == 1) opacity *= Math.max(0f, Math.min(1f, a));
                        }
                        int count = opacity < 1f
                                ? canvas.saveLayerAlpha(null, Math.round(opacity * 255))
                                : canvas.save();
                        if (depth < MAX_DEPTH) saves[depth++] = count;
                        break;
                    }
                    default:
                        break;
                }
                // Undoes the per-command clip once the command has drawn.
                if (restore >= 0) canvas.restoreToCount(restore);
            }
        } finally {
            // Restores the caller's canvas state even if scopes were left open or a read threw.
            canvas.restoreToCount(base);
        }
    }

    private void plain(int color, Paint.Style style, float width) {
        paint.reset();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStyle(style);
        paint.setStrokeWidth(width);
        if (shadowColor != 0) {
            // The blur value is halved for the radius; the 0.01 floor keeps the layer, since a
            // zero radius would remove the shadow.
            paint.setShadowLayer(Math.max(0.01f, shadowBlur / 2f), shadowX, shadowY, shadowColor);
        }
    }

    private void shape(Canvas canvas, boolean oval, boolean hasRadii) {
        // An oval ignores radii and fills the whole rect.
        if (oval) {
            canvas.drawOval(rect, paint);
        } else if (hasRadii) {
            roundRect(rect);
            canvas.drawPath(path, paint);
        } else {
            canvas.drawRect(rect, paint);
        }
    }

    private void roundRect(RectF r) {
        path.rewind();
        // Uses the eight radii as x and y pairs for each corner.
        path.addRoundRect(r, radii, Path.Direction.CW);
    }

    private static Object[] readStops(WidgetDisplayList.Cursor c) {
        // Each stop is a position and a colour; positions are clamped to 0–1 as they are read.
        int n = c.count(WidgetDisplayList.MAX_STOPS, 2);
        float[] positions = new float[n];
        int[] colors = new int[n];
        for (int k = 0; k < n; k++) {
            positions[k] = Math.max(0f, Math.min(1f, c.f()));
            colors[k] = c.i();
        }
        return new Object[]{colors, positions};
    }

    /** 6 = linear (x0, y0, x1, y1), 7 = radial (cx, cy, r), 8 = conic (cx, cy, start angle in radians). */
    private static Shader gradient(int kind, float[] a, Object[] stops) {
        int[] colors = (int[]) stops[0];
        float[] positions = (float[]) stops[1];
        // No stops draws nothing; a single colour becomes a flat two-stop gradient because Android
        // gradients need at least two colours.
        if (colors.length == 0) return null;
        if (colors.length == 1) {
            colors = new int[]{colors[0], colors[0]};
            positions = new float[]{0, 1};
        }
        if (kind == 6) return new LinearGradient(a[0], a[1], a[2], a[3], colors, positions, Shader.TileMode.CLAMP);
        // A radius of zero or less gives no shader, since RadialGradient rejects such a radius.
        if (kind == 7) return a[2] > 0 ? new RadialGradient(a[0], a[1], a[2], colors, positions, Shader.TileMode.CLAMP) : null;
        SweepGradient sweep = new SweepGradient(a[0], a[1], colors, positions);
        Matrix rotate = new Matrix();
        // The start angle is turned from radians into degrees around the centre, e.g. π/2 rotates
        // the sweep by 90°.
        rotate.setRotate((float) Math.toDegrees(a[2]), a[0], a[1]);
        sweep.setLocalMatrix(rotate);
        return sweep;
    }

    private static void readPath(WidgetDisplayList.Cursor c, Path into) {
        // The op count, point count and op table are read first, then all point values at once.
        int ops = c.count(WidgetDisplayList.MAX_PATH_OPS, 0);
        int points = c.count(WidgetDisplayList.MAX_PATH_OPS * 6, 1);
        int start = c.ops(ops);
        float[] v = new float[points];
        c.floats(v, points);
        into.rewind();
        int a = 0;
        for (int k = 0; k < ops; k++) {
            int op = c.op(start, k);
            int need = op == 0 || op == 1 ? 2 : op == 2 ? 4 : op == 3 ? 6 : 0;
            // Stops at the first op whose points are missing, e.g. a cubic needing 6 values when
            // only 4 remain.
            if (a + need > points) break;
            switch (op) {
                case 0: into.moveTo(v[a], v[a + 1]); break;
                case 1: into.lineTo(v[a], v[a + 1]); break;
                case 2: into.quadTo(v[a], v[a + 1], v[a + 2], v[a + 3]); break;
                case 3: into.cubicTo(v[a], v[a + 1], v[a + 2], v[a + 3], v[a + 4], v[a + 5]); break;
                case 4: into.close(); break;
            }
            a += need;
        }
        // The trailing int picks even-odd filling when nonzero, nonzero winding otherwise.
        into.setFillType(c.i() != 0 ? Path.FillType.EVEN_ODD : Path.FillType.WINDING);
    }

    private void svg(Canvas canvas, WidgetDisplayList.Cursor c, boolean skip) {
        // Bit 1 means a fill follows and bit 2 a stroke; both may be present, fill first.
        int flags = c.i();
        if ((flags & 1) != 0) {
            // 0 is a solid colour, 1 a linear gradient, any other value a radial one.
            int g = c.i();
            paint.reset();
            paint.setAntiAlias(true);
            if (g == 0) {
                paint.setColor(c.i());
            } else {
                float[] a = new float[7];
                // Seven floats are read for the gradient though only the first four or three are
                // used.
                c.floats(a, 7);
                paint.setShader(gradient(g == 1 ? 6 : 7, a, readStops(c)));
            }
            // A gradient that yields no shader draws no fill.
            if (!skip && (g == 0 || paint.getShader() != null)) canvas.drawPath(path, paint);
        }
        if ((flags & 2) != 0) {
            int color = c.i();
            int g = c.i();
            Shader shader = null;
            if (g != 0) {
                float[] a = new float[7];
                c.floats(a, 7);
                shader = gradient(g == 1 ? 6 : 7, a, readStops(c));
            }
            float width = c.f();
            int cap = c.i();
            int join = c.i();
            float miter = c.f();
            int dashes = c.count(WidgetDisplayList.MAX_DASHES, 1);
            float[] dash = new float[dashes];
            c.floats(dash, dashes);
            float offset = c.f();
            // The stroke goes through plain, so it also carries the current shadow.
            plain(color, Paint.Style.STROKE, width);
            paint.setShader(shader);
            paint.setStrokeCap(cap == 1 ? Paint.Cap.ROUND : cap == 2 ? Paint.Cap.SQUARE : Paint.Cap.BUTT);
            paint.setStrokeJoin(join == 1 ? Paint.Join.ROUND : join == 2 ? Paint.Join.BEVEL : Paint.Join.MITER);
            if (miter > 0) paint.setStrokeMiter(miter);
            // DashPathEffect needs an even count, so an odd list is doubled, e.g. [4, 2, 1]
            // becomes [4, 2, 1, 4, 2, 1].
            if (dashes >= 2) paint.setPathEffect(new android.graphics.DashPathEffect(dash.length % 2 == 0 ? dash : twice(dash), offset));
            if (!skip) canvas.drawPath(path, paint);
        }
    }

    private static float[] twice(float[] dash) {
        // Holds two copies of the input back to back.
        float[] out = new float[dash.length * 2];
        System.arraycopy(dash, 0, out, 0, dash.length);
        System.arraycopy(dash, 0, out, dash.length, dash.length);
        return out;
    }

    /** Reads count numbers of a JSON array into out; missing entries (or a null array) read as 0. */
    static void floats(JSONArray array, float[] out, int count) {
        // out must hold at least count entries.
        for (int i = 0; i < count; i++) {
            out[i] = array == null ? 0f : (float) array.optDouble(i, 0);
        }
    }
}
