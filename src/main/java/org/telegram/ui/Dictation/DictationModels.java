package org.telegram.ui.Dictation;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.DownloadController;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.SerializedData;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.Vector;

/**
 * Speech model files. The list comes from the server
 * (messages.getTranscriptionModels), is cached in the preferences, and every
 * model is a document that is downloaded and, if gzipped, unpacked in the
 * background.
 */
final class DictationModels {

	private static final String PREFS_LIST = "speech_models";
	private static final String PREFS_CHECKED = "speech_models_checked";
	private static final String PREFS_BUILD = "speech_models_build";
	/**
	 * The key is this prefix plus the model file name. It holds the document id of the revision on
	 * disk.
	 */
	private static final String PREFS_DOC = "speech_doc_";
	/**
	 * We check the server about once a day. While we have nothing at all to
	 * give the user, we try every hour.
	 */
	private static final long CHECK_PERIOD = 24 * 60 * 60 * 1000L;
	private static final long EMPTY_CHECK_PERIOD = 60 * 60 * 1000L;
	/**
	 * At most one list request per minute.
	 */
	private static final long MIN_FETCH_PERIOD = 60 * 1000L;
	/**
	 * A download that stays silent for that long (loader events in between
	 * count as life) ends the wait.
	 */
	private static final long STALL_MS = 2 * 60 * 1000L;
	/**
	 * The longest time a caller waits for a list fetch.
	 */
	private static final long FETCH_WAIT_MS = 20 * 1000L;

	/**
	 * Language tags of the pipeline's own models (language identification and
	 * voice activity detection), never dictation languages.
	 */
	static final String LID = "tinylid";
	static final String VAD = "silero-vad";

	private static ArrayList<TLRPC.TL_transcriptionModel> list;
	private static long lastFetch;
	private static long lastDueCheck;
	private static CountDownLatch fetching;

	private DictationModels() {
	}

	private static SharedPreferences prefs() {
		return MessagesController.getGlobalMainSettings();
	}

	private static int account() {
		return UserConfig.getProductionAccount();
	}

	private static synchronized ArrayList<TLRPC.TL_transcriptionModel> cached() {
		if (list == null) {
			String stored = prefs().getString(PREFS_LIST, null);
			if (stored == null) {
				return null;
			}
			try {
				SerializedData data = new SerializedData(Base64.decode(stored, Base64.DEFAULT));
				int count = data.readInt32(true);
				ArrayList<TLRPC.TL_transcriptionModel> models = new ArrayList<>(count);
				for (int i = 0; i < count; i++) {
					// Every object is preceded by its constructor id, which serializeToStream
					// writes in store().
					models.add(TLRPC.TL_transcriptionModel.TLdeserialize(data, data.readInt32(true), true));
				}
				data.cleanup();
				list = models;
			} catch (Throwable e) {
				FileLog.e("Dictation: speech models: cached list unreadable", e);
				// With the entry removed and list still null, due() sees no list and a fetch
				// follows.
				prefs().edit().remove(PREFS_LIST).apply();
			}
		}
		return list;
	}

	private static void store(ArrayList<TLRPC.TL_transcriptionModel> models) {
		SerializedData data = new SerializedData();
		// The layout is the count, then each model with its constructor, as cached() reads it
		// back.
		data.writeInt32(models.size());
		for (TLRPC.TL_transcriptionModel m : models) {
			m.serializeToStream(data);
		}
		prefs().edit()
				.putString(PREFS_LIST, Base64.encodeToString(data.toByteArray(), Base64.NO_WRAP))
				.putLong(PREFS_CHECKED, System.currentTimeMillis())
				.putString(PREFS_BUILD, BuildVars.BUILD_VERSION_STRING + "/" + DictationAsr.version())
				.apply();
		data.cleanup();
	}

	/**
	 * Whether the cached list has at least one dictation language. At most
	 * once a minute it also starts a background list fetch when one is due.
	 */
	static boolean hasModels() {
		long now = SystemClock.elapsedRealtime();
		// due() reads the preferences, so it runs at most once a minute here.
		if (lastDueCheck == 0 || now - lastDueCheck > MIN_FETCH_PERIOD) {
			lastDueCheck = now;
			if (due()) {
				fetch();
			}
		}
		ArrayList<TLRPC.TL_transcriptionModel> models = cached();
		if (models == null) {
			return false;
		}
		for (TLRPC.TL_transcriptionModel m : models) {
			// A model counts only if it has languages and none of them is LID or VAD.
			if (!m.languages.isEmpty() && !m.languages.contains(LID) && !m.languages.contains(VAD)) {
				return true;
			}
		}
		return false;
	}

	static ArrayList<TLRPC.TL_transcriptionModel> cachedList() {
		return cached();
	}

	private static boolean due() {
		ArrayList<TLRPC.TL_transcriptionModel> models = cached();
		long checked = prefs().getLong(PREFS_CHECKED, 0);
		// The period is one day for a missing or non-empty list and one hour for an empty one. For
		// an empty list checked 61 minutes ago, 3,660,000 ms > 3,600,000 ms, so it is due.
		long period = (models == null || !models.isEmpty()) ? CHECK_PERIOD : EMPTY_CHECK_PERIOD;
		// Due when there is no list, the check is too old, an empty list has
		// not been fetched in this process yet, or the build has changed.
		return models == null
				|| System.currentTimeMillis() - checked > period
				|| models.isEmpty() && lastFetch == 0
				|| !(BuildVars.BUILD_VERSION_STRING + "/" + DictationAsr.version()).equals(prefs().getString(PREFS_BUILD, null));
	}

	/**
	 * Starts a list fetch and never blocks the caller: the wait for it runs on
	 * a worker thread of its own.
	 */
	static void refresh() {
		CountDownLatch latch = fetch();
		if (latch != null) {
			// The thread only waits on the latch. The response callback does the actual work.
			new Thread(() -> await(latch), "DictationModels").start();
		}
	}

	/**
	 * The list. If it is due for a renewal, we wait a moment for a fetch -- a
	 * fetch already in flight is waited on just like one we started.
	 */
	static ArrayList<TLRPC.TL_transcriptionModel> list() {
		if (due()) {
			CountDownLatch latch = fetch();
			if (latch != null) {
				await(latch);
			}
		}
		return cached();
	}

	/**
	 * Waits out a running fetch or starts one itself, whether the list is due
	 * or not, then returns the cached list.
	 */
	static ArrayList<TLRPC.TL_transcriptionModel> fresh() {
		CountDownLatch latch = fetch();
		if (latch != null) {
			await(latch);
		}
		return cached();
	}

	private static void await(CountDownLatch latch) {
		try {
			// The result is ignored. After 20 seconds, or on interrupt, the caller gets whatever
			// list is cached.
			latch.await(FETCH_WAIT_MS, TimeUnit.MILLISECONDS);
		} catch (InterruptedException ignore) {
		}
	}

	private static synchronized CountDownLatch fetch() {
		// Callers share the request that is already in flight instead of sending a second one.
		if (fetching != null) {
			return fetching;
		}
		long now = SystemClock.elapsedRealtime();
		// lastFetch is set when a request starts, not when it succeeds, so a failed request also
		// blocks the next one for a minute. Returning null leaves callers with the cached list.
		if (lastFetch != 0 && now - lastFetch < MIN_FETCH_PERIOD) {
			return null;
		}
		int account = account();
		if (!UserConfig.isValidAccount(account)) {
			return null;
		}
		lastFetch = now;
		CountDownLatch latch = new CountDownLatch(1);
		fetching = latch;
		TLRPC.TL_messages_getTranscriptionModels req = new TLRPC.TL_messages_getTranscriptionModels();
		req.version = DictationAsr.version();
		ConnectionsManager.getInstance(account).sendRequest(req, (res, err) -> {
			if (res instanceof Vector) {
				ArrayList<TLRPC.TL_transcriptionModel> models = new ArrayList<>();
				for (Object object : ((Vector) res).objects) {
					// A model with nothing to download is not kept.
					if (object instanceof TLRPC.TL_transcriptionModel
							&& ((TLRPC.TL_transcriptionModel) object).document instanceof TLRPC.TL_document) {
						models.add((TLRPC.TL_transcriptionModel) object);
					}
				}
				// The response arrives on a network thread, so the list is replaced under the
				// class lock.
				synchronized (DictationModels.class) {
					list = models;
					store(models); // disk too, so they survive the process
				}
				FileLog.d("Dictation: speech models: " + models.size() + " from the server");
				DictationAsr.rebuildModels();
				DictationAsr.notifyChanged();
			} else {
				FileLog.d("Dictation: speech models: list failed: " + (err != null ? err.text : null));
			}
			// The latch is cleared before it is counted down, and the list is stored before that.
			// A woken waiter sees the new list and no fetch in flight.
			synchronized (DictationModels.class) {
				fetching = null;
			}
			latch.countDown();
		});
		return latch;
	}

	static TLRPC.TL_transcriptionModel find(ArrayList<TLRPC.TL_transcriptionModel> models, String... languages) {
		if (models == null) {
			return null;
		}
		// Compared as sets: the order of the languages does not matter.
		String[] wanted = languages.clone();
		// The clone keeps the caller's array in its order. Duplicates still count: {"en","en"}
		// does not match {"en"}.
		Arrays.sort(wanted);
		for (TLRPC.TL_transcriptionModel m : models) {
			String[] have = m.languages.toArray(new String[0]);
			Arrays.sort(have);
			if (Arrays.equals(wanted, have)) {
				return m;
			}
		}
		return null;
	}

	static long size(String... languages) {
		TLRPC.TL_transcriptionModel m = find(cached(), languages);
		// 0 when no cached model has exactly these languages.
		return m != null ? m.document.size : 0;
	}

	/**
	 * Drops the revision record of a model file.
	 */
	static void forget(File dir) {
		prefs().edit().remove(PREFS_DOC + dir.getName()).apply();
	}

	/**
	 * Drops the revision records of all model files.
	 */
	static void forgetAll() {
		SharedPreferences.Editor editor = prefs().edit();
		// The keys come from a snapshot, and all removals are applied in one edit.
		for (String key : prefs().getAll().keySet()) {
			if (key.startsWith(PREFS_DOC)) {
				editor.remove(key);
			}
		}
		editor.apply();
	}

	/**
	 * Whether speech models download in the background without a tap: the
	 * auto-download preset of the current connection type.
	 */
	public static boolean canAutoDownload() {
		int account = account();
		DownloadController dc = DownloadController.getInstance(account);
		int type = ApplicationLoader.getAutodownloadNetworkType();
		DownloadController.Preset preset;
		// Type 1 selects the Wi-Fi preset and type 2 the roaming preset. Any other value falls
		// back to mobile.
		if (type == 1) {
			preset = dc.getCurrentWiFiPreset();
		} else if (type == 2) {
			preset = dc.getCurrentRoamingPreset();
		} else {
			preset = dc.getCurrentMobilePreset();
		}
		return preset != null && preset.enabled;
	}

	/**
	 * Automatic update downloads only on Wi-Fi and with the user's Wi-Fi
	 * auto-download preset enabled.
	 */
	private static boolean canUpdate() {
		return ApplicationLoader.isConnectedToWiFi()
				&& DownloadController.getInstance(account()).getCurrentWiFiPreset().enabled;
	}

	/**
	 * Whether a downloaded model file differs from the revision the server
	 * lists now.
	 */
	static boolean hasUpdate(TLRPC.TL_transcriptionModel m, File dir) {
		// A missing file never has an update. A file without a record reads 0, which differs from
		// the listed id.
		return m != null && dir.exists()
				&& prefs().getLong(PREFS_DOC + dir.getName(), 0) != m.document.id;
	}

	public interface Progress {
		void on(long current, long max);
	}

	/**
	 * Downloads a list entry into dir. Blocking, background use only.
	 *
	 * @return 0 -- nothing happened; 1 -- the model just arrived; -1 --
	 * failed.
	 */
	static int download(TLRPC.TL_transcriptionModel m, File dir, Progress progress) {
		return download(m, dir, false, progress);
	}

	/**
	 * Downloads a list entry into dir: FileLoader first, so a cached file
	 * costs no download, then the document is unpacked if it is gzipped. A
	 * missing file is always downloaded; a present one only when its revision
	 * differs and either {@code update} is set or automatic updates are
	 * allowed. The revision record is stored once the file is in place.
	 *
	 * @return 0 -- nothing happened; 1 -- the model just arrived; -1 --
	 * failed.
	 */
	static int download(TLRPC.TL_transcriptionModel m, File dir, boolean update, Progress progress) {
		if (m == null) {
			// With no list entry, a file already present counts as nothing happened and a missing
			// one as a failure.
			return dir.exists() ? 0 : -1;
		}
		TLRPC.Document document = m.document;
		String key = PREFS_DOC + dir.getName();
		if (dir.exists()) {
			if (prefs().getLong(key, 0) == document.id) {
				return 0; // this revision is already here
			}
			// With update set, the new revision is downloaded on any connection.
			if (!update && !canUpdate()) {
				FileLog.d("Dictation: speech models: " + dir.getName() + " has an update, not on Wi-Fi / auto-download");
				return 0;
			}
		}
		long t0 = SystemClock.elapsedRealtime();
		File gz = load(document, progress);
		if (gz == null) {
			return -1;
		}
		// The temporary file sits beside dir, so the rename stays within one directory.
		File tmp = new File(dir.getParentFile(), dir.getName() + ".part");
		try {
			dir.getParentFile().mkdirs();
			try (InputStream in0 = new BufferedInputStream(new FileInputStream(gz));
			     OutputStream out = new FileOutputStream(tmp)) {
				// Decided by the gzip magic bytes, not by the file's name.
				in0.mark(2);
				// Only the first two bytes are peeked. mark(2) and reset() rewind them, so an
				// unpacked document is copied from its first byte.
				boolean gz0 = in0.read() == 0x1f && in0.read() == 0x8b;
				in0.reset();
				try (InputStream in = gz0 ? new GZIPInputStream(in0, 65536) : in0) {
					byte[] buf = new byte[65536];
					int n;
					while ((n = in.read(buf)) > 0) {
						out.write(buf, 0, n);
					}
				}
			}
			// Written to a temporary file first, so half a file never stands
			// where a model is expected.
			if (!tmp.renameTo(dir)) {
				FileLog.d("Dictation: speech models: couldn't store " + dir.getName());
				tmp.delete();
				gz.delete();
				return -1;
			}
			// The revision is recorded only after the rename succeeds. A failed unpack keeps the
			// old record, so the next call tries again.
			prefs().edit().putLong(key, document.id).apply();
			FileLog.d("Dictation: speech models: " + dir.getName() + " (" + TextUtils.join(",", m.languages) + " v" + m.version + "), "
					+ gz.length() + " → " + dir.length() + " bytes in " + (SystemClock.elapsedRealtime() - t0) + " ms");
		} catch (Throwable e) {
			FileLog.e("Dictation: speech models: " + dir.getName() + " unzip failed", e);
			tmp.delete();
			gz.delete();
			return -1;
		}
		// On success the loaded document is deleted, even if it came from the files cache, so only
		// the unpacked copy remains.
		tmp.delete();
		gz.delete();
		return 1;
	}

	/**
	 * One document, from the files cache if it is already there, else
	 * downloaded through FileLoader. Blocking: waits until the download ends,
	 * fails or stalls.
	 */
	private static File load(TLRPC.Document document, Progress progress) {
		int account = account();
		FileLoader loader = FileLoader.getInstance(account);
		File path = loader.getPathToAttach(document, true);
		if (path.exists()) {
			return path; // already cached, no download
		}
		final String name = FileLoader.getAttachFileName(document);
		final CountDownLatch done = new CountDownLatch(1);
		final File[] result = new File[1];
		// The lambdas and the observer write these, so they are one-element arrays.
		long[] lastEvent = {SystemClock.elapsedRealtime()};
		final NotificationCenter.NotificationCenterDelegate observer = new NotificationCenter.NotificationCenterDelegate() {
			@Override
			public void didReceivedNotification(int id, int account, Object... args) {
				// args[0] is the attach file name of the loading file.
				if (args.length == 0 || !name.equals(args[0])) {
					return; // an event for another file
				}
				lastEvent[0] = SystemClock.elapsedRealtime();
				if (id == NotificationCenter.fileLoadProgressChanged) {
					if (progress != null) {
						progress.on((Long) args[1], (Long) args[2]);
					}
					return;
				} else if (id == NotificationCenter.fileLoaded) {
					// The notification may carry the actual path of the file.
					result[0] = args.length > 1 && args[1] instanceof File ? (File) args[1] : path;
				} else if (id == NotificationCenter.fileLoadFailed) {
					FileLog.d("Dictation: speech models: " + name + " download failed (" + (args.length > 1 ? args[1] : "") + ")");
					// Forget the check time, so the list is fetched again.
					prefs().edit().remove(PREFS_CHECKED).apply();
				} else {
					return;
				}
				done.countDown();
			}
		};
		int[] events = {
				NotificationCenter.fileLoadProgressChanged,
				NotificationCenter.fileLoaded,
				NotificationCenter.fileLoadFailed,
		};
		// The observers are registered before loadFile is called, on the same thread, so no event
		// for this file comes before them.
		AndroidUtilities.runOnUIThread(() -> {
			NotificationCenter nc = NotificationCenter.getInstance(account);
			for (int event : events) {
				nc.addObserver(observer, event);
			}
			loader.loadFile(document, "speech_model", 3, 1);
		});
		try {
			// The deadline is the stall, not the whole download: any loader
			// event for this file counts as life.
			while (!done.await(10, TimeUnit.SECONDS)) {
				if (SystemClock.elapsedRealtime() - lastEvent[0] > STALL_MS) {
					FileLog.d("Dictation: speech models: " + name + " download stalled");
					break;
				}
			}
		} catch (InterruptedException ignore) {
		} finally {
			// The removal is posted and may run after this method has returned.
			AndroidUtilities.runOnUIThread(() -> {
				NotificationCenter nc = NotificationCenter.getInstance(account);
				for (int event : events) {
					nc.removeObserver(observer, event);
				}
			});
		}
		// The download is not cancelled here.
		return result[0] != null && result[0].exists() ? result[0] : null;
	}
}
