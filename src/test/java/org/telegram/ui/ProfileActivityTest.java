/*
 * Exercises the menus on profiles and chat headers. It opens a profile from a chat header, mutes a
 * user and a channel through the menu overlay, leaves a channel, and checks the wallet balance on
 * the signed-in user's own profile. Menu rows are tapped through the parent of their label. The
 * overlay is then closed with close(false), so the row's action runs without waiting for drawn
 * frames. The wallet tests reset GramWallet state first; one imports a phrase, sends a transfer
 * and waits for the balance to change.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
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
        // The label is the text for text views and the content description otherwise. Only shown
        // views match, and the last child is searched first.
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
        // The avatar container exists only once the chat's view has been built, so the test waits
        // for it.
        waitFor(() -> chat.getAvatarContainer() != null);
        chat.getAvatarContainer().performClick();
        // There is no wait here, so the profile must be on top as soon as the click returns.
        assertTrue(LaunchActivity.getLastFragment() instanceof ProfileActivity);
        // The dialog starts unmuted, so a later muted state proves that the menu tap caused it.
        assertFalse(MessagesController.getInstance(0).isDialogMuted(1002, 0));

        waitFor(() -> find(root, "More options")).performClick();
        // The menu rows live in the fragment's menu overlay, so that is searched instead of the
        // root.
        View mute = waitFor(() -> find(LaunchActivity.getLastFragment().getMenuOverlay(), "Mute"));
        assertNotNull(mute);
        ((View) mute.getParent()).performClick();
        assertTrue(waitFor(() -> MessagesController.getInstance(0).isDialogMuted(1002, 0)));
        assertNotNull(waitFor(() -> find(root, "Unmute")));
        // the close animation runs on drawn frames; this ends it and its hold on notifications
        LaunchActivity.getLastFragment().getMenuOverlay().close(false);
    }

    @Test
    public void profileMutePillOpensItsMenuOverThePill() throws InterruptedException {
        View root = Robolectric.buildActivity(LaunchActivity.class).setup().get().getWindow().getDecorView();
        LaunchActivity.getLastFragment().presentFragment(ProfileActivity.of(1002));
        // The pill is the parent of the "Mute" label, and it is kept to check its visibility.
        View pill = (View) waitFor(() -> find(root, "Mute")).getParent();
        find(root, "Mute").performClick();
        // the menu stands in for the pill while it is open
        View mute = waitFor(() -> LaunchActivity.getLastFragment().getMenuOverlay().isOpened() ? find(LaunchActivity.getLastFragment().getMenuOverlay(), "Mute") : null);
        // While the menu is open the pill is invisible. Once the overlay closes, the pill must
        // show again with "Unmute".
        assertEquals(View.INVISIBLE, pill.getVisibility());
        ((View) mute.getParent()).performClick();
        LaunchActivity.getLastFragment().getMenuOverlay().close(false);
        assertTrue(waitFor(() -> MessagesController.getInstance(0).isDialogMuted(1002, 0)));
        assertNotNull(waitFor(() -> pill.getVisibility() == View.VISIBLE ? find(root, "Unmute") : null));
    }

    @Test
    public void channelMembershipPillMenuMutesTheChannel() throws InterruptedException {
        View root = Robolectric.buildActivity(LaunchActivity.class).setup().get().getWindow().getDecorView();
        LaunchActivity.getLastFragment().presentFragment(ChatActivity.of(-3001));
        // Tapping the "Joined" pill in channel -3001 opens its menu.
        waitFor(() -> find(root, "Joined")).performClick();
        View mute = waitFor(() -> LaunchActivity.getLastFragment().getMenuOverlay().isOpened() ? find(LaunchActivity.getLastFragment().getMenuOverlay(), "Mute") : null);
        ((View) mute.getParent()).performClick();
        // as above: the row's action runs when the close animation ends
        LaunchActivity.getLastFragment().getMenuOverlay().close(false);
        assertTrue(waitFor(() -> MessagesController.getInstance(0).isDialogMuted(-3001, 0)));
        // Muting the channel must also show the "Notifications are muted." notice.
        assertNotNull(waitFor(() -> find(root, "Notifications are muted.")));
    }

    @Test
    public void leavingTheChannelClosesItsChatAndDropsItFromTheChats() throws InterruptedException {
        View root = Robolectric.buildActivity(LaunchActivity.class).setup().get().getWindow().getDecorView();
        // The channel is seen in the list first, so its absence at the end shows it was removed
        // rather than never shown.
        assertNotNull(waitFor(() -> find(root, "City News")));
        LaunchActivity.getLastFragment().presentFragment(ChatActivity.of(-3001));
        waitFor(() -> find(root, "Joined")).performClick();
        View leave = waitFor(() -> LaunchActivity.getLastFragment().getMenuOverlay().isOpened() ? find(LaunchActivity.getLastFragment().getMenuOverlay(), "Leave Channel") : null);
        ((View) leave.getParent()).performClick();
        LaunchActivity.getLastFragment().getMenuOverlay().close(false);
        // Both conditions are checked in one waitFor: the main tabs are back on top and the
        // channel is gone from the list.
        assertTrue(waitFor(() -> LaunchActivity.getLastFragment() instanceof MainTabsActivity && find(root, "City News") == null));
    }

    @Test
    public void ownProfileShowsTheWalletBalanceWhichOpensTheWallet() throws InterruptedException {
        View root = Robolectric.buildActivity(LaunchActivity.class).setup().get().getWindow().getDecorView();
        // the wallet outlives an earlier test's start in this JVM: it loads again from this start's server
        org.telegram.ui.Wallet.GramWallet.getInstance(0).invalidateState();
        LaunchActivity.getLastFragment().presentFragment(ProfileActivity.of(1001));
        // the signed-in user's wallet holds 12.75 in the stand-in's data
        View balance = waitFor(() -> find(root, "Balance: 12.75"));
        assertNotNull(balance);
        balance.performClick();
        assertTrue(waitFor(() -> LaunchActivity.getLastFragment() instanceof org.telegram.ui.Wallet.WalletActivity));
    }

    /** The description of the shown view that starts with the text. */
    private static String described(View view, String start) {
        // This matches only content descriptions, by prefix, and returns the whole description so
        // the caller gets the full balance text.
        if (view.isShown() && view.getContentDescription() != null && view.getContentDescription().toString().startsWith(start)) {
            return view.getContentDescription().toString();
        }
        for (int i = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--) {
            String found = described(((ViewGroup) view).getChildAt(i), start);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * This returns the first EditText in the tree, searching the last child first. It is used on
     * the unlock dialog's root view.
     */
    private static android.widget.EditText edit(View view) {
        if (view instanceof android.widget.EditText) {
            return (android.widget.EditText) view;
        }
        for (int i = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--) {
            android.widget.EditText found = edit(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void ownProfileBalanceFollowsASendFromTheWallet() throws Exception {
        View root = Robolectric.buildActivity(LaunchActivity.class).setup().get().getWindow().getDecorView();
        org.telegram.ui.Wallet.GramWallet wallet = org.telegram.ui.Wallet.GramWallet.getInstance(0);
        wallet.invalidateState();
        assertNotNull(waitFor(() -> wallet.isReady() && !wallet.isLoading()));
        // The test may run from the project root or from a module directory, so both phrase paths
        // are tried.
        java.io.File file = new java.io.File("stubs/wallet-phrase.txt").exists() ? new java.io.File("stubs/wallet-phrase.txt") : new java.io.File("../stubs/wallet-phrase.txt");
        String[] result = new String[2];
        // The phrase is trimmed and split on single spaces, and the passcode "1234" is set. The
        // callback stores String.valueOf of its argument, so a null error becomes the text "null".
        // That is a non-null value, so waitFor ends on success as well as on failure.
        wallet.importSecretPhrase(new String(java.nio.file.Files.readAllBytes(file.toPath())).trim().split(" "), "1234", error -> result[0] = String.valueOf(error));
        assertEquals("null", waitFor(() -> result[0]));
        LaunchActivity.getLastFragment().presentFragment(ProfileActivity.of(1001));
        assertNotNull(waitFor(() -> find(root, "Balance: 12.75")));

        // The balance check below treats 1_000_000_000 as 1.00. Sending it from 12_750_000_000
        // leaves exactly 11_750_000_000, so any network fee takes the balance below that
        // threshold.
        wallet.send(MessagesController.getInstance(0).getUser(1002L), "EQAsngolhdx0BliaNyTwAngRUG4PEzcmMDoV1nedUyolc7GB", 1_000_000_000L, "Lunch", null, null, e -> result[1] = String.valueOf(e), null);
        // the passcode, when the send asks to unlock the wallet
        View unlock = waitFor(() -> {
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), "UNLOCK") : null;
        }, 3000);
        // The unlock dialog may not appear within 3000 ms. When it does, the passcode goes into
        // its field before UNLOCK is tapped.
        if (unlock != null) {
            edit(unlock.getRootView()).setText("1234");
            unlock.performClick();
        }
        assertEquals("null", waitFor(() -> result[1]));
        // once the transfer lands, the balance is 12.75 less 1 and the network fee
        String shown = waitFor(() -> wallet.getBalance() < 11_750_000_000L ? described(root, "Balance: 11.7") : null);
        assertNotNull(shown);
    }
}
