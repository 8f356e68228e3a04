package org.telegram.tgnet;

import org.telegram.messenger.FileLog;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One account's link to the server. Each request is written to bytes with its own TL classes and
 * handed to the native transport under a token; the transport calls {@link #onRequestComplete}
 * with the answer bytes (or an error), which are read with the request's own response type and
 * given to the request's delegate on the transport's thread.
 */
public class ConnectionsManager {

    public static final int ConnectionStateConnecting = 1;
    public static final int ConnectionStateWaitingForNetwork = 2;
    public static final int ConnectionStateConnected = 3;
    public static final int ConnectionStateConnectingToProxy = 4;
    public static final int ConnectionStateUpdating = 5;

    /** The request may be sent before the account is signed in. */
    public static final int RequestFlagWithoutLogin = 8;

    public static final int DEFAULT_DATACENTER_ID = Integer.MAX_VALUE;
    public static final int ConnectionTypeGeneric = 1;

    private static final AtomicInteger lastRequestToken = new AtomicInteger(1);
    private static final ConcurrentHashMap<Integer, Request> requests = new ConcurrentHashMap<>();
    private static final ConnectionsManager[] Instance = new ConnectionsManager[UserConfig.MAX_ACCOUNT_COUNT];

    private final int currentAccount;

    private static class Request {
        final int account;
        final TLObject request;
        final RequestDelegate delegate;
        final Runnable onQuickAck;
        int guid;

        Request(int account, TLObject request, RequestDelegate delegate, Runnable onQuickAck) {
            this.account = account;
            this.request = request;
            this.delegate = delegate;
            this.onQuickAck = onQuickAck;
        }
    }

    public static ConnectionsManager getInstance(int num) {
        ConnectionsManager localInstance = Instance[num];
        if (localInstance == null) {
            synchronized (ConnectionsManager.class) {
                localInstance = Instance[num];
                if (localInstance == null) {
                    Instance[num] = localInstance = new ConnectionsManager(num);
                }
            }
        }
        return localInstance;
    }

    public ConnectionsManager(int instance) {
        currentAccount = instance;
    }

    public int sendRequest(TLObject object, RequestDelegate completionBlock) {
        return sendRequest(object, completionBlock, 0);
    }

    public int sendRequest(TLObject object, RequestDelegate completionBlock, int flags) {
        return sendRequestSync(object, completionBlock, null, null, flags, DEFAULT_DATACENTER_ID, ConnectionTypeGeneric, true);
    }

    /** Sends {@code request} and gives its typed answer, or the error, to {@code callback} through {@code executor}. */
    public <T extends TLObject> int sendRequestTyped(TLMethod<T> request, Executor executor, Utilities.Callback2<T, TLRPC.TL_error> callback) {
        return sendRequest(request, (response, error) -> {
            @SuppressWarnings("unchecked")
            T result = (T) response;
            executor.execute(() -> callback.run(result, error));
        });
    }

    /** As above, with the given request flags. */
    public <T extends TLObject> int sendRequestTyped(TLMethod<T> request, Executor executor, Utilities.Callback2<T, TLRPC.TL_error> callback, int flags) {
        return sendRequestTyped(request, executor, callback, DEFAULT_DATACENTER_ID, flags);
    }

    /** As above, sent to the given datacenter with the given request flags. */
    public <T extends TLObject> int sendRequestTyped(TLMethod<T> request, Executor executor, Utilities.Callback2<T, TLRPC.TL_error> callback, int datacenterId, int flags) {
        return sendRequestSync(request, (response, error) -> {
            @SuppressWarnings("unchecked")
            T result = (T) response;
            executor.execute(() -> callback.run(result, error));
        }, null, null, flags, datacenterId, ConnectionTypeGeneric, true);
    }

    /**
     * Writes and hands over the request on the calling thread; returns its token. The answer may
     * come before this returns. {@code onWriteToSocket} runs once the bytes are handed over,
     * {@code onQuickAck} when the server has the request, just before the delegate.
     */
    public int sendRequestSync(TLObject object, RequestDelegate completionBlock, Runnable onQuickAck, Runnable onWriteToSocket, int flags, int datacenterId, int connectionType, boolean immediate) {
        int token = lastRequestToken.getAndIncrement();
        SerializedData data = new SerializedData(object.getObjectSize());
        object.serializeToStream(data);
        byte[] bytes = data.toByteArray();
        data.cleanup();
        requests.put(token, new Request(currentAccount, object, completionBlock, onQuickAck));
        native_sendRequest(currentAccount, bytes, token, flags, datacenterId, connectionType, immediate);
        if (onWriteToSocket != null) {
            onWriteToSocket.run();
        }
        return token;
    }

    /** Forgets the request: its answer, if one comes, is dropped. */
    public void cancelRequest(int token, boolean notifyServer) {
        if (requests.remove(token) != null) {
            native_cancelRequest(currentAccount, token, notifyServer);
        }
    }

    /** Ties the request to a screen, so {@link #cancelRequestsForGuid} cancels it when the screen goes. */
    public void bindRequestToGuid(int requestToken, int guid) {
        Request request = requests.get(requestToken);
        if (request != null) {
            request.guid = guid;
        }
    }

    public void cancelRequestsForGuid(int guid) {
        for (Integer token : requests.keySet()) {
            Request request = requests.get(token);
            if (request != null && request.account == currentAccount && request.guid == guid) {
                cancelRequest(token, true);
            }
        }
    }

    /** Server time, in seconds. */
    public int getCurrentTime() {
        return native_getCurrentTime(currentAccount);
    }

    public int getConnectionState() {
        return native_getConnectionState(currentAccount);
    }

    public boolean isTestBackend() {
        return native_isTestBackend(currentAccount);
    }

    public void resumeNetworkMaybe() {
        // Once the access enrollment is approved, the connection goes through the route tunnel's
        // local SOCKS5 port.
        android.content.Context context = org.telegram.messenger.ApplicationLoader.applicationContext;
        if (context != null && !PawgramRoute.needsKey(context)) {
            native_setProxySettings(currentAccount, "127.0.0.1", PawgramRoute.start(context), "pawgram", PawgramRoute.localPassword(), "");
        }
        native_resumeNetwork(currentAccount, true);
    }

    /**
     * Called by the transport with a request's answer: {@code response} holds the answer's bytes,
     * or {@code errorCode} is non-zero and {@code errorText} says why.
     */
    public static void onRequestComplete(int currentAccount, int token, byte[] response, int errorCode, String errorText) {
        Request request = requests.remove(token);
        if (request == null) {
            return;
        }
        TLObject result = null;
        TLRPC.TL_error error = null;
        if (errorCode != 0) {
            error = new TLRPC.TL_error();
            error.code = errorCode;
            error.text = errorText;
        } else {
            SerializedData data = new SerializedData(response, TLDataSourceType.NETWORK);
            try {
                result = request.request.deserializeResponse(data, data.readInt32(true), true);
            } catch (Exception e) {
                FileLog.e(e);
            }
            data.cleanup();
            if (result == null) {
                error = new TLRPC.TL_error();
                error.code = -1000;
                error.text = "RESPONSE_PARSE_FAILED";
            }
        }
        if (request.onQuickAck != null) {
            request.onQuickAck.run();
        }
        if (request.delegate != null) {
            request.delegate.run(result, error);
        }
    }

    /** Called by the transport when the account's connection state changes. */
    public static void onConnectionStateChanged(int state, int currentAccount) {
        org.telegram.messenger.FeedReports.connectionChanged(currentAccount, state);
    }

    /** Called by the transport when the server no longer knows the account's session: the account is signed out. */
    public static void onLogout(int currentAccount) {
        org.telegram.messenger.AndroidUtilities.runOnUIThread(() -> {
            org.telegram.messenger.FeedReports.loggedOut(currentAccount);
            org.telegram.messenger.MessagesStorage.getInstance(currentAccount).clearWidgetState();
            org.telegram.messenger.UserConfig.getInstance(currentAccount).setCurrentUser(null);
            org.telegram.messenger.UserConfig.getInstance(currentAccount).saveConfig();
            org.telegram.messenger.NotificationCenter.getInstance(currentAccount).postNotificationName(org.telegram.messenger.NotificationCenter.appDidLogout);
        });
    }

    public static native void native_sendRequest(int currentAccount, byte[] request, int token, int flags, int datacenterId, int connectionType, boolean immediate);

    public static native void native_cancelRequest(int currentAccount, int token, boolean notifyServer);

    public static native int native_getCurrentTime(int currentAccount);

    public static native int native_getConnectionState(int currentAccount);

    public static native boolean native_isTestBackend(int currentAccount);

    public static native void native_resumeNetwork(int currentAccount, boolean partial);

    public static native void native_setProxySettings(int currentAccount, String address, int port, String username, String password, String secret);
}
