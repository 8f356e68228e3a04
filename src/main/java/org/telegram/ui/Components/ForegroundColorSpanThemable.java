package org.telegram.ui.Components;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

import org.telegram.ui.ActionBar.Theme;

/**
 * A text colour taken from the theme each time the text is drawn.
 */
public class ForegroundColorSpanThemable extends CharacterStyle {

    private final int colorKey;
    private final Theme.ResourcesProvider resourcesProvider;

    public ForegroundColorSpanThemable(int colorKey, Theme.ResourcesProvider resourcesProvider) {
        this.colorKey = colorKey;
        this.resourcesProvider = resourcesProvider;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setColor(Theme.getColor(colorKey, resourcesProvider));
    }
}
