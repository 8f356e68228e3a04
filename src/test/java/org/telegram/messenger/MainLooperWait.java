package org.telegram.messenger;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.Supplier;

/** Lets the main looper run until a condition gives a value (neither null nor false), or about 30 s of its time and 20 s of real time pass. */
public final class MainLooperWait {

    private MainLooperWait() {}

    public static <T> T waitFor(Supplier<T> condition) throws InterruptedException {
        long end = System.nanoTime() + 20_000_000_000L; // a busy machine's worker threads get 20 s of real time
        for (int i = 0; i < 600 || System.nanoTime() < end; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(i < 600 ? 50 : 0));
            T value = condition.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(10);
        }
        return null;
    }

    /** Lets the main looper run for about 30 s of its time, and worker threads 6 s of real time. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** Lets the main looper run in 10 ms steps until a condition gives a value (neither null nor false), or about ms of real time pass. */
    public static <T> T waitFor(Supplier<T> condition, int ms) throws InterruptedException {
        for (int i = 0; i < ms / 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            T value = condition.get();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(10);
        }
        return null;
    }
}
