package org.telegram.ui.Components;

/** The two colours of an icon's gradient background, top to bottom. */
public class IconBackgroundColors {

    public static final IconBackgroundColors BLUE = new IconBackgroundColors(0xFF5AAEF7, 0xFF2E87E5);
    public static final IconBackgroundColors GREEN = new IconBackgroundColors(0xFF6AD879, 0xFF3CB54E);

    public final int top;
    public final int bottom;

    public IconBackgroundColors(int top, int bottom) {
        this.top = top;
        this.bottom = bottom;
    }
}
