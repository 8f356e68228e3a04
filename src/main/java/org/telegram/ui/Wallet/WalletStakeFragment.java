/*
 * Screen where the user enters an amount of grams to stake or, when built with unstake set, to
 * unstake, checked live against the wallet balance and staking info. Text edits, wallet
 * notifications and the "All" button all lead into update(), which recomputes the informer text,
 * the currency estimate, the error line from problem() and the button state. send() repeats the
 * problem() check, then hands the amount in nanograms (9 decimal places) to the staking singleton
 * and reacts to its callback by showing an error bulletin or closing the screen. The fields all,
 * allText, sending and errorShown are shared between these paths, and views exist only after
 * createView, so update() returns early until then. A pre-draw listener and the inset callbacks
 * keep the centered input block fitted between the informer and the bottom bar, which moves up
 * above the keyboard.
 */
package org.telegram.ui.Wallet;

import static org.telegram.messenger.AndroidUtilities.dp;
import static org.telegram.messenger.AndroidUtilities.dpf2;
import static org.telegram.messenger.LocaleController.formatSpannable;
import static org.telegram.messenger.LocaleController.formatString;
import static org.telegram.messenger.LocaleController.getString;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.text.style.ReplacementSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.WindowInsetsCompat;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BotWebViewVibrationEffect;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeBind;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.ColoredImageSpan;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.LinkSpanDrawable;
import org.telegram.ui.Components.ScaleStateListAnimator;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalFragment;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;

public class WalletStakeFragment extends UniversalFragment implements NotificationCenter.NotificationCenterDelegate {

    /**
     * Fixed per instance; it switches the title, the limit source, the validation rules and which
     * staking call send() makes.
     */
    private final boolean unstake;

    public WalletStakeFragment(boolean unstake) {
        this.unstake = unstake;
    }

    @Override
    protected CharSequence getTitle() {
        return getString(unstake ? R.string.WalletUnstakeTitle : R.string.WalletStakeTitle);
    }

    /**
     * Elapsed-realtime stamp taken on creation; problem() returns no message and keeps the button
     * disabled until staking info has loaded after this moment.
     */
    private long openedAt;

    @Override
    public boolean onFragmentCreate() {
        // Both observers are removed again in onFragmentDestroy.
        getNotificationCenter().addObserver(this, NotificationCenter.walletUpdate);
        getNotificationCenter().addObserver(this, NotificationCenter.walletStakingUpdate);
        openedAt = SystemClock.elapsedRealtime();
        GramWalletStaking.getInstance(currentAccount).load(true);
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        getNotificationCenter().removeObserver(this, NotificationCenter.walletUpdate);
        getNotificationCenter().removeObserver(this, NotificationCenter.walletStakingUpdate);
        super.onFragmentDestroy();
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.walletUpdate || id == NotificationCenter.walletStakingUpdate) {
            // In All mode the field holds the limit rounded down to two decimals; if a balance or
            // staking change alters that rounded text, the field is refilled to match the new
            // limit, otherwise only the display is refreshed. Skipped while sending so the amount
            // being sent is not altered.
            if (all && !sending && amountEdit != null && limit() > 0 && !TextUtils.equals(allText, inputText(limit()))) {
                fillAll();
            } else {
                update();
            }
        }
    }

    private FrameLayout infoView;
    private ImageView infoIcon;
    private TextView infoTitle, infoText, usdView, balanceView, noteView;
    private LinkSpanDrawable.LinksTextView errorView;
    private WalletSendEnterAmount.AmountInputView amountInput;
    private EditTextBoldCursor amountEdit;
    private TextView allView;
    private LinearLayout bottomContainer, center;
    private ButtonWithCounterView button;
    private DecimalFormat buttonFormat;

    /**
     * sending blocks repeat sends and shows the button spinner; all marks that fillAll wrote the
     * field and is cleared by any edit that diverges from allText; errorShown remembers the last
     * animated state of the error line.
     */
    private boolean sending, all, errorShown;
    private String allText;

    @Override
    public View createView(Context context) {
        fragmentView = super.createView(context);
        fragmentView.setFocusableInTouchMode(true);
        // The universal list is unused; the screen is built from plain views added straight onto
        // the fragment's FrameLayout.
        listView.setVisibility(View.GONE);

        final int gray = getThemedColor(Theme.key_windowBackgroundGray);
        ThemeBind.backgroundColor(fragmentView, Theme.key_windowBackgroundWhite, getResourceProvider());
        ThemeBind.backgroundColor(actionBar, Theme.key_windowBackgroundWhite, getResourceProvider());
        actionBar.setCastShadows(false);

        final FrameLayout content = (FrameLayout) fragmentView;
        content.setClipChildren(false);
        content.setClipToPadding(false);

        // ---- informer ----
        infoView = new FrameLayout(context);
        ThemeBind.fillBackground(infoView, Theme.createRoundRectDrawable(dp(22), gray), ThemeBind.of(Theme.key_windowBackgroundGray), getResourceProvider());
        content.addView(infoView, LayoutHelper.createFrame(-1, -2, Gravity.TOP, 16, 8, 16, 0));
        infoIcon = WalletStakingUI.growthIcon(context, 40);
        infoView.addView(infoIcon, LayoutHelper.createFrame(40, 40, Gravity.LEFT | Gravity.CENTER_VERTICAL, 12, 10, 0, 10));
        LinearLayout infoTexts = new LinearLayout(context);
        infoTexts.setOrientation(LinearLayout.VERTICAL);
        infoView.addView(infoTexts, LayoutHelper.createFrame(-1, -2, Gravity.LEFT | Gravity.CENTER_VERTICAL, 64, 10, 48, 10));
        infoTitle = new TextView(context);
        infoTitle.setTextSize(1, 15);
        infoTitle.setTypeface(AndroidUtilities.bold());
        ThemeBind.textColor(infoTitle, Theme.key_windowBackgroundWhiteBlackText, getResourceProvider());
        infoTexts.addView(infoTitle, LayoutHelper.createLinear(-1, -2));
        infoText = new TextView(context);
        infoText.setTextSize(1, 14);
        ThemeBind.textColor(infoText, Theme.key_windowBackgroundWhiteGrayText2, getResourceProvider());
        infoTexts.addView(infoText, LayoutHelper.createLinear(-1, -2, 0, 1, 0, 0));
        ImageView helpView = new ImageView(context);
        helpView.setScaleType(ImageView.ScaleType.CENTER);
        helpView.setImageResource(R.drawable.msg_help);
        ThemeBind.colorFilter(helpView, Theme.key_windowBackgroundWhiteGrayText2, getResourceProvider(), PorterDuff.Mode.SRC_IN);
        ThemeBind.selectorBackground(helpView, Theme.createSelectorDrawable(getThemedColor(Theme.key_listSelector), 1), null, ThemeBind.of(Theme.key_listSelector), getResourceProvider());
        // The keyboard is hidden first so it is not left open under the intro sheet.
        helpView.setOnClickListener(v -> {
            hideKeyboard();
            WalletStakingUI.showIntro(context, currentAccount, getResourceProvider(), null);
        });
        infoView.addView(helpView, LayoutHelper.createFrame(40, 40, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, 6, 0));

        // ---- center column: amount input, dollar value and error ----
        center = new LinearLayout(context) {
            // Measures with an unspecified height so the column keeps its natural size; fitting it
            // into the free space is done by scaling in updateCenterGeometry instead.
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Measure at natural height
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            }

            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                // The pre-draw listener is tied to attachment, so it is registered once per window
                // and removed on detach.
                getViewTreeObserver().addOnPreDrawListener(fitCenter);
            }

            @Override
            protected void onDetachedFromWindow() {
                getViewTreeObserver().removeOnPreDrawListener(fitCenter);
                super.onDetachedFromWindow();
            }
        };
        center.setOrientation(LinearLayout.VERTICAL);
        center.setClipChildren(false);
        center.setClipToPadding(false);
        content.addView(center, LayoutHelper.createFrame(-1, -2, Gravity.CENTER));

        amountInput = new WalletSendEnterAmount.AmountInputView(context, getResourceProvider());
        center.addView(amountInput, LayoutHelper.createLinear(-1, 64, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 16, 0, 16, 0));
        amountInput.setCurrency(GramWallet.getInstance(currentAccount), false);
        amountEdit = amountInput.getEditText();
        // Checks the text as it would read after the edit and returns the replaced slice of dest
        // to reject the change, or null to accept it. Rejected are more than 9 digits after the
        // separator, a value above Long.MAX_VALUE / 2 nanograms, a second separator, and a leading
        // "00".
        amountEdit.setFilters(new InputFilter[] {(source, start, end, dest, dstart, dend) -> {
            String actual = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length()).toString();
            int sep = Math.max(actual.indexOf('.'), actual.indexOf(','));
            if (sep >= 0 && actual.length() - sep - 1 > 9) {
                return dest.subSequence(dstart, dend);
            }
            // Keeps amount() well inside the long range; deletions still pass through this and the
            // fraction check but skip every check below.
            if (parseAmount(actual).compareTo(BigDecimal.valueOf(Long.MAX_VALUE / 2, 9)) > 0) {
                return dest.subSequence(dstart, dend);
            }
            if (start == end) {
                return null;
            }
            int count = 0;
            for (int i = 0; i < actual.length(); ++i) {
                char ch = actual.charAt(i);
                if (ch == '.' || ch == ',') {
                    if (count++ != 0) return dest.subSequence(dstart, dend);
                }
            }
            // Only when inserting at position 0; for example typing "," into an empty field yields
            // "0,".
            if (dstart == 0 && (actual.startsWith(".") || actual.startsWith(","))) {
                return "0" + source.subSequence(start, end);
            }
            // Two leading zeros are refused, while a single leading zero such as "0.5" passes.
            if (actual.startsWith("00")) {
                return dest.subSequence(dstart, dend);
            }
            return null;
        }});
        amountEdit.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE);
        // The IME Done key goes through the same send() path as the button, including its
        // validation.
        amountEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                send();
                return true;
            }
            return false;
        });
        amountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Any manual edit that makes the text differ from what fillAll wrote leaves All
                // mode, so the amount is then sent as typed.
                if (all && !TextUtils.equals(s, allText)) {
                    all = false;
                }
                update();
            }
        });

        usdView = new TextView(context);
        usdView.setTextSize(1, 14);
        usdView.setTypeface(AndroidUtilities.getTypeface("fonts/gram.ttf"));
        usdView.setGravity(Gravity.CENTER);
        usdView.setPadding(dp(10), 0, dp(10), 0);
        ThemeBind.textColor(usdView, ThemeBind.blendOver(Theme.key_windowBackgroundWhite, Theme.key_windowBackgroundWhiteGrayText2), getResourceProvider());
        usdView.setBackground(Theme.createRoundRectDrawable(dp(14), Theme.multAlpha(getThemedColor(Theme.key_windowBackgroundWhiteGrayText2), .08f)));
        center.addView(usdView, LayoutHelper.createLinear(-2, 28, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 8, 0, 0));

        errorView = new LinkSpanDrawable.LinksTextView(context, getResourceProvider());
        ThemeBind.textColor(errorView, Theme.key_text_RedBold, getResourceProvider());
        ThemeBind.linkTextColor(errorView, Theme.key_featuredStickers_addButton, getResourceProvider());
        errorView.setTextSize(1, 14);
        errorView.setGravity(Gravity.CENTER);
        errorView.setTypeface(AndroidUtilities.bold());
        errorView.setPadding(dp(10), 0, dp(10), 0);
        // Starts hidden; update() animates alpha and scale when a problem appears or clears.
        errorView.setAlpha(0f);
        center.addView(errorView, LayoutHelper.createLinear(-1, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 16, 10, 16, 0));

        // ---- bottom container ----
        bottomContainer = new LinearLayout(context);
        bottomContainer.setOrientation(LinearLayout.VERTICAL);
        bottomContainer.setPadding(dp(16), 0, dp(16), dp(12));
        // Fades from transparent to the window color, so content behind the bar's top edge fades
        // out instead of being cut.
        bottomContainer.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
            Theme.multAlpha(getThemedColor(Theme.key_windowBackgroundWhite), 0),
            getThemedColor(Theme.key_windowBackgroundWhite),
            getThemedColor(Theme.key_windowBackgroundWhite)
        }));

        allView = new TextView(context);
        allView.setTextSize(1, 15);
        allView.setGravity(Gravity.CENTER);
        allView.setPadding(dp(10), dp(4), dp(10), dp(4));
        ThemeBind.textColor(allView, Theme.key_featuredStickers_addButton, getResourceProvider());
        allView.setText(getString(unstake ? R.string.WalletUnstakeAll : R.string.WalletStakeAll));
        ScaleStateListAnimator.apply(allView);
        allView.setOnClickListener(v -> fillAll());
        bottomContainer.addView(allView, LayoutHelper.createLinear(-2, -2, 1, 0, 0, 0, 4));

        balanceView = new TextView(context);
        balanceView.setTextSize(1, 14);
        balanceView.setGravity(Gravity.CENTER);
        ThemeBind.textColor(balanceView, Theme.key_windowBackgroundWhiteGrayText2, getResourceProvider());
        bottomContainer.addView(balanceView, LayoutHelper.createLinear(-1, -2, 16f, 0f, 16f, 0f));

        noteView = new TextView(context);
        noteView.setTextSize(1, 13);
        noteView.setGravity(Gravity.CENTER);
        ThemeBind.textColor(noteView, Theme.key_windowBackgroundWhiteGrayText2, getResourceProvider());
        // Shown by update() only while staking data is refreshing, info exists and nothing is
        // being sent.
        noteView.setText(getString(R.string.WalletStakingUpdating));
        noteView.setVisibility(View.GONE);
        bottomContainer.addView(noteView, LayoutHelper.createLinear(-1, -2, 16f, 4f, 16f, 0f));

        button = new ButtonWithCounterView(context, getResourceProvider()).setRound();
        button.setOnClickListener(v -> send());
        bottomContainer.addView(button, LayoutHelper.createLinear(-1, 48, Gravity.FILL_HORIZONTAL | Gravity.BOTTOM, 0, 14, 0, 0));

        content.addView(bottomContainer, LayoutHelper.createFrame(-1, -2, Gravity.FILL_HORIZONTAL | Gravity.BOTTOM));

        // First full pass now that every view exists; earlier update() calls returned early
        // because button was null.
        update();
        return fragmentView;
    }

    // keep the center block visually centered between the top and bottom containers,
    // shrinking it when there is not enough room
    private final ViewTreeObserver.OnPreDrawListener fitCenter = () -> {
        // Runs before every frame; returning true lets the frame draw.
        updateCenterGeometry();
        return true;
    };

    /**
     * Places the center column midway between the informer's bottom edge and the bottom bar's top
     * edge, scaled down when it does not fit. For example bounds 200 and 600 px give available 400
     * and room min(dp(12), 100); with dp(12) = 36 and centerH 500 the scale is (400 - 72) / 500 =
     * 0.656, and the translation moves the column's midpoint to y = 400.
     */
    private void updateCenterGeometry() {
        if (center == null || bottomContainer == null) {
            return;
        }
        final int centerH = center.getHeight();
        final int bottomH = bottomContainer.getHeight();
        // Before the first layout the heights are zero, and centerH is a divisor below, so nothing
        // is changed.
        if (centerH <= 0 || bottomH <= 0) {
            return;
        }
        float topBound = Math.max(fragmentView.getPaddingTop(), infoView.getY() + infoView.getHeight());
        float bottomBound = Math.min(fragmentView.getHeight() - fragmentView.getPaddingBottom(), bottomContainer.getY());
        float available = Math.max(0, bottomBound - topBound);
        // Margin kept above and below the column, at most dp(12) and at most a quarter of the gap
        // so small gaps still leave space for content.
        float room = Math.min(dp(12), available / 4f);
        float scale = Math.min(1f, Math.max(0f, available - 2f * room) / centerH);
        float center = topBound + available / 2f;
        this.center.setPivotX(this.center.getWidth() / 2f);
        this.center.setPivotY(this.center.getHeight() / 2f);
        this.center.setScaleX(scale);
        this.center.setScaleY(scale);
        // getTop() is the untranslated layout position, so the translation is recomputed from
        // scratch each frame rather than accumulating.
        this.center.setTranslationY(center - this.center.getTop() - this.center.getHeight() / 2f);
    }

    private long balance() {
        return GramWallet.getInstance(currentAccount).getBalance();
    }

    private TL_wallet.walletStakingInfo info() {
        return GramWalletStaking.getInstance(currentAccount).getInfo();
    }

    /**
     * Upper bound for the All button and the checks: the staked total when unstaking, otherwise
     * what WalletStakingUI.maxStake allows from the balance.
     */
    private long limit() {
        if (unstake) {
            TL_wallet.walletStakingInfo info = info();
            return info != null ? info.staked : 0;
        }
        return WalletStakingUI.maxStake(balance());
    }

    /**
     * Converts the typed text to nanograms by shifting 9 decimal places; further fraction digits
     * are dropped and values beyond Long.MAX_VALUE clamp to it. For example "1,5" gives
     * 1500000000.
     */
    private long amount() {
        if (amountEdit == null) {
            return 0;
        }
        BigInteger nanogram = parseAmount(amountEdit.getText().toString()).movePointRight(9).toBigInteger();
        return nanogram.compareTo(BigInteger.valueOf(Long.MAX_VALUE)) > 0 ? Long.MAX_VALUE : nanogram.longValue();
    }

    /**
     * Accepts ',' as decimal separator; empty, unparsable or negative text counts as zero, so
     * callers get no exception.
     */
    private static BigDecimal parseAmount(String value) {
        if (TextUtils.isEmpty(value)) {
            return BigDecimal.ZERO;
        }
        try {
            BigDecimal amount = new BigDecimal(value.replace(',', '.'));
            return amount.signum() < 0 ? BigDecimal.ZERO : amount;
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Renders nanograms rounded down to two decimals, so the filled value never exceeds the limit.
     * For example 12345678901 becomes "12.34" and 5000000000 becomes "5"; toPlainString avoids the
     * exponent form stripTrailingZeros gives for values like 100.
     */
    private static String inputText(long nanogram) {
        return BigDecimal.valueOf(nanogram, 9).setScale(2, RoundingMode.DOWN).stripTrailingZeros().toPlainString();
    }

    /**
     * Fills the field with the limit and enters All mode, or only vibrates when there is nothing
     * to use. allText is set before the text, so if setting the text runs the watcher while All
     * mode is already on, the comparison is against the new value and the mode is kept.
     */
    private void fillAll() {
        long limit = limit();
        if (limit <= 0) {
            BotWebViewVibrationEffect.APP_ERROR.vibrate();
            return;
        }
        allText = inputText(limit);
        amountInput.setAmountText(allText);
        amountEdit.setSelection(amountEdit.length());
        all = true;
        update();
    }

    // Whether the request covers everything: the "All" button was used, or, when unstaking,
    // the amount reaches the staked total or would leave less than the unstake minimum.
    private boolean sendsAll(long amount) {
        if (all) {
            return true;
        }
        if (unstake) {
            long staked = limit();
            // For example with 5000000000 staked, unstaking 4950000000 leaves 50000000, below
            // 100000000, so it counts as all.
            return amount >= staked || staked - amount < 100000000L;
        }
        return false;
    }

    /**
     * Which icon the informer currently shows, so setInfoIcon swaps the image only on a change.
     */
    private boolean infoClock;

    /**
     * Returns the first problem found in a fixed order: null when the amount can be sent, an empty
     * string when sending should be disabled without a message (info not loaded since opening, or
     * no amount), otherwise the message to show. update() and send() both depend on this three-way
     * result.
     */
    private CharSequence problem(long amount) {
        TL_wallet.walletStakingInfo info = info();
        if (info == null || !GramWalletStaking.getInstance(currentAccount).loadedSince(openedAt)) {
            return ""; // still loading: silently disabled
        }
        GramWallet wallet = GramWallet.getInstance(currentAccount);
        // A pending outgoing transfer blocks the form unless a staking operation is also pending.
        if (wallet.hasPendingOutgoing() && !wallet.hasPendingStaking()) {
            return getString(R.string.WalletStakingWaitTransfer);
        }
        if (info.halted) {
            return getString(R.string.WalletStakingErrorHalted);
        }
        if (!unstake && info.deposits_closed) {
            return getString(R.string.WalletStakingErrorDepositsClosed);
        }
        if (unstake && info.staked <= 0) {
            return getString(R.string.WalletStakingErrorNothing);
        }
        // The liquid balance, not the stake, is checked against 1055000000 nanograms; the message
        // shows 1050000000.
        if (unstake && balance() < 1055000000L) {
            return withDepositLink(formatSpannable(R.string.WalletUnstakeNeedFee, GramWallet.formatGramsWithUnit(1050000000L)));
        }
        if (amount <= 0) {
            return "";
        }
        if (unstake) {
            // Small unstakes pass when sendsAll treats them as the whole stake.
            if (amount < 100000000L && !sendsAll(amount)) {
                return formatSpannable(R.string.WalletStakeMinimum, GramWallet.formatGramsWithUnit(100000000L));
            }
            // Skipped in All mode, where the request goes out as all regardless of the typed
            // figure.
            if (amount > info.staked && !all) {
                return formatSpannable(R.string.WalletStakedAmount, GramWallet.formatGramsBalanceWithUnit(info.staked, false));
            }
        } else {
            if (amount < 1000000000L) {
                return formatSpannable(R.string.WalletStakeMinimum, GramWallet.formatGramsWithUnit(1000000000L));
            }
            // Over the limit: if the amount fits the balance, the extra amount needed is shown,
            // else plain insufficient funds. For example amount 5000000000 with balance 5500000000
            // gives (1000000000 + 5000000000 + 60000000 - 5500000000 + 9999999) / 10000000 *
            // 10000000 = 560000000.
            if (!all && amount > limit()) {
                // shortfall rounded up to a multiple of 10000000 nanograms
                long missing = (1000000000L + amount + 60000000L - balance() + 9999999L) / 10000000L * 10000000L;
                // distinguish an overshoot by the fee from a plain shortfall of the balance
                if (amount <= balance()) {
                    return withDepositLink(formatSpannable(R.string.WalletStakeNeedReserve, GramWallet.formatGramsWithUnit(missing)));
                }
                return withDepositLink(getString(R.string.WalletInsufficientFunds));
            }
        }
        return null;
    }

    // Appends an arrow link that opens the deposit QR sheet.
    private CharSequence withDepositLink(CharSequence text) {
        SpannableStringBuilder sb = new SpannableStringBuilder(text);
        sb.append(" ");
        int start = sb.length();
        sb.append(getString(R.string.WalletDepositFunds));
        sb.append(" >");
        ColoredImageSpan arrow = new ColoredImageSpan(R.drawable.settings_arrow);
        arrow.translate(0, dpf2(.66f));
        // The arrow image replaces the trailing '>' character.
        sb.setSpan(arrow, sb.length() - 1, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The clickable range starts after the space and covers the label and the arrow, drawn in
        // the link color without underline.
        sb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                WalletActivity.openWalletQRAlert(getContext(), currentAccount, getResourceProvider());
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(getThemedColor(Theme.key_featuredStickers_addButton));
                ds.setUnderlineText(false);
            }
        }, start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    /**
     * Shake offset; send() flips its sign on each rejection so successive shakes alternate
     * direction.
     */
    private int shakeDp = 6;

    /**
     * Rebuilds every dynamic text and state from the current wallet, staking and field values; it
     * may be called any number of times and returns early before createView has built the views.
     */
    private void update() {
        if (button == null) {
            return;
        }
        GramWallet wallet = GramWallet.getInstance(currentAccount);
        GramWalletStaking staking = GramWalletStaking.getInstance(currentAccount);
        TL_wallet.walletStakingInfo info = info();
        long amount = amount();
        String apr = WalletStakingUI.formatApr(info != null ? info.apr : 0);

        if (unstake) {
            long staked = info != null ? info.staked : 0;
            // Capped at staked so the instant part never exceeds the stake.
            long available = info != null ? Math.min(info.available, staked) : 0;
            // With no amount typed the informer describes unstaking the whole stake. For example
            // staked 10000000000, available 4000000000, amount 6000000000 give instant 4000000000
            // and onRound 2000000000, so the two-part text is shown.
            long toUnstake = amount > 0 ? Math.min(amount, staked) : staked;
            long instant = Math.min(toUnstake, available);
            long onRound = toUnstake - instant;
            int secondsLeft = staking.secondsToRoundClose();
            if (onRound <= 0) {
                setInfoIcon(false);
                infoTitle.setText(getString(R.string.WalletUnstakeInstantTitle));
                infoText.setText(getString(R.string.WalletUnstakeInstantInfo));
            } else if (instant <= 0) {
                setInfoIcon(true);
                infoTitle.setText(getString(R.string.WalletUnstakeRoundTitle));
                infoText.setText(formatSpannable(R.string.WalletUnstakeRoundInfo, grams(onRound), WalletStakingUI.formatIn(secondsLeft)));
            } else {
                setInfoIcon(true);
                infoTitle.setText(getString(R.string.WalletUnstakeTwoPartsTitle));
                SpannableStringBuilder sb = new SpannableStringBuilder();
                appendPart(sb, 1, formatSpannable(R.string.WalletUnstakePartNow, grams(instant)));
                sb.append('\n');
                appendPart(sb, 2, formatSpannable(R.string.WalletUnstakePartLater, grams(onRound), WalletStakingUI.formatIn(secondsLeft)));
                infoText.setText(sb);
            }
            balanceView.setText(formatSpannable(R.string.WalletStakedAmount, grams(staked)));
        } else {
            setInfoIcon(false);
            if (amount > 0 && info != null) {
                infoTitle.setText(formatSpannable(R.string.WalletStakeEarnTitle, WalletStakingUI.formatEstimate(WalletStakingUI.yearly(amount, info.apr))));
                infoText.setText(formatString(R.string.WalletStakeEarnInfo, apr));
            } else {
                infoTitle.setText(formatString(R.string.WalletStakeEarnEmptyTitle, apr));
                infoText.setText(getString(R.string.WalletStakeEarnEmptyInfo));
            }
            balanceView.setText(formatSpannable(R.string.WalletBalanceAmount, grams(balance())));
        }

        usdView.setText("≈ " + wallet.formatCurrency(amount));

        CharSequence problem = problem(amount);
        boolean showError = !TextUtils.isEmpty(problem);
        // Text is replaced only while showing, so a fading-out error keeps its last message
        // instead of going blank.
        if (showError) {
            errorView.setText(problem);
        }
        // Animates only when the state flips, so repeated updates do not restart the animation.
        if (showError != errorShown) {
            errorShown = showError;
            errorView.animate()
                .alpha(showError ? 1f : 0f)
                .scaleX(showError ? 1f : .6f)
                .scaleY(showError ? 1f : .6f)
                .setDuration(320)
                .setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT)
                .start();
        }

        if (buttonFormat == null) {
            // Locale.US fixes '.' as decimal and ',' as grouping in the button label, with up to 9
            // fraction digits so the nanogram amount is shown exactly.
            buttonFormat = new DecimalFormat("#,##0.#########", new DecimalFormatSymbols(Locale.US));
        }
        String amountText = (amount > 0 ? buttonFormat.format(BigDecimal.valueOf(amount, 9)) : "");
        int formatText = unstake ? R.string.WalletUnstakeAmountButton : R.string.WalletStakeAmountButton;
        button.setText(TextUtils.isEmpty(amountText) ? getString(unstake ? R.string.WalletUnstakeTitle : R.string.WalletStakeTitle) : formatSpannable(formatText, WalletStakingUI.gramAmount(amountText, true)), true);
        boolean loading = staking.isUpdating();
        // Needs a null problem and a positive amount; an empty-string problem disables the button
        // without a message.
        button.setEnabled(problem == null && amount > 0 && !loading);
        button.setLoading(sending);
        allView.setEnabled(limit() > 0);
        allView.setAlpha(limit() > 0 ? 1f : .5f);
        noteView.setVisibility(loading && !sending && info != null ? View.VISIBLE : View.GONE);
    }

    private static CharSequence grams(long nanogram) {
        return GramWallet.formatGramsWithUnit(WalletStakingUI.formatGrouped(nanogram));
    }

    /**
     * Appends the number as a circled badge span, then a space and the text; used for the numbered
     * lines of the split unstake info.
     */
    private static void appendPart(SpannableStringBuilder sb, int number, CharSequence text) {
        int start = sb.length();
        sb.append(String.valueOf(number));
        sb.setSpan(new CircledNumberSpan(), start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.append(' ').append(text);
    }

    private void setInfoIcon(boolean clock) {
        if (infoClock == clock) {
            return;
        }
        infoClock = clock;
        infoIcon.setImageResource(clock ? R.drawable.msg_recent : R.drawable.filled_gram_earnings);
    }

    /**
     * Validates again because the IME Done key can reach it while the button is disabled. On
     * rejection it vibrates and shakes the error line, or the input when there is no message;
     * otherwise it marks sending and calls stake or unstake with a callback that resets the form
     * or closes the screen.
     */
    private void send() {
        if (sending || button == null) {
            return;
        }
        long amount = amount();
        CharSequence problem = problem(amount);
        if (problem != null || amount <= 0 || GramWalletStaking.getInstance(currentAccount).isUpdating()) {
            BotWebViewVibrationEffect.APP_ERROR.vibrate();
            AndroidUtilities.shakeViewSpring(TextUtils.isEmpty(problem) ? amountEdit : errorView, shakeDp = -shakeDp);
            return;
        }
        // Computed before the request, so the success message matches the kind of request that was
        // sent.
        boolean sendAll = sendsAll(amount);
        hideKeyboard();
        sending = true;
        update();
        Utilities.Callback<String> done = error -> {
            // A cancelled request only re-enables the form, with no message.
            if (GramWallet.isCancelled(error)) {
                sending = false;
                update();
                return;
            }
            if (error != null) {
                sending = false;
                update();
                CharSequence text = GramWalletStaking.errorText(error);
                if (text != null) {
                    BulletinFactory.of(this).createErrorBulletin(text).show();
                } else {
                    BulletinFactory.of(this).showForError(error);
                }
                // Reloads staking info after a failure so the screen reflects the latest state.
                GramWalletStaking.getInstance(currentAccount).load(true);
                return;
            }
            CharSequence text;
            if (unstake) {
                text = sendAll ? getString(R.string.WalletUnstakingAllSent) : formatSpannable(R.string.WalletUnstakingSent, GramWallet.formatGramsWithUnit(amount));
            } else {
                text = formatSpannable(R.string.WalletStakingSent, GramWallet.formatGramsWithUnit(sendAll ? limit() : amount));
            }
            // The bulletin goes to the global layer rather than this fragment, which is closing.
            finishFragment();
            BulletinFactory.global().createSimpleBulletin(R.raw.contact_check, text).show();
        };
        GramWalletStaking staking = GramWalletStaking.getInstance(currentAccount);
        if (unstake) {
            staking.unstake(amount, sendAll, done);
        } else {
            // In All mode the stake call gets 0 with sendAll set; otherwise the amount is capped
            // at limit().
            staking.stake(!sendAll ? Math.min(amount, limit()) : 0, sendAll, done);
        }
    }

    private void hideKeyboard() {
        if (amountEdit == null) {
            return;
        }
        // Moves focus off the field to the focusable root view, then hides the keyboard.
        fragmentView.requestFocus();
        AndroidUtilities.hideKeyboard(amountEdit);
    }

    @Override
    public void onTransitionAnimationEnd(boolean isOpen, boolean backward) {
        super.onTransitionAnimationEnd(isOpen, backward);
        // The keyboard opens only after a forward opening transition has finished.
        if (isOpen && !backward && amountEdit != null) {
            amountEdit.requestFocus();
            AndroidUtilities.showKeyboard(amountEdit);
        }
    }

    @Override
    public void onPause() {
        hideKeyboard();
        super.onPause();
    }

    @Override
    protected void fillItems(ArrayList<UItem> items, UniversalAdapter adapter) {}

    @Override
    protected void onClick(UItem item, View view, int position, float x, float y) {}

    @Override
    protected boolean onLongClick(UItem item, View view, int position, float x, float y) {
        return false;
    }

    @Override
    public boolean isSupportEdgeToEdge() {
        return true;
    }

    private int keyboardInset, bottomInset;

    @Override
    public WindowInsetsCompat onInsetsInternal(View view, WindowInsetsCompat insets) {
        // Records the keyboard height for onInsets, which uses it together with the bottom inset.
        keyboardInset = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
        return super.onInsetsInternal(view, insets);
    }

    private int lastBottom;
    @Override
    public void onInsets(int left, int top, int right, int bottom) {
        bottomInset = bottom;
        if (bottomContainer == null) {
            return;
        }
        // Keyboard height beyond the bottom inset, which the padding already covers; the bar is
        // lifted by that much. For example a keyboard inset of 900 with a bottom inset of 120
        // lifts it by 780.
        int keyboard = Math.max(0, keyboardInset - bottomInset);
        bottomContainer.setPadding(dp(16), 0, dp(16), dp(12) + bottomInset);
        // Animates only when the lift changes, cancelling any running animation first.
        if (lastBottom != keyboard) {
            bottomContainer.animate().cancel();
            bottomContainer.animate()
                .translationY(-keyboard)
                .setDuration(320)
                .setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT)
                .start();
            lastBottom = keyboard;
        }
    }

    // Draws the digit inside a circle.
    private static class CircledNumberSpan extends ReplacementSpan {
        private final TextPaint digitPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        @Override
        public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            // Fixed width independent of the text, leaving room for the dp(7.5) circle centered at
            // dp(8).
            return dp(18);
        }

        @Override
        public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
            Paint.FontMetrics fm = paint.getFontMetrics();
            // Vertical middle of the surrounding text's glyphs, used as the circle center.
            float baseLine = y + (fm.ascent + fm.descent) / 2f;
            float cx = x + dp(8), cy = baseLine;
            circlePaint.setStyle(Paint.Style.STROKE);
            circlePaint.setStrokeWidth(dp(1.1f));
            circlePaint.setColor(paint.getColor());
            canvas.drawCircle(cx, cy, dp(7.5f), circlePaint);

            digitPaint.setColor(paint.getColor());
            digitPaint.setTextSize(dp(10.5f));
            digitPaint.setTextAlign(Paint.Align.CENTER);
            Paint.FontMetrics dfm = digitPaint.getFontMetrics();
            // Centers the digit on the circle using the digit paint's own metrics.
            canvas.drawText(text, start, end, cx, cy - (dfm.ascent + dfm.descent) / 2f, digitPaint);
        }
    }
}
