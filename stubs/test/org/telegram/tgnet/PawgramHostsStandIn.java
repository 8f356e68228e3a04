/*
 * Stand-in for the fork's web hosts, run on this machine (127.0.0.1, ephemeral ports):
 * - the update server (updates.example): /telegram/update/android.json answers the manifest set
 *   with release(...), /telegram/downloads/<file> the APK bytes set with it; with
 *   -Dstandin.release=stubs/update-release.json the release is that data file's manifest, its file
 *   read from stubs/pawgram-hosts/<file>;
 * - the enrollment server (enroll.example): POST /telegram/api/enroll/request {digest, phone} files a
 *   request ("pending"), POST .../status {digest} answers its state; approve/revoke change it, and
 *   -Dstandin.approve=<phones> approves those phones' requests at their first status poll;
 * - the route server (203.0.113.1:19443): TLS, then the SOCKS5 user/password step with user
 *   "pawgram" and an approved key as password, then the SOCKS5 CONNECT; the tunnelled requests
 *   (framed as ShadowConnectionsManager frames them) go to the messaging server stand-in, and
 *   their answers come back; forwarded counts them.
 * All three use the certificate in stubs/pawgram-hosts/server.p12 (127.0.0.1), issued by the CA that
 * the app bundles as R.raw.pawgram_route_ca; useForeignCertificate() makes the route server present
 * the self-signed stubs/pawgram-hosts/foreign.p12 instead. point() sets BuildVars' addresses to
 * these servers (before the app's classes read them).
 */
package org.telegram.tgnet;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;
import org.telegram.messenger.BuildVars;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class PawgramHostsStandIn {

    private static PawgramHostsStandIn instance;

    public final ConcurrentHashMap<String, String> enrollStates = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, String> enrollPhones = new ConcurrentHashMap<>();
    private volatile JSONObject manifest;
    private volatile byte[] apk;
    private volatile boolean foreign;
    private final SSLContext own;
    private final SSLContext other;
    public final java.util.concurrent.atomic.AtomicInteger forwarded = new java.util.concurrent.atomic.AtomicInteger();
    public final int httpsPort;
    public final int routePort;

    public static synchronized PawgramHostsStandIn get() {
        if (instance == null) {
            try {
                instance = new PawgramHostsStandIn();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return instance;
    }

    /**
     * Starts the servers (once) and points the app's addresses at them. Each app start stands for a
     * new process: an update check or download that a previous run left unanswered is dropped.
     */
    public static PawgramHostsStandIn point() {
        PawgramHostsStandIn hosts = get();
        BuildVars.PAWGRAM_UPDATES_URL = "https://127.0.0.1:" + hosts.httpsPort + "/telegram/";
        BuildVars.PAWGRAM_ENROLL_URL = "https://127.0.0.1:" + hosts.httpsPort + "/telegram/api/enroll/";
        BuildVars.PAWGRAM_ROUTE_HOST = "127.0.0.1";
        BuildVars.PAWGRAM_ROUTE_PORT = hosts.routePort;
        updaterState("checking", false);
        updaterState("downloading", false);
        reset("org.telegram.tgnet.PawgramRoute", "routeKey", null);
        reset("org.telegram.tgnet.PawgramRoute", "keyLoaded", false);
        return hosts;
    }

    public static void updaterState(String field, Object value) {
        reset("org.telegram.messenger.PawgramUpdater", field, value);
    }

    private static void reset(String cls, String field, Object value) {
        try {
            java.lang.reflect.Field f = Class.forName(cls).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Whether the app's update check (the one its start makes, say) still waits for its answer. */
    public static boolean updateChecking() {
        try {
            java.lang.reflect.Field f = Class.forName("org.telegram.messenger.PawgramUpdater").getDeclaredField("checking");
            f.setAccessible(true);
            return f.getBoolean(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The release data file (manifest fields, and the file it names beside this stand-in's certificates). */
    public void release(String path) throws Exception {
        File data = new File(path).exists() ? new File(path) : new File("../" + path);
        JSONObject manifest = new JSONObject(new String(java.nio.file.Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
        release(manifest, java.nio.file.Files.readAllBytes(file(manifest.getString("file")).toPath()));
    }

    private static File file(String name) {
        File f = new File("stubs/pawgram-hosts/" + name);
        return f.exists() ? f : new File("../stubs/pawgram-hosts/" + name);
    }

    private static SSLContext context(String name) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file(name))) {
            store.load(in, "standin".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "standin".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        return ssl;
    }

    private PawgramHostsStandIn() throws Exception {
        if (System.getProperty("standin.release") != null) {
            release(System.getProperty("standin.release"));
        }
        own = context("server.p12");
        other = context("foreign.p12");
        HttpsServer http = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 8);
        http.setHttpsConfigurator(new HttpsConfigurator(own));
        http.createContext("/telegram/update/android.json", ex -> {
            JSONObject m = manifest;
            answer(ex, m == null ? 404 : 200, m == null ? new byte[0] : m.toString().getBytes(StandardCharsets.UTF_8));
        });
        http.createContext("/telegram/downloads/", ex -> {
            JSONObject m = manifest;
            boolean found = m != null && ex.getRequestURI().getPath().endsWith("/" + m.optString("file"));
            answer(ex, found ? 200 : 404, found ? apk : new byte[0]);
        });
        http.createContext("/telegram/api/enroll/", ex -> {
            try {
                JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String digest = body.getString("digest");
                String state;
                if (ex.getRequestURI().getPath().endsWith("/request")) {
                    enrollPhones.put(digest, body.getString("phone"));
                    state = enrollStates.computeIfAbsent(digest, d -> "pending");
                } else {
                    state = enrollStates.getOrDefault(digest, "not_found");
                    // -Dstandin.approve=+1555...,...: the operator approves these phones' requests
                    if ("pending".equals(state) && java.util.Arrays.asList(System.getProperty("standin.approve", "").split(",")).contains(enrollPhones.get(digest))) {
                        approve(enrollPhones.get(digest));
                        state = "approved";
                    }
                }
                answer(ex, 200, new JSONObject().put("state", state).toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                answer(ex, 400, new byte[0]);
            }
        });
        http.start();
        httpsPort = http.getAddress().getPort();

        ServerSocket route = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        routePort = route.getLocalPort();
        Thread thread = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = route.accept();
                    new Thread(() -> tunnel(socket)).start();
                } catch (Exception e) {
                    return;
                }
            }
        }, "route stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    private static void answer(HttpExchange ex, int code, byte[] body) throws java.io.IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    /** The update on offer: its manifest fields and the APK bytes served for its file. */
    public void release(JSONObject manifest, byte[] apk) {
        this.apk = apk;
        this.manifest = manifest;
    }

    public void useForeignCertificate(boolean foreign) {
        this.foreign = foreign;
    }

    /** Approves the request filed for the phone; returns false if there is none. */
    public boolean approve(String phone) {
        for (String digest : enrollPhones.keySet()) {
            if (phone.equals(enrollPhones.get(digest))) {
                enrollStates.put(digest, "approved");
                return true;
            }
        }
        return false;
    }

    private boolean keyApproved(String key) {
        try {
            byte[] hash = java.security.MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.US_ASCII));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return "approved".equals(enrollStates.get(hex.toString()));
        } catch (Exception e) {
            return false;
        }
    }

    private void tunnel(Socket plain) {
        try (SSLSocket socket = (SSLSocket) (foreign ? other : own).getSocketFactory().createSocket(plain, null, plain.getPort(), true)) {
            socket.setUseClientMode(false);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            if (in.readUnsignedByte() != 5) {
                return;
            }
            int methods = in.readUnsignedByte();
            in.readFully(new byte[methods]);
            out.write(new byte[]{5, 2});
            in.readUnsignedByte();
            byte[] user = new byte[in.readUnsignedByte()];
            in.readFully(user);
            byte[] password = new byte[in.readUnsignedByte()];
            in.readFully(password);
            boolean ok = "pawgram".equals(new String(user, StandardCharsets.US_ASCII)) && keyApproved(new String(password, StandardCharsets.US_ASCII));
            out.write(new byte[]{1, (byte) (ok ? 0 : 1)});
            if (!ok) {
                return;
            }
            // CONNECT: version, command, reserved, address type and address, port; always granted
            in.readFully(new byte[3]);
            int type = in.readUnsignedByte();
            in.readFully(new byte[(type == 1 ? 4 : type == 4 ? 16 : in.readUnsignedByte()) + 2]);
            out.write(new byte[]{5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
            java.io.DataOutputStream frames = new java.io.DataOutputStream(out);
            while (true) {
                byte[] request = new byte[in.readInt()];
                in.readFully(request);
                System.out.println("route stand-in: forwarded request " + forwarded.incrementAndGet());
                try {
                    byte[] answer = ShadowConnectionsManager.server().handle(request);
                    frames.writeInt(0);
                    frames.writeInt(answer.length);
                    frames.write(answer);
                } catch (StandInServer.Error e) {
                    frames.writeInt(1);
                    frames.writeInt(e.code);
                    frames.writeUTF(e.getMessage());
                }
                frames.flush();
            }
        } catch (Exception ignored) {
            // The client went away or refused the certificate.
        }
    }
}
