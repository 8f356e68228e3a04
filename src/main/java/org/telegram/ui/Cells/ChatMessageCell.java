/*
 * Binds one chat message into a frame of stacked views: a text bubble, an optional photo above it,
 * a row of voice buttons at the bottom, a round video circle made on demand, and, for rich
 * messages, a layout drawn straight onto the cell's canvas. setMessageObject is the single entry
 * point. It fills the bubble, then runs the pass, voice, rich and round binders in that order, and
 * each binder may overwrite the text, margins or visibility set before it. Playback, transcription
 * and pass loading end by calling setMessageObject again, so binding must be safe to repeat.
 * Asynchronous work such as file loads, frame extraction and transcription compares against
 * currentMessageObject before touching views, because the list reuses cells for other messages.
 */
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
    /**
     * The message last bound. Late callbacks compare against it to tell whether the cell still
     * shows the message they started for.
     */
    private MessageObject currentMessageObject;

    public ChatMessageCell(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView.setPadding(AndroidUtilities.dp(12), AndroidUtilities.dp(8), AndroidUtilities.dp(12), AndroidUtilities.dp(8));
        // The limit is in pixels: three quarters of the display width, e.g. 810px on a 1080px-wide
        // screen.
        textView.setMaxWidth(AndroidUtilities.displaySize.x * 3 / 4);
        // The text bubble is the first child; the photo, the button row and the round circle are
        // added after it, so they draw above it.
        addView(textView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));
        photoView = new org.telegram.ui.Components.BackupImageView(context);
        photoView.setRoundRadius(AndroidUtilities.dp(16));
        photoView.setVisibility(GONE);
        photoView.setContentDescription(org.telegram.messenger.LocaleController.getString(org.telegram.messenger.R.string.AttachPhoto));
        photoView.setOnClickListener(v -> {
            // PhotoViewer needs an Activity as its parent. The delegate hears of the open only
            // when openPhoto reports success.
            if (getContext() instanceof android.app.Activity) {
                org.telegram.ui.PhotoViewer.getInstance().setParentActivity((android.app.Activity) getContext());
                if (org.telegram.ui.PhotoViewer.getInstance().openPhoto(currentMessageObject) && delegate != null) delegate.didOpenMedia(this);
            }
        });
        addView(photoView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));
        // It must exist before the voiceButton calls below, since each one appends its button to
        // this row.
        voiceButtons = new android.widget.LinearLayout(context);
        voiceButtons.setVisibility(GONE);
        playButton = voiceButton(context, v -> togglePlay());
        transcribeButton = voiceButton(context, v -> transcribe());
        transcribeButton.setText(org.telegram.messenger.LocaleController.getString(org.telegram.messenger.R.string.TranscribeVoice));
        // The row is 36dp high and pinned to the bottom; bindVoice moves the bubble's bottom
        // margin up to clear it.
        addView(voiceButtons, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, 36, Gravity.BOTTOM));
    }

    /**
     * Rebinds every view for the message. Margins are reset here on each call, so a bottom margin
     * set by bindVoice or a top margin set by bindRound for a previous message doesn't carry over.
     */
    public void setMessageObject(MessageObject messageObject) {
        currentMessageObject = messageObject;
        boolean out = messageObject.isOut();
        // The composition puts the forward header first, then the quote, then the message text.
        // withLinks also sets or clears the movement method that makes the spans tappable.
        textView.setText(withLinks(withForward(messageObject, withQuote(messageObject, messageObject.messageText))));
        int photoHeight = bindPhoto(messageObject, out);
        TLRPC.Document document = messageObject.getDocument();
        // When a photo is shown, the text becomes its caption alone, or empty. A document without
        // a photo shows its file name, its formatted size and any caption, each on its own line.
        if (photoHeight > 0) {
            textView.setText(messageObject.caption != null ? messageObject.caption : "");
        } else if (document != null) {
            String name = FileLoader.getDocumentFileName(document);
            textView.setText(name + "\n" + AndroidUtilities.formatFileSize(document.size) + (messageObject.caption != null ? "\n" + messageObject.caption : ""));
        }
        // an image sent as its file (a HEIF photo) opens in the viewer from its file
        boolean imageFile = photoHeight == 0 && document != null && document.mime_type != null && document.mime_type.startsWith("image/");
        // The tap loads the file if needed. The identity check drops the open when the file
        // arrives after the cell was rebound to another message.
        textView.setOnClickListener(imageFile ? v -> withFile(messageObject, file -> {
            if (getContext() instanceof android.app.Activity && currentMessageObject == messageObject) {
                org.telegram.ui.PhotoViewer.getInstance().setParentActivity((android.app.Activity) getContext());
                if (org.telegram.ui.PhotoViewer.getInstance().openPhoto(messageObject, file.getPath()) && delegate != null) delegate.didOpenMedia(this);
            }
        }) : null);
        // setOnClickListener marks the view clickable even for a null listener, so clickability is
        // reset here to match imageFile.
        textView.setClickable(imageFile);
        // The bubble hides only when a photo is shown and its caption is empty. Without a photo it
        // stays, even when empty.
        textView.setVisibility(textView.getText().length() > 0 || photoHeight == 0 ? VISIBLE : GONE);
        textView.setTextColor(Theme.getColor(out ? Theme.key_chat_messageTextOut : Theme.key_chat_messageTextIn, resourcesProvider));
        textView.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(16), Theme.getColor(out ? Theme.key_chat_outBubble : Theme.key_chat_inBubble, resourcesProvider)));
        LayoutParams params = (LayoutParams) textView.getLayoutParams();
        params.gravity = (out ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP;
        params.leftMargin = params.rightMargin = AndroidUtilities.dp(8);
        params.topMargin = params.bottomMargin = AndroidUtilities.dp(3);
        // This pushes the bubble below the photo by the value bindPhoto returned, which already
        // includes the photo's own 3dp margin.
        params.topMargin += photoHeight;
        textView.setLayoutParams(params);
        // Clears a barcode drawable a previous pass left; bindPkPass puts it back when the current
        // message has one.
        textView.setCompoundDrawables(null, null, null, null);
        // The order matters: each binder below may overwrite what the lines above set, and
        // bindRound runs last, so its duration text and top margin win.
        bindPkPass(messageObject);
        bindVoice(messageObject, out);
        bindRich(messageObject);
        bindRound(messageObject, out);
    }

    /**
     * The single pending download observer for a pass, with the account and attach file name it
     * waits for. It is kept so the next bind can recognise and replace it.
     */
    private NotificationCenter.NotificationCenterDelegate pkPassObserver;
    private int pkPassAccount;
    private String pkPassName;

    /**
     * Removes the observer from the NotificationCenter of the account it was added to, for both
     * events, then forgets it. It does nothing when none is pending.
     */
    private void removePkPassObserver() {
        if (pkPassObserver != null) {
            NotificationCenter.getInstance(pkPassAccount).removeObserver(pkPassObserver, NotificationCenter.fileLoaded);
            NotificationCenter.getInstance(pkPassAccount).removeObserver(pkPassObserver, NotificationCenter.fileLoadFailed);
            pkPassObserver = null;
        }
    }

    /**
     * A wallet pass (.pkpass) document shows its organisation, its header, primary, secondary and
     * auxiliary fields and its barcode once parsed, a voided one marked so;
     * one whose manifest doesn't match stays a plain document. A file not on the device yet is
     * loaded first.
     */
    private void bindPkPass(MessageObject messageObject) {
        final TLRPC.Document document = messageObject.getDocument();
        final int account = messageObject.currentAccount;
        // A document the loader won't preview returns here, keeping the document text set earlier.
        if (!org.telegram.utils.file.pkpass.PkPassLoader.canPreview(account, document)) {
            return;
        }
        // A null result means no parsed pass is available yet for this document id.
        final org.telegram.utils.file.pkpass.PkPass pass = org.telegram.utils.file.pkpass.PkPassLoader.get(document.id);
        final Runnable rebind = () -> {
            // The guard skips the rebind when the cell now shows another message.
            if (currentMessageObject == messageObject) setMessageObject(messageObject);
        };
        if (pass == null) {
            // A non-empty attachPath names the file directly; otherwise FileLoader gives the
            // message's path. Either file may not exist yet.
            final java.io.File local = android.text.TextUtils.isEmpty(messageObject.messageOwner.attachPath) ? FileLoader.getInstance(account).getPathToMessage(messageObject.messageOwner) : new java.io.File(messageObject.messageOwner.attachPath);
            if (local != null && local.exists()) {
                // The parse is handed rebind, so the cell can bind again once the pass is ready.
                org.telegram.utils.file.pkpass.PkPassLoader.load(account, messageObject, rebind);
            } else {
                final String name = FileLoader.getAttachFileName(document);
                // This is true when the observer being replaced already waited for the same file
                // on the same account. In that case a download was already requested and is not
                // requested again.
                final boolean requested = pkPassObserver != null && pkPassAccount == account && name.equals(pkPassName);
                removePkPassObserver();
                pkPassObserver = new NotificationCenter.NotificationCenterDelegate() {
                    @Override
                    public void didReceivedNotification(int id, int acc, Object... args) {
                        // Either event for this file ends the wait. Only a finished load rebinds;
                        // a failure leaves the plain document text.
                        if (name.equals(args[0])) {
                            removePkPassObserver();
                            if (id == NotificationCenter.fileLoaded) rebind.run();
                        }
                    }
                };
                pkPassAccount = account;
                pkPassName = name;
                NotificationCenter.getInstance(account).addObserver(pkPassObserver, NotificationCenter.fileLoaded);
                NotificationCenter.getInstance(account).addObserver(pkPassObserver, NotificationCenter.fileLoadFailed);
                if (!requested) {
                    FileLoader.getInstance(account).loadFile(document, messageObject, 0, 0);
                }
            }
            // Until a pass is parsed, the document's name and size stay in the bubble.
            return;
        }
        if (!pass.manifestValid) {
            return; // its contents aren't those its manifest signs for: a plain document
        }
        // The first line is the organisation name, else the description, else empty. A pass with
        // only a description starts with it.
        StringBuilder text = new StringBuilder(pass.organizationName != null ? pass.organizationName : pass.description != null ? pass.description : "");
        if (pass.voided) {
            text.append('\n').append(org.telegram.messenger.LocaleController.getString(org.telegram.messenger.R.string.PassVoided));
        }
        // The groups go in a fixed order and a null group is skipped. Each field is one line: the
        // label, a space and the value, or the value alone when there is no label.
        for (org.telegram.utils.file.pkpass.PkPass.Field[] fields : new org.telegram.utils.file.pkpass.PkPass.Field[][] {pass.headerFields, pass.primaryFields, pass.secondaryFields, pass.auxiliaryFields}) {
            for (int i = 0; fields != null && i < fields.length; i++) {
                text.append('\n').append(fields[i].label != null ? fields[i].label + " " : "").append(fields[i].value);
            }
        }
        textView.setText(text);
        if (pass.barcode != null) {
            android.graphics.drawable.BitmapDrawable barcode = new android.graphics.drawable.BitmapDrawable(getResources(), pass.barcode);
            // Nearest-neighbour scaling keeps the barcode's modules sharp-edged instead of
            // blurred.
            barcode.setFilterBitmap(false);
            // The width is fixed at 160dp and the height keeps the bitmap's aspect. At density 2,
            // a 300x100 barcode gives w=320px and h=320*100/300=106px, with integer division
            // truncating.
            int w = AndroidUtilities.dp(160), h = w * pass.barcode.getHeight() / pass.barcode.getWidth();
            barcode.setBounds(0, 0, w, h);
            textView.setCompoundDrawablePadding(AndroidUtilities.dp(8));
            // The barcode becomes a bottom compound drawable, drawn under the pass text inside the
            // bubble.
            textView.setCompoundDrawables(null, null, null, barcode);
        }
    }

    /** Shows the message's photo, at most 240dp wide, in the bubble's place; gives the height it takes. */
    private int bindPhoto(MessageObject messageObject, boolean out) {
        // Only photo messages qualify. From the photo's sizes, the one closest to
        // AndroidUtilities.getPhotoSize() is chosen.
        TLRPC.Photo photo = messageObject.isPhoto() ? MessageObject.getPhoto(messageObject.messageOwner) : null;
        TLRPC.PhotoSize size = photo != null ? FileLoader.getClosestPhotoSizeWithSize(photo.sizes, AndroidUtilities.getPhotoSize()) : null;
        if (size == null) {
            photoView.setVisibility(GONE);
            return 0;
        }
        int w = AndroidUtilities.dp(240);
        // The width is a fixed 240dp and the height follows the aspect, capped at 320dp, or square
        // when a dimension is missing. At density 2, a 1280x960 size gives w=480px and
        // h=480*960/1280=360px; a 600x1200 size would give 960px and is capped at 640px.
        int h = size.w > 0 && size.h > 0 ? Math.min(AndroidUtilities.dp(320), w * size.h / size.w) : w;
        photoView.setVisibility(VISIBLE);
        // The filter string gives the size back in dp, e.g. 480x360px at density 2 gives
        // "240_180". The stripped thumbnail shows until the image arrives.
        photoView.setImage(org.telegram.messenger.ImageLocation.getForPhoto(size, photo), (int) (w / AndroidUtilities.density) + "_" + (int) (h / AndroidUtilities.density), messageObject.strippedThumb, messageObject);
        LayoutParams params = (LayoutParams) photoView.getLayoutParams();
        params.width = w;
        params.height = h;
        params.gravity = (out ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP;
        params.leftMargin = params.rightMargin = AndroidUtilities.dp(8);
        params.topMargin = AndroidUtilities.dp(3);
        photoView.setLayoutParams(params);
        // The photo's height plus its 3dp top margin, 366px in the example above. setMessageObject
        // adds this to the bubble's top margin.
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
        // Null when the cell has no group; otherwise the group's position entry for the current
        // message.
        return currentMessagesGroup != null ? currentMessagesGroup.positions.get(currentMessageObject) : null;
    }

    /** The list's side of a cell whose content (a widget) changed its size. */
    public interface ChatMessageCellDelegate {
        void forceUpdate(ChatMessageCell cell, boolean anchorScroll, boolean keepTop);
        void forceUpdateNoAnimation(ChatMessageCell cell, boolean anchorScroll, boolean keepTop);
        /** The text selection in the cell's message was made, moved or cleared. */
        void didChangeTextSelection(ChatMessageCell cell);
        /** A link in the message's text was tapped. */
        void didPressUrl(ChatMessageCell cell, String url);
        /** The message's photo or image opened in the viewer. */
        void didOpenMedia(ChatMessageCell cell);
        /** The message's voice or video message started playing. */
        void didPlayMedia(ChatMessageCell cell);
        /** The header of a message forwarded from a channel was tapped. */
        void didPressForwardHeader(ChatMessageCell cell);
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
        // Fires the view's long-click handling, just as a long press on the bubble itself would.
        performLongClick();
    }

    /** The time shown in the bubble, "edited" before it when marked. */
    public static String timeString(MessageObject message, MessageObject group, boolean editMark, int editDate) {
        // The date field counts seconds. Multiplying by the long 1000L avoids int overflow, since
        // any count above about 2,147,483 seconds times 1000 exceeds the int range. HH:mm formats
        // 24-hour time.
        String time = new java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).format(new java.util.Date(message.messageOwner.date * 1000L));
        return editMark ? org.telegram.messenger.LocaleController.getString(org.telegram.messenger.R.string.EditedMessage) + " " + time : time;
    }

    private final android.widget.LinearLayout voiceButtons;
    private final TextView playButton, transcribeButton;
    private boolean transcribing;

    /**
     * Builds one 36dp-high button in the send-panel colour and appends it to voiceButtons, so the
     * buttons sit in call order: Play, then Transcribe.
     */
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
            // Hiding the row here is what clears it when the cell is reused for a message that
            // isn't a voice message.
            voiceButtons.setVisibility(GONE);
            return;
        }
        // The message's own text is the label only when it is non-empty and there is no caption;
        // otherwise the generic audio label is used. The formatted length follows it on the same
        // line.
        StringBuilder text = new StringBuilder(messageObject.messageText.length() > 0 && messageObject.caption == null ? messageObject.messageText : org.telegram.messenger.LocaleController.getString(org.telegram.messenger.R.string.AttachAudio));
        text.append(" ").append(AndroidUtilities.formatDuration((int) messageObject.getDuration(), false));
        if (messageObject.caption != null) text.append("\n").append(messageObject.caption);
        // A blank line separates the transcription from the label and caption above it.
        if (messageObject.voiceTranscription != null) text.append("\n\n").append(messageObject.voiceTranscription);
        textView.setText(text);
        ((LayoutParams) textView.getLayoutParams()).bottomMargin = AndroidUtilities.dp(39);
        textView.requestLayout();
        voiceButtons.setVisibility(VISIBLE);
        ((LayoutParams) voiceButtons.getLayoutParams()).gravity = (out ? Gravity.RIGHT : Gravity.LEFT) | Gravity.BOTTOM;
        org.telegram.messenger.MediaController media = org.telegram.messenger.MediaController.getInstance();
        // A paused message counts as not playing, so the button offers Play again.
        boolean playing = media.isPlayingMessage(messageObject) && !media.isMessagePaused();
        playButton.setText(org.telegram.messenger.LocaleController.getString(playing ? org.telegram.messenger.R.string.AccActionPause : org.telegram.messenger.R.string.AccActionPlay));
        // Transcribe hides once a transcription is stored on the message.
        transcribeButton.setVisibility(messageObject.voiceTranscription == null ? VISIBLE : GONE);
    }

    private void togglePlay() {
        // The message is captured so the callbacks below act on the message that was tapped, even
        // if the cell is rebound in the meantime.
        final MessageObject messageObject = currentMessageObject;
        org.telegram.messenger.MediaController media = org.telegram.messenger.MediaController.getInstance();
        if (media.isPlayingMessage(messageObject) && !media.isMessagePaused()) {
            media.pauseMessage(messageObject);
            // Rebinds so the button label switches back to Play.
            setMessageObject(messageObject);
            return;
        }
        withFile(messageObject, file -> {
            // A round video gets this cell's texture surface before playback, but only when the
            // texture is ready; otherwise the texture listener hands the surface over once it
            // becomes available.
            if (messageObject.isRoundVideo() && currentMessageObject == messageObject && roundTexture != null && roundTexture.isAvailable()) media.setRoundCellSurface(roundTexture.getSurfaceTexture());
            media.playMessage(messageObject);
            if (delegate != null && currentMessageObject == messageObject) delegate.didPlayMedia(this);
            if (currentMessageObject == messageObject) setMessageObject(messageObject);
            // once it has played to the end, Play shows again
            postDelayed(() -> {
                // The delay is the duration in milliseconds plus 100, so a 4.5-second message
                // rebinds 4600ms later. The guard skips the rebind if the cell has moved on.
                if (currentMessageObject == messageObject) setMessageObject(messageObject);
            }, (long) (messageObject.getDuration() * 1000) + 100);
        });
    }

    /** Transcribes the voice message on the device; its text shows in the bubble. */
    private void transcribe() {
        final MessageObject messageObject = currentMessageObject;
        // One request runs at a time per cell. The flag clears only when the final result arrives.
        if (transcribing) return;
        transcribeButton.setText("\u2026");
        transcribing = true;
        withFile(messageObject, file -> {
            // The route is chosen from the languages collected for this chat, and is null when
            // none can be used.
            org.telegram.ui.Dictation.DictationAsr.Route route = org.telegram.ui.Dictation.DictationAsr.route(org.telegram.ui.Dictation.DictationLanguages.collectForFile(messageObject.getDialogId()));
            org.telegram.ui.Dictation.DictationAsr.FileListener listener = (text, timings, done) -> {
                // Partial results are ignored; only the final call changes anything.
                if (!done) return;
                transcribing = false;
                transcribeButton.setText(org.telegram.messenger.LocaleController.getString(org.telegram.messenger.R.string.TranscribeVoice));
                // The text is stored on the message object, not the cell, so it survives rebinding
                // and hides the Transcribe button. Empty or blank output becomes the
                // TranscribeVoiceNothing string.
                messageObject.voiceTranscription = text != null && !text.trim().isEmpty() ? text.trim() : org.telegram.messenger.LocaleController.getString(org.telegram.messenger.R.string.TranscribeVoiceNothing);
                if (currentMessageObject == messageObject) setMessageObject(messageObject);
            };
            if (route == null) {
                // Without a route, the listener runs at once as a finished result with no text,
                // which stores the TranscribeVoiceNothing string.
                listener.onText(null, null, true);
            } else {
                org.telegram.ui.Dictation.DictationAsr.transcribeFile(file.getAbsolutePath(), route, listener);
            }
        });
    }

    /** Runs with the message's file on the device, loading it first when it isn't there. */
    private void withFile(MessageObject messageObject, org.telegram.messenger.Utilities.Callback<java.io.File> run) {
        final int account = messageObject.currentAccount;
        // This is the same local-path rule as for passes. The callback may therefore run
        // synchronously, on the caller's thread, or later from a load notification.
        final java.io.File local = android.text.TextUtils.isEmpty(messageObject.messageOwner.attachPath) ? FileLoader.getInstance(account).getPathToMessage(messageObject.messageOwner) : new java.io.File(messageObject.messageOwner.attachPath);
        if (local != null && local.exists()) {
            run.run(local);
            return;
        }
        // Load events carry the attach file name as args[0], which is what the observer matches
        // on.
        final String name = FileLoader.getAttachFileName(messageObject.getDocument());
        NotificationCenter.NotificationCenterDelegate observer = new NotificationCenter.NotificationCenterDelegate() {
            @Override
            public void didReceivedNotification(int id, int acc, Object... args) {
                if (name.equals(args[0])) {
                    // The observer removes itself on the first matching event, whether loaded or
                    // failed. After a failure, run is never called.
                    NotificationCenter.getInstance(account).removeObserver(this, NotificationCenter.fileLoaded);
                    NotificationCenter.getInstance(account).removeObserver(this, NotificationCenter.fileLoadFailed);
                    // The path is re-read after loading because the download lands where
                    // FileLoader's path for the message points.
                    if (id == NotificationCenter.fileLoaded) run.run(FileLoader.getInstance(account).getPathToMessage(messageObject.messageOwner));
                }
            }
        };
        NotificationCenter.getInstance(account).addObserver(observer, NotificationCenter.fileLoaded);
        NotificationCenter.getInstance(account).addObserver(observer, NotificationCenter.fileLoadFailed);
        // The load is requested only after both observers are registered, so a quick completion
        // can't slip past them.
        FileLoader.getInstance(account).loadFile(messageObject.getDocument(), messageObject, 0, 0);
    }

    /**
     * The rich message's layout, taken from the MessageObject. getCell tells which cell currently
     * holds it.
     */
    private org.telegram.messenger.RichMessageLayout richLayout;
    private ChatMessageCellDelegate delegate;
    private TextSelectionHelper selection;
    /**
     * Non-null only between an ACTION_DOWN on the text and that runnable firing or being
     * cancelled.
     */
    private Runnable pendingLongPress;
    /**
     * Set once the long press selected a word, so the following ACTION_UP leaves the new selection
     * alone.
     */
    private boolean longPressed;
    /**
     * The paint and rect are reused on every draw, so onDraw allocates nothing.
     */
    private final android.graphics.Paint bubblePaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
    private final android.graphics.RectF bubbleRect = new android.graphics.RectF();

    public void setDelegate(ChatMessageCellDelegate delegate) {
        this.delegate = delegate;
    }

    /** The chat's selection, which a long press on rich text starts. */
    public void setTextSelectionHelper(TextSelectionHelper selection) {
        this.selection = selection;
    }

    /** A message forwarded from a channel: "Forwarded from" the channel above its text, a tap on it handed to the delegate. */
    private CharSequence withForward(MessageObject messageObject, CharSequence text) {
        TLRPC.MessageFwdHeader fwd = messageObject.messageOwner.fwd_from;
        // Only forwards whose source is a channel known to MessagesController get a header. Any
        // other forward, or a chat it can't find, leaves the text as it is.
        TLRPC.Chat channel = fwd != null && fwd.from_id instanceof TLRPC.TL_peerChannel ? org.telegram.messenger.MessagesController.getInstance(messageObject.currentAccount).getChat(fwd.from_id.channel_id) : null;
        if (channel == null) {
            return text;
        }
        android.text.SpannableStringBuilder sb = new android.text.SpannableStringBuilder(org.telegram.messenger.LocaleController.formatString(org.telegram.messenger.R.string.ForwardedFrom, channel.title));
        sb.setSpan(new android.text.style.ClickableSpan() {
            @Override
            public void onClick(android.view.View widget) {
                if (delegate != null) delegate.didPressForwardHeader(ChatMessageCell.this);
            }
        }, 0, sb.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb.append('\n').append(text);
    }

    /** The text with its web links, a tap on one (or on a forward header) handed to the delegate. */
    private CharSequence withLinks(CharSequence text) {
        android.text.SpannableString links = new android.text.SpannableString(text);
        // Nothing is tappable when no web URL was found and no clickable span, such as a forward
        // header, was already present. In that case the movement method is cleared and the
        // original text is returned unchanged.
        if (!android.text.util.Linkify.addLinks(links, android.text.util.Linkify.WEB_URLS) && links.getSpans(0, links.length(), android.text.style.ClickableSpan.class).length == 0) {
            textView.setMovementMethod(null);
            return text;
        }
        // Each URL span is replaced by a ClickableSpan over the same range that reports its URL to
        // the delegate. The tap therefore goes to the delegate instead of opening the URL itself.
        for (android.text.style.URLSpan span : links.getSpans(0, links.length(), android.text.style.URLSpan.class)) {
            final String url = span.getURL();
            links.setSpan(new android.text.style.ClickableSpan() {
                @Override
                public void onClick(android.view.View widget) {
                    if (delegate != null) delegate.didPressUrl(ChatMessageCell.this, url);
                }
            }, links.getSpanStart(span), links.getSpanEnd(span), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            links.removeSpan(span);
        }
        // LinkMovementMethod is what routes taps on the text to its ClickableSpans.
        textView.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
        return links;
    }

    /** A reply's quote (the header's flat quote_text) above its text, set off by a bar. */
    private static CharSequence withQuote(MessageObject messageObject, CharSequence text) {
        TLRPC.MessageReplyHeader reply = messageObject.messageOwner.reply_to;
        // Only replies whose header carries non-empty quote text get a quote.
        if (reply == null || android.text.TextUtils.isEmpty(reply.quote_text)) {
            return text;
        }
        android.text.SpannableStringBuilder sb = new android.text.SpannableStringBuilder(reply.quote_text);
        // The bar colour depends on whether the message is outgoing or incoming, with a 3dp stripe
        // and an 8dp gap before the text.
        sb.setSpan(new android.text.style.QuoteSpan(Theme.getColor(messageObject.isOut() ? Theme.key_chat_outReplyNameText : Theme.key_chat_inReplyLine), AndroidUtilities.dp(3), AndroidUtilities.dp(8)), 0, sb.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.ITALIC), 0, sb.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb.append('\n').append(text);
    }

    /** A rich message is drawn by its layout in the bubble, in the text's place. */
    private void bindRich(MessageObject messageObject) {
        // The previous layout is released only if it changed and still belongs to this cell; a
        // layout already moved to another cell is left to that cell.
        if (richLayout != null && richLayout != messageObject.richLayout && richLayout.getCell() == this) {
            richLayout.detach();
        }
        // Attaching happens only for a new layout, so rebinding the same one doesn't attach it
        // twice.
        boolean attach = messageObject.richLayout != null && messageObject.richLayout != richLayout;
        richLayout = messageObject.richLayout;
        // FrameLayout skips onDraw by default. Drawing is turned on only while a rich layout is
        // bound.
        setWillNotDraw(richLayout == null);
        if (richLayout == null) {
            setContentDescription(null);
            return;
        }
        // The text bubble is hidden, and onDraw paints the layout in its place.
        textView.setVisibility(GONE);
        StringBuilder text = new StringBuilder();
        // Text blocks join with newlines for accessibility, e.g. blocks "A" and "B" give "A\nB".
        for (TextSelectionHelper.TextLayoutBlock block : richLayout.textBlocks) {
            text.append(text.length() > 0 ? "\n" : "").append(block.getLayout().getText());
        }
        setContentDescription(text);
        // A cell that is off the window attaches in onAttachedToWindow instead.
        if (attach && isAttachedToWindow()) {
            richLayout.attach(this, delegate);
        }
        // The measured height depends on the layout (see onMeasure), so both a new layout pass and
        // a redraw are needed.
        requestLayout();
        invalidate();
    }

    private int richWidth() {
        // The first block's maxWidth is taken as the width of the whole layout; with no blocks,
        // the width is 0.
        return richLayout.blocks.isEmpty() ? 0 : richLayout.blocks.get(0).maxWidth;
    }

    /** The origin of the rich layout in the cell. */
    private float richX() {
        boolean out = currentMessageObject.isOut();
        // Outgoing layouts hug the right edge with a 20dp inset. On a 1080px-wide cell at density
        // 2 with a 600px layout, x = 1080 - 40 - 600 = 440.
        return out ? getWidth() - AndroidUtilities.dp(20) - richWidth() : AndroidUtilities.dp(20);
    }

    private float richY() {
        // 11dp is the 3dp outer margin plus the 8dp bubble padding drawn in onDraw.
        return AndroidUtilities.dp(11);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (richLayout != null) {
            // The height is the layout's plus 22dp, 11dp above and 11dp below it; the width stays
            // as the frame measured it.
            setMeasuredDimension(getMeasuredWidth(), richLayout.getHeight() + AndroidUtilities.dp(22));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (richLayout != null) {
            // The layout re-attaches each time the cell enters the window, matching the detach
            // when it leaves.
            richLayout.attach(this, delegate);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // a layout the list already moved to another cell (a change animation) stays with it
        if (richLayout != null && richLayout.getCell() == this) {
            richLayout.detach();
        }
    }

    @Override
    protected void onDraw(android.graphics.Canvas canvas) {
        super.onDraw(canvas);
        if (richLayout == null) {
            return;
        }
        boolean out = currentMessageObject.isOut();
        float x = richX(), y = richY();
        // The bubble extends 12dp left and right and 8dp above and below the layout. With richY at
        // 11dp, its top sits 3dp below the cell's top, and its bottom 3dp above the measured
        // bottom.
        bubbleRect.set(x - AndroidUtilities.dp(12), y - AndroidUtilities.dp(8), x + richWidth() + AndroidUtilities.dp(12), y + richLayout.getHeight() + AndroidUtilities.dp(8));
        bubblePaint.setColor(Theme.getColor(out ? Theme.key_chat_outBubble : Theme.key_chat_inBubble, resourcesProvider));
        canvas.drawRoundRect(bubbleRect, AndroidUtilities.dp(16), AndroidUtilities.dp(16), bubblePaint);
        canvas.save();
        // Layout coordinates start at (x, y). The selection highlight is drawn before the layout,
        // so it lies under the text.
        canvas.translate(x, y);
        if (selection != null && selection.isSelected(currentMessageObject)) {
            selection.draw(canvas, richLayout);
        }
        richLayout.draw(canvas);
        canvas.restore();
    }

    /**
     * Touches on a rich message go to its blocks first; a long press on its text selects a word,
     * a tap on a word while it is selected moves the selection over that word, a tap elsewhere
     * clears it. The delegate hears of each change.
     */
    @Override
    public boolean onTouchEvent(android.view.MotionEvent event) {
        if (richLayout == null) {
            return super.onTouchEvent(event);
        }
        float x = richX(), y = richY();
        // The event is shifted into layout coordinates. The finally block shifts it back, because
        // the same event object goes on to other handlers.
        event.offsetLocation(-x, -y);
        try {
            // Blocks get the first claim on each event. A consumed event also cancels any pending
            // long press, so interacting with a block doesn't start a selection.
            if (richLayout.onTouchEvent(event)) {
                cancelLongPress();
                return true;
            }
            // The offset is the character under the finger; the code treats it as off the text
            // when it is negative.
            int offset = TextSelectionHelper.offsetAt(richLayout, event.getX(), event.getY());
            switch (event.getActionMasked()) {
                case android.view.MotionEvent.ACTION_DOWN:
                    longPressed = false;
                    if (offset >= 0 && selection != null) {
                        // The runnable captures the offset of the down point. It fires after the
                        // system long-press timeout unless an up, a cancel or a block that
                        // consumes the event cancels it first.
                        pendingLongPress = () -> {
                            pendingLongPress = null;
                            longPressed = true;
                            selection.select(currentMessageObject, offset);
                            invalidate();
                            if (delegate != null) delegate.didChangeTextSelection(this);
                        };
                        postDelayed(pendingLongPress, android.view.ViewConfiguration.getLongPressTimeout());
                    }
                    // Down is always consumed, which keeps the following moves and the up coming
                    // to this view.
                    return true;
                case android.view.MotionEvent.ACTION_UP:
                    cancelLongPress();
                    // After a long press, the up only ends the gesture and the new selection
                    // stays.
                    if (longPressed || selection == null) {
                        return true;
                    }
                    // Three cases: on this message's selection, a tap on text extends it; a
                    // selection elsewhere is cleared; with no selection at all, nothing changes
                    // and the delegate hears nothing.
                    if (selection.isSelected(currentMessageObject) && offset >= 0) {
                        selection.extend(offset);
                    } else if (selection.messageObject != null) {
                        selection.clear();
                    } else {
                        return true;
                    }
                    invalidate();
                    if (delegate != null) delegate.didChangeTextSelection(this);
                    return true;
                case android.view.MotionEvent.ACTION_CANCEL:
                    cancelLongPress();
                    return true;
            }
            // Other actions, such as moves, are consumed without effect.
            return true;
        } finally {
            event.offsetLocation(x, y);
        }
    }

    @Override
    public void cancelLongPress() {
        // Besides the framework's own long-press check, this also drops the cell's pending
        // selection runnable.
        super.cancelLongPress();
        if (pendingLongPress != null) {
            removeCallbacks(pendingLongPress);
            pendingLongPress = null;
        }
    }

    /**
     * The circle's size in dp. It sets the circle view, its background drawable and the offset of
     * the duration text below it.
     */
    private static final int ROUND_SIZE = 200;
    private FrameLayout roundView;
    private android.widget.ImageView roundFrame;
    private android.view.TextureView roundTexture;
    /**
     * The message whose first frame roundFrame holds or is loading. It keeps the frame from being
     * extracted again on every rebind, such as the rebinds togglePlay makes.
     */
    private MessageObject roundFrameMessage;

    /** A round video message: a circle showing its video (its first picture until it plays), its length under it; a tap plays or pauses it. */
    private void bindRound(MessageObject messageObject, boolean out) {
        if (!messageObject.isRoundVideo()) {
            if (roundView != null) roundView.setVisibility(GONE);
            roundFrameMessage = null;
            return;
        }
        // The circle is built once, for the first round video, and is kept and only hidden for
        // other messages.
        if (roundView == null) {
            roundView = new org.telegram.ui.ChatRoundRecorder.Circle(getContext());
            roundView.setContentDescription(org.telegram.messenger.LocaleController.getString(org.telegram.messenger.R.string.AttachRound));
            roundView.setOnClickListener(v -> togglePlay());
            android.view.TextureView texture = new android.view.TextureView(getContext());
            roundTexture = texture;
            texture.setSurfaceTextureListener(new android.view.TextureView.SurfaceTextureListener() {
                // The surface goes to MediaController only while the bound message is the one
                // playing, and is taken back when the texture is destroyed. The first rendered
                // video frame hides the still picture.
                @Override public void onSurfaceTextureAvailable(android.graphics.SurfaceTexture surface, int width, int height) { if (isPlayingHere()) org.telegram.messenger.MediaController.getInstance().setRoundCellSurface(surface); }
                @Override public void onSurfaceTextureSizeChanged(android.graphics.SurfaceTexture surface, int width, int height) { }
                @Override public boolean onSurfaceTextureDestroyed(android.graphics.SurfaceTexture surface) {
                    if (isPlayingHere()) org.telegram.messenger.MediaController.getInstance().setRoundCellSurface(null);
                    return true;
                }
                @Override public void onSurfaceTextureUpdated(android.graphics.SurfaceTexture surface) { if (isPlayingHere()) roundFrame.setVisibility(INVISIBLE); }
            });
            // The texture is added before the still picture, so the picture covers it until
            // hidden.
            roundView.addView(texture, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
            roundFrame = new android.widget.ImageView(getContext());
            roundFrame.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
            roundView.addView(roundFrame, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
            addView(roundView, LayoutHelper.createFrame(ROUND_SIZE, ROUND_SIZE));
        }
        roundView.setVisibility(VISIBLE);
        roundView.setBackground(Theme.createCircleDrawable(AndroidUtilities.dp(ROUND_SIZE), Theme.getColor(out ? Theme.key_chat_outBubble : Theme.key_chat_inBubble, resourcesProvider)));
        // The still picture shows again on every bind, and the next rendered video frame hides it.
        roundFrame.setVisibility(VISIBLE);
        // It is cleared when the message changed, so a previous message's picture never shows on
        // this one.
        if (roundFrameMessage != messageObject) roundFrame.setImageBitmap(null);
        ((LayoutParams) roundView.getLayoutParams()).gravity = (out ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP;
        ((LayoutParams) roundView.getLayoutParams()).leftMargin = ((LayoutParams) roundView.getLayoutParams()).rightMargin = AndroidUtilities.dp(8);
        ((LayoutParams) roundView.getLayoutParams()).topMargin = AndroidUtilities.dp(3);
        textView.setText(AndroidUtilities.formatDuration((int) messageObject.getDuration(), false));
        textView.setVisibility(VISIBLE);
        ((LayoutParams) textView.getLayoutParams()).topMargin = AndroidUtilities.dp(ROUND_SIZE + 6);
        textView.requestLayout();
        if (roundFrameMessage != messageObject) {
            roundFrameMessage = messageObject;
            // Frame extraction runs on globalQueue, off the UI thread. The bitmap comes back on
            // the UI thread and is set only if the cell still shows this message.
            withFile(messageObject, file -> org.telegram.messenger.Utilities.globalQueue.postRunnable(() -> {
                android.graphics.Bitmap frame = org.telegram.messenger.MediaController.getVideoFrame(file, 0);
                AndroidUtilities.runOnUIThread(() -> {
                    if (currentMessageObject == messageObject) roundFrame.setImageBitmap(frame);
                });
            }));
        }
    }

    private boolean isPlayingHere() {
        // True while the bound message is MediaController's current playing message, whether
        // paused or not; false when nothing is bound.
        return currentMessageObject != null && org.telegram.messenger.MediaController.getInstance().isPlayingMessage(currentMessageObject);
    }
}
