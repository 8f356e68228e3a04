package org.telegram.ui.Cells;

import android.text.Layout;

/** Text selection across the text blocks of a message. */
public class TextSelectionHelper {

    /** A laid-out piece of selectable text inside a message, at (x, y) in its row. */
    public interface TextLayoutBlock {
        Layout getLayout();
        int getX();
        int getY();
        int getRow();
    }
}
