/*
 * Lists every image in the device's MediaStore, newest first by DATE_ADDED, as one button per
 * image titled with its file name. Each button's id is its path's index in paths, and fillItems
 * rebuilds the buttons and paths together so the two stay in step. A tap closes the fragment and
 * hands that single path to the delegate as a one-item SendingMediaInfo list.
 */
package org.telegram.ui;

import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;

import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalFragment;

import java.io.File;
import java.util.ArrayList;

/** Picks photos from the device's gallery, newest first, one row each. */
public class PhotoAlbumPickerActivity extends UniversalFragment {

    public static final int SELECT_TYPE_ALL = 0;
    public static final int SELECT_TYPE_QR = 10;

    public interface PhotoAlbumPickerActivityDelegate {
        void didSelectPhotos(ArrayList<SendMessagesHelper.SendingMediaInfo> photos, boolean notify, int scheduleDate);

        void startPhotoSelectActivity();
    }

    /**
     * Set through setDelegate; while it is null, taps on rows do nothing.
     */
    private PhotoAlbumPickerActivityDelegate delegate;
    /**
     * Index i holds the file path of the button whose id is i; only fillItems adds to it.
     */
    private final ArrayList<String> paths = new ArrayList<>();

    public PhotoAlbumPickerActivity(int selectPhotoType, boolean allowGifs, boolean allowCaption, ChatActivity chatActivity) {
    }

    public void setMaxSelectedPhotos(int value, boolean order) {
    }

    public void setAllowSearchImages(boolean allow) {
    }

    public void setDelegate(PhotoAlbumPickerActivityDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    protected CharSequence getTitle() {
        return LocaleController.getString(R.string.ChooseFromGallery);
    }

    @Override
    protected void fillItems(ArrayList<UItem> items, UniversalAdapter adapter) {
        // Clearing first makes a refill start ids at 0 again and drops the paths of an earlier
        // fill.
        paths.clear();
        String[] columns = {MediaStore.Images.Media.DATA};
        // Only the DATA column is asked for. Try-with-resources closes the cursor, and a failing
        // query is logged, leaving whatever rows were already added.
        try (Cursor cursor = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            // The query may return null, in which case the list stays empty.
            while (cursor != null && cursor.moveToNext()) {
                // Column 0 is DATA, the file path, as the only requested column.
                String path = cursor.getString(0);
                // Rows without a path are skipped and take no id, so ids stay dense.
                if (path == null) continue;
                // The id is read before the add, so the first path gets id 0, the second id 1, and
                // so on.
                items.add(UItem.asButton(paths.size(), new File(path).getName()));
                paths.add(path);
            }
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    @Override
    protected void onClick(UItem item, View view, int position, float x, float y) {
        // Ignores ids outside paths, for example after a refill shrank the list, and taps made
        // before a delegate is set.
        if (item.id < 0 || item.id >= paths.size() || delegate == null) return;
        SendMessagesHelper.SendingMediaInfo info = new SendMessagesHelper.SendingMediaInfo();
        info.path = paths.get(item.id);
        ArrayList<SendMessagesHelper.SendingMediaInfo> photos = new ArrayList<>();
        photos.add(info);
        // The fragment closes before the delegate runs; notify is passed as true and the schedule
        // date as 0.
        finishFragment();
        delegate.didSelectPhotos(photos, true, 0);
    }

    @Override
    protected boolean onLongClick(UItem item, View view, int position, float x, float y) {
        // Long presses are not consumed.
        return false;
    }
}
