/*
 * Holds the one active call for an account (a voice chat, a private call or a live-stream viewing)
 * in a static shared instance. Each entry point (joinGroupCall, startCall, joinRtmpStream) fills
 * that instance only when it is empty, and end or leaveRtmpStream clears it. Server answers arrive
 * through ConnectionsManager callbacks that are re-posted to the UI thread, and there they change
 * the call's fields. Video flows through sinks: frames from the capture device fan out to
 * localSinks, while remote frames are routed by endpoint string through remoteSinks. Each change
 * ends in onStateChanged, which notifies screens and PiP views.
 */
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
import org.telegram.messenger.broadcast.RtmpStreamPlayer;
import org.telegram.messenger.voip.broadcast.RtmpStreamVideoSinks;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_phone;
import org.telegram.ui.Components.GroupCallPip;
import org.telegram.ui.Components.voip.GroupCallPipContent;
import org.jni_zero.JniZero;
import org.webrtc.AudioTrack;
import org.webrtc.BuiltinAudioDecoderFactoryFactory;
import org.webrtc.BuiltinAudioEncoderFactoryFactory;
import org.webrtc.Environment;
import org.webrtc.JniCommon;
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

    /**
     * callState starts at STATE_WAIT_INIT and becomes STATE_ESTABLISHED when the join or call is
     * answered. It becomes STATE_ENDED in end or leaveRtmpStream. Private calls also use
     * STATE_REQUESTING and STATE_BUSY, declared further down.
     */
    public static final int STATE_WAIT_INIT = 1;
    public static final int STATE_ESTABLISHED = 3;
    public static final int STATE_RECONNECTING = 5;
    public static final int STATE_ENDED = 11;

    /**
     * Set by the static entry points before any request is sent. It is cleared only while it still
     * points at the ending instance, so an ended call cannot clear a newer one.
     */
    private static VoIPService sharedInstance;

    /**
     * Created only when the server answers the join, so it is null while joining and for private
     * calls. Most group methods return early while it is null.
     */
    public ChatObject.Call groupCall;

    private final int currentAccount;
    private TLRPC.Chat chat;
    private TLRPC.User user;
    private int callState = STATE_WAIT_INIT;
    /**
     * Set by every path that ends or leaves the call and never reset. Server answers that arrive
     * afterwards check it and are dropped or undone.
     */
    private boolean hangingUp;
    private boolean micMute;
    /**
     * Holds 0, 1 or 2 as described at getVideoState. It applies only to the device kind recorded
     * in screencast.
     */
    private int videoState;
    private boolean screencast;
    private boolean frontFaceCamera = true;
    private int remoteVideoState;
    /**
     * Non-null while the camera or screen is captured. It is released and nulled by end and by the
     * screen-capture methods.
     */
    private VideoCapturerDevice captureDevice;
    /**
     * Copy-on-write lists let the capture callback iterate while sinks are added or removed.
     */
    private final CopyOnWriteArrayList<VideoSink> localSinks = new CopyOnWriteArrayList<>();
    /**
     * Remote sinks keyed by endpoint. The key is a participant's video or presentation endpoint,
     * the empty string for a private call's peer, or RTMP_ENDPOINT for a live stream.
     */
    private final ConcurrentHashMap<String, CopyOnWriteArrayList<VideoSink>> remoteSinks = new ConcurrentHashMap<>();
    /**
     * Endpoints that currently have an incoming video output registered with NativeInstance.
     * applyGroupCall uses it to add only new endpoints and to remove vanished ones.
     */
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
        // The own entry is keyed by the client user id. So this is false before the join is
        // answered, and false when the user is not among the participants.
        TLRPC.GroupCallParticipant self = groupCall != null ? groupCall.participants.get(getSelfId()) : null;
        return self != null && self.muted && !self.can_self_unmute;
    }

    /**
     * The mute reaches NativeInstance at once. With send, it also goes to the server through
     * editCallMember for the current user, and the answer to that request reapplies the server's
     * participant list.
     */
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
        // Only one capture kind exists at a time, so asking about the other kind yields 0. For
        // example, with a screen share running, getVideoState(false) is 0 and getVideoState(true)
        // is 2.
        return screencast == this.screencast ? videoState : 0;
    }

    public void setVideoState(boolean screencast, int state) {
        // Only turning video on (2) with no device creates one for the requested kind. Other
        // states never create a device.
        if (captureDevice == null && state == 2) {
            createCaptureDevice(screencast);
        }
        videoState = state;
        // With no device, the state is only recorded.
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
        // A second call keeps the existing device and its kind. Switching kind therefore needs the
        // device released first, as startScreenCapture does.
        if (captureDevice != null) {
            return;
        }
        this.screencast = screencast;
        // Each captured frame goes to every local sink registered at that moment.
        captureDevice = new VideoCapturerDevice(screencast, frame -> {
            for (VideoSink sink : localSinks) {
                sink.onFrame(frame);
            }
        });
    }

    public void requestVideoCall(boolean screencast) {
        // Only moves from no video to paused. A paused or running state is left as is, and no
        // device is created here.
        if (videoState == 0) {
            videoState = 1;
        }
    }

    public void addExtraLocalSink(VideoSink sink) {
        // addIfAbsent makes repeated adds harmless, so a sink gets each frame once.
        localSinks.addIfAbsent(sink);
    }

    public void removeExtraLocalSink(VideoSink sink) {
        localSinks.remove(sink);
    }

    /** Adds a sink for a participant's video; false when the participant shows none. */
    public boolean addExtraRemoteSink(TLRPC.GroupCallParticipant participant, boolean presentation, VideoSink sink) {
        String endpoint = presentation ? participant.presentationEndpoint : participant.videoEndpoint;
        // A participant without the requested endpoint has no video to route, so nothing is
        // stored.
        if (TextUtils.isEmpty(endpoint)) {
            return false;
        }
        // Lists are created on first use and stay in the map after they become empty.
        CopyOnWriteArrayList<VideoSink> sinks = remoteSinks.get(endpoint);
        if (sinks == null) {
            remoteSinks.put(endpoint, sinks = new CopyOnWriteArrayList<>());
        }
        sinks.addIfAbsent(sink);
        return true;
    }

    public void removeExtraRemoteSink(TLRPC.GroupCallParticipant participant, boolean presentation, VideoSink sink) {
        String endpoint = presentation ? participant.presentationEndpoint : participant.videoEndpoint;
        // A null endpoint is skipped before the lookup because ConcurrentHashMap rejects null
        // keys.
        CopyOnWriteArrayList<VideoSink> sinks = endpoint != null ? remoteSinks.get(endpoint) : null;
        if (sinks != null) {
            sinks.remove(sink);
        }
    }

    /** A frame of a remote video reaches the sinks of its endpoint. */
    void onRemoteFrame(String endpoint, VideoFrame frame) {
        // Frames for an endpoint with no sinks are dropped.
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
        // Repeated hang-ups are ignored, and the onDone passed to the later call never runs.
        if (hangingUp) {
            return;
        }
        // A live stream has its own teardown, which sets hangingUp itself.
        if (rtmpStream) {
            leaveRtmpStream(onDone);
            return;
        }
        // Set before any request so that answers to pending requests see the call as ended.
        hangingUp = true;
        // Without groupCall the call is treated as private. This includes a voice chat whose join
        // is still unanswered; there discardPrivateCall returns early because privateCall is null,
        // and only end runs.
        if (groupCall != null) {
            leaveGroupCall(onDone);
        } else {
            discardPrivateCall(new TLRPC.TL_phoneCallDiscardReasonHangup());
            end();
            if (onDone != null) {
                onDone.run();
            }
        }
    }

    private void end() {
        // The state and the level polling stop before the engine and capture are torn down.
        // sharedInstance is cleared before the final notification, so listeners already see no
        // active call.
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
        // Posts the per-account update and then a global visibility change, then refreshes both
        // PiP contents and the PiP visibility.
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.groupCallUpdated);
        NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.groupCallVisibilityChanged);
        GroupCallPipContent.update();
        org.telegram.ui.Components.voip.PrivateCallPipContent.update();
        GroupCallPip.updateVisibility(ApplicationLoader.applicationContext);
    }

    /** A proxy sink that forwards frames to its target; unused while it has none. */
    public static class ProxyVideoSink implements VideoSink {
        /**
         * volatile so that a target set on one thread is seen by the thread delivering frames.
         */
        private volatile VideoSink target;

        public void setTarget(VideoSink target) {
            this.target = target;
        }

        public boolean isUnused() {
            return target == null;
        }

        @Override
        public void onFrame(VideoFrame frame) {
            // Read once into a local, so a concurrent setTarget(null) between the check and the
            // call cannot cause a null call.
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
        // A call already in progress is returned as is, even one for another chat or of another
        // kind.
        if (sharedInstance != null) {
            return sharedInstance;
        }
        VoIPService service = new VoIPService(account);
        service.chat = chat;
        // Random audio source id in 1..1073741824. It is sent as ssrc in the join and as source
        // when leaving.
        service.mySource = 1 + (int) (Math.random() * Integer.MAX_VALUE / 2);
        // Published before the wait, so getSharedInstance returns the joining call and a second
        // join gets it back.
        sharedInstance = service;
        OpusDred.whenReadyForGroupCall(account, () -> {
            // The wait can outlast the call. After a hang-up, or once a newer instance exists, the
            // engine is not started and no join is sent.
            if (sharedInstance != service || service.hangingUp) {
                return;
            }
            OpusDred.GroupSettings dred = OpusDred.forGroupCall(account);
            // The engine is started with this source and the DRED settings before the join request
            // goes out.
            NativeInstance.startGroupCall(service.mySource, dred.weightsPath, dred.fixedPacketLossPercent, dred.receiveEnabled);
            service.sendJoin(inputCall);
        });
        service.onStateChanged();
        return service;
    }

    /** Joins as the account itself, with this device's audio source; the camera off. */
    private TLRPC.TL_phone_joinGroupCall joinRequest(TLRPC.InputGroupCall inputCall) {
        TLRPC.TL_phone_joinGroupCall req = new TLRPC.TL_phone_joinGroupCall();
        req.call = inputCall;
        req.join_as = new TLRPC.TL_inputPeerSelf();
        // The server is told the current mute, which is always true for a stream viewer.
        req.muted = micMute;
        req.video_stopped = true;
        req.params = new TLRPC.TL_dataJSON();
        try {
            // The parameters are a JSON object holding only the source id, for example
            // {"ssrc":12345}. If building it fails, the request goes out with no data set.
            req.params.data = new JSONObject().put("ssrc", mySource).toString();
        } catch (Exception e) {
            FileLog.e(e);
        }
        return req;
    }

    private void sendJoin(TLRPC.InputGroupCall inputCall) {
        TLRPC.TL_phone_joinGroupCall req = joinRequest(inputCall);
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            // Three outcomes. Joined and still wanted: the call is set up. Joined after a hang-up:
            // the membership is undone with a leave. Failed while still wanted: the call ends. A
            // failure after a hang-up needs nothing more.
            if (response instanceof TLRPC.TL_phone_groupCall && !hangingUp) {
                groupCall = new ChatObject.Call();
                groupCall.chatId = chat != null ? chat.id : 0;
                applyGroupCall((TLRPC.TL_phone_groupCall) response);
                callState = STATE_ESTABLISHED;
                // Reapplied because applyGroupCall may have replaced micMute with the server's
                // value for the own entry.
                NativeInstance.setMuteMicrophone(micMute);
                // Starts the 100 ms level polling, which then reschedules itself.
                AndroidUtilities.runOnUIThread(levelsTick, LEVELS_MS);
                onStateChanged();
            } else if (response instanceof TLRPC.TL_phone_groupCall) {
                TLRPC.TL_phone_leaveGroupCall leave = new TLRPC.TL_phone_leaveGroupCall();
                leave.call = inputCall;
                leave.source = mySource;
                ConnectionsManager.getInstance(currentAccount).sendRequest(leave, (r, e) -> { });
            } else if (!hangingUp) {
                FileLog.d("group call: join failed " + (error != null ? error.text : ""));
                hangingUp = true;
                end();
            }
        }));
    }

    private void applyGroupCall(TLRPC.TL_phone_groupCall res) {
        // Users from the answer are cached in MessagesController before the call object takes the
        // participant list.
        MessagesController.getInstance(currentAccount).putUsers(res.users, false);
        groupCall.setCall(res);
        TLRPC.GroupCallParticipant self = groupCall.participants.get(getSelfId());
        if (self != null) {
            // Marks the own entry and adopts the server's mute for it. The own source is left out
            // of the remote sources below.
            self.self = true;
            micMute = self.muted;
        }
        ArrayList<Integer> sources = new ArrayList<>();
        HashSet<String> endpoints = new HashSet<>();
        // Collects every other participant's audio source and its video and presentation
        // endpoints.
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
            // add is false for an endpoint already registered, so each endpoint gets exactly one
            // output.
            if (videoOutputs.add(endpoint)) {
                NativeInstance.addIncomingVideoOutput(endpoint, frame -> onRemoteFrame(endpoint, frame));
            }
        }
        // Iterates a copy because entries are removed from the set during the loop. This drops
        // outputs for endpoints no longer present.
        for (String endpoint : new ArrayList<>(videoOutputs)) {
            if (!endpoints.contains(endpoint)) {
                videoOutputs.remove(endpoint);
                NativeInstance.removeIncomingVideoOutput(endpoint);
            }
        }
        // Unboxes the sources into the int array the engine takes.
        int[] array = new int[sources.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = sources.get(i);
        }
        NativeInstance.setRemoteSources(array);
    }

    /**
     * Interval of the audio-level poll, in milliseconds.
     */
    private static final long LEVELS_MS = 100;

    /** The engine's audio levels mark who speaks now. */
    private final Runnable levelsTick = new Runnable() {
        @Override
        public void run() {
            // Returning without rescheduling stops the polling once the call has ended.
            if (groupCall == null || callState == STATE_ENDED) {
                return;
            }
            // Levels come as flat pairs of source and level, for example [5001, 250, 7002, 900]. A
            // level divided by 1000 is the amplitude, so 250 becomes 0.25; an odd trailing entry
            // is skipped.
            int[] levels = NativeInstance.readAudioLevels();
            // The speaking count before and after the update decides whether listeners are told.
            int speaking = groupCall.currentSpeakingPeers.size();
            for (int i = 0; levels != null && i + 1 < levels.length; i += 2) {
                // Each pair is matched against every participant, so the work is pairs times
                // participants.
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
            // Reschedules itself; end cancels the pending run through cancelRunOnUIThread.
            AndroidUtilities.runOnUIThread(this, LEVELS_MS);
        }
    };

    /** Asks the server for the call's current participants. */
    public void reloadGroupCall() {
        // No-op while the join is pending and for private calls.
        if (groupCall == null) {
            return;
        }
        TLRPC.TL_phone_getGroupCall req = new TLRPC.TL_phone_getGroupCall();
        req.call = groupCall.getInputGroupCall();
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            // The answer is applied only while the call is still up. The stream participant is
            // added back afterwards because the server's list does not contain it.
            if (response instanceof TLRPC.TL_phone_groupCall && groupCall != null && !hangingUp) {
                applyGroupCall((TLRPC.TL_phone_groupCall) response);
                applyRtmpParticipant();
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
        // Users map to their positive id and chats to their negated id, the peer-id form
        // getInputPeer takes. The object must be a User or a Chat.
        long peerId = object instanceof TLRPC.User ? ((TLRPC.User) object).id : -((TLRPC.Chat) object).id;
        req.participant = MessagesController.getInstance(currentAccount).getInputPeer(peerId);
        // Only non-null settings are put on the request, so the server keeps the others.
        if (mute != null) {
            req.muted = mute ? new TLRPC.TL_boolTrue() : new TLRPC.TL_boolFalse();
        }
        if (raiseHand != null) {
            req.raise_hand = raiseHand ? new TLRPC.TL_boolTrue() : new TLRPC.TL_boolFalse();
        }
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (response instanceof TLRPC.TL_phone_groupCall && groupCall != null && !hangingUp) {
                applyGroupCall((TLRPC.TL_phone_groupCall) response);
                applyRtmpParticipant();
                onStateChanged();
            }
            // onComplete runs after any answer, including an error or an answer that arrives once
            // the call has ended.
            if (onComplete != null) {
                onComplete.run();
            }
        }));
    }

    private void leaveGroupCall(Runnable onDone) {
        TLRPC.TL_phone_leaveGroupCall req = new TLRPC.TL_phone_leaveGroupCall();
        // The input call is taken from groupCall before end. end runs before sending, so the UI is
        // released at once and onDone waits only for the server's answer.
        req.call = groupCall.getInputGroupCall();
        req.source = mySource;
        end();
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (onDone != null) {
                onDone.run();
            }
        }));
    }

    // --- private calls ---

    public static final int STATE_REQUESTING = 14;
    /**
     * Set after end when the peer's discard reason is busy, so it replaces STATE_ENDED as the
     * final state.
     */
    public static final int STATE_BUSY = 17;

    /**
     * The server's phone call, stored on accept or start. Confirming and discarding address the
     * call through it.
     */
    private TLRPC.PhoneCall privateCall;
    /**
     * Set by the first discard, whether local or from the server. While it is non-null,
     * discardPrivateCall returns early.
     */
    private TLRPC.PhoneCallDiscardReason discardReason;
    private String callError;
    /**
     * Non-null only while call media runs; it is also the clock the duration is read from.
     */
    private Environment callEnvironment;
    private long callStartNanos;
    /**
     * Native references to the audio codec factories, released in stopCallMedia.
     */
    private long audioEncoders;
    private long audioDecoders;
    private AudioTrack peerAudio;

    /** Calls the user: the server rings them; once they pick up, the call is confirmed and starts. */
    public static VoIPService startCall(int account, TLRPC.User user) {
        // A call already in progress is returned as is.
        if (sharedInstance != null) {
            return sharedInstance;
        }
        VoIPService service = new VoIPService(account);
        service.user = user;
        // A private call starts in STATE_REQUESTING instead of STATE_WAIT_INIT.
        service.callState = STATE_REQUESTING;
        sharedInstance = service;
        TLRPC.TL_phone_requestCall req = new TLRPC.TL_phone_requestCall();
        req.user_id = MessagesController.getInstance(account).getInputUser(user.id);
        // Random id in 1..Integer.MAX_VALUE - 1.
        req.random_id = 1 + (int) (Math.random() * (Integer.MAX_VALUE - 1));
        service.sendPhoneRequest(req);
        service.onStateChanged();
        return service;
    }

    private void sendPhoneRequest(TLObject req) {
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (hangingUp) {
                // hung up while the request was on its way: the call it made ends too
                if (response instanceof TLRPC.TL_phone_phoneCall && !(((TLRPC.TL_phone_phoneCall) response).phone_call instanceof TLRPC.TL_phoneCallDiscarded)) {
                    // Stored only so that discardPrivateCall can address the call. An answer that
                    // is already a discard needs nothing.
                    privateCall = ((TLRPC.TL_phone_phoneCall) response).phone_call;
                    discardPrivateCall(new TLRPC.TL_phoneCallDiscardReasonHangup());
                }
                return;
            }
            // The initial request and the confirmation both pass through here, so every answer
            // goes to onPhoneCall. Any error ends the call and keeps the server's text for
            // getCallError.
            if (response instanceof TLRPC.TL_phone_phoneCall) {
                MessagesController.getInstance(currentAccount).putUsers(((TLRPC.TL_phone_phoneCall) response).users, false);
                onPhoneCall(((TLRPC.TL_phone_phoneCall) response).phone_call);
            } else {
                callError = error != null ? error.text : null;
                hangingUp = true;
                end();
            }
        }));
    }

    private void onPhoneCall(TLRPC.PhoneCall call) {
        // The peer picked up, so the call is confirmed; the confirmation's answer comes back
        // through sendPhoneRequest and is handled here again.
        if (call instanceof TLRPC.TL_phoneCallAccepted) {
            privateCall = call;
            TLRPC.TL_phone_confirmCall req = new TLRPC.TL_phone_confirmCall();
            req.peer = getInputPhoneCall();
            sendPhoneRequest(req);
        } else if (call instanceof TLRPC.TL_phoneCall) {
            // A started call gets its media and the established state.
            privateCall = call;
            startCallMedia();
            callState = STATE_ESTABLISHED;
            onStateChanged();
        } else if (call instanceof TLRPC.TL_phoneCallDiscarded) {
            // The reason is recorded before end, so a later discardPrivateCall returns early and
            // the server's discard is not sent back. A busy reason then overrides STATE_ENDED and
            // notifies again.
            discardReason = ((TLRPC.TL_phoneCallDiscarded) call).reason;
            hangingUp = true;
            end();
            if (discardReason instanceof TLRPC.TL_phoneCallDiscardReasonBusy) {
                callState = STATE_BUSY;
                onStateChanged();
            }
        }
    }

    private TLRPC.TL_inputPhoneCall getInputPhoneCall() {
        TLRPC.TL_inputPhoneCall peer = new TLRPC.TL_inputPhoneCall();
        // Requires privateCall to be set.
        peer.id = privateCall.id;
        peer.access_hash = privateCall.access_hash;
        return peer;
    }

    /** The call's audio: its codecs in a WebRTC environment, whose clock times the call, and the peer's track. */
    private void startCallMedia() {
        // Initializes the JNI bindings with this class loader before any native WebRTC object is
        // made.
        JniZero.init(VoIPService.class.getClassLoader());
        callEnvironment = new Environment("");
        // The start time is read from the same clock that getCallDuration uses.
        callStartNanos = callEnvironment.currentTimeNanos();
        audioEncoders = BuiltinAudioEncoderFactoryFactory.createNativeAudioEncoderFactory();
        audioDecoders = BuiltinAudioDecoderFactoryFactory.createNativeAudioDecoderFactory();
        // the peer's audio plays out of the call's decoders
        peerAudio = new AudioTrack(audioDecoders);
        peerAudio.setVolume(1);
    }

    private void stopCallMedia() {
        // Returns at once when media never started or was already stopped.
        if (callEnvironment == null) {
            return;
        }
        // The track is silenced before the decoders it plays from are released.
        peerAudio.setVolume(0);
        JniCommon.nativeReleaseRef(audioDecoders);
        JniCommon.nativeReleaseRef(audioEncoders);
        callEnvironment.release();
        callEnvironment = null;
    }

    /** Milliseconds since the call started, 0 before. */
    public long getCallDuration() {
        // Nanoseconds to milliseconds. For example, 65,000,000,000 ns elapsed gives 65000 ms.
        return callEnvironment != null ? (callEnvironment.currentTimeNanos() - callStartNanos) / 1000000 : 0;
    }

    /** The peer turned the call down before it started. */
    public boolean isDeclined() {
        // A reason with no stored call can only come from the server's discard, because
        // discardPrivateCall needs a stored call.
        return privateCall == null && discardReason instanceof TLRPC.TL_phoneCallDiscardReasonHangup;
    }

    /** The server's error that ended the call, or null. */
    public String getCallError() {
        return callError;
    }

    private void discardPrivateCall(TLRPC.PhoneCallDiscardReason reason) {
        // Needs a stored call and runs once. An existing reason means either side already
        // discarded the call.
        if (privateCall == null || discardReason != null) {
            return;
        }
        discardReason = reason;
        TLRPC.TL_phone_discardCall req = new TLRPC.TL_phone_discardCall();
        req.peer = getInputPhoneCall();
        // Read before stopCallMedia, which clears the clock and would make the duration 0. For
        // example, 65432 ms is sent as 65 s.
        req.duration = (int) (getCallDuration() / 1000);
        req.reason = reason;
        stopCallMedia();
        // The server's answer is ignored.
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> {});
    }

    /** The peer's video reaches this sink while it is added. */
    public void addRemoteSink(VideoSink sink) {
        // The private call's peer uses the empty-string key in the shared remote-sink map.
        CopyOnWriteArrayList<VideoSink> sinks = remoteSinks.get("");
        if (sinks == null) {
            remoteSinks.put("", sinks = new CopyOnWriteArrayList<>());
        }
        sinks.addIfAbsent(sink);
    }

    public void removeRemoteSink(VideoSink sink) {
        CopyOnWriteArrayList<VideoSink> sinks = remoteSinks.get("");
        if (sinks != null) {
            sinks.remove(sink);
        }
    }

    /** Shares the screen with the consent's result data; the camera stops first. */
    public void startScreenCapture(android.content.Intent mediaProjectionPermissionResultData) {
        // A running camera is switched off and released first, because createCaptureDevice would
        // keep an existing device.
        if (captureDevice != null && !screencast) {
            setVideoState(false, 0);
            captureDevice.release();
            captureDevice = null;
        }
        // The consent data is passed through a static field, so it must be set before the device
        // is created.
        VideoCapturerDevice.mediaProjectionPermissionResultData = mediaProjectionPermissionResultData;
        createCaptureDevice(true);
        // Marks the share as running and notifies listeners.
        setVideoState(true, 2);
    }

    public void stopScreenCapture() {
        // Does nothing unless the current device is a screen share.
        if (screencast && captureDevice != null) {
            videoState = 0;
            captureDevice.release();
            captureDevice = null;
            screencast = false;
            onStateChanged();
        }
    }

    /** The screen share ended (stopped by the system, or never started). */
    void onScreenCaptureStopped() {
        // Runs stopScreenCapture on the UI thread, where the other state changes happen.
        AndroidUtilities.runOnUIThread(this::stopScreenCapture);
    }

    // --- live streams (RTMP) ---

    private boolean rtmpStream;

    /**
     * Joins a chat's live stream as a viewer. A stream needs no call engine: its parts play through
     * RtmpStreamPlayer once the join is answered.
     */
    public static VoIPService joinRtmpStream(int account, TLRPC.Chat chat, TLRPC.InputGroupCall inputCall) {
        // A call already in progress is returned as is.
        if (sharedInstance != null) {
            return sharedInstance;
        }
        VoIPService service = new VoIPService(account);
        service.chat = chat;
        service.rtmpStream = true;
        // A viewer sends no audio, so the join goes out muted.
        service.micMute = true;
        // Same source range as for a voice chat: 1..1073741824.
        service.mySource = 1 + (int) (Math.random() * Integer.MAX_VALUE / 2);
        sharedInstance = service;
        // No engine start and no DRED wait, unlike joinGroupCall.
        service.sendRtmpJoin(inputCall);
        service.onStateChanged();
        return service;
    }

    private void sendRtmpJoin(TLRPC.InputGroupCall inputCall) {
        TLRPC.TL_phone_joinGroupCall req = joinRequest(inputCall);
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            // After a hang-up, a successful first join is undone with a leave. A rejoin's answer
            // (groupCall already set) is dropped because leaveRtmpStream has already sent a leave.
            if (hangingUp) {
                if (response instanceof TLRPC.TL_phone_groupCall && groupCall == null) {
                    TLRPC.TL_phone_leaveGroupCall leave = new TLRPC.TL_phone_leaveGroupCall();
                    leave.call = inputCall;
                    leave.source = mySource;
                    ConnectionsManager.getInstance(currentAccount).sendRequest(leave, (r, e) -> { });
                }
                return;
            }
            // Every answer, first join or rejoin, replaces groupCall with a fresh object.
            // startRtmpStream then either creates the player or tells the existing one about the
            // rejoin.
            if (response instanceof TLRPC.TL_phone_groupCall) {
                groupCall = new ChatObject.Call();
                groupCall.chatId = chat != null ? chat.id : 0;
                MessagesController.getInstance(currentAccount).putUsers(((TLRPC.TL_phone_groupCall) response).users, false);
                groupCall.setCall((TLRPC.TL_phone_groupCall) response);
                callState = STATE_ESTABLISHED;
                startRtmpStream();
                onStateChanged();
            } else {
                FileLog.d("live stream: join failed " + (error != null ? error.text : ""));
                // A failed join or rejoin tears the stream down.
                leaveRtmpStream(null);
            }
        }));
    }

    private void leaveRtmpStream(Runnable onDone) {
        // hangingUp is set first so that answers in flight are dropped, and the player stops
        // before the leave is sent.
        hangingUp = true;
        stopRtmpStream();
        // No leave is sent while the first join is unanswered. sendRtmpJoin's hang-up branch sends
        // it when that answer arrives.
        if (groupCall != null) {
            TLRPC.TL_phone_leaveGroupCall req = new TLRPC.TL_phone_leaveGroupCall();
            req.call = groupCall.getInputGroupCall();
            req.source = mySource;
            ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> { });
        }
        // Repeats end's final steps without touching the engine or a capture device.
        callState = STATE_ENDED;
        if (sharedInstance == this) {
            sharedInstance = null;
        }
        onStateChanged();
        if (onDone != null) {
            onDone.run();
        }
    }

    /** The one video of a live stream: its participant is made on the device from the stream's channels. */
    private static final String RTMP_ENDPOINT = "unified";

    /**
     * Non-null from the first successful stream join until stopRtmpStream. While it exists, a
     * later join counts as a rejoin.
     */
    private RtmpStreamPlayer rtmpPlayer;
    private RtmpStreamVideoSinks rtmpSinks;
    /**
     * Built on the device once the first channels arrive, and kept across rejoins.
     */
    private TLRPC.GroupCallParticipant rtmpParticipant;
    /** Relays the stream's frames to the sinks of its participant; unused while it has none. */
    private final ProxyVideoSink rtmpProxy = new ProxyVideoSink() {
        @Override
        public boolean isUnused() {
            // Unused while no sink is registered under RTMP_ENDPOINT.
            CopyOnWriteArrayList<VideoSink> sinks = remoteSinks.get(RTMP_ENDPOINT);
            return sinks == null || sinks.isEmpty();
        }

        @Override
        public void onFrame(VideoFrame frame) {
            // Frames reach the sinks added through addExtraRemoteSink for the stream participant,
            // whose videoEndpoint is RTMP_ENDPOINT.
            onRemoteFrame(RTMP_ENDPOINT, frame);
        }
    };

    /** A joined live stream plays through RtmpStreamPlayer with call audio; a rejoin tells the player. */
    private void startRtmpStream() {
        // Only calls the server marks as a live stream are played.
        if (groupCall == null || groupCall.call == null || !groupCall.call.rtmp_stream) {
            return;
        }
        // A rejoin keeps the player and its sinks. The fresh groupCall needs the stream
        // participant added again.
        if (rtmpPlayer != null) {
            rtmpPlayer.rejoined();
            applyRtmpParticipant();
            return;
        }
        rtmpSinks = new RtmpStreamVideoSinks();
        // The proxy is the sink the player's video output writes to.
        rtmpSinks.addSink(rtmpProxy);
        TLRPC.InputGroupCall input = groupCall.getInputGroupCall();
        rtmpPlayer = new RtmpStreamPlayer(currentAccount, input, ConnectionsManager.DEFAULT_DATACENTER_ID, true, new RtmpStreamPlayer.Listener() {
            @Override
            public void onStreamChannels(ArrayList<TL_phone.TL_groupCallStreamChannel> channels) {
                // Player callbacks are posted to the UI thread before they touch any state.
                AndroidUtilities.runOnUIThread(() -> onRtmpChannels(channels));
            }

            @Override
            public void onRejoinRequested() {
                AndroidUtilities.runOnUIThread(() -> {
                    // Rejoins only while the player exists and the stream is still wanted, reusing
                    // the same input call.
                    if (rtmpPlayer != null && !hangingUp) {
                        sendRtmpJoin(input);
                    }
                });
            }
        });
        rtmpPlayer.setVideoOutput(rtmpSinks, null);
        rtmpPlayer.setNetworkClass(ApplicationLoader.isConnectedToWiFi());
        rtmpPlayer.start();
    }

    private void onRtmpChannels(ArrayList<TL_phone.TL_groupCallStreamChannel> channels) {
        // Empty channel lists, and callbacks arriving after stopRtmpStream, are ignored.
        if (rtmpPlayer == null || channels.isEmpty()) {
            return;
        }
        // Built once from the first non-empty list; later lists do not change its sources.
        if (rtmpParticipant == null) {
            rtmpParticipant = new TLRPC.TL_groupCallParticipant();
            // The peer is the chat as a negated id, or 0 without a chat.
            rtmpParticipant.peer = MessagesController.getInstance(currentAccount).getPeer(chat != null ? -chat.id : 0);
            rtmpParticipant.video = new TLRPC.TL_groupCallParticipantVideo();
            TLRPC.TL_groupCallParticipantVideoSourceGroup group = new TLRPC.TL_groupCallParticipantVideoSourceGroup();
            // All channels go into one SIM source group, in the order received.
            group.semantics = "SIM";
            for (TL_phone.TL_groupCallStreamChannel channel : channels) {
                group.sources.add(channel.channel);
            }
            rtmpParticipant.video.source_groups.add(group);
            rtmpParticipant.video.endpoint = RTMP_ENDPOINT;
            rtmpParticipant.videoEndpoint = RTMP_ENDPOINT;
        }
        applyRtmpParticipant();
    }

    /** The stream's participant shows as the call's video (the server's view of the call drops it). */
    private void applyRtmpParticipant() {
        if (rtmpParticipant == null || groupCall == null) {
            return;
        }
        // Matching by identity keeps the participant to one entry per groupCall object, even
        // across repeated reloads.
        for (ChatObject.VideoParticipant video : groupCall.visibleVideoParticipants) {
            if (video.participant == rtmpParticipant) {
                return;
            }
        }
        // Inserted first among the visible videos, and listeners are told to reapply the list.
        groupCall.visibleVideoParticipants.add(0, new ChatObject.VideoParticipant(rtmpParticipant, false));
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.applyGroupCallVisibleParticipants);
        onStateChanged();
    }

    private void stopRtmpStream() {
        if (rtmpPlayer == null) {
            return;
        }
        // Captured into a local because the release callback runs later, after the field is
        // nulled.
        RtmpStreamVideoSinks sinks = rtmpSinks;
        // The sinks are released on the UI thread once the player has finished its own release.
        rtmpPlayer.release(() -> AndroidUtilities.runOnUIThread(sinks::release));
        rtmpPlayer = null;
        rtmpSinks = null;
        // Clearing the participant makes a later stream build it again from fresh channels.
        rtmpParticipant = null;
    }

    /** The position of a live stream playing, -1 before its first part plays. */
    public long getRtmpPositionMs() {
        return rtmpPlayer != null ? rtmpPlayer.getPositionMs() : -1;
    }
}
