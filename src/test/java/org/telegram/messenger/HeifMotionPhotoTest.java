/*
 * Builds small files out of boxes, each a 4-byte big-endian size that includes its 8-byte header,
 * then a 4-character type and the payload. HeifMotionPhoto.parse reads these files. A video inside
 * an mpvd box must give its offset. A file not starting with ftyp must give null, and an mpvd
 * holding no video must give no offset. An XMP item listed in meta must locate a video appended at
 * the end, with its timestamp.
 */
package org.telegram.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class HeifMotionPhotoTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static byte[] box(String type, byte[] payload) {
        // ByteBuffer writes big-endian by default, which is the order the box size is written in.
        ByteBuffer b = ByteBuffer.allocate(8 + payload.length);
        b.putInt(8 + payload.length).put(type.getBytes(StandardCharsets.US_ASCII)).put(payload);
        return b.array();
    }

    private File file(byte[]... boxes) throws Exception {
        File f = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(f)) {
            for (byte[] b : boxes) out.write(b);
        }
        return f;
    }

    @Test
    public void findsTheVideoInAnMpvdBox() throws Exception {
        byte[] video = box("ftyp", new byte[8]);
        HeifMotionPhoto photo = HeifMotionPhoto.parse(file(box("ftyp", new byte[8]), box("free", new byte[4]), box("mpvd", video)));
        assertTrue(photo.isMotionPhoto());
        // The ftyp box is 16 bytes, free is 12 and the mpvd header is 8, so the video starts at
        // 36.
        assertEquals(16 + 12 + 8, photo.videoOffset);
    }

    @Test
    public void otherFilesAreNotMotionPhotos() throws Exception {
        // Here ftyp comes after free, and parse returns null.
        assertNull(HeifMotionPhoto.parse(file(box("free", new byte[4]), box("ftyp", new byte[8]))));
        // An mpvd whose payload is no video gives no offset.
        assertFalse(HeifMotionPhoto.parse(file(box("ftyp", new byte[8]), box("mpvd", box("moov", new byte[8])))).isMotionPhoto());
    }

    @Test
    public void findsTheTrailingVideoFromTheXmpItem() throws Exception {
        byte[] video = box("ftyp", new byte[24]);
        String xmp = "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
                + "<rdf:Description xmlns:GCamera=\"http://ns.google.com/photos/1.0/camera/\" xmlns:Container=\"http://ns.google.com/photos/1.0/container/\""
                + " xmlns:Item=\"http://ns.google.com/photos/1.0/container/item/\" GCamera:MotionPhoto=\"1\" GCamera:MotionPhotoPresentationTimestampUs=\"1500\">"
                + "<Container:Directory><rdf:Seq>"
                + "<rdf:li rdf:parseType=\"Resource\"><Container:Item Item:Mime=\"image/heic\" Item:Semantic=\"Primary\"/></rdf:li>"
                + "<rdf:li rdf:parseType=\"Resource\"><Container:Item Item:Mime=\"video/mp4\" Item:Semantic=\"MotionPhoto\" Item:Length=\"" + video.length + "\"/></rdf:li>"
                + "</rdf:Seq></Container:Directory></rdf:Description></rdf:RDF></x:xmpmeta>";
        byte[] xmpBytes = xmp.getBytes(StandardCharsets.UTF_8);
        // An infe box of version 2 with 3 flag bytes, item id 1, protection index 0, item type
        // "mime", name "xmp" and content type application/rdf+xml, each string ending in a zero
        // byte.
        byte[] infe = box("infe", ByteBuffer.allocate(12 + 4 + 20).put((byte) 2).put(new byte[3]).putShort((short) 1).putShort((short) 0)
                .put("mime".getBytes(StandardCharsets.US_ASCII)).put("xmp\0".getBytes(StandardCharsets.US_ASCII)).put("application/rdf+xml\0".getBytes(StandardCharsets.US_ASCII)).array());
        // The iinf payload is the 4-byte version and flags, then an entry count of 1 in 16 bits.
        byte[] iinf = box("iinf", ByteBuffer.allocate(6 + infe.length).put(new byte[4]).putShort((short) 1).put(infe).array());
        // The meta size is its 8-byte header, 4 bytes of version and flags, iinf, and iloc (8-byte
        // header plus 22). The XMP offset adds the 16-byte ftyp before it and the free box's
        // 8-byte header.
        int metaSize = 8 + 4 + iinf.length + 8 + 22;
        int xmpOffset = 16 + metaSize + 8;
        // iloc version 0. 0x4400 makes offsets and lengths 4 bytes with no base offset. Then come
        // one item, item id 1, data reference 0 and one extent giving the XMP bytes' offset and
        // length.
        byte[] iloc = box("iloc", ByteBuffer.allocate(22).put(new byte[4]).putShort((short) 0x4400).putShort((short) 1).putShort((short) 1).putShort((short) 0)
                .putShort((short) 1).putInt(xmpOffset).putInt(xmpBytes.length).array());
        byte[] meta = box("meta", ByteBuffer.allocate(4 + iinf.length + iloc.length).put(new byte[4]).put(iinf).put(iloc).array());
        File f = file(box("ftyp", new byte[8]), meta, box("free", xmpBytes), video);
        HeifMotionPhoto photo = HeifMotionPhoto.parse(f);
        // The XMP gives the video's length as video.length, so the video is expected in the file's
        // last that many bytes. The timestamp comes from MotionPhotoPresentationTimestampUs.
        assertEquals(f.length() - video.length, photo.videoOffset);
        assertEquals(1500, photo.timestampUs);
    }
}
