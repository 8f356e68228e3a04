/*
 * Renders one video frame into a rectangle of the current GL surface, with a shader program chosen
 * by texture kind: an external OES texture, a single RGB texture, or Y, U and V planes converted
 * to RGB in the fragment shader. Each of drawOes, drawRgb and drawYuv builds its program on first
 * use and hands it to draw. draw binds the textures to units 0, 1 and 2, builds the texture matrix
 * from turn() and the caller's matrix, turns the pixel rectangle into clip coordinates and draws a
 * four-vertex strip. Programs and the two scratch matrices are kept across calls, so every call
 * needs the same current GL context. release() deletes the programs and leaves them to be rebuilt
 * on the next draw.
 */
package org.telegram.messenger.voip.render;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws frames with GLES20 shader programs, one per kind of texture: the rectangle is a quad in
 * the viewport, the texture coordinates turned, mirrored and then mapped by the frame's matrix.
 */
public class VoIPGlRectDrawer implements VoIPGlDrawer {

    /**
     * Passes the quad's corner through unchanged and sends the texture coordinate, multiplied by
     * tex_mat, on to the fragment shader; only x and y of the product are used.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 in_pos;\n" +
            "attribute vec4 in_tc;\n" +
            "uniform mat4 tex_mat;\n" +
            "varying vec2 tc;\n" +
            "void main() {\n" +
            "  gl_Position = in_pos;\n" +
            "  tc = (tex_mat * in_tc).xy;\n" +
            "}\n";

    /**
     * Samples an external image texture, which needs the OES extension and a samplerExternalOES
     * rather than a sampler2D.
     */
    private static final String OES_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 tc;\n" +
            "uniform samplerExternalOES tex;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(tex, tc);\n" +
            "}\n";

    private static final String RGB_SHADER =
            "precision mediump float;\n" +
            "varying vec2 tc;\n" +
            "uniform sampler2D tex;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(tex, tc);\n" +
            "}\n";

    // BT.601, limited range
    private static final String YUV_SHADER =
            "precision mediump float;\n" +
            "varying vec2 tc;\n" +
            "uniform sampler2D y_tex;\n" +
            "uniform sampler2D u_tex;\n" +
            "uniform sampler2D v_tex;\n" +
            "void main() {\n" +
            "  float y = 1.164 * (texture2D(y_tex, tc).r - 0.0625);\n" +
            "  float u = texture2D(u_tex, tc).r - 0.5;\n" +
            "  float v = texture2D(v_tex, tc).r - 0.5;\n" +
            "  gl_FragColor = vec4(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u, 1.0);\n" +
            "}\n";

    /**
     * Texture corners in the same order as the positions built in draw (bottom left, bottom right,
     * top left, top right), so each screen corner takes the matching texture corner before tex_mat
     * moves it.
     */
    private static final FloatBuffer TEX_COORDS = floats(new float[] {0, 0, 1, 0, 0, 1, 1, 1});

    /**
     * A linked program with the locations draw needs; samplers holds one uniform location per
     * sampler name, in the order given, and draw points samplers[i] at texture unit i.
     */
    private static final class Program {
        final int id;
        final int position;
        final int texCoord;
        final int texMatrix;
        final int[] samplers;

        Program(String fragmentShader, String... samplerNames) {
            id = GLES20.glCreateProgram();
            int vertex = shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
            int fragment = shader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
            GLES20.glAttachShader(id, vertex);
            GLES20.glAttachShader(id, fragment);
            GLES20.glLinkProgram(id);
            // The shaders can be deleted once linked, because GL keeps attached shaders until the
            // program itself is deleted.
            GLES20.glDeleteShader(vertex);
            GLES20.glDeleteShader(fragment);
            int[] status = new int[1];
            GLES20.glGetProgramiv(id, GLES20.GL_LINK_STATUS, status, 0);
            // A failed link throws out of the constructor, so the drawOes, drawRgb or drawYuv call
            // that built it throws too; its field stays null and the next call tries again.
            if (status[0] != GLES20.GL_TRUE) {
                throw new RuntimeException("link: " + GLES20.glGetProgramInfoLog(id));
            }
            position = GLES20.glGetAttribLocation(id, "in_pos");
            texCoord = GLES20.glGetAttribLocation(id, "in_tc");
            texMatrix = GLES20.glGetUniformLocation(id, "tex_mat");
            samplers = new int[samplerNames.length];
            for (int i = 0; i < samplerNames.length; i++) {
                samplers[i] = GLES20.glGetUniformLocation(id, samplerNames[i]);
            }
        }

        private static int shader(int type, String source) {
            int shader = GLES20.glCreateShader(type);
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            int[] status = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
            // A compile error throws with the shader's log, before any program is linked.
            if (status[0] != GLES20.GL_TRUE) {
                throw new RuntimeException("compile: " + GLES20.glGetShaderInfoLog(shader));
            }
            return shader;
        }
    }

    private Program oes, rgb, yuv;
    /**
     * Scratch matrices reused by every draw: turn holds the rotation and mirroring, texMatrix the
     * product handed to the shader.
     */
    private final float[] texMatrix = new float[16];
    private final float[] turn = new float[16];

    @Override
    public void drawOes(int texture, int x, int y, int width, int height, float[] matrix, int texWidth, int texHeight, int viewportWidth, int viewportHeight, int rotation, int mirror, boolean mirrorVertically) {
        // Built lazily on first use, which needs a current GL context on the calling thread.
        if (oes == null) {
            oes = new Program(OES_SHADER, "tex");
        }
        draw(oes, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, new int[] {texture}, x, y, width, height, matrix, viewportWidth, viewportHeight, rotation, mirror, mirrorVertically);
    }

    @Override
    public void drawYuv(int[] textures, int x, int y, int width, int height, float[] uvMatrix, int texWidth, int texHeight, int viewportWidth, int viewportHeight, int rotation, int mirror, boolean mirrorVertically) {
        if (yuv == null) {
            yuv = new Program(YUV_SHADER, "y_tex", "u_tex", "v_tex");
        }
        draw(yuv, GLES20.GL_TEXTURE_2D, textures, x, y, width, height, uvMatrix, viewportWidth, viewportHeight, rotation, mirror, mirrorVertically);
    }

    @Override
    public void drawRgb(int texture, int x, int y, int width, int height, float[] uvMatrix, int texWidth, int texHeight, int viewportWidth, int viewportHeight, int rotation, int mirror, boolean mirrorVertically) {
        if (rgb == null) {
            rgb = new Program(RGB_SHADER, "tex");
        }
        draw(rgb, GLES20.GL_TEXTURE_2D, new int[] {texture}, x, y, width, height, uvMatrix, viewportWidth, viewportHeight, rotation, mirror, mirrorVertically);
    }

    /** The rectangle (x, y from the viewport's bottom left) in a viewport of the window's size. */
    private void draw(Program program, int target, int[] textures, int x, int y, int width, int height, float[] matrix, int viewportWidth, int viewportHeight, int rotation, int mirror, boolean mirrorVertically) {
        GLES20.glUseProgram(program.id);
        // Texture i goes to unit GL_TEXTURE0 + i and the program's i-th sampler reads that unit,
        // so textures must not outnumber the program's samplers.
        for (int i = 0; i < textures.length; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(target, textures[i]);
            GLES20.glUniform1i(program.samplers[i], i);
        }
        turn(rotation, mirror != 0, mirrorVertically);
        // The turn applies first, then the caller's matrix: the product is matrix × turn and the
        // shader multiplies it by the coordinate; a null matrix leaves the turn alone.
        if (matrix != null) {
            Matrix.multiplyMM(texMatrix, 0, matrix, 0, turn, 0);
        } else {
            System.arraycopy(turn, 0, texMatrix, 0, 16);
        }
        GLES20.glUniformMatrix4fv(program.texMatrix, 1, false, texMatrix, 0);
        // Maps pixels to clip space, −1 to 1: with viewportWidth 1080, x 270 and width 540, left
        // is 2·270/1080 − 1 = −0.5 and right is 2·810/1080 − 1 = 0.5.
        float left = 2f * x / viewportWidth - 1, right = 2f * (x + width) / viewportWidth - 1;
        float bottom = 2f * y / viewportHeight - 1, top = 2f * (y + height) / viewportHeight - 1;
        // A new buffer for each draw, since the corners change with the rectangle.
        GLES20.glVertexAttribPointer(program.position, 2, GLES20.GL_FLOAT, false, 0, floats(new float[] {left, bottom, right, bottom, left, top, right, top}));
        GLES20.glEnableVertexAttribArray(program.position);
        GLES20.glVertexAttribPointer(program.texCoord, 2, GLES20.GL_FLOAT, false, 0, TEX_COORDS);
        GLES20.glEnableVertexAttribArray(program.texCoord);
        // The viewport covers the whole surface, so the clip coordinates above land on the
        // intended pixels.
        GLES20.glViewport(0, 0, viewportWidth, viewportHeight);
        // Four vertices in a strip make the two triangles of the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(program.position);
        GLES20.glDisableVertexAttribArray(program.texCoord);
        // Unbinds every unit it used and the program, so later GL code finds nothing of this draw
        // left bound.
        for (int i = 0; i < textures.length; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(target, 0);
        }
        GLES20.glUseProgram(0);
    }

    /**
     * The texture coordinates turned about their centre: mirrored across, turned by rotation
     * degrees (clockwise on the screen), flipped upright when asked.
     */
    private void turn(int rotation, boolean mirror, boolean mirrorVertically) {
        // Brings any angle, negative too, into 0..359: −90 becomes 270.
        int r = ((rotation % 360) + 360) % 360;
        float cos = r == 0 ? 1 : r == 180 ? -1 : 0, sin = r == 90 ? 1 : r == 270 ? -1 : 0;
        float h = mirror ? -1 : 1, v = mirrorVertically ? -1 : 1;
        // Equals diag(1, v) · R · diag(h, 1): s is mirrored first, then the pair is rotated, then
        // t is flipped.
        float a = h * cos, b = -sin, c = v * h * sin, d = v * cos;
        Matrix.setIdentityM(turn, 0);
        // Column-major layout: turn[0] and turn[1] are the first column, turn[4] and turn[5] the
        // second, so s' = a·s + b·t + turn[12] and t' = c·s + d·t + turn[13].
        turn[0] = a;
        turn[1] = c;
        turn[4] = b;
        turn[5] = d;
        // The translation keeps the centre (0.5, 0.5) fixed. For 90 degrees without mirroring, a =
        // 0, b = −1, c = 1, d = 0, giving turn[12] = 1 and turn[13] = 0, so (s, t) becomes (1 − t,
        // s) and corner (0, 0) goes to (1, 0).
        turn[12] = 0.5f - 0.5f * (a + b);
        turn[13] = 0.5f - 0.5f * (c + d);
    }

    @Override
    public void release() {
        // Deletes each program that was built; nulling the fields makes the next draw call build
        // its program again.
        for (Program program : new Program[] {oes, rgb, yuv}) {
            if (program != null) {
                GLES20.glDeleteProgram(program.id);
            }
        }
        oes = rgb = yuv = null;
    }

    private static FloatBuffer floats(float[] values) {
        // Direct and in native byte order, as glVertexAttribPointer reads the floats from native
        // memory; 4 bytes per float, and position 0 so GL starts at the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
