package org.telegram.ui.Wallet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WalletCardMathTest {

    @Test
    public void cornerRadiiKeepModelUnitsPerAxis() {
        assertEquals(22.5f, WalletCardGeometry.radiusX(300), 1e-4f);
        // The face is 1.212122 model units tall, so 0.15 of it over 200 px.
        assertEquals(0.15f * 200 / 1.212122f, WalletCardGeometry.radiusY(200), 1e-3f);
    }

    @Test
    public void tiltIsMeasuredFromTheFirstPoseAndClamped() {
        WalletCardTiltBaseline tilt = new WalletCardTiltBaseline(20);
        tilt.setSensorRotation(5, 0, 0);
        assertEquals(0f, tilt.getRotationX(), 0f);
        tilt.setSensorRotation(8, 0, 1);
        assertEquals(3f, tilt.getRotationX(), 1e-5f);
        tilt.setSensorRotation(Float.NaN, 0, 2);
        assertEquals(3f, tilt.getRotationX(), 1e-5f);
        tilt.setSensorRotation(40, -30, 3);
        assertEquals(20f, tilt.getRotationX(), 0f);
        assertEquals(-20f, tilt.getRotationY(), 0f);
    }

    @Test
    public void baselineRecentersOnlyAfterHoldingStill() {
        WalletCardTiltBaseline tilt = new WalletCardTiltBaseline(20);
        long second = 1_000_000_000L;
        tilt.setSensorRotation(0, 0, 0);
        tilt.setSensorRotation(10, 0, 1);
        tilt.update(second);
        tilt.update(second + second / 10);
        // Still for under a second: the baseline has not moved.
        assertEquals(10f, tilt.getRotationX(), 1e-5f);
        tilt.setSensorRotation(10.5f, 0, 1 + second);
        tilt.update(second + second / 5);
        // 0.1 s of easing closes 1 - e^-0.1 of the 10.5 degree gap.
        assertEquals(10.5f * (float) Math.exp(-0.1), tilt.getRotationX(), 1e-3f);
    }

    @Test
    public void qrBoundsCoverTheRegionWithFilterMargin() {
        // Model (x, y, z) -> clip (z, -2y/h, ., 1): the face maps u and v straight onto NDC.
        float[] mvp = new float[16];
        mvp[8] = 1;
        mvp[5] = (float) (-2 / 1.219512);
        mvp[15] = 1;
        int[] bounds = new int[4];
        float[] step = new float[2];
        WalletCardQrBounds.compute(mvp, 100, 100, 0.25f, 0.25f, 0.75f, 0.75f, bounds, step);
        assertEquals(0.01f, step[0], 1e-5f);
        assertEquals(0.01f, step[1], 1e-5f);
        // Margin 1.5 steps + 2 texels (1.7 px), then 2 px: 25 -> 21 and 75 -> 79.
        assertArrayEquals(new int[]{21, 21, 58, 58}, bounds);
    }

    @Test
    public void qrBoundsFallBackToFullViewWhenUnusable() {
        int[] bounds = new int[4];
        float[] step = new float[2];
        WalletCardQrBounds.compute(new float[16], 0, 80, 0, 0, 1, 1, bounds, step);
        assertArrayEquals(new int[]{0, 0, 0, 80}, bounds);
        assertEquals(Float.POSITIVE_INFINITY, step[0], 0f);
        // A singular matrix (edge-on face) also leaves the whole view.
        WalletCardQrBounds.compute(new float[16], 50, 80, 0, 0, 1, 1, bounds, step);
        assertArrayEquals(new int[]{0, 0, 50, 80}, bounds);
    }

    @Test
    public void projectionFramesTheCardAndFlipsTheBackFace() {
        WalletCardProjection projection = new WalletCardProjection();
        float[] front = new float[8];
        projection.project(1000, 700, 0, 0, false, front);
        // TL, TR, BR, BL: an upright rectangle centred in the view.
        assertTrue(front[0] < front[2]);
        assertEquals(front[1], front[3], 1e-3f);
        assertTrue(front[5] > front[3]);
        assertEquals(500f, (front[0] + front[2]) / 2, 0.5f);
        float width = front[2] - front[0];
        float height = front[5] - front[3];
        assertEquals(2f / 1.212122f, width / height, 0.01f);
        // Turned half way round, the back face reads left to right.
        float[] back = new float[8];
        projection.project(1000, 700, 0, 180, true, back);
        assertTrue(back[0] < back[2]);
        float[] hidden = new float[8];
        projection.project(1000, 700, 0, 0, true, hidden);
        assertTrue(hidden[0] > hidden[2]);
    }
}
