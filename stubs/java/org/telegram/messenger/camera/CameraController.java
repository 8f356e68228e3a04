/*
 * Stand-in for the device camera's controller (the camera is a device this machine lacks): it
 * opens nothing; CameraView shows the frames of an image file instead (see CameraView).
 */
package org.telegram.messenger.camera;

import org.telegram.messenger.AndroidUtilities;

public class CameraController {

    private static final CameraController instance = new CameraController();
    private boolean initied;

    public static CameraController getInstance() {
        return instance;
    }

    public void initCamera(Runnable onInitRunnable) {
        initied = true;
        if (onInitRunnable != null) AndroidUtilities.runOnUIThread(onInitRunnable);
    }

    public boolean isCameraInitied() {
        return initied;
    }
}
