/*
 * Shows, one at a time, the caption segment whose time range contains the current playback
 * position, and lets the user edit its text in place. A frame-by-frame tick asks the position
 * provider for the time, picks the matching segment and swaps the text. While editing, the segment
 * under edit is pinned and typed text is written back into it. The neighbour methods move editing
 * to the previous or next segment and seek playback there. toMediaEntities turns every usable
 * segment into a positioned export entity.
 */
package org.telegram.ui.Components.Paint.Views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.VideoEditedInfo;
import org.telegram.ui.Components.Paint.Swatch;
import org.telegram.ui.Stories.recorder.StoryCaptions;

/**
 * A TextPaintView that shows caption {@link StoryCaptions.Segment}s one at a time,
 * synchronized to video playback, and lets the user edit them.
 */
public class CaptionsView extends TextPaintView {

    private static final int MAX_LINES = 3;

    /**
     * Kept in list order; update() shows the first segment whose half-open range holds the time,
     * so with overlaps the earlier entry wins.
     */
    private final ArrayList<StoryCaptions.Segment> segments = new ArrayList<>();
    /**
     * The segment shown or being edited, matched by identity; null when no segment covers the
     * position.
     */
    private StoryCaptions.Segment current;

    private PositionProvider positionProvider;
    private PendingProvider pendingProvider;
    private boolean loading;
    private Utilities.Callback<Boolean> onEditing;
    private Utilities.Callback<Long> onSeek;
    private boolean editing;
    private RangeProvider rangeProvider;

    public interface PositionProvider {
        long get();
    }

    public interface PendingProvider {
        boolean isPendingAt(long ts);
    }

    public interface RangeProvider {
        long getStart();
        long getEnd();
    }

    public CaptionsView(Context context, PointF position, int baseFontSize, Swatch swatch, int type) {
        super(context, position, baseFontSize, "", swatch, type);
        getEditText().setMaxLines(MAX_LINES);
        getEditText().setTallFrame(true);
        getEditText().addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // settingText is raised around programmatic setText calls, so only user typing
                // while editing a real segment reaches the segment.
                if (settingText || !editing || current == null) return;
                current.text = new SpannableStringBuilder(s);
                // Word timings are recomputed from the new text so highlighting stays aligned
                // after edits.
                current.words = StoryCaptions.retime(s, current);
                current.edited = true;
            }
        });
    }

    public static void applyShadow(EditTextOutline editText, int type) {
        // Shadow scales with text size and radius never drops below 1: size 40 gives radius 3.6
        // and a downward offset of 1.0. Every other type clears the shadow.
        if (type == 3) {
            float size = editText.getTextSize();
            editText.setShadowLayer(Math.max(1, size * 0.09f), 0, size * 0.025f, 0x80000000);
        } else {
            editText.setShadowLayer(0, 0, 0, 0);
        }
    }

    @Override
    public void updateColor() {
        super.updateColor();
        // Reapplied here and after font-size changes so the shadow tracks the current size.
        if (getEditText() != null) applyShadow(getEditText(), getType());
    }

    @Override
    public void setBaseFontSize(int baseFontSize) {
        super.setBaseFontSize(baseFontSize);
        applyShadow(getEditText(), getType());
    }

    public void setPositionProvider(PositionProvider positionProvider) {
        this.positionProvider = positionProvider;
    }

    public void setPendingProvider(PendingProvider pendingProvider) {
        this.pendingProvider = pendingProvider;
    }

    public void setOnEditing(Utilities.Callback<Boolean> onEditing) {
        this.onEditing = onEditing;
    }

    public void setOnSeek(Utilities.Callback<Long> onSeek) {
        this.onSeek = onSeek;
    }

    public boolean isEditing() {
        return editing;
    }

    public void setRangeProvider(RangeProvider rangeProvider) {
        this.rangeProvider = rangeProvider;
    }

    /** The neighbour of the current segment (dir: -1 = previous, 1 = next); only neighbours inside the range */
    private StoryCaptions.Segment neighbour(int dir) {
        int at = current == null ? -1 : segments.indexOf(current);
        // Returns null when nothing is current, or when current is no longer in the list, or when
        // the step leaves the list bounds.
        if (at < 0 || at + dir < 0 || at + dir >= segments.size()) return null;
        final StoryCaptions.Segment s = segments.get(at + dir);
        if (rangeProvider != null) {
            final long rs = rangeProvider.getStart(), re = rangeProvider.getEnd();
            // Drops segments wholly before the range start. The end bound applies only when end
            // exceeds start. With range 1000–5000, a segment 4000–6000 is kept, while 5000–6000
            // and 0–1000 are dropped.
            if (s.end <= rs || (re > rs && s.start >= re)) return null;
        }
        return s;
    }

    public CharSequence neighbourText(int dir) {
        final StoryCaptions.Segment s = editing ? neighbour(dir) : null;
        // null means there is no neighbour or editing is off; an empty string means a neighbour
        // exists but has no text.
        return s == null ? null : s.text == null ? "" : s.text;
    }

    /** Edit the previous/next segment: open its text and seek to it */
    public boolean editNeighbour(int dir) {
        final StoryCaptions.Segment s = editing ? neighbour(dir) : null;
        if (s == null) return false;
        current = s;
        settingText = true;
        // Guarded by settingText so the watcher does not mark the new segment edited just for
        // being loaded.
        setText(s.text == null ? "" : s.text);
        settingText = false;
        getEditText().setSelection(getEditText().length());
        // Seeks to the later of segment start and range start: a segment at 800 with range start
        // 1000 seeks to 1000.
        if (onSeek != null) onSeek.run(rangeProvider == null ? s.start : Math.max(s.start, rangeProvider.getStart()));
        return true;
    }

    @Override
    protected void updateHint() {
        final EditTextOutline editText = getEditText();
        if (editText == null) return;
        if (loading && editText.getText().length() <= 0) {
            editText.setHint("\u2026");
            editText.setHintTextColor(0x99ffffff);
        } else {
            editText.setHint(null);
        }
    }

    /** Shows a placeholder hint while no caption text is available yet. */
    public void setLoading(boolean value) {
        if (loading == value) return;
        loading = value;
        updateHint();
    }

    public boolean isLoading() {
        return loading;
    }

    public ArrayList<StoryCaptions.Segment> getSegments() {
        return segments;
    }

    /** Replace all segments */
    public void setSegments(ArrayList<StoryCaptions.Segment> list) {
        // The identity check matters: passing getSegments() back in would otherwise clear the list
        // before copying from it.
        if (list != segments) {
            segments.clear();
            segments.addAll(list);
        }
        // While editing, the segment under edit stays current even if it was removed from the
        // list.
        if (current != null && !segments.contains(current) && !editing) current = null;
        update();
    }

    public void addSegment(long start, long end, CharSequence text, int[] words) {
        final StoryCaptions.Segment segment = new StoryCaptions.Segment();
        segment.start = start;
        segment.end = end;
        segment.text = text;
        segment.words = words;
        // Appended without calling update(), so it appears on the next tick; being last, it loses
        // to any earlier overlapping segment.
        segment.edited = true;
        segments.add(segment);
    }

    public boolean canEdit() {
        // Refreshes current from the playback position first, unless editing already pins it.
        update();
        return current != null;
    }

    /**
     * -1 means unset, so the superclass width is used.
     */
    private float selectionWidth = -1f;

    public void setSelectionWidth(float width) {
        if (selectionWidth == width) return;
        selectionWidth = width;
        updateSelectionView();
    }

    @Override
    protected float getSelectionWidth() {
        return selectionWidth >= 0 ? selectionWidth : super.getSelectionWidth();
    }

    private int maxWidth;

    @Override
    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        super.setMaxWidth(maxWidth);
    }

    /** Available line width (maxWidth minus the horizontal paddings) */
    public float getLineWidth() {
        // Is zero minus paddings until setMaxWidth has been called.
        return maxWidth - getEditText().getPaddingLeft() - getEditText().getPaddingRight();
    }

    @Override
    public void beginEditing() {
        if (!editing) {
            editing = true;
            // Clears word highlighting for the duration of editing; the callback fires only on the
            // false-to-true transition.
            getEditText().setSpokenWords(null);
            if (onEditing != null) onEditing.run(true);
        }
        super.beginEditing();
    }

    @Override
    public void endEditing() {
        super.endEditing();
        if (editing) {
            editing = false;
            if (onEditing != null) onEditing.run(false);
            // Resynchronizes text with playback once editing stops, since update() skips all work
            // while editing.
            update();
        }
    }

    /**
     * Reschedules itself every animation frame and stops once the view is detached.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!isAttachedToWindow()) return;
            update();
            postOnAnimation(this);
        }
    };

    private boolean settingText;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing first keeps a single tick chain alive when the view is reattached.
        removeCallbacks(tick);
        postOnAnimation(tick);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    public void update() {
        // Without a position provider there is no time to match against, so the text stays as it
        // is.
        if (editing || positionProvider == null) return;
        // don't replace the text while the view is being touched
        if (touching) return;
        final long ts = positionProvider.get();
        StoryCaptions.Segment found = null;
        for (int i = 0; i < segments.size(); ++i) {
            final StoryCaptions.Segment s = segments.get(i);
            if (ts >= s.start && ts < s.end) {
                found = s;
                break;
            }
        }
        if (pendingProvider != null) {
            // Loading is shown only when no segment covers the time and the provider reports
            // captions pending there.
            setLoading(found == null && pendingProvider.isPendingAt(ts));
        }
        final CharSequence newText = found == null || found.text == null ? "" : found.text;
        // Text is reset only when the segment changes or its text diverges, which avoids needless
        // relayout every frame.
        if (found != current || !TextUtils.equals(newText, getText())) {
            current = found;
            settingText = true;
            setText(newText);
            settingText = false;
        }
        getEditText().setSpokenWords(found == null ? null : found.words);
        // Spoken time is pushed every tick even when the segment is unchanged, so word
        // highlighting advances.
        getEditText().setSpokenTime(ts);
    }

    public void toMediaEntities(ArrayList<org.telegram.messenger.VideoEditedInfo.MediaEntity> out, int vW, int vH) {
        // Nothing is produced without segments or with a non-positive video size, since geometry
        // is divided by vW and vH.
        if (segments.isEmpty() || vW <= 0 || vH <= 0) return;
        // An offscreen copy of the editor, given the same typeface, size, padding, line limit and
        // max width, measures each segment as it would render.
        EditTextOutline textView = new EditTextOutline(getContext());
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(layoutParams);
        textView.setBackgroundColor(Color.TRANSPARENT);
        textView.setPadding(AndroidUtilities.dp(7), AndroidUtilities.dp(7), AndroidUtilities.dp(7), AndroidUtilities.dp(7));
        Typeface typeface = getTypeface() != null ? getTypeface().getTypeface() : null;
        if (typeface != null) {
            textView.setTypeface(typeface);
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            textView.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
        }
        if (getType() != 3)
            textView.setFrameColor(0xff000000);
        textView.setHorizontallyScrolling(false);
        textView.setMaxLines(MAX_LINES);
        if (maxWidth > 0) textView.setMaxWidth(maxWidth);
        final float cx = getX() + getWidth() / 2f, cy = getY() + getHeight() / 2f;
        final float scale = getScaleX();
        for (int i = 0; i < segments.size(); ++i) {
            final StoryCaptions.Segment s = segments.get(i);
            final String text = s.text == null ? "" : s.text.toString();
            // Blank text and segments with zero or negative duration are skipped.
            if (text.trim().isEmpty() || s.end <= s.start) continue;
            textView.setText(text);
            // Width is capped at maxWidth when it is set; height is unbounded, while the line
            // limit still caps the lines.
            textView.measure(
                maxWidth > 0
                    ? View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST)
                    : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            );
            int w = textView.getMeasuredWidth() + 1, h = textView.getMeasuredHeight();
            if (w <= 0 || h <= 0) continue;
            final VideoEditedInfo.MediaEntity entity = new VideoEditedInfo.MediaEntity();
            entity.type = 11;
            entity.captionStart = s.start;
            entity.captionEnd = s.end;
            entity.captionWords = s.words == null ? null : s.words.clone();
            entity.text = text;
            entity.subType = (byte) getType();
            entity.color = getSwatch().color;
            entity.fontSize = getTextSize();
            entity.textTypeface = getTypeface();
            entity.textAlign = getAlign();
            entity.viewWidth = w;
            entity.viewHeight = h;
            // Sizes and the top-left corner become fractions of the video. With cx 540, w 200,
            // scale 1.5 and vW 1080, width is 300/1080 ≈ 0.278 and x is (540−150)/1080 ≈ 0.361.
            entity.width = (w * scale) / vW;
            entity.height = (h * scale) / vH;
            entity.x = (cx - w * scale / 2f) / vW;
            entity.y = (cy - h * scale / 2f) / vH;
            // The view rotation in degrees becomes negated radians.
            entity.rotation = (float) (-getRotation() * (Math.PI / 180.0));
            // The unscaled box and its center are also stored as video fractions, alongside the
            // scale.
            entity.textViewX = cx / vW;
            entity.textViewY = cy / vH;
            entity.textViewWidth = w / (float) vW;
            entity.textViewHeight = h / (float) vH;
            entity.scale = scale;
            out.add(entity);
        }
    }
}
