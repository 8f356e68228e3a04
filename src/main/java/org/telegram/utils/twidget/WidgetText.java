/*
 * Turns a JSON array of positioned text runs into paragraphs of lines with per-character x
 * positions, and exposes each paragraph as an android.text.Layout for hit-testing and selection.
 * parse splits the runs into groups of adjacent entries sharing the same first value. paragraph()
 * then builds a Paragraph from each group, stacking runs into lines by their vertical centre and
 * measuring characters with the Paint that Fonts supplies. Paragraph.layout() wraps the result in
 * ParagraphLayout, which answers line, offset and x queries from the stored arrays and draws
 * nothing.
 */
package org.telegram.utils.twidget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.Layout;
import android.text.TextPaint;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Positional rich text built from JSON text runs, grouped into paragraphs.
 */
public final class WidgetText {
    /**
     * Shared paint handed to every ParagraphLayout only to satisfy the Layout constructor; nothing
     * is ever drawn with it.
     */
    private static final TextPaint PAINT = new TextPaint();

    public final ArrayList<Paragraph> paragraphs;

    private WidgetText(ArrayList<Paragraph> paragraphs) {
        this.paragraphs = paragraphs;
    }

    public static final class Paragraph {
        /**
         * Concatenation of all lines, separators included; offsets count UTF-16 chars, so a
         * surrogate pair takes two slots, each with its own entry in xs.
         */
        final String text; // surrogate-based indexing
        public final int left, top, width, height; // bounding box in px

        // per-line: [start..end) into text, and per-char left edges (+1 right edge at [count])
        final int[] lineStart; // len = lines + 1
        /**
         * lineTop[i] is the top of line i relative to top, made non-decreasing; the extra last
         * entry is the paragraph bottom and equals height.
         */
        final int[] lineTop; // len = lines + 1
        /**
         * xs[i] holds one left edge per char of line i plus the line's right edge, all relative to
         * left, so its length is the line's char count plus one.
         */
        final float[][] xs;
        private Layout layout;

        Paragraph(String text, int left, int top, int width, int height, int[] lineStart, int[] lineTop, float[][] xs) {
            this.text = text;
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
            this.lineStart = lineStart;
            this.lineTop = lineTop;
            this.xs = xs;
        }

        /**
         * Built on the first call and reused afterwards.
         */
        public Layout layout() {
            if (layout == null) layout = new ParagraphLayout(this);
            return layout;
        }
    }

    /**
     * Line being assembled: text and xs grow in step, one x per appended char, including inserted
     * spaces and newlines.
     */
    private static final class Line {
        final StringBuilder text = new StringBuilder();
        final ArrayList<Float> xs = new ArrayList<>();

        /**
         * right is the furthest x reached so far; top and bottom start at the extreme floats so
         * the first run's min and max replace them.
         */
        float right;
        float top = Float.MAX_VALUE;
        float bottom = -Float.MAX_VALUE;
    }

    /**
     * Maps a run's font id to a Paint used to measure character widths; a null result makes the
     * run's characters spread evenly across its width.
     */
    interface Fonts {
        Paint deviceFont(int id);
    }

    /**
     * Returns null when the array is empty or no group yields a paragraph. Grouping only joins
     * adjacent runs, so ids A, A, B, A give three paragraphs, not two.
     */
    static WidgetText parse(
        String json,
        Fonts fonts,
        float density
    ) throws Exception {
        final JSONArray runs = new JSONArray(json);
        if (runs.length() == 0) return null;

        final ArrayList<Paragraph> paragraphs = new ArrayList<>();
        for (int start = 0; start < runs.length(); ) {
            final int id = runs.getJSONArray(start).optInt(0);
            int stop = start;

            while (stop < runs.length() && runs.getJSONArray(stop).optInt(0) == id) stop++;

            final Paragraph paragraph = paragraph(runs, start, stop, fonts, density);
            if (paragraph != null) paragraphs.add(paragraph);

            start = stop;
        }

        return paragraphs.isEmpty() ? null : new WidgetText(paragraphs);
    }

    /**
     * Run fields read here: 1 and 2 origin, 3 and 4 size, 6 font id, 7 letter spacing, 8 word
     * spacing, 9 text, 10 an optional six-value matrix; lengths are multiplied by density. Returns
     * null if no run produced a line.
     */
    private static Paragraph paragraph(
        JSONArray runs,
        int startRun,
        int stopRun,
        Fonts fonts,
        float density
    ) throws Exception {
        final ArrayList<Line> lines = new ArrayList<>();

        Line current = null;

        float left = Float.MAX_VALUE, top = Float.MAX_VALUE;
        float right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;

        // Width buffer reused across runs and grown only when a run's text is longer than it.
        float[] buffer = new float[64];

        for (int r = startRun; r < stopRun; r++) {
            final JSONArray run = runs.getJSONArray(r);

            float ox = (float) run.optDouble(1) * density;
            float oy = (float) run.optDouble(2) * density;

            float width = (float) run.optDouble(3) * density;
            float height = (float) run.optDouble(4) * density;
            float letterSpacing = (float) run.optDouble(7) * density;
            float wordSpacing = (float) run.optDouble(8) * density;

            final String text = run.optString(9);
            // Runs with empty text are dropped unless they also have no size, because sizeless
            // runs act as line breaks below.
            if (text.isEmpty() && !(width <= 0 && height <= 0)) continue;

            float scale = 1f;

            final JSONArray matrix = run.optJSONArray(10);
            // Only an axis-aligned matrix with positive scales is applied, as x' = a*x + e and y'
            // = d*y + f; e.g. a = 2, x = 10, e = 5 at density 1 gives 25. The scale a also scales
            // spacing and measured glyph widths; any other matrix is ignored.
            if (matrix != null && matrix.length() == 6
                && Math.abs(matrix.optDouble(1)) < 1e-4
                && Math.abs(matrix.optDouble(2)) < 1e-4
                && matrix.optDouble(0) > 0
                && matrix.optDouble(3) > 0) {
                final float af = (float) matrix.optDouble(0);
                final float df = (float) matrix.optDouble(3);

                ox = af * ox + (float) matrix.optDouble(4) * density;
                oy = (float) matrix.optDouble(5) * density + df * oy;

                width *= af;
                height *= df;

                letterSpacing *= af;
                wordSpacing *= af;

                scale = af;
            }

            // A sizeless run ends the current line with a newline whose x is the line's right
            // edge, and the next run then opens a new line.
            if (width <= 0 && height <= 0) {
                if (current != null) {
                    current.text.append('\n');
                    current.xs.add(current.right);
                    current = null;
                }
                continue;
            }

            // A run joins the current line when its vertical centre lies within the line's top and
            // bottom so far: a line spanning 100 to 120 accepts a run at y 105 with height 20
            // (centre 115) but not one at y 115 (centre 125).
            final float y = oy + height / 2f;

            if (current == null || y < current.top || y > current.bottom) {
                if (current != null) endLine(current);

                current = new Line();
                lines.add(current);
            } else if (ox - current.right > 1 && !endsWithSpace(current.text) && !Character.isWhitespace(text.charAt(0))) {
                // The run continues the line: a horizontal gap above 1px with no whitespace on
                // either side inserts a space at the old right edge, so separately placed words
                // stay apart in text.
                current.text.append(' ');
                current.xs.add(current.right);
            }

            current.top = Math.min(current.top, oy);
            current.bottom = Math.max(current.bottom, oy + height);

            final Paint font = fonts.deviceFont(run.optInt(6));

            if (buffer.length < text.length()) buffer = new float[text.length()];

            if (font != null) font.getTextWidths(text, buffer);

            float x = ox;

            // Each char records its left edge before x advances. With a font, x moves by the
            // scaled measured width plus letter spacing, added once per surrogate pair by skipping
            // the low half, plus word spacing after spaces and no-break spaces. Without a font the
            // width is split evenly: width 30 and "abc" give ox, ox+10, ox+20 and end at ox+30.
            for (int i = 0; i < text.length(); i++) {
                current.text.append(text.charAt(i));
                current.xs.add(x);

                if (font == null) {
                    x = ox + (i + 1) * width / text.length();
                } else {
                    x += buffer[i] * scale + (Character.isLowSurrogate(text.charAt(i)) ? 0 : letterSpacing);

                    if (text.charAt(i) == ' ' || text.charAt(i) == '\u00A0') x += wordSpacing;
                }
            }

            // The right edge never falls short of the run's declared width, even when the measured
            // glyphs are narrower.
            current.right = Math.max(x, ox + width);

            left = Math.min(left, ox);
            top = Math.min(top, oy);

            right = Math.max(right, current.right);
            bottom = Math.max(bottom, oy + height);
        }

        if (lines.isEmpty()) return null;

        final StringBuilder text = new StringBuilder();

        final int[] lineStart = new int[lines.size() + 1];
        final int[] lineTop = new int[lines.size() + 1];
        final float[][] xs = new float[lines.size()][];

        // Origin is floored, so every stored x and top is non-negative and the whole-pixel box
        // covers all runs.
        final int ox = (int) Math.floor(left);
        final int oy = (int) Math.floor(top);

        for (int i = 0; i < lines.size(); i++) {
            final Line line = lines.get(i);

            lineStart[i] = text.length();
            text.append(line.text);

            lineTop[i] = Math.round(line.top) - oy;

            // One slot more than the chars, holding the line's right edge, so the position after
            // the last char is defined.
            final float[] positions = new float[line.xs.size() + 1];

            for (int j = 0; j < line.xs.size(); j++) positions[j] = line.xs.get(j) - ox;
            positions[line.xs.size()] = line.right - ox;

            xs[i] = positions;
        }

        lineStart[lines.size()] = text.length();
        lineTop[lines.size()] = Math.round(bottom) - oy;

        // Forces line tops to be non-decreasing when lines overlap; the final entry, the paragraph
        // bottom, is left as computed.
        for (int i = 1; i < lines.size(); i++) lineTop[i] = Math.max(lineTop[i - 1], lineTop[i]);

        return new Paragraph(
            text.toString(),
            ox,
            oy,

            (int) Math.ceil(right) - ox,
            lineTop[lines.size()],

            lineStart,
            lineTop,
            xs
        );
    }

    /**
     * Ends a line that was closed by a vertical jump with whitespace, so the concatenated text
     * separates it from the next line; lines closed by a sizeless run never reach here because
     * current is already null.
     */
    private static void endLine(Line line) {
        if (line.text.length() > 0 && !endsWithSpace(line.text)) {
            line.text.append(' ');
            line.xs.add(line.right);
        }
    }

    private static boolean endsWithSpace(CharSequence text) {
        return text.length() > 0 && Character.isWhitespace(text.charAt(text.length() - 1));
    }

    /**
     * Layout whose line and position answers come from the Paragraph arrays rather than Layout's
     * own measurement; it reports one left-to-right direction, no tabs, no ellipsis and no
     * padding.
     */
    private static final class ParagraphLayout extends Layout {
        private final Paragraph p;

        ParagraphLayout(Paragraph p) {
            // Width is raised to at least 1 for a paragraph with no horizontal extent.
            super(
                p.text,
                PAINT,
                Math.max(1, p.width),

                Layout.Alignment.ALIGN_NORMAL,
                1f,
                0
            );

            this.p = p;
        }

        @Override
        public int getLineCount() {
            return p.xs.length;
        }

        @Override
        public int getLineTop(int line) {
            // Clamped to the range zero through line count, so asking for the line after the last
            // returns the paragraph bottom, which getSelectionPath uses for the last line's
            // rectangle.
            return p.lineTop[Math.max(0, Math.min(line, p.xs.length))];
        }

        @Override
        public int getLineDescent(int line) {
            return 0;
        }

        @Override
        public int getLineStart(int line) {
            return p.lineStart[Math.max(0, Math.min(line, p.xs.length))];
        }

        @Override
        public int getParagraphDirection(int line) {
            return DIR_LEFT_TO_RIGHT;
        }

        @Override
        public boolean getLineContainsTab(int line) {
            return false;
        }

        @Override
        public Directions getLineDirections(int line) {
            return null;
        }

        @Override
        public int getTopPadding() {
            return 0;
        }

        @Override
        public int getBottomPadding() {
            return 0;
        }

        @Override
        public int getEllipsisStart(int line) {
            return 0;
        }

        @Override
        public int getEllipsisCount(int line) {
            return 0;
        }

        @Override
        public boolean isRtlCharAt(int offset) {
            return false;
        }

        @Override
        public int getLineForOffset(int offset) {
            // Returns the first line whose end lies beyond offset: an offset equal to a line's end
            // belongs to the next line, and offsets past the text map to the last line.
            for (int i = 0; i < p.xs.length; i++) if (offset < p.lineStart[i + 1]) return i;
            return p.xs.length - 1;
        }

        @Override
        public float getPrimaryHorizontal(int offset) {
            final int line = getLineForOffset(offset);

            final float[] xs = p.xs[line];
            // Clamped so an offset at the line end yields the right edge and out-of-range offsets
            // stick to the ends: with a line starting at 5 and xs 0, 10, 20, offset 7 gives 20.
            final int index = Math.max(0, Math.min(offset - p.lineStart[line], xs.length - 1));

            return xs[index];
        }

        @Override
        public float getSecondaryHorizontal(int offset) {
            return getPrimaryHorizontal(offset);
        }

        @Override
        public int getOffsetForHorizontal(int line, float x) {
            // Offset advances past each char whose midpoint is at or left of x: with xs 0, 10, 20
            // and x 12, the first midpoint 5 is passed and the second, 15, is not, giving 1.
            line = Math.max(0, Math.min(line, p.xs.length - 1));

            final float[] xs = p.xs[line];
            final int count = p.lineStart[line + 1] - p.lineStart[line];

            int offset = 0;

            for (int i = 0; i <= count && i < xs.length; i++) {
                if (i < count && x >= (xs[i] + xs[i + 1]) / 2) offset = i + 1;
            }

            // On every line but the last, the end offset equals the next line's start and
            // getLineForOffset would place it there, so the result steps back before the trailing
            // whitespace.
            if (offset == count && count > 0 && line < p.xs.length - 1 && Character.isWhitespace(p.text.charAt(p.lineStart[line] + count - 1))) {
                offset--;
            }

            return p.lineStart[line] + offset;
        }

        @Override
        public float getLineLeft(int line) {
            return p.xs[Math.max(0, Math.min(line, p.xs.length - 1))][0];
        }

        @Override
        public float getLineRight(int line) {
            final float[] xs = p.xs[Math.max(0, Math.min(line, p.xs.length - 1))];
            return xs[xs.length - 1];
        }

        @Override
        public float getLineMax(int line) {
            return getLineRight(line);
        }

        @Override
        public float getLineWidth(int line) {
            return getLineRight(line) - getLineLeft(line);
        }

        /**
         * Clears path, then adds one rectangle per line from start's x (or the line's left) to
         * stop's x (or the line's right), spanning that line's top to the next line's top; the
         * offsets may come in either order.
         */
        @Override
        public void getSelectionPath(int start, int stop, Path path) {
            path.reset();

            if (start == stop) return;

            if (stop < start) {
                final int s = start;
                start = stop;
                stop = s;
            }

            int startLine = getLineForOffset(start);
            int stopLine = getLineForOffset(stop);

            for (int l = startLine; l <= stopLine; l++) {
                final float l0 = l == startLine ? getPrimaryHorizontal(start) : getLineLeft(l);
                final float r1 = l == stopLine ? getPrimaryHorizontal(stop) : getLineRight(l);

                // A zero-width or inverted span on a line adds nothing.
                if (r1 > l0) path.addRect(l0, getLineTop(l), r1, getLineTop(l + 1), Path.Direction.CW);
            }
        }

        /**
         * Both draw overloads do nothing; this layout only answers measurement and selection
         * queries.
         */
        @Override
        public void draw(Canvas canvas) {}

        @Override
        public void draw(Canvas canvas, Path highlight, Paint paint, int cursorOffsetVertical) {}
    }
}
