package org.telegram.messenger;

/**
 * Build flags and the version name, read from the build config.
 */
public class BuildVars {

    public static boolean DEBUG_VERSION = org.telegram.messenger.web.BuildConfig.DEBUG;
    public static boolean DEBUG_PRIVATE_VERSION = DEBUG_VERSION;
    public static boolean LOGS_ENABLED = DEBUG_VERSION;
    public static boolean NO_SCOPED_STORAGE = android.os.Build.VERSION.SDK_INT <= 29;
    public static String BUILD_VERSION_STRING = org.telegram.messenger.web.BuildConfig.VERSION_NAME;
    /** Where the updater, the access enrollment and the route proxy connect; runs on this machine point them at local servers. */
    public static String PAWGRAM_UPDATES_URL = "https://updates.example/telegram/";
    public static String PAWGRAM_ENROLL_URL = "https://enroll.example/telegram/api/enroll/";
    public static String PAWGRAM_ROUTE_HOST = "203.0.113.1";
    public static int PAWGRAM_ROUTE_PORT = 19443;

    public static boolean isBetaApp() {
        return BUILD_VERSION_STRING != null && BUILD_VERSION_STRING.contains("beta");
    }
}
