/*
 * Checks that when ScreenCapturer cannot start from an empty Intent, it reports this through the
 * MediaProjection callback's onStop exactly once and keeps no projection.
 */
package org.telegram.messenger.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.media.projection.MediaProjection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenCapturerTest {

    @Test
    public void aStartThatFailsIsReportedAsAStop() {
        int[] stops = new int[1];
        ScreenCapturer capturer = new ScreenCapturer(new Intent(), new MediaProjection.Callback() {
            @Override
            public void onStop() {
                stops[0]++;
            }
        });

        capturer.startCapture(1280, 720, 30);

        assertEquals(1, stops[0]);
        assertNull(capturer.getMediaProjection());
    }
}
