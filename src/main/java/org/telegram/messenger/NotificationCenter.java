/*
 * Delivers events by integer id to observers, with one bus per account plus a global one keyed by
 * -1, each created on first request. postNotificationName moves to the UI thread, then either runs
 * every observer registered for the id or, while an animation lock refuses the id, queues the
 * post. setAnimationInProgress adds locks and onAnimationFinish removes them; only when none is
 * left do queued posts replay in their original order. Observer lists are replaced rather than
 * changed, so registering or unregistering during a post leaves that post's iteration untouched.
 */
package org.telegram.messenger;

import android.os.Looper;
import android.util.SparseArray;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Per-account event bus: observers register for an id and receive every post of it on the UI
 * thread. While an animation holds a lock, posts whose id it does not allow wait until it ends.
 */
public class NotificationCenter {

    /**
     * Ids are handed out in declaration order starting at 1, so account and global events share
     * one numbering, and inserting or moving a declaration renumbers every id below it.
     */
    private static int totalEvents = 1;

    public static final int didReceiveNewMessages = totalEvents++;
    public static final int updateInterfaces = totalEvents++;
    public static final int dialogsNeedReload = totalEvents++;
    public static final int needDeleteDialog = totalEvents++;
    public static final int userInfoDidLoad = totalEvents++;
    public static final int chatInfoDidLoad = totalEvents++;
    public static final int reloadHints = totalEvents++;
    public static final int closeProfileActivity = totalEvents++;
    public static final int privacyRulesUpdated = totalEvents++;
    public static final int stickersDidLoad = totalEvents++;
    public static final int groupStickersDidLoad = totalEvents++;
    public static final int starTransactionsLoaded = totalEvents++;
    public static final int fileLoaded = totalEvents++;
    public static final int fileLoadFailed = totalEvents++;
    public static final int fileLoadProgressChanged = totalEvents++;
    public static final int groupCallUpdated = totalEvents++;
    public static final int groupCallVisibilityChanged = totalEvents++;
    public static final int applyGroupCallVisibleParticipants = totalEvents++;
    public static final int updateTranscriptionLock = totalEvents++;
    public static final int walletUpdate = totalEvents++;
    public static final int walletStakingUpdate = totalEvents++;
    public static final int messagesDidLoad = totalEvents++;
    public static final int messageSendError = totalEvents++;
    public static final int notificationsSettingsUpdated = totalEvents++;
    public static final int botStarsUpdated = totalEvents++;
    public static final int aiChatStyleLoaded = totalEvents++;
    /** The voice recorder started, paused, resumed, stopped or progressed; no arguments. */
    public static final int recordStateChanged = totalEvents++;

    // global
    public static final int didSetNewTheme = totalEvents++;
    public static final int needCheckSystemBarColors = totalEvents++;
    public static final int emojiLoaded = totalEvents++;
    public static final int tlSchemeParseException = totalEvents++;
    /** A profile's gifts loaded or changed (account event); args: the dialog id. */
    public static final int starUserGiftsLoaded = totalEvents++;
    /** The account was signed out (account event). */
    public static final int appDidLogout = totalEvents++;

    public interface NotificationCenterDelegate {
        void didReceivedNotification(int id, int account, Object... args);
    }

    /**
     * Key under which getGlobalInstance stores its bus, in the same instances map as the account
     * buses.
     */
    private static final int GLOBAL_ACCOUNT = -1;
    private static final SparseArray<NotificationCenter> instances = new SparseArray<>();

    private final int currentAccount;
    /** Each entry is a delegate, or a WeakReference to one for weak observers. */
    private final SparseArray<ArrayList<Object>> observers = new SparseArray<>();
    /**
     * Maps a lock index to the ids it lets through; a null array lets nothing through.
     */
    private final SparseArray<int[]> animationLocks = new SparseArray<>();
    /**
     * Posts held back by a lock, kept in arrival order as runnables that call postNotificationName
     * again.
     */
    private final ArrayList<Runnable> delayedPosts = new ArrayList<>();
    /**
     * Last issued lock index; it starts at 0 and is incremented before use, so the first lock is
     * 1.
     */
    private int animationLockIndex;

    public static NotificationCenter getInstance(int account) {
        // Synchronized so that two threads asking for the same account at once still share one
        // instance.
        synchronized (instances) {
            NotificationCenter instance = instances.get(account);
            if (instance == null) {
                instance = new NotificationCenter(account);
                instances.put(account, instance);
            }
            return instance;
        }
    }

    public static NotificationCenter getGlobalInstance() {
        return getInstance(GLOBAL_ACCOUNT);
    }

    public NotificationCenter(int account) {
        currentAccount = account;
    }

    public void addObserver(NotificationCenterDelegate observer, int id) {
        addEntry(observer, id);
    }

    /**
     * Like addObserver, but the observer is held weakly and dropped once collected.
     */
    public void addWeakObserver(NotificationCenterDelegate observer, int id) {
        addEntry(new WeakReference<>(observer), id);
    }

    private void addEntry(Object entry, int id) {
        ArrayList<Object> list = observers.get(id);
        if (list == null) {
            observers.put(id, list = new ArrayList<>());
        }
        // Duplicates are found by the delegate itself, so a delegate already added strongly is not
        // added again weakly, and the other way round.
        Object delegate = entry instanceof WeakReference ? ((WeakReference<?>) entry).get() : entry;
        if (indexOf(list, delegate) >= 0) {
            return;
        }
        // copy on write, so a post running through the old list is not disturbed
        list = new ArrayList<>(list);
        list.add(entry);
        observers.put(id, list);
    }

    /**
     * A post already iterating the old list still reaches the removed observer; only later posts
     * skip it.
     */
    public void removeObserver(NotificationCenterDelegate observer, int id) {
        ArrayList<Object> list = observers.get(id);
        int index = list == null ? -1 : indexOf(list, observer);
        if (index < 0) {
            return;
        }
        list = new ArrayList<>(list);
        list.remove(index);
        observers.put(id, list);
    }

    private static int indexOf(ArrayList<Object> list, Object delegate) {
        for (int i = 0; i < list.size(); i++) {
            Object entry = list.get(i);
            if (entry instanceof WeakReference) {
                entry = ((WeakReference<?>) entry).get();
            }
            // Matching is by identity, so equals overrides on a delegate play no part.
            if (entry == delegate) {
                return i;
            }
        }
        return -1;
    }

    public void postNotificationName(int id, Object... args) {
        // Off the UI thread the post is re-sent there with the same args array and this call
        // returns at once, so observers only ever run on the UI thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            AndroidUtilities.runOnUIThread(() -> postNotificationName(id, args));
            return;
        }
        if (isHeldBack(id)) {
            // The queued runnable re-enters this method, so on replay the locks are checked again.
            delayedPosts.add(() -> postNotificationName(id, args));
            return;
        }
        // This reference stays fixed for the loop: observers added during the delivery miss this
        // post, because addEntry stores a new list.
        ArrayList<Object> list = observers.get(id);
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            Object entry = list.get(i);
            if (entry instanceof WeakReference) {
                entry = ((WeakReference<?>) entry).get();
                // Collected weak observers are skipped here but stay in the list.
                if (entry == null) {
                    continue;
                }
            }
            ((NotificationCenterDelegate) entry).didReceivedNotification(id, currentAccount, args);
        }
    }

    /**
     * A post is held back when any one lock fails to list its id. For example, if lock 1 allows
     * {5} and lock 2 allows {5, 7}, id 5 passes while id 7 waits for lock 1; with no locks, every
     * post passes.
     */
    private boolean isHeldBack(int id) {
        for (int i = 0; i < animationLocks.size(); i++) {
            int[] allowed = animationLocks.valueAt(i);
            boolean allow = false;
            if (allowed != null) {
                for (int allowedId : allowed) {
                    if (allowedId == id) {
                        allow = true;
                        break;
                    }
                }
            }
            if (!allow) {
                return true;
            }
        }
        return false;
    }

    /**
     * Holds back every post whose id is not in allowedNotifications until onAnimationFinish is
     * called with the returned lock. A previous lock given as lastIndex is released first.
     */
    public int setAnimationInProgress(int lastIndex, int[] allowedNotifications, boolean stopHeavyOperations) {
        // Because the old lock is released first, if lastIndex was the only lock, queued posts
        // replay here before the new lock exists.
        onAnimationFinish(lastIndex);
        animationLockIndex++;
        animationLocks.put(animationLockIndex, allowedNotifications);
        return animationLockIndex;
    }

    public void onAnimationFinish(int index) {
        // Unknown or already released indexes, such as 0 before any lock, are ignored, so
        // finishing the same lock twice has no effect.
        if (animationLocks.indexOfKey(index) < 0) {
            return;
        }
        animationLocks.remove(index);
        if (animationLocks.size() == 0 && !delayedPosts.isEmpty()) {
            // The queue is copied and cleared before replay, because a replayed post may queue
            // itself again if a new lock is set during the replay.
            ArrayList<Runnable> posts = new ArrayList<>(delayedPosts);
            delayedPosts.clear();
            for (int i = 0; i < posts.size(); i++) {
                posts.get(i).run();
            }
        }
    }

    /**
     * Redraws the view whenever emoji finish loading, while it is attached.
     */
    public static void listenEmojiLoading(View view) {
        if (view == null) {
            return;
        }
        // There is one delegate per view, held strongly by the global bus while the view is
        // attached, so the same object can be removed on detach.
        final NotificationCenterDelegate delegate = (id, account, args) -> {
            if (id == emojiLoaded) {
                view.invalidate();
            }
        };
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                getGlobalInstance().addObserver(delegate, emojiLoaded);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                getGlobalInstance().removeObserver(delegate, emojiLoaded);
            }
        });
        // The listener only reacts to later attach events, so an already attached view is
        // registered now; the duplicate check in addEntry stops a second registration if an attach
        // event follows.
        if (view.isAttachedToWindow()) {
            getGlobalInstance().addObserver(delegate, emojiLoaded);
        }
    }
}
