/*
 * Imitates android.hardware.Camera with a back camera (id 0) and a front one (id 1); while
 * previewing, a daemon thread hands the same NV21 frame, built once from an image file at the
 * preview size, to the preview callback every 100 ms.
 */
package org.telegram.messenger.voip;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * Stand-in for the phone's cameras (android.hardware.Camera): a back and a front one; while one
 * previews, ten preview frames a second (NV21 at the preview size) of the image file the camera
 * stand-in shows (-Dstandin.camera=FILE, else stubs/camera/qr_dana.png), scaled to fill.
 */
@Implements(Camera.class)
public class ShadowCallCamera extends ShadowCamera {

    private Thread feeder;

    @Implementation
    protected static int getNumberOfCameras() {
        // Always two here, whatever cameras the machine has.
        return 2;
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        info.facing = cameraId == 1 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = cameraId == 1 ? 270 : 90;
    }

    @Override
    @Implementation
    protected void startPreview() {
        super.startPreview();
        Camera.Size size = getParameters().getPreviewSize();
        byte[] frame = nv21(size.width, size.height);
        feeder = new Thread(() -> {
            while (isPreviewing() && !isReleased()) {
                invokePreviewCallback(frame);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "StandInCamera");
        feeder.setDaemon(true);
        feeder.start();
    }

    private static byte[] nv21(int w, int h) {
        byte[] out = new byte[w * h * 3 / 2];
        try {
            String path = System.getProperty("standin.camera");
            File file = path != null ? new File(path) : new File("stubs/camera/qr_dana.png");
            if (!file.exists()) file = new File("../stubs/camera/qr_dana.png");
            BufferedImage image = ImageIO.read(file);
            float scale = Math.max(w / (float) image.getWidth(), h / (float) image.getHeight());
            for (int row = 0; row < h; row++) {
                for (int col = 0; col < w; col++) {
                    int x = Math.min(image.getWidth() - 1, (int) ((col - w / 2f) / scale + image.getWidth() / 2f));
                    int y = Math.min(image.getHeight() - 1, (int) ((row - h / 2f) / scale + image.getHeight() / 2f));
                    int c = image.getRGB(Math.max(0, x), Math.max(0, y));
                    int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
                    out[row * w + col] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                    if ((row & 1) == 0 && (col & 1) == 0) {
                        int i = w * h + (row / 2) * w + col;
                        out[i] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                        out[i + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return out;
    }
}
