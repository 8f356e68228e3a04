/*
 * Draws a centred service message, either as its text on a rounded translucent pill or, for a
 * gram-transfer action, as a WalletActionLayout card that it creates once and reuses.
 * setMessageObject binds the message and gives the card its direction, displayed transfer, send
 * state and peer. onMeasure sizes the cell from the card or from a text layout it rebuilds, and
 * onDraw and onTouchEvent place the card at the same origin. While attached, the cell listens for
 * wallet updates on the message's account and refreshes the card's send state and description.
 */
package org.telegram.ui.Cells;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import org.telegram.messenger.MessageObject;
import org.telegram.messenger.NotificationCenter;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Wallet.GramWallet;
import org.telegram.ui.Wallet.WalletActionLayout;

/**
 * A service message in a chat, centred: its text on a pill, or for a gram transfer the transfer
 * card (WalletActionLayout) — sending while the wallet still waits for the transfer to land,
 * then sent; received for an incoming one.
 */
public class ChatActionCell extends FrameLayout implements NotificationCenter.NotificationCenterDelegate {

    /**
     * Null until the first transfer message is bound, and then kept even when the cell shows plain
     * text, so isWallet also checks the action type.
     */
    public WalletActionLayout walletActionLayout;

    private final Theme.ResourcesProvider resourcesProvider;
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private MessageObject currentMessageObject;
    /**
     * Built in onMeasure for messages that are not transfers, and cleared on each bind.
     */
    private StaticLayout textLayout;

    public ChatActionCell(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        setWillNotDraw(false);
        textPaint.setTextSize(dp(14));
        textPaint.setColor(0xffffffff);
        backgroundPaint.setColor(0x66000000);
    }

    public MessageObject getMessageObject() {
        return currentMessageObject;
    }

    public void setMessageObject(MessageObject messageObject) {
        // Compared before the field is replaced, so rebinding the same message passes false as the
        // card's last argument while a new message passes true.
        boolean same = currentMessageObject == messageObject;
        currentMessageObject = messageObject;
        if (messageObject.messageOwner.action instanceof TLRPC.TL_messageActionGramTransfer) {
            if (walletActionLayout == null) {
                walletActionLayout = new WalletActionLayout(this, resourcesProvider);
            }
            walletActionLayout.set(messageObject.isOut(), shown(messageObject), null, getSendState(messageObject), !same);
            // a tap on a card with an encrypted comment reveals it, after the unlock
            walletActionLayout.setOnClickListener(() -> {
                // Reads the message bound at tap time, not the one bound when the listener was
                // set, so a recycled cell acts on its current message.
                TLRPC.TL_messageActionGramTransfer action = (TLRPC.TL_messageActionGramTransfer) currentMessageObject.messageOwner.action;
                // shown returns the original action object only while no revealed text exists, so
                // a tap asks for a reveal only while the comment is still hidden.
                if (action.comment_encrypted && shown(currentMessageObject) == action) {
                    GramWallet.getInstance(currentMessageObject.currentAccount).revealComment(action.comment, action.peer_address, null);
                }
            });
            // The card's user is the account's own id for an outgoing transfer and the chat's
            // dialog id for an incoming one.
            walletActionLayout.setCardUser(messageObject.currentAccount, messageObject.isOut() ? org.telegram.messenger.UserConfig.getInstance(messageObject.currentAccount).getClientUserId() : messageObject.getDialogId(), !same);
        }
        setContentDescription(describe(messageObject));
        // Cleared so that onMeasure builds a layout for the new text.
        textLayout = null;
        requestLayout();
        invalidate();
    }

    /** The transfer as its card shows it: an encrypted comment that the wallet revealed, as its text. */
    private static TLRPC.TL_messageActionGramTransfer shown(MessageObject messageObject) {
        TLRPC.TL_messageActionGramTransfer action = (TLRPC.TL_messageActionGramTransfer) messageObject.messageOwner.action;
        // Only an encrypted comment is looked up in the wallet, for text it has already revealed.
        String text = action.comment_encrypted ? GramWallet.getInstance(messageObject.currentAccount).getRevealedComment(action.comment) : null;
        if (text == null) {
            return action;
        }
        // The copy carries only the amount, the peer address and the revealed text, and it is
        // built anew on every call.
        TLRPC.TL_messageActionGramTransfer revealed = new TLRPC.TL_messageActionGramTransfer();
        revealed.amount = action.amount;
        revealed.peer_address = action.peer_address;
        revealed.comment = text;
        return revealed;
    }

    /** The message's text; for a transfer with a comment, the comment (or that it is encrypted) after it. */
    private static CharSequence describe(MessageObject messageObject) {
        if (!(messageObject.messageOwner.action instanceof TLRPC.TL_messageActionGramTransfer)) {
            return messageObject.messageText;
        }
        TLRPC.TL_messageActionGramTransfer action = shown(messageObject);
        if (android.text.TextUtils.isEmpty(action.comment)) {
            return messageObject.messageText;
        }
        // Example: message text T with a comment still encrypted gives T, a line break and the
        // localized encrypted-comment label; a plain comment "hi" gives "T\nhi".
        boolean hidden = action.comment_encrypted || action.comment_encrypted_preparing;
        return messageObject.messageText + "\n" + (hidden ? org.telegram.messenger.LocaleController.getString(org.telegram.messenger.R.string.WalletCommentEncrypted) : action.comment);
    }

    /** Sending while the wallet has this transfer pending (until polling finds it), else sent. */
    private static int getSendState(MessageObject messageObject) {
        if (messageObject.isOut()) {
            // Only outgoing messages are checked against the wallet's transactions, in order; the
            // first pending match decides, and a failed one gives the error state.
            for (TL_wallet.walletTransaction transaction : GramWallet.getInstance(messageObject.currentAccount).transactions) {
                if (transaction.pending && GramWallet.messageMatchesTransaction(messageObject, transaction)) {
                    return transaction.failed ? MessageObject.MESSAGE_SEND_STATE_SEND_ERROR : MessageObject.MESSAGE_SEND_STATE_SENDING;
                }
            }
        }
        // Incoming transfers, and outgoing ones with no pending match, count as sent.
        return MessageObject.MESSAGE_SEND_STATE_SENT;
    }

    private boolean isWallet() {
        return walletActionLayout != null && currentMessageObject != null && currentMessageObject.messageOwner.action instanceof TLRPC.TL_messageActionGramTransfer;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height;
        if (isWallet()) {
            // Leaves 6dp above the card, where onDraw places it, and 6dp below it.
            height = walletActionLayout.getHeight() + dp(12);
        } else {
            CharSequence text = currentMessageObject == null ? "" : currentMessageObject.messageText;
            // Leaves a 32dp margin on each side; Math.max keeps the width positive when the cell
            // is narrower than 64dp.
            textLayout = StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, Math.max(1, width - dp(64))).setAlignment(Layout.Alignment.ALIGN_CENTER).build();
            // Leaves 10dp above the text, matching the draw offset, and 10dp below it.
            height = textLayout.getHeight() + dp(20);
        }
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    private float cardLeft() {
        // Centres the card horizontally: a 300px card in a 400px cell starts at 50.
        return (getWidth() - walletActionLayout.getWidth()) / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isWallet()) {
            // Only a card taller than 140dp gets this pill, which spans from 146dp (the 6dp offset
            // plus 140) to 4dp above the card's bottom edge.
            if (walletActionLayout.getHeight() > dp(140)) {
                // the comment under the card is service text: white, on the pill
                rect.set(cardLeft(), dp(6 + 140), cardLeft() + walletActionLayout.getWidth(), dp(6 - 4) + walletActionLayout.getHeight());
                canvas.drawRoundRect(rect, dp(11), dp(11), backgroundPaint);
            }
            canvas.save();
            canvas.translate(cardLeft(), dp(6));
            // Tells the card where it sits in the cell, matching the translate above.
            walletActionLayout.setSurfaceOrigin(cardLeft(), dp(6));
            walletActionLayout.draw(canvas);
            canvas.restore();
        } else if (textLayout != null) {
            float textWidth = 0;
            // The pill fits the widest line, not the layout width, which spans the whole text
            // area.
            for (int i = 0; i < textLayout.getLineCount(); i++) {
                textWidth = Math.max(textWidth, textLayout.getLineWidth(i));
            }
            // The pill is the widest line plus 10dp on each side, and runs from 5dp down to 5dp
            // below the text's bottom.
            rect.set((getWidth() - textWidth) / 2f - dp(10), dp(5), (getWidth() + textWidth) / 2f + dp(10), dp(15) + textLayout.getHeight());
            canvas.drawRoundRect(rect, dp(11), dp(11), backgroundPaint);
            canvas.save();
            // The layout is centred as a whole and its lines are centre-aligned inside it, so they
            // fall within the pill.
            canvas.translate((getWidth() - textLayout.getWidth()) / 2f, dp(10));
            textLayout.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The card gets the same origin as in onDraw so that it can map the touch into its own
        // coordinates; events it does not take go to the frame.
        if (isWallet() && walletActionLayout.onTouchEvent(cardLeft(), dp(6), event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The observer is registered for the bound message's account; nothing is registered if the
        // cell attaches before any message is bound.
        if (currentMessageObject != null) {
            NotificationCenter.getInstance(currentMessageObject.currentAccount).addObserver(this, NotificationCenter.walletUpdate);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (currentMessageObject != null) {
            NotificationCenter.getInstance(currentMessageObject.currentAccount).removeObserver(this, NotificationCenter.walletUpdate);
        }
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.walletUpdate && isWallet()) {
            // the transfer landed (or failed): the card moves on from sending
            walletActionLayout.set(currentMessageObject.isOut(), shown(currentMessageObject), null, getSendState(currentMessageObject), false);
            setContentDescription(describe(currentMessageObject));
            requestLayout();
            invalidate();
        }
    }
}
