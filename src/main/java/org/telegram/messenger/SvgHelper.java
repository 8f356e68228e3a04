/*
 * Streams an SVG through a pull parser and fills its shapes into an ALPHA_8 bitmap. The svg start
 * tag sizes the bitmap and sets a view-box-to-pixel matrix on the canvas, so later path and rect
 * tags are drawn through it with an opaque default paint and only their coverage survives; shapes
 * met before that tag are skipped. Each rect also yields a copy of the matrix and its mapped
 * bounds, which are returned with the bitmap in an SvgResult.
 */
package org.telegram.messenger;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Xml;

import androidx.core.graphics.PathParser;

import org.telegram.utils.wallpaper.WallpaperGiftPatternPosition;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Rasterizes the filled shapes of an SVG pattern (path and rect elements) into an ALPHA_8 mask.
 * Rect elements are also reported as the places where gifts sit in the pattern, in mask pixels.
 */
public class SvgHelper {

    public enum ScaleMode {
        /** The SVG is scaled to the width; the height follows its aspect ratio. */
        ByWidth,
        /** The SVG is stretched to width x height. */
        Fill
    }

    public static class SvgResult {
        private final Bitmap bitmap;
        private final List<WallpaperGiftPatternPosition> giftPatternPositions;

        SvgResult(Bitmap bitmap, List<WallpaperGiftPatternPosition> giftPatternPositions) {
            this.bitmap = bitmap;
            this.giftPatternPositions = giftPatternPositions;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public List<WallpaperGiftPatternPosition> getGiftPatternPositions() {
            return giftPatternPositions;
        }
    }

    /** The mask, or null when the stream holds no SVG with a size. */
    public static SvgResult getMask(InputStream in, int width, int height, ScaleMode scaleMode) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        Canvas canvas = null;
        Bitmap bitmap = null;
        Matrix scale = new Matrix();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ArrayList<WallpaperGiftPatternPosition> positions = new ArrayList<>();
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if ("svg".equals(name)) {
                float[] box = viewBox(parser);
                // A view box without a positive width and height ends the parse with null.
                if (box == null || box[2] <= 0 || box[3] <= 0) {
                    return null;
                }
                // For a 200 by 100 view box and width 400, ByWidth gives sx = sy = 2 and a 400 by
                // 200 mask, while Fill with height 300 gives sy = 3 and a 400 by 300 mask.
                float sx = width / box[2], sy = scaleMode == ScaleMode.ByWidth ? sx : height / box[3];
                bitmap = Bitmap.createBitmap(width, Math.max(1, Math.round(box[3] * sy)), Bitmap.Config.ALPHA_8);
                canvas = new Canvas(bitmap);
                scale.setScale(sx, sy);
                // The shift applies before the scale, so the view box origin lands on pixel 0,0: x
                // maps to (x - minX) * sx.
                scale.preTranslate(-box[0], -box[1]);
                canvas.concat(scale);
            } else if (canvas != null && "path".equals(name)) {
                String d = parser.getAttributeValue(null, "d");
                Path path = d != null ? PathParser.createPathFromPathData(d) : null;
                if (path != null) {
                    canvas.drawPath(path, paint);
                }
            } else if (canvas != null && "rect".equals(name)) {
                // Missing attributes read as 0, so a rect without width or height draws nothing
                // but is still reported.
                RectF rect = new RectF(number(parser, "x"), number(parser, "y"), 0, 0);
                rect.right = rect.left + number(parser, "width");
                rect.bottom = rect.top + number(parser, "height");
                canvas.drawRect(rect, paint);
                WallpaperGiftPatternPosition position = new WallpaperGiftPatternPosition();
                position.matrix.set(scale);
                // With scale 2 and origin 0, a rect at x 10, y 20 with width 30 and height 40 maps
                // to 20, 40, 80, 120.
                scale.mapRect(position.rect, rect);
                positions.add(position);
            }
        }
        return bitmap == null ? null : new SvgResult(bitmap, positions);
    }

    /**
     * Exactly four parts, split on spaces or commas, are needed; otherwise the width and height
     * attributes are used with origin 0. A part that is not a number throws out of getMask.
     */
    private static float[] viewBox(XmlPullParser parser) {
        String box = parser.getAttributeValue(null, "viewBox");
        if (box != null) {
            String[] parts = box.trim().split("[\\s,]+");
            if (parts.length == 4) {
                return new float[]{Float.parseFloat(parts[0]), Float.parseFloat(parts[1]), Float.parseFloat(parts[2]), Float.parseFloat(parts[3])};
            }
        }
        return new float[]{0, 0, number(parser, "width"), number(parser, "height")};
    }

    private static float number(XmlPullParser parser, String attribute) {
        String value = parser.getAttributeValue(null, attribute);
        if (value == null) {
            return 0;
        }
        try {
            // Every character except digits, dot, e, E, plus and minus is stripped first, so
            // 12.5px reads as 12.5; whatever still fails to parse gives 0.
            return Float.parseFloat(value.replaceAll("[^0-9.eE+-]", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
