package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

/**
 * Dialog ids: a user's dialog has the user's id; a chat's or channel's has minus its id.
 */
public class DialogObject {

    public static long getPeerDialogId(TLRPC.Peer peer) {
        if (peer == null) {
            return 0;
        }
        if (peer.user_id != 0) {
            return peer.user_id;
        }
        return -(peer.chat_id != 0 ? peer.chat_id : peer.channel_id);
    }

    public static boolean isUserDialog(long dialogId) {
        return dialogId > 0;
    }

    /** Secret chats have their own dialog ids: bit 62 set, positive. */
    public static boolean isEncryptedDialog(long dialogId) {
        return dialogId > 0 && (dialogId & 0x4000000000000000L) != 0;
    }

    public static boolean isChatDialog(long dialogId) {
        return dialogId < 0;
    }

    /** The full name of the dialog's user, or the chat's title. */
    public static String getName(int currentAccount, long dialogId) {
        MessagesController controller = MessagesController.getInstance(currentAccount);
        if (isUserDialog(dialogId)) {
            return UserObject.getUserName(controller.getUser(dialogId));
        }
        TLRPC.Chat chat = controller.getChat(-dialogId);
        return chat != null ? chat.title : "";
    }

    /** The first name of the dialog's user, or the chat's title. */
    public static String getShortName(int currentAccount, long dialogId) {
        MessagesController controller = MessagesController.getInstance(currentAccount);
        if (isUserDialog(dialogId)) {
            return UserObject.getForcedFirstName(controller.getUser(dialogId));
        }
        TLRPC.Chat chat = controller.getChat(-dialogId);
        return chat != null ? chat.title : "";
    }
}
