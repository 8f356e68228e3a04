/*
 * Checks that words selected in a rich message become the quote of a reply, cut to the server's
 * quote_length_max. The test opens a group chat and scrolls the rich message fully into view. It
 * long-presses one word and presses a second to select the span, then quotes it under a
 * 10-character limit. Finally it sends a reply and reads quote_text off the sent message. tearDown
 * restores the static Build.FINGERPRINT and the length limit, because both outlive a single test.
 */
package org.telegram.ui;

import static org.telegram.messenger.MainLooperWait.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Build;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.RichMessageLayout;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Cells.ChatMessageCell;
import org.telegram.ui.Cells.TextSelectionHelper;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class RichQuoteReplyTest {

    private View root;
    /**
     * Captured when the instance is created, before the test overwrites the static field, so
     * tearDown can put the real value back.
     */
    private final String fingerprint = Build.FINGERPRINT;

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.class, "FINGERPRINT", fingerprint);
        // Restores 1024 as the limit, so the 10 set in the test does not leak into later tests
        // sharing account 0's config.
        setQuoteLengthMax(1024);
    }

    /**
     * Wraps the single key quote_length_max in a JSON app config and applies it to account 0,
     * replacing the limit the quote code reads.
     */
    private static void setQuoteLengthMax(int length) {
        TLRPC.TL_jsonNumber max = new TLRPC.TL_jsonNumber();
        max.value = length;
        TLRPC.TL_jsonObjectValue value = new TLRPC.TL_jsonObjectValue();
        value.key = "quote_length_max";
        value.value = max;
        TLRPC.TL_help_appConfig config = new TLRPC.TL_help_appConfig();
        config.config = new TLRPC.TL_jsonObject();
        ((TLRPC.TL_jsonObject) config.config).value.add(value);
        MessagesController.getInstance(0).config.apply(config);
    }

    private static View find(View view, String text) {
        // Matches by substring rather than equality. An empty TextView falls back to its content
        // description, so a field with no text can still match its description.
        CharSequence label = view instanceof TextView && ((TextView) view).getText().length() > 0 ? ((TextView) view).getText() : view.getContentDescription();
        if (view.isShown() && label != null && label.toString().contains(text)) {
            return view;
        }
        for (int i = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Holds DOWN for hold ms of real uptime before sending UP, so a hold past the long-press
     * timeout becomes a long press. It then waits another 100 ms so the release's effects settle
     * before the next step.
     */
    private void press(float x, float y, long hold) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        waitFor(() -> SystemClock.uptimeMillis() >= t + hold);
        root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        waitFor(() -> SystemClock.uptimeMillis() >= t + hold + 100);
    }

    private void tap(String text) throws InterruptedException {
        View view = waitFor(() -> find(root, text));
        assertNotNull(text, view);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        press(at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 50);
    }

    /** Presses the middle of a word of the rich message's text, in the cell's content origin. */
    private void pressWord(ChatMessageCell cell, String word, long hold) throws InterruptedException {
        RichMessageLayout rich = cell.getMessageObject().richLayout;
        for (TextSelectionHelper.TextLayoutBlock block : rich.textBlocks) {
            Layout layout = block.getLayout();
            int offset = layout.getText().toString().indexOf(word);
            if (offset < 0) continue;
            int line = layout.getLineForOffset(offset);
            int[] at = new int[2];
            cell.getLocationInWindow(at);
            float x = at[0] + AndroidUtilities.dp(20) + block.getX() + (layout.getPrimaryHorizontal(offset) + layout.getPrimaryHorizontal(offset + word.length())) / 2;
            float y = at[1] + AndroidUtilities.dp(11) + block.getY() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
            press(x, y, hold);
            return;
        }
        throw new AssertionError(word);
    }

    /** The rich message's cell, the history's oldest: scrolled to when the wallet pass's preview moved it out of view. */
    private ChatMessageCell richCell() throws InterruptedException {
        // While the rich message is missing but a newer one is found, scrolls the history to its
        // last adapter position, taking the newer cell's grandparent as the list.
        return (ChatMessageCell) waitFor(() -> {
            View cell = find(root, "north gate at seven");
            View newer = find(root, "Count me in.");
            if (cell == null && newer != null) {
                androidx.recyclerview.widget.RecyclerView history = (androidx.recyclerview.widget.RecyclerView) newer.getParent().getParent();
                history.scrollToPosition(history.getAdapter().getItemCount() - 1);
            }
            return cell;
        });
    }

    @Test
    public void selectedWordsOfARichMessageAreSentAsTheReplysQuoteCutToTheConfiguredLength() throws InterruptedException {
        // Overridden before the activity starts; tearDown restores the captured value.
        ReflectionHelpers.setStaticField(Build.class, "FINGERPRINT", "device");
        root = Robolectric.buildActivity(LaunchActivity.class).setup().get().getWindow().getDecorView();
        tap("Hiking Club");
        ChatMessageCell found = richCell();
        assertNotNull(found);
        androidx.recyclerview.widget.RecyclerView list = (androidx.recyclerview.widget.RecyclerView) found.getParent();
        list.scrollToPosition(list.getChildAdapterPosition(found));
        // its top in view too, under the chat's voice chat bar
        int[] cellAt = new int[2], listAt = new int[2];
        found.getLocationInWindow(cellAt);
        list.getLocationInWindow(listAt);
        // min(0, cellTop − listTop) is negative only when the cell's top sits above the list's
        // top, so the list scrolls back by exactly that gap; otherwise it is 0 and nothing moves.
        list.scrollBy(0, Math.min(0, cellAt[1] - listAt[1]));
        long settled = SystemClock.uptimeMillis() + 1000;
        waitFor(() -> SystemClock.uptimeMillis() >= settled);
        // Looked up again after the scroll and a one-second settle, instead of reusing found.
        ChatMessageCell cell = richCell();
        // The long press on "north" starts the selection and the short press on "seven" ends it
        // there, which the test reads as selecting "north gate at seven".
        pressWord(cell, "north", ViewConfiguration.getLongPressTimeout() + 100);
        pressWord(cell, "seven", 50);

        // The limit changes before Quote is tapped, so the 19-character selection is cut to its
        // first 10: "north gate".
        setQuoteLengthMax(10);
        tap("Quote");
        assertNotNull(find(root, "Reply with quote: north gate"));

        ((EditText) root.findFocus()).getText().append("On my way");
        tap("Send");
        // "north gate at seven" cut to 10 code points, above the reply's text
        View reply = waitFor(() -> find(root, "north gate\nOn my way"));
        assertNotNull(reply);
        // The quote is read from the sent message's reply_to, not just from the cell's text.
        assertEquals("north gate", ((ChatMessageCell) reply.getParent()).getMessageObject().messageOwner.reply_to.quote_text);
    }
}
