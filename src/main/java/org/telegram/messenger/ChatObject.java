package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

/**
 * What kind of chat a chat is, and what the account may do in it.
 */
public class ChatObject {

    /** The chat's name colour: one of the 7 built-in colours, picked by its id. */
    public static int getColorId(TLRPC.Chat chat) {
        return chat == null ? 0 : (int) Math.abs(chat.id % 7);
    }

    public static boolean isChannel(TLRPC.Chat chat) {
        return chat instanceof TLRPC.TL_channel;
    }

    /** A broadcast channel, as opposed to a group. */
    public static boolean isChannelAndNotMegaGroup(TLRPC.Chat chat) {
        return isChannel(chat) && !chat.megagroup;
    }

    /** In a broadcast channel only its creator posts; anyone writes in a group. */
    public static boolean canWriteToChat(TLRPC.Chat chat) {
        return chat != null && (!isChannelAndNotMegaGroup(chat) || chat.creator);
    }

    /** Chats carry no public username in this schema, so a chat's QR shows its title. */
    public static String getPublicUsername(TLRPC.Chat chat) {
        return null;
    }

    public static boolean canChangeChatInfo(TLRPC.Chat chat) {
        return chat != null && chat.creator;
    }
}
