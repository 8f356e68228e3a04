/*
 * Checks that GlassCaptureSignature, fed values between begin and end, reports through end whether
 * the sequence differs from the previous round. Equal values give false. A changed value, an extra
 * value, 0 replaced by -0f, a moved view, or a different kind of entry give true. reset forgets
 * the previous round. It also keeps working when a round adds more than a hundred values.
 */
package org.telegram.utils.glass;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GlassCaptureSignatureTest {

    /**
     * Runs one round with the given values and returns what end reports.
     */
    private static boolean round(GlassCaptureSignature s, float... values) {
        s.begin();
        for (float v : values) s.add(v);
        return s.end();
    }

    @Test
    public void reportsChangesBetweenRounds() {
        GlassCaptureSignature s = new GlassCaptureSignature();
        assertTrue(round(s, 1, 2));
        assertFalse(round(s, 1, 2));
        assertTrue(round(s, 1, 3));
        assertTrue(round(s, 1, 3, 0));
        // -0f counts as a change from 0, even though 0 == -0f is true in Java.
        assertTrue(round(s, 1, 3, -0f));
        assertFalse(round(s, 1, 3, -0f));
        // After reset, the next round reports a change even for the same values.
        s.reset();
        assertTrue(round(s, 1, 3, -0f));
    }

    @Test
    public void tracksViewGeometryAndGrowsPastItsBuffer() {
        GlassCaptureSignature s = new GlassCaptureSignature();
        View view = new View(RuntimeEnvironment.getApplication());
        float[] many = new float[100];
        s.begin();
        s.add(view);
        for (float v : many) s.add(v);
        s.end();
        // Moving the view by translation alone changes its signature, even though the 100 floats
        // stay the same.
        view.setTranslationY(4);
        s.begin();
        s.add(view);
        for (float v : many) s.add(v);
        assertTrue(s.end());
        s.begin();
        s.add(view);
        for (float v : many) s.add(v);
        assertFalse(s.end());
        s.begin();
        // A null view and a boolean replace the previous sequence of a view and floats, so this
        // round differs.
        s.add((View) null);
        s.add(true);
        assertTrue(s.end());
    }
}
