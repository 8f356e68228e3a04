/*
 * Draws one sponsored item as a single custom View whose layout morphs between a compact preview
 * row and an expanded post. onMeasure picks one of three layout routines from the style's design
 * and fills two Geo records: startGeometry for progress 0 and endGeometry for progress 1. It
 * measures the height by interpolating between them. onDraw interpolates every rectangle,
 * position, scale and radius between the same two records, and cross-fades the preview and body
 * text. getPartAt runs the same interpolation so taps resolve against what is on screen. Progress
 * comes from setProgress or a Host, and each change triggers both relayout and redraw.
 */
package org.telegram.ui.Cells;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import java.util.ArrayList;
import java.util.Objects;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.Emoji;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.ImageLoader;
import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.ImageReceiver;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.ItemOptions;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.ui.Components.StaticLayoutEx;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalRecyclerView;
import org.telegram.ui.NewsAds;

// Sponsored news-feed cell. Everything is drawn in onDraw() from one progress
// value: at 0 the ad is a compact preview row, at 1 it is an expanded post with
// its body text, photo and action pills. Every position in between is a linear
// interpolation of the two measured geometries.
public class FeedAdCell extends View implements ItemOptions.ScrimView {

    /** Hit-test parts returned by getPartAt(). */
    public static final int PART_ROW = 0;
    public static final int PART_LABEL = 1;
    public static final int PART_BUTTON = 2;
    /** Inline actions are returned as PART_INLINE + index. */
    public static final int PART_INLINE = 10;

    /**
     * Value object describing how an ad is presented; the list compares it with equals to decide
     * whether a row must be rebound, so every field that changes the drawing takes part in equals
     * and hashCode.
     */
    public static class Style {
        /** 1 post, 2 card, 3 banner. */
        public int design = 1;
        /** 1..3 draw the button over the photo when there is one, 4 hides it. */
        public int button = 0;
        /** Text of the sponsor tag. */
        public String label = "Ad";
        public boolean labelBold = true;
        /** Draws three dots at the end of the sponsor tag. */
        public boolean labelDots = true;

        /**
         * Two styles are equal only when all five fields match; label is compared with
         * TextUtils.equals, so two null labels also count as equal here.
         */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Style)) return false;
            Style s = (Style) o;
            return design == s.design && button == s.button && labelBold == s.labelBold && labelDots == s.labelDots && TextUtils.equals(label, s.label);
        }

        @Override
        public int hashCode() {
            // Built from the same five fields that equals compares, so equal styles always hash
            // alike.
            return design * 31 + button * 7 + (labelBold ? 1 : 0) + (labelDots ? 2 : 0) + label.hashCode();
        }
    }

    /** Provides the progress value that drives the morph. */
    public interface Host {
        /** Morph progress; the cell clamps it to 0..1. */
        float getAdProgress();
    }

    /**
     * Usually the list view, set in bindView; syncProgress reads the morph progress from it, and
     * nothing is read while it is null.
     */
    private Host host;
    public void setHost(Host host) { this.host = host; }

    public NewsAds.Ad getAd() { return ad; }

    public Style getStyle() { return style; }

    private NewsAds.Ad ad;
    private Style style = new Style();
    /**
     * True only when setPicture found a real (non-stripped) photo size; gates the photo, the photo
     * button and the image-height math in every layout routine.
     */
    private boolean hasImage;
    /**
     * Width divided by height of the current picture, 1.5 when unknown; only read through
     * imageHeight, which every layout routine calls only when hasImage is true.
     */
    private float imageAspect = 1.5f;

    /**
     * Both receivers draw into this view and are attached and detached together with it in
     * onAttachedToWindow and onDetachedFromWindow.
     */
    private final ImageReceiver avatar = new ImageReceiver(this);
    private final ImageReceiver image = new ImageReceiver(this);

    private final TextPaint namePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint previewPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint bodyPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint buttonPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint inlinePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint domainPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Measured in onMeasure: buttonWidth is the button text plus 20dp, and labelWidth is the tag
     * text plus 14dp padding plus 10dp more when the dots are shown.
     */
    private float buttonWidth;
    private float labelWidth;
    // width available to the name at progress 0 and at progress 1
    private float nameMaxC, nameMaxE;

    /**
     * Rebuilt on every measure pass: preview is the clipped short text used at progress 0, body is
     * the full text (up to 40 lines) used at progress 1.
     */
    private StaticLayout preview;
    private StaticLayout body;
    /**
     * Set by the factory from the list's divider flag; the line is skipped for the card design and
     * while drawing as a scrim.
     */
    private boolean needDivider;

    /**
     * Raised only for the duration of drawScrim so onDraw can leave out the divider.
     */
    private boolean drawingScrim;
    private boolean scrimHidden;

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF rect = new RectF();
    private final RectF imageRect = new RectF();
    private final RectF domainRect = new RectF();

    /** Geometry of one end of the morph. */
    private static class Geo {
        final RectF avatar = new RectF(), image = new RectF(), card = new RectF(), button = new RectF();
        RectF[] inline = new RectF[0];
        float imageRadiusTop, imageRadiusBottom;
        float textX, textY, nameX;
        float nameScale = 1f;
        float nameCY;
        float labelX, labelCY;
        float dividerX;
        int height;
    }

    /**
     * startGeometry describes progress 0 and endGeometry progress 1; both are fully rewritten by
     * whichever measure routine runs, and their inline arrays always have the same length.
     */
    private final Geo startGeometry = new Geo();
    private final Geo endGeometry = new Geo();

    private final Theme.ResourcesProvider resourcesProvider;
    private final Path clip = new Path();

    /**
     * Text sizes are fixed here; only the label typeface and the domain text size change later, in
     * set and drawPhotoButton respectively.
     */
    public FeedAdCell(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;

        namePaint.setTypeface(AndroidUtilities.bold());
        namePaint.setTextSize(AndroidUtilities.dp(15));
        labelPaint.setTextSize(AndroidUtilities.dp(12));
        previewPaint.setTextSize(AndroidUtilities.dp(15));
        bodyPaint.setTextSize(AndroidUtilities.dp(16));
        buttonPaint.setTypeface(AndroidUtilities.bold());
        buttonPaint.setTextSize(AndroidUtilities.dp(15));
        inlinePaint.setTypeface(AndroidUtilities.bold());
        inlinePaint.setTextSize(AndroidUtilities.dp(14));
        domainPaint.setTextSize(AndroidUtilities.dp(14));

        // mutate() gives this cell its own drawable state, so the colour filter and alpha set in
        // drawButtonLabel do not leak into other users of the same resource.
        external = ContextCompat.getDrawable(context, R.drawable.mini_external_link).mutate();
        rimPaint.setStyle(Paint.Style.STROKE);

        // redraw once emoji in the texts have loaded
        NotificationCenter.listenEmojiLoading(this);
    }

    /**
     * Binds an ad and a style. The picture and avatar are reloaded only when the ad object itself
     * changes, while style-dependent state and inline texts are refreshed on every call, followed
     * by a fresh progress read and a relayout.
     */
    public void set(NewsAds.Ad ad, Style style) {
        // Identity, not equality: rebinding the same instance with a new style skips the image
        // loads.
        final boolean same = this.ad == ad;
        this.ad = ad;
        this.style = style;
        // Avatar: the photo size closest to 48dp is loaded, with the 40px size as a blurred
        // placeholder when it differs; without any photo the generated letter avatar is shown
        // instead.
        if (!same) {
            TLRPC.TL_sponsoredMessage fakeMessage = ad.message;
            AvatarDrawable avatarDrawable = new AvatarDrawable();
            avatarDrawable.setInfo(ad.id, ad.name, null);
            TLRPC.PhotoSize avatarMediumPhotoSize = null;
            if (fakeMessage.photo != null) {
                avatarMediumPhotoSize = FileLoader.getClosestPhotoSizeWithSize(fakeMessage.photo.sizes, AndroidUtilities.dp(48), true, null, true);
            }
            if (avatarMediumPhotoSize != null) {
                TLRPC.PhotoSize avatarThumbPhotoSize = FileLoader.getClosestPhotoSizeWithSize(fakeMessage.photo.sizes, 40);
                avatar.setImage(ImageLocation.getForPhoto(avatarMediumPhotoSize, fakeMessage.photo), "48_48",
                        avatarThumbPhotoSize != null && avatarThumbPhotoSize != avatarMediumPhotoSize ? ImageLocation.getForPhoto(avatarThumbPhotoSize, fakeMessage.photo) : null, "48_48_b",
                        avatarDrawable, 0L, null, fakeMessage, 0);
            } else {
                avatar.setImageBitmap(avatarDrawable);
            }

            // Also fixes imageAspect, which the measure routines need for the expanded photo
            // height.
            hasImage = setPicture(fakeMessage.media, fakeMessage);

            // the blurred copy belongs to the previous picture
            blurred = null;
        }

        // The typeface must be set before onMeasure, because labelWidth is measured with this
        // paint.
        labelPaint.setTypeface(style.labelBold ? AndroidUtilities.bold() : Typeface.DEFAULT);

        // One entry per ad action, with emoji replaced using the inline paint's metrics; onMeasure
        // sizes the Geo inline arrays from this length.
        inlineTexts = new CharSequence[ad.inline != null ? ad.inline.length : 0];
        for (int a = 0; a < inlineTexts.length; ++a) {
            inlineTexts[a] = Emoji.replaceEmoji(ad.inline[a], inlinePaint.getFontMetricsInt(), false);
        }

        // Read by accessibility services as, for example, "Ad, <name>, <text>".
        setContentDescription(style.label + ", " + ad.name + ", " + ad.text);

        // Reading progress first means the requested layout measures at the host's current
        // progress and not at a stale value.
        syncProgress();
        requestLayout();
        invalidate();
    }

    /**
     * Loads the ad's photo or document thumbnail into image and returns whether a usable picture
     * exists. A photo uses its sizes, and a document uses its thumbs. The size closest to the
     * device photo size is loaded full, the 40px size (when different) as a blurred placeholder,
     * and a stripped bitmap as the first preview.
     */
    private boolean setPicture(TLRPC.MessageMedia media, Object parent) {
        TLRPC.Photo photo = media != null ? media.photo : null;
        TLRPC.Document document = media != null ? media.document : null;
        // A media with neither photo nor document, or a null media, leaves sizes null and falls
        // through to the no-picture branch.
        ArrayList<TLRPC.PhotoSize> sizes = photo != null ? photo.sizes : (document != null ? document.thumbs : null);
        TLRPC.PhotoSize best = sizes != null ? FileLoader.getClosestPhotoSizeWithSize(sizes, AndroidUtilities.getPhotoSize()) : null;
        // a stripped thumbnail alone does not count as a picture
        if (best == null || best instanceof TLRPC.TL_photoStrippedSize) {
            image.setImageBitmap((Bitmap) null);
            return false;
        }
        // Proportions start from the chosen size; for a document a later matching attribute
        // overrides an earlier one, so the last positive video or image-size attribute wins.
        int w = best.w, h = best.h;
        // documents take their proportions from the video / image size attributes
        if (document != null) {
            for (TLRPC.DocumentAttribute a : document.attributes) {
                if ((a instanceof TLRPC.TL_documentAttributeVideo || a instanceof TLRPC.TL_documentAttributeImageSize) && a.w > 0 && a.h > 0) {
                    w = a.w;
                    h = a.h;
                }
            }
        }
        // Example: a 1280x720 video gives 1.777…; a zero dimension falls back to 1.5.
        imageAspect = w > 0 && h > 0 ? (float) w / h : 1.5f;
        Drawable strippedBitmap = ImageLoader.createStripedBitmap(sizes);
        TLRPC.PhotoSize thumb = FileLoader.getClosestPhotoSizeWithSize(sizes, 40);
        image.setImage(
                photo != null ? ImageLocation.getForPhoto(best, photo) : ImageLocation.getForDocument(best, document), null,
                thumb != null && thumb != best ? (photo != null ? ImageLocation.getForPhoto(thumb, photo) : ImageLocation.getForDocument(thumb, document)) : null,
                "b", strippedBitmap, 0L, null, parent, 0);
        return true;
    }

    /** Whether the button is drawn over the photo. */
    private boolean buttonOnPhoto() {
        // A photo button needs a photo; without one, styles 1 to 3 fall back to the pill below the
        // text, just like style 0.
        return hasImage && (style.button == 1
                || style.button == 2
                || style.button == 3);
    }

    private boolean noButton() {
        return style.button == 4;
    }

    /**
     * Does nothing without a host, leaving the last explicit progress in place.
     */
    public void syncProgress() {
        if (host != null) setProgress(host.getAdProgress());
    }

    /**
     * Clamps to 0..1 and returns early when unchanged; otherwise requests layout because the
     * measured height depends on progress, which also re-runs the measure routines and rebuilds
     * both text layouts.
     */
    public void setProgress(float progress) {
        progress = Math.max(0f, Math.min(1f, progress));
        if (this.progress == progress) return;
        this.progress = progress;
        requestLayout();
        invalidate();
    }

    /** The height the row is measured with at the current progress. */
    public int getMorphHeight() {
        // Same formula as onMeasure uses. Example: start 300px, end 900px, progress 0.5, collapse
        // 0.25 gives round(600 × 0.75) = 450.
        return Math.round(AndroidUtilities.lerp(startGeometry.height, endGeometry.height, progress) * (1f - collapse));
    }

    // 0..1; shrinks the measured height toward zero
    private float collapse;
    /**
     * Only the measured height shrinks; drawing keeps using the full geometry, so content below
     * the shrunken height is cut off by the view bounds.
     */
    public void setCollapse(float value) {
        if (collapse == value) return;
        collapse = value;
        requestLayout();
    }
    /**
     * Lets a caller ask what height any progress would produce without changing the cell; unlike
     * getMorphHeight it is not rounded.
     */
    public float getHeightAt(float progress) {
        return AndroidUtilities.lerp(startGeometry.height, endGeometry.height, Math.max(0f, Math.min(1f, progress))) * (1f - collapse);
    }

    private float progress;

    public float getProgress() { return progress; }

    /** Maps a point in the cell to one of the PART_ values at the current progress. */
    public int getPartAt(float x, float y) {
        // Checked in priority order: sponsor tag, then the main button (and the style-3 domain
        // pill), then inline actions; anything else is the row.
        final float p = progress;
        // the sponsor tag, with some slop around it
        final float lx = AndroidUtilities.lerp(startGeometry.labelX, endGeometry.labelX, p);
        final float ly = AndroidUtilities.lerp(startGeometry.labelCY, endGeometry.labelCY, p);
        // The tag's hit box is 8dp wider on each side and 32dp tall around its centre line, larger
        // than the 18dp pill that is drawn.
        rect.set(lx - AndroidUtilities.dp(8), ly - AndroidUtilities.dp(16), lx + labelWidth + AndroidUtilities.dp(8), ly + AndroidUtilities.dp(16));
        if (rect.contains(x, y)) return PART_LABEL;
        // buttons only count once the cell is mostly expanded
        if (p > 0.5f && !noButton()) {
            // Also recomputes imageRect from the current progress when the button sits on the
            // photo, which onDraw overwrites again before using it.
            currentButton(rect, p);
            // domainRect holds the value from the last drawPhotoButton call for style 3.
            if (rect.contains(x, y) || (buttonOnPhoto() && style.button == 3 && domainRect.contains(x, y))) return PART_BUTTON;
            // Inline rectangles are interpolated exactly as onDraw does, so a tap matches the pill
            // currently drawn.
            for (int a = 0; a < endGeometry.inline.length; ++a) {
                lerpRect(rect, startGeometry.inline[a], endGeometry.inline[a], p);
                if (rect.contains(x, y)) return PART_INLINE + a;
            }
        }
        return PART_ROW;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        avatar.onAttachedToWindow();
        image.onAttachedToWindow();
        // Progress may have changed while detached, so it is re-read from the host here.
        syncProgress();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        avatar.onDetachedFromWindow();
        image.onDetachedFromWindow();
    }

    /**
     * Builds a left-aligned layout, ellipsized at the end after maxLines, at least 1px wide so
     * zero or negative widths still produce a layout.
     */
    private StaticLayout layout(CharSequence text, TextPaint paint, int width, int maxLines, int lineHeightDp) {
        // Extra line spacing pads each line up to lineHeightDp. Example: with a font spacing of
        // 17.6px at density 1 and a 19dp target, 1.4px is added per line; never negative.
        width = Math.max(1, width);
        // extra spacing so that each line is lineHeightDp tall
        final float spacing = Math.max(0, AndroidUtilities.dp(lineHeightDp) - paint.getFontSpacing());
        CharSequence complexText = Emoji.replaceEmoji(text, paint.getFontMetricsInt(), false);
        return StaticLayoutEx.createStaticLayout(complexText, paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, spacing, false, TextUtils.TruncateAt.END, width, maxLines);
    }

    /**
     * Photo height for a given width: the natural height from imageAspect, capped at width ×
     * maxAspect and at maxDp. Example: width 300, aspect 0.5, maxAspect 1.25, maxDp 420 at density
     * 1 gives min(600, 375, 420) = 375.
     */
    private float imageHeight(float width, float maxAspect, int maxDp) {
        return Math.min(width / imageAspect, Math.min(width * maxAspect, AndroidUtilities.dp(maxDp)));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Without an ad the cell takes zero height, and onDraw draws nothing for the same reason.
        if (ad == null) {
            setMeasuredDimension(width, 0);
            return;
        }
        labelWidth = labelPaint.measureText(style.label) + AndroidUtilities.dp(14) + (style.labelDots ? AndroidUtilities.dp(10) : 0);
        buttonWidth = buttonPaint.measureText(ad.button) + AndroidUtilities.dp(20);
        // Forces onDraw to re-ellipsize the name, since the width budgets are recomputed below.
        nameDrawnMax = -1;
        int numActions = inlineTexts.length;
        // The RectF arrays are reallocated only when the action count changes; otherwise the
        // existing objects are rewritten in place by stackActions and flattenActions.
        if (endGeometry.inline.length != numActions) {
            endGeometry.inline = new RectF[numActions];
            startGeometry.inline = new RectF[numActions];
            for (int i = 0; i < numActions; ++i) {
                endGeometry.inline[i] = new RectF();
                startGeometry.inline[i] = new RectF();
            }
        }

        // Design 2 is the card and 3 the banner; every other value, including the default 1, uses
        // the post layout.
        if (style.design == 2) {
            measureCard(width);
        } else if (style.design == 3) {
            measureBanner(width);
        } else {
            measurePost(width);
        }
        // Identical to getMorphHeight, which lets callers predict the height this pass produces.
        setMeasuredDimension(width, Math.round(AndroidUtilities.lerp(startGeometry.height, endGeometry.height, progress) * (1f - collapse)));
    }

    // lays the inline actions out in two columns (a last odd one spans both),
    // then the main button below them; returns the bottom edge
    private float stackActions(float left, float right, float top) {
        // Fills endGeometry only; flattenActions must run afterwards to derive the matching start
        // rectangles.
        final int count = endGeometry.inline.length;
        for (int a = 0; a < count; ++a) {
            final int rowNum = a / 2;
            // An odd count leaves the last action alone on its row, so it spans the full width.
            // With three actions: 0 is left, 1 is right, 2 spans the second row.
            final boolean span = a == count - 1 && a % 2 == 0;
            // Column width with an 8dp gutter. Example: left 60, right 360 at density 1 gives f =
            // 146; the right column runs from 214 to 360.
            final float f = (right - left - AndroidUtilities.dp(8)) / 2f;
            final float rl = span ? left : left + (a % 2) * (f + AndroidUtilities.dp(8));
            final float rr = span ? right : rl + f;
            // Rows are 40dp pills on a 48dp pitch, the first starting 10dp below top.
            float rt = top + AndroidUtilities.dp(10) + rowNum * AndroidUtilities.dp(48);
            endGeometry.inline[a].set(rl, rt, rr, rt + AndroidUtilities.dp(40));
        }
        // With no actions the button, if any, stacks directly below top.
        float bottom = count > 0 ? endGeometry.inline[count - 1].bottom : top;
        // The main button gets its own full-width 40dp row only when it is neither on the photo
        // nor hidden; otherwise endGeometry.button keeps whatever it held before.
        if (!buttonOnPhoto() && !noButton()) {
            endGeometry.button.set(left, bottom + AndroidUtilities.dp(10), right, bottom + AndroidUtilities.dp(50));
            bottom = endGeometry.button.bottom;
        }
        return bottom;
    }

    // at progress 0 every action is a zero-height line at the given y
    private void flattenActions(float top) {
        for (int a = 0; a < startGeometry.inline.length; ++a) {
            // Keeps each action's horizontal span and collapses it to the given y, so
            // interpolating grows the pills out of a line near the bottom of the collapsed row.
            startGeometry.inline[a].set(endGeometry.inline[a].left, top, endGeometry.inline[a].right, top);
        }
        startGeometry.button.set(endGeometry.button.left, top, endGeometry.button.right, top);
    }

    private void measurePost(int width) {
        // The collapsed preview leaves 112dp on the right for the 72dp thumbnail when there is a
        // photo, otherwise 25dp.
        int preview_width = width - AndroidUtilities.dp(hasImage ? 112 : 25);
        preview = layout(ad.text, previewPaint, preview_width, 3, 19);
        int previewLines = Math.max(1, preview.getLineCount());

        // The collapsed height is 42dp plus 19dp per preview line, at least one line, and at least
        // 94dp with a thumbnail. Example: three lines gives 99dp.
        startGeometry.height = Math.max(AndroidUtilities.dp(previewLines * 19 + 42), hasImage ? AndroidUtilities.dp(94) : 0);
        startGeometry.avatar.set(AndroidUtilities.dp(14), AndroidUtilities.dp(10), AndroidUtilities.dp(30), AndroidUtilities.dp(26));
        // Draws the 15dp bold name at 13dp in the collapsed row (15 × 0.8666667 = 13).
        startGeometry.nameScale = 0.8666667f;
        startGeometry.nameX = AndroidUtilities.dp(36);
        startGeometry.nameCY = AndroidUtilities.dp(18);
        startGeometry.textX = AndroidUtilities.dp(14);
        startGeometry.textY = AndroidUtilities.dp(31);
        startGeometry.image.set(width - AndroidUtilities.dp(83), AndroidUtilities.dp(10), width - AndroidUtilities.dp(11), AndroidUtilities.dp(82));
        startGeometry.imageRadiusTop = startGeometry.imageRadiusBottom = AndroidUtilities.dp(8);
        startGeometry.dividerX = AndroidUtilities.dp(14);

        // Expanded content is indented 60dp past the larger avatar, with 14dp on the right.
        int contentWidth = width - AndroidUtilities.dp(74);
        body = layout(ad.text, bodyPaint, contentWidth, 40, 21);

        endGeometry.avatar.set(AndroidUtilities.dp(14), AndroidUtilities.dp(12), AndroidUtilities.dp(50), AndroidUtilities.dp(48));
        endGeometry.nameScale = 1f;
        endGeometry.nameX = AndroidUtilities.dp(60);
        endGeometry.nameCY = AndroidUtilities.dp(22);
        endGeometry.textX = AndroidUtilities.dp(60);
        endGeometry.textY = AndroidUtilities.dp(36);

        // The expanded post stacks downwards: body text, then the photo 10dp below it, then the
        // actions and button, then 14dp of bottom padding.
        float postBottom = endGeometry.textY + body.getHeight();
        if (hasImage) {
            // The photo may be at most 1.25 times as tall as it is wide, and never taller than
            // 420dp.
            final float bodyPhotoH = imageHeight(contentWidth, 1.25f, 420);
            endGeometry.image.set(AndroidUtilities.dp(60), postBottom + AndroidUtilities.dp(10), AndroidUtilities.dp(60) + contentWidth, postBottom + AndroidUtilities.dp(10) + bodyPhotoH);
            postBottom = endGeometry.image.bottom;
        } else {
            // Without a photo the image rectangle is copied rather than left stale; it is not
            // drawn in that case.
            endGeometry.image.set(startGeometry.image);
        }
        endGeometry.imageRadiusTop = endGeometry.imageRadiusBottom = AndroidUtilities.dp(10);

        postBottom = stackActions(AndroidUtilities.dp(60), AndroidUtilities.dp(60) + contentWidth, postBottom);
        endGeometry.height = (int) postBottom + AndroidUtilities.dp(14);
        endGeometry.dividerX = AndroidUtilities.dp(60);
        // Actions start flat 4dp above the bottom of the collapsed row.
        flattenActions(startGeometry.height - AndroidUtilities.dp(4));

        // The collapsed budget is divided by the name scale, since the name is measured unscaled
        // but drawn at 13/15 size.
        nameMaxC = (preview_width - AndroidUtilities.dp(28) - labelWidth) / startGeometry.nameScale;
        nameMaxE = contentWidth - labelWidth - AndroidUtilities.dp(8);
        // the sponsor tag follows the end of the name
        startGeometry.labelX = startGeometry.nameX + nameWidth(nameMaxC) * startGeometry.nameScale + AndroidUtilities.dp(6);
        // The tag is placed after the ellipsized name, so a short name pulls the tag left and a
        // long name pushes it up to its budget.
        endGeometry.labelX = endGeometry.nameX + nameWidth(nameMaxE) + AndroidUtilities.dp(8);
        startGeometry.labelCY = startGeometry.nameCY;
        endGeometry.labelCY = endGeometry.nameCY;
    }

    private void measureCard(int width) {
        int margin = AndroidUtilities.dp(12);
        int cardPadding = AndroidUtilities.dp(14);
        int topPad = AndroidUtilities.dp(6);
        // The card is inset 12dp on both sides; the cell's own 6dp top and bottom padding sits
        // outside the card.
        float cardWidth = width - margin * 2;

        // collapsed: avatar on the left, square thumbnail on the right
        int sideImage = AndroidUtilities.dp(56);
        // The collapsed text width is the card minus padding and the 52dp avatar column, minus the
        // 56dp thumbnail and its 12dp gap when there is a photo.
        int headerText = (int) (cardWidth - cardPadding - AndroidUtilities.dp(52) - cardPadding - (hasImage ? AndroidUtilities.dp(12) + sideImage : 0));
        preview = layout(ad.text, previewPaint, headerText, 2, 19);
        // The header is at least as tall as the 40dp avatar, or the name line plus the two-line
        // preview, or the thumbnail, whichever is largest.
        float headerHeight = Math.max(AndroidUtilities.dp(40), AndroidUtilities.dp(22) + preview.getHeight());
        if (hasImage) {
            headerHeight = Math.max(headerHeight, sideImage);
        }

        // Example: header 56dp gives 6 + 14 + 56 + 14 + 6 = 96dp total height.
        startGeometry.height = (int) (topPad + cardPadding + headerHeight + cardPadding + topPad);
        startGeometry.card.set(margin, topPad, width - margin, startGeometry.height - topPad);
        startGeometry.avatar.set(margin + cardPadding, topPad + cardPadding, margin + cardPadding + AndroidUtilities.dp(40), topPad + cardPadding + AndroidUtilities.dp(40));
        startGeometry.nameScale = 1f;
        startGeometry.nameX = startGeometry.avatar.right + AndroidUtilities.dp(12);
        startGeometry.nameCY = topPad + cardPadding + AndroidUtilities.dp(10);
        startGeometry.textX = startGeometry.nameX;
        startGeometry.textY = topPad + cardPadding + AndroidUtilities.dp(22);
        startGeometry.image.set(width - margin - cardPadding - sideImage, topPad + cardPadding, width - margin - cardPadding, topPad + cardPadding + sideImage);
        startGeometry.imageRadiusTop = startGeometry.imageRadiusBottom = AndroidUtilities.dp(10);

        // expanded: the photo spans the card's width at its top, rounded like the card
        float photoBottom = 0;
        float endY = topPad;
        if (hasImage) {
            // The expanded photo spans the card's full width, capped at 0.75 of that width and at
            // 300dp tall; the header moves below it.
            final float bodyPhotoH = imageHeight(cardWidth, 0.75f, 300);
            endGeometry.image.set(margin, topPad, width - margin, topPad + bodyPhotoH);
            photoBottom = endGeometry.image.bottom;
            endY = photoBottom;
        } else {
            endGeometry.image.set(startGeometry.image);
        }
        // Only the top corners are rounded, matching the card's 16dp radius; the photo's bottom
        // edge meets the header squarely.
        endGeometry.imageRadiusTop = AndroidUtilities.dp(16);
        endGeometry.imageRadiusBottom = 0;

        endGeometry.avatar.set(margin + cardPadding, endY + cardPadding, margin + cardPadding + AndroidUtilities.dp(40), endY + cardPadding + AndroidUtilities.dp(40));
        endGeometry.nameScale = 1f;
        endGeometry.nameX = endGeometry.avatar.right + AndroidUtilities.dp(12);
        endGeometry.nameCY = endY + cardPadding + AndroidUtilities.dp(20);
        body = layout(ad.text, bodyPaint, (int) (cardWidth - cardPadding * 2), 40, 21);
        endGeometry.textX = margin + cardPadding;
        // The expanded body starts 52dp below the header top, under the avatar row, and uses the
        // full inner card width.
        endGeometry.textY = endY + cardPadding + AndroidUtilities.dp(52);

        // The card's bottom follows the actions, and the cell adds topPad below it, so the
        // expanded height grows with text and action count.
        float endBottom = stackActions(margin + cardPadding, width - margin - cardPadding, endGeometry.textY + body.getHeight());
        endGeometry.card.set(margin, topPad, width - margin, endBottom + cardPadding);
        endGeometry.height = (int) (endGeometry.card.bottom + topPad);
        // Actions start flat one padding above the collapsed card's bottom edge.
        flattenActions(startGeometry.card.bottom - cardPadding);

        // Collapsed, the tag is pinned to the right, beside the thumbnail when there is one, and
        // the name budget is whatever space is left between name and tag.
        startGeometry.labelX = width - margin - cardPadding - labelWidth;
        if (hasImage) {
            // the tag sits left of the thumbnail
            startGeometry.labelX = startGeometry.image.left - AndroidUtilities.dp(10) - labelWidth;
        }
        startGeometry.labelCY = startGeometry.avatar.top + AndroidUtilities.dp(10);
        // The name may run up to 8dp short of the tag.
        nameMaxC = startGeometry.labelX - AndroidUtilities.dp(8) - startGeometry.nameX;
        nameMaxE = cardWidth - cardPadding - AndroidUtilities.dp(52) - cardPadding - labelWidth - AndroidUtilities.dp(8);
        endGeometry.labelX = endGeometry.nameX + nameWidth(nameMaxE) + AndroidUtilities.dp(8);
        endGeometry.labelCY = endGeometry.nameCY;
    }

    // a one-line row that expands into a full-width photo above the post
    private void measureBanner(int width) {
        int thumb = AndroidUtilities.dp(48);
        // The preview is one line, from the 66dp text column to 14dp from the right, minus the
        // 48dp thumbnail and its 12dp gap when there is a photo.
        int preview_width = width - AndroidUtilities.dp(66) - AndroidUtilities.dp(14) - (hasImage ? AndroidUtilities.dp(12) + thumb : 0);
        preview = layout(ad.text, previewPaint, preview_width, 1, 19);

        // The collapsed banner always has a fixed 64dp height, regardless of text length.
        startGeometry.height = AndroidUtilities.dp(64);
        startGeometry.avatar.set(AndroidUtilities.dp(14), AndroidUtilities.dp(12), AndroidUtilities.dp(54), AndroidUtilities.dp(52));
        startGeometry.nameScale = 1f;
        startGeometry.nameX = AndroidUtilities.dp(66);
        startGeometry.nameCY = AndroidUtilities.dp(22);
        startGeometry.textX = AndroidUtilities.dp(66);
        startGeometry.textY = AndroidUtilities.dp(33);
        startGeometry.image.set(width - AndroidUtilities.dp(14) - thumb, AndroidUtilities.dp(8), width - AndroidUtilities.dp(14), AndroidUtilities.dp(8) + thumb);
        startGeometry.imageRadiusTop = startGeometry.imageRadiusBottom = AndroidUtilities.dp(8);
        startGeometry.dividerX = AndroidUtilities.dp(66);

        int contentWidth = width - AndroidUtilities.dp(80);
        body = layout(ad.text, bodyPaint, contentWidth, 40, 21);

        float postBottom = 0;
        if (hasImage) {
            // Expanded, the photo fills the cell's full width from the very top, with square
            // corners, capped at 0.66 of the width and 360dp.
            final float bodyPhotoH = imageHeight(width, 0.66f, 360);
            endGeometry.image.set(0, 0, width, bodyPhotoH);
            postBottom = bodyPhotoH;
        } else {
            endGeometry.image.set(startGeometry.image);
        }
        endGeometry.imageRadiusTop = endGeometry.imageRadiusBottom = 0;

        // The header and body start 12dp below the photo, or 12dp from the top without one.
        float bodyTop = postBottom + AndroidUtilities.dp(12);
        endGeometry.avatar.set(AndroidUtilities.dp(14), bodyTop, AndroidUtilities.dp(54), bodyTop + AndroidUtilities.dp(40));
        endGeometry.nameScale = 1f;
        endGeometry.nameX = AndroidUtilities.dp(66);
        endGeometry.nameCY = bodyTop + AndroidUtilities.dp(10);
        endGeometry.textX = AndroidUtilities.dp(66);
        endGeometry.textY = bodyTop + AndroidUtilities.dp(22);

        // Actions span from the text column to 14dp before the right edge.
        float postEnd = stackActions(AndroidUtilities.dp(66), width - AndroidUtilities.dp(14), endGeometry.textY + body.getHeight());
        endGeometry.height = (int) postEnd + AndroidUtilities.dp(14);
        endGeometry.dividerX = AndroidUtilities.dp(14);
        flattenActions(startGeometry.height - AndroidUtilities.dp(4));

        // The name shares its row with the thumbnail, so it keeps to the preview width.
        nameMaxC = preview_width - labelWidth - AndroidUtilities.dp(8);
        // The expanded name budget is the 80dp-inset content width minus the tag and an 8dp gap.
        nameMaxE = width - AndroidUtilities.dp(80) - labelWidth - AndroidUtilities.dp(8);
        // Unlike the post layout, the banner uses a 6dp gap after the name at both ends.
        startGeometry.labelX = AndroidUtilities.dp(66) + nameWidth(nameMaxC) + AndroidUtilities.dp(6);
        endGeometry.labelX = AndroidUtilities.dp(66) + nameWidth(nameMaxE) + AndroidUtilities.dp(6);
        startGeometry.labelCY = startGeometry.nameCY;
        endGeometry.labelCY = endGeometry.nameCY;
    }

    /** width budget the drawn name was last ellipsized for */
    private float nameDrawnMax = -1;
    /** the name as ellipsized for nameDrawnMax */
    private CharSequence name = "";

    private float nameWidth(float max) {
        // Ellipsizes the name to the budget (clamped at zero) and returns the drawn width, which
        // positions the tag right after it.
        CharSequence text = TextUtils.ellipsize(ad.name, namePaint, Math.max(0, max), TextUtils.TruncateAt.END);
        return namePaint.measureText(text, 0, text.length());
    }

    /**
     * Resolves the main button's rectangle at a given progress. Over the photo it is derived from
     * the current photo rectangle, which is left in imageRect as a side effect. Otherwise the
     * start and end button rectangles are interpolated.
     */
    private void currentButton(RectF out, float progress) {
        if (buttonOnPhoto()) {
            lerpRect(imageRect, startGeometry.image, endGeometry.image, progress);
            if (style.button == 2) {
                // a bar along the bottom of the photo
                out.set(imageRect.left, imageRect.bottom - AndroidUtilities.dp(48), imageRect.right, imageRect.bottom);
            } else if (style.button == 3) {
                // a pill in the bottom-right corner
                float w = buttonWidth + AndroidUtilities.dp(32);
                out.set(imageRect.right - AndroidUtilities.dp(10) - w, imageRect.bottom - AndroidUtilities.dp(46),
                        imageRect.right - AndroidUtilities.dp(10), imageRect.bottom - AndroidUtilities.dp(10));
            } else {
                // Style 1: a 40dp pill inset 10dp from the photo's sides and bottom.
                out.set(imageRect.left + AndroidUtilities.dp(10), imageRect.bottom - AndroidUtilities.dp(50),
                        imageRect.right - AndroidUtilities.dp(10), imageRect.bottom - AndroidUtilities.dp(10));
            }
        } else {
            // Starts as the flat line from flattenActions and grows into the full button.
            lerpRect(out, startGeometry.button, endGeometry.button, progress);
        }
    }

    private CharSequence[] inlineTexts = new CharSequence[0];

    // 0 before from, 1 after to, linear in between
    private static float range(float progress, float from, float to) { return Math.max(0, Math.min(1, (progress - from) / (to - from))); }

    private static void lerpRect(RectF out, RectF a, RectF b, float progress) {
        out.set(AndroidUtilities.lerp(a.left, b.left, progress), AndroidUtilities.lerp(a.top, b.top, progress),
                AndroidUtilities.lerp(a.right, b.right, progress), AndroidUtilities.lerp(a.bottom, b.bottom, progress));
    }

    /**
     * Colours come through the given resources provider, so a cell can follow a theme other than
     * the global one.
     */
    private int color(int key) {
        return Theme.getColor(key, resourcesProvider);
    }

    // baseline that centres the paint's text vertically on clusterCY
    private static float centreY(TextPaint paint, float clusterCY) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Ascent is negative, so this moves the baseline below the centre. Example: ascent -14,
        // descent 4 gives a baseline at clusterCY + 5.
        return clusterCY - (fm.ascent + fm.descent) / 2f;
    }

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // blurred copy of the photo, drawn behind buttons placed over it
    private Bitmap blurred;

    private final Drawable external;

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing order: card background, photo (and photo button), avatar, name, tag, cross-faded
        // texts, action pills and button, divider.
        if (ad == null) return;
        // Progress is read once, so every part of this frame uses the same value.
        final float progress = this.progress;
        final int accent = color(Theme.key_windowBackgroundWhiteBlueText);
        final int background = color(Theme.key_windowBackgroundWhite);
        final int title = color(Theme.key_windowBackgroundWhiteBlackText);
        final boolean island = style.design == 2;

        if (island) {
            lerpRect(rect, startGeometry.card, endGeometry.card, progress);
            // The card fill is the background tinted toward the accent: 10% on dark themes, 6% on
            // light.
            fill.setColor(ColorUtils.blendARGB(background, accent, Theme.isCurrentThemeDark() ? 0.10f : 0.06f));
            canvas.drawRoundRect(rect, AndroidUtilities.dp(16), AndroidUtilities.dp(16), fill);
            // the photo is clipped to the card's rounded shape
            clip.rewind();
            clip.addRoundRect(rect, AndroidUtilities.dp(16), AndroidUtilities.dp(16), Path.Direction.CW);
            canvas.save();
            // The clip is restored right after the photo, so later parts can draw without it.
            canvas.clipPath(clip);
        }

        if (hasImage) {
            lerpRect(imageRect, startGeometry.image, endGeometry.image, progress);
            // Radii are interpolated per end. Example for the card with a photo: the top goes from
            // 10dp to 16dp, the bottom from 10dp to 0.
            final int currentTopRadius = Math.round(AndroidUtilities.lerp(startGeometry.imageRadiusTop, endGeometry.imageRadiusTop, progress));
            final int currentBottomRadius = Math.round(AndroidUtilities.lerp(startGeometry.imageRadiusBottom, endGeometry.imageRadiusBottom, progress));
            image.setRoundRadius(currentTopRadius, currentTopRadius, currentBottomRadius, currentBottomRadius);
            image.setImageCoords(imageRect.left, imageRect.top, imageRect.width(), imageRect.height());
            image.draw(canvas);
            // Drawn inside the card clip, so the blurred button patches are also clipped to the
            // card.
            if (buttonOnPhoto()) drawPhotoButton(canvas, progress, currentTopRadius, currentBottomRadius);
        }
        if (island) {
            canvas.restore();
        }

        lerpRect(rect, startGeometry.avatar, endGeometry.avatar, progress);
        // Half the width keeps the avatar round at every size along the morph.
        avatar.setRoundRadius((int) (rect.width() / 2f));
        avatar.setImageCoords(rect.left, rect.top, rect.width(), rect.height());
        avatar.draw(canvas);

        // re-ellipsize the name only when its width budget changes
        float tag = Math.max(0, AndroidUtilities.lerp(nameMaxC, nameMaxE, progress));
        // The float comparison avoids an ellipsize call on frames where the budget has not moved,
        // such as when progress is idle.
        if (tag != nameDrawnMax) {
            nameDrawnMax = tag;
            name = TextUtils.ellipsize(ad.name, namePaint, tag, TextUtils.TruncateAt.END);
        }
        // The name is translated to its left edge and centre line and then scaled, so the scale
        // keeps it anchored at that point.
        float nameScale = AndroidUtilities.lerp(startGeometry.nameScale, endGeometry.nameScale, progress);
        namePaint.setColor(title);
        canvas.save();
        canvas.translate(AndroidUtilities.lerp(startGeometry.nameX, endGeometry.nameX, progress), AndroidUtilities.lerp(startGeometry.nameCY, endGeometry.nameCY, progress));
        canvas.scale(nameScale, nameScale);
        canvas.drawText(name, 0, name.length(), 0, centreY(namePaint, 0), namePaint);
        canvas.restore();

        final float labelX = AndroidUtilities.lerp(startGeometry.labelX, endGeometry.labelX, progress);
        final float labelCY = AndroidUtilities.lerp(startGeometry.labelCY, endGeometry.labelCY, progress);
        labelPaint.setColor(accent);
        // The tag pill is 18dp tall with 9dp radius, so its ends are fully round; its fill is the
        // accent at alpha 34.
        rect.set(labelX, labelCY - AndroidUtilities.dp(9), labelX + labelWidth, labelCY + AndroidUtilities.dp(9));
        fill.setColor(ColorUtils.setAlphaComponent(accent, 34));
        canvas.drawRoundRect(rect, AndroidUtilities.dp(9), AndroidUtilities.dp(9), fill);
        canvas.drawText(style.label, labelX + AndroidUtilities.dp(7), centreY(labelPaint, labelCY), labelPaint);
        // three vertical dots at the end of the tag
        if (style.labelDots) {
            fill.setColor(accent);
            // The dots sit 8.5dp from the tag's right end, 3.4dp apart vertically, each with a
            // radius of 1.1dp.
            float dx = labelX + labelWidth - AndroidUtilities.dp(8.5f), r = AndroidUtilities.dp(1.1f);
            for (int i = -1; i <= 1; ++i) canvas.drawCircle(dx, labelCY + i * AndroidUtilities.dp(3.4f), r, fill);
        }

        final float textX = AndroidUtilities.lerp(startGeometry.textX, endGeometry.textX, progress);
        final float textY = AndroidUtilities.lerp(startGeometry.textY, endGeometry.textY, progress);
        // the preview fades out over 0..0.6, the body fades in over 0.3..1
        final float previewEnter = range(progress, 0f, 0.6f);
        final float bodyEnter = range(progress, 0.3f, 1f);
        if (previewEnter < 1f && preview != null) {
            previewPaint.setColor(color(Theme.key_chats_message));
            previewPaint.setAlpha((int) (255 * (1f - previewEnter)));
            // The preview grows from 15dp to 16dp type while fading, matching the body's text
            // size.
            float previewScale = AndroidUtilities.lerp(1f, 16f / 15f, progress);
            canvas.save();
            canvas.translate(textX, textY);
            canvas.scale(previewScale, previewScale);
            preview.draw(canvas);
            canvas.restore();
        }
        if (body != null && bodyEnter > 0) {
            bodyPaint.setColor(title);
            bodyPaint.setAlpha((int) (255 * bodyEnter));
            // The body starts at 0.875 scale (14dp type) and grows to full size.
            float bodyScale = AndroidUtilities.lerp(0.875f, 1f, progress);
            // the body is revealed from the preview's height down to its own
            int reveal = Math.round(AndroidUtilities.lerp(preview != null ? preview.getHeight() : 0, body.getHeight(), progress) / bodyScale);
            // reveal is divided by bodyScale because the clip is applied in scaled coordinates.
            // Example: preview 57px, body 200px, progress 0.5, scale 0.9375 gives round(128.5 /
            // 0.9375) = 137.
            canvas.save();
            canvas.translate(textX, textY);
            canvas.scale(bodyScale, bodyScale);
            canvas.clipRect(0, 0, body.getWidth(), reveal);
            body.draw(canvas);
            canvas.restore();
        }

        // Pills start appearing at progress 0.35; at 0.675 they are half faded in.
        final float buttonFade = range(progress, 0.35f, 1f);
        if (buttonFade > 0) {
            for (int a = 0; a < startGeometry.inline.length; ++a) {
                lerpRect(rect, startGeometry.inline[a], endGeometry.inline[a], progress);
                // Pills are a slightly stronger accent tint on the card (alpha 38) than elsewhere
                // (26).
                drawPill(canvas, rect, ColorUtils.setAlphaComponent(accent, island ? 38 : 26), buttonFade);
                // Text is skipped until a pill is over 20dp tall, so labels do not overflow thin
                // pills early in the morph.
                if (rect.height() > AndroidUtilities.dp(20)) {
                    inlinePaint.setColor(accent);
                    inlinePaint.setAlpha((int) (buttonFade * 255));
                    // Ellipsized on every frame, because the pill width changes with progress.
                    CharSequence text = TextUtils.ellipsize(inlineTexts[a], inlinePaint, rect.width() - AndroidUtilities.dp(16), TextUtils.TruncateAt.END);
                    float width = inlinePaint.measureText(text, 0, text.length());
                    canvas.drawText(text, 0, text.length(), rect.centerX() - width / 2f, centreY(inlinePaint, rect.centerY()), inlinePaint);
                }
            }
            if (!buttonOnPhoto() && !noButton()) {
                currentButton(rect, progress);
                // Only the banner design uses the solid button colours; the other designs reuse
                // the tinted pill.
                boolean filled = style.design == 3;
                drawPill(canvas, rect, filled ? color(Theme.key_featuredStickers_addButton) : ColorUtils.setAlphaComponent(accent, island ? 38 : 26), buttonFade);
                if (rect.height() > AndroidUtilities.dp(20)) {
                    drawButtonLabel(canvas, rect.centerX() - buttonWidth / 2f, rect.centerY(), filled ? color(Theme.key_featuredStickers_buttonText) : accent, buttonFade);
                }
            }
        }

        // Drawn along the bottom pixel row, starting at the interpolated indent and running to the
        // right edge.
        if (needDivider && !island && !drawingScrim) {
            float cutExclusion = AndroidUtilities.lerp(startGeometry.dividerX, endGeometry.dividerX, progress);
            canvas.drawLine(cutExclusion, getHeight() - 1, getWidth(), getHeight() - 1, Theme.dividerPaint);
        }
    }

    // a fully rounded pill whose colour alpha is scaled by buttonFade
    private void drawPill(Canvas canvas, RectF rect, int pill, float buttonFade) {
        fill.setColor(pill);
        // Scales the colour's own alpha. Example: alpha 26 at fade 0.5 gives 13.
        fill.setAlpha((int) ((pill >>> 24) * buttonFade));
        // A radius of half the height makes both ends semicircles.
        canvas.drawRoundRect(rect, rect.height() / 2f, rect.height() / 2f, fill);
    }

    // the button text followed by the external-link icon
    private void drawButtonLabel(Canvas canvas, float x, float cluster, int color, float buttonFade) {
        buttonPaint.setColor(color);
        buttonPaint.setAlpha((int) (buttonFade * 255));
        canvas.drawText(ad.button, x, centreY(buttonPaint, cluster), buttonPaint);
        // The 16dp icon starts 4dp after the text and is centred on the same line.
        float arrowX = x + buttonPaint.measureText(ad.button) + AndroidUtilities.dp(4);
        external.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        external.setAlpha((int) (255 * buttonFade));
        external.setBounds((int) arrowX, (int) (cluster - AndroidUtilities.dp(8)), (int) arrowX + AndroidUtilities.dp(16), (int) (cluster + AndroidUtilities.dp(8)));
        // the icon is drawn four times at sub-pixel offsets to make it look bolder
        final float d = AndroidUtilities.density * .05f;
        for (int i = 0; i < 4; ++i) {
            canvas.save();
            // Offsets of ±0.05dp left, right, up and down, one per pass.
            canvas.translate(i == 0 ? -d : i == 1 ? d : 0, i == 2 ? -d : (i == 3 ? d : 0));
            external.draw(canvas);
            canvas.restore();
        }
    }

    // buttons over the photo are drawn on a blurred copy of it
    private void drawPhotoButton(Canvas canvas, float progress, int topRadius, int bottomRadius) {
        // Photo buttons fade in over progress 0.45..1.
        float alpha = range(progress, 0.45f, 1f);
        // The blurred copy is made lazily once the photo bitmap is loaded, and kept until set()
        // binds a different ad.
        if (blurred == null && image.getBitmap() != null) {
            blurred = NewsAds.blurred(image.getBitmap());
        }
        // Without a blurred copy nothing is drawn, including the button text, until the photo
        // loads.
        if (alpha <= 0 || blurred == null) return;
        currentButton(rect, progress);

        if (style.button == 2) {
            canvas.save();
            clip.rewind();
            // Eight radii, two per corner, clockwise from top-left: the top corners use the top
            // radius, the bottom corners the bottom radius.
            float[] radii = {topRadius, topRadius, topRadius, topRadius, bottomRadius, bottomRadius, bottomRadius, bottomRadius};
            clip.addRoundRect(imageRect, radii, Path.Direction.CW);
            canvas.clipPath(clip);
            // The two clips intersect, so the blur shows only inside the bar and inside the
            // photo's rounded corners.
            canvas.clipRect(rect);
            bitmapPaint.setAlpha((int) (255 * alpha));
            // Stretched over the whole photo rectangle, so the clipped part lines up with the
            // photo behind it.
            canvas.drawBitmap(blurred, null, imageRect, bitmapPaint);
            // Colour 0 with a new alpha is black at that alpha, a darkening veil reaching 85 of
            // 255.
            fill.setColor(0);
            fill.setAlpha((int) (85 * alpha));
            canvas.drawRect(rect, fill);
            canvas.restore();

            domainPaint.setTextSize(AndroidUtilities.dp(14));
            domainPaint.setColor(Color.WHITE);
            domainPaint.setAlpha((int) (204 * alpha));
            // The domain uses the space left of the button text, minus 42dp of padding; a
            // too-narrow space ellipsizes it.
            CharSequence domain = TextUtils.ellipsize(ad.domain(), domainPaint, rect.width() - buttonWidth - AndroidUtilities.dp(42), TextUtils.TruncateAt.END);
            canvas.drawText(domain, 0, domain.length(), rect.left + AndroidUtilities.dp(14), centreY(domainPaint, rect.centerY()), domainPaint);
            drawButtonLabel(canvas, rect.right - AndroidUtilities.dp(14) - buttonWidth, rect.centerY(), Color.WHITE, alpha);
        } else if (style.button == 3) {
            // The paint size is reset in each branch, because the same paint is used at 14dp for
            // style 2 and at 13dp for style 3.
            domainPaint.setTextSize(AndroidUtilities.dp(13));
            // The domain may fill the photo from a 10dp inset up to 8dp before the button, minus
            // its 24dp internal padding.
            final float domainWidth = rect.left - AndroidUtilities.dp(8) - (imageRect.left + AndroidUtilities.dp(10)) - AndroidUtilities.dp(24);
            CharSequence domain = TextUtils.ellipsize(ad.domain(), domainPaint, Math.max(0, domainWidth), TextUtils.TruncateAt.END);
            // An empty result draws no domain pill, but domainRect keeps its previous value.
            if (domain.length() > 0) {
                float width = domainPaint.measureText(domain, 0, domain.length()) + AndroidUtilities.dp(24);
                // The domain pill has the same height and vertical position as the button pill.
                domainRect.set(imageRect.left + AndroidUtilities.dp(10), rect.top, imageRect.left + AndroidUtilities.dp(10) + width, rect.bottom);
                drawIsland(canvas, domainRect, alpha);
                domainPaint.setColor(Color.WHITE);
                domainPaint.setAlpha((int) (217 * alpha));
                canvas.drawText(domain, 0, domain.length(), domainRect.left + AndroidUtilities.dp(12), centreY(domainPaint, domainRect.centerY()), domainPaint);
            }
            // Drawn after the domain pill; the text starts 16dp inside, leaving room for the icon
            // within the extra 32dp of width.
            drawIsland(canvas, rect, alpha);
            drawButtonLabel(canvas, rect.left + AndroidUtilities.dp(16), rect.centerY(), Color.WHITE, alpha);
        } else {
            drawIsland(canvas, rect, alpha);
            drawButtonLabel(canvas, rect.centerX() - buttonWidth / 2f, rect.centerY(), Color.WHITE, alpha);
        }
    }

    // a rounded patch of the blurred photo, darkened and outlined with a thin rim
    private void drawIsland(Canvas canvas, RectF pill, float alpha) {
        // Uses the same blurred-photo technique as the style-2 bar, but clipped to a pill and with
        // a lighter darkening of up to 64.
        float radius = pill.height() / 2f;
        canvas.save();
        clip.rewind();
        clip.addRoundRect(pill, radius, radius, Path.Direction.CW);
        canvas.clipPath(clip);
        bitmapPaint.setAlpha((int) (255 * alpha));
        canvas.drawBitmap(blurred, null, imageRect, bitmapPaint);
        fill.setColor(0);
        fill.setAlpha((int) (64 * alpha));
        canvas.drawRect(pill, fill);
        canvas.restore();
        // The rim is at least 1px wide, even on low-density screens.
        rimPaint.setStrokeWidth(Math.max(1, AndroidUtilities.dp(0.66f)));
        rimPaint.setColor(Color.WHITE);
        rimPaint.setAlpha((int) (77 * alpha));
        // Insetting by half the stroke keeps the rim fully inside the pill instead of straddling
        // its edge.
        float inset = rimPaint.getStrokeWidth() / 2f;
        pill.inset(inset, inset);
        canvas.drawRoundRect(pill, radius - inset, radius - inset, rimPaint);
        // Restores the caller's rectangle, which is the shared rect or domainRect.
        pill.inset(-inset, -inset);
    }

    @Override
    public void setScrimHidden(boolean hidden) {
        // The parent is invalidated rather than this view, so the list redraws.
        if (scrimHidden == hidden) return;
        scrimHidden = hidden;
        if (getParent() instanceof View) {
            ((View) getParent()).invalidate();
        }
    }

    public boolean isScrimHidden() {
        return scrimHidden;
    }

    @Override
    public void drawScrim(Canvas canvas, float alpha) {
        // draw() runs the normal drawing path; the flag is set only around it so onDraw omits the
        // divider in this copy.
        drawingScrim = true;
        draw(canvas);
        drawingScrim = false;
    }

    @Override
    public void getBounds(RectF bounds) {
        // Covers the whole view at its current size, which tracks the morph height.
        bounds.set(0, 0, getWidth(), getHeight());
    }

    /**
     * List item factory binding a news ad and its style to a FeedAdCell.
     */
    public static class Factory extends UItem.UItemFactory<FeedAdCell> {

        static { setup(new Factory()); }

        @Override
        public FeedAdCell createView(Context context, RecyclerListView listView, int currentAccount, int classGuid, Theme.ResourcesProvider resourcesProvider) {
            // The account and class guid are not needed by the cell.
            return new FeedAdCell(context, resourcesProvider);
        }

        @Override
        public void bindView(View view, UItem item, boolean divider, UniversalAdapter adapter, UniversalRecyclerView listView) {
            // Divider and host are set before set(), so the progress read and the measure in set()
            // use this row's host.
            FeedAdCell cell = (FeedAdCell) view;
            cell.needDivider = divider;
            // A list that does not implement Host leaves the cell at its last explicit progress.
            cell.setHost(listView instanceof Host ? (Host) listView : null);
            // the view is recycled, so reset its per-row state
            cell.setScrimHidden(false);
            cell.setAlpha(1f);
            cell.setCollapse(0f);
            // The item's object is the ad and object2 the style, as packed by of().
            cell.set((NewsAds.Ad) item.object, (Style) item.object2);
        }

        public static UItem of(NewsAds.Ad ad, Style style) {
            UItem item = UItem.ofFactory(Factory.class);
            item.object = ad;
            item.object2 = style;
            // A negative id derived from the ad id. Example: ad id 5 gives -1005.
            item.id = (int) -(ad.id + 1000L);
            return item;
        }

        @Override
        public boolean equals(UItem a, UItem b) {
            // Rows are the same item when their ids match, that is, the same ad id.
            return a.id == b.id;
        }

        @Override
        public boolean contentsEquals(UItem a, UItem b) {
            // Content is unchanged only for the same ad instance, an equal style and the same
            // divider flag; any difference rebinds the row.
            return a.object == b.object && Objects.equals(a.object2, b.object2) && a.hideDivider == b.hideDivider;
        }
    }
}
