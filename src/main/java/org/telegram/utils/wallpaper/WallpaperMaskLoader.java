/*
 * Loads one wallpaper pattern mask per account and shares each result with every caller that asked
 * for the same mask file name. A public load hops to the UI thread, and loadInternal either joins
 * a running job or starts one. The background queue then tries the disk cache (or the bundled
 * pattern). On a miss, the job downloads the document through FileLoader, or first asks the server
 * for the wallpaper by slug. A downloaded file is rasterized on the queue and cached by the store,
 * and finish records failure or success and runs the callbacks. Failures block retries for a
 * minute in memory, and server errors block by-slug requests for a day in preferences.
 */
package org.telegram.utils.wallpaper;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.DispatchQueue;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_account;

public final class WallpaperMaskLoader implements NotificationCenter.NotificationCenterDelegate {

    /**
     * After a failed load, new requests for the same mask return null straight away for this many
     * milliseconds instead of retrying.
     */
    private static final long RETRY_TIMEOUT = 60 * 1000L;
    /**
     * How long a stored server error for a slug keeps isRejected true.
     */
    private static final long REJECTED_TIMEOUT = 24 * 60 * 60 * 1000L;
    private static final String REJECTED_PREFIX = "rejected_";

    /**
     * Runs disk reads and rasterizing off the UI thread for all accounts.
     */
    private final static DispatchQueue queue = new DispatchQueue("wallpaperMaskQueue");
    /**
     * One lazily created loader per account index.
     */
    private final static WallpaperMaskLoader[] instances = new WallpaperMaskLoader[32];

    private final int account;
    /**
     * Running jobs keyed by mask file name; a second request for the same name only adds its
     * callback to the existing job.
     */
    private final HashMap<String, Job> jobs = new HashMap<>();
    /**
     * Jobs waiting for a FileLoader download, keyed by attach file name; while it is non-empty
     * this loader observes the file notifications.
     */
    private final HashMap<String, Job> downloads = new HashMap<>();
    /**
     * Elapsed realtime of the last failed finish per mask file name; a success removes the entry.
     */
    private final HashMap<String, Long> failedAt = new HashMap<>();

    /**
     * Shared state of one mask load; wallpaperSlug is null when the name came from the wallpaper
     * id, which rules out the by-slug server request.
     */
    private static final class Job {
        final WallpaperMaskStore.Key key;
        final String slug;
        final ArrayList<Utilities.Callback<WallpaperBitmapHolder>> callbacks = new ArrayList<>();
        String wallpaperSlug;
        boolean requestedBySlug;
        TLRPC.Document document;
        Object parentObject;

        Job(WallpaperMaskStore.Key key, String slug) {
            this.key = key;
            this.slug = slug;
        }
    }

    private WallpaperMaskLoader(int account) {
        this.account = account;
    }

    private static WallpaperMaskLoader getInstance(int account) {
        WallpaperMaskLoader i = instances[account];
        if (i == null) {
            i = instances[account] = new WallpaperMaskLoader(account);
        }
        return i;
    }

    /**
     * An empty slug falls back to the numeric id, e.g. id 42 gives "id42".
     */
    public static String getPatternName(TLRPC.WallPaper wallPaper) {
        return !TextUtils.isEmpty(wallPaper.slug) ? wallPaper.slug : "id" + wallPaper.id;
    }

    /**
     * hasSlug is false for the id fallback, so such a job with no document finishes with null
     * instead of asking the server.
     */
    public static void load(int account, TLRPC.WallPaper wallPaper, Utilities.Callback<WallpaperBitmapHolder> callback) {
        final String name = getPatternName(wallPaper);
        final boolean hasSlug = !TextUtils.isEmpty(wallPaper.slug);
        AndroidUtilities.runOnUIThread(() -> getInstance(account).loadInternal(name, hasSlug, wallPaper.document, wallPaper, callback));
    }

    public static void load(int account, String slug, TLRPC.Document document, Object parentObject,
                            Utilities.Callback<WallpaperBitmapHolder> callback) {
        // Treats the name as a real slug, so a missing document can lead to a server request.
        AndroidUtilities.runOnUIThread(() -> getInstance(account).loadInternal(slug, true, document, parentObject, callback));
    }

    private void loadInternal(String slug, boolean hasSlug, TLRPC.Document document, Object parentObject, Utilities.Callback<WallpaperBitmapHolder> callback) {
        WallpaperMaskStore.Key key = WallpaperMaskStore.Key.of(slug);
        String name = key.fileName();
        Long failedTime = failedAt.get(name);
        // E.g. a failure at 10 000 ms and a new request at 40 000 ms give a 30 000 ms gap, under
        // 60 000, so the callback gets null at once.
        if (failedTime != null && SystemClock.elapsedRealtime() - failedTime < RETRY_TIMEOUT) {
            if (callback != null) callback.run(null);
            return;
        }
        Job job = jobs.get(name);
        if (job != null) {
            // A null callback joins nothing but still does not start a second job.
            if (callback != null) job.callbacks.add(callback);
            return;
        }

        job = new Job(key, slug);
        job.wallpaperSlug = hasSlug ? slug : null;
        job.document = document;
        job.parentObject = parentObject;

        if (callback != null) {
            job.callbacks.add(callback);
        }

        jobs.put(name, job);
        final Job current = job;

        // The cache lookup runs on the queue, and the outcome is handled back on the UI thread.
        // The order is: cached mask, else download the known document, else ask the server.
        queue.postRunnable(() -> {
            WallpaperBitmapHolder bitmap = WallpaperMaskStore.isBundled(slug)
                    ? WallpaperMaskStore.loadBundled()
                    : WallpaperMaskStore.load(key);
            AndroidUtilities.runOnUIThread(() -> {
                if (bitmap != null) {
                    finish(current, bitmap);
                } else if (current.document != null) {
                    loadDocument(current);
                } else {
                    requestWallpaper(current);
                }
            });
        });
    }

    /**
     * Asks the server at most once per job, and only when the name is the real slug and not
     * recently rejected; otherwise the job finishes with null.
     */
    private void requestWallpaper(Job job) {
        if (job.requestedBySlug || !job.slug.equals(job.wallpaperSlug) || isRejected(job.slug)) {
            finish(job, null);
            return;
        }
        job.requestedBySlug = true;
        TL_account.getWallPaper req = new TL_account.getWallPaper();
        TLRPC.TL_inputWallPaperSlug inputWallPaper = new TLRPC.TL_inputWallPaperSlug();
        inputWallPaper.slug = job.slug;
        req.wallpaper = inputWallPaper;
        ConnectionsManager.getInstance(account).sendRequest(req, (res, err) ->
                AndroidUtilities.runOnUIThread(() -> {
                    if (res instanceof TLRPC.TL_wallPaper && ((TLRPC.TL_wallPaper) res).document != null) {
                        TLRPC.TL_wallPaper wallPaper = (TLRPC.TL_wallPaper) res;
                        job.document = wallPaper.document;
                        job.parentObject = wallPaper;
                        loadDocument(job);
                    } else {
                        // Only an error marks the slug rejected; a reply without a document just
                        // finishes with null.
                        if (err != null) setRejected(job.slug);
                        finish(job, null);
                    }
                }));
    }

    /**
     * Uses an already downloaded file directly. Otherwise it starts observing when the first
     * download begins, and the job resumes in didReceivedNotification.
     */
    private void loadDocument(Job job) {
        File file = FileLoader.getInstance(account).getPathToAttach(job.document, true);
        if (file.exists()) {
            rasterize(job, file);
            return;
        }
        String name = FileLoader.getAttachFileName(job.document);
        if (downloads.isEmpty()) {
            NotificationCenter.getInstance(account).addObserver(this, NotificationCenter.fileLoaded);
            NotificationCenter.getInstance(account).addObserver(this, NotificationCenter.fileLoadFailed);
        }
        downloads.put(name, job);
        FileLoader.getInstance(account).loadFile(ImageLocation.getForDocument(job.document),
                job.parentObject != null ? job.parentObject : "wallpaper", null, 1, 1);
    }

    private void rasterize(Job job, File file) {
        // loadOrCreate also writes the new mask to the cache, and a null result is recorded as a
        // failure in finish.
        queue.postRunnable(() -> {
            WallpaperBitmapHolder bitmap = WallpaperMaskStore.loadOrCreate(job.key, () -> new FileInputStream(file));
            AndroidUtilities.runOnUIThread(() -> finish(job, bitmap));
        });
    }

    private boolean isRejected(String slug) {
        long until = getPreferences().getLong(REJECTED_PREFIX + slug, 0);
        // A stored time within a day of now, in either direction, counts as rejected.
        return until != 0 && Math.abs(System.currentTimeMillis() - until) < REJECTED_TIMEOUT;
    }

    private void setRejected(String slug) {
        getPreferences().edit().putLong(REJECTED_PREFIX + slug, System.currentTimeMillis()).apply();
    }

    private SharedPreferences getPreferences() {
        // The test backend keeps its own preferences file, so rejections on one backend do not
        // affect the other.
        boolean test = ConnectionsManager.getInstance(account).isTestBackend();
        return ApplicationLoader.applicationContext.getSharedPreferences(test ? "wallpaper_patterns_test" : "wallpaper_patterns", 0);
    }

    private void finish(Job job, WallpaperBitmapHolder bitmap) {
        String name = job.key.fileName();
        if (bitmap == null) {
            failedAt.put(name, SystemClock.elapsedRealtime());
        } else {
            failedAt.remove(name);
        }
        // The job is removed before callbacks run, so a callback that loads again starts a new job
        // or hits the failure window.
        jobs.remove(name);
        for (int i = 0, n = job.callbacks.size(); i < n; i++) {
            job.callbacks.get(i).run(bitmap);
        }
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id != NotificationCenter.fileLoaded && id != NotificationCenter.fileLoadFailed) return;
        // args[0] is matched against the attach file names put into downloads; notifications for
        // other files find no job and are ignored.
        Job job = downloads.remove((String) args[0]);
        if (job == null) return;
        // The last pending download removes the observers again, matching the registration in
        // loadDocument.
        if (downloads.isEmpty()) {
            NotificationCenter.getInstance(account).removeObserver(this, NotificationCenter.fileLoaded);
            NotificationCenter.getInstance(account).removeObserver(this, NotificationCenter.fileLoadFailed);
        }
        if (id == NotificationCenter.fileLoaded) {
            rasterize(job, FileLoader.getInstance(account).getPathToAttach(job.document, true));
        } else {
            // A failed download falls back to the by-slug request, which finishes with null if it
            // was already tried or cannot apply.
            requestWallpaper(job);
        }
    }
}
