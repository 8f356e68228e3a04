package org.telegram.ui.Components;

import android.content.Context;
import android.widget.ImageView;

/**
 * The chat input's send-area icon (microphone, video, keyboard...), crossfading between states.
 */
public class ChatActivityEnterViewAnimatedIconView extends ImageView {

    public ChatActivityEnterViewAnimatedIconView(Context context) {
        super(context);
    }
}
