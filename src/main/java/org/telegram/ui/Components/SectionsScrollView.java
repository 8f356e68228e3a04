package org.telegram.ui.Components;

import android.content.Context;
import android.widget.ScrollView;

/**
 * A vertical scroll view holding a screen's sections (settings-style screens without a list);
 * its content scrolls under the header glass.
 */
public class SectionsScrollView extends ScrollView {

    public SectionsScrollView(Context context) {
        super(context);
    }
}
