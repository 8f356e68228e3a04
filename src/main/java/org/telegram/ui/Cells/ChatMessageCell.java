package org.telegram.ui.Cells;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.NotificationCenter;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/**
 * A message in the chat history: its text in a bubble, on the right for outgoing messages and on
 * the left for incoming ones; a photo above its caption, a document as its name and size.
 */
public class ChatMessageCell extends FrameLayout {

    private final Theme.ResourcesProvider resourcesProvider;
    private final TextView textView;
    private final org.telegram.ui.Components.BackupImageView photoView;
    private MessageObject currentMessageObject;

    public ChatMessageCell(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView.setPadding(AndroidUtilities.dp(12), AndroidUtilities.dp(8), AndroidUtilities.dp(12), AndroidUtilities.dp(8));
        textView.setMaxWidth(AndroidUtilities.displaySize.x * 3 / 4);
        addView(textView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));
        photoView = new org.telegram.ui.Components.BackupImageView(context);
        photoView.setRoundRadius(AndroidUtilities.dp(16));
        photoView.setVisibility(GONE);
        photoView.setContentDescription(org.telegram.messenger.LocaleController.getString(org.telegram.messenger.R.string.AttachPhoto));
        photoView.setOnClickListener(v -> {
            if (getContext() instanceof android.app.Activity) {
                org.telegram.ui.PhotoViewer.getInstance().setParentActivity((android.app.Activity) getContext());
                org.telegram.ui.PhotoViewer.getInstance().openPhoto(currentMessageObject);
            }
        });
        addView(photoView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));
        voiceButtons = new android.widget.LinearLayout(context);
        voiceButtons.setVisibility(GONE);
        playButton = voiceButton(context, v -> togglePlay());
        transcribeButton = voiceButton(context, v -> transcribe());
        transcribeButton.setText(org.telegram.messenger.LocaleController.getString(org.telegram.messenger.R.string.TranscribeVoice));
        addView(voiceButtons, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, 36, Gravity.BOTTOM));
    }

    public void setMessageObject(MessageObject messageObject) {
        currentMessageObject = messageObject;
        boolean out = messageObject.isOut();
        textView.setText(messageObject.messageText);
        int photoHeight = bindPhoto(messageObject, out);
        TLRPC.Document document = messageObject.getDocument();
        if (photoHeight > 0) {
            textView.setText(messageObject.caption != null ? messageObject.caption : "");
        } else if (document != null) {
            String name = FileLoader.getDocumentFileName(document);
            textView.setText(name + "\n" + AndroidUtilities.formatFileSize(document.size) + (messageObject.caption != null ? "\n" + messageObject.caption : ""));
        }
        textView.setVisibility(textView.getText().length() > 0 || photoHeight == 0 ? VISIBLE : GONE);
        textView.setTextColor(Theme.getColor(out ? Theme.key_chat_messageTextOut : Theme.key_chat_messageTextIn, resourcesProvider));
        textView.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(16), Theme.getColor(out ? Theme.key_chat_outBubble : Theme.key_chat_inBubble, resourcesProvider)));
        LayoutParams params = (LayoutParams) textView.getLayoutParams();
        params.gravity = (out ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP;
        params.leftMargin = params.rightMargin = AndroidUtilities.dp(8);
        params.topMargin = params.bottomMargin = AndroidUtilities.dp(3);
        params.topMargin += photoHeight;
        textView.setLayoutParams(params);
        textView.setCompoundDrawables(null, null, null, null);
        bindPkPass(messageObject);
        bindVoice(messageObject, out);
    }

    /**
     * A wallet pass (.pkpass) document shows its organisation, primary fields and barcode once
     * parsed; a file not on the device yet is loaded first.
     */
    private void bindPkPass(MessageObject messageObject) {
        final TLRPC.Document document = messageObject.getDocument();
        final int account = messageObject.currentAccount;
        if (!org.telegram.utils.file.pkpass.PkPassLoader.canPreview(account, document)) {
            return;
        }
        final org.telegram.utils.file.pkpass.PkPass pass = org.telegram.utils.file.pkpass.PkPassLoader.get(document.id);
        final Runnable rebind = () -> {
            if (currentMessageObject == messageObject) setMessageObject(messageObject);
        };
        if (pass == null) {
            final java.io.File local = android.text.TextUtils.isEmpty(messageObject.messageOwner.attachPath) ? FileLoader.getInstance(account).getPathToMessage(messageObject.messageOwner) : new java.io.File(messageObject.messageOwner.attachPath);
            if (local != null && local.exists()) {
                org.telegram.utils.file.pkpass.PkPassLoader.load(account, messageObject, rebind);
            } else {
                final String name = FileLoader.getAttachFileName(document);
                NotificationCenter.getInstance(account).addObserver(new NotificationCenter.NotificationCenterDelegate() {
                    @Override
                    public void didReceivedNotification(int id, int acc, Object... args) {
                        if (name.equals(args[0])) {
                            NotificationCenter.getInstance(account).removeObserver(this, NotificationCenter.fileLoaded);
                            rebind.run();
                        }
                    }
                }, NotificationCenter.fileLoaded);
                FileLoader.getInstance(account).loadFile(document, messageObject, 0, 0);
            }
            return;
        }
        StringBuilder text = new StringBuilder(pass.organizationName != null ? pass.organizationName : pass.description != null ? pass.description : "");
        for (int i = 0; pass.primaryFields != null && i < pass.primaryFields.length; i++) {
            org.telegram.utils.file.pkpass.PkPass.Field field = pass.primaryFields[i];
            text.append('\n').append(field.label != null ? field.label + " " : "").append(field.value);
        }
        textView.setText(text);
        if (pass.barcode != null) {
            android.graphics.drawable.BitmapDrawable barcode = new android.graphics.drawable.BitmapDrawable(getResources(), pass.barcode);
            barcode.setFilterBitmap(false);
            int w = AndroidUtilities.dp(160), h = w * pass.barcode.getHeight() / pass.barcode.getWidth();
            barcode.setBounds(0, 0, w, h);
            textView.setCompoundDrawablePadding(AndroidUtilities.dp(8));
            textView.setCompoundDrawables(null, null, null, barcode);
        }
    }

    /** Shows the message's photo, at most 240dp wide, in the bubble's place; gives the height it takes. */
    private int bindPhoto(MessageObject messageObject, boolean out) {
        TLRPC.Photo photo = messageObject.isPhoto() ? MessageObject.getPhoto(messageObject.messageOwner) : null;
        TLRPC.PhotoSize size = photo != null ? FileLoader.getClosestPhotoSizeWithSize(photo.sizes, AndroidUtilities.getPhotoSize()) : null;
        if (size == null) {
            photoView.setVisibility(GONE);
            return 0;
        }
        int w = AndroidUtilities.dp(240);
        int h = size.w > 0 && size.h > 0 ? Math.min(AndroidUtilities.dp(320), w * size.h / size.w) : w;
        photoView.setVisibility(VISIBLE);
        photoView.setImage(org.telegram.messenger.ImageLocation.getForPhoto(size, photo), (int) (w / AndroidUtilities.density) + "_" + (int) (h / AndroidUtilities.density), messageObject.strippedThumb, messageObject);
        LayoutParams params = (LayoutParams) photoView.getLayoutParams();
        params.width = w;
        params.height = h;
        params.gravity = (out ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP;
        params.leftMargin = params.rightMargin = AndroidUtilities.dp(8);
        params.topMargin = AndroidUtilities.dp(3);
        photoView.setLayoutParams(params);
        return h + AndroidUtilities.dp(3);
    }

    public MessageObject getMessageObject() {
        return currentMessageObject;
    }

    private final org.telegram.messenger.ImageReceiver photoImage = new org.telegram.messenger.ImageReceiver(this);
    private MessageObject.GroupedMessages currentMessagesGroup;

    /** The bubble's photo; this cell shows text only, so it holds no image. */
    public org.telegram.messenger.ImageReceiver getPhotoImage() {
        return photoImage;
    }

    /** The album the shown message belongs to, set by the list. */
    public void setCurrentMessagesGroup(MessageObject.GroupedMessages group) {
        currentMessagesGroup = group;
    }

    public MessageObject.GroupedMessages getCurrentMessagesGroup() {
        return currentMessagesGroup;
    }

    public MessageObject.GroupedMessagePosition getCurrentPosition() {
        return currentMessagesGroup != null ? currentMessagesGroup.positions.get(currentMessageObject) : null;
    }

    /** The list's side of a cell whose content (a widget) changed its size. */
    public interface ChatMessageCellDelegate {
        void forceUpdate(ChatMessageCell cell, boolean anchorScroll, boolean keepTop);
        void forceUpdateNoAnimation(ChatMessageCell cell, boolean anchorScroll, boolean keepTop);
    }

    private final ChatMessageTransitionParams transitionParams = new ChatMessageTransitionParams();

    public ChatMessageTransitionParams getTransitionParams() {
        return transitionParams;
    }

    public Theme.ResourcesProvider getResourcesProvider() {
        return resourcesProvider;
    }

    /** A widget in the bubble gave its long press to the bubble: the message's menu opens. */
    public void onWidgetHold() {
        performLongClick();
    }

    /** The time shown in the bubble, "edited" before it when marked. */
    public static String timeString(MessageObject message, MessageObject group, boolean editMark, int editDate) {
        String time = new java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).format(new java.util.Date(message.messageOwner.date * 1000L));
        return editMark ? org.telegram.messenger.LocaleController.getString(org.telegram.messenger.R.string.EditedMessage) + " " + time : time;
    }

    private final android.widget.LinearLayout voiceButtons;
    private final TextView playButton, transcribeButton;
    private boolean transcribing;

    private TextView voiceButton(Context context, OnClickListener onClick) {
        TextView button = new TextView(context);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        button.setGravity(Gravity.CENTER);
        button.setPadding(AndroidUtilities.dp(12), 0, AndroidUtilities.dp(12), 0);
        button.setTextColor(Theme.getColor(Theme.key_chat_messagePanelSend, resourcesProvider));
        button.setOnClickListener(onClick);
        voiceButtons.addView(button, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, 36));
        return button;
    }

    /** A voice message: its length (and its text once transcribed) in the bubble, Play and Transcribe under it. */
    private void bindVoice(MessageObject messageObject, boolean out) {
        if (!messageObject.isVoice()) {
            voiceButtons.setVisibility(GONE);
            return;
        }
        StringBuilder text = new StringBuilder(messageObject.messageText.length() > 0 && messageObject.caption == null ? messageObject.messageText : org.telegram.messenger.LocaleController.getString(org.telegram.messenger.R.string.AttachAudio));
        text.append(" ").append(AndroidUtilities.formatDuration((int) messageObject.getDuration(), false));
        if (messageObject.caption != null) text.append("\n").append(messageObject.caption);
        if (messageObject.voiceTranscription != null) text.append("\n\n").append(messageObject.voiceTranscription);
        textView.setText(text);
        ((LayoutParams) textView.getLayoutParams()).bottomMargin = AndroidUtilities.dp(39);
        textView.requestLayout();
        voiceButtons.setVisibility(VISIBLE);
        ((LayoutParams) voiceButtons.getLayoutParams()).gravity = (out ? Gravity.RIGHT : Gravity.LEFT) | Gravity.BOTTOM;
        org.telegram.messenger.MediaController media = org.telegram.messenger.MediaController.getInstance();
        boolean playing = media.isPlayingMessage(messageObject) && !media.isMessagePaused();
        playButton.setText(org.telegram.messenger.LocaleController.getString(playing ? org.telegram.messenger.R.string.AccActionPause : org.telegram.messenger.R.string.AccActionPlay));
        transcribeButton.setVisibility(messageObject.voiceTranscription == null ? VISIBLE : GONE);
    }

    private void togglePlay() {
        final MessageObject messageObject = currentMessageObject;
        org.telegram.messenger.MediaController media = org.telegram.messenger.MediaController.getInstance();
        if (media.isPlayingMessage(messageObject) && !media.isMessagePaused()) {
            media.pauseMessage(messageObject);
            setMessageObject(messageObject);
            return;
        }
        withFile(messageObject, file -> {
            media.playMessage(messageObject);
            if (currentMessageObject == messageObject) setMessageObject(messageObject);
            // once it has played to the end, Play shows again
            postDelayed(() -> {
                if (currentMessageObject == messageObject) setMessageObject(messageObject);
            }, (long) (messageObject.getDuration() * 1000) + 100);
        });
    }

    /** Transcribes the voice message on the device; its text shows in the bubble. */
    private void transcribe() {
        final MessageObject messageObject = currentMessageObject;
        if (transcribing) return;
        transcribeButton.setText("\u2026");
        transcribing = true;
        withFile(messageObject, file -> {
            org.telegram.ui.Dictation.DictationAsr.Route route = org.telegram.ui.Dictation.DictationAsr.route(org.telegram.ui.Dictation.DictationLanguages.collectForFile(messageObject.getDialogId()));
            org.telegram.ui.Dictation.DictationAsr.FileListener listener = (text, timings, done) -> {
                if (!done) return;
                transcribing = false;
                transcribeButton.setText(org.telegram.messenger.LocaleController.getString(org.telegram.messenger.R.string.TranscribeVoice));
                messageObject.voiceTranscription = text != null && !text.trim().isEmpty() ? text.trim() : org.telegram.messenger.LocaleController.getString(org.telegram.messenger.R.string.TranscribeVoiceNothing);
                if (currentMessageObject == messageObject) setMessageObject(messageObject);
            };
            if (route == null) {
                listener.onText(null, null, true);
            } else {
                org.telegram.ui.Dictation.DictationAsr.transcribeFile(file.getAbsolutePath(), route, listener);
            }
        });
    }

    /** Runs with the message's file on the device, loading it first when it isn't there. */
    private void withFile(MessageObject messageObject, org.telegram.messenger.Utilities.Callback<java.io.File> run) {
        final int account = messageObject.currentAccount;
        final java.io.File local = android.text.TextUtils.isEmpty(messageObject.messageOwner.attachPath) ? FileLoader.getInstance(account).getPathToMessage(messageObject.messageOwner) : new java.io.File(messageObject.messageOwner.attachPath);
        if (local != null && local.exists()) {
            run.run(local);
            return;
        }
        final String name = FileLoader.getAttachFileName(messageObject.getDocument());
        NotificationCenter.getInstance(account).addObserver(new NotificationCenter.NotificationCenterDelegate() {
            @Override
            public void didReceivedNotification(int id, int acc, Object... args) {
                if (name.equals(args[0])) {
                    NotificationCenter.getInstance(account).removeObserver(this, NotificationCenter.fileLoaded);
                    run.run(FileLoader.getInstance(account).getPathToMessage(messageObject.messageOwner));
                }
            }
        }, NotificationCenter.fileLoaded);
        FileLoader.getInstance(account).loadFile(messageObject.getDocument(), messageObject, 0, 0);
    }
}
