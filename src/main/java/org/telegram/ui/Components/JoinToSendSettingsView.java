package org.telegram.ui.Components;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A group setting block whose explanatory note sits under it, outside its white section:
 * BitmapSectionsItemDecoration ends the section getBottomInfoMargin() above the block's bottom.
 */
public class JoinToSendSettingsView extends LinearLayout {

    public final TextView infoView;

    public JoinToSendSettingsView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        infoView = new TextView(context);
        addView(infoView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
    }

    /** The height of the note under the block (0 while it is hidden). */
    public int getBottomInfoMargin() {
        return infoView.getVisibility() == GONE ? 0 : infoView.getHeight();
    }
}
