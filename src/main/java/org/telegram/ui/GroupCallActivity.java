/*
 * Shows the current group call as a bottom sheet built from plain views: a participant list, a
 * captions line and a row of four buttons. Every action goes through VoIPService's shared
 * instance. groupCallUpdated notifications rebuild the list and labels through update.
 * groupCallInstance and groupCallUiVisible are static state read by other screens: show sets them,
 * and dismiss clears them only for the sheet that set them. Live captions run only while the
 * user's setting is on, and they stop when the sheet closes.
 */
package org.telegram.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AccountInstance;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.voip.VoIPService;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.GroupCallPip;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.voip.GroupCallPipContent;
import org.telegram.ui.Dictation.LiveCaptions;

/**
 * The group call's screen: who is in the call and who speaks, the microphone, the camera, live
 * captions and leaving.
 */
public class GroupCallActivity extends BottomSheet implements NotificationCenter.NotificationCenterDelegate {

    /**
     * The sheet currently shown, or null when there is none; create refuses to open a second one.
     */
    public static GroupCallActivity groupCallInstance;
    /**
     * True only while the current sheet is shown and its activity is resumed.
     */
    public static boolean groupCallUiVisible;

    private final int account;
    private final LinearLayout participantsLayout;
    private final TextView muteButton;
    private final TextView videoButton;
    private final TextView captionsButton;
    private final TextView captionsView;
    private LiveCaptions liveCaptions;

    public static void create(LaunchActivity activity, AccountInstance accountInstance, TLRPC.Chat scheduleChat, TLRPC.InputPeer schedulePeer, boolean hasFewPeers, String scheduledHash) {
        // No sheet opens without a running call, and at most one is open at a time.
        if (groupCallInstance != null || VoIPService.getSharedInstance() == null) {
            return;
        }
        ChatObject.Call call = VoIPService.getSharedInstance().groupCall;
        // Only the call's rtmp_stream flag decides which screen opens.
        if (call != null && call.call != null && call.call.rtmp_stream) {
            // a stream's call has its own screen
            RtmpStreamActivity.open(activity, accountInstance.getCurrentAccount(), VoIPService.getSharedInstance().getChat(), call.getInputGroupCall());
            return;
        }
        GroupCallActivity sheet = new GroupCallActivity(activity, accountInstance.getCurrentAccount());
        sheet.show();
    }

    /** Leaves the call (and closes its screen); onLeave runs once the server has heard. */
    public static void onLeaveClick(Context context, Runnable onLeave, boolean fromOverlayWindow, boolean fromPip) {
        VoIPService service = VoIPService.getSharedInstance();
        if (service == null) {
            return;
        }
        // The screen closes before hang-up, so it does not stay up while waiting for the server.
        if (groupCallInstance != null) {
            groupCallInstance.dismiss();
        }
        // onLeave may be null, as it is when the sheet's own leave button calls this.
        service.hangUp(onLeave);
    }

    private GroupCallActivity(Context context, int account) {
        super(context, false, null);
        this.account = account;
        // Assumes a running call; create checks for one before constructing.
        VoIPService service = VoIPService.getSharedInstance();
        TLRPC.Chat chat = service.getChat();
        setTitle(chat != null ? chat.title : LocaleController.getString(R.string.VoipGroupVoiceChat));

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        participantsLayout = new LinearLayout(context);
        participantsLayout.setOrientation(LinearLayout.VERTICAL);
        content.addView(participantsLayout, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        captionsView = new TextView(context);
        captionsView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        captionsView.setTextColor(Theme.getColor(Theme.key_dialogTextBlack));
        // At most three lines, ellipsized at the start, so the newest words of a long caption stay
        // visible.
        captionsView.setMaxLines(3);
        captionsView.setEllipsize(TextUtils.TruncateAt.START);
        captionsView.setVisibility(android.view.View.GONE);
        content.addView(captionsView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 21, 8, 21, 8));

        LinearLayout buttons = new LinearLayout(context);
        muteButton = addButton(context, buttons, () -> {
            VoIPService s = VoIPService.getSharedInstance();
            if (s != null) {
                // When an admin has muted the user, the button calls editCallMember for the
                // current user instead of toggling the mic.
                if (s.mutedByAdmin()) {
                    s.editCallMember(org.telegram.messenger.UserConfig.getInstance(account).getCurrentUser(), null, null, null, true, null);
                } else {
                    // Otherwise it flips the local mic mute.
                    s.setMicMute(!s.isMicMute(), false, true);
                }
            }
        });
        videoButton = addButton(context, buttons, () -> {
            VoIPService s = VoIPService.getSharedInstance();
            if (s != null) {
                // Toggles the video state between 2 and 0; update labels state 2 as video on.
                s.setVideoState(false, s.getVideoState(false) == 2 ? 0 : 2);
            }
        });
        captionsButton = addButton(context, buttons, () -> {
            // Flips the stored setting, and updateCaptions then starts or stops captions to match.
            LiveCaptions.setEnabled(!LiveCaptions.isEnabled());
            updateCaptions();
        });
        // Leaves with no callback; dismissal and hang-up both happen inside onLeaveClick.
        addButton(context, buttons, () -> onLeaveClick(getContext(), null, false, false)).setText(LocaleController.getString(R.string.VoipGroupLeave));
        content.addView(buttons, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48, 12, 8, 12, 12));
        setCustomView(content);
    }

    private TextView addButton(Context context, LinearLayout parent, Runnable onClick) {
        TextView button = new TextView(context);
        button.setGravity(Gravity.CENTER);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        button.setTextColor(Theme.getColor(Theme.key_dialogTextBlack));
        button.setBackground(Theme.createSimpleSelectorRoundRectDrawable(AndroidUtilities.dp(8), 0x1A808080, 0x33808080));
        button.setOnClickListener(v -> onClick.run());
        // Width 0 with weight 1 splits the row evenly among the buttons.
        parent.addView(button, LayoutHelper.createLinear(0, LayoutHelper.MATCH_PARENT, 1f, 4, 0, 4, 0));
        return button;
    }

    @Override
    public void show() {
        // Static state is set before the sheet shows, so the picture-in-picture update at the end
        // sees this sheet as visible.
        groupCallInstance = this;
        groupCallUiVisible = true;
        // The observer is added here and removed in dismiss, so a sheet reacts to updates only
        // while it is open.
        NotificationCenter.getInstance(account).addObserver(this, NotificationCenter.groupCallUpdated);
        super.show();
        VoIPService service = VoIPService.getSharedInstance();
        if (service != null) {
            // Asks the service to refresh the call's data; update below draws whatever is cached
            // now.
            service.reloadGroupCall();
        }
        update();
        updateCaptions();
        onVisibilityChanged();
    }

    @Override
    public void dismiss() {
        // Only the current sheet clears the statics, so an older sheet's dismissal cannot hide a
        // newer one.
        if (groupCallInstance == this) {
            groupCallInstance = null;
            groupCallUiVisible = false;
        }
        NotificationCenter.getInstance(account).removeObserver(this, NotificationCenter.groupCallUpdated);
        // Captions stop with the sheet even while the setting stays on.
        stopCaptions();
        super.dismiss();
        // Runs after super.dismiss so the picture-in-picture view sees the sheet gone.
        onVisibilityChanged();
    }

    private void onVisibilityChanged() {
        GroupCallPip.updateVisibility(getContext());
        GroupCallPipContent.update();
    }

    public void onPause() {
        // Paused: not visible, though it is still the current sheet.
        groupCallUiVisible = false;
    }

    public void onResume() {
        // Resumed: visible again only if it is still the current sheet.
        groupCallUiVisible = groupCallInstance == this;
    }

    /** The video shown large on this screen; none, the participants are listed. */
    public ChatObject.VideoParticipant getFullscreenVideoParticipant() {
        // Always null, since this screen shows no video large.
        return null;
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.groupCallUpdated) {
            // A call that has ended leaves no service, so the sheet closes itself.
            if (VoIPService.getSharedInstance() == null) {
                dismiss();
            } else {
                update();
            }
        }
    }

    private void update() {
        VoIPService service = VoIPService.getSharedInstance();
        ChatObject.Call call = service != null ? service.groupCall : null;
        // Label priority: muted by admin first, then mic muted, then unmuted.
        muteButton.setText(LocaleController.getString(service != null && service.mutedByAdmin() ? R.string.VoipMutedTapForSpeak
                : service != null && service.isMicMute() ? R.string.VoipUnmute : R.string.VoipMute));
        videoButton.setText(LocaleController.getString(service != null && service.getVideoState(false) == 2 ? R.string.VoipStopVideo : R.string.VoipStartVideo));
        // Video is enabled only once the call is known and allows recording.
        videoButton.setEnabled(call != null && call.canRecordVideo());
        // Rows are rebuilt from scratch on every update.
        participantsLayout.removeAllViews();
        if (call == null) {
            // Until the call object exists, a single connecting row is shown.
            participantsLayout.addView(row(LocaleController.getString(R.string.VoipConnecting)));
            return;
        }
        MessagesController controller = MessagesController.getInstance(account);
        for (TLRPC.GroupCallParticipant p : call.sortedParticipants) {
            long peerId = MessageObject.getPeerId(p.peer);
            TLRPC.User user = controller.getUser(peerId);
            // Peers with no cached user show their numeric id.
            String name = user != null ? UserObject.getUserName(user) : String.valueOf(peerId);
            // Muted wins over speaking; speaking means the peer appears in currentSpeakingPeers.
            int status = p.muted ? R.string.VoipGroupMuted : call.currentSpeakingPeers.get(peerId) != null ? R.string.VoipGroupSpeaking : R.string.VoipGroupListening;
            participantsLayout.addView(row(name + " · " + LocaleController.getString(status)));
        }
    }

    private TextView row(String text) {
        TextView view = new TextView(getContext());
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        view.setTextColor(Theme.getColor(Theme.key_dialogTextBlack));
        view.setText(text);
        view.setPadding(AndroidUtilities.dp(21), AndroidUtilities.dp(8), AndroidUtilities.dp(21), AndroidUtilities.dp(8));
        return view;
    }

    // --- live captions ---

    private void updateCaptions() {
        boolean enabled = LiveCaptions.isEnabled();
        // A check mark on the label shows that captions are on.
        captionsButton.setText(LocaleController.getString(R.string.SpeechToTextCaptionsPlateTitle) + (enabled ? " ✓" : ""));
        // The button is hidden when captions are unavailable, but its label still tracks the
        // setting.
        captionsButton.setVisibility(LiveCaptions.isAvailable() ? android.view.View.VISIBLE : android.view.View.GONE);
        // Captions are created only once; enabling again while they run does nothing.
        if (enabled && liveCaptions == null) {
            VoIPService service = VoIPService.getSharedInstance();
            TLRPC.Chat chat = service != null ? service.getChat() : null;
            liveCaptions = new LiveCaptions(new LiveCaptions.Listener() {
                @Override
                public void onState(int state) {
                }

                @Override
                public void onCaption(int ssrc, long id, String text, boolean endOfSentence) {
                    // Posted to the UI thread before the view is touched.
                    AndroidUtilities.runOnUIThread(() -> {
                        captionsView.setVisibility(android.view.View.VISIBLE);
                        // Each caption replaces the previous text rather than appending to it.
                        captionsView.setText(text);
                    });
                }

                @Override
                public boolean isSelfMuted() {
                    VoIPService s = VoIPService.getSharedInstance();
                    // No running call counts as muted.
                    return s == null || s.isMicMute();
                }
            });
            // The peer id is the chat's id negated, or 0 when the call has no chat.
            liveCaptions.start(getContext(), account, chat != null ? -chat.id : 0);
        } else if (!enabled) {
            stopCaptions();
        }
    }

    private void stopCaptions() {
        if (liveCaptions != null) {
            liveCaptions.stop();
            // Cleared so the next enable builds a fresh instance.
            liveCaptions = null;
        }
        // Hidden even when nothing was running, so stale text never shows.
        captionsView.setVisibility(android.view.View.GONE);
    }
}
