package org.telegram.messenger.voip;

import android.text.TextUtils;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Components.GroupCallPip;
import org.telegram.ui.Components.voip.GroupCallPipContent;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The call in progress: one at a time, reached through getSharedInstance(). It keeps the call's
 * state (connection, microphone, camera, the group call's participants) and drives the call
 * engine (NativeInstance).
 */
public class VoIPService {

    public static final int STATE_WAIT_INIT = 1;
    public static final int STATE_ESTABLISHED = 3;
    public static final int STATE_RECONNECTING = 5;
    public static final int STATE_ENDED = 11;

    private static VoIPService sharedInstance;

    public ChatObject.Call groupCall;

    private final int currentAccount;
    private TLRPC.Chat chat;
    private TLRPC.User user;
    private int callState = STATE_WAIT_INIT;
    private boolean hangingUp;
    private boolean micMute;
    private int videoState;
    private boolean screencast;
    private boolean frontFaceCamera = true;
    private int remoteVideoState;
    private VideoCapturerDevice captureDevice;
    private final CopyOnWriteArrayList<VideoSink> localSinks = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap<String, CopyOnWriteArrayList<VideoSink>> remoteSinks = new ConcurrentHashMap<>();
    private final HashSet<String> videoOutputs = new HashSet<>();

    private VoIPService(int account) {
        currentAccount = account;
    }

    public static VoIPService getSharedInstance() {
        return sharedInstance;
    }

    public int getAccount() {
        return currentAccount;
    }

    public long getSelfId() {
        return UserConfig.getInstance(currentAccount).getClientUserId();
    }

    public TLRPC.Chat getChat() {
        return chat;
    }

    /** The other side of a private call. */
    public TLRPC.User getUser_2() {
        return user;
    }

    public int getCallState() {
        return callState;
    }

    public boolean isHangingUp() {
        return hangingUp;
    }

    public boolean isMicMute() {
        return micMute;
    }

    /** Muted by an admin: the user may only ask to speak. */
    public boolean mutedByAdmin() {
        TLRPC.GroupCallParticipant self = groupCall != null ? groupCall.participants.get(getSelfId()) : null;
        return self != null && self.muted && !self.can_self_unmute;
    }

    public void setMicMute(boolean mute, boolean hold, boolean send) {
        micMute = mute;
        NativeInstance.setMuteMicrophone(mute);
        if (send && groupCall != null) {
            editCallMember(UserConfig.getInstance(currentAccount).getCurrentUser(), mute, null, null, null, null);
        }
        onStateChanged();
    }

    /** 0 no video, 1 paused, 2 running; screencast asks about the screen share. */
    public int getVideoState(boolean screencast) {
        return screencast == this.screencast ? videoState : 0;
    }

    public void setVideoState(boolean screencast, int state) {
        if (captureDevice == null && state == 2) {
            createCaptureDevice(screencast);
        }
        videoState = state;
        if (captureDevice != null) {
            captureDevice.setState(state);
        }
        onStateChanged();
    }

    public boolean isScreencast() {
        return screencast;
    }

    public boolean isFrontFaceCamera() {
        return frontFaceCamera;
    }

    public int getRemoteVideoState() {
        return remoteVideoState;
    }

    public void createCaptureDevice(boolean screencast) {
        if (captureDevice != null) {
            return;
        }
        this.screencast = screencast;
        captureDevice = new VideoCapturerDevice(screencast, frame -> {
            for (VideoSink sink : localSinks) {
                sink.onFrame(frame);
            }
        });
    }

    public void requestVideoCall(boolean screencast) {
        if (videoState == 0) {
            videoState = 1;
        }
    }

    public void addExtraLocalSink(VideoSink sink) {
        localSinks.addIfAbsent(sink);
    }

    public void removeExtraLocalSink(VideoSink sink) {
        localSinks.remove(sink);
    }

    /** Adds a sink for a participant's video; false when the participant shows none. */
    public boolean addExtraRemoteSink(TLRPC.GroupCallParticipant participant, boolean presentation, VideoSink sink) {
        String endpoint = presentation ? participant.presentationEndpoint : participant.videoEndpoint;
        if (TextUtils.isEmpty(endpoint)) {
            return false;
        }
        CopyOnWriteArrayList<VideoSink> sinks = remoteSinks.get(endpoint);
        if (sinks == null) {
            remoteSinks.put(endpoint, sinks = new CopyOnWriteArrayList<>());
        }
        sinks.addIfAbsent(sink);
        return true;
    }

    public void removeExtraRemoteSink(TLRPC.GroupCallParticipant participant, boolean presentation, VideoSink sink) {
        String endpoint = presentation ? participant.presentationEndpoint : participant.videoEndpoint;
        CopyOnWriteArrayList<VideoSink> sinks = endpoint != null ? remoteSinks.get(endpoint) : null;
        if (sinks != null) {
            sinks.remove(sink);
        }
    }

    /** A frame of a remote video reaches the sinks of its endpoint. */
    void onRemoteFrame(String endpoint, VideoFrame frame) {
        CopyOnWriteArrayList<VideoSink> sinks = remoteSinks.get(endpoint);
        if (sinks != null) {
            for (VideoSink sink : sinks) {
                sink.onFrame(frame);
            }
        }
    }

    public void hangUp() {
        hangUp(null);
    }

    public void hangUp(Runnable onDone) {
        if (hangingUp) {
            return;
        }
        hangingUp = true;
        if (groupCall != null) {
            leaveGroupCall(onDone);
        } else {
            end();
            if (onDone != null) {
                onDone.run();
            }
        }
    }

    private void end() {
        callState = STATE_ENDED;
        AndroidUtilities.cancelRunOnUIThread(levelsTick);
        NativeInstance.stopGroupCall();
        videoOutputs.clear();
        if (captureDevice != null) {
            captureDevice.release();
            captureDevice = null;
        }
        if (sharedInstance == this) {
            sharedInstance = null;
        }
        onStateChanged();
    }

    /** Tells the screens and the call's PiP that the call changed. */
    private void onStateChanged() {
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.groupCallUpdated);
        NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.groupCallVisibilityChanged);
        GroupCallPipContent.update();
        GroupCallPip.updateVisibility(ApplicationLoader.applicationContext);
    }

    /** A proxy sink that forwards frames to its target; unused while it has none. */
    public static class ProxyVideoSink implements VideoSink {
        private volatile VideoSink target;

        public void setTarget(VideoSink target) {
            this.target = target;
        }

        public boolean isUnused() {
            return target == null;
        }

        @Override
        public void onFrame(VideoFrame frame) {
            VideoSink t = target;
            if (t != null) {
                t.onFrame(frame);
            }
        }
    }

    // --- group calls ---

    private int mySource;

    /** Joins the chat's voice chat; the DRED weights are waited for (briefly) before the engine starts. */
    public static VoIPService joinGroupCall(int account, TLRPC.Chat chat, TLRPC.InputGroupCall inputCall) {
        if (sharedInstance != null) {
            return sharedInstance;
        }
        VoIPService service = new VoIPService(account);
        service.chat = chat;
        service.mySource = 1 + (int) (Math.random() * Integer.MAX_VALUE / 2);
        sharedInstance = service;
        OpusDred.whenReadyForGroupCall(account, () -> {
            if (sharedInstance != service || service.hangingUp) {
                return;
            }
            OpusDred.GroupSettings dred = OpusDred.forGroupCall(account);
            NativeInstance.startGroupCall(service.mySource, dred.weightsPath, dred.fixedPacketLossPercent, dred.receiveEnabled);
            service.sendJoin(inputCall);
        });
        service.onStateChanged();
        return service;
    }

    private void sendJoin(TLRPC.InputGroupCall inputCall) {
        TLRPC.TL_phone_joinGroupCall req = new TLRPC.TL_phone_joinGroupCall();
        req.call = inputCall;
        req.join_as = new TLRPC.TL_inputPeerSelf();
        req.muted = micMute;
        req.video_stopped = true;
        req.params = new TLRPC.TL_dataJSON();
        try {
            req.params.data = new JSONObject().put("ssrc", mySource).toString();
        } catch (Exception e) {
            FileLog.e(e);
        }
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (response instanceof TLRPC.TL_phone_groupCall && !hangingUp) {
                groupCall = new ChatObject.Call();
                groupCall.chatId = chat != null ? chat.id : 0;
                applyGroupCall((TLRPC.TL_phone_groupCall) response);
                callState = STATE_ESTABLISHED;
                NativeInstance.setMuteMicrophone(micMute);
                AndroidUtilities.runOnUIThread(levelsTick, LEVELS_MS);
                onStateChanged();
            } else if (!hangingUp) {
                FileLog.d("group call: join failed " + (error != null ? error.text : ""));
                hangingUp = true;
                end();
            }
        }));
    }

    private void applyGroupCall(TLRPC.TL_phone_groupCall res) {
        MessagesController.getInstance(currentAccount).putUsers(res.users, false);
        groupCall.setCall(res);
        TLRPC.GroupCallParticipant self = groupCall.participants.get(getSelfId());
        if (self != null) {
            self.self = true;
            micMute = self.muted;
        }
        ArrayList<Integer> sources = new ArrayList<>();
        HashSet<String> endpoints = new HashSet<>();
        for (TLRPC.GroupCallParticipant p : groupCall.sortedParticipants) {
            if (p != self) {
                sources.add(p.source);
                if (p.videoEndpoint != null) {
                    endpoints.add(p.videoEndpoint);
                }
                if (p.presentationEndpoint != null) {
                    endpoints.add(p.presentationEndpoint);
                }
            }
        }
        // The engine hands each remote video's frames to the sinks of its endpoint.
        for (String endpoint : endpoints) {
            if (videoOutputs.add(endpoint)) {
                NativeInstance.addIncomingVideoOutput(endpoint, frame -> onRemoteFrame(endpoint, frame));
            }
        }
        for (String endpoint : new ArrayList<>(videoOutputs)) {
            if (!endpoints.contains(endpoint)) {
                videoOutputs.remove(endpoint);
                NativeInstance.removeIncomingVideoOutput(endpoint);
            }
        }
        int[] array = new int[sources.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = sources.get(i);
        }
        NativeInstance.setRemoteSources(array);
    }

    private static final long LEVELS_MS = 100;

    /** The engine's audio levels mark who speaks now. */
    private final Runnable levelsTick = new Runnable() {
        @Override
        public void run() {
            if (groupCall == null || callState == STATE_ENDED) {
                return;
            }
            int[] levels = NativeInstance.readAudioLevels();
            int speaking = groupCall.currentSpeakingPeers.size();
            for (int i = 0; levels != null && i + 1 < levels.length; i += 2) {
                for (int j = 0; j < groupCall.sortedParticipants.size(); j++) {
                    TLRPC.GroupCallParticipant p = groupCall.sortedParticipants.get(j);
                    if (p.source == levels[i]) {
                        groupCall.setAmplitude(MessageObject.getPeerId(p.peer), levels[i + 1] / 1000f);
                    }
                }
            }
            if (speaking != groupCall.currentSpeakingPeers.size()) {
                NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.groupCallUpdated);
            }
            AndroidUtilities.runOnUIThread(this, LEVELS_MS);
        }
    };

    /** Asks the server for the call's current participants. */
    public void reloadGroupCall() {
        if (groupCall == null) {
            return;
        }
        TLRPC.TL_phone_getGroupCall req = new TLRPC.TL_phone_getGroupCall();
        req.call = groupCall.getInputGroupCall();
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (response instanceof TLRPC.TL_phone_groupCall && groupCall != null && !hangingUp) {
                applyGroupCall((TLRPC.TL_phone_groupCall) response);
                onStateChanged();
            }
        }));
    }

    /** Mutes, unmutes or raises the hand of a participant (a user or chat object); null leaves a setting as is. */
    public void editCallMember(TLObject object, Boolean mute, Boolean muteVideo, Integer volume, Boolean raiseHand, Runnable onComplete) {
        if (groupCall == null || object == null) {
            return;
        }
        TLRPC.TL_phone_editGroupCallParticipant req = new TLRPC.TL_phone_editGroupCallParticipant();
        req.call = groupCall.getInputGroupCall();
        long peerId = object instanceof TLRPC.User ? ((TLRPC.User) object).id : -((TLRPC.Chat) object).id;
        req.participant = MessagesController.getInstance(currentAccount).getInputPeer(peerId);
        if (mute != null) {
            req.muted = mute ? new TLRPC.TL_boolTrue() : new TLRPC.TL_boolFalse();
        }
        if (raiseHand != null) {
            req.raise_hand = raiseHand ? new TLRPC.TL_boolTrue() : new TLRPC.TL_boolFalse();
        }
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (response instanceof TLRPC.TL_phone_groupCall && groupCall != null && !hangingUp) {
                applyGroupCall((TLRPC.TL_phone_groupCall) response);
                onStateChanged();
            }
            if (onComplete != null) {
                onComplete.run();
            }
        }));
    }

    private void leaveGroupCall(Runnable onDone) {
        TLRPC.TL_phone_leaveGroupCall req = new TLRPC.TL_phone_leaveGroupCall();
        req.call = groupCall.getInputGroupCall();
        req.source = mySource;
        end();
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (onDone != null) {
                onDone.run();
            }
        }));
    }
}
