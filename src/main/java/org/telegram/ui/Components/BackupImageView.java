/*
 * Shows one ImageReceiver stretched over the whole view. Image sources, the round radius and the
 * user-or-chat avatar are forwarded to it, and the attach and detach callbacks are passed on.
 * onDraw sets the receiver's coordinates to the view's current size before drawing it.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.ImageReceiver;
import org.telegram.tgnet.TLObject;

/** A view that shows one ImageReceiver over its whole area. */
public class BackupImageView extends View {

    protected ImageReceiver imageReceiver;

    public BackupImageView(Context context) {
        super(context);
        // Created once per view with this view passed in, and never replaced in this class.
        imageReceiver = new ImageReceiver(this);
    }

    public ImageReceiver getImageReceiver() {
        return imageReceiver;
    }

    public void setRoundRadius(int value) {
        imageReceiver.setRoundRadius(value);
        // Redraws so that the new radius shows at once.
        invalidate();
    }

    public void setForUserOrChat(TLObject object, AvatarDrawable avatarDrawable) {
        imageReceiver.setForUserOrChat(object, avatarDrawable);
    }

    public void setImageDrawable(Drawable drawable) {
        imageReceiver.setImageBitmap(drawable);
    }

    public void setImage(ImageLocation imageLocation, String imageFilter, Drawable thumb, Object parentObject) {
        // Fills the receiver's remaining slots with null and uses cache type 0.
        imageReceiver.setImage(imageLocation, imageFilter, thumb, null, parentObject, 0);
    }

    public void setImage(ImageLocation imageLocation, String imageFilter, String ext, long size, Object parentObject) {
        imageReceiver.setImage(imageLocation, imageFilter, null, null, null, size, ext, parentObject, 0);
    }

    public void setImage(ImageLocation imageLocation, String imageFilter, ImageLocation thumbLocation, String thumbFilter, Drawable thumb, Bitmap thumbBitmap, long size, int cacheType, Object parentObject) {
        if (thumb == null && thumbBitmap != null) {
            // A thumb drawable takes precedence over a thumb bitmap; the bitmap is wrapped only
            // when no drawable is given.
            thumb = new BitmapDrawable(getResources(), thumbBitmap);
        }
        imageReceiver.setImage(imageLocation, imageFilter, thumbLocation, thumbFilter, thumb, size, null, parentObject, cacheType);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        imageReceiver.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        imageReceiver.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Set on every draw, so a resized view needs no separate size hook.
        imageReceiver.setImageCoords(0, 0, getWidth(), getHeight());
        imageReceiver.draw(canvas);
    }
}
