/*
 * Stand-in for ConnectionsManager's native transport (the network library and the server behind
 * it): a Robolectric shadow of its native methods, listed in src/test/resources/
 * robolectric.properties (shadows=). Each request's bytes go to the StandInServer, which answers on
 * this transport's own network thread through ConnectionsManager.onRequestComplete, as the native
 * side would; a 401 answer (the session unknown to the server) signs the account out
 * (ConnectionsManager.onLogout), as the native side does. Always connected; server time is this machine's clock. Once a proxy is set
 * (native_setProxySettings), each request goes through that SOCKS5 proxy instead (user/password
 * method, then CONNECT), framed as an int length and the bytes; the answer comes back as an int
 * status, then the length and bytes (0) or the error code and text (1).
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
    private static volatile String[] proxy;
    private static java.net.Socket tunnel;

    /** The server's state, loaded from its data file for each new application (each test). */
    public static StandInServer server() {
        synchronized (ShadowConnectionsManager.class) {
            if (server == null || serverApplication != RuntimeEnvironment.getApplication()) {
                serverApplication = RuntimeEnvironment.getApplication();
                server = StandInServer.load();
                proxy = null;
                tunnel = null;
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
                answer = proxy != null ? throughProxy(request) : target.handle(request);
            } catch (StandInServer.Error e) {
                errorCode = e.code;
                errorText = e.getMessage();
            }
            if (errorCode == 401) {
                ConnectionsManager.onLogout(currentAccount);
            }
            if (!cancelled.remove(token)) {
                ConnectionsManager.onRequestComplete(currentAccount, token, answer, errorCode, errorText);
            }
        });
    }

    /** On the network thread: one request through the proxy's tunnel, opened on first use. */
    private static byte[] throughProxy(byte[] request) {
        String[] settings = proxy;
        try {
            if (tunnel == null) {
                java.net.Socket socket = new java.net.Socket(settings[0], Integer.parseInt(settings[1]));
                java.io.DataOutputStream out = new java.io.DataOutputStream(socket.getOutputStream());
                java.io.DataInputStream in = new java.io.DataInputStream(socket.getInputStream());
                out.write(new byte[]{5, 1, 2});
                byte[] user = settings[2].getBytes(java.nio.charset.StandardCharsets.US_ASCII);
                byte[] password = settings[3].getBytes(java.nio.charset.StandardCharsets.US_ASCII);
                if (in.readUnsignedShort() != 0x0502) throw new java.io.IOException("no password method");
                out.write(1);
                out.write(user.length);
                out.write(user);
                out.write(password.length);
                out.write(password);
                if (in.readUnsignedShort() != 0x0100) throw new java.io.IOException("refused");
                // CONNECT to the datacenter (IPv4 149.154.167.50:443)
                out.write(new byte[]{5, 1, 0, 1, (byte) 149, (byte) 154, (byte) 167, 50, 1, (byte) 187});
                byte[] reply = new byte[10];
                in.readFully(reply);
                if (reply[1] != 0) throw new java.io.IOException("connect refused");
                tunnel = socket;
            }
            java.io.DataOutputStream out = new java.io.DataOutputStream(tunnel.getOutputStream());
            java.io.DataInputStream in = new java.io.DataInputStream(tunnel.getInputStream());
            out.writeInt(request.length);
            out.write(request);
            out.flush();
            if (in.readInt() != 0) {
                int code = in.readInt();
                throw new StandInServer.Error(code, in.readUTF());
            }
            byte[] answer = new byte[in.readInt()];
            in.readFully(answer);
            return answer;
        } catch (java.io.IOException e) {
            tunnel = null;
            throw new StandInServer.Error(-1, "PROXY_CONNECTION_FAILED");
        }
    }

    @Implementation
    protected static void native_setProxySettings(int currentAccount, String address, int port, String username, String password, String secret) {
        proxy = new String[]{address, String.valueOf(port), username, password};
        tunnel = null;
        ConnectionsManager.onConnectionStateChanged(ConnectionsManager.ConnectionStateConnectingToProxy, currentAccount);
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
        ConnectionsManager.onConnectionStateChanged(connectionState, currentAccount);
    }
}
