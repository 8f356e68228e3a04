/*
 * Robolectric shadows for GLES20, EGL14, Surface, PixelCopy and TextureView share static maps
 * keyed by GL name or surface handle, plus per-thread bindings, so GL calls draw into a surface
 * only on the thread that made it current with eglMakeCurrent.
 */
package org.telegram.messenger.voip.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Stand-in for the phone's GPU (GLES20), its EGL window surfaces (EGL14) and the compositor that
 * shows a TextureView's picture. Textures keep what is uploaded; glDrawArrays runs the call
 * drawer's programs on the CPU: the quad's texture coordinates through the program's tex_mat,
 * nearest texel, the YUV program's BT.601 conversion, into the current window surface, which
 * takes the size of the viewport set on it. eglSwapBuffers posts the surface's pixels to its
 * window (a SurfaceTexture), and a TextureView draws the last picture posted to its texture.
 * A Surface made from a SurfaceTexture is a valid window of it (a producer such as a decoder posts
 * to it), and PixelCopy from such a Surface gives the last picture posted to its texture.
 */
@Implements(GLES20.class)
public class ShadowGles extends ShadowGLES20 {

    private static final class Texture {
        int width, height, bytesPerTexel;
        byte[] data;
    }

    private static final class Program {
        final Map<String, Integer> locations = new HashMap<>();
        final Map<Integer, Object> values = new HashMap<>();
        boolean yuv;
    }

    private static final class Surface {
        final Object window;
        int width, height;
        int[] pixels = new int[0];

        Surface(Object window) {
            this.window = window;
        }
    }

    /** What is bound on a thread: its current surface, program, textures, arrays, viewport. */
    private static final class Current {
        Surface surface;
        Program program;
        int unit;
        final Map<Integer, Integer> textures = new HashMap<>();
        final Map<Integer, FloatBuffer> arrays = new HashMap<>();
        int[] viewport = new int[4];
        int clearColor;
    }

    private static final Map<Integer, String> shaders = new ConcurrentHashMap<>();
    private static final Map<Integer, Program> programs = new ConcurrentHashMap<>();
    private static final Map<Integer, Texture> textures = new ConcurrentHashMap<>();
    private static final Map<Long, Surface> surfaces = new ConcurrentHashMap<>();
    private static final AtomicLong surfaceIds = new AtomicLong(1000);
    private static final ThreadLocal<Current> current = ThreadLocal.withInitial(Current::new);
    private static final Map<Object, Bitmap> posted = Collections.synchronizedMap(new WeakHashMap<>());

    /** The last picture posted to a window (a SurfaceTexture), or null. */
    public static Bitmap posted(Object window) {
        return window == null ? null : posted.get(window);
    }

    /** A producer (a decoder rendering to a Surface of the SurfaceTexture) posts its picture. */
    public static void post(Object window, Bitmap picture) {
        posted.put(window, picture);
    }

    /** The SurfaceTexture a Surface was made from, or null. */
    public static Object window(android.view.Surface surface) {
        return surface == null ? null : Windows.textures.get((long) ReflectionHelpers.getField(surface, "mNativeObject"));
    }

    @Implementation
    protected static void glShaderSource(int shader, String source) {
        shaders.put(shader, source);
    }

    @Implementation
    protected static void glAttachShader(int program, int shader) {
        String source = shaders.getOrDefault(shader, "");
        programs.computeIfAbsent(program, id -> new Program()).yuv |= source.contains("y_tex");
    }

    @Implementation
    protected static int glGetAttribLocation(int program, String name) {
        return location(program, name);
    }

    @Implementation
    protected static int glGetUniformLocation(int program, String name) {
        return location(program, name);
    }

    private static int location(int program, String name) {
        Program p = programs.computeIfAbsent(program, id -> new Program());
        synchronized (p) {
            // Unlike GLES, which returns -1 for a name not active in the program, any name gets a
            // location here, numbered 0, 1, 2 and on in order of first query, with attributes and
            // uniforms sharing one numbering.
            return p.locations.computeIfAbsent(name, n -> p.locations.size());
        }
    }

    @Implementation
    protected static void glUseProgram(int program) {
        current.get().program = programs.get(program);
    }

    @Implementation
    protected static void glUniform1i(int location, int value) {
        current.get().program.values.put(location, value);
    }

    @Implementation
    protected static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
        float[] m = new float[16];
        System.arraycopy(value, offset, m, 0, 16);
        // Only the first matrix is kept; count and transpose are ignored.
        current.get().program.values.put(location, m);
    }

    @Implementation
    protected static void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, Buffer data) {
        current.get().arrays.put(index, (FloatBuffer) data);
    }

    @Implementation
    protected static void glActiveTexture(int unit) {
        current.get().unit = unit - GLES20.GL_TEXTURE0;
    }

    @Implementation
    protected static void glBindTexture(int target, int texture) {
        current.get().textures.put(current.get().unit, texture);
    }

    @Implementation
    protected static void glTexImage2D(int target, int level, int internalFormat, int width, int height, int border, int format, int type, Buffer pixels) {
        Texture t = new Texture();
        t.width = width;
        t.height = height;
        // Target, level, internalFormat and type are ignored, so each call replaces the whole
        // texture bound to the unit, with no mip levels; any format other than RGBA or RGB counts
        // as one byte per texel.
        t.bytesPerTexel = format == GLES20.GL_RGBA ? 4 : format == GLES20.GL_RGB ? 3 : 1;
        t.data = new byte[width * height * t.bytesPerTexel];
        ((ByteBuffer) pixels).duplicate().get(t.data);
        textures.put(current.get().textures.getOrDefault(current.get().unit, 0), t);
    }

    @Implementation
    protected static void glViewport(int x, int y, int width, int height) {
        Current c = current.get();
        c.viewport = new int[] {x, y, width, height};
        Surface s = c.surface;
        // Unlike EGL, where a window surface's size comes from its window, the surface here takes
        // its size from the viewport, x+width by y+height, and a resize zeroes its pixels.
        if (s != null && (s.width != x + width || s.height != y + height)) {
            s.width = x + width;
            s.height = y + height;
            s.pixels = new int[s.width * s.height];
        }
    }

    @Implementation
    protected static void glClearColor(float red, float green, float blue, float alpha) {
        current.get().clearColor = argb(alpha, red, green, blue);
    }

    @Implementation
    protected static void glClear(int mask) {
        Current c = current.get();
        // The clear always covers the whole surface, and bits other than the colour bit do
        // nothing.
        if (c.surface != null && (mask & GLES20.GL_COLOR_BUFFER_BIT) != 0) {
            java.util.Arrays.fill(c.surface.pixels, c.clearColor);
        }
    }

    /** A triangle strip of four vertices (the drawer's quad), its texture coordinates through tex_mat. */
    @Implementation
    protected static void glDrawArrays(int mode, int first, int count) {
        Current c = current.get();
        Program p = c.program;
        Surface s = c.surface;
        // Unlike GLES, anything but a four-vertex triangle strip, or a draw with no current
        // surface or program, draws nothing.
        if (s == null || p == null || mode != GLES20.GL_TRIANGLE_STRIP || count != 4) {
            return;
        }
        FloatBuffer pos = c.arrays.get(p.locations.get("in_pos"));
        FloatBuffer tc = c.arrays.get(p.locations.get("in_tc"));
        float[] m = (float[]) p.values.get(p.locations.get("tex_mat"));
        int[] vp = c.viewport;
        float x0 = pos.get(2 * first), y0 = pos.get(2 * first + 1);
        float e1x = pos.get(2 * first + 2) - x0, e1y = pos.get(2 * first + 3) - y0;
        float e2x = pos.get(2 * first + 4) - x0, e2y = pos.get(2 * first + 5) - y0;
        float det = e1x * e2y - e1y * e2x;
        Texture[] bound = p.yuv ? new Texture[] {texture(p, c, "y_tex"), texture(p, c, "u_tex"), texture(p, c, "v_tex")} : new Texture[] {texture(p, c, "tex")};
        for (int row = Math.max(0, vp[1]); row < Math.min(s.height, vp[1] + vp[3]); row++) {
            for (int col = Math.max(0, vp[0]); col < Math.min(s.width, vp[0] + vp[2]); col++) {
                float nx = 2 * (col + 0.5f - vp[0]) / vp[2] - 1 - x0, ny = 2 * (row + 0.5f - vp[1]) / vp[3] - 1 - y0;
                float a = (nx * e2y - ny * e2x) / det, b = (e1x * ny - e1y * nx) / det;
                if (a < 0 || a > 1 || b < 0 || b > 1) {
                    continue;
                }
                float u = lerp(tc, 2 * first, a, b), v = lerp(tc, 2 * first + 1, a, b);
                float su = m[0] * u + m[4] * v + m[12], sv = m[1] * u + m[5] * v + m[13];
                s.pixels[row * s.width + col] = shade(p.yuv, bound, su, sv);
            }
        }
    }

    private static float lerp(FloatBuffer values, int i, float a, float b) {
        float v0 = values.get(i);
        return v0 + a * (values.get(i + 2) - v0) + b * (values.get(i + 4) - v0);
    }

    private static int shade(boolean yuv, Texture[] bound, float u, float v) {
        if (yuv) {
            float y = 1.164f * (sample(bound[0], u, v, 0) - 0.0625f);
            float cb = sample(bound[1], u, v, 0) - 0.5f, cr = sample(bound[2], u, v, 0) - 0.5f;
            return argb(1, y + 1.596f * cr, y - 0.391f * cb - 0.813f * cr, y + 2.018f * cb);
        }
        return argb(1, sample(bound[0], u, v, 0), sample(bound[0], u, v, 1), sample(bound[0], u, v, 2));
    }

    /** The texture on the unit that the program's sampler names. */
    private static Texture texture(Program p, Current c, String sampler) {
        return textures.get(c.textures.getOrDefault(p.values.get(p.locations.get(sampler)), 0));
    }

    /** One channel of the nearest texel, clamped to the texture's edge. */
    private static float sample(Texture t, float u, float v, int channel) {
        if (t == null || t.width == 0 || t.height == 0) {
            return 0;
        }
        // Filter and wrap settings that GLES would take from glTexParameter are ignored: sampling
        // is always nearest and clamped to the edge.
        int x = Math.max(0, Math.min(t.width - 1, (int) Math.floor(u * t.width)));
        int y = Math.max(0, Math.min(t.height - 1, (int) Math.floor(v * t.height)));
        int i = (y * t.width + x) * t.bytesPerTexel + Math.min(channel, t.bytesPerTexel - 1);
        return (t.data[i] & 0xFF) / 255f;
    }

    private static int argb(float a, float r, float g, float b) {
        return channel(a) << 24 | channel(r) << 16 | channel(g) << 8 | channel(b);
    }

    private static int channel(float value) {
        return Math.max(0, Math.min(255, Math.round(value * 255)));
    }

    @Implements(EGL14.class)
    public static class Egl extends ShadowEGL14 {

        @Implementation
        protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attributes, int offset) {
            // Display, config and attributes are ignored, and the surface starts at 0 by 0 rather
            // than the window's size until a viewport sets it.
            long id = surfaceIds.incrementAndGet();
            surfaces.put(id, new Surface(window));
            return ReflectionHelpers.callConstructor(EGLSurface.class, ReflectionHelpers.ClassParameter.from(long.class, id));
        }

        @Implementation
        protected static boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
            // The context and read surface are ignored and the call always succeeds, unlike EGL,
            // which fails on an invalid surface or context.
            current.get().surface = draw == null ? null : surfaces.get(draw.getNativeHandle());
            return true;
        }

        /** The surface's rows, bottom first, posted top first as the window's picture. */
        @Implementation
        protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            Surface s = surfaces.get(surface.getNativeHandle());
            if (s == null || s.width == 0 || s.height == 0) {
                return false;
            }
            Bitmap bitmap = Bitmap.createBitmap(s.width, s.height, Bitmap.Config.ARGB_8888);
            for (int row = 0; row < s.height; row++) {
                bitmap.setPixels(s.pixels, row * s.width, s.width, 0, s.height - 1 - row, s.width, 1);
            }
            posted.put(s.window, bitmap);
            return true;
        }

        @Implementation
        protected static boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
            return surfaces.remove(surface.getNativeHandle()) != null;
        }

        @Implementation
        protected static boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
            // Nothing is released; the call always reports success.
            return true;
        }
    }

    /** Surfaces of SurfaceTextures: each a handle of its own, valid until released. */
    @Implements(value = android.view.Surface.class, callNativeMethodsByDefault = true)
    public static class Windows extends org.robolectric.shadows.ShadowNativeSurface {
        /** The device's own surface natives, for the surfaces that are not a SurfaceTexture's. */
        @org.robolectric.util.reflector.ForType(android.view.Surface.class)
        interface Natives {
            @org.robolectric.util.reflector.Static boolean $$robo$$nativeIsValid$nativeBinding(long ptr);
            @org.robolectric.util.reflector.Static void $$robo$$nativeRelease$nativeBinding(long ptr);
            @org.robolectric.util.reflector.Static int $$robo$$nativeSetFrameRate$nativeBinding(long ptr, float frameRate, int compatibility, int strategy);
        }

        static final Map<Long, Object> textures = new ConcurrentHashMap<>();

        @Implementation
        protected static long nativeCreateFromSurfaceTexture(android.graphics.SurfaceTexture texture) {
            long id = surfaceIds.incrementAndGet();
            textures.put(id, texture);
            return id;
        }

        @Implementation
        protected static boolean nativeIsValid(long ptr) {
            return textures.containsKey(ptr) || org.robolectric.util.reflector.Reflector.reflector(Natives.class).$$robo$$nativeIsValid$nativeBinding(ptr);
        }

        @Implementation
        protected static void nativeRelease(long ptr) {
            if (textures.remove(ptr) == null) {
                org.robolectric.util.reflector.Reflector.reflector(Natives.class).$$robo$$nativeRelease$nativeBinding(ptr);
            }
        }

        @Implementation
        protected static int nativeSetFrameRate(long ptr, float frameRate, int compatibility, int strategy) {
            // For a SurfaceTexture's Surface the frame rate is dropped and success (0) is
            // returned.
            return textures.containsKey(ptr) ? 0 : org.robolectric.util.reflector.Reflector.reflector(Natives.class).$$robo$$nativeSetFrameRate$nativeBinding(ptr, frameRate, compatibility, strategy);
        }
    }

    /** PixelCopy from a SurfaceTexture's Surface: the last picture posted to it, scaled to the bitmap. */
    @Implements(android.view.PixelCopy.class)
    public static class Copy extends org.robolectric.shadows.ShadowPixelCopy {
        @Implementation
        protected static void request(android.view.Surface source, Rect sourceRect, Bitmap dest, android.view.PixelCopy.OnPixelCopyFinishedListener listener, android.os.Handler handler) {
            if (window(source) == null) {
                org.robolectric.shadows.ShadowPixelCopy.request(source, sourceRect, dest, listener, handler);
                return;
            }
            Bitmap picture = posted(window(source));
            if (picture != null) {
                new Canvas(dest).drawBitmap(picture, sourceRect, new Rect(0, 0, dest.getWidth(), dest.getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG));
            }
            int result = picture != null ? android.view.PixelCopy.SUCCESS : android.view.PixelCopy.ERROR_SOURCE_NO_DATA;
            handler.post(() -> listener.onPixelCopyFinished(result));
        }
    }

    /**
     * The compositor: a texture view gets its SurfaceTexture when first drawn, and shows the last
     * picture posted to it, or nothing before one.
     */
    @Implements(TextureView.class)
    public static class Compositor extends org.robolectric.shadows.ShadowView {
        @RealObject
        private TextureView textureView;
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

        @Implementation
        protected void draw(Canvas canvas) {
            // as the hardware renderer on the view's first draw: its texture, and its listener told
            if (textureView.getSurfaceTexture() == null && textureView.getWidth() > 0 && textureView.getHeight() > 0) {
                android.graphics.SurfaceTexture texture = new android.graphics.SurfaceTexture(false);
                texture.setDefaultBufferSize(textureView.getWidth(), textureView.getHeight());
                ReflectionHelpers.setField(textureView, "mSurface", texture);
                TextureView.SurfaceTextureListener listener = ReflectionHelpers.getField(textureView, "mListener");
                if (listener != null) {
                    listener.onSurfaceTextureAvailable(texture, textureView.getWidth(), textureView.getHeight());
                }
            }
            Bitmap picture = posted(textureView.getSurfaceTexture());
            if (picture == null) {
                // a recording canvas (a render node's, as the glass capture's) gets the picture too, or nothing
                if (!canvas.isHardwareAccelerated()) {
                    reflector(TextureViewReflector.class, textureView).draw(canvas);
                }
                return;
            }
            canvas.drawBitmap(picture, null, new Rect(0, 0, textureView.getWidth(), textureView.getHeight()), paint);
        }

        @Implementation
        protected Bitmap getBitmap(Bitmap bitmap) {
            Bitmap picture = posted(textureView.getSurfaceTexture());
            if (picture == null || bitmap == null) {
                return reflector(TextureViewReflector.class, textureView).getBitmap(bitmap);
            }
            new Canvas(bitmap).drawBitmap(picture, null, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), paint);
            return bitmap;
        }

        /** Before its first picture it shows nothing, and what lies below shows through (an opaque view's software cache would cover it). */
        @Implementation
        protected boolean isOpaque() {
            return posted(textureView.getSurfaceTexture()) != null && reflector(TextureViewReflector.class, textureView).isOpaque();
        }
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void draw(Canvas canvas);

        @Direct
        Bitmap getBitmap(Bitmap bitmap);

        @Direct
        boolean isOpaque();
    }
}
