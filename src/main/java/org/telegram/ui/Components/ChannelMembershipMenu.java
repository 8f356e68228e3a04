package org.telegram.ui.Components;

import android.graphics.RectF;
import android.view.View;

/**
 * The channel join/leave pill's menu.
 */
public class ChannelMembershipMenu {

    /** The glass pill a {@link PillMenu} grows out of. */
    public interface PillGlass {
        /** The pill's glass rect, in the owner view's coordinates. */
        void getGlassRect(RectF out);

        /** The view that draws the pill. */
        View getGlassOwner();

        /** Hides the pill's own glass while the menu's glass stands in for it. */
        void setGlassHidden(boolean hidden);
    }
}
