/*
 * Shows a bottom sheet for watching a live stream as a viewer and keeps it in step with
 * VoIPService. open() shows the sheet, and show() claims the static instance, registers a
 * groupCallUpdated observer and starts a 500 ms tick. open() then fetches the call and joins only
 * when the server calls it an RTMP stream. update() points the texture renderer at the first
 * visible video participant and writes the playback position. dismiss() stops the tick and
 * observer, detaches and releases the renderer, and hangs up unless the floating window is
 * showing.
 */
package org.telegram.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.voip.VideoCapturerDevice;
import org.telegram.messenger.voip.VoIPService;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.voip.RtmpStreamPipContent;
import org.telegram.ui.Components.voip.VoIPTextureView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The screen of a live stream joined as a viewer: the stream's video and the position playing, a
 * floating window (RtmpStreamPipContent) and leaving. It asks the server for the call first and
 * shows the server's error when there is no such stream; closing it leaves the stream unless the
 * stream went on in its floating window.
 */
public class RtmpStreamActivity extends BottomSheet implements NotificationCenter.NotificationCenterDelegate {

    /**
     * Set by show() and cleared in dismiss() only by the sheet that set it. While it is non-null,
     * open() does nothing, and because the constructor is private, open() is the only way to
     * create a sheet.
     */
    public static RtmpStreamActivity instance;

    private final int account;
    private final TLRPC.Chat chat;
    private final VoIPTextureView textureView;
    private final TextView statusView;
    /**
     * Formats the playback position as hours, minutes and seconds with US locale digits.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
    /**
     * The participant whose video currently feeds the renderer, or null. update() changes sinks
     * only when this differs from the new choice, and dismiss() detaches it.
     */
    private ChatObject.VideoParticipant boundVideo;
    /**
     * Set when the call fetch fails or returns no RTMP stream. update() then stops overwriting the
     * error text with the position.
     */
    private boolean failed;

    /**
     * Each run reposts itself 500 ms later, so the position keeps refreshing until dismiss()
     * cancels it. Without that cancel it would keep calling update() on a closed sheet.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            update();
            AndroidUtilities.runOnUIThread(this, 500);
        }
    };

    /**
     * Only builds the layout. Fetching the call and joining happen in open(), after show().
     */
    private RtmpStreamActivity(Context context, int account, TLRPC.Chat chat) {
        super(context, false, null);
        this.account = account;
        this.chat = chat;
        setTitle(chat != null ? chat.title : LocaleController.getString(R.string.LiveStream));
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);

        FrameLayout videoLayout = new FrameLayout(context);
        videoLayout.setBackgroundColor(Color.BLACK);
        // the channel's picture until the stream's first frame shows
        BackupImageView avatarView = new BackupImageView(context);
        avatarView.setRoundRadius(AndroidUtilities.dp(40));
        AvatarDrawable avatarDrawable = new AvatarDrawable();
        avatarDrawable.setInfo(account, chat);
        avatarView.setForUserOrChat(chat, avatarDrawable);
        videoLayout.addView(avatarView, LayoutHelper.createFrame(80, 80, Gravity.CENTER));
        textureView = new VoIPTextureView(context, false, false, false, false);
        // Initialized once here and released in dismiss(), so a dismissed sheet cannot show video
        // again.
        textureView.renderer.init(VideoCapturerDevice.getEglBase().getEglBaseContext(), null);
        // Kept invisible until update() sees a first rendered frame, so the avatar behind it shows
        // meanwhile.
        textureView.setVisibility(View.INVISIBLE);
        videoLayout.addView(textureView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        content.addView(videoLayout, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 200, 12, 0, 12, 0));

        statusView = new TextView(context);
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        statusView.setTextColor(Theme.getColor(Theme.key_dialogTextBlack));
        statusView.setGravity(Gravity.CENTER);
        statusView.setText(LocaleController.getString(R.string.VoipConnecting));
        content.addView(statusView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 12, 10, 12, 10));

        LinearLayout buttons = new LinearLayout(context);
        // Only opens the floating window and leaves the sheet open. A later dismiss() sees
        // isFloating() and skips hanging up.
        addButton(context, buttons, R.string.LiveStreamFloat, () -> {
            Activity activity = AndroidUtilities.findActivity(getContext());
            if (activity != null) {
                RtmpStreamPipContent.openFloating(activity);
            }
        });
        // Leaving goes through dismiss(), which hangs up this chat's stream when it is not
        // floating.
        addButton(context, buttons, R.string.VoipGroupLeave, this::dismiss);
        content.addView(buttons, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48, 12, 0, 12, 12));
        setCustomView(content);
    }

    /** Opens the chat's live stream: the server is asked for the call, then the stream is joined. */
    public static void open(Context context, int account, TLRPC.Chat chat, TLRPC.InputGroupCall call) {
        // A second open() while a sheet is showing is dropped, along with its chat and call.
        if (instance != null) {
            return;
        }
        RtmpStreamActivity screen = new RtmpStreamActivity(context, account, chat);
        screen.show();
        TLRPC.TL_phone_getGroupCall req = new TLRPC.TL_phone_getGroupCall();
        req.call = call;
        // If this sheet was dismissed before the reply arrived and nothing is floating, the reply
        // is ignored, so a closed sheet never joins.
        ConnectionsManager.getInstance(account).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (instance != screen && !RtmpStreamPipContent.isFloating()) {
                return;
            }
            // Joins only for an RTMP call and only when no VoIPService exists yet, so a running
            // call is not replaced. Any other outcome marks the sheet failed and shows the
            // message, with the server's text only when the reply was an error.
            if (response instanceof TLRPC.TL_phone_groupCall && ((TLRPC.TL_phone_groupCall) response).call.rtmp_stream) {
                if (VoIPService.getSharedInstance() == null) {
                    VoIPService.joinRtmpStream(account, chat, call);
                }
            } else {
                screen.failed = true;
                screen.statusView.setText(LocaleController.formatString(R.string.LiveStreamUnavailable, error != null ? error.text : ""));
            }
        }));
    }

    /**
     * Each button has zero width and weight 1, so the buttons split the row evenly: two buttons
     * get half each.
     */
    private void addButton(Context context, LinearLayout parent, int text, Runnable onClick) {
        TextView button = new TextView(context);
        button.setGravity(Gravity.CENTER);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        button.setTextColor(Theme.getColor(Theme.key_dialogTextBlack));
        button.setBackground(Theme.createSimpleSelectorRoundRectDrawable(AndroidUtilities.dp(8), 0x1A808080, 0x33808080));
        button.setText(LocaleController.getString(text));
        button.setOnClickListener(v -> onClick.run());
        parent.addView(button, LayoutHelper.createLinear(0, LayoutHelper.MATCH_PARENT, 1f, 4, 0, 4, 0));
    }

    /** The stream's video and position as VoIPService plays it. */
    private void update() {
        // With no service, the chosen video is null and the status reads connecting. An old bound
        // sink is then just forgotten, since there is no service to remove it from.
        VoIPService service = VoIPService.getSharedInstance();
        ChatObject.Call call = service != null ? service.groupCall : null;
        // Only the first visible video participant is shown. When there is none, any bound sink is
        // removed below.
        ChatObject.VideoParticipant video = call != null && !call.visibleVideoParticipants.isEmpty() ? call.visibleVideoParticipants.get(0) : null;
        if (video != boundVideo) {
            if (boundVideo != null && service != null) {
                service.removeExtraRemoteSink(boundVideo.participant, boundVideo.presentation, textureView.renderer);
            }
            // A non-null video implies a non-null service here. The participant is kept only if
            // adding the sink succeeds; otherwise it stays null and the next tick tries again.
            boundVideo = video != null && service.addExtraRemoteSink(video.participant, video.presentation, textureView.renderer) ? video : null;
        }
        textureView.setVisibility(textureView.renderer.isFirstFrameRendered() ? View.VISIBLE : View.INVISIBLE);
        if (failed) {
            return;
        }
        // A missing service gives -1, and any negative position shows the connecting text instead
        // of a time.
        long position = service != null ? service.getRtmpPositionMs() : -1;
        statusView.setText(position >= 0 ? LocaleController.formatString(R.string.LiveStreamPosition, timeFormat.format(new Date(position)))
                : LocaleController.getString(R.string.VoipConnecting));
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        // Only groupCallUpdated is acted on; it was registered in show() for this sheet's account
        // only.
        if (id == NotificationCenter.groupCallUpdated) {
            update();
        }
    }

    @Override
    public void show() {
        // groupCallUiVisible stays raised while this sheet is showing. dismiss() lowers it unless
        // a group call screen still exists.
        instance = this;
        GroupCallActivity.groupCallUiVisible = true;
        super.show();
        RtmpStreamPipContent.onSheetShown();
        NotificationCenter.getInstance(account).addObserver(this, NotificationCenter.groupCallUpdated);
        // The first tick runs at once, and each tick schedules the next 500 ms later.
        AndroidUtilities.runOnUIThread(tick);
    }

    @Override
    public void dismiss() {
        // Only the sheet that owns instance clears it, so a stale sheet cannot clear a newer one.
        if (instance == this) {
            instance = null;
            GroupCallActivity.groupCallUiVisible = GroupCallActivity.groupCallInstance != null;
        }
        // The tick and observer stop before the renderer is released, so update() never reaches a
        // released renderer.
        AndroidUtilities.cancelRunOnUIThread(tick);
        NotificationCenter.getInstance(account).removeObserver(this, NotificationCenter.groupCallUpdated);
        VoIPService service = VoIPService.getSharedInstance();
        if (boundVideo != null && service != null) {
            service.removeExtraRemoteSink(boundVideo.participant, boundVideo.presentation, textureView.renderer);
        }
        textureView.renderer.release();
        // The stream goes on only in its floating window.
        if (service != null && chat != null && service.getChat() != null && service.getChat().id == chat.id && !RtmpStreamPipContent.isFloating()) {
            service.hangUp();
        }
        super.dismiss();
    }
}
