package org.telegram.ui.Components;

/** The gradients behind round feature icons: a top and a bottom colour. */
public class IconBackgroundColors {

    public static final IconBackgroundColors GREEN = new IconBackgroundColors(0xff5fd16a, 0xff2fa84a);
    public static final IconBackgroundColors BLUE = new IconBackgroundColors(0xff4fb3f6, 0xff2a7fd9);

    public final int top;
    public final int bottom;

    public IconBackgroundColors(int top, int bottom) {
        this.top = top;
        this.bottom = bottom;
    }
}
