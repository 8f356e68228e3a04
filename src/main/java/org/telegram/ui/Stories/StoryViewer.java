/*
 * Shows one story in a full-screen black dialog. For a story with no call, it plays the story's
 * document with ExoPlayer in videoView; if the file isn't on the device, it first waits for the
 * fileLoaded notification. For a story with a call, it asks the server for the group call; a
 * group-call reply starts an RtmpLivePlayer whose frames pass through the sinks into textureView's
 * renderer, and any other reply sets failed and shows the error text. A tick that starts in show()
 * rewrites the status line every 500 ms until dismiss(), which also releases the observer,
 * players, sinks and renderer.
 */
package org.telegram.ui.Stories;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.voip.VideoCapturerDevice;
import org.telegram.messenger.voip.broadcast.RtmpStreamVideoSinks;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_stories;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.VideoPlayer;
import org.telegram.ui.Components.voip.VoIPTextureView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A peer's active story, full screen. A video story loads its file and plays it with its position
 * and length. A live story plays its broadcast through RtmpLivePlayer with the position playing;
 * the server is asked for the call first, and one it no longer has shows its error. Back closes it
 * and leaves the broadcast.
 */
public class StoryViewer extends Dialog {

    private final int account;
    private final long dialogId;
    private final TL_stories.TL_storyItem story;
    /**
     * Draws the live broadcast's frames; update() keeps it invisible until the renderer reports
     * its first frame.
     */
    private final VoIPTextureView textureView;
    private final TextView statusView;
    /**
     * ExoPlayer's output for a video story; its layout params are replaced to keep the video's
     * aspect.
     */
    private final TextureView videoView;
    /**
     * Set only by playVideo; while it is non-null, update() shows video time instead of live
     * status.
     */
    private ExoPlayer videoPlayer;
    /**
     * Hands the live player's frames to textureView's renderer, which the constructor adds as a
     * sink.
     */
    private final RtmpStreamVideoSinks sinks = new RtmpStreamVideoSinks();
    /**
     * Locale.US keeps the digits ASCII whatever the device language.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
    private RtmpLivePlayer player;
    /**
     * Once set, update() no longer writes the status line, so the error text stays.
     */
    private boolean failed;
    /**
     * Kept so dismiss() can unregister it when the file never arrives.
     */
    private NotificationCenter.NotificationCenterDelegate fileObserver;

    /**
     * Reposts itself every 500 ms, so it runs until dismiss() cancels it.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            update();
            AndroidUtilities.runOnUIThread(this, 500);
        }
    };

    private StoryViewer(Context context, int account, long dialogId, TL_stories.TL_storyItem story) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.account = account;
        this.dialogId = dialogId;
        this.story = story;
        FrameLayout content = new FrameLayout(context);
        content.setBackgroundColor(Color.BLACK);
        textureView = new VoIPTextureView(context, false, false, false, false);
        // The renderer is bound to the shared EGL context before any frame can reach it through
        // the sinks.
        textureView.renderer.init(VideoCapturerDevice.getEglBase().getEglBaseContext(), null);
        textureView.setVisibility(View.INVISIBLE);
        content.addView(textureView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.CENTER));
        videoView = new TextureView(context);
        content.addView(videoView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.CENTER));
        statusView = new TextView(context);
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        statusView.setTextColor(Color.WHITE);
        statusView.setGravity(Gravity.CENTER);
        statusView.setText(LocaleController.getString(R.string.VoipConnecting));
        content.addView(statusView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM, 12, 0, 12, 48));
        setContentView(content);
        sinks.addSink(textureView.renderer);
    }

    /** Opens the story; a video one's file is loaded, then played; a live one's call is asked for, then joined as a viewer. */
    public static void open(Context context, int account, long dialogId, TL_stories.TL_storyItem story) {
        StoryViewer viewer = new StoryViewer(context, account, dialogId, story);
        viewer.show();
        // Without a call the story is treated as a video; with no document nothing plays, and the
        // status stays on "connecting".
        if (story.call == null) {
            if (story.media != null && story.media.document != null) {
                viewer.loadVideo(story.media.document);
            }
            return;
        }
        TLRPC.TL_phone_getGroupCall req = new TLRPC.TL_phone_getGroupCall();
        req.call = story.call;
        // The reply arrives off the UI thread, so handling moves to it before views are touched.
        ConnectionsManager.getInstance(account).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            // The viewer may have been closed while waiting; building a player now would leave one
            // that dismiss() never destroys.
            if (!viewer.isShowing()) {
                return;
            }
            // Anything other than a group call counts as failure, including a null response with
            // an error.
            if (response instanceof TLRPC.TL_phone_groupCall) {
                viewer.player = new RtmpLivePlayer(context, account, story, dialogId, story.id, story.call);
                viewer.player.setVideoOutput(viewer.sinks);
            } else {
                viewer.failed = true;
                // With no error object, an empty string goes into the message.
                viewer.statusView.setText(LocaleController.formatString(R.string.LiveStreamUnavailable, error != null ? error.text : ""));
            }
        }));
    }

    /** Plays the document's file, loading it first when it isn't on the device. */
    private void loadVideo(TLRPC.Document document) {
        File file = FileLoader.getInstance(account).getPathToAttach(document, true);
        if (file.exists()) {
            playVideo(file);
            return;
        }
        // The loader's name for this document; the first argument of fileLoaded is compared with
        // it.
        String name = FileLoader.getAttachFileName(document);
        fileObserver = new NotificationCenter.NotificationCenterDelegate() {
            @Override
            public void didReceivedNotification(int id, int acc, Object... args) {
                if (name.equals(args[0])) {
                    // Unregisters itself once its file arrives, so it plays at most once.
                    NotificationCenter.getInstance(account).removeObserver(this, NotificationCenter.fileLoaded);
                    if (isShowing()) {
                        playVideo(file);
                    }
                }
            }
        };
        NotificationCenter.getInstance(account).addObserver(fileObserver, NotificationCenter.fileLoaded);
        // The load starts only after the observer is registered, so a quick finish is still heard.
        FileLoader.getInstance(account).loadFile(document, story, 0, 0);
    }

    private void playVideo(File file) {
        videoPlayer = VideoPlayer.withSteadyPositionUpdates(new ExoPlayer.Builder(getContext())).build();
        videoPlayer.setMediaItem(MediaItem.fromUri(Uri.fromFile(file)));
        videoPlayer.setVideoTextureView(videoView);
        videoPlayer.addListener(new Player.Listener() {
            @Override
            public void onVideoSizeChanged(VideoSize size) {
                // the picture keeps its aspect, in the middle of the viewer's black
                if (size.width > 0 && size.height > 0) {
                    View content = (View) videoView.getParent();
                    // Fits the video inside the content. Example: content 1080×1920, video
                    // 1920×1080 → min(0.5625, 1.78) = 0.5625 → 1080×607, centred.
                    float scale = Math.min((float) content.getWidth() / size.width, (float) content.getHeight() / size.height);
                    videoView.setLayoutParams(new FrameLayout.LayoutParams((int) (size.width * scale), (int) (size.height * scale), Gravity.CENTER));
                }
            }
        });
        videoPlayer.prepare();
        videoPlayer.play();
    }

    private void update() {
        if (videoPlayer != null) {
            // ExoPlayer reports a negative duration while it is unknown, so it is clamped to 0.
            statusView.setText(AndroidUtilities.formatShortDuration((int) (videoPlayer.getCurrentPosition() / 1000)) + " / " + AndroidUtilities.formatShortDuration((int) (Math.max(0, videoPlayer.getDuration()) / 1000)));
            return;
        }
        // Live mode from here on.
        textureView.setVisibility(textureView.renderer.isFirstFrameRendered() ? View.VISIBLE : View.INVISIBLE);
        // -1 stands for no live player yet; any negative position shows "connecting".
        long position = player != null ? player.getPositionMs() : -1;
        if (!failed) {
            statusView.setText(position >= 0 ? LocaleController.formatString(R.string.LiveStreamPosition, timeFormat.format(new Date(position)))
                    : LocaleController.getString(R.string.VoipConnecting));
        }
    }

    @Override
    public void show() {
        super.show();
        // The first tick runs straight away rather than after 500 ms.
        AndroidUtilities.runOnUIThread(tick);
    }

    @Override
    public void dismiss() {
        // The tick stops first, so update() never reads a released player.
        AndroidUtilities.cancelRunOnUIThread(tick);
        if (fileObserver != null) {
            NotificationCenter.getInstance(account).removeObserver(fileObserver, NotificationCenter.fileLoaded);
            fileObserver = null;
        }
        if (player != null) {
            player.destroy();
            player = null;
        }
        if (videoPlayer != null) {
            videoPlayer.release();
            videoPlayer = null;
        }
        // The sinks and renderer go after the players that feed them.
        sinks.release();
        textureView.renderer.release();
        super.dismiss();
    }
}
