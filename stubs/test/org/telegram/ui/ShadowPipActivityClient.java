package org.telegram.ui;

import android.app.PictureInPictureParams;
import android.os.IBinder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the phone's window manager keeping an activity's picture-in-picture params, as the
 * host driver's system does: `home` enters picture-in-picture when they ask for auto-enter, and
 * `pip:TITLE` presses the window's action of that title.
 */
@Implements(className = "android.app.ActivityClient", isInAndroidSdk = false)
public class ShadowPipActivityClient {

    public static volatile PictureInPictureParams params;

    @Implementation
    protected void setPictureInPictureParams(IBinder token, PictureInPictureParams p) {
        params = p;
    }

    @Resetter
    public static void reset() {
        params = null;
    }
}
