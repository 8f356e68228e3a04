/*
 * Asks the user to confirm reporting a chat as spam, then sends a messages.reportSpam request with
 * the dialog's input peer. The thank-you bulletin shows only when the request comes back without
 * an error and a bulletin factory was passed in.
 */
package org.telegram.ui;

import android.content.Context;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.Components.BulletinFactory;

/** Reporting a chat: asks, sends the report (messages.reportSpam) and thanks with a bulletin. */
public class ReportBottomSheet {

    public static void openChat(int currentAccount, Context context, BulletinFactory bulletinFactory, long dialogId) {
        // A null context returns before any dialog or request, so nothing is reported.
        if (context == null) return;
        new AlertDialog.Builder(context)
            .setTitle(LocaleController.getString(R.string.ReportBot))
            .setMessage(LocaleController.getString(R.string.ReportChatSpamText))
            .setPositiveButton(LocaleController.getString(R.string.ReportChat), (dialog, which) -> {
                TLRPC.TL_messages_reportSpam req = new TLRPC.TL_messages_reportSpam();
                req.peer = MessagesController.getInstance(currentAccount).getInputPeer(dialogId);
                // The reply is moved onto the UI thread before the bulletin is touched. An error
                // or a null factory shows nothing at all: there is no retry and no error message.
                ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
                    if (error == null && bulletinFactory != null) {
                        bulletinFactory.createSimpleBulletin(R.raw.contact_check, LocaleController.getString(R.string.ReportChatSent)).show();
                    }
                }));
            })
            .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
            .show();
    }
}
