package org.telegram.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.telegram.messenger.MainLooperWait.waitFor;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.MessagesController;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    private static View find(View view, String text) {
        CharSequence label = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        if (view.isShown() && label != null && label.toString().equals(text)) {
            return view;
        }
        for (int i = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void chatHeaderOpensProfileWhoseMenuMutes() throws InterruptedException {
        View root = Robolectric.buildActivity(LaunchActivity.class).setup().get().getWindow().getDecorView();
        ChatActivity chat = ChatActivity.of(1002);
        LaunchActivity.getLastFragment().presentFragment(chat);
        waitFor(() -> chat.getAvatarContainer() != null);
        chat.getAvatarContainer().performClick();
        assertTrue(LaunchActivity.getLastFragment() instanceof ProfileActivity);
        assertFalse(MessagesController.getInstance(0).isDialogMuted(1002, 0));

        waitFor(() -> find(root, "More options")).performClick();
        View mute = waitFor(() -> find(LaunchActivity.getLastFragment().getMenuOverlay(), "Mute"));
        assertNotNull(mute);
        ((View) mute.getParent()).performClick();
        assertTrue(waitFor(() -> MessagesController.getInstance(0).isDialogMuted(1002, 0)));
        assertNotNull(waitFor(() -> find(root, "Unmute")));
        // the close animation runs on drawn frames; this ends it and its hold on notifications
        LaunchActivity.getLastFragment().getMenuOverlay().close(false);
    }

    @Test
    public void channelMembershipPillMenuMutesTheChannel() throws InterruptedException {
        View root = Robolectric.buildActivity(LaunchActivity.class).setup().get().getWindow().getDecorView();
        LaunchActivity.getLastFragment().presentFragment(ChatActivity.of(-3001));
        waitFor(() -> find(root, "Joined")).performClick();
        View mute = waitFor(() -> LaunchActivity.getLastFragment().getMenuOverlay().isOpened() ? find(LaunchActivity.getLastFragment().getMenuOverlay(), "Mute") : null);
        ((View) mute.getParent()).performClick();
        // as above: the row's action runs when the close animation ends
        LaunchActivity.getLastFragment().getMenuOverlay().close(false);
        assertTrue(waitFor(() -> MessagesController.getInstance(0).isDialogMuted(-3001, 0)));
        assertNotNull(waitFor(() -> find(root, "Notifications are muted.")));
    }

    @Test
    public void leavingTheChannelClosesItsChatAndDropsItFromTheChats() throws InterruptedException {
        View root = Robolectric.buildActivity(LaunchActivity.class).setup().get().getWindow().getDecorView();
        assertNotNull(waitFor(() -> find(root, "City News")));
        LaunchActivity.getLastFragment().presentFragment(ChatActivity.of(-3001));
        waitFor(() -> find(root, "Joined")).performClick();
        View leave = waitFor(() -> LaunchActivity.getLastFragment().getMenuOverlay().isOpened() ? find(LaunchActivity.getLastFragment().getMenuOverlay(), "Leave Channel") : null);
        ((View) leave.getParent()).performClick();
        LaunchActivity.getLastFragment().getMenuOverlay().close(false);
        assertTrue(waitFor(() -> LaunchActivity.getLastFragment() instanceof MainTabsActivity && find(root, "City News") == null));
    }

    @Test
    public void ownProfileShowsTheWalletBalanceWhichOpensTheWallet() throws InterruptedException {
        View root = Robolectric.buildActivity(LaunchActivity.class).setup().get().getWindow().getDecorView();
        LaunchActivity.getLastFragment().presentFragment(ProfileActivity.of(1001));
        // the signed-in user's wallet holds 12.75 in the stand-in's data
        View balance = waitFor(() -> find(root, "Balance: 12.75"));
        assertNotNull(balance);
        balance.performClick();
        assertTrue(waitFor(() -> LaunchActivity.getLastFragment() instanceof org.telegram.ui.Wallet.WalletActivity));
    }
}
