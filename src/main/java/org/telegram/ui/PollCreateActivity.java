/*
 * Builds a scrolling form of three text fields, a link for attaching a photo and a thumbnail that
 * is hidden until a photo is set; fields holds the fields in layout order, the question first. A
 * path picked in ChatAttachAlert goes through setPhoto, which stores photoPath and decodes a
 * thumbnail off the UI thread. Tapping the thumbnail opens photoPath in the shared PhotoViewer.
 * Replace and Edit pass each new path both to setPhoto and to the viewer's setLocalPhoto, so the
 * form and the viewer show the same file. send checks the fields and passes photoPath, which is
 * null when no photo was attached, to sendPoll for dialogId.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.ImageLoader;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BackDrawable;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.ChatAttachAlert;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.LayoutHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Composing a poll: its question, two options and a photo attached from the gallery. Tapping the
 * photo opens it in PhotoViewer with Replace (pick another from the gallery) and Edit (turn it a
 * quarter to the right). Send sends the poll to the chat it was opened from.
 */
public class PollCreateActivity extends BaseFragment {

    /**
     * The chat the poll is sent to, fixed at construction.
     */
    private final long dialogId;
    /**
     * Filled by field() in the order the fields are laid out: question, then the two options.
     */
    private final ArrayList<EditTextBoldCursor> fields = new ArrayList<>();
    private BackupImageView photoView;
    private TextView attachButton;
    /**
     * Null until a photo is picked. The latest value is the one sent, and it is the token that
     * stale thumbnail loads are checked against.
     */
    private String photoPath;

    public PollCreateActivity(long dialogId) {
        this.dialogId = dialogId;
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonDrawable(new BackDrawable(false));
        actionBar.setTitle(LocaleController.getString(R.string.NewPoll));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // -1 is the back button; 1 is the done item added to the menu below.
                if (id == -1) {
                    finishFragment();
                } else if (id == 1) {
                    send();
                }
            }
        });
        actionBar.createMenu().addItem(1, R.drawable.ic_ab_done).setContentDescription(LocaleController.getString(R.string.Send));
        ScrollView scrollView = new ScrollView(context);
        scrollView.setBackgroundColor(getThemedColor(Theme.key_windowBackgroundWhite));
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(8), AndroidUtilities.dp(16), AndroidUtilities.dp(8));
        scrollView.addView(layout);
        layout.addView(field(context, R.string.PollQuestion), LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        layout.addView(field(context, R.string.PollOption), LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        layout.addView(field(context, R.string.PollOption), LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        attachButton = new TextView(context);
        attachButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        attachButton.setTextColor(getThemedColor(Theme.key_featuredStickers_addButton));
        attachButton.setText(LocaleController.getString(R.string.PollAttachPhoto));
        attachButton.setPadding(0, AndroidUtilities.dp(12), 0, AndroidUtilities.dp(12));
        attachButton.setOnClickListener(v -> pickPhoto(this::setPhoto));
        layout.addView(attachButton, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        photoView = new BackupImageView(context);
        photoView.setRoundRadius(AndroidUtilities.dp(8));
        photoView.setContentDescription(LocaleController.getString(R.string.AttachPhoto));
        photoView.setVisibility(View.GONE);
        // The thumbnail is visible only after setPhoto, so photoPath is set by the time this tap
        // can happen.
        photoView.setOnClickListener(v -> openPhoto());
        // Thumbnail box of 160x120 dp; the decode in setPhoto uses 160 dp as its limit.
        layout.addView(photoView, LayoutHelper.createLinear(160, 120));
        fragmentView = scrollView;
        return fragmentView;
    }

    private EditTextBoldCursor field(Context context, int hint) {
        EditTextBoldCursor field = new EditTextBoldCursor(context);
        field.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        field.setHint(LocaleController.getString(hint));
        field.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
        field.setHintTextColor(getThemedColor(Theme.key_windowBackgroundWhiteGrayText));
        field.setCursorColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
        // Registration order decides which text send takes as the question.
        fields.add(field);
        return field;
    }

    /** Sends the poll once the question and both options are filled; else the first empty field takes the focus. */
    private void send() {
        ArrayList<String> options = new ArrayList<>();
        for (EditTextBoldCursor field : fields) {
            // Trimmed, so a field holding only spaces counts as empty.
            String text = field.getText().toString().trim();
            if (text.isEmpty()) {
                // Stops at the first empty field in layout order and sends nothing.
                field.requestFocus();
                return;
            }
            options.add(text);
        }
        // The first entry becomes the question and the rest stay as options. For example,
        // "Lunch?", "Pizza", "Soup" give the question "Lunch?" and the options [Pizza, Soup].
        String question = options.remove(0);
        SendMessagesHelper.getInstance(currentAccount).sendPoll(question, options, photoPath, dialogId);
        finishFragment();
    }

    /** The gallery, picking one photo for {@code onPicked}. */
    private void pickPhoto(Utilities.Callback<String> onPicked) {
        ChatAttachAlert alert = new ChatAttachAlert(getParentActivity(), this, getResourceProvider());
        alert.setSinglePick(true);
        // With single pick, only the first entry's path is passed on.
        alert.setDelegate(photos -> onPicked.run(photos.get(0).path));
        alert.show();
    }

    private void setPhoto(String path) {
        photoPath = path;
        photoView.setVisibility(View.VISIBLE);
        // Clears the old thumbnail while the new file decodes.
        photoView.setImageDrawable(null);
        int side = AndroidUtilities.dp(160);
        Utilities.globalQueue.postRunnable(() -> {
            Bitmap bitmap = ImageLoader.loadBitmap(path, null, side, side, false);
            AndroidUtilities.runOnUIThread(() -> {
                // A newer setPhoto changes photoPath, so an older decode that finishes later is
                // dropped; a failed decode leaves the thumbnail blank.
                if (path.equals(photoPath) && bitmap != null) {
                    photoView.getImageReceiver().setImageBitmap(bitmap);
                }
            });
        });
    }

    public String getPhotoPath() {
        return photoPath;
    }

    private void openPhoto() {
        PhotoViewer viewer = PhotoViewer.getInstance();
        // Binds the viewer to this activity first, since openPollMedia returns false while the
        // viewer has no window.
        viewer.setParentActivity(getParentActivity());
        viewer.openPollMedia(photoPath, new PhotoViewer.PollMediaDelegate() {
            @Override
            public void onReplace() {
                pickPhoto(path -> {
                    // The form and the open viewer both switch to the newly picked file.
                    setPhoto(path);
                    viewer.setLocalPhoto(path);
                });
            }

            @Override
            public void onEdit() {
                // Captured at the tap, so the rotation works on the photo that was current then,
                // even if photoPath changes while it runs.
                String source = photoPath;
                Utilities.globalQueue.postRunnable(() -> {
                    String rotated = rotate(source);
                    AndroidUtilities.runOnUIThread(() -> {
                        // A null result, from an unreadable photo or a failed write, keeps the
                        // current photo in both places.
                        if (rotated != null) {
                            setPhoto(rotated);
                            viewer.setLocalPhoto(rotated);
                        }
                    });
                });
            }
        });
    }

    /** The photo turned a quarter to the right, written as a new file; null when it can't be read. */
    private static String rotate(String path) {
        // Decoded at the app's photo size, so the written file is at most that size.
        int side = AndroidUtilities.getPhotoSize();
        Bitmap bitmap = ImageLoader.loadBitmap(path, null, side, side, true);
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        // A quarter turn to the right swaps the sides: a 1280x960 bitmap becomes 960x1280. The
        // last argument filters while transforming.
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // A random name gives each edit a new file in the loader's directory, so the file being
        // rotated is never overwritten.
        File file = new File(FileLoader.getDirectory(), "poll_" + Utilities.random.nextLong() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Written as JPEG at quality 90.
            rotated.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            // A failed open or write returns null, and the caller keeps the old photo.
            return null;
        }
        return file.getAbsolutePath();
    }
}
