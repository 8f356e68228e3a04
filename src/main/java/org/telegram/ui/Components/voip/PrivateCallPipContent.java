/*
 * Keeps picture-in-picture running for a one-to-one call. The static update() holds one instance
 * and its session while a non-group call with a user exists and is not hanging up, and tears both
 * down otherwise. When the system PiP window shows, onSystemEnter binds its view, adds the
 * remote-video sink to the call service and starts a ticker that refreshes the view. detach undoes
 * all three, but only for the view that is bound. Actions and dismissal both post update() again,
 * so the session follows the call's state.
 */
package org.telegram.ui.Components.voip;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.View;

import java.util.List;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.voip.VoIPService;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.VoIPFragment;
import org.telegram.utils.pip.PipAction;
import org.telegram.utils.pip.PipContent;
import org.telegram.utils.pip.PipCoordinator;
import org.telegram.utils.pip.PipSession;
import org.telegram.utils.pip.PipTextureView;
import org.webrtc.VideoSink;

/**
 * Picture-in-picture content for a private call: {@link CallSystemPipView} in system PiP, with the
 * peer's video, or their avatar and name, and the call's mic, camera and end actions.
 */
public class PrivateCallPipContent implements PipContent {

    private static final int PRIORITY = 10;
    private static final long TICK_MS = 500;

    private static PrivateCallPipContent instance;

    private PipSession session;
    private CallSystemPipView view;

    /**
     * view is copied to a local first, because detach may clear it between the check and the use.
     */
    private final VideoSink remoteSink = frame -> {
        CallSystemPipView v = view;
        if (v != null) {
            v.textureView.renderer.onFrame(frame);
        }
    };

    /**
     * Re-posts itself every 500 ms only while a view is bound; detach cancels the pending run,
     * which ends the loop.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (view != null) {
                view.update();
                AndroidUtilities.runOnUIThread(this, TICK_MS);
            }
        }
    };

    /** Creates or removes the call's PiP session from the call's state. */
    public static void update() {
        VoIPService svc = VoIPService.getSharedInstance();
        // Alive means a service exists, it has no group call, it has a user, and it is not hanging
        // up.
        boolean alive = svc != null && svc.groupCall == null && svc.getUser_2() != null && !svc.isHangingUp();
        if (!alive) {
            if (instance != null) {
                PrivateCallPipContent old = instance;
                // The instance is cleared before the session is released, so that any later
                // update() starts fresh.
                instance = null;
                if (old.session != null) {
                    PipSession s = old.session;
                    old.session = null;
                    s.release();
                }
            }
            return;
        }
        if (instance == null) {
            instance = new PrivateCallPipContent();
        }
        // A dead or missing session is replaced by registering again with the coordinator.
        if (instance.session == null || !instance.session.isAlive()) {
            instance.session = PipCoordinator.getInstance().register(instance);
        }
        // Runs on every call while the call is alive, so that state changes reach the session and
        // any shown view.
        instance.session.invalidate();
        if (instance.view != null) {
            instance.view.update();
        }
    }

    @Override
    public int getContentWidth() {
        CallSystemPipView v = view;
        if (v != null && CallSystemPipView.hasRemoteVideo(VoIPService.getSharedInstance()) && v.textureView.renderer.rotatedFrameHeight > 0) {
            // The width is relative to a height of 1000. A 1280x720 remote frame gives 1778.
            // Without remote video, or before a frame has set a height, the result is 750, a 3:4
            // shape.
            return Math.round(1000f * v.textureView.renderer.rotatedFrameWidth / v.textureView.renderer.rotatedFrameHeight);
        }
        return 750;
    }

    @Override
    public int getContentHeight() {
        return 1000;
    }

    @Override
    public int getPriority() {
        return PRIORITY;
    }

    @Override
    public boolean canEnterWithoutUi() {
        return true;
    }

    @Override
    public void getPrimaryVideoRect(Rect outScreenRect) {
        outScreenRect.setEmpty();
    }

    @Override
    public boolean isPrimaryVisible() {
        // The main call screen counts as visible only when it is the top fragment.
        return LaunchActivity.getLastFragment() instanceof VoIPFragment;
    }

    @Override
    public boolean needsPipOutsideApp() {
        VoIPService svc = VoIPService.getSharedInstance();
        // Looser than update(): a user is not required here.
        return svc != null && svc.groupCall == null && !svc.isHangingUp();
    }

    @Override
    public boolean isPlaying() {
        // Not a media player: it always reports playing and never completed, and has no duration
        // or position; the transport calls do nothing.
        return true;
    }

    @Override
    public boolean isCompleted() {
        return false;
    }

    @Override
    public void play() {
    }

    @Override
    public void pause() {
    }

    @Override
    public long getDuration() {
        return 0;
    }

    @Override
    public long getCurrentPosition() {
        return 0;
    }

    @Override
    public float getBufferedProgress() {
        return 0;
    }

    @Override
    public void seekTo(long positionMs) {
    }

    @Override
    public void getSystemActions(List<PipAction> out, int maxActions) {
        CallPipActions.build(out, maxActions, false);
    }

    @Override
    public void onSystemAction(int actionId) {
        CallPipActions.perform(actionId, false);
        // Re-checked after 300 ms, so that the action's effect on the call shows in the session
        // and the view.
        AndroidUtilities.runOnUIThread(PrivateCallPipContent::update, 300);
    }

    @Override
    public View createSystemView(Context context) {
        return new CallSystemPipView(context);
    }

    @Override
    public void onSystemEnter(View systemView) {
        CallPipActions.onSystemEnter();
        view = (CallSystemPipView) systemView;
        VoIPService svc = VoIPService.getSharedInstance();
        if (svc != null) {
            svc.addRemoteSink(remoteSink);
        }
        view.restartFrameWait();
        AndroidUtilities.runOnUIThread(tick, TICK_MS);
    }

    @Override
    public void onSystemExit(View systemView) {
        CallPipActions.onSystemExit();
        detach(systemView);
    }

    private void detach(View systemView) {
        // An exit or release for a view other than the bound one is ignored, so the current view
        // stays attached.
        if (view != systemView) {
            return;
        }
        view = null;
        AndroidUtilities.cancelRunOnUIThread(tick);
        VoIPService svc = VoIPService.getSharedInstance();
        if (svc != null) {
            svc.removeRemoteSink(remoteSink);
        }
    }

    @Override
    public void releaseSystemView(View systemView) {
        detach(systemView);
        ((CallSystemPipView) systemView).release();
    }

    @Override
    public void onDismissed() {
        session = null;
        // Posted rather than run directly; if the call is still alive, this registers a new
        // session.
        AndroidUtilities.runOnUIThread(PrivateCallPipContent::update);
    }

    @Override
    public void releasePrimary(PipTextureView target) {
    }

    @Override
    public void restorePrimary(SurfaceTexture texture) {
        // The texture handed back is released at once, because releasePrimary gives nothing up to
        // PiP.
        texture.release();
    }

    @Override
    public void onExpandRequested() {
    }
}
