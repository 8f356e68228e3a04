/*
 * A bottom sheet that lists the device gallery in a three-column photo grid, with a scrolling row
 * of album chips above it. show registers a GalleryStore listener, shows any cached snapshot at
 * once and asks for a reload. Each new snapshot rebuilds the chips and shows the current album
 * again, and GalleryDiff turns the change in items into range notifications for the adapter. Taps
 * add items to or remove them from selected; send turns them into SendingMediaInfo for the
 * delegate and dismisses, which also removes the listener. The Poll, grams and File entries show
 * only while nothing is selected and their callback is set.
 */
package org.telegram.ui.Components;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ImageLoader;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.utils.gallery.GalleryAlbum;
import org.telegram.utils.gallery.GalleryDiff;
import org.telegram.utils.gallery.GalleryItem;
import org.telegram.utils.gallery.GallerySnapshot;
import org.telegram.utils.gallery.GalleryStore;

import java.io.File;
import java.util.ArrayList;

/**
 * The chat's attach sheet: the device gallery as a photo grid (from GalleryStore, kept live) with
 * its albums above it; tapping photos picks them and Send hands them to the delegate. The sheet's
 * body is drawn by AttachSheetChrome from one frame's AttachSheetMetrics.
 */
public class ChatAttachAlert extends BottomSheet {

    /**
     * Receives one SendingMediaInfo per selected item in the order they were tapped, with only
     * path and isVideo filled in.
     */
    public interface ChatAttachViewDelegate {
        void didSelectPhotos(ArrayList<SendMessagesHelper.SendingMediaInfo> photos);
    }

    private final BaseFragment baseFragment;
    /**
     * A random id for this sheet, passed to GalleryStore.reload with each request.
     */
    private final int classGuid = (int) (Math.random() * Integer.MAX_VALUE);
    /**
     * One metrics object is reused: every draw of the body refills it between begin and commit.
     */
    private final AttachSheetMetrics metrics = new AttachSheetMetrics();
    private final AttachSheetChrome chrome;
    private final LinearLayout albumsRow;
    private final RecyclerListView gridView;
    private final TextView emptyView;
    private final TextView sendButton;
    private final TextView pollButton;
    private boolean singlePick;
    private Runnable onPollClick;
    private final TextView gramButton;
    private Runnable onGramClick;
    private final TextView fileButton;
    private final LinearLayout filesList;
    private Utilities.Callback<String> onDocumentPick;
    /**
     * selected keeps the tap order, which is the order send hands items on; items is the shown
     * album's contents and is what the adapter reads, so its starting empty array gives the grid
     * zero cells before the first snapshot.
     */
    private final ArrayList<GalleryItem> selected = new ArrayList<>();
    private GalleryItem[] items = new GalleryItem[0];
    private GalleryAlbum currentAlbum;
    private ChatAttachViewDelegate delegate;

    /**
     * Only the updated snapshot is used; the old snapshot, the prepared data and the guids are
     * ignored.
     */
    private final GalleryStore.Listener galleryListener = (old, updated, prepared, guids) -> setSnapshot(updated);

    public ChatAttachAlert(Context context, BaseFragment fragment, Theme.ResourcesProvider resourcesProvider) {
        super(context, false, resourcesProvider);
        baseFragment = fragment;
        chrome = new AttachSheetChrome(new ColorDrawable(getThemedColor(Theme.key_dialogBackground)), backgroundPaddingTop);

        FrameLayout body = new FrameLayout(context) {
            @Override
            protected void dispatchDraw(Canvas canvas) {
                // The metrics cover the whole body width with full rounding, and are committed
                // with the current album before the chrome draws from them.
                metrics.begin();
                metrics.windowHeight = getRootView().getHeight();
                metrics.containerWidth = getWidth();
                metrics.containerHeight = getHeight();
                metrics.columnLeft = 0;
                metrics.columnRight = getWidth();
                metrics.sheetTop = backgroundPaddingTop;
                metrics.round = 1f;
                metrics.backgroundColor = getThemedColor(Theme.key_dialogBackground);
                metrics.commit(currentAlbum, null);
                // The chrome's background is drawn first, then the clip keeps the children inside
                // the body's shape; save and restore undo that clip for anything drawn later.
                chrome.drawBehind(canvas, metrics, getWidth(), 1f, getThemedColor(Theme.key_dialogTextGray2), null);
                canvas.save();
                chrome.clipToBody(canvas, metrics);
                super.dispatchDraw(canvas);
                canvas.restore();
            }
        };
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        // The content starts 28dp below the sheet's top padding, leaving that band for what the
        // chrome draws above the albums row.
        content.setPadding(0, backgroundPaddingTop + AndroidUtilities.dp(28), 0, 0);
        body.addView(content, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        HorizontalScrollView albumsScroll = new HorizontalScrollView(context);
        albumsScroll.setHorizontalScrollBarEnabled(false);
        albumsRow = new LinearLayout(context);
        albumsRow.setPadding(AndroidUtilities.dp(8), 0, AndroidUtilities.dp(8), 0);
        albumsScroll.addView(albumsRow);
        content.addView(albumsScroll, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 40));

        FrameLayout gridFrame = new FrameLayout(context);
        gridView = new RecyclerListView(context, resourcesProvider);
        // Three columns; the adapter makes each cell 118dp tall.
        gridView.setLayoutManager(new GridLayoutManager(context, 3));
        gridView.setAdapter(new GridAdapter());
        // The position indexes items, so it is only valid for the album the adapter last showed.
        gridView.setOnItemClickListener((view, position) -> toggle(position));
        gridFrame.addView(gridView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        emptyView = new TextView(context);
        emptyView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        emptyView.setTextColor(getThemedColor(Theme.key_dialogTextGray2));
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setPadding(AndroidUtilities.dp(32), 0, AndroidUtilities.dp(32), 0);
        // emptyView sits over the grid in the same frame, and showAlbum shows it whenever the
        // album has no items.
        gridFrame.addView(emptyView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        content.addView(gridFrame, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 360));
        filesList = new LinearLayout(context);
        filesList.setOrientation(LinearLayout.VERTICAL);
        filesList.setVisibility(View.GONE);
        content.addView(filesList, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        sendButton = new TextView(context);
        sendButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        sendButton.setTypeface(AndroidUtilities.bold());
        sendButton.setGravity(Gravity.CENTER);
        sendButton.setTextColor(getThemedColor(Theme.key_featuredStickers_buttonText));
        sendButton.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(8), getThemedColor(Theme.key_featuredStickers_addButton)));
        sendButton.setOnClickListener(v -> send());
        content.addView(sendButton, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48, 12, 8, 12, 12));
        pollButton = new TextView(context);
        pollButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        pollButton.setGravity(Gravity.CENTER);
        pollButton.setTextColor(getThemedColor(Theme.key_featuredStickers_addButton));
        pollButton.setText(LocaleController.getString(R.string.AttachPoll));
        // The sheet is dismissed before the callback runs; onPollClick is not null here, because
        // updateSendButton shows this button only when it is set.
        pollButton.setOnClickListener(v -> {
            dismiss();
            onPollClick.run();
        });
        content.addView(pollButton, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48, 12, 8, 12, 12));
        gramButton = new TextView(context);
        gramButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        gramButton.setGravity(Gravity.CENTER);
        gramButton.setTextColor(getThemedColor(Theme.key_featuredStickers_addButton));
        gramButton.setText(LocaleController.getString(R.string.AttachGrams));
        // As with Poll, this button is only visible while onGramClick is set, and the sheet closes
        // first.
        gramButton.setOnClickListener(v -> {
            dismiss();
            onGramClick.run();
        });
        content.addView(gramButton, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48, 12, 0, 12, 12));
        fileButton = new TextView(context);
        fileButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        fileButton.setGravity(Gravity.CENTER);
        fileButton.setTextColor(getThemedColor(Theme.key_featuredStickers_addButton));
        fileButton.setText(LocaleController.getString(R.string.AttachFile));
        // Switches the body from the gallery to the Downloads file list.
        fileButton.setOnClickListener(v -> showFiles(gridFrame));
        content.addView(fileButton, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48, 12, 0, 12, 12));
        // At this point nothing is selected and no callback is set, so Send and all three optional
        // entries start hidden.
        updateSendButton();
        setCustomView(body);
    }

    public void setDelegate(ChatAttachViewDelegate delegate) {
        this.delegate = delegate;
    }

    /** Picking a photo hands it on at once: one photo, no Send button. */
    public void setSinglePick(boolean singlePick) {
        this.singlePick = singlePick;
    }

    /** Shows the File entry: a file from the device's Downloads folder goes to {@code onDocumentPick}. */
    public void setOnDocumentPick(Utilities.Callback<String> onDocumentPick) {
        this.onDocumentPick = onDocumentPick;
        updateSendButton();
    }

    private void showFiles(View gridFrame) {
        // The grid, the albums and the File entry are hidden; the list is cleared and rebuilt on
        // each call.
        gridFrame.setVisibility(View.GONE);
        albumsRow.setVisibility(View.GONE);
        fileButton.setVisibility(View.GONE);
        filesList.removeAllViews();
        // The isFile filter leaves folders out; listFiles returns null when the folder can't be
        // read, and the loop guard then adds no rows.
        File[] files = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS).listFiles(File::isFile);
        for (int i = 0; files != null && i < files.length; i++) {
            File file = files[i];
            TextView row = new TextView(getContext());
            row.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            row.setTextColor(getThemedColor(Theme.key_dialogTextBlack));
            row.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(12), AndroidUtilities.dp(16), AndroidUtilities.dp(12));
            // Each row shows the file name on the first line and its formatted size on the second.
            row.setText(file.getName() + "\n" + AndroidUtilities.formatFileSize(file.length()));
            row.setOnClickListener(v -> {
                dismiss();
                // The sheet closes first, then the callback gets the file's absolute path.
                onDocumentPick.run(file.getAbsolutePath());
            });
            filesList.addView(row);
        }
        // Whether the folder is empty, unreadable or holds only folders, the list gets one "no
        // files" row instead of staying blank.
        if (filesList.getChildCount() == 0) {
            TextView empty = new TextView(getContext());
            empty.setText(LocaleController.getString(R.string.NoFiles));
            empty.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(24), AndroidUtilities.dp(16), AndroidUtilities.dp(24));
            filesList.addView(empty);
        }
        filesList.setVisibility(View.VISIBLE);
    }

    /** Shows the entry that sends grams to the chat's user, which runs {@code onGramClick} once the sheet is closed. */
    public void setOnGramClick(Runnable onGramClick) {
        this.onGramClick = onGramClick;
        updateSendButton();
    }

    /** Shows the Poll entry, which runs {@code onPollClick} once the sheet is closed. */
    public void setOnPollClick(Runnable onPollClick) {
        this.onPollClick = onPollClick;
        updateSendButton();
    }

    @Override
    public void show() {
        super.show();
        Activity activity = baseFragment != null ? baseFragment.getParentActivity() : null;
        // From API 33 image access has its own permission; older versions use the storage read
        // permission.
        String permission = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (activity != null && activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{permission}, 4);
        }
        GalleryStore store = GalleryStore.getInstance();
        // The listener is added before reload so that the reload's result reaches this sheet; the
        // cached snapshot fills the grid at once so it isn't empty while loading.
        store.addListener(galleryListener);
        if (store.snapshot() != null) {
            setSnapshot(store.snapshot());
        }
        store.reload(classGuid);
    }

    @Override
    public void dismiss() {
        // Removing the listener stops the store from updating a sheet that has closed; every exit
        // path (send, entries, file pick) goes through dismiss.
        GalleryStore.getInstance().removeListener(galleryListener);
        super.dismiss();
    }

    private void setSnapshot(GallerySnapshot snapshot) {
        albumsRow.removeAllViews();
        // allMedia is the default; if one of the new media albums is the same album as the one
        // shown, its new instance replaces the old, so a reload keeps the user on their album with
        // its fresh items.
        GalleryAlbum album = snapshot.allMedia;
        for (GalleryAlbum a : snapshot.mediaAlbums) {
            if (currentAlbum != null && a.sameAlbum(currentAlbum)) {
                album = a;
            }
            TextView chip = new TextView(getContext());
            chip.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            chip.setGravity(Gravity.CENTER);
            chip.setPadding(AndroidUtilities.dp(12), 0, AndroidUtilities.dp(12), 0);
            // A chip reads the album name and its item count, e.g. "Camera 42".
            chip.setText(a.name + " " + a.size());
            chip.setTag(a);
            // The chip captures the album instance from this snapshot; the next snapshot replaces
            // every chip along with it.
            chip.setOnClickListener(v -> showAlbum(a));
            albumsRow.addView(chip, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.MATCH_PARENT));
        }
        showAlbum(album);
    }

    private void showAlbum(GalleryAlbum album) {
        currentAlbum = album;
        // A null album shows an empty grid instead of failing.
        GalleryItem[] next = album != null ? album.items : new GalleryItem[0];
        GalleryItem[] previous = items;
        // items must change before the diff is dispatched, so that when RecyclerView handles the
        // notifications, getItemCount and binding already see the new array.
        items = next;
        RecyclerView.Adapter<?> adapter = gridView.getAdapter();
        // Only the ranges that changed are notified, so cells that stay the same are not rebound
        // when a reload repeats most of the album.
        GalleryDiff.compute(previous, next).dispatch(new GalleryDiff.Receiver() {
            @Override
            public void onRemoved(int position, int count) {
                adapter.notifyItemRangeRemoved(position, count);
            }

            @Override
            public void onInserted(int position, int count) {
                adapter.notifyItemRangeInserted(position, count);
            }

            @Override
            public void onChanged(int position, int count) {
                adapter.notifyItemRangeChanged(position, count);
            }
        });
        for (int i = 0; i < albumsRow.getChildCount(); i++) {
            View chip = albumsRow.getChildAt(i);
            ((TextView) chip).setTextColor(getThemedColor(album != null && album.sameAlbum((GalleryAlbum) chip.getTag()) ? Theme.key_featuredStickers_addButton : Theme.key_dialogTextBlack));
        }
        emptyView.setVisibility(items.length == 0 ? View.VISIBLE : View.GONE);
        // Without the read permission the grid is empty because the gallery can't be read, so the
        // text asks for the permission instead of saying there are no photos.
        emptyView.setText(LocaleController.getString(getContext().checkSelfPermission(Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ? R.string.NoPhotos : R.string.PermissionStorageWithHint));
    }

    private void toggle(int position) {
        GalleryItem item = items[position];
        // A second tap on a selected item removes it; a first tap appends it at the end.
        int index = indexOf(item);
        if (index >= 0) {
            selected.remove(index);
        } else {
            selected.add(item);
        }
        // In single-pick mode the first tap sends straight away, so selected holds that one item.
        if (singlePick) {
            send();
            return;
        }
        // Every cell is rebound so its checkbox reflects the new selection; this also reloads each
        // cell's bitmap.
        gridView.getAdapter().notifyItemRangeChanged(0, items.length);
        updateSendButton();
    }

    private int indexOf(GalleryItem item) {
        for (int i = 0; i < selected.size(); i++) {
            // Items are matched by key() rather than by instance, so a photo selected before a
            // reload still counts as selected in the new snapshot.
            if (selected.get(i).key() == item.key()) {
                return i;
            }
        }
        return -1;
    }

    private void updateSendButton() {
        // With a selection only Send shows; without one, each optional entry shows if its callback
        // is set, and File also stays hidden while the file list is open.
        sendButton.setVisibility(selected.isEmpty() ? View.GONE : View.VISIBLE);
        pollButton.setVisibility(selected.isEmpty() && onPollClick != null ? View.VISIBLE : View.GONE);
        gramButton.setVisibility(selected.isEmpty() && onGramClick != null ? View.VISIBLE : View.GONE);
        fileButton.setVisibility(selected.isEmpty() && onDocumentPick != null && filesList.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
        // The label carries the count, e.g. three picks show the AttachSendSelected text with 3.
        sendButton.setText(LocaleController.formatString(R.string.AttachSendSelected, selected.size()));
    }

    private void send() {
        ArrayList<SendMessagesHelper.SendingMediaInfo> photos = new ArrayList<>();
        for (GalleryItem item : selected) {
            SendMessagesHelper.SendingMediaInfo info = new SendMessagesHelper.SendingMediaInfo();
            // Only the path and the video flag are filled in; the other fields keep their
            // defaults.
            info.path = item.path;
            info.isVideo = item.video;
            photos.add(info);
        }
        if (delegate != null) {
            delegate.didSelectPhotos(photos);
        }
        // Dismissing after the delegate call also removes the gallery listener.
        dismiss();
    }

    /** The sheet's panel (above the dimmed background). */
    public ViewGroup getSheetContainer() {
        return containerView;
    }

    /** How far down the panel moves to leave the screen after a gram send. */
    public float getGramSendExitTranslationY() {
        // The panel's height plus the top padding moves it fully out of view, e.g. 900 + 20 =
        // 920px.
        return containerView.getHeight() + backgroundPaddingTop;
    }

    /** The panel moves off the screen as a gram send flies out of it (0: in place, 1: gone). */
    public void setGramSendTransitionProgress(float progress) {
        // The panel slides down in step with progress, while the outer container fades only to
        // half, e.g. at 0.5 it is 460px down with alpha 0.75.
        containerView.setTranslationY(getGramSendExitTranslationY() * progress);
        container.setAlpha(1f - progress * 0.5f);
    }

    private class GridAdapter extends RecyclerListView.SelectionAdapter {

        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            // Every cell can be tapped.
            return true;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            FrameLayout cell = new FrameLayout(parent.getContext());
            // Fixed 118dp cells; the 1dp padding leaves a thin gap between the photos.
            cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AndroidUtilities.dp(118)));
            cell.setPadding(AndroidUtilities.dp(1), AndroidUtilities.dp(1), AndroidUtilities.dp(1), AndroidUtilities.dp(1));
            BackupImageView image = new BackupImageView(parent.getContext());
            cell.addView(image, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
            CheckBox2 check = new CheckBox2(parent.getContext(), 24);
            // Unchecked cells still show an empty circle, so it is clear each photo can be picked.
            check.setDrawUnchecked(true);
            cell.addView(check, LayoutHelper.createFrame(26, 26, Gravity.RIGHT | Gravity.TOP, 0, 4, 4, 0));
            return new RecyclerListView.Holder(cell);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ViewGroup cell = (ViewGroup) holder.itemView;
            GalleryItem item = items[position];
            cell.setContentDescription(new File(item.path).getName());
            BackupImageView image = (BackupImageView) cell.getChildAt(0);
            // The old image is cleared and the cell is tagged with the new path before the async
            // load, so a recycled cell never shows the previous photo.
            image.setImageDrawable(null);
            image.setTag(item.path);
            int side = AndroidUtilities.dp(118);
            // The bitmap is decoded off the main thread at the cell's pixel size and set on the UI
            // thread only if the cell still carries this path; otherwise the result is dropped.
            Utilities.globalQueue.postRunnable(() -> {
                Bitmap bitmap = ImageLoader.loadBitmap(item.path, null, side, side, false);
                AndroidUtilities.runOnUIThread(() -> {
                    if (item.path.equals(image.getTag()) && bitmap != null) {
                        image.getImageReceiver().setImageBitmap(bitmap);
                    }
                });
            });
            ((CheckBox2) cell.getChildAt(1)).setChecked(indexOf(item) >= 0, false);
        }

        @Override
        public int getItemCount() {
            // The count follows items, which showAlbum replaces before it notifies the adapter.
            return items.length;
        }
    }
}
