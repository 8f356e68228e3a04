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

    public static boolean isBetaApp() {
        return BUILD_VERSION_STRING != null && BUILD_VERSION_STRING.contains("beta");
    }
}
