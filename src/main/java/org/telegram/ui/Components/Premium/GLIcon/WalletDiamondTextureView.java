package org.telegram.ui.Components.Premium.GLIcon;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.telegram.messenger.AndroidUtilities;

/**
 * The surface the wallet's 3D diamond renders into with OpenGL ES 3. The renderer is not part of
 * this build: the view never shows a frame (isReady stays false) and reports a render error once
 * it is attached, so its users show their own fallback image, as they do on a device whose GL
 * fails.
 */
public class WalletDiamondTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    private final Runnable poseUpdater;
    private boolean paused;
    private float yaw, pitch;

    public WalletDiamondTextureView(Context context, Runnable poseUpdater) {
        this(context, poseUpdater, 0);
    }

    public WalletDiamondTextureView(Context context, Runnable poseUpdater, int style) {
        super(context);
        this.poseUpdater = poseUpdater;
        setOpaque(false);
        setSurfaceTextureListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        AndroidUtilities.runOnUIThread(() -> {
            if (isAttachedToWindow()) {
                onRenderError();
            }
        });
    }

    /** Called when the diamond can't be rendered. */
    protected void onRenderError() {
    }

    /** Whether a frame of the diamond has been drawn. */
    public boolean isReady() {
        return false;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /** The diamond's turn (radians) for the next frame; the spin flags ask for smooth motion. */
    public void setPose(float yaw, float pitch, boolean spin, boolean fast) {
        this.yaw = yaw;
        this.pitch = pitch;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (!paused && poseUpdater != null) {
            poseUpdater.run();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
