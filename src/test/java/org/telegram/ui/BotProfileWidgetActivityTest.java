/*
 * Drives the bot profile widget page end to end under LaunchActivity. It opens the page from a
 * chat's header avatar, starts the bot, stops it from the overflow menu with a confirmation
 * dialog, and runs WidgetConformanceActivity in process. Views are found by their visible text
 * with find, starting from the decor view that openFromChatHeader stores in root. click climbs to
 * a parent that has a click listener, and waitFor polls the main looper until its condition yields
 * a value. The bot's state is checked in MessagesController for account 0 through the dialog's
 * last message and blockePeers.
 */
package org.telegram.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.telegram.messenger.MainLooperWait.waitFor;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.SimpleTextView;

@RunWith(RobolectricTestRunner.class)
public class BotProfileWidgetActivityTest {

    /**
     * Reads a label from a TextView's text, a SimpleTextView's text or the content description,
     * and returns the first visible view whose label equals text. Children are searched from last
     * to first, so views added later win. A view that is not VISIBLE cuts off its whole subtree.
     */
    private static View find(View view, String text) {
        CharSequence label = view instanceof TextView ? ((TextView) view).getText()
                : view instanceof SimpleTextView ? ((SimpleTextView) view).getText() : view.getContentDescription();
        if (view.getVisibility() == View.VISIBLE && label != null && label.toString().equals(text)) {
            return view;
        }
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Starts at -1 for a view that is not a ViewGroup, so the loop body never runs and no cast
        // happens.
        for (int i = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Shared by the helpers and tests. Set by openFromChatHeader and read by the tests that open
     * the page that way.
     */
    private static View root;

    /** Clicks the view or the nearest parent that takes clicks. */
    private static void click(View view) {
        // Stops at the top view when no parent listens, and performs the click there.
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static BotProfileWidgetActivity openFromChatHeader() throws InterruptedException {
        // The decor view covers the whole window, so later searches reach the page, its menus and
        // its overlays.
        root = Robolectric.buildActivity(LaunchActivity.class).setup().get().getWindow().getDecorView();
        ChatActivity chat = ChatActivity.of(1010);
        LaunchActivity.getLastFragment().presentFragment(chat);
        // the chat loads the bot's full info, with its profile widget
        waitFor(() -> chat.getAvatarContainer() != null && MessagesController.getInstance(0).getUserFull(1010) != null);
        // Clicking the avatar container in the chat header opens the widget page as the new last
        // fragment.
        chat.getAvatarContainer().performClick();
        assertTrue(LaunchActivity.getLastFragment() instanceof BotProfileWidgetActivity);
        return (BotProfileWidgetActivity) LaunchActivity.getLastFragment();
    }

    @Test
    public void chatHeaderOpensTheWidgetPageWhoseStartRestartsTheBotWithStart() throws InterruptedException {
        BotProfileWidgetActivity page = openFromChatHeader();
        // the stand-in's Weather Bot was stopped: the page offers Start
        click(waitFor(() -> find(root, "Start")));
        // Waits until the dialog's last message is "/start", the message the Start button sends.
        MessageObject last = waitFor(() -> {
            MessageObject m = MessagesController.getInstance(0).dialogMessage.get(1010L);
            return m != null && "/start".contentEquals(m.messageText) ? m : null;
        });
        assertNotNull(last);
        // A negative indexOfKey means 1010 is not among the blocked peers, so starting also
        // unblocked the bot.
        assertTrue(MessagesController.getInstance(0).blockePeers.indexOfKey(1010) < 0);
        assertNotNull(waitFor(() -> find(root, "Open Chat")));
    }

    @Test
    public void stopBotFromTheMenuAsksThenStopsTheBot() throws InterruptedException {
        BotProfileWidgetActivity page = openFromChatHeader();
        click(waitFor(() -> find(root, "Start")));
        waitFor(() -> find(root, "Open Chat"));
        // The overflow button is found by its content description "More options".
        click(waitFor(() -> find(root, "More options")));
        // The sub-menu opens in the page's menu overlay, so the search starts there, not at root.
        View stop = waitFor(() -> find(page.getMenuOverlay(), "Stop Bot"));
        ((View) stop.getParent()).performClick();
        // The overlay closes without animation so the dialog becomes the latest window.
        page.getMenuOverlay().close(false);
        // Polls until the latest dialog is an AlertDialog, then returns it.
        AlertDialog dialog = waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof AlertDialog ? (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog() : null);
        assertNotNull(find(dialog.getWindow().getDecorView(), "Stop Weather Bot and delete its chat?"));
        // Confirming stops the bot. The result is checked through blocked peers and the fragment
        // on top.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the page closes with the chat below it, and the chats list stops the bot on the server
        assertTrue(waitFor(() -> MessagesController.getInstance(0).blockePeers.indexOfKey(1010) >= 0));
        assertTrue(LaunchActivity.getLastFragment() instanceof MainTabsActivity);
    }

    @Test
    public void conformanceScreenFromItsIntentPassesThePageOfStubs() throws InterruptedException {
        Robolectric.buildActivity(LaunchActivity.class).setup();
        // as `am start -n .../org.telegram.ui.WidgetConformanceActivity --ez inProcess true` in the debug build
        WidgetConformanceActivity screen = Robolectric.buildActivity(WidgetConformanceActivity.class, new Intent().putExtra("inProcess", true)).setup().get();
        ViewGroup content = screen.findViewById(android.R.id.content);
        // The log is the first child, three levels down, of the activity's content frame.
        TextView log = (TextView) ((ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getChildAt(0);
        // The longer limit is for the whole check run, which finishes when "done · " appears in
        // the log.
        assertNotNull(waitFor(() -> log.getText().toString().contains("done · ") ? log : null, 20000));
        assertTrue(log.getText().toString(), log.getText().toString().contains("PASS text-and-data · done · pass 3"));
        assertTrue(log.getText().toString().contains("1 passed · 0 failed"));
    }
}
