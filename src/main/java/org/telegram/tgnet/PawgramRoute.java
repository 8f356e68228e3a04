/*
 * Runs a loopback SOCKS5 endpoint that checks a per-process username and password from the local
 * client, then opens TLS to the configured host and port, trusting only the bundled certificate,
 * and repeats a SOCKS5 username/password handshake there using a stored 64-hex-digit route key.
 * start binds the listener once and hands accepted sockets to forward through a shared cached
 * thread pool, with a semaphore capping concurrent sessions at 48. The route key is read lazily by
 * loadKey and replaced by saveKey, and both synchronize on the class as start does. After both
 * handshakes succeed, copyAndClose pumps bytes each way until either side ends.
 */
package org.telegram.tgnet;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.telegram.messenger.R;

/** Local SOCKS5 proxy that tunnels connections over TLS to the route server. */
public final class PawgramRoute {
    private static final String HOST = org.telegram.messenger.BuildVars.PAWGRAM_ROUTE_HOST;
    private static final int CONNECTION_LIMIT = 48;

    private static final int PORT = org.telegram.messenger.BuildVars.PAWGRAM_ROUTE_PORT;

    private static final byte[] USER = "pawgram".getBytes(StandardCharsets.US_ASCII);
    /**
     * Regenerated on each class load, so the password lasts only for the process; localPassword
     * exposes it within the package.
     */
    private static final String LOCAL_PASSWORD = newLocalPassword();
    /**
     * Permits are taken in listen before a session is dispatched and released in forward's finally
     * block, so each connection holds one slot for its lifetime and a 49th concurrent connection
     * is closed at once.
     */
    private static final Semaphore slots = new Semaphore(CONNECTION_LIMIT);
    private static final ExecutorService workers = Executors.newCachedThreadPool();

    /**
     * Null until a valid key is loaded or saved; volatile because forward reads it on worker
     * threads without holding the class lock.
     */
    private static volatile String routeKey;
    /**
     * Guarded by the class lock and set after the first load attempt even when it fails, so a
     * missing file is not reread; only saveKey can supply a key afterwards.
     */
    private static boolean keyLoaded;
    /**
     * start reuses this socket while it is open and binds a new one only after it has been closed.
     */
    private static ServerSocket listener;

    public static boolean isManaged(Context context) {
        return context != null && "dev.pawgram.telegram".equals(context.getPackageName());
    }

    static String localPassword() {
        return LOCAL_PASSWORD;
    }

    private static String newLocalPassword() {
        byte[] bytes = new byte[32];
        // 32 random bytes encode to 44 Base64 characters, which fits the one-byte password length
        // field of the SOCKS5 subnegotiation.
        new SecureRandom().nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private static AtomicFile keyFile(Context context) {
        // getNoBackupFilesDir keeps the key out of Android's automatic backups.
        return new AtomicFile(new File(context.getNoBackupFilesDir(), "pawgram-route-key"));
    }

    private static synchronized void loadKey(Context context) {
        if (keyLoaded) {
            return;
        }
        try {
            String value = new String(keyFile(context).readFully(), StandardCharsets.US_ASCII);
            // Only exactly 64 lowercase hex characters are accepted; anything else, including a
            // trailing newline, leaves routeKey null so needsKey reports true.
            if (value.matches("[0-9a-f]{64}")) {
                routeKey = value;
            }
        } catch (IOException ignored) {
            // A missing or unreadable key leaves the route key unset.
        }
        keyLoaded = true;
    }

    public static boolean needsKey(Context context) {
        loadKey(context);
        return routeKey == null;
    }

    /**
     * AtomicFile keeps the previous file if the write fails; the value is not validated here, and
     * on success sessions started afterwards use it without rereading the file.
     */
    static boolean saveKey(Context context, String value) {
        AtomicFile file = keyFile(context);
        synchronized (PawgramRoute.class) {
            FileOutputStream out = null;
            try {
                out = file.startWrite();
                out.write(value.getBytes(StandardCharsets.US_ASCII));
                file.finishWrite(out);
            } catch (IOException e) {
                file.failWrite(out);
                return false;
            }
            routeKey = value;
            keyLoaded = true;
        }
        return true;
    }

    /** @return the loopback proxy port, or 9 if the proxy could not be started. */
    static int start(Context context) {
        // Holding the class lock makes concurrent callers share one listener, and loadKey runs
        // first so routeKey is populated before any session reads it.
        synchronized (PawgramRoute.class) {
            loadKey(context);
            if (listener != null && !listener.isClosed()) {
                return listener.getLocalPort();
            }
            try {
                SSLSocketFactory factory = createFactory(context);
                ServerSocket server = new ServerSocket(0, 32, InetAddress.getByName("127.0.0.1"));
                listener = server;
                // The accept loop occupies one pool thread until the listener closes.
                workers.execute(() -> listen(server, factory));
                return server.getLocalPort();
            } catch (Exception e) {
                return 9; // Discard port, so connections through the proxy fail.
            }
        }
    }

    /**
     * The trust store holds only the bundled certificate, so the handshake in forward succeeds
     * only for server chains that lead to it; any exception here makes start fall back to port 9.
     */
    private static SSLSocketFactory createFactory(Context context) throws Exception {
        Certificate certificate;
        try (InputStream input = context.getResources().openRawResource(R.raw.pawgram_route_ca)) {
            certificate = CertificateFactory.getInstance("X.509").generateCertificate(input);
        }
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("pawgram", certificate);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, trust.getTrustManagers(), null);
        return ssl.getSocketFactory();
    }

    /**
     * Any IOException from accept closes the server, so the next start call binds a new listener.
     */
    private static void listen(ServerSocket server, SSLSocketFactory factory) {
        while (true) {
            try {
                if (server.isClosed()) {
                    return;
                }
                Socket local = server.accept();
                // tryAcquire does not wait, so excess connections are rejected rather than queued.
                if (!slots.tryAcquire()) {
                    local.close();
                    continue;
                }
                workers.execute(() -> forward(local, factory));
            } catch (IOException ignored) {
                close(server);
                return;
            }
        }
    }

    /**
     * One session: local greeting and password check, TCP connect with an 8-second timeout, TLS
     * handshake, remote authentication, then two-way copying. The 10-second read timeouts guard
     * only the handshakes and are cleared before copying.
     */
    private static void forward(Socket local, SSLSocketFactory factory) {
        try (Socket socket = local) {
            Socket remoteTcp = new Socket();
            SSLSocket remote = null;
            try {
                socket.setSoTimeout(10_000);
                DataInputStream localIn = new DataInputStream(socket.getInputStream());
                OutputStream localOut = socket.getOutputStream();
                if (!authenticateLocal(localIn, localOut)) {
                    return;
                }

                String key = routeKey;
                if (key == null) {
                    // Subnegotiation status 1 means failure, so with no stored key the client sees
                    // its credentials rejected.
                    localOut.write(new byte[]{1, 1});
                    return;
                }

                remoteTcp.connect(new InetSocketAddress(HOST, PORT), 8_000);
                remoteTcp.setSoTimeout(10_000);
                remote = (SSLSocket) factory.createSocket(remoteTcp, HOST, PORT, true);
                SSLParameters params = remote.getSSLParameters();
                // HTTPS endpoint identification makes the handshake also check that the
                // certificate names HOST, not only that it chains to the bundled certificate.
                params.setEndpointIdentificationAlgorithm("HTTPS");
                remote.setSSLParameters(params);
                remote.startHandshake();

                boolean ready = authenticateRemote(remote, key);
                // The local password status is held back until the remote side answers, so status
                // 0 means the whole tunnel is ready.
                localOut.write(new byte[]{1, (byte) (ready ? 0 : 1)});
                if (!ready) {
                    return;
                }
                socket.setSoTimeout(0);
                remote.setSoTimeout(0);
                // The lambda needs an effectively final copy because remote is reassigned above.
                SSLSocket upstream = remote;
                // One direction copies on a pool thread while this thread copies the other;
                // copyAndClose closes both sockets when either stream ends, which ends the other
                // copy too.
                workers.execute(() -> copyAndClose(socket, upstream));
                copyAndClose(remote, socket);
            } finally {
                if (remote != null) {
                    remote.close();
                }
                remoteTcp.close();
            }
        } catch (IOException ignored) {
            // Session failed; drop the local connection.
            close(local);
        } finally {
            slots.release();
        }
    }

    /**
     * For example, greeting 05 02 00 02 offers methods 0 and 2 and gets reply 05 02; the client
     * must then send 01, a length-prefixed user and a length-prefixed password. A version byte
     * other than 5 returns false with no reply.
     */
    private static boolean authenticateLocal(DataInputStream in, OutputStream out) throws IOException {
        if (in.readUnsignedByte() != 5) {
            return false;
        }
        boolean passwordOffered = false;
        int methods = in.readUnsignedByte();
        for (int i = 0; i < methods; i++) {
            passwordOffered |= in.readUnsignedByte() == 2;
        }
        // 0xff tells the client no offered method is acceptable; method 0 alone is never accepted.
        out.write(new byte[]{5, (byte) (passwordOffered ? 2 : 0xff)});
        if (!passwordOffered || in.readUnsignedByte() != 1) {
            return false;
        }

        byte[] user = new byte[in.readUnsignedByte()];
        in.readFully(user);
        byte[] password = new byte[in.readUnsignedByte()];
        in.readFully(password);
        // MessageDigest.isEqual compares in time independent of where the bytes differ. On success
        // nothing is written here; forward sends the status later.
        boolean accepted = MessageDigest.isEqual(USER, user)
                && MessageDigest.isEqual(LOCAL_PASSWORD.getBytes(StandardCharsets.US_ASCII), password);
        if (!accepted) {
            out.write(new byte[]{1, 1});
        }
        return accepted;
    }

    /**
     * Plays the client side of the same two steps against the server. With user pawgram (7 bytes)
     * and a 64-character key, the auth message is 3 + 7 + 64 = 74 bytes, and status 01 00 means
     * accepted.
     */
    private static boolean authenticateRemote(SSLSocket socket, String key) throws IOException {
        OutputStream out = socket.getOutputStream();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        out.write(new byte[]{5, 1, 2});
        // readUnsignedShort reads two bytes big-endian, so 0x0502 means version 5 with method 2
        // chosen.
        if (in.readUnsignedShort() != 0x0502) {
            return false;
        }
        byte[] password = key.getBytes(StandardCharsets.US_ASCII);
        byte[] auth = new byte[3 + USER.length + password.length];
        auth[0] = 1;
        auth[1] = (byte) USER.length;
        System.arraycopy(USER, 0, auth, 2, USER.length);
        auth[2 + USER.length] = (byte) password.length;
        System.arraycopy(password, 0, auth, 3 + USER.length, password.length);
        out.write(auth);
        return in.readUnsignedShort() == 0x0100;
    }

    /**
     * Copies with a 16 KB buffer until end of stream or error; both directions run this, and
     * closing an already closed socket has no effect.
     */
    private static void copyAndClose(Socket input, Socket output) {
        try (InputStream from = input.getInputStream(); OutputStream to = output.getOutputStream()) {
            byte[] buffer = new byte[16 * 1024];
            int count;
            while ((count = from.read(buffer)) != -1) {
                to.write(buffer, 0, count);
            }
        } catch (IOException ignored) {
            // Either side failed; both sockets are closed below.
        } finally {
            close(input);
            close(output);
        }
    }

    /**
     * Lets cleanup ignore close failures so they do not replace the earlier outcome.
     */
    private static void close(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
            // Nothing to do if closing fails.
        }
    }
}
