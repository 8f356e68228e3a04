package org.telegram.utils.pip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.View;

import androidx.media3.common.Player;

import java.util.List;

import org.telegram.ui.Components.SeekSpeedDrawable;

/**
 * Content shown in the picture-in-picture window.
 */
public interface PipContent {
    /** Rectangular floating window. */
    int SHAPE_RECT = 0;
    /** Round floating window. */
    int SHAPE_ROUND = 1;

    /** The view hosting the floating content, or {@code null} if none. */
    default View getFloatingView() {
        return null;
    }

    /** Whether a floating overlay is allowed for this content. */
    default boolean isOverlayAllowed() {
        return true;
    }

    /** What the floating window looks like: {@link #SHAPE_RECT} or {@link #SHAPE_ROUND}. */
    default int getFloatingShape() {
        return SHAPE_RECT;
    }

    /** Whether the content is secure. */
    default boolean isSecure() {
        return false;
    }

    /** Whether the window displays play-pause and seek controls for this content. */
    default boolean hasPlaybackControls() {
        return true;
    }

    /** Whether this content may be resumed automatically together with the application. */
    default boolean resumesWithApp() {
        return false;
    }

    /** Whether this content must pause while the application is hidden. */
    default boolean pausesWhenAppHidden() {
        // With the resumesWithApp default, content pauses when hidden and is not resumed
        // automatically.
        return true;
    }

    /**
     * Called when holding a transport button: fast forward when {@code forward} is true, rewind
     * otherwise. Returns false to ignore the gesture.
     *
     * @param x press x coordinate
     * @param seekSpeedDrawable drawable indicating the seek speed
     */
    default boolean startRewind(boolean forward, float x, SeekSpeedDrawable seekSpeedDrawable) {
        // The default refuses every hold-seek; the matching update and cancel defaults do nothing.
        return false;
    }

    default void updateRewind(float x) {}

    /** Ends the current hold-seek. */
    default void cancelRewind() {}

    /** Whether a hold-seek is in progress. */
    default boolean isRewinding() {
        return false;
    }

    boolean isPrimaryVisible();

    /** Where the primary video is drawn. */
    void getPrimaryVideoRect(Rect out);

    /**
     * The default draws nothing over the floating window.
     */
    default void drawFloatingOverlay(Canvas canvas, int width, int height) {}

    /** Player driving the media session; {@code null} for non-playable content. */
    default Player getMediaSessionPlayer() {
        return null;
    }

    /** Priority among simultaneously present PiP sources. */
    default int getPriority() {
        return 0;
    }

    /** Creates the view shown in system picture-in-picture. */
    default View createSystemView(Context context) {
        return null;
    }

    /** Called when system picture-in-picture is being entered. */
    default void onSystemEnter(View systemView) {}

    /** Called when system picture-in-picture has been entered. */
    default void onSystemEntered(View systemView) {}

    /** Called when system picture-in-picture is exited. */
    default void onSystemExit(View systemView) {}

    /** Releases a view created by {@link #createSystemView}. */
    default void releaseSystemView(View systemView) {}

    /**
     * The default leaves out unchanged, whatever maxActions is.
     */
    default void getSystemActions(List<PipAction> out, int maxActions) {}

    /**
     * The default ignores every action id.
     */
    default void onSystemAction(int actionId) {}

    /** Whether system picture-in-picture can be entered without UI. */
    default boolean canEnterWithoutUi() {
        return false;
    }

    /**
     * Re-attaches the primary surface; the last frame is ignored by default.
     */
    default void restorePrimary(SurfaceTexture surfaceTexture, Bitmap lastFrame) {
        // Overriding this is optional: the default forwards to the abstract one-argument form and
        // drops lastFrame.
        restorePrimary(surfaceTexture);
    }

    /** Called when expanding to full screen is requested. */
    void onExpandRequested();

    /** Called when the floating window is dismissed */
    void onDismissed();

    void play();

    void pause();

    void seekTo(long position);

    long getCurrentPosition();

    long getDuration();

    boolean isPlaying();

    /** Whether playback has ended. */
    boolean isCompleted();

    /** Width of the content. */
    int getContentWidth();

    /** Height of the content. */
    int getContentHeight();

    /** Buffered fraction in [0, 1]. */
    float getBufferedProgress();

    /** Whether this content needs picture-in-picture outside the application. */
    boolean needsPipOutsideApp();

    /** Moves the primary media out of the given view. */
    void releasePrimary(PipTextureView view);

    /** Re-attaches the primary surface. */
    void restorePrimary(SurfaceTexture surfaceTexture);
}
