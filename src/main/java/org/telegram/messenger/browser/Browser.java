package org.telegram.messenger.browser;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.telegram.messenger.FileLog;

/** Opens links outside the app, in the browser (or the app) the system picks for them. */
public class Browser {

    /** The host with its punycode labels shown in Unicode. */
    public static String IDN_toUnicode(String host) {
        try {
            return java.net.IDN.toUnicode(host, java.net.IDN.ALLOW_UNASSIGNED);
        } catch (Exception e) {
            return host;
        }
    }

    /** The link with its host replaced by newHostname, and its scheme by newScheme if given. */
    public static String replaceHostname(Uri originalUri, String newHostname, String newScheme) {
        String authority = (originalUri.getEncodedUserInfo() != null ? originalUri.getEncodedUserInfo() + "@" : "") + newHostname + (originalUri.getPort() != -1 ? ":" + originalUri.getPort() : "");
        return originalUri.buildUpon().scheme(newScheme != null ? newScheme : originalUri.getScheme()).encodedAuthority(authority).build().toString();
    }

    public static void openUrl(Context context, String url) {
        openUrl(context, url, true, true);
    }

    /** {@code allowCustom} and {@code tryTelegraph} choose in-app viewers, which this app does not have. */
    public static void openUrl(Context context, String url, boolean allowCustom, boolean tryTelegraph) {
        if (context == null || url == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            FileLog.e(e);
        }
    }
}
