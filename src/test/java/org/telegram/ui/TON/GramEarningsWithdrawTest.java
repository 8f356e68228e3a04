/*
 * Tests withdrawing a channel's earnings to the wallet behind the two-step password. The test
 * opens the chat for channel -3001, taps its avatar to reach the profile, and taps the Earnings
 * row, which shows 25.5. It then taps "Withdraw to Wallet" and confirms WITHDRAW in the dialog,
 * which brings up the password screen. A wrong password shows PASSWORD_HASH_INVALID and keeps that
 * screen. The right one returns to the earnings screen showing 0 and raises the wallet to
 * 38_250_000_000. The helpers search shown views from the last child to the first and tap list
 * rows by sending touches to their RecyclerView.
 */
package org.telegram.ui.TON;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.telegram.messenger.MainLooperWait.waitFor;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.telegram.ui.ChatActivity;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.TwoStepVerificationActivity;
import org.telegram.ui.Wallet.GramWallet;

/** A channel's profile opens the earnings; a withdrawal needs the two-step password and lands in the wallet. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp-xhdpi")
public class GramEarningsWithdrawTest {

    /**
     * Returns a shown TextView whose text equals the given text exactly. Among siblings, the
     * last-drawn one is found first.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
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

    /**
     * Climbs from the found label to the first clickable ancestor, which is the view whose click
     * handler performClick() runs.
     */
    private static View clickable(View view) {
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** A finger tap on the list row that holds the view. */
    private static void tap(View view) {
        View row = view;
        // The touch goes to the list, at the centre of the row directly under it. The row's
        // getLeft and getTop are already in the list's coordinates.
        while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            row = (View) row.getParent();
        }
        View list = (View) row.getParent();
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Returns the first shown EditText, searching the last child first. It is looked up again
     * before each entry, so a rebuilt field is still found.
     */
    private static EditText findField(View view) {
        if (view instanceof EditText && view.isShown()) {
            return (EditText) view;
        }
        for (int i = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--) {
            EditText found = findField(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void wrongPasswordMovesNothingAndTheRightOneWithdrawsToTheWallet() throws InterruptedException {
        View root = Robolectric.buildActivity(LaunchActivity.class).setup().get().getWindow().getDecorView();
        ChatActivity chat = ChatActivity.of(-3001);
        LaunchActivity.getLastFragment().presentFragment(chat);
        waitFor(() -> chat.getAvatarContainer() != null);
        chat.getAvatarContainer().performClick();
        tap(waitFor(() -> find(root, "Earnings")));
        assertNotNull(waitFor(() -> find(root, "25.5 TON")));

        clickable(find(root, "Withdraw to Wallet")).performClick();
        // Returns null until a dialog exists, so waitFor keeps polling until the confirm button is
        // present.
        View confirm = waitFor(() -> ShadowDialog.getLatestDialog() != null ? find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "WITHDRAW") : null);
        confirm.performClick();
        assertTrue(waitFor(() -> LaunchActivity.getLastFragment() instanceof TwoStepVerificationActivity && findField(root) != null));

        findField(root).setText("trail");
        tap(find(root, "Next"));
        // After the wrong password, the server's error text must appear while the password screen
        // stays on top.
        assertNotNull(waitFor(() -> find(root, "PASSWORD_HASH_INVALID")));
        assertTrue(LaunchActivity.getLastFragment() instanceof TwoStepVerificationActivity);

        // the wrong try moved nothing: the right one moves the whole 25.5 onto the wallet's 12.75
        findField(root).setText("trailhead");
        tap(find(root, "Next"));
        assertTrue(waitFor(() -> LaunchActivity.getLastFragment() instanceof GramEarningsActivity && find(root, "0 TON") != null));
        // 12_750_000_000 already in the wallet plus 25_500_000_000 of earnings gives
        // 38_250_000_000.
        assertTrue(waitFor(() -> GramWallet.getInstance(0).getBalance() == 38_250_000_000L));
    }
}
