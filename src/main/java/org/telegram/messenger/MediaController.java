/*
 * Plays at most one message's media through a single MediaPlayer, records voice messages through a
 * recorder controller, and copies files into shared storage on a background queue. Playback state
 * is held in player, playingMessageObject and isPaused, which cleanupPlayer resets together. A
 * round video draws into its chat cell's texture or, while the floating window shows, into that
 * window's texture; applyRoundSurface moves the player between the two. Recording state (recorder,
 * preview file, trim range, waveform) is written by the recorder's listener callbacks and cleared
 * by endRecording. Each change to that state posts recordStateChanged for the recording account.
 */
package org.telegram.messenger;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Plays one voice or music message at a time from its file (MediaPlayer), and saves files into
 * the device's shared storage.
 */
public class MediaController {

    /**
     * Volatile is needed by the double-checked locking in getInstance: without it another thread
     * could see the reference before construction has finished.
     */
    private static volatile MediaController Instance;

    /**
     * Non-null only while a message is playing or paused; cleanupPlayer releases and nulls it.
     */
    private MediaPlayer player;
    private MessageObject playingMessageObject;
    /**
     * Has meaning only while player is non-null; it is reset to false by every new playback and by
     * every cleanup.
     */
    private boolean isPaused;

    public static MediaController getInstance() {
        // The local copy means the fast path reads the volatile field once. The re-check under the
        // lock stops two threads from both creating an instance.
        MediaController localInstance = Instance;
        if (localInstance == null) {
            synchronized (MediaController.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new MediaController();
                }
            }
        }
        return localInstance;
    }

    /** Plays the message's file from the start, or resumes it when it is the paused one; false without a file. */
    public boolean playMessage(MessageObject messageObject) {
        if (messageObject == null) {
            return false;
        }
        // The same message matches by id and dialog id, not by object identity. A paused one
        // resumes; a playing one returns true without restarting.
        if (player != null && isPlayingMessage(messageObject)) {
            if (isPaused) {
                player.start();
                isPaused = false;
            }
            return true;
        }
        // The sender's local attachPath wins when that file exists, else the loader's path is
        // used. This is the same choice messageFile makes.
        File file = messageObject.messageOwner.attachPath != null && new File(messageObject.messageOwner.attachPath).exists()
                ? new File(messageObject.messageOwner.attachPath) : FileLoader.getInstance(messageObject.currentAccount).getPathToMessage(messageObject.messageOwner);
        if (file == null || !file.exists()) {
            return false;
        }
        // The old player is released before the new one is built. So even if the new file then
        // fails, the previous message has stopped and playingMessageObject is null.
        cleanupPlayer();
        MediaPlayer mediaPlayer = null;
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(file.getAbsolutePath());
            // When playback finishes, the player releases itself and the message is cleared. A
            // later playMessage for it then starts again from the beginning.
            mediaPlayer.setOnCompletionListener(mp -> cleanupPlayer());
            // prepare blocks the calling thread until the file is parsed. An unreadable file
            // throws here, and the catch below handles it.
            mediaPlayer.prepare();
            // Only a round video with a known texture gets a picture now. Otherwise sound plays
            // alone until setRoundCellSurface or the floating window's texture calls
            // applyRoundSurface.
            if (messageObject.isRoundVideo() && roundSurface() != null) mediaPlayer.setSurface(new android.view.Surface(roundSurface()));
            mediaPlayer.start();
            // The field is set only after start succeeds. On an exception it stays null, and the
            // catch releases the local player.
            player = mediaPlayer;
        } catch (Exception e) {
            FileLog.e(e);
            if (mediaPlayer != null) mediaPlayer.release();
            return false;
        }
        playingMessageObject = messageObject;
        isPaused = false;
        return true;
    }

    public boolean pauseMessage(MessageObject messageObject) {
        // Refuses when nothing plays, another message plays, or playback is already paused, so a
        // second pause returns false.
        if (player == null || !isPlayingMessage(messageObject) || isPaused) {
            return false;
        }
        player.pause();
        isPaused = true;
        return true;
    }

    /** Moves the playing message to {@code progress} (0..1) of its length. */
    public boolean seekToProgress(MessageObject messageObject, float progress) {
        if (player == null || !isPlayingMessage(messageObject)) {
            return false;
        }
        // Progress is clamped to 0..1, then scaled by the duration in ms. For a 30000 ms file,
        // 0.25 seeks to 7500 and 1.4 seeks to 30000.
        player.seekTo((int) (player.getDuration() * Math.max(0f, Math.min(1f, progress))));
        return true;
    }

    public boolean isPlayingMessage(MessageObject messageObject) {
        // Two separate MessageObject instances for the same message match, so a rebuilt object
        // still counts as the playing one.
        return messageObject != null && playingMessageObject != null && playingMessageObject.getId() == messageObject.getId()
                && playingMessageObject.getDialogId() == messageObject.getDialogId();
    }

    public boolean isMessagePaused() {
        return isPaused;
    }

    public MessageObject getPlayingMessageObject() {
        return playingMessageObject;
    }

    /**
     * Closes the floating window before releasing the player that draws into it. Runs on
     * completion, before each new playback and on a user dismissal of the window.
     */
    private void cleanupPlayer() {
        if (roundPip != null) roundPip.close();
        if (player != null) {
            player.release();
            player = null;
        }
        playingMessageObject = null;
        isPaused = false;
    }

    /**
     * Copies the file into shared storage under {@code name}: type 0 a photo (Pictures), 1 a video
     * (Movies), else a download. {@code onSaved} gets the new item's uri, or null when it failed,
     * on the UI thread. This app shows no progress while it copies, whatever {@code showProgress}.
     */
    public static void saveFile(String fullPath, Context context, int type, String name, String mime, Utilities.Callback<Uri> onSaved, boolean showProgress) {
        // The application context is kept so the background task holds no reference to a passed
        // Activity.
        Context appContext = context.getApplicationContext();
        // The copy runs on the global queue, off the calling thread; only the callback comes back
        // to the UI thread.
        Utilities.globalQueue.postRunnable(() -> {
            Uri uri = null;
            try {
                Uri table;
                String dir;
                if (type == 0) {
                    table = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    dir = Environment.DIRECTORY_PICTURES;
                } else if (type == 1) {
                    table = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    dir = Environment.DIRECTORY_MOVIES;
                } else {
                    // The Downloads table exists only from API 29; older versions insert into the
                    // generic external files table.
                    table = Build.VERSION.SDK_INT >= 29 ? MediaStore.Downloads.EXTERNAL_CONTENT_URI : MediaStore.Files.getContentUri("external");
                    dir = Environment.DIRECTORY_DOWNLOADS;
                }
                ContentValues values = new ContentValues();
                // Without a name, the source file's own name is used, e.g. "clip.mp4" for a path
                // ending in "/clip.mp4".
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name != null ? name : new File(fullPath).getName());
                values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                if (Build.VERSION.SDK_INT >= 29) {
                    // RELATIVE_PATH is a column only from API 29, so older versions leave the
                    // folder to MediaStore.
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
                }
                // insert may return null. Then nothing is copied and onSaved receives null.
                uri = appContext.getContentResolver().insert(table, values);
                if (uri != null) {
                    // try-with-resources closes both streams before the catch runs, even when a
                    // write throws.
                    try (InputStream in = new FileInputStream(fullPath); OutputStream out = appContext.getContentResolver().openOutputStream(uri)) {
                        byte[] buffer = new byte[64 * 1024];
                        // read returns -1 at the end of the stream, so the loop stops on any
                        // result that is not positive.
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                    }
                }
            } catch (Exception e) {
                FileLog.e(e);
                // Deletes the inserted but incomplete row so no broken item stays in shared
                // storage. A failing delete is ignored.
                if (uri != null) {
                    try {
                        appContext.getContentResolver().delete(uri, null, null);
                    } catch (Exception ignore) {
                    }
                }
                uri = null;
            }
            // An effectively final copy, so the UI-thread lambda can capture it.
            Uri saved = uri;
            if (onSaved != null) {
                AndroidUtilities.runOnUIThread(() -> onSaved.run(saved));
            }
        });
    }

    /**
     * Non-null from a successful start until endRecording. isRecordingAudio reports its presence,
     * and it blocks a second startRecording.
     */
    private AudioRecorderV2Controller recorder;
    private int recordingAccount;
    private long recordingDialogId;
    private boolean recordingStarted;
    /**
     * Non-null only while the recording is paused with a preview ready; isRecordingPaused relies
     * on it.
     */
    private File recordingPreviewFile;
    private long recordingDurationMs;
    private String recordingCaption;
    private MediaPlayer previewPlayer;

    /**
     * Starts recording a voice message for the dialog (48 kHz Opus, noise suppression as the
     * settings say); false when a recording already runs or can't start.
     */
    public boolean startRecording(int account, long dialogId) {
        if (recorder != null) {
            return false;
        }
        // These are reset before the recorder is created because its callbacks write into them.
        recordingAccount = account;
        recordingDialogId = dialogId;
        recordingStarted = false;
        recordingPreviewFile = null;
        recordingDurationMs = 0;
        recorder = new AudioRecorderV2Controller(ApplicationLoader.applicationContext, null, new AudioRecorderV2Controller.Listener() {
            @Override public void onRecordingStarted() { recordingStarted = true; recordChanged(); }
            // Resuming drops the preview file, so isRecordingPaused turns false again.
            @Override public void onRecordingResumed() { recordingPreviewFile = null; recordChanged(); }
            @Override public void onRecordingProgress(long durationMs, double amplitude) { recordingDurationMs = durationMs; recordChanged(); }
            // A recording that is too short ends without being sent.
            @Override public void onRecordingTooShort(long durationMs) { endRecording(); }
            @Override public void onPreviewReady(long durationMs, File previewFile, byte[] previewData) {
                recordingDurationMs = durationMs;
                recordingPreviewFile = previewFile;
                recordingWaveform = previewData;
                // Each new preview resets the trim to the whole length: durationMs 5400 gives
                // 0..5400, discarding an earlier trim.
                recordingTrimStartMs = 0;
                recordingTrimEndMs = durationMs;
                recordChanged();
            }
            @Override public void onOutputStarted(File file) { }
            @Override public void onOutputInvalidated(File file) { }
            @Override public void onCompleted(org.telegram.utils.recorder.audio.AudioRecordingSession.Result result) {
                // Duration is rounded to whole seconds with a minimum of 1: 400 ms gives 1, 2600
                // ms gives 3. The caption is the one stopRecording stored before finishWhenReady.
                SendMessagesHelper.getInstance(recordingAccount).sendVoice(result.getFile().getAbsolutePath(), (int) Math.max(1, Math.round(result.getDurationMs() / 1000.0)), recordingDialogId, recordingCaption);
                endRecording();
            }
            @Override public void onError(Exception error) {
                FileLog.e(error);
                endRecording();
            }
        });
        // A failed start still goes through endRecording, so the recorder is released and
        // listeners see the change.
        if (!recorder.start()) {
            endRecording();
            return false;
        }
        recordChanged();
        return true;
    }

    /** Pauses a running recording into its preview, or resumes a paused one. */
    public void toggleRecordingPause() {
        if (recorder != null) {
            // The preview player stops first so it does not keep playing while recording resumes.
            stopRecordingPreview();
            recorder.togglePause();
            recordChanged();
        }
    }

    /** Ends the recording: sends it (with the caption as its text) or drops it. */
    public void stopRecording(boolean send, String caption) {
        if (recorder == null) {
            return;
        }
        stopRecordingPreview();
        if (send) {
            // Stored for onCompleted, which sends later. The recorder stays non-null until then.
            recordingCaption = caption;
            recorder.finishWhenReady();
        } else {
            // A cancelled recording is released at once and never reaches onCompleted's send.
            recorder.cancel();
            endRecording();
        }
    }

    public boolean isRecordingAudio() {
        return recorder != null;
    }

    /** Recording, not paused: sound goes into the message now. */
    public boolean isRecordingNow() {
        // recordingStarted excludes the time before the recorder reports it has begun. A preview
        // file or recorder.isPreviewing marks the paused state.
        return recorder != null && recordingStarted && recordingPreviewFile == null && !recorder.isPreviewing();
    }

    /** The recording waits paused with its preview ready. */
    public boolean isRecordingPaused() {
        return recorder != null && recordingPreviewFile != null;
    }

    public long getRecordingDurationMs() {
        return recordingDurationMs;
    }

    public long getRecordingDialogId() {
        // Returns 0 when no recording runs, although the field keeps the last dialog.
        return recorder != null ? recordingDialogId : 0;
    }

    public File getRecordingPreviewFile() {
        return recordingPreviewFile;
    }

    /** Plays the paused recording's preview, or stops it when it plays. */
    public void toggleRecordingPreview() {
        if (previewPlayer != null) {
            stopRecordingPreview();
            recordChanged();
            return;
        }
        if (recordingPreviewFile == null) {
            return;
        }
        MediaPlayer mediaPlayer = null;
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(recordingPreviewFile.getAbsolutePath());
            mediaPlayer.setOnCompletionListener(mp -> {
                stopRecordingPreview();
                recordChanged();
            });
            mediaPlayer.prepare();
            // Plays only the trimmed range: for a trim of 1000..4000 it seeks to 1000 and
            // schedules the stop 3000 ms later.
            mediaPlayer.seekTo((int) recordingTrimStartMs);
            mediaPlayer.start();
            AndroidUtilities.runOnUIThread(previewTrimEnd, Math.max(0, recordingTrimEndMs - recordingTrimStartMs));
            // Set only after start succeeds, so a failure leaves previewPlayer null. The state
            // change is posted either way.
            previewPlayer = mediaPlayer;
        } catch (Exception e) {
            FileLog.e(e);
            if (mediaPlayer != null) mediaPlayer.release();
        }
        recordChanged();
    }

    public boolean isRecordingPreviewPlaying() {
        return previewPlayer != null;
    }

    private void stopRecordingPreview() {
        // The pending trim-end stop is cancelled so it cannot cut off a preview started later.
        AndroidUtilities.cancelRunOnUIThread(previewTrimEnd);
        if (previewPlayer != null) {
            previewPlayer.release();
            previewPlayer = null;
        }
    }

    private void endRecording() {
        // Called on cancel, completion, error, a too-short recording and a failed start.
        stopRecordingPreview();
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        recordingPreviewFile = null;
        recordingStarted = false;
        recordChanged();
    }

    private void recordChanged() {
        // Posts to the account saved by startRecording.
        NotificationCenter.getInstance(recordingAccount).postNotificationName(NotificationCenter.recordStateChanged);
    }

    private byte[] recordingWaveform;
    /** The preview stops where the trim ends. */
    private final Runnable previewTrimEnd = () -> {
        stopRecordingPreview();
        recordChanged();
    };
    private long recordingTrimStartMs, recordingTrimEndMs;

    /** Keeps only startMs..endMs of the paused recording: its preview, resume and the sent message; false when refused. */
    public boolean setRecordingTrim(long startMs, long endMs) {
        // Trimming is allowed only while paused with a preview, and only when the recorder accepts
        // the range.
        if (recorder == null || recordingPreviewFile == null || !recorder.setTrimRange(startMs, endMs)) {
            return false;
        }
        // The stored range is clamped to 0..duration: with 5000 ms recorded, an accepted
        // -200..6000 is kept as 0..5000. The preview is stopped so the next one uses the new
        // range.
        recordingTrimStartMs = Math.max(0, startMs);
        recordingTrimEndMs = Math.min(recordingDurationMs, endMs);
        stopRecordingPreview();
        recordChanged();
        return true;
    }

    public long getRecordingTrimStartMs() {
        return recordingTrimStartMs;
    }

    public long getRecordingTrimEndMs() {
        return recordingTrimEndMs;
    }

    /** The paused recording's waveform (5-bit peaks), or null. */
    public byte[] getRecordingWaveform() {
        return recordingWaveform;
    }

    /**
     * Non-null while the floating window shows; its presence makes roundSurface pick pipSurface.
     */
    private org.telegram.ui.Components.RoundVideoPip roundPip;
    /**
     * The chat cell supplies cellSurface through setRoundCellSurface; the window's texture
     * listener supplies pipSurface.
     */
    private android.graphics.SurfaceTexture cellSurface, pipSurface;

    /** The playing round video's picture: the floating window's while it shows, else its cell's. */
    private android.graphics.SurfaceTexture roundSurface() {
        return roundPip != null ? pipSurface : cellSurface;
    }

    /** The surface of the playing round video's cell, or null when the cell lost it. */
    public void setRoundCellSurface(android.graphics.SurfaceTexture texture) {
        cellSurface = texture;
        applyRoundSurface();
    }

    private void applyRoundSurface() {
        // Only round videos are redirected; audio messages draw nothing.
        if (player != null && playingMessageObject != null && playingMessageObject.isRoundVideo()) {
            android.graphics.SurfaceTexture texture = roundSurface();
            // A null texture detaches the output. Each call wraps the texture in a new Surface.
            player.setSurface(texture != null ? new android.view.Surface(texture) : null);
        }
    }

    /**
     * The chat tells whether the playing round video's cell is in view: out of view, a playing
     * round keeps playing in a floating window (its current frame shows until the video draws);
     * back in view, the window closes.
     */
    public void setRoundVideoVisible(boolean visible, android.app.Activity activity) {
        MessageObject playing = playingMessageObject;
        if (visible) {
            if (roundPip != null) roundPip.close();
            return;
        }
        // No window opens when one already shows, there is no activity, nothing plays, the message
        // is not a round video, or playback is paused.
        if (roundPip != null || activity == null || playing == null || !playing.isRoundVideo() || isPaused) {
            return;
        }
        roundPip = new org.telegram.ui.Components.RoundVideoPip();
        // Starts the progress loop, which reposts itself every 200 ms while the window exists.
        updateRoundProgress.run();
        // The frame at the player's position is decoded synchronously on this thread and shown
        // until video arrives.
        org.telegram.utils.pip.PipTextureView target = roundPip.show(activity, getVideoFrame(messageFile(playing), player.getCurrentPosition()));
        if (target != null) {
            target.setSurfaceTextureListener(new android.view.TextureView.SurfaceTextureListener() {
                // Once the window's texture is ready, video output moves from the cell to the
                // window.
                @Override public void onSurfaceTextureAvailable(android.graphics.SurfaceTexture surface, int width, int height) { pipSurface = surface; applyRoundSurface(); }
                @Override public void onSurfaceTextureSizeChanged(android.graphics.SurfaceTexture surface, int width, int height) { }
                // Returning true lets the TextureView release the SurfaceTexture itself.
                @Override public boolean onSurfaceTextureDestroyed(android.graphics.SurfaceTexture surface) { return true; }
                @Override public void onSurfaceTextureUpdated(android.graphics.SurfaceTexture surface) { }
            });
        }
    }

    /** The floating round video closed: closed by the user, the round stops; else it plays on in its cell. */
    public void onRoundPipDismissed(org.telegram.ui.Components.RoundVideoPip pip, boolean byUser) {
        // A dismissal from a window other than the current one is ignored.
        if (pip != roundPip) {
            return;
        }
        roundPip = null;
        pipSurface = null;
        // Stops the 200 ms progress loop.
        AndroidUtilities.cancelRunOnUIThread(updateRoundProgress);
        if (byUser) {
            cleanupPlayer();
        } else {
            applyRoundSurface();
        }
    }

    public boolean isRoundVideoFloating() {
        return roundPip != null;
    }

    /** Keeps the playing message's audioProgress, which the floating window shows, up to date. */
    private final Runnable updateRoundProgress = new Runnable() {
        @Override
        public void run() {
            // A positive duration is required so the division is valid.
            if (player != null && playingMessageObject != null && player.getDuration() > 0) {
                playingMessageObject.audioProgress = player.getCurrentPosition() / (float) player.getDuration();
            }
            if (roundPip != null) {
                roundPip.invalidate();
                // Reschedules only while the window shows; onRoundPipDismissed cancels the pending
                // run.
                AndroidUtilities.runOnUIThread(this, 200);
            }
        }
    };

    /** The file of a message on this device: the one it was sent from, else the loaded one. */
    public static File messageFile(MessageObject messageObject) {
        String attachPath = messageObject.messageOwner.attachPath;
        return attachPath != null && new File(attachPath).exists() ? new File(attachPath) : FileLoader.getInstance(messageObject.currentAccount).getPathToMessage(messageObject.messageOwner);
    }

    /** The video's picture at {@code ms}, or null. */
    public static android.graphics.Bitmap getVideoFrame(File file, long ms) {
        if (file == null || !file.exists()) {
            return null;
        }
        android.media.MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            // getFrameAtTime takes microseconds, so 2500 ms becomes 2,500,000.
            // OPTION_PREVIOUS_SYNC returns the sync frame at or before that time, possibly an
            // earlier one.
            return retriever.getFrameAtTime(ms * 1000, android.media.MediaMetadataRetriever.OPTION_PREVIOUS_SYNC);
        } catch (Exception e) {
            FileLog.e(e);
            return null;
        } finally {
            try {
                // Frees the retriever's native resources on both the success and the failure path;
                // errors from release are ignored.
                retriever.release();
            } catch (Exception ignore) {
            }
        }
    }
}
