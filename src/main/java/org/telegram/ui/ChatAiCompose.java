/*
 * Connects the chat input's AI button and send button to the per-chat AiAlways setting. The
 * constructor wires the AI button to openMenu, listens for aiChatStyleLoaded and calls update,
 * which shows on both buttons whether a setting exists. choose stores a menu pick through
 * AiAlways.set and calls update again. send runs before a plain send: with a setting and non-blank
 * text it starts a single AiAlways.request, tracked by requestId and the send button's busy
 * effect, and on success sends the result and removes the sent text from the field. onDestroy
 * removes the observer and cancels a pending request.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.ImageView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_aicompose;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.AiAlways;
import org.telegram.ui.Components.AiButtonDrawable;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.ItemOptions;

/**
 * The chat input's AI compose. The AI button's menu picks the chat's "always use AI" tone from
 * the tones list (kept by AiAlways); while one is picked, a sent text goes through
 * AiAlways.request first and what comes back is sent. The send button draws AiAlways.SendFx:
 * sparkles while the setting is on, the busy effects while a request runs.
 */
public class ChatAiCompose implements NotificationCenter.NotificationCenterDelegate {

    private final BaseFragment fragment;
    private final int account;
    private final long dialogId;
    private final EditText editText;
    private final SendButton sendButton;
    private final ImageView aiButton;
    private final AiButtonDrawable aiIcon;
    /**
     * Id of the pending AiAlways.request, or 0 when none is pending. send sets it; the callback
     * and onDestroy reset it to 0.
     */
    private int requestId;

    public ChatAiCompose(BaseFragment fragment, long dialogId, EditText editText, SendButton sendButton, ImageView aiButton) {
        this.fragment = fragment;
        // The account is read once here. Every later NotificationCenter, MessagesController and
        // ConnectionsManager call uses it, so the observer added below is the same one onDestroy
        // removes.
        this.account = fragment.getCurrentAccount();
        this.dialogId = dialogId;
        this.editText = editText;
        this.sendButton = sendButton;
        this.aiButton = aiButton;
        // The drawable is kept in aiIcon so choose can play its animation.
        aiButton.setImageDrawable(aiIcon = new AiButtonDrawable(aiButton.getContext()));
        aiButton.setContentDescription(LocaleController.getString(R.string.AiAlwaysUse));
        aiButton.setOnClickListener(v -> openMenu());
        // A setting that loads after construction arrives as aiChatStyleLoaded, and
        // didReceivedNotification calls update for it.
        NotificationCenter.getInstance(account).addObserver(this, NotificationCenter.aiChatStyleLoaded);
        // The returned tones controller is not kept; openMenu fetches it again each time the menu
        // opens.
        MessagesController.getInstance(account).getTonesController();
        // Shows whatever setting AiAlways already holds before any notification arrives.
        update();
    }

    public void onDestroy() {
        NotificationCenter.getInstance(account).removeObserver(this, NotificationCenter.aiChatStyleLoaded);
        // Only a live request is cancelled. Resetting requestId to 0 makes a repeated onDestroy do
        // nothing here.
        if (requestId != 0) {
            ConnectionsManager.getInstance(account).cancelRequest(requestId, true);
            requestId = 0;
        }
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        // args[0] is unboxed as the dialog id. Notifications for other chats are ignored.
        if (id == NotificationCenter.aiChatStyleLoaded && (Long) args[0] == dialogId) {
            update();
        }
    }

    private void update() {
        // A non-null Setting means AI is on; null is the "Don't use AI" state.
        boolean on = AiAlways.get(account, dialogId) != null;
        sendButton.setAi(on);
        aiButton.setSelected(on);
        // When on, the AI icon uses the send button's accent color; when off, it uses the panel
        // hint color.
        aiButton.setColorFilter(on ? sendButton.color : fragment.getThemedColor(org.telegram.ui.ActionBar.Theme.key_chat_messagePanelHint));
    }

    /** "Don't use AI", then each tone; the chat's current one is checked. */
    private void openMenu() {
        org.telegram.ui.ActionBar.SimpleActionBarMenuOverlay overlay = fragment.getMenuOverlay();
        // Does nothing if the fragment has no overlay or the overlay is already showing, so two
        // menus never stack.
        if (overlay == null || overlay.isOpened()) {
            return;
        }
        AiAlways.Setting current = AiAlways.get(account, dialogId);
        ItemOptions options = ItemOptions.makeOptions(fragment, aiButton, false);
        // The off entry is checked only when there is no setting. Its action passes null to
        // choose.
        options.addChecked(current == null, LocaleController.getString(R.string.AiAlwaysOff), () -> choose(null));
        for (TL_aicompose.AiComposeTone tone : MessagesController.getInstance(account).getTonesController().tones) {
            // Each tone's Setting is built before its entry, so the lambda captures that exact
            // object. The check mark comes from AiAlways.same, because current and setting are
            // always distinct objects.
            AiAlways.Setting setting = settingOf(tone);
            options.addChecked(AiAlways.same(current, setting), tone.title, () -> choose(setting));
        }
        // the menu grows out of the button, which hides while it is open
        org.telegram.ui.ActionBar.SimpleButtonMenuHost host = new org.telegram.ui.ActionBar.SimpleButtonMenuHost(overlay, fragment.getBaseSimpleGlass(), fragment.getResourceProvider());
        host.setButton(aiButton);
        // Dismissing the options also closes the overlay.
        options.setOnDismiss(() -> overlay.close(true));
        overlay.open(host, (org.telegram.ui.ActionBar.ActionBarPopupWindow.ActionBarPopupWindowLayout) options.getLayout());
    }

    /**
     * Builds a tab-1 Setting labelled with the tone's title. A TL_aiComposeTone becomes an id
     * reference; any other tone is cast as TL_aiComposeToneDefault and its tone value is copied.
     */
    private static AiAlways.Setting settingOf(TL_aicompose.AiComposeTone tone) {
        AiAlways.Setting setting = new AiAlways.Setting();
        // a style without a language is the style tab
        setting.tab = 1;
        setting.label = tone.title;
        if (tone instanceof TL_aicompose.TL_aiComposeTone) {
            TL_aicompose.inputAiComposeToneID id = new TL_aicompose.inputAiComposeToneID();
            id.id = ((TL_aicompose.TL_aiComposeTone) tone).id;
            setting.tone = id;
        } else {
            TL_aicompose.inputAiComposeToneDefault id = new TL_aicompose.inputAiComposeToneDefault();
            id.tone = ((TL_aicompose.TL_aiComposeToneDefault) tone).tone;
            setting.tone = id;
        }
        return setting;
    }

    private void choose(AiAlways.Setting setting) {
        AiAlways.set(account, dialogId, setting);
        // Only a real pick plays the icon animation. Choosing off stores null and refreshes.
        if (setting != null) aiIcon.animate();
        update();
    }

    /**
     * With the chat's setting on, sends the field's text restyled by AI compose and returns true;
     * false leaves the plain send to the caller.
     */
    public boolean send() {
        AiAlways.Setting setting = AiAlways.get(account, dialogId);
        CharSequence text = editText.getText();
        // A chat with no setting, or text that is blank after trimming (for example "   "), falls
        // through to the caller's plain send.
        if (setting == null || TextUtils.isEmpty(text.toString().trim())) return false;
        // A second press while a request runs returns true and does nothing else, so the text is
        // neither sent plain nor requested twice.
        if (sendButton.fx.isBusy()) return true;
        sendButton.fx.setBusy(true);
        // Snapshot of the sent text. The field may be edited while the request runs.
        final String sent = text.toString();
        requestId = AiAlways.request(account, text, setting, (result, error) -> {
            // The busy effect ends first, so it clears whether the request failed or succeeded.
            requestId = 0;
            sendButton.fx.setBusy(false);
            // A null result is a failure: the error is shown and the field keeps its text.
            if (result == null) {
                showError(error);
            } else if (MessagesController.getInstance(account).sendMessage(result.toString(), dialogId)) {
                // only the text that was sent is taken out; what was typed after it stays
                if (editText.getText().toString().startsWith(sent)) {
                    // Example: sent is "hello" and the field now holds "hello world". The first 5
                    // characters are removed and " world" stays. If the start was edited, nothing
                    // is removed.
                    editText.getText().delete(0, sent.length());
                }
            }
        });
        // true tells the caller to skip the plain send, even though the message only goes out when
        // the response arrives.
        return true;
    }

    private void showError(TLRPC.TL_error error) {
        // No bulletin is shown once the fragment has lost its view.
        if (fragment.getFragmentView() == null) return;
        // The premium flood error gets its own premium-limit bulletin; every other error goes to
        // showForError.
        if ("AICOMPOSE_FLOOD_PREMIUM".equalsIgnoreCase(error.text)) {
            BulletinFactory.of(fragment).createSimpleBulletin(R.raw.star_premium_2,
                    LocaleController.getString(R.string.AIEditorLimitTitle),
                    AndroidUtilities.replaceTags(LocaleController.getString(R.string.AIEditorLimitText))).show();
        } else {
            BulletinFactory.of(fragment).showForError(error);
        }
    }

    /** The send button: a plain plane, or with AI on a round one that draws AiAlways.SendFx. */
    public static class SendButton extends ImageView {

        /**
         * Public so ChatAiCompose.send can check and set its busy state.
         */
        public final AiAlways.SendFx fx = new AiAlways.SendFx(this);
        /**
         * The accent color is used for the circle fill, the plane tint when off and the colors
         * passed to fx.
         */
        private final int color;
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF back = new RectF();
        private boolean ai;

        public SendButton(Context context, int color) {
            super(context);
            this.color = color;
            fill.setColor(color);
        }

        public void setAi(boolean on) {
            ai = on;
            // When on, the plane is white on the accent circle; when off, it is tinted with the
            // accent.
            setColorFilter(on ? 0xFFFFFFFF : color);
            fx.setSparkles(on);
            invalidate();
        }

        @Override
        public void setPressed(boolean pressed) {
            super.setPressed(pressed);
            // The pressed state drives fx's hold effect.
            fx.setHold(pressed);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The circle has a fixed 19dp radius around the view's center, whatever the view's
            // size. back is its bounding square and is passed to each fx layer.
            float r = AndroidUtilities.dp(19), cx = getWidth() / 2f, cy = getHeight() / 2f;
            back.set(cx - r, cy - r, cx + r, cy + r);
            fx.drawGlow(canvas, back, color);
            // Layer order is: glow, then the accent circle (only when AI is on), then
            // under-effects, then the plane, then over-effects.
            if (ai) canvas.drawCircle(cx, cy, r, fill);
            fx.drawUnder(canvas, back, color);
            // save and restore limit fx's plane offset and rotation to the ImageView's own
            // drawing, so drawOver is drawn unmoved.
            canvas.save();
            canvas.translate(0, fx.planeDy());
            canvas.rotate(fx.planeRot(), cx, cy);
            super.onDraw(canvas);
            canvas.restore();
            fx.drawOver(canvas, back, 0xFFFFFFFF, color);
        }
    }
}
