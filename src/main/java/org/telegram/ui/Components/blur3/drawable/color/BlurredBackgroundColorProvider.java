package org.telegram.ui.Components.blur3.drawable.color;

/**
 * Colours of a glass background: its tint, shadow, rim strokes and outline.
 */
public interface BlurredBackgroundColorProvider {
    int getShadowColor();

    int getBackgroundColor();

    int getStrokeColorTop();

    int getStrokeColorBottom();

    default int getOutlineColor() {
        return 0;
    }

    default float getOutlineWidth() {
        return 0f;
    }

    default int getOutlineShadowColor() {
        return 0;
    }

    /** A negative value means no override: the drawable keeps its default shadow. */
    default float getShadowRadiusOverride() {
        return -1f;
    }

    default float getShadowDyOverride() {
        return -1f;
    }
}
