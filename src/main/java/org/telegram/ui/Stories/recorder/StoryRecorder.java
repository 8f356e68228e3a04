/*
 * A story editor fragment. It shows a black screen with a paint layer over a bar of two buttons
 * and, if there is no video yet, opens a single-pick gallery alert once layout is done. Picking a
 * video reads its length with MediaExtractor and starts a clock kept in playedFrom/pausedAt; a
 * per-frame tick writes the position and refreshes the buttons. CaptionsController is created only
 * when local transcription is available; otherwise a DictationAsr listener retries creation and
 * shows model-download progress. Post ends caption editing, exports the captions into editedInfo
 * as media entities and sends the story through SendMessagesHelper.
 */
package org.telegram.ui.Stories.recorder;

import android.content.Context;
import android.graphics.PointF;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.messenger.VideoEditedInfo;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BackDrawable;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.ChatAttachAlert;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.Paint.Swatch;
import org.telegram.ui.Components.Paint.Views.CaptionsView;
import org.telegram.ui.Components.Paint.Views.EntityView;
import org.telegram.ui.Dictation.DictationAsr;
import org.telegram.ui.Dictation.DictationController;
import org.telegram.ui.Dictation.DictationLid;

import java.io.File;
import java.util.ArrayList;

/**
 * The story editor: a video picked from the gallery plays, looping, under a paint layer. Captions
 * adds captions made on the device from the video's audio (CaptionsController); Post posts the
 * video as a story, its captions exported as the video's media entities.
 */
public class StoryRecorder extends BaseFragment {

    private FrameLayout container;
    private PaintView paintView;
    private TextView timeView;
    private TextView captionsButton;
    private TextView postButton;
    /**
     * null until a video is picked; the tick, Post and button visibility depend on it.
     */
    private File video;
    /**
     * In ms; 0 when no track reports a duration.
     */
    private long duration;
    /**
     * null while local transcription is unavailable, which also hides the captions button.
     */
    private CaptionsController captions;
    /**
     * The elapsedRealtime instant at which position 0 would have played; position = (now −
     * playedFrom) mod duration.
     */
    private long playedFrom;
    /**
     * The position frozen by a pause, or -1 while running.
     */
    private long pausedAt = -1;
    /** What the story's video is posted with: its captions as media entities. */
    public final VideoEditedInfo editedInfo = new VideoEditedInfo();

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonDrawable(new BackDrawable(false));
        actionBar.setTitle(LocaleController.getString(R.string.StoryNew));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // -1 is the back button's id.
                if (id == -1) {
                    finishFragment();
                }
            }
        });
        container = new FrameLayout(context);
        container.setBackgroundColor(0xff000000);
        paintView = new PaintView(context);
        // Leaves the bottom 64dp free for the button bar.
        container.addView(paintView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP, 0, 0, 0, 64));
        timeView = new TextView(context);
        timeView.setTextColor(0xffffffff);
        timeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        // Added to paintView rather than container, so it sits on the paint layer.
        paintView.addView(timeView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 12, 0, 0));
        LinearLayout buttons = new LinearLayout(context);
        // Reachable only while the button is visible, which updateButtons allows only with a
        // non-null captions.
        captionsButton = button(context, R.string.StoryAddCaptions, v -> captions.add());
        postButton = button(context, R.string.StoryPost, v -> post());
        buttons.addView(captionsButton, LayoutHelper.createLinear(0, LayoutHelper.MATCH_PARENT, 1f));
        buttons.addView(postButton, LayoutHelper.createLinear(0, LayoutHelper.MATCH_PARENT, 1f));
        container.addView(buttons, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 64, Gravity.BOTTOM));
        fragmentView = container;
        // Before any video, both buttons start hidden.
        updateButtons();
        if (video == null) {
            // Posted so the alert opens after the view is attached; a recreated view that already
            // has a video skips it.
            container.post(this::pickVideo);
        }
        return fragmentView;
    }

    private TextView button(Context context, int text, View.OnClickListener onClick) {
        TextView button = new TextView(context);
        button.setGravity(Gravity.CENTER);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        button.setTextColor(getThemedColor(Theme.key_featuredStickers_addButton));
        button.setText(LocaleController.getString(text));
        button.setOnClickListener(onClick);
        return button;
    }

    private void pickVideo() {
        ChatAttachAlert alert = new ChatAttachAlert(getParentActivity(), this, getResourceProvider());
        alert.setSinglePick(true);
        alert.setDelegate(media -> {
            // Picks that are not videos are ignored, leaving the fragment without a video.
            if (media.get(0).isVideo) {
                setVideo(new File(media.get(0).path));
            }
        });
        alert.show();
    }

    private void setVideo(File file) {
        video = file;
        duration = durationOf(file);
        // The clock restarts at position 0, running.
        playedFrom = SystemClock.elapsedRealtime();
        pausedAt = -1;
        createCaptions();
        paintView.post(tick);
    }

    /**
     * Captions need the speech model list (asking for it starts its fetch) and the language model
     * that hears the video's language, asked for here with its download shown; they are made again
     * once the list comes.
     */
    private void createCaptions() {
        // Drops any earlier registration before deciding below whether to listen again.
        DictationAsr.removeListener(modelsChanged);
        boolean known = DictationAsr.isLocalTranscriptionAvailable(currentAccount);
        // Captions need the language-id model too; its fetch is started here when it isn't ready.
        if (known && !DictationLid.isReady()) {
            DictationLid.ensureManual(getContext());
        }
        captions = known ? CaptionsController.create(currentAccount, video, paintView) : null;
        if (captions != null) {
            captions.setOnAvailable(this::updateButtons);
        } else {
            // with no models known this asks for their list
            DictationAsr.route(null);
        }
        // Listens only for an existing file, and only while either no controller could be made or
        // missingProgress reports models still downloading; it also fills modelBytes.
        if (video.exists() && (captions == null || DictationAsr.missingProgress(modelBytes))) {
            DictationAsr.addListener(modelsChanged);
        }
    }

    /**
     * The one download-progress toast; null when none is showing.
     */
    private CaptionsDownloadToast modelToast;
    /**
     * Two values filled by missingProgress and passed unchanged to the toast.
     */
    private final long[] modelBytes = new long[2];

    private final Runnable modelsChanged = () -> {
        // Ignored once the view is gone.
        if (fragmentView == null) {
            return;
        }
        if (captions == null) {
            // The model list may have arrived, so creation is retried.
            createCaptions();
        } else if (DictationAsr.missingProgress(modelBytes)) {
            if (modelToast == null) {
                DictationAsr.Route route = DictationAsr.route(null);
                // The toast's callback forgets it and stops listening.
                modelToast = new CaptionsDownloadToast(getContext(), container, getResourceProvider(), route != null ? DictationController.languageName(route.first()) : "", () -> {
                    modelToast = null;
                    DictationAsr.removeListener(this.modelsChanged);
                });
            }
            modelToast.update(true, modelBytes[0], modelBytes[1]);
        } else {
            // Downloads are done: the toast goes and the listener is removed.
            if (modelToast != null) {
                modelToast.hide();
                modelToast = null;
            }
            DictationAsr.removeListener(this.modelsChanged);
        }
    };

    /** The longest track's duration in ms. */
    private static long durationOf(File file) {
        // Durations are in µs. Example: audio 10,000,000 and video 9,980,000 → 10,000 ms. On
        // failure it returns the largest duration read so far, possibly 0.
        MediaExtractor extractor = new MediaExtractor();
        long us = 0;
        try {
            extractor.setDataSource(file.getAbsolutePath());
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                if (format.containsKey(MediaFormat.KEY_DURATION)) {
                    us = Math.max(us, format.getLong(MediaFormat.KEY_DURATION));
                }
            }
        } catch (Exception ignore) {
        } finally {
            // Released in finally, so a failed read doesn't leak the extractor.
            extractor.release();
        }
        return us / 1000;
    }

    private long position() {
        // Guards the modulo below against division by zero.
        if (duration <= 0) {
            return 0;
        }
        // Example: duration 10,000 with playback started 25,300 ms ago → 5,300.
        return pausedAt >= 0 ? pausedAt : (SystemClock.elapsedRealtime() - playedFrom) % duration;
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling once the view is destroyed.
            if (fragmentView == null || video == null) {
                return;
            }
            String time = AndroidUtilities.formatShortDuration((int) (position() / 1000)) + " / " + AndroidUtilities.formatShortDuration((int) (duration / 1000));
            // Updating only on change avoids a relayout every frame.
            if (!time.contentEquals(timeView.getText())) {
                timeView.setText(time);
            }
            updateButtons();
            // Runs again on the next animation frame.
            paintView.postOnAnimation(this);
        }
    };

    private void updateButtons() {
        captionsButton.setVisibility(captions != null && captions.canAdd() ? View.VISIBLE : View.GONE);
        postButton.setVisibility(video != null ? View.VISIBLE : View.GONE);
    }

    private void post() {
        // Ends typing first so the exported entities include the latest text.
        CaptionsView view = paintView.findCaptionsView();
        if (view != null) {
            view.endEditing();
        }
        // A fresh list on each post, so an earlier post's entities don't carry over.
        editedInfo.mediaEntities = new ArrayList<>();
        if (view != null) {
            view.toMediaEntities(editedInfo.mediaEntities, paintView.getWidth(), paintView.getHeight());
        }
        // Disabled until the callback to block a second post; re-enabled on success or error.
        postButton.setEnabled(false);
        SendMessagesHelper.getInstance(currentAccount).sendStory(video.getAbsolutePath(), duration / 1000.0, editedInfo, error -> {
            postButton.setEnabled(true);
            BulletinFactory.of(container, getResourceProvider()).createSimpleBulletin(error == null ? R.raw.contact_check : R.raw.error,
                    error == null ? LocaleController.getString(R.string.StoryPosted) : error.text).show();
        });
    }

    @Override
    public boolean onBackPressed(boolean invoked) {
        CaptionsView view = paintView != null ? paintView.findCaptionsView() : null;
        // Back while typing ends typing instead of closing; with invoked false the call only asks
        // and changes nothing.
        if (view != null && view.isEditing()) {
            if (invoked) {
                view.endEditing();
            }
            return false;
        }
        return super.onBackPressed(invoked);
    }

    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();
        // Stops model updates from calling back into a destroyed fragment.
        DictationAsr.removeListener(modelsChanged);
        if (modelToast != null) {
            modelToast.hide();
        }
        if (captions != null) {
            captions.destroy();
        }
    }

    /** The layer things are drawn on over the video; a tap on its empty part ends typing. */
    private class PaintView extends FrameLayout implements CaptionsController.Host {

        PaintView(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Ends caption typing on ACTION_UP; returning true for every event keeps later events
            // of each gesture coming here.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                CaptionsView view = findCaptionsView();
                if (view != null && view.isEditing()) {
                    view.endEditing();
                }
            }
            return true;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            if (captions != null) {
                // Lets the controller lay out against the layer's new size.
                captions.measure(getMeasuredWidth(), getMeasuredHeight());
            }
        }

        @Override
        public CaptionsView createCaptionsView() {
            // A white caption centred across, 75% of the way down, at 20dp.
            CaptionsView view = new CaptionsView(getContext(), new PointF(getWidth() / 2f, getHeight() * 0.75f), AndroidUtilities.dp(20), new Swatch(0xffffffff), 1);
            // Leaves 24dp free on each side.
            view.setMaxWidth(getWidth() - AndroidUtilities.dp(48));
            addView(view, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));
            return view;
        }

        @Override
        public CaptionsView findCaptionsView() {
            // Returns the first caption child; the lookup assumes at most one matters.
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i) instanceof CaptionsView) {
                    return (CaptionsView) getChildAt(i);
                }
            }
            return null;
        }

        @Override
        public void appearAnimation(View view) {
            view.setAlpha(0f);
            view.animate().alpha(1f).setDuration(220).start();
        }

        @Override
        public void removeEntity(EntityView view) {
            removeView(view);
            if (view instanceof CaptionsView && captions != null) {
                // Tells the controller its caption view is gone.
                captions.onDetached();
            }
        }

        @Override
        public FrameLayout getBulletinContainer() {
            return container;
        }

        @Override
        public Theme.ResourcesProvider getResourcesProvider() {
            return getResourceProvider();
        }

        @Override
        public FrameLayout getEditorView() {
            return this;
        }

        @Override
        public long getVideoPosition() {
            return position();
        }

        @Override
        public long getTrimStart() {
            // No trimming: captions span from 0 to the full duration.
            return 0;
        }

        @Override
        public long getTrimEnd() {
            return duration;
        }

        @Override
        public void pauseVideo(boolean pause) {
            // Pausing freezes the current position; a repeated pause changes nothing.
            if (pause && pausedAt < 0) {
                pausedAt = position();
            } else if (!pause && pausedAt >= 0) {
                // Resumes from the frozen position. Example: pausedAt 4,000 at now 60,000 →
                // playedFrom 56,000.
                playedFrom = SystemClock.elapsedRealtime() - pausedAt;
                pausedAt = -1;
            }
        }

        @Override
        public void seekVideo(long ms) {
            if (pausedAt >= 0) {
                // While paused, a seek moves the frozen position; while running, it shifts the
                // start instant instead.
                pausedAt = ms;
            } else {
                playedFrom = SystemClock.elapsedRealtime() - ms;
            }
        }
    }
}
