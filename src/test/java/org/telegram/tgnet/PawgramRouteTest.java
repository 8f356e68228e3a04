/*
 * Tests PawgramRoute, which opens a local SOCKS5 port guarded by a username and local password and
 * tunnels over TLS to a route server using an enrolled key. Setup marks the key's SHA-256 as
 * approved with the hosts and saves the key. Teardown clears the static key and its file. One test
 * completes the SOCKS5 steps and sends one length-framed TL request through the tunnel. The other
 * gives the route server a certificate outside the bundled CA and expects the tunnel not to open.
 */
package org.telegram.tgnet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class PawgramRouteTest {

    private static final String KEY = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
    private PawgramHostsStandIn hosts;
    private Context context;

    @Before
    public void setUp() throws Exception {
        hosts = PawgramHostsStandIn.point();
        context = RuntimeEnvironment.getApplication();
        // Lowercase hex of the key's SHA-256, two digits per byte, is the entry under which the
        // enrollment is marked approved.
        StringBuilder digest = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(KEY.getBytes(StandardCharsets.US_ASCII))) {
            digest.append(String.format("%02x", b));
        }
        hosts.enrollStates.put(digest.toString(), "approved");
        // The key is saved after its approval is recorded, so the route starts with an approved
        // key.
        PawgramRoute.saveKey(context, KEY);
    }

    @After
    public void forgetKey() throws Exception {
        // The key lives in static state for the whole process; later tests start without one.
        java.lang.reflect.Field key = PawgramRoute.class.getDeclaredField("routeKey");
        key.setAccessible(true);
        key.set(null, null);
        new java.io.File(context.getNoBackupFilesDir(), "pawgram-route-key").delete();
    }

    /** Runs the client side of the local SOCKS5 step and answers the auth status byte pair. */
    private byte[] handshake(Socket socket) throws Exception {
        byte[] password = PawgramRoute.localPassword().getBytes(StandardCharsets.US_ASCII);
        OutputStream out = socket.getOutputStream();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        // Greeting: SOCKS version 5, one method offered, method 2 (username/password); the server
        // must choose method 2.
        out.write(new byte[]{5, 1, 2});
        byte[] method = new byte[2];
        in.readFully(method);
        assertArrayEquals(new byte[]{5, 2}, method);
        // Username/password sub-negotiation version 1, then the 7-byte username "pawgram", then
        // the password's length byte and its bytes.
        out.write(new byte[]{1, 7});
        out.write("pawgram".getBytes(StandardCharsets.US_ASCII));
        out.write(password.length);
        out.write(password);
        // The caller checks these two bytes; {1, 0} means accepted.
        byte[] status = new byte[2];
        in.readFully(status);
        return status;
    }

    @Test
    public void tunnelsToTheRouteServerWithTheApprovedKey() throws Exception {
        hosts.useForeignCertificate(false);
        int port = PawgramRoute.start(context);
        assertNotEquals(9, port);
        try (Socket socket = new Socket("127.0.0.1", port)) {
            assertArrayEquals(new byte[]{1, 0}, handshake(socket));
            // CONNECT, then one framed request: the route server hands it to the messaging server
            DataInputStream in = new DataInputStream(socket.getInputStream());
            java.io.DataOutputStream out = new java.io.DataOutputStream(socket.getOutputStream());
            out.write(new byte[]{5, 1, 0, 1, 127, 0, 0, 1, 1, (byte) 187});
            // The reply to an IPv4 CONNECT is 10 bytes; its content is not checked.
            in.readFully(new byte[10]);
            TLRPC.TL_help_getAppConfig request = new TLRPC.TL_help_getAppConfig();
            SerializedData data = new SerializedData(request.getObjectSize());
            request.serializeToStream(data);
            // A frame is a big-endian 4-byte length from writeInt followed by the TL bytes.
            out.writeInt(data.toByteArray().length);
            out.write(data.toByteArray());
            // The reply starts with an int the test expects to be 0, then the answer's length and
            // bytes.
            assertEquals(0, in.readInt());
            byte[] answer = new byte[in.readInt()];
            in.readFully(answer);
            // The answer's first int32 is the appConfig constructor, so the request reached the
            // messaging server and came back.
            assertEquals(TLRPC.TL_help_appConfig.constructor, new SerializedData(answer, TLDataSourceType.NETWORK).readInt32(true));
        }
    }

    @Test
    public void refusesARouteServerOutsideTheBundledCa() throws Exception {
        hosts.useForeignCertificate(true);
        try (Socket socket = new Socket("127.0.0.1", PawgramRoute.start(context))) {
            // Bounds the read so that a hung tunnel fails the test instead of blocking it.
            socket.setSoTimeout(20_000);
            // The TLS handshake fails, so the local client never gets a success status.
            byte[] status = new byte[2];
            int read = socket.getInputStream().read(status);
            // Passes when fewer than two bytes came back, or when the second status byte is
            // nonzero, which is not success.
            assertNotEquals(0, read > 1 ? status[1] : 1);
        } finally {
            // Puts the normal certificate back for later tests.
            hosts.useForeignCertificate(false);
        }
    }
}
