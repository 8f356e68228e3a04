/*
 * Draws nothing, through one shared instance; its generation id stays at -1, so it never reports a
 * content change.
 */
package org.telegram.utils.glass.source;

import android.graphics.Canvas;

/**
 * Empty glass source.
 */
public final class GlassSourceEmpty implements GlassSource {
    public static final GlassSourceEmpty INSTANCE = new GlassSourceEmpty();

    private GlassSourceEmpty () {}

    @Override
    public void draw (Canvas canvas, float left, float top, float right, float bottom) {

    }

    @Override
    public long getGenerationId () {
        return -1;
    }
}
