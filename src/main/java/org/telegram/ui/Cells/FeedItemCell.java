/*
 * Renders one feed post as a list row that morphs continuously between two states. The compact
 * summary has a small avatar, a one-line header, a three-line preview and up to three thumbnails.
 * The expanded post has a larger avatar, the full formatted body clipped to ten lines until shown
 * in full, and a horizontally scrolling media gallery. setMessage builds both the flattened
 * preview text and the rich body, binds the thumbnails and resets the gallery pool; the expand and
 * show-more fractions, taken from a Host or from setProgress, drive onMeasure, which computes both
 * end heights, and onLayout, which interpolates every child between its compact and expanded
 * place. Gallery images load on first expansion, and while fully expanded each compact thumbnail
 * stays on screen until the gallery image at the same index has loaded.
 */
package org.telegram.ui.Cells;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import java.util.ArrayList;
import java.util.Objects;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.DownloadController;
import org.telegram.messenger.Emoji;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.ImageLoader;
import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.ImageReceiver;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.SharedConfig;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeBind;
import org.telegram.ui.Components.AnimatedEmojiSpan;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.ForegroundColorSpanThemable;
import org.telegram.ui.Components.ItemOptions;
import org.telegram.ui.Components.LinkSpanDrawable;
import org.telegram.ui.Components.MediaActionDrawable;
import org.telegram.ui.Components.QuoteSpan;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.ui.Components.TextStyleSpan;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.URLSpanMono;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalRecyclerView;
import org.telegram.utils.code.highlight.CodeHighlighting;

/**
 * Implements ItemOptions.ScrimView so an options popup can redraw this row through drawScrim and
 * hide it through setScrimHidden.
 */
public class FeedItemCell extends FrameLayout implements ItemOptions.ScrimView {

    public static final int HEIGHT = 99;
    /**
     * Swipe distance in dp at which the swipe panel's icon and label reach full opacity and the
     * icon gets its extra 10% scale.
     */
    public static final int SWIPE_THRESHOLD = 88;

    /**
     * Picks an image location for a post picture, preferring the post photo over a document's
     * thumbs. The gallery case targets the device photo size, the list case 72dp with the size
     * flag inverted. Returns null when no size or no size location exists, and also when the
     * message has neither a photo nor a document.
     */
    public static Preview preview(MessageObject message, boolean gallery) {
        int size = gallery ? AndroidUtilities.getPhotoSize() : AndroidUtilities.dp(72);
        boolean up = !gallery;
        TLRPC.Photo photo = postPhoto(message);
        if (photo != null) {
            TLRPC.PhotoSize s = FileLoader.getClosestPhotoSizeWithSize(photo.sizes, size, up, null, true);
            return s == null || s.location == null ? null : new Preview(ImageLocation.getForPhoto(s, photo), s);
        }
        TLRPC.Document doc = message.getDocument();
        if (doc != null) {
            TLRPC.PhotoSize s = FileLoader.getClosestPhotoSizeWithSize(doc.thumbs, size, up, null, true);
            return s == null || s.location == null ? null : new Preview(ImageLocation.getForDocument(s, doc), s);
        }
        return null;
    }

    /**
     * Width in dp of each of two compact thumbnails; with the 4dp gap used in onLayout, 48 + 4 +
     * 48 gives the 100dp that mediaWidth reports for two items.
     */
    private static final int PAIR_WIDTH = 48;
    /**
     * Target line pitch in dp for the preview at the default 15dp preview size; the difference to
     * the font spacing becomes extra line spacing.
     */
    private static final int PREVIEW_LINE = 19;
    /**
     * Body lines shown before the Show more row; a longer body is cut at the bottom of line ten
     * until moreProgress reaches 1.
     */
    private static final int MAX_LINES = 10;

    private final BackupImageView avatar;
    private final TextView title;
    private final TextView date;
    private final TextView views;
    private final Drawable viewsEye;
    private final TextView preview;
    /**
     * Holds body and is measured to the visible body height, so the part of body below that height
     * is clipped away.
     */
    private final FrameLayout bodyClip;
    private final TextView body;
    /**
     * Compact thumbnails, filled in album order with up to three pictures; only the first two have
     * duration labels.
     */
    private final BackupImageView[] thumbnails = new BackupImageView[3];
    private final TextView[] durations = new TextView[2];
    private final HorizontalScrollView gallery;
    private final FrameLayout strip;
    private final TextView more;
    private final Theme.ResourcesProvider resourcesProvider;
    private final int currentAccount;
    /**
     * Set by Factory.bindView; drawDivider draws nothing when false.
     */
    private boolean needDivider;
    /**
     * Receives link, copy and progress callbacks; when null, links handle their own clicks and
     * progress stays as last set.
     */
    private @Nullable Host host;
    private MessageObject message;

    /**
     * Expansion fraction in 0..1; 0 is the compact row, 1 the expanded post, values between are
     * the morph.
     */
    private float progress;
    /**
     * Heights of the two end states, recomputed in every onMeasure; the measured height
     * interpolates between them.
     */
    private int compactHeight, expandedHeight;
    private int compactPreviewTop, expandedBodyTop;
    /**
     * Full body height and the height of its first MAX_LINES lines; they are equal when the body
     * fits.
     */
    private int bodyFullHeight;
    private int bodyCutHeight;
    /**
     * Swipe offset in px and direction, set by setSwipe; a non-zero offset makes dispatchDraw
     * shift the row and draw the panel behind it.
     */
    private float swipeOffset;
    private boolean swipeExpands;
    /**
     * Cached panel icon, reloaded only when the swipe direction differs from the one it was
     * created for.
     */
    private Drawable swipeIcon;
    private boolean swipeIconExpands;
    private final Paint swipePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint swipeTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * True only while drawScrim draws the row, so the divider is left out of the scrim copy.
     */
    private boolean drawingScrim;
    private boolean scrimHidden;

    /**
     * Show-more fraction in 0..1; it grows the clipped body from the cut height to the full height
     * and fades the Show more row out.
     */
    private float moreProgress;
    private boolean hasBody;
    /**
     * Never null after setMessage: a single message or a one-item list is replaced by a list
     * holding just the message.
     */
    private ArrayList<MessageObject> album;
    private boolean hasThumbnail;
    /**
     * Number of compact thumbnails actually bound, 0 to 3; it also picks the compact layout
     * (single, pair or mosaic).
     */
    private int mediaCount;
    /**
     * Accent color of the peer, used for the expanded title color and the body accent.
     */
    private int nameColor;

    public FeedItemCell(Context context, int accountId, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        currentAccount = accountId;
        this.resourcesProvider = resourcesProvider;
        setWillNotDraw(false);

        avatar = new BackupImageView(context);
        avatar.setRoundRadius(AndroidUtilities.dp(8));
        addView(avatar);

        title = text(context, 15, Theme.key_windowBackgroundWhiteBlackText);
        NotificationCenter.listenEmojiLoading(title);
        title.setTypeface(AndroidUtilities.bold());
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        addView(title);

        date = text(context, 13, Theme.key_chats_date);
        date.setSingleLine(true);
        addView(date);

        views = text(context, 13, Theme.key_chats_date);
        views.setSingleLine(true);
        views.setCompoundDrawablePadding(AndroidUtilities.dp(3));
        // mutate keeps the color filter from reaching other users of the same drawable; explicit
        // bounds are needed because setCompoundDrawables uses the bounds as set.
        viewsEye = ContextCompat.getDrawable(context, R.drawable.msg_views).mutate();
        viewsEye.setColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_chats_date, resourcesProvider), PorterDuff.Mode.SRC_IN));
        viewsEye.setBounds(0, 0, viewsEye.getIntrinsicWidth(), viewsEye.getIntrinsicHeight());
        views.setCompoundDrawables(viewsEye, null, null, null);
        addView(views);

        AnimatedEmojiSpan.TextViewEmojis previewView = new AnimatedEmojiSpan.TextViewEmojis(context);
        previewView.setCacheType(26);
        preview = setupText(previewView, 15, Theme.key_chats_message);
        NotificationCenter.listenEmojiLoading(preview);
        // The compact preview shows at most three lines, ending in an ellipsis.
        preview.setMaxLines(3);
        preview.setEllipsize(TextUtils.TruncateAt.END);
        preview.setGravity(Gravity.START | Gravity.TOP);
        addView(preview);

        bodyClip = new FrameLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Takes the exact sizes the cell passes and does not measure body; body is
                // measured and laid out by the cell itself.
                setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
            }

            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {}
        };
        FeedPostTextView feedBody = new FeedPostTextView(context, resourcesProvider);
        body = feedBody;
        // Copy requests from monospace spans go to the host together with the bound message;
        // without a host or message they are dropped.
        feedBody.setMonoCopier(extra -> {
            if (host != null && message != null) host.copyMono(message, extra);
        });
        // The host may consume a link through onLink; otherwise it opens it with the view, message
        // and album as context. With no host the span runs its own onClick.
        feedBody.setOnLinkPressListener(span -> {
            if (host != null && message != null) {
                if (!host.onLink(message, span)) host.openLink(feedBody, message, album, span);
            } else {
                span.onClick(body);
            }
        });
        // Long presses only act when a host and message are bound; the haptic tick comes before
        // the host callback.
        feedBody.setOnLinkLongPressListener(span -> {
            if (host != null && message != null) {
                feedBody.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                host.onLinkLongPress(feedBody, message, album, span);
            }
        });
        body.setTextSize(TypedValue.COMPLEX_UNIT_DIP, bodyTextSize());
        ThemeBind.textColor(body, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
        body.setLinkTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteLinkText, resourcesProvider));
        body.setIncludeFontPadding(false);
        body.setGravity(Gravity.START | Gravity.TOP);
        NotificationCenter.listenEmojiLoading(body);
        bodyClip.addView(body);
        addView(bodyClip);

        more = text(context, 15, Theme.key_windowBackgroundWhiteBlueText);
        more.setText(LocaleController.getString(R.string.ShowMore));
        more.setSingleLine(true);
        addView(more);

        strip = new FrameLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Total width is both side margins plus every item width, with a 4dp gap before
                // each item after the first; it can exceed the screen, which is what makes the
                // gallery scroll.
                int total = galleryStart() + galleryEnd();
                for (int i = 0; i < itemW.length; i++) {
                    total += itemW[i] + (i > 0 ? AndroidUtilities.dp(4) : 0);
                }
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (child.getVisibility() == GONE) continue;
                    // The tag is the item index assigned in bindGallery, so an image and its
                    // duration label share itemX and itemW entries.
                    int item = (int) child.getTag();
                    if (child instanceof BackupImageView) {
                        child.measure(
                            MeasureSpec.makeMeasureSpec(itemW[item], MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(galleryHeight, MeasureSpec.EXACTLY)
                        );
                    } else {
                        // Duration labels are at most as wide as their item and exactly 16dp tall.
                        child.measure(
                            MeasureSpec.makeMeasureSpec(itemW[item], MeasureSpec.AT_MOST),
                            MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(16), MeasureSpec.EXACTLY)
                        );
                    }
                }
                setMeasuredDimension(total, galleryHeight);
            }

            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (child.getVisibility() == GONE) continue;
                    int item = (int) child.getTag();
                    // itemX is relative to the first item; galleryStart adds the leading margin,
                    // so in LTR the first item lines up with the expanded text column.
                    int x = galleryStart() + itemX[item];
                    if (child instanceof BackupImageView) {
                        child.layout(x, 0, x + itemW[item], galleryHeight);
                    } else {
                        // The label's right edge sits 6dp inside the item and its bottom 6dp above
                        // the item bottom, giving the 16dp height between 22dp and 6dp.
                        int end = x + itemW[item] - AndroidUtilities.dp(6);
                        child.layout(end - child.getMeasuredWidth(), galleryHeight - AndroidUtilities.dp(22), end, galleryHeight - AndroidUtilities.dp(6));
                    }
                }
            }
        };
        // Scrolls horizontally only when the strip overflows; otherwise both touch methods return
        // false so the events are not taken by the scroll view.
        gallery = new HorizontalScrollView(context) {
            private boolean scrollable() {
                return canScrollHorizontally(1) || canScrollHorizontally(-1);
            }

            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                return scrollable() && super.onInterceptTouchEvent(ev);
            }

            @Override
            public boolean onTouchEvent(MotionEvent ev) {
                return scrollable() && super.onTouchEvent(ev);
            }
        };
        gallery.setHorizontalScrollBarEnabled(false);
        // Fixed to LTR so itemX offsets always grow to the right; RTL is handled by galleryStart
        // and galleryEnd swapping the margins.
        gallery.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        gallery.addView(strip, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Stays invisible until onLayout sees progress above 0 and media to show.
        gallery.setVisibility(INVISIBLE);
        // Compact thumbnails are laid out against the gallery's scroll position, so scrolling
        // during the morph, or while a thumbnail still stands in for an unloaded image, needs a
        // new layout.
        gallery.setOnScrollChangeListener((v, sx, sy, oldX, oldY) -> {
            if (progress > 0 && progress < 1 || hasLoadingStandIn()) requestLayout();
        });
        addView(gallery);

        for (int i = 0; i < thumbnails.length; i++) {
            BackupImageView thumb = new BackupImageView(context);
            thumbnails[i] = thumb;
            thumb.setRoundRadius(AndroidUtilities.dp(8));
            thumb.getImageReceiver().setCrossfadeAlpha((byte) 1);
            addView(thumb);
        }
        for (int i = 0; i < durations.length; i++) {
            TextView duration = durationLabel(context);
            durations[i] = duration;
            addView(duration);
        }

        swipeTextPaint.setTextSize(AndroidUtilities.dp(12));
        swipeTextPaint.setTypeface(AndroidUtilities.bold());
        swipeTextPaint.setColor(0xffffffff);

        // appliedFontSize starts at 0, so this first call always applies the sizes.
        applyFontSize();
    }

    /**
     * Children added without params get wrap_content instead of FrameLayout's match_parent
     * default; onMeasure measures every child explicitly in any case.
     */
    @Override
    protected FrameLayout.LayoutParams generateDefaultLayoutParams() {
        return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Adds extra px above every line of the span except its first by replacing the line's ascent
     * with the paint's base ascent minus the extra.
     */
    private static class LineSpacingSpan implements android.text.style.LineHeightSpan {
        private final int ascent, top;

        LineSpacingSpan(Paint.FontMetricsInt fm, int extra) {
            this.ascent = fm.ascent - extra;
            this.top = fm.top - extra;
        }

        @Override
        public void chooseHeight(CharSequence text, int start, int end, int spanStartVertical, int lineHeight, Paint.FontMetricsInt fm) {
            // Equal values mean this is the first line of the span, which keeps its own metrics so
            // the text starts flush at the top.
            if (lineHeight == spanStartVertical) return;
            fm.ascent = ascent;
            // top is kept at or above the new ascent so the line box covers the raised ascent.
            fm.top = Math.min(top, fm.ascent);
        }
    }

    /**
     * Returns the text unchanged for null or a non-positive amount. A Spannable input gets the
     * span in place; other text is copied into a builder first.
     */
    private static CharSequence withLineSpacing(CharSequence text, TextPaint paint, int addPx) {
        if (text == null || addPx <= 0) return text;
        Spannable s = text instanceof Spannable ? (Spannable) text : new android.text.SpannableStringBuilder(text);
        // One inclusive span over the whole text, so every line break inside it gets the extra
        // spacing.
        s.setSpan(new LineSpacingSpan(paint.getFontMetricsInt(), addPx), 0, s.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return s;
    }

    /**
     * Builds the white 12dp label on a translucent rounded background used on compact thumbnails
     * and gallery items alike.
     */
    private TextView durationLabel(Context context) {
        TextView duration = setupText(new DurationLabel(context), 12, Theme.key_windowBackgroundWhiteBlackText);
        duration.setTextColor(0xffffffff);
        duration.setGravity(Gravity.CENTER);
        duration.setPadding(AndroidUtilities.dp(4), 0, AndroidUtilities.dp(4), 0);
        duration.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(4), 0x80000000));
        return duration;
    }

    /**
     * Color key for a media-only preview: polls, to-do lists, games, invoices and a single
     * non-paid music track use the attachment color, everything else the action color.
     */
    private static int mediaLabelColorKey(MessageObject message, ArrayList<MessageObject> messages) {
        if (message.messageOwner.media instanceof TLRPC.TL_messageMediaPoll ||
            message.messageOwner.media instanceof TLRPC.TL_messageMediaToDo ||
            message.messageOwner.media instanceof TLRPC.TL_messageMediaGame ||
            message.messageOwner.media instanceof TLRPC.TL_messageMediaInvoice
        ) return Theme.key_chats_attachMessage;
        if (
            message.type == MessageObject.TYPE_MUSIC &&
            !(message.messageOwner.media instanceof TLRPC.TL_messageMediaPaidMedia) &&
            (messages == null || messages.size() <= 1)
        ) return Theme.key_chats_attachMessage;
        return Theme.key_chats_actionMessage;
    }

    /**
     * An album of more than one message becomes a plural count, using the "Media" string when any
     * item is a video or round video and "Photos" otherwise; a music track shows author and title,
     * other media its message text.
     */
    private static CharSequence mediaLabel(MessageObject message, ArrayList<MessageObject> messages) {
        if (messages != null && messages.size() > 1) {
            boolean video = false;
            for (MessageObject m : messages) video |= m.isVideo() || m.isRoundVideo();
            return org.telegram.messenger.LocaleController.formatPluralString(video ? "Media" : "Photos", messages.size());
        }
        return message.type == MessageObject.TYPE_MUSIC ? String.format("\uD83C\uDFA7 \u2068%s - %s\u2069", message.getMusicAuthor(), message.getMusicTitle()) : message.messageText;
    }

    /**
     * A null or empty album falls back to the message itself; otherwise true as soon as any album
     * item has a picture.
     */
    private static boolean hasAnyPicture(MessageObject message, ArrayList<MessageObject> messages) {
        if (messages == null || messages.isEmpty()) return hasPicture(message);
        for (MessageObject m : messages) {
            if (hasPicture(m)) return true;
        }
        return false;
    }

    /**
     * Prefix for a caption whose post has no picture, chosen by media type with one fallback for
     * all other types.
     */
    private static String captionEmoji(MessageObject message) {
        if (message.isVideo()) return "\uD83D\uDCF9 ";
        if (message.isVoice()) return "\uD83C\uDFA4 ";
        if (message.isMusic()) return "\uD83C\uDFA7 ";
        if (message.isPhoto()) return "\uD83D\uDDBC ";
        return "\uD83D\uDCCE ";
    }

    /**
     * A rich message takes its photo from MessageObject.getPhoto; otherwise the media photo is
     * used, then the web page preview photo.
     */
    private static TLRPC.Photo postPhoto(MessageObject message) {
        if (message.messageOwner != null && message.messageOwner.rich_message != null) {
            return MessageObject.getPhoto(message.messageOwner);
        }
        TLRPC.MessageMedia media = MessageObject.getMedia(message.messageOwner);
        TLRPC.Photo photo = media != null ? media.photo : null;
        if (photo == null && media != null && media.webpage != null) photo = media.webpage.photo;
        return photo;
    }

    /**
     * A stripped thumb is enough. A photo counts only when it has sizes, and then the document is
     * not checked; a document counts when it has thumbs.
     */
    private static boolean hasPicture(MessageObject message) {
        if (message.strippedThumb != null) return true;
        TLRPC.Photo photo = postPhoto(message);
        if (photo != null) return !photo.sizes.isEmpty();
        TLRPC.Document doc = message.getDocument();
        return doc != null && !doc.thumbs.isEmpty();
    }

    /**
     * Only videos with a document get a label, formatted from the first video attribute's
     * duration; anything else returns null, which hides the label.
     */
    private static String videoDuration(MessageObject message) {
        TLRPC.Document doc = message.getDocument();
        if (!message.isVideo() || doc == null) return null;
        for (TLRPC.DocumentAttribute attr : doc.attributes) {
            if (attr instanceof TLRPC.TL_documentAttributeVideo) {
                return AndroidUtilities.formatShortDuration((int) attr.duration);
            }
        }
        return null;
    }

    /**
     * Filter key from the screen's shorter side in dp, e.g. 411 gives "411_550" since 411 * 1.34 =
     * 550.74 truncates to 550.
     */
    private static String galleryFilter() {
        int screenWidth = (int) (Math.min(AndroidUtilities.displaySize.x, AndroidUtilities.displaySize.y) / AndroidUtilities.density);
        return screenWidth + "_" + (int) (screenWidth * 1.34f);
    }

    /**
     * Loads the video document itself with the "g" filter, the thumb closest to the photo size as
     * still frame and a thumb near 40px as a "_b" placeholder, unless that is the same size as the
     * still frame. Playback repeats and starts only when play is true.
     */
    private static void setVideo(BackupImageView view, MessageObject message, String filter, boolean play) {
        TLRPC.Document doc = message.getDocument();
        TLRPC.PhotoSize full = FileLoader.getClosestPhotoSizeWithSize(doc.thumbs, AndroidUtilities.getPhotoSize(), false, null, true);
        TLRPC.PhotoSize blur = FileLoader.getClosestPhotoSizeWithSize(doc.thumbs, 40);
        ImageReceiver receiver = view.getImageReceiver();
        receiver.setAllowDecodeSingleFrame(true);
        receiver.setAllowStartAnimation(play);
        receiver.setAutoRepeat(1);
        receiver.setImage(
            ImageLocation.getForDocument(doc), "g",
            ImageLocation.getForDocument(full, doc), filter,
            blur != null && blur != full ? ImageLocation.getForDocument(blur, doc) : null, filter + "_b",
            message.strippedThumb, doc.size, null, message, 0
        );
        if (play) receiver.startAnimation();
    }

    /**
     * Compact thumbnail at 72dp under the "72_72" key; loadGallery later asks for the same size
     * under the same key as the placeholder when it upgrades these views.
     */
    private static boolean setThumbnail(BackupImageView view, MessageObject message) {
        return setPicture(view, message, AndroidUtilities.dp(72), true, "72_72", false);
    }

    private static boolean setPicture(BackupImageView view, MessageObject message, int size, boolean match, String filter) {
        return setPicture(view, message, size, match, filter, false);
    }

    /**
     * Resolves a main image near size, a smaller placeholder and a stripped fallback from the post
     * photo or else the document thumbs, then sets them all at once. Returns false, leaving the
     * view untouched, when none of the three exists.
     */
    private static boolean setPicture(BackupImageView view, MessageObject message, int size, boolean match, String filter, boolean overThumbnail) {
        ImageLocation main = null, blur = null;
        boolean sharpSmall = false;
        android.graphics.drawable.Drawable thumb = message.strippedThumb;
        TLRPC.Photo photo = postPhoto(message);
        TLRPC.Document doc = message.getDocument();
        if (photo != null) {
            TLRPC.PhotoSize full = FileLoader.getClosestPhotoSizeWithSize(photo.sizes, size, match, null, true);
            if (full != null) main = ImageLocation.getForPhoto(full, photo);
            // Without a stripped thumb on the message, one is built from the size list if that
            // list provides it.
            if (thumb == null) thumb = ImageLoader.createStripedBitmap(photo.sizes);
            TLRPC.PhotoSize small;
            // Large targets and thumbnail upgrades use the size nearest 72dp as placeholder, so it
            // is the same size the compact thumbnail already showed; small targets use a size near
            // 40px.
            if (overThumbnail || size > AndroidUtilities.dp(72))
                small = FileLoader.getClosestPhotoSizeWithSize(photo.sizes, AndroidUtilities.dp(72), true, null, true);
            else small = FileLoader.getClosestPhotoSizeWithSize(photo.sizes, 40);
            if (small != null && small != full) blur = ImageLocation.getForPhoto(small, photo);
            // A placeholder at least 90px wide under a large main image is sharp enough to show
            // with the main filter instead of the "_b" variant.
            sharpSmall = size > AndroidUtilities.dp(72) && small != null && small.w >= 90;
        } else if (doc != null) {
            TLRPC.PhotoSize full = FileLoader.getClosestPhotoSizeWithSize(doc.thumbs, size, match, null, true);
            if (full != null) main = ImageLocation.getForDocument(full, doc);
            if (thumb == null) thumb = ImageLoader.createStripedBitmap(doc.thumbs);
            TLRPC.PhotoSize small;
            if (overThumbnail || size > AndroidUtilities.dp(72))
                small = FileLoader.getClosestPhotoSizeWithSize(doc.thumbs, AndroidUtilities.dp(72), true, null, true);
            else small = FileLoader.getClosestPhotoSizeWithSize(doc.thumbs, 40);
            if (small != null && small != full) blur = ImageLocation.getForDocument(small, doc);
            sharpSmall = size > AndroidUtilities.dp(72) && small != null && small.w >= 90;
        }
        if (main != null || thumb != null || blur != null) {
            // Upgrades reuse the "72_72" key so the loaded compact bitmap serves as the
            // placeholder; otherwise the filter, with "_b" appended unless sharpSmall.
            String smallKey = overThumbnail ? "72_72" : sharpSmall ? filter : filter + "_b";
            view.setImage(main, filter, blur, smallKey, thumb, null, 0L, 1, message);
            return true;
        }
        return false;
    }

    /**
     * Width over height from the last video or image-size attribute of the document (the loop does
     * not stop early), then from the photo size nearest the photo size, else 1, e.g. 1280x720
     * gives 1.78.
     */
    private static float aspectRatio(MessageObject message) {
        int width = 0, height = 0;
        TLRPC.Document doc = message.getDocument();
        if (doc != null) {
            for (TLRPC.DocumentAttribute attr : doc.attributes) {
                if (attr instanceof TLRPC.TL_documentAttributeVideo || attr instanceof TLRPC.TL_documentAttributeImageSize) {
                    width = attr.w;
                    height = attr.h;
                }
            }
        }
        if (width <= 0 || height <= 0) {
            ArrayList<TLRPC.PhotoSize> sizes = null;
            TLRPC.Photo photo = postPhoto(message);
            if (photo != null) sizes = photo.sizes;
            else if (doc != null) sizes = doc.thumbs;
            TLRPC.PhotoSize best = sizes != null ? FileLoader.getClosestPhotoSizeWithSize(sizes, AndroidUtilities.getPhotoSize()) : null;
            if (best != null) {
                width = best.w;
                height = best.h;
            }
        }
        return width > 0 && height > 0 ? width / (float) height : 1f;
    }

    /**
     * Width of the compact thumbnail block: 100dp for a pair, 72dp for a single picture or the
     * three-item mosaic.
     */
    private int mediaWidth() {
        return AndroidUtilities.dp(mediaCount == 2 ? 100 : 72);
    }

    private static int bodyTextSize() {
        return SharedConfig.fontSize;
    }

    private static int previewTextSize() {
        // One step below the body size, never below 11, so the preview reads smaller than the
        // expanded body.
        return Math.max(11, SharedConfig.fontSize - 1);
    }

    private static float titleTextSize() {
        // At font size 16 this gives (32 + 13) / 3 = 15.
        return (2f * SharedConfig.fontSize + 13f) / 3f; // between 13 (metadata) and the body size
    }

    private static float metaTextSize() {
        // Metadata stays at 13/15 of the title size, 13 at font size 16.
        return titleTextSize() * (13f / 15f);
    }

    private static int compactAvatarDp() {
        // Compact avatar a bit taller than the title: round(15 * 16 / 15) = 16dp at font size 16.
        return Math.round(titleTextSize() * (16f / 15f));
    }

    private static int expandedAvatarDp() {
        // 36dp at font size 16.
        return SharedConfig.fontSize + 20;
    }

    private static int expandedColumn() {
        // Left edge of expanded text and gallery: 14dp margin, the avatar and 10dp gap, e.g. 14 +
        // 36 + 10 = 60dp at font size 16.
        return AndroidUtilities.dp(expandedAvatarDp() + 14 + 10);
    }

    private int appliedFontSize;

    /**
     * Re-applies sizes only when the global font size changed since the last call, so repeated
     * binds do not reset text sizes.
     */
    private void applyFontSize() {
        if (appliedFontSize == SharedConfig.fontSize) return;
        appliedFontSize = SharedConfig.fontSize;
        float meta = metaTextSize();
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleTextSize());
        date.setTextSize(TypedValue.COMPLEX_UNIT_DIP, meta);
        views.setTextSize(TypedValue.COMPLEX_UNIT_DIP, meta);
        float eyeScale = meta / 13f;
        // The eye icon scales with the metadata text relative to 13dp, e.g. 1.0 at font size 16.
        viewsEye.setBounds(0, 0, Math.round(viewsEye.getIntrinsicWidth() * eyeScale), Math.round(viewsEye.getIntrinsicHeight() * eyeScale));
        views.setCompoundDrawables(viewsEye, null, null, null);
        preview.setTextSize(TypedValue.COMPLEX_UNIT_DIP, previewTextSize());
        body.setTextSize(TypedValue.COMPLEX_UNIT_DIP, bodyTextSize());
        more.setTextSize(TypedValue.COMPLEX_UNIT_DIP, previewTextSize());
    }

    /**
     * With a bound message it rebinds fully, since the emoji and line-spacing spans were built
     * with metrics of the old size.
     */
    public void checkFontSize() {
        if (appliedFontSize == SharedConfig.fontSize) return;
        if (message != null) setMessage(message, album);
        else applyFontSize();
    }

    private TextView text(Context context, int size, int color) {
        return setupText(new TextView(context), size, color);
    }

    /**
     * Disables font padding, elegant height and fallback line spacing so text heights follow the
     * font metrics, which the header and preview math depend on.
     */
    private TextView setupText(TextView view, int size, int color) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        ThemeBind.textColor(view, color, resourcesProvider);
        view.setIncludeFontPadding(false);
        view.setElegantTextHeight(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) view.setFallbackLineSpacing(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) view.setLocalePreferredLineHeightForMinimumUsed(false);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    public MessageObject getMessage() {
        return message;
    }

    public void setHost(@Nullable Host host) {
        this.host = host;
    }

    /**
     * Pulls both fractions for the bound message from the host; does nothing without a host or
     * message.
     */
    public void syncProgress() {
        if (host == null || message == null) return;
        setProgress(host.getExpandProgress(message), host.getShowMoreProgress(message));
    }

    /**
     * Clamps both fractions to 0..1 and returns early when neither changed, so repeated calls with
     * the same values trigger no layout.
     */
    public void setProgress(float progress, float moreProgress) {
        progress = Math.max(0, Math.min(1, progress));
        moreProgress = Math.max(0, Math.min(1, moreProgress));
        if (this.progress == progress && this.moreProgress == moreProgress) return;
        this.progress = progress;
        this.moreProgress = moreProgress;
        updateVideoPlayback();
        requestLayout();
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    private boolean videosPlaying;

    /**
     * Gallery videos play only at full expansion. Nothing happens before loadGallery has run or
     * when the playing state is unchanged; pictures in the same list are skipped.
     */
    private void updateVideoPlayback() {
        boolean playing = progress >= 1f;
        if (!galleryLoaded || playing == videosPlaying) return;
        videosPlaying = playing;
        for (int i = 0; i < media.size() && i < galleryImages.size(); i++) {
            if (!media.get(i).isVideo()) continue;
            ImageReceiver r = galleryImages.get(i).getImageReceiver();
            r.setAllowStartAnimation(playing);
            if (playing) r.startAnimation();
            else r.stopAnimation();
        }
    }

    /**
     * Height at the current progress, rounded the same way onMeasure rounds it.
     */
    public int getMorphHeight() {
        return Math.round(AndroidUtilities.lerp(compactHeight, expandedHeight, progress));
    }

    /**
     * Uses the end heights from the last measure pass; the argument is clamped to 0..1.
     */
    public float getHeightAt(float progress) {
        return AndroidUtilities.lerp(compactHeight, expandedHeight, Math.max(0, Math.min(1, progress)));
    }

    public boolean isCut() {
        // True once the row is more than half expanded and the body is longer than ten lines but
        // not yet fully shown.
        return progress > 0.5f && canShowMore() && moreProgress < 1f;
    }

    public boolean canShowMore() {
        return hasBody && bodyFullHeight > bodyCutHeight;
    }

    public void setSwipe(float offset, boolean expands) {
        // Only a change redraws; the offset is in px and the flag chooses expand or collapse text
        // and icon.
        if (swipeOffset == offset && swipeExpands == expands) return;
        swipeOffset = offset;
        swipeExpands = expands;
        invalidate();
    }

    public void setMessage(MessageObject message) {
        setMessage(message, null);
    }

    /**
     * Binds a post and an optional album. It builds a one-paragraph, single-style preview, a full
     * formatted body and compact thumbnails, rebuilds the gallery items, then takes progress from
     * the host so a recycled cell opens in the host's state.
     */
    public void setMessage(MessageObject message, ArrayList<MessageObject> album) {
        applyFontSize();
        this.message = message;
        final TLRPC.Message m = message.messageOwner;
        final long dialogId = message.getDialogId();
        // Negative dialog ids are chats and are looked up with the id negated; others are users.
        // Any other peer leaves the name empty and the color id at 0.
        TLObject peer = dialogId < 0
            ? MessagesController.getInstance(currentAccount).getChat(-dialogId)
            : MessagesController.getInstance(currentAccount).getUser(dialogId);
        AvatarDrawable avatarDrawable = new AvatarDrawable();
        String name = "";
        int colorId = 0;
        if (peer instanceof TLRPC.Chat) {
            avatarDrawable.setInfo((TLRPC.Chat) peer);
            name = ((TLRPC.Chat) peer).title;
            colorId = ChatObject.getColorId((TLRPC.Chat) peer);
        } else if (peer instanceof TLRPC.User) {
            avatarDrawable.setInfo((TLRPC.User) peer);
            name = UserObject.getUserName((TLRPC.User) peer);
            colorId = UserObject.getColorId((TLRPC.User) peer);
        }
        nameColor = nameColor(colorId);
        avatar.setForUserOrChat(peer, avatarDrawable);
        ArrayList<String> highlight = message.highlightedWords;
        CharSequence titleText = name;
        if (highlight != null && !highlight.isEmpty()) {
            CharSequence highlighted = AndroidUtilities.highlightText(name, highlight, resourcesProvider);
            // Highlighting keeps the plain name when it returns null.
            if (highlighted != null) titleText = highlighted;
        }
        title.setText(Emoji.replaceEmoji(titleText, title.getPaint().getFontMetricsInt(), false));
        date.setText(formatPostDate(m.date));
        // View counts of zero or less hide the views label entirely.
        views.setText(m.views > 0 ? org.telegram.messenger.LocaleController.formatShortNumber(m.views, null) : null);
        views.setVisibility(m.views > 0 ? VISIBLE : GONE);
        // Posts with neither text nor rich content count as media-only; for them the preview and
        // body get the media color key.
        boolean noCaption = TextUtils.isEmpty(m.message) && m.rich_message == null;
        int richQuote = noCaption && m.media != null && !message.isMediaEmpty() ? mediaLabelColorKey(message, album) : -1;
        CharSequence source = TextUtils.isEmpty(m.message) ? mediaLabel(message, album) : m.message;
        SpannableStringBuilder spannable = new SpannableStringBuilder(source != null ? source : "");
        // Animated emoji entities are applied only while the text still has the message's length,
        // so entity offsets line up with the characters.
        if (!TextUtils.isEmpty(m.message) && m.entities != null && !m.entities.isEmpty() && spannable.length() == m.message.length()) {
            MessageObject.replaceAnimatedEmoji(spannable, m.entities, preview.getPaint().getFontMetricsInt());
        }
        // A captioned post without any picture gets a type prefix, since no thumbnail shows its
        // media type.
        if (!noCaption && message.caption != null && !hasAnyPicture(message, album)) spannable.insert(0, captionEmoji(message));
        // Existing emoji spans are dropped before the preview's own replaceEmoji pass with preview
        // metrics.
        for (Emoji.EmojiSpan emoji : spannable.getSpans(0, spannable.length(), Emoji.EmojiSpan.class)) {
            spannable.removeSpan(emoji);
        }
        // Each line break becomes one space; the length stays the same, so span offsets stay
        // valid.
        for (int i = 0; i < spannable.length(); i++) {
            if (spannable.charAt(i) == '\n') spannable.replace(i, i + 1, " ");
        }
        if (!TextUtils.isEmpty(m.message)) MessageObject.addEntitiesToText(spannable, m.entities, false, true, false, false);
        // Links, monospace, code, quote and paragraph spans are removed so the preview is plain
        // flowing text without clickable parts.
        for (Object span : spannable.getSpans(0, spannable.length(), Object.class)) {
            if (span instanceof android.text.style.ClickableSpan || span instanceof URLSpanMono ||
                span instanceof android.text.style.TypefaceSpan || span instanceof CodeHighlighting.Span || span instanceof CodeHighlighting.ColorSpan ||
                span instanceof QuoteSpan.QuoteStyleSpan || span instanceof android.text.style.ParagraphStyle) {
                spannable.removeSpan(span);
            } else if (span instanceof org.telegram.ui.Components.TypefaceSpan || (span instanceof android.text.style.StyleSpan && ((android.text.style.StyleSpan) span).getStyle() == Typeface.BOLD)) {
                spannable.removeSpan(span);
            } else if (span instanceof TextStyleSpan && ((TextStyleSpan) span).isBold()) {
                int start = spannable.getSpanStart(span), end = spannable.getSpanEnd(span), flags = spannable.getSpanFlags(span);
                TextStyleSpan.TextStyleRun run = new TextStyleSpan.TextStyleRun(((TextStyleSpan) span).getTextStyleRun());
                run.flags &= ~org.telegram.ui.Components.TextStyleSpan.FLAG_STYLE_BOLD;
                spannable.removeSpan(span);
                if (run.flags != 0) spannable.setSpan(new TextStyleSpan(run), start, end, flags);
            }
        }
        // Media-only previews are tinted with the key chosen above across the whole text.
        if (richQuote >= 0) {
            spannable.setSpan(new ForegroundColorSpanThemable(richQuote, resourcesProvider), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        CharSequence previewText = spannable;
        if (highlight != null && !highlight.isEmpty()) {
            String lower = spannable.toString().toLowerCase();
            // The first highlighted word is searched in lowercase text. When it starts after
            // character 40, the text before it is cut at the first space found from 20 characters
            // back, e.g. match at 50 and space at 33 delete 0..33 and insert an ellipsis.
            int at = lower.indexOf(highlight.get(0));
            if (at > 40) {
                int start = at - 20;
                while (start < at && !Character.isWhitespace(spannable.charAt(start))) start++;
                if (start < at) {
                    spannable.delete(0, start + 1);
                    spannable.insert(0, "\u2026");
                }
            }
            CharSequence highlighted = AndroidUtilities.highlightText(spannable, highlight, resourcesProvider);
            if (highlighted != null) previewText = highlighted;
        }
        // at the default preview size lines keep a fixed pitch, otherwise 1 dp is added
        int previewExtra = previewTextSize() == 15
            ? Math.max(AndroidUtilities.dp(1), (int) (AndroidUtilities.dp(PREVIEW_LINE) - preview.getPaint().getFontSpacing()))
            : AndroidUtilities.dp(1);
        // Emoji are sized with the preview metrics before the line spacing span is added over the
        // final text.
        preview.setText(withLineSpacing(Emoji.replaceEmoji(previewText, preview.getPaint().getFontMetricsInt(), false), preview.getPaint(), previewExtra));
        previewAlpha = 1f;
        // A missing or single-item album becomes a one-item list of the message, so later loops
        // never see null.
        if (album == null || album.size() <= 1) {
            album = new ArrayList<>(1);
            album.add(message);
        }
        this.album = album;
        media.clear();
        // Gallery items are the album entries with a picture, in album order.
        for (MessageObject m2 : album) if (hasPicture(m2)) media.add(m2);
        CharSequence body = null;
        // The body is the full message with all entities, unlike the preview; without text,
        // captions or posts without pictures fall back to the message text.
        if (!TextUtils.isEmpty(m.message)) {
            SpannableStringBuilder sb = new SpannableStringBuilder(m.message);
            MessageObject.addEntitiesToText(sb, m.entities, false, true, false, false);
            body = sb;
        } else if (!noCaption || media.isEmpty()) {
            body = message.messageText;
            if (richQuote >= 0 && !TextUtils.isEmpty(body)) {
                SpannableStringBuilder quoted = new SpannableStringBuilder(body);
                quoted.setSpan(new ForegroundColorSpanThemable(richQuote, resourcesProvider), 0, quoted.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                body = quoted;
            }
        }
        // A body that is empty after these rules hides the clip and makes canShowMore false.
        hasBody = !TextUtils.isEmpty(body);
        if (hasBody && highlight != null && !highlight.isEmpty()) {
            CharSequence highlighted = AndroidUtilities.highlightText(body, highlight, resourcesProvider);
            if (highlighted != null) body = highlighted;
        }
        CharSequence bodySpannable = hasBody ? Emoji.replaceEmoji(body, this.body.getPaint().getFontMetricsInt(), false) : null;
        // As in the preview, animated emoji need the body length to match the message length for
        // entity offsets to apply.
        if (hasBody && !TextUtils.isEmpty(m.message) && m.entities != null && !m.entities.isEmpty() && bodySpannable.length() == m.message.length()) {
            bodySpannable = MessageObject.replaceAnimatedEmoji(bodySpannable, m.entities, this.body.getPaint().getFontMetricsInt());
        }
        ((FeedPostTextView) this.body).setAccentColor(nameColor);
        ((FeedPostTextView) this.body).setPostText(hasBody ? withLineSpacing(new SpannableStringBuilder(bodySpannable), this.body.getPaint(), AndroidUtilities.dp(1)) : null, m.noforwards || MessagesController.getInstance(currentAccount).isPeerNoForwards(dialogId));
        // Alpha is reset here so a recycled cell does not keep a fade that onLayout has not set
        // yet.
        this.body.setAlpha(1f);
        mediaCount = 0;
        // Fills at most three thumbnails, skipping album items whose pictures cannot be set; a
        // skipped item leaves its slot to the next one.
        for (int i = 0; i < album.size() && mediaCount < thumbnails.length; i++) {
            BackupImageView thumb = thumbnails[mediaCount];
            thumb.setImageDrawable(null);
            if (setThumbnail(thumb, album.get(i))) {
                // Duration text is written only into the two labels that exist.
                if (mediaCount < durations.length) durations[mediaCount].setText(videoDuration(album.get(i)));
                mediaCount++;
            }
        }
        hasThumbnail = mediaCount > 0;
        for (int i = 0; i < thumbnails.length; i++) {
            thumbnails[i].setVisibility(i < mediaCount ? VISIBLE : GONE);
            if (i >= mediaCount) thumbnails[i].setImageDrawable(null);
        }
        // Three thumbnails form a mosaic and need per-corner radii; one or two stay fully rounded.
        radiiUniform = mediaCount < 3;
        applyThumbnailRadii(radiiUniform);
        for (int i = 0; i < durations.length; i++) {
            TextView duration = durations[i];
            // Compact durations show only for one or two thumbnails and only with text.
            duration.setVisibility(i < mediaCount && mediaCount <= 2 && !TextUtils.isEmpty(duration.getText()) ? VISIBLE : GONE);
        }
        bindGallery();
        setContentDescription(name + ", " + date.getText() + ", " + preview.getText());
        // Progress is written directly instead of through setProgress, so there is no early return
        // and no video toggle before the gallery is rebuilt.
        if (host != null) {
            progress = Math.max(0, Math.min(1, host.getExpandProgress(message)));
            moreProgress = Math.max(0, Math.min(1, host.getShowMoreProgress(message)));
        }
        // A row bound already expanded loads its gallery right away rather than waiting for
        // layout.
        if (progress > 0) loadGallery();
        requestLayout();
    }

    /**
     * Ages from one hour up to a day show whole hours, e.g. 9000s gives 2; anything else shows a
     * short date.
     */
    private static String formatPostDate(int date) {
        long now = System.currentTimeMillis() / 1000L;
        if (now - date >= 3600 && now - date < 86400) {
            return org.telegram.messenger.LocaleController.formatPluralString("ShortHoursAgo", (int) ((now - date) / 3600));
        }
        return org.telegram.messenger.LocaleController.formatShortDate(date);
    }

    /**
     * Color ids below 7 map directly to the built-in name color keys; higher ids look up the
     * account's peer colors and fall back to the first built-in key.
     */
    private int nameColor(int colorId) {
        if (colorId < 7) {
            return Theme.getColor(Theme.keys_avatar_nameInMessage[colorId], resourcesProvider);
        }
        MessagesController.PeerColor peerColor = MessagesController.getInstance(currentAccount).peerColors != null
            ? MessagesController.getInstance(currentAccount).peerColors.getColor(colorId) : null;
        return peerColor != null ? peerColor.getColor(0, resourcesProvider) : Theme.getColor(Theme.keys_avatar_nameInMessage[0], resourcesProvider);
    }

    private boolean radiiUniform;

    /**
     * In the mosaic each thumbnail rounds only the corners on the outside of the block: the tall
     * left one its two left corners, the small ones their top-right and bottom-right corners.
     */
    private void applyThumbnailRadii(boolean uniform) {
        int r = AndroidUtilities.dp(8);
        if (!uniform) {
            thumbnails[0].getImageReceiver().setRoundRadius(r, 0, 0, r);
            thumbnails[1].getImageReceiver().setRoundRadius(0, r, 0, 0);
            thumbnails[2].getImageReceiver().setRoundRadius(0, 0, r, 0);
        } else {
            for (BackupImageView thumb : thumbnails) thumb.setRoundRadius(r);
        }
    }

    /**
     * Pooled gallery views and their duration labels, index-matched and only ever grown; extras
     * are hidden with GONE.
     */
    private final ArrayList<BackupImageView> galleryImages = new ArrayList<>();
    private final ArrayList<TextView> galleryDurations = new ArrayList<>();
    private final ArrayList<MessageObject> media = new ArrayList<>();
    private boolean galleryLoaded;
    /**
     * Per-item filter keys from the last loadGallery.
     */
    private String[] galleryFilters = new String[0];
    private boolean thumbnailsUpgraded;

    /**
     * Resets the gallery for a new bind without loading images: it grows the pool to the media
     * count, clears every image, hides unused items, resets duration labels and stops the ticker.
     */
    private void bindGallery() {
        galleryLoaded = false;
        thumbnailsUpgraded = false;
        gallery.scrollTo(0, 0);
        // New items are tagged with their index for the strip's measure and layout and added in
        // pairs, image then label.
        while (galleryImages.size() < media.size()) {
            GalleryImage image = new GalleryImage(getContext());
            image.setRoundRadius(AndroidUtilities.dp(10));
            image.getImageReceiver().setCrossfadeAlpha((byte) 2);
            image.getImageReceiver().setDelegate((receiver, set, thumb, memCache) -> {
                // When a full image arrives at full expansion a later layout hides the matching
                // thumbnail; post defers it out of the load callback.
                if (set && !thumb && progress >= 1f) post(FeedItemCell.this::requestLayout);
            });
            image.setTag(galleryImages.size());
            galleryImages.add(image);
            strip.addView(image);
            TextView duration = durationLabel(getContext());
            duration.setTag(galleryDurations.size());
            galleryDurations.add(duration);
            strip.addView(duration);
        }
        // Every pooled image is cleared, including unused ones, so stale pictures never show after
        // rebinding.
        for (int i = 0; i < galleryImages.size(); i++) {
            BackupImageView image = galleryImages.get(i);
            TextView duration = galleryDurations.get(i);
            image.setImageDrawable(null);
            boolean present = i < media.size();
            image.setVisibility(present ? VISIBLE : GONE);
            String label = present ? videoDuration(media.get(i)) : null;
            ((DurationLabel) duration).reset();
            duration.setText(label);
            duration.setVisibility(!TextUtils.isEmpty(label) ? VISIBLE : GONE);
            // the play badge marks videos that will not start by themselves
            ((GalleryImage) image).setVideo(present && media.get(i).isVideo() && !canAutoplay(media.get(i)));
        }
        AndroidUtilities.cancelRunOnUIThread(videoTicker);
    }

    /**
     * Kept as one Runnable instance so cancelRunOnUIThread can remove earlier posts.
     */
    private final Runnable videoTicker = this::tickVideos;

    /**
     * Refreshes the remaining time of each playing gallery video every 250ms while attached and
     * loaded; it cancels first so only one tick is pending, and stops when there are no videos.
     */
    private void tickVideos() {
        AndroidUtilities.cancelRunOnUIThread(videoTicker);
        if (!isAttachedToWindow() || !galleryLoaded) return;
        boolean any = false;
        for (int i = 0; i < media.size() && i < galleryImages.size(); i++) {
            if (!media.get(i).isVideo()) continue;
            any = true;
            org.telegram.ui.Components.AnimatedFileDrawable anim = galleryImages.get(i).getImageReceiver().getAnimation();
            if (anim == null || anim.getDurationMs() <= 0) continue;
            // Remaining whole seconds, e.g. 65000ms duration at 4200ms progress gives 60800ms, so
            // 60 seconds.
            int remaining = Math.max(0, (anim.getDurationMs() - anim.getCurrentProgressMs()) / 1000);
            ((DurationLabel) galleryDurations.get(i)).setRemaining(AndroidUtilities.formatShortDuration(remaining));
        }
        if (any) AndroidUtilities.runOnUIThread(videoTicker, 250);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the countdown after reattachment, since detaching cancelled it.
        if (galleryLoaded) tickVideos();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        AndroidUtilities.cancelRunOnUIThread(videoTicker);
    }

    /**
     * Loads gallery images once per bind. Autoplayable videos get their video, others a picture at
     * photo size; then the compact thumbnails are upgraded to the same larger images.
     */
    private void loadGallery() {
        if (galleryLoaded || media.isEmpty()) return;
        galleryLoaded = true;
        if (galleryFilters.length != media.size()) galleryFilters = new String[media.size()];
        for (int i = 0; i < media.size(); i++) {
            galleryFilters[i] = galleryFilter();
            MessageObject m = media.get(i);
            if (canAutoplay(m)) setVideo(galleryImages.get(i), m, galleryFilters[i], progress >= 1f);
            else setPicture(galleryImages.get(i), m, AndroidUtilities.getPhotoSize(), false, galleryFilters[i]);
        }
        for (int i = 0; i < mediaCount && i < media.size(); i++) {
            // Upgrades use overThumbnail, so the bitmap under the "72_72" key stays as placeholder
            // and the thumbnail does not flash while the larger image loads.
            setPicture(thumbnails[i], media.get(i), AndroidUtilities.getPhotoSize(), false, galleryFilters[i], true);
        }
        thumbnailsUpgraded = true;
        // Records the current play state so updateVideoPlayback only acts on a later change.
        videosPlaying = progress >= 1f;
        tickVideos();
    }

    /**
     * Autoplay needs a non-round video, the autoplay setting, no hidden-sensitive flag or spoiler,
     * and a local file or a stream the download rules allow.
     */
    private boolean canAutoplay(MessageObject message) {
        return message.isVideo() && !message.isRoundVideo() && SharedConfig.isAutoplayVideo() &&
            !message.isHiddenSensitive() && !message.hasMediaSpoilers() &&
            (message.mediaExists || message.attachPathExists || message.canStreamVideo() && DownloadController.getInstance(currentAccount).canDownloadMedia(message));
    }

    /**
     * Gallery image that can draw a 22dp-radius translucent circle with a play icon over its
     * center.
     */
    private static class GalleryImage extends BackupImageView {
        private boolean video;
        private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final MediaActionDrawable playIcon = new MediaActionDrawable();

        GalleryImage(Context context) {
            super(context);
            circlePaint.setColor(0x66000000);
            playIcon.setIcon(0, false);
            playIcon.setColor(0xffffffff);
        }

        void setVideo(boolean video) {
            if (this.video == video) return;
            this.video = video;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (!video) return;
            int cx = getWidth() / 2, cy = getHeight() / 2;
            int r = AndroidUtilities.dp(22);
            canvas.drawCircle(cx, cy, r, circlePaint);
            playIcon.setBounds(cx - r, cy - r, cx + r, cy + r);
            playIcon.draw(canvas);
        }
    }

    /**
     * Supplies per-message expansion state and handles link and copy actions for the row.
     */
    public interface Host {
        float getExpandProgress(MessageObject message);

        float getShowMoreProgress(MessageObject message);

        void copyMono(MessageObject message, URLSpanMono span);

        boolean onLink(MessageObject message, ClickableSpan span);

        void openLink(LinkSpanDrawable.LinksTextView view, MessageObject message, ArrayList<MessageObject> album, ClickableSpan span);

        void onLinkLongPress(LinkSpanDrawable.LinksTextView view, MessageObject message, ArrayList<MessageObject> album, ClickableSpan span);
    }

    /**
     * Gallery geometry from measureGallery: common height plus per-item x offsets and widths, read
     * by the strip and the thumbnail morph.
     */
    private int galleryHeight;
    private int[] itemX = new int[0];
    private int[] itemW = new int[0];
    /**
     * Leading and trailing gallery margins; in RTL they swap, so the gallery's free side still
     * faces the expanded column.
     */
    private int galleryStart() { return LocaleController.isRTL ? AndroidUtilities.dp(14) : expandedColumn(); }
    private int galleryEnd() { return LocaleController.isRTL ? expandedColumn() : AndroidUtilities.dp(14); }

    /**
     * Fits media to the expanded text column. One item keeps its ratio, with height capped by
     * 420dp and 1.25 columns but at least 120dp; several items share one height and have widths
     * clamped to 0.5..1.6 times it.
     */
    private void measureGallery(int column) {
        int n = media.size();
        if (itemX.length != n) {
            itemX = new int[n];
            itemW = new int[n];
        }
        if (n == 0) {
            galleryHeight = 0;
            return;
        }
        if (n == 1) {
            float ratio = aspectRatio(media.get(0));
            // E.g. column 300px and ratio 0.5: 300 / 0.5 = 600, capped to 1.25 * 300 = 375 with a
            // cap of 420px at density 1; width 187, height 375.
            float h = Math.min(column / ratio, Math.min(AndroidUtilities.dp(420), column * 1.25f));
            itemW[0] = (int) Math.min(column, h * ratio);
            galleryHeight = (int) Math.max(h, AndroidUtilities.dp(120));
            return;
        }
        // E.g. column 300px: min(220, 225) = 220 at density 1, so a 2.0 ratio item is capped at
        // 1.6 * 220 = 352, then at the 300px column.
        galleryHeight = (int) Math.min(AndroidUtilities.dp(220), column * 0.75f);
        int x = 0;
        for (int i = 0; i < n; i++) {
            float ratio = aspectRatio(media.get(i));
            itemX[i] = x;
            itemW[i] = (int) Math.min(column, Math.max(galleryHeight * 0.5f, Math.min(galleryHeight * 1.6f, galleryHeight * ratio)));
            x += itemW[i] + AndroidUtilities.dp(4);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures both end states at every pass, then sets the height interpolated by progress,
        // so the row height follows the morph.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        float progress = this.progress;
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        // Compact text leaves room for the thumbnail block plus 40dp, or 25dp without one;
        // expanded text starts at the column and keeps 14dp at the end.
        int compactMax = width - (hasThumbnail ? AndroidUtilities.dp(40) + mediaWidth() : AndroidUtilities.dp(25));
        int expandedMax = width - expandedColumn() - AndroidUtilities.dp(14);

        // The date width comes straight from the paint so the title can be sized before the date
        // is measured.
        int dateW = (int) Math.ceil(date.getPaint().measureText(date.getText().toString()));
        views.measure(unspecified, unspecified);
        date.measure(unspecified, unspecified);
        int viewsW = views.getVisibility() == GONE ? 0 : views.getMeasuredWidth() + AndroidUtilities.dp(10);

        float scale = titleScale();
        int compactTitle = compactMax - AndroidUtilities.dp(compactAvatarDp() + 12) - dateW;
        int expandedTitle = expandedMax - dateW - viewsW - AndroidUtilities.dp(8);
        // The title is drawn scaled by titleScale, so the unscaled measure width is the target
        // width divided by that scale, e.g. 260px at 13/15 allows 300px.
        int titleMax = Math.max(0, (int) (AndroidUtilities.lerp(compactTitle, expandedTitle, progress) / scale));
        title.measure(MeasureSpec.makeMeasureSpec(titleMax, MeasureSpec.AT_MOST), unspecified);

        // The compact header is as tall as the compact avatar, the date, or the title at its
        // compact scale, whichever is largest.
        int compactHeaderHeight = Math.max(AndroidUtilities.dp(compactAvatarDp()), Math.max(date.getMeasuredHeight(), Math.round(title.getMeasuredHeight() * (13f / 15f))));
        compactPreviewTop = AndroidUtilities.dp(10) + compactHeaderHeight + AndroidUtilities.dp(5);
        int expandedHeaderHeight = Math.max(AndroidUtilities.dp(20), Math.max(title.getMeasuredHeight(), Math.max(date.getMeasuredHeight(), views.getMeasuredHeight())));
        expandedBodyTop = AndroidUtilities.dp(12) + expandedHeaderHeight + AndroidUtilities.dp(4);

        preview.measure(MeasureSpec.makeMeasureSpec(compactMax, MeasureSpec.EXACTLY), unspecified);
        // Size of a small mosaic cell: two halves of 72dp with a 2dp gap, 35dp each.
        int previewHeight = (AndroidUtilities.dp(72) - AndroidUtilities.dp(2)) / 2;
        // The compact row is tall enough for the preview plus 11dp and, with thumbnails, for 10 +
        // 72 + 12dp.
        compactHeight = Math.max(compactPreviewTop + preview.getMeasuredHeight() + AndroidUtilities.dp(11), hasThumbnail ? AndroidUtilities.dp(10 + 72 + 12) : 0);

        body.measure(MeasureSpec.makeMeasureSpec(expandedMax, MeasureSpec.EXACTLY), unspecified);
        bodyFullHeight = hasBody ? body.getMeasuredHeight() : 0;
        Layout bodyLayout = body.getLayout();
        // With more than ten lines the cut height is the bottom of line ten.
        bodyCutHeight = bodyLayout != null && bodyLayout.getLineCount() > MAX_LINES ? bodyLayout.getLineBottom(MAX_LINES - 1) : bodyFullHeight;
        boolean cut = bodyCutHeight < bodyFullHeight;
        // The clip grows from the cut to the full height with moreProgress, e.g. 200px cut, 500px
        // full and 0.5 give 350px.
        int bodyHeight = Math.round(AndroidUtilities.lerp(bodyCutHeight, bodyFullHeight, moreProgress));
        bodyClip.measure(MeasureSpec.makeMeasureSpec(expandedMax, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(bodyHeight, MeasureSpec.EXACTLY));
        more.measure(unspecified, unspecified);
        int moreBlock = Math.max(AndroidUtilities.dp(20), more.getMeasuredHeight()) + AndroidUtilities.dp(4);
        // The Show more row is 20dp or its text height plus 4dp and shrinks to nothing as
        // moreProgress reaches 1.
        int moreHeight = cut ? Math.round(moreBlock * (1f - moreProgress)) : 0;

        measureGallery(expandedMax);
        gallery.measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(galleryHeight, MeasureSpec.EXACTLY)
        );
        int galleryBottom = expandedBodyTop + (hasBody ? bodyHeight + moreHeight : 0);
        // With media the expanded bottom is the gallery's bottom; otherwise the body's bottom, or
        // just the body top when there is no body.
        if (galleryHeight > 0) galleryBottom = galleryTop(bodyHeight + moreHeight) + galleryHeight;
        expandedHeight = Math.max(AndroidUtilities.dp(expandedAvatarDp() + 12 + 12), galleryBottom + AndroidUtilities.dp(12));

        int av = AndroidUtilities.dp(expandedAvatarDp());
        // The avatar is always measured at expanded size and scaled down in onLayout.
        avatar.measure(MeasureSpec.makeMeasureSpec(av, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(av, MeasureSpec.EXACTLY));
        for (int i = 0; i < thumbnails.length; i++) {
            // Compact sizes: the mosaic's tall cell is 35dp wide by 72dp, the small cells 35dp
            // square; pairs are 48dp wide, singles 72dp. During expansion they move toward their
            // gallery item size.
            int w = mediaCount >= 3 ? previewHeight : mediaCount == 2 ? AndroidUtilities.dp(PAIR_WIDTH) : AndroidUtilities.dp(72);
            int h = mediaCount >= 3 && i > 0 ? previewHeight : AndroidUtilities.dp(72);
            if (i < mediaCount && i < itemW.length && progress > 0) {
                w = Math.round(AndroidUtilities.lerp(w, itemW[i], progress));
                h = Math.round(AndroidUtilities.lerp(h, galleryHeight, progress));
            }
            thumbnails[i].measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
        for (TextView duration : durations) {
            duration.measure(
                MeasureSpec.makeMeasureSpec(mediaCount == 2 ? AndroidUtilities.dp(40) : AndroidUtilities.dp(64), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(16), MeasureSpec.EXACTLY)
            );
        }

        // The same rounding as getMorphHeight, so callers see the height this pass produced.
        setMeasuredDimension(width, Math.round(AndroidUtilities.lerp(compactHeight, expandedHeight, progress)));
    }

    /**
     * The gallery sits 8dp below the body and Show more block, or 4dp below the body top when
     * there is no body.
     */
    private int galleryTop(int bodyLayoutHeight) {
        return expandedBodyTop + (hasBody ? bodyLayoutHeight + AndroidUtilities.dp(8) : AndroidUtilities.dp(4));
    }

    private float titleScale() {
        // The title goes from 13/15 of its size in the compact row to full size expanded.
        return AndroidUtilities.lerp(13f / 15f, 1f, progress);
    }

    /**
     * Extra multiplier on the preview's fade, reset to 1 on each bind.
     */
    private float previewAlpha = 1f;

    /**
     * Positions a view by its start edge with scale pivoted there. In RTL x is mirrored to width -
     * x - w; fractions go into translation, e.g. x 10.6 lays out at 10 with 0.6 translation.
     */
    private void place(View view, float x, float y, float scale) {
        int w = view.getMeasuredWidth(), h = view.getMeasuredHeight();
        view.setPivotX(LocaleController.isRTL ? w : 0);
        view.setPivotY(0);
        view.setScaleX(scale);
        view.setScaleY(scale);
        float leftX = LocaleController.isRTL ? getMeasuredWidth() - x - w : x;
        int l = (int) Math.floor(leftX), t = (int) Math.floor(y);
        view.layout(l, t, l + w, t + h);
        view.setTranslationX(leftX - l);
        view.setTranslationY(y - t);
    }

    private static float range(float progress, float from, float to) {
        // Maps progress into a sub-window and clamps, e.g. range(0.45, 0.3, 1) = 0.15 / 0.7 ≈
        // 0.21.
        return Math.max(0, Math.min(1, (progress - from) / (to - from)));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Interpolates each child between its compact and expanded place using the sizes from the
        // last onMeasure; it also decides gallery visibility and triggers its first load.
        int width = getMeasuredWidth();
        float progress = this.progress;
        boolean rtl = LocaleController.isRTL;
        int compactAvatarDp = compactAvatarDp(), expandedAvatarDp = expandedAvatarDp();
        int compactHeaderHeight = Math.max(AndroidUtilities.dp(compactAvatarDp), Math.max(date.getMeasuredHeight(), Math.round(title.getMeasuredHeight() * (13f / 15f))));
        float compactCenterY = AndroidUtilities.dp(10) + compactHeaderHeight / 2f;
        float expandedCenterY = AndroidUtilities.dp(12) + Math.max(AndroidUtilities.dp(20), Math.max(title.getMeasuredHeight(), Math.max(date.getMeasuredHeight(), views.getMeasuredHeight()))) / 2f;
        float headerCenterY = AndroidUtilities.lerp(compactCenterY, expandedCenterY, progress);
        avatar.setRoundRadius(AndroidUtilities.dp(expandedAvatarDp) / 2);
        // Horizontal start stays at 14dp; the scale is the compact-to-expanded avatar ratio, e.g.
        // 16 / 36 at progress 0, and the round radius is set for the expanded size.
        place(avatar,
            AndroidUtilities.dp(14),
            AndroidUtilities.lerp(compactCenterY - AndroidUtilities.dp(compactAvatarDp) / 2f, AndroidUtilities.dp(12), progress),
            AndroidUtilities.lerp((float) compactAvatarDp, (float) expandedAvatarDp, progress) / expandedAvatarDp);
        float scale = titleScale();
        float titleWidth = title.getMeasuredWidth() * scale;
        int compactTextLeft = AndroidUtilities.dp(compactAvatarDp + 14 + 6);
        int column = expandedColumn();
        title.setTextColor(ColorUtils.blendARGB(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider), nameColor, progress));
        place(title,
            AndroidUtilities.lerp(compactTextLeft, column, progress),
            headerCenterY - title.getMeasuredHeight() * scale / 2f, scale);
        // The date follows the scaled title in the compact row and moves to the end edge when
        // expanded.
        float dateLeft = AndroidUtilities.lerp(compactTextLeft + titleWidth + AndroidUtilities.dp(6), width - AndroidUtilities.dp(14) - date.getMeasuredWidth(), progress);
        float dateTop = headerCenterY - date.getMeasuredHeight() / 2f;
        place(date, dateLeft, dateTop, 1f);
        float eyeScale = AndroidUtilities.lerp(0.7f, 1f, progress);
        place(views,
            dateLeft - AndroidUtilities.dp(10) - views.getMeasuredWidth(),
            dateTop + (date.getMeasuredHeight() - views.getMeasuredHeight()) / 2f, 1f);
        // The views label scales around its end-side center so it shrinks toward the date, and
        // fades in with progress.
        views.setPivotX(LocaleController.isRTL ? 0 : views.getMeasuredWidth());
        views.setPivotY(views.getMeasuredHeight() / 2f);
        views.setScaleX(eyeScale);
        views.setScaleY(eyeScale);
        views.setAlpha(progress);

        float previewLeft = AndroidUtilities.lerp(AndroidUtilities.dp(14), column, progress);
        float previewTop = AndroidUtilities.lerp(compactPreviewTop, expandedBodyTop, progress);
        // The preview fades out over the first 60% while the body fades in over the last 70%, so
        // both show between 0.3 and 0.6.
        float previewAlpha = range(progress, 0f, 0.6f);
        float bodyAlpha = range(progress, 0.3f, 1f);
        // The preview grows to body size and the body starts at preview size, e.g. 15 and 16 give
        // 16/15 and 15/16, so both texts match at each point.
        place(preview, previewLeft, previewTop, AndroidUtilities.lerp(1f, (float) bodyTextSize() / previewTextSize(), progress));
        preview.setVisibility(previewAlpha < 1f ? VISIBLE : INVISIBLE);
        preview.setAlpha(this.previewAlpha * (1f - previewAlpha));
        float bodyScale = AndroidUtilities.lerp((float) previewTextSize() / bodyTextSize(), 1f, progress);
        place(bodyClip, previewLeft, previewTop, bodyScale);
        body.layout(0, 0, body.getMeasuredWidth(), body.getMeasuredHeight());
        bodyClip.setAlpha(bodyAlpha);
        bodyClip.setVisibility(hasBody && bodyAlpha > 0f ? VISIBLE : INVISIBLE);
        boolean cut = bodyCutHeight < bodyFullHeight;
        // Show more follows the clip's bottom plus 4dp, scaled with the body since the clip is
        // drawn scaled.
        place(more, previewLeft, previewTop + (bodyClip.getMeasuredHeight() + AndroidUtilities.dp(4)) * bodyScale, 1f);
        float moreAlpha = cut ? bodyAlpha * (1f - moreProgress) : 0f;
        more.setAlpha(moreAlpha);
        more.setVisibility(moreAlpha > 0f ? VISIBLE : INVISIBLE);
        int moreHeight = cut ? Math.round((Math.max(AndroidUtilities.dp(20), more.getMeasuredHeight()) + AndroidUtilities.dp(4)) * (1f - moreProgress)) : 0;
        int galleryTop = galleryTop(bodyClip.getMeasuredHeight() + moreHeight);
        gallery.layout(0, galleryTop, width, galleryTop + gallery.getMeasuredHeight());
        boolean galleryVisible = progress > 0 && !media.isEmpty();
        gallery.setVisibility(galleryVisible ? VISIBLE : INVISIBLE);
        if (galleryVisible) loadGallery();
        for (int i = 0; i < galleryImages.size(); i++) {
            // Gallery items backed by a thumbnail stay hidden until landed, so only one copy
            // shows; others fade in with progress.
            galleryImages.get(i).setAlpha(i < mediaCount ? (isLanded(i) ? 1f : 0f) : progress);
            galleryDurations.get(i).setAlpha(i < mediaCount ? range(progress, 0.6f, 1f) : progress);
        }
        // Any expansion switches to full rounding; at progress 0 the mosaic radii come back.
        boolean uniform = progress > 0 || mediaCount < 3;
        if (uniform != radiiUniform) {
            radiiUniform = uniform;
            applyThumbnailRadii(uniform);
        }
        if (progress > 0) {
            for (int i = 0; i < mediaCount; i++) {
                thumbnails[i].setRoundRadius(Math.round(AndroidUtilities.lerp(AndroidUtilities.dp(8), AndroidUtilities.dp(10), progress)));
            }
        }
        int thumbLeft = AndroidUtilities.dp(11);
        // In LTR the compact thumbnail block sits at the end edge; thumbnails are laid out
        // directly, not with place, so the mirroring is done here.
        if (!rtl) thumbLeft = width - thumbLeft - mediaWidth();
        int thumbTop = AndroidUtilities.dp(10);
        int large = AndroidUtilities.dp(72);
        int small = (AndroidUtilities.dp(72) - AndroidUtilities.dp(2)) / 2;
        for (int i = 0; i < mediaCount; i++) {
            // Mosaic cells: the tall one at the block start and the small ones 37dp later; pairs
            // sit 52dp apart.
            float x = mediaCount >= 3 ? (i == 0 ? thumbLeft : thumbLeft + large - small) : thumbLeft + AndroidUtilities.dp(PAIR_WIDTH + 4) * i;
            float y = mediaCount >= 3 && i == 2 ? thumbTop + large - small : thumbTop;
            if (progress > 0 && i < itemX.length) {
                // Each thumbnail moves toward its gallery slot in view coordinates, which is why
                // gallery scrolling requests a layout.
                float galleryX = galleryStart() + itemX[i] - gallery.getScrollX();
                x = AndroidUtilities.lerp(x, galleryX, progress);
                y = AndroidUtilities.lerp(y, galleryTop, progress);
            }
            BackupImageView thumb = thumbnails[i];
            int tl = Math.round(x), tt = Math.round(y);
            thumb.layout(tl, tt, tl + thumb.getMeasuredWidth(), tt + thumb.getMeasuredHeight());
            thumb.setAlpha(isLanded(i) ? 0f : 1f);
        }
        // Compact duration labels sit 4dp inside their thumbnail's bottom-right corner and fade
        // out over the first 40% of expansion.
        for (int i = 0; i < durations.length; i++) {
            TextView duration = durations[i];
            BackupImageView thumb = thumbnails[i];
            int durationRight = thumb.getRight() - AndroidUtilities.dp(4);
            int durationBottom = thumb.getBottom() - AndroidUtilities.dp(4);
            duration.layout(durationRight - duration.getMeasuredWidth(), durationBottom - AndroidUtilities.dp(16), durationRight, durationBottom);
            duration.setAlpha(1f - range(progress, 0f, 0.4f));
        }
    }

    /**
     * True while fully expanded and at least one thumbnail still stands in for a gallery image
     * that has not loaded.
     */
    private boolean hasLoadingStandIn() {
        if (progress < 1f) return false;
        for (int i = 0; i < mediaCount; i++) if (!isLanded(i)) return true;
        return false;
    }

    private boolean isLanded(int i) {
        // Landed means fully expanded with the matching gallery image loaded; then the gallery
        // image replaces the thumbnail.
        return progress >= 1f && i < galleryImages.size() && galleryImages.get(i).getImageReceiver().hasImageLoaded();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Without a swipe the row and its divider draw normally.
        if (swipeOffset == 0) {
            super.dispatchDraw(canvas);
            drawDivider(canvas);
            return;
        }
        boolean rtl = LocaleController.isRTL;
        int width = getWidth(), height = getHeight();
        // The panel covers the uncovered strip on the start side, width equal to the offset.
        float panelLeft = rtl ? width - swipeOffset : 0;
        float panelRight = rtl ? width : swipeOffset;
        swipePaint.setColor(Theme.getColor(Theme.key_featuredStickers_addButton, resourcesProvider));
        canvas.drawRect(panelLeft, 0, panelRight, height, swipePaint);
        if (swipeIcon == null || swipeIconExpands != swipeExpands) {
            swipeIconExpands = swipeExpands;
            swipeIcon = ContextCompat.getDrawable(getContext(), swipeExpands ? R.drawable.news_expanded : R.drawable.news_compact).mutate();
            swipeIcon.setColorFilter(new PorterDuffColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN));
        }
        String label = LocaleController.getString(swipeExpands ? R.string.NewsExpandPost : R.string.NewsCollapsePost);
        // Icon and label fade in to full at the threshold and are centered in the threshold width,
        // so they do not move as the swipe grows.
        float fraction = Math.min(1f, swipeOffset / AndroidUtilities.dp(SWIPE_THRESHOLD));
        float centerX = rtl ? width - AndroidUtilities.dp(SWIPE_THRESHOLD) / 2f : AndroidUtilities.dp(SWIPE_THRESHOLD) / 2f;
        float centerY = height / 2f;
        canvas.save();
        canvas.clipRect(panelLeft, 0, panelRight, height);
        float iconScale = AndroidUtilities.lerp(0.6f, 1f, fraction) * (fraction >= 1f ? 1.1f : 1f);
        int iconSize = AndroidUtilities.dp(24);
        canvas.save();
        canvas.scale(iconScale, iconScale, centerX, centerY - AndroidUtilities.dp(8));
        swipeIcon.setBounds((int) (centerX - iconSize / 2f), (int) (centerY - AndroidUtilities.dp(8) - iconSize / 2f), (int) (centerX + iconSize / 2f), (int) (centerY - AndroidUtilities.dp(8) + iconSize / 2f));
        swipeIcon.setAlpha((int) (255 * fraction));
        swipeIcon.draw(canvas);
        canvas.restore();
        swipeTextPaint.setAlpha((int) (255 * fraction));
        canvas.drawText(label, centerX - swipeTextPaint.measureText(label) / 2f, centerY + AndroidUtilities.dp(18), swipeTextPaint);
        canvas.restore();
        canvas.save();
        // The row content is shifted by the offset over an opaque background, so the panel shows
        // only in the exposed strip.
        canvas.translate(rtl ? -swipeOffset : swipeOffset, 0);
        swipePaint.setColor(Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider));
        canvas.drawRect(0, 0, width, height, swipePaint);
        super.dispatchDraw(canvas);
        drawDivider(canvas);
        canvas.restore();
    }

    @Override
    public void setScrimHidden(boolean hidden) {
        if (scrimHidden == hidden) return;
        scrimHidden = hidden;
        // The parent is invalidated so it redraws without or with this row.
        if (getParent() instanceof View) ((View) getParent()).invalidate();
    }

    public boolean isScrimHidden() {
        return scrimHidden;
    }

    @Override
    public void drawScrim(Canvas canvas, float alpha) {
        // Draws the row as usual while drawingScrim keeps drawDivider from running.
        drawingScrim = true;
        draw(canvas);
        drawingScrim = false;
    }

    @Override
    public void getBounds(android.graphics.RectF outBounds) {
        outBounds.set(0, 0, getWidth(), getHeight());
    }

    private void drawDivider(Canvas canvas) {
        if (!needDivider || drawingScrim) return;
        // The divider starts at the text start and moves with it to the expanded column; in RTL it
        // is mirrored.
        float startX = AndroidUtilities.lerp(AndroidUtilities.dp(14), expandedColumn(), progress);
        if (LocaleController.isRTL) canvas.drawLine(0, getHeight() - 1, getWidth() - startX, getHeight() - 1, Theme.dividerPaint);
        else canvas.drawLine(startX, getHeight() - 1, getWidth(), getHeight() - 1, Theme.dividerPaint);
    }

    /**
     * Image location and size picked by preview for a post picture.
     */
    public static class Preview {
        public final TLRPC.PhotoSize size;
        public final ImageLocation location;

        Preview(ImageLocation location, TLRPC.PhotoSize size) {
            this.location = location;
            this.size = size;
        }
    }

    /**
     * Creates and binds feed cells for the universal adapter; the static block registers the
     * factory when the class loads.
     */
    public static class Factory extends UItem.UItemFactory<FeedItemCell> {

        static {
            setup(new Factory());
        }

        @Override
        public FeedItemCell createView(Context context, RecyclerListView listView, int currentAccount, int classGuid, Theme.ResourcesProvider resourcesProvider) {
            return new FeedItemCell(context, currentAccount, resourcesProvider);
        }

        @Override
        public void bindView(View view, UItem item, boolean divider, UniversalAdapter adapter, UniversalRecyclerView listView) {
            FeedItemCell cell = (FeedItemCell) view;
            // A recycled cell gets its divider, host, a reset swipe and scrim state before the new
            // message is bound.
            cell.needDivider = divider;
            cell.setHost(listView instanceof Host ? (Host) listView : null);
            cell.setSwipe(0, false);
            cell.setScrimHidden(false);
            cell.setMessage((MessageObject) item.object, (ArrayList<MessageObject>) item.object2);
            cell.invalidate();
        }

        public static UItem of(MessageObject message) {
            return of(message, null);
        }

        public static UItem of(MessageObject message, ArrayList<MessageObject> album) {
            UItem item = UItem.ofFactory(Factory.class);
            item.object = message;
            // The album is copied so later changes to the caller's list do not change the item
            // that contentsEquals compares.
            item.object2 = album == null ? null : new ArrayList<>(album);
            item.id = message.getId();
            item.longValue = message.getDialogId();
            return item;
        }

        @Override
        public boolean equals(UItem a, UItem b) {
            // Items match by message id and dialog id together, since message ids alone repeat
            // across chats.
            return a.id == b.id && a.longValue == b.longValue;
        }

        @Override
        public boolean contentsEquals(UItem a, UItem b) {
            // Contents match when the message object is the same instance and the albums are
            // equal.
            return a.object == b.object && Objects.equals(a.object2, b.object2) && a.hideDivider == b.hideDivider;
        }
    }

    /**
     * Duration label that can switch to a live countdown with an icon; reset returns it to a
     * static label for reuse.
     */
    private static class DurationLabel extends TextView {
        private boolean live, suppressLayout;

        DurationLabel(Context context) {
            super(context);
        }

        void reset() {
            if (!live) return;
            live = false;
            setCompoundDrawables(null, null, null, null);
        }

        /**
         * The first call adds the icon. Text changes that still fit the current width redraw
         * without a layout request, so the ticks every 250ms do not relayout the row.
         */
        void setRemaining(String text) {
            if (!live) {
                live = true;
                Drawable icon = getContext().getResources().getDrawable(R.drawable.video_muted).mutate();
                icon.setBounds(0, 0, AndroidUtilities.dp(14), AndroidUtilities.dp(14));
                setCompoundDrawablePadding(AndroidUtilities.dp(2));
                setCompoundDrawables(icon, null, null, null);
            }
            if (TextUtils.equals(getText(), text)) return;
            float needed = getPaint().measureText(text) + getCompoundPaddingLeft() + getCompoundPaddingRight();
            suppressLayout = getWidth() > 0 && needed <= getWidth();
            setText(text);
            suppressLayout = false;
        }

        @Override
        public void requestLayout() {
            if (suppressLayout) invalidate();
            else super.requestLayout();
        }
    }
}
