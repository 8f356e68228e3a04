/*
 * Drives one private call's screen from the shared VoIPService. A one-second tick and each group
 * call update run updateState, which rewrites the status text and the button labels from the
 * service. When the call ends or the peer is busy, the final status stays visible for a short
 * delay and then the screen closes itself. From then on the closing flag stops the tick, the
 * button actions and any start of screen capture. Button presses go straight to the service, and
 * the next update shows their effect.
 */
package org.telegram.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.voip.VoIPService;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;

/**
 * The screen of a private call: the peer, the call's status (ringing, connecting, its duration, or
 * why it ended), and the microphone, camera, screen sharing and end buttons.
 */
public class VoIPFragment extends BaseFragment implements NotificationCenter.NotificationCenterDelegate {

    /**
     * The request code that onActivityResultFragment matches to the screen-capture permission
     * result.
     */
    private static final int REQUEST_SCREEN_CAPTURE = 1400;
    /**
     * How long the final status stays visible before the screen closes.
     */
    private static final long CLOSE_DELAY_MS = 1500;

    private final VoIPService service;
    private TextView statusView;
    private TextView muteButton;
    private TextView videoButton;
    private TextView screenButton;
    /**
     * Set once the call has ended or the peer was busy, and never cleared.
     */
    private boolean closing;

    /**
     * Reschedules itself every 1000 ms until closing is set; onFragmentDestroy cancels any pending
     * run.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            updateState();
            if (!closing) {
                AndroidUtilities.runOnUIThread(this, 1000);
            }
        }
    };

    /** Calls the user and shows the call's screen. */
    public static void startCall(BaseFragment from, TLRPC.User user) {
        // An existing call service is reused, so starting again shows the current call instead of
        // placing another one.
        VoIPService service = VoIPService.getSharedInstance();
        if (service == null) {
            service = VoIPService.startCall(from.getCurrentAccount(), user);
        }
        // The screen is only presented when the service has no group call.
        if (service.groupCall == null) {
            from.presentFragment(new VoIPFragment(service));
        }
    }

    private VoIPFragment(VoIPService service) {
        this.service = service;
        // The fragment works on the account that owns the call, which may differ from the one it
        // was opened from.
        setCurrentAccount(service.getAccount());
    }

    @Override
    public boolean onFragmentCreate() {
        getNotificationCenter().addObserver(this, NotificationCenter.groupCallUpdated);
        return true;
    }

    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();
        getNotificationCenter().removeObserver(this, NotificationCenter.groupCallUpdated);
        AndroidUtilities.cancelRunOnUIThread(tick);
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonDrawable(new org.telegram.ui.ActionBar.BackDrawable(false));
        actionBar.setBackgroundColor(0xFF1B1F23);
        actionBar.setItemsColor(0xFFFFFFFF, false);
        actionBar.setCastShadows(false);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // -1 is the back button; leaving the screen does not end the call.
                if (id == -1) {
                    finishFragment();
                }
            }
        });
        TLRPC.User user = service.getUser_2();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setBackgroundColor(0xFF1B1F23);

        AvatarDrawable avatarDrawable = new AvatarDrawable();
        avatarDrawable.setInfo(user);
        BackupImageView avatar = new BackupImageView(context);
        avatar.setRoundRadius(AndroidUtilities.dp(60));
        avatar.setForUserOrChat(user, avatarDrawable);
        layout.addView(avatar, LayoutHelper.createLinear(120, 120, 0, 72, 0, 0));

        TextView name = new TextView(context);
        name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
        name.setTextColor(0xFFFFFFFF);
        name.setText(UserObject.getUserName(user));
        layout.addView(name, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, 0, 20, 0, 0));

        statusView = new TextView(context);
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        statusView.setTextColor(0xB3FFFFFF);
        layout.addView(statusView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, 0, 8, 0, 0));

        // A weight-1 spacer takes the free height and pushes the button row to the bottom.
        layout.addView(new View(context), LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 0, 1f));
        LinearLayout buttons = new LinearLayout(context);
        muteButton = addButton(context, buttons, () -> service.setMicMute(!service.isMicMute(), false, true));
        videoButton = addButton(context, buttons, () -> {
            // Screen sharing is stopped before the camera is switched; the camera then flips from
            // state 2 to 0, or from any other state to 2.
            if (service.isScreencast()) {
                service.stopScreenCapture();
            }
            service.setVideoState(false, service.getVideoState(false) == 2 ? 0 : 2);
        });
        screenButton = addButton(context, buttons, () -> {
            // When screen sharing is at state 2 it stops; otherwise the system asks for capture
            // permission, and onActivityResultFragment starts the capture.
            if (service.getVideoState(true) == 2) {
                service.stopScreenCapture();
            } else {
                MediaProjectionManager manager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_SCREEN_CAPTURE);
            }
        });
        TextView end = addButton(context, buttons, service::hangUp);
        end.setText(LocaleController.getString(R.string.VoipEndCall));
        end.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(8), 0xFFE0453C));
        layout.addView(buttons, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 56, 12, 0, 12, 32));
        fragmentView = layout;
        // Runs the first update now, which also starts the once-per-second loop.
        tick.run();
        return fragmentView;
    }

    private TextView addButton(Context context, LinearLayout parent, Runnable onClick) {
        TextView button = new TextView(context);
        button.setGravity(Gravity.CENTER);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        button.setTextColor(0xFFFFFFFF);
        button.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(8), 0x33FFFFFF));
        // Clicks are dropped once closing is set, so an ended call gets no further commands.
        button.setOnClickListener(v -> {
            if (!closing) {
                onClick.run();
            }
        });
        // Width 0 with weight 1 makes the four buttons share the row equally.
        parent.addView(button, LayoutHelper.createLinear(0, LayoutHelper.MATCH_PARENT, 1f, 4, 0, 4, 0));
        return button;
    }

    @Override
    public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
        // Capture starts only for an approved request that arrives before the screen began
        // closing.
        if (requestCode == REQUEST_SCREEN_CAPTURE && resultCode == Activity.RESULT_OK && !closing) {
            service.startScreenCapture(data);
        }
    }

    private void updateState() {
        // Notifications can arrive before createView has built the views, and in that case nothing
        // is updated.
        if (statusView == null) {
            return;
        }
        int state = service.getCallState();
        if (state == VoIPService.STATE_BUSY) {
            statusView.setText(LocaleController.getString(R.string.VoipBusy));
        } else if (state == VoIPService.STATE_ENDED) {
            // A call error takes precedence and is appended after the failure text; otherwise the
            // status shows declined or ended.
            statusView.setText(service.getCallError() != null ? LocaleController.getString(R.string.VoipFailed) + ": " + service.getCallError()
                : LocaleController.getString(service.isDeclined() ? R.string.VoipCallDeclined : R.string.VoipCallEnded));
        } else if (state == VoIPService.STATE_ESTABLISHED) {
            // Duration is shown in whole seconds as mm:ss: 125000 ms gives 125 s, shown as 02:05.
            // Minutes are not capped, so 6000 s shows 100:00.
            long seconds = service.getCallDuration() / 1000;
            statusView.setText(String.format(java.util.Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
        } else {
            // Any other state reads as ringing while requesting and as connecting otherwise.
            statusView.setText(LocaleController.getString(state == VoIPService.STATE_REQUESTING ? R.string.VoipRinging : R.string.VoipConnecting));
        }
        // The status keeps updating while closing, but the close is scheduled only once and the
        // button labels stay as they were.
        if (closing) {
            return;
        }
        if (state == VoIPService.STATE_ENDED || state == VoIPService.STATE_BUSY) {
            closing = true;
            // The close is delayed so the final status stays readable before the screen leaves.
            AndroidUtilities.runOnUIThread(this::finishFragment, CLOSE_DELAY_MS);
            return;
        }
        muteButton.setText(LocaleController.getString(service.isMicMute() ? R.string.VoipUnmute : R.string.VoipMute));
        videoButton.setText(LocaleController.getString(service.getVideoState(false) == 2 ? R.string.VoipStopVideo : R.string.VoipStartVideo));
        screenButton.setText(LocaleController.getString(service.getVideoState(true) == 2 ? R.string.VoipStopScreenCapture : R.string.VoipShareScreen));
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        // Group call updates refresh the screen at once, between ticks.
        if (id == NotificationCenter.groupCallUpdated) {
            updateState();
        }
    }
}
