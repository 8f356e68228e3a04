/*
 * Extracts the widget bundle from the app assets into the app files directory, verifying every
 * file against a SHA-256 listed in an asset manifest, and caches the resulting directory for the
 * process. The directory name comes from a hash of the manifest itself, so a changed manifest
 * extracts into a new directory. A "ready" marker is written only after every file has been copied
 * and checked; if extraction stops partway, the next call repeats it. IO is a shared pool of four
 * daemon threads that other classes in the package can submit to.
 */
package org.telegram.utils.twidget;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class WidgetSandboxResources {
    private static File prepared;
    /**
     * The threads are daemon threads, so queued bundle work does not keep the process alive.
     */
    static final ExecutorService IO = Executors.newFixedThreadPool(4, runnable -> {
        Thread th = new Thread(runnable, "widget-sandbox-io");
        th.setDaemon(true);
        return th;
    });

    private WidgetSandboxResources() {}

    /**
     * Synchronized so concurrent callers cannot extract into the same directory at once; after the
     * first success every call returns the cached root.
     */
    public static synchronized File prepare(Context context) throws Exception {
        if (prepared != null) {
            return prepared;
        }
        AssetManager assets = context.getApplicationContext().getAssets();
        String manifest;
        try (InputStream stream = assets.open("WidgetSandbox/manifest.txt")) {
            manifest = read(stream);
        }
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        byte[] digest = sha.digest(manifest.getBytes(StandardCharsets.UTF_8));
        // The id is the first 12 digest bytes as 24 lowercase hex characters.
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            id.append(String.format("%02x", digest[i] & 255));
        }
        File root = new File(context.getFilesDir(), "widget-sandbox/" + id);
        File ready = new File(root, "ready");
        if (!ready.isFile()) {
            // Each non-empty manifest line has the form "<hex sha256> <relative path>"; a line
            // with no space makes parts[1] throw ArrayIndexOutOfBoundsException.
            for (String line : manifest.split("\n")) {
                if (line.isEmpty()) {
                    continue;
                }
                // A split limit of 2 keeps any later spaces as part of the path.
                String[] parts = line.split(" ", 2);
                String path = parts[1];
                // Rejecting ".." and a leading "/" keeps every target inside root.
                if (path.contains("..") || path.startsWith("/")) {
                    throw new IllegalArgumentException("Invalid bundle path");
                }
                File target = new File(root, path);
                if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs()) {
                    throw new IllegalStateException("Cannot create bundle directory");
                }
                // The hash is taken over exactly the bytes written, so the check covers the
                // extracted copy.
                MessageDigest check = MessageDigest.getInstance("SHA-256");
                try (InputStream input = assets.open("WidgetSandbox/WidgetJS/" + path); FileOutputStream output = new FileOutputStream(target)) {
                    byte[] bytes = new byte[16384];
                    for (int read; (read = input.read(bytes)) != -1; ) {
                        check.update(bytes, 0, read);
                        output.write(bytes, 0, read);
                    }
                }
                StringBuilder actual = new StringBuilder();
                for (byte b : check.digest()) {
                    actual.append(String.format("%02x", b & 255));
                }
                // The comparison is case-sensitive against the lowercase hex built above, so
                // manifest hashes must be lowercase. On a mismatch the file has already been
                // written, but the marker is not, so the next call extracts again.
                if (!parts[0].equals(actual.toString())) {
                    throw new IllegalStateException("Bundle checksum mismatch: " + path);
                }
            }
            // Written last, so its presence means every manifest entry passed its check.
            try (FileOutputStream output = new FileOutputStream(ready)) {
                output.write(1);
            }
        }
        prepared = root;
        return root;
    }

    /**
     * Reads the whole stream into memory and decodes it as UTF-8; the caller owns and closes the
     * stream.
     */
    static String read(InputStream stream) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] bytes = new byte[16384];
        for (int read; (read = stream.read(bytes)) != -1; ) {
            output.write(bytes, 0, read);
        }
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

}
