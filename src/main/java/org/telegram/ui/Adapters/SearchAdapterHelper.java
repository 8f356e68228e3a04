/*
 * Resolves a typed username on the server for the account that was selected when the helper was
 * built, and keeps the returned users as the global results. Each queryServerSearch call cancels
 * the request in flight and tags its own request with a new number. Only the response carrying the
 * latest number may change the results, notify the delegate and run onEnd, and it does so on the
 * UI thread.
 */
package org.telegram.ui.Adapters;

import android.text.TextUtils;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;

/**
 * The server half of a search: the query is looked up as a username on the server, and the
 * users found are the global results. A null or empty query clears them.
 */
public class SearchAdapterHelper {

    public interface SearchAdapterHelperDelegate {
        void onDataSetChanged(int searchId);
    }

    private final int currentAccount = UserConfig.selectedAccount;
    private SearchAdapterHelperDelegate delegate;
    private final ArrayList<TLObject> globalSearch = new ArrayList<>();
    /**
     * Id of the request in flight, or 0 when there is none; it is used only to cancel that
     * request.
     */
    private int reqId;
    /**
     * Number of the most recent call; a response compares its own number against it.
     */
    private int lastReqId;

    public SearchAdapterHelper(boolean global) {
    }

    public void setDelegate(SearchAdapterHelperDelegate delegate) {
        this.delegate = delegate;
    }

    public ArrayList<TLObject> getGlobalSearch() {
        return globalSearch;
    }

    public void queryServerSearch(String query, boolean allowUsernameSearch, boolean allowChats, boolean allowBots, boolean allowSelf, boolean canAddGroupsOnly, long channelId, boolean phoneNumbers, int type, int searchId) {
        queryServerSearch(query, allowUsernameSearch, allowChats, allowBots, allowSelf, canAddGroupsOnly, channelId, phoneNumbers, type, searchId, 0, null);
    }

    public void queryServerSearch(String query, boolean allowUsernameSearch, boolean allowChats, boolean allowBots, boolean allowSelf, boolean canAddGroupsOnly, long channelId, boolean phoneNumbers, int type, int searchId, long botId, Runnable onEnd) {
        // The number is taken before the early return, so a call that only clears the results also
        // discards any response still on its way.
        final int currentReqId = ++lastReqId;
        if (reqId != 0) {
            ConnectionsManager.getInstance(currentAccount).cancelRequest(reqId, true);
            reqId = 0;
        }
        // Trims the query and strips one leading @: " @name " becomes "name", and "@" alone
        // becomes empty and clears the results.
        String username = query == null ? null : query.trim().replaceFirst("^@", "");
        // The clearing path runs onEnd but does not call the delegate.
        if (TextUtils.isEmpty(username) || !allowUsernameSearch) {
            globalSearch.clear();
            if (onEnd != null) {
                onEnd.run();
            }
            return;
        }
        TLRPC.TL_contacts_resolveUsername req = new TLRPC.TL_contacts_resolveUsername();
        req.username = username;
        reqId = ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            // A response from an older call, if cancelling did not stop it, is dropped here
            // without touching the results.
            if (currentReqId != lastReqId) {
                return;
            }
            // Zeroed so the next call does not try to cancel a request that has already finished.
            reqId = 0;
            globalSearch.clear();
            if (response instanceof TLRPC.TL_contacts_resolvedPeer) {
                TLRPC.TL_contacts_resolvedPeer res = (TLRPC.TL_contacts_resolvedPeer) response;
                // The users are cached in the controller before they are listed, so later lookups
                // by id find them.
                MessagesController.getInstance(currentAccount).putUsers(res.users, false);
                for (TLRPC.User user : res.users) {
                    // A bot is kept only when allowBots is set, and the account's own user only
                    // when allowSelf is set.
                    if ((allowBots || !user.bot) && (allowSelf || !user.self)) {
                        globalSearch.add(user);
                    }
                }
            }
            if (delegate != null) {
                delegate.onDataSetChanged(searchId);
            }
            if (onEnd != null) {
                onEnd.run();
            }
        }));
    }
}
