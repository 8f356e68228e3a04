/*
 * Exercises PkPassLoader, which loads the pass file attached to a message and keeps the parsed
 * pass and any failure by document id; the test waits for its callback while idling the main
 * looper. A valid zip with a pass.json fires the callback, and get then returns the parsed pass. A
 * path that does not exist gives no callback and no failure mark, so a later load can try again.
 * An empty file fires the callback but gives no pass, and canPreview turns false for that
 * document.
 */
package org.telegram.utils.file.pkpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
public class PkPassLoaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds a message whose document carries the given id, size and pkpass mime type, and whose
     * attachPath points at the local file to be loaded.
     */
    private static MessageObject message(long documentId, String path) {
        TLRPC.TL_document document = new TLRPC.TL_document();
        document.id = documentId;
        document.size = 1000;
        document.mime_type = "application/vnd.apple.pkpass";
        TLRPC.TL_messageMediaDocument media = new TLRPC.TL_messageMediaDocument();
        media.document = document;
        TLRPC.TL_message m = new TLRPC.TL_message();
        m.media = media;
        m.attachPath = path;
        return new MessageObject(0, m);
    }

    /**
     * Polls for up to 200 rounds of 10 ms, about two seconds, idling the main looper each round so
     * callbacks posted there can run. It returns quietly on timeout and leaves the verdict to the
     * caller's assertion.
     */
    private static void await(boolean[] done) throws InterruptedException {
        for (int i = 0; i < 200 && !done[0]; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void loadsTheSentFileOfAPassMessageOnce() throws Exception {
        File f = tmp.newFile("a.pkpass");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            out.putNextEntry(new ZipEntry("pass.json"));
            out.write("{\"eventTicket\":{},\"organizationName\":\"Org\"}".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        MessageObject mo = message(101, f.getPath());
        assertTrue(PkPassLoader.canPreview(0, mo.getDocument()));
        boolean[] done = new boolean[1];
        PkPassLoader.load(0, mo, () -> done[0] = true);
        await(done);
        assertTrue(done[0]);
        // The "eventTicket" key in pass.json is what makes the style STYLE_EVENT.
        assertEquals("Org", PkPassLoader.get(101).organizationName);
        assertEquals(PkPass.STYLE_EVENT, PkPassLoader.get(101).style);
    }

    @Test
    public void aMissingFileIsRetriedAndABrokenOneIsNotPreviewedAgain() throws Exception {
        boolean[] done = new boolean[1];
        // Both loads use id 102. The first, for a file that does not exist, must leave the id
        // unmarked, or the second load with a real file would not be tried.
        PkPassLoader.load(0, message(102, new File(tmp.getRoot(), "none").getPath()), () -> done[0] = true);
        await(done);
        assertFalse(done[0]);
        assertFalse(PkPassLoader.isFailed(102));

        File broken = tmp.newFile("b.pkpass");
        // Creates an empty file, which is not a readable zip.
        new FileOutputStream(broken).close();
        MessageObject mo = message(102, broken.getPath());
        PkPassLoader.load(0, mo, () -> done[0] = true);
        await(done);
        assertTrue(done[0]);
        assertNull(PkPassLoader.get(102));
        // After the failed parse, canPreview refuses the same document, so the preview is not
        // offered again.
        assertFalse(PkPassLoader.canPreview(0, mo.getDocument()));
    }
}
