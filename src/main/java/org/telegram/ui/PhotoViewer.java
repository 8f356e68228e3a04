package org.telegram.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.ImageLoader;
import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.PhotoViewerPollAttachButtons;

/**
 * The full-screen media viewer. One instance serves the app; it is visible while it shows media:
 * a chat message's photo, or a photo attached to a poll being composed, with Replace and Edit.
 */
public class PhotoViewer {

    private static volatile PhotoViewer instance;

    private boolean isVisible;
    private Activity parentActivity;
    private Dialog window;
    private BackupImageView imageView;
    private PhotoViewerPollAttachButtons pollButtons;
    private MessageObject currentMessageObject;
    private String currentPath;

    /** The poll composer's side of its attached photo. */
    public interface PollMediaDelegate {
        void onReplace();
        void onEdit();
    }

    public static PhotoViewer getInstance() {
        PhotoViewer localInstance = instance;
        if (localInstance == null) {
            synchronized (PhotoViewer.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new PhotoViewer();
                }
            }
        }
        return localInstance;
    }

    public static boolean hasInstance() {
        return instance != null;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setParentActivity(Activity activity) {
        if (parentActivity == activity) {
            return;
        }
        closePhoto();
        parentActivity = activity;
        window = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout container = new FrameLayout(activity);
        container.setBackgroundColor(Color.BLACK);
        imageView = new BackupImageView(activity) {
            @Override
            protected void onDraw(android.graphics.Canvas canvas) {
                // The whole photo fits the screen, its sides in proportion.
                android.graphics.drawable.Drawable drawable = imageReceiver.getDrawable();
                if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
                    return;
                }
                float scale = Math.min(getWidth() / (float) drawable.getIntrinsicWidth(), getHeight() / (float) drawable.getIntrinsicHeight());
                float w = drawable.getIntrinsicWidth() * scale, h = drawable.getIntrinsicHeight() * scale;
                imageReceiver.setImageCoords((getWidth() - w) / 2, (getHeight() - h) / 2, w, h);
                imageReceiver.draw(canvas);
            }
        };
        container.addView(imageView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.CENTER, 0, 56, 0, 56));
        ImageView closeButton = new ImageView(activity);
        closeButton.setImageResource(R.drawable.ic_ab_back);
        closeButton.setColorFilter(Color.WHITE);
        closeButton.setScaleType(ImageView.ScaleType.CENTER);
        closeButton.setContentDescription(LocaleController.getString(R.string.Close));
        closeButton.setOnClickListener(v -> closePhoto());
        container.addView(closeButton, LayoutHelper.createFrame(56, 56, Gravity.LEFT | Gravity.TOP));
        pollButtons = new PhotoViewerPollAttachButtons(activity);
        container.addView(pollButtons, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 48, Gravity.BOTTOM, 12, 0, 12, 8));
        window.setContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Window w = window.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        }
        window.setOnDismissListener(d -> {
            if (d != window) {
                return; // the window of an earlier activity
            }
            isVisible = false;
            currentMessageObject = null;
            currentPath = null;
        });
    }

    /** Opens a chat message's photo at its largest size; false when the message has none. */
    public boolean openPhoto(MessageObject messageObject) {
        TLRPC.Photo photo = messageObject != null ? MessageObject.getPhoto(messageObject.messageOwner) : null;
        TLRPC.PhotoSize size = photo != null ? FileLoader.getClosestPhotoSizeWithSize(photo.sizes, AndroidUtilities.getPhotoSize()) : null;
        if (window == null || size == null) {
            return false;
        }
        currentMessageObject = messageObject;
        currentPath = null;
        pollButtons.setVisibility(android.view.View.GONE);
        imageView.setImage(ImageLocation.getForPhoto(size, photo), null, messageObject.strippedThumb, messageObject);
        show();
        return true;
    }

    /** Opens a local photo attached to a poll being composed, with Replace and Edit. */
    public boolean openPollMedia(String path, PollMediaDelegate delegate) {
        if (window == null || path == null) {
            return false;
        }
        currentMessageObject = null;
        pollButtons.setVisibility(android.view.View.VISIBLE);
        pollButtons.replaceButton.setOnClickListener(v -> delegate.onReplace());
        pollButtons.editButton.setOnClickListener(v -> delegate.onEdit());
        setLocalPhoto(path);
        show();
        return true;
    }

    /** Shows another local photo in place of the current one. */
    public void setLocalPhoto(String path) {
        currentPath = path;
        imageView.setImageDrawable(null);
        int side = AndroidUtilities.getPhotoSize();
        Utilities.globalQueue.postRunnable(() -> {
            Bitmap bitmap = ImageLoader.loadBitmap(path, null, side, side, true);
            AndroidUtilities.runOnUIThread(() -> {
                if (path.equals(currentPath) && bitmap != null) {
                    imageView.getImageReceiver().setImageBitmap(bitmap);
                }
            });
        });
    }

    public MessageObject getCurrentMessageObject() {
        return currentMessageObject;
    }

    public String getCurrentPath() {
        return currentPath;
    }

    private void show() {
        isVisible = true;
        if (!window.isShowing()) {
            window.show();
        }
    }

    public void closePhoto() {
        if (window != null && window.isShowing()) {
            window.dismiss();
        }
        isVisible = false;
    }
}
