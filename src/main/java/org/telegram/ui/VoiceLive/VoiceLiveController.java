/*
 * Runs live speech-to-text alongside voice-message recording in a chat. Recorder PCM reaches
 * onPcm, is resampled to 16 kHz and pushed into a DictationAudio buffer that a DictationRecognizer
 * reads. The recognized text goes either to a floating VoiceLiveOverlay or, in field mode, to a
 * VoiceFieldOverlay built from timed words that can be trimmed, edited in place or restyled.
 * sync(), called by the host and by a 250 ms watchdog, moves the state machine to follow the
 * recorder: recording starts buffering, locking goes live, and a host-side pause moves a field
 * session to PAUSED. dispose returns to IDLE. A paused field can be saved per account and dialog
 * in a static map and restored by sync when the chat shows the draft again.
 */
package org.telegram.ui.VoiceLive;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.VoiceLiveTap;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeBind;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;
import org.telegram.ui.Dictation.DictationAsr;
import org.telegram.ui.Dictation.DictationAudio;
import org.telegram.ui.Dictation.DictationController;
import org.telegram.ui.Dictation.DictationRecognizer;

/**
 * The controller is also a recognizer Listener, but each recognizer is built with a
 * SessionListener that filters out stale sessions before forwarding to these methods.
 */
public class VoiceLiveController implements DictationRecognizer.Listener, VoiceLiveTap.Sink, VoiceLiveOverlay.Delegate {

    private static final boolean FLY = false;

    // Controller states.
    private static final int IDLE = 0, BUFFERING = 1, LIVE = 2, REVIEW = 3, PAUSED = 4;

    // 16 kHz mono 16-bit PCM.
    private static final int BYTES_PER_MS = 32;
    // Recognition lag subtracted from the read position when timing new words.
    private static final long REC_DELAY_MS = 350L;

    /** Everything the chat screen provides to the controller. */
    public interface Host {
        int getCurrentAccount();
        long getDialogId();

        Theme.ResourcesProvider getResourcesProvider();

        ViewGroup getRoot();

        View getComposerChild();

        float getInputTopInRoot();

        /**
         * A negative value is returned when the host has no pause control position to give.
         */
        default float getPauseCenterYInRoot() { return -1; }

        int getAccentColor();

        default int getCaretColor() { return getAccentColor(); }

        /**
         * The callers pass the result of flyToField as the delay, and that result is 0.
         */
        void applyEdit(String text, long delayMs);

        void applyEditWithStyle(String text, long delayMs, Object style);

        void applySend(String text, long delayMs);

        /**
         * handOff is given the field overlay so that the preview can take it over. That runnable
         * disposes the controller without hiding the overlay at once.
         */
        default void showSendPreview(String text, Runnable handOff, VoiceFieldOverlay field) {}

        default Drawable getEffectEmoji() { return null; }

        /**
         * The callback receives the chosen style object, which is later passed back to styleTitle,
         * styleIcon and runAiStyle.
         */
        void showAiStylesMenu(VoiceLiveOverlay anchor, Utilities.Callback<Object> onStylePicked);

        /**
         * The result arrives through the callback. A null or blank result leaves the current text
         * unchanged in both review and field styling.
         */
        void runAiStyle(Object style, String text, Utilities.Callback<String> onResult);

        default boolean isVoicePaused() { return false; }

        boolean getFieldTextRect(RectF out);

        default Drawable styleIcon(Object style) { return null; }

        default String styleTitle(Object style) { return null; }

        default boolean getFieldFrame(RectF out, boolean paused) { return false; }

        /**
         * The field overlay's delegate forwards to this method, so a null return leaves glass
         * creation to whatever the overlay does with null.
         */
        default BlurredBackgroundDrawable createGlass(View owner) { return null; }

        default boolean isChatCovered() { return false; }

        default float getScrimDim() { return 0; }

        /** Fills out with [left, right, dragging > 0.5]; false when there is no trim. */
        default boolean getTrim(float[] out) { return false; }

        /**
         * The controller passes NaN with 0 to hide the line. Otherwise it passes a y coordinate in
         * root coordinates plus a fade factor.
         */
        default void setFieldMicLine(float centerYInRoot, float k) {}
        default void setFieldMicFade(float a) {}
        default int fieldIconColor() { return 0; }
        default boolean fieldIconPlus() { return false; }

        default void showFieldStylesMenu(VoiceFieldOverlay field, Utilities.Callback<Object> onPick) {}

        /**
         * fieldRestyle ignores a null style, so the default makes the enhance action do nothing.
         */
        default Object enhanceStyle() { return null; }
        default boolean enhanceAllowed() { return true; }

        float getFieldTextSize();

        default void showFieldLanguageMenu(VoiceFieldOverlay f, List<CharSequence> names, int checked,
                List<LangVariants> variants, Utilities.Callback<Integer> onPick, Runnable onSettings) {}

        void showLanguageMenu(VoiceLiveOverlay anchor, List<CharSequence> names, int checked,
                List<LangVariants> variants, Utilities.Callback<Integer> onPick);

        void openSpeechSettings();

        /**
         * Called when review starts and when speech settings are opened from a live session. The
         * controller then waits for sync to see the new recorder state.
         */
        void pauseRecording();

        boolean isRecordLocked();

        boolean isRecordingVoice();

        boolean hasVoiceDraft();
    }

    private final Context context;
    private final Host host;

    private VoiceLiveOverlay overlay;
    /**
     * This is the session whose words, level, language and detection callbacks are currently
     * accepted. Callbacks from any other recognizer are dropped unless it is finishing.
     */
    private DictationRecognizer recognizer;
    // The recognizer that is draining its final words after a pause.
    private DictationRecognizer finishing;
    private boolean recognizerDone;
    /**
     * A buffer fed from onPcm and handed to the recognizer with useExternalAudio. It is replaced
     * on each prepare and resume, and set to null on pause and stop.
     */
    private DictationAudio audio;
    private VoiceLiveResampler resampler;
    private int state = IDLE;
    /**
     * The current text in either mode. In field mode, pushWords rebuilds it from the words, or the
     * edit view's TextWatcher sets it. Send, edit and style actions read it trimmed.
     */
    private String text = "";
    /**
     * Lines for the detected-language display, or the NO_VERDICT placeholder until the first
     * detection arrives. It stays null when detection display is off.
     */
    private String[] detected;
    /**
     * Used only to log how long buffering lasted before lock.
     */
    private long preparedAt, liveAt;

    /**
     * The first draft check runs 400 ms after review starts, and later checks run every 300 ms.
     */
    private static final long REVIEW_WATCHDOG_MS = 400;
    /**
     * The text from before the first style in this review. Each later style is applied to this
     * text again rather than to the last styled result, and revert returns to it.
     */
    private String beforeStyle;
    /**
     * Raised on each style request, so only the newest request's result is applied.
     */
    private int reviewSeq;
    /**
     * Review is not followed by sync, so this polling loop ends review by disposing once the host
     * no longer has a voice draft. It stops itself when the state leaves REVIEW.
     */
    private final Runnable reviewWatch = new Runnable() {
        @Override public void run() {
            if (state != REVIEW) return;
            if (!host.hasVoiceDraft()) { dispose("draft gone"); return; }
            AndroidUtilities.runOnUIThread(this, 300);
        }
    };

    private VoiceFieldOverlay fieldOverlay;
    /**
     * Fixed in prepare from VoiceLive.isFieldMode() and set by restorePaused. A mode change during
     * a session does not switch between the overlay and the field.
     */
    private boolean field;
    // Words of the running recognizer session, not yet committed to words.
    private final ArrayList<Word> sess = new ArrayList<>();
    // Committed words of finished sessions.
    private final ArrayList<Word> words = new ArrayList<>();

    // Text that replaced the recognized words (edited or styled), plus the number of words it covers.
    private String frozen;
    /**
     * An index into allWords(). Words from this index onward are appended after frozen, so
     * recognition that goes on after an edit or style is not lost.
     */
    private int frozenBase;

    /**
     * Written in onPcm and read by tapCheck and the log lines. They are reset in prepare.
     */
    private volatile long tapBytesIn, tapBytesOut;
    private volatile int tapChunks, tapRate, tapSource;
    private volatile boolean tapWarnedRate;
    /**
     * Static, so the resampler self-test is logged once per process rather than once per session.
     */
    private static boolean selfTested;

    private EditTextBoldCursor editView;
    /**
     * The last dim value applied to the edit view. Changes under 0.002 are ignored to avoid
     * rebuilding its layer paint.
     */
    private float editDim;
    /**
     * editWordsBase is the first word index written into the edit view's recognized tail, and
     * lastAllSize is the word count at the last push. tailStart is the char offset where that tail
     * begins.
     */
    private int editWordsBase, lastAllSize, tailStart;
    /**
     * The tail last written by pushToEdit. It is compared with the edit text to find out whether
     * the user changed the end of the text.
     */
    private String lastTail = "";
    /**
     * Reused buffers for window locations in placeEdit.
     */
    private final int[] locA = new int[2], locB = new int[2];
    private boolean trimming;
    /**
     * The trim handles as fractions of totalMs. dragL0 and dragR0 hold the handles as they were
     * when the current drag began.
     */
    private float trimL = 0, trimR = 1, dragL0 = 0, dragR0 = 1;
    private final float[] trimTmp = new float[3];

    /**
     * The start of the running session on the recording timeline. It is 0 after prepare, the
     * paused length after a plain resume, or the kept length after a trimmed resume.
     */
    private long segBaseMs;
    /**
     * The length of the recording when it was paused, made by adding segBaseMs to the buffered
     * audio length. cutFlags turns the trim fractions into milliseconds against it.
     */
    private long totalMs;
    private String fieldLanguage;
    /**
     * Static and keyed by snapKey(), so a paused field outlives this controller and can be
     * restored by another instance for the same account and dialog.
     */
    private static final HashMap<String, Snap> SAVED = new HashMap<>();

    /**
     * The field text from before the first style. styleSrcFrozen records whether that text was
     * frozen, so revert can bring it back the same way. styling blocks a second style request
     * while one is running.
     */
    private String styleSrc;
    private boolean styleSrcFrozen, styling;

    // Polls the host's trim handles while the field is paused.
    private final Runnable trimPoll = new Runnable() {
        // Runs every 50 ms for as long as the state is PAUSED. It stops on its own once the state
        // changes, and resumeField and dispose also cancel it.
        @Override public void run() {
            if (state != PAUSED) return;
            if (host.getTrim(trimTmp)) {
                float l = trimTmp[0], r = trimTmp[1];
                boolean t = trimTmp[2] > 0.5f;
                // Changes under 0.0005 of the recording are ignored. That keeps tiny handle jitter
                // from rebuilding the words 20 times a second.
                if (Math.abs(l - trimL) > 0.0005f || Math.abs(r - trimR) > 0.0005f
                        || t != trimming) {
                    // The handles are saved at the start of a drag, so pushWords can hide words
                    // that were already cut before this drag.
                    if (t && !trimming) { dragL0 = trimL; dragR0 = trimR; }
                    if (t != trimming) FileLog.d("VoiceLive: field: trim "
                            + (t ? "drag" : "release") + " l=" + l + " r=" + r
                            + " total=" + totalMs + " frozen=" + (frozen != null));
                    trimL = l;
                    trimR = r;
                    trimming = t;
                    pushWords();
                    // After release the trim is only shown and logged. The words themselves are
                    // removed only when recording resumes.
                    if (!t) {
                        int c = 0;
                        for (boolean b : cutFlags(allWords())) if (b) c++;
                        FileLog.d("VoiceLive: field: trim applied, "
                                + c + " of " + allWords().size() + " words cut, text "
                                + text.length() + " chars");
                    }
                }
            }
            AndroidUtilities.runOnUIThread(this, 50);
        }
    };

    /**
     * Calls sync every 250 ms while the state is not IDLE, so the controller follows recorder
     * changes even when the host does not call sync itself.
     */
    private final Runnable watchdog = new Runnable() {
        @Override public void run() {
            if (state == IDLE) return;
            sync();
            if (state != IDLE) AndroidUtilities.runOnUIThread(this, 250);
        }
    };

    // Reports once, after the lock, whether the recorder tap delivers PCM.
    private final Runnable tapCheck = () -> {
        if (state != LIVE) return;
        if (tapChunks == 0) {
            FileLog.w("VoiceLive: SELF-CHECK FAILED: no PCM from the recorder tap 1.5 s after lock"
                    + " (neither MediaController nor AudioCapture fed it)");
            return;
        }
        FileLog.d("VoiceLive: self-check ok: chunks=" + tapChunks
                + " in=" + tapBytesIn + "B out=" + tapBytesOut + "B (ratio "
                + (tapBytesOut > 0 ? String.format(Locale.US, "%.2f", (double) tapBytesIn / tapBytesOut) : "-")
                + ", expect 3.00 at 48 kHz)"
                + " source=" + sourceName(tapSource));
    };

    /**
     * Registered with DictationAsr while live, so the download-progress placeholder refreshes as
     * model downloads move on.
     */
    private final Runnable downloadsChanged = () -> {
        if (state == LIVE) updatePlaceholder();
    };

    public VoiceFieldOverlay getFieldOverlay() { return fieldOverlay; }

    public VoiceLiveController(Context context, Host host) {
        this.context = context;
        this.host = host;
    }

    /**
     * Overlay mode only. In field mode the field counterpart below is used instead.
     */
    public boolean isLive() { return (state == LIVE || state == REVIEW) && !field; }
    public boolean isFieldActive() { return field && (state == LIVE || state == PAUSED); }
    public boolean isReview() { return state == REVIEW; }

    @Override
    public void onRevertClick() {
        // This works only while review is running and a style has been applied since review began.
        if (state != REVIEW || overlay == null || beforeStyle == null) return;
        FileLog.d("VoiceLive: review: back to the text before the style");
        text = beforeStyle;
        beforeStyle = null;
        overlay.setStyleIcon(null);
        overlay.setStyleLabel(null);
        overlay.rebuildTo(text);
    }

    /** Pauses the voice and restyles the text in the overlay. */
    private void enterReview(@Nullable Object style) {
        String src = text.trim();
        if (src.isEmpty() || overlay == null) return;
        // The watchdog is cancelled because sync ignores REVIEW. Only reviewWatch keeps running in
        // this state.
        AndroidUtilities.cancelRunOnUIThread(watchdog);
        AndroidUtilities.cancelRunOnUIThread(tapCheck);
        stopAudio();
        state = REVIEW;
        FileLog.d("VoiceLive: review: voice paused, restyling " + src.length() + " chars");
        overlay.setListening(false);
        host.pauseRecording();
        // Set only on the first style, so picking a second style restyles the original dictated
        // text rather than the first style's output.
        if (beforeStyle == null) beforeStyle = src;
        overlay.setStyleLabel(host.styleTitle(style));
        overlay.setStyleIcon(host.styleIcon(style));
        overlay.setReview(true);
        overlay.setBusy(true);
        // The result is dropped if review has ended or a newer style was picked by the time it arrives.
        final int seq = ++reviewSeq;
        // The original text is sent, not the current text. This is what keeps styles from
        // stacking.
        host.runAiStyle(style, beforeStyle, result -> {
            if (state != REVIEW || overlay == null || seq != reviewSeq) return;
            overlay.setBusy(false);
            if (result == null || result.trim().isEmpty()) return;
            text = result;
            overlay.rebuildTo(result);
        });
        // Restarts the draft polling, so a second style does not leave two polling loops running.
        AndroidUtilities.cancelRunOnUIThread(reviewWatch);
        AndroidUtilities.runOnUIThread(reviewWatch, REVIEW_WATCHDOG_MS);
    }

    /** Brings the controller in line with the recorder's state. */
    public void sync() {
        if (state == REVIEW) return;
        // A restore happens only when field mode is on, the recorder is idle and the host still
        // has a draft, which means the user came back to a paused recording.
        if (state == IDLE && VoiceLive.isFieldMode() && !host.isRecordingVoice() && host.hasVoiceDraft()) {
            Snap sn = SAVED.get(snapKey());
            if (sn != null) {
                restorePaused(sn);
                return;
            }
        }
        // This branch comes before the availability check, so a paused field is kept even while
        // VoiceLive reports the dialog as unavailable.
        if (state == PAUSED) {
            if (host.isRecordingVoice()) resumeField();
            else if (!host.hasVoiceDraft()) dispose("draft gone");
            return;
        }
        if (!VoiceLive.isAvailable(host.getDialogId())) {
            if (state != IDLE) dispose("unavailable");
            return;
        }
        if (!host.isRecordingVoice()) {
            if (field && state == LIVE && host.isVoicePaused() && host.hasVoiceDraft()) {
                enterPaused();
                return;
            }
            if (state != IDLE) dispose("not recording");
            return;
        }
        // Both steps can run in one call, so a recording that is already locked when first seen
        // goes straight from IDLE to LIVE.
        if (state == IDLE) prepare();
        if (state == BUFFERING && host.isRecordLocked()) goLive();
    }

    /**
     * Resets all per-session state and starts buffering recorder PCM before the lock, so speech
     * from before the lock is already in the buffer when recognition starts.
     */
    private void prepare() {
        if (!selfTested) {
            selfTested = true;
            FileLog.d("VoiceLive: resampler self-test (expect 1000Hz≈0dB, 12000Hz<-50dB): "
                    + VoiceLiveResampler.selfTest());
        }
        // The audio buffer and resampler are created before the sink is registered. onPcm returns
        // early while either one is null.
        audio = DictationAudio.external();
        resampler = new VoiceLiveResampler();
        tapBytesOut = tapBytesIn = 0;
        tapChunks = tapRate = tapSource = 0;
        tapWarnedRate = false;
        text = "";
        recognizerDone = false;
        field = VoiceLive.isFieldMode();
        words.clear();
        sess.clear();
        segBaseMs = 0;
        trimL = 0;
        trimR = 1;
        trimming = false;
        preparedAt = SystemClock.elapsedRealtime();
        state = BUFFERING;
        VoiceLiveTap.setSink(this);
        AndroidUtilities.cancelRunOnUIThread(watchdog);
        AndroidUtilities.runOnUIThread(watchdog, 250);
        FileLog.d("VoiceLive: buffering: recorder tap on");
    }

    /**
     * For example, 96000 buffered bytes log as 3000 ms. That audio sits in the same DictationAudio
     * the new recognizer is given.
     */
    private void goLive() {
        state = LIVE;
        fieldLanguage = null;
        liveAt = SystemClock.elapsedRealtime();
        FileLog.d("VoiceLive: locked → live: buffered " + audio.size() * 1000L / 32000L
                + " ms, chunks=" + tapChunks + " rate=" + tapRate
                + " source=" + sourceName(tapSource) + " (" + (liveAt - preparedAt) + " ms since start)");
        startRecognizer();
        if (field) {
            showField();
        } else {
            showOverlay();
        }
        // The recognizer may already have replaced detected with its first result, so it is pushed
        // to whichever overlay was just shown.
        if (overlay != null) overlay.setDetected(detected);
        if (fieldOverlay != null) fieldOverlay.setDetected(detected);
        if (fieldOverlay != null && field && fieldLanguage != null)
            fieldOverlay.setLanguage(fieldLanguage);
        applySingleLanguage();
        // Removed before it is added, so a second goLive or resume does not register the listener
        // twice.
        DictationAsr.removeListener(downloadsChanged);
        DictationAsr.addListener(downloadsChanged);
        updatePlaceholder();
        AndroidUtilities.runOnUIThread(tapCheck, 1500);
    }

    /**
     * A fresh recognizer and listener are made for each session. The old recognizer's later
     * callbacks fail the identity checks against recognizer.
     */
    private void startRecognizer() {
        detected = DictationAsr.isShowDetected() ? DictationController.NO_VERDICT : null;
        if (overlay != null) overlay.setDetected(detected);
        if (fieldOverlay != null) fieldOverlay.setDetected(detected);
        SessionListener l = new SessionListener();
        DictationRecognizer r = new DictationRecognizer(
                context,
                host.getCurrentAccount(),
                host.getDialogId(),
                false,
                l
        );
        // Assigned after construction because the recognizer needs the listener first. Until this
        // runs, session is null and every identity check fails.
        l.session = r;
        recognizer = r;
        r.useExternalAudio(audio);
        r.start();
    }

    /** Forwards one recognizer's callbacks, tagged with that recognizer. */
    private final class SessionListener implements DictationRecognizer.Listener {
        DictationRecognizer session;
        @Override public void onLevel(float level) {
            if (session == recognizer) VoiceLiveController.this.onLevel(level);
        }
        /**
         * Text callbacks are passed on for both the current and the finishing recognizer.
         * onSessionText filters them.
         */
        @Override public void onText(String full) {
            onSessionText(session, full, -1);
        }
        @Override public void onText(String full, int stableChars) {
            onSessionText(session, full, stableChars);
        }
        @Override public void onLanguage(String language) {
            if (session == recognizer) VoiceLiveController.this.onLanguage(language);
        }
        @Override public void onDetected(String[] shortNames, float[] percents, int speechFrames) {
            if (session != recognizer) return;
            detected = DictationController.detectedLines(shortNames, percents, speechFrames);
            if (overlay != null) overlay.setDetected(detected);
            if (fieldOverlay != null) fieldOverlay.setDetected(detected);
        }
        @Override public void onStopped(String full, String error) {
            onSessionStopped(session, full, error);
        }
    }

    /**
     * Overlay mode takes the full text as it is. Field mode keeps text from the finishing
     * recognizer while PAUSED, so its final words still show up.
     */
    private void onSessionText(DictationRecognizer from, String full, int stable) {
        if (from != recognizer && from != finishing) return;
        if (!field) { onText(full, stable); return; }
        if (state != LIVE && state != PAUSED) return;
        updateSession(from, full);
        pushWords();
    }

    /**
     * In field mode, the stop of a finishing recognizer commits its words. A stop of the current
     * recognizer means it ended on its own: audio is dropped and its words are committed, but the
     * state stays LIVE with no recognizer until the field pauses and resumes.
     */
    private void onSessionStopped(DictationRecognizer from, String full, String error) {
        if (!field) {
            if (from == recognizer) onStopped(full, error);
            return;
        }
        if (from == finishing) {
            finishing = null;
            if (full != null && !full.isEmpty()) updateSession(from, full);
            commitSession();
            FileLog.d("VoiceLive: field: final words in (" + words.size() + " words)");
            pushWords();
            return;
        }
        if (from != recognizer) return;
        FileLog.d("VoiceLive: field: recogniser ended by itself error=" + error);
        if (full != null && !full.isEmpty()) updateSession(from, full);
        recognizer = null;
        VoiceLiveTap.clearSink(this);
        audio = null;
        resampler = null;
        commitSession();
        pushWords();
    }

    /** Maps the session's current text onto sess, with a time for each word. */
    private void updateSession(DictationRecognizer from, String full) {
        String[] tok = full == null ? new String[0] : full.trim().split("\\s+");
        int n = 0;
        for (String t : tok) if (!t.isEmpty()) n++;
        int pos = from.feedPosition();
        // Uses the recognizer's read position when it reports one. Otherwise it uses everything
        // buffered so far.
        long feedMs = pos >= 0
                ? pos / BYTES_PER_MS
                : (audio != null ? audio.size() / BYTES_PER_MS : 0);
        long wmMs = segBaseMs + Math.max(0, feedMs - REC_DELAY_MS);
        int kept = Math.min(sess.size(), n);
        long wmClean;
        // The last kept word of this session anchors the estimate. With none, the anchor is the
        // last committed word, but never earlier than segBaseMs.
        if (kept > 0) wmClean = sess.get(kept - 1).timeMs;
        else if (words.isEmpty()) wmClean = segBaseMs;
        else wmClean = Math.max(segBaseMs, words.get(words.size() - 1).timeMs);
        int uneven = n - kept;
        while (sess.size() > n)
            sess.remove(sess.size() - 1);
        int k = 0, idx = 0;
        for (String t : tok) {
            if (t.isEmpty()) continue;
            if (idx < kept) {
                sess.get(idx).text = t;
            } else {
                k++;
                // New words are spread evenly between the last known time and the read position.
                long tp = Math.max(
                        wmClean,
                        wmClean + (Math.max(wmMs, wmClean) - wmClean) * k / Math.max(1, uneven)
                );
                sess.add(new Word(t, tp));
            }
            idx++;
        }
        // Word timings come in fours: [start char, end char, start ms, end ms].
        int[] tm = from.wordTimings();
        // With no timings, the estimates stay.
        if (tm == null || tm.length < 4 || full == null) return;
        int p = 0, ti = 0, wi = 0;
        for (String t : tok) {
            if (t.isEmpty()) continue;
            // Each token is found in the full text after the previous token, which gives its char
            // span [a, b). If one cannot be found, it and all later words keep their estimated
            // times.
            int a = full.indexOf(t, p);
            if (a < 0) return;
            int b = a + t.length();
            p = b;
            long st = -1, en = -1;
            // Every timing entry that ends at or before the token's end is consumed. Only entries
            // that start inside the token set its start and end, so the first start and last end
            // win. Timings are relative to this session, so segBaseMs is added.
            while (ti + 3 < tm.length && tm[ti + 1] <= b) {
                if (tm[ti] >= a) {
                    if (st < 0) st = tm[ti + 2];
                    en = tm[ti + 3];
                }
                ti += 4;
            }
            if (en >= 0 && wi < sess.size()) {
                Word w = sess.get(wi);
                w.timeMs = segBaseMs + en;
                w.startMs = segBaseMs + Math.max(0, st);
            }
            wi++;
        }
    }

    /**
     * Moves the session's words to the committed list. Calling it twice in a row is harmless
     * because sess is empty the second time.
     */
    private void commitSession() {
        words.addAll(sess);
        sess.clear();
    }

    private boolean[] cutFlags(List<Word> all) { return cutFlags(all, trimL, trimR); }

    /** A word is cut when the middle of its span lies outside [l, r] of the paused recording. */
    private boolean[] cutFlags(List<Word> all, float l, float r) {
        boolean[] cut = new boolean[all.size()];
        // Nothing is cut outside PAUSED, without a recording length, or when the handles sit
        // within 0.1% of both ends.
        if (state != PAUSED || totalMs <= 0 || (l <= 0.001f && r >= 0.999f)) return cut;
        long l0 = (long) (totalMs * l);
        long r0 = (long) (totalMs * r);
        long prev = 0;
        for (int i = 0; i < all.size(); i++) {
            long t2 = all.get(i).timeMs;
            // Without a known start, a word is taken to begin 900 ms before its end, but not
            // before the previous word's end.
            long t1 = all.get(i).startMs >= 0 ? all.get(i).startMs : Math.max(prev, t2 - 900);
            prev = t2;
            long mid = (t1 + t2) / 2;
            // For example, totalMs is 10000 and the trim is 0.2 to 0.8, so l0 is 2000 and r0 is
            // 8000. A first word ending at 1500 with no start runs from 600 to 1500, its middle is
            // 1050, and it is cut. The next word ends at 3000, runs from 1500 to 3000 and is kept.
            cut[i] = mid < l0 || mid > r0;
        }
        return cut;
    }

    /**
     * A new list holding the committed words followed by the session's words. The Word objects are
     * shared, not copied.
     */
    private ArrayList<Word> allWords() {
        ArrayList<Word> all = new ArrayList<>(words.size() + sess.size());
        all.addAll(words);
        all.addAll(sess);
        return all;
    }

    /** Rebuilds the field text from the words, honouring frozen text and the trim. */
    private void pushWords() {
        ArrayList<Word> all = allWords();
        // While the edit view exists, only its recognized tail is updated, and trim and frozen
        // text are not applied.
        if (editView != null) { pushToEdit(all); return; }
        // Frozen text is followed by every word from frozenBase onward. The trim is not applied
        // here, and frozenBase is clamped in case words were removed.
        if (frozen != null) {
            if (frozenBase > all.size()) frozenBase = all.size();
            ArrayList<String> list = new ArrayList<>();
            list.add(frozen);
            StringBuilder b = new StringBuilder(frozen);
            for (int i = frozenBase; i < all.size(); i++) {
                list.add(all.get(i).text);
                b.append(' ').append(all.get(i).text);
            }
            text = b.toString();
            if (fieldOverlay != null) fieldOverlay.setWords(list, null, false);
            return;
        }
        boolean[] cut = cutFlags(all);
        // While dragging, words already cut before the drag started are hidden.
        boolean[] cut0 = trimming ? cutFlags(all, dragL0, dragR0) : null;
        StringBuilder b = new StringBuilder();
        ArrayList<String> list = new ArrayList<>(all.size());
        boolean[] shown = new boolean[all.size()];
        int n = 0;
        for (int i = 0; i < all.size(); i++) {
            // Words cut both before and during a drag are left out of the list. Words cut only by
            // the current drag stay listed, flagged in shown, so the overlay can show them as
            // being cut.
            boolean prev = cut0 != null && cut0[i] && cut[i];
            if (prev) continue;
            list.add(all.get(i).text);
            shown[n++] = cut[i];
            // The text keeps only words that are not cut. Sending while paused sends the trimmed
            // text even before resume removes those words.
            if (!cut[i]) {
                if (b.length() > 0) b.append(' ');
                b.append(all.get(i).text);
            }
        }
        text = b.toString();
        if (fieldOverlay != null)
            fieldOverlay.setWords(list, Arrays.copyOf(shown, n), trimming);
    }

    /**
     * Creates the field overlay and its delegate once, then makes sure it sits in the root. It
     * shows the overlay in the listening, not paused, state.
     */
    private void showField() {
        ViewGroup root = host.getRoot();
        if (root == null) return;
        if (fieldOverlay == null) {
            fieldOverlay = new VoiceFieldOverlay(context, host.getResourcesProvider(), new VoiceFieldOverlay.Delegate() {
                private final int[] a = new int[2], b = new int[2];
                @Override public boolean getFieldFrame(RectF toRoot, boolean paused) {
                    if (fieldOverlay == null || !host.getFieldFrame(toRoot, paused)) return false;
                    // Root coordinates → overlay coordinates.
                    fieldOverlay.getLocationInWindow(a);
                    root.getLocationInWindow(b);
                    // The host fills the rect in root coordinates. Shifting by the difference
                    // between the two window positions moves it into the overlay's own
                    // coordinates.
                    toRoot.offset(b[0] - a[0], b[1] - a[1]);
                    return true;
                }
                @Override public BlurredBackgroundDrawable createGlass(View owner) {
                    return host.createGlass(owner);
                }
                @Override public boolean isCovered() {
                    return host.isChatCovered();
                }
                @Override public float getTextSize() {
                    return host.getFieldTextSize();
                }
                @Override public float getEditContentHeight() {
                    EditTextBoldCursor e = editView;
                    // Returns -1 when there is no edit view, and 0 when it has no layout yet.
                    return e == null ? -1 : (e.getLayout() != null ? e.getLayout().getHeight() : 0);
                }
                @Override public void onTextArea(float l, float t, float r, float bot) {
                    placeEdit(l, t, r, bot);
                }
                @Override public float getScrimDim() {
                    return host.getScrimDim();
                }
                @Override public void onTextDim(float dim) {
                    if (editView == null || Math.abs(dim - editDim) < 0.002f) return;
                    editDim = dim;
                    if (dim <= 0.002f) {
                        editView.setLayerType(View.LAYER_TYPE_NONE, null);
                        return;
                    }
                    // The lighting filter multiplies each color channel by v/255. For example, a
                    // dim of 0.4 gives v = 153, so the text is drawn at 60% brightness through a
                    // hardware layer.
                    int v = Math.round(255 * (1 - dim));
                    Paint p = new Paint();
                    p.setColorFilter(new LightingColorFilter(Color.rgb(v, v, v), 0));
                    editView.setLayerType(View.LAYER_TYPE_HARDWARE, p);
                }
                @Override public void onMicFade(float fade) {
                    host.setFieldMicFade(fade);
                }
                @Override public void onMicLine(float yInOverlay, float fade) {
                    boolean show = fieldOverlay != null && !fieldOverlay.isShown2();
                    // A NaN position or a missing overlay hides the line. While IDLE, the line is
                    // hidden only when isShown2() is true.
                    if (Float.isNaN(yInOverlay) || fieldOverlay == null || (state == IDLE && !show)) {
                        host.setFieldMicLine(Float.NaN, 0);
                        return;
                    }
                    fieldOverlay.getLocationInWindow(a);
                    root.getLocationInWindow(b);
                    // Converts the y value from overlay coordinates to root coordinates for the
                    // host.
                    host.setFieldMicLine(a[1] + yInOverlay - b[1], fade);
                }
                @Override public void onRevert() {
                    fieldRevert();
                }
                @Override public int getIconColor() {
                    return host.fieldIconColor();
                }
                @Override public boolean hasLanguagePill() {
                    return fieldHasLanguages();
                }
                @Override public boolean hasEnhance() {
                    return host.enhanceAllowed();
                }
                @Override public void onLanguageClick() {
                    fieldLanguageClick();
                }
                @Override public void onSpeechSettingsClick() {
                    fieldSpeechSettings();
                }
                @Override public boolean isIconPlus() {
                    return host.fieldIconPlus();
                }
                @Override public void onStylesMenu() {
                    // The styles menu opens only when there is text to restyle.
                    if (fieldOverlay == null || text.trim().isEmpty()) return;
                    host.showFieldStylesMenu(fieldOverlay, style -> fieldStyle(style));
                }
                @Override public void onSendText() {
                    fieldSend();
                }
                @Override public void onSendLongPress() {
                    fieldSendPreview();
                }
                @Override public Drawable getEffectEmoji() {
                    return host.getEffectEmoji();
                }
                @Override public void onEnhance() {
                    fieldEnhance();
                }
                @Override public void onFieldTap() {
                    fieldEdit();
                }
                @Override public void onHidden() {
                    if (fieldOverlay != null) AndroidUtilities.removeFromParent(fieldOverlay);
                }
            });
        }
        // Just below the composer when it is a direct child of the root, otherwise on top.
        View composer = host.getComposerChild();
        // Re-added only when not already in the root, so a repeat call does not reorder the view.
        if (fieldOverlay.getParent() != root) {
            AndroidUtilities.removeFromParent(fieldOverlay);
            // Inserting at the composer's index puts the overlay just before the composer in child
            // order.
            int pos = (composer != null && composer.getParent() == root)
                    ? root.indexOfChild(composer) : -1;
            if (pos >= 0) {
                root.addView(fieldOverlay, pos, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
            } else {
                root.addView(fieldOverlay, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
            }
        }
        fieldOverlay.updateColors();
        fieldOverlay.setPaused(false);
        fieldOverlay.setListening(true);
        // The words are pushed before show(), so the overlay appears with the current text.
        pushWords();
        fieldOverlay.show();
        FileLog.d("VoiceLive: field shown");
    }

    /**
     * Gives one saved paused field per account and dialog, in the form "account:dialog".
     */
    private String snapKey() {
        return host.getCurrentAccount() + ":" + host.getDialogId();
    }

    /** Paused field state kept per account and dialog. */
    private static final class Snap {
        final ArrayList<Word> words = new ArrayList<>();
        long totalMs;
        float trimL, trimR;
        String frozen, styleSrc, language;
        int frozenBase;
        boolean styleSrcFrozen;
    }

    /**
     * A deep copy. resumeField and restorePaused shift Word times in place, and copying keeps a
     * saved snapshot separate from the live words.
     */
    private static Word copyWord(Word w) {
        Word c = new Word(w.text, w.timeMs);
        c.startMs = w.startMs;
        return c;
    }

    /**
     * Session words are saved too, because a finishing recognizer may not have committed them yet.
     */
    private void saveSnap() {
        Snap sn = new Snap();
        for (Word w : words) sn.words.add(copyWord(w));
        for (Word w : sess) sn.words.add(copyWord(w));
        sn.totalMs = totalMs;
        sn.trimL = trimL;
        sn.trimR = trimR;
        sn.frozen = frozen;
        sn.frozenBase = frozenBase;
        sn.styleSrc = styleSrc;
        sn.styleSrcFrozen = styleSrcFrozen;
        sn.language = fieldLanguage;
        SAVED.put(snapKey(), sn);
        FileLog.d("VoiceLive: field: kept for the chat (" + sn.words.size()
                + " words" + (frozen != null ? ", styled / edited" : "") + ")");
    }

    /** Shows a kept paused field again. */
    private void restorePaused(Snap sn) {
        field = true;
        words.clear();
        for (Word w : sn.words) words.add(copyWord(w));
        sess.clear();
        totalMs = sn.totalMs;
        frozen = sn.frozen;
        frozenBase = Math.min(sn.frozenBase, words.size());
        styleSrc = sn.styleSrc;
        styleSrcFrozen = sn.styleSrcFrozen;
        fieldLanguage = sn.language;
        // PAUSED is set before the trim is handled because cutFlags cuts nothing in any other
        // state.
        state = PAUSED;
        trimL = 0; trimR = 1; trimming = false;
        // A saved trim the host no longer shows is applied to the words; a trim the host shows is adopted.
        boolean oldChanged = sn.trimL > 0.001f || sn.trimR < 0.999f;
        boolean newChanged = host.getTrim(trimTmp)
                && (trimTmp[0] > 0.001f || trimTmp[1] < 0.999f);
        // For example, a saved trim of 0.25 to 0.75 of 8000 ms gives 2000 to 6000 ms. Kept words
        // move 2000 ms earlier and totalMs becomes 4000, so the words match the recording as it is
        // now.
        if (oldChanged && !newChanged && totalMs > 0) {
            trimL = sn.trimL; trimR = sn.trimR;
            boolean[] cut = cutFlags(words);
            long l = (long) (trimL * totalMs);
            long r = (long) (trimR * totalMs);
            ArrayList<Word> kept = new ArrayList<>();
            for (int i = 0; i < words.size(); i++) {
                if (cut[i]) continue;
                Word w = words.get(i);
                w.timeMs = Math.max(0, w.timeMs - l);
                if (w.startMs >= 0) w.startMs = Math.max(0, w.startMs - l);
                kept.add(w);
            }
            words.clear();
            words.addAll(kept);
            totalMs = Math.max(0, r - l);
            trimL = 0; trimR = 1;
        } else if (newChanged) {
            trimL = trimTmp[0]; trimR = trimTmp[1];
        }
        FileLog.d("VoiceLive: field: back with the chat (" + words.size()
                + " words, " + totalMs + " ms)");
        // showField leaves the overlay listening and unpaused, so the calls below switch it
        // straight back to the paused look.
        showField();
        if (fieldOverlay != null) {
            fieldOverlay.setListening(false);
            fieldOverlay.setPaused(true);
            fieldOverlay.setRevertShown(styleSrc != null);
            fieldOverlay.showNow();
            fieldOverlay.setLanguage(fieldLanguage);
            applySingleLanguage();
        }
        pushWords();
        AndroidUtilities.cancelRunOnUIThread(trimPoll);
        AndroidUtilities.runOnUIThread(trimPoll, 50);
        AndroidUtilities.cancelRunOnUIThread(watchdog);
        AndroidUtilities.runOnUIThread(watchdog, 250);
    }

    /**
     * Freezes the recording length and stops feeding audio. The trim is reset, and trim polling
     * starts.
     */
    private void enterPaused() {
        state = PAUSED;
        AndroidUtilities.cancelRunOnUIThread(tapCheck);
        // For example, with segBaseMs at 4000 and 96000 buffered bytes, the total is 4000 + 3000 =
        // 7000 ms.
        totalMs = segBaseMs + (audio != null ? audio.size() / BYTES_PER_MS : 0);
        VoiceLiveTap.clearSink(this);
        // The recognizer is stopped, not cancelled, so its final words still arrive.
        if (recognizer != null) {
            finishing = recognizer;
            recognizer = null;
            if (audio != null) audio.stop();
            finishing.stop();
        } else {
            // With no recognizer, nothing is still arriving, so the session's words can be
            // committed now. Otherwise the finishing recognizer's stop callback commits them.
            commitSession();
        }
        audio = null;
        resampler = null;
        trimL = 0; trimR = 1; trimming = false;
        FileLog.d("VoiceLive: field: paused at " + totalMs
                + " ms, " + (words.size() + sess.size()) + " words");
        if (fieldOverlay != null) {
            fieldOverlay.setListening(false);
            fieldOverlay.setPaused(true);
        }
        pushWords();
        AndroidUtilities.cancelRunOnUIThread(trimPoll);
        AndroidUtilities.runOnUIThread(trimPoll, 50);
    }

    /** Resumes recording: applies the trim to the words and shifts their times by the cut start. */
    private void resumeField() {
        AndroidUtilities.cancelRunOnUIThread(trimPoll);
        // A recognizer still finishing is cancelled, and the words it produced so far are kept.
        if (finishing != null) {
            DictationRecognizer f = finishing;
            finishing = null;
            f.cancel();
            commitSession();
        }
        commitSession();
        long l = (long) (trimL * totalMs);
        long r = (long) (trimR * totalMs);
        // cutFlags still sees PAUSED here, because LIVE is set only later. For example, a 0.2 to
        // 0.8 trim of 10000 ms keeps words between 2000 and 8000 and shifts them 2000 ms earlier.
        // The new session then starts at 6000 ms.
        if (totalMs > 0 && (trimL > 0.001f || trimR < 0.999f)) {
            boolean[] cut = cutFlags(words);
            ArrayList<Word> kept = new ArrayList<>();
            for (int i = 0; i < words.size(); i++) {
                if (cut[i]) continue;
                Word w = words.get(i);
                w.timeMs = Math.max(0, w.timeMs - l);
                if (w.startMs >= 0) w.startMs = Math.max(0, w.startMs - l);
                kept.add(w);
            }
            words.clear();
            words.addAll(kept);
            segBaseMs = Math.max(0, r - l);
            FileLog.d("VoiceLive: field: resumed after a trim "
                    + l + ".." + r + " ms, " + words.size() + " words kept");
        } else {
            segBaseMs = totalMs;
            FileLog.d("VoiceLive: field: resumed at " + segBaseMs + " ms");
        }
        trimL = 0; trimR = 1; trimming = false;
        // Frozen text stays, and only words recognized after the resume are appended to it.
        if (frozen != null) frozenBase = words.size();
        if (editView != null) {
            // The edit view's tail restarts after its current text, so words already in it are not
            // written again.
            editWordsBase = lastAllSize = words.size();
            tailStart = editView.length();
            lastTail = "";
        }
        audio = DictationAudio.external();
        resampler = new VoiceLiveResampler();
        VoiceLiveTap.setSink(this);
        state = LIVE;
        startRecognizer();
        if (fieldOverlay != null) {
            fieldOverlay.setPaused(false);
            fieldOverlay.setListening(true);
        }
        applySingleLanguage();
        DictationAsr.removeListener(downloadsChanged);
        DictationAsr.addListener(downloadsChanged);
        updatePlaceholder();
        pushWords();
        AndroidUtilities.cancelRunOnUIThread(watchdog);
        AndroidUtilities.runOnUIThread(watchdog, 250);
    }

    /** Disposes without hiding the field, then hides it after a short delay. */
    private void handOff(String reason) {
        boolean paused = state == PAUSED;
        dispose(reason, false);
        VoiceFieldOverlay f = fieldOverlay;
        if (f == null) return;
        AndroidUtilities.runOnUIThread(() -> {
            if (state != IDLE || fieldOverlay != f) return;
            f.hide();
        }, paused ? 470 : 60);
    }

    private void fieldSend() {
        // The text is read before dispose, because dispose ends editing and clears the frozen
        // text.
        String t = text.trim();
        if (t.isEmpty()) return;
        FileLog.d("VoiceLive: field: send " + t.length() + " chars as text");
        // The paused field is not saved here, because the reason passed is not one that keeps it.
        dispose("field send", true);
        host.applySend(t, 0);
    }

    private void fieldSendPreview() {
        String t = text.trim();
        // The preview is offered only for a paused field.
        if (t.isEmpty() || state != PAUSED) return;
        host.showSendPreview(t, () -> { handOff("field send preview"); }, fieldOverlay);
    }

    private void fieldEdit() { startEditing(); }

    /** Puts an EditText over the field's text area; recognized words keep arriving at its end. */
    private void startEditing() {
        if (fieldOverlay == null || state == IDLE) return;
        ViewGroup root = host.getRoot();
        if (root == null) return;
        if (editView != null) {
            editView.requestFocus();
            AndroidUtilities.showKeyboard(editView);
            return;
        }
        Theme.ResourcesProvider rp = host.getResourcesProvider();
        EditTextBoldCursor et = new EditTextBoldCursor(context) {
            @Override
            public void scrollTo(int x, int y) {
                // No vertical scroll while the text fits the field's maximum height.
                Layout l = getLayout();
                VoiceFieldOverlay f = fieldOverlay;
                if (y != 0 && l != null && f != null) {
                    float m = f.getMaxTextHeight();
                    // The 1 px allowance keeps rounding in the layout height from starting a
                    // scroll.
                    if (m > 0 && l.getHeight() <= m + 1) y = 0;
                }
                super.scrollTo(x, y);
            }
        };
        et.setBackground(null);
        et.setPadding(0, 0, 0, 0);
        et.setIncludeFontPadding(false);
        et.setTextSize(TypedValue.COMPLEX_UNIT_PX, host.getFieldTextSize());
        et.setTextColor(Theme.getColor(Theme.key_chat_messagePanelText, rp));
        et.setCursorColor(host.getCaretColor());
        ThemeBind.highlightColor(et, Theme.key_chat_inTextSelectionHighlight, rp);
        ThemeBind.editHandlesColor(et, Theme.key_chat_TextSelectionCursor, rp);
        et.setCursorSize(AndroidUtilities.dp(20));
        et.setCursorWidth(2);
        et.setGravity(Gravity.TOP | Gravity.LEFT);
        et.setVerticalFadingEdgeEnabled(true);
        et.setFadingEdgeLength(AndroidUtilities.dp(18));
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        et.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // Starts with the current field text, whether trimmed or frozen, with the caret at the
        // end. Later words are appended after this point.
        et.setText(text);
        et.setSelection(et.length());
        editWordsBase = lastAllSize = allWords().size();
        tailStart = et.length();
        lastTail = "";
        et.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                // Keeps text equal to the edit view's content, so send and style use what the user
                // typed.
                text = s.toString();
                if (fieldOverlay != null) fieldOverlay.invalidate();
            }
        });
        int pos = fieldOverlay.getParent() == root
                ? root.indexOfChild(fieldOverlay) + 1 : root.getChildCount();
        // Starts at 1x1. placeEdit sets the real size once the overlay reports its text area.
        root.addView(et, pos, new FrameLayout.LayoutParams(1, 1, Gravity.TOP | Gravity.LEFT));
        editView = et;
        et.requestFocus();
        final EditTextBoldCursor editorTail = et;
        // The keyboard is shown 50 ms later, and only if this edit view is still the current one.
        AndroidUtilities.runOnUIThread(() -> {
            if (editView == editorTail) AndroidUtilities.showKeyboard(editorTail);
        }, 50);
        FileLog.d("VoiceLive: field: editing in place (" + text.length()
                + " chars, recording " + (state == LIVE ? "on" : "paused") + ")");
        fieldOverlay.invalidate();
    }

    /** Replaces the recognized tail of the edit text with the current words after editWordsBase. */
    private void pushToEdit(ArrayList<Word> all) {
        Editable e = editView.getText();
        if (e == null) return;
        // If the user changed the tail, the next words start after the current text.
        boolean tailIntact = tailStart >= 0 && tailStart + lastTail.length() == e.length()
                && e.toString().substring(tailStart).equals(lastTail);
        if (!tailIntact) {
            editWordsBase = Math.min(lastAllSize, all.size());
            tailStart = e.length();
            lastTail = "";
        }
        if (editWordsBase > all.size()) editWordsBase = all.size();
        lastAllSize = all.size();
        StringBuilder b = new StringBuilder();
        for (int i = editWordsBase; i < all.size(); i++) {
            if (b.length() > 0) b.append(' ');
            b.append(all.get(i).text);
        }
        // When there are no words for the tail and none were written before, nothing changes. When
        // words disappear, an empty tail removes the old one.
        if (b.length() == 0 && lastTail.isEmpty()) return;
        boolean needSpace = b.length() > 0 && tailStart > 0 && !Character.isWhitespace(e.charAt(tailStart - 1));
        String tail = b.length() == 0 ? "" : (needSpace ? " " : "") + b;
        if (tail.equals(lastTail)) return;
        e.replace(tailStart, e.length(), tail);
        lastTail = tail;
    }

    /** Sizes and moves the edit view onto the given rect in overlay coordinates. */
    private void placeEdit(float l, float t, float r, float b) {
        EditTextBoldCursor et = editView;
        if (et == null || fieldOverlay == null) return;
        int w = Math.max(1, Math.round(r - l));
        int h = Math.max(1, Math.round(b - t));
        ViewGroup.LayoutParams lp = et.getLayoutParams();
        if (lp != null && (lp.width != w || lp.height != h)) {
            lp.width = w;
            lp.height = h;
            et.setLayoutParams(lp);
        }
        Rect cb = et.getClipBounds();
        if (cb == null || cb.width() != w || cb.height() != h || cb.left != 0 || cb.top != 0) {
            et.setClipBounds(new Rect(0, 0, w, h));
        }
        fieldOverlay.getLocationInWindow(locA);
        et.getLocationInWindow(locB);
        // Removing the current translation gives the view's laid-out window position. The new
        // translation places its top-left at the overlay's position plus (l, t).
        float baseX = locB[0] - et.getTranslationX();
        float baseY = locB[1] - et.getTranslationY();
        et.setTranslationX(locA[0] + l - baseX);
        et.setTranslationY(locA[1] + t - baseY);
    }

    /** Removes the edit view; its text becomes the frozen text of the field. */
    private void endEditing(boolean keepText) {
        EditTextBoldCursor et = editView;
        if (et == null) return;
        editView = null;
        text = et.getText() == null ? text : et.getText().toString();
        frozen = text.trim();
        frozenBase = allWords().size();
        // When keeping the text, the overlay shows it as a single entry until the next pushWords
        // rebuilds the words.
        if (keepText && fieldOverlay != null) {
            ArrayList<String> one = new ArrayList<>();
            one.add(text);
            fieldOverlay.setWords(one, null, false);
        }
        if (et.hasFocus()) AndroidUtilities.hideKeyboard(et);
        AndroidUtilities.removeFromParent(et);
    }

    private void fieldStyle(Object style) { fieldRestyle(style); }
    private void fieldEnhance() {
        if (!host.enhanceAllowed()) return;
        fieldRestyle(host.enhanceStyle());
    }

    /** Restyles the field text in place; the text before the first style is kept for revert. */
    private void fieldRestyle(@Nullable Object style) {
        if (style == null || styling || fieldOverlay == null) return;
        if (editView != null) endEditing(false);
        // The source is taken only on the first style since the last revert or dispose, so
        // repeated styles all restyle the same original text.
        if (styleSrc == null) {
            styleSrc = text.trim();
            styleSrcFrozen = frozen != null;
        }
        String src = styleSrc;
        // styleSrc is cleared when empty, so a later style takes the text again.
        if (src.isEmpty()) { styleSrc = null; return; }
        styling = true;
        fieldOverlay.setBusy(true);
        FileLog.d("VoiceLive: field: style " + host.styleTitle(style)
                + " in place on " + src.length() + " chars");
        // The busy state is shown for at least minBusy.
        final long busyFrom = SystemClock.uptimeMillis();
        final long minBusy = 1200L;
        host.runAiStyle(style, src, styled -> {
            // For example, a result arriving 300 ms after the request waits another 900 ms, so the
            // busy state lasts 1200 ms in all.
            long wait = Math.max(0, busyFrom + minBusy - SystemClock.uptimeMillis());
            AndroidUtilities.runOnUIThread(() -> {
                styling = false;
                // A result that arrives after dispose only clears the busy state.
                if (state == IDLE) {
                    if (fieldOverlay != null) fieldOverlay.setBusy(false);
                    return;
                }
                if (styled == null || styled.trim().isEmpty()) {
                    FileLog.d("VoiceLive: field: style failed");
                    if (fieldOverlay != null) fieldOverlay.setBusy(false);
                    return;
                }
                frozen = styled.trim();
                frozenBase = allWords().size();
                if (fieldOverlay != null) {
                    fieldOverlay.setRevertShown(true);
                    // The rebuild flag is set only for this pushWords, so the overlay can handle
                    // the swapped-in text apart from ordinary word updates.
                    fieldOverlay.setRebuildNext(true);
                }
                pushWords();
                if (fieldOverlay != null) {
                    fieldOverlay.setRebuildNext(false);
                    fieldOverlay.setBusy(false);
                }
            }, wait);
        });
    }

    private boolean fieldHasLanguages() {
        return DictationAsr.isUsable() && DictationAsr.languages().length > 0;
    }

    private void fieldLanguageClick() {
        if (fieldOverlay == null || (state != LIVE && state != PAUSED)) return;
        String[] langs = DictationAsr.languages();
        ArrayList<CharSequence> names = new ArrayList<>();
        names.add(LocaleController.getString(R.string.SpeechToTextAutoDetect));
        boolean auto = DictationAsr.isAutoDetect();
        // Row 0 is auto-detect. Otherwise the first enabled language's row, which is its index
        // plus 1, is checked, or no row when none is enabled.
        int checked = auto ? 0 : -1;
        for (int i = 0; i < langs.length; i++) {
            names.add(DictationController.languageName(langs[i]));
            if (!auto && checked < 0 && DictationAsr.isLanguageEnabled(langs[i]))
                checked = i + 1;
        }
        Utilities.Callback<Integer> onPick = w -> {
            if (w == 0) {
                DictationAsr.setAutoDetect(true);
                return;
            }
            String lang = langs[w - 1];
            DictationAsr.Model m = DictationAsr.modelOf(lang);
            boolean needsDownload = m != null && !DictationAsr.isDownloaded(m);
            DictationAsr.selectLanguage(lang);
            DictationAsr.download(m, lang);
            // Switching to a language whose model is not downloaded clears the running session's
            // words. This happens only while live with no edit view and no frozen text.
            if (needsDownload && state == LIVE && editView == null && frozen == null) {
                sess.clear();
                pushWords();
            }
            fieldLanguage = DictationController.shownName(lang);
            if (fieldOverlay != null) fieldOverlay.setLanguage(fieldLanguage);
            if (state == LIVE && recognizer != null) recognizer.setLanguage(lang);
            updatePlaceholder();
        };
        host.showFieldLanguageMenu(fieldOverlay, names, checked, variants(langs, auto, onPick), onPick, this::fieldSpeechSettings);
    }

    /**
     * In a paused field, sync runs first and then settings open. In a live session, recording is
     * paused, and 300 ms later sync follows the new recorder state before settings open.
     */
    private void fieldSpeechSettings() {
        if (state == PAUSED) {
            sync();
            host.openSpeechSettings();
            return;
        }
        if (state != LIVE) return;
        host.pauseRecording();
        AndroidUtilities.runOnUIThread(() -> {
            sync();
            host.openSpeechSettings();
        }, 300);
    }

    /** Back to the text before the style. */
    private void fieldRevert() {
        if (styleSrc == null || styling) return;
        FileLog.d("VoiceLive: field: back to the text before the style");
        if (styleSrcFrozen) {
            frozen = styleSrc;
            frozenBase = allWords().size();
        } else {
            frozen = null;
        }
        styleSrc = null;
        if (fieldOverlay != null) {
            fieldOverlay.setRevertShown(false);
            fieldOverlay.setRebuildNext(true);
        }
        pushWords();
        if (fieldOverlay != null) fieldOverlay.setRebuildNext(false);
    }

    /**
     * Always hides the overlays. The private overload can leave the field visible for handOff.
     */
    public void dispose(String reason) { dispose(reason, true); }

    private void dispose(String reason, boolean hideOverlay) {
        // Does nothing when nothing is running or shown.
        if (state == IDLE && overlay == null && fieldOverlay == null) return;
        // A paused field is kept for the chat when the chat only pauses or is destroyed.
        boolean keep = field && state == PAUSED && host.hasVoiceDraft()
                && ("chat paused".equals(reason) || "destroy".equals(reason));
        if (field && state != IDLE && !keep) SAVED.remove(snapKey());
        if (state != IDLE)
            FileLog.d("VoiceLive: dispose (" + reason + ") state="
                    + (state == LIVE ? "live" : state == REVIEW ? "review" : state == PAUSED ? "paused" : "buffering")
                    + " chars=" + text.length() + " chunks=" + tapChunks);
        // IDLE is set first, so callbacks that arrive during teardown return early.
        state = IDLE;
        beforeStyle = null;
        AndroidUtilities.cancelRunOnUIThread(trimPoll);
        if (finishing != null) {
            finishing.cancel();
            finishing = null;
        }
        // Editing ends before the snapshot is saved, so edited text is saved as frozen text.
        endEditing(true);
        if (keep) {
            if (finishing == null) commitSession();
            saveSnap();
        }
        frozen = null;
        styleSrc = null;
        styling = false;
        // The mic line is cleared now unless a visible field overlay is about to hide.
        if (!hideOverlay || fieldOverlay == null || !fieldOverlay.isShown2())
            host.setFieldMicLine(Float.NaN, 0);
        if (hideOverlay && fieldOverlay != null) fieldOverlay.hide();
        AndroidUtilities.cancelRunOnUIThread(reviewWatch);
        DictationAsr.removeListener(downloadsChanged);
        AndroidUtilities.cancelRunOnUIThread(watchdog);
        AndroidUtilities.cancelRunOnUIThread(tapCheck);
        stopAudio();
        if (hideOverlay && overlay != null) overlay.hide();
    }

    /**
     * Clears the sink before the recognizer and audio are released. This stops onPcm from feeding
     * a buffer that is being torn down.
     */
    private void stopAudio() {
        VoiceLiveTap.clearSink(this);
        if (recognizer != null) {
            recognizer.cancel();
            recognizer = null;
        }
        if (audio != null) {
            audio.stop();
            audio = null;
        }
        resampler = null;
    }

    /**
     * Disposing with the reason "destroy" saves a paused field before both overlays are removed.
     */
    public void onDestroy() {
        dispose("destroy");
        if (overlay != null) {
            AndroidUtilities.removeFromParent(overlay);
            overlay = null;
        }
        if (fieldOverlay != null) {
            AndroidUtilities.removeFromParent(fieldOverlay);
            fieldOverlay = null;
        }
    }

    // ── VoiceLiveTap.Sink ──────────────────────────────────────────────────

    /** Resamples recorder PCM to 16 kHz and feeds it to the audio buffer. */
    @Override
    public void onPcm(ByteBuffer buf, int byteSize, int sampleRate, int source) {
        DictationAudio a = audio;
        VoiceLiveResampler r = resampler;
        if (a == null || r == null) return;
        tapRate = sampleRate; tapSource = source;
        tapChunks++;
        tapBytesIn += byteSize;
        int n = r.process(buf, byteSize, sampleRate);
        // A factor of 0 or less means the rate cannot be converted, and that is warned about once
        // per session. No audio reaches the recognizer, so there will be no transcript.
        if (r.factor() <= 0) {
            if (!tapWarnedRate) {
                tapWarnedRate = true;
                FileLog.w("VoiceLive: recorder rate " + sampleRate + " Hz isn't a multiple of 16 kHz: no transcript");
            }
            return;
        }
        if (n > 0) {
            tapBytesOut += n;
            a.push(r.output(), n);
        }
    }

    private static String sourceName(int s) {
        // Turns the tap's source code into a log label.
        return s == 1 ? "MediaController"
                : s == 2 ? "AudioRecorderV2" : "none";
    }

    // ── DictationRecognizer.Listener ────────────────────────────────────────

    @Override
    public void onLevel(float level) {
        if (state != LIVE) return;
        if (field) {
            if (fieldOverlay != null) fieldOverlay.setLevel(level);
        } else if (overlay != null) {
            overlay.setLevel(level);
        }
    }

    @Override
    public void onText(String full) { onText(full, -1); }

    @Override
    public void onText(String full, int stableChars) {
        // Overlay mode only. In field mode, text arrives through onSessionText and updateSession
        // instead.
        if (state != LIVE) return;
        text = full == null ? "" : full;
        if (overlay != null) overlay.setText(text, stableChars);
    }

    @Override
    public void onLanguage(String language) {
        // Reached through SessionListener only for the current recognizer. Language names are
        // shown only while live.
        String name = language == null ? null : DictationController.shownName(language);
        if (overlay != null && state == LIVE) overlay.setLanguage(name);
        if (fieldOverlay != null && field && state == LIVE) {
            fieldLanguage = name;
            fieldOverlay.setLanguage(name);
        }
    }

    /** With a single enabled language, shows it right away. */
    private void applySingleLanguage() {
        // Runs when going live and on resume. With exactly one enabled language, its name is shown
        // before any detection arrives.
        String single = DictationAsr.singleLanguage();
        if (single == null) return;
        String name = DictationController.shownName(single);
        if (overlay != null) overlay.setLanguage(name);
        if (fieldOverlay != null && field) {
            fieldLanguage = name;
            fieldOverlay.setLanguage(name);
        }
    }

    /** Shows the download progress of missing models, in MB, as the placeholder. */
    private void updatePlaceholder() {
        long[] p = new long[2];
        // The two byte counts are shown as rounded MB, and the second is at least 1. For example,
        // 15728640 and 52428800 bytes show as 15 and 50. No placeholder is shown when nothing is
        // missing.
        String ph = !DictationAsr.missingProgress(p) ? null
                : LocaleController.formatString(R.string.SpeechToTextDownloadingModels,
                        Math.round(p[0] / 1048576.0), Math.max(1, Math.round(p[1] / 1048576.0)));
        if (overlay != null) overlay.setPlaceholder(ph);
        if (fieldOverlay != null && field) fieldOverlay.setPlaceholder(ph);
    }

    /** Per-language variant submenus; null where a language has fewer than two variants. */
    private static List<LangVariants> variants(String[] langs, boolean auto, Utilities.Callback<Integer> onPick) {
        ArrayList<LangVariants> out = new ArrayList<>();
        // The list lines up with the language menu rows, and row 0 is auto-detect.
        out.add(null); // auto-detect row
        for (int i = 0; i < langs.length; i++) {
            final String lang = langs[i];
            final int row = i + 1;
            DictationAsr.Model m = DictationAsr.modelOf(lang);
            String[] v = m != null ? m.variants(lang) : new String[0];
            if (v.length < 2) { out.add(null); continue; }
            final String[] ss = v;
            String current = DictationAsr.variant(m, lang);
            ArrayList<CharSequence> names = new ArrayList<>();
            int checked = -1;
            for (int j = 0; j < v.length; j++) {
                names.add(DictationController.variantFullName(v[j]));
                // A variant is checked only when auto-detect is off and the language is enabled,
                // so no variant looks selected under auto-detect.
                if (!auto && DictationAsr.isLanguageEnabled(lang) && v[j].equals(current)) checked = j;
            }
            out.add(new LangVariants(
                    DictationController.variantName(current),
                    names, checked,
                    w -> {
                        // Picking a variant also selects its language, as if that language's row
                        // had been picked.
                        DictationAsr.setVariant(lang, ss[w]);
                        onPick.run(row);
                    }
            ));
        }
        return out;
    }

    /**
     * Data for one language's variant submenu: the current variant's name as subtitle, the variant
     * names, the checked index or -1, and the pick callback.
     */
    public static final class LangVariants {
        public final CharSequence subtitle;
        public final List<CharSequence> names;
        public final int checked;
        public final Utilities.Callback<Integer> onPick;
        LangVariants(CharSequence subtitle, List<CharSequence> names, int checked, Utilities.Callback<Integer> onPick) {
            this.subtitle = subtitle; this.names = names; this.checked = checked; this.onPick = onPick;
        }
    }

    @Override
    public void onLanguageClick() {
        // This is the overlay-mode counterpart of fieldLanguageClick, and it only runs while live.
        if (overlay == null || state != LIVE) return;
        String[] langs = DictationAsr.languages();
        ArrayList<CharSequence> names = new ArrayList<>();
        names.add(LocaleController.getString(R.string.SpeechToTextAutoDetect));
        boolean auto = DictationAsr.isAutoDetect();
        int checked = auto ? 0 : -1;
        for (int i = 0; i < langs.length; i++) {
            names.add(DictationController.languageName(langs[i]));
            if (!auto && checked < 0 && DictationAsr.isLanguageEnabled(langs[i]))
                checked = i + 1;
        }
        Utilities.Callback<Integer> onPick = w -> {
            if (w == 0) {
                DictationAsr.setAutoDetect(true);
                return;
            }
            String lang = langs[w - 1];
            DictationAsr.Model m = DictationAsr.modelOf(lang);
            boolean needsDownload = m != null && !DictationAsr.isDownloaded(m);
            DictationAsr.selectLanguage(lang);
            DictationAsr.download(m, lang);
            // When the new model still has to download, the shown text is cleared and the overlay
            // restarts its text.
            if (needsDownload && state == LIVE && overlay != null) {
                text = "";
                overlay.restartText();
            }
            if (overlay != null) overlay.setLanguage(DictationController.shownName(lang));
            if (state == LIVE && recognizer != null) recognizer.setLanguage(lang);
            updatePlaceholder();
        };
        host.showLanguageMenu(overlay, names, checked, variants(langs, auto, onPick), onPick);
    }

    @Override
    public void onSettingsClick() {
        // Only pauses and opens settings. The later sync then disposes the overlay session,
        // because it is not in field mode.
        if (state != LIVE) return;
        host.pauseRecording();
        host.openSpeechSettings();
    }

    @Override
    public void onStopped(String full, String error) {
        if (state != LIVE) return;
        if (full != null && !full.isEmpty()) text = full;
        recognizerDone = true;
        FileLog.d("VoiceLive: recogniser ended error=" + error + " chars=" + text.length()
                + " (the voice recording goes on)");
        recognizer = null;
        VoiceLiveTap.clearSink(this);
        audio = null;
        resampler = null;
        if (TextUtils.isEmpty(text.trim())) {
            if (overlay != null) overlay.hide();
        } else {
            if (overlay != null) {
                overlay.setText(text);
                overlay.setListening(false);
            }
        }
    }

    /** Puts the overlay right below the composer in the root, or on top when the composer isn't a direct child. */
    private void showOverlay() {
        ViewGroup root = host.getRoot();
        if (root == null) return;
        if (overlay == null) overlay = new VoiceLiveOverlay(context, host.getResourcesProvider(), this);
        View composer = host.getComposerChild();

        int pos = (composer != null && composer.getParent() == root) ? root.indexOfChild(composer) : -1;
        // The overlay is re-inserted when it is not in the root or is not directly before the
        // composer.
        boolean ordered = overlay.getParent() != root
                || (pos >= 0 && root.indexOfChild(overlay) != pos - 1);
        if (ordered) {
            AndroidUtilities.removeFromParent(overlay);
            // The index is read again after removal, because removing the overlay can shift the
            // composer's index down by one.
            pos = (composer != null && composer.getParent() == root) ? root.indexOfChild(composer) : -1;
            if (pos >= 0) {
                root.addView(overlay, pos, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.BOTTOM));
            } else {
                root.addView(overlay, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.BOTTOM));
                FileLog.w("VoiceLive: composer isn't a direct child of the root: overlay on top");
            }
        }
        overlay.setAccent(host.getAccentColor());
        overlay.show();
        FileLog.d("VoiceLive: overlay shown at index " + root.indexOfChild(overlay)
                + "/" + root.getChildCount());
    }

    // ── VoiceLiveOverlay.Delegate ───────────────────────────────────────────

    @Override
    public void onEditClick() {
        // The text is trimmed before it goes to the host. An empty text does nothing.
        String t = text.trim();
        if (t.isEmpty()) return;
        FileLog.d("VoiceLive: Edit: " + t.length() + " chars → field");
        host.applyEdit(t, flyToField("edit"));
    }

    @Override
    public void onSendClick() {
        String t = text.trim();
        if (t.isEmpty()) return;
        FileLog.d("VoiceLive: Send: " + t.length() + " chars as text");
        host.applySend(t, flyToField("send"));
    }

    @Override
    public void onEditMenuClick(RectF p) {
        if (text.trim().isEmpty() || overlay == null) return;
        // The text is checked again when a style is picked, because it may have changed while the
        // menu was open.
        host.showAiStylesMenu(overlay, style -> {
            if (text.trim().isEmpty()) return;
            enterReview(style);
        });
    }

    /**
     * Disposes and hides the overlay, then returns 0 as the delay passed to the host.
     */
    private long flyToField(String reason) {
        dispose(reason, true);
        return 0;
    }

    @Override
    public float getInputTop() { return host.getInputTopInRoot(); }
    @Override
    public float getPauseCenterY() { return host.getPauseCenterYInRoot(); }

    @Override
    public void onHidden() {
        // Called by the overlay once it is hidden. It removes the overlay from its parent but
        // keeps the instance for reuse.
        if (overlay != null) {
            AndroidUtilities.removeFromParent(overlay);
            FileLog.d("VoiceLive: overlay removed");
        }
    }

    private static final class Word {
        String text;
        // End time of the word on the recording's timeline.
        long timeMs;
        // Start time, -1 when unknown.
        long startMs = -1;
        Word(String t, long tms) {
            text = t;
            timeMs = tms;
        }
    }
}
