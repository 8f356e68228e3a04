package org.telegram.messenger;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;

import java.io.File;

/**
 * The application: holds the context and the UI thread handler the app's static helpers use.
 */
public class ApplicationLoader extends Application {

    public static volatile Context applicationContext;
    public static volatile Handler applicationHandler;
    /** True while no activity of the app is resumed. */
    public static volatile boolean mainInterfacePaused = true;
    /** True while the app is not shown in another window (e.g. a bubble or system picture-in-picture). */
    public static volatile boolean externalInterfacePaused = true;

    private static volatile boolean applicationInited;

    public static final int AUTODOWNLOAD_TYPE_MOBILE = 0;
    public static final int AUTODOWNLOAD_TYPE_WIFI = 1;
    public static final int AUTODOWNLOAD_TYPE_ROAMING = 2;

    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = getApplicationContext();
        applicationHandler = new Handler(applicationContext.getMainLooper());
        AndroidUtilities.checkDisplaySize(applicationContext, null);
        new org.telegram.ui.Components.ForegroundDetector(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AndroidUtilities.checkDisplaySize(applicationContext, newConfig);
    }

    /**
     * Called by the first activity once it is created: loads the shared settings.
     */
    public static void postInitApplication() {
        if (applicationInited || applicationContext == null) {
            return;
        }
        applicationInited = true;
        SharedConfig.loadConfig();
        LocaleController.getInstance();
        // The account: its user and app config as last stored, then fresh ones from the server.
        int account = UserConfig.selectedAccount;
        UserConfig.getInstance(account).loadConfig();
        MessagesController.getInstance(account).loadCurrentUser();
        MessagesController.getInstance(account).loadAppConfig();
    }

    public static File getFilesDirFixed() {
        File path = applicationContext.getFilesDir();
        if (path != null) {
            path.mkdirs();
            return path;
        }
        return new File("/data/data/" + applicationContext.getPackageName() + "/files");
    }

    private static NetworkCapabilities getCapabilities() {
        ConnectivityManager manager = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return null;
        }
        return manager.getNetworkCapabilities(manager.getActiveNetwork());
    }

    public static boolean isNetworkOnline() {
        try {
            NetworkCapabilities capabilities = getCapabilities();
            return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Exception e) {
            FileLog.e(e);
            return true;
        }
    }

    public static boolean isConnectedToWiFi() {
        try {
            NetworkCapabilities capabilities = getCapabilities();
            return capabilities != null && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
        } catch (Exception e) {
            FileLog.e(e);
            return false;
        }
    }

    public static int getAutodownloadNetworkType() {
        try {
            NetworkCapabilities capabilities = getCapabilities();
            if (capabilities == null) {
                return AUTODOWNLOAD_TYPE_MOBILE;
            }
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                return AUTODOWNLOAD_TYPE_WIFI;
            }
            if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)) {
                return AUTODOWNLOAD_TYPE_ROAMING;
            }
        } catch (Exception e) {
            FileLog.e(e);
        }
        return AUTODOWNLOAD_TYPE_MOBILE;
    }

    /**
     * True when the app runs inside a JVM test harness rather than on a device.
     */
    public static boolean isAndroidTestEnvironment() {
        return "robolectric".equals(Build.FINGERPRINT);
    }
}
