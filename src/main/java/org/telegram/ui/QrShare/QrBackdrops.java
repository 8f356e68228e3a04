package org.telegram.ui.QrShare;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.Vector;

import java.util.ArrayList;
import java.util.List;

/** The account's QR backdrop options from the server: the last list received, and its reload. */
final class QrBackdrops {

    private static final QrBackdrops[] instances = new QrBackdrops[UserConfig.MAX_ACCOUNT_COUNT];

    private final int account;
    private List<TLRPC.TL_shareThemeBackdropOption> list;
    private boolean loading;
    private final ArrayList<Runnable> waiting = new ArrayList<>();

    private QrBackdrops(int account) {
        this.account = account;
    }

    static QrBackdrops get(int account) {
        if (instances[account] == null) instances[account] = new QrBackdrops(account);
        return instances[account];
    }

    /** The last list received, or null before the first. */
    List<TLRPC.TL_shareThemeBackdropOption> getList() {
        return list;
    }

    /** Asks the server for the list; onLoaded runs on the UI thread once it is answered. */
    void load(Runnable onLoaded) {
        if (onLoaded != null) waiting.add(onLoaded);
        if (loading) return;
        loading = true;
        ConnectionsManager.getInstance(account).sendRequest(new TLRPC.TL_messages_getShareThemeBackdrops(), (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            loading = false;
            if (response instanceof Vector) {
                ArrayList<TLRPC.TL_shareThemeBackdropOption> received = new ArrayList<>();
                for (Object o : ((Vector<?>) response).objects) {
                    if (o instanceof TLRPC.TL_shareThemeBackdropOption) received.add((TLRPC.TL_shareThemeBackdropOption) o);
                }
                list = received;
            }
            ArrayList<Runnable> callbacks = new ArrayList<>(waiting);
            waiting.clear();
            for (Runnable callback : callbacks) callback.run();
        }));
    }
}
