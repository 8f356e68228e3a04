/*
 * Tests the two tappable pills of a caption switcher placed above and below a caption box. The
 * switcher is laid out full screen and given a caption spanning 850 to 950 vertically, centred at
 * x 540. It then gets both pill texts and is drawn twice, 400 ms apart, before any touches. Taps
 * on the bottom pill, on the top pill, and a bottom-pill press that slides away must give exactly
 * the directions 1 and then -1. Finally, clearing the top text must make the top pill refuse a
 * press.
 */
package org.telegram.ui.Stories.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.text.Layout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.telegram.messenger.AndroidUtilities;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CaptionSwitcherTest {

    /**
     * Sends a DOWN at (x, y), one MOVE for each offset in moves (shifted by that many pixels in
     * y), then an UP back at the starting point. All events share event time 0.
     */
    private static void tap(View v, float x, float y, int... moves) {
        v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int dy : moves) v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void tappingThePillsSendsTheirDirectionAndSlidingOffCancels() {
        CaptionSwitcher switcher = new CaptionSwitcher(RuntimeEnvironment.getApplication());
        switcher.layout(0, 0, 1080, 1920);
        ArrayList<Integer> clicks = new ArrayList<>();
        switcher.setOnClick(clicks::add);
        switcher.setCaption(540, 900, 850, 950, 0, 1, new TextPaint(), 0xffffffff, 0, 0, 300, Layout.Alignment.ALIGN_CENTER);
        switcher.setTexts("prev", "next");
        Canvas canvas = new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
        switcher.draw(canvas);
        // The second draw sees the clock 400 ms later than the first, so time-driven state in the
        // switcher has moved on before the touches begin.
        ShadowSystemClock.advanceBy(Duration.ofMillis(400));
        switcher.draw(canvas);

        // Pill centres are placed from the caption's edges: dp(8) plus dp(15) below the bottom
        // edge at 950, and the same distance above the top edge at 850.
        float bottomPill = 950 + AndroidUtilities.dp(8) + AndroidUtilities.dp(15);
        float topPill = 850 - AndroidUtilities.dp(8) - AndroidUtilities.dp(15);
        tap(switcher, 540, bottomPill);
        tap(switcher, 540, topPill);
        // This press moves 400 px down before it lifts, so it ends as a cancel. That is why only
        // two clicks are recorded.
        tap(switcher, 540, bottomPill, 400);
        assertEquals(2, clicks.size());
        // The bottom pill reports 1 and the top pill reports -1, in the order they were tapped.
        assertEquals(1, (int) clicks.get(0));
        assertEquals(-1, (int) clicks.get(1));

        // A pill with no text cannot be pressed.
        switcher.setTexts(null, "next");
        // With the top text null, the DOWN is not consumed, so onTouchEvent returns false.
        assertTrue(!switcher.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 540, topPill, 0)));
    }
}
