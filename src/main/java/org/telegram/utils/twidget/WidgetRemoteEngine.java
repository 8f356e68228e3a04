/*
 * Runs widget sessions inside separate bound service processes and forwards each session call to
 * the IWidgetEngine binder of the process that holds it. One lock guards the process and spare
 * lists and every per-process counter. create() calls acquire() to reuse, take, start or evict a
 * process, then waits on the lock until onServiceConnected publishes its engine. It then asks that
 * engine for a native session and registers a Client, the stub the engine process calls back
 * through. destroy() and release() count sessions down, and timers on the main handler close idle
 * processes or start spares through topUp(); disconnects, binding deaths, null bindings and
 * unanswered ticks all go through lost(), which drops the process and tells its sessions.
 */
package org.telegram.utils.twidget;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;

import org.telegram.messenger.AppGlobalConfig;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;

/**
 * One instance serves the whole app; context is taken from the first prewarm() or create() call,
 * and until then topUp() starts nothing.
 */
final class WidgetRemoteEngine extends WidgetEngine {
    static final WidgetRemoteEngine INSTANCE = new WidgetRemoteEngine();

    /**
     * Largest text, in bytes, that textWidth accepts from the engine process.
     */
    static final int MAX_TEXT = 256 * 1024;

    /* Protocol limits, checked on every call from the engine. */
    private static final int MAX_SIGNAL = 1 << 20;
    /**
     * Cap on bytes gathered through part() before a final call takes them: 1 << 24 is 16 MiB,
     * while a single signal may carry 1 MiB.
     */
    private static final int MAX_LARGE = 1 << 24;
    /**
     * Token bucket for signal(): 2000 signals may arrive back to back, then the bucket refills at
     * 1000 per second, one token per millisecond.
     */
    private static final int SIGNALS_BURST = 2000;
    private static final int SIGNALS_PER_SECOND = 1000;

    /**
     * ALL_CALLS bounds concurrent incoming calls over all sessions; SESSION_CALLS bounds them per
     * Client and is also the live session count at which a non-shared process is full.
     */
    private static final int ALL_CALLS = 12;
    private static final int SESSION_CALLS = 4;
    private static final int EXTRA_SPARES = 3;
    /**
     * maxProcesses() clamps the configured count into 1..PROCESSES_LIMIT and uses
     * PROCESSES_DEFAULT when reading the config throws.
     */
    private static final int PROCESSES_DEFAULT = 6;
    private static final int PROCESSES_LIMIT = 8;
    /**
     * CREATE_TIMEOUT_MS bounds the remote create call before the process is treated as lost;
     * BIND_TIMEOUT_MS bounds each attempt in create() to get a process and its engine.
     */
    private static final long CREATE_TIMEOUT_MS = 15000;
    private static final long BIND_TIMEOUT_MS = 10000;
    /**
     * Length of the window opened by expect(); refill runs just after it to shed the extra spares.
     */
    private static final long EXPECT_MS = 4000;
    /**
     * Delay after a create before refill brings the spares back to target.
     */
    private static final long REFILL_MS = 250;
    /**
     * IDLE_UNBIND_MS applies only in single-process mode when not kept or in the background;
     * REUSE_MS is how long an idle keyed process waits for another session with the same key.
     */
    private static final long IDLE_UNBIND_MS = 30000;
    private static final long BACKGROUND_TRIM_MS = 30000;
    private static final long REUSE_MS = 5000;
    /**
     * Below SDK 29, closing a process whose binder is still alive holds off new starts for this
     * long: topUp() reschedules and acquire() waits.
     */
    private static final long SETTLE_MS = 1000;
    private static final long SPARE_RETRY_MS = 60000;
    /* Spares that die unused this many times pause spare starts for SPARE_RETRY_MS. */
    private static final int SPARE_FAILURES = 3;
    /**
     * Runs bindIsolatedService's connection callbacks on the thread that delivers them instead of
     * handing them to another thread.
     */
    private static final Executor DIRECT = Runnable::run;

    /**
     * debugNoSpare stops topUp() from starting anything; debugForked false forces the plain
     * service even where the app zygote is allowed.
     */
    static volatile boolean debugNoSpare;
    /* A value >= 0 overrides the process limit. */
    static volatile int debugMaxProcesses = -1;
    static volatile boolean debugForked = true;

    /**
     * Guards processes, spares, the mode flags and every EngineProcess counter; wait and notifyAll
     * on it wake create() when an engine connects, a process closes or a session is released.
     */
    private final Object lock = new Object();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ArrayList<EngineProcess> processes = new ArrayList<>();
    private final ArrayList<EngineProcess> spares = new ArrayList<>();
    /**
     * Concurrent so binder threads and the forwarding methods can look sessions up without the
     * lock; keys come from nextId and start at 1.
     */
    private final ConcurrentHashMap<Long, Client> clients = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong();
    /**
     * Shared by every Client's guard(); tryAcquire never blocks, so an exhausted pool fails the
     * incoming call.
     */
    private final Semaphore calls = new Semaphore(ALL_CALLS);
    /**
     * Target is expected while an expect() window is open, otherwise one; extra spares are closed
     * newest first, then topUp() fills any shortfall. Example: three spares after the window ends
     * gives want 1, closing the last two added.
     */
    private final Runnable refill = () -> {
        synchronized (lock) {
            int want = SystemClock.elapsedRealtime() < this.expectUntil ? this.expected : 1;
            while (spares.size() > want) {
                close(spares.get(spares.size() - 1));
            }
            topUp();
        }
    };
    /**
     * Posted by background(); prewarm() cancels it, and it re-checks foreground, then closes each
     * process with no live session, iterating a copy because close() removes from processes.
     */
    private final Runnable trim = () -> {
        synchronized (lock) {
            if (this.foreground) return;
            for (EngineProcess process : new ArrayList<>(processes)) {
                if (process.live == 0) close(process);
            }
        }
    };

    private Context context;
    /**
     * Null until first queried with a context; before that the device is not treated as low-RAM.
     */
    private Boolean lowRam;
    /**
     * Process id counter, starting at 1, also used as the isolated instance name "w" plus id.
     */
    private int nextProcess;
    /**
     * App zygote use, set false for good once a zygote bind fails or a zygote process goes away
     * before its engine connected.
     */
    private boolean forked = android.os.Build.VERSION.SDK_INT >= 29;
    private volatile boolean debugNoFilter;
    /**
     * Set when an engine reports no seccomp filter; create() then throws at once and topUp()
     * starts nothing, and only debugNoFilter() clears it.
     */
    private volatile boolean unsupported;
    private boolean foreground = true;
    /**
     * Set by prewarm(); without it topUp() starts nothing and expect() does nothing.
     */
    private boolean kept;
    /**
     * Spare target raised by expect(), valid only while elapsedRealtime is below expectUntil.
     */
    private int expected;
    private long expectUntil;
    /**
     * Below SDK 29, the time before which no new process is started after a live one closed.
     */
    private long settledAt;
    /**
     * Count of never-used processes that died; reaching SPARE_FAILURES pauses spare starts until
     * spareRetryAt, and a successful create() resets it.
     */
    private int spareFailures;
    private long spareRetryAt;

    private WidgetRemoteEngine() {}

    /**
     * Changing the flag drops every process and clears unsupported, so new processes start with or
     * without the noFilter extra.
     */
    void debugNoFilter(boolean allow) {
        if (debugNoFilter == allow) return;
        debugNoFilter = allow;
        unsupported = false;
        debugDrop();
    }

    /**
     * Returns the session's callback stub only in private debug builds, otherwise null.
     */
    IWidgetEngineCallback debugCallback(long id) {
        return BuildVars.DEBUG_PRIVATE_VERSION ? clients.get(id) : null;
    }

    /**
     * Snapshot taken under the lock because lost() takes the lock itself and removes from
     * processes; a null reason skips logging and the failure count, but sessions are still told
     * their engine died.
     */
    void debugDrop() {
        ArrayList<EngineProcess> snapshot;
        synchronized (lock) {
            snapshot = new ArrayList<>(processes);
        }
        for (EngineProcess process : snapshot) {
            lost(process, null);
        }
    }

    /**
     * Returns 0 for an unknown session or one whose process is closed.
     */
    int debugProcessOf(long id) {
        Client client = clients.get(id);
        return client != null && !client.process.closed ? client.process.id : 0;
    }

    String debugState() {
        synchronized (lock) {
            return processes.size() + " processes (" + spares.size() + " spare), " + clients.size() + " sessions" + (forked ? ", app zygote" : "");
        }
    }

    /**
     * Below SDK 29 only one process is allowed; otherwise a debug override wins, then a low-RAM
     * device gives 1, then the configured value is clamped. Example: configured 12 gives 8,
     * configured 0 gives 1.
     */
    private int maxProcesses() {
        if (android.os.Build.VERSION.SDK_INT < 29) return 1;
        int forTest = debugMaxProcesses;
        if (forTest >= 0) return Math.max(1, Math.min(PROCESSES_LIMIT, forTest));
        if (lowRam == null && context != null) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            lowRam = am != null && am.isLowRamDevice();
        }
        if (lowRam != null && lowRam) return 1;
        int configured = PROCESSES_DEFAULT;
        try {
            configured = AppGlobalConfig.getInstance(UserConfig.selectedAccount).widgetsProcesses.get();
        } catch (Exception ignored) {}
        return Math.max(1, Math.min(PROCESSES_LIMIT, configured));
    }

    /**
     * Marks the engine as kept and foreground, cancels a pending trim and starts the warm process
     * or spare.
     */
    void prewarm(Context context) {
        synchronized (lock) {
            if (this.context == null) this.context = context.getApplicationContext();
            kept = true;
            foreground = true;
            main.removeCallbacks(trim);
            topUp();
        }
    }

    /**
     * Each call within the window raises the spare target by one, up to 4, and extends the window
     * by EXPECT_MS. Example: first call after expiry resets to 1 then gives 2; two more quick
     * calls give 3 and 4.
     */
    void expect() {
        synchronized (lock) {
            if (!kept || !foreground || maxProcesses() <= 1) return;
            long now = SystemClock.elapsedRealtime();
            if (now >= expectUntil) expected = 1;
            expected = Math.min(4, expected + 1);
            expectUntil = now + EXPECT_MS;
            topUp();
        }
        // Posted just after the window so refill can shrink the spares back to one.
        main.removeCallbacks(refill);
        main.postDelayed(refill, EXPECT_MS + 50);
    }

    /**
     * Closing happens only when trim runs BACKGROUND_TRIM_MS later and the app has not returned to
     * the foreground.
     */
    void background() {
        synchronized (lock) {
            foreground = false;
        }
        main.removeCallbacks(trim);
        main.postDelayed(trim, BACKGROUND_TRIM_MS);
    }

    /**
     * Caller holds the lock. Binds a new process and adds it to processes at once; its engine
     * stays null until onServiceConnected runs.
     */
    private EngineProcess start(boolean keepWarm) {
        boolean fork = forked && debugForked;
        // With one process allowed it is shared by all sessions: the "shared" extra goes to the
        // service and full() never reports it full.
        boolean shared = maxProcesses() <= 1;
        EngineProcess process = new EngineProcess(++nextProcess, fork, shared);
        process.warm = keepWarm;
        Intent intent = new Intent(context, fork ? WidgetEngineService.Forked.class : WidgetEngineService.class);
        intent.putExtra("shared", shared);
        if (BuildVars.DEBUG_PRIVATE_VERSION && debugNoFilter) intent.putExtra("noFilter", true);
        int flags = Context.BIND_AUTO_CREATE | Context.BIND_WAIVE_PRIORITY;
        boolean bound;
        try {
            // On SDK 29+ each bind uses its own instance name, so every EngineProcess gets a
            // separate process.
            bound = Build.VERSION.SDK_INT >= 29
                ? context.bindIsolatedService(intent, flags, "w" + process.id, DIRECT, process)
                : context.bindService(intent, process, flags);
        } catch (RuntimeException e) {
            FileLog.e(e);
            bound = false;
        }
        // A failed bind is unbound to release it; a plain service failure throws, while a zygote
        // failure turns forking off and retries once, and that retry throws if it also fails.
        if (!bound) {
            try {
                context.unbindService(process);
            } catch (RuntimeException ignored) {}
            if (!fork) {
                throw new IllegalStateException("Widget engine service is unavailable");
            }
            /* The app zygote could not be bound; fall back to the plain service. */
            forked = false;
            return start(keepWarm);
        }
        processes.add(process);
        return process;
    }

    /**
     * Caller holds the lock. Does nothing before a context exists, when not kept or backgrounded,
     * with debugNoSpare set, or once unsupported.
     */
    private void topUp() {
        if (context == null || !kept || !foreground || debugNoSpare || unsupported) return;
        int max = maxProcesses();
        try {
            long now = SystemClock.elapsedRealtime();
            // Rechecks 20 ms after the settle time instead of starting now.
            if (android.os.Build.VERSION.SDK_INT < 29 && now < settledAt) {
                /* Wait until the last closed process has settled, then retry. */
                main.removeCallbacks(refill);
                main.postDelayed(refill, settledAt - now + 20);
                return;
            }
            // Example: the third unused process dies at time t, so spares are not started until t
            // plus 60000 ms.
            boolean bad = spareFailures >= SPARE_FAILURES && now < spareRetryAt;
            // Single-process mode keeps one warm process in processes, not in spares; acquire()
            // finds it there.
            if (max <= 1) {
                if (processes.isEmpty() && !bad) start(true);
                return;
            }
            int want = now < expectUntil ? expected : 1;
            while (spares.size() < want && processes.size() < max && !bad) {
                spares.add(start(true));
            }
        } catch (RuntimeException e) {
            FileLog.e(e);
        }
    }

    /**
     * Caller holds the lock. Returns a process with live and creating raised, or null when nothing
     * can be evicted; clients of an evicted process are moved into evicted so the caller can tell
     * them after leaving the lock.
     */
    private EngineProcess acquire(long processKey, ArrayList<Client> evicted) {
        int max = maxProcesses();
        EngineProcess selected = null;
        // Takes the first process that is not full; in shared mode full() is never true, so this
        // is the first process.
        if (max <= 1) {
            for (EngineProcess process : processes) {
                if (!process.full()) {
                    selected = process;
                    break;
                }
            }
            if (selected == null) {
                long wait;
                // lock.wait releases the lock; if another thread started a process meanwhile, the
                // recursive call picks it up.
                while (android.os.Build.VERSION.SDK_INT < 29 && (wait = settledAt - SystemClock.elapsedRealtime()) > 0) {
                    try {
                        lock.wait(wait);
                    } catch (InterruptedException e) {
                        throw new IllegalStateException("Widget engine did not start");
                    }
                    if (!processes.isEmpty()) return acquire(processKey, evicted);
                }
                selected = start(false);
            }
        } else {
            // Order of choice: an idle process that last served this key, a spare (preferring a
            // connected one), a new process, a busy process with the same key, and last an evicted
            // one.
            if (processKey != 0) {
                /* Reuse an idle, connected process that last served the same key. */
                for (EngineProcess process : processes) {
                    if (process.live == 0 && process.used && process.key == processKey && process.engine != null) {
                        selected = process;
                        break;
                    }
                }
            }
            // Defaults to the oldest spare even when none has connected yet.
            if (selected == null && !spares.isEmpty()) {
                selected = spares.get(0);
                for (EngineProcess process : spares) {
                    if (process.engine != null) {
                        selected = process;
                        break;
                    }
                }
                spares.remove(selected);
            }
            if (selected == null) {
                // At the limit, closes the first idle used process (such as one waiting out
                // REUSE_MS) to make room; spares are never used, so they are kept.
                if (processes.size() >= max) {
                    for (EngineProcess process : processes) {
                        if (process.live != 0 || !process.used) continue;
                        close(process);
                        break;
                    }
                }
                if (processes.size() < max) selected = start(false);
            }
            // Shares the least loaded process already serving this key, only while it holds fewer
            // than SESSION_CALLS sessions.
            if (selected == null && processKey != 0) {
                for (EngineProcess process : processes) {
                    if (process.used && process.key == processKey && !process.full()
                        && (selected == null || process.live < selected.live)) {
                        selected = process;
                    }
                }
            }
            /* Evict a process, preferring one whose sessions are all hidden. */
            if (selected == null) {
                EngineProcess victim = victim();
                if (victim == null) return null;
                // Clients are removed here so the victim's close() and later lost() find none;
                // they get onEngineEvicted from create()'s finally.
                for (Iterator<Map.Entry<Long, Client>> it = clients.entrySet().iterator(); it.hasNext(); ) {
                    Client client = it.next().getValue();
                    if (client.process == victim) {
                        evicted.add(client);
                        it.remove();
                    }
                }
                if (BuildVars.LOGS_ENABLED) {
                    Log.d("WidgetEngine", "process " + victim.id + " with " + victim.live + " sessions makes room for another bot");
                }
                close(victim);
                selected = start(false);
            }
        }
        // Cancels a pending idle close, since the process is busy again.
        main.removeCallbacks(selected.idle);
        // A second, different key sets key to 0, marking a mixed process that release() closes
        // rather than keeps. Example: key 7 then a session with key 9 gives 0.
        if (!selected.used) selected.key = processKey;
        else if (selected.key != processKey) selected.key = 0;
        selected.used = true;
        selected.live++;
        // creating counts sessions still inside create(); victim() never picks a process while it
        // is above zero.
        selected.creating++;
        return selected;
    }

    /**
     * Prefers, among used busy processes with no shown session, the one with fewest live sessions;
     * otherwise a shown process whose nonzero key another used process also holds. A shown process
     * alone on its key, or with key 0, is never chosen, and null means none qualifies.
     */
    private EngineProcess victim() {
        EngineProcess oldest = null;
        EngineProcess shared = null;
        for (EngineProcess candidate : processes) {
            if (!candidate.used || candidate.live == 0 || candidate.creating > 0) continue;
            boolean surfaced = false;
            for (Client client : clients.values()) {
                if (client.process == candidate && client.backend.session().shown()) {
                    surfaced = true;
                    break;
                }
            }
            if (!surfaced) {
                if (oldest == null || candidate.live < oldest.live) oldest = candidate;
                continue;
            }
            if (candidate.key == 0) continue;
            int owners = 0;
            for (EngineProcess other : processes) {
                if (other.used && other.key == candidate.key) owners++;
            }
            if (owners > 1 && (shared == null || candidate.live < shared.live)) shared = candidate;
        }
        return oldest != null ? oldest : shared;
    }

    /**
     * Caller holds the lock. Ignores closed processes; when live reaches 0 it wakes waiters, then
     * schedules an idle close in single mode only when not kept or backgrounded, keeps a keyed
     * process for REUSE_MS, and closes a mixed one at once before topping up.
     */
    private void release(EngineProcess process) {
        if (process.closed || --process.live > 0) return;
        lock.notifyAll();
        main.removeCallbacks(process.idle);
        if (maxProcesses() <= 1) {
            if (!kept || !foreground) main.postDelayed(process.idle, IDLE_UNBIND_MS);
        } else if (process.key != 0) {
            main.postDelayed(process.idle, REUSE_MS);
        } else {
            close(process);
            topUp();
        }
    }

    /**
     * Caller holds the lock. Repeat calls return early; engine is cleared so forwarding and
     * destroy() skip the process, and notifyAll wakes a create() waiting on it, which then sees
     * closed.
     */
    private void close(EngineProcess process) {
        if (process.closed) return;
        process.closed = true;
        // The settle delay starts only when the binder is still alive, since a dead process has
        // already gone.
        if (process.engine != null && process.engine.asBinder().isBinderAlive()) {
            settledAt = SystemClock.elapsedRealtime() + SETTLE_MS;
        }
        process.engine = null;
        processes.remove(process);
        spares.remove(process);
        main.removeCallbacks(process.idle);
        try {
            context.unbindService(process);
        } catch (RuntimeException ignored) {}
        lock.notifyAll();
    }

    /**
     * onServiceDisconnected and binderDied can both fire for one death; the closed check makes the
     * later call return. Sessions are removed under the lock and told after it is released.
     */
    private void lost(EngineProcess process, String reason) {
        ArrayList<Client> victims = new ArrayList<>();
        synchronized (lock) {
            if (process.closed) return;
            for (Iterator<Map.Entry<Long, Client>> it = clients.entrySet().iterator(); it.hasNext(); ) {
                Client client = it.next().getValue();
                if (client.process != process) continue;
                victims.add(client);
                it.remove();
            }
            if (reason != null) {
                // A zygote process that never delivered an engine turns forking off for later
                // starts.
                if (process.engine == null && process.fromZygote) forked = false;
                /* Only spares that die before any use count toward the retry backoff. */
                if (!process.used && ++spareFailures >= SPARE_FAILURES) {
                    spareRetryAt = SystemClock.elapsedRealtime() + SPARE_RETRY_MS;
                }
            }
            close(process);
            topUp();
        }
        // Only failures are logged; a null reason marks a deliberate drop.
        if (reason != null) logExit(process, reason, victims.size());
        for (Client client : victims) {
            client.backend.session().onEngineDied();
        }
    }

    /**
     * On SDK 30+, with a pid known from an incoming call, looks up the system's recorded exit for
     * that pid 700 ms later and appends reason, status, description and RSS; getRss is in kB, so
     * shifting by 10 gives MB.
     */
    private void logExit(EngineProcess process, String reason, int sessions) {
        String line = "widget engine process " + process.id + " " + reason + " with " + sessions + " sessions";
        Log.w("WidgetEngine", line);
        if (android.os.Build.VERSION.SDK_INT >= 30 && process.pid != 0 && context != null) {
            /* Look up the recorded exit reason after a short delay. */
            Utilities.globalQueue.postRunnable(() -> {
                String detail = "";
                try {
                    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    List<ApplicationExitInfo> exits = am.getHistoricalProcessExitReasons(context.getPackageName(), process.pid, 1);
                    if (!exits.isEmpty()) {
                        ApplicationExitInfo exit = exits.get(0);
                        detail = ": exit reason " + exit.getReason() + ", status " + exit.getStatus() + ", " + exit.getDescription() + ", rss " + (exit.getRss() >> 10) + " MB";
                    }
                } catch (Exception ignored) {}
                Log.w("WidgetEngine", "process " + process.id + detail);
                FileLog.d(line + detail);
            }, 700);
        } else {
            FileLog.d(line);
        }
    }

    /**
     * Up to two attempts, each with its own BIND_TIMEOUT_MS budget, to get a process with a
     * connected engine, then a remote create under a CREATE_TIMEOUT_MS watchdog, then the session
     * is published under a new id.
     */
    @Override
    long create(Context context, String html, String theme, float width, float density, int cpuMultiplier, String locale, String storage, String sdk, String stoppedLabel, boolean visible, WidgetSandboxBackend backend) throws Exception {
        // Fails fast once a previous create reported the missing seccomp filter.
        if (unsupported) {
            throw new IllegalStateException("Widget engine: no seccomp filter on this device");
        }
        long started = SystemClock.uptimeMillis();
        long key = backend.session().processKey;
        EngineProcess process = null;
        IWidgetEngine engine = null;
        boolean coldStart = false;
        ArrayList<Client> evicted = new ArrayList<>();
        try {
            synchronized (lock) {
                if (this.context == null) this.context = context.getApplicationContext();
                // Example: the first process closes before connecting, so the second attempt
                // acquires another one.
                for (int attempt = 0; attempt < 2 && engine == null; ++attempt) {
                    long callerUntil = SystemClock.elapsedRealtime() + BIND_TIMEOUT_MS;
                    // A null from acquire() means every process is busy with shown sessions; the
                    // lock is released in 500 ms slices while released sessions may free one.
                    while ((process = acquire(key, evicted)) == null) {
                        long left = callerUntil - SystemClock.elapsedRealtime();
                        if (left <= 0) {
                            throw new IllegalStateException("Widget engine: every process shows another bot's widget");
                        }
                        lock.wait(Math.min(left, 500));
                    }
                    // Records whether any attempt had to wait for a process to connect, for the
                    // timing log.
                    coldStart |= process.engine == null;
                    // The wait ends on notifyAll from onServiceConnected or close(), or when the
                    // budget runs out.
                    while (process.engine == null && !process.closed) {
                        long left = callerUntil - SystemClock.elapsedRealtime();
                        if (left <= 0) break;
                        lock.wait(left);
                    }
                    engine = process.engine;
                    // The process never connected: its creating count is undone and it is closed,
                    // turning zygote use off if it came from there.
                    if (engine == null) {
                        --process.creating;
                        if (!process.closed) {
                            if (process.fromZygote) forked = false;
                            close(process);
                        }
                    }
                }
                if (engine == null) {
                    throw new IllegalStateException("Widget engine did not start");
                }
            }
        } finally {
            /* Evicted sessions are told outside the lock. */
            for (Client victim : evicted) {
                // The finally runs even when acquire or the waits throw, so sessions removed for
                // eviction are always told.
                victim.backend.session().onEngineEvicted();
            }
        }
        // Time spent getting a connected engine, logged only for cold starts.
        long fetched = SystemClock.uptimeMillis() - started;
        // The spare just taken is replaced after REFILL_MS.
        main.removeCallbacks(refill);
        main.postDelayed(refill, REFILL_MS);
        Client client = new Client(process, backend);
        EngineProcess bound = process;
        // If the remote create has not returned in 15000 ms the whole process is lost; the finally
        // removes the watchdog once create returns or throws.
        Runnable killWedged = () -> lost(bound, "did not make a session in " + CREATE_TIMEOUT_MS + " ms");
        main.postDelayed(killWedged, CREATE_TIMEOUT_MS);
        long nativeId;
        try {
            if (BuildVars.DEBUG_PRIVATE_VERSION) engine.debug(conformance, attackScan, limits);
            nativeId = engine.create(utf8(html), utf8(theme), width, density, cpuMultiplier, utf8(locale), utf8(storage), utf8(sdk), utf8(stoppedLabel), visible, client);
        } catch (Exception e) {
            // Recognized only by this exact message coming back through the binder.
            boolean blocked = e instanceof IllegalStateException
                && "Widget engine: no seccomp filter on this device".equals(e.getMessage());
            synchronized (lock) {
                // Undoes the creating and live counts that acquire() added.
                process.creating--;
                release(process);
                /* Without a seccomp filter widgets stay off. */
                if (blocked && !unsupported) {
                    unsupported = true;
                    FileLog.e("widgets are off: the kernel has no seccomp filter for the engine's process");
                    // Idle processes are closed at once, and with unsupported set topUp() starts
                    // no new ones.
                    for (EngineProcess candidate : new ArrayList<>(processes)) {
                        if (candidate.live == 0) close(candidate);
                    }
                }
            }
            throw e;
        } finally {
            main.removeCallbacks(killWedged);
        }
        // Set before the client is published, so forwarding and destroy() always see the native
        // id.
        client.nativeId = nativeId;
        if (BuildVars.LOGS_ENABLED) {
            Log.d("WidgetEngine", "create " + (SystemClock.uptimeMillis() - started) + " ms in process " + process.id
                + (coldStart ? " (" + fetched + " ms to its start)" : ""));
        }
        long id = nextId.incrementAndGet();
        clients.put(id, client);
        boolean died;
        synchronized (lock) {
            // If lost() ran before the put, the process is closed and this remove reports the
            // death; if it ran after, it already removed the client and told it, and remove
            // returns null, so the session is told only once.
            --process.creating;
            spareFailures = 0;
            died = process.closed && clients.remove(id) != null;
        }
        if (died) {
            backend.session().onEngineDied();
        }
        return id;
    }

    @Override
    void destroy(long id) {
        Client client = clients.remove(id);
        if (client == null) return;
        IWidgetEngine engine = client.process.engine;
        if (engine != null) {
            try {
                engine.destroy(client.nativeId);
            } catch (RemoteException ignored) {}
        }
        synchronized (lock) {
            release(client.process);
        }
    }

    @Override
    void hung(long id) {
        Client client = clients.get(id);
        if (client != null) lost(client.process, "did not answer a tick");
    }

    /**
     * Calls for an unknown session or a process without an engine are dropped, and RemoteException
     * is ignored.
     */
    private void call(long id, Call call) {
        Client client = clients.get(id);
        IWidgetEngine engine = client == null ? null : client.process.engine;
        if (engine == null) return;
        try {
            call.run(engine, client.nativeId);
        } catch (RemoteException ignored) {}
    }

    /**
     * Each forwarder below passes its arguments with the session's nativeId to the IWidgetEngine
     * method of the same name through call().
     */
    @Override
    void visible(long id, boolean visible) {
        call(id, (e, n) -> e.visible(n, visible));
    }

    @Override
    void theme(long id, byte[] theme) {
        call(id, (e, n) -> e.theme(n, theme));
    }

    @Override
    void width(long id, float width) {
        call(id, (e, n) -> e.width(n, width));
    }

    @Override
    void data(long id, byte[] data) {
        call(id, (e, n) -> e.data(n, data));
    }

    @Override
    void safeArea(long id, byte[] area) {
        call(id, (e, n) -> e.safeArea(n, area));
    }

    @Override
    void answerRequest(long id, long request, int failure, byte[] result) {
        call(id, (e, n) -> e.answerRequest(n, request, failure, result));
    }

    @Override
    void repaint(long id) {
        call(id, (e, n) -> e.repaint(n));
    }

    @Override
    void tick(long id, float timeMs, boolean frame, boolean animate, boolean paint) {
        call(id, (e, n) -> e.tick(n, timeMs, frame, animate, paint));
    }

    @Override
    void touch(long id, int action, float x, float y, int pointer, boolean primary, boolean mouse, int modifiers, int button) {
        call(id, (e, n) -> e.touch(n, action, x, y, pointer, primary, mouse, modifiers, button));
    }

    @Override
    void hover(long id, int action, float x, float y, int modifiers) {
        call(id, (e, n) -> e.hover(n, action, x, y, modifiers));
    }

    private interface Body<T> {
        T run() throws Exception;
    }

    /**
     * Connection and death recipient for one bound engine process; its counters are read and
     * written under the lock, while engine and pid are volatile for lock-free reads.
     */
    private final class EngineProcess implements ServiceConnection, IBinder.DeathRecipient {
        final long startedAt = SystemClock.uptimeMillis();
        final int id;
        final boolean fromZygote;
        final boolean shared;
        /**
         * Fires after IDLE_UNBIND_MS or REUSE_MS and rechecks, since a session may have arrived;
         * in single mode a kept, foreground engine keeps its process.
         */
        final Runnable idle = () -> {
            synchronized (WidgetRemoteEngine.this.lock) {
                if (this.closed || this.live > 0 || maxProcesses() <= 1 && kept && foreground) return;
                close(this);
                WidgetRemoteEngine.this.topUp();
            }
        };
        volatile IWidgetEngine engine;
        boolean closed;
        /**
         * warm triggers warmup() on connect; used means a session was ever assigned; live counts
         * unreleased sessions; key is the session key, or 0 once mixed.
         */
        boolean warm;
        boolean used;
        int live;
        int creating;
        long key;

        EngineProcess(int id, boolean fromZygote, boolean shared) {
            this.id = id;
            this.fromZygote = fromZygote;
            this.shared = shared;
        }

        /**
         * Shared processes are never full; others are full at SESSION_CALLS live sessions.
         */
        boolean full() {
            return !shared && live >= SESSION_CALLS;
        }

        /* Taken from the first incoming call; used to look up the exit reason. */
        volatile int pid;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (lock) {
                if (closed) return;
                try {
                    service.linkToDeath(this, 0);
                } catch (RemoteException e) {
                    return;
                }
                IWidgetEngine instance = IWidgetEngine.Stub.asInterface(service);
                try {
                    instance.files(WidgetFileGate.instance());
                } catch (RemoteException e) {
                    return;
                }
                engine = instance;
                if (BuildVars.LOGS_ENABLED) {
                    Log.d("WidgetEngine", "process " + id + " up in " + (SystemClock.uptimeMillis() - startedAt) + " ms" + (fromZygote ? " (app zygote)" : ""));
                }
                // Only processes started by topUp() as spares or warm ones get the warmup call.
                if (warm) {
                    try {
                        instance.warmup();
                    } catch (RemoteException ignored) {}
                }
                lock.notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            lost(this, "died");
        }

        @Override
        public void onBindingDied(ComponentName name) {
            lost(this, "died");
        }

        @Override
        public void onNullBinding(ComponentName name) {
            lost(this, "no binding");
        }

        @Override
        public void binderDied() {
            lost(this, "died");
        }
    }

    /**
     * Callback stub the engine process calls on binder threads; every method except state goes
     * through guard(), which enforces the call limits.
     */
    private final class Client extends IWidgetEngineCallback.Stub {
        final EngineProcess process;
        final WidgetSandboxBackend backend;
        private final ByteArrayOutputStream large = new ByteArrayOutputStream();
        private final Semaphore own = new Semaphore(SESSION_CALLS);
        /**
         * Signal tokens, starting full at SIGNALS_BURST.
         */
        private double signals = SIGNALS_BURST;
        private long signalsAt = SystemClock.elapsedRealtime();
        volatile long nativeId;

        Client(EngineProcess process, WidgetSandboxBackend backend) {
            this.process = process;
            this.backend = backend;
        }

        /**
         * Example: an empty bucket refilled 5 ms later holds 5 tokens; after 2 s idle it is capped
         * at 2000.
         */
        private synchronized boolean signalAllowed() {
            long now = SystemClock.elapsedRealtime();
            signals = Math.min(SIGNALS_BURST, signals + (now - signalsAt) * (double) SIGNALS_PER_SECOND / 1000);
            signalsAt = now;
            if (signals < 1) return false;
            --signals;
            return true;
        }

        /**
         * Records the caller's pid from the first incoming call, then takes a session permit and a
         * global one without blocking. Any failure from the body, including the global limit, is
         * rethrown as IllegalStateException with the type and message; the session permit is
         * always released. Example: a fifth concurrent call in one session fails.
         */
        private <T> T guard(Body<T> body) {
            if (process.pid == 0) process.pid = Binder.getCallingPid();
            /* Calls are limited per session and across all sessions. */
            if (!own.tryAcquire()) {
                throw new IllegalStateException("Widget engine: too many calls at once");
            }
            T result;
            try {
                if (!calls.tryAcquire()) {
                    throw new IllegalStateException("Widget engine: too many calls at once");
                }
                try {
                    result = body.run();
                } finally {
                    calls.release();
                }
            } catch (Throwable e) {
                String type = e.getClass().getSimpleName();
                String why = e.getMessage();
                throw new IllegalStateException(type + ": " + why);
            } finally {
                own.release();
            }
            return result;
        }

        /**
         * A non-null final argument is used as is and leaves gathered parts untouched; null takes
         * the parts gathered by part() and empties the buffer.
         */
        private synchronized byte[] large(byte[] final_) {
            if (final_ != null) return final_;
            byte[] result = large.toByteArray();
            large.reset();
            return result;
        }

        @Override
        public void part(byte[] value) {
            guard(() -> {
                synchronized (this) {
                    if (value == null || large.size() + value.length > MAX_LARGE) {
                        large.reset();
                        throw new IllegalStateException("Widget engine: argument too large");
                    }
                    large.write(value, 0, value.length);
                }
                return null;
            });
        }

        @Override
        public float[] defineFont(int id, byte[] families, float size, int weight, boolean italic, byte[] features) {
            return guard(() -> backend.defineFont(id, families, size, weight, italic, features));
        }

        @Override
        public float textWidth(int id, byte[] text) {
            return guard(() -> {
                // Rejects null or more than MAX_TEXT bytes before reaching the backend.
                if (text == null || text.length > MAX_TEXT) {
                    throw new IllegalArgumentException("Text too long");
                }
                return backend.textWidth(id, text);
            });
        }

        @Override
        public void deleteFont(int id) {
            guard(() -> {
                backend.deleteFont(id);
                return null;
            });
        }

        @Override
        public void defineImage(int id, int width, int height, byte[] pixels) {
            guard(() -> {
                // Null pixels mean the image arrived through earlier part() calls.
                backend.defineImage(id, width, height, large(pixels));
                return null;
            });
        }

        @Override
        public void record(byte[] list, byte[] composition, double clock, int width, int height, float density, float layoutMs, int passes, int builds) {
            guard(() -> {
                // Gathered parts are taken before validation, so a rejected frame still clears the
                // buffer. Sizes must be 0 to 16384 and density in (0, 10]; the negated checks also
                // reject NaN, and a null composition becomes the bytes of "{}".
                byte[] final_ = large(list);
                if (width < 0 || height < 0 || width > 16384 || height > 16384
                    || !(density > 0) || !(density <= 10)) {
                    throw new IllegalArgumentException("Frame size");
                }
                backend.record(final_, composition == null ? new byte[]{'{', '}'} : composition, clock, width, height, density, layoutMs, passes, builds);
                return null;
            });
        }

        @Override
        public void recordLayer(int index, int version, byte[] list) {
            guard(() -> {
                backend.recordLayer(index, version, large(list));
                return null;
            });
        }

        @Override
        public void selectableText(byte[] runs) {
            guard(() -> {
                backend.selectableText(large(runs));
                return null;
            });
        }

        @Override
        public void signal(int kind, byte[] message) {
            guard(() -> {
                byte[] final_ = large(message);
                // Size is checked before the rate, so an oversized signal costs no token.
                if (final_.length > MAX_SIGNAL) {
                    throw new IllegalArgumentException("Signal too long");
                }
                if (!signalAllowed()) {
                    throw new IllegalStateException("Widget engine: too many signals");
                }
                backend.signal(kind, final_);
                return null;
            });
        }

        @Override
        public void state(int bits, float delay) {
            // Not guarded: takes no permit, records no pid, and swallows every error.
            try {
                backend.state(bits, delay);
            } catch (Throwable ignored) {}
        }

        @Override
        public void canvasRun(int id, int width, int height, int[] ops) {
            guard(() -> {
                // A null op list is passed on as an empty array.
                backend.canvasRun(id, width, height, ops == null ? new int[0] : ops);
                return null;
            });
        }

        @Override
        public byte[] canvasRead(int id, int x, int y, int width, int height) {
            return guard(() -> backend.canvasRead(id, x, y, width, height));
        }

        @Override
        public void canvasRelease(int id) {
            guard(() -> {
                backend.canvasRelease(id);
                return null;
            });
        }
    }

    /**
     * One forwarded call, given the connected engine and the session's native id.
     */
    private interface Call {
        void run(IWidgetEngine engine, long id) throws RemoteException;
    }
}
