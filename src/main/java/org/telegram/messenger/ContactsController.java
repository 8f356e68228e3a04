package org.telegram.messenger;

import android.util.SparseArray;

import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.Vector;

import java.util.ArrayList;

/**
 * One account's privacy settings as the server sent them: the global settings (the stars a
 * non-contact pays to write) and the rule lists per privacy key.
 */
public class ContactsController {

    private static final ContactsController[] Instance = new ContactsController[UserConfig.MAX_ACCOUNT_COUNT];

    private final int currentAccount;
    private TLRPC.GlobalPrivacySettings globalPrivacySettings;
    private boolean loadingGlobalSettings;
    private final SparseArray<ArrayList<TLRPC.PrivacyRule>> privacyRules = new SparseArray<>();
    private final SparseArray<Boolean> loadingRules = new SparseArray<>();

    public static ContactsController getInstance(int num) {
        ContactsController localInstance = Instance[num];
        if (localInstance == null) {
            synchronized (ContactsController.class) {
                localInstance = Instance[num];
                if (localInstance == null) {
                    Instance[num] = localInstance = new ContactsController(num);
                }
            }
        }
        return localInstance;
    }

    public ContactsController(int instance) {
        currentAccount = instance;
    }

    /** The loaded global settings, or null while they are not loaded yet. */
    public TLRPC.GlobalPrivacySettings getGlobalPrivacySettings() {
        return globalPrivacySettings;
    }

    /** Loads the global settings once at a time; posts privacyRulesUpdated when they arrive. */
    public void loadGlobalPrivacySetting() {
        if (loadingGlobalSettings) return;
        loadingGlobalSettings = true;
        ConnectionsManager.getInstance(currentAccount).sendRequest(new TLRPC.TL_account_getGlobalPrivacySettings(), (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            loadingGlobalSettings = false;
            if (response instanceof TLRPC.GlobalPrivacySettings) {
                globalPrivacySettings = (TLRPC.GlobalPrivacySettings) response;
                NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.privacyRulesUpdated);
            }
        }));
    }

    /** The rules of a privacy key (6: phone number, 7: added by phone), or null while they load. */
    public ArrayList<TLRPC.PrivacyRule> getPrivacyRules(int type) {
        ArrayList<TLRPC.PrivacyRule> rules = privacyRules.get(type);
        if (rules == null && loadingRules.get(type) == null) {
            loadingRules.put(type, true);
            TLRPC.TL_account_getPrivacy req = new TLRPC.TL_account_getPrivacy();
            req.key = type;
            ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
                loadingRules.remove(type);
                if (response instanceof Vector) {
                    ArrayList<TLRPC.PrivacyRule> list = new ArrayList<>();
                    for (Object o : ((Vector<?>) response).objects) {
                        if (o instanceof TLRPC.PrivacyRule) list.add((TLRPC.PrivacyRule) o);
                    }
                    privacyRules.put(type, list);
                    NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.privacyRulesUpdated);
                }
            }));
        }
        return rules;
    }
}
