package org.telegram.ui.Components.voip;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import org.telegram.utils.pip.PipTextureView;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/** Draws the frames it gets into a floating window's texture view, filling it. */
final class PipEglRenderer implements VideoSink {

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect dst = new Rect();
    private volatile PipTextureView target;

    PipEglRenderer(PipTextureView target) {
        this.target = target;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        PipTextureView view = target;
        if (view == null) {
            return;
        }
        Bitmap bitmap = VoIPTextureView.toBitmap(frame);
        if (bitmap == null) {
            return;
        }
        view.post(() -> draw(bitmap));
    }

    private void draw(Bitmap bitmap) {
        PipTextureView view = target;
        if (view == null || !view.isAvailable()) {
            return;
        }
        Canvas canvas = view.lockCanvas();
        if (canvas == null) {
            return;
        }
        int w = canvas.getWidth(), h = canvas.getHeight();
        float scale = Math.max(w / (float) bitmap.getWidth(), h / (float) bitmap.getHeight());
        int bw = Math.round(bitmap.getWidth() * scale), bh = Math.round(bitmap.getHeight() * scale);
        dst.set((w - bw) / 2, (h - bh) / 2, (w + bw) / 2, (h + bh) / 2);
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(bitmap, null, dst, paint);
        view.unlockCanvasAndPost(canvas);
    }

    void release() {
        target = null;
    }
}
