package org.telegram.utils.pip;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

/**
 * A TextureView that keeps its SurfaceTexture alive while the view is
 * detached from its window, and re-attaches it when the view is attached
 * again. The texture is released only once it is taken via
 * {@link #takeSurfaceTexture()} or {@link #releaseSurfaceTexture()}.
 */
public class PipTextureView extends TextureView implements TextureView.SurfaceTextureListener {

	private SurfaceTextureListener externalListener;
	private SurfaceTexture surfaceTexture;
	private Runnable firstFrameCallback;
	/** {@link SurfaceTexture#getTimestamp Timestamp} of the texture at the moment the callback was set. */
	private long firstFrameAfterTimestamp;

	public PipTextureView(Context context) {
		super(context);
		setOpaque(false);
		// Calls super directly because this class's own setSurfaceTextureListener only stores an
		// external listener.
		super.setSurfaceTextureListener(this);
	}

	/**
	 * Hands the {@link SurfaceTexture} over to the caller; the view no longer
	 * keeps it alive.
	 */
	public SurfaceTexture takeSurfaceTexture() {
		SurfaceTexture texture = surfaceTexture;
		// After the texture is taken, a later onSurfaceTextureDestroyed for it goes to the
		// external listener instead of being kept.
		surfaceTexture = null;
		return texture;
	}

	/**
	 * Takes the kept texture, if any, and releases it.
	 */
	public void releaseSurfaceTexture() {
		SurfaceTexture texture = takeSurfaceTexture();
		if (texture != null) {
			texture.release();
		}
	}

	public boolean hasSurfaceTexture() {
		return surfaceTexture != null;
	}

	/**
	 * Sets a callback that runs once on the next frame whose timestamp differs
	 * from the texture's timestamp at the moment of this call.
	 */
	public void setFirstFrameCallback(Runnable callback) {
		firstFrameCallback = callback;
		// With no texture the mark is 0, which lets the very next frame fire the callback.
		firstFrameAfterTimestamp = surfaceTexture != null ? surfaceTexture.getTimestamp() : 0;
	}

	@Override
	protected void onAttachedToWindow() {
		// Restores the kept texture before super attaches, so the view reuses it instead of
		// creating a new one.
		if (surfaceTexture != null && getSurfaceTexture() != surfaceTexture) {
			setSurfaceTexture(surfaceTexture);
		}
		super.onAttachedToWindow();
	}

	@Override
	public void setSurfaceTextureListener(SurfaceTextureListener listener) {
		this.externalListener = listener;
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		surfaceTexture = surface;
		if (externalListener != null) {
			externalListener.onSurfaceTextureAvailable(surface, width, height);
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		if (externalListener != null) {
			externalListener.onSurfaceTextureSizeChanged(surface, width, height);
		}
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		if (surface == surfaceTexture) {
			// Keep the texture: deny its destruction and re-attach it later if
			// it is still kept and the view has no texture by then.
			post(() -> {
				if (surfaceTexture == surface && getSurfaceTexture() == null) {
					setSurfaceTexture(surface);
				}
			});
			// Returning false tells TextureView not to release the texture.
			return false;
		}
		// Not kept by us - let the external listener decide, release by default.
		return externalListener == null || externalListener.onSurfaceTextureDestroyed(surface);
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		if (externalListener != null) {
			externalListener.onSurfaceTextureUpdated(surface);
		}
		// A mark of 0 fires on the first update. Otherwise the callback waits for a frame with a
		// new timestamp, so a stale frame is skipped.
		if (firstFrameCallback != null && (firstFrameAfterTimestamp == 0 || surface.getTimestamp() != firstFrameAfterTimestamp)) {
			Runnable callback = firstFrameCallback;
			firstFrameCallback = null;
			callback.run();
		}
	}
}
