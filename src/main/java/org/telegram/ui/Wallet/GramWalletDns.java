/*
 * Turns user-typed .ton domains into a canonical form and resolves them to wallet addresses
 * through a DNS records API request sent with ConnectionsManager. Call normalizeDomain first:
 * parseWalletAddress compares the record's domain to the requested string exactly, so an
 * unnormalized name such as "Foo.ton" can never match. resolve hands the JSON reply to
 * parseWalletAddress and gives the result to the caller on the UI thread.
 */
package org.telegram.ui.Wallet;

import android.net.Uri;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.tl.TL_toncenter;

final class GramWalletDns {
    private GramWalletDns() {
    }

    static String normalizeDomain(String value) {
        // Null or over-long input is rejected before any lowercasing or regex work.
        if (value == null || value.length() > 126) {
            return null;
        }
        String domain = value.toLowerCase(Locale.ROOT);
        // After lowercasing, "Pay.My-Shop.TON" becomes "pay.my-shop.ton" and passes, while ".ton",
        // "a..ton" and "a.ton.com" fail, because every label needs at least one allowed character
        // and the name must end in ".ton".
        if (!domain.matches("[a-z0-9_-]+(?:\\.[a-z0-9_-]+)*\\.ton")) {
            return null;
        }
        return domain;
    }

    static int resolve(int currentAccount, String domain, Utilities.Callback<String> callback) {
        TL_toncenter.performApiRequest request = new TL_toncenter.performApiRequest();
        request.endpoint = "/api/v3/dns/records";
        // Asking for up to two records lets parseWalletAddress notice a second match and return
        // null instead of picking one of them.
        request.query = "domain=" + Uri.encode(domain) + "&limit=2";
        return ConnectionsManager.getInstance(currentAccount).sendRequestTyped(request, AndroidUtilities::runOnUIThread, (response, error) -> {
            String address = null;
            if (error == null && response != null && response.response != null) {
                try {
                    JSONObject json = new JSONObject(response.response.data);
                    address = parseWalletAddress(domain, json);
                } catch (JSONException e) {
                    FileLog.e(e);
                }
            }
            // The callback runs on every path and receives null after a request error, an empty
            // reply, a JSON failure or a rejected record.
            callback.run(address);
        }, MessagesController.getInstance(currentAccount).webFileDatacenterId, 0);
    }

    static String parseWalletAddress(String requestedDomain, JSONObject json) throws JSONException {
        JSONArray records = json.optJSONArray("records");
        // Only a single unambiguous record is accepted, so both zero and two records give null.
        if (records == null || records.length() != 1) {
            return null;
        }
        JSONObject record = records.getJSONObject(0);
        // The record must name exactly the domain that was requested.
        if (!requestedDomain.equals(record.optString("domain"))) {
            return null;
        }
        // A missing dns_wallet field becomes an empty string, and the result is returned only if
        // WalletEngine2 accepts it as an address.
        String address = record.optString("dns_wallet", "");
        return WalletEngine2.isValidAddress(address) ? address : null;
    }
}
