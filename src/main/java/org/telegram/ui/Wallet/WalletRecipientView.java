/*
 * Shows a wallet recipient as one clickable row: an avatar, a bold name and a monospaced address
 * that animates in, with a help icon when both a user and an address are known. setRecipient is
 * the only entry point; it picks the row's look and hands the address to the inner AddressView,
 * which runs its reveal animation once the view is attached and shown. The outer onMeasure reads
 * the address width from AddressView and scales the content down uniformly when the row is too
 * narrow. Clicking the row opens a dialog whose link and copy actions run the two callbacks given
 * to the constructor.
 */
package org.telegram.ui.Wallet;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.graphics.ColorUtils;

import java.util.Arrays;
import java.util.Random;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeBind;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.CombinedDrawable;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.LinkSpanDrawable;
import org.telegram.ui.Components.ScaleStateListAnimator;

public class WalletRecipientView extends FrameLayout {

    private final AvatarDrawable addressInfoAvatarDrawable = new AvatarDrawable();
    /**
     * Inner container that holds all the row's children; onMeasure may measure it wider than this
     * view and then shrink it with scaleX/scaleY.
     */
    private final FrameLayout content;
    private final BackupImageView addressInfoImage;
    private final TextView addressInfoName;
    private final AddressView addressInfoAddress;
    private final ImageView addressInfoIcon;

    private final Theme.ResourcesProvider resourcesProvider;

    private TLRPC.User recipientUser;
    private String address;
    /**
     * Created lazily the first time an address is shown without a user, and reused after that so
     * the colour filter is bound only once.
     */
    private Drawable gramCircleDrawable;

    public WalletRecipientView(@NonNull Context context,
                               Theme.ResourcesProvider resourcesProvider,
                               Runnable onOpenRecipient,
                               Runnable onAddressCopied) {
        super(context);
        this.resourcesProvider = resourcesProvider;

        content = new FrameLayout(context);
        // Duplicating the parent state lets this container's selector background show the pressed
        // state of the outer view, which owns the click listener.
        content.setDuplicateParentStateEnabled(true);
        // Pivot at the top-left corner makes the scale set in onMeasure shrink the content towards
        // the left and top, which onLayout and getContentBottom both assume.
        content.setPivotX(0f);
        content.setPivotY(0f);
        addView(content, LayoutHelper.createFrame(-1, -1));
        ThemeBind.selectorBackground(content,
                Theme.createRadSelectorDrawable(
                        getThemedColor(Theme.key_windowBackgroundGray),
                        Theme.blendOver(getThemedColor(Theme.key_windowBackgroundGray), getThemedColor(Theme.key_listSelector)),
                        dp(32), dp(32)
                ),
                ThemeBind.of(Theme.key_windowBackgroundGray),
                ThemeBind.blendOver(Theme.key_windowBackgroundGray, Theme.key_listSelector),
                resourcesProvider
        );
        ScaleStateListAnimator.apply(this, 0.02f, 1.2f);

        addressInfoImage = new BackupImageView(context);
        addressInfoImage.setRoundRadius(dp(18));
        content.addView(addressInfoImage, LayoutHelper.createFrame(34, 34, Gravity.LEFT | Gravity.CENTER_VERTICAL, 15, 0, 0, 0));

        addressInfoName = new TextView(context);
        addressInfoName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        ThemeBind.textColor(addressInfoName, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
        addressInfoName.setSingleLine();
        addressInfoName.setEllipsize(TextUtils.TruncateAt.END);
        addressInfoName.setTypeface(AndroidUtilities.bold());
        content.addView(addressInfoName, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP, 60, 7, 52, 0));

        addressInfoAddress = new AddressView(context);
        content.addView(addressInfoAddress, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP, 60, 26, 52, 0));

        addressInfoIcon = new ImageView(context);
        addressInfoIcon.setImageResource(R.drawable.msg2_help);
        ThemeBind.colorFilter(addressInfoIcon, Theme.key_windowBackgroundWhiteGrayText6, resourcesProvider, PorterDuff.Mode.SRC_IN);
        addressInfoIcon.setScaleType(ImageView.ScaleType.CENTER);
        addressInfoIcon.setScaleX(0.9f);
        addressInfoIcon.setScaleY(0.9f);
        content.addView(addressInfoIcon, LayoutHelper.createFrame(24, 24, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, 14, 0));

        // The dialog opens only when both an address and a user are set, the same case in which
        // setRecipient shows the help icon.
        setOnClickListener(v -> {
            if (TextUtils.isEmpty(address)) {
                return;
            }

            if (recipientUser == null) {
                return;
            }

            // One-element array so the lambdas below can reach the dialog, which is only created
            // at the end of this listener; they run on later clicks, after dialog[0] has been
            // assigned.
            final AlertDialog[] dialog = new AlertDialog[1];
            LinearLayout layout = new LinearLayout(getContext());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(dp(18), 0, dp(18), 0);
            if (recipientUser != null) {
                String name = UserObject.getForcedFirstName(recipientUser);
                LinearLayout top = new LinearLayout(getContext());
                top.setOrientation(LinearLayout.HORIZONTAL);
                top.setPadding(dp(4), 0, dp(4), 0);
                BackupImageView topImageView = new BackupImageView(getContext());
                topImageView.setRoundRadius(dp(15));
                AvatarDrawable topAvatarDrawable = new AvatarDrawable();
                topAvatarDrawable.setInfo(recipientUser);
                topImageView.setForUserOrChat(recipientUser, topAvatarDrawable);
                top.addView(topImageView, LayoutHelper.createLinear(30, 30, Gravity.CENTER_VERTICAL));
                TextView title = new TextView(getContext());
                ThemeBind.textColor(title, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
                title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                title.setText(LocaleController.formatString(R.string.WalletUserWallet, name));
                title.setTypeface(AndroidUtilities.bold());
                title.setPadding(dp(4), 0, dp(4), 0);
                top.addView(title, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL, 9, 0, 0, 0));
                layout.addView(top, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.FILL_HORIZONTAL));

                LinkSpanDrawable.LinksTextView description = new LinkSpanDrawable.LinksTextView(getContext());
                ThemeBind.textColor(description, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
                ThemeBind.linkTextColor(description, Theme.key_chat_messageLinkIn, resourcesProvider);
                description.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                description.setPadding(dp(4), 0, dp(4), 0);
                // The tagged part of the localized string becomes a link that closes the dialog
                // before asking the host to open the recipient.
                description.setText(AndroidUtilities.replaceSingleTag(
                        LocaleController.formatString(R.string.WalletAddressLinkedToUser, UserObject.getUserName(recipientUser)),
                        () -> {
                            dialog[0].dismiss();
                            onOpenRecipient.run();
                        }
                ));
                layout.addView(description, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 14, 0, 0));
            }

            FrameLayout addressView = new FrameLayout(getContext());
            addressView.setPadding(dp(4), 0, dp(4), 0);

            TextView addressText = new TextView(getContext());
            addressText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            ThemeBind.textColor(addressText, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
            // The address is shown in two lines and in the same monospaced font that AddressView
            // uses.
            addressText.setText(WalletImportFragment.formatAddressTwoLines(address));
            addressText.setPadding(dp(10), dp(12), dp(10), dp(12));
            addressText.setTypeface(AndroidUtilities.getTypeface("fonts/rmono.ttf"));
            ThemeBind.selectorBackground(addressText,
                    Theme.createRadSelectorDrawable(
                            getThemedColor(Theme.key_windowBackgroundGray),
                            Theme.blendOver(getThemedColor(Theme.key_windowBackgroundGray), getThemedColor(Theme.key_listSelector)),
                            10,
                            10
                    ),
                    ThemeBind.of(Theme.key_windowBackgroundGray),
                    ThemeBind.blendOver(Theme.key_windowBackgroundGray, Theme.key_listSelector),
                    resourcesProvider
            );
            addressText.setGravity(Gravity.CENTER);
            addressView.addView(addressText, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.FILL_HORIZONTAL, 0, 0, 0, 0));
            layout.addView(addressView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 14, 0, 0));
            ScaleStateListAnimator.apply(addressText, 0.02f, 1.2f);

            // Tapping the address closes the dialog, copies the full address to the clipboard and
            // then notifies the host through onAddressCopied.
            addressText.setOnClickListener(w -> {
                dialog[0].dismiss();
                AndroidUtilities.addToClipboard(address);
                onAddressCopied.run();
            });

            // The positive button has no listener and only closes the dialog.
            dialog[0] = new AlertDialog.Builder(getContext(), resourcesProvider)
                    .setView(layout)
                    .setPositiveButton(LocaleController.getString(R.string.OK), null)
                    .show();
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        LayoutParams addressInfoAddressLayoutParams = (LayoutParams) addressInfoAddress.getLayoutParams();
        // Width the content needs: the address's drawn width plus its horizontal margins, plus 1
        // px so that rounding up the text width never clips the last character.
        final int contentWidth = (int) Math.ceil(addressInfoAddress.getAddressWidth()) + 1 + addressInfoAddressLayoutParams.leftMargin + addressInfoAddressLayoutParams.rightMargin;
        // The view asks for the larger of its normal width and the needed width, but resolveSize
        // can still cap it at an AT_MOST or EXACTLY limit.
        setMeasuredDimension(resolveSize(Math.max(getMeasuredWidth(), contentWidth), widthMeasureSpec), getMeasuredHeight());
        // Scale is at most 1. Example: if the row ends up 300 px wide and the content needs 360
        // px, scale is 300/360 ≈ 0.83; if the content fits, scale is 1.
        final float scale = (float) getMeasuredWidth() / Math.max(getMeasuredWidth(), contentWidth);
        // The content is always laid out at its full needed width, so the address never wraps or
        // clips, and the scale below then fits it into the measured width.
        content.measure(
                MeasureSpec.makeMeasureSpec(Math.max(getMeasuredWidth(), contentWidth), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY)
        );
        content.setScaleX(scale);
        content.setScaleY(scale);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Centres the content vertically by its scaled height, because with pivotY at 0 the scale
        // shrinks it towards its top edge.
        int contentTop = Math.round((getMeasuredHeight() - content.getMeasuredHeight() * content.getScaleY()) / 2f);
        content.layout(0, contentTop, content.getMeasuredWidth(), contentTop + content.getMeasuredHeight());
    }

    public float getContentBottom() {
        // Bottom edge of the content as it is drawn after scaling around its pivot; with pivotY at
        // 0 this is y + height × scaleY.
        return content.getY() + content.getPivotY() + (content.getHeight() - content.getPivotY()) * content.getScaleY();
    }


    private int getThemedColor(int key) {
        return Theme.getColor(key, resourcesProvider);
    }

    /**
     * Three states: a known user (avatar and name, address optional), an address with no user
     * (wallet icon and generic title, not clickable), or neither, in which case the row is hidden.
     */
    public void setRecipient(TLRPC.User user, String address) {
        // A null user counts as id 0, so moving between no user and a user, or between two users,
        // counts as a change and forces AddressView to replay its reveal.
        boolean recipientChanged = (recipientUser == null ? 0 : recipientUser.id) != (user == null ? 0 : user.id);

        this.recipientUser = user;
        this.address = address;

        // Default clickability, which each branch below then overrides.
        setClickable(!TextUtils.isEmpty(address));
        if (recipientUser != null) {
            setClickable(true);
            setVisibility(VISIBLE);
            addressInfoAvatarDrawable.setInfo(recipientUser);
            addressInfoImage.setForUserOrChat(recipientUser, addressInfoAvatarDrawable);
            addressInfoName.setText(UserObject.getUserName(recipientUser));
            if (!TextUtils.isEmpty(address)) {
                addressInfoAddress.setAddress(address, recipientChanged);
                // The help icon appears only when a click would open the dialog, that is when both
                // a user and an address are present.
                addressInfoIcon.setVisibility(VISIBLE);
            } else {
                addressInfoAddress.setAddress(null, recipientChanged);
                addressInfoIcon.setVisibility(GONE);
            }
        } else if (!TextUtils.isEmpty(address)) {
            setClickable(false);
            setVisibility(VISIBLE);
            if (gramCircleDrawable == null) {
                gramCircleDrawable = Theme.createCircleDrawable(dp(34), 0xFFFFFFFF);
                ThemeBind.drawableColorFilter(addressInfoImage, gramCircleDrawable, Theme.key_featuredStickers_addButton, resourcesProvider, PorterDuff.Mode.SRC_IN);
            }
            // The wallet glyph is layered on top of the coloured circle; mutate keeps changes to
            // this copy from reaching other users of the same drawable resource.
            addressInfoImage.setImageDrawable(new CombinedDrawable(
                    gramCircleDrawable,
                    getContext().getResources().getDrawable(R.drawable.menu_gram_24).mutate()
            ));
            addressInfoName.setText(LocaleController.getString(R.string.WalletGramWalletAddress));
            addressInfoAddress.setAddress(address, recipientChanged);
            addressInfoIcon.setVisibility(GONE);
        } else {
            setClickable(false);
            setVisibility(GONE);
            // animate is true, so the reset happens even if AddressView already holds no value.
            addressInfoAddress.setAddress(null, true);
        }
    }

    /**
     * Draws an address of up to 48 characters as two lines of six groups of four, with a
     * one-character gap between groups. While no address is set it draws grey placeholder bars;
     * once set, each character drops in from above with a damped bounce, cycling random symbols
     * before it settles.
     */
    private class AddressView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Width of one monospaced character; every x position and the measured width are multiples
         * of it.
         */
        private final float characterWidth;
        private final Paint.FontMetrics metrics;
        private final float baseline;
        private final float lineHeight;
        private final float textHeight;
        private String value;
        /**
         * Time in milliseconds since the reveal began; onDraw derives each character's state from
         * it alone, so setting it to the full duration shows the finished address.
         */
        private float elapsed;
        private ValueAnimator animator;
        /**
         * Set when a new address is waiting for the view to be attached and shown before its
         * animation starts.
         */
        private boolean pendingReveal;
        /**
         * Reused one-character buffer so onDraw does not create a String for each glyph.
         */
        private final char[] symbol = new char[1];
        private final Random random = new Random();
        /**
         * Per character, the symbol-change step at which its shade was last picked (-1 means
         * never); it keeps a random shade steady between frames that fall in the same 50 ms step.
         */
        private final int[] shadeSteps = new int[48];
        private final float[] shades = new float[48];

        private static final String MATRIX_SYMBOLS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
        private static final int LAND_DURATION = 560;
        /**
         * Delay in milliseconds between neighbouring character columns, the group gaps included.
         */
        private static final int COLUMN_DELAY = 18;
        private static final int SYMBOL_CHANGE_INTERVAL = 50;

        AddressView(Context context) {
            super(context);
            paint.setTypeface(AndroidUtilities.getTypeface("fonts/rmono.ttf"));
            paint.setTextSize(dp(12));
            characterWidth = paint.measureText("U");
            metrics = paint.getFontMetrics();
            baseline = -metrics.top;
            lineHeight = metrics.descent - metrics.ascent;
            // Height of two text lines: the full height of the first plus one ascent-to-descent
            // line for the second.
            textHeight = metrics.bottom - metrics.top + lineHeight;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            // Until an address is set, accessibility services read this view as loading.
            setContentDescription(LocaleController.getString(R.string.Loading));
        }

        void setAddress(String address, boolean animate) {
            // An empty address is treated as null, so it shows placeholder bars instead of an
            // empty reveal.
            address = TextUtils.isEmpty(address) ? null : address;
            // The same address without animate is a no-op; when animate is true the reveal
            // restarts even for an unchanged value.
            if (!animate && TextUtils.equals(value, address)) {
                return;
            }
            stopAnimator();
            value = address;
            elapsed = 0;
            Arrays.fill(shadeSteps, -1);
            pendingReveal = value != null;
            setContentDescription(value == null ? LocaleController.getString(R.string.Loading) : value);
            // A new address length changes getAddressWidth, which both this view and the outer
            // onMeasure use.
            requestLayout();
            startReveal();
            invalidate();
        }

        float getAddressWidth() {
            final int characters = value == null ? 24 : Math.min(24, value.length());
            // Character count, capped at one line of 24, plus one gap after each full group of
            // four except the last. Example: 24 characters give 24 + 23/4 = 29 widths; 6
            // characters give 6 + 1 = 7.
            return characterWidth * (characters + Math.max(0, (characters - 1) / 4));
        }

        private void startReveal() {
            // The reveal waits until the view is both attached and shown; onAttachedToWindow and
            // onVisibilityChanged call this again, and pendingReveal stays set until then.
            if (!pendingReveal || !isAttachedToWindow() || !isShown()) {
                return;
            }
            pendingReveal = false;
            final int duration = getRevealDuration();
            // When system animations are turned off (API 26+), the address is drawn in its final
            // state at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ValueAnimator.areAnimatorsEnabled()) {
                elapsed = duration;
                invalidate();
                return;
            }
            animator = ValueAnimator.ofFloat(0f, duration);
            animator.setDuration(duration);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(a -> {
                elapsed = (float) a.getAnimatedValue();
                invalidate();
            });
            animator.start();
        }

        private int getRevealDuration() {
            // Only first-line columns count, because the second line reuses the same column
            // delays. Example: a 48-character address gives lastColumn 23, so 560 + (23 + 5) × 18
            // = 1064 ms.
            final int lastColumn = Math.max(0, Math.min(24, value.length()) - 1);
            return LAND_DURATION + (lastColumn + lastColumn / 4) * COLUMN_DELAY;
        }

        private void stopAnimator() {
            if (animator != null) {
                animator.cancel();
                animator = null;
            }
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            startReveal();
        }

        @Override
        protected void onDetachedFromWindow() {
            stopAnimator();
            // A reveal that has started jumps to its end, so reattaching shows the finished
            // address instead of a half-drawn frame; a reveal still pending starts when the view
            // is attached again.
            if (value != null && !pendingReveal) elapsed = getRevealDuration();
            super.onDetachedFromWindow();
        }

        @Override
        protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
            super.onVisibilityChanged(changedView, visibility);
            // isShown also covers hidden ancestors, so hiding the outer row stops an animation
            // that is running here.
            if (isShown()) {
                startReveal();
            } else if (animator != null) {
                stopAnimator();
                // Jumps to the final frame so the address is fully drawn when it becomes visible
                // again.
                elapsed = value == null ? 0 : getRevealDuration();
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(
                    resolveSize((int) Math.ceil(getAddressWidth()), widthMeasureSpec),
                    resolveSize((int) Math.ceil(textHeight), heightMeasureSpec)
            );
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            final int grayColor = getThemedColor(Theme.key_windowBackgroundWhiteGrayText6);
            final int blackColor = getThemedColor(Theme.key_windowBackgroundWhiteBlackText);
            // With no address, 48 placeholder positions are drawn, which gives twelve bars.
            final int visibleCharacters = value == null ? 48 : Math.min(48, value.length());
            final int groups = (visibleCharacters + 3) / 4;
            for (int group = 0; group < groups; group++) {
                final int firstIndex = group * 4;
                // Groups 0 to 5 form the first line and groups 6 to 11 the second.
                final int lineIndex = firstIndex / 24;
                // Column in characters: each group takes four characters plus a one-character gap,
                // so group 2 starts at 10.
                final float x = characterWidth * (group % 6 * 5);
                final float y = baseline + lineIndex * lineHeight;
                final float groupElapsed = elapsed - (group % 6) * 5 * COLUMN_DELAY;
                // A group's placeholder bar fades out over 180 ms, starting when its first column
                // begins to reveal; without an address it stays fully visible.
                final float groupLoading = value == null ? 1f : 1f - clamp(groupElapsed / 180f);
                if (groupLoading > 0f) {
                    paint.setColor(grayColor);
                    paint.setAlpha(Math.round(paint.getAlpha() * 0.22f * groupLoading));
                    // Centres the 4 px bar on the middle of the text between ascent and descent.
                    final float loadingY = y + (metrics.ascent + metrics.descent) / 2f;
                    canvas.drawRoundRect(
                            x,
                            loadingY - dp(2),
                            x + characterWidth * Math.min(4, visibleCharacters - firstIndex),
                            loadingY + dp(2),
                            dp(2),
                            dp(2),
                            paint
                    );
                }
                if (value == null) continue;
                for (int offset = 0; offset < 4 && firstIndex + offset < visibleCharacters; offset++) {
                    final int index = firstIndex + offset;
                    // Position along the line, gap columns included, so the second line repeats
                    // the first line's timing.
                    final int order = (group % 6) * 5 + offset;
                    final float time = elapsed - order * COLUMN_DELAY;
                    if (time <= 0f) continue;
                    final float progress = clamp(time / LAND_DURATION);
                    // Damped cosine offset: 1 at the start, so the glyph begins 24 dp above its
                    // baseline, then falling through zero and overshooting below. Example: at
                    // progress 0.1 it is e^-0.8 × cos 1.2 ≈ 0.16, about 4 dp above.
                    final float shake = progress >= 1f ? 0f : (float) (Math.exp(-8f * progress) * Math.cos(12f * progress));
                    // Steps once every 50 ms; each step chooses a new placeholder symbol and a new
                    // shade.
                    final int shuffle = (int) (time / SYMBOL_CHANGE_INTERVAL);
                    final boolean loading = time < 260f;
                    // For the first 260 ms of each character a deterministic placeholder symbol is
                    // shown, after which the real character takes its place.
                    symbol[0] = loading
                            ? MATRIX_SYMBOLS.charAt((index * 17 + shuffle * 13) % MATRIX_SYMBOLS.length())
                            : value.charAt(index);
                    if (loading && shadeSteps[index] != shuffle) {
                        shadeSteps[index] = shuffle;
                        shades[index] = random.nextFloat();
                    }
                    // Once settled, groups alternate grey and black; adding lineIndex shifts the
                    // pattern on the second line, so group 6 starts it black.
                    paint.setColor(loading
                            ? ColorUtils.blendARGB(grayColor, blackColor, shades[index])
                            : ((group + lineIndex) & 1) == 0 ? grayColor : blackColor);
                    // Each glyph fades in over its first 100 ms.
                    paint.setAlpha(Math.round(paint.getAlpha() * clamp(time / 100f)));
                    final int clipSave = canvas.save();
                    final float separatorY = baseline + metrics.descent + dp(1);
                    // Glyphs on each line are clipped at a separator just below the first line's
                    // descent, so a glyph that is still dropping in or overshooting never draws
                    // over the other line.
                    canvas.clipRect(0f, lineIndex == 0 ? 0f : separatorY, getWidth(), lineIndex == 0 ? separatorY : getHeight());
                    canvas.drawText(symbol, 0, 1, x + characterWidth * offset, y - dp(24) * shake, paint);
                    canvas.restoreToCount(clipSave);
                }
            }
        }

        private float clamp(float value) {
            return Math.max(0f, Math.min(1f, value));
        }
    }

}
