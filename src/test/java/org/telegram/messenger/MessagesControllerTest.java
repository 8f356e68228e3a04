/*
 * Drives the account-0 MessagesController end to end under Robolectric, watching
 * NotificationCenter posts and polling until the expected ones arrive. Each test registers its
 * observers first, then starts a load or send, then waits. waitFor drains the main looper, where
 * the posts are delivered, and fails if the condition never holds. The tests rely on a dialog with
 * user 1002, a channel -3001 the user cannot write to, signed-in user 1001 named "Alex", and a
 * server app config.
 */
package org.telegram.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MessagesControllerTest {

    /**
     * Polls up to 500 times, sleeping 10 ms and then running every queued main-looper task, so it
     * waits about five seconds at most; the final assert turns a timeout into a test failure.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Counts dialogsNeedReload posts through a one-element array, since the lambda cannot assign a
     * local, and returns once at least one post has arrived.
     */
    private static void loadDialogs(MessagesController controller) throws InterruptedException {
        int[] loaded = new int[1];
        NotificationCenter.getInstance(0).addObserver((id, account, args) -> loaded[0]++, NotificationCenter.dialogsNeedReload);
        controller.loadDialogs(20);
        waitFor(() -> loaded[0] > 0);
    }

    @Test
    public void sentMessageComesBackInTheHistory() throws Exception {
        MessagesController controller = MessagesController.getInstance(0);
        ArrayList<Object[]> posts = new ArrayList<>();
        NotificationCenter center = NotificationCenter.getInstance(0);
        // Both observers append the post's args to one list, so its size tracks progress: one
        // entry after the send, two after the history load.
        center.addObserver((id, account, args) -> posts.add(args), NotificationCenter.didReceiveNewMessages);
        center.addObserver((id, account, args) -> posts.add(args), NotificationCenter.messagesDidLoad);
        loadDialogs(controller);

        // A message of only spaces is refused with false and adds no post, which the wait for
        // exactly one post below depends on.
        assertFalse(controller.sendMessage("   ", 1002));
        assertTrue(controller.sendMessage("On my way", 1002));
        waitFor(() -> posts.size() == 1);
        controller.loadMessages(1002, 2, 0, 7);
        waitFor(() -> posts.size() == 2);

        // The second post is messagesDidLoad, whose args[1] holds the loaded messages, newest
        // first: the sent text ahead of the dialog's earlier reply.
        @SuppressWarnings("unchecked")
        ArrayList<MessageObject> history = (ArrayList<MessageObject>) posts.get(1)[1];
        assertEquals(2, history.size());
        assertEquals("On my way", history.get(0).messageText);
        assertTrue(history.get(0).isOutOwner());
        assertEquals("Great, see you there!", history.get(1).messageText);
        // Sending also moved the dialog's top_message to the new message's id.
        assertEquals(history.get(0).getId(), controller.getDialog(1002).top_message);
    }

    @Test
    public void sendingToAChannelTheUserCannotPostInIsRefused() throws Exception {
        MessagesController controller = MessagesController.getInstance(0);
        TLRPC.TL_error[] error = new TLRPC.TL_error[1];
        // args[1] of messageSendError carries the server's TL_error.
        NotificationCenter.getInstance(0).addObserver((id, account, args) -> error[0] = (TLRPC.TL_error) args[1], NotificationCenter.messageSendError);
        loadDialogs(controller);

        // The return value is not checked; only the error posted afterwards is.
        controller.sendMessage("Hello", -3001);
        waitFor(() -> error[0] != null);

        assertEquals(403, error[0].code);
        assertEquals("CHAT_WRITE_FORBIDDEN", error[0].text);
    }

    @Test
    public void signedInUserComesFromTheServerAndIsKept() throws Exception {
        int[] updated = new int[1];
        NotificationCenter.getInstance(0).addObserver((id, account, args) -> updated[0]++, NotificationCenter.updateInterfaces);
        MessagesController.getInstance(0).loadCurrentUser();
        waitFor(() -> updated[0] > 0);
        assertEquals(1001, UserConfig.getInstance(0).getClientUserId());

        // A fresh UserConfig reading back from storage shows that loadCurrentUser saved the user,
        // not only kept it in memory.
        UserConfig stored = new UserConfig(0);
        stored.loadConfig();
        assertTrue(stored.isClientActivated());
        assertEquals("Alex", stored.getCurrentUser().first_name);
    }

    @Test
    public void serverAppConfigReachesTheTypedKeys() throws Exception {
        MessagesController controller = MessagesController.getInstance(0);
        controller.loadAppConfig();
        // The test treats a nonzero hash as the sign that the server config has been applied.
        waitFor(() -> controller.config.getHash() != 0);

        // Each typed key yields the server value in its own type: int, boolean, double and long
        // nanos.
        assertEquals(2048, controller.config.quoteLengthMax.get());
        assertEquals(15, controller.config.groupCallDredLoss.get());
        assertTrue(controller.config.groupCallDredReceiveKillswitch.get());
        assertEquals(3.25, controller.config.tonUsdRate.get(), 0);
        assertEquals(50_000_000L, controller.config.walletTransferMinNanos.get());
        // Absent from the server's config: keeps its default.
        assertEquals(6, AppGlobalConfig.getInstance(0).widgetsProcesses.get());
    }
}
