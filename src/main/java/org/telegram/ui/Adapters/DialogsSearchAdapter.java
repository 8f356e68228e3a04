/*
 * Keeps each account's recently picked dialogs as a comma-separated list of dialog ids in a
 * shared-preferences file for that account, newest first. putRecentSearch moves an id to the front
 * and rewrites the list, capped at MAX_RECENT. loadRecentSearch reads the list back and resolves
 * positive ids as users and negative ids as chats through MessagesController. It hands the
 * resolved entries over on the UI thread. Both methods go through ids(), which parses the stored
 * string.
 */
package org.telegram.ui.Adapters;

import android.content.Context;
import android.content.SharedPreferences;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.MessagesController;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;

/** The recently picked search results of an account: kept newest first, at most 20. */
public class DialogsSearchAdapter {

    private static final int MAX_RECENT = 20;

    public static class RecentSearchObject {
        public TLObject object;
        public int date;
        public long did;
    }

    public interface OnRecentSearchLoaded {
        void setRecentSearch(ArrayList<RecentSearchObject> arrayList, Object encryptedChats);
    }

    private static SharedPreferences preferences(int currentAccount) {
        return ApplicationLoader.applicationContext.getSharedPreferences("recent_search_" + currentAccount, Context.MODE_PRIVATE);
    }

    private static ArrayList<Long> ids(int currentAccount) {
        ArrayList<Long> ids = new ArrayList<>();
        // A missing or empty value splits into one empty string, which the isEmpty check skips, so
        // an account with no history yields an empty list.
        for (String id : preferences(currentAccount).getString("ids", "").split(",")) {
            if (!id.isEmpty()) {
                ids.add(Long.parseLong(id));
            }
        }
        return ids;
    }

    /** The recent results of the account that are known users or chats, newest first (the filter is unused: all kinds). */
    public static void loadRecentSearch(int currentAccount, int dialogsType, OnRecentSearchLoaded callback) {
        ArrayList<RecentSearchObject> result = new ArrayList<>();
        MessagesController controller = MessagesController.getInstance(currentAccount);
        for (long did : ids(currentAccount)) {
            // Chats are stored negated, so -did turns the entry back into the chat id; ids not in
            // the controller's cache are left out of the result but stay stored.
            TLObject object = did > 0 ? controller.getUser(did) : controller.getChat(-did);
            if (object != null) {
                RecentSearchObject recent = new RecentSearchObject();
                recent.did = did;
                recent.object = object;
                result.add(recent);
            }
        }
        // The list is built on the calling thread and the callback is posted to the UI thread;
        // encrypted chats are always passed as null.
        AndroidUtilities.runOnUIThread(() -> callback.setRecentSearch(result, null));
    }

    /** Moves the dialog to the top of the recent results. */
    public static void putRecentSearch(int currentAccount, long did) {
        ArrayList<Long> ids = ids(currentAccount);
        // The boxed long selects remove(Object), so this removes the id by value and the list
        // never holds it twice.
        ids.remove(did);
        ids.add(0, did);
        StringBuilder builder = new StringBuilder();
        // Example: stored "5,-7,9" and did 9 become [9,5,-7], written as "9,5,-7"; with 20 stored
        // and a new id, the 21st and oldest entry is not written.
        for (int i = 0; i < ids.size() && i < MAX_RECENT; i++) {
            builder.append(i == 0 ? "" : ",").append(ids.get(i));
        }
        preferences(currentAccount).edit().putString("ids", builder.toString()).apply();
    }
}
