package org.telegram.ui.Components.Paint;

/** A colour picked for something drawn on a photo or video. */
public class Swatch {

    public int color;

    public Swatch(int color) {
        this.color = color;
    }
}
