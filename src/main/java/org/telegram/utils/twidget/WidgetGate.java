/*
 * Decides whether a widget may perform privileged actions, send requests, call the wallet or
 * trigger haptics, using manifest flags and recent user presses. Permissions come from the
 * manifest once: preview disables querying, and both background queries and the wallet require
 * querying. Each press can be spent once within 10 seconds. Only one request or wallet call may be
 * in flight until answered is called. A request that used a press and was answered successfully
 * opens a one-time 10-second window for a wallet call without a new press. The instance methods
 * are synchronized because they share this state; the static checks only validate lengths and link
 * form.
 */
package org.telegram.utils.twidget;

import android.os.SystemClock;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class WidgetGate {
    static final int MAX_STORAGE_COMMIT = 96 * 1024 + 64;
    static final int MAX_WALLET_CALL = 256 * 1024;
    static final int MAX_REQUEST_DATA = 64;
    static final int MAX_COPY_TEXT = 256;
    static final int MAX_LINK = 256;
    static final long PRESS_MS = 10_000L;
    static final long BACKGROUND_MS = 1_000L;
    static final int HAPTICS_PER_SECOND = 10;
    private static final String[] TELEGRAM_HOSTS = {"t.me", "telegram.me", "telegram.dog"};

    private final boolean canQuery;
    private final boolean backgroundQuery;
    private final boolean wallet;
    private int presses;
    private int usedPress;
    /**
     * Timestamps start far in the past so that now minus them cannot overflow and always exceeds
     * every window.
     */
    private long lastPress = Long.MIN_VALUE / 2;
    private long lastBackground = Long.MIN_VALUE / 2;
    private long grantAt = Long.MIN_VALUE / 2;
    /**
     * A ring of the last ten accepted haptic times; the slot at nextHaptic holds the oldest one,
     * or 0 before ten have been accepted.
     */
    private final long[] haptics = new long[HAPTICS_PER_SECOND];
    private int nextHaptic;
    private boolean requestInFlight;
    private boolean granting;

    WidgetGate(JSONObject manifest) {
        boolean preview = manifest != null && manifest.optBoolean("preview");
        canQuery = manifest != null && !preview && manifest.optBoolean("canQuery");
        backgroundQuery = canQuery && manifest.optBoolean("backgroundQuery");
        wallet = canQuery && manifest.has("wallet") && !manifest.isNull("wallet");
    }

    synchronized void press() {
        presses++;
        lastPress = SystemClock.elapsedRealtime();
    }

    private boolean pressAvailable(long now) {
        // Presses are available only when some press has not been spent yet and the latest press
        // is at most 10 seconds old. Spending sets usedPress to presses, which uses up all pending
        // presses at once.
        return usedPress < presses && now - lastPress <= PRESS_MS;
    }

    synchronized boolean privileged(boolean shown) {
        long now = SystemClock.elapsedRealtime();
        if (!shown || !pressAvailable(now)) {
            return false;
        }
        usedPress = presses;
        return true;
    }

    synchronized boolean request(String data, boolean paid, boolean shown) {
        // Data is limited to 64 UTF-8 bytes, not characters.
        if (
            !canQuery ||
            requestInFlight ||
            data == null ||
            data.getBytes(StandardCharsets.UTF_8).length > MAX_REQUEST_DATA ||
            (paid && !wallet)
        ) {
            return false;
        }
        long now = SystemClock.elapsedRealtime();
        // A visible widget with a fresh press spends it and marks the request as granting.
        // Otherwise, only non-paid background requests are allowed, at most one per second; for
        // example, a request 600 ms after the last one is refused.
        if (shown && pressAvailable(now)) {
            usedPress = presses;
            grantAt = Long.MIN_VALUE / 2;
            granting = true;
        } else if (!backgroundQuery || paid || now - lastBackground < BACKGROUND_MS) {
            return false;
        } else {
            lastBackground = now;
        }
        requestInFlight = true;
        return true;
    }

    synchronized boolean walletCall(String data, boolean shown) {
        if (
            !wallet ||
            requestInFlight ||
            data == null ||
            data.length() > MAX_WALLET_CALL ||
            !shown
        ) {
            return false;
        }
        long now = SystemClock.elapsedRealtime();
        if (pressAvailable(now)) {
            usedPress = presses;
        } else if (now - grantAt > PRESS_MS) {
            return false;
        }
        grantAt = Long.MIN_VALUE / 2;
        granting = true;
        requestInFlight = true;
        return true;
    }

    synchronized void answered(boolean ok) {
        // Only a successful answer to a granting call opens the wallet window; every answer frees
        // the in-flight slot.
        if (granting && ok) {
            grantAt = SystemClock.elapsedRealtime();
        }
        granting = false;
        requestInFlight = false;
    }

    synchronized boolean haptic(boolean allowed) {
        long now = SystemClock.elapsedRealtime();
        // Refused if the tenth-most-recent accepted haptic was less than a second ago, which caps
        // haptics at ten in any one-second span.
        if (!allowed || now - haptics[nextHaptic] < 1_000L) {
            return false;
        }
        haptics[nextHaptic] = now;
        nextHaptic = (nextHaptic + 1) % haptics.length;
        return true;
    }

    static boolean copyText(String text) {
        return text != null && text.length() <= MAX_COPY_TEXT;
    }

    static boolean storageCommit(String encoded) {
        return encoded != null && encoded.length() <= MAX_STORAGE_COMMIT;
    }

    static boolean link(String value, boolean telegram) {
        // Accepts only https URLs between 9 and 256 characters long, with the scheme matched
        // case-insensitively.
        if (
            value == null ||
            value.length() > MAX_LINK ||
            value.length() < 9 ||
            !value.regionMatches(true, 0, "https://", 0, 8)
        ) {
            return false;
        }
        int end = 8;
        // The authority runs up to the first '/', '?' or '#'. User info containing '@' is
        // rejected, and the host is the part before the first ':'.
        while (end < value.length() && "/?#".indexOf(value.charAt(end)) < 0) {
            ++end;
        }
        String authority = value.substring(8, end);
        if (authority.indexOf('@') >= 0) {
            return false;
        }
        int port = authority.indexOf(':');
        String host = port < 0 ? authority : authority.substring(0, port);
        if (host.isEmpty() || host.length() > 253) {
            return false;
        }
        // The -1 limit keeps empty labels, so "t.me." or "a..b" fails. Labels must be 1 to 63
        // lowercase letters, digits or hyphens, with no hyphen at either end; uppercase hosts are
        // refused.
        for (String label : host.split("\\.", -1)) {
            if (
                label.isEmpty() ||
                label.length() > 63 ||
                label.charAt(0) == '-' ||
                label.charAt(label.length() - 1) == '-'
            ) {
                return false;
            }
            for (int i = 0; i < label.length(); i++) {
                char c = label.charAt(i);
                if ((c < 'a' || c > 'z') && (c < '0' || c > '9') && c != '-') {
                    return false;
                }
            }
        }
        boolean telegramHost = false;
        for (String value2 : TELEGRAM_HOSTS) {
            telegramHost |= host.equals(value2) || host.endsWith("." + value2);
        }
        return telegramHost == telegram;
    }
}
