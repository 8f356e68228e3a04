package org.telegram.utils.glass.fade;

/**
 * Direction of a glass fade.
 */
public enum GlassFadeDirection {
    /**
     * One value per side of the bounds.
     */
    TOP, LEFT, RIGHT, BOTTOM
}
