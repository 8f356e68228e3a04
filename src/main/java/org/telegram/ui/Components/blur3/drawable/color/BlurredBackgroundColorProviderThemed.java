package org.telegram.ui.Components.blur3.drawable.color;

/**
 * A colour provider that reads its colours from the theme; updateColors reads them again.
 */
public interface BlurredBackgroundColorProviderThemed extends BlurredBackgroundColorProvider {
    void updateColors();
}
