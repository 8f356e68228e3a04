package org.telegram.ui.Components;

import android.content.Context;
import android.widget.EditText;

/**
 * An EditText whose text is drawn shifted vertically by an effect (e.g. while its content
 * animates); getOffsetY is that shift, which overlays drawn over the text must follow.
 */
public class EditTextEffects extends EditText {

    private float offsetY;

    public EditTextEffects(Context context) {
        super(context);
    }

    public void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
        invalidate();
    }

    public float getOffsetY() {
        return offsetY;
    }
}
