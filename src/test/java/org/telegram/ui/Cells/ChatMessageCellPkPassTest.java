/*
 * Builds a .pkpass zip in a temporary folder, holding pass.json and a manifest.json that gives its
 * SHA-1, and wraps it in an outgoing document message. It then checks what the ChatMessageCell's
 * first child TextView shows. When the manifest hash matches, that is the organisation name, the
 * first primary field and a barcode drawable. Otherwise it is the file name and its size. The pass
 * is loaded off the main thread, so the tests poll in 10 ms sleeps and idle the main looper after
 * each.
 */
package org.telegram.ui.Cells;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.telegram.messenger.MessageObject;
import org.telegram.tgnet.TLRPC;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatMessageCellPkPassTest {

    /**
     * Gives each test a fresh directory that is deleted afterwards, so both tests can write the
     * same file name.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aSentPassShowsItsFieldsAndBarcode() throws Exception {
        ChatMessageCell cell = cellOf(pass(true), 301);
        TextView text = (TextView) cell.getChildAt(0);
        // Up to 200 rounds of 10 ms, about two seconds, until the text starts with the
        // organisation name.
        for (int i = 0; i < 200 && !text.getText().toString().startsWith("Air"); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Air\nFrom SFO", text.getText().toString());
        // Index 3 is the bottom compound drawable, where the barcode is expected.
        assertNotNull(text.getCompoundDrawables()[3]);
    }

    @Test
    public void aPassWhoseManifestDoesNotMatchIsAPlainDocument() throws Exception {
        File f = pass(false);
        ChatMessageCell cell = cellOf(f, 302);
        // Waits until PkPassLoader holds a result for document id 302, then checks that the cell
        // fell back to plain file text.
        for (int i = 0; i < 200 && org.telegram.utils.file.pkpass.PkPassLoader.get(302) == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // One more idle runs anything posted after the loader finished, before the text is read.
        ShadowLooper.idleMainLooper();
        assertEquals("ticket.pkpass\n" + org.telegram.messenger.AndroidUtilities.formatFileSize(f.length()), ((TextView) cell.getChildAt(0)).getText().toString());
    }

    private File pass(boolean manifestMatches) throws Exception {
        File f = new File(tmp.getRoot(), "ticket.pkpass");
        byte[] json = ("{\"boardingPass\":{\"primaryFields\":[{\"key\":\"from\",\"label\":\"From\",\"value\":\"SFO\"}]},"
                + "\"organizationName\":\"Air\",\"barcode\":{\"format\":\"PKBarcodeFormatQR\",\"message\":\"seat 1A\"}}").getBytes(StandardCharsets.UTF_8);
        StringBuilder sha1 = new StringBuilder();
        // With manifestMatches false, the digest is of an empty array, so the manifest's hash
        // cannot match pass.json.
        for (byte b : java.security.MessageDigest.getInstance("SHA-1").digest(manifestMatches ? json : new byte[0])) {
            // Each of the 20 SHA-1 bytes becomes two lower-case hex digits, 40 characters in all.
            sha1.append(String.format("%02x", b));
        }
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            out.putNextEntry(new ZipEntry("pass.json"));
            out.write(json);
            out.closeEntry();
            out.putNextEntry(new ZipEntry("manifest.json"));
            // The manifest maps the entry name pass.json to its hex digest.
            out.write(("{\"pass.json\":\"" + sha1 + "\"}").getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        return f;
    }

    /**
     * Wraps the file as a document with the pass MIME type and file name in an outgoing message
     * whose attachPath is the file's path. The document id is the key the test later passes to
     * PkPassLoader.get.
     */
    private static ChatMessageCell cellOf(File f, long id) {
        TLRPC.TL_document document = new TLRPC.TL_document();
        document.id = id;
        // The size is set from the file, so the fallback text can show the same formatted size the
        // test computes.
        document.size = f.length();
        document.mime_type = "application/vnd.apple.pkpass";
        TLRPC.TL_documentAttributeFilename name = new TLRPC.TL_documentAttributeFilename();
        name.file_name = f.getName();
        document.attributes.add(name);
        TLRPC.TL_messageMediaDocument media = new TLRPC.TL_messageMediaDocument();
        media.document = document;
        TLRPC.TL_message message = new TLRPC.TL_message();
        message.out = true;
        message.message = "";
        message.media = media;
        message.attachPath = f.getPath();

        ChatMessageCell cell = new ChatMessageCell(RuntimeEnvironment.getApplication(), null);
        cell.setMessageObject(new MessageObject(0, message));
        return cell;
    }
}
