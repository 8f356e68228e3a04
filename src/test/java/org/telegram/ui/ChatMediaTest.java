/*
 * Exercises media in a chat under Robolectric with native graphics. It covers a photo and a pass
 * in the history, the attach sheet, the photo viewer, a poll's photo, motion photos, a refused
 * media permission and broken or voided passes. Views are found by predicate across the chat
 * window and the dialog shown last, because the sheet and viewer appear in dialogs. Taps go to the
 * root of whichever window holds the target, then settle the main looper. Sent media is checked
 * both on screen and in what ShadowConnectionsManager.server() stored. tearDown clears the
 * data-file property and re-applies the preview flag, since both persist across tests in the
 * process.
 */
package org.telegram.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.telegram.messenger.MainLooperWait.waitFor;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.telegram.ui.Components.BackupImageView;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class ChatMediaTest {

    /**
     * Decor view of the activity launched by openHikingClub; chat-side searches start from it.
     */
    View root;

    /**
     * Depth-first search returning the top-most shown match. A view that is not shown neither
     * matches nor has its children searched.
     */
    static View find(View view, Predicate<View> match) {
        if (view.isShown() && match.test(view)) {
            return view;
        }
        // Starts at -1, so the loop runs zero times for anything but a shown ViewGroup; otherwise
        // children run from last to first.
        for (int i = view instanceof ViewGroup && view.isShown() ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static Predicate<View> text(String text) {
        // Matches on either the text or the content description. Because && binds tighter than ||,
        // each side is a complete test of its own.
        return v -> v instanceof TextView && ((TextView) v).getText().toString().contains(text) || v.getContentDescription() != null && v.getContentDescription().toString().contains(text);
    }

    /** In the chat, or in the dialog shown last (the attach sheet, the photo viewer). */
    View find(Predicate<View> match) {
        // A showing dialog is searched first, so a sheet or viewer wins over the chat underneath.
        // A latest dialog that is no longer showing is ignored.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        View found = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), match) : null;
        return found != null ? found : find(root, match);
    }

    void tap(Predicate<View> match) throws InterruptedException {
        View view = waitFor(() -> find(match));
        assertNotNull(view);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Dispatching to the view's own root reaches dialog windows too, in the same coordinates
        // that getLocationInWindow gives.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        org.telegram.messenger.MainLooperWait.settle();
    }

    void openHikingClub() throws InterruptedException {
        root = Robolectric.buildActivity(LaunchActivity.class).setup().get().getWindow().getDecorView();
        tap(text("Hiking Club"));
    }

    static Predicate<View> loadedPhoto() {
        // A BackupImageView counts as a loaded photo only once its receiver holds a bitmap, so
        // waiting on this waits for the image itself, not just its view.
        return v -> v instanceof BackupImageView && ((BackupImageView) v).getImageReceiver().getBitmap() != null;
    }

    @After
    public void tearDown() {
        // Leaves later tests without the temp data file that one test points the property at.
        System.clearProperty("standin.data");
        // the config outlives the test: previews back on
        org.telegram.tgnet.TLRPC.TL_jsonObjectValue off = new org.telegram.tgnet.TLRPC.TL_jsonObjectValue();
        off.key = "pkpass_preview_disabled";
        off.value = new org.telegram.tgnet.TLRPC.TL_jsonBool();
        org.telegram.tgnet.TLRPC.TL_help_appConfig config = new org.telegram.tgnet.TLRPC.TL_help_appConfig();
        config.config = new org.telegram.tgnet.TLRPC.TL_jsonObject();
        ((org.telegram.tgnet.TLRPC.TL_jsonObject) config.config).value.add(off);
        // A config holding only this key is applied through account 0's MessagesController; the
        // TL_jsonBool keeps the value it was constructed with.
        org.telegram.messenger.MessagesController.getInstance(0).config.apply(config);
    }

    @Test
    public void historyShowsThePhotoAndThePass() throws Exception {
        openHikingClub();
        assertNotNull(waitFor(() -> find(root, loadedPhoto())));
        // The pass renders as one text block, its fields separated by newlines.
        assertNotNull(waitFor(() -> find(root, text("Trail Shuttle\nTrip Ridge Trail\nSeat 12\nDeck Upper"))));
    }

    @Test
    public void withPreviewsOffThePassIsAPlainDocument() throws Exception {
        // A temp copy of the server's data file, deleted when the JVM exits.
        File data = File.createTempFile("server", ".json");
        data.deleteOnExit();
        String json = new String(Files.readAllBytes(new File("../stubs/server.json").toPath()));
        // Only the exact text "pkpass_preview_disabled": false is swapped; the rest of the data
        // stays as it was.
        Files.write(data.toPath(), json.replace("\"pkpass_preview_disabled\": false", "\"pkpass_preview_disabled\": true").getBytes());
        System.setProperty("standin.data", data.getPath());
        // the app asks for its config once per process: ask again for this server's
        org.telegram.messenger.MessagesController.getInstance(0).loadAppConfig();
        // Blocks until the reloaded config has set the flag, so the chat below opens with previews
        // off.
        waitFor(() -> org.telegram.messenger.MessagesController.getInstance(0).config.pkpassPreviewDisabled.get());
        openHikingClub();
        // File name then size, the way a plain document shows.
        assertNotNull(waitFor(() -> find(root, text("shuttle.pkpass\n1.2 KB"))));
        // A bounded wait whose result is dropped. It gives a pass preview time to appear, and the
        // next line requires that none did.
        waitFor(() -> find(root, text("Trail Shuttle")));
        assertNull(find(root, text("Trail Shuttle")));
    }

    @Test
    public void attachSheetSendsAPickedPhoto() throws Exception {
        openHikingClub();
        tap(text("Attach media"));
        tap(text("lake.png"));
        // The button label carries the count of picked items, one here.
        tap(text("Send 1"));
        // the history's newest message is the photo, as the server stored it
        ChatActivity chat = (ChatActivity) LaunchActivity.getLastFragment();
        // Waits on the server's stored media first, then on the history.
        assertNotNull(waitFor(() -> org.telegram.tgnet.ShadowConnectionsManager.server().mediaOf(28)));
        // Whichever RecyclerView the top-most-first search meets in the chat view.
        RecyclerView list = (RecyclerView) find(chat.getFragmentView(), v -> v instanceof RecyclerView);
        // Polls until the list has rows and child 1 of its child 0 holds a loaded photo.
        assertNotNull(waitFor(() -> list.getChildCount() > 0 && loadedPhoto().test(((ViewGroup) list.getChildAt(0)).getChildAt(1))));
    }

    @Test
    public void tappingAPhotoOpensTheViewer() throws Exception {
        openHikingClub();
        tap(loadedPhoto());
        PhotoViewer viewer = PhotoViewer.getInstance();
        assertNotNull(waitFor(viewer::isVisible));
        // The viewer shows in a dialog, so its loaded photo is searched in the latest dialog's
        // window.
        assertNotNull(waitFor(() -> find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), loadedPhoto())));
        tap(text("Close"));
        assertNotNull(waitFor(() -> !viewer.isVisible()));
    }

    @Test
    public void pollPhotoIsReplacedFromTheViewer() throws Exception {
        openHikingClub();
        tap(text("Attach media"));
        tap(text("Poll"));
        // Kept to read the poll's photo path after the viewer has replaced it.
        PollCreateActivity poll = (PollCreateActivity) LaunchActivity.getLastFragment();
        tap(text("Attach a photo"));
        tap(text("forest.png"));
        tap(text("Photo"));
        // Edit appears once tapping the photo has opened the viewer over it.
        assertNotNull(waitFor(() -> find(text("Edit"))));
        tap(text("Replace"));
        tap(text("dunes.png"));
        // Both the poll and the viewer must now point at the replacement picture, not the first
        // one.
        assertNotNull(waitFor(() -> poll.getPhotoPath().endsWith("dunes.png") && PhotoViewer.getInstance().getCurrentPath().equals(poll.getPhotoPath())));
        // sent, the poll reaches the server with its photo and shows its options under it
        PhotoViewer.getInstance().closePhoto();
        String[] texts = {"Ridge", "Lake", "Where next?"}; // the last empty field first
        // Each pass takes the first empty bold-cursor field met by the reverse scan, which is the
        // lowest on screen. The rendered poll below, the question then Lake then Ridge, shows
        // Ridge, Lake and the question filled in that order from the bottom up.
        for (int i = 0; i < texts.length; i++) {
            ((TextView) find(root, v -> v instanceof org.telegram.ui.Components.EditTextBoldCursor && ((TextView) v).getText().length() == 0)).setText(texts[i]);
        }
        tap(text("Send"));
        // The server stores a poll media, and that poll carries the attached photo.
        assertNotNull(waitFor(() -> org.telegram.tgnet.ShadowConnectionsManager.server().mediaOf(28) instanceof org.telegram.tgnet.TLRPC.TL_messageMediaPoll));
        assertNotNull(((org.telegram.tgnet.TLRPC.TL_messageMediaPoll) org.telegram.tgnet.ShadowConnectionsManager.server().mediaOf(28)).photo);
        // Each option is prefixed by an empty circle, as an unvoted option.
        assertNotNull(waitFor(() -> find(root, text("Where next?\n\u25CB Lake\n\u25CB Ridge"))));
    }

    @Test
    public void aPickedMotionPhotoPlaysItsVideoPart() throws Exception {
        // waterfall.heic's image and, in an mpvd box, Sam's round video (square, 3.96 s)
        File gallery = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES);
        // Makes sure the pictures folder exists before the file is written into it.
        gallery.mkdirs();
        byte[] image = Files.readAllBytes(new File("../stubs/gallery/waterfall.heic").toPath()), video = Files.readAllBytes(new File("../stubs/files/8004.mp4").toPath());
        // Builds the file from the first 1512 bytes of the HEIF image and one box: a big-endian
        // 4-byte size, the 4-byte type mpvd, then the MP4 bytes. The size counts the 8-byte
        // header, so a 100000-byte video gives 100008. The buffer is sized to exactly that total,
        // so array() has no unused tail.
        java.nio.ByteBuffer photo = java.nio.ByteBuffer.allocate(1512 + 8 + video.length).put(image, 0, 1512).putInt(8 + video.length).put("mpvd".getBytes()).put(video);
        Files.write(new File(gallery, "square.heic").toPath(), photo.array());
        openHikingClub();
        tap(text("Attach media"));
        tap(text("Poll"));
        tap(text("Attach a photo"));
        tap(text("square.heic"));
        // a click, not a tap: the tap's settling would outlast the video
        waitFor(() -> find(text("Photo"))).performClick();
        // the MP4 after the HEIF image, played from its start
        assertNotNull(waitFor(() -> find(text("0:01 / 0:03"))));
        // its square picture stays square on the viewer's black (the texture shows once drawn)
        View viewer = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Each attempt draws the whole viewer window, then looks for a TextureView whose positive
        // width equals its height.
        assertNotNull(waitFor(() -> {
            viewer.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(viewer.getWidth(), viewer.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
            return find(v -> v instanceof android.view.TextureView && v.getWidth() > 0 && v.getWidth() == v.getHeight());
        }));
    }

    @Test
    public void aSentMotionPhotoPlaysItsVideoPartFromTheHistory() throws Exception {
        openHikingClub();
        tap(text("Attach media"));
        tap(text("waterfall.heic"));
        tap(text("Send 1"));
        // sent as its file, the image mime type kept
        assertNotNull(waitFor(() -> org.telegram.tgnet.ShadowConnectionsManager.server().mediaOf(28) instanceof org.telegram.tgnet.TLRPC.TL_messageMediaDocument));
        // The mime type is read from the document the server stored.
        org.junit.Assert.assertEquals("image/heic", ((org.telegram.tgnet.TLRPC.TL_messageMediaDocument) org.telegram.tgnet.ShadowConnectionsManager.server().mediaOf(28)).document.mime_type);
        // The history row's text starts with the file name and a newline; clicking it opens the
        // player.
        waitFor(() -> find(root, text("waterfall.heic\n"))).performClick();
        assertNotNull(waitFor(() -> find(text("0:01 / 0:03"))));
    }

    @Test
    public void withTheMediaPermissionRefusedTheSheetAsksForIt() throws Exception {
        // Denied on the shadow application before launch, so the sheet finds no access when it
        // opens.
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.READ_MEDIA_IMAGES);
        openHikingClub();
        tap(text("Attach media"));
        assertNotNull(waitFor(() -> find(text("Allow access to your photos"))));
        // Without access, no gallery file is listed.
        assertNull(find(text("lake.png")));
    }

    @Test
    public void aSentVoidedPassShowsVoided() throws Exception {
        openHikingClub();
        tap(text("Attach media"));
        tap(text("File"));
        tap(text("ticket.pkpass"));
        // Picked through the File option, the pass is sent and rendered with a Voided line between
        // its name and its trip.
        assertNotNull(waitFor(() -> find(root, text("Trail Shuttle\nVoided\nTrip Ridge Trail"))));
    }

    @Test
    public void aSentPassThatIsNoZipShowsAsAPlainDocument() throws Exception {
        File downloads = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS);
        // "not a zip" is 9 characters, so the file is 9 bytes, which the size label below shows as
        // 9 B.
        Files.write(new File(downloads, "broken.pkpass").toPath(), "not a zip".getBytes());
        openHikingClub();
        tap(text("Attach media"));
        tap(text("File"));
        tap(text("broken.pkpass"));
        assertNotNull(waitFor(() -> find(root, text("broken.pkpass\n9 B"))));
        // The stored document, whose id the pass loader records its failure under.
        org.telegram.tgnet.TLRPC.Document sent = ((org.telegram.tgnet.TLRPC.TL_messageMediaDocument) org.telegram.tgnet.ShadowConnectionsManager.server().mediaOf(28)).document;
        assertNotNull(waitFor(() -> org.telegram.utils.file.pkpass.PkPassLoader.isFailed(sent.id)));
        // The plain document is still shown after the loader has marked the file as failed.
        assertNotNull(find(root, text("broken.pkpass\n9 B")));
    }
}
