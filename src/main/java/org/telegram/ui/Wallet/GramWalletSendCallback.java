package org.telegram.ui.Wallet;

import org.telegram.messenger.MessageObject;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_wallet;

/**
 * Holds the ten constructor values and, on run, passes them in the same order, followed by the
 * three callback arguments, to a GramWallet static method.
 */
public final /* synthetic */ class GramWalletSendCallback implements Utilities.Callback3 {
    public final /* synthetic */ GramWallet f$0;
    public final /* synthetic */ Runnable f$1;
    public final /* synthetic */ SendMessagesHelper f$2;
	public final /* synthetic */ MessageObject f$3;
	public final /* synthetic */ TL_wallet.walletTransaction f$4;
	public final /* synthetic */ String f$5;
    public final /* synthetic */ GramWallet.TransactionsList f$6;
	public final /* synthetic */ long f$7;
	public final /* synthetic */ TLRPC.User f$8;
    public final /* synthetic */ GramWallet.PreparedMessage f$9;

    public /* synthetic */ GramWalletSendCallback(GramWallet gramWallet, Runnable runnable, SendMessagesHelper sendMessagesHelper, MessageObject messageObject, TL_wallet.walletTransaction wallettransaction, String str, GramWallet.TransactionsList transactionsList, long timestamp, TLRPC.User user, GramWallet.PreparedMessage preparedMessage) {
        this.f$0 = gramWallet;
        this.f$1 = runnable;
        this.f$2 = sendMessagesHelper;
        this.f$3 = messageObject;
        this.f$4 = wallettransaction;
        this.f$5 = str;
        this.f$6 = transactionsList;
        this.f$7 = timestamp;
        this.f$8 = user;
        this.f$9 = preparedMessage;
    }

    @Override
    public final void run(Object obj, Object obj2, Object obj3) {
        GramWallet.$r8$lambda$AfkQQxBlJIt59QzpllFzVEBC780(
                this.f$0,
                this.f$1,
                this.f$2,
                this.f$3,
                this.f$4,
                this.f$5,
                this.f$6,
                this.f$7,
                this.f$8,
                this.f$9,
                (TL_wallet.sendTransfer) obj,
                (String) obj2,
                (String) obj3);
    }
}
