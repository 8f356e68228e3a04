/*
 * Builds and runs the chat input's voice recording UI around MediaController's recording. The
 * constructor creates the record button, inserts the transcript panel, trim waveform and status
 * row above inputRow, and listens for recordStateChanged. That notification, a lock and a trim
 * release each run update, which sets every visibility from MediaController's state for this
 * dialog and the screen's own locked and madeWay. The class is also VoiceLiveController's host: it
 * turns live-text results into field text, text messages or AI style runs through the
 * DictationController. onDestroy removes the observer, stops this dialog's recording and releases
 * the transcriber and live controller.
 */
package org.telegram.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.voice.VoiceTextPanel;
import org.telegram.ui.Components.voice.VoiceTranscriber;
import org.telegram.ui.Dictation.DictationAi;
import org.telegram.ui.Dictation.DictationController;
import org.telegram.ui.Dictation.SpeechSettingsActivity;
import org.telegram.ui.VoiceLive.VoiceLiveController;
import org.telegram.ui.VoiceLive.VoiceLiveOverlay;

import java.util.List;

/**
 * The chat input's voice messages: holding the record button records through MediaController,
 * releasing sends, sliding up locks the recording, which then has Delete, Pause / Resume and Send.
 * Paused, the transcript panel shows the take's length (a tap plays it) and its text. The screen
 * is the live text's host: each recorder change syncs VoiceLiveController.
 */
public class ChatVoiceRecorder implements VoiceLiveController.Host, VoiceTextPanel.Delegate, NotificationCenter.NotificationCenterDelegate {

    private final BaseFragment fragment;
    private final long dialogId;
    private final ViewGroup root;
    private final View inputContainer;
    private final ViewGroup inputRow;
    private final EditText editText;
    private final DictationController dictation;
    private final ImageView recordButton;
    private final LinearLayout statusRow;
    private final TextView timeView, hintView, pauseButton;
    private final VoiceTextPanel panel;
    private final VoiceLiveController live;
    private final TrimView trimView;
    /**
     * Input-row children hidden by update during a recording, so they can be shown again when it
     * ends.
     */
    private final java.util.ArrayList<View> madeWay = new java.util.ArrayList<>();
    /**
     * The running transcription, keyed by preview path and trim bounds; update replaces it when
     * the key no longer matches.
     */
    private VoiceTranscriber transcriber;
    /**
     * Set by sliding up; reset by update when the recording ends and by the next down.
     */
    private boolean locked;
    /**
     * Raw Y of the down that started the recording; the slide to lock is measured from it.
     */
    private float downY;

    public ChatVoiceRecorder(BaseFragment fragment, long dialogId, ViewGroup root, LinearLayout contentLayout, ViewGroup inputRow,
                             View inputContainer, EditText editText, DictationController dictation) {
        this.fragment = fragment;
        this.dialogId = dialogId;
        this.root = root;
        this.inputContainer = inputContainer;
        this.inputRow = inputRow;
        this.editText = editText;
        this.dictation = dictation;
        Context context = root.getContext();
        Theme.ResourcesProvider rp = fragment.getResourceProvider();

        recordButton = new ImageView(context);
        recordButton.setImageResource(R.drawable.input_mic_pressed);
        recordButton.setColorFilter(Theme.getColor(Theme.key_chat_messagePanelHint, rp));
        recordButton.setScaleType(ImageView.ScaleType.CENTER);
        recordButton.setContentDescription(LocaleController.getString(R.string.AccDescrVoiceMessage));
        // ChatRoundRecorder.attach replaces this listener and forwards voice-mode touches to
        // onRecordTouch itself.
        recordButton.setOnTouchListener(this::onRecordTouch);

        panel = new VoiceTextPanel(context, rp, this);
        panel.setVisibility(View.GONE);
        // Added at inputRow's index, which places it directly above the row.
        contentLayout.addView(panel, contentLayout.indexOfChild(inputRow), LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 8, 0, 8, 0));

        statusRow = new LinearLayout(context);
        statusRow.setOrientation(LinearLayout.HORIZONTAL);
        statusRow.setGravity(Gravity.CENTER_VERTICAL);
        statusRow.setVisibility(View.GONE);
        timeView = text(context, Theme.key_chat_messagePanelText, null);
        statusRow.addView(timeView, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f, 16, 0, 0, 0));
        hintView = text(context, Theme.key_chat_messagePanelHint, null);
        hintView.setText(LocaleController.getString(R.string.SlideUpToLock));
        statusRow.addView(hintView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, 0, 0, 16, 0));
        // Delete discards the recording (stopRecording false).
        statusRow.addView(text(context, Theme.key_text_RedRegular, v -> MediaController.getInstance().stopRecording(false, null)), LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, 40));
        ((TextView) statusRow.getChildAt(2)).setText(LocaleController.getString(R.string.Delete));
        pauseButton = text(context, Theme.key_chat_messagePanelSend, v -> MediaController.getInstance().toggleRecordingPause());
        statusRow.addView(pauseButton, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, 40));
        // Send attaches the panel's trimmed text only when the panel is shown and ready; otherwise
        // it passes null.
        TextView send = text(context, Theme.key_chat_messagePanelSend, v -> MediaController.getInstance().stopRecording(true, panel.getVisibility() == View.VISIBLE && panel.isReady() ? panel.getText().trim() : null));
        send.setText(LocaleController.getString(R.string.Send));
        statusRow.addView(send, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, 40, 0, 0, 8, 0));
        // Also added at inputRow's index, so it goes between the panel and the row.
        contentLayout.addView(statusRow, contentLayout.indexOfChild(inputRow), LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 40));
        trimView = new TrimView(context);
        trimView.setVisibility(View.GONE);
        // Added at statusRow's index, so the final order is panel, trim waveform, status row,
        // input row.
        contentLayout.addView(trimView, contentLayout.indexOfChild(statusRow), LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 36, 16, 4, 16, 0));

        live = new VoiceLiveController(context, this);
        NotificationCenter.getInstance(fragment.getCurrentAccount()).addObserver(this, NotificationCenter.recordStateChanged);
    }

    /**
     * Only clickable entries get padding and a ripple; plain labels stay bare.
     */
    private TextView text(Context context, int colorKey, View.OnClickListener onClick) {
        TextView view = new TextView(context);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setTextColor(Theme.getColor(colorKey, fragment.getResourceProvider()));
        if (onClick != null) {
            view.setPadding(AndroidUtilities.dp(12), 0, AndroidUtilities.dp(12), 0);
            view.setBackground(Theme.createSelectorDrawable(Theme.getColor(Theme.key_listSelector, fragment.getResourceProvider()), Theme.RIPPLE_MASK_CIRCLE_20DP));
            view.setOnClickListener(onClick);
        }
        return view;
    }

    public View getRecordButton() {
        return recordButton;
    }

    /** Down starts recording (once the microphone is allowed), sliding up locks, up without the lock sends. */
    @SuppressLint("ClickableViewAccessibility")
    boolean onRecordTouch(View v, MotionEvent event) {
        MediaController controller = MediaController.getInstance();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A down during an existing recording is declined, so that recording is not restarted.
            if (controller.isRecordingAudio()) {
                return false;
            }
            Activity activity = fragment.getParentActivity();
            if (activity != null && activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                // Without microphone permission the down only asks (request code 3) and nothing
                // records.
                activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 3);
                return false;
            }
            // Each new hold starts unlocked, and its slide is measured from this down.
            locked = false;
            downY = event.getRawY();
            controller.startRecording(fragment.getCurrentAccount(), dialogId);
            return true;
        }
        // Moves and ups are ignored once locked or when nothing is recording; the locked row's
        // buttons take over.
        if (!controller.isRecordingAudio() || locked) {
            return false;
        }
        // Sliding up more than 57dp locks. Example: at density 2, 57dp is 114 px, so a move from
        // raw Y 1 600 to 1 480 (120 px) locks.
        if (event.getAction() == MotionEvent.ACTION_MOVE && downY - event.getRawY() > AndroidUtilities.dp(57)) {
            locked = true;
            update();
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // Releasing or cancelling before the lock sends the recording as it is.
            controller.stopRecording(true, null);
        }
        return true;
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.recordStateChanged) {
            update();
        }
    }

    private void update() {
        MediaController controller = MediaController.getInstance();
        // Only a recording for this dialog counts; another chat's recording leaves this UI idle.
        boolean recording = controller.isRecordingAudio() && controller.getRecordingDialogId() == dialogId;
        boolean paused = recording && controller.isRecordingPaused();
        statusRow.setVisibility(recording ? View.VISIBLE : View.GONE);
        // INVISIBLE keeps the field's space, so the row keeps its size while the status row shows.
        editText.setVisibility(recording ? View.INVISIBLE : View.VISIBLE);
        // the row's other shown buttons make way for the recording's own, and come back after it
        for (int i = 0; i < inputRow.getChildCount(); i++) {
            View child = inputRow.getChildAt(i);
            // Only visible children are collected, so a button that was already hidden is not
            // shown afterwards. Once GONE, a child is not added again on later updates.
            if (recording && child != inputContainer && child != recordButton && child.getVisibility() == View.VISIBLE) {
                child.setVisibility(View.GONE);
                madeWay.add(child);
            }
        }
        if (!recording) {
            for (View child : madeWay) {
                child.setVisibility(View.VISIBLE);
            }
            madeWay.clear();
            // Clearing the lock here means the next recording starts with the slide hint.
            locked = false;
        }
        long ms = controller.getRecordingDurationMs();
        // Elapsed time with seconds truncated, e.g. 4 900 ms shows 0:04.
        timeView.setText("\u25CF " + AndroidUtilities.formatDuration((int) (ms / 1000), false));
        hintView.setVisibility(recording && !locked ? View.VISIBLE : View.GONE);
        // Children from index 2 on (Delete, Pause/Resume, Send) show only once locked; indexes 0
        // and 1 are the time and the hint.
        for (int i = 2; i < statusRow.getChildCount(); i++) {
            statusRow.getChildAt(i).setVisibility(locked ? View.VISIBLE : View.GONE);
        }
        pauseButton.setText(LocaleController.getString(paused ? R.string.Resume : R.string.Pause));
        trimView.setVisibility(paused ? View.VISIBLE : View.GONE);
        trimView.invalidate();
        if (paused) {
            // When paused, the time shows the kept length instead: a trim of 2 000 to 9 500 ms is
            // 7 500 ms, shown as 0:07.
            ms = controller.getRecordingTrimEndMs() - controller.getRecordingTrimStartMs();
            timeView.setText("\u25CF " + AndroidUtilities.formatDuration((int) (ms / 1000), false));
        }
        // Synced before isFieldActive is read, so the panel decision uses the live text's current
        // state.
        live.sync();
        boolean showPanel = paused && !live.isFieldActive();
        String path = showPanel ? controller.getRecordingPreviewFile().getAbsolutePath() : null;
        // A newly shown panel gets its duration with false; an already shown one gets it with
        // true.
        if (showPanel && panel.getVisibility() != View.VISIBLE) {
            panel.setVisibility(View.VISIBLE);
            panel.setDuration((int) (ms / 1000), false);
        } else if (showPanel) {
            panel.setDuration((int) (ms / 1000), true);
        }
        // the panel's words are those of the kept part: a new trim transcribes again
        if (showPanel && (transcriber == null || !transcriber.getKey().equals(VoiceTranscriber.key(path, controller.getRecordingTrimStartMs(), controller.getRecordingTrimEndMs())))) {
            if (transcriber != null) {
                transcriber.cancel();
            }
            panel.setTranscribing();
            // Partial results are ignored; only onDone puts text in the panel.
            transcriber = new VoiceTranscriber(root.getContext(), path, controller.getRecordingTrimStartMs(), controller.getRecordingTrimEndMs(), new VoiceTranscriber.Callback() {
                @Override public void onPartial(String text) { }
                @Override public void onDone(String text, boolean real) { panel.setTranscript(text, true); }
            });
            transcriber.start();
        } else if (!showPanel && panel.getVisibility() == View.VISIBLE) {
            panel.setVisibility(View.GONE);
            if (transcriber != null) {
                transcriber.cancel();
                transcriber = null;
            }
        }
        panel.invalidate();
    }

    public void onDestroy() {
        NotificationCenter.getInstance(fragment.getCurrentAccount()).removeObserver(this, NotificationCenter.recordStateChanged);
        // Only this dialog's recording is stopped; another chat's recording is left running.
        if (MediaController.getInstance().getRecordingDialogId() == dialogId) {
            MediaController.getInstance().stopRecording(false, null);
        }
        if (transcriber != null) {
            transcriber.cancel();
            transcriber = null;
        }
        live.onDestroy();
    }

    // VoiceTextPanel.Delegate

    @Override public float getVisibleTop(View v) { return Float.NaN; }
    @Override public void onTextChanged() { }
    /**
     * Tapping the panel's tag toggles preview playback of the recording.
     */
    @Override public void onTagClick() { MediaController.getInstance().toggleRecordingPreview(); }
    @Override public boolean isAudioPlaying() { return MediaController.getInstance().isRecordingPreviewPlaying(); }

    // VoiceLiveController.Host

    @Override public int getCurrentAccount() { return fragment.getCurrentAccount(); }
    @Override public long getDialogId() { return dialogId; }
    @Override public Theme.ResourcesProvider getResourcesProvider() { return fragment.getResourceProvider(); }
    @Override public ViewGroup getRoot() { return root; }
    /** The live text goes over the whole screen, so it shows on the input bubble. */
    @Override public View getComposerChild() { return null; }
    @Override public int getAccentColor() { return Theme.getColor(Theme.key_chat_messagePanelSend, fragment.getResourceProvider()); }
    @Override public float getFieldTextSize() { return editText.getTextSize(); }
    @Override public boolean isRecordLocked() { return locked; }
    /**
     * A voice draft is any recording of this dialog, running or paused; isRecordingVoice and
     * isVoicePaused split it by isRecordingNow.
     */
    @Override public boolean hasVoiceDraft() { return MediaController.getInstance().getRecordingDialogId() == dialogId; }
    @Override public boolean isRecordingVoice() { return hasVoiceDraft() && MediaController.getInstance().isRecordingNow(); }
    @Override public boolean isVoicePaused() { return hasVoiceDraft() && !MediaController.getInstance().isRecordingNow(); }
    @Override public Object enhanceStyle() { return DictationAi.ENHANCE; }
    /**
     * Objects that are not DictationAi.Style have no title.
     */
    @Override public String styleTitle(Object style) { return style instanceof DictationAi.Style ? ((DictationAi.Style) style).title() : null; }
    @Override public void openSpeechSettings() { fragment.presentFragment(new SpeechSettingsActivity()); }

    @Override
    public float getInputTopInRoot() {
        RectF rect = new RectF();
        // The input's top in root coordinates; if the container is not attached, the root's height
        // is returned instead.
        return frameInRoot(inputContainer, rect) ? rect.top : root.getHeight();
    }

    @Override
    public boolean getFieldFrame(RectF out, boolean paused) {
        // A frame is given only while this dialog has a voice draft.
        return hasVoiceDraft() && frameInRoot(inputContainer, out);
    }

    @Override
    public boolean getFieldTextRect(RectF out) {
        return frameInRoot(editText, out);
    }

    /**
     * Subtracting both window positions gives root coordinates: a view at window (40, 900) with
     * root at (0, 100) maps to (40, 800). The return value is whether the view is attached; out is
     * filled either way.
     */
    private boolean frameInRoot(View view, RectF out) {
        int[] a = new int[2], b = new int[2];
        view.getLocationInWindow(a);
        root.getLocationInWindow(b);
        out.set(a[0] - b[0], a[1] - b[1], a[0] - b[0] + view.getWidth(), a[1] - b[1] + view.getHeight());
        return view.isAttachedToWindow();
    }

    /** The words go into the message field and the recording is dropped. */
    @Override
    public void applyEdit(String text, long delayMs) {
        // The recording is discarded before the text replaces the field, with the cursor placed at
        // the end.
        MediaController.getInstance().stopRecording(false, null);
        editText.setText(text);
        editText.setSelection(editText.length());
    }

    @Override
    public void applyEditWithStyle(String text, long delayMs, Object style) {
        applyEdit(text, delayMs);
    }

    /** The words are sent as a text message instead of the recording. */
    @Override
    public void applySend(String text, long delayMs) {
        MediaController.getInstance().stopRecording(false, null);
        // Sends the words as a text message after discarding the recording.
        MessagesController.getInstance(fragment.getCurrentAccount()).sendMessage(text, dialogId);
    }

    @Override
    public void showAiStylesMenu(VoiceLiveOverlay anchor, Utilities.Callback<Object> onStylePicked) {
        // The styles menu is anchored on the live overlay.
        dictation.showStylesMenu(root, anchor, null, onStylePicked::run, null);
    }

    /** The field's chevron: the dictation island's styles, anchored on the input. */
    @Override
    public void showFieldStylesMenu(org.telegram.ui.VoiceLive.VoiceFieldOverlay field, Utilities.Callback<Object> onPick) {
        dictation.showStylesMenu(root, inputContainer, null, onPick::run, null);
    }

    @Override
    public void runAiStyle(Object style, String text, Utilities.Callback<String> onResult) {
        // style comes from the styles menus or enhanceStyle and is cast to DictationAi.Style.
        dictation.runStyle((DictationAi.Style) style, text, onResult);
    }

    @Override
    public void showLanguageMenu(VoiceLiveOverlay anchor, List<CharSequence> names, int checked, List<VoiceLiveController.LangVariants> variants, Utilities.Callback<Integer> onPick) {
        android.widget.PopupMenu menu = new android.widget.PopupMenu(root.getContext(), anchor);
        for (int i = 0; i < names.size(); i++) {
            // Item ids are list indexes, so onPick gets the index back; the item at checked gets
            // the check mark.
            menu.getMenu().add(0, i, i, names.get(i)).setCheckable(true).setChecked(i == checked);
        }
        menu.setOnMenuItemClickListener(item -> {
            onPick.run(item.getItemId());
            return true;
        });
        menu.show();
    }

    /** The live text's languages, then the speech settings. */
    @Override
    public void showFieldLanguageMenu(org.telegram.ui.VoiceLive.VoiceFieldOverlay f, List<CharSequence> names, int checked,
                                      List<VoiceLiveController.LangVariants> variants, Utilities.Callback<Integer> onPick, Runnable onSettings) {
        android.widget.PopupMenu menu = new android.widget.PopupMenu(root.getContext(), inputContainer);
        for (int i = 0; i < names.size(); i++) {
            menu.getMenu().add(0, i, i, names.get(i)).setCheckable(true).setChecked(i == checked);
        }
        // One extra item after the languages, with id names.size(), opens the speech settings
        // instead of picking a language.
        menu.getMenu().add(0, names.size(), names.size(), LocaleController.getString(R.string.SpeechToTextPageTitle));
        menu.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == names.size()) {
                onSettings.run();
            } else {
                onPick.run(item.getItemId());
            }
            return true;
        });
        menu.show();
    }

    @Override
    public void pauseRecording() {
        // Pauses only a running recording, so this call never resumes a paused one.
        if (MediaController.getInstance().isRecordingNow()) {
            MediaController.getInstance().toggleRecordingPause();
        }
    }

    /** The paused recording's fractions kept by the trim: [left, right, dragging]. */
    @Override
    public boolean getTrim(float[] out) {
        MediaController controller = MediaController.getInstance();
        long total = controller.getRecordingDurationMs();
        // No trim unless a recording is paused and has a positive length.
        if (!controller.isRecordingPaused() || total <= 0) {
            return false;
        }
        // During a drag, the view's unsaved fractions are reported, with out[2] set to 1.
        // Otherwise the saved trim is reported as fractions: a 10 000 ms take trimmed to 1 000 to
        // 8 000 ms gives 0.1, 0.8, 0.
        out[0] = trimView.dragging != 0 ? trimView.left : controller.getRecordingTrimStartMs() / (float) total;
        out[1] = trimView.dragging != 0 ? trimView.right : controller.getRecordingTrimEndMs() / (float) total;
        out[2] = trimView.dragging != 0 ? 1 : 0;
        return true;
    }

    /** The paused recording's waveform with two handles; the part between them is what is kept. */
    private class TrimView extends View {

        private final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        /**
         * Fractions of the recording. Outside a drag, onDraw reloads them from MediaController's
         * saved trim.
         */
        float left, right = 1;
        int dragging;

        TrimView(Context context) {
            super(context);
            setContentDescription(LocaleController.getString(R.string.AccDescrVoiceTrim));
        }

        private float handle() {
            return AndroidUtilities.dp(8);
        }

        @Override
        protected void onDraw(android.graphics.Canvas canvas) {
            MediaController controller = MediaController.getInstance();
            long total = Math.max(1, controller.getRecordingDurationMs());
            // Outside a drag the handles follow the saved trim; during a drag the local values are
            // kept.
            if (dragging == 0) {
                left = controller.getRecordingTrimStartMs() / (float) total;
                right = controller.getRecordingTrimEndMs() / (float) total;
            }
            float h = handle(), w = getWidth() - 2 * h, l = h + left * w, r = h + right * w;
            int accent = getAccentColor(), hint = Theme.getColor(Theme.key_chat_messagePanelHint, fragment.getResourceProvider());
            byte[] wave = controller.getRecordingWaveform();
            // One bar per 4dp of track. Each bar samples the waveform at an evenly spaced index:
            // 100 samples over 50 bars uses samples 0, 2, 4 and so on.
            int bars = (int) (w / AndroidUtilities.dp(4));
            for (int i = 0; i < bars; i++) {
                // Only the low five bits are used, giving a peak from 0 to 31.
                int peak = wave == null || wave.length == 0 ? 0 : wave[i * wave.length / bars] & 31;
                // The bar height is proportional to the peak within the height minus 12dp, but
                // never less than 2dp.
                float x = h + (i + 0.5f) * w / bars, bh = Math.max(AndroidUtilities.dp(2), peak / 31f * (getHeight() - AndroidUtilities.dp(12)));
                // Bars between the handles use the accent color; the rest use the hint color.
                paint.setColor(x >= l && x <= r ? accent : hint);
                rect.set(x - AndroidUtilities.dp(1), (getHeight() - bh) / 2, x + AndroidUtilities.dp(1), (getHeight() + bh) / 2);
                canvas.drawRoundRect(rect, AndroidUtilities.dp(1), AndroidUtilities.dp(1), paint);
            }
            paint.setColor(accent);
            paint.setStyle(android.graphics.Paint.Style.STROKE);
            paint.setStrokeWidth(AndroidUtilities.dp(2));
            // Draws an accent outline around the kept part, then the two filled handles outside
            // it.
            rect.set(l, AndroidUtilities.dp(1), r, getHeight() - AndroidUtilities.dp(1));
            canvas.drawRoundRect(rect, AndroidUtilities.dp(6), AndroidUtilities.dp(6), paint);
            paint.setStyle(android.graphics.Paint.Style.FILL);
            rect.set(l - h, 0, l, getHeight());
            canvas.drawRoundRect(rect, AndroidUtilities.dp(4), AndroidUtilities.dp(4), paint);
            rect.set(r, 0, r + h, getHeight());
            canvas.drawRoundRect(rect, AndroidUtilities.dp(4), AndroidUtilities.dp(4), paint);
        }

        /** Down takes the nearer handle, moving drags it, up trims the recording to the handles. */
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            MediaController controller = MediaController.getInstance();
            long total = controller.getRecordingDurationMs();
            float w = getWidth() - 2 * handle(), f = Math.max(0, Math.min(1, (event.getX() - handle()) / w));
            // Minimum kept length is 700 ms, as a fraction; a recording of 700 ms or less gives 1
            // and holds the handles apart at full length.
            float min = Math.min(1, 700f / Math.max(1, total));
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                dragging = f >= (left + right) / 2 ? 2 : 1;
            } else if (dragging != 0 && event.getAction() == MotionEvent.ACTION_MOVE) {
                if (dragging == 1) {
                    left = Math.min(f, right - min);
                } else {
                    right = Math.max(f, left + min);
                }
            } else if (dragging != 0 && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)) {
                dragging = 0;
                // Release saves the trim in milliseconds and runs update, which refreshes the
                // time, the panel duration and, through the transcriber key, the transcript.
                // Example: a 20 000 ms recording with handles at 0.25 and 0.5 saves 5 000 to 10
                // 000 ms.
                controller.setRecordingTrim((long) (left * total), (long) (right * total));
                update();
            }
            invalidate();
            return true;
        }
    }
}
