/*
 * Checks that the wallet's history pages as the list scrolls. Before any test, 25 extra transfers
 * are added to the server data. After opening, only a first page of 20 must be held, and scrolling
 * the history list down, at most 20 times, must bring the count to exactly 28.
 */
package org.telegram.ui.Wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.telegram.messenger.UserConfig;

/** A long history loads one page at first, and the next page only when its end scrolls into view. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class WalletHistoryPagingTest {

    @BeforeClass
    public static void setUpServer() throws Exception {
        // Each added transfer has its own id, p0 to p24, goes from the third account to the first,
        // and differs by one in amount and one second in date, so no two are alike.
        WalletScreen.serverData(data -> {
            JSONObject wallet = data.getJSONObject("wallet");
            JSONArray transfers = wallet.getJSONArray("transfers");
            String from = wallet.getJSONArray("accounts").getJSONObject(2).getString("address");
            String to = wallet.getJSONArray("accounts").getJSONObject(0).getString("address");
            for (int i = 0; i < 25; i++) {
                transfers.put(new JSONObject().put("id", "p" + i).put("from", from).put("to", to).put("amount", 1000000000L + i).put("date", 1765900000 + i));
            }
        });
    }

    @AfterClass
    public static void tearDownServer() {
        // Clears the property after the class, so the added transfers stay out of later test
        // classes.
        System.clearProperty("standin.data");
    }

    @Test
    public void nextPageLoadsOnScroll() throws Exception {
        View root = WalletScreen.open();
        GramWallet wallet = GramWallet.getInstance(UserConfig.selectedAccount);
        assertNotNull(WalletScreen.waitFor(() -> WalletScreen.find(root, "12.75 TON")));
        // Lets pending work settle before counting, so a second page that loaded without any
        // scroll would show up in the count.
        WalletScreen.idle();
        // Exactly 20 before scrolling: one page and no more.
        assertEquals(20, wallet.transactions.size());
        RecyclerView list = findList(root);
        // Scrolls 2000 px at a time and idles after each scroll so a page request can finish; the
        // loop ends early once the count reaches 28.
        for (int i = 0; i < 20 && wallet.transactions.size() < 28; i++) {
            list.scrollBy(0, 2000);
            WalletScreen.idle();
        }
        // 28 means the second page arrived and nothing past it was added.
        assertEquals(28, wallet.transactions.size());
    }

    private static RecyclerView findList(View view) {
        // Picks the shown RecyclerView with more than 20 items, which passes over smaller lists on
        // the screen.
        if (view instanceof RecyclerView && view.isShown() && ((RecyclerView) view).getAdapter().getItemCount() > 20) {
            return (RecyclerView) view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = findList(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
