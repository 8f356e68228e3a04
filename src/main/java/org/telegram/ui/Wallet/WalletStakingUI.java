/*
 * Builds the wallet's staking screens: number formatters for APR and amounts, an intro bottom
 * sheet, a sheet showing the current stake, and a Card view for the wallet list. Amounts are longs
 * in the smallest unit, with 10^9 per whole unit, as the BigDecimal scale of 9 shows. Both sheets
 * read the account's staking info from GramWalletStaking. showPosition shows nothing when that
 * info is null, while showIntro falls back to a 0 APR. Card.set fills the card from the info and
 * the balance, and uses maxStake, yearly and formatEstimate to build its stake-more footer.
 */
package org.telegram.ui.Wallet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeBind;
import org.telegram.ui.Components.ColoredImageSpan;
import org.telegram.ui.Components.ForegroundColorSpanThemable;
import org.telegram.ui.Components.IconBackgroundColors;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.LinkSpanDrawable;
import org.telegram.ui.Components.TableView;
import org.telegram.ui.Stars.StarGiftSheet;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;

public class WalletStakingUI {

    /**
     * Built lazily on first use and then reused by every caller. Both use US symbols, so the
     * decimal separator is a dot and the grouping separator a comma whatever the device locale.
     */
    private static DecimalFormat aprFormat, groupedFormat;

    /**
     * Takes the APR as a fraction and clamps negatives to 0 before scaling to percent. The pattern
     * keeps at most one decimal and drops a trailing zero, so 0.05 gives "5%" and 0.123 gives
     * "12.3%".
     */
    public static String formatApr(double apr) {
        if (aprFormat == null) {
            aprFormat = new DecimalFormat("0.#", new DecimalFormatSymbols(Locale.US));
            aprFormat.setRoundingMode(RoundingMode.HALF_UP);
        }
        return aprFormat.format(Math.max(0.0, apr) * 100.0) + "%";
    }

    /**
     * Returns staked times apr, rounded half-up to a whole amount. It returns 0 for a non-positive
     * stake, a non-positive APR or an infinite APR; the negated comparison also rejects NaN.
     * BigDecimal keeps large stakes exact. For example, 10_000_000_000 at 0.05 gives 500_000_000.
     */
    public static long yearly(long staked, double apr) {
        if (staked <= 0 || !(apr > 0) || Double.isInfinite(apr)) {
            return 0;
        }
        return BigDecimal.valueOf(staked)
            .multiply(BigDecimal.valueOf(apr))
            .setScale(0, RoundingMode.HALF_UP)
            .longValue();
    }

    /**
     * Values of at least one whole unit are rounded half-up to whole units and grouped with commas
     * before the unit is added, so 1_500_000_000 shows as "2". Smaller values go to the long
     * overload unchanged, which keeps their fractional digits visible.
     */
    public static CharSequence formatEstimate(long nanograms) {
        if (nanograms >= 1000000000L) {
            return GramWallet.formatGramsWithUnit(LocaleController.formatNumber(
                    BigDecimal.valueOf(nanograms, 9).setScale(0, RoundingMode.HALF_UP).longValue(), ','));
        }
        return GramWallet.formatGramsWithUnit(nanograms);
    }

    /**
     * A non-positive time shows the "soon" text. Any positive value is raised to at least 60
     * before it goes to the TTL formatter, so 30 is shown the same as 60.
     */
    public static String formatIn(int nextActionTime) {
        if (nextActionTime <= 0) {
            return LocaleController.getString(R.string.WalletStakingSoon);
        }
        return LocaleController.formatString(R.string.WalletStakingInTime, LocaleController.formatTTLString(Math.max(60, nextActionTime)));
    }

    /**
     * Subtracts a fixed reserve of 1_060_000_000 from the balance and floors the result at 0. For
     * example, a balance of 5_000_000_000 allows 3_940_000_000, and any balance at or below the
     * reserve allows 0.
     */
    public static long maxStake(long balance) {
        return Math.max(0, balance - 1000000000L - 60000000L);
    }

    /**
     * Shows up to two decimals truncated toward zero, with thousands grouping. For example,
     * 1_234_567_890_000 becomes 1234.56789 and prints as "1,234.56".
     */
    public static String formatGrouped(long nanograms) {
        if (groupedFormat == null) {
            groupedFormat = new DecimalFormat("#,##0.##", new DecimalFormatSymbols(Locale.US));
            groupedFormat.setRoundingMode(RoundingMode.DOWN);
        }
        return groupedFormat.format(BigDecimal.valueOf(nanograms, 9));
    }

    /**
     * The "G" at index 0 is a placeholder that the icon span draws over. The trailing space
     * separates it from the amount. The colored flag picks the drawable and whether the span tints
     * it.
     */
    public static CharSequence gramAmount(CharSequence amount, boolean colored) {
        final SpannableStringBuilder s = new SpannableStringBuilder("G ");
        final ColoredImageSpan span = new ColoredImageSpan(colored ? R.drawable.mini_gram_16 : R.drawable.wallet_gram_small, 2);
        span.recolorDrawable = colored;
        span.setSize(AndroidUtilities.dp(16));
        s.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.append(amount);
        return s;
    }

    /**
     * Dismisses the sheet before running onStake, so the callback can open another sheet. With a
     * null onStake the button reads "Understood" and only closes the sheet.
     */
    public static void showIntro(Context context, int currentAccount, Theme.ResourcesProvider resourcesProvider, Runnable onStake) {
        final BottomSheet sheet = new BottomSheet(context, false, resourcesProvider);
        sheet.fixNavigationBar();

        final var info = GramWalletStaking.getInstance(currentAccount).getInfo();
        // Info may not be loaded yet; the APR text then reads "0%".
        final String apr = formatApr(info != null ? info.apr : 0.0);

        final LinearLayout layout = sheetLayout(context, R.string.WalletStakingTitle, resourcesProvider);
        layout.addView(featureRow(context, R.drawable.outline_gram_24,
            LocaleController.getString(R.string.WalletStakingIntroEarn),
            LocaleController.formatString(R.string.WalletStakingIntroEarnInfo, apr), resourcesProvider),
            LayoutHelper.createLinear(-1, -2, 16, 0, 16, 18));
        layout.addView(featureRow(context, R.drawable.menu_feature_withdrawals,
            LocaleController.getString(R.string.WalletStakingIntroWithdraw),
            LocaleController.getString(R.string.WalletStakingIntroWithdrawInfo), resourcesProvider),
            LayoutHelper.createLinear(-1, -2, 16, 0, 16, 8));

        final ButtonWithCounterView button = new ButtonWithCounterView(context, resourcesProvider).setRound();
        button.setText(onStake != null
            ? LocaleController.getString(R.string.WalletStakingIntroButton)
            : StarGiftSheet.replaceUnderstood(LocaleController.getString(R.string.Understood)), false);
        button.setOnClickListener(v -> {
            sheet.dismiss();
            if (onStake != null) {
                onStake.run();
            }
        });
        layout.addView(button, LayoutHelper.createLinear(-1, 48, Gravity.FILL_HORIZONTAL | Gravity.TOP, 8, 24, 8, 12));

        sheet.setCustomView(layout);
        sheet.show();
    }

    /**
     * Does nothing when staking info is unavailable. onUnstake and onStakeMore are run without
     * null checks, so callers must pass them whenever the buttons can appear (not halted;
     * stake-more also needs open deposits).
     */
    public static void showPosition(Context context, int currentAccount, Theme.ResourcesProvider resourcesProvider,
                                    Runnable onUnstake, Runnable onStakeMore) {
        final var info = GramWalletStaking.getInstance(currentAccount).getInfo();
        if (info == null) return;

        final BottomSheet sheet = new BottomSheet(context, false, resourcesProvider);
        sheet.fixNavigationBar();

        // The FrameLayout root lets the close button, added last, sit over the top-left corner of
        // the content.
        final FrameLayout root = new FrameLayout(context);
        final LinearLayout layout = sheetLayout(context, R.string.WalletStakingYourStake, resourcesProvider);
        root.addView(layout, LayoutHelper.createFrame(-1, -2));

        final TableView table = new TableView(context, resourcesProvider);
        // Copied into a builder so the fiat suffix can be appended. The gray span starts at the
        // old length, so it covers the space, the "≈" and the fiat value but not the amount.
        final SpannableStringBuilder staked = new SpannableStringBuilder(gramAmount(formatGrouped(info.staked), false));
        final CharSequence fiat = GramWallet.getInstance(currentAccount).formatCurrency(info.staked);
        if (!TextUtils.isEmpty(fiat)) {
            final int start = staked.length();
            staked.append(" ").append("≈").append(fiat);
            staked.setSpan(new ForegroundColorSpanThemable(Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider),
                start, staked.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        table.addRow(LocaleController.getString(R.string.WalletStakingRowStaked), staked);
        table.addRow(LocaleController.getString(R.string.WalletStakingRowRate),
            LocaleController.formatString(R.string.WalletStakingRatePerYear, formatApr(info.apr)));
        layout.addView(table, LayoutHelper.createLinear(-1, -2, 8, 0, 8, 0));

        // Halted takes priority; the deposits-closed note shows only while staking is still
        // running.
        String notice = null;
        if (info.halted) {
            notice = LocaleController.getString(R.string.WalletStakingHalted);
        } else if (info.deposits_closed) {
            notice = LocaleController.getString(R.string.WalletStakingDepositsClosed);
        }
        if (notice != null) {
            final TextView noteView = new TextView(context);
            noteView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f);
            noteView.setGravity(Gravity.CENTER);
            ThemeBind.textColor(noteView, Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider);
            noteView.setText(notice);
            layout.addView(noteView, LayoutHelper.createLinear(-1, -2, 16, 14, 16, 0));
        }

        // Both buttons are dismissed before their callbacks run. The unstake button has a 5dp
        // right margin only when stake-more follows with its own 5dp left margin, giving a 10dp
        // gap between two equal-weight halves. When alone, it fills the row.
        if (!info.halted) {
            final LinearLayout buttons = new LinearLayout(context);
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            layout.addView(buttons, LayoutHelper.createLinear(-1, 48, 8, 24, 8, 12));

            final ButtonWithCounterView unstake = new ButtonWithCounterView(context, resourcesProvider).setRound();
            unstake.setColor(Theme.getColor(Theme.key_color_red, resourcesProvider));
            // The sign is drawn in the same red as the button.
            unstake.setText(withSign(false, LocaleController.getString(R.string.WalletStakingUnstake),
                Theme.getColor(Theme.key_color_red, resourcesProvider)), false);
            unstake.setOnClickListener(v -> {
                sheet.dismiss();
                onUnstake.run();
            });
            buttons.addView(unstake, LayoutHelper.createLinear(0, 48, 1f, 0, 0, info.deposits_closed ? 0 : 5, 0));

            if (!info.deposits_closed) {
                final ButtonWithCounterView more = new ButtonWithCounterView(context, resourcesProvider).setRound();
                more.setText(withSign(true, LocaleController.getString(R.string.WalletStakingStakeMore),
                    Theme.getColor(Theme.key_featuredStickers_addButton, resourcesProvider)), false);
                more.setOnClickListener(v -> {
                    sheet.dismiss();
                    onStakeMore.run();
                });
                buttons.addView(more, LayoutHelper.createLinear(0, 48, 1f, 5, 0, 0, 0));
            }
        } else {
            // With no button row, this padding keeps a 16dp gap below the last view.
            layout.setPadding(layout.getPaddingLeft(), layout.getPaddingTop(), layout.getPaddingRight(), AndroidUtilities.dp(16));
        }

        final ImageView close = new ImageView(context);
        close.setScaleType(ImageView.ScaleType.CENTER);
        close.setImageResource(R.drawable.ic_close_white);
        ThemeBind.colorFilter(close, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider, PorterDuff.Mode.SRC_IN);
        // The selector is rebuilt from key_listSelector when the theme changes, so the ripple
        // color follows the theme.
        ThemeBind.selectorBackground(close, Theme.createSelectorDrawable(
            Theme.getColor(Theme.key_listSelector, resourcesProvider), 1), null, ThemeBind.of(Theme.key_listSelector), resourcesProvider);
        close.setContentDescription(LocaleController.getString(R.string.Close));
        close.setOnClickListener(v -> sheet.dismiss());
        root.addView(close, LayoutHelper.createFrame(40, 40, Gravity.LEFT | Gravity.TOP, 8, 0, 0, 0));

        sheet.setCustomView(root);
        sheet.show();
    }

    /**
     * Returns a vertical layout with 8dp side padding, a 110dp diamond and a bold title. Callers
     * append their own rows below. It has no bottom padding; showPosition adds some in the halted
     * case.
     */
    private static LinearLayout sheetLayout(Context context, int titleRes, Theme.ResourcesProvider resourcesProvider) {
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(AndroidUtilities.dp(8), 0, AndroidUtilities.dp(8), 0);

        final WalletDiamondView diamond = new WalletDiamondView(context, 110);
        layout.addView(diamond, LayoutHelper.createLinear(110, 110, Gravity.CENTER_HORIZONTAL, 0, 16, 0, 8));

        final TextView title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24f);
        title.setTypeface(AndroidUtilities.bold());
        ThemeBind.textColor(title, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
        title.setText(LocaleController.getString(titleRes));
        layout.addView(title, LayoutHelper.createLinear(-1, -2, 8, 0, 8, 24));
        return layout;
    }

    /**
     * The "S" placeholder is covered by a SignDrawable span. Its 23.67dp width is wider than the
     * 18dp icon, which leaves a gap before the label. Recoloring is off, so the white disc and the
     * colored sign keep their own colors instead of taking the text color.
     */
    private static CharSequence withSign(boolean plus, CharSequence text, int buttonColor) {
        final SpannableStringBuilder s = new SpannableStringBuilder("S");
        final ColoredImageSpan span = new ColoredImageSpan(new SignDrawable(plus, buttonColor), 2);
        span.recolorDrawable = false;
        span.setSize(AndroidUtilities.dp(SignDrawable.SIZE));
        span.setWidth(AndroidUtilities.dp(23.67f));
        s.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.append(text);
        return s;
    }

    /**
     * The 28dp icon is offset 2dp down to line up with the header text. The text column starts at
     * 44dp, which leaves 16dp between icon and text.
     */
    private static View featureRow(Context context, int icon, CharSequence header, CharSequence text, Theme.ResourcesProvider resourcesProvider) {
        final FrameLayout row = new FrameLayout(context);

        final ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setImageResource(icon);
        ThemeBind.colorFilter(imageView, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider, PorterDuff.Mode.SRC_IN);
        row.addView(imageView, LayoutHelper.createFrame(28, 28, Gravity.LEFT | Gravity.TOP, 0, 2, 0, 0));

        final LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        row.addView(texts, LayoutHelper.createFrame(-1, -2, Gravity.FILL_HORIZONTAL | Gravity.TOP, 44, 0, 0, 0));

        final TextView headerView = new TextView(context);
        headerView.setTypeface(AndroidUtilities.bold());
        headerView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f);
        ThemeBind.textColor(headerView, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
        headerView.setText(header);
        texts.addView(headerView, LayoutHelper.createLinear(-1, -2, 0, 0, 0, 2));

        final TextView textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
        ThemeBind.textColor(textView, Theme.key_windowBackgroundWhiteGrayText, resourcesProvider);
        textView.setText(text);
        texts.addView(textView, LayoutHelper.createLinear(-1, -2));
        return row;
    }

    /**
     * Draws a white-tinted icon centered on a circle filled with the green gradient, top to
     * bottom. The circle's size is dp(size), so callers should give the view the same size.
     */
    public static ImageView growthIcon(Context context, int size) {
        final ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setImageResource(R.drawable.filled_gram_earnings);
        imageView.setColorFilter(Color.WHITE);
        imageView.setBackground(Theme.createCircleDrawable(AndroidUtilities.dp(size),
            IconBackgroundColors.GREEN.top, IconBackgroundColors.GREEN.bottom));
        return imageView;
    }

    /**
     * Draws a white disc with a horizontal bar in signColor, plus a vertical bar when plus is set.
     * It is used as an inline icon inside button text.
     */
    private static class SignDrawable extends Drawable {
        static final int SIZE = 18;

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final boolean plus;
        private final int signColor;

        SignDrawable(boolean plus, int signColor) {
            this.plus = plus;
            this.signColor = signColor;
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            final Rect r = getBounds();
            final float cx = r.exactCenterX(), cy = r.exactCenterY();
            // The smaller side sets the radius, so the disc stays round in non-square bounds.
            final float radius = Math.min(r.width(), r.height()) / 2f;

            paint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, radius, paint);

            paint.setColor(signColor);
            // arm is the half-length and thickness the half-height of each bar. With a radius of
            // 10px, the bar spans about 11.86px by 2.97px, and the corner radius equals the
            // half-thickness, which fully rounds the ends.
            final float arm = radius * 0.5927778f;
            final float thickness = radius * 0.14833334f;
            canvas.drawRoundRect(cx - arm, cy - thickness, cx + arm, cy + thickness, thickness, thickness, paint);
            if (plus) {
                canvas.drawRoundRect(cx - thickness, cy - arm, cx + thickness, cy + arm, thickness, thickness, paint);
            }
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {}

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        /**
         * Matches the span size set in withSign, so the drawable fills its span height.
         */
        @Override
        public int getIntrinsicWidth() {
            return AndroidUtilities.dp(SIZE);
        }

        @Override
        public int getIntrinsicHeight() {
            return AndroidUtilities.dp(SIZE);
        }
    }

    /**
     * A list card with an icon, a title and subtitle, and an arrow. Clicking the card runs
     * onClick. A footer below can hold a link that runs onStakeMore. Card.set fills the texts and
     * must be called again when the info or balance changes.
     */
    public static class Card extends LinearLayout {

        private final TextView titleView;
        private final TextView subtitleView;
        private final LinkSpanDrawable.LinksTextView footerView;
        private final Theme.ResourcesProvider resourcesProvider;
        private final Runnable onStakeMore;

        public Card(Context context, Theme.ResourcesProvider resourcesProvider, Runnable onClick, Runnable onStakeMore) {
            super(context);
            this.resourcesProvider = resourcesProvider;
            this.onStakeMore = onStakeMore;
            setOrientation(LinearLayout.VERTICAL);
            setPadding(AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16), AndroidUtilities.dp(12));
            // The outer layout takes touches that miss the inner card, so they don't reach views
            // behind it.
            setClickable(true);

            final FrameLayout card = new FrameLayout(context);
            ThemeBind.selectorBackground(card, Theme.createRadSelectorDrawable(
                    Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider),
                    Theme.blendOver(Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider), Theme.getColor(Theme.key_listSelector, resourcesProvider)),
                    20, 20),
                ThemeBind.of(Theme.key_windowBackgroundWhite),
                ThemeBind.blendOver(Theme.key_windowBackgroundWhite, Theme.key_listSelector),
                resourcesProvider);
            addView(card, LayoutHelper.createLinear(-1, 72));

            card.addView(growthIcon(context, 44), LayoutHelper.createFrame(44, 44, Gravity.CENTER_VERTICAL | Gravity.LEFT, 14, 0, 0, 0));

            final LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            card.addView(texts, LayoutHelper.createFrame(-1, -2, Gravity.CENTER_VERTICAL | Gravity.LEFT, 72, 0, 40, 0));

            titleView = new TextView(context);
            titleView.setSingleLine(true);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
            titleView.setTypeface(AndroidUtilities.bold());
            ThemeBind.textColor(titleView, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
            texts.addView(titleView, LayoutHelper.createLinear(-1, -2));

            subtitleView = new TextView(context);
            subtitleView.setSingleLine(true);
            subtitleView.setEllipsize(TextUtils.TruncateAt.END);
            subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
            texts.addView(subtitleView, LayoutHelper.createLinear(-1, -2, 0, 2, 0, 0));

            final ImageView arrow = new ImageView(context);
            arrow.setImageResource(R.drawable.attach_arrow_right);
            ThemeBind.colorFilter(arrow, Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider, PorterDuff.Mode.SRC_IN);
            card.addView(arrow, LayoutHelper.createFrame(-2, -2, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, 16, 0));

            footerView = new LinkSpanDrawable.LinksTextView(context, resourcesProvider);
            footerView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
            ThemeBind.textColor(footerView, Theme.key_windowBackgroundWhiteGrayText4, resourcesProvider);
            ThemeBind.linkTextColor(footerView, Theme.key_featuredStickers_addButton, resourcesProvider);
            addView(footerView, LayoutHelper.createLinear(-1, -2, 16, 10, 16, 4));

            card.setOnClickListener(v -> onClick.run());
        }

        /**
         * Picks the title and subtitle by whether anything is staked. While staking and
         * waitingForData, it shows an "updating" subtitle instead of the green APR line with the
         * yearly estimate.
         */
        public void set(TL_wallet.walletStakingInfo info, long balanceNano, boolean waitingForData) {
            final String apr = formatApr(info.apr);
            final boolean staking = info.staked > 0;
            if (!staking) {
                titleView.setText(LocaleController.formatString(R.string.WalletStakingCardEarn, apr));
                ThemeBind.textColor(subtitleView, Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider);
                subtitleView.setText(LocaleController.getString(R.string.WalletStakingCardWithdrawAnyTime));
            } else {
                titleView.setText(LocaleController.formatSpannable(R.string.WalletStakingStaked,
                    GramWallet.formatGramsWithUnit(formatGrouped(info.staked))));
                if (waitingForData) {
                    ThemeBind.textColor(subtitleView, Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider);
                    subtitleView.setText(LocaleController.getString(R.string.WalletStakingUpdating));
                } else {
                    ThemeBind.textColor(subtitleView, Theme.key_color_green, resourcesProvider);
                    subtitleView.setText(LocaleController.formatSpannable(R.string.WalletStakingAprPerYear,
                        apr, formatEstimate(yearly(info.staked, info.apr))));
                }
            }

            // The footer is chosen in priority order: halted, then deposits closed while staking,
            // then a stake-more offer. The offer needs an active stake, up-to-date data and room
            // for at least one whole unit. Otherwise the footer stays null and is hidden.
            CharSequence footer = null;
            if (info.halted) {
                footer = LocaleController.getString(R.string.WalletStakingHalted);
            } else if (staking && info.deposits_closed) {
                footer = LocaleController.getString(R.string.WalletStakingDepositsClosed);
            } else if (staking && !waitingForData) {
                // For example, a balance of 3_060_000_000 gives a capacity of 2_000_000_000. At an
                // APR of 0.05 the estimate is 100_000_000, which is below one unit and so is
                // formatted from nanograms.
                final long capacity = maxStake(balanceNano);
                if (capacity >= 1000000000L) {
                    // The tagged part of the string becomes a link that runs onStakeMore. Then
                    // "%1$s" is replaced with the estimated yearly earnings on the available
                    // capacity.
                    footer = AndroidUtilities.replaceCharSequence("%1$s", AndroidUtilities.replaceSingleTag(
                        LocaleController.getString(R.string.WalletStakingFooterMore),
                        Theme.key_featuredStickers_addButton, 0, onStakeMore, resourcesProvider), formatEstimate(yearly(capacity, info.apr)));
                }
            }
            footerView.setText(footer);
            // GONE rather than INVISIBLE, so the card takes no space for an empty footer.
            footerView.setVisibility(footer == null ? View.GONE : View.VISIBLE);
        }
    }
}
