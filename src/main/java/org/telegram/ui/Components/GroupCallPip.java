/*
 * Keeps at most one microphone-state bubble in the launch activity's window. The static instance
 * owns the bubble. updateVisibility creates the bubble when a call needs it and removes it from
 * its parent when not; in either case it refreshes the icon and tells GroupCallPipContent. When
 * nothing changes, it only refreshes the mic icon through update.
 */
package org.telegram.ui.Components;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.telegram.messenger.AccountInstance;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.voip.VoIPService;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.GroupCallActivity;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.Components.voip.GroupCallPipContent;

/**
 * The bubble shown over the app while a group call runs and its screen is closed: the
 * microphone's state; a tap opens the call's screen.
 */
public class GroupCallPip {

    private static GroupCallPip instance;

    private final ImageView bubble;

    public static GroupCallPip getInstance() {
        return instance;
    }

    /** The bubble lives in the app's window, not over other apps. */
    public boolean isOverlay() {
        return false;
    }

    /**
     * Builds a 56dp round button and adds it straight to the activity's decor view at the bottom
     * right, 16dp from the right edge and 96dp from the bottom.
     */
    private GroupCallPip(Activity activity) {
        bubble = new ImageView(activity);
        bubble.setScaleType(ImageView.ScaleType.CENTER);
        bubble.setColorFilter(0xffffffff);
        bubble.setBackground(Theme.createCircleDrawable(AndroidUtilities.dp(56), Theme.getColor(Theme.key_voipgroup_speakingText)));
        bubble.setContentDescription(LocaleController.getString(R.string.VoipGroupVoiceChat));
        bubble.setOnClickListener(v -> {
            VoIPService service = VoIPService.getSharedInstance();
            // The tap does nothing if the call service or the launch activity is gone by then.
            if (service != null && LaunchActivity.instance != null) {
                GroupCallActivity.create(LaunchActivity.instance, AccountInstance.getInstance(service.getAccount()), null, null, false, null);
            }
        });
        ((ViewGroup) activity.getWindow().getDecorView()).addView(bubble, LayoutHelper.createFrame(56, 56, Gravity.RIGHT | Gravity.BOTTOM, 0, 0, 16, 96));
    }

    /** Shows the bubble while a call runs with its screen closed and no system PiP, else removes it. */
    public static void updateVisibility(Context context) {
        VoIPService service = VoIPService.getSharedInstance();
        Activity activity = LaunchActivity.instance;
        // The bubble is wanted only while a group call is live and not hanging up, with both its
        // screen and system picture-in-picture closed, and an activity exists to host it.
        boolean show = service != null && service.groupCall != null && !service.isHangingUp() && activity != null
                && GroupCallActivity.groupCallInstance == null && !GroupCallPipContent.isInSystemPip();
        if (show && instance == null) {
            instance = new GroupCallPip(activity);
        } else if (!show && instance != null) {
            AndroidUtilities.removeFromParent(instance.bubble);
            instance = null;
        } else {
            // The bubble's presence did not change: only the icon is refreshed, and
            // GroupCallPipContent is not told.
            if (instance != null) {
                instance.update();
            }
            return;
        }
        if (instance != null) {
            instance.update();
        }
        GroupCallPipContent.onBubbleChanged();
    }

    private void update() {
        VoIPService service = VoIPService.getSharedInstance();
        // With no service, the unmuted icon is shown.
        bubble.setImageResource(service != null && service.isMicMute() ? R.drawable.msg_voice_muted : R.drawable.msg_voice_unmuted);
    }
}
