/*
 * Tests paying for a gift that costs more than the wallet holds by moving channel earnings into
 * the wallet first. The wallet is refreshed until its balance is 12_750_000_000. The earnings load
 * as 25_500_000_000 against a price of 30_000_000_000. showUseForPurchase opens a dialog in which
 * the test taps PROCEED, types the password, and taps the Next row. The purchase callback must
 * then run once, the balance must be the sum 38_250_000_000, and the loading callback must report
 * true first and false last.
 */
package org.telegram.ui.TON;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.Wallet.GramWallet;

import java.util.ArrayList;

/** A gift dearer than the wallet's balance, paid with the earnings as the on-chain gift sale does it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp-xhdpi")
public class GramEarningsPurchaseTest {

    /**
     * Returns the last-drawn shown view of the given type, with the given text when text is
     * non-null. With a text, the view is cast to TextView, so type must be a TextView kind in that
     * case.
     */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && view.isShown() && (text == null || ((TextView) view).getText().toString().equals(text))) {
            return type.cast(view);
        }
        for (int i = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void earningsMoveToTheWalletAndThePurchaseResumes() throws InterruptedException {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        GramWallet wallet = GramWallet.getInstance(0);
        wallet.invalidateState();
        // The balance alone, 12_750_000_000, is below the 30_000_000_000 price, so the earnings
        // are needed.
        assertTrue(waitFor(() -> wallet.getBalance() == 12_750_000_000L));
        long price = 30_000_000_000L;
        assertTrue(GramEarningsWithdraw.isAvailable(0));
        Long[] earnings = new Long[1];
        GramEarningsWithdraw.loadForPurchase(0, (amount, error) -> {
            assertNull(error);
            earnings[0] = amount;
        });
        // 12_750_000_000 plus the 25_500_000_000 loaded here covers the price and gives the
        // 38_250_000_000 checked at the end.
        assertEquals(25_500_000_000L, (long) waitFor(() -> earnings[0]));

        ArrayList<Boolean> loading = new ArrayList<>();
        // One-slot counter that the resume callback can increment.
        int[] resumed = {0};
        GramEarningsWithdraw.showUseForPurchase(activity, 0, earnings[0], price, null, loading::add, () -> resumed[0]++);
        // Each lookup uses the latest dialog, since the password step can open in a new one.
        waitFor(() -> find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, "PROCEED")).performClick();
        EditText field = waitFor(() -> find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class, null));
        field.setText("trailhead");
        View next = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, "Next");
        // The test climbs from the "Next" text up to the row directly under the RecyclerView.
        // getLeft and getTop are relative to the parent, so the centre computed next is already in
        // the list's coordinates.
        while (!(next.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            next = (View) next.getParent();
        }
        float x = next.getLeft() + next.getWidth() / 2f, y = next.getTop() + next.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        ((View) next.getParent()).dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        ((View) next.getParent()).dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));

        assertTrue(waitFor(() -> resumed[0] == 1));
        assertEquals(38_250_000_000L, wallet.getBalance());
        // The loading callback is reported true at the start and false when the work is done.
        // Values in between are not checked.
        assertEquals(Boolean.TRUE, loading.get(0));
        assertEquals(Boolean.FALSE, loading.get(loading.size() - 1));
    }
}
