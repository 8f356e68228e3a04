/*
 * Tests how spoken-word timings are grouped into caption lines and how edited text gets new
 * timings. words() builds the timing input: four ints per word, giving start character, end
 * character, start ms and end ms. build() splits the text at a sentence end and at a long pause,
 * and adds the given base time to each segment. retime() spreads a segment's span evenly over the
 * words of new text.
 */
package org.telegram.ui.Stories.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class StoryCaptionsTest {

    /** Word quadruples for space-separated words, each 200 ms long, gaps given per word. */
    private static int[] words(String text, int... gapsMs) {
        // Each word lasts 200 ms. gapsMs[i] is the silence before word i, and the pause carries
        // into every later word. Character positions assume words separated by single spaces. For
        // "a bb" with gaps 0 and 100, this gives {0,1,0,200, 2,4,300,500}.
        String[] parts = text.split(" ");
        int[] out = new int[parts.length * 4];
        int pos = 0, t = 0;
        for (int i = 0; i < parts.length; i++) {
            t += gapsMs.length > i ? gapsMs[i] : 0;
            out[i * 4] = pos;
            out[i * 4 + 1] = pos + parts[i].length();
            out[i * 4 + 2] = t;
            out[i * 4 + 3] = t + 200;
            t += 200;
            pos += parts[i].length() + 1;
        }
        return out;
    }

    @Test
    public void linesEndAtSentencesAndLongPauses() {
        String text = "Hello there world. Next one here and then more after";
        ArrayList<StoryCaptions.Segment> out = new ArrayList<>();
        // The gap list puts a 900 ms pause before the eighth word, "then", so a line breaks there.
        // "world." ends the first line at its full stop.
        StoryCaptions.build(out, text, words(text, 0, 0, 0, 0, 0, 0, 0, 900), 10_000, null, 0);
        assertEquals(3, out.size());
        assertEquals("Hello there world.", out.get(0).text.toString());
        assertEquals("Next one here and", out.get(1).text.toString());
        assertEquals("then more after", out.get(2).text.toString());
        // "Next" is the fourth word. It starts after three 200 ms words, at 600 ms, which the
        // 10_000 base moves to 10_600.
        assertEquals(10_000 + 600, out.get(1).start);
    }

    @Test
    public void editedTextSharesTheSpanEvenlyWhenTheWordCountChanges() {
        StoryCaptions.Segment segment = new StoryCaptions.Segment();
        segment.start = 1000;
        segment.end = 2000;
        int[] w = StoryCaptions.retime("a b c d", segment);
        // Four words share 1000 to 2000 ms, 250 ms each. Their character ranges are 0-1, 2-3, 4-5
        // and 6-7.
        assertArrayEquals(new int[]{0, 1, 1000, 1250, 2, 3, 1250, 1500, 4, 5, 1500, 1750, 6, 7, 1750, 2000}, w);
    }
}
