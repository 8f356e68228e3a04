/*
 * Fetches, checks and caches a weights blob for Opus DRED and hands its path to private and group
 * calls. The public entry points call prefetch, which claims the work on the UI thread. It checks
 * disk once on the global queue, otherwise requests messages.getVoipModels and loads the returned
 * document through FileLoader. Every outcome ends in downloadEnded, directly or through failed, on
 * the UI thread, which clears the in-progress flag and releases waiting group calls. A blob is
 * accepted only when its length and SHA-256 match the constants, and verifiedPath is set only
 * after that.
 */
package org.telegram.messenger.voip;

import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.SharedConfig;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.Vector;

public final class OpusDred {

    /**
     * Expected byte length, checked before hashing, against the server document size and in
     * isSavedBlob.
     */
    private static final long WEIGHTS_SIZE = 1998208;
    /**
     * Compared case-insensitively with the hex digest; its first 16 characters also name the file
     * on disk, so a different hash means a different file.
     */
    private static final String WEIGHTS_SHA256 = "f4aed08a74ad36089194989e17514f0d9cd17ecde4d5c866470ea764387a84c8";
    /**
     * Sent as the version field of the messages.getVoipModels request.
     */
    private static final int VOIP_MODELS_VERSION = 1;

    /**
     * This and PREFS_SIZE record a verified file's mtime and size, so isSavedBlob can accept it
     * later without rehashing.
     */
    private static final String PREFS_MODIFIED = "opus_dred_weights_modified";
    private static final String PREFS_SIZE = "opus_dred_weights_size";

    /**
     * After a failure, prefetch ignores calls for this long, measured with elapsedRealtime.
     */
    private static final long RETRY_AFTER_MS = 60 * 1000;
    /**
     * A download still running after this long is failed by the timer that prefetch posts.
     */
    private static final long DOWNLOAD_TIMEOUT_MS = 120 * 1000;
    private static final long GROUP_CALL_WAIT_MS = 2 * 1000;

    /**
     * Written from the global queue or the UI thread and read by callers on any thread, hence
     * volatile.
     */
    private static volatile String verifiedPath;

    /**
     * Read and written only on the UI thread: true from the moment prefetch claims the work until
     * downloadEnded.
     */
    private static boolean downloading;
    // Bumped whenever a download starts or ends, so a stale timeout is ignored.
    private static int downloadGeneration;
    /**
     * Zero means no failure yet, which disables the retry delay.
     */
    private static long lastFailureTime;
    /**
     * Used only on the global queue, so the disk check runs in the first attempt only and later
     * attempts go straight to the network.
     */
    private static boolean checkedOnDisk;

    /**
     * Once a group call has timed out waiting, later group calls start at once.
     */
    private static boolean waitedInVain;

    /**
     * Removes the observers that loadDocument registered; downloadEnded runs and clears it, so a
     * load ended by the timeout leaves no listener behind.
     */
    private static Runnable downloadCleanup;

    /**
     * Finish callbacks of group calls waiting for the weights; changed only on the UI thread.
     */
    private static final ArrayList<Runnable> waiters = new ArrayList<>();

    private OpusDred() {
    }

    private static boolean isKilled(int currentAccount) {
        return MessagesController.getInstance(currentAccount).config.callDredKillswitch.get();
    }

    private static boolean isGroupReceiveKilled(int currentAccount) {
        return MessagesController.getInstance(currentAccount).config.groupCallDredReceiveKillswitch.get();
    }

    private static int groupLossPercent(int currentAccount) {
        return MessagesController.getInstance(currentAccount).config.groupCallDredLoss.get();
    }

    private static boolean isLowEndDevice() {
        return SharedConfig.getDevicePerformanceClass() == SharedConfig.PERFORMANCE_CLASS_LOW;
    }

    /**
     * Returns the path only if it is already verified; otherwise it starts a background fetch and
     * returns null, so this call runs without DRED.
     */
    public static String weightsForPrivateCall(int currentAccount) {
        if (isKilled(currentAccount)) {
            return null;
        }
        prefetch(currentAccount);
        return verifiedPath;
    }

    /**
     * Receiving is on only when the group receive switch is off and the device is not low-end;
     * without a verified path the result is NONE.
     */
    public static GroupSettings forGroupCall(int currentAccount) {
        if (isKilled(currentAccount)) {
            return GroupSettings.NONE;
        }
        prefetch(currentAccount);
        String path = verifiedPath;
        if (path == null) {
            return GroupSettings.NONE;
        }
        return new GroupSettings(path, groupLossPercent(currentAccount), !isGroupReceiveKilled(currentAccount) && !isLowEndDevice());
    }

    /**
     * Runs start exactly once: immediately, when the download ends, or after GROUP_CALL_WAIT_MS,
     * whichever comes first.
     */
    public static void whenReadyForGroupCall(int currentAccount, Runnable start) {
        if (isKilled(currentAccount) || verifiedPath != null || waitedInVain) {
            start.run();
            return;
        }
        prefetch(currentAccount);
        // Queued after the runnable that prefetch posts, so downloading already shows whether
        // prefetch started work; if it was throttled or had finished, start runs at once.
        AndroidUtilities.runOnUIThread(() -> {
            if (verifiedPath != null || !downloading) {
                start.run();
                return;
            }

            // done stops start from running twice, since finish can be reached both from
            // downloadEnded and from the timeout.
            final boolean[] done = new boolean[1];
            final Runnable[] timeout = new Runnable[1];

            // Single-element arrays let these lambdas refer to each other and to themselves.
            final Runnable[] finish = new Runnable[1];
            finish[0] = () -> {
                if (done[0]) {
                    return;
                }
                done[0] = true;
                // On the timeout path this removes the entry, so downloadEnded will not call it
                // again.
                waiters.remove(finish[0]);
                AndroidUtilities.cancelRunOnUIThread(timeout[0]);
                start.run();
            };

            timeout[0] = () -> {
                if (done[0]) {
                    return;
                }
                waitedInVain = true;
                FileLog.d("OpusDred: no weights after " + GROUP_CALL_WAIT_MS + " ms, the call starts without DRED");
                finish[0].run();
            };

            waiters.add(finish[0]);
            AndroidUtilities.runOnUIThread(timeout[0], GROUP_CALL_WAIT_MS);
        });
    }

    /**
     * Runs on the UI thread after success and failure alike. Raising the generation disarms the
     * pending timeout. The waiters are copied and cleared before running, because each finish
     * removes itself from the list.
     */
    private static void downloadEnded() {
        downloading = false;
        downloadGeneration++;
        if (downloadCleanup != null) {
            downloadCleanup.run();
            downloadCleanup = null;
        }
        ArrayList<Runnable> toRun = new ArrayList<>(waiters);
        waiters.clear();
        for (Runnable runnable : toRun) {
            runnable.run();
        }
    }

    public static void prefetch(int currentAccount) {
        if (verifiedPath != null || isKilled(currentAccount)) {
            return;
        }
        // The checks run on the UI thread, so two callers cannot both start a download.
        AndroidUtilities.runOnUIThread(() -> {
            if (verifiedPath != null || downloading) {
                return;
            }
            // Example: a failure at 10 000 ms and a call at 50 000 ms gives 40 000 < 60 000, so
            // the call is skipped; a call at 70 001 ms proceeds.
            if (lastFailureTime != 0 && SystemClock.elapsedRealtime() - lastFailureTime < RETRY_AFTER_MS) {
                return;
            }
            downloading = true;
            // The timer fires only for this attempt: if it was armed with generation 3,
            // downloadEnded has since made the counter 4 and the timer does nothing.
            final int generation = ++downloadGeneration;
            AndroidUtilities.runOnUIThread(() -> {
                if (downloading && downloadGeneration == generation) {
                    failed("timed out");
                }
            }, DOWNLOAD_TIMEOUT_MS);

            // The disk reads and hashing run off the UI thread.
            Utilities.globalQueue.postRunnable(() -> {
                if (!checkedOnDisk) {
                    checkedOnDisk = true;
                    File file = weightsFile();
                    // A file whose size and mtime match the stored values is accepted without
                    // hashing; otherwise an existing file is hashed and, on a match, its size and
                    // mtime are recorded.
                    if (isSavedBlob(file) || (file.exists() && isTheBlob(file) && markSaved(file))) {
                        verifiedPath = file.getAbsolutePath();
                        AndroidUtilities.runOnUIThread(OpusDred::downloadEnded);
                        return;
                    }
                }
                // Back on the UI thread, where download and loadDocument change the shared state.
                AndroidUtilities.runOnUIThread(() -> download(currentAccount));
            });
        });
    }

    private static File weightsDir() {
        return new File(ApplicationLoader.getFilesDirFixed(), "opus_dred");
    }

    private static File weightsFile() {
        return new File(weightsDir(), "weights-" + WEIGHTS_SHA256.substring(0, 16) + ".bin");
    }

    /**
     * Global settings, so the record is shared by all accounts.
     */
    private static SharedPreferences prefs() {
        return MessagesController.getGlobalMainSettings();
    }

    private static boolean isSavedBlob(File file) {
        return file.exists() && file.length() == WEIGHTS_SIZE &&
                prefs().getLong(PREFS_SIZE, -1) == file.length() &&
                prefs().getLong(PREFS_MODIFIED, -1) == file.lastModified();
    }

    /**
     * Always returns true so it can sit in the boolean chain in prefetch; apply writes
     * asynchronously.
     */
    private static boolean markSaved(File file) {
        prefs().edit()
                .putLong(PREFS_SIZE, file.length())
                .putLong(PREFS_MODIFIED, file.lastModified())
                .apply();
        return true;
    }

    /**
     * Hashes the whole file in 64 KiB chunks; the length check first avoids hashing a file of the
     * wrong size, and any I/O error counts as a mismatch.
     */
    private static boolean isTheBlob(File file) {
        if (file == null || file.length() != WEIGHTS_SIZE) {
            return false;
        }
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = new byte[64 * 1024];
            int read;
            while ((read = in.read(bytes)) > 0) {
                digest.update(bytes, 0, read);
            }
            return WEIGHTS_SHA256.equalsIgnoreCase(Utilities.bytesToHex(digest.digest()));
        } catch (Exception e) {
            FileLog.e(e);
            return false;
        }
    }

    private static void failed(String reason) {
        FileLog.e("OpusDred: no weights: " + reason);
        lastFailureTime = SystemClock.elapsedRealtime();
        downloadEnded();
    }

    private static void download(int currentAccount) {
        // Only a logged-in account can send the request.
        if (!UserConfig.getInstance(currentAccount).isClientActivated()) {
            failed("account " + currentAccount + " is not logged in");
            return;
        }
        TLRPC.TL_messages_getVoipModels req = new TLRPC.TL_messages_getVoipModels();
        req.version = VOIP_MODELS_VERSION;
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> {
            AndroidUtilities.runOnUIThread(() -> {
                TLRPC.Document document = null;
                if (response instanceof Vector) {
                    Vector<?> vector = (Vector<?>) response;
                    // Only the first element is used, and it must be a voip model.
                    if (!vector.objects.isEmpty() && vector.objects.get(0) instanceof TLRPC.TL_voipModel) {
                        document = ((TLRPC.TL_voipModel) vector.objects.get(0)).document;
                    }
                }
                if (document == null || document.size != WEIGHTS_SIZE) {
                    failed("messages.getVoipModels gave no blob of " + WEIGHTS_SIZE + " bytes" + (error != null ? ": " + error.text : ""));
                    return;
                }
                loadDocument(currentAccount, document);
            });
        });
    }

    /**
     * One listener handles both fileLoaded and fileLoadFailed, filtered by the attach name in
     * args[0], and removes itself on the first matching event.
     */
    private static void loadDocument(int currentAccount, TLRPC.Document document) {
        String name = FileLoader.getAttachFileName(document);
        NotificationCenter center = NotificationCenter.getInstance(currentAccount);
        NotificationCenter.NotificationCenterDelegate[] listener = new NotificationCenter.NotificationCenterDelegate[1];
        listener[0] = (id, account, args) -> {
            if (args.length < 1 || !name.equals(args[0])) {
                return;
            }
            center.removeObserver(listener[0], NotificationCenter.fileLoaded);
            center.removeObserver(listener[0], NotificationCenter.fileLoadFailed);

            if (id == NotificationCenter.fileLoadFailed) {
                failed("download failed");
                return;
            }
            // Uses the file carried by the event if there is one, else the loader's cache path.
            File loaded = args.length > 1 && args[1] instanceof File
                    ? (File) args[1]
                    : FileLoader.getInstance(currentAccount).getPathToAttach(document, true);

            Utilities.globalQueue.postRunnable(() -> {
                boolean ok = save(loaded);
                AndroidUtilities.runOnUIThread(() -> {
                    if (ok) {
                        // The target path, not the downloaded file, which save deletes.
                        verifiedPath = weightsFile().getAbsolutePath();
                        FileLog.d("OpusDred: weights saved");
                        downloadEnded();
                    } else {
                        failed("the downloaded file is not the blob");
                    }
                });
            });
        };
        center.addObserver(listener[0], NotificationCenter.fileLoaded);
        center.addObserver(listener[0], NotificationCenter.fileLoadFailed);
        downloadCleanup = () -> {
            center.removeObserver(listener[0], NotificationCenter.fileLoaded);
            center.removeObserver(listener[0], NotificationCenter.fileLoadFailed);
        };
        FileLoader.getInstance(currentAccount).loadFile(document, null, 3, 1);
    }

    /**
     * Verifies the download, copies it to a temp file, syncs it, verifies the copy again and
     * renames it onto the target. Every failure deletes the temp file and returns false. On
     * success it records the target's size and mtime and deletes the download.
     */
    private static boolean save(File loaded) {
        if (!isTheBlob(loaded)) {
            return false;
        }
        File dir = weightsDir();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        File target = weightsFile();
        // Copy to a temporary file first so the target only ever holds a verified blob.
        File temp = new File(dir, target.getName() + ".tmp");
        try (InputStream in = new FileInputStream(loaded); FileOutputStream out = new FileOutputStream(temp)) {
            byte[] bytes = new byte[64 * 1024];
            int read;
            while ((read = in.read(bytes)) > 0) {
                out.write(bytes, 0, read);
            }
            // Forces the bytes to disk before the rename makes the file visible under the target
            // name.
            out.getFD().sync();
        } catch (Exception e) {
            FileLog.e(e);
            temp.delete();
            return false;
        }
        if (!isTheBlob(temp) || !temp.renameTo(target)) {
            temp.delete();
            return false;
        }
        markSaved(target);
        loaded.delete();
        return true;
    }

    public static final class GroupSettings {
        /**
         * No weights, zero loss and receiving off.
         */
        public static final GroupSettings NONE = new GroupSettings(null, 0, false);
        public final String weightsPath;
        public final int fixedPacketLossPercent;
        public final boolean receiveEnabled;

        GroupSettings(String weightsPath, int fixedPacketLossPercent, boolean receiveEnabled) {
            this.weightsPath = weightsPath;
            this.fixedPacketLossPercent = fixedPacketLossPercent;
            this.receiveEnabled = receiveEnabled;
        }
    }
}
