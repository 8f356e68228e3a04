/*
 * Keeps one process-wide gallery snapshot and hands the refresh work to a GalleryUpdater on its
 * own DispatchQueue. Calls to load, reload and onResume, and MediaStore change notifications, all
 * go through request. It merges them into one pending mode (the highest wins) and a list of caller
 * ids. runPending then starts one job at a time: listeners prepare on the queue, and the snapshot
 * is swapped and listeners are notified on the UI thread. The job ends by draining any request
 * that arrived meanwhile.
 */
package org.telegram.utils.gallery;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.DispatchQueue;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;

// GalleryStore is the shared gallery snapshot holder: it
// syncs from MediaStore, reacts to ContentObserver changes,
// and exposes the latest snapshot to any number of listeners.
//
// All MediaStore I/O runs on a background queue; the snapshot
// is published on the UI thread, so callers can read it in their
// UI code without locking.
public final class GalleryStore {

    // Timings handed to the change scheduler.
    private static final long CHANGE_FIRST_DELAY_MS = 300;
    private static final long CHANGE_MIN_INTERVAL_MS = 1000;
    // How long the list of storage roots is cached.
    private static final long VOLUME_ROOTS_TTL_MS = 10_000;
    private static final long CHANGE_QUIET_DELAY_MS = 2000;

    /**
     * Volatile so that a thread reading it outside the lock in getInstance sees a fully
     * constructed store.
     */
    private static volatile GalleryStore instance;

    public static GalleryStore getInstance() {
        GalleryStore store = instance;
        if (store == null) {
            synchronized (GalleryStore.class) {
                // Re-read under the lock so that two threads racing past the first null check
                // still end up with a single instance.
                store = instance;
                if (store == null) {
                    instance = store = new GalleryStore();
                }
            }
        }
        return store;
    }

    // Returns the store only if something has created it already.
    public static GalleryStore peek() {
        // Unlike getInstance, this never runs the constructor, so it does not look up DCIM or
        // build an updater.
        return instance;
    }

    /**
     * Every updater call is made from runnables posted here, which is what keeps GalleryUpdater on
     * a single thread.
     */
    private final DispatchQueue queue = new DispatchQueue("galleryStore", true, 10);
    private final GalleryUpdater updater;

    private GallerySnapshot snapshot;
    private boolean running;
    /**
     * -1 means nothing is pending. Otherwise it holds the strongest mode asked for, because
     * request takes the max and CHECK < UPDATE < FULL. For example, UPDATE then FULL arriving
     * during a job leaves FULL.
     */
    private int pendingMode = -1;
    /**
     * Non-zero caller ids, without duplicates. They are passed to listeners and force a delivery
     * even when the snapshot did not change.
     */
    private final ArrayList<Integer> pendingGuids = new ArrayList<>();

    /**
     * Set by load or reload; until then onResume does nothing.
     */
    private boolean requested;
    private boolean observing;
    /**
     * Set by onChangeDelayed when a change fires while the interface is paused; consumed by
     * onResume.
     */
    private boolean changedWhilePaused;
    /**
     * A single Runnable instance, so that cancelRunOnUIThread can remove an earlier posting of it.
     */
    private final Runnable changeRunnable = this::onChangeDelayed;
    private final GalleryChangeScheduler changeScheduler = new GalleryChangeScheduler(
            CHANGE_FIRST_DELAY_MS, CHANGE_MIN_INTERVAL_MS, CHANGE_QUIET_DELAY_MS);

    private final ArrayList<Listener> listeners = new ArrayList<>();

    private GalleryStore() {
        String cameraFolder = null;
        try {
            // Stays null if the lookup throws; the updater receives it as is.
            cameraFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/Camera/";
        } catch (Exception e) {
            FileLog.e(e);
        }
        updater = new GalleryUpdater(new MediaStoreGallerySource(ApplicationLoader.applicationContext), names(), cameraFolder);
    }

    private static GallerySnapshot.Names names() {
        // Built from the current locale; runPending calls this again on every job, so a language
        // change reaches the next snapshot.
        return new GallerySnapshot.Names(
                LocaleController.getString(R.string.AllMedia),
                LocaleController.getString(R.string.AllPhotos),
                LocaleController.getString(R.string.AllVideos),
                LocaleController.getString(R.string.InternalStorage),
                VOLUME_ROOTS
        );
    }

    private static final GallerySnapshot.VolumeRoots VOLUME_ROOTS = new GallerySnapshot.VolumeRoots() {
        @Override
        public synchronized String rootName(String dir) {
            return volumeName(dir);
        }
    };

    /**
     * The path must equal a root's absolute path exactly; a subdirectory returns null. The root
     * list is refetched once it is over 10 s old: at 25000 ms with a cache time of 12000, 13000 >
     * 10000 triggers a refresh.
     */
    private static String volumeName(String volumePath) {
        if ("/sdcard".equals(volumePath)) {
            return LocaleController.getString(R.string.InternalStorage);
        }
        long now = SystemClock.elapsedRealtime();
        if (volumeRoots == null || now - volumeRootsTime > VOLUME_ROOTS_TTL_MS) {
            volumeRoots = AndroidUtilities.getRootDirs();
            volumeRootsTime = now;
        }
        for (int i = 0; i < volumeRoots.size(); i++) {
            File root = volumeRoots.get(i);
            if (!volumePath.equals(root.getAbsolutePath())) {
                continue;
            }
            // The first root is labelled as internal storage. Other roots use the system
            // description when one is available, and the SD card label otherwise.
            if (i == 0) {
                return LocaleController.getString(R.string.InternalStorage);
            }
            String name = Build.VERSION.SDK_INT >= 24 ? StorageVolumes.description(root) : null;
            return name != null && !name.isEmpty() ? name : LocaleController.getString(R.string.SdCard);
        }
        return null;
    }

    private static ArrayList<File> volumeRoots;
    private static long volumeRootsTime;

    public GallerySnapshot snapshot() {
        return snapshot;
    }

    // True while an update is running or pending.
    public boolean isLoading() {
        return running || pendingMode >= 0;
    }

    public void addListener(Listener listener) {
        // Duplicates are judged by equals, so adding the same listener twice registers it once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    // Starts observing and requests an update; the first load
    // does a full scan.
    public void load(int guid) {
        requested = true;
        startObserving();
        // A full scan runs only when nothing is loaded and no job is running. A load during the
        // first scan queues MODE_UPDATE, which runs after that scan.
        request(snapshot == null && !running ? GalleryUpdater.MODE_FULL : GalleryUpdater.MODE_UPDATE, guid);
    }

    // Catches up on changes observed while the interface was paused.
    public void onResume() {
        if (!requested) {
            return;
        }
        // The resume request below replaces any delayed change job, so the posted runnable and the
        // scheduler are both cleared.
        AndroidUtilities.cancelRunOnUIThread(changeRunnable);
        boolean pending = changedWhilePaused || changeScheduler.isScheduled();
        changeScheduler.cancel();
        changedWhilePaused = false;
        // Without a pending change only the cheap check runs.
        request(pending ? GalleryUpdater.MODE_UPDATE : GalleryUpdater.MODE_CHECK, 0);
    }

    // Forces a full rescan.
    public void reload(int guid) {
        requested = true;
        startObserving();
        request(GalleryUpdater.MODE_FULL, guid);
    }

    private void request(int mode, int guid) {
        // A guid of 0 means no caller; onResume and the observer use it.
        if (guid != 0 && !pendingGuids.contains(guid)) {
            pendingGuids.add(guid);
        }
        pendingMode = Math.max(pendingMode, mode);
        // While a job runs, the request is only recorded; that job calls runPending when it
        // finishes.
        if (running) {
            return;
        }
        runPending();
    }

    private void runPending() {
        if (pendingMode < 0) {
            return;
        }
        int mode = pendingMode;
        // Cleared before posting, so requests made during this job build up a fresh pending set.
        pendingMode = -1;
        final int[] guids = new int[pendingGuids.size()];
        for (int i = 0; i < guids.length; i++) {
            guids[i] = pendingGuids.get(i);
        }
        pendingGuids.clear();
        running = true;

        // Captured on the calling thread. Listeners added after this point are handled separately
        // in the UI-thread half.
        final GallerySnapshot previous = snapshot;
        final Listener[] targets = listeners.toArray(new Listener[0]);

        queue.postRunnable(() -> {
            long startTime = SystemClock.elapsedRealtime();
            long cpuStart = SystemClock.currentThreadTimeMillis();
            GalleryUpdater.Result updateResult = null;
            try {
                updater.setNames(names());
                updateResult = updater.update(mode);
                // Written on the queue and read by the observer's UI-thread lambda, hence the
                // volatile field.
                incrementalUpdates = updater.isIncremental();
            } catch (Throwable e) {
                FileLog.e(e);
            }
            // If update threw or reported no change, this falls back to the updater's current
            // snapshot. That may be the very one already held, which makes publish false below.
            final GallerySnapshot updated = updateResult != null ? updateResult.snapshot : updater.snapshot();
            GallerySnapshot result = updated;
            // Without any snapshot yet, an empty one is still published.
            if (result == null && (previous == null || previous == GallerySnapshot.EMPTY)) {
                result = GallerySnapshot.EMPTY;
            }
            if (BuildVars.LOGS_ENABLED) {
                String kind = updateResult == null
                        ? " no change"
                        : (updateResult.full ? " full" : " incremental") + ", "
                                + updateResult.rowsRead + " rows read, "
                                + result.size() + " items";
                FileLog.d("gallery: mode " + mode + kind
                        + " in " + (SystemClock.elapsedRealtime() - startTime) + " ms"
                        + ", cpu " + (SystemClock.currentThreadTimeMillis() - cpuStart) + " ms");
            }
            final GallerySnapshot current = result;
            // Compared by reference, because the updater signals no change by returning null. For
            // example, a no-change run with guids [7] still delivers the same snapshot, with
            // publish false.
            final boolean publish = current != null && current != previous;
            // Listeners prepare on the background queue, before the
            // snapshot is swapped on the UI thread.
            final Object[] prepared = new Object[targets.length];
            // Prepares run only under the same condition that the UI-thread half uses to deliver,
            // so no prepared state is computed for nothing.
            if (current != null && (publish || guids.length > 0)) {
                for (int i = 0; i < targets.length; i++) {
                    try {
                        prepared[i] = targets[i].onPrepare(previous, current);
                    } catch (Throwable e) {
                        FileLog.e(e);
                    }
                }
            }
            AndroidUtilities.runOnUIThread(() -> {
                // Cleared first so that the runPending call at the end can start the next job.
                running = false;
                // Deliver when the snapshot changed or a caller asked for it.
                if (current != null && (publish || guids.length > 0)) {
                    // The snapshot is swapped before listeners are notified.
                    if (updated != null || snapshot == null) {
                        // When updated is null, current is the EMPTY fallback, and it is stored
                        // only if no snapshot is held yet.
                        snapshot = current;
                    }
                    for (int i = 0; i < targets.length; i++) {
                        // Listeners removed meanwhile are skipped.
                        if (listeners.contains(targets[i])) {
                            targets[i].onGalleryUpdate(previous, current, prepared[i], guids);
                        }
                    }
                    // A listener attached after the prepares started gets
                    // the update without prepared state.
                    Listener[] now = listeners.toArray(new Listener[0]);
                    for (Listener listener : now) {
                        // Membership in targets is checked by identity, so a listener already
                        // notified in the loop above is not called twice.
                        if (indexOf(targets, listener) < 0 && listeners.contains(listener)) {
                            listener.onGalleryUpdate(previous, current, null, guids);
                        }
                    }
                }
                // Run a request that arrived meanwhile.
                runPending();
            });
        });
    }

    private static int indexOf(Listener[] array, Listener listener) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == listener) {
                return i;
            }
        }
        return -1;
    }

    // Whether the updater can sync incrementally; passed to the change scheduler.
    private volatile boolean incrementalUpdates;

    // Observes image and video changes; notifications are coalesced
    // on the UI thread, so a burst produces one pending job.
    private void startObserving() {
        if (observing) {
            return;
        }
        observing = true;
        // Each notification is forwarded to the UI thread, where the scheduler and changeRunnable
        // are used.
        ContentObserver observer = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                AndroidUtilities.runOnUIThread(() -> {
                    long now = SystemClock.uptimeMillis();
                    // The scheduler returns an absolute uptime; a time already past is clamped to
                    // a zero delay.
                    long runAt = changeScheduler.onChange(now, incrementalUpdates);
                    // Cancel then repost, so that a burst leaves exactly one scheduled
                    // changeRunnable.
                    AndroidUtilities.cancelRunOnUIThread(changeRunnable);
                    AndroidUtilities.runOnUIThread(changeRunnable, Math.max(0, runAt - now));
                });
            }
        };
        try {
            // One observer serves both URIs; descendant notifications are on. If registering
            // throws, observing stays true and registration is not retried.
            ApplicationLoader.applicationContext.getContentResolver().registerContentObserver(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
            ApplicationLoader.applicationContext.getContentResolver().registerContentObserver(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, observer);
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    private void onChangeDelayed() {
        // Reported before the pause check, so the scheduler records the run even when the update
        // is deferred.
        changeScheduler.onRun(SystemClock.uptimeMillis());
        if (ApplicationLoader.mainInterfacePaused) {
            changedWhilePaused = true;
            return;
        }
        request(GalleryUpdater.MODE_UPDATE, 0);
    }

    private static final class StorageVolumes {
        static String description(File volumePath) {
            try {
                // getStorageVolume(File) exists from API 24, which the caller checks. Any
                // exception yields null, and the caller then falls back to the SD card label.
                StorageManager manager = (StorageManager) ApplicationLoader.applicationContext.getSystemService(Context.STORAGE_SERVICE);
                StorageVolume volume = manager == null ? null : manager.getStorageVolume(volumePath);
                return volume != null ? volume.getDescription(ApplicationLoader.applicationContext) : null;
            } catch (Exception e) {
                FileLog.e(e);
                return null;
            }
        }
    }

    public interface Listener {
        // Runs on the background queue before the update is delivered;
        // the result is passed to onGalleryUpdate.
        default Object onPrepare(GallerySnapshot old, GallerySnapshot current) {
            return null;
        }

        /**
         * Called on the UI thread. prepared is null for listeners that joined after the prepares
         * started, and guids is empty for updates nobody asked for.
         */
        void onGalleryUpdate(GallerySnapshot old, GallerySnapshot updated, Object prepared, int[] guids);
    }

    // Holds the target weakly; once it is collected the listener
    // removes itself at the next delivery.
    public static <T> Listener weakListener(T target, Handler<T> handler) {
        // Only the target is weak. The handler is held strongly, so a handler that captures the
        // target keeps it alive.
        WeakReference<T> ref = new WeakReference<>(target);
        return new Listener() {
            @Override
            public void onGalleryUpdate(GallerySnapshot old, GallerySnapshot updated, Object prepared, int[] guids) {
                T value = ref.get();
                if (value == null) {
                    // Removing during delivery is fine: runPending iterates over copies and checks
                    // contains before each call.
                    getInstance().removeListener(this);
                    return;
                }
                handler.onGalleryUpdate(value, updated, guids);
            }
        };
    }

    public interface Handler<T> {
        void onGalleryUpdate(T target, GallerySnapshot updated, int[] guids);
    }
}
