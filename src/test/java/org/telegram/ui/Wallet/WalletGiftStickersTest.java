/*
 * Puts a gift on the wallet card and follows it through the server and the UI. The long-press menu
 * adds the gift, and the user's full info from the server must then hold one sticker. After the
 * wallet is closed and reopened, the board must show it on the card again. A drag across the card
 * must raise the stored x coordinate, and the menu's remove must leave no sticker on the server or
 * the card. Frames are paused and stepped by the looper clock, so touches and animations advance
 * in fixed 16 ms steps.
 */
package org.telegram.ui.Wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.LaunchActivity;

import java.time.Duration;

/**
 * A gift held on a long press goes on the card from its menu, is saved with the server and shows
 * on the card again when the wallet is reopened; dragged along the card it moves, and its menu
 * takes it off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp-xhdpi")
public class WalletGiftStickersTest {

    /**
     * Raw address of the gift; the reopened wallet must hold it before the sticker is checked.
     */
    private static final String PEPE = "0:17672a6b8d8bdf54459aa7fff543c71622ac1417b1f18a557a18aa9c952dc75e";

    @Test
    public void stickerAddedToTheCardStaysAfterReopening() throws Exception {
        // frames every 16 ms on the clock, as the host driver runs them: the stickers' springs step a frame at a time
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        org.robolectric.shadows.ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        View root = WalletScreen.open();
        GramWallet wallet = GramWallet.getInstance(UserConfig.selectedAccount);
        WalletSendTest.importPhrase(wallet);

        // Adds the gift through the long-press menu, after which the server must return exactly
        // one sticker.
        pickFromMenu(root, "Add to Card");
        assertEquals(1, serverStickers().size());

        // Closing the wallet and reopening it from the "Wallet" row builds the card again instead
        // of keeping it from the first visit.
        LaunchActivity.getSafeLastFragment().finishFragment();
        WalletScreen.idle();
        View row = WalletScreen.waitFor(() -> WalletScreen.find(root, "Wallet"));
        WalletScreen.tap(row);
        WalletGiftStickers stickers = WalletScreen.waitFor(() -> board(root));
        // Once the address is held, the first collectible is taken as the gift's item for
        // isOnCard.
        TL_wallet.nftItem pepe = WalletScreen.waitFor(() -> wallet.getCollectibles().has(PEPE) ? wallet.getCollectibles().collectibles.get(0) : null);
        assertTrue(WalletScreen.waitFor(() -> stickers.isOnCard(pepe) ? true : null));

        // Dragged along the card it moves.
        TL_wallet.cardSticker placed = serverStickers().get(0);
        float[] at = onScreen(stickers, placed);
        // Drags from the sticker's spot 30 dp to the right and 10 dp down, in the board's
        // coordinates.
        drag(stickers, at[0], at[1], at[0] + AndroidUtilities.dp(30), at[1] + AndroidUtilities.dp(10));
        TL_wallet.cardSticker moved = serverStickers().get(0);
        // Coordinates are percentages of the face, so x must rise by more than 3 of them.
        assertTrue(moved.coordinates.x > placed.coordinates.x + 3);

        // Removing must clear both the server's list and the board.
        pickFromMenu(root, "Remove from Card");
        assertTrue(serverStickers().isEmpty());
        assertFalse(stickers.isOnCard(pepe));
    }

    /** Where the sticker shows, in the board's coordinates (the screen's content). */
    private static float[] onScreen(WalletGiftStickers stickers, TL_wallet.cardSticker sticker) {
        // Searches for the card view from the board's parent, within the same content.
        WalletCardComponent card = find((View) stickers.getParent());
        android.graphics.Matrix face = new android.graphics.Matrix();
        // The matrix maps front-face coordinates into the board's, and the call must succeed for
        // the point to mean anything.
        assertTrue(card.getFrontFaceTransform(stickers, face));
        // Sticker coordinates are percentages of the face, so x = 50 on a 600 px wide face gives
        // 300 px.
        float[] point = {(float) sticker.coordinates.x / 100f * card.getFrontFace().getWidth(), (float) sticker.coordinates.y / 100f * card.getFrontFace().getHeight()};
        face.mapPoints(point);
        return point;
    }

    /**
     * Sends a slow drag to the board's parent, so the parent's touch dispatch decides which view
     * gets the events.
     */
    private static void drag(View board, float x, float y, float toX, float toY) {
        View content = (View) board.getParent();
        long down = SystemClock.uptimeMillis();
        content.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 16 ms apart, each adding a tenth of the way, so the move at i = 10 ends
        // exactly on (toX, toY).
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            content.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + (toX - x) * i / 10, y + (toY - y) * i / 10, 0));
        }
        // the sticker catches up with the finger before it lifts
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        content.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, toY, 0));
        // Two seconds after the lift let the sticker settle and cover the 1.5 s sync delay before
        // the server is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
    }

    /**
     * Depth-first search for the first card component in the tree.
     */
    private static WalletCardComponent find(View view) {
        if (view instanceof WalletCardComponent) return (WalletCardComponent) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WalletCardComponent found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Holds the gift's tile until its menu shows, and picks the item. */
    private static void pickFromMenu(View root, String option) throws Exception {
        View tile = WalletScreen.waitFor(() -> WalletScreen.find(root, "Plush Pepe #1204"));
        // Events go to the fragment's content view, so the tile's centre is converted from window
        // to content coordinates.
        View content = LaunchActivity.getSafeLastFragment().getFragmentView();
        int[] at = new int[2], origin = new int[2];
        tile.getLocationInWindow(at);
        content.getLocationInWindow(origin);
        float x = at[0] - origin[0] + tile.getWidth() / 2f, y = at[1] - origin[1] + tile.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        content.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding for 700 ms on the paused clock lets the long press fire before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        content.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // The menu is the application's latest popup, and its item is searched for only while that
        // popup shows.
        View item = WalletScreen.waitFor(() -> {
            android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return popup != null && popup.isShowing() ? WalletScreen.find(popup.getContentView(), option) : null;
        });
        while (!item.hasOnClickListeners()) item = (View) item.getParent();
        item.performClick();
        // the sync waits 1.5 s for more edits
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
    }

    /** The card stickers as the server now gives them with the user's full info. */
    private static java.util.ArrayList<TL_wallet.cardSticker> serverStickers() throws InterruptedException {
        // Asks for the signed-in user's full info and waits for the callback, so the stickers come
        // from the server's answer rather than from the board.
        int account = UserConfig.selectedAccount;
        MessagesController controller = MessagesController.getInstance(account);
        TLRPC.UserFull[] full = new TLRPC.UserFull[1];
        controller.loadFullUser(controller.getUser(UserConfig.getInstance(account).getClientUserId()), 0, true, loaded -> full[0] = loaded);
        return WalletScreen.waitFor(() -> full[0]).wallet_card.stickers;
    }

    /**
     * Depth-first search for the sticker board.
     */
    private static WalletGiftStickers board(View view) {
        if (view instanceof WalletGiftStickers) return (WalletGiftStickers) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WalletGiftStickers found = board(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
