package org.telegram.ui.Components.voip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;
import android.widget.FrameLayout;

import java.nio.ByteBuffer;

import org.telegram.messenger.AndroidUtilities;
import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * A call video: the renderer that draws the frames it is given, over a background shown while
 * there is none.
 */
public class VoIPTextureView extends FrameLayout {

    public static final int SCALE_TYPE_FIT = 0;
    public static final int SCALE_TYPE_FILL = 1;

    public final Renderer renderer;
    public final View backgroundView;
    public int scaleType = SCALE_TYPE_FILL;

    public VoIPTextureView(Context context, boolean isCamera, boolean applyRotation, boolean applyRoundRadius, boolean blurBackground) {
        super(context);
        backgroundView = new View(context);
        backgroundView.setBackgroundColor(0xFF1B1F23);
        addView(backgroundView);
        renderer = new Renderer(context);
        addView(renderer);
    }

    /** Draws the frames it gets as a bitmap, fitted or filled into the view. */
    public static class Renderer extends View implements VideoSink {
        public volatile int rotatedFrameWidth;
        public volatile int rotatedFrameHeight;

        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final Matrix matrix = new Matrix();
        private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
        private RendererCommon.RendererEvents events;
        private boolean mirror;
        private boolean rotateWithScreen;
        private volatile boolean initialized;
        private volatile boolean firstFrameRendered;
        private Bitmap bitmap;
        private int rotation;

        Renderer(Context context) {
            super(context);
        }

        public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {
            this.events = events;
            firstFrameRendered = false;
            initialized = true;
        }

        public void release() {
            initialized = false;
            synchronized (this) {
                bitmap = null;
            }
            postInvalidate();
        }

        public void setScalingType(RendererCommon.ScalingType scalingType) {
            this.scalingType = scalingType;
            invalidate();
        }

        /** Smooth scaling of the frame, as a hardware scaler gives. */
        public void setEnableHardwareScaler(boolean enabled) {
            paint.setFilterBitmap(enabled);
        }

        /** The frame turns against the screen's rotation, keeping upright to the viewer. */
        public void setRotateTextureWithScreen(boolean rotate) {
            rotateWithScreen = rotate;
            postInvalidate();
        }

        public void setMirror(boolean mirror) {
            this.mirror = mirror;
            postInvalidate();
        }

        public boolean isFirstFrameRendered() {
            return firstFrameRendered;
        }

        @Override
        public void onFrame(VideoFrame frame) {
            if (!initialized) {
                return;
            }
            Bitmap b = toBitmap(frame);
            if (b == null) {
                return;
            }
            int w = frame.getRotatedWidth(), h = frame.getRotatedHeight();
            boolean resized = w != rotatedFrameWidth || h != rotatedFrameHeight;
            synchronized (this) {
                bitmap = b;
                rotation = frame.getRotation();
            }
            rotatedFrameWidth = w;
            rotatedFrameHeight = h;
            RendererCommon.RendererEvents e = events;
            if (!firstFrameRendered) {
                firstFrameRendered = true;
                if (e != null) {
                    e.onFirstFrameRendered();
                }
            }
            if (resized && e != null) {
                e.onFrameResolutionChanged(b.getWidth(), b.getHeight(), frame.getRotation());
            }
            postInvalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Bitmap b;
            int r;
            synchronized (this) {
                b = bitmap;
                r = rotation;
            }
            if (b == null || getWidth() == 0 || getHeight() == 0) {
                return;
            }
            if (rotateWithScreen && getDisplay() != null) {
                r -= getDisplay().getRotation() * 90;
            }
            float fw = r % 180 == 0 ? b.getWidth() : b.getHeight();
            float fh = r % 180 == 0 ? b.getHeight() : b.getWidth();
            float scale = scalingType == RendererCommon.ScalingType.SCALE_ASPECT_FILL
                    ? Math.max(getWidth() / fw, getHeight() / fh) : Math.min(getWidth() / fw, getHeight() / fh);
            matrix.reset();
            matrix.postTranslate(-b.getWidth() / 2f, -b.getHeight() / 2f);
            matrix.postRotate(r);
            matrix.postScale(mirror ? -scale : scale, scale);
            matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
            canvas.drawBitmap(b, matrix, paint);
        }
    }

    /** The frame's pixels as a bitmap (BT.601), or null for a buffer that holds none. */
    static Bitmap toBitmap(VideoFrame frame) {
        if (!(frame.getBuffer() instanceof VideoFrame.I420Buffer)) {
            return null;
        }
        VideoFrame.I420Buffer buffer = (VideoFrame.I420Buffer) frame.getBuffer();
        int w = buffer.getWidth(), h = buffer.getHeight();
        // Large frames are sampled down: a call tile needs no more than this.
        int step = Math.max(1, Math.max(w, h) / AndroidUtilities.dp(160));
        int bw = w / step, bh = h / step;
        if (bw <= 0 || bh <= 0) {
            return null;
        }
        ByteBuffer y = buffer.getDataY(), u = buffer.getDataU(), v = buffer.getDataV();
        int[] argb = new int[bw * bh];
        for (int row = 0; row < bh; row++) {
            int sy = row * step;
            for (int col = 0; col < bw; col++) {
                int sx = col * step;
                int yy = (y.get(sy * buffer.getStrideY() + sx) & 0xFF) - 16;
                int uu = (u.get((sy >> 1) * buffer.getStrideU() + (sx >> 1)) & 0xFF) - 128;
                int vv = (v.get((sy >> 1) * buffer.getStrideV() + (sx >> 1)) & 0xFF) - 128;
                int r = clamp((298 * yy + 409 * vv + 128) >> 8);
                int g = clamp((298 * yy - 100 * uu - 208 * vv + 128) >> 8);
                int b = clamp((298 * yy + 516 * uu + 128) >> 8);
                argb[row * bw + col] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, bw, bh, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : Math.min(255, value);
    }
}
