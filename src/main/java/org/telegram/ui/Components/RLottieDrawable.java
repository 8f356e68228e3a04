/*
 * The json is read (gzip or plain) and handed to the native create call, which fills metaData; the
 * code uses index 0 as the frame count and index 1 as the frame rate. While running, draw advances
 * currentFrame by the time elapsed since the last advance. It calls the native renderer only when
 * the frame has changed, scales the bitmap to the bounds and invalidates again to drive the next
 * frame. recycle frees the native handle and the bitmap, after which draw and start do nothing.
 */
package org.telegram.ui.Components;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

/**
 * A Lottie animation (json from a raw resource or a file), drawn frame by frame by the native
 * renderer into a bitmap of the drawable's size. Auto repeat: 1 loops, 0 and 2 stop at the last
 * frame.
 */
public class RLottieDrawable extends Drawable implements Animatable {

    /**
     * nativePtr stays 0 when the json couldn't be read, and every other path checks for that.
     */
    private static native long create(String json, String name, int[] params, int[] colorReplacement);

    private static native int getFrame(long ptr, int frame, Bitmap bitmap, int w, int h, int stride);

    private static native void destroy(long ptr);

    private final int width;
    private final int height;
    private final int[] metaData = new int[2];
    private long nativePtr;
    private Bitmap bitmap;
    private int currentFrame;
    /**
     * -1 matches no frame, so the first draw always renders.
     */
    private int renderedFrame = -1;
    private boolean running;
    private long lastFrameTime;
    private int autoRepeat = 1;
    private boolean allowDecodeSingleFrame;
    private WeakReference<View> masterParent;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public RLottieDrawable(int rawRes, int w, int h, boolean precache, int[] colorReplacement) {
        this(readRaw(rawRes), "raw_" + rawRes, w, h, colorReplacement);
    }

    public RLottieDrawable(File file, int w, int h) {
        this(readFile(file), file.getName(), w, h, null);
    }

    private RLottieDrawable(String json, String name, int w, int h, int[] colorReplacement) {
        width = w;
        height = h;
        if (json != null) {
            nativePtr = create(json, name, metaData, colorReplacement);
        }
    }

    private static String readRaw(int rawRes) {
        try (InputStream stream = ApplicationLoader.applicationContext.getResources().openRawResource(rawRes)) {
            return read(stream);
        } catch (Exception e) {
            FileLog.e(e);
            return null;
        }
    }

    /** The json of a file, gzipped (a sticker) or plain. */
    private static String readFile(File file) {
        try (InputStream stream = new BufferedInputStream(new FileInputStream(file))) {
            stream.mark(2);
            // A gzip stream starts with the bytes 0x1f 0x8b; mark and reset rewind to the first
            // byte, so the reader sees the whole file either way.
            boolean gzip = stream.read() == 0x1f && stream.read() == 0x8b;
            stream.reset();
            try (InputStream in = gzip ? new GZIPInputStream(stream) : stream) {
                return read(in);
            }
        } catch (Exception e) {
            FileLog.e(e);
            return null;
        }
    }

    private static String read(InputStream stream) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // Reads until the stream reports its end, then decodes all the bytes as UTF-8 at once, so
        // a multibyte character split across buffers is not broken.
        while ((n = stream.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public int getCurrentFrame() {
        return currentFrame;
    }

    public void setCurrentFrame(int frame, boolean async) {
        // Clamps to 0..count-1. Example: with 60 frames, 75 becomes 59 and -3 becomes 0; with a
        // count of 0 the frame is 0.
        currentFrame = Math.max(0, Math.min(frame, Math.max(0, metaData[0] - 1)));
        invalidateInternal();
    }

    public void setProgress(float progress) {
        // Example: with 61 frames, progress 0.5 gives frame 30.
        setCurrentFrame((int) (Math.max(0, Math.min(1, progress)) * Math.max(0, metaData[0] - 1)), false);
    }

    public void setAutoRepeat(int value) {
        autoRepeat = value;
    }

    public void setAllowDecodeSingleFrame(boolean value) {
        allowDecodeSingleFrame = value;
    }

    public void setMasterParent(View view) {
        masterParent = view != null ? new WeakReference<>(view) : null;
    }

    @Override
    public void start() {
        if (nativePtr == 0 || running) {
            return;
        }
        // A non-looping animation that has finished starts again from frame 0.
        if (autoRepeat != 1 && currentFrame >= metaData[0] - 1) {
            currentFrame = 0;
        }
        running = true;
        // Resetting the clock keeps the time spent stopped from counting as frames to skip.
        lastFrameTime = SystemClock.elapsedRealtime();
        invalidateInternal();
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    public void recycle(boolean uiThread) {
        running = false;
        if (nativePtr != 0) {
            destroy(nativePtr);
            nativePtr = 0;
        }
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    private void invalidateInternal() {
        // The parent is held weakly, so the drawable doesn't keep the view alive.
        View parent = masterParent != null ? masterParent.get() : null;
        if (parent != null) {
            parent.invalidate();
        }
        invalidateSelf();
    }

    /** Moves on by the frames the time since the last one covers, at the animation's rate. */
    private void advance() {
        long now = SystemClock.elapsedRealtime();
        int fps = Math.max(1, metaData[1]);
        // Example: 60 fps and 50 ms elapsed give 3 frames. With 10 ms the result is 0 and
        // lastFrameTime is left alone, so the time builds up until a whole frame has passed.
        int frames = (int) ((now - lastFrameTime) * fps / 1000);
        if (frames <= 0) {
            return;
        }
        lastFrameTime = now;
        int next = currentFrame + frames;
        // Example with 60 frames: 58 + 3 = 61 wraps to 1 when looping; otherwise the animation
        // holds at 59 and stops.
        if (next >= metaData[0]) {
            if (autoRepeat == 1) {
                next %= Math.max(1, metaData[0]);
            } else {
                next = metaData[0] - 1;
                running = false;
            }
        }
        currentFrame = next;
    }

    @Override
    public void draw(Canvas canvas) {
        if (nativePtr == 0 || width <= 0 || height <= 0) {
            return;
        }
        if (running) {
            advance();
        }
        if (bitmap == null) {
            // The bitmap has the drawable's own size, not the bounds' size; drawBitmap scales it
            // to the bounds.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        if (renderedFrame != currentFrame) {
            getFrame(nativePtr, currentFrame, bitmap, width, height, bitmap.getRowBytes());
            renderedFrame = currentFrame;
        }
        Rect bounds = getBounds();
        canvas.drawBitmap(bitmap, null, bounds, paint);
        if (running) {
            // Each frame drawn while running asks for the next draw.
            invalidateInternal();
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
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
