package org.telegram.messenger.browser;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.telegram.messenger.FileLog;

/** Opens links outside the app, in the browser (or the app) the system picks for them. */
public class Browser {

    /** First path segments of internal links that name a service, not a username. */
    private static final java.util.Set<String> RESERVED_PATHS = new java.util.HashSet<>(java.util.Arrays.asList(
            "joinchat", "addstickers", "addemoji", "share", "msg", "login", "proxy", "socks", "setlanguage",
            "addtheme", "confirmphone", "invoice", "contact", "boost", "giftcode", "addlist"));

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

    /** A link the app opens itself: a tg: link or one of the messenger's own link hosts; forceBrowser is not used here. */
    public static boolean isInternalUrl(String url, boolean[] forceBrowser) {
        Uri uri = url != null ? Uri.parse(url) : null;
        if (uri == null || uri.getScheme() == null) {
            return false;
        }
        String host = uri.getHost() != null ? uri.getHost().toLowerCase() : "";
        return "tg".equalsIgnoreCase(uri.getScheme()) || ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) && (host.equals("t.me") || host.equals("telegram.me") || host.equals("telegram.dog"));
    }

    /** The link without the query parameters that carry a web login token. */
    public static Uri withoutWebAuthTokens(Uri uri) {
        if (uri == null || uri.isOpaque() || uri.getQuery() == null) {
            return uri;
        }
        Uri.Builder builder = uri.buildUpon().clearQuery();
        for (String name : uri.getQueryParameterNames()) {
            if (!name.toLowerCase().contains("token")) {
                for (String value : uri.getQueryParameters(name)) {
                    builder.appendQueryParameter(name, value);
                }
            }
        }
        return builder.build();
    }

    public static void openUrl(Context context, String url) {
        openUrl(context, url, true, true);
    }

    /** {@code allowCustom} and {@code tryTelegraph} choose in-app viewers, which this app does not have. */
    public static void openUrl(Context context, String url, boolean allowCustom, boolean tryTelegraph) {
        if (context == null || url == null) {
            return;
        }
        // a link to a public username opens that peer's profile in the app
        String username = extractUsername(url);
        org.telegram.ui.ActionBar.BaseFragment fragment = org.telegram.ui.LaunchActivity.getLastFragment();
        if (username != null && fragment != null) {
            org.telegram.messenger.MessagesController.getInstance(fragment.getCurrentAccount()).getUserNameResolver().resolve(username, peerId -> {
                if (peerId != null) {
                    fragment.presentFragment(org.telegram.ui.ProfileActivity.of(peerId));
                } else {
                    org.telegram.ui.Components.BulletinFactory.global().createErrorBulletin(org.telegram.messenger.LocaleController.getString(org.telegram.messenger.R.string.NoUsernameFound)).show();
                }
            });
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

    /** The public username an internal link points at (tg://resolve?domain=NAME or https://HOST/NAME), or null. */
    public static String extractUsername(String url) {
        if (!isInternalUrl(url, null)) {
            return null;
        }
        Uri uri = Uri.parse(url.trim());
        String name;
        if ("tg".equalsIgnoreCase(uri.getScheme())) {
            name = "resolve".equals(uri.getHost()) ? uri.getQueryParameter("domain") : null;
        } else {
            java.util.List<String> path = uri.getPathSegments();
            name = path.isEmpty() || RESERVED_PATHS.contains(path.get(0).toLowerCase()) ? null : path.get(0);
        }
        return name != null && name.matches("[A-Za-z][A-Za-z0-9_]{3,31}") ? name : null;
    }
}
