/*
 * Shows a video file as a looping drawable by pulling single frames through
 * MediaMetadataRetriever. The constructor reads the duration once. start and stop keep the
 * position in startedAt and pausedAt, from which getCurrentProgressMs derives a playing time that
 * wraps at the duration. Each draw opens the file anew, grabs the sync frame nearest that time and
 * scales it into the bounds. While running, each draw also invalidates itself to ask for the next
 * frame.
 */
package org.telegram.ui.Components;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.SystemClock;

import java.io.File;

/**
 * A playing video file. The app's own decoder is native; this plays through Android's
 * MediaMetadataRetriever: the duration comes from the file and the frame shown is the one at the
 * playing position, which loops.
 */
public class AnimatedFileDrawable extends Drawable implements Animatable {

    private final File file;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Duration in ms from the file's metadata; 0 when it is missing or cannot be read or parsed,
     * which pins the position to 0.
     */
    private int durationMs;
    /**
     * elapsedRealtime at the last start; time since then is added to pausedAt.
     */
    private long startedAt;
    /**
     * Position in ms frozen at the last stop; playback resumes from it.
     */
    private int pausedAt;
    private boolean running;

    public AnimatedFileDrawable(File file) {
        this.file = file;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String d = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A non-numeric value makes parseInt throw, which the catch below turns into 0.
            durationMs = d != null ? Integer.parseInt(d) : 0;
        } catch (Exception e) {
            durationMs = 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignore) {
            }
        }
    }

    public int getDurationMs() {
        return durationMs;
    }

    /** The playing position, looping over the duration. */
    public int getCurrentProgressMs() {
        if (durationMs <= 0) return 0;
        // Example: pausedAt 1500, 2000 ms since start and duration 3000 give 3500 % 3000 = 500.
        long at = running ? pausedAt + SystemClock.elapsedRealtime() - startedAt : pausedAt;
        return (int) (at % durationMs);
    }

    @Override
    public void start() {
        if (running) return;
        running = true;
        startedAt = SystemClock.elapsedRealtime();
        invalidateSelf();
    }

    @Override
    public void stop() {
        if (!running) return;
        // Freezes the current position before running is cleared, since the position still reads
        // the clock while running.
        pausedAt = getCurrentProgressMs();
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void draw(Canvas canvas) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            // The time is given in microseconds; OPTION_CLOSEST_SYNC returns the sync frame
            // nearest the position rather than the exact frame.
            Bitmap frame = retriever.getFrameAtTime(getCurrentProgressMs() * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            // No frame, or any exception, leaves this draw empty.
            if (frame != null) canvas.drawBitmap(frame, null, getBounds(), paint);
        } catch (Exception ignore) {
        } finally {
            try {
                retriever.release();
            } catch (Exception ignore) {
            }
        }
        // Redraws continuously while running; after stop, later draws keep showing the frozen
        // position.
        if (running) invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
