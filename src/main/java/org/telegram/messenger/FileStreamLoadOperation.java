/*
 * Lets a media3 reader play a document while FileLoader is still downloading it. open rebuilds the
 * document from the uri, starts the load when the final file is missing and works out how many
 * bytes to serve. read then serves bytes from the final file or its ".temp" sibling, polling until
 * the download reaches the current position. close stops a read that is waiting.
 */
package org.telegram.messenger;

import android.net.Uri;
import android.text.TextUtils;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSpec;

import org.telegram.tgnet.TLRPC;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads a document while FileLoader downloads it. The uri names the document in its query
 * (account, id, hash, dc, size, mime, name, reference as hex); reads past what has arrived wait for
 * the download to reach them.
 */
public class FileStreamLoadOperation {

    /**
     * Pause between checks while read waits for more bytes.
     */
    private static final long WAIT_STEP_MS = 50;

    private TLRPC.TL_document document;
    private int currentAccount;
    private File target;
    private File temp;
    private long position;
    private long bytesRemaining;
    /**
     * Volatile so a close() from another thread ends a waiting read, which then throws "closed".
     */
    private volatile boolean opened;

    public long open(DataSpec dataSpec) throws IOException {
        Uri uri = dataSpec.uri;
        document = new TLRPC.TL_document();
        Long id = Utilities.parseLong(uri.getQueryParameter("id"));
        Long size = Utilities.parseLong(uri.getQueryParameter("size"));
        // Only id and size are required; a missing account falls back to the selected account, and
        // a missing hash or dc falls back to 0.
        if (id == null || size == null) {
            throw new IOException("no document in " + uri);
        }
        Long account = Utilities.parseLong(uri.getQueryParameter("account"));
        Long hash = Utilities.parseLong(uri.getQueryParameter("hash"));
        Long dc = Utilities.parseLong(uri.getQueryParameter("dc"));
        currentAccount = account != null ? account.intValue() : UserConfig.selectedAccount;
        document.id = id;
        document.size = size;
        document.access_hash = hash != null ? hash : 0;
        document.dc_id = dc != null ? dc.intValue() : 0;
        document.mime_type = uri.getQueryParameter("mime");
        String reference = uri.getQueryParameter("reference");
        document.file_reference = TextUtils.isEmpty(reference) ? new byte[0] : Utilities.hexToBytes(reference);
        String name = uri.getQueryParameter("name");
        if (!TextUtils.isEmpty(name)) {
            TLRPC.TL_documentAttributeFilename attribute = new TLRPC.TL_documentAttributeFilename();
            attribute.file_name = name;
            document.attributes.add(attribute);
        }
        // The document carries dc, id, name and mime, so this path matches the one FileLoader
        // names for the download, and the ".temp" sibling is where FileLoader writes its parts.
        target = FileLoader.getInstance(currentAccount).getPathToAttach(document, false);
        temp = new File(target.getParentFile(), target.getName() + ".temp");
        if (!target.exists()) {
            FileLoader.getInstance(currentAccount).loadFile(document, null, 0, 0);
        }
        position = dataSpec.position;
        // With no length given, the rest of the file is served, e.g. size 1000 at position 200
        // gives 800.
        bytesRemaining = dataSpec.length != C.LENGTH_UNSET ? dataSpec.length : size - position;
        opened = true;
        return bytesRemaining;
    }

    /** Blocks until the bytes at the current position have arrived; -1 at the end or once the download stopped short. */
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        }
        if (bytesRemaining <= 0) {
            return C.RESULT_END_OF_INPUT;
        }
        String name = FileLoader.getAttachFileName(document);
        while (opened) {
            // The final file wins once the download has renamed it; until then the temp file's
            // length counts what has arrived.
            File file = target.exists() ? target : temp;
            long available = file.exists() ? file.length() - position : 0;
            if (available > 0) {
                // Capped by the buffer, the bytes that have arrived and the bytes left, e.g. 4096,
                // 1000 and 500 give 500.
                int count = (int) Math.min(Math.min(length, available), bytesRemaining);
                try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                    in.seek(position);
                    count = in.read(buffer, offset, count);
                }
                if (count > 0) {
                    position += count;
                    bytesRemaining -= count;
                }
                return count;
            }
            // Nothing beyond the position while the final file exists, or with no load running,
            // means the end.
            if (target.exists() || !FileLoader.getInstance(currentAccount).isLoadingFile(name)) {
                return C.RESULT_END_OF_INPUT;
            }
            try {
                Thread.sleep(WAIT_STEP_MS);
            } catch (InterruptedException e) {
                // An interrupt while waiting ends the read with an IOException.
                throw new IOException(e);
            }
        }
        throw new IOException("closed");
    }

    public void close() {
        opened = false;
    }
}
