/*
 * Shows a progress bulletin while transcription data downloads, with an undo button that cancels
 * it. It anchors either to a plain container or to a fragment, chosen by the constructor. update()
 * builds the bulletin on the first active call; later calls only refresh the size subtitle. An
 * inactive update or hide() dismisses it, and the next active update builds a new one.
 */
package org.telegram.ui.Stories.recorder;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.widget.FrameLayout;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.Bulletin;

public class CaptionsDownloadToast {

    private final Context context;
    private final FrameLayout container;
    private final BaseFragment fragment;
    private final Theme.ResourcesProvider resourcesProvider;
    private final String language;
    private final Runnable onUndo;

    private Bulletin.TwoLineAnimatedLottieLayout layout;
    private Bulletin bulletin;

    public CaptionsDownloadToast(Context context, FrameLayout container, Theme.ResourcesProvider resourcesProvider, String language, Runnable onUndo) {
        this.context = context;
        this.container = container;
        // Exactly one of fragment and container is non-null; update picks the Bulletin.make
        // overload based on whether fragment is set.
        this.fragment = null;
        this.resourcesProvider = resourcesProvider;
        this.language = language;
        this.onUndo = onUndo;
    }

    public CaptionsDownloadToast(BaseFragment fragment, String language, Runnable onUndo) {
        this.context = fragment.getContext();
        this.container = null;
        this.fragment = fragment;
        this.resourcesProvider = fragment.getResourceProvider();
        this.language = language;
        this.onUndo = onUndo;
    }

    public void update(boolean active, long downloaded, long total) {
        if (!active) {
            hide();
            return;
        }
        // firstTime controls building and showing the bulletin, and the subtitle change animates
        // only on later updates.
        boolean firstTime = layout == null;
        if (firstTime) {
            layout = new Bulletin.TwoLineAnimatedLottieLayout(context, resourcesProvider);
            layout.imageView.setAutoRepeat(true);
            layout.setAnimation(R.raw.download_progress, 32, 32, new String[0]);
            layout.imageView.setColorFilter(new PorterDuffColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN));
            layout.titleTextView.setText(LocaleController.formatString(R.string.StoryCaptionsDownloading, language));
            // Undo clears both fields without calling hide, so a later hide() does not touch the
            // already dismissed bulletin, and then runs the caller's cancel action.
            layout.setButton(new Bulletin.UndoButton(context, true, resourcesProvider).setUndoAction(() -> {
                bulletin = null;
                layout = null;
                onUndo.run();
            }));
            bulletin = fragment != null ? Bulletin.make(fragment, layout, -1) : Bulletin.make(container, layout, -1);
        }
        // The size line appears only once the total is known, and the downloaded amount is clamped
        // to it, so 12 MB of 10 MB displays as 10 MB of 10 MB.
        if (total > 0) {
            layout.setSubtitle(LocaleController.formatString(R.string.StoryCaptionsDownloadingSize, AndroidUtilities.formatFileSize(Math.min(downloaded, total)), AndroidUtilities.formatFileSize(total)), !firstTime);
        }
        if (firstTime)
            bulletin.show(true);
    }

    /**
     * Once the bulletin is cleared, repeated calls do nothing beyond resetting layout.
     */
    public void hide() {
        layout = null;
        if (bulletin != null) {
            bulletin.hide();
            bulletin = null;
        }
    }
}
