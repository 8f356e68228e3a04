package org.telegram.messenger;

/**
 * Holds notifications back while an animation runs, so their handlers don't make it stutter;
 * they are delivered when it is unlocked.
 */
public class AnimationNotificationsLocker {

    private int index = -1;

    public void lock() {
        index = NotificationCenter.getGlobalInstance().setAnimationInProgress(index, null, false);
    }

    public void unlock() {
        NotificationCenter.getGlobalInstance().onAnimationFinish(index);
        index = -1;
    }
}
