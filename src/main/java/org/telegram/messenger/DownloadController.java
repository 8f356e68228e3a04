/*
 * Per-account singleton that answers whether a message's media may load by itself. Each answer
 * re-reads an on/off switch from the global main settings, keyed by connection type plus the
 * account index, and picks the switch to use from the active network.
 */
package org.telegram.messenger;

import android.content.SharedPreferences;

/**
 * Auto-download settings per connection type (Wi-Fi, mobile, roaming).
 */
public class DownloadController {

    /**
     * One slot per account, filled lazily by getInstance under the class lock; an account outside
     * 0..MAX_ACCOUNT_COUNT-1 throws an index exception.
     */
    private static final DownloadController[] instances = new DownloadController[UserConfig.MAX_ACCOUNT_COUNT];

    public static class Preset {
        public boolean enabled;

        Preset(boolean enabled) {
            this.enabled = enabled;
        }
    }

    private final int account;

    private DownloadController(int account) {
        this.account = account;
    }

    public static synchronized DownloadController getInstance(int account) {
        if (instances[account] == null) instances[account] = new DownloadController(account);
        return instances[account];
    }

    /**
     * The key gets the account index appended, e.g. account 1 reads "autodownload_wifi_enabled1".
     * Each call builds a fresh Preset, so setting enabled on it is never saved.
     */
    private Preset preset(String key, boolean def) {
        SharedPreferences prefs = MessagesController.getGlobalMainSettings();
        return new Preset(prefs.getBoolean(key + account, def));
    }

    public Preset getCurrentWiFiPreset() {
        return preset("autodownload_wifi_enabled", true);
    }

    public Preset getCurrentMobilePreset() {
        return preset("autodownload_mobile_enabled", true);
    }

    public Preset getCurrentRoamingPreset() {
        return preset("autodownload_roaming_enabled", false);
    }

    /** Whether the message's media may load by itself on the current connection's preset. */
    public boolean canDownloadMedia(MessageObject messageObject) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) ApplicationLoader.applicationContext.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // With no active or no connected network, nothing downloads.
        if (info == null || !info.isConnected()) {
            return false;
        }
        Preset preset;
        // Wi-Fi and Ethernet share the Wi-Fi switch; roaming is checked before falling back to the
        // mobile switch.
        if (info.getType() == android.net.ConnectivityManager.TYPE_WIFI || info.getType() == android.net.ConnectivityManager.TYPE_ETHERNET) {
            preset = getCurrentWiFiPreset();
        } else if (info.isRoaming()) {
            preset = getCurrentRoamingPreset();
        } else {
            preset = getCurrentMobilePreset();
        }
        // Only messages with a document qualify, so one without a document gives false even when
        // the switch is on.
        return preset.enabled && messageObject != null && messageObject.getDocument() != null;
    }
}
