/*
 * Drives the chat screen through its real view tree under Robolectric. Each test launches
 * LaunchActivity, finds views by their visible text or content description, and taps them with
 * synthetic touch events. It then checks what the chat list, the chat history and the input field
 * show. Every tap ends by settling, which alternates short real sleeps with main-looper idling, so
 * replies made on another thread are delivered before the next assertion. The root field holds the
 * decor view of the activity launched last; find, tap and type all act on it, so a launch must
 * come before them.
 */
package org.telegram.ui;

import static org.telegram.messenger.MainLooperWait.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class ChatActivityTest {

    /**
     * Decor view of the activity launched last in the current test; openChat and the list test
     * reassign it, and every helper reads it.
     */
    private View root;

    /**
     * Depth-first search for the first shown view whose label contains text, returning null when
     * nothing matches. A TextView with non-empty text is matched on that text; any other view is
     * matched on its content description.
     */
    private static View find(View view, String text) {
        // isShown is false when this view or any ancestor is hidden, so a hidden view's whole
        // subtree is skipped.
        if (!view.isShown()) {
            return null;
        }
        CharSequence label = view instanceof TextView && ((TextView) view).getText().length() > 0 ? ((TextView) view).getText() : view.getContentDescription();
        if (label != null && label.toString().contains(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            // Reverse order: the last child is drawn above its siblings, so among overlapping
            // matches the one a finger would hit is returned.
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // The stand-in server answers on its own thread.

    private void tap(String text) throws InterruptedException {
        // Waits for the label to appear, since screens fill in as replies arrive; the assertion
        // message names the missing label.
        View view = waitFor(() -> find(root, text));
        assertNotNull(text, view);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Centre of the view in window coordinates: a 100×40 view at (20, 300) is hit at (70,
        // 320). The decor view fills the window, so these coordinates also suit its
        // dispatchTouchEvent.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart and sharing down time t, form a click
        // rather than a long press.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /**
     * Ten rounds, each a 10 ms real sleep followed by 50 ms of main-looper time. That gives about
     * 100 ms of wall time for the other thread and 500 ms of posted work and delays on the main
     * thread.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
    }

    /**
     * Appends to whatever view holds focus, so a chat's input field must be focused; text already
     * there is kept.
     */
    private void type(String text) {
        ((EditText) root.findFocus()).getText().append(text);
    }

    /**
     * Launches the app fresh, opens the chat whose list row shows name, and returns the fragment
     * on top of the stack afterwards.
     */
    private ChatActivity openChat(String name) throws InterruptedException {
        root = Robolectric.buildActivity(LaunchActivity.class).setup().get().getWindow().getDecorView();
        tap(name);
        return (ChatActivity) LaunchActivity.getLastFragment();
    }

    @Test
    public void chatOpensFromTheListShowsHistoryAndSends() throws Exception {
        ChatActivity chat = openChat("Hiking Club");
        assertEquals(-2001, chat.getDialogId());
        assertEquals("Hiking Club", chat.getActionBar().getTitle());
        assertNotNull(waitFor(() -> find(root, "Me too, I'll bring the map.")));

        type("Hello trail");
        tap("Send");
        // The sent text shows in the chat's own view, and the field is emptied after sending.
        assertNotNull(waitFor(() -> find(chat.getFragmentView(), "Hello trail")));
        assertEquals("", ((EditText) root.findFocus()).getText().toString());

        // Back on the list the chat's last message is the new one; reopened, the server's history has it.
        chat.finishFragment(false);
        assertNotNull(waitFor(() -> find(root, "Hello trail")));
        tap("Hiking Club");
        ChatActivity reopened = (ChatActivity) LaunchActivity.getLastFragment();
        // Reopening builds a new fragment instead of reusing the finished one, so the history
        // checked next comes from a fresh load.
        assertTrue(reopened != chat);
        assertNotNull(waitFor(() -> find(reopened.getFragmentView(), "Hello trail")));
    }

    @Test
    public void theListShowsEachChatsNewestMessage() throws Exception {
        root = Robolectric.buildActivity(LaunchActivity.class).setup().get().getWindow().getDecorView();
        // City News's newest is a feed post, stored before the data file's older messages
        View row = (View) waitFor(() -> find(root, "City News")).getParent().getParent();
        // The row is the grandparent of the title label, so this search looks only inside that
        // chat's row and not at other rows' previews.
        assertNotNull(find(row, "Snow is expected on Thursday"));
    }

    @Test
    public void theFieldTakesTheRowsRestAndSendTakesTheRecordButtonsPlaceOnceThereIsText() throws Exception {
        openChat("Dana Reyes");
        // openChat leaves the input field focused, so findFocus returns it.
        EditText field = (EditText) root.findFocus();
        // empty: the hint fits on one line, and there is nothing to send
        assertTrue(field.getWidth() - field.getTotalPaddingLeft() - field.getTotalPaddingRight() >= field.getPaint().measureText(field.getHint().toString()));
        // While the field is empty, the record button holds the slot that Send takes later.
        assertNull(find(root, "Send"));
        assertNotNull(find(root, "Record voice message"));

        type("This sentence is typed to see that the field uses the width of its row");
        // Runs the main looper so any posted or animated button swap completes before the checks.
        settle();
        assertNotNull(find(root, "Send"));
        assertNull(find(root, "Record voice message"));
        // with no dictation running, the text starts at the bubble's left, not after the cancel bin's slot
        assertTrue(field.getLeft() + field.getTotalPaddingLeft() < ((ViewGroup) field.getParent()).getChildAt(0).getRight());
    }

    @Test
    public void blankFieldSendsNothing() throws Exception {
        ChatActivity chat = openChat("Dana Reyes");
        assertNotNull(waitFor(() -> find(root, "Great, see you there!")));

        // Three spaces only, so the text is blank once whitespace is ignored.
        type("   ");
        tap("Send");
        settle();

        // The blank text stays in the field, instead of being cleared as a sent message is.
        assertEquals("   ", ((EditText) root.findFocus()).getText().toString());
        // Counts the children two levels above a known message, checking that no row was added for
        // the blank text.
        assertEquals(5, ((ViewGroup) find(chat.getFragmentView(), "Great, see you there!").getParent().getParent()).getChildCount());
    }

    @Test
    public void postingInABroadcastChannelShowsTheRefusal() throws Exception {
        ChatActivity chat = openChat("City News");
        // Waits for the history so the field and Send are in place before typing.
        assertNotNull(waitFor(() -> find(root, "Snow is expected on Thursday")));

        type("Can I post?");
        tap("Send");
        // The server's refusal shows as its error code text, and the refused text never reaches
        // the history.
        assertNotNull(waitFor(() -> find(root, "CHAT_WRITE_FORBIDDEN")));
        assertNull(find(chat.getFragmentView(), "Can I post?"));
    }

    @Test
    public void alwaysUseAiWithAToneSendsTheTextRestyled() throws Exception {
        // in Sam's chat, whose round video's texture the menu's glass captures
        ChatActivity chat = openChat("Sam Okafor");
        assertNotNull(waitFor(() -> find(root, "Deal. Here is the lake at the top.")));

        tap("Always use AI");
        // the menu grows out of the button in the screen's menu overlay
        View tone = waitFor(() -> chat.getMenuOverlay().isOpened() ? find(chat.getMenuOverlay(), "Pirate") : null);
        // drawn, as a phone draws each frame: the menu's glass then captures the chat under it, the round video too
        root.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        // Settling after the draw lets work posted by the capture run before a tone is picked.
        settle();
        while (!tone.hasOnClickListeners()) tone = (View) tone.getParent();
        // The loop above climbs from the tone's label to the first ancestor with a click listener
        // (the label itself if it has one); performClick then skips touch dispatch.
        tone.performClick();
        settle();

        type("hello my friend");
        // The view labelled Send is the AI compose subclass, whose fx tracks the restyling.
        ChatAiCompose.SendButton send = (ChatAiCompose.SendButton) find(root, "Send");
        send.performClick();
        // Right after the click the restyling is still running, so sending does not finish inside
        // the click.
        assertTrue(send.fx.isBusy());
        assertNotNull(waitFor(() -> find(chat.getFragmentView(), "ahoy me matey, arr!")));
        assertFalse(send.fx.isBusy());
        // Only the restyled text is sent; the typed original never appears in the history.
        assertNull(find(chat.getFragmentView(), "hello my friend"));
        // Passes null for this dialog's AI setting; it sits after the assertions, so it is skipped
        // when one of them fails.
        org.telegram.ui.Components.AiAlways.set(0, chat.getDialogId(), null);
    }
}
