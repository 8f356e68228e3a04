/*
 * Tests PkPassParser.parse on zips built in a temporary folder. A generic pass with a field, a QR
 * barcode and a matching manifest parses fully. The same pass, with pass.json changed after
 * hashing, still parses but has manifestValid false. JSON nested 40 objects deep is refused with a
 * PkPassException. The zip helper writes entries in insertion order, can add a manifest of SHA-1
 * hashes, and can alter one entry afterwards.
 */
package org.telegram.utils.file.pkpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PkPassParserTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A generic pass with one primary field, an organization name and a QR barcode; the tests read
     * back its style, name, field value and barcode format.
     */
    private static final String PASS = "{\"generic\":{\"primaryFields\":[{\"key\":\"k\",\"label\":\"L\",\"value\":\"V\"}]},"
            + "\"organizationName\":\"Org\",\"barcode\":{\"format\":\"PKBarcodeFormatQR\",\"message\":\"hi\"}}";

    /**
     * entries maps zip entry names to their text. withManifest adds manifest.json, which maps each
     * entry name to the lowercase hex SHA-1 of its UTF-8 bytes. tamper names an entry to change
     * after hashing, or is null.
     */
    private File zip(Map<String, String> entries, boolean withManifest, String tamper) throws Exception {
        // A LinkedHashMap copy keeps the entry order and lets manifest.json be added without
        // touching the caller's map.
        Map<String, String> all = new LinkedHashMap<>(entries);
        if (withManifest) {
            StringBuilder manifest = new StringBuilder("{");
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            for (Map.Entry<String, String> e : entries.entrySet()) {
                StringBuilder hex = new StringBuilder();
                // digest also resets md, so the same instance hashes each entry afresh.
                for (byte b : md.digest(e.getValue().getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
                // A comma goes before every pair except the first; while the builder holds only
                // the opening brace, its length is 1.
                if (manifest.length() > 1) manifest.append(',');
                manifest.append('"').append(e.getKey()).append("\":\"").append(hex).append('"');
            }
            all.put("manifest.json", manifest.append('}').toString());
        }
        // Appends a space to the named entry after the manifest was computed, so its stored hash
        // no longer matches. Naming an entry that does not exist would store the text "null ".
        if (tamper != null) all.put(tamper, all.get(tamper) + " ");
        File f = tmp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            for (Map.Entry<String, String> e : all.entrySet()) {
                out.putNextEntry(new ZipEntry(e.getKey()));
                out.write(e.getValue().getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return f;
    }

    @Test
    public void parsesAGenericPassWithBarcodeAndManifest() throws Exception {
        Map<String, String> entries = new LinkedHashMap<>();
        entries.put("pass.json", PASS);
        PkPass pass = PkPassParser.parse(zip(entries, true, null), "en", 2f);
        assertEquals(PkPass.STYLE_GENERIC, pass.style);
        assertEquals("Org", pass.organizationName);
        assertEquals("V", pass.primaryFields[0].value);
        assertEquals(PkPass.BARCODE_QR, pass.barcodeFormat);
        assertNotNull(pass.barcode);
        assertTrue(pass.manifestValid);
    }

    @Test
    public void aChangedEntryOnlyClearsManifestValid() throws Exception {
        Map<String, String> entries = new LinkedHashMap<>();
        entries.put("pass.json", PASS);
        // The mismatch is not fatal: only manifestValid changes, and the pass content is still
        // read.
        PkPass pass = PkPassParser.parse(zip(entries, true, "pass.json"), "en", 2f);
        assertFalse(pass.manifestValid);
        assertEquals("Org", pass.organizationName);
    }

    @Test
    public void tooDeepJsonIsRejected() throws Exception {
        StringBuilder deep = new StringBuilder();
        // Forty nested objects around a single value, so the file is valid JSON and can only be
        // refused for its depth.
        for (int i = 0; i < 40; i++) deep.append("{\"a\":");
        deep.append("1");
        for (int i = 0; i < 40; i++) deep.append('}');
        Map<String, String> entries = new LinkedHashMap<>();
        entries.put("pass.json", deep.toString());
        try {
            // Built without a manifest, so nesting is the file's only problem; fail() is reached
            // only if parse returns normally.
            PkPassParser.parse(zip(entries, false, null), "en", 2f);
            fail();
        } catch (PkPassParser.PkPassException e) {
            assertEquals("json too deep", e.getMessage());
        }
    }
}
