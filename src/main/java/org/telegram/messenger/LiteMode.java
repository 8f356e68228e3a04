package org.telegram.messenger;

import android.content.Context;
import android.os.PowerManager;

/** The app's reduced-animation mode: here, applied while the system saves power. */
public class LiteMode {

    public static boolean isPowerSaverApplied() {
        PowerManager powerManager = (PowerManager) ApplicationLoader.applicationContext.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isPowerSaveMode();
    }

    public static final int FLAG_CHAT_BLUR = 256;

    /** Whether a heavy effect may run: every one is off while the system saves power. */
    public static boolean isEnabled(int flag) {
        return !isPowerSaverApplied();
    }
}
