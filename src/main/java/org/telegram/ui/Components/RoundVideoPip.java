/*
 * Adapts the round video message that MediaController is currently playing to the PipContent
 * interface, so the pip session can show and control it. The constructor registers with
 * PipCoordinator and keeps the returned session, which show, close, setHidden and invalidate all
 * go through. Each playback query re-reads the playing message from MediaController, so results
 * follow whatever is playing now. When nothing is playing, queries return zero or false and
 * commands do nothing. Dismissal clears the texture view and reports back to MediaController.
 */
package org.telegram.ui.Components;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;

import org.telegram.messenger.DialogObject;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.utils.pip.PipContent;
import org.telegram.utils.pip.PipCoordinator;
import org.telegram.utils.pip.PipSession;
import org.telegram.utils.pip.PipTextureView;

/**
 * Pip content for the round video message that MediaController is currently playing.
 */
public final class RoundVideoPip implements PipContent {

    /**
     * Not cached: a null result means nothing is playing, and the callers below fall back to
     * neutral values.
     */
    private static MessageObject getMessage() {
        return MediaController.getInstance().getPlayingMessageObject();
    }

    private final PipSession session;
    private PipTextureView target;

    public RoundVideoPip() {
        // Registration happens once per instance, so every later session call acts on this
        // content's own session.
        session = PipCoordinator.getInstance().register(this);
    }

    /** Starts the floating window and returns its texture view. */
    public PipTextureView show(Activity activity, Bitmap firstFrame) {
        // Kept until onDismissed clears it, so getTarget returns null before show and after
        // dismissal.
        target = session.startFloating(activity, firstFrame, true);
        return target;
    }

    public PipTextureView getTarget() { return target; }
    public Bitmap getCurrentFrame() { return session.getFloatingFrame(); }
    public void close() { session.dismiss(); }
    public void setHidden(boolean hidden) { session.setFloatingHidden(hidden); }
    public void invalidate() { session.invalidate(); }

    @Override public int getFloatingShape() { return 1; }
    @Override public boolean isOverlayAllowed() { return false; }

    /**
     * Secure when the message is view-once, when it forbids forwarding, or when its dialog is
     * encrypted or its peer forbids forwarding; with no playing message it is not secure.
     */
    @Override
    public boolean isSecure() {
        MessageObject message = getMessage();
        if (message == null) {
            return false;
        }
        if (message.isRoundOnce()) {
            return true;
        }
        if (message.messageOwner != null && message.messageOwner.noforwards) {
            return true;
        }
        long dialogId = message.getDialogId();
        return DialogObject.isEncryptedDialog(dialogId)
            || MessagesController.getInstance(message.currentAccount).isPeerNoForwards(dialogId);
    }

    @Override public boolean pausesWhenAppHidden() { return false; }
    @Override public int getContentWidth() { return 1; }
    @Override public int getContentHeight() { return 1; }
    @Override public boolean hasPlaybackControls() { return false; }
    @Override public boolean isPlaying() { return getMessage() != null && !MediaController.getInstance().isMessagePaused(); }
    @Override public boolean isCompleted() { return false; }

    @Override
    public void play() {
        MessageObject message = getMessage();
        if (message != null) {
            MediaController.getInstance().playMessage(message);
        }
    }

    @Override
    public void pause() {
        MessageObject message = getMessage();
        if (message != null) {
            MediaController.getInstance().pauseMessage(message);
        }
    }

    @Override
    public long getDuration() {
        MessageObject message = getMessage();
        // The message duration is scaled by 1000, so 12.5 becomes 12500.
        return message == null ? 0 : (long) (message.getDuration() * 1000.0);
    }

    @Override
    public long getCurrentPosition() {
        MessageObject message = getMessage();
        // audioProgress is the played fraction, so 0.4 of a 12.5 duration gives 0.4 * 12.5 * 1000
        // = 5000.
        return message == null ? 0 : (long) (message.audioProgress * message.getDuration() * 1000.0);
    }

    @Override public float getBufferedProgress() { return 0f; }

    @Override
    public void seekTo(long position) {
        MessageObject message = getMessage();
        long duration = getDuration();
        // The duration check avoids dividing by zero; seeking to 5000 of 12500 passes a progress
        // of 0.4.
        if (message != null && duration > 0) {
            MediaController.getInstance().seekToProgress(message, position / (float) duration);
        }
    }

    @Override public boolean needsPipOutsideApp() { return false; }
    @Override public boolean isPrimaryVisible() { return false; }
    @Override public void getPrimaryVideoRect(Rect out) { out.setEmpty(); }
    @Override public void releasePrimary(PipTextureView target) { }
    /**
     * No primary view takes the texture back, so it is released here.
     */
    @Override public void restorePrimary(SurfaceTexture texture) { texture.release(); }
    @Override public void onExpandRequested() { }

    @Override
    public void onDismissed() {
        target = null;
        MediaController controller = MediaController.getInstance();
        // Tells MediaController whether the user closed the window, rather than the window being
        // closed by code.
        controller.onRoundPipDismissed(this, session.isDismissedByUser());
    }
}
