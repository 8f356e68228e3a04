/*
 * The constructor posts init() to the UI thread. joinCall sends one join once all its gates pass.
 * On success it records the source, calls onJoined and starts a check every CHECK_MS. Each check
 * reports any Wi-Fi change, asks the server for the call, calls onJoinConfirmed or onJoinMissing,
 * and schedules the next check. destroy() stops the checks, calls onDestroy and leaves with the
 * recorded source. Every reply is moved to the UI thread before it touches the fields.
 */
package org.telegram.ui.Stories;

import android.content.Context;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_stories;

/**
 * A story's live broadcast, a group call watched as a viewer: it joins the call
 * (phone.joinGroupCall) with what init() gives, checks every few seconds that the server still
 * counts it among the call's participants (phone.getGroupCall), follows the network class and
 * leaves the call when destroyed. Subclasses play what the join opens.
 */
public abstract class LivePlayer {

    /**
     * 5000 ms between membership checks.
     */
    static final long CHECK_MS = 5000;

    protected final Context context;
    protected final int currentAccount;
    protected final TL_stories.StoryItem storyItem;
    protected final long dialogId;
    protected final int storyId;
    protected final boolean rtmpStream;
    protected final TLRPC.InputGroupCall inputCall;
    protected final boolean outgoing;

    protected boolean destroyed;
    protected boolean joinInFlight;
    protected TLRPC.GroupCallParticipant participant;
    protected float volume = 1f;

    private int joinedSource;
    private boolean connected;
    private boolean emptyStream;
    /**
     * Sampled at construction, so a check calls onNetworkClass only when the class actually
     * changes.
     */
    private boolean wifi = ApplicationLoader.isConnectedToWiFi();

    /**
     * One Runnable instance, so cancelRunOnUIThread can remove the pending check before another is
     * scheduled.
     */
    private final Runnable check = this::checkJoined;

    protected LivePlayer(Context context, int currentAccount, TL_stories.StoryItem storyItem, long dialogId, int storyId, boolean rtmpStream, TLRPC.InputGroupCall inputCall, boolean outgoing) {
        this.context = context;
        this.currentAccount = currentAccount;
        this.storyItem = storyItem;
        this.dialogId = dialogId;
        this.storyId = storyId;
        this.rtmpStream = rtmpStream;
        this.inputCall = inputCall;
        this.outgoing = outgoing;
        // init() runs once the subclass is built
        AndroidUtilities.runOnUIThread(this::init);
    }

    protected abstract void init();

    /** False while the call engine is busy with another call. */
    protected abstract boolean isEngineFree();

    protected abstract boolean canUseJoin();

    protected abstract void onJoined(TLRPC.TL_dataJSON joinResponse, boolean isRtmpStream);

    protected abstract void onJoinFailed(TLRPC.TL_error error);

    /** The server no longer counts this viewer in the call. */
    protected abstract void onJoinMissing();

    /** A check found this viewer still in the call. */
    protected abstract void onJoinConfirmed();

    protected abstract void applyVolume();

    protected abstract void onNetworkClass(boolean isWiFi);

    protected abstract void onDestroy();

    public abstract void clearDisplay();

    protected void joinCall(int ssrc, String joinJson) {
        // Drops the call if the player is destroyed, a join is already pending, the subclass
        // refuses the join, or the engine is busy.
        if (destroyed || joinInFlight || !canUseJoin() || !isEngineFree()) {
            return;
        }
        joinInFlight = true;
        TLRPC.TL_phone_joinGroupCall req = new TLRPC.TL_phone_joinGroupCall();
        req.call = inputCall;
        req.join_as = new TLRPC.TL_inputPeerSelf();
        // Joins as a viewer, muted and with video stopped.
        req.muted = true;
        req.video_stopped = true;
        req.params = new TLRPC.TL_dataJSON();
        req.params.data = joinJson;
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            joinInFlight = false;
            // Destroyed during the request: destroy() skipped leaving because joinedSource was
            // still 0, so the leave is sent here with the ssrc just used.
            if (destroyed) {
                if (response instanceof TLRPC.TL_phone_groupCall) {
                    TLRPC.TL_phone_leaveGroupCall leave = new TLRPC.TL_phone_leaveGroupCall();
                    leave.call = inputCall;
                    leave.source = ssrc;
                    ConnectionsManager.getInstance(currentAccount).sendRequest(leave, (r, e) -> { });
                }
                return;
            }
            if (response instanceof TLRPC.TL_phone_groupCall) {
                joinedSource = ssrc;
                TLRPC.GroupCall call = ((TLRPC.TL_phone_groupCall) response).call;
                // onJoined gets the JSON this request sent, not data from the response. The RTMP
                // flag is read from the returned call and is false when the call is null.
                onJoined(req.params, call != null && call.rtmp_stream);
                // Cancelling first keeps just one check pending.
                AndroidUtilities.cancelRunOnUIThread(check);
                AndroidUtilities.runOnUIThread(check, CHECK_MS);
            } else {
                // error can be null here when the reply is some other type.
                onJoinFailed(error);
            }
        }));
    }

    private void checkJoined() {
        if (destroyed) {
            return;
        }
        boolean nowWifi = ApplicationLoader.isConnectedToWiFi();
        if (nowWifi != wifi) {
            wifi = nowWifi;
            onNetworkClass(nowWifi);
        }
        TLRPC.TL_phone_getGroupCall req = new TLRPC.TL_phone_getGroupCall();
        req.call = inputCall;
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            // Returning here also skips the reschedule, so the checks stop until a successful join
            // starts them again.
            if (destroyed || joinInFlight) {
                return;
            }
            boolean joined = false;
            if (response instanceof TLRPC.TL_phone_groupCall) {
                long selfId = UserConfig.getInstance(currentAccount).getClientUserId();
                for (TLRPC.GroupCallParticipant p : ((TLRPC.TL_phone_groupCall) response).participants) {
                    // A participant counts only if both its source equals the joined source and
                    // its peer is this account's user.
                    joined |= p.source == joinedSource && p.peer != null && p.peer.user_id == selfId;
                }
            }
            if (joined) {
                onJoinConfirmed();
            } else {
                FileLog.d("[LivePlayer] not in the call: " + (error != null ? error.text : "no source " + joinedSource));
                onJoinMissing();
            }
            AndroidUtilities.cancelRunOnUIThread(check);
            AndroidUtilities.runOnUIThread(check, CHECK_MS);
        }));
    }

    /** The datacenter that serves the stream's parts: the account's own, as the call names no other. */
    protected int getCallStreamDatacenterId() {
        // Always returns the default datacenter id.
        return ConnectionsManager.DEFAULT_DATACENTER_ID;
    }

    protected void setConnected(boolean connected) {
        this.connected = connected;
    }

    protected void setEmptyStream(boolean empty) {
        emptyStream = empty;
    }

    public boolean isConnected() {
        return connected;
    }

    /** The stream is joined but carries no channel yet. */
    public boolean isEmptyStream() {
        return emptyStream;
    }

    public void setVolume(float volume) {
        this.volume = volume;
        applyVolume();
    }

    public void destroy() {
        // Safe to call more than once; only the first call tears down.
        if (destroyed) {
            return;
        }
        destroyed = true;
        AndroidUtilities.cancelRunOnUIThread(check);
        onDestroy();
        if (joinedSource != 0) {
            TLRPC.TL_phone_leaveGroupCall req = new TLRPC.TL_phone_leaveGroupCall();
            req.call = inputCall;
            req.source = joinedSource;
            ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> { });
        }
    }
}
