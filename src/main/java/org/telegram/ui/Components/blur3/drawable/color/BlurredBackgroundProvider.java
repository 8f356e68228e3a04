package org.telegram.ui.Components.blur3.drawable.color;

/**
 * A colour provider that also gives the rim stroke widths and the shadow geometry.
 */
public interface BlurredBackgroundProvider extends BlurredBackgroundColorProvider {
    float getStrokeWidthTop();

    float getStrokeWidthBottom();

    float getShadowRadius();

    float getShadowDx();

    float getShadowDy();
}
