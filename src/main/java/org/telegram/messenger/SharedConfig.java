/*
 * Keeps process-wide UI settings in static fields and rates the device into a low, average or high
 * performance class. loadConfig copies stored values over the declared defaults once.
 * getDevicePerformanceClass computes the class on first use and caches it. animationsEnabled is
 * false only for the low class.
 */
package org.telegram.messenger;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * App-wide settings kept in the "mainconfig" preferences, and the device performance class.
 */
public class SharedConfig {

    public static final int PERFORMANCE_CLASS_LOW = 0;
    public static final int PERFORMANCE_CLASS_AVERAGE = 1;
    public static final int PERFORMANCE_CLASS_HIGH = 2;

    public static int fontSize = 16;
    public static int bubbleRadius = 17;
    public static boolean autoplayVideo = true;
    public static boolean widgetStaticLayers;
    public static boolean debugViewMetrics;
    public static boolean isWaitingForPasscodeEnter;

    /**
     * -1 means not rated yet; once a class is stored it is never recomputed.
     */
    private static int devicePerformanceClass = -1;
    private static boolean configLoaded;

    public static SharedPreferences getPreferences() {
        return ApplicationLoader.applicationContext.getSharedPreferences("mainconfig", Context.MODE_PRIVATE);
    }

    public static void loadConfig() {
        // configLoaded is set only after a read, so a call made before the application context
        // exists leaves it false and a later call still loads.
        if (configLoaded || ApplicationLoader.applicationContext == null) {
            return;
        }
        SharedPreferences preferences = getPreferences();
        // Each field's current value is the fallback, so a key that was never stored keeps its
        // default.
        fontSize = preferences.getInt("font_size", fontSize);
        bubbleRadius = preferences.getInt("bubbleRadius", bubbleRadius);
        autoplayVideo = preferences.getBoolean("autoplay_video", autoplayVideo);
        widgetStaticLayers = preferences.getBoolean("widgetStaticLayers", widgetStaticLayers);
        debugViewMetrics = preferences.getBoolean("debugViewMetrics", debugViewMetrics);
        configLoaded = true;
    }

    public static boolean isAutoplayVideo() {
        return autoplayVideo;
    }

    public static boolean animationsEnabled() {
        return getDevicePerformanceClass() != PERFORMANCE_CLASS_LOW;
    }

    /**
     * Rates the device from its core count, memory class and Android version.
     */
    public static int getDevicePerformanceClass() {
        if (devicePerformanceClass == -1) {
            int cpuCount = Runtime.getRuntime().availableProcessors();
            // This is the fallback when there is no context or no ActivityManager; the class is
            // cached either way and not rated again.
            int memoryClass = 128;
            if (ApplicationLoader.applicationContext != null) {
                ActivityManager manager = (ActivityManager) ApplicationLoader.applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
                if (manager != null) {
                    memoryClass = manager.getMemoryClass();
                }
            }
            // The checks run from low to high. For example, 8 cores, a memory class of 256 and API
            // level 30 give HIGH, while the same device with a memory class of 128 fails only the
            // 160 test and gives AVERAGE.
            if (Build.VERSION.SDK_INT < 23 || cpuCount <= 2 || memoryClass <= 100) {
                devicePerformanceClass = PERFORMANCE_CLASS_LOW;
            } else if (cpuCount < 8 || memoryClass <= 160 || Build.VERSION.SDK_INT < 29) {
                devicePerformanceClass = PERFORMANCE_CLASS_AVERAGE;
            } else {
                devicePerformanceClass = PERFORMANCE_CLASS_HIGH;
            }
        }
        return devicePerformanceClass;
    }
}
