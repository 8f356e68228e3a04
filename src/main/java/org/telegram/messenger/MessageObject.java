package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_iv;

/**
 * A message as the app shows it: the server's {@link TLRPC.Message} and the text made from it.
 */
public class MessageObject {

    public int currentAccount;
    public TLRPC.Message messageOwner;
    public CharSequence messageText;
    public boolean scheduled;
    /** Set when the message's content changed size and its cell must be laid out again. */
    public boolean forceUpdate;
    /** The laid-out rich message, built from {@code messageOwner.rich_message}; null for plain ones. */
    public RichMessageLayout richLayout;

    /** This app edits no message in place, so no message is shown as being edited. */
    public boolean isEditing() {
        return false;
    }

    /** This app has no compact chat layout: every message is shown in its bubble. */
    public boolean isCompactMode() {
        return false;
    }

    public static final int TYPE_MUSIC = 14;

    public static final int MESSAGE_SEND_STATE_SENT = 0;
    public static final int MESSAGE_SEND_STATE_SENDING = 1;
    public static final int MESSAGE_SEND_STATE_SEND_ERROR = 2;

    /** TYPE_MUSIC for a music file; 0 for every other kind, which the is* checks tell apart. */
    public int type;
    /** The blurred preview kept inside the photo or video thumbnail itself, if any. */
    public android.graphics.drawable.Drawable strippedThumb;
    /** The text under the media, when the message has both. */
    public CharSequence caption;
    /** Words a search matched, to colour where the message is shown. */
    public java.util.ArrayList<String> highlightedWords;
    public boolean mediaExists;
    public boolean attachPathExists;
    /** The sizes of the message's photo, or the thumbnails of its document. */
    public java.util.ArrayList<TLRPC.PhotoSize> photoThumbs;

    /** The messages of one album (one grouped_id), and where each sits in the album's grid. */
    public static class GroupedMessages {
        public long groupId;
        public boolean isDocuments;
        public final java.util.ArrayList<MessageObject> messages = new java.util.ArrayList<>();
        public final java.util.ArrayList<GroupedMessagePosition> posArray = new java.util.ArrayList<>();
        public final java.util.HashMap<MessageObject, GroupedMessagePosition> positions = new java.util.HashMap<>();
    }

    /** One album item's cell in the grid: its rows, and its height as a share of the album's. */
    public static class GroupedMessagePosition {
        public int minY, maxY;
        public float ph;
        public float compactUnit;
    }

    public MessageObject(int accountNum, TLRPC.Message message) {
        currentAccount = accountNum;
        messageOwner = message;
        messageText = message.message != null ? message.message : "";
        if (isMusic()) {
            type = TYPE_MUSIC;
        }
        TLRPC.Photo photo = getPhoto(message);
        TLRPC.Document document = getDocument();
        photoThumbs = photo != null ? photo.sizes : document != null ? document.thumbs : null;
        strippedThumb = photo != null ? ImageLoader.createStripedBitmap(photo.sizes) : document != null ? ImageLoader.createStripedBitmap(document.thumbs) : null;
        if (!isMediaEmpty() && message.message != null && !message.message.isEmpty()) {
            caption = message.message;
        }
        if (messageText.length() == 0 && (photo != null || document != null)) {
            messageText = document != null ? (isVoice() ? LocaleController.getString(R.string.AttachAudio) : FileLoader.getDocumentFileName(document)) : LocaleController.getString(R.string.AttachPhoto);
        }
        if (message.action instanceof TLRPC.TL_messageActionGramTransfer) {
            CharSequence amount = org.telegram.ui.Wallet.GramWallet.formatGramsWithUnit(((TLRPC.TL_messageActionGramTransfer) message.action).amount);
            messageText = LocaleController.formatString(message.out ? R.string.ActionGramTransferSent : R.string.ActionGramTransferReceived, amount);
        }
        if (message.action instanceof TLRPC.TL_messageActionStarGiftUnique) {
            messageText = org.telegram.ui.Gifts.OnchainGiftSale.giftName(((TLRPC.TL_messageActionStarGiftUnique) message.action).gift);
        }
        if (message.media instanceof TLRPC.TL_messageMediaPoll) {
            // a poll reads as its question over its options, under its photo if it has one
            TLRPC.TL_poll poll = ((TLRPC.TL_messageMediaPoll) message.media).poll;
            StringBuilder text = new StringBuilder(poll.question);
            for (TLRPC.TL_pollAnswer answer : poll.answers) {
                text.append("\n\u25CB ").append(answer.text);
            }
            messageText = caption = text.toString();
        }
        attachPathExists = message.attachPath != null && new java.io.File(message.attachPath).exists();
        java.io.File path = FileLoader.getInstance(accountNum).getPathToMessage(message);
        mediaExists = path != null && path.exists();
        TL_iv.RichMessage rich = message.media instanceof TLRPC.TL_messageMediaWidget ? org.telegram.utils.twidget.WidgetMedia.richMessage(this, (TLRPC.TL_messageMediaWidget) message.media) : message.rich_message;
        if (rich != null) {
            richLayout = new RichMessageLayout(this);
            richLayout.build(rich, getMaxRichWidth());
        }
        RichQuote.fillFlat(message.reply_to);
    }

    /** The width a rich message's blocks are laid out in: the bubble's, less its padding. */
    public static int getMaxRichWidth() {
        return AndroidUtilities.displaySize.x * 3 / 4 - AndroidUtilities.dp(24);
    }

    public static TLRPC.MessageMedia getMedia(TLRPC.Message message) {
        return message != null ? message.media : null;
    }

    /** The photo of the message's media or of its link preview. */
    public static TLRPC.Photo getPhoto(TLRPC.Message message) {
        TLRPC.MessageMedia media = getMedia(message);
        if (media == null) return null;
        if (media.photo != null) return media.photo;
        return media.webpage != null ? media.webpage.photo : null;
    }

    /** No media, or only a link preview. */
    public boolean isMediaEmpty() {
        TLRPC.MessageMedia media = getMedia(messageOwner);
        return media == null || media.photo == null && media.document == null && media.webpage != null;
    }

    public boolean isPhoto() {
        TLRPC.MessageMedia media = getMedia(messageOwner);
        return media != null && media.photo != null && media.webpage == null;
    }

    private TLRPC.DocumentAttribute getAudioAttribute() {
        TLRPC.Document document = getDocument();
        if (document != null) {
            for (TLRPC.DocumentAttribute attribute : document.attributes) {
                if (attribute instanceof TLRPC.TL_documentAttributeAudio) {
                    return attribute;
                }
            }
        }
        return null;
    }

    public boolean isMusic() {
        TLRPC.DocumentAttribute audio = getAudioAttribute();
        return audio != null && !audio.voice;
    }

    /** The track's title, else the file name. */
    public String getMusicTitle() {
        TLRPC.DocumentAttribute audio = getAudioAttribute();
        if (audio != null && audio.title != null && !audio.title.isEmpty()) return audio.title;
        TLRPC.Document document = getDocument();
        if (document != null) {
            for (TLRPC.DocumentAttribute attribute : document.attributes) {
                if (attribute instanceof TLRPC.TL_documentAttributeFilename) return attribute.file_name;
            }
        }
        return LocaleController.getString(R.string.AudioUnknownTitle);
    }

    public String getMusicAuthor() {
        TLRPC.DocumentAttribute audio = getAudioAttribute();
        return audio != null && audio.performer != null && !audio.performer.isEmpty() ? audio.performer : LocaleController.getString(R.string.AudioUnknownArtist);
    }

    public boolean hasMediaSpoilers() {
        TLRPC.MessageMedia media = getMedia(messageOwner);
        return media != null && media.spoiler;
    }

    /** This app has no sensitive-content filter, so no media is hidden as sensitive. */
    public boolean isHiddenSensitive() {
        return false;
    }

    /** A video the server can send in pieces, to play while it loads. */
    public boolean canStreamVideo() {
        TLRPC.DocumentAttribute video = getVideoAttribute();
        return video != null && video.supports_streaming;
    }

    /** Puts an animated emoji over the text of each custom-emoji entity. */
    public static CharSequence replaceAnimatedEmoji(CharSequence text, java.util.ArrayList<TLRPC.MessageEntity> entities, android.graphics.Paint.FontMetricsInt fontMetrics) {
        android.text.Spannable spannable = text instanceof android.text.Spannable ? (android.text.Spannable) text : new android.text.SpannableStringBuilder(text);
        if (entities == null) return spannable;
        for (TLRPC.MessageEntity entity : entities) {
            if (entity instanceof TLRPC.TL_messageEntityCustomEmoji && entity.offset >= 0 && entity.offset + entity.length <= spannable.length()) {
                spannable.setSpan(new org.telegram.ui.Components.AnimatedEmojiSpan(entity.document_id, fontMetrics), entity.offset, entity.offset + entity.length, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;
    }

    /**
     * Styles the text by the message's entities: bold, italic, underline, strike and spoiler as
     * text-style runs, inline code as monospace, code blocks as highlighted code, quotes, and
     * text links. Returns whether a link was added.
     */
    public static boolean addEntitiesToText(CharSequence text, java.util.ArrayList<TLRPC.MessageEntity> entities, boolean out, boolean usernames, boolean photoViewer, boolean useManualParse) {
        if (!(text instanceof android.text.Spannable) || entities == null) return false;
        android.text.Spannable spannable = (android.text.Spannable) text;
        boolean hasUrl = false;
        for (TLRPC.MessageEntity entity : entities) {
            int start = entity.offset, end = entity.offset + entity.length;
            if (start < 0 || end > spannable.length() || start >= end) continue;
            int flags = 0;
            if (entity instanceof TLRPC.TL_messageEntityBold) flags = org.telegram.ui.Components.TextStyleSpan.FLAG_STYLE_BOLD;
            else if (entity instanceof TLRPC.TL_messageEntityItalic) flags = org.telegram.ui.Components.TextStyleSpan.FLAG_STYLE_ITALIC;
            else if (entity instanceof TLRPC.TL_messageEntityUnderline) flags = org.telegram.ui.Components.TextStyleSpan.FLAG_STYLE_UNDERLINE;
            else if (entity instanceof TLRPC.TL_messageEntityStrike) flags = org.telegram.ui.Components.TextStyleSpan.FLAG_STYLE_STRIKE;
            else if (entity instanceof TLRPC.TL_messageEntitySpoiler) flags = org.telegram.ui.Components.TextStyleSpan.FLAG_STYLE_SPOILER;
            if (flags != 0) {
                org.telegram.ui.Components.TextStyleSpan.TextStyleRun run = new org.telegram.ui.Components.TextStyleSpan.TextStyleRun();
                run.flags = flags;
                run.start = start;
                run.end = end;
                spannable.setSpan(new org.telegram.ui.Components.TextStyleSpan(run), start, end, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (entity instanceof TLRPC.TL_messageEntityCode) {
                spannable.setSpan(new org.telegram.ui.Components.URLSpanMono(spannable, start, end), start, end, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (entity instanceof TLRPC.TL_messageEntityPre) {
                spannable.setSpan(new org.telegram.utils.code.highlight.CodeHighlighting.Span(entity.language, spannable.subSequence(start, end).toString(), 1), start, end, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (entity instanceof TLRPC.TL_messageEntityBlockquote) {
                org.telegram.ui.Components.QuoteSpan.putQuote(spannable, start, end);
            } else if (entity instanceof TLRPC.TL_messageEntityTextUrl && entity.url != null) {
                spannable.setSpan(new android.text.style.URLSpan(entity.url), start, end, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                hasUrl = true;
            }
        }
        return hasUrl;
    }

    /** The text styled by its entities, as addEntitiesToText styles a message. */
    public static CharSequence formatTextWithEntities(TLRPC.TL_textWithEntities text) {
        android.text.SpannableStringBuilder builder = new android.text.SpannableStringBuilder(text.text == null ? "" : text.text);
        addEntitiesToText(builder, text.entities, false, false, false, false);
        return builder;
    }

    /** The dialog the message belongs to: the peer it was sent in. */
    public static long getDialogId(TLRPC.Message message) {
        return DialogObject.getPeerDialogId(message.peer_id);
    }

    public long getDialogId() {
        return getDialogId(messageOwner);
    }

    /** Where {@code quote} occurs in {@code text}: the occurrence nearest to {@code offset}, or -1. */
    public static int findQuoteStart(String text, String quote, int offset) {
        if (text == null || quote == null || quote.isEmpty()) {
            return -1;
        }
        int best = -1;
        for (int i = text.indexOf(quote); i >= 0; i = text.indexOf(quote, i + 1)) {
            if (best < 0 || Math.abs(i - offset) < Math.abs(best - offset)) {
                best = i;
            }
        }
        return best;
    }

    public int getId() {
        return messageOwner.id;
    }

    /** The document the message carries, or null. */
    public TLRPC.Document getDocument() {
        return messageOwner.media instanceof TLRPC.TL_messageMediaDocument ? ((TLRPC.TL_messageMediaDocument) messageOwner.media).document : null;
    }

    private String getMimeType() {
        TLRPC.Document document = getDocument();
        return document != null && document.mime_type != null ? document.mime_type : "";
    }

    private TLRPC.DocumentAttribute getVideoAttribute() {
        TLRPC.Document document = getDocument();
        if (document != null) {
            for (TLRPC.DocumentAttribute attribute : document.attributes) {
                if (attribute instanceof TLRPC.TL_documentAttributeVideo) {
                    return attribute;
                }
            }
        }
        return null;
    }

    /** A document shown as a file: none of the kinds that have their own look. */
    public boolean isDocument() {
        return getDocument() != null && !isVideo() && !isGif() && !isSticker() && !isAnimatedSticker() && !isVoice() && !isMusic() && !isRoundVideo();
    }

    public boolean isSticker() {
        return getMimeType().equals("image/webp");
    }

    public boolean isAnimatedSticker() {
        return getMimeType().equals("application/x-tgsticker");
    }

    public boolean isGif() {
        return getMimeType().equals("image/gif");
    }

    public boolean isRoundVideo() {
        TLRPC.DocumentAttribute video = getVideoAttribute();
        return video != null && video.round_message;
    }

    public boolean isVideo() {
        TLRPC.DocumentAttribute video = getVideoAttribute();
        return video != null && !video.round_message && !isGif();
    }

    public boolean isVoice() {
        TLRPC.DocumentAttribute audio = getAudioAttribute();
        return audio != null && audio.voice;
    }

    /** Sent by this account. */
    public boolean isOut() {
        return messageOwner.out;
    }

    /** Sent by this account's user itself (not a post it made as a channel). */
    public boolean isOutOwner() {
        return messageOwner.out && (messageOwner.from_id == null || messageOwner.from_id.user_id == UserConfig.getInstance(currentAccount).getClientUserId());
    }

    /**
     * A laid-out block of message text. As a compact code card it has a header row above the code
     * (the language on the leading side, a copy control on the trailing side unless the message
     * may not be copied) and a bottom inset; height is the code's own height.
     */
    public static class TextLayoutBlock {
        public android.text.StaticLayout textLayout;
        public int height;
        private String language;
        private boolean copyable;
        private final android.text.TextPaint headerPaint = new android.text.TextPaint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        private final android.graphics.Paint cardPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        private final android.graphics.RectF rect = new android.graphics.RectF();

        public void layoutCompactCode(String lng, boolean noforwards) {
            language = lng != null ? lng.trim() : "";
            copyable = !noforwards;
            headerPaint.setTextSize(AndroidUtilities.dp(12));
        }

        /** Room above the code for the header row. */
        public int compactCodeTop() {
            return AndroidUtilities.dp(28);
        }

        private int copyWidth() {
            return AndroidUtilities.dp(56);
        }

        /** Draws the card with y = 0 at the top of the code. */
        public void drawCompactCode(android.graphics.Canvas canvas, int width, int shade, int dim, boolean pressedCopy, float alpha) {
            rect.set(0, -compactCodeTop(), width, height + AndroidUtilities.dp(12));
            cardPaint.setColor(shade);
            cardPaint.setAlpha((int) (android.graphics.Color.alpha(shade) * alpha));
            canvas.drawRoundRect(rect, AndroidUtilities.dp(8), AndroidUtilities.dp(8), cardPaint);
            if (textLayout != null) headerPaint.setTypeface(textLayout.getPaint().getTypeface());
            headerPaint.setColor(dim);
            headerPaint.setAlpha((int) (android.graphics.Color.alpha(dim) * alpha));
            float baseline = -compactCodeTop() + AndroidUtilities.dp(18);
            if (!language.isEmpty()) {
                canvas.drawText(language, AndroidUtilities.dp(14), baseline, headerPaint);
            }
            if (copyable) {
                String copy = LocaleController.getString(R.string.Copy);
                if (pressedCopy) headerPaint.setAlpha(headerPaint.getAlpha() / 2);
                canvas.drawText(copy, width - AndroidUtilities.dp(14) - headerPaint.measureText(copy), baseline, headerPaint);
            }
        }

        /** Whether x, y (relative to the top of the code) is on the copy control. */
        public boolean isCompactCopyHit(float x, float y, int width) {
            return copyable && y >= -compactCodeTop() && y < 0 && x >= width - copyWidth() && x <= width;
        }
    }

    /** The sender: a user id, or minus the chat's id for a post in the chat's own name. */
    public long getFromChatId() {
        return DialogObject.getPeerDialogId(messageOwner.from_id != null ? messageOwner.from_id : messageOwner.peer_id);
    }

    /** A custom emoji drawn in the text colour; documents here carry no such attribute. */
    public static boolean isTextColorEmoji(TLRPC.Document document) {
        return false;
    }
    /** The length of a voice, music or video message, in seconds. */
    public double getDuration() {
        TLRPC.DocumentAttribute audio = getAudioAttribute();
        TLRPC.DocumentAttribute video = audio == null ? getVideoAttribute() : null;
        return audio != null ? audio.duration : video != null ? video.duration : 0;
    }

    /** The voice message's text once transcribed on this device; null before. */
    public String voiceTranscription;

    /** The id of a peer: a user's id, or a chat's as a negative number. */
    public static long getPeerId(TLRPC.Peer peer) {
        return DialogObject.getPeerDialogId(peer);
    }

    /** How far the playing message has played, 0..1 of its length (MediaController sets it). */
    public float audioProgress;

    /** A round video that can be watched once (its media's ttl is the view-once value). */
    public boolean isRoundOnce() {
        return isRoundVideo() && messageOwner.media != null && messageOwner.media.ttl_seconds == 0x7FFFFFFF;
    }
}
