/*
 * Turns a server web document into a WebFile that can be fetched by url: its url and access hash
 * go into an input web file location, and its url, size, mime type and attributes are copied
 * across.
 */
package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;

/** A file on the web that the server fetches for the app (upload.getWebFile by url). */
public class WebFile {

    public TLRPC.InputWebFileLocation location;
    public String url;
    public int size;
    public String mime_type;
    public ArrayList<TLRPC.DocumentAttribute> attributes;

    public static WebFile createWithWebDocument(TLRPC.WebDocument document) {
        // A null document yields null, so callers must check the result.
        if (document == null) {
            return null;
        }
        WebFile webFile = new WebFile();
        TLRPC.TL_inputWebFileLocation location = new TLRPC.TL_inputWebFileLocation();
        location.url = document.url;
        location.access_hash = document.access_hash;
        webFile.location = location;
        webFile.url = document.url;
        webFile.size = document.size;
        webFile.mime_type = document.mime_type;
        // The same attribute list is assigned, not copied, so a change through either object shows
        // in the other.
        webFile.attributes = document.attributes;
        return webFile;
    }
}
