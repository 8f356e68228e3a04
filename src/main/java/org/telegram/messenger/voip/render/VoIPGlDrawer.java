/*
 * Draws a frame into a rectangle of the viewport from an external OES texture, from YUV plane
 * textures, or from an RGB texture. Each call applies the texture transform, source size, viewport
 * size, rotation and mirroring, and release frees the drawer.
 */
package org.telegram.messenger.voip.render;

public interface VoIPGlDrawer {
    void drawOes(int texture, int x, int y, int width, int height, float[] matrix, int texWidth, int texHeight, int viewportWidth, int viewportHeight, int rotation, int mirror, boolean mirrorVertically);
    void drawYuv(int[] textures, int x, int y, int width, int height, float[] uvMatrix, int texWidth, int texHeight, int viewportWidth, int viewportHeight, int rotation, int mirror, boolean mirrorVertically);
    void drawRgb(int texture, int x, int y, int width, int height, float[] uvMatrix, int texWidth, int texHeight, int viewportWidth, int viewportHeight, int rotation, int mirror, boolean mirrorVertically);

    void release();
}
