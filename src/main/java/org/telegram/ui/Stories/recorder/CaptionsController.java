/*
 * Generates automatic captions for a story video by on-device transcription and wires them into a
 * captions entity in the editor. The static factory returns a controller only when the video file
 * exists and local transcription is available. add() then creates the view, binds it to the host's
 * playback and trim range, and streams transcribed segments into it while a toast reports download
 * progress. While a caption is being edited, a full-editor switcher overlay follows the view every
 * animation frame, mirroring its position, rotation and scale. The overlay shows the neighbouring
 * captions, and tapping one moves editing to it.
 */
package org.telegram.ui.Stories.recorder;

import android.text.Layout;
import android.text.TextPaint;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.Paint.Views.CaptionsView;
import org.telegram.ui.Components.Paint.Views.EditTextOutline;
import org.telegram.ui.Components.Paint.Views.EntityView;
import org.telegram.ui.Dictation.DictationAsr;

public class CaptionsController {

    public static final float DEFAULT_SIZE = 0.5f, MIN_SIZE = 0.3f, MAX_SIZE = 1.1f;

    private final Host host;
    private final StoryCaptions captions;

    private Runnable onAvailable;

    /**
     * Returns null instead of throwing when the file is missing or transcription is unavailable,
     * so callers must null-check the result.
     */
    public static CaptionsController create(int currentAccount, File video, Host host) {
        if (video == null || !video.exists() || !DictationAsr.isLocalTranscriptionAvailable(currentAccount)) {
            return null;
        }
        return new CaptionsController(video, host);
    }

    private CaptionsController(File video, Host host) {
        this.host = host;
        // The availability callback reads the onAvailable field when it fires, so a listener set
        // later through setOnAvailable is still reached; the trim bounds passed here are the ones
        // current at construction.
        captions = new StoryCaptions(video, host.getTrimStart(), host.getTrimEnd(), () -> { if (onAvailable != null) onAvailable.run(); });
    }

    public void setOnAvailable(Runnable onAvailable) {
        this.onAvailable = onAvailable;
    }

    public boolean canAdd() {
        // Adding is refused while the host still finds a captions view, so the editor holds at
        // most one, even when captions are available.
        return captions.isAvailable() && host.findCaptionsView() == null;
    }

    /**
     * Editing pauses the video and opens the navigation overlay for this view; leaving editing
     * resumes playback and hides the overlay. The range provider reads the trim bounds on each
     * call, so later trim changes are picked up.
     */
    public void attach(CaptionsView view) {
        view.setPositionProvider(host::getVideoPosition);
        view.setOnEditing(editing -> {
            host.pauseVideo(editing);
            showNavigation(editing ? view : null);
        });
        view.setOnSeek(host::seekVideo);
        view.setRangeProvider(new CaptionsView.RangeProvider() {
            @Override
            public long getStart() {
                return host.getTrimStart();
            }

            @Override
            public long getEnd() {
                return host.getTrimEnd();
            }
        });
    }

    public void add() {
        if (!canAdd()) return;
        final CaptionsView view = host.createCaptionsView();
        attach(view);

        view.setLoading(true);
        view.setPendingProvider(captions::isPendingAt);
        host.appearAnimation(view);

        // Any earlier transcription run is stopped before position and line measurement are
        // reconfigured for this view.
        captions.stop();
        captions.setPosition(host::getVideoPosition);
        // The paint is copied from the edit text for measuring. The usable line width is 96% of
        // the view's, e.g. 500 px becomes 480 px, leaving slack before a line wraps.
        final TextPaint paint = new TextPaint(view.getEditText().getPaint());
        captions.setLine(t -> paint.measureText(t, 0, t.length()), view.getLineWidth() * 0.96f);

        // Only one download toast is kept. Its undo action stops transcription and removes the
        // view if it is still attached.
        hideBulletin();
        final CaptionsDownloadToast toast = downloadToast = new CaptionsDownloadToast(view.getContext(), host.getBulletinContainer(), host.getResourcesProvider(), captions.languageName(), () -> {
            captions.stop();
            if (view.getParent() != null) {
                host.removeEntity(view);
            }
        });
        captions.start(host.getTrimStart(), host.getTrimEnd(), new StoryCaptions.Listener() {
            @Override
            public void onDownload(boolean active, long downloaded, long total) {
                toast.update(active, downloaded, total);
            }
            @Override
            public void onSegments(ArrayList<StoryCaptions.Segment> segments, boolean done) {
                // If the view was removed, the next segment batch stops transcription instead of
                // filling a detached view.
                if (view.getParent() == null) {
                    captions.stop();
                    return;
                }
                view.setSegments(segments);
            }
            @Override
            public void onFailed() {
                // A failure dismisses the toast, removes the view if attached, and shows an error
                // bulletin instead.
                hideBulletin();
                if (view.getParent() != null) {
                    host.removeEntity(view);
                }
                BulletinFactory.of(host.getBulletinContainer(), host.getResourcesProvider())
                    .createSimpleBulletin(R.raw.error, LocaleController.getString(R.string.StoryCaptionsFailed))
                    .show(true);
            }
        });
    }

    private CaptionsDownloadToast downloadToast;
    private void hideBulletin() {
        if (downloadToast != null) {
            downloadToast.hide();
            downloadToast = null;
        }
    }

    /**
     * Closes the overlay, dismisses the toast and unpauses the video, undoing what editing may
     * have set.
     */
    public void onDetached() {
        showNavigation(null);
        hideBulletin();
        host.pauseVideo(false);
    }

    public void destroy() {
        captions.destroy();
        hideBulletin();
    }

    /**
     * The switcher is measured to exactly the container size because it overlays the whole editor.
     */
    public void measure(int containerWidth, int containerHeight) {
        if (switcher != null) {
            switcher.measure(
                View.MeasureSpec.makeMeasureSpec(containerWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(containerHeight, View.MeasureSpec.EXACTLY)
            );
        }
    }

    // --- Live neighbor-caption switcher over the whole editor ---

    private CaptionSwitcher switcher;
    private CaptionsView navigationView;

    /**
     * Any running switch animation is completed and the per-frame tick removed first. A null view
     * clears the texts and hides the overlay. Otherwise the switcher is created once, added
     * full-size to the editor view, and the tick restarts.
     */
    private void showNavigation(CaptionsView view) {
        if (switcher != null) {
            switcher.finishSwitch();
            switcher.removeCallbacks(navigationTick);
        }
        navigationView = view;
        if (view == null) {
            if (switcher != null) {
                switcher.setTexts(null, null);
                switcher.setVisibility(View.GONE);
            }
            return;
        }
        if (switcher == null) {
            switcher = new CaptionSwitcher(view.getContext());
            switcher.setOnClick(this::switchCaption);
            // t drives the selection-width animation, which lerps from the width captured in
            // switchCaption to the view's current width (e.g. 200 to 300 at t = 0.5 gives 250). At
            // t >= 1 the hidden text is shown again and -1 resets the selection width.
            switcher.setOnSwitchProgress(t -> {
                final CaptionsView v = navigationView;
                if (v == null) return;
                if (t >= 1f) {
                    v.getEditText().setAlpha(1f);
                    v.setSelectionWidth(-1f);
                } else {
                    v.setSelectionWidth(
                        AndroidUtilities.lerp(switchFromWidth, v.getMeasuredWidth(), t)
                    );
                }
            });
            host.getEditorView().addView(switcher, LayoutHelper.createFrame(-1, -1f));
        }
        switcher.setVisibility(View.VISIBLE);
        navigationTick.run();
    }

    private final float[] point = new float[2];

    /**
     * Walks up the parents, applying each view's transform matrix, then its left/top offset, then
     * subtracting the parent's scroll. It stops at the first parent that is not a View.
     */
    private static void mapToWindow(View node, float[] point) {
        while (node != null) {
            node.getMatrix().mapPoints(point);
            point[0] += node.getLeft();
            point[1] += node.getTop();
            if (!(node.getParent() instanceof View)) break;
            node = (View) node.getParent();
            point[0] -= node.getScrollX();
            point[1] -= node.getScrollY();
        }
    }

    /**
     * Converts (x, y) in the view into switcher coordinates by subtracting the switcher's own
     * mapped origin. Only x is returned; y is left in point[1], which callers read immediately
     * after.
     */
    private float map(CaptionsView view, float x, float y) {
        point[0] = point[1] = 0f;
        mapToWindow(switcher, point);
        float ox = point[0], oy = point[1];
        point[0] = x; point[1] = y;
        mapToWindow(view, point);
        point[1] -= oy; point[0] -= ox;
        return point[0];
    }

    private final float[] textOrigin = new float[3];

    // Top-left of the text layout relative to the view's center, and the width the text is laid out in.
    private static void textOrigin(CaptionsView view, float[] out) {
        final EditTextOutline edit = view.getEditText();
        final Layout layout = edit.getLayout();
        final float baseline;
        if (layout != null && layout.getLineCount() > 0) {
            // Offsetting by the first line's baseline aligns the overlay's text with the edit
            // text's first line; without a layout, the top padding is used instead.
            baseline = edit.getBaseline() - layout.getLineBaseline(0);
        } else {
            baseline = edit.getExtendedPaddingTop();
        }
        out[0] = edit.getLeft() + edit.getCompoundPaddingLeft() - edit.getScrollX() - view.getWidth() / 2f;
        out[1] = edit.getTop() + baseline - view.getHeight() / 2f;
        out[2] = edit.getWidth() - edit.getCompoundPaddingLeft() - edit.getCompoundPaddingRight();
    }

    /**
     * Reposts itself each animation frame; the loop ends when showNavigation removes it or when
     * navigationView or switcher is null.
     */
    private final Runnable navigationTick = new Runnable() {
        @Override
        public void run() {
            if (navigationView == null || switcher == null) return;
            updateNavigation();
            switcher.postOnAnimation(this);
        }
    };

    private void updateNavigation() {
        final CaptionsView view = navigationView;
        if (view == null || switcher == null) return;
        final float w = view.getWidth(), h = view.getHeight();
        float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        // The four corners, i = 0 (0,0), 1 (w,0), 2 (0,h) and 3 (w,h), give the vertical extent
        // after rotation and scale.
        for (int i = 0; i < 4; ++i) {
            float lx = i % 2 == 0 ? 0 : w, ly = i < 2 ? 0 : h;
            map(view, lx, ly);
            minY = Math.min(minY, point[1]);
            maxY = Math.max(maxY, point[1]);
        }
        final float cx = map(view, w / 2f, h / 2f), cy = point[1];
        // The vector from the centre to the right-edge midpoint gives rotation and scale: with w =
        // 200, dx = 0 and dy = 150, the result is 90 degrees and scale 150/100 = 1.5.
        float dx = map(view, w, h / 2f) - cx, dy = point[1] - cy;
        float scale = w <= 0 ? 1f : (float) Math.hypot(dx, dy) / (w / 2f);
        textOrigin(view, textOrigin);
        switcher.setCaption(
            cx, cy, minY, maxY,
            (float) Math.toDegrees(Math.atan2(dy, dx)), scale,
            view.getEditText().getPaint(),
            view.getEditText().getCurrentTextColor(),
            textOrigin[0], textOrigin[1], textOrigin[2],
            view.getEditText().getLayout() != null ? view.getEditText().getLayout().getAlignment() : null
        );
        // A detached view offers no neighbour texts.
        if (view.getParent() == null) {
            switcher.setTexts(null, null);
        } else {
            switcher.setTexts(view.neighbourText(-1), view.neighbourText(1));
        }
    }

    private float switchFromWidth;

    /**
     * dir is -1 or 1, matching the neighbourText calls. The old text, width and text origin are
     * captured before editNeighbour changes the view, so the switcher can animate out of the old
     * caption. The edit text stays invisible until switch progress reaches 1.
     */
    private void switchCaption(int dir) {
        final CaptionsView view = navigationView;
        if (view == null || switcher == null || view.neighbourText(dir) == null) return;
        switcher.finishSwitch();
        final String was = view.getText().toString();
        switchFromWidth = view.getMeasuredWidth();
        float[] o = new float[3];
        textOrigin(view, o);
        // If moving to the neighbour fails, nothing is animated and the view is left untouched.
        if (!view.editNeighbour(dir)) return;
        switcher.startSwitch(
            dir, was,
            o[0], o[1], o[2],
            view.neighbourText(-1), view.neighbourText(1)
        );
        view.getEditText().setAlpha(0);
        view.setSelectionWidth(switchFromWidth);
    }

    /**
     * Provides everything the controller needs from the editor; video position and trim bounds are
     * queried each time they are used, not cached.
     */
    public interface Host {
        CaptionsView createCaptionsView();
        CaptionsView findCaptionsView();
        void appearAnimation(View view);
        void removeEntity(EntityView view);
        FrameLayout getBulletinContainer();
        Theme.ResourcesProvider getResourcesProvider();
        FrameLayout getEditorView();
        long getVideoPosition();
        long getTrimStart();
        long getTrimEnd();
        void pauseVideo(boolean pause);
        void seekVideo(long ms);
    }
}
