/*
 * Stand-in for ConnectionsManager's native transport (the network library and the server behind
 * it): a Robolectric shadow of its native methods, listed in src/test/resources/
 * robolectric.properties (shadows=). Each request's bytes go to the StandInServer, which answers on
 * this transport's own network thread through ConnectionsManager.onRequestComplete, as the native
 * side would. Always connected; server time is this machine's clock.
 */
package org.telegram.tgnet;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@Implements(ConnectionsManager.class)
public class ShadowConnectionsManager {

    private static final ExecutorService network = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "stand-in network");
        thread.setDaemon(true);
        return thread;
    });
    private static final Set<Integer> cancelled = ConcurrentHashMap.newKeySet();
    private static volatile StandInServer server;
    private static volatile int connectionState = ConnectionsManager.ConnectionStateConnected;

    private static volatile Application serverApplication;

    /** The server's state, loaded from its data file for each new application (each test). */
    public static StandInServer server() {
        synchronized (ShadowConnectionsManager.class) {
            if (server == null || serverApplication != RuntimeEnvironment.getApplication()) {
                serverApplication = RuntimeEnvironment.getApplication();
                server = StandInServer.load();
            }
            return server;
        }
    }

    @Implementation
    protected static void native_sendRequest(int currentAccount, byte[] request, int token, int flags, int datacenterId, int connectionType, boolean immediate) {
        StandInServer target = server();
        network.execute(() -> {
            byte[] answer = null;
            int errorCode = 0;
            String errorText = null;
            try {
                answer = target.handle(request);
            } catch (StandInServer.Error e) {
                errorCode = e.code;
                errorText = e.getMessage();
            }
            if (!cancelled.remove(token)) {
                ConnectionsManager.onRequestComplete(currentAccount, token, answer, errorCode, errorText);
            }
        });
    }

    @Implementation
    protected static void native_cancelRequest(int currentAccount, int token, boolean notifyServer) {
        cancelled.add(token);
    }

    @Implementation
    protected static int native_getCurrentTime(int currentAccount) {
        return (int) (System.currentTimeMillis() / 1000);
    }

    @Implementation
    protected static int native_getConnectionState(int currentAccount) {
        return connectionState;
    }

    @Implementation
    protected static boolean native_isTestBackend(int currentAccount) {
        return server().testBackend;
    }

    @Implementation
    protected static void native_resumeNetwork(int currentAccount, boolean partial) {
        connectionState = ConnectionsManager.ConnectionStateConnected;
    }
}
