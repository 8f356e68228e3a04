/*
 * One lazily created instance owns a full-screen Dialog, and setParentActivity builds it for an
 * activity. That call must come before any open call, because each open returns false while window
 * is null. openPhoto(MessageObject) loads a message photo through ImageLocation. openPhoto with a
 * path and openPollMedia go through setLocalPhoto, which parses and decodes the file on the global
 * queue, then on the UI thread shows the bitmap and, for a motion photo, plays its video part.
 * currentPath is the token that makes stale background results drop themselves. stopVideo runs
 * before every new image, on close and on dismiss, and releases the player and hides the video
 * views.
 */
package org.telegram.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.HeifMotionPhoto;
import org.telegram.messenger.ImageLoader;
import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.PhotoViewerPollAttachButtons;
import org.telegram.ui.Components.VideoPlayer;

import java.io.File;
import java.io.IOException;

/**
 * The full-screen media viewer. One instance serves the app; it is visible while it shows media:
 * a chat message's photo or image file, or a photo attached to a poll being composed, with Replace and Edit.
 * A local HEIF motion photo plays its video part (from the offset HeifMotionPhoto finds) once,
 * with its time below; a still one shows as a photo.
 */
public class PhotoViewer {

    /**
     * volatile so the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile PhotoViewer instance;

    /**
     * Set by show; cleared by closePhoto and by the dismiss listener.
     */
    private boolean isVisible;
    private Activity parentActivity;
    private Dialog window;
    private BackupImageView imageView;
    private PhotoViewerPollAttachButtons pollButtons;
    /**
     * The message being shown, or null for poll media and after a dismiss.
     */
    private MessageObject currentMessageObject;
    /**
     * The local file being shown, or null for a message photo; background loads compare against it
     * before touching the views.
     */
    private String currentPath;
    private TextureView videoView;
    private TextView videoTime;
    /**
     * Non-null only while a motion photo's video plays; stopVideo releases it and sets it back to
     * null.
     */
    private ExoPlayer videoPlayer;
    /**
     * One fixed Runnable, so cancelRunOnUIThread in stopVideo can remove the exact callback that
     * updateVideoTime posts.
     */
    private final Runnable updateVideoTime = this::updateVideoTime;

    /** The poll composer's side of its attached photo. */
    public interface PollMediaDelegate {
        void onReplace();
        void onEdit();
    }

    /**
     * The first read avoids locking once the instance exists; the second read, under the lock,
     * keeps two threads from each creating one.
     */
    public static PhotoViewer getInstance() {
        PhotoViewer localInstance = instance;
        if (localInstance == null) {
            synchronized (PhotoViewer.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new PhotoViewer();
                }
            }
        }
        return localInstance;
    }

    public static boolean hasInstance() {
        return instance != null;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setParentActivity(Activity activity) {
        // The same activity keeps its built window. A different activity closes whatever is
        // showing and gets a new window and new views.
        if (parentActivity == activity) {
            return;
        }
        // Runs before the fields are replaced, so it dismisses the old activity's window and
        // releases any player bound to the old views.
        closePhoto();
        parentActivity = activity;
        window = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout container = new FrameLayout(activity);
        container.setBackgroundColor(Color.BLACK);
        imageView = new BackupImageView(activity) {
            @Override
            protected void onDraw(android.graphics.Canvas canvas) {
                // The whole photo fits the screen, its sides in proportion.
                android.graphics.drawable.Drawable drawable = imageReceiver.getDrawable();
                // Without a drawable, or with a zero size, nothing is drawn, which also avoids
                // dividing by zero below.
                if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
                    return;
                }
                // The smaller ratio wins. For example, a 1080x1920 view and a 4000x3000 drawable
                // give min(0.27, 0.64) = 0.27, so the photo draws at 1080x810, top edge at (1920 -
                // 810) / 2 = 555.
                float scale = Math.min(getWidth() / (float) drawable.getIntrinsicWidth(), getHeight() / (float) drawable.getIntrinsicHeight());
                float w = drawable.getIntrinsicWidth() * scale, h = drawable.getIntrinsicHeight() * scale;
                imageReceiver.setImageCoords((getWidth() - w) / 2, (getHeight() - h) / 2, w, h);
                imageReceiver.draw(canvas);
            }
        };
        // The 56 dp top and bottom margins keep the photo clear of the 56 dp close button and of
        // the poll button row, which is 48 dp tall plus 8 dp of margin.
        container.addView(imageView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.CENTER, 0, 56, 0, 56));
        videoView = new TextureView(activity);
        videoView.setVisibility(View.GONE);
        // Same frame as the photo and added after it, so the video draws over the photo while it
        // plays.
        container.addView(videoView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.CENTER, 0, 56, 0, 56));
        videoTime = new TextView(activity);
        videoTime.setTextColor(Color.WHITE);
        videoTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        videoTime.setPadding(AndroidUtilities.dp(8), AndroidUtilities.dp(4), AndroidUtilities.dp(8), AndroidUtilities.dp(4));
        videoTime.setBackground(org.telegram.ui.ActionBar.Theme.createRoundRectDrawable(AndroidUtilities.dp(12), 0x99000000));
        videoTime.setVisibility(View.GONE);
        // Sits 64 dp above the bottom, above the poll button row.
        container.addView(videoTime, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0, 0, 64));
        ImageView closeButton = new ImageView(activity);
        closeButton.setImageResource(R.drawable.ic_ab_back);
        closeButton.setColorFilter(Color.WHITE);
        closeButton.setScaleType(ImageView.ScaleType.CENTER);
        closeButton.setContentDescription(LocaleController.getString(R.string.Close));
        closeButton.setOnClickListener(v -> closePhoto());
        container.addView(closeButton, LayoutHelper.createFrame(56, 56, Gravity.LEFT | Gravity.TOP));
        pollButtons = new PhotoViewerPollAttachButtons(activity);
        container.addView(pollButtons, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 48, Gravity.BOTTOM, 12, 0, 12, 8));
        window.setContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Window w = window.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        }
        // Runs on any dismiss, including the back key, so state is reset even when closePhoto was
        // not the caller.
        window.setOnDismissListener(d -> {
            if (d != window) {
                return; // the window of an earlier activity
            }
            isVisible = false;
            currentMessageObject = null;
            currentPath = null;
            stopVideo();
        });
    }

    /** Opens a chat message's photo at its largest size; false when the message has none. */
    public boolean openPhoto(MessageObject messageObject) {
        TLRPC.Photo photo = messageObject != null ? MessageObject.getPhoto(messageObject.messageOwner) : null;
        // The size closest to AndroidUtilities.getPhotoSize(); when none is found the method
        // returns false and the viewer stays as it was.
        TLRPC.PhotoSize size = photo != null ? FileLoader.getClosestPhotoSizeWithSize(photo.sizes, AndroidUtilities.getPhotoSize()) : null;
        if (window == null || size == null) {
            return false;
        }
        currentMessageObject = messageObject;
        // Clearing currentPath makes a setLocalPhoto load still in flight drop its result at its
        // path check.
        currentPath = null;
        stopVideo();
        // The poll buttons are only for openPollMedia; message media hides them.
        pollButtons.setVisibility(android.view.View.GONE);
        // The stripped thumbnail is the placeholder while the chosen size loads.
        imageView.setImage(ImageLocation.getForPhoto(size, photo), null, messageObject.strippedThumb, messageObject);
        show();
        return true;
    }

    /** Opens a chat message's image file (a HEIF photo sent as a document) at {@code path}; a motion photo plays its video part. */
    public boolean openPhoto(MessageObject messageObject, String path) {
        if (window == null || path == null) {
            return false;
        }
        currentMessageObject = messageObject;
        // The message stays as currentMessageObject, so getCurrentMessageObject reports it while
        // its file is shown.
        pollButtons.setVisibility(android.view.View.GONE);
        setLocalPhoto(path);
        show();
        return true;
    }

    /** Opens a local photo attached to a poll being composed, with Replace and Edit. */
    public boolean openPollMedia(String path, PollMediaDelegate delegate) {
        if (window == null || path == null) {
            return false;
        }
        currentMessageObject = null;
        pollButtons.setVisibility(android.view.View.VISIBLE);
        // The listeners are replaced on each open, so taps reach only the latest delegate.
        pollButtons.replaceButton.setOnClickListener(v -> delegate.onReplace());
        pollButtons.editButton.setOnClickListener(v -> delegate.onEdit());
        setLocalPhoto(path);
        show();
        return true;
    }

    /** Shows another local photo in place of the current one. */
    public void setLocalPhoto(String path) {
        // Set before the background work is posted; the UI-thread step compares its own path
        // against this value.
        currentPath = path;
        stopVideo();
        // Clears the previous image so it does not linger while the new one decodes.
        imageView.setImageDrawable(null);
        int side = AndroidUtilities.getPhotoSize();
        Utilities.globalQueue.postRunnable(() -> {
            HeifMotionPhoto motionPhoto = null;
            // A parse failure is only logged; the file is still shown as a still photo.
            try {
                motionPhoto = HeifMotionPhoto.parse(new File(path));
            } catch (Exception e) {
                FileLog.e(e);
            }
            // Decoded on the background queue with the photo size as both limits; null when the
            // file cannot be decoded.
            Bitmap bitmap = ImageLoader.loadBitmap(path, null, side, side, true);
            HeifMotionPhoto motion = motionPhoto;
            AndroidUtilities.runOnUIThread(() -> {
                // For example, opening A and then quickly B sets currentPath to B, so A's result
                // arrives, fails this check and is dropped.
                if (!path.equals(currentPath)) {
                    return;
                }
                // A null bitmap leaves the image blank, but a motion video can still play.
                if (bitmap != null) {
                    imageView.getImageReceiver().setImageBitmap(bitmap);
                }
                // Only a parsed file that reports a motion photo plays; videoOffset is where its
                // video bytes begin.
                if (motion != null && motion.isMotionPhoto()) {
                    playVideo(new File(path), motion.videoOffset);
                }
            });
        });
    }

    /** Plays the video that starts {@code offset} bytes into {@code file} once, over the photo. */
    private void playVideo(File file, long offset) {
        // Releases any earlier player first, so only one player exists at a time.
        stopVideo();
        // Every DataSpec the player opens is shifted by offset through subrange, so the player
        // reads the video part as if it began at byte 0. With an offset of 2,000,000, the player's
        // position 0 reads file byte 2,000,000.
        DataSource.Factory fromOffset = () -> new DataSource() {
            private final FileDataSource source = new FileDataSource();

            @Override
            public void addTransferListener(TransferListener transferListener) {
                source.addTransferListener(transferListener);
            }

            @Override
            public long open(DataSpec dataSpec) throws IOException {
                return source.open(dataSpec.subrange(offset));
            }

            @Override
            public int read(byte[] buffer, int bufferOffset, int length) throws IOException {
                return source.read(buffer, bufferOffset, length);
            }

            @Override
            public Uri getUri() {
                return source.getUri();
            }

            @Override
            public void close() throws IOException {
                source.close();
            }
        };
        videoPlayer = VideoPlayer.withSteadyPositionUpdates(new ExoPlayer.Builder(parentActivity)).build();
        // The URI names the whole file; the offset is applied only inside the data source above.
        videoPlayer.setMediaSource(new ProgressiveMediaSource.Factory(fromOffset).createMediaSource(MediaItem.fromUri(Uri.fromFile(file))));
        videoPlayer.setVideoTextureView(videoView);
        videoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // The video plays once: at its end the player is released and hidden, and the
                // photo underneath stays.
                if (state == Player.STATE_ENDED) {
                    stopVideo();
                }
            }

            @Override
            public void onVideoSizeChanged(VideoSize size) {
                // the video keeps its aspect, in the middle of the viewer's black, as the photo does
                if (size.width > 0 && size.height > 0) {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoView.getLayoutParams();
                    View container = (View) videoView.getParent();
                    // The height available excludes the view's top and bottom margins. For
                    // example, a 1080x2000 px container with 168 px margins leaves 1664 px; a
                    // 1920x1080 video gets min(0.5625, 1.54) = 0.5625 and is laid out at 1080x607,
                    // centred by its gravity.
                    float scale = Math.min((float) container.getWidth() / size.width, (float) (container.getHeight() - params.topMargin - params.bottomMargin) / size.height);
                    params.width = (int) (size.width * scale);
                    params.height = (int) (size.height * scale);
                    videoView.setLayoutParams(params);
                }
            }
        });
        // The video and time views show before preparing, so the time reads 0 until the duration
        // is known.
        videoView.setVisibility(View.VISIBLE);
        videoTime.setVisibility(View.VISIBLE);
        videoPlayer.prepare();
        videoPlayer.play();
        // The first tick; each tick posts the next 250 ms later.
        updateVideoTime();
    }

    private void updateVideoTime() {
        // Ends the tick loop once stopVideo has released the player.
        if (videoPlayer == null) {
            return;
        }
        // The duration is negative until the player knows it, so the clamp shows 0 rather than a
        // negative time.
        long duration = Math.max(0, videoPlayer.getDuration());
        // Whole seconds on both sides. For example, a position of 3500 ms and a duration of 10200
        // ms format 3 and 10 seconds.
        videoTime.setText(AndroidUtilities.formatShortDuration((int) (videoPlayer.getCurrentPosition() / 1000)) + " / " + AndroidUtilities.formatShortDuration((int) (duration / 1000)));
        AndroidUtilities.runOnUIThread(updateVideoTime, 250);
    }

    private void stopVideo() {
        // Removes the pending tick, so no update runs after the player is gone.
        AndroidUtilities.cancelRunOnUIThread(updateVideoTime);
        if (videoPlayer != null) {
            videoPlayer.release();
            videoPlayer = null;
        }
        // videoView is null until setParentActivity builds the views, and that method calls
        // closePhoto, and so this method, before building them.
        if (videoView != null) {
            videoView.setVisibility(View.GONE);
            videoTime.setVisibility(View.GONE);
        }
    }

    public MessageObject getCurrentMessageObject() {
        return currentMessageObject;
    }

    public String getCurrentPath() {
        return currentPath;
    }

    private void show() {
        isVisible = true;
        // Shows the window only when it is hidden; opening again while it is visible just swaps
        // the content.
        if (!window.isShowing()) {
            window.show();
        }
    }

    /**
     * Dismissing fires the dismiss listener, which clears the current message and path. isVisible
     * is cleared even when the window was not showing.
     */
    public void closePhoto() {
        stopVideo();
        if (window != null && window.isShowing()) {
            window.dismiss();
        }
        isVisible = false;
    }
}
