/*
 * Drives the QR share screen end to end inside a Robolectric LaunchActivity. It opens the screen
 * from settings, saves a theme pick to the stub server and exports the image to the media store.
 * It also cycles the free-message link modes, scans a code from stubbed camera frames and fetches
 * a pattern wallpaper. Views are located by their visible text or content description, then
 * clicked directly or through synthetic touches. Every wait goes through MainLooperWait.waitFor,
 * with a supplier that returns null until the expected state exists.
 */
package org.telegram.ui.QrShare;

import static org.junit.Assert.assertEquals;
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
import org.robolectric.annotation.GraphicsMode;
import org.telegram.messenger.MessagesController;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.ProfileActivity;
import org.telegram.utils.wallpaper.WallpaperMaskStore;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrShareActivityTest {

    /**
     * Depth-first search for a shown view whose text, or content description when it is not a
     * TextView, equals the label exactly. Children are visited last to first, so the child added
     * last wins among matches. A view that is not a ViewGroup starts the loop at -1 and skips it,
     * and null means no match anywhere.
     */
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

    /** A finger's tap on the view, as the list rows take clicks from touches. */
    private static void tap(View root, View view) {
        // Sends DOWN and then UP at the view's centre, in window coordinates, through the root.
        // The touch therefore passes the same dispatch path a finger takes, and the UP comes 50 ms
        // after the DOWN.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void settingsOpenTheQrScreenWhoseThemeIsSavedAndWhoseImageIsSaved() throws InterruptedException {
        // A fully set-up LaunchActivity; its decor view is the root for every lookup and touch
        // below.
        View root = Robolectric.buildActivity(LaunchActivity.class).setup().get().getWindow().getDecorView();
        waitFor(() -> find(root, "Settings")).performClick();
        tap(root, waitFor(() -> find(root, "QR code")));
        assertTrue(waitFor(() -> LaunchActivity.getLastFragment() instanceof QrShareActivity));

        waitFor(() -> find(root, "Theme 2")).performClick();
        MessagesController controller = MessagesController.getInstance(0);
        // the pick is saved after a short delay; a fresh full info from the server then carries it
        TLRPC.ShareTheme saved = waitFor(() -> {
            // Each poll requests the user's full info again, so the wait ends only once a copy
            // carrying share_theme has arrived from the server.
            controller.loadUserInfo(controller.getUser(1001L), true, 0);
            TLRPC.UserFull full = controller.getUserFull(1001);
            return full != null ? full.share_theme : null;
        });
        assertTrue(saved instanceof TLRPC.TL_shareThemeEmojiBackdrop);
        assertEquals(6102, ((TLRPC.TL_shareThemeEmojiBackdrop) saved).backdrop_id);

        waitFor(() -> find(root, "Save image")).performClick();
        assertNotNull(waitFor(() -> find(root, "Saved to gallery")));
        // the media store has the saved PNG as a new row of the Pictures folder
        assertTrue(waitFor(() -> {
            // Each poll queries the DATA column of every external image row, and
            // try-with-resources closes the cursor. The wait succeeds on a non-empty file named
            // qr_code_* whose folder is Pictures; returning null keeps it waiting.
            try (android.database.Cursor rows = root.getContext().getContentResolver().query(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{android.provider.MediaStore.MediaColumns.DATA}, null, null, null)) {
                while (rows.moveToNext()) {
                    java.io.File file = new java.io.File(rows.getString(0));
                    if (file.getName().startsWith("qr_code_") && file.getParentFile().getName().equals("Pictures")
                            && file.length() > 0) {
                        return true;
                    }
                }
            }
            return null;
        }));
    }

    /**
     * The same last-to-first depth-first walk as find, but it matches on type and returns the
     * first QrShareView it meets.
     */
    private static QrShareView qrView(View view) {
        if (view instanceof QrShareView) {
            return (QrShareView) view;
        }
        for (int i = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--) {
            QrShareView found = qrView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void freeMessageLinkModesRotateResetAndStayPermanent() throws InterruptedException {
        View root = Robolectric.buildActivity(LaunchActivity.class).setup().get().getWindow().getDecorView();
        // Opens the QR screen for account 0 straight over the current fragment, without going
        // through settings.
        LaunchActivity.getLastFragment().presentFragment(QrShareActivity.self(0));
        // non-contacts pay stars to write the user (server.json "qr"."paid_stars"): the link's modes show
        waitFor(() -> find(root, "Free messages: Off")).performClick();
        waitFor(() -> find(root, "Temporary link")).performClick();
        QrShareView view = qrView(root);
        // A ?free= query marks the link as a free-message link that has replaced the plain one.
        String first = waitFor(() -> view.getCurrentLink().contains("?free=") ? view.getCurrentLink() : null);
        assertNotNull(first);
        // a temporary link is replaced after 30 s
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31));
        assertNotNull(waitFor(() -> view.getCurrentLink().contains("?free=") && !view.getCurrentLink().equals(first)));

        // The mode button's label now names the chosen mode, so it is looked up by its new text.
        find(root, "Free messages: Temporary link").performClick();
        waitFor(() -> find(root, "Permanent link")).performClick();
        String permanent = waitFor(() -> view.getCurrentLink().contains("?free=") && !view.getCurrentLink().equals(first) ? view.getCurrentLink() : null);
        find(root, "Free messages: Permanent link").performClick();
        waitFor(() -> find(root, "Reset link")).performClick();
        // Reset must produce a free link different from the permanent one it replaces.
        String reset = waitFor(() -> view.getCurrentLink().contains("?free=") && !view.getCurrentLink().equals(permanent) ? view.getCurrentLink() : null);
        assertNotNull(reset);

        // the permanent mode and its link are kept when the screen opens again
        LaunchActivity.getLastFragment().finishFragment();
        LaunchActivity.getLastFragment().presentFragment(QrShareActivity.self(0));
        assertNotNull(waitFor(() -> find(root, "Free messages: Permanent link")));
        assertEquals(reset, qrView(root).getCurrentLink());
        // off: the plain link again
        find(root, "Free messages: Permanent link").performClick();
        waitFor(() -> find(root, "Off")).performClick();
        // With the mode set to Off, the link falls back to the plain username link with no query.
        assertEquals("https://t.me/alexm", qrView(root).getCurrentLink());
    }

    @Test
    public void scanningTheQrOfAUserLinkOpensTheirProfile() throws InterruptedException {
        View root = Robolectric.buildActivity(LaunchActivity.class).setup().get().getWindow().getDecorView();
        LaunchActivity.getLastFragment().presentFragment(QrShareActivity.self(0));
        // the camera's frames are stubs/camera/qr_dana.png, the code of https://t.me/dana
        waitFor(() -> find(root, "Scan QR")).performClick();
        assertTrue(waitFor(() -> LaunchActivity.getLastFragment() instanceof ProfileActivity && find(root, "@dana") != null));
    }

    @Test
    public void aBackdropWithAPatternGetsItsWallpaperBySlug() throws InterruptedException {
        View root = Robolectric.buildActivity(LaunchActivity.class).setup().get().getWindow().getDecorView();
        LaunchActivity.getLastFragment().presentFragment(QrShareActivity.self(0));
        // Theme 1's pattern is the wallpaper "pawprints", which the app doesn't bundle
        waitFor(() -> find(root, "Theme 1")).performClick();
        // Picking Theme 1 must end with its pattern's mask stored under the key for its slug.
        assertTrue(waitFor(() -> WallpaperMaskStore.contains(WallpaperMaskStore.Key.of("pawprints"))));
    }

    @Test
    public void settingsScanSheetOpensTheProfileOfTheScannedUsername() throws InterruptedException {
        View root = Robolectric.buildActivity(LaunchActivity.class).setup().get().getWindow().getDecorView();
        waitFor(() -> find(root, "Settings")).performClick();
        // the sheet's camera frames are stubs/camera/qr_dana.png; the username is resolved by the server
        tap(root, waitFor(() -> find(root, "Scan QR code")));
        assertTrue(waitFor(() -> LaunchActivity.getLastFragment() instanceof ProfileActivity && find(root, "@dana") != null));
    }
}
