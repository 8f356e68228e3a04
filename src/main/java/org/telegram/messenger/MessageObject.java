package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

/**
 * A message as the app shows it: the server's {@link TLRPC.Message} and the text made from it.
 */
public class MessageObject {

    public int currentAccount;
    public TLRPC.Message messageOwner;
    public CharSequence messageText;

    public MessageObject(int accountNum, TLRPC.Message message) {
        currentAccount = accountNum;
        messageOwner = message;
        messageText = message.message != null ? message.message : "";
    }

    /** The dialog the message belongs to: the peer it was sent in. */
    public static long getDialogId(TLRPC.Message message) {
        return DialogObject.getPeerDialogId(message.peer_id);
    }

    public long getDialogId() {
        return getDialogId(messageOwner);
    }

    public int getId() {
        return messageOwner.id;
    }

    /** Sent by this account. */
    public boolean isOut() {
        return messageOwner.out;
    }

    /** Sent by this account's user itself (not a post it made as a channel). */
    public boolean isOutOwner() {
        return messageOwner.out && (messageOwner.from_id == null || messageOwner.from_id.user_id == UserConfig.getInstance(currentAccount).getClientUserId());
    }

    /** The sender: a user id, or minus the chat's id for a post in the chat's own name. */
    public long getFromChatId() {
        return DialogObject.getPeerDialogId(messageOwner.from_id != null ? messageOwner.from_id : messageOwner.peer_id);
    }
}
