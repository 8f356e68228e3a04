/*
 * Checks AnimatedFloat's timing with a linear curve, and CubicBezierInterpolator's shape at known
 * points. The animation test drives the value only through set calls spaced by SystemClock.sleep,
 * reading the eased value each call returns. It also counts the invalidate calls made on the view
 * passed in.
 */
package org.telegram.ui.Components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnimatedFloatTest {

    /**
     * Counts invalidate calls, so the test can see a running animation asking its view to redraw.
     */
    private static class CountingView extends View {
        int invalidates;

        CountingView(Context context) {
            super(context);
        }

        @Override
        public void invalidate() {
            invalidates++;
            super.invalidate();
        }
    }

    @Test
    public void easesToTargetAfterDelayAndInvalidatesParent() {
        CountingView view = new CountingView(RuntimeEnvironment.getApplication());
        CubicBezierInterpolator linear = new CubicBezierInterpolator(0, 0, 1, 1);
        // With linear timing, the checks below read 100 as the delay and 200 as the duration: 0 at
        // 100 ms, half at 200 ms, done at 300 ms.
        AnimatedFloat value = new AnimatedFloat(view, 100, 200, linear);
        // The first set takes its value at once, with nothing animating.
        assertEquals(0f, value.set(0f), 0f);

        // A new target starts the animation, which still reads the old value.
        assertEquals(0f, value.set(1f), 0f);
        assertTrue(value.isInProgress());
        SystemClock.sleep(100);
        assertEquals(0f, value.set(1f), 0.01f);
        SystemClock.sleep(100);
        // 100 ms into the 200 ms run, so linear timing gives 100 / 200 = 0.5.
        assertEquals(0.5f, value.set(1f), 0.01f);
        assertTrue(view.invalidates >= 3);
        SystemClock.sleep(100);
        assertEquals(1f, value.set(1f), 0f);
        assertFalse(value.isInProgress());

        // force jumps straight to a value and ends any animation in progress.
        value.force(0f);
        assertEquals(0f, value.get(), 0f);
        assertFalse(value.isInProgress());
    }

    @Test
    public void bezierCurveFollowsItsControlPoints() {
        CubicBezierInterpolator linear = new CubicBezierInterpolator(0, 0, 1, 1);
        // Control points on the diagonal give the identity curve.
        assertEquals(0.3f, linear.getInterpolation(0.3f), 0.001f);
        CubicBezierInterpolator both = CubicBezierInterpolator.EASE_BOTH;
        assertEquals(0.5f, both.getInterpolation(0.5f), 0.001f);
        // EASE_BOTH is symmetric about its middle, f(0.25) + f(0.75) = 1, and starts slower than
        // linear.
        assertEquals(1f, both.getInterpolation(0.25f) + both.getInterpolation(0.75f), 0.001f);
        assertTrue(both.getInterpolation(0.25f) < 0.25f);
        assertEquals(0f, CubicBezierInterpolator.EASE_OUT_QUINT.getInterpolation(0f), 0.001f);
        assertEquals(1f, CubicBezierInterpolator.EASE_OUT_QUINT.getInterpolation(1f), 0.001f);
        // The quint ease-out has covered more than 80% of the way at half time.
        assertTrue(CubicBezierInterpolator.EASE_OUT_QUINT.getInterpolation(0.5f) > 0.8f);
        // Control points above 1 overshoot, as EASE_OUT_BACK does near its end.
        assertTrue(CubicBezierInterpolator.EASE_OUT_BACK.getInterpolation(0.8f) > 1f);
    }
}
