/*
 * Checks WidgetText.parse, which turns a JSON array of positioned text runs into paragraphs with
 * text, bounds, per-character x positions and line boundaries, and checks the Layout built from a
 * paragraph. In each run the first number picks the paragraph, followed by left, top, width and
 * height in logical units, with the run's text last. Coordinates are multiplied by density. Empty
 * input, or runs that have no size, give null.
 */
package org.telegram.utils.twidget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.Layout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WidgetTextTest {

    /**
     * Returns no font for any id, so each run's width is split evenly across its characters.
     */
    private static final WidgetText.Fonts NO_FONTS = id -> null;

    @Test
    public void runsBecomeLinesWithCharacterPositions() throws Exception {
        // Two runs on one line with a gap, then a run on the next line, at density 2.
        WidgetText text = WidgetText.parse("["
                + "[1,10,5,15,10,0,0,0,0,\"abc\"],"
                + "[1,30,5,10,10,0,0,0,0,\"de\"],"
                + "[1,10,20,20,10,0,0,0,0,\"fg\"]"
                + "]", NO_FONTS, 2f);
        assertEquals(1, text.paragraphs.size());
        WidgetText.Paragraph p = text.paragraphs.get(0);
        assertEquals("abc de fg", p.text);
        assertEquals(20, p.left);
        assertEquals(10, p.top);
        // The runs span x 10..40 and y 5..30 in logical units, which gives 60 by 50 pixels at
        // density 2.
        assertEquals(60, p.width);
        assertEquals(50, p.height);
        // Without a font the run width is spread evenly (30 px over "abc"); the gap and the line end add spaces.
        assertArrayEquals(new float[]{0, 10, 20, 30, 40, 50, 60, 60}, p.xs[0], 0f);
        // The second line ("fg") starts after the seven characters of "abc de ", and the last
        // entry is the text length, 9.
        assertArrayEquals(new int[]{0, 7, 9}, p.lineStart);
        // The second line's top is (20 - 5) * 2 = 30, and the last entry is the paragraph height.
        assertArrayEquals(new int[]{0, 30, 50}, p.lineTop);
    }

    @Test
    public void layoutMapsOffsetsAndSelections() throws Exception {
        WidgetText text = WidgetText.parse("["
                + "[1,0,0,30,10,0,0,0,0,\"abc\"],"
                + "[1,0,20,20,10,0,0,0,0,\"de\"]"
                + "]", NO_FONTS, 1f);
        Layout layout = text.paragraphs.get(0).layout();
        assertEquals(2, layout.getLineCount());
        // Offset 5 is 'e', which sits on the second line.
        assertEquals(1, layout.getLineForOffset(5));
        // 'c' starts at 20 because the 30-pixel run is shared evenly by three characters.
        assertEquals(20f, layout.getPrimaryHorizontal(2), 0f);
        // At x 12 the nearest character boundary is 10, which is offset 1.
        assertEquals(1, layout.getOffsetForHorizontal(0, 12));
        // Past the end of the first line the offset stays before its trailing space.
        assertEquals(3, layout.getOffsetForHorizontal(0, 100));
        Path path = new Path();
        layout.getSelectionPath(1, 5, path);
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        assertEquals(new RectF(0, 0, 30, 30), bounds);
    }

    @Test
    public void paragraphIdsSplitAndEmptyInputGivesNothing() throws Exception {
        // Id 2 starts a second paragraph, while the id 3 run has empty text and no size and adds
        // no paragraph.
        WidgetText text = WidgetText.parse("[[1,0,0,10,10,0,0,0,0,\"a\"],[2,0,50,10,10,0,0,0,0,\"b\"],[3,0,0,0,0,0,0,0,0,\"\"]]", NO_FONTS, 1f);
        assertEquals(2, text.paragraphs.size());
        assertEquals("b", text.paragraphs.get(1).text);
        assertNull(WidgetText.parse("[]", NO_FONTS, 1f));
        // A lone run of zero size also gives null.
        assertNull(WidgetText.parse("[[1,0,0,0,0,0,0,0,0,\"x\"]]", NO_FONTS, 1f));
    }
}
