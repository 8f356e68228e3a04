/*
 * Lets the user confirm a phone number and then waits for a remote enrollment server to approve it
 * before running a caller-supplied callback. The waiting loop runs network and file work on one
 * background thread and handles the result on the main thread, polling every eight seconds. A
 * random 32-byte key is tied to the phone and stored in a no-backup file so that retries reuse it,
 * and only its SHA-256 digest is sent. On approval the key goes to PawgramRoute and the pending
 * file is deleted.
 */
package org.telegram.tgnet;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.Components.PawgramPanel;

public final class PawgramEnrollment {
    /**
     * Each request URL is this base with "request" or "status" appended directly.
     */
    private static final String API = org.telegram.messenger.BuildVars.PAWGRAM_ENROLL_URL;
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs the polls one at a time, so concurrent waits never read or write the
     * pending-key file together.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static void openForAccount(Activity activity, int currentAccount) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        TLRPC.User user = UserConfig.getInstance(currentAccount).getCurrentUser();
        if (user == null || user.phone == null || user.phone.isEmpty()) {
            showMessage(activity, R.string.PawgramEnrollUseLogin);
            return;
        }
        ConnectionsManager manager = ConnectionsManager.getInstance(currentAccount);
        int state = manager.getConnectionState();
        // "Already active" is shown only when no key is needed and the connection is up. Otherwise
        // approval is requested, and resumeNetworkMaybe runs once it is granted.
        if (!PawgramRoute.needsKey(activity) && (state == ConnectionsManager.ConnectionStateConnected || state == ConnectionsManager.ConnectionStateUpdating)) {
            showMessage(activity, R.string.PawgramEnrollAccessActive);
            return;
        }
        // Example: "15551234567" becomes "+15551234567", the form validPhone requires.
        String phone = user.phone.startsWith("+") ? user.phone : "+" + user.phone;
        requestApproval(activity, phone, manager::resumeNetworkMaybe);
    }

    public static void confirmLoginPhone(Activity activity, String displayPhone, String cleanPhone, Runnable approved) {
        // When no key is needed, confirming runs approved at once and no server request is made.
        final boolean needsKey = PawgramRoute.needsKey(activity);
        if (!validPhone(cleanPhone)) {
            showMessage(activity, R.string.PawgramEnrollInvalid);
            return;
        }
        PawgramPanel.show(activity,
                LocaleController.getPawgramString(R.string.PawgramConfirmNumber),
                displayPhone,
                LocaleController.getPawgramString(needsKey ? R.string.PawgramConfirmApprovalNote : R.string.PawgramConfirmLoginNote),
                false,
                LocaleController.getPawgramString(R.string.PawgramConfirm), () -> {
                    if (needsKey) {
                        showWaiting(activity, cleanPhone, approved);
                    } else {
                        approved.run();
                    }
                }, LocaleController.getPawgramString(R.string.PawgramEditNumber));
    }

    public static void requestApproval(Activity activity, String phone, Runnable approved) {
        if (!validPhone(phone)) {
            showMessage(activity, R.string.PawgramEnrollInvalid);
            return;
        }
        PawgramPanel.show(activity,
                LocaleController.getPawgramString(R.string.PawgramEnrollTitle),
                phone,
                LocaleController.getPawgramString(R.string.PawgramConfirmApprovalNote),
                false,
                LocaleController.getPawgramString(R.string.PawgramEnrollSend), () -> showWaiting(activity, phone, approved),
                LocaleController.getPawgramString(R.string.Cancel));
    }

    private static boolean validPhone(String value) {
        // Accepts a plus sign followed by 7 to 15 digits whose first digit is not zero.
        // "+15551234567" passes, "+0555" fails, and a null value throws NullPointerException.
        return value.matches("\\+[1-9][0-9]{6,14}");
    }

    private static void showWaiting(Activity activity, String phone, Runnable approved) {
        PawgramPanel dialog = PawgramPanel.show(activity,
                LocaleController.getPawgramString(R.string.PawgramEnrollWaitingTitle),
                null,
                LocaleController.getPawgramString(R.string.PawgramEnrollPending),
                true,
                null,
                null,
                LocaleController.getPawgramString(R.string.PawgramLater));
        Context context = activity.getApplicationContext();
        Runnable poll = new Runnable() {
            // While false, polls post "request" with the phone. After the server answers
            // "pending", polls post "status" with the digest only.
            private boolean submitted;

            @Override
            public void run() {
                // Stops the chain once the panel is closed or the activity is gone.
                if (!dialog.isShowing() || activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                worker.execute(() -> {
                    String state;
                    try {
                        // The same key returns on every poll for this phone, even after a restart,
                        // because it is read back from the pending file.
                        String key = pendingKey(context, phone);
                        JSONObject body = new JSONObject()
                                .put("digest", hex(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.US_ASCII))));
                        if (!submitted) {
                            body.put("phone", phone);
                        }
                        state = exchange(submitted ? "status" : "request", body);
                        if ("approved".equals(state)) {
                            // If the key cannot be saved, the state becomes "error" and the
                            // pending file is kept, so later polls retry with the same key.
                            if (PawgramRoute.saveKey(context, key)) {
                                pendingFile(context).delete();
                            } else {
                                state = "error";
                            }
                        }
                    } catch (Exception e) {
                        // Network failures, malformed JSON, a missing state field and oversized
                        // bodies all become "error", which update treats as retry.
                        state = "error";
                    }
                    final String result = state;
                    main.post(() -> update(result));
                });
            }

            private void update(String state) {
                if (!dialog.isShowing() || activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                // Trace: "pending" sets submitted, so the next poll eight seconds later uses
                // "status". "not_found" clears it, so the phone is sent again. "error" or any
                // unknown state shows the retry text and keeps polling.
                switch (state) {
                    case "approved":
                        dialog.dismiss();
                        approved.run();
                        return;
                    case "pending":
                        submitted = true;
                        dialog.setMessage(LocaleController.getPawgramString(R.string.PawgramEnrollPending));
                        break;
                    case "revoked":
                    case "expired":
                        dialog.dismiss();
                        showMessage(activity, R.string.PawgramEnrollClosed);
                        return;
                    default:
                        if ("not_found".equals(state)) {
                            submitted = false;
                        }
                        dialog.setMessage(LocaleController.getPawgramString(R.string.PawgramEnrollRetry));
                        break;
                }
                // Only the pending and retry cases reach this; approved, revoked and expired end
                // the loop.
                main.postDelayed(this, 8_000L);
            }
        };
        // Dismissing drops the scheduled poll. A request already in flight still finishes, but
        // update then returns early because the panel is no longer showing.
        dialog.onDismiss(() -> main.removeCallbacks(poll));
        poll.run();
    }

    private static void showMessage(Activity activity, int message) {
        PawgramPanel.show(activity, LocaleController.getPawgramString(R.string.PawgramEnrollTitle), null,
                LocaleController.getPawgramString(message), false, LocaleController.getPawgramString(R.string.OK), null, null);
    }

    private static AtomicFile pendingFile(Context context) {
        // Files in the no-backup directory are excluded from Android's automatic backup.
        return new AtomicFile(new File(context.getNoBackupFilesDir(), "pawgram-pending-enrollment"));
    }

    private static String pendingKey(Context context, String phone) throws IOException {
        AtomicFile file = pendingFile(context);
        try {
            // Expected content is the phone, a newline and 64 lowercase hex characters. A
            // different phone or malformed content falls through and is overwritten with a new
            // key.
            String[] saved = new String(file.readFully(), StandardCharsets.US_ASCII).split("\n");
            if (saved.length == 2 && phone.equals(saved[0]) && saved[1].matches("[0-9a-f]{64}")) {
                return saved[1];
            }
        } catch (FileNotFoundException ignored) {
            // No pending key stored yet; a new one is generated below.
        }
        // 32 random bytes become 64 hex characters, matching the check above.
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        String key = hex(bytes);
        // AtomicFile commits only in finishWrite, and failWrite discards the partial write, so a
        // failed write leaves the previous file intact.
        FileOutputStream output = file.startWrite();
        try {
            output.write((phone + "\n" + key).getBytes(StandardCharsets.US_ASCII));
            file.finishWrite(output);
            return key;
        } catch (IOException error) {
            file.failWrite(output);
            throw error;
        }
    }

    /**
     * Returns the server's "state" string. Any non-200 status returns "error".
     */
    private static String exchange(String path, JSONObject body) throws Exception {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        HttpsURLConnection connection = (HttpsURLConnection) new URL(API + path).openConnection();
        // Redirects are not followed, so a 3xx response counts as "error".
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(6_000);
        connection.setReadTimeout(6_000);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setFixedLengthStreamingMode(bytes.length);
        connection.setDoOutput(true);
        try {
            try (OutputStream output = connection.getOutputStream()) {
                output.write(bytes);
            }
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                return "error";
            }
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[256];
                int count;
                while ((count = input.read(chunk)) != -1) {
                    // Responses are capped at 512 bytes. A longer body throws, which the poll maps
                    // to "error".
                    if (buffer.size() + count > 512) {
                        throw new IOException("Invalid approval response");
                    }
                    buffer.write(chunk, 0, count);
                }
                return new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8)).getString("state");
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Example: byte 0xAB becomes "ab". Masking with 0xFF before the shift keeps negative bytes
     * such as -85 from indexing outside HEX.
     */
    private static String hex(byte[] value) {
        char[] output = new char[value.length * 2];
        for (int index = 0; index < value.length; index++) {
            output[index * 2] = HEX[(value[index] & 0xFF) >>> 4];
            output[index * 2 + 1] = HEX[value[index] & 0x0F];
        }
        return new String(output);
    }
}
