/*
 * Stand-in for the camera preview (the camera is a device this machine lacks): it shows the
 * frames of an image file, -Dstandin.camera=FILE, else stubs/camera/qr_dana.png (or
 * ../stubs/camera/qr_dana.png), fitted in the view, and its texture view hands out those frames as a
 * real preview's does. The delegate hears the camera is ready once the view is laid out.
 */
package org.telegram.messenger.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RenderNode;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;

public class CameraView extends FrameLayout {

    public interface CameraViewDelegate {
        void onCameraInit();
    }

    private final FrameTextureView textureView;
    private final CameraSessionWrapper session = new CameraSessionWrapper();
    private final Bitmap frame;
    private CameraViewDelegate delegate;
    private boolean initied;

    public static boolean isCameraAllowed() {
        return frameFile() != null;
    }

    private static File frameFile() {
        String path = System.getProperty("standin.camera");
        File file = path != null ? new File(path) : new File("stubs/camera/qr_dana.png");
        if (!file.exists()) file = new File("../stubs/camera/qr_dana.png");
        return file.exists() ? file : null;
    }

    public CameraView(Context context, boolean frontface) {
        super(context);
        File file = frameFile();
        Bitmap bitmap = null;
        try {
            byte[] bytes = file != null ? java.nio.file.Files.readAllBytes(file.toPath()) : null;
            bitmap = bytes != null ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length) : null;
        } catch (java.io.IOException ignore) {
        }
        frame = bitmap;
        textureView = new FrameTextureView(context);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // over the texture, which a software canvas (the host driver's screenshots) leaves blank
        ImageView preview = new ImageView(context);
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        preview.setImageBitmap(frame);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Does nothing in this stub; Telegram's CameraView uses this flag when it picks the preview
     * size from the camera's supported sizes.
     */
    public void setUseMaxPreview(boolean value) {
    }

    public void setOptimizeForBarcode(boolean value) {
    }

    public void setDelegate(CameraViewDelegate cameraViewDelegate) {
        delegate = cameraViewDelegate;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!initied && frame != null && getWidth() > 0) {
            initied = true;
            if (delegate != null) post(delegate::onCameraInit);
        }
    }

    public TextureView getTextureView() {
        return textureView;
    }

    public CameraSessionWrapper getCameraSession() {
        return initied ? session : null;
    }

    /**
     * Only runs the callback and clears the ready flag, so getCameraSession gives null again;
     * Telegram's CameraView also closes its camera session here.
     */
    public void destroy(boolean async, Runnable beforeDestroyRunnable) {
        if (beforeDestroyRunnable != null) beforeDestroyRunnable.run();
        initied = false;
    }

    /**
     * Does nothing in this stub, whereas Telegram's CameraView asks the camera to focus at the
     * touched point and draws a focus mark there.
     */
    public void focusToPoint(int x, int y) {
    }

    public RenderNode getBlurRenderNode() {
        return null;
    }

    /** The preview's texture: its frames are the image, fitted in the view. */
    private class FrameTextureView extends TextureView {

        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

        FrameTextureView(Context context) {
            super(context);
        }

        @Override
        public boolean isAvailable() {
            return frame != null && getWidth() > 0;
        }

        @Override
        public Bitmap getBitmap(int width, int height) {
            return isAvailable() ? getBitmap(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)) : null;
        }

        @Override
        public Bitmap getBitmap(Bitmap bitmap) {
            if (!isAvailable()) return null;
            float scale = Math.min(bitmap.getWidth() / (float) frame.getWidth(), bitmap.getHeight() / (float) frame.getHeight());
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            matrix.postTranslate((bitmap.getWidth() - frame.getWidth() * scale) / 2f, (bitmap.getHeight() - frame.getHeight() * scale) / 2f);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(0xFF000000);
            canvas.drawBitmap(frame, matrix, paint);
            return bitmap;
        }
    }
}
