/*
 * Lays out three lines of text with a spoiler span over the last two. It then runs
 * SpoilerEffect.addSpoilers with a pool holding one effect. The output must get one effect per
 * spoiler line, the first being the pooled instance, each with its top at its line's top.
 */
package org.telegram.ui.Components.spoilers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.ui.Components.TextStyleSpan;

import java.util.ArrayList;
import java.util.Stack;

@RunWith(RobolectricTestRunner.class)
public class SpoilerEffectTest {

    @Test
    public void aSpoilerOverTwoLinesGetsOneEffectPerLineAndReusesThePool() {
        SpannableStringBuilder text = new SpannableStringBuilder("open words\nhidden one\nhidden two");
        TextStyleSpan.TextStyleRun run = new TextStyleSpan.TextStyleRun();
        run.flags = TextStyleSpan.FLAG_STYLE_SPOILER;
        // Index 11 is the start of the second line: "open words" is 10 characters plus one
        // newline.
        text.setSpan(new TextStyleSpan(run), 11, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextPaint paint = new TextPaint();
        paint.setTextSize(20);
        // A width of 1000 px at text size 20 keeps every line from wrapping, so the three lines
        // come only from the newlines.
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, 1000).setAlignment(Layout.Alignment.ALIGN_NORMAL).build();
        Stack<SpoilerEffect> pool = new Stack<>();
        SpoilerEffect pooled = new SpoilerEffect();
        pool.push(pooled);
        ArrayList<SpoilerEffect> out = new ArrayList<>();

        SpoilerEffect.addSpoilers(null, layout, pool, out);

        assertEquals(2, out.size());
        // The pooled instance is handed out for the first spoiler line.
        assertEquals(pooled, out.get(0));
        assertEquals(layout.getLineTop(1), out.get(0).getBounds().top);
        assertEquals(layout.getLineTop(2), out.get(1).getBounds().top);
        assertTrue(out.get(1).getBounds().width() > 0);
    }
}
