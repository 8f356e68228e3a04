/*
 * Builds the glass colours for a bar from the current theme and hands them out through getters.
 * updateColors reads the theme into cached colour fields. The constructor calls it once, and it
 * must be called again after a theme change for the getters to follow. The stroke, outline and
 * shadow sizes are not cached; they are converted from dp on every call. simpleActionBar is the
 * only way to create an instance.
 */
package org.telegram.ui.Components.blur3.drawable.color.impl;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProviderThemed;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundProvider;

/**
 * Glass colours read from the theme: the window background as a translucent tint, a soft shadow,
 * a light top rim and a fainter bottom rim, with stronger rims on dark themes.
 */
public class BlurredBackgroundProviderImpl implements BlurredBackgroundProvider, BlurredBackgroundColorProviderThemed {

    private final Theme.ResourcesProvider resourcesProvider;
    private final float backgroundAlpha;

    /**
     * Filled only by updateColors, so these keep the old theme's values until it runs again.
     */
    private int backgroundColor, shadowColor, strokeColorTop, strokeColorBottom, outlineColor;

    private BlurredBackgroundProviderImpl(Theme.ResourcesProvider resourcesProvider, float backgroundAlpha) {
        this.resourcesProvider = resourcesProvider;
        this.backgroundAlpha = backgroundAlpha;
        // Run here so the getters return real colours from the start, not zeros.
        updateColors();
    }

    /** The glass of a light header bar and its buttons. */
    public static BlurredBackgroundProviderImpl simpleActionBar(Theme.ResourcesProvider resourcesProvider) {
        // Picks the background translucency; backgroundAlpha scales the alpha of the theme's
        // window background colour.
        return new BlurredBackgroundProviderImpl(resourcesProvider, .72f);
    }

    @Override
    public void updateColors() {
        // An explicit resources provider decides darkness; without one, the app-wide current theme
        // does.
        final boolean dark = resourcesProvider != null ? resourcesProvider.isDark() : Theme.isCurrentThemeDark();
        backgroundColor = Theme.multAlpha(Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider), backgroundAlpha);
        shadowColor = dark ? 0x33000000 : 0x1A000000;
        strokeColorTop = dark ? 0x33FFFFFF : 0x99FFFFFF;
        strokeColorBottom = dark ? 0x1AFFFFFF : 0x4DFFFFFF;
        outlineColor = dark ? 0x14FFFFFF : 0x0F000000;
    }

    @Override
    public int getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public int getShadowColor() {
        return shadowColor;
    }

    @Override
    public int getStrokeColorTop() {
        return strokeColorTop;
    }

    @Override
    public int getStrokeColorBottom() {
        return strokeColorBottom;
    }

    @Override
    public int getOutlineColor() {
        return outlineColor;
    }

    @Override
    public float getOutlineWidth() {
        // Widths are converted to px on each call, so they follow the screen density; this one is
        // a third of a dp.
        return AndroidUtilities.dpf2(1f / 3f);
    }

    @Override
    public float getStrokeWidthTop() {
        return AndroidUtilities.dpf2(1);
    }

    @Override
    public float getStrokeWidthBottom() {
        return AndroidUtilities.dpf2(2f / 3);
    }

    @Override
    public float getShadowRadius() {
        return AndroidUtilities.dpf2(8);
    }

    @Override
    public float getShadowDx() {
        // The shadow has no horizontal offset; only getShadowDy moves it, downward.
        return 0;
    }

    @Override
    public float getShadowDy() {
        return AndroidUtilities.dpf2(2);
    }
}
