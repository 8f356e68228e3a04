/*
 * Records drawing commands for a fixed rectangle and replays them onto a canvas at a given alpha.
 * The factory picks a RenderNode-backed implementation on Android 10 (Q) and later, and a
 * Picture-backed one on older versions. Callers call beginRecording, draw into the returned
 * canvas, call endRecording, and then call draw as often as needed. The RenderNode variant draws
 * directly on hardware-accelerated canvases. On software canvases it renders the node offscreen
 * into a bitmap, which it reuses until the next endRecording. The Picture variant skips drawing
 * while a recording is still open.
 */
package org.telegram.utils.twidget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorSpace;
import android.graphics.HardwareRenderer;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PixelFormat;
import android.graphics.RecordingCanvas;
import android.graphics.Rect;
import android.graphics.RenderNode;
import android.hardware.HardwareBuffer;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;

import org.telegram.messenger.FileLog;

public abstract class WidgetFrameNode {
    /**
     * Bounds of the region in the coordinates of the target canvas. The recording canvas uses
     * local coordinates with (0,0) at (left, top), and each subclass applies that offset when
     * drawing.
     */
    final int left;
    final int top;
    final int right;
    final int bottom;

    WidgetFrameNode(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * The RenderNode and HardwareRenderer APIs that Node relies on are public only from API 29, so
     * older devices get PictureNode; the name is passed only to the RenderNode.
     */
    static WidgetFrameNode create(String name, int left, int top, int right, int bottom) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            ? new Node(name, left, top, right, bottom)
            : new PictureNode(left, top, right, bottom);
    }

    abstract Canvas beginRecording();

    abstract void endRecording();

    abstract void discard();

    public abstract boolean recorded();

    public abstract boolean canDraw(Canvas canvas);

    public void setLayered(boolean enabled) {}

    public abstract void draw(Canvas canvas, float alpha);

    private static final class Node extends WidgetFrameNode {
        /**
         * Size limits: a compositing layer is allowed only up to 4096 per side and 8M pixels, and
         * the software fallback bitmap is scaled down to fit within 8192 per side and 16M pixels.
         */
        private static final int MAX_LAYERED_SIDE = 4096;
        private static final long MAX_LAYERED_PIXELS = 8L * 1024L * 1024L;
        private static final int MAX_SOFTWARE_SIDE = 8192;
        private static final long MAX_SOFTWARE_PIXELS = 16L * 1024L * 1024L;

        private final RenderNode node;
        /**
         * Cached result of rasterizing the node for software canvases; null until the first
         * software draw after each endRecording.
         */
        private Bitmap software;
        private Paint softwarePaint;
        private Rect softwareRect;

        Node(String name, int left, int top, int right, int bottom) {
            super(left, top, right, bottom);
            node = new RenderNode(name);
            node.setPosition(left, top, right, bottom);
        }

        @Override
        Canvas beginRecording() {
            // Setting the node's position in the constructor places this local-size recording at
            // (left, top) in the parent.
            return node.beginRecording(right - left, bottom - top);
        }

        @Override
        void endRecording() {
            node.endRecording();
            // Dropping the cached bitmap makes the next software draw rasterize the new recording
            // rather than show the previous one.
            software = null;
        }

        @Override
        public boolean recorded() {
            return node.hasDisplayList();
        }

        @Override
        void discard() {
            node.discardDisplayList();
        }

        @Override
        public boolean canDraw(Canvas canvas) {
            return true;
        }

        @Override
        public void setLayered(boolean enabled) {
            // The size is computed in long so that right - left cannot overflow int before the
            // limit checks.
            long width = (long) right - left;
            long height = (long) bottom - top;
            // For example, 4096x2048 is exactly 8,388,608 pixels and gets a layer, while 4096x4096
            // does not; an empty or negative size always turns the layer off.
            node.setUseCompositingLayer(
                enabled &&
                    width > 0 && height > 0 &&
                    width <= MAX_LAYERED_SIDE && height <= MAX_LAYERED_SIDE &&
                    width * height <= MAX_LAYERED_PIXELS,
                null
            );
        }

        @Override
        public void draw(Canvas canvas, float alpha) {
            if (!node.hasDisplayList()) {
                return;
            }
            if (!canvas.isHardwareAccelerated()) {
                drawSoftware(canvas, alpha);
                return;
            }
            // Alpha is applied as a node property, so the recorded display list is reused without
            // being re-recorded.
            node.setAlpha(alpha);
            canvas.drawRenderNode(node);
        }

        /**
         * Software canvases cannot draw a RenderNode, so the node is rasterized once per recording
         * into a bitmap and reused on later software draws.
         */
        private void drawSoftware(Canvas canvas, float alpha) {
            if (alpha <= 0f) {
                return;
            }
            long width = (long) right - left;
            long height = (long) bottom - top;
            // The values are longs from int differences, so they can exceed int range; such sizes
            // and empty ones draw nothing.
            if (width <= 0 || height <= 0 || width > Integer.MAX_VALUE || height > Integer.MAX_VALUE) {
                return;
            }
            if (software == null) {
                // Scale is the smaller of the pixel-budget factor and the side-limit factor, and
                // never above 1. For example, 5000x5000 gives sqrt(16M/25M)=0.8 and
                // 8192/5000≈1.64, so it renders at 4000x4000; 1000x500 stays at 1.0.
                double scale = Math.min(1.0, Math.sqrt(MAX_SOFTWARE_PIXELS / ((double) width * height)));
                scale = Math.min(scale, MAX_SOFTWARE_SIDE / (double) Math.max(width, height));
                int renderedWidth = (int) Math.max(1.0, Math.floor(width * scale));
                int renderedHeight = (int) Math.max(1.0, Math.floor(height * scale));
                software = render(
                    node,
                    left,
                    top,
                    renderedWidth,
                    renderedHeight,
                    renderedWidth / (float) width,
                    renderedHeight / (float) height
                );
                // Rendering failed; software stays null, so the next software draw tries again.
                if (software == null) {
                    return;
                }
            }
            if (softwarePaint == null) {
                softwarePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            }
            // Alpha above 1 is clamped; for example, 0.5 becomes round(127.5)=128.
            softwarePaint.setAlpha(Math.round(Math.min(1f, alpha) * 255f));
            // An unscaled bitmap is drawn at its position directly. A downscaled one is stretched
            // back over the full bounds below, with bitmap filtering from the paint.
            if (software.getWidth() == width && software.getHeight() == height) {
                canvas.drawBitmap(software, left, top, softwarePaint);
                return;
            }
            if (softwareRect == null) {
                softwareRect = new Rect();
            }
            softwareRect.set(left, top, right, bottom);
            canvas.drawBitmap(software, null, softwareRect, softwarePaint);
        }

        private static Bitmap render(
            RenderNode source,
            int x,
            int y,
            int width,
            int height,
            float scaleX,
            float scaleY
        ) {
            // Renders the node offscreen through its own HardwareRenderer into a one-image
            // ImageReader and returns a software copy of the pixels, or null on any failure.
            if (width <= 0 || height <= 0) {
                return null;
            }
            ImageReader reader = null;
            HardwareRenderer renderer = null;
            try {
                reader = ImageReader.newInstance(
                    width,
                    height,
                    PixelFormat.RGBA_8888,
                    1,
                    HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE | HardwareBuffer.USAGE_GPU_COLOR_OUTPUT
                );
                renderer = new HardwareRenderer();
                renderer.setOpaque(false);
                renderer.setSurface(reader.getSurface());
                RenderNode root = new RenderNode("widget-sandbox-software");
                root.setPosition(0, 0, width, height);
                RecordingCanvas recordingCanvas = root.beginRecording(width, height);
                // Scale is applied before translate, so a point p maps to scale*(p - origin). This
                // maps the node, which drawRenderNode places at (x, y), onto 0..width by
                // 0..height.
                recordingCanvas.scale(scaleX, scaleY);
                recordingCanvas.translate(-x, -y);
                // Resets any alpha left from a hardware draw, so it is not baked into the cached
                // bitmap; drawSoftware applies alpha through the paint instead.
                source.setAlpha(1f);
                recordingCanvas.drawRenderNode(source);
                root.endRecording();
                renderer.setContentRoot(root);
                // Waiting for present ensures the frame has reached the reader before
                // acquireNextImage is called.
                renderer.createRenderRequest().setWaitForPresent(true).syncAndDraw();
                Image image = reader.acquireNextImage();
                if (image == null) {
                    return null;
                }
                try {
                    HardwareBuffer buffer = image.getHardwareBuffer();
                    if (buffer == null) {
                        return null;
                    }
                    try {
                        Bitmap bitmap = Bitmap.wrapHardwareBuffer(
                            buffer,
                            ColorSpace.get(ColorSpace.Named.SRGB)
                        );
                        // The wrapped bitmap is hardware-backed and cannot be drawn on a software
                        // canvas, so it is copied to ARGB_8888 before the buffer, image, renderer
                        // and reader are closed.
                        return bitmap == null ? null : bitmap.copy(Bitmap.Config.ARGB_8888, false);
                    } finally {
                        buffer.close();
                    }
                } finally {
                    image.close();
                }
            } catch (Throwable error) {
                // Any error, including one from the platform graphics calls, is logged and treated
                // as no bitmap.
                FileLog.e(error);
                return null;
            } finally {
                if (renderer != null) {
                    renderer.destroy();
                }
                if (reader != null) {
                    reader.close();
                }
            }
        }
    }

    private static final class PictureNode extends WidgetFrameNode {
        private final Picture picture = new Picture();
        private boolean recording;

        PictureNode(int left, int top, int right, int bottom) {
            super(left, top, right, bottom);
        }

        @Override
        Canvas beginRecording() {
            recording = true;
            // The recording size is kept at least 1x1 even for empty bounds.
            return picture.beginRecording(Math.max(1, right - left), Math.max(1, bottom - top));
        }

        @Override
        void endRecording() {
            picture.endRecording();
            recording = false;
        }

        @Override
        public boolean recorded() {
            // Reports recorded unconditionally; draw itself returns early while a recording is
            // open.
            return true;
        }

        @Override
        void discard() {
            // Only an open recording is closed; existing picture content is kept.
            if (recording) {
                endRecording();
            }
        }

        @Override
        public boolean canDraw(Canvas canvas) {
            return true;
        }

        @Override
        public void draw(Canvas canvas, float alpha) {
            if (recording || alpha <= 0f) {
                return;
            }
            // Below full alpha, the picture is drawn through an offscreen layer bounded by the
            // rectangle in parent coordinates; otherwise a plain save is enough.
            int layer = alpha < 1f
                ? canvas.saveLayerAlpha(left, top, right, bottom, Math.round(alpha * 255f))
                : canvas.save();
            canvas.translate(left, top);
            canvas.drawPicture(picture);
            // Restoring to the saved count undoes both the translate and any alpha layer.
            canvas.restoreToCount(layer);
        }
    }
}
