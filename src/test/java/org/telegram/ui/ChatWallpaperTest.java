/*
 * Checks the chat background under native graphics. Each test launches LaunchActivity, presents a
 * ChatActivity built by ChatActivity.of on top of the last fragment, and waits for the result to
 * show. For a group chat, the drawn background must contain more than one colour. For a user chat,
 * the wallpaper's picture and its mask must both end up in their stores.
 */
package org.telegram.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.telegram.messenger.MainLooperWait.waitFor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.telegram.utils.wallpaper.drawable.WallpaperDrawable;

import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatWallpaperTest {

    @Test
    public void chatBackgroundDrawsTheBundledPattern() throws InterruptedException {
        Robolectric.buildActivity(LaunchActivity.class).setup();
        ChatActivity chat = ChatActivity.of(-2001);
        LaunchActivity.getLastFragment().presentFragment(chat);
        // The fragment view exists only after presenting, and its background may be set later, so
        // both are polled together.
        Drawable background = waitFor(() -> chat.getFragmentView() != null && chat.getFragmentView().getBackground() instanceof WallpaperDrawable ? chat.getFragmentView().getBackground() : null);
        assertNotNull(background);

        Bitmap bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        background.setBounds(0, 0, 360, 640);
        background.draw(new Canvas(bitmap));
        HashSet<Integer> colors = new HashSet<>();
        // Samples every 8th pixel on both axes, 45 columns by 80 rows or 3600 pixels, collecting
        // the distinct colours.
        for (int y = 0; y < 640; y += 8) {
            for (int x = 0; x < 360; x += 8) {
                colors.add(bitmap.getPixel(x, y));
            }
        }
        // the background colour and the pattern's soft-light colour at least
        assertTrue(colors.size() >= 2);
    }

    @Test
    public void aUsersChatShowsItsOwnWallpaperFromTheServerAndKeepsItsPicture() throws InterruptedException {
        Robolectric.buildActivity(LaunchActivity.class).setup();
        ChatActivity chat = ChatActivity.of(1002);
        LaunchActivity.getLastFragment().presentFragment(chat);
        // Dana's full info carries the wallpaper "pawprints" (id 8101); its day picture is kept under its id
        String photo = org.telegram.utils.wallpaper.WallpaperImageStore.photoName(8101);
        // Waits on the store rather than on the view, since the picture arrives after the chat has
        // opened.
        assertNotNull(waitFor(() -> org.telegram.utils.wallpaper.WallpaperImageStore.contains(photo) ? photo : null));
        assertTrue(chat.getFragmentView().getBackground() instanceof WallpaperDrawable);
        // The pattern's mask is stored too, keyed by the name pawprints.
        assertTrue(org.telegram.utils.wallpaper.WallpaperMaskStore.contains(org.telegram.utils.wallpaper.WallpaperMaskStore.Key.of("pawprints")));
    }
}
