/*
 * Keeps one lazily created instance per account slot, each holding the signed-in user in memory
 * and persisting it to a per-account preferences file as Base64 TL bytes. A slot counts as signed
 * in only while it holds a user, and that user is read from disk only by loadConfig, so a slot
 * reads as not activated until loadConfig has run or setCurrentUser was called. Every access to
 * the user takes the instance's sync lock, and changes reach disk only through saveConfig.
 */
package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.SerializedData;
import org.telegram.tgnet.TLRPC;

/**
 * The signed-in user of one account, kept in the account's "userconfig" preferences as the user's
 * TL bytes. There is no sign-in screen: the user is the one the server says the account is
 * ({@link MessagesController#loadCurrentUser}).
 */
public class UserConfig {

    public static final int MAX_ACCOUNT_COUNT = 4;
    public static int selectedAccount;

    private static final UserConfig[] Instance = new UserConfig[MAX_ACCOUNT_COUNT];

    private final int currentAccount;
    private final Object sync = new Object();
    private boolean configLoaded;
    private TLRPC.User currentUser;

    /**
     * Creation is double-checked under the class lock, so each slot gets one instance; num outside
     * 0 to MAX_ACCOUNT_COUNT - 1 throws ArrayIndexOutOfBoundsException.
     */
    public static UserConfig getInstance(int num) {
        UserConfig localInstance = Instance[num];
        if (localInstance == null) {
            synchronized (UserConfig.class) {
                localInstance = Instance[num];
                if (localInstance == null) {
                    Instance[num] = localInstance = new UserConfig(num);
                }
            }
        }
        return localInstance;
    }

    public UserConfig(int instance) {
        currentAccount = instance;
    }

    public static boolean isValidAccount(int num) {
        // The range check runs first, so an out-of-range num gives false rather than an exception.
        return num >= 0 && num < MAX_ACCOUNT_COUNT && getInstance(num).isClientActivated();
    }

    /** The first signed-in account on the production servers, or -1. */
    public static int getProductionAccount() {
        // Slots are tried from 0 up, so with slots 0 and 2 signed in and slot 0 on the test
        // backend the result is 2.
        for (int a = 0; a < MAX_ACCOUNT_COUNT; a++) {
            if (getInstance(a).isClientActivated() && !ConnectionsManager.getInstance(a).isTestBackend()) {
                return a;
            }
        }
        return -1;
    }

    private SharedPreferences getPreferences() {
        return ApplicationLoader.applicationContext.getSharedPreferences("userconfig" + currentAccount, Context.MODE_PRIVATE);
    }

    /**
     * Runs once per instance. The stored bytes start with the constructor id as an int32, which
     * TLdeserialize uses to pick the user type, and a stored user replaces any user already set.
     */
    public void loadConfig() {
        synchronized (sync) {
            if (configLoaded) {
                return;
            }
            String user = getPreferences().getString("user", null);
            if (user != null) {
                SerializedData data = new SerializedData(Base64.decode(user, Base64.DEFAULT));
                currentUser = TLRPC.User.TLdeserialize(data, data.readInt32(false), false);
                data.cleanup();
            }
            configLoaded = true;
        }
    }

    public void saveConfig() {
        synchronized (sync) {
            SharedPreferences.Editor editor = getPreferences().edit();
            // A null user removes the key, so a later load finds nobody; apply writes to disk in
            // the background.
            if (currentUser != null) {
                SerializedData data = new SerializedData(currentUser.getObjectSize());
                currentUser.serializeToStream(data);
                editor.putString("user", Base64.encodeToString(data.toByteArray(), Base64.DEFAULT));
                data.cleanup();
            } else {
                editor.remove("user");
            }
            editor.apply();
        }
    }

    public void setCurrentUser(TLRPC.User user) {
        synchronized (sync) {
            currentUser = user;
        }
    }

    public TLRPC.User getCurrentUser() {
        synchronized (sync) {
            return currentUser;
        }
    }

    public long getClientUserId() {
        synchronized (sync) {
            return currentUser != null ? currentUser.id : 0;
        }
    }

    public boolean isPremium() {
        synchronized (sync) {
            return currentUser != null && currentUser.premium;
        }
    }

    public boolean isClientActivated() {
        synchronized (sync) {
            return currentUser != null;
        }
    }
}
