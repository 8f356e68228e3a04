package org.telegram.ui.Components;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;

/** Confirmation dialogs shown before changes that can't be undone. */
public class AlertsCreator {

    public interface BooleanCallback {
        void run(boolean param);
    }

    /**
     * Asks before deleting the chat with a user or a chat, or with {@code clear} before clearing
     * its history; for a bot with {@code blockBot}, deleting also stops the bot. On confirmation
     * {@code onProcess} gets true.
     */
    public static void createClearOrDeleteDialogAlert(BaseFragment fragment, boolean clear, TLRPC.Chat chat, TLRPC.User user, boolean secret,
                                                      boolean checkDeleteForAll, boolean canDeleteHistory, boolean blockBot, BooleanCallback onProcess) {
        if (fragment == null || fragment.getParentActivity() == null || user == null && chat == null) return;
        boolean stopBot = blockBot && user != null && user.bot;
        String name = user != null ? UserObject.getUserName(user) : chat.title;
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getParentActivity(), fragment.getResourceProvider());
        builder.setTitle(LocaleController.getString(stopBot ? R.string.BotProfileStopBot : clear ? R.string.ClearHistory : R.string.DeleteChat));
        builder.setMessage(LocaleController.formatString(stopBot ? R.string.AreYouSureStopBot : clear ? R.string.AreYouSureClearHistoryWithUser : R.string.AreYouSureDeleteThisChatWithUser, name));
        builder.setPositiveButton(LocaleController.getString(stopBot ? R.string.BotStop : clear ? R.string.ClearHistory : R.string.DeleteChat), (dialog, which) -> onProcess.run(true));
        builder.setNegativeButton(LocaleController.getString(R.string.Cancel), null);
        fragment.showDialog(builder.create());
    }
}
