/*
 * Runs the widget engine as a bound service in its own process and passes each call on the
 * IWidgetEngine stub to WidgetSandboxNative, keyed by the long session id that create returns. The
 * first onBind runs filter once per process. It starts the memory watcher and the destroy thread,
 * loads and checksums the script bundles through resources, may reserve native session threads,
 * and then calls installSeccomp. The errno it returns decides whether the process serves, refuses
 * sessions through unfiltered, or kills itself. The bundle key, the process name and the flags are
 * static, so every binding and the Forked subclass share them. preload can fill the bundle cache
 * earlier, straight from the APK file.
 */
package org.telegram.utils.twidget;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Debug;
import android.os.IBinder;
import android.os.SystemClock;
import android.system.OsConstants;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Hosts widget sandbox sessions in a separate process. On the first bind the
 * process loads and verifies the bundles, optionally reserves session threads
 * and installs a seccomp filter; without a filter it refuses to create sessions.
 */
public class WidgetEngineService extends Service {

    public static final String EXTRA_SHARED = "shared";
    private static final String TAG = "WidgetEngine";
    /** Threads reserved per session, plus spare ones, when the process is not shared. */
    private static final int THREADS_PER_SESSION = 5;
    private static final int THREADS_AHEAD = 1;
    public static final int SESSIONS_PER_PROCESS = 4;

    private static final String PROCESS_SUFFIX = ":widgets";
    private static final boolean SECCOMP_AUDIT_PRIVATE = false;
    private static final boolean SECCOMP_ENFORCE = true;
    /**
     * Uptime at onCreate and the time onCreate spent checking for the native library; only the
     * startup log in filter reads them.
     */
    private static long createdAt;
    private static long libraryMs;
    /**
     * filterDone makes filter run its body once per process, even across rebinds; selfTested does
     * the same for selfTest.
     */
    private static boolean filterDone;
    private static boolean selfTested;
    /** Cached name of this process, read from /proc/self/cmdline. */
    private static volatile String processName;
    /** Set when no seccomp filter could be installed: no session is created then. */
    private static volatile boolean unfiltered;
    /** Set when session threads were reserved: the process exits on unbind. */
    private static volatile boolean noThreads;
    /** Paths handed to the seccomp self-test once the filter is up. */
    private static String[] selfTestProbes;
    static final String NO_FILTER = "Widget engine: no seccomp filter on this device";

    /**
     * Apart from create, destroy, warmup and files, each method passes its arguments straight to
     * WidgetSandboxNative on the calling binder thread.
     */
    private final IWidgetEngine.Stub engine = new IWidgetEngine.Stub() {

        @Override public long create(byte[] html, byte[] theme, float width, float density, int cpuMultiplier, byte[] locale, byte[] storage, byte[] sdk, byte[] stoppedLabel, boolean visible, IWidgetEngineCallback callback) {
            // Checked before any work, so in a process without a seccomp filter every create fails
            // with NO_FILTER as the message.
            if (unfiltered) throw new IllegalStateException(NO_FILTER);
            final long startedAt = SystemClock.uptimeMillis();
            // resources caches its key, so only the first session in a process pays for reading
            // and hashing the bundles; after that the bundles figure in the log is only the cost
            // of a synchronized lookup.
            final String resources = WidgetEngineService.resources(WidgetEngineService.assets(getAssets()));
            final long readyAt = SystemClock.uptimeMillis();
            final long id = WidgetSandboxNative.create(
                resources.getBytes(StandardCharsets.UTF_8), html,
                theme, width, density, cpuMultiplier,
                locale, storage, sdk, stoppedLabel, visible,
                new WidgetEngineBackend(callback, density)
            );
            // Counted only after the native create returns, so a create that throws leaves the
            // count unchanged; the increment also wakes the memory watcher if it was waiting.
            Memory.sessionStarted();
            Log.i(TAG, "session in " + (SystemClock.uptimeMillis() - startedAt)
                + " ms (bundles " + (readyAt - startedAt) + " ms)");
            return id;
        }
        @Override public void destroy(long session) {
            /* Native teardown runs on its own thread, not on the binder thread. */
            DESTROY.execute(() -> { WidgetSandboxNative.destroy(session); Memory.sessionEnded(); });
        }

        @Override public void visible(long session, boolean visible) { WidgetSandboxNative.visible(session, visible); }
        @Override public void theme(long session, byte[] theme) { WidgetSandboxNative.theme(session, theme); }
        @Override public void width(long session, float width) { WidgetSandboxNative.width(session, width); }
        @Override public void data(long session, byte[] data) { WidgetSandboxNative.data(session, data); }
        @Override public void safeArea(long session, byte[] area) { WidgetSandboxNative.safeArea(session, area); }
        @Override public void answerRequest(long session, long request, int failure, byte[] result) {
            WidgetSandboxNative.answerRequest(session, request, failure, result);
        }
        @Override public void repaint(long session) { WidgetSandboxNative.repaint(session); }

        @Override public void tick(long session, float timeMs, boolean frame, boolean animate, boolean paint) {
            WidgetSandboxNative.tick(session, timeMs, frame, animate, paint);
        }
        @Override public void touch(long session, int action, float x, float y, int pointer, boolean primary, boolean mouse, int modifiers, int button) {
            WidgetSandboxNative.touch(session, action, x, y, pointer, primary, mouse, modifiers, button);
        }
        @Override public void hover(long session, int action, float x, float y, int modifiers) {
            WidgetSandboxNative.hover(session, action, x, y, modifiers);
        }
        @Override public void warmup() {
            /* Loads the bundles, the fonts and the validator ahead of the first session. */
            if (unfiltered) return;
            final long t0 = SystemClock.uptimeMillis();
            // resources wraps checked failures into IllegalStateException, so a missing or
            // mismatched bundle is logged here and never reaches the caller.
            try {
                final String resources = WidgetEngineService.resources(WidgetEngineService.assets(getAssets()));
                final long t1 = SystemClock.uptimeMillis();
                WidgetEngineBackend.warmFonts(getResources().getDisplayMetrics().density);
                final long t2 = SystemClock.uptimeMillis();
                WidgetSandboxNative.prepare(resources.getBytes(StandardCharsets.UTF_8));
                final long t3 = SystemClock.uptimeMillis();
                Log.i(TAG, "warm: bundles in " + (t1 - t0)
                    + " ms, fonts in " + (t2 - t1)
                    + " ms, the validator in " + (t3 - t2) + " ms");
            } catch (RuntimeException e) {
                Log.e(TAG, "warmup failed", e);
            }
        }
        @Override public void files(IBinder gate) {
            // Below API 29 the self-test already ran inside filter and no gate is passed on; on
            // newer releases the gate goes to native code first and the self-test runs after it,
            // once per process.
            if (unfiltered || Build.VERSION.SDK_INT < 29) return;
            WidgetEngineService.fileGate(gate);
            WidgetEngineService.selfTest();
        }
        @Override public void debug(boolean verifyConformance, boolean attackScan, byte[] limits) {
            WidgetSandboxNative.conformance(verifyConformance);
            WidgetSandboxNative.attackScan(attackScan);
            WidgetSandboxNative.limits(limits);
        }
    };

    /**
     * Loads the library, registers the bundles read from the APK and loads
     * the engine classes ahead of time, for the app zygote.
     */
    static void preload(String apk) throws Exception {
        final long t0 = SystemClock.uptimeMillis();
        if (!WidgetSandboxNative.available())
            throw new IllegalStateException("libtwidget is missing");
        // Entries are looked up under assets/WidgetSandbox/ in the APK zip, which are the same
        // names the AssetManager source opens, and the resulting key stays cached, so filter later
        // finds the bundles already registered.
        try (ZipFile apkFile = new ZipFile(apk)) {
            resources(resource -> {
                final ZipEntry entry = apkFile.getEntry("assets/WidgetSandbox/" + resource);
                if (entry == null) throw new FileNotFoundException(resource);
                return apkFile.getInputStream(entry);
            });
        }
        // Loading is best effort: any Throwable, including a missing class, is ignored.
        for (String name : new String[] {
            "WidgetEngineBackend", "WidgetSandboxBackend", "WidgetSandboxIntl",
            "WidgetPng", "IWidgetEngine$Stub", "IWidgetEngineCallback$Stub$Proxy"
        }) try {
            Class.forName("org.telegram.utils.twidget." + name);
        } catch (Throwable e) { }
        Log.i(TAG, "app zygote: library and bundles in "
            + (SystemClock.uptimeMillis() - t0) + " ms");
    }

    /** Whether this code runs in an isolated or widget engine process. */
    public static boolean isEngineProcess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            && android.os.Process.isIsolated()) return true;
        // The name is read from the file once and then cached in the volatile field.
        String name = processName;
        if (name == null) {
            try (InputStream in = new FileInputStream("/proc/self/cmdline")) {
                final byte[] buffer = new byte[256];
                final int read = in.read(buffer);
                int length = 0;
                while (length < Math.max(0, read) && buffer[length] != 0) length++;
                name = new String(buffer, 0, length, StandardCharsets.UTF_8);
            } catch (Exception ignore) { name = ""; }
            processName = name;
        }
        // For example a name such as app:widgets matches, while the plain app name does not; a
        // failed read leaves an empty name and returns false.
        return name.contains(PROCESS_SUFFIX);
    }

    /** Runs the seccomp self-test once per process. */
    private static synchronized void selfTest() {
        // The flag is set before the native call, so a self-test that throws is not run again.
        if (selfTested) return;
        selfTested = true;
        seccompSelfTest(selfTestProbes);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createdAt = SystemClock.uptimeMillis();
        // Fails before the service can be bound when the native library is absent; libraryMs
        // records how long that check took.
        if (!WidgetSandboxNative.available())
            throw new IllegalStateException("libtwidget is missing");
        libraryMs = SystemClock.uptimeMillis() - createdAt;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Nothing in this code clears unfiltered, so one bind with this extra makes every later
        // create in the process fail.
        if (intent.getBooleanExtra("noFilter", false)) unfiltered = true;
        final String[] probeRoots = new String[] {
            getApplicationInfo().dataDir,
            "/data/data/" + getPackageName(),
            "/storage/emulated/0/Android/data/" + getPackageName(),
            "/storage/emulated/0", "/sdcard",
        };
        // Below API 29 the process is always treated as shared; otherwise the shared extra decides
        // and defaults to true. Because filter runs once, only the first bind's choice counts.
        filter(Build.VERSION.SDK_INT < 29 || intent.getBooleanExtra(EXTRA_SHARED, true),
            probeRoots, getAssets());
        return engine;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // A process that reserved session threads exits as soon as it is unbound; returning false
        // asks for no onRebind.
        if (noThreads) exitNow(0);
        return false;
    }

    private static synchronized void filter(boolean shared, String[] probeRoots,
                                            AssetManager assets) {
        if (filterDone) return;
        filterDone = true;
        // Only a non-shared process reserves threads up front, and it is the one that onUnbind
        // ends.
        noThreads = !shared;
        final long start = SystemClock.uptimeMillis();
        // The memory watcher, the destroy thread and the stats are all started here, before
        // installSeccomp further down, so their threads already exist when the filter goes in.
        Memory.start();
        DESTROY.prestartCoreThread();
        WidgetEngineBackend.Stats.start();
        // A bundle failure is only logged: the filter is still installed, and create or warmup
        // tries to load the bundles again later.
        try { resources(assets(assets)); }
        catch (RuntimeException e) { Log.e(TAG, "bundles", e); }
        /* Called once before the filter goes up; the memory watcher uses it later. */
        Debug.getNativeHeapAllocatedSize();
        final long readyAt = SystemClock.uptimeMillis();
        // For a private process this is 4 sessions times 5 threads plus 1 spare, 21 threads;
        // spawned holds how many the native side actually started.
        final int sessionThreads = shared ? 0 :
            SESSIONS_PER_PROCESS * THREADS_PER_SESSION + THREADS_AHEAD;
        final int spawned = shared ? 0 : WidgetSandboxNative.reserveThreads(sessionThreads);
        final long reservedAt = SystemClock.uptimeMillis();
        // Returns an errno value: 0 means the filter is in place, and ENOSYS or EINVAL mean the
        // kernel lacks support.
        final int filterError = installSeccomp(SECCOMP_ENFORCE, true, shared, Build.VERSION.SDK_INT);
        if (filterError == 0) {
            selfTestProbes = probeRoots;
            // Below API 29 files never runs the test, so it runs here right after the filter is
            // installed; newer releases wait for the file gate.
            if (Build.VERSION.SDK_INT < 29) selfTest();
            Log.i(TAG, "engine up: " + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? createdAt - android.os.Process.getStartUptimeMillis()
                : -1) + " ms from fork to onCreate, library " + libraryMs
                + " ms, bundles " + (readyAt - start)
                + " ms, " + (shared ? "shared, threads as needed"
                : spawned + " session threads in " + (reservedAt - readyAt) + " ms")
                + ", seccomp " + (SystemClock.uptimeMillis() - reservedAt) + " ms"
                + (resources != null ? ", bundles from the app zygote" : ""));
        } else if (filterError == OsConstants.ENOSYS || filterError == OsConstants.EINVAL) {
            /* The kernel has no seccomp filter support: the process stays up but makes no session. */
            unfiltered = true;
            Log.e(TAG, "no seccomp filter in this kernel (errno " + filterError
                + "): the engine makes no session");
        } else {
            /* Any other refusal stops the process. */
            Log.e(TAG, "seccomp filter refused (errno " + filterError
                + "): the engine does not start");
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    private interface Source { InputStream open(String resource) throws Exception; }

    /**
     * Builds a Source that opens resource names relative to the WidgetSandbox asset folder.
     */
    private static Source assets(AssetManager assets) {
        return resource -> assets.open("WidgetSandbox/" + resource);
    }

    /**
     * Registration key of the bundles; it stays null until resources first succeeds and is then
     * returned for the rest of the process.
     */
    private static String resources;

    /**
     * Reads the bundles listed in the manifest, checks each against its
     * SHA-256 checksum and registers them once per process under a key
     * derived from the manifest.
     */
    private static synchronized String resources(Source source) {
        // Returning the cached key keeps registerResources to one call per process, whichever
        // source, APK or assets, got there first.
        if (resources != null) return resources;
        try {
            final String manifest;
            try (InputStream in = source.open("manifest.txt")) {
                manifest = WidgetSandboxResources.read(in);
            }
            byte[] sandbox = null, validator = null, renderer = null;
            for (String line : manifest.split("\n")) {
                if (line.isEmpty()) continue;
                // Each nonempty manifest line holds a lowercase hex SHA-256 digest, a space, then
                // the bundle name; the limit of 2 leaves any further spaces in the name.
                final String[] parts = line.split(" ", 2);
                final byte[] bundle = asset(source, parts[1]);
                final StringBuilder hash = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-256").digest(bundle))
                    hash.append(String.format("%02x", b & 0xff));
                // Each byte is formatted as two lowercase hex digits, so the manifest digest must
                // be 64 lowercase characters to match.
                if (!parts[0].equals(hash.toString()))
                    throw new IllegalStateException(
                        "Bundle checksum mismatch: " + parts[1]);
                // Names not listed here are still read and checked but not passed on; a repeated
                // name replaces the earlier bundle.
                switch (parts[1]) {
                    case "sandbox-bundle.js": sandbox = bundle; break;
                    case "validator-bundle.js": validator = bundle; break;
                    case "renderer-bundle.js": renderer = bundle; break;
                }
            }
            // The renderer bundle is optional and is passed as null when the manifest does not
            // list it.
            if (sandbox == null || validator == null)
                throw new IllegalStateException("Widget bundles are missing");
            /* The key comes from the hash of the manifest. */
            final byte[] identity = MessageDigest.getInstance("SHA-256")
                .digest(manifest.getBytes(StandardCharsets.UTF_8));
            final StringBuilder key = new StringBuilder("assets:");
            // Only the first 12 digest bytes are used, so the key is assets: followed by 24 hex
            // digits, 31 characters in all.
            for (int i = 0; i < 12; i++) key.append(String.format("%02x", identity[i] & 0xff));
            WidgetSandboxNative.registerResources(
                key.toString().getBytes(StandardCharsets.UTF_8),
                sandbox, validator, renderer);
            resources = key.toString();
            return resources;
        } catch (RuntimeException e) { throw e; }
        catch (Exception e) { throw new IllegalStateException("Widget bundles: " + e); }
    }

    private static byte[] asset(Source source, String name) throws Exception {
        // Names come from the manifest, and the opened resource is always WidgetJS/ plus the name,
        // below the source's own root.
        if (name.contains("..") || name.startsWith("/"))
            throw new IllegalArgumentException("Invalid bundle path");
        try (InputStream in = source.open("WidgetJS/" + name)) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads the whole stream into memory in 16 KB chunks and returns it as one array.
            final byte[] buffer = new byte[16384];
            int read;
            while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
            return out.toByteArray();
        }
    }

    /** Single daemon thread on which sessions are destroyed. */
    private static final ThreadPoolExecutor DESTROY = new ThreadPoolExecutor(
        1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(),
        runnable -> { final Thread thread = new Thread(runnable, "widget-engine-destroy");
            thread.setDaemon(true); return thread; });

    /**
     * While sessions are open, checks the native heap every half second and
     * ends the process when it grows past the limit.
     */
    private static final class Memory {
        private static final long CHECK_MS = 500;
        /**
         * 400 MiB, which is 419430400 bytes; the log shifts by 20 to print it as 400 MB.
         */
        private static final long MAX_NATIVE_BYTES = 400 * 1024 * 1024;
        private static final Object lock = new Object();
        /**
         * Open sessions as counted by create and destroy; started ensures that start launches the
         * watcher thread only once.
         */
        private static int sessions;
        private static boolean started;

        static void start() {
            synchronized (lock) {
                if (started) return;
                started = true;
                final Thread thread = new Thread(Memory::watch, "widget-engine-memory");
                thread.setDaemon(true);
                thread.start();
            }
        }

        static void sessionStarted() {
            synchronized (lock) { sessions++; lock.notifyAll(); }
        }

        static void sessionEnded() {
            // Clamped at zero, so an extra destroy cannot drive the count negative. No notify is
            // needed, because the watcher only waits while the count is zero.
            synchronized (lock) { sessions = Math.max(0, sessions - 1); }
        }

        private static void watch() {
            try {
                for (;;) {
                    // No sampling happens while no session is open; after the last destroy the
                    // watcher sees the zero count at its next pass, within 500 ms, and blocks
                    // again.
                    synchronized (lock) { while (sessions == 0) lock.wait(); }
                    final long heap = Debug.getNativeHeapAllocatedSize();
                    // exitNow ends the whole process with code 1, which ends every session in it
                    // at once.
                    if (heap > MAX_NATIVE_BYTES) {
                        Log.e(TAG, "native heap " + (heap >> 20) + " MB, over "
                            + (MAX_NATIVE_BYTES >> 20) + " MB: the engine stops");
                        exitNow(1);
                    }
                    Thread.sleep(CHECK_MS);
                }
            } catch (InterruptedException ignore) { }
        }
    }

    /**
     * Behaves exactly like the parent and, in the same process, shares all of its static state.
     */
    public static final class Forked extends WidgetEngineService { }

    private static native void fileGate(IBinder gate);
    private static native void exitNow(int code);
    private static native void seccompSelfTest(String[] internalRoots);

    private static native int installSeccomp(boolean enforce, boolean strict,
        boolean shared, int sdk);
}
