/*
 * Locks the activity to portrait while any Request is held, and restores the previously requested
 * orientation after the last Request is released. The lock is skipped on screens whose smallest
 * width is 600dp or more, and in multi-window mode.
 */
package org.telegram.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;

import java.util.ArrayList;

import org.telegram.messenger.FileLog;

public final class OrientationController {

    /**
     * Marks that no original orientation is saved.
     */
    private static final int NONE = Integer.MIN_VALUE;
    private static final int LARGE_SCREEN_DP = 600;

    private final Activity activity;
    private final ArrayList<Request> portraitRequests = new ArrayList<>();
    /**
     * Saved on the first lock, so later locks keep the orientation from before any lock.
     */
    private int baseOrientation = NONE;

    OrientationController(Activity activity) {
        this.activity = activity;
    }

    public static OrientationController of(Activity activity) {
        // Returns null for any activity other than LaunchActivity.
        return activity instanceof LaunchActivity ? ((LaunchActivity) activity).getOrientationController() : null;
    }

    public Request requestPortrait() {
        final Request request = new Request() {
            @Override
            public void release() {
                // A repeated release is a no-op because remove returns false.
                if (portraitRequests.remove(this)) update();
            }
        };
        portraitRequests.add(request);
        update();
        return request;
    }

    void update() {
        // When locking is not allowed, the else branch restores a saved orientation even if
        // requests are still held.
        final boolean requirePortrait = !portraitRequests.isEmpty() && canFixOrientation();
        try {
            if (requirePortrait) {
                if (baseOrientation == NONE) baseOrientation = activity.getRequestedOrientation();
                if (activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            } else if (baseOrientation != NONE) {
                activity.setRequestedOrientation(baseOrientation);
                baseOrientation = NONE;
            }
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    private boolean canFixOrientation() {
        if (activity.getResources().getConfiguration().smallestScreenWidthDp >= LARGE_SCREEN_DP) return false;
        // isInMultiWindowMode needs API 24, so older devices always allow the lock.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !activity.isInMultiWindowMode();
    }

    public interface Request {
        void release();
    }
}
