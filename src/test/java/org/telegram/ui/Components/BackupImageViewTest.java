/*
 * Loads a user and a custom emoji through the app's connection layer and checks what a
 * BackupImageView draws, under Robolectric with native graphics. waitFor polls a condition while
 * running queued main-looper tasks. getUser sends a users request on account 0 and blocks until
 * its callback fills a one-slot array. render lays the view out at 100×100 and samples three
 * pixels. The avatar test renders once before the photo arrives and once after it has loaded and
 * faded in.
 */
package org.telegram.ui.Components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.Vector;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackupImageViewTest {

    /**
     * Polls up to 500 times with 10 ms sleeps, about five seconds, idling the main looper each
     * round so posted callbacks can run; the final assert fails the test if the condition never
     * became true.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static TLRPC.User getUser(long id, long accessHash) throws InterruptedException {
        TLRPC.TL_users_getUsers req = new TLRPC.TL_users_getUsers();
        TLRPC.TL_inputUser input = new TLRPC.TL_inputUser();
        input.user_id = id;
        input.access_hash = accessHash;
        req.id.add(input);
        // A one-element array lets the callback lambda store the result, since a local captured by
        // a lambda must be effectively final.
        TLRPC.User[] user = new TLRPC.User[1];
        //noinspection unchecked
        ConnectionsManager.getInstance(0).sendRequest(req, (response, error) -> user[0] = ((Vector<TLRPC.User>) response).objects.get(0));
        waitFor(() -> user[0] != null);
        return user[0];
    }

    private static int[] render(BackupImageView view) {
        view.measure(100, 100);
        view.layout(0, 0, 100, 100);
        Bitmap out = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(out));
        // Samples the centre, a point just inside the top-left corner, and a point on the vertical
        // centre line near the top.
        return new int[]{out.getPixel(50, 50), out.getPixel(2, 2), out.getPixel(50, 15)};
    }

    @Test
    public void showsTheUsersPhotoFromTheServerRounded() throws Exception {
        TLRPC.User user = getUser(1002, 7002);
        AvatarDrawable avatar = new AvatarDrawable();
        avatar.setInfo(user);
        BackupImageView view = new BackupImageView(RuntimeEnvironment.getApplication());
        // A radius of 50 on a 100 px view makes the clip a full circle, so the corner sample at
        // (2, 2) falls outside it once the photo is drawn.
        view.setRoundRadius(50);
        view.setForUserOrChat(user, avatar);

        int[] before = render(view);
        assertEquals(avatar.getColor(), before[2]); // above the initials
        waitFor(() -> view.getImageReceiver().getBitmap() != null);
        // Advances the simulated clock by 200 ms so the fade-in has finished before the second
        // render.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the photo fades in
        int[] after = render(view);

        assertEquals(0xff549cdd, after[0]);
        assertEquals(0, after[1]);
    }

    @Test
    public void customEmojiIsFetchedByIdAndLoads() throws Exception {
        // Attaching a view comes before waiting for the image receiver to hold a bitmap;
        // afterwards the document with id 5001 must be findable for account 0.
        AnimatedEmojiDrawable drawable = AnimatedEmojiDrawable.make(0, AnimatedEmojiDrawable.CACHE_TYPE_KEYBOARD, 5001);
        drawable.addView(new BackupImageView(RuntimeEnvironment.getApplication()));
        waitFor(() -> drawable.getImageReceiver() != null && drawable.getImageReceiver().hasBitmapImage());
        assertNotNull(AnimatedEmojiDrawable.findDocument(0, 5001));
        assertEquals(5001, drawable.getDocument().id);
    }
}
