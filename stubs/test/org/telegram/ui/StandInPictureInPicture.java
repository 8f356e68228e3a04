/*
 * Stand-in for the system's picture-in-picture (a Robolectric shadow of ActivityClient, listed in
 * robolectric.properties, and the host driver's home and open steps). The system keeps the
 * activity's last PictureInPictureParams; leaving the app (home) with auto-enter on in them puts the
 * activity in PiP (paused, its window showing what the app draws in PiP) instead of stopping it, and
 * coming back (open) expands it again.
 */
package org.telegram.ui;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.os.IBinder;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

@Implements(className = "android.app.ActivityClient")
public class StandInPictureInPicture {

    private static volatile PictureInPictureParams params;

    @Implementation
    protected void setPictureInPictureParams(IBinder token, PictureInPictureParams params) {
        StandInPictureInPicture.params = params;
    }

    /** The home button: into PiP when the app asked for auto-enter, else to the background. */
    public static void home(ActivityController<? extends Activity> controller) {
        controller.userLeaving().pause();
        Activity activity = controller.get();
        PictureInPictureParams p = params;
        if (p != null && p.isAutoEnterEnabled() && activity.enterPictureInPictureMode(p)) {
            activity.onPictureInPictureModeChanged(true, activity.getResources().getConfiguration());
        } else {
            controller.stop();
        }
    }

    /** Back to the app: a PiP window expands, a stopped activity restarts. */
    public static void open(ActivityController<? extends Activity> controller) {
        Activity activity = controller.get();
        if (activity.isInPictureInPictureMode()) {
            ReflectionHelpers.setField(shadowOf(activity), "isInPictureInPictureMode", false);
            activity.onPictureInPictureModeChanged(false, activity.getResources().getConfiguration());
            controller.resume().topActivityResumed(true);
        } else {
            controller.restart().resume().topActivityResumed(true);
        }
    }
}
