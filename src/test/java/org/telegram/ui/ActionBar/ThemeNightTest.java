/*
 * Switches a LaunchActivity with an open chat to night mode and back with Robolectric
 * configuration changes. The theme must turn dark. The same ChatActivity must stay on top, with
 * the stack size unchanged and its view still attached. The action bar background must change,
 * then return to its first value once night mode is turned off.
 */
package org.telegram.ui.ActionBar;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.telegram.messenger.MainLooperWait.waitFor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.telegram.ui.ChatActivity;
import org.telegram.ui.LaunchActivity;

@RunWith(RobolectricTestRunner.class)
public class ThemeNightTest {

    @Test
    public void nightRecoloursTheOpenChatAndKeepsTheStack() throws InterruptedException {
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        ChatActivity chat = ChatActivity.of(-2001);
        LaunchActivity.getLastFragment().presentFragment(chat);
        // waitFor polls the main looper until the chat has created its view, so the stack and
        // colour read next are those of a shown chat.
        waitFor(() -> chat.getFragmentView() != null);
        int stack = controller.get().getActionBarLayout().getFragmentStack().size();
        // The light background colour, kept for both comparisons.
        int before = chat.getActionBar().getBackgroundColor();

        // The "+" form adds the night qualifier to the current ones, and configurationChange
        // delivers the new configuration to the running activity.
        RuntimeEnvironment.setQualifiers("+night");
        controller.configurationChange();
        assertTrue(Theme.isCurrentThemeDark());
        assertSame(chat, LaunchActivity.getLastFragment());
        // The stack size must be unchanged after the change, so fragments were neither rebuilt nor
        // dropped.
        assertTrue(stack == controller.get().getActionBarLayout().getFragmentStack().size());
        assertTrue(chat.getFragmentView().isAttachedToWindow());
        assertTrue(before != chat.getActionBar().getBackgroundColor());

        // Turning night off must restore exactly the first colour.
        RuntimeEnvironment.setQualifiers("+notnight");
        controller.configurationChange();
        assertFalse(Theme.isCurrentThemeDark());
        assertTrue(before == chat.getActionBar().getBackgroundColor());
    }
}
