/*
 * Runs in the application zygote to preload the widget engine from the APK path; any Throwable is
 * logged, so doPreload always returns normally.
 */
package org.telegram.utils.twidget;

import android.app.ZygotePreload;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/** Preloads the widget engine in the application zygote. */
public final class WidgetEnginePreload implements ZygotePreload {
    @Override
    public void doPreload(ApplicationInfo info) {
        try {
            WidgetEngineService.preload(info.sourceDir);
        } catch (Throwable error) {
            Log.e("WidgetEngine", "app zygote preload failed", error);
        }
    }
}
