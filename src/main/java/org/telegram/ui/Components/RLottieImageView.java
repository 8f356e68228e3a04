package org.telegram.ui.Components;

import android.content.Context;
import android.widget.ImageView;

import org.telegram.messenger.AndroidUtilities;

/** An ImageView that plays an RLottieDrawable while it is attached. */
public class RLottieImageView extends ImageView {

    private RLottieDrawable drawable;
    private boolean playing;

    public RLottieImageView(Context context) {
        super(context);
    }

    public void setAnimation(RLottieDrawable lottieDrawable) {
        drawable = lottieDrawable;
        drawable.setMasterParent(this);
        drawable.setAutoRepeat(autoRepeat ? 1 : 0);
        setImageDrawable(drawable);
    }

    private boolean autoRepeat;

    /** Loops the current and any later animation. */
    public void setAutoRepeat(boolean repeat) {
        autoRepeat = repeat;
        if (drawable != null) drawable.setAutoRepeat(repeat ? 1 : 0);
    }

    /** The animation this view made from a raw resource, recycled when it makes the next. */
    private RLottieDrawable resourceDrawable;

    /** Plays raw resource {@code resId} at w x h dp. */
    public void setAnimation(int resId, int w, int h) {
        RLottieDrawable previous = resourceDrawable;
        setAnimation(resourceDrawable = new RLottieDrawable(resId, AndroidUtilities.dp(w), AndroidUtilities.dp(h), false, null));
        if (previous != null) {
            previous.recycle(true);
        }
    }

    public void playAnimation() {
        playing = true;
        if (drawable != null && isAttachedToWindow()) {
            drawable.start();
        }
    }

    public void stopAnimation() {
        playing = false;
        if (drawable != null) {
            drawable.stop();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (playing && drawable != null) {
            drawable.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (drawable != null) {
            drawable.stop();
        }
    }
}
