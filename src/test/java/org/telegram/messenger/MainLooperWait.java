package org.telegram.messenger;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.Supplier;

/** Lets the main looper run until a condition gives a value (neither null nor false), or about 30 s of its time pass. */
public final class MainLooperWait {

    private MainLooperWait() {}

    public static <T> T waitFor(Supplier<T> condition) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            T value = condition.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(10);
        }
        return null;
    }
}
