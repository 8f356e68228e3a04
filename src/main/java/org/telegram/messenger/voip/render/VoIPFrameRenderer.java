/*
 * The EGL display and config are chosen once for the process and kept in static fields shared by
 * every renderer. Each renderer owns its context, a window surface that is rebuilt whenever the
 * target changes, three plane textures and a drawer created on the first render. render and
 * release are synchronized. Each makes the context current only for its own work and detaches it
 * afterwards, so a renderer may be driven from different threads, one call at a time.
 */
package org.telegram.messenger.voip.render;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

import java.nio.ByteBuffer;

import org.webrtc.EglBase;
import org.webrtc.VideoFrame;

/**
 * Draws video frames into a window (a texture view's SurfaceTexture) on the thread that hands
 * them over: an EGL window surface in a context shared with the call's, the I420 planes in three
 * luminance textures, drawn by a VoIPGlDrawer into the fitted or filled rectangle, then swapped.
 */
public class VoIPFrameRenderer {

    private static EGLDisplay display;
    private static EGLConfig config;

    /** A GLES 2 context sharing the given one's textures and programs. */
    public static synchronized EGLContext createContext(EGLContext shared) {
        if (display == null) {
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            EGL14.eglInitialize(display, version, 0, version, 1);
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            EGL14.eglChooseConfig(display, new int[] {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE}, 0, configs, 0, 1, count, 0);
            config = configs[0];
        }
        // The attribute list asks for client version 2.
        return EGL14.eglCreateContext(display, config, shared, new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
    }

    private final EGLContext context;
    private EGLSurface surface = EGL14.EGL_NO_SURFACE;
    private SurfaceTexture window;
    private VoIPGlDrawer drawer;
    private final int[] textures = new int[3];
    /**
     * Scratch buffer for planes whose stride exceeds their width. It grows when needed and is
     * reused across frames.
     */
    private ByteBuffer packed;
    /**
     * Read on each upload, so a change applies from the next frame.
     */
    private boolean smooth = true;
    /**
     * Once set, render returns false for good.
     */
    private boolean released;

    public VoIPFrameRenderer(EglBase.Context sharedContext) {
        // Without a shared context, the new context shares nothing.
        context = createContext(sharedContext != null ? sharedContext.getRawContext() : EGL14.EGL_NO_CONTEXT);
    }

    /** Bilinear filtering of the frame when it is scaled, or the nearest pixel. */
    public void setSmooth(boolean smooth) {
        this.smooth = smooth;
    }

    /**
     * Draws the frame into the window of width x height, turned clockwise by rotation degrees,
     * then mirrored; false for a frame without I420 pixels, a window not there yet, or once released.
     */
    public synchronized boolean render(VideoFrame frame, SurfaceTexture target, int width, int height, int rotation, boolean mirror, boolean fill) {
        if (released || !(frame.getBuffer() instanceof VideoFrame.I420Buffer) || target == null || width <= 0 || height <= 0) {
            return false;
        }
        // A new target drops the old window surface before one is made for the new window.
        if (window != target) {
            releaseSurface();
            surface = EGL14.eglCreateWindowSurface(display, config, target, new int[] {EGL14.EGL_NONE}, 0);
            window = target;
        }
        // If the context cannot be made current, the frame is dropped.
        if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
            return false;
        }
        // Textures and the drawer are made on the first successful make-current, since they need a
        // current context.
        if (drawer == null) {
            drawer = new VoIPGlRectDrawer();
            GLES20.glGenTextures(3, textures, 0);
        }
        VideoFrame.I420Buffer buffer = (VideoFrame.I420Buffer) frame.getBuffer();
        int w = buffer.getWidth(), h = buffer.getHeight();
        upload(0, buffer.getDataY(), buffer.getStrideY(), w, h);
        // Chroma planes are half size rounded up; a 641x481 frame has 321x241 U and V planes.
        upload(1, buffer.getDataU(), buffer.getStrideU(), (w + 1) / 2, (h + 1) / 2);
        upload(2, buffer.getDataV(), buffer.getStrideV(), (w + 1) / 2, (h + 1) / 2);
        // Brings any rotation into 0..359, so -90 becomes 270.
        rotation = ((rotation % 360) + 360) % 360;
        // Quarter turns swap the frame's sides; a 640x480 frame at 90 degrees is fitted as
        // 480x640.
        float fw = rotation % 180 == 0 ? w : h, fh = rotation % 180 == 0 ? h : w;
        // Fill covers the window and crops; fit shows the whole frame with bars. For example,
        // 480x640 into 1080x1080 fits at scale 1.6875 to 810x1080, placed at x 135.
        float scale = fill ? Math.max(width / fw, height / fh) : Math.min(width / fw, height / fh);
        int dw = Math.round(fw * scale), dh = Math.round(fh * scale);
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // I420 rows go top first, GL's rows bottom first: the frame is flipped upright
        drawer.drawYuv(textures, (width - dw) / 2, (height - dh) / 2, dw, dh, null, w, h, width, height, rotation, mirror ? 1 : 0, true);
        EGL14.eglSwapBuffers(display, surface);
        // Detaches the context so another thread can make it current.
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        return true;
    }

    private void upload(int plane, ByteBuffer data, int stride, int width, int height) {
        // Tight planes upload directly; padded rows are first copied into the scratch buffer. For
        // example, with stride 704 and width 640, 640 of every 704 bytes are copied.
        if (stride != width) {
            if (packed == null || packed.capacity() < width * height) {
                packed = ByteBuffer.allocateDirect(width * height);
            }
            packed.clear();
            for (int row = 0; row < height; row++) {
                // The limit is set before the position, so the position never passes the limit.
                // This moves the source buffer's position and limit.
                data.limit(row * stride + width).position(row * stride);
                packed.put(data);
            }
            packed.flip();
            data = packed;
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + plane);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[plane]);
        int filter = smooth ? GLES20.GL_LINEAR : GLES20.GL_NEAREST;
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, filter);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Alignment 1 because plane widths need not be multiples of 4.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, data);
    }

    private void releaseSurface() {
        if (surface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(display, surface);
            surface = EGL14.EGL_NO_SURFACE;
        }
        window = null;
    }

    public synchronized void release() {
        if (released) {
            return;
        }
        released = true;
        // GL objects are deleted only when the context can be made current on a surface; otherwise
        // only the surface and context are destroyed.
        if (drawer != null && surface != EGL14.EGL_NO_SURFACE && EGL14.eglMakeCurrent(display, surface, surface, context)) {
            drawer.release();
            GLES20.glDeleteTextures(3, textures, 0);
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        }
        drawer = null;
        releaseSurface();
        EGL14.eglDestroyContext(display, context);
    }
}
