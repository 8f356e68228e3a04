package org.telegram.ui.bots;

import org.telegram.messenger.SendMessagesHelper;

/** A bot's attached web content; here, its privacy policy. */
public class BotWebViewAttachedSheet {

    /** Asks the bot for its privacy policy: the bot answers the /privacy command in its chat. */
    public static void openPrivacy(int currentAccount, long botId) {
        SendMessagesHelper.getInstance(currentAccount).sendMessage(SendMessagesHelper.SendMessageParams.of("/privacy", botId, null, null, null, false, null, null, null, true, 0, 0, null, false));
    }
}
