/*
 * Creates a LiquidGlassEffect over a RenderNode and sets an arrow and a body, clears the arrow and
 * updates again. It has no assertions, so it passes as long as none of these calls throws under
 * native graphics.
 */
package org.telegram.ui.Components.blur3;

import android.graphics.RenderNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiquidGlassEffectTest {

    /** The AGSL program compiles and takes every uniform the glass drawable sets. */
    @Test
    public void shaderCompilesAndTakesArrowAndBody() {
        LiquidGlassEffect effect = new LiquidGlassEffect(new RenderNode("fill"));
        effect.setArrow(0, -45, 0, -1, 10, 4, 6, 15);
        effect.update(200, 90, 0, 10, 20, 20, 20, 20, 11, .75f, 1.5f, 0x80FFFFFF, -4, -4, 4);
        effect.clearArrow();
        effect.update(200, 100, 0, 0, 20, 10, 20, 10, 11, .75f, 1.5f, 0, 0, 0, 1);
    }
}
