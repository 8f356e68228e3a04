package org.telegram.messenger;

import android.text.TextUtils;

import org.telegram.tgnet.TLRPC;

/**
 * How a user is named on screen.
 */
public class UserObject {

    /** First and last name; a user with neither shows as a deleted account. */
    public static String getUserName(TLRPC.User user) {
        if (user == null) {
            return LocaleController.getString(R.string.HiddenName);
        }
        String name = ((user.first_name != null ? user.first_name : "") + " " + (user.last_name != null ? user.last_name : "")).trim();
        return name.isEmpty() ? LocaleController.getString(R.string.HiddenName) : name;
    }

    /** The first name, or the last name when there is no first one. */
    public static String getForcedFirstName(TLRPC.User user) {
        if (user == null) {
            return LocaleController.getString(R.string.HiddenName);
        }
        if (!TextUtils.isEmpty(user.first_name)) {
            return user.first_name;
        }
        return !TextUtils.isEmpty(user.last_name) ? user.last_name : LocaleController.getString(R.string.HiddenName);
    }

    public static String getPublicUsername(TLRPC.User user) {
        return user == null || TextUtils.isEmpty(user.username) ? null : user.username;
    }

    /** The user's name colour: one of the 7 built-in colours, picked by its id. */
    public static int getColorId(TLRPC.User user) {
        return user == null ? 0 : (int) Math.abs(user.id % 7);
    }

    public static boolean isBot(TLRPC.User user) {
        return user != null && user.bot;
    }

    /** A user that no longer exists: the server gives no user (the schema here has no deleted flag). */
    public static boolean isDeleted(TLRPC.User user) {
        return user == null;
    }

    /** The service notifications' accounts. */
    public static boolean isService(long user_id) {
        return user_id == 333000 || user_id == 777000 || user_id == 42777;
    }
}
