/*
 * Lays out the call's system PiP window as stacked layers: remote video at the bottom, then the
 * avatar view, name and status text, the own-camera tile and a mic badge. update() is the single
 * refresh entry point. It reads VoIPService, chooses video or avatar, sets the mic icon and status
 * line, and forwards to the self tile. The view has no timer, so the first-frame wait and the self
 * tile's stall check act only when update() is called again. The constructor starts both
 * renderers, and release() frees them.
 */
package org.telegram.ui.Components.voip;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.voip.VideoCapturerDevice;
import org.telegram.messenger.voip.VoIPService;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.webrtc.RendererCommon;

// Call content shown in the system PiP window: the remote video, or the peer's avatar and
// name while there is none, a connection status line, the user's own camera tile and a
// mic indicator.
final class CallSystemPipView extends FrameLayout {

    static boolean hasRemoteVideo(VoIPService svc) {
        // Remote video counts as present only in state 2.
        return svc != null && svc.getRemoteVideoState() == 2;
    }

    // How long the video stays shown while waiting for its first rendered frame before
    // falling back to the avatar.
    private static final long FIRST_FRAME_WAIT_MS = 1200;

    final VoIPTextureView textureView;
    private final CallPipAvatarView avatarView;
    private final TextView nameView;
    private final TextView statusView;
    private final CallPipSelfView selfView;
    private final ImageView micView;
    private boolean videoShown;
    private TLRPC.User shownUser;
    /**
     * Start of the first-frame wait. restartFrameWait() resets it.
     */
    private long createdAt = SystemClock.elapsedRealtime();

    CallSystemPipView(Context context) {
        super(context);
        videoShown = false;
        setBackgroundColor(0xFF1B1F23);

        textureView = new VoIPTextureView(context, false, true, false, false);
        textureView.renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        textureView.renderer.setEnableHardwareScaler(true);
        textureView.renderer.setRotateTextureWithScreen(true);
        textureView.scaleType = VoIPTextureView.SCALE_TYPE_FIT;
        textureView.renderer.init(VideoCapturerDevice.getEglBase().getEglBaseContext(), null);
        if (textureView.backgroundView != null) {
            textureView.backgroundView.setVisibility(View.GONE);
        }
        addView(textureView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        avatarView = new CallPipAvatarView(context);
        addView(avatarView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        nameView = new TextView(context);
        nameView.setTextColor(0xFFFFFFFF);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        nameView.setSingleLine();
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        nameView.setGravity(Gravity.CENTER_HORIZONTAL);
        nameView.setShadowLayer(AndroidUtilities.dp(2), 0, 0, 0x80000000);
        addView(nameView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 12, 0, 12, 8));

        statusView = new TextView(context);
        statusView.setTextColor(0xB3FFFFFF);
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        statusView.setSingleLine();
        statusView.setGravity(Gravity.CENTER_HORIZONTAL);
        statusView.setShadowLayer(AndroidUtilities.dp(2), 0, 0, 0x80000000);
        statusView.setVisibility(View.GONE);
        addView(statusView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 32, 8, 32, 0));

        // Added after the avatar / name / status layers so it draws above them.
        selfView = new CallPipSelfView(context);
        addView(selfView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        selfView.start();

        micView = new ImageView(context);
        micView.setScaleType(ImageView.ScaleType.CENTER);
        micView.setColorFilter(0xFFFFFFFF);
        micView.setBackground(Theme.createCircleDrawable(AndroidUtilities.dp(28), 0x66000000));
        // Added last, so the mic badge draws above every other layer, including the self tile.
        addView(micView, LayoutHelper.createFrame(28, 28, Gravity.LEFT | Gravity.TOP, 6, 6, 0, 0));
    }

    void update() {
        VoIPService svc = VoIPService.getSharedInstance();
        if (svc == null) {
            return;
        }
        TLRPC.User user = svc.getUser_2();
        // The avatar and name reload only when the service returns a different user object, which
        // avoids resetting images on every update.
        if (user != null && user != shownUser) {
            shownUser = user;
            avatarView.setPeer(svc.getAccount(), user);
            nameView.setText(UserObject.getUserName(user));
        }

        boolean remoteVideo = hasRemoteVideo(svc);
        // Example: remote video is on but no frame has rendered yet. At 500 ms since createdAt the
        // video stays shown and the avatar hidden. At 1300 ms the avatar returns until a frame
        // renders.
        boolean waitingForFirstFrame = remoteVideo
                && !textureView.renderer.isFirstFrameRendered()
                && SystemClock.elapsedRealtime() - createdAt < FIRST_FRAME_WAIT_MS;
        setVideoShown(remoteVideo && (textureView.renderer.isFirstFrameRendered() || waitingForFirstFrame));
        micView.setImageResource(svc.isMicMute() ? R.drawable.msg_voice_muted : R.drawable.msg_voice_unmuted);

        selfView.update();

        int state = svc.getCallState();
        // Reconnecting gets its own text. Every other state that isn't established shows the
        // connecting text.
        if (state == VoIPService.STATE_RECONNECTING) {
            statusView.setText(LocaleController.getString(R.string.VoipReconnecting));
            statusView.setVisibility(View.VISIBLE);
        } else if (state != VoIPService.STATE_ESTABLISHED) {
            statusView.setText(LocaleController.getString(R.string.VoipConnecting));
            statusView.setVisibility(View.VISIBLE);
        } else {
            statusView.setVisibility(View.GONE);
        }
    }

    private void setVideoShown(boolean show) {
        // Only visibility changes here. The texture view stays underneath and is simply covered by
        // the avatar when video isn't shown.
        if (videoShown == show) {
            return;
        }
        videoShown = show;
        avatarView.setVisibility(show ? View.GONE : View.VISIBLE);
        nameView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    // Restarts the first-frame timeout and refreshes the view.
    void restartFrameWait() {
        createdAt = SystemClock.elapsedRealtime();
        update();
    }

    void release() {
        // Undoes both starts made in the constructor. The view isn't restarted afterwards, so it
        // should not be reused after release.
        selfView.stop();
        textureView.renderer.release();
    }
}
