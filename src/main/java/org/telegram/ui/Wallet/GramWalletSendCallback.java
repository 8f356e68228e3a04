/*
 * Stores everything a pending transfer needs and then passes it on. When the sendTransfer step
 * reports back, run forwards all ten stored fields together with the prepared request, the
 * outgoing comment and the error to GramWallet.onTransferPrepared. The callback keeps no state of
 * its own beyond these final fields, which are fixed at construction.
 */
package org.telegram.ui.Wallet;

import org.telegram.messenger.MessageObject;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_wallet;

public final class GramWalletSendCallback implements Utilities.Callback3<TL_wallet.sendTransfer, String, String> {
    public final GramWallet wallet;
    public final Runnable refreshState;
    public final SendMessagesHelper helper;
    public final MessageObject local;
    public final TL_wallet.walletTransaction transaction;
    public final String comment;
    public final GramWallet.TransactionsList list;
    public final long date;
    public final TLRPC.User user;
    public final GramWallet.PreparedMessage message;

    /**
     * Every field is assigned once here and never changed afterwards, so each later call to run
     * forwards the same captured transfer context.
     */
    public GramWalletSendCallback(GramWallet wallet, Runnable refreshState, SendMessagesHelper helper, MessageObject local, TL_wallet.walletTransaction transaction, String comment, GramWallet.TransactionsList list, long date, TLRPC.User user, GramWallet.PreparedMessage message) {
        this.wallet = wallet;
        this.refreshState = refreshState;
        this.helper = helper;
        this.local = local;
        this.transaction = transaction;
        this.comment = comment;
        this.list = list;
        this.date = date;
        this.user = user;
        this.message = message;
    }

    /**
     * Passes the stored fields in their declared order, followed by the three callback arguments,
     * so the order of onTransferPrepared's parameters must match this list.
     */
    @Override
    public final void run(TL_wallet.sendTransfer req, String outComment, String error) {
        GramWallet.onTransferPrepared(
                this.wallet,
                this.refreshState,
                this.helper,
                this.local,
                this.transaction,
                this.comment,
                this.list,
                this.date,
                this.user,
                this.message,
                req,
                outComment,
                error);
    }
}
