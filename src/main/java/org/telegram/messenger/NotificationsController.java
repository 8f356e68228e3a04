/*
 * Keeps one controller per account that reads and changes whether a dialog, or a topic in it, is
 * muted. muteDialog writes the new value at once through setMuted, which also posts
 * notificationsSettingsUpdated, then asks the server. If the server returns an error, the opposite
 * value is written back on the UI thread.
 */
package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;

/**
 * An account's notification settings per dialog. Muting is kept in the account's notification
 * preferences ("notify2_" + dialog: 2 muted) and sent to the server; a refused request undoes it.
 */
public class NotificationsController {

    /**
     * Filled lazily by getInstance while holding this map's lock, so each account index gets a
     * single controller.
     */
    private static final SparseArray<NotificationsController> instances = new SparseArray<>();

    private final int currentAccount;

    public static NotificationsController getInstance(int account) {
        synchronized (instances) {
            NotificationsController instance = instances.get(account);
            if (instance == null) {
                instances.put(account, instance = new NotificationsController(account));
            }
            return instance;
        }
    }

    private NotificationsController(int account) {
        currentAccount = account;
    }

    public static SharedPreferences getNotificationsSettings(int account) {
        return ApplicationLoader.applicationContext.getSharedPreferences("Notifications" + account, Context.MODE_PRIVATE);
    }

    private static String key(long dialogId, long topicId) {
        // Dialog 5 with topic 9 gives "notify2_5_9"; topic 0 gives "notify2_5", the key for the
        // whole dialog.
        return "notify2_" + dialogId + (topicId != 0 ? "_" + topicId : "");
    }

    public boolean isDialogMuted(long dialogId, long topicId) {
        // A missing key reads as 0, so an unknown dialog counts as not muted.
        return getNotificationsSettings(currentAccount).getInt(key(dialogId, topicId), 0) == 2;
    }

    public void muteDialog(long dialogId, long topicId, boolean mute) {
        if (isDialogMuted(dialogId, topicId) == mute) {
            return;
        }
        setMuted(dialogId, topicId, mute);
        TLRPC.TL_account_updateNotifySettings req = new TLRPC.TL_account_updateNotifySettings();
        req.peer = MessagesController.getInstance(currentAccount).getInputPeer(dialogId);
        // MAX_VALUE as mute_until mutes with no end; 0 unmutes.
        req.mute_until = mute ? Integer.MAX_VALUE : 0;
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> {
            if (error != null) {
                // Undoes the local write. It is posted to the UI thread so the preference write
                // and the notification happen there.
                AndroidUtilities.runOnUIThread(() -> setMuted(dialogId, topicId, !mute));
            }
        });
    }

    private void setMuted(long dialogId, long topicId, boolean mute) {
        getNotificationsSettings(currentAccount).edit().putInt(key(dialogId, topicId), mute ? 2 : 0).apply();
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.notificationsSettingsUpdated, dialogId);
    }
}
