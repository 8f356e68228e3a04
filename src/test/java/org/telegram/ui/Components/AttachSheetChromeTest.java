/*
 * Checks how AttachSheetChrome paints behind an attach sheet and clips to its body, both driven by
 * AttachSheetMetrics. A Recorder canvas logs each clipRect and keeps the alpha of a round rect's
 * paint without drawing it. A CountingDrawable counts how often the background is drawn. Together
 * they let the tests check the bands, clips and alpha without reading pixels.
 */
package org.telegram.ui.Components;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AttachSheetChromeTest {

    private static class Recorder extends Canvas {
        final ArrayList<RectF> clips = new ArrayList<>();
        /**
         * -1 until a round rect is drawn; only the last call's alpha is kept.
         */
        int handleAlpha = -1;

        Recorder() {
            super(Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888));
        }

        @Override
        public boolean clipRect(float left, float top, float right, float bottom) {
            // Recorded in call order, then passed on so the real clip still applies to the drawing
            // that follows.
            clips.add(new RectF(left, top, right, bottom));
            return super.clipRect(left, top, right, bottom);
        }

        @Override
        public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
            handleAlpha = paint.getAlpha();
        }
    }

    private static class CountingDrawable extends ColorDrawable {
        int draws;

        CountingDrawable() {
            super(0xffffffff);
        }

        @Override
        public void draw(Canvas canvas) {
            // Counts the call and draws nothing.
            draws++;
        }
    }

    @Test
    public void holeTouchingTheTopSkipsTheEmptyBandAndTheHandleFadesWithRound() {
        CountingDrawable background = new CountingDrawable();
        AttachSheetChrome chrome = new AttachSheetChrome(background, 0);
        AttachSheetMetrics metrics = new AttachSheetMetrics();
        metrics.sheetTop = 100;
        metrics.containerHeight = 700;
        metrics.round = 0.5f;
        Recorder canvas = new Recorder();
        // A hole from (50, 100) to (350, 300) on a 400-wide sheet whose top is 100, so the hole's
        // top edge lies on the sheet top.
        chrome.drawBehind(canvas, metrics, 400, 1f, 0xff000000, new RectF(50, 100, 350, 300));
        // Bands below, left and right are drawn; the band above the hole is empty.
        assertEquals(3, background.draws);
        // The band below spans the full width from the hole's bottom at 300; its lower edge is
        // whatever the chrome chose.
        assertEquals(new RectF(0, 300, 400, canvas.clips.get(0).bottom), canvas.clips.get(0));
        assertEquals(new RectF(0, 100, 50, 300), canvas.clips.get(1));
        assertEquals(new RectF(350, 100, 400, 300), canvas.clips.get(2));
        // A round of 0.5 gives half of 255, which is 127.5 truncated to 127.
        assertEquals(127, canvas.handleAlpha);
    }

    @Test
    public void squareSheetClipsToAPlainRect() {
        AttachSheetChrome chrome = new AttachSheetChrome(new CountingDrawable(), 0);
        AttachSheetMetrics metrics = new AttachSheetMetrics();
        metrics.sheetTop = 40;
        metrics.containerHeight = 500;
        metrics.columnLeft = 10;
        metrics.columnRight = 390;
        metrics.round = 0f;
        Recorder canvas = new Recorder();
        chrome.clipToBody(canvas, metrics);
        // With round 0 there is one plain rect clip, starting at sheetTop 40 and columnLeft 10.
        assertEquals(1, canvas.clips.size());
        assertEquals(40f, canvas.clips.get(0).top, 0f);
        assertEquals(10f, canvas.clips.get(0).left, 0f);
    }
}
