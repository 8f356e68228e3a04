/*
 * Lazily opens and caches the private preferences file that the local settings read, loading it
 * from the application context on first use.
 */
package org.telegram.utils.settings;

import android.content.Context;
import android.content.SharedPreferences;

import org.telegram.messenger.ApplicationLoader;

/**
 * The preferences file that holds the app's local settings.
 */
final class SettingsPreferences {

    private static volatile SharedPreferences preferences;

    static SharedPreferences get() {
        if (preferences == null) {
            // Dereferences the application context, so it must be set before any setting is first
            // read.
            preferences = ApplicationLoader.applicationContext.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        }
        return preferences;
    }
}
