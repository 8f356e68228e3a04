package org.telegram.ui.Components.chat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.widget.FrameLayout;

import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;

/**
 * The chat input's bubble: holds the input views over a glass background. While dictation runs,
 * its drawer paints the glow around the bubble on each frame.
 */
public class ChatInputViewsContainer extends FrameLayout {

    public interface Drawer {
        void draw(Canvas canvas, Rect bubble);
    }

    /** Draws around the bubble each frame; null when off. */
    public Drawer dictationDrawer;
    public BlurredBackgroundDrawable blurredBackgroundDrawable;

    private final Rect bubble = new Rect();

    public ChatInputViewsContainer(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        bubble.set(0, 0, getWidth(), getHeight());
        if (blurredBackgroundDrawable != null) {
            // The glass fills the container; its padding leaves room for the glow around the bubble.
            blurredBackgroundDrawable.setBounds(bubble);
            blurredBackgroundDrawable.draw(canvas);
            bubble.set(blurredBackgroundDrawable.getPaddedBounds());
        }
        Drawer drawer = dictationDrawer;
        if (drawer != null) {
            drawer.draw(canvas, bubble);
        }
        super.dispatchDraw(canvas);
    }
}
