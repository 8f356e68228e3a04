/*
 * Stand-in for a camera session (the camera is a device this machine lacks): it keeps the flash
 * mode it is given.
 */
package org.telegram.messenger.camera;

public class CameraSessionWrapper {

    private String flashMode = "off";

    public void setCurrentFlashMode(String mode) {
        flashMode = mode;
    }

    public String getCurrentFlashMode() {
        return flashMode;
    }
}
