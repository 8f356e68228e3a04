/*
 * Adds round video messages to the voice recorder's button and runs the capture panel. attach
 * takes over the button's touches. In video mode, a quick tap switches back to voice, and a still
 * release held past the long-press timeout calls open. In voice mode, touches go to
 * ChatVoiceRecorder.onRecordTouch, except a quick tap during an unlocked voice recording, which
 * discards it and switches to video. open builds the panel over root, and the CameraView delegate
 * calls startRecording. onAction first stops the take, then sends its trimmed part on a background
 * queue; close removes the panel and erases any unsent take.
 */
package org.telegram.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.R;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.camera.CameraView;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.utils.recorder.round.RoundVideoRecorder;

import java.io.File;

/**
 * The chat input's round video messages: in video mode, holding the record button opens the
 * round camera, which records at once; Stop ends the take, whose first picture then shows over a trim bar; Send sends the part
 * between the bar's handles (RoundVideoRecorder.trim), Cancel drops the take.
 */
public class ChatRoundRecorder {

    private final BaseFragment fragment;
    private final long dialogId;
    private final ViewGroup root;
    /**
     * Non-null while the capture panel is attached to root; open and startRecording both check it.
     */
    private FrameLayout panel;
    private Circle circle;
    private TextView timeView, actionView;
    private TrimBar trimBar;
    private CameraView cameraView;
    /**
     * The current take: recording, stopped and waiting for Send, or null.
     */
    private RoundVideoRecorder recorder;
    /**
     * A single Runnable instance, so cancelRunOnUIThread can remove the pending tick.
     */
    private final Runnable updateTime = this::updateTime;
    /**
     * videoMode selects the button's behaviour; moved, downX, downY and downAt track the current
     * gesture for tap detection.
     */
    private boolean videoMode, moved;
    private float downX, downY;
    private long downAt;

    public ChatRoundRecorder(BaseFragment fragment, long dialogId, ViewGroup root) {
        this.fragment = fragment;
        this.dialogId = dialogId;
        this.root = root;
    }

    /**
     * Takes the voice recorder's record button: a tap on it switches between voice and round
     * video; in video mode holding it opens the round camera, in voice mode it records voice.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void attach(ChatVoiceRecorder voice) {
        ImageView button = (ImageView) voice.getRecordButton();
        button.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                downAt = SystemClock.uptimeMillis();
                downX = event.getRawX();
                downY = event.getRawY();
                moved = false;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // moved stays true once the finger leaves the touch slop; moving back inside does
                // not clear it.
                moved |= Math.hypot(event.getRawX() - downX, event.getRawY() - downY) > ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
            }
            // A tap is an up that never moved and came before the long-press timeout. Example:
            // with a 400 ms timeout, a still release after 200 ms is a tap.
            boolean tap = event.getAction() == MotionEvent.ACTION_UP && !moved && SystemClock.uptimeMillis() - downAt < ViewConfiguration.getLongPressTimeout();
            if (videoMode) {
                if (tap) {
                    setVideoMode(button, false);
                } else if (event.getAction() == MotionEvent.ACTION_UP && !moved) {
                    open();
                }
                return true;
            }
            // A quick tap during an unlocked voice recording discards it (stopRecording false) and
            // switches to video. A locked recording's touches pass to the voice recorder instead.
            if (tap && MediaController.getInstance().isRecordingAudio() && !voice.isRecordLocked()) {
                MediaController.getInstance().stopRecording(false, null);
                setVideoMode(button, true);
                return true;
            }
            return voice.onRecordTouch(v, event);
        });
    }

    private void setVideoMode(ImageView button, boolean video) {
        videoMode = video;
        // The button's image and description show the current mode.
        button.setImageResource(video ? R.drawable.pip_camera_on : R.drawable.input_mic_pressed);
        button.setContentDescription(LocaleController.getString(video ? R.string.RecordRoundVideo : R.string.AccDescrVoiceMessage));
    }

    private void open() {
        Activity activity = fragment.getParentActivity();
        // Only one panel at a time, and none without an activity.
        if (panel != null || activity == null) {
            return;
        }
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Without camera permission this only asks (request code 4). No panel is built, so the
            // user has to hold again after granting.
            activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, 4);
            return;
        }
        Context context = root.getContext();
        panel = new FrameLayout(context);
        // Translucent backdrop. It is clickable so touches do not reach the chat underneath.
        panel.setBackgroundColor(0xCC000000);
        panel.setClickable(true);
        circle = new Circle(context);
        // The 240dp circle sits 80dp from the top, so it ends at 320dp. The controls at 340dp sit
        // 20dp below it.
        panel.addView(circle, LayoutHelper.createFrame(240, 240, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 80, 0, 0));
        cameraView = new CameraView(context, true);
        // Recording starts from the camera delegate, not from open.
        cameraView.setDelegate(this::startRecording);
        circle.addView(cameraView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        LinearLayout controls = new LinearLayout(context);
        controls.setOrientation(LinearLayout.VERTICAL);
        controls.setGravity(Gravity.CENTER_HORIZONTAL);
        panel.addView(controls, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP, 24, 340, 24, 0));
        timeView = text(context, null);
        controls.addView(timeView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, 40));
        trimBar = new TrimBar(context);
        trimBar.setVisibility(View.GONE);
        controls.addView(trimBar, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 40));
        LinearLayout buttons = new LinearLayout(context);
        buttons.addView(text(context, v -> close()), LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, 48));
        ((TextView) buttons.getChildAt(0)).setText(LocaleController.getString(R.string.Cancel));
        // The action button reads Stop during recording and Send afterwards; onAction tells the
        // two apart by recorder.isRecording().
        actionView = text(context, v -> onAction());
        actionView.setText(LocaleController.getString(R.string.Stop));
        buttons.addView(actionView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, 48));
        controls.addView(buttons, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));
        root.addView(panel, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        // Starts the 250 ms ticks, showing 0:00 before a take exists.
        updateTime();
    }

    /**
     * Shared white 17dp style. onClick is null for the time label.
     */
    private TextView text(Context context, View.OnClickListener onClick) {
        TextView view = new TextView(context);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        view.setTextColor(0xFFFFFFFF);
        view.setGravity(Gravity.CENTER);
        view.setPadding(AndroidUtilities.dp(20), 0, AndroidUtilities.dp(20), 0);
        view.setOnClickListener(onClick);
        return view;
    }

    private void startRecording() {
        // Ignores a delegate call after close, or a second call while a take already exists.
        if (panel == null || recorder != null) {
            return;
        }
        // Each take gets its own cache file, named with the current time.
        recorder = new RoundVideoRecorder(cameraView.getTextureView(), new File(AndroidUtilities.getCacheDir(), "round_" + System.currentTimeMillis() + ".mp4"));
        try {
            recorder.start();
        } catch (Exception e) {
            FileLog.e(e);
            // recorder is set to null before close, so close does not stop or erase a recorder
            // that never started.
            recorder = null;
            close();
            return;
        }
        updateTime();
    }

    private void updateTime() {
        // Cancelling first keeps at most one tick pending, however many callers run updateTime.
        AndroidUtilities.cancelRunOnUIThread(updateTime);
        if (panel == null) {
            return;
        }
        // Three cases: no take shows 0; recording shows elapsed time; stopped shows the kept
        // fraction. Example: a 12 000 ms take with handles at 0.25 and 0.75 shows 6 000 ms,
        // displayed as 0:06.
        long ms = recorder == null ? 0 : recorder.isRecording() ? recorder.getDurationMs() : (long) ((trimBar.right - trimBar.left) * recorder.getDurationMs());
        // The dot shows only while recording. Seconds are truncated, so 6 900 ms shows as 0:06.
        timeView.setText((recorder != null && recorder.isRecording() ? "\u25CF " : "") + AndroidUtilities.formatDuration((int) (ms / 1000), false));
        // Ticks run only before and during recording. Once stopped, the trim bar's touches call
        // updateTime instead.
        if (recorder == null || recorder.isRecording()) {
            AndroidUtilities.runOnUIThread(updateTime, 250);
        }
    }

    /** Stop while recording: the take's first picture and the trim bar show; Send afterwards. */
    private void onAction() {
        if (recorder == null) {
            return;
        }
        // First press: Stop.
        if (recorder.isRecording()) {
            try {
                recorder.stop();
            } catch (Exception e) {
                FileLog.e(e);
                // If stopping fails, close is called, which stops again (errors are only logged)
                // and erases the take.
                close();
                return;
            }
            circle.removeView(cameraView);
            // The live camera is released and replaced by a still of the take's frame at time 0.
            cameraView.destroy(false, null);
            ImageView frame = new ImageView(root.getContext());
            frame.setScaleType(ImageView.ScaleType.CENTER_CROP);
            frame.setImageBitmap(MediaController.getVideoFrame(recorder.getFile(), 0));
            circle.addView(frame, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
            trimBar.setVisibility(View.VISIBLE);
            actionView.setText(LocaleController.getString(R.string.Send));
            updateTime();
            return;
        }
        // Second press: Send. The take is held in a local variable because recorder is set to null
        // before the background job runs.
        RoundVideoRecorder take = recorder;
        long total = take.getDurationMs();
        // Handle fractions become milliseconds. Example: a 10 000 ms take with left 0.1 and right
        // 0.9 keeps 1 000 to 9 000 ms.
        long start = (long) (trimBar.left * total), end = (long) (trimBar.right * total);
        // recorder is set to null before close, so close neither stops nor erases the take that
        // the background job still needs.
        recorder = null;
        close();
        // Trimming and sending run on globalQueue, off the UI thread.
        Utilities.globalQueue.postRunnable(() -> {
            File trimmed = new File(take.getFile().getParentFile(), "trimmed_" + take.getFile().getName());
            try {
                // trim returns the kept length in ms; sendRoundVideo gets it in seconds, e.g. 8
                // 000 becomes 8.0.
                long duration = take.trim(start, end, trimmed);
                SendMessagesHelper.getInstance(fragment.getCurrentAccount()).sendRoundVideo(trimmed.getAbsolutePath(), duration / 1000.0, RoundVideoRecorder.SIZE, dialogId);
            } catch (Exception e) {
                FileLog.e(e);
            } finally {
                // The take is erased whether trimming and sending succeeded or threw.
                take.erase();
            }
        });
    }

    /** Closes the camera; a take not sent is dropped. */
    public void close() {
        // Stops the ticks first, so none runs after the panel is gone.
        AndroidUtilities.cancelRunOnUIThread(updateTime);
        // An unsent take is stopped (failures only logged), then erased.
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (Exception e) {
                FileLog.e(e);
            }
            recorder.erase();
            recorder = null;
        }
        if (panel != null) {
            if (cameraView != null) {
                cameraView.destroy(false, null);
            }
            // Removing the panel and setting it to null lets open build a fresh one next time.
            root.removeView(panel);
            panel = null;
        }
    }

    /** The take with two handles; the part between them is what is sent. */
    private class TrimBar extends View {

        private final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        /**
         * Fractions from 0 to 1 of the take. right starts at 1, so the whole take is kept until a
         * handle moves.
         */
        float left, right = 1;
        /**
         * 0 means no drag, 1 the left handle, 2 the right handle.
         */
        private int dragging;

        TrimBar(Context context) {
            super(context);
            setContentDescription(LocaleController.getString(R.string.RoundVideoTrim));
        }

        private float handle() {
            return AndroidUtilities.dp(10);
        }

        @Override
        protected void onDraw(android.graphics.Canvas canvas) {
            // The handles sit outside the track: the track is the width minus one handle on each
            // side, so fraction f maps to x = h + f·w.
            float h = handle(), w = getWidth() - 2 * h, l = h + left * w, r = h + right * w;
            paint.setColor(0x66FFFFFF);
            canvas.drawRect(h, getHeight() / 2f - AndroidUtilities.dp(2), getWidth() - h, getHeight() / 2f + AndroidUtilities.dp(2), paint);
            // The kept part and both handles use the send color, over the translucent full-length
            // track.
            paint.setColor(Theme.getColor(Theme.key_chat_messagePanelSend, fragment.getResourceProvider()));
            canvas.drawRect(l, getHeight() / 2f - AndroidUtilities.dp(3), r, getHeight() / 2f + AndroidUtilities.dp(3), paint);
            canvas.drawRoundRect(l - h, 0, l, getHeight(), AndroidUtilities.dp(4), AndroidUtilities.dp(4), paint);
            canvas.drawRoundRect(r, 0, r + h, getHeight(), AndroidUtilities.dp(4), AndroidUtilities.dp(4), paint);
        }

        /** Down takes the nearer handle, moving drags it; the handles keep half a second apart. */
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // f is the touch x as a fraction of the track, clamped to 0..1, so touches on the
            // handle margins give 0 or 1.
            float w = getWidth() - 2 * handle(), f = Math.max(0, Math.min(1, (event.getX() - handle()) / w));
            // A minimum gap of 500 ms, expressed as a fraction: a 4 000 ms take gives 0.125. A
            // take of 500 ms or less gives 1, which holds the handles at 0 and 1.
            float min = recorder == null ? 0 : Math.min(1, 500f / Math.max(1, recorder.getDurationMs()));
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Down picks the handle on the touch's side of their midpoint. Example: left 0.2
                // and right 0.8 have midpoint 0.5, so a touch at 0.6 takes the right handle.
                dragging = f >= (left + right) / 2 ? 2 : 1;
            } else if (dragging == 1) {
                // The left handle stops min before the right one; the right handle, below, stops
                // min after the left.
                left = Math.min(f, right - min);
            } else if (dragging == 2) {
                right = Math.max(f, left + min);
            }
            // Up or cancel releases the handle; later moves do nothing until the next down.
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                dragging = 0;
            }
            invalidate();
            // Refreshes the label with the new kept length.
            updateTime();
            return true;
        }
    }

    /** A frame that shows its children in the circle inscribed in it. */
    public static class Circle extends FrameLayout {

        private final android.graphics.Path clip = new android.graphics.Path();

        public Circle(Context context) {
            super(context);
        }

        @Override
        protected void dispatchDraw(android.graphics.Canvas canvas) {
            // The path is rebuilt on every draw, so it follows the current size.
            clip.rewind();
            // The radius is half the shorter side, so a non-square frame still clips to a centered
            // circle.
            clip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, android.graphics.Path.Direction.CW);
            canvas.save();
            canvas.clipPath(clip);
            super.dispatchDraw(canvas);
            canvas.restore();
        }
    }
}
