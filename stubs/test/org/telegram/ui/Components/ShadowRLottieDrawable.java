/*
 * Stand-in for the native Lottie renderer behind RLottieDrawable: a Robolectric shadow of its
 * native methods, listed in src/test/resources/robolectric.properties (shadows=). It reads the
 * animation's frame count and rate from the json ("ip", "op", "fr") and draws each frame as a
 * plain placeholder: a disc whose radius grows from a quarter to the whole of the frame over the
 * animation, in a colour taken from the animation's name.
 */
package org.telegram.ui.Components;

import android.graphics.Bitmap;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDrawable;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(RLottieDrawable.class)
public class ShadowRLottieDrawable extends ShadowDrawable {

    private static final AtomicLong lastHandle = new AtomicLong();
    private static final ConcurrentHashMap<Long, int[]> animations = new ConcurrentHashMap<>();

    @Implementation
    protected static long create(String json, String name, int[] params, int[] colorReplacement) {
        try {
            JSONObject o = new JSONObject(json);
            int frames = (int) (o.optDouble("op", 0) - o.optDouble("ip", 0));
            int fps = (int) o.optDouble("fr", 0);
            if (frames <= 0 || fps <= 0) {
                return 0;
            }
            params[0] = frames;
            params[1] = fps;
            long handle = lastHandle.incrementAndGet();
            animations.put(handle, new int[]{frames, 0xff000000 | (name.hashCode() & 0xffffff)});
            return handle;
        } catch (Exception e) {
            return 0;
        }
    }

    @Implementation
    protected static int getFrame(long ptr, int frame, Bitmap bitmap, int w, int h, int stride) {
        int[] animation = animations.get(ptr);
        if (animation == null) {
            return 0;
        }
        float progress = animation[0] > 1 ? frame / (float) (animation[0] - 1) : 1f;
        float radius = Math.min(w, h) / 2f * (0.25f + 0.75f * progress);
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float dx = x + 0.5f - w / 2f, dy = y + 0.5f - h / 2f;
                pixels[y * w + x] = dx * dx + dy * dy <= radius * radius ? animation[1] : 0;
            }
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return 1;
    }

    @Implementation
    protected static void destroy(long ptr) {
        animations.remove(ptr);
    }
}
