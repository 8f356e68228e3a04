/*
 * Runs posted tasks and messages on its own looper thread, buffering everything posted before that
 * thread has built its Handler. Until run publishes the handler, post, cancel, cleanup and recycle
 * act on the pending list under lock. run replays that list into the new handler, nulls it and
 * publishes the handler in one locked step, then releases getHandlerSync waiters; after that,
 * every call goes straight to the handler. Messages sent through sendMessage arrive at
 * handleMessage, an empty hook for subclasses.
 */
package org.telegram.messenger;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

public class DispatchQueue extends Thread {
    /**
     * Sentinel meaning the thread priority is left as is; any other value is applied to the looper
     * thread in run.
     */
    private static final int THREAD_PRIORITY_DEFAULT = -1000;

    private static final int PENDING_RUNNABLE = 0;
    private static final int PENDING_FRONT_RUNNABLE = 1;
    private static final int PENDING_MESSAGE = 2;

    private static int indexPointer;

    /**
     * Taken from a static counter at construction, so queues created one after another get 0, 1, 2
     * and so on.
     */
    public final int index = indexPointer++;

    private final int threadPriority;
    private final Object lock = new Object();
    private volatile Handler handler;
    /**
     * Buffer of work posted before the looper exists; run sets it to null in the same locked step
     * that sets handler, so null here means handler is available.
     */
    private ArrayList<Pending> pending = new ArrayList<>();
    private final CountDownLatch readyLatch = new CountDownLatch(1);
    /**
     * Set by recycle before the looper exists; run then quits the looper right after replaying the
     * buffer.
     */
    private boolean quitRequested;
    private volatile long lastTaskTime;

    public DispatchQueue(String threadName, boolean start) {
        this(threadName, start, THREAD_PRIORITY_DEFAULT);
    }

    public DispatchQueue(String threadName) {
        this(threadName, true, THREAD_PRIORITY_DEFAULT);
    }

    public DispatchQueue(String threadName, boolean start, int threadPriority) {
        this.threadPriority = threadPriority;
        setName(threadName);
        if (start) {
            start();
        }
    }

    /**
     * Only this overload updates lastTaskTime; delayed posts and messages leave it unchanged.
     */
    public boolean postRunnable(Runnable runnable) {
        lastTaskTime = SystemClock.elapsedRealtime();
        return postRunnable(runnable, 0L);
    }

    public boolean postRunnable(Runnable runnable, long delay) {
        Handler currentHandler = handler;
        if (currentHandler != null) {
            return delay <= 0
                    ? currentHandler.post(runnable)
                    : currentHandler.postDelayed(runnable, delay);
        }

        // The delay becomes an absolute uptime now, so buffered work keeps its deadline: a 500 ms
        // delay posted 200 ms before the looper starts still fires 300 ms after it starts, and a
        // negative delay means now.
        long fireAt = SystemClock.uptimeMillis() + Math.max(0L, delay);
        synchronized (lock) {
            if (pending != null) {
                pending.add(new Pending(PENDING_RUNNABLE, runnable, null, fireAt));
                return true;
            }
        }
        // Reached only if run nulled pending between the unlocked read of handler and taking the
        // lock; since run sets handler in that same locked block, it is non-null here.
        return handler.postAtTime(runnable, fireAt);
    }

    public boolean postToFrontRunnable(Runnable runnable) {
        Handler currentHandler = handler;
        if (currentHandler != null) {
            return currentHandler.postAtFrontOfQueue(runnable);
        }

        synchronized (lock) {
            if (pending != null) {
                // Buffered front posts are replayed with postAtFrontOfQueue in list order, so of
                // two buffered front posts the later one ends up ahead.
                pending.add(new Pending(PENDING_FRONT_RUNNABLE, runnable, null, 0));
                return true;
            }
        }
        return handler.postAtFrontOfQueue(runnable);
    }

    public void sendMessage(Message msg, int delay) {
        Handler currentHandler = handler;
        if (currentHandler != null) {
            // Negative delays are treated as zero.
            currentHandler.sendMessageDelayed(msg, Math.max(0, delay));
            return;
        }

        long fireAt = SystemClock.uptimeMillis() + Math.max(0, delay);
        synchronized (lock) {
            if (pending != null) {
                pending.add(new Pending(PENDING_MESSAGE, null, msg, fireAt));
                return;
            }
        }
        handler.sendMessageAtTime(msg, fireAt);
    }

    public void cancelRunnable(Runnable runnable) {
        Handler currentHandler = handler;
        if (currentHandler != null) {
            currentHandler.removeCallbacks(runnable);
            return;
        }

        synchronized (lock) {
            if (pending != null) {
                // Walks backwards so removals do not shift entries not yet visited; every buffered
                // entry holding this exact instance is removed, while buffered messages carry a
                // null runnable and are never matched.
                for (int i = pending.size() - 1; i >= 0; i--) {
                    if (pending.get(i).runnable == runnable) {
                        pending.remove(i);
                    }
                }
                return;
            }
        }
        handler.removeCallbacks(runnable);
    }

    public void cancelRunnables(Runnable[] runnables) {
        for (int i = 0; i < runnables.length; i++) {
            cancelRunnable(runnables[i]);
        }
    }

    public void cleanupQueue() {
        Handler currentHandler = handler;
        if (currentHandler != null) {
            // A null token removes every callback and message on this handler.
            currentHandler.removeCallbacksAndMessages(null);
            return;
        }

        synchronized (lock) {
            if (pending != null) {
                // Only the buffer is cleared; a quit already requested still happens.
                pending.clear();
                return;
            }
        }
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Called on the looper thread for each message; the handler callback returns true, so the
     * message counts as handled.
     */
    public void handleMessage(Message inputMessage) {
    }

    public long getLastTaskTime() {
        return lastTaskTime;
    }

    public void recycle() {
        Handler currentHandler = handler;
        if (currentHandler != null) {
            // Quitting the looper ends Looper.loop in run and discards work still queued.
            currentHandler.getLooper().quit();
            return;
        }

        synchronized (lock) {
            if (pending != null) {
                // Deferred: run quits the looper right after replaying the buffer, so the replayed
                // items are discarded by the quit.
                quitRequested = true;
                return;
            }
        }
        handler.getLooper().quit();
    }

    /**
     * True once run has published the handler, which happens only after the buffer has been
     * replayed.
     */
    public boolean isReady() {
        return handler != null;
    }

    public Handler getHandlerSync() {
        try {
            // Blocks until run has published the handler; if the wait is interrupted, the error is
            // logged and null may be returned.
            readyLatch.await();
        } catch (Exception e) {
            FileLog.e(e, false);
        }
        return handler;
    }

    @Override
    public void run() {
        Looper.prepare();
        // Messages go through a callback that forwards them to handleMessage, so subclasses
        // override that method rather than a Handler.
        Handler currentHandler = new Handler(Looper.myLooper(), msg -> {
            handleMessage(msg);
            return true;
        });

        final boolean shouldQuit;
        // Replay, clearing pending and publishing handler share one lock, so a concurrent post
        // either lands in the list before the replay or finds the handler.
        synchronized (lock) {
            for (int i = 0; i < pending.size(); i++) {
                Pending pendingItem = pending.get(i);
                if (pendingItem.type == PENDING_RUNNABLE) {
                    // Buffered items keep the uptime computed when they were posted, so items
                    // already overdue run as soon as the loop starts.
                    currentHandler.postAtTime(pendingItem.runnable, pendingItem.uptime);
                } else if (pendingItem.type == PENDING_FRONT_RUNNABLE) {
                    currentHandler.postAtFrontOfQueue(pendingItem.runnable);
                } else {
                    currentHandler.sendMessageAtTime(pendingItem.message, pendingItem.uptime);
                }
            }
            pending = null;
            shouldQuit = quitRequested;
            handler = currentHandler;
        }

        readyLatch.countDown();
        if (shouldQuit) {
            // Quitting before loop makes Looper.loop return right away, ending the thread.
            Looper.myLooper().quit();
        }

        // Applied on this thread only after readiness has been signalled.
        if (threadPriority != THREAD_PRIORITY_DEFAULT) {
            android.os.Process.setThreadPriority(threadPriority);
        }
        Looper.loop();
    }

    private static class Pending {
        final int type;
        final Runnable runnable;
        final Message message;
        final long uptime;

        Pending(int type, Runnable runnable, Message message, long uptime) {
            this.type = type;
            this.runnable = runnable;
            this.message = message;
            this.uptime = uptime;
        }
    }
}
