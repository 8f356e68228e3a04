/*
 * Plays a bundled Lottie animation in a 20×20 drawable while advancing the main-looper clock, and
 * reads the current frame after each draw. With auto-repeat 0 it stops on frame 29 and is no
 * longer running. After setAutoRepeat(1) and start it continues from frame 29 and wraps around.
 */
package org.telegram.ui.Components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.R;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RLottieDrawableTest {

    @Test
    public void playsOnceToTheLastFrameUnlessRepeating() {
        RLottieDrawable drawable = new RLottieDrawable(R.raw.chat_audio_record_delete_outline, 20, 20, false, null);
        drawable.setBounds(0, 0, 20, 20);
        Canvas canvas = new Canvas(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
        drawable.setAutoRepeat(0);
        drawable.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        drawable.draw(canvas);
        // 15 frames after 500 ms of looper time is about 30 frames per second.
        assertEquals(15, drawable.getCurrentFrame());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        drawable.draw(canvas);
        assertEquals(29, drawable.getCurrentFrame());
        assertFalse(drawable.isRunning());

        drawable.setAutoRepeat(1);
        drawable.start();
        assertEquals(29, drawable.getCurrentFrame());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        drawable.draw(canvas);
        // At about 30 frames per second, 100 ms is three frames: from 29 it wraps to 0, then 1,
        // then 2.
        assertEquals(2, drawable.getCurrentFrame());
        assertTrue(drawable.isRunning());
    }
}
