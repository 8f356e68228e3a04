/*
 * Runs on-chain gift flows from a user's profile against a server fed from stubs/server.json:
 * buying, paying a Stars lot in TON, listing, repricing, unlisting and offering, plus two
 * refusals. serverData can rewrite a copy of that data and point the "standin.data" property at
 * it; the @After step clears the property so later tests get the default data. Each test first
 * calls openProfile, which imports the wallet from stubs/wallet-phrase.txt with passcode 1234. It
 * then drives the UI by visible text and confirms sends through unlock. Balances are in nanotons,
 * so 5_000_000_000 is 5 TON, and the upper bounds leave room for network fees.
 */
package org.telegram.ui.Gifts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.telegram.messenger.MainLooperWait.waitFor;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.telegram.messenger.MessagesController;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.ProfileActivity;
import org.telegram.ui.Stars.StarsController;
import org.telegram.ui.Wallet.GramWallet;
import org.telegram.ui.Wallet.TransactionCell;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/** On-chain gifts from a profile's gifts: buy, pay a Stars lot in TON, sell, offer; and the refusals. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp-xhdpi")
public class OnchainGiftSaleTest {

    /**
     * Decor view of the started activity, set by openProfile and used as the fallback search root.
     */
    private View root;
    /**
     * Wallet of account 0, kept for balance, collectible and history checks after the flows.
     */
    private GramWallet wallet;

    @After
    public void reset() {
        System.clearProperty("standin.data");
    }

    /** The stand-in runs on stubs/server.json with the gift's owner, the own balance and no earnings. */
    private static void serverData(String slug, long owner, long balance) throws Exception {
        // Tried relative to the module directory first, then one level up, so the file is found
        // from either working directory.
        File file = new File("stubs/server.json").exists() ? new File("stubs/server.json") : new File("../stubs/server.json");
        JSONObject data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        for (int i = 0; i < data.getJSONObject("gifts").getJSONArray("items").length(); i++) {
            JSONObject item = data.getJSONObject("gifts").getJSONArray("items").getJSONObject(i);
            // Only an item whose owner differs is changed, and it loses its price; for example
            // passing 1001 makes the gift the user's own and unlisted.
            if (item.getString("slug").equals(slug) && owner != item.getLong("owner")) {
                // the own gift, not listed yet
                item.put("owner", owner).remove("price");
            }
        }
        // The first account's balance is set, for example 12_750_000_000 for 12.75 TON.
        data.getJSONObject("wallet").getJSONArray("accounts").getJSONObject(0).put("balance", balance);
        // Available and current earnings are zeroed so that only the wallet can pay.
        data.getJSONObject("earnings").getJSONArray("revenue").getJSONObject(0).put("available", 0).put("current", 0);
        File copy = File.createTempFile("server", ".json");
        copy.deleteOnExit();
        Files.write(copy.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        // The property must be set before openProfile starts the app, which is the order each test
        // uses.
        System.setProperty("standin.data", copy.getAbsolutePath());
    }

    /** The app started with the wallet's phrase imported, on the user's profile. */
    private void openProfile(long userId) throws Exception {
        root = Robolectric.buildActivity(LaunchActivity.class).setup().get().getWindow().getDecorView();
        MessagesController.getInstance(0).loadAppConfig();
        wallet = GramWallet.getInstance(0);
        // Invalidating forces a fresh load, and the wait below needs it to finish before the
        // import.
        wallet.invalidateState();
        assertNotNull(waitFor(() -> wallet.isReady() && !wallet.isLoading()));
        File file = new File("stubs/wallet-phrase.txt").exists() ? new File("stubs/wallet-phrase.txt") : new File("../stubs/wallet-phrase.txt");
        String[] result = new String[1];
        // String.valueOf turns a null error into "null", so the assertion below passes only when
        // the import reported no error.
        wallet.importSecretPhrase(new String(Files.readAllBytes(file.toPath())).trim().split(" "), "1234", error -> result[0] = String.valueOf(error));
        assertEquals("null", waitFor(() -> result[0]));
        LaunchActivity.getLastFragment().presentFragment(ProfileActivity.of(userId));
    }

    /** The view showing exactly the text, or (for a text ending in "…") starting with it. */
    private static View find(View view, String text) {
        // A trailing "…" marks a prefix to match with the ellipsis removed; any other text must
        // match exactly.
        return text.endsWith("…") ? find(view, text.substring(0, text.length() - 1), false) : find(view, text, true);
    }

    private static View find(View view, String text, boolean exact) {
        String shown = view instanceof TextView && view.isShown() ? ((TextView) view).getText().toString() : null;
        if (shown != null && (exact ? shown.equals(text) : shown.startsWith(text))) {
            return view;
        }
        // A non-group view starts the loop at -1, so it never runs. Children are scanned last to
        // first so the topmost match wins.
        for (int i = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--) {
            View found = find(((ViewGroup) view).getChildAt(i), text, exact);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The text in the newest shown dialog or sheet that has it, else on the screen. */
    private View findShown(String text) {
        // Walks shown dialogs from newest to oldest, skipping dismissed ones, before falling back
        // to the activity's screen.
        ArrayList<Dialog> dialogs = new ArrayList<>(ShadowDialog.getShownDialogs());
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            View found = dialogs.get(i).isShowing() ? find(dialogs.get(i).getWindow().getDecorView(), text) : null;
            if (found != null) {
                return found;
            }
        }
        return find(root, text);
    }

    /** Taps the text: a list row by a finger on the list, else its clickable view. */
    private void tap(String text) throws InterruptedException {
        View view = waitFor(() -> findShown(text));
        assertNotNull(text, view);
        View row = view;
        // Climbs from the label to its nearest clickable ancestor, stopping at a direct child of a
        // RecyclerView.
        while (row.getParent() instanceof View && !(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView) && !row.isClickable()) {
            row = (View) row.getParent();
        }
        // A non-clickable list row only reacts through the list's touch handling, so the tap is
        // sent to the list at the row's centre.
        if (row.getParent() instanceof androidx.recyclerview.widget.RecyclerView && !row.isClickable()) {
            View list = (View) row.getParent();
            float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
            long now = android.os.SystemClock.uptimeMillis();
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        } else {
            row.performClick();
        }
    }

    private void type(String text) throws InterruptedException {
        // Always types into the latest dialog's first shown EditText, found from the last child
        // backwards.
        EditText field = waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog == null ? null : findEdit(dialog.getWindow().getDecorView());
        });
        field.setText(text);
    }

    private static EditText findEdit(View view) {
        if (view instanceof EditText && view.isShown()) {
            return (EditText) view;
        }
        for (int i = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--) {
            EditText found = findEdit(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The passcode, when the send asks to unlock the wallet. */
    private void unlock() throws InterruptedException {
        // The three-second wait may end with nothing found; the passcode is entered only when the
        // prompt appeared.
        View button = waitFor(() -> findShown("UNLOCK"), 3000);
        if (button != null) {
            type("1234");
            button.performClick();
        }
    }

    private TL_stars.TL_starGiftUnique giftOf(long userId, String slug) {
        ArrayList<TL_stars.TL_starGiftUnique> gifts = StarsController.getInstance(0).getProfileGifts(userId);
        // The null check covers profile gifts that have not loaded yet.
        for (int i = 0; gifts != null && i < gifts.size(); i++) {
            if (gifts.get(i).slug.equals(slug)) {
                return gifts.get(i);
            }
        }
        return null;
    }

    @Test
    public void danasGiftBoughtForFiveTonBecomesOurs() throws Exception {
        openProfile(1002);
        long before = wallet.getBalance();
        tap("Jelly Bunny #2,041…");
        tap("Buy for 5 TON");
        assertNotNull(waitFor(() -> findShown("Buy Jelly Bunny #2,041 for 5 TON…")));
        tap("Buy");
        unlock();
        // The purchase has landed once the wallet holds that collectible address and the seller's
        // profile no longer lists the gift.
        assertNotNull(waitFor(() -> wallet.getCollectibles().has("0:02a67bcfbbbefc00ec28f99dddad56fea3285e56b2451a9c76fcf5d118dda7e8") && giftOf(1002, "JellyBunny-2041") == null));
        // Our own profile gifts are invalidated so the next lookup reloads them with the new gift.
        StarsController.getInstance(0).invalidateProfileGifts(1001);
        TL_stars.TL_starGiftUnique ours = waitFor(() -> giftOf(1001, "JellyBunny-2041"));
        assertNotNull(ours);
        // The bought gift comes back with no on-chain listing.
        assertFalse(OnchainGiftSale.isOnchainLot(ours));
        long spent = before - wallet.getBalance();
        assertTrue(String.valueOf(spent), spent > 5_000_000_000L && spent < 5_010_000_000L);
        // the wallet's history row of the landed purchase is the gift's
        assertNotNull(waitFor(() -> !wallet.transactions.get(0).pending && wallet.transactions.get(0).nft != null));
        TransactionCell row = new TransactionCell(root.getContext(), 0, null);
        row.set(wallet.transactions.get(0), null);
        ViewGroup texts = (ViewGroup) row.getChildAt(0);
        assertEquals("Jelly Bunny #2041", ((TextView) texts.getChildAt(0)).getText().toString());
        assertTrue(((TextView) texts.getChildAt(1)).getText().toString().endsWith(" · Bought for ⭐️ 5"));
        // The amount column of the row shows the single gift received.
        assertEquals("+1", ((TextView) ((ViewGroup) row.getChildAt(1)).getChildAt(0)).getText().toString());
    }

    @Test
    public void giftBoughtInTheMarketOpenedFromTheQrScreen() throws Exception {
        openProfile(1002);
        long before = wallet.getBalance();
        LaunchActivity.getLastFragment().presentFragment(org.telegram.ui.QrShare.QrShareActivity.self(0));
        tap("Gifts");
        tap("Collectible gifts for sale…");
        assertNotNull(waitFor(() -> LaunchActivity.getLastFragment() instanceof ResaleGiftsFragment));
        tap("Jelly Bunny #2,041…");
        tap("Buy for 5 TON");
        tap("Buy");
        unlock();
        assertNotNull(waitFor(() -> wallet.getCollectibles().has("0:02a67bcfbbbefc00ec28f99dddad56fea3285e56b2451a9c76fcf5d118dda7e8")));
        long spent = before - wallet.getBalance();
        assertTrue(String.valueOf(spent), spent > 5_000_000_000L && spent < 5_010_000_000L);
        // the bought gift leaves the market; the other lot stays
        assertNotNull(waitFor(() -> find(root, "Jelly Bunny #2,041…") == null && find(root, "Loot Bag #301…") != null));
    }

    @Test
    public void starsLotPaidInTonFromTheWalletLeavesTheOpenMarket() throws Exception {
        openProfile(1002);
        long before = wallet.getBalance();
        LaunchActivity.getLastFragment().presentFragment(org.telegram.ui.QrShare.QrShareActivity.self(0));
        tap("Gifts");
        tap("Collectible gifts for sale…");
        tap("Loot Bag #301…");
        tap("Pay in TON");
        tap("Pay 1.6 TON");
        unlock();
        // the gift's service message refreshes the gifts: ours now, and gone from the open market
        assertNotNull(waitFor(() -> giftOf(1001, "LootBag-301") != null && giftOf(1002, "LootBag-301") == null && find(root, "Loot Bag #301…") == null && find(root, "Jelly Bunny #2,041…") != null));
        long spent = before - wallet.getBalance();
        // 1.6 TON is 1_600_000_000 nanotons, with up to 0.01 TON allowed for fees.
        assertTrue(String.valueOf(spent), spent > 1_600_000_000L && spent < 1_610_000_000L);
    }

    @Test
    public void ownGiftListedRepricedAndUnlisted() throws Exception {
        serverData("JellyBunny-2041", 1001, 12_750_000_000L);
        openProfile(1001);
        tap("Jelly Bunny #2,041…");
        tap("Sell");
        type("8");
        tap("Sell for 8 TON");
        // the first listing's sheet has the commission and what the seller receives
        assertNotNull(waitFor(() -> findShown("Platform fee")));
        assertNotNull(findShown("You receive"));
        tap("List for sale");
        unlock();
        // The listing price is read back from the gift itself: 8 TON is 8_000_000_000.
        assertNotNull(waitFor(() -> giftOf(1001, "JellyBunny-2041") != null && OnchainGiftSale.price(giftOf(1001, "JellyBunny-2041")) == 8_000_000_000L));

        tap("Jelly Bunny #2,041…");
        tap("Change price");
        type("7");
        tap("Set price to 7 TON");
        // Repricing asks for a confirmation, whose second "Change price" button is pressed.
        assertNotNull(waitFor(() -> findShown("Change the price of…")));
        tap("Change price");
        assertNotNull(waitFor(() -> OnchainGiftSale.price(giftOf(1001, "JellyBunny-2041")) == 7_000_000_000L));

        tap("Jelly Bunny #2,041…");
        tap("Unlist");
        assertNotNull(waitFor(() -> findShown("The gift leaves its on-chain sale…")));
        tap("Unlist");
        assertNotNull(waitFor(() -> !OnchainGiftSale.isOnchainLot(giftOf(1001, "JellyBunny-2041"))));
    }

    @Test
    public void offerOfThreeTonReachesTheServer() throws Exception {
        openProfile(1002);
        long before = wallet.getBalance();
        tap("Snow Globe #318…");
        tap("Make an offer");
        type("3");
        tap("Offer 3 TON");
        assertNotNull(waitFor(() -> findShown("Offer 3 TON for Snow Globe…")));
        tap("Send offer");
        unlock();
        // More than 3 TON left the wallet, the offer plus fees.
        assertNotNull(waitFor(() -> before - wallet.getBalance() > 3_000_000_000L));
        // the server holds the offer: another one for the same gift is refused
        tap("Snow Globe #318…");
        tap("Make an offer");
        type("4");
        tap("Offer 4 TON");
        // A second offer on the same gift is answered by the server with a refusal message.
        assertNotNull(waitFor(() -> findShown("You already have an active offer…")));
    }

    @Test
    public void tooLittleInTheWalletAndNoEarningsIsRefused() throws Exception {
        // A balance of 2 TON, below the 5 TON price, with earnings zeroed by serverData.
        serverData("JellyBunny-2041", 1002, 2_000_000_000L);
        openProfile(1002);
        tap("Jelly Bunny #2,041…");
        tap("Buy for 5 TON");
        assertNotNull(waitFor(() -> findShown("You need 5 TON in your wallet to buy this gift.")));
        assertNotNull(findShown("Not enough TON…"));
    }

    @Test
    public void priceUnderTheMinimumIsRefusedWithItsHint() throws Exception {
        serverData("JellyBunny-2041", 1001, 12_750_000_000L);
        openProfile(1001);
        tap("Jelly Bunny #2,041…");
        tap("Sell");
        type("0.5");
        assertNotNull(waitFor(() -> findShown("The price must be at least 1 TON.")));
        // Passes when either the button's label view or its parent is disabled.
        assertFalse(findShown("Sell for 0.5 TON").isEnabled() && ((View) findShown("Sell for 0.5 TON").getParent()).isEnabled());
    }
}
