/*
 * Exercises QrRender's static helpers directly, with no activity: render-node recording, blur,
 * blend-mode mapping and the screen corner radius fallback. The node test depends on its call
 * order, which is create, begin, draw, end; only after that does the node report a display list.
 */
package org.telegram.ui.QrShare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.BlendMode;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrRenderTest {

    @Test
    public void nodesRecordOnlyAfterBeginAndEnd() {
        assertTrue(QrRender.hasNodes());
        assertTrue(QrRender.hasEffects());
        Object node = QrRender.createNode("qr");
        assertFalse(QrRender.hasDisplayList(node));
        // A null node is accepted and reports no display list rather than throwing.
        assertFalse(QrRender.hasDisplayList(null));
        Canvas canvas = QrRender.beginRecording(node, 20, 10);
        canvas.drawColor(0xFFFFFFFF);
        // hasDisplayList turns true only here, once the matching endRecording has closed the
        // canvas from beginRecording.
        QrRender.endRecording(node);
        assertTrue(QrRender.hasDisplayList(node));
        // A radius of 4 and then 0 are applied to the recorded node; the test only requires that
        // neither call throws.
        QrRender.setBlur(node, 4, android.graphics.Shader.TileMode.CLAMP);
        QrRender.setBlur(node, 0, android.graphics.Shader.TileMode.CLAMP);
    }

    @Test
    public void blendModesMapAndUnknownClears() {
        Paint paint = new Paint();
        QrRender.setBlendMode(paint, QrRender.BLEND_SOFT_LIGHT);
        assertEquals(BlendMode.SOFT_LIGHT, paint.getBlendMode());
        QrRender.setBlendMode(paint, QrRender.BLEND_PLUS);
        assertEquals(BlendMode.PLUS, paint.getBlendMode());
        // 42 matches neither BLEND constant, so the PLUS set just before is dropped and the paint
        // ends with no blend mode at all.
        QrRender.setBlendMode(paint, 42);
        assertNull(paint.getBlendMode());
    }

    @Test
    public void cornerRadiusFallsBackWithoutWindowInsets() {
        assertTrue(QrRender.screenCornerRadius(null) >= 0);
        // A detached view has no insets, so it takes the same framework value.
        assertEquals(QrRender.screenCornerRadius(null),
                QrRender.screenCornerRadius(new View(RuntimeEnvironment.getApplication())), 0f);
    }
}
