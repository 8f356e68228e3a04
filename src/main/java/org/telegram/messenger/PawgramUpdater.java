/*
 * Checks a JSON manifest for a newer release, offers it in a panel, downloads and verifies the
 * APK, then hands it to the system installer. Control runs check, readRelease, showUpdate,
 * download, downloadAndVerify with verifyPackage, then beginInstall; onActivityResult resumes
 * installation after the unknown-sources settings screen. The static fields checking, downloading,
 * checkAfter, offeredVersion and pendingInstall are changed by the calling thread and by
 * runOnUIThread callbacks, never inside worker tasks. The single-thread executor runs network,
 * file and package work, so a check and a download never run at the same time.
 */
package org.telegram.messenger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.telegram.ui.Components.PawgramPanel;

public final class PawgramUpdater {
	private static final String MANIFEST = BuildVars.PAWGRAM_UPDATES_URL + "update/android.json";
	private static final String DOWNLOADS = BuildVars.PAWGRAM_UPDATES_URL + "downloads/";
	/**
	 * Delay after a successful check: 6 h = 21,600,000 ms.
	 */
	private static final long CHECK_INTERVAL = 6L * 60L * 60L * 1_000L;
	/**
	 * Shorter delay after a failed check, so a network or manifest error is retried after 10
	 * minutes.
	 */
	private static final long RETRY_INTERVAL = 10L * 60L * 1_000L;
	/**
	 * 240 MiB cap on the size declared in the manifest; the declared size then serves as the exact
	 * byte limit for the download.
	 */
	private static final long APK_LIMIT = 240L * 1024L * 1024L;
	/**
	 * Request code for the unknown-sources settings screen, matched again in onActivityResult.
	 */
	private static final int INSTALL_PERMISSIONS = 47231;

	private static final ExecutorService worker = Executors.newSingleThreadExecutor();
	private static boolean checking;
	private static boolean downloading;
	/**
	 * elapsedRealtime deadline before which non-forced checks are skipped; 0 lets the next check
	 * run at once.
	 */
	private static long checkAfter;
	/**
	 * Version last shown to the user, so periodic checks do not offer the same release again; it
	 * is reset to 0 when a download fails or is abandoned.
	 */
	private static int offeredVersion;
	/**
	 * APK waiting for the install permission to be granted in settings.
	 */
	private static File pendingInstall;

	private PawgramUpdater() {
	}

	/**
	 * completed runs exactly once on every path, either immediately or on the UI thread after the
	 * worker finishes. force skips the interval, re-offers an already shown release and reports
	 * "up to date" or "check failed".
	 */
	public static void check(Activity activity, boolean force, Runnable completed) {
		// Debuggable builds never check for updates
		if ((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 || checking || downloading) {
			completed.run();
			return;
		}
		if (!force && SystemClock.elapsedRealtime() < checkAfter) {
			completed.run();
			return;
		}

		checking = true;
		Context context = activity.getApplicationContext();
		worker.execute(() -> {
			Release release = null;
			boolean available = false;
			try {
				Release found = readRelease();
				PackageInfo installed = installedPackage(context);
				// Set only after both the manifest and the installed package were read, so any
				// exception picks RETRY_INTERVAL below.
				available = true;
				if (found.version() > versionCode(installed)) {
					release = found;
				}
			} catch (Exception e) {
				FileLog.e(e);
			}

			Release result = release;
			boolean ok = available;
			AndroidUtilities.runOnUIThread(() -> {
				checking = false;
				checkAfter = SystemClock.elapsedRealtime() + (ok ? CHECK_INTERVAL : RETRY_INTERVAL);
				completed.run();
				// If the activity is gone but an update exists, clearing the deadline lets the
				// next activity's check offer it immediately.
				if (!visible(activity)) {
					if (result != null) {
						checkAfter = 0;
					}
					return;
				}
				if (result != null && (force || result.version() != offeredVersion)) {
					offeredVersion = result.version();
					showUpdate(activity, result);
				} else if (force && result == null) {
					notify(activity, ok ? R.string.PawgramUpdateLatest : R.string.PawgramUpdateCheckError);
				}
			});
		});
	}

	/**
	 * Reads the manifest over HTTPS and accepts at most 4096 bytes of it.
	 */
	private static Release readRelease() throws Exception {
		HttpsURLConnection connection = connect(MANIFEST);
		try {
			if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) throw new IOException("Update manifest unavailable");
			try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
				transfer(input, output, 4096, null);
				JSONObject json = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
				Release release = new Release(json.getString("versionName"), json.getInt("versionCode"), json.getLong("size"), json.getString("sha256"), json.getString("file"));
				// The file name must be derived from the other fields: name 1.2.0 and version 42
				// require pawgram-1.2.0-42-arm64-release.apk. The download URL is built from
				// exactly that name. sha256 must be 64 lowercase hex characters, the same form
				// hex() produces.
				if (release.version() <= 0 || release.size() <= 0 || release.size() > APK_LIMIT || !release.name().matches("[0-9][0-9A-Za-z.\\-]{0,40}") || !release.sha256().matches("[a-f0-9]{64}") || !release.file().equals("pawgram-" + release.name() + "-" + release.version() + "-arm64-release.apk")) {
					throw new IOException("Invalid update manifest");
				}
				return release;
			}
		} finally {
			connection.disconnect();
		}
	}

	private static void showUpdate(Activity activity, Release release) {
		PawgramPanel.show(activity, LocaleController.getPawgramString(R.string.PawgramUpdateTitle), null, LocaleController.getPawgramString(R.string.PawgramUpdateAvailable, release.name(), release.version()), false, LocaleController.getPawgramString(R.string.PawgramUpdateDownload), () -> download(activity, release), LocaleController.getPawgramString(R.string.PawgramLater));
	}

	/**
	 * The loading panel's "Later" button dismisses it. The result is then discarded in the
	 * callback below while the worker still finishes.
	 */
	private static void download(Activity activity, Release release) {
		if (downloading) return;
		downloading = true;
		Context context = activity.getApplicationContext();
		PawgramPanel loading = PawgramPanel.show(activity, LocaleController.getPawgramString(R.string.PawgramUpdateDownloading), null, LocaleController.getPawgramString(R.string.PawgramUpdateDownloadDescription), true, null, null, LocaleController.getPawgramString(R.string.PawgramLater));
		worker.execute(() -> {
			File apk = null;
			try {
				apk = downloadAndVerify(context, release);
			} catch (Exception e) {
				FileLog.e(e);
			}

			File downloaded = apk;
			AndroidUtilities.runOnUIThread(() -> {
				downloading = false;
				// When the user left the panel or the activity, the release is made eligible to be
				// offered again at the next check.
				if (!visible(activity) || !loading.isShowing()) {
					checkAfter = 0;
					offeredVersion = 0;
					return;
				}
				loading.dismiss();
				if (downloaded == null) {
					// Clearing offeredVersion lets the next periodic check offer the same release
					// again after a failed download.
					offeredVersion = 0;
					notify(activity, R.string.PawgramUpdateDownloadError);
				} else {
					beginInstall(activity, downloaded);
				}
			});
		});
	}

	/**
	 * A cached update.apk with the exact size and hash is verified and reused without touching the
	 * network. Otherwise a fresh copy is downloaded to a temporary file and moved into place only
	 * after every check passes.
	 */
	private static File downloadAndVerify(Context context, Release release) throws Exception {
		File folder = new File(context.getCacheDir(), "pawgram-updates");
		if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Cannot create update cache");
		File destination = new File(folder, "update.apk");
		if (destination.isFile() && destination.length() == release.size()) {
			MessageDigest existingDigest = MessageDigest.getInstance("SHA-256");
			try (InputStream input = new FileInputStream(destination)) {
				transfer(input, null, release.size(), existingDigest);
			}
			if (release.sha256().equals(hex(existingDigest.digest()))) {
				verifyPackage(context, release, destination);
				return destination;
			}
		}

		// The temporary file is created in the same folder, so the final renameTo stays within one
		// directory.
		File download = File.createTempFile("download-", ".apk", folder);

		try {
			HttpsURLConnection connection = connect(DOWNLOADS + release.file());
			try {
				MessageDigest digest = MessageDigest.getInstance("SHA-256");
				if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) throw new IOException("Update download unavailable");
				try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(download)) {
					// The limit of release.size aborts oversized responses; a short response is
					// caught by the length comparison.
					long length = transfer(input, output, release.size(), digest);
					if (length != release.size() || !release.sha256().equals(hex(digest.digest()))) {
						throw new IOException("Update checksum mismatch");
					}
				}
			} finally {
				connection.disconnect();
			}
			verifyPackage(context, release, download);
			if (!download.renameTo(destination)) throw new IOException("Cannot store verified update");
			return destination;
		} finally {
			// Runs on success too; after the rename the temporary path no longer exists, while on
			// failure this removes the partial or rejected file.
			download.delete();
		}
	}

	/**
	 * Accepts the APK only if it has the same package name, exactly the manifest's version, a
	 * version strictly above the installed one, and signer arrays equal to the installed app's.
	 */
	private static void verifyPackage(Context context, Release release, File apk) throws Exception {
		PackageInfo installed = installedPackage(context);
		PackageInfo downloaded = context.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), signatureFlag());
		if (downloaded == null || !context.getPackageName().equals(downloaded.packageName) || versionCode(downloaded) != release.version() || versionCode(downloaded) <= versionCode(installed) || signers(downloaded) == null || !Arrays.equals(signers(downloaded), signers(installed))) {
			throw new IOException("APK package, version, or signature mismatch");
		}
	}

	/**
	 * On Android O and later without install permission, asks the user to open settings and keeps
	 * the APK in pendingInstall for onActivityResult. Otherwise it opens the installer through a
	 * content URI.
	 */
	private static void beginInstall(Activity activity, File apk) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
			PawgramPanel.show(activity, LocaleController.getPawgramString(R.string.PawgramUpdateTitle), null, LocaleController.getPawgramString(R.string.PawgramUpdateAllowInstall), false, LocaleController.getPawgramString(R.string.PawgramUpdateSettings), () -> {
				pendingInstall = apk;
				try {
					activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())), INSTALL_PERMISSIONS);
				} catch (Exception error) {
					pendingInstall = null;
					notify(activity, R.string.PawgramUpdateInstallError);
				}
			}, LocaleController.getPawgramString(R.string.PawgramLater));
			return;
		}
		try {
			Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", apk);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, "application/vnd.android.package-archive");
			// The installer needs the read grant to open the FileProvider URI.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			activity.startActivity(intent);
		} catch (Exception error) {
			notify(activity, R.string.PawgramUpdateInstallError);
		}
	}

	/**
	 * Returns true whenever the request code matches, consuming the result even if permission was
	 * denied. pendingInstall is cleared first, so a later result cannot reuse an old file.
	 */
	public static boolean onActivityResult(Activity activity, int request) {
		if (request != INSTALL_PERMISSIONS) return false;
		File apk = pendingInstall;
		pendingInstall = null;
		if (apk != null && apk.isFile() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity.getPackageManager().canRequestPackageInstalls()) {
			beginInstall(activity, apk);
		}
		return true;
	}

	private static HttpsURLConnection connect(String url) throws IOException {
		HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
		// A redirect is not followed and yields a non-200 code, which the callers treat as
		// failure.
		connection.setInstanceFollowRedirects(false);
		connection.setConnectTimeout(8_000);
		connection.setReadTimeout(15_000);
		return connection;
	}

	/**
	 * Copies the input in 64 KiB chunks, optionally writing and hashing them, and throws once the
	 * running total exceeds limit. Either output or digest may be null. Returns the byte count.
	 */
	private static long transfer(InputStream input, OutputStream output, long limit, MessageDigest digest) throws IOException {
		byte[] buffer = new byte[64 * 1024];
		long total = 0;
		int read;
		while ((read = input.read(buffer)) != -1) {
			total += read;
			if (total > limit) throw new IOException("Update response exceeds expected size");
			if (output != null) output.write(buffer, 0, read);
			if (digest != null) digest.update(buffer, 0, read);
		}
		return total;
	}

	private static String hex(byte[] bytes) {
		char[] text = new char[bytes.length * 2];
		for (int a = 0; a < bytes.length; a++) {
			// Masking after the unsigned shift drops sign extension: byte 0xAB gives "a" then "b",
			// and forDigit yields lowercase letters.
			text[a * 2] = Character.forDigit(bytes[a] >>> 4 & 0xF, 16);
			text[a * 2 + 1] = Character.forDigit(bytes[a] & 0xF, 16);
		}
		return new String(text);
	}

	private static boolean visible(Activity activity) {
		return !activity.isFinishing() && !activity.isDestroyed();
	}

	private static void notify(Activity activity, int message) {
		PawgramPanel.show(activity, LocaleController.getPawgramString(R.string.PawgramUpdateTitle), null, LocaleController.getPawgramString(message), false, LocaleController.getPawgramString(R.string.OK), null, null);
	}

	@SuppressWarnings("deprecation")
	private static PackageInfo installedPackage(Context context) throws PackageManager.NameNotFoundException {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), signatureFlag());
	}

	private static int signatureFlag() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
	}

	@SuppressWarnings("deprecation")
	private static Signature[] signers(PackageInfo info) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			return info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
		}
		return info.signatures;
	}

	@SuppressWarnings("deprecation")
	private static long versionCode(PackageInfo info) {
		// On P and later the long version code also includes the major part.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
	}

	private record Release(String name, int version, long size, String sha256, String file) {
	}
}
