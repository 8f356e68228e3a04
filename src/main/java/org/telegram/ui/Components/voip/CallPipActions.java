/*
 * Builds the action buttons for the call's picture-in-picture window from the current VoIPService
 * state, and carries them out when they are tapped. build() turns the mic, camera and end-call
 * state into prioritised candidates, trims them to the available slots, and returns the survivors
 * in a fixed mic, camera, end order. perform() receives an action id back and calls into the
 * service. onSystemEnter() and onSystemExit() bracket a PiP session around a static flag that
 * build() reads, and stateKey() condenses the mic, camera, admin-mute and raised-hand state into
 * one number.
 */
package org.telegram.ui.Components.voip;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.voip.VoIPService;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.GroupCallActivity;
import org.telegram.utils.pip.PipAction;

// The ordered action list the call PiP window should show. When there are more actions
// than slots, the lowest-priority ones are dropped.
final class CallPipActions {

    /**
     * Action ids. Each PipAction carries one, and perform() receives it back to decide what to do.
     */
    static final int ACTION_MIC = 1;
    static final int ACTION_CAMERA = 2;
    static final int ACTION_END = 3;

    /**
     * Higher values survive truncation in build(). A running camera outranks ending the call, but
     * a camera that can only be restarted ranks below it.
     */
    private static final int PRIORITY_MIC = 100;
    private static final int PRIORITY_CAMERA_ON = 90;
    private static final int PRIORITY_END = 80;
    private static final int PRIORITY_CAMERA_OFF = 60;

    /**
     * A static flag shared by every call. onSystemEnter() sets it, onSystemExit() clears it, and
     * build() reads it to keep offering the camera button.
     */
    private static boolean cameraWasOn;

    private CallPipActions() {
    }

    // Remembers whether the camera was on when PiP was entered, so the camera button
    // stays available for the rest of the session.
    static void onSystemEnter() {
        VoIPService svc = VoIPService.getSharedInstance();
        cameraWasOn = svc != null && svc.getVideoState(false) != 0;
    }

    static void onSystemExit() {
        cameraWasOn = false;
    }

    /**
     * Pairs an action with two values. The priority decides which actions survive truncation. The
     * order is the fixed slot (mic 0, camera 1, end 2) used to sort the survivors back.
     */
    private static final class Candidate {
        final PipAction action;
        final int priority;
        final int order;

        Candidate(PipAction action, int priority, int order) {
            this.action = action;
            this.priority = priority;
            this.order = order;
        }
    }

    /**
     * Appends to out without clearing it first, and adds nothing when there is no service or
     * maxCount is zero or less. Mic and end candidates are always created; the camera candidate is
     * created only when video is running, paused or was on at PiP entry.
     */
    static void build(List<PipAction> out, int maxCount, boolean isGroup) {
        VoIPService svc = VoIPService.getSharedInstance();
        if (svc == null || maxCount <= 0) {
            return;
        }
        ArrayList<Candidate> list = new ArrayList<>(3);

        // Admin mute only counts in group calls. A private call falls through to the plain
        // mic-mute branch.
        boolean micLocked = isGroup && svc.mutedByAdmin();
        if (micLocked) {
            TLRPC.GroupCallParticipant self = null;
            if (svc.groupCall != null) {
                // A missing group call or a missing self participant leaves self null, which
                // counts as no raised hand.
                self = svc.groupCall.participants.get(svc.getSelfId());
            }
            boolean requested = self != null && self.raise_hand_rating != 0;
            list.add(new Candidate(new PipAction(ACTION_MIC, R.drawable.msg_voice_muted,
                    LocaleController.getString(requested ? R.string.VoipGroupCancelRaiseHand : R.string.VoipMutedTapForSpeak), !requested),
                    PRIORITY_MIC, 0));
        } else if (svc.isMicMute()) {
            list.add(new Candidate(new PipAction(ACTION_MIC, R.drawable.msg_voice_muted,
                    LocaleController.getString(R.string.VoipUnmute), true), PRIORITY_MIC, 0));
        } else {
            list.add(new Candidate(new PipAction(ACTION_MIC, R.drawable.msg_voice_unmuted,
                    LocaleController.getString(R.string.VoipMute), true), PRIORITY_MIC, 0));
        }

        int videoState = svc.getVideoState(false);
        if (videoState == 2) {
            list.add(new Candidate(new PipAction(ACTION_CAMERA, R.drawable.pip_camera_on,
                    LocaleController.getString(R.string.VoipStopVideo), true), PRIORITY_CAMERA_ON, 1));
        } else if (cameraWasOn || videoState == 1) {
            // Camera is paused, or was on when PiP was entered: offer to start it again.
            list.add(new Candidate(new PipAction(ACTION_CAMERA, R.drawable.pip_camera_off,
                    LocaleController.getString(R.string.VoipStartVideo), canStartCamera(svc, isGroup)),
                    PRIORITY_CAMERA_OFF, 1));
        }

        list.add(new Candidate(new PipAction(ACTION_END, R.drawable.msg_endcall,
                LocaleController.getString(isGroup ? R.string.VoipGroupLeave : R.string.VoipEndCall), true),
                PRIORITY_END, 2));

        // Keeps the highest priorities, then restores slot order. Example with maxCount 2 and a
        // restartable camera: priorities mic 100, end 80, camera 60 sort to mic, end, camera;
        // camera is dropped; the result is mic, end. With the camera running (90), end is dropped
        // instead, giving mic, camera.
        Collections.sort(list, (a, b) -> Integer.compare(b.priority, a.priority));
        while (list.size() > maxCount) {
            list.remove(list.size() - 1);
        }
        Collections.sort(list, (a, b) -> Integer.compare(a.order, b.order));
        for (Candidate c : list) {
            out.add(c.action);
        }
    }

    private static boolean canStartCamera(VoIPService svc, boolean isGroup) {
        // Runtime permission checks exist only from API 23, so older versions skip straight to the
        // group check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ApplicationLoader.applicationContext.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        // A private call needs only the permission. A group call also needs a group call object
        // that allows recording video.
        return !isGroup || (svc.groupCall != null && svc.groupCall.canRecordVideo());
    }

    /**
     * Does nothing when there is no service or the id matches no action.
     */
    static void perform(int id, boolean isGroup) {
        VoIPService svc = VoIPService.getSharedInstance();
        if (svc == null) {
            return;
        }
        if (BuildVars.LOGS_ENABLED) {
            FileLog.d("call pip: action " + id + ", camera " + svc.getVideoState(false) + ", mic muted " + svc.isMicMute());
        }
        if (id == ACTION_MIC) {
            // Uses the same condition as build()'s locked-mic button. When admin-muted, the tap
            // goes to editCallMember for the current user instead of toggling the local mute.
            if (isGroup && svc.mutedByAdmin()) {
                TLObject self = UserConfig.getInstance(svc.getAccount()).getCurrentUser();
                svc.editCallMember(self, null, null, null, true, null);
            } else {
                svc.setMicMute(!svc.isMicMute(), false, true);
            }
        } else if (id == ACTION_CAMERA) {
            int state = svc.getVideoState(false);
            // State 2 is the running state that build() labels as stop video. Any other state
            // starts the camera, but only if canStartCamera passes; otherwise the tap is ignored.
            if (state == 2) {
                svc.setVideoState(false, 0);
            } else if (canStartCamera(svc, isGroup)) {
                // An inactive camera has to be created and the video call requested first.
                if (state == 0) {
                    svc.createCaptureDevice(false);
                    svc.requestVideoCall(false);
                }
                // A paused camera (state 1) skips the setup step and is switched straight to state
                // 2.
                svc.setVideoState(false, 2);
            }
        } else if (id == ACTION_END) {
            if (isGroup) {
                // Group calls leave through GroupCallActivity; private calls hang up directly on
                // the service.
                GroupCallActivity.onLeaveClick(ApplicationLoader.applicationContext, null, false, true);
            } else {
                svc.hangUp();
            }
        }
    }

    /**
     * Packs video state, mic mute, admin mute and raised hand into one number, so any change gives
     * a new key. Example: video 2, mic muted, no admin mute, no raised hand gives
     * ((2*2+1)*2+0)*2+0 = 20. 0 is returned both with no service and for video 0, mic on, no admin
     * mute, no raised hand.
     */
    static long stateKey() {
        VoIPService svc = VoIPService.getSharedInstance();
        if (svc == null) {
            return 0;
        }
        long key = svc.getVideoState(false) * 2L + (svc.isMicMute() ? 1 : 0);
        key = key * 2 + (svc.mutedByAdmin() ? 1 : 0);
        // Uses the same self lookup as build(), so the key changes exactly when the raised-hand
        // label there would.
        TLRPC.GroupCallParticipant self = svc.groupCall != null ? svc.groupCall.participants.get(svc.getSelfId()) : null;
        return key * 2 + (self != null && self.raise_hand_rating != 0 ? 1 : 0);
    }
}
