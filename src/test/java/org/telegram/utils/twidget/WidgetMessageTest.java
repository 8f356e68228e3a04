/*
 * End-to-end checks of a widget message in Weather Bot's chat, run under Robolectric with native
 * graphics on a 360x720 dp xhdpi screen. openWidget starts LaunchActivity, taps the bot's chat
 * row, finds the ChatMessageCell whose media is a widget and waits until that widget's sandbox
 * session has recorded a frame whose list contains the expected text. Tests then touch points
 * inside the bubble or send messages, and poll with shows until the widget redraws. Some tests
 * switch app config flags with a TL_help_appConfig built by config and restore them in finally.
 * Others read widget state stored for dialog 1010 by posting onto MessagesStorage's queue. Private
 * fields are read through ReflectionHelpers.
 */
package org.telegram.utils.twidget;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.telegram.messenger.MainLooperWait.settle;
import static org.telegram.messenger.MainLooperWait.waitFor;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Cells.ChatMessageCell;
import org.telegram.ui.ChatActivity;
import org.telegram.ui.LaunchActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class WidgetMessageTest {

    private ActivityController<LaunchActivity> controller;
    private View root;

    /**
     * Searches depth first, trying children from last to first so the topmost view, which is drawn
     * last, wins. A view matches on its text, or for non-text views on its content description,
     * and only while it is shown.
     */
    private static View find(View view, String text) {
        CharSequence label = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        if (view.isShown() && label != null && label.toString().contains(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static ChatMessageCell cellOf(View view) {
        // Only a cell whose message media is a TL_messageMediaWidget counts; the first one found
        // in child order is returned.
        if (view instanceof ChatMessageCell && ((ChatMessageCell) view).getMessageObject().messageOwner.media instanceof TLRPC.TL_messageMediaWidget) {
            return (ChatMessageCell) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ChatMessageCell found = cellOf(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Positions are given in dp and multiplied by the display density. A down and an up at the
     * same point 50 ms apart make a tap, and settle lets the main looper handle it.
     */
    private void touch(float xDp, float yDp) throws InterruptedException {
        float density = root.getResources().getDisplayMetrics().density;
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xDp * density, yDp * density, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, xDp * density, yDp * density, 0));
        settle();
    }

    /** Touches the widget's bubble at a point given above its cell's bottom, in dp (the bubble grows upwards). */
    private void touchWidget(float xDp, float yDp) throws InterruptedException {
        int[] at = new int[2], list = new int[2];
        ChatMessageCell cell = cellOf(root);
        // messages sent to the bot by earlier tests follow the widget: bring its bottom down to the list's
        androidx.recyclerview.widget.RecyclerView listView = (androidx.recyclerview.widget.RecyclerView) cell.getParent();
        cell.getLocationInWindow(at);
        listView.getLocationInWindow(list);
        // Scrolls by the cell's bottom minus the list's visible bottom (list top + height - bottom
        // padding). For example, with the cell's bottom at 900 px and the visible bottom at 100 +
        // 1200 - 50 = 1250, it scrolls by -350, which brings the cell's bottom down to 1250.
        listView.scrollBy(0, at[1] + cell.getHeight() - list[1] - listView.getHeight() + listView.getPaddingBottom());
        settle();
        // The cell is looked up again after scrolling, because the RecyclerView can bind the
        // message to a different view.
        cell = cellOf(root);
        cell.getLocationInWindow(at);
        // The cell's bottom is converted to dp and yDp is subtracted from it, so yDp counts
        // upwards from the bottom.
        touch(xDp, (at[1] + cell.getHeight()) / root.getResources().getDisplayMetrics().density - yDp);
    }

    /** Opens Weather Bot's chat and returns its widget message once its frame shows the text. */
    private WidgetSandboxMessage openWidget(String shows) throws InterruptedException {
        controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        root = controller.get().getWindow().getDecorView();
        // Waits for the chat list row to show, then taps its centre to open the chat.
        View row = waitFor(() -> find(root, "Weather Bot"));
        int[] at = new int[2];
        row.getLocationInWindow(at);
        float density = root.getResources().getDisplayMetrics().density;
        touch((at[0] + row.getWidth() / 2f) / density, (at[1] + row.getHeight() / 2f) / density);
        ChatMessageCell cell = waitFor(() -> cellOf(root));
        MessageObject message = cell == null ? null : cell.getMessageObject();
        assertNotNull(message);
        TLRPC.TL_messageMediaWidget media = (TLRPC.TL_messageMediaWidget) message.messageOwner.media;
        // Rebuilds the key WidgetMedia.find looks the message up by: the prefix, the account,
        // dialog and message ids, and the hash of the widget payload.
        String url = WidgetMedia.URL_PREFIX + message.currentAccount + "/" + message.getDialogId() + "/" + message.getId() + "/" + Arrays.hashCode(media.payload);
        assertNotNull(waitFor(() -> shows(url, shows)));
        return WidgetMedia.find(url);
    }

    /** The widget's message when its last recorded frame holds the text. */
    private static WidgetSandboxMessage shows(String url, String text) {
        WidgetSandboxMessage message = WidgetMedia.find(url);
        WidgetSandboxSession session = message == null ? null : message.session();
        byte[] list = session == null ? null : session.lastList;
        // Each link of the chain may still be null while the widget loads. Any null, a missing
        // frame, or a list whose UTF-8 text lacks the string returns null, so waitFor keeps
        // polling.
        return list != null && message.frame() != null && new String(list, StandardCharsets.UTF_8).contains(text) ? message : null;
    }

    @Test
    public void widgetInWeatherBotsChatShowsItsData() throws Exception {
        WidgetSandboxMessage widget = openWidget("Now: Sunny, 21°");
        assertTrue(widget.frame().recorded());
        // the screen as the phone composes it (the frame is a render node) shows the widget's text in the bubble
        android.graphics.Bitmap shot = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        // Robolectric's hardware rendering screenshot is called by reflection to draw the composed
        // screen, render nodes included, into the bitmap.
        ReflectionHelpers.callStaticMethod(Class.forName("org.robolectric.shadows.HardwareRenderingScreenshot"), "takeScreenshot",
                ReflectionHelpers.ClassParameter.from(View.class, root), ReflectionHelpers.ClassParameter.from(android.graphics.Bitmap.class, shot));
        ChatMessageCell cell = cellOf(root);
        int[] at = new int[2];
        cell.getLocationInWindow(at);
        int dark = 0;
        // Rows are clamped to the screen's top and to the bitmap's height. Fully opaque pixels
        // with luminance under 0.1 inside the cell are counted, and at least one such dark pixel
        // is taken as drawn text.
        for (int y = Math.max(at[1], 0); y < Math.min(at[1] + cell.getHeight(), shot.getHeight()); y++) {
            for (int x = at[0]; x < at[0] + cell.getWidth(); x++) {
                if (shot.getPixel(x, y) >>> 24 == 0xFF && android.graphics.Color.luminance(shot.getPixel(x, y)) < 0.1f) dark++;
            }
        }
        assertTrue(dark > 0);
    }

    @Test
    public void refreshAsksTheBotAndAnUnknownQueryShowsTheFailure() throws Exception {
        WidgetSandboxMessage widget = openWidget("Now: Sunny, 21°");
        // Refresh, then Tomorrow, where the bubble shows them
        touchWidget(151, 272);
        // A successful refresh redraws with the bot's new data. The unknown query at the second
        // point shows error 3 instead.
        assertNotNull(waitFor(() -> shows(widget.file, "Cloudy, 18°")));
        touchWidget(151, 220);
        assertNotNull(waitFor(() -> shows(widget.file, "error 3")));
    }

    @Test
    public void aWalletRequestWithoutTheWalletRightGets5() throws Exception {
        WidgetSandboxMessage widget = openWidget("Now: Sunny, 21°");
        // Turns wallet_available off for this test only; finally switches it back on whether or
        // not the assertion holds.
        MessagesController.getInstance(0).config.apply(config("wallet_available", false));
        try {
            // The touch 170 dp above the cell's bottom triggers a wallet request, and the test
            // expects the widget to draw error 5 for it.
            touchWidget(151, 170);
            assertNotNull(waitFor(() -> shows(widget.file, "error 5")));
        } finally {
            MessagesController.getInstance(0).config.apply(config("wallet_available", true));
        }
    }

    @Test
    public void theBotsEditShowsWithoutReopening() throws Exception {
        // The focused view is the chat's input field; sending Oslo makes the bot edit the widget
        // so that it shows snow without the chat being reopened.
        WidgetSandboxMessage widget = openWidget("Now: Sunny, 21°");
        ((EditText) root.findFocus()).getText().append("Oslo");
        // send shows once the field has text, at the next layout
        View send = waitFor(() -> { View v = find(root, "Send"); return v != null && v.getWidth() > 0 ? v : null; });
        int[] at = new int[2];
        send.getLocationInWindow(at);
        float density = root.getResources().getDisplayMetrics().density;
        touch((at[0] + send.getWidth() / 2f) / density, (at[1] + send.getHeight() / 2f) / density);
        assertNotNull(waitFor(() -> shows(widget.file, "Now: Snow, -3°")));
    }

    @Test
    public void measuredHeightsAreKept() throws Exception {
        openWidget("Now: Sunny, 21°");
        MessagesStorage storage = MessagesStorage.getInstance(0);
        // Posts the read onto the storage queue and spins for up to 500 ms for it to arrive. The
        // second element of the stored state must be a non-empty list before the wait ends.
        assertNotNull(waitFor(() -> {
            Object[] state = new Object[1];
            storage.getStorageQueue().postRunnable(() -> state[0] = storage.getWidgetState(1010, 4));
            long until = System.currentTimeMillis() + 500;
            while (state[0] == null && System.currentTimeMillis() < until) Thread.yield();
            return state[0] != null && !((ArrayList<?>) ((Object[]) state[0])[1]).isEmpty() ? state[0] : null;
        }));
    }

    @Test
    public void theKillSwitchUnloadsAndPauseHoldsWidgets() throws Exception {
        WidgetSandboxMessage widget = openWidget("Now: Sunny, 21°");
        // Pausing the activity clears the session's private visible flag, and resuming sets it
        // again.
        controller.pause();
        assertFalse((Boolean) ReflectionHelpers.getField(widget.session(), "visible"));
        controller.resume();
        assertTrue((Boolean) ReflectionHelpers.getField(widget.session(), "visible"));
        // With widgets_disabled on, the session is dropped and WidgetMedia no longer finds the
        // message. The flag is cleared in finally.
        MessagesController.getInstance(0).config.apply(config("widgets_disabled", true));
        try {
            assertNotNull(waitFor(() -> widget.hasSession() ? null : widget));
            assertTrue(WidgetMedia.find(widget.file) == null);
        } finally {
            MessagesController.getInstance(0).config.apply(config("widgets_disabled", false));
        }
    }

    @Test
    public void aSentMessagesWidgetStateMovesFromItsLocalIdToTheServersId() throws Exception {
        openWidget("Now: Sunny, 21°");
        MessagesController messages = MessagesController.getInstance(0);
        MessagesStorage storage = MessagesStorage.getInstance(0);
        // what a widget keeps while its message waits for the server
        int localId = ((AtomicInteger) ReflectionHelpers.getField(messages, "lastSendMessageId")).get() - 1;
        storage.putWidgetStorage(1010, localId, "{\"city\":\"Bergen\"}");
        ((EditText) root.findFocus()).getText().append("Bergen");
        // send shows once the field has text, at the next layout
        View send = waitFor(() -> { View v = find(root, "Send"); return v != null && v.getWidth() > 0 ? v : null; });
        int[] at = new int[2];
        send.getLocationInWindow(at);
        float density = root.getResources().getDisplayMetrics().density;
        touch((at[0] + send.getWidth() / 2f) / density, (at[1] + send.getHeight() / 2f) / density);
        // Waits until the dialog's top message is the sent Bergen text, then expects the stored
        // state, now read under that message's id, to still hold the same city.
        MessageObject sent = waitFor(() -> {
            MessageObject top = messages.dialogMessage.get(1010L);
            return top != null && "Bergen".equals(top.messageOwner.message) ? top : null;
        });
        assertNotNull(sent);
        assertNotNull(waitFor(() -> {
            Object[] state = new Object[1];
            storage.getStorageQueue().postRunnable(() -> state[0] = storage.getWidgetState(1010, sent.getId()));
            long until = System.currentTimeMillis() + 500;
            while (state[0] == null && System.currentTimeMillis() < until) Thread.yield();
            return state[0] != null && "{\"city\":\"Bergen\"}".equals(((Object[]) state[0])[0]) ? state[0] : null;
        }));
    }

    @Test
    public void aCitySentToTheBotShowsOnItsOpenProfilePage() throws Exception {
        openWidget("Now: Sunny, 21°");
        MessagesController messages = MessagesController.getInstance(0);
        // the bot's full info as this server has it (an earlier test's city may be kept)
        messages.loadFullUser(messages.getUser(1010L), 0, true);
        assertNotNull(waitFor(() -> messages.getUserFull(1010) != null && "not set".equals(messages.getUserFull(1010).bot_profile_widget.chat_data)));
        ((ChatActivity) LaunchActivity.getLastFragment()).getAvatarContainer().performClick();
        String page = waitFor(() -> {
            for (Object url : ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(WidgetMedia.class, "entries")).keySet()) {
                if (url.toString().startsWith(WidgetMedia.URL_PREFIX + "profile/") && shows(url.toString(), "Your city: not set") != null) return url.toString();
            }
            return null;
        });
        assertNotNull(page);
        // Sends Oslo straight through SendMessagesHelper rather than the input field, and expects
        // the already open profile widget to redraw with it.
        SendMessagesHelper.getInstance(0).sendMessage(SendMessagesHelper.SendMessageParams.of("Oslo", 1010, null, null, null, false, null, null, null, true, 0, 0, null, false));
        assertNotNull(waitFor(() -> shows(page, "Your city: Oslo")));
    }

    @Test
    public void aLogoutClearsTheAccountsWidgetStateOnDiskAndInMemory() throws Exception {
        openWidget("Now: Sunny, 21°");
        MessagesStorage storage = MessagesStorage.getInstance(0);
        storage.putWidgetStorage(1010, 4, "{\"taps\":1}");
        java.util.Map<?, ?> heights = (java.util.Map<?, ?>) ReflectionHelpers.getStaticField(WidgetMedia.class, "heights");
        // Seeds stored state first, then waits until the stored state, its list and WidgetMedia's
        // height map are all non-empty, so the later clearing is meaningful.
        assertNotNull(waitFor(() -> stateOf(storage)[0] != null && !((ArrayList<?>) stateOf(storage)[1]).isEmpty() && !heights.isEmpty()));
        org.telegram.tgnet.TLRPC.User self = UserConfig.getInstance(0).getCurrentUser();
        try {
            // the server no longer knows the session: the transport signs the account out
            ConnectionsManager.onLogout(0);
            // After the logout, the stored state must be gone and the heights and storages maps
            // empty. finally restores and saves the current user so later tests stay signed in.
            assertNotNull(waitFor(() -> stateOf(storage)[0] == null && ((ArrayList<?>) stateOf(storage)[1]).isEmpty() && heights.isEmpty()
                    && ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(WidgetMedia.class, "storages")).isEmpty()));
        } finally {
            UserConfig.getInstance(0).setCurrentUser(self);
            UserConfig.getInstance(0).saveConfig();
        }
    }

    /** Weather Bot's widget message's stored state, read on the storage queue. */
    private static Object[] stateOf(MessagesStorage storage) {
        // Unlike the polling loops, this read blocks on a latch with no time limit until the
        // storage queue has run it.
        Object[][] state = new Object[1][];
        java.util.concurrent.CountDownLatch read = new java.util.concurrent.CountDownLatch(1);
        storage.getStorageQueue().postRunnable(() -> {
            state[0] = storage.getWidgetState(1010, 4);
            read.countDown();
        });
        try {
            read.await();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        return state[0];
    }

    /**
     * Builds an app config holding one boolean key, which the tests pass to config.apply to flip a
     * single flag.
     */
    private static TLRPC.TL_help_appConfig config(String key, boolean on) {
        TLRPC.TL_jsonObjectValue value = new TLRPC.TL_jsonObjectValue();
        value.key = key;
        TLRPC.TL_jsonBool bool = new TLRPC.TL_jsonBool();
        bool.value = on;
        value.value = bool;
        TLRPC.TL_jsonObject object = new TLRPC.TL_jsonObject();
        object.value.add(value);
        TLRPC.TL_help_appConfig appConfig = new TLRPC.TL_help_appConfig();
        appConfig.config = object;
        return appConfig;
    }
}
