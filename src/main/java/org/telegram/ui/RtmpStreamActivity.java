package org.telegram.ui;

import android.content.Context;

import org.telegram.ui.ActionBar.BottomSheet;

/** The screen of a live stream joined as a viewer; instance while it is shown. */
public class RtmpStreamActivity extends BottomSheet {

    public static RtmpStreamActivity instance;

    public RtmpStreamActivity(Context context) {
        super(context, false, null);
    }

    @Override
    public void show() {
        instance = this;
        super.show();
    }

    @Override
    public void dismiss() {
        if (instance == this) {
            instance = null;
        }
        super.dismiss();
    }
}
