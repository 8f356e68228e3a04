package org.telegram.ui.Wallet;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.LaunchActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.Supplier;

/** The wallet screen as a user reaches it: the settings tab, then its Wallet row. */
class WalletScreen {

    /** Runs the server stand-in on stubs/server.json changed by edit (call before the app starts). */
    static void serverData(Consumer<JSONObject> edit) throws Exception {
        File file = new File("stubs/server.json").exists() ? new File("stubs/server.json") : new File("../stubs/server.json");
        JSONObject data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        edit.accept(data);
        File copy = File.createTempFile("server", ".json");
        copy.deleteOnExit();
        Files.write(copy.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("standin.data", copy.getAbsolutePath());
    }

    interface Consumer<T> {
        void accept(T t) throws Exception;
    }

    static View open() throws InterruptedException {
        View root = start();
        find(root, "Settings").performClick();
        idle();
        View row = waitFor(() -> find(root, "Wallet"));
        assertNotNull(row);
        tap(row);
        idle();
        return root;
    }

    /** The app started, on its first tab. */
    static View start() throws InterruptedException {
        // The card's sticker hint taken as seen: its demo plays a frame at a time for as long as a gift shows.
        MessagesController.getGlobalMainSettings().edit().putBoolean("walletcardstickerhint", true).apply();
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // Each start fetches the config; the app's statics outlive this JVM's earlier tests' starts.
        MessagesController.getInstance(UserConfig.selectedAccount).loadAppConfig();
        idle();
        return root;
    }

    /** A finger tap on the list row that holds the view. */
    static void tap(View view) {
        View row = view;
        while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            row = (View) row.getParent();
        }
        View list = (View) row.getParent();
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    static void idle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    static <T> T waitFor(Supplier<T> condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            T value = condition.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(10);
        }
        return null;
    }

    /** The view showing the text in the last shown dialog or sheet. */
    static View findInDialogs(String text) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog == null ? null : find(dialog.getWindow().getDecorView(), text);
    }

    static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) {
            return view;
        }
        // a gift's tile shows its name only to screen readers
        if (view instanceof org.telegram.ui.Gifts.GiftSheet.GiftCell && view.isShown() && String.valueOf(view.getContentDescription()).contains(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
