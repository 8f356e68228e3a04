/*
 * Runs a screen where the user enters an amount to send to a wallet address or to a user, sees
 * their balance and the network fee, optionally adds a comment, and confirms the transfer. Each
 * constructor resolves the recipient through GramWallet.resolveWallet; the callback fills the
 * recipient fields and then refreshes the amount, fee and address card. createView builds a
 * centered AmountInputView, a tappable preview pill that switches between gram and currency input,
 * a comment bubble, an error line, and a bottom block with balance, fee and send button. Every
 * edit of the amount field runs updateAmount, which validates the amount, enables or disables
 * sending and updates the preview. send() either sends directly to a user or opens a confirmation
 * sheet for an address, and on success it picks a chat or wallet destination that
 * onCustomTransitionAnimation animates into. The nested AmountInputView draws each typed character
 * through its own span so that digits, separators and width changes animate.
 */
package org.telegram.ui.Wallet;

import static org.telegram.messenger.AndroidUtilities.dp;
import static org.telegram.messenger.AndroidUtilities.dpf2;
import static org.telegram.messenger.LocaleController.formatSpannable;
import static org.telegram.messenger.LocaleController.getString;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.style.ClickableSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.ReplacementSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.WindowInsetsCompat;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.FloatValueHolder;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BotWebViewVibrationEffect;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.ActionBarMenu;
import org.telegram.ui.ActionBar.ActionBarMenuItem;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.AlertDialogDecor;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.INavigationLayout;
import org.telegram.ui.ActionBar.MessageDrawable;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeBind;
import org.telegram.ui.Cells.CheckBoxCell;
import org.telegram.ui.ChatActivity;
import org.telegram.ui.Components.AnimatedColor;
import org.telegram.ui.Components.AnimatedFloat;
import org.telegram.ui.Components.AnimatedTextView;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.ColoredImageSpan;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.LinkSpanDrawable;
import org.telegram.ui.Components.LoadingSpan;
import org.telegram.ui.Components.ScaleStateListAnimator;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalFragment;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;

/**
 * Uses UniversalFragment only as a host: its list is hidden in createView and the item callbacks
 * are empty, while the real layout is added to the fragment's FrameLayout. It listens for
 * walletUpdate between onFragmentCreate and onFragmentDestroy.
 */
public class WalletSendEnterAmount extends UniversalFragment implements NotificationCenter.NotificationCenterDelegate {

    /**
     * Set directly by the user constructor, or by the address constructor once the resolved wallet
     * reports a nonzero user_id; send() treats a non-null user with no domain as a direct user
     * transfer.
     */
    private TLRPC.User recipientUser;
    /**
     * recipientAddress is known at once in the address constructor but stays null in the user
     * constructor until resolveWallet answers; recipientDomain is set only through
     * setRecipientDomain.
     */
    private String recipientAddress, recipientDomain;
    /**
     * The resolved wallet record, read for its address and public key; null while loading or when
     * resolution failed.
     */
    private TL_wallet.walletUserAddress recipient;
    /**
     * True from construction until the resolveWallet callback runs; while true, updateAmount keeps
     * the send button loading and disabled and send() returns early.
     */
    private boolean loadingRecipient;

    /**
     * May return null before a user's wallet is resolved, so callers check it with
     * WalletEngine2.isValidRecipientAddress before using it.
     */
    public String getAddress() {
        return recipientAddress;
    }
    // An all-zero key means the recipient has no usable key for encrypted comments
    public byte[] getPublicKey() {
        if (recipient == null) return null;
        if (recipient.public_key == null) return null;
        for (int i = 0; i < recipient.public_key.length; ++i) {
            if (recipient.public_key[i] != 0) return recipient.public_key;
        }
        return null;
    }

    /**
     * Preset amount in nanograms (scale 9), applied to the field only inside createView and only
     * when positive, so setAmount has to be called before the view is created to take effect. A
     * positive value also stops the keyboard from opening automatically when the screen opens.
     */
    private long initAmount = 0;
    /**
     * True while the amount keyboard still has to be shown; it is cleared once
     * AndroidUtilities.showKeyboard succeeds, or on pause and destroy.
     */
    private boolean pendingAmountKeyboard;
    /**
     * The pending transaction that wallet.send reports back; onCustomTransitionAnimation needs it
     * to play a send animation when the screen closes.
     */
    private TL_wallet.walletTransaction queuedTransaction;
    /**
     * Destinations chosen by returnToChat and returnToWallet just before finishFragment; they
     * decide which custom close transition runs.
     */
    private ChatActivity chatSendDestination;
    private WalletActivity sendDestination;
    /**
     * Running close transitions, kept so that onFragmentDestroy can cancel them.
     */
    private WalletChatSendTransition chatSendTransition;
    private WalletSendTransition sendTransition;
    /**
     * Held in a field so the same Runnable instance can be removed with removeCallbacks before it
     * is posted again; otherwise repeated transitions and focus changes would queue several
     * keyboard requests.
     */
    private final Runnable showAmountKeyboard = this::showPendingAmountKeyboard;
    /**
     * showPendingAmountKeyboard does nothing while the window lacks focus, so this listener
     * retries the request when focus comes back and a keyboard is still pending.
     */
    private final ViewTreeObserver.OnWindowFocusChangeListener amountWindowFocusListener = hasFocus -> {
        if (hasFocus && pendingAmountKeyboard && this.amountEdit != null) {
            this.amountEdit.removeCallbacks(showAmountKeyboard);
            this.amountEdit.post(showAmountKeyboard);
        }
    };

    /**
     * Address-based entry: the address is known, so the fee can be estimated immediately, while
     * resolveWallet runs in parallel to learn whether the address belongs to a user and to fetch
     * the recipient's public key for encrypted comments.
     */
    public WalletSendEnterAmount(int account, String recipientAddress) {
        setCurrentAccount(account);
        this.recipientUser = null;
        this.recipientAddress = recipientAddress;
        loadFee();

        loadingRecipient = true;
        // Any error from this lookup is ignored here; the screen keeps the raw address and only
        // the user and key information stays missing.
        GramWallet.getInstance(currentAccount).resolveWallet(recipientAddress, (w, e) -> {
            loadingRecipient = false;
            recipient = w;
            if (w != null && w.user_id != 0) {
                recipientUser = MessagesController.getInstance(currentAccount).getUser(w.user_id);
            }
            // listView exists only after createView, so a callback that arrives earlier skips the
            // adapter refresh; the update methods it calls carry their own null guards.
            if (listView != null) {
                listView.adapter.update(true);
            }
            updateAmount();
            updateAddressInfo();
        });
    }

    /**
     * User-based entry: the address is unknown until resolveWallet answers, so loadFee runs inside
     * the callback after recipientAddress is filled rather than in the constructor.
     */
    public WalletSendEnterAmount(TLRPC.User recipientUser) {
        this.recipientUser = recipientUser;
        this.recipientAddress = null;
        loadingRecipient = true;
        GramWallet.getInstance(currentAccount).resolveWallet(recipientUser, true, (w, e) -> {
            loadingRecipient = false;
            // This specific error code closes the screen; any other error is shown as a bulletin
            // when an activity is attached, and the flow continues with whatever wallet record
            // came back.
            if (TextUtils.equals(e, "WALLET_USER_UNAVAILABLE")) {
                finishFragment();
                return;
            }
            if (e != null && getParentActivity() != null) {
                BulletinFactory.of(this).showForError(e);
            }
            recipient = w;
            if (recipient != null) {
                recipientAddress = recipient.address;
            }

            if (listView != null) {
                listView.adapter.update(true);
            }
            updateAmount();
            loadFee();
            updateAddressInfo();
        });
    }

    /**
     * Recolors the two drawables that createView builds with fixed colors, which theme bindings
     * would not update; it is called from onThemeColorsChanged and logs instead of throwing if a
     * view is in an unexpected state.
     */
    private void applyThemeColorsHook() {
        try {
            if (usdPillDrawable != null) {
                usdPillDrawable.getPaint().setColor(Theme.multAlpha(getThemedColor(Theme.key_windowBackgroundWhiteGrayText2), .08f));
                usdPillDrawable.invalidateSelf();
                if (usdView != null) {
                    usdView.invalidate();
                }
            }
            if (commentBackgroundDrawable != null) {
                int color2 = getThemedColor(Theme.key_wallet_out_commentBorder);
                commentBackgroundDrawable.paint.setColor(color2);
                commentBackgroundDrawable.overrideColor = color2;
                commentBackgroundDrawable.invalidateSelf();
                if (commentView != null) {
                    commentView.invalidate();
                }
            }
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    /**
     * Requests the keyboard only when the field is attached and its window has focus. If
     * showKeyboard returns false the pending flag stays set, so the focus listener or
     * onTransitionAnimationEnd can retry.
     */
    private void showPendingAmountKeyboard() {
        if (!pendingAmountKeyboard || amountEdit == null || !amountEdit.isAttachedToWindow() || !amountEdit.hasWindowFocus()) {
            return;
        }
        amountEdit.requestFocus();
        if (AndroidUtilities.showKeyboard(amountEdit)) {
            pendingAmountKeyboard = false;
        }
    }

    /**
     * Convenience constructor that uses the currently selected account.
     */
    public WalletSendEnterAmount(String recipientAddress) {
        this(UserConfig.selectedAccount, recipientAddress);
    }

    /**
     * A non-empty domain sends send() down the address path even when recipientUser is set, and
     * keeps loadFee from skipping the fee estimate. The title is rebuilt if the action bar already
     * exists.
     */
    public WalletSendEnterAmount setRecipientDomain(String domain) {
        this.recipientDomain = domain;
        if (actionBar != null) {
            actionBar.setTitle(createTitle());
        }
        return this;
    }

    /**
     * Stores the value in nanograms; see initAmount for when it takes effect.
     */
    public WalletSendEnterAmount setAmount(long nanograms) {
        this.initAmount = nanograms;
        return this;
    }

    private String comment;
    private boolean comment_encrypted = true;
    /**
     * The encrypted flag is a request: at send time the comment is encrypted only when
     * getPublicKey returns a key.
     */
    public WalletSendEnterAmount setComment(String comment, boolean encrypted) {
        this.comment = comment;
        this.comment_encrypted = encrypted;
        return this;
    }

    /**
     * Makes a successful direct user transfer return to the chat with that user instead of the
     * wallet screen.
     */
    private boolean openChat;
    public WalletSendEnterAmount setAllowOpenChat() {
        openChat = true;
        return this;
    }

    @Override
    protected CharSequence getTitle() {
        return createTitle();
    }

    /**
     * Each shake negates this value in place (shakeDp = -shakeDp), so consecutive shakes start in
     * alternating directions: 6, then -6, then 6.
     */
    private int shakeDp = 6;
    private AmountInputView amountInput;
    private EditTextBoldCursor amountEdit;
    private CharSequence currencyExchangeIcon, gramAmountIcon;
    private AnimatedTextView usdView;
    private ShapeDrawable usdPillDrawable;
    private FrameLayout centerBottomContainer;
    private LinearLayout center, centerBottom;
    private LinearLayout bottomContainer;
    private TextView commentView;
    private WalletRecipientView addressInfoLayout;
    private TextView feeView;
    private SpannableString feeViewLoading;
    private TextView balanceView;
    private SpannableString feeArrow;
    private MessageDrawable commentBackgroundDrawable;
    private SpringAnimation introAnimator;
    private TextView depositFundsView;
    private LinkSpanDrawable.LinksTextView insufficientFundsView;
    private DecimalFormat gramsPreviewFormat;
    private DecimalFormat gramsTextFormat;
    private ValueAnimator feeVisibilityAnimator;
    private ButtonWithCounterView sendButton;
    /**
     * Between 0 and 1; the fee view's measured height and top margin are multiplied by it, so the
     * fee row grows and collapses instead of jumping.
     */
    private float feeVisibilityProgress;
    /**
     * Driven by an underdamped spring, so it can briefly exceed 1 before settling;
     * introRevealProgress is the clamped value that never decreases, used for fades.
     */
    private float introProgress;
    private float introRevealProgress;
    /**
     * keyboardInset is the IME bottom inset and bottomInset the system bottom inset; their
     * difference is how far the bottom block is lifted above the keyboard and decides how the
     * comment dialog is shown.
     */
    private int keyboardInset;
    private int lastBottom;
    private int bottomInset;
    /**
     * Mirrors which element of the center-bottom crossfade is currently showing, so
     * updateCenterBottom animates only on a real change.
     */
    private boolean centerBottomVisible;
    private int lastBottomContainerColor;

    /**
     * Relative text size applied to fraction digits and the unit label in the preview pill.
     */
    private static final float PREVIEW_FRACTION_SCALE = 0.8571428571428571f;

    @Override
    public View createView(Context context) {
        // The list created by the superclass is hidden, and the root is made focusable in touch
        // mode so hideAmountKeyboard can move focus off the amount field.
        fragmentView = super.createView(context);
        fragmentView.setFocusableInTouchMode(true);

        listView.setVisibility(View.GONE);
        ThemeBind.backgroundColor(fragmentView, Theme.key_windowBackgroundWhite, getResourceProvider());
        ThemeBind.backgroundColor(actionBar, Theme.key_windowBackgroundWhite, getResourceProvider());
        actionBar.setCastShadows(false);

        // Menu ids: 1 is the overflow button, 2 opens the deposit QR alert, 3 opens the comment
        // dialog; -1 is the back button.
        ActionBarMenu actionBarMenu = actionBar.createMenu();
        ActionBarMenuItem dropDownMenu = actionBarMenu.addItem(1, R.drawable.ic_ab_other);
        dropDownMenu.setContentDescription(getString(R.string.AccDescrMoreOptions));
        dropDownMenu.addSubItem(2, R.drawable.msg_addbot, getString(R.string.WalletDepositFunds));
        dropDownMenu.addSubItem(3, R.drawable.menu_comments, getString(R.string.WalletAddComment));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    finishFragment();
                } else if (id == 2) {
                    WalletActivity.openWalletQRAlert(getContext(), currentAccount, getResourceProvider());
                } else if (id == 3) {
                    openAddCommentAlert();
                }
            }
        });

        FrameLayout frameLayout = (FrameLayout) fragmentView;
        frameLayout.setClipChildren(false);
        frameLayout.setClipToPadding(false);

        // Recipient card at the top; its first callback opens the chat with recipientUser and its
        // second shows a copied bulletin. updateAddressInfo fills it right away in case the
        // recipient was resolved before the view existed.
        addressInfoLayout = new WalletRecipientView(context, resourceProvider,
            () -> presentFragment(ChatActivity.of(recipientUser.id)),
            () -> BulletinFactory.of(this)
                .createSimpleBulletin(R.raw.copy, getString(R.string.WalletAddressCopiedBulletin))
                .show()
        );
        frameLayout.addView(addressInfoLayout, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, 64, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 16, 5, 16, 0));
        updateAddressInfo();

        // Vertical block holding the amount input, the preview pill and the center-bottom area. It
        // is measured with an unspecified height so its children always get their natural size;
        // updateCenterGeometry then scales the whole block down to fit the space left between the
        // address card and the bottom block.
        center = new LinearLayout(context) {

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            }

            // Runs before each draw so the fit follows layout changes and keyboard movement frame
            // by frame; intro geometry is refreshed only while the intro spring runs or has not
            // reached 1.
            private final ViewTreeObserver.OnPreDrawListener fitContent = () -> {
                updateCenterGeometry();
                if (introAnimator != null || introProgress < 1f) {
                    updateIntroGeometry();
                }
                return true;
            };

            // Both observers are registered on attach and removed on detach, which ties their
            // lifetime to the view and keeps the fragment from being called after the view is
            // gone.
            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                getViewTreeObserver().addOnPreDrawListener(fitContent);
                getViewTreeObserver().addOnWindowFocusChangeListener(amountWindowFocusListener);
            }

            @Override
            protected void onDetachedFromWindow() {
                getViewTreeObserver().removeOnPreDrawListener(fitContent);
                getViewTreeObserver().removeOnWindowFocusChangeListener(amountWindowFocusListener);
                super.onDetachedFromWindow();
            }
        };
        center.setOrientation(LinearLayout.VERTICAL);
        center.setClipChildren(false);
        center.setClipToPadding(false);
        frameLayout.addView(center, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER));

        // If the diamond view cannot play the intro, both progress values start at 1 so the
        // content appears in its final position and startIntroAnimation returns immediately.
        amountInput = new AmountInputView(context, getResourceProvider());
        if (!amountInput.getDiamondView().canAnimateIntro()) {
            introProgress = 1f;
            introRevealProgress = 1f;
        }
        center.addView(amountInput, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 64, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 16, 0, 16, 0));
        amountEdit = amountInput.getEditText();
        // Rejects an edit by returning the slice of the old text it would replace, which leaves
        // the field unchanged. The limit is Long.MAX_VALUE nanograms (scale 9) expressed in grams,
        // or that amount times the per-gram rate in currency mode, where the fraction digits are
        // also capped by getCurrencyAmountFractionDigits. Example in gram mode: "1.1234567891" has
        // 10 fraction digits, more than 9, so the keystroke is refused.
        amountEdit.setFilters(new InputFilter[] {
            (source, start, end, dest, dstart, dend) -> {
                String value = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
            BigDecimal maxAmount = BigDecimal.valueOf(Long.MAX_VALUE, 9);
            int maxFractionDigits = 9;
            if (inputInCurrency) {
                BigDecimal currencyPerGram = getCurrencyPerGram();
                maxAmount = maxAmount.multiply(currencyPerGram);
                maxFractionDigits = getCurrencyAmountFractionDigits(currencyPerGram);
            }
            // Either separator counts, matching parseAmount, which turns a comma into a dot.
            int separator = Math.max(value.indexOf('.'), value.indexOf(','));
            if (separator >= 0 && value.length() - separator - 1 > maxFractionDigits) {
                return dest.subSequence(dstart, dend);
            }
            if (parseAmount(value).compareTo(maxAmount) > 0) {
                return dest.subSequence(dstart, dend);
            } else if (start == end) {
                return null;
            }
            // A second separator anywhere in the result rejects the insertion, for example typing
            // "." into "1.5".
            boolean decimalFound = false;
            for (int i = 0; i < value.length(); ++i) {
                final char c = value.charAt(i);
                if (c == '.' || c == ',') {
                    if (decimalFound) return dest.subSequence(dstart, dend);
                    decimalFound = true;
                }
            }
            // A separator typed at the very start gets a zero in front: typing "." into an empty
            // field produces "0.".
            if (dstart == 0 && (value.startsWith(".") || value.startsWith(","))) {
                return "0" + source.subSequence(start, end);
            }
            // Blocks a second leading zero such as "00"; a single "0" is completed to "0." by
            // AmountInputView's watcher.
            if (value.startsWith("00")) return dest.subSequence(dstart, dend);
            return null;
            }
        });
        // The Done key sends only when the button is enabled, so it follows the same validation as
        // a tap.
        amountEdit.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE);
        amountEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE && sendButton.isEnabled()) {
                sendButton.performClick();
                return true;
            }
            return false;
        });
        // Programmatic changes through setAmountText also pass through here, so clamping to the
        // minimum or switching input mode re-runs updateAmount on the new text.
        amountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                updateAmount();
            }
        });
        // Formats the preset without trailing zeros or exponent: 1500000000 nanograms becomes
        // "1.5", and 10000000000 becomes "10" because toPlainString expands the 1E+1 left by
        // stripTrailingZeros.
        if (initAmount > 0) {
            String amount = BigDecimal.valueOf(initAmount, 9).stripTrailingZeros().toPlainString();
            amountInput.setAmountText(amount);
            amountEdit.setSelection(amountEdit.length());
        }

        // The characters are only placeholders for ColoredImageSpan icons; the exchange icon is
        // drawn at 72% alpha, while the gram icon keeps its own colors because recolorDrawable is
        // off.
        currencyExchangeIcon = new SpannableString("⇅");
        ColoredImageSpan exchangeIconSpan = new ColoredImageSpan(R.drawable.wallet_currency_exchange);
        exchangeIconSpan.setAlpha(.72f);
        ((SpannableString) currencyExchangeIcon).setSpan(exchangeIconSpan, 0, currencyExchangeIcon.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        gramAmountIcon = new SpannableString("G");
        ColoredImageSpan gramIconSpan = new ColoredImageSpan(R.drawable.wallet_gram_small);
        gramIconSpan.recolorDrawable = false;
        ((SpannableString) gramAmountIcon).setSpan(gramIconSpan, 0, gramAmountIcon.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Preview pill showing the amount in the other unit; tapping it calls switchInputMode. It
        // starts with the currency preview for zero, and updateAmount replaces the text on every
        // change.
        usdView = new AnimatedTextView(context, false, true, true, true, true);
        usdView.setAnimationProperties(.35f, 0, 320, 3.5f, CubicBezierInterpolator.EASE_OUT_QUINT);
        usdView.setScaleProperty(.25f);
        usdView.setText(getCurrencyPreviewText(GramWallet.getInstance(currentAccount), 0L));
        ThemeBind.textColor(usdView, ThemeBind.blendOver(Theme.key_windowBackgroundWhite, Theme.key_windowBackgroundWhiteGrayText2), getResourceProvider());
        usdView.setTextSize(dp(14));
        usdView.setTypeface(AndroidUtilities.getTypeface("fonts/gram.ttf"));
        usdView.setGravity(Gravity.CENTER);
        usdView.setPadding(dp(10), 0, dp(10), 0);
        usdView.setAllowCancel(true);
        // The pill drawable is kept in a field because applyThemeColorsHook recolors it when the
        // theme changes.
        final int secondary = Theme.multAlpha(getThemedColor(Theme.key_windowBackgroundWhiteGrayText2), 0.08f);
        usdPillDrawable = Theme.createRoundRectDrawable(dp(14), secondary);
        usdView.setSizeableBackground(usdPillDrawable);
        center.addView(usdView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, 28, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 8, 0, 0));
        ScaleStateListAnimator.apply(usdView);
        usdView.setOnClickListener(v -> switchInputMode());

        // Both the deposit link and the comment/error column sit at the same spot in this frame;
        // updateCenterBottom crossfades between them.
        centerBottomContainer = new FrameLayout(context);
        center.addView(centerBottomContainer, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP));

        centerBottom = new LinearLayout(context);
        centerBottom.setOrientation(LinearLayout.VERTICAL);
        centerBottomContainer.addView(centerBottom, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP));

        depositFundsView = new TextView(context);
        depositFundsView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        ThemeBind.textColor(depositFundsView, Theme.key_featuredStickers_addButton, getResourceProvider());
        ThemeBind.selectorBackground(depositFundsView, Theme.createRadSelectorDrawable(
                Theme.multAlpha(getThemedColor(Theme.key_featuredStickers_addButton), .1f),
                Theme.multAlpha(getThemedColor(Theme.key_featuredStickers_addButton), .25f),
                14, 14
        ),
            ThemeBind.multAlpha(Theme.key_featuredStickers_addButton, .1f),
            ThemeBind.multAlpha(Theme.key_featuredStickers_addButton, .25f),
            getResourceProvider()
        );
        depositFundsView.setPadding(dp(10), 0, dp(10), 0);
        depositFundsView.setGravity(Gravity.CENTER);
        depositFundsView.setTypeface(AndroidUtilities.bold());
        SpannableStringBuilder sb = new SpannableStringBuilder(getString(R.string.WalletDepositFunds));
        sb.append(" >");
        sb.setSpan(new ColoredImageSpan(R.drawable.settings_arrow).translate(0, dpf2(.66f)), sb.length() - 1, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        depositFundsView.setText(sb);
        centerBottomContainer.addView(depositFundsView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, 28, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 8, 0, 0));
        ScaleStateListAnimator.apply(depositFundsView);
        depositFundsView.setOnClickListener(v -> {
            WalletActivity.openWalletQRAlert(getContext(), currentAccount, getResourceProvider());
        });

        // Initial state: the column is hidden and shrunk to 0.8 while the deposit link is fully
        // shown, matching centerBottomVisible = false, so the first updateCenterBottom call
        // animates only if a comment or amount already exists.
        centerBottom.setVisibility(View.INVISIBLE);
        centerBottom.setAlpha(0f);
        centerBottom.setScaleX(0.8f);
        centerBottom.setScaleY(0.8f);
        depositFundsView.setVisibility(View.VISIBLE);
        depositFundsView.setAlpha(1f);
        depositFundsView.setScaleX(1f);
        depositFundsView.setScaleY(1f);
        centerBottomVisible = false;

        commentView = new TextView(context);
        // Outline-only message bubble used as the comment background; both paint color and
        // overrideColor are set so the outline color is used, and applyThemeColorsHook updates
        // both.
        MessageDrawable md = new MessageDrawable(MessageDrawable.TYPE_TEXT, true, false);
        md.shadow = false;
        md.paint.setStyle(Paint.Style.STROKE);
        md.paint.setStrokeWidth(Math.max(1, dpf2(.5f)));
        md.paint.setColor(getThemedColor(Theme.key_wallet_out_commentBorder));
        md.overrideColor = getThemedColor(Theme.key_wallet_out_commentBorder);
        commentView.setPadding(dp(15), dp(7), dp(19), dp(8));
        commentView.setBackground(commentBackgroundDrawable = md);
        commentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        ThemeBind.textColor(commentView, Theme.key_windowBackgroundWhiteGrayText2, getResourceProvider());
        commentView.setTypeface(AndroidUtilities.bold());
        commentView.setEllipsize(TextUtils.TruncateAt.END);
        commentView.setMaxLines(4);
        // A comment preset through setComment is shown immediately; otherwise the bubble stays
        // GONE until the dialog sets one.
        if (TextUtils.isEmpty(comment)) {
            commentView.setVisibility(View.GONE);
        } else {
            commentView.setText(comment);
            commentView.setVisibility(View.VISIBLE);
        }
        centerBottom.addView(commentView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 32, 12, 32, 0));
        commentView.setOnClickListener(v -> openAddCommentAlert());
        ScaleStateListAnimator.apply(commentView, .02f, 1.2f);
        // Runs after the comment's visibility is known, so a preset comment makes the column show
        // instead of the deposit link.
        updateCenterBottom();

        insufficientFundsView = new LinkSpanDrawable.LinksTextView(context, resourceProvider);
        ThemeBind.textColor(insufficientFundsView, Theme.key_text_RedBold, getResourceProvider());
        ThemeBind.linkTextColor(insufficientFundsView, Theme.key_featuredStickers_addButton, getResourceProvider());
        insufficientFundsView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        insufficientFundsView.setGravity(Gravity.CENTER);
        insufficientFundsView.setTypeface(AndroidUtilities.bold());
        insufficientFundsView.setPadding(dp(10), 0, dp(10), 0);
        // Starts the error text faded and shrunk; showError changes the text only when showing, so
        // the first call sets no text.
        showError(false, true);
        centerBottom.addView(insufficientFundsView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 10, 0, 0));

        bottomContainer = new LinearLayout(context);
        bottomContainer.setOrientation(LinearLayout.VERTICAL);
        bottomContainer.setPadding(dp(16), 0, dp(16), dp(12));
        // Transparent-to-background gradient at the top of the bottom block, so content scrolling
        // under it fades out instead of being cut off.
        bottomContainer.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
            Theme.multAlpha(getThemedColor(Theme.key_windowBackgroundWhite), 0f),
            getThemedColor(Theme.key_windowBackgroundWhite),
            getThemedColor(Theme.key_windowBackgroundWhite)
        }));

        balanceView = new TextView(context);
        ThemeBind.textColor(balanceView, Theme.key_windowBackgroundWhiteGrayText2, getResourceProvider());
        balanceView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        balanceView.setGravity(Gravity.CENTER);
        bottomContainer.addView(balanceView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.FILL_HORIZONTAL | Gravity.TOP, 16, 0, 16, 0));

        feeArrow = new SpannableString(">");
        ColoredImageSpan arrowSpan = new ColoredImageSpan(R.drawable.settings_arrow);
        arrowSpan.translate(0, dp(1));
        feeArrow.setSpan(arrowSpan, 0, feeArrow.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The measured height is multiplied by feeVisibilityProgress: a row that measures 28px at
        // progress 0.5 reports 14px, which lets the layout collapse smoothly.
        feeView = new TextView(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                setMeasuredDimension(getMeasuredWidth(), Math.round(getMeasuredHeight() * feeVisibilityProgress));
            }
        };
        ThemeBind.textColor(feeView, Theme.key_windowBackgroundWhiteGrayText2, getResourceProvider());
        feeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        feeView.setGravity(Gravity.CENTER);
        feeView.setPadding(0, dp(4), 0, dp(4));
        feeView.setVisibility(View.GONE);
        bottomContainer.addView(feeView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.FILL_HORIZONTAL | Gravity.TOP, 16, 0, 16, 0));

        // Shown in place of the fee amount while fee is negative, that is while the estimate is
        // still loading.
        feeViewLoading = new SpannableString(getString(R.string.Loading));
        feeViewLoading.setSpan(new LoadingSpan(feeView, dp(80f)), 0, feeViewLoading.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Disabled until updateAmount confirms a valid address, a resolved recipient and an amount
        // within the balance.
        sendButton = new ButtonWithCounterView(context, getResourceProvider()).setRound();
        sendButton.setText(getString(R.string.WalletSendGrams));
        sendButton.setEnabled(false);
        sendButton.setOnClickListener(v -> send());
        bottomContainer.addView(sendButton, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48, Gravity.FILL_HORIZONTAL | Gravity.BOTTOM, 0, 14, 0, 0));

        frameLayout.addView(bottomContainer, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.FILL_HORIZONTAL | Gravity.BOTTOM));

        // Computes the initial button, error, preview and balance state, then places the intro
        // elements before the first frame.
        updateAmount();
        updateIntroGeometry();

        return fragmentView;
    }

    /**
     * Springs introProgress from its current value to 1; with damping 0.55 the value overshoots 1
     * before settling. The minimum visible change is scaled down by 1000 because the value runs
     * from 0 to 1 rather than in pixels. It returns early if the intro is done or already running.
     */
    private void startIntroAnimation() {
        if (introProgress >= 1f || introAnimator != null) {
            return;
        }
        introAnimator = new SpringAnimation(new FloatValueHolder(introProgress));
        introAnimator.setSpring(new SpringForce(1f).setDampingRatio(0.55f).setStiffness(65f));
        introAnimator.setMinimumVisibleChange(DynamicAnimation.MIN_VISIBLE_CHANGE_PIXELS / 1000f);
        introAnimator.addUpdateListener((animation, value, velocity) -> {
            introProgress = value;
            updateIntroGeometry();
        });
        // Also runs on cancel, which resets the animator field and snaps the geometry to its final
        // state.
        introAnimator.addEndListener((animation, canceled, value, velocity) -> {
            introAnimator = null;
            introProgress = 1f;
            updateIntroGeometry();
        });
        introAnimator.start();
    }

    /**
     * Drops a pending whenReady callback so the intro cannot start later, cancels a running
     * spring, and forces the final state; called on pause and destroy.
     */
    private void finishIntroAnimation() {
        if (amountInput != null) {
            amountInput.getDiamondView().whenReady(null);
        }
        if (introAnimator != null) {
            introAnimator.cancel();
        }
        introProgress = 1f;
        if (amountInput != null) {
            updateIntroGeometry();
        }
    }

    /**
     * At introProgress 0 the amount input is shifted so its center matches the center block's
     * middle; as progress reaches 1 the shift falls to 0. With overshoot, introProgress 1.1 gives
     * an offset of -0.1, so the input moves slightly past its place and settles back, while
     * introRevealProgress stays at 1 because it only takes the maximum so far. The diamond is
     * enabled only once the spring has ended at exactly 1.
     */
    private void updateIntroGeometry() {
        float centerItemOffset = 1f - introProgress;
        introRevealProgress = Math.max(introRevealProgress, Math.max(0f, Math.min(1f, introProgress)));
        float revealOffset = 1f - introRevealProgress;
        amountInput.setIntroProgress(introProgress, introRevealProgress, introAnimator == null && introProgress == 1f);
        float viewCenterInCenter = center.getHeight() / 2f;
        float diamondCenterInContainer = amountInput.getTop() + amountInput.getHeight() / 2f;
        amountInput.setTranslationY((viewCenterInCenter - diamondCenterInContainer) * centerItemOffset);
        usdView.setAlpha(introRevealProgress);
        usdView.setTranslationY(dp(16) * revealOffset);
        centerBottomContainer.setAlpha(introRevealProgress);
        centerBottomContainer.setTranslationY(dp(16) * revealOffset);
        bottomContainer.setAlpha(introRevealProgress);
        for (int i = 0; i < bottomContainer.getChildCount(); ++i) {
            bottomContainer.getChildAt(i).setTranslationY(dp(24) * revealOffset);
        }
    }

    /**
     * Shows the comment/error column when the amount is positive or a comment is visible, and the
     * deposit link otherwise. Both views are made visible before a 320ms crossfade, and the end
     * actions set INVISIBLE rather than GONE so the frame keeps its size.
     */
    private void updateCenterBottom() {
        if (centerBottom == null || depositFundsView == null) {
            return;
        }

        boolean showsDepositFunds = getGramNanoAmount() > 0 || commentView.getVisibility() == View.VISIBLE;
        if (showsDepositFunds == centerBottomVisible) {
            return;
        }
        centerBottomVisible = showsDepositFunds;
        centerBottom.setVisibility(View.VISIBLE);
        depositFundsView.setVisibility(View.VISIBLE);

        centerBottom.animate()
            .alpha(showsDepositFunds ? 1f : 0f)
            .scaleX(showsDepositFunds ? 1f : 0.8f)
            .scaleY(showsDepositFunds ? 1f : 0.8f)
            .withEndAction(() -> centerBottom.setVisibility(showsDepositFunds ? View.VISIBLE : View.INVISIBLE))
            .setDuration(320)
            .setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT)
            .start();
        depositFundsView.animate()
            .alpha(showsDepositFunds ? 0f : 1f)
            .scaleX(showsDepositFunds ? 0.8f : 1f)
            .scaleY(showsDepositFunds ? 0.8f : 1f)
            .withEndAction(() -> depositFundsView.setVisibility(showsDepositFunds ? View.INVISIBLE : View.VISIBLE))
            .setDuration(320)
            .setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT)
            .start();
    }

    /**
     * Safe to call before createView; the card is then filled during view creation.
     */
    private void updateAddressInfo() {
        if (addressInfoLayout == null) return;
        addressInfoLayout.setRecipient(recipientUser, getAddress());
    }

    /**
     * With invalidAmount true it builds the insufficient-funds text with a clickable deposit link
     * that opens the QR alert; with false it shows the configured minimum transfer amount. When
     * hiding, the old text stays while the view fades and shrinks to 0.6.
     */
    private void showError(boolean show, boolean invalidAmount) {
        if (show) {
            if (invalidAmount) {
                SpannableStringBuilder message = new SpannableStringBuilder();
                message.append(getString(R.string.WalletInsufficientFunds));
                message.append(" ");
                final int linkPosition = message.length();
                message.append(getString(R.string.WalletDepositFunds));
                message.append(" >");
                message.setSpan(new ColoredImageSpan(R.drawable.settings_arrow).translate(0, dpf2(.66f)), message.length() - 1, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                message.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        WalletActivity.openWalletQRAlert(getContext(), currentAccount, getResourceProvider());
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        ds.setColor(getThemedColor(Theme.key_featuredStickers_addButton));
                        ds.setUnderlineText(false);
                    }
                }, linkPosition, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                insufficientFundsView.setText(message);
            } else {
                insufficientFundsView.setText(formatSpannable(R.string.WalletMinimumAmount, GramWallet.formatGramCapital(MessagesController.getInstance(currentAccount).config.walletTransferMinNanos.get())));
            }
        }

        insufficientFundsView.animate()
                .alpha(show ? 1f : 0f)
                .scaleX(show ? 1f : .6f)
                .scaleY(show ? 1f : .6f)
                .setDuration(320)
                .setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT)
                .start();
    }

    /**
     * -1 means the fee is unknown or loading; feeFailed hides the fee row after an estimate fails.
     */
    private long fee = -1;
    private boolean feeFailed;
    /**
     * Resets the fee to loading, then estimates it by emulating a zero-amount send with the
     * current comment and key. The estimate is skipped when the wallet is gasless, the target is
     * not the user's own address, and the recipient is a user with no domain; updateBalance hides
     * the fee row in the gasless case anyway. Runs on resume and after a comment change, because
     * the comment changes what is emulated.
     */
    private void loadFee() {
        if (!WalletEngine2.isValidRecipientAddress(getAddress())) return;
        fee = -1;
        feeFailed = false;
        updateBalance();
        GramWallet wallet = GramWallet.getInstance(currentAccount);
        if (wallet.isGaslessAvailable() && !GramWallet.addressEquals(wallet.getAddress(), getAddress()) && recipientUser != null && TextUtils.isEmpty(recipientDomain)) return;
        wallet.emulateSend(getAddress(), 0, comment, comment_encrypted ? getPublicKey() : null, (transaction, error) -> {
            if (transaction != null) {
                fee = transaction.fee;
                feeFailed = false;
                updateBalance();
            } else if (error != null) {
                // An error marks the fee as failed only when no fee value has arrived yet, so an
                // estimate that already succeeded is kept on screen.
                feeFailed = fee < 0;
                updateBalance();
            }
        });
    }

    /**
     * Edits the comment in a dialog and writes it back to comment, comment_encrypted and the
     * bubble. When the keyboard stands more than 20dp above the system inset, the AlertDialogDecor
     * builder is used and the dialog appears after 250ms.
     */
    private void openAddCommentAlert() {
        final Context context = getContext();
        if (context == null) {
            return;
        }
        final boolean plural = keyboardInset - bottomInset > dp(20);
        AlertDialog.Builder builder = plural ? new AlertDialogDecor.Builder(context, getResourceProvider()) : new AlertDialog.Builder(context, getResourceProvider());
        builder.setTitle(getString(R.string.WalletAddComment));
        EditTextBoldCursor editText = new EditTextBoldCursor(context) {
            // Remaining space counted in UTF-8 bytes against 960, not in characters: a character
            // that takes three bytes uses three. The counter is shown only once 100 or fewer bytes
            // remain, so at 900 bytes it reads 60.
            private int remaining = 960;
            private final AnimatedColor limitColor = new AnimatedColor(this);
            private final AnimatedTextView.AnimatedTextDrawable limit = new AnimatedTextView.AnimatedTextDrawable(false, true, true);
            {
                limit.setAnimationProperties(.2f, 0, 160, CubicBezierInterpolator.EASE_OUT_QUINT);
                limit.setTextSize(dp(15.33f));
                limit.setGravity(Gravity.RIGHT);
                limit.setCallback(this);
            }

            @Override
            protected boolean verifyDrawable(Drawable who) {
                return who == limit || super.verifyDrawable(who);
            }

            @Override
            protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
                super.onTextChanged(text, start, lengthBefore, lengthAfter);
                // TextView's constructor can call onTextChanged before this subclass's field
                // initializers run, so limit may still be null here.
                if (limit == null) return;
                remaining = 960 - text.toString().getBytes(StandardCharsets.UTF_8).length;
                limit.cancelAnimation();
                limit.setText(remaining <= 100 ? Integer.toString(remaining) : "", isAttachedToWindow());
                invalidate();
            }

            @Override
            protected void dispatchDraw(Canvas canvas) {
                super.dispatchDraw(canvas);
                // The counter turns red once the remaining count reaches zero or goes negative.
                limit.setTextColor(limitColor.set(Theme.getColor(remaining <= 0 ? Theme.key_text_RedRegular : Theme.key_dialogSearchHint, WalletSendEnterAmount.this.getResourceProvider())));
                // The counter is drawn inside the 48dp right padding set below, offset by the
                // scroll position so it stays fixed while the text scrolls.
                int x = getScrollX() + getWidth() - getPaddingRight() + dp(48);
                int y = getScrollY() + getHeight();
                limit.setBounds(x - dp(48), y - Math.min(dp(44), getHeight()), x, y);
                limit.draw(canvas);
            }
        };
        editText.setTextSize(1, 18);
        editText.setHint(getString(R.string.WalletCommentOptionalMessage));
        ThemeBind.textColor(editText, Theme.key_dialogTextBlack, getResourceProvider());
        ThemeBind.hintTextColor(editText, Theme.key_dialogTextHint, getResourceProvider());
        editText.setText(comment);
        editText.setSelection(editText.length());
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editText.setMaxLines(5);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        ThemeBind.lineColors(editText, Theme.key_windowBackgroundWhiteInputField, Theme.key_windowBackgroundWhiteInputFieldActivated, Theme.key_text_RedRegular, getResourceProvider());
        editText.setBackground(null);
        editText.setPadding(0, dp(10), dp(48), dp(10));

        final CheckBoxCell publicCommentCell = new CheckBoxCell(context, 1, getResourceProvider());
        ThemeBind.selectorBackground(publicCommentCell, Theme.createSelectorDrawable(Theme.getColor(Theme.key_listSelector, resourceProvider), 7, dp(12)), null, ThemeBind.of(Theme.key_listSelector), resourceProvider);
        // The public checkbox starts checked when the comment is not encrypted or no key exists,
        // and it is disabled without a key, so an encrypted comment cannot be chosen for a
        // recipient without one.
        publicCommentCell.setText(getString(R.string.WalletMakeCommentPublic), "", !comment_encrypted || getPublicKey() == null, false);
        publicCommentCell.setMultiline(true);
        FrameLayout.LayoutParams checkBoxLayoutParams = (FrameLayout.LayoutParams) publicCommentCell.getCheckBoxView().getLayoutParams();
        checkBoxLayoutParams.topMargin = 0;
        checkBoxLayoutParams.gravity = (LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL;
        publicCommentCell.getCheckBoxView().setLayoutParams(checkBoxLayoutParams);
        publicCommentCell.setPadding(LocaleController.isRTL ? dp(4) : 0, dp(12), LocaleController.isRTL ? 0 : dp(4), dp(12));
        publicCommentCell.setEnabled(getPublicKey() != null);
        publicCommentCell.setOnClickListener(e -> {
            publicCommentCell.setChecked(!publicCommentCell.isChecked(), true);
        });

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(editText, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 24, 4, 24, 4));
        linearLayout.addView(publicCommentCell, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.LEFT | Gravity.BOTTOM, 8, 0, 8, 0));
        builder.setCustomViewOffset(6);
        builder.setView(linearLayout);
        builder.setWidth(dp(292));
        builder.setNegativeButton(getString(R.string.Cancel), (dialog, which) -> dialog.dismiss());
        // Over 960 bytes, the dialog shakes and stays open. Otherwise the trimmed text is stored,
        // with blank text becoming null so the bubble hides, encryption is the inverse of the
        // checkbox, and the fee is re-estimated for the new comment.
        builder.setPositiveButton(getString(R.string.Add), (dialog, which) -> {
            if (editText.getText().toString().getBytes(StandardCharsets.UTF_8).length > 960) {
                AndroidUtilities.shakeViewSpring(editText, shakeDp = -shakeDp);
                return;
            }
            String comment_ = editText.getText().toString().trim();
            this.comment = TextUtils.isEmpty(comment_) ? null : comment_;
            this.comment_encrypted = !publicCommentCell.isChecked();
            if (TextUtils.isEmpty(comment)) {
                commentView.setVisibility(View.GONE);
            } else {
                commentView.setText(comment);
                commentView.setVisibility(View.VISIBLE);
            }
            updateCenterBottom();
            dialog.dismiss();
            loadFee();
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(__ -> {
            editText.requestFocus();
            AndroidUtilities.showKeyboard(editText);
        });
        // Closing the dialog returns focus and the keyboard to the amount field.
        alertDialog.setOnDismissListener(__ -> {
            if (amountEdit != null) {
                amountEdit.requestFocus();
                AndroidUtilities.showKeyboard(amountEdit);
            }
        });
        if (plural) {
            alertDialog.showDelayed(250);
        } else {
            alertDialog.show();
        }
        // Buttons no longer close the dialog on their own, which lets the oversized-comment check
        // keep it open; both handlers dismiss explicitly.
        alertDialog.setDismissDialogByButtons(false);
        View button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // When an existing comment is being edited, the positive button reads "Remove" while the
        // text is empty and "Add" otherwise, because confirming an empty text clears the comment.
        if (button instanceof TextView && !TextUtils.isEmpty(comment)) {
            TextView buttonTextView = (TextView) button;
            editText.addTextChangedListener(new TextWatcher() {
                private boolean wasEmpty = TextUtils.isEmpty(editText.getText());
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void afterTextChanged(Editable editable) {
                    final boolean empty = TextUtils.isEmpty(editable);
                    if (empty != wasEmpty) {
                        buttonTextView.setText(getString(empty ? R.string.Remove : R.string.Add));
                        wasEmpty = empty;
                    }
                }
            });
        }
    }

    @Override
    public boolean onFragmentCreate() {
        // Registered weakly, and removed again in onFragmentDestroy.
        getNotificationCenter().addWeakObserver(this, NotificationCenter.walletUpdate);
        return super.onFragmentCreate();
    }

    /**
     * Stops everything that could call back into a destroyed screen: the pending keyboard, the
     * intro spring, both send transitions, the fee animator and the posted keyboard runnable.
     */
    @Override
    public void onFragmentDestroy() {
        pendingAmountKeyboard = false;
        finishIntroAnimation();
        if (chatSendTransition != null) {
            chatSendTransition.cancel();
            chatSendTransition = null;
        }
        if (sendTransition != null) {
            sendTransition.cancel();
            sendTransition = null;
        }
        if (feeVisibilityAnimator != null) {
            feeVisibilityAnimator.cancel();
            feeVisibilityAnimator = null;
        }
        if (amountEdit != null) {
            amountEdit.removeCallbacks(showAmountKeyboard);
        }
        getNotificationCenter().removeObserver(this, NotificationCenter.walletUpdate);
        super.onFragmentDestroy();
    }

    /**
     * On a forward open, the intro starts once the diamond is ready. With a preset amount the
     * caret goes to the end without opening the keyboard; otherwise the keyboard is marked pending
     * and requested after the current frame.
     */
    @Override
    public void onTransitionAnimationStart(boolean isOpen, boolean backward) {
        super.onTransitionAnimationStart(isOpen, backward);
        if (isOpen && !backward && amountInput != null && introProgress < 1f) {
            amountInput.getDiamondView().whenReady(() -> startIntroAnimation());
        }
        if (isOpen && !backward && amountEdit != null) {
            amountEdit.removeCallbacks(showAmountKeyboard);
            if (initAmount > 0) {
                amountEdit.setSelection(amountEdit.length());
            } else {
                pendingAmountKeyboard = true;
                amountEdit.requestFocus();
                amountEdit.post(showAmountKeyboard);
            }
        }
    }

    /**
     * Retries the keyboard after the open transition, since a request during the transition may
     * have failed for lack of window focus.
     */
    @Override
    public void onTransitionAnimationEnd(boolean isOpen, boolean backward) {
        super.onTransitionAnimationEnd(isOpen, backward);
        if (isOpen && !backward && pendingAmountKeyboard && amountEdit != null) {
            amountEdit.removeCallbacks(showAmountKeyboard);
            amountEdit.post(showAmountKeyboard);
        }
    }

    /**
     * Re-estimates the fee whenever the screen comes back, since the comment or recipient may have
     * changed meanwhile.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadFee();
    }

    @Override
    public void onPause() {
        finishIntroAnimation();
        hideAmountKeyboard();
        super.onPause();
    }

    /**
     * Clears any pending request and moves focus to the root, which is focusable in touch mode,
     * before hiding, so the amount field does not keep focus.
     */
    private void hideAmountKeyboard() {
        pendingAmountKeyboard = false;
        if (amountEdit == null) {
            return;
        }
        amountEdit.removeCallbacks(showAmountKeyboard);
        fragmentView.requestFocus();
        AndroidUtilities.hideKeyboard(amountEdit);
    }

    /**
     * Balance changes affect the balance text, the insufficient-funds error and whether sending is
     * allowed, so both refresh paths run.
     */
    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.walletUpdate) {
            updateBalance();
            updateAmount();
        }
    }

    private CharSequence createTitle() {
        return getString(R.string.WalletSendMoneyTo);
    }

    /**
     * Keeps the first and last six characters around an ellipsis when the address is longer than
     * 12: a 48-character address becomes 13 characters. Null becomes an empty string.
     */
    private String shortenAddress(String address) {
        if (TextUtils.isEmpty(address) || address.length() <= 12) {
            return address == null ? "" : address;
        }
        return address.substring(0, 6) + "…" + address.substring(address.length() - 6);
    }

    /**
     * Full-precision gram amount for the send button, with US grouping and up to nine fraction
     * digits: 1234500000000 nanograms gives "1,234.5". An empty string means no amount, which
     * selects the plain button label.
     */
    private String getGramsText() {
        long nanograms = getGramNanoAmount();
        if (gramsTextFormat == null) {
            gramsTextFormat = new DecimalFormat("#,##0.#########", new DecimalFormatSymbols(Locale.US));
        }
        return nanograms > 0 ? gramsTextFormat.format(BigDecimal.valueOf(nanograms, 9)) : "";
    }

    /**
     * Editable gram text rounded half-up to two decimals without grouping: 1005000000 nanograms is
     * 1.005, which rounds to "1.01".
     */
    private String getGramsInputText(long nanograms) {
        return BigDecimal.valueOf(nanograms)
            .movePointLeft(9)
            .setScale(2, RoundingMode.HALF_UP)
            .stripTrailingZeros()
            .toPlainString();
    }

    /**
     * Preview text with grouping and at most two fraction digits, rounded half-up: 1234567000000
     * nanograms gives "1,234.57".
     */
    private String getGramsPreviewText(long nanograms) {
        if (gramsPreviewFormat == null) {
            gramsPreviewFormat = new DecimalFormat("#,##0.##", new DecimalFormatSymbols(Locale.US));
            gramsPreviewFormat.setRoundingMode(RoundingMode.HALF_UP);
        }
        return gramsPreviewFormat.format(BigDecimal.valueOf(nanograms).movePointLeft(9));
    }

    /**
     * Preview shown while input is in currency: the gram icon, the amount with a smaller fraction,
     * a smaller unit label and the exchange icon.
     */
    private CharSequence getGramsPreview(long nanograms) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        text.append(gramAmountIcon).append(" ");
        final int amountStart = text.length();
        text.append(getGramsPreviewText(nanograms));
        setPreviewFractionSpan(text, amountStart, text.length(), '.');
        text.append(" ");
        final int unitStart = text.length();
        text.append(getString(R.string.GramCurrency));
        text.setSpan(new RelativeSizeSpan(PREVIEW_FRACTION_SCALE), unitStart, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text.append(" ").append(currencyExchangeIcon);
    }

    /**
     * Preview shown while input is in grams: the converted amount as GramWallet formats it, with
     * the fraction shrunk according to the selected currency's decimal separator.
     */
    private CharSequence getCurrencyPreviewText(GramWallet wallet, long nanograms) {
        SpannableStringBuilder text = new SpannableStringBuilder("≈ ");
        final int amountStart = text.length();
        text.append(wallet.formatCurrency(nanograms));
        setPreviewFractionSpan(text, amountStart, text.length(), getCurrencyDecimalSeparator());
        return text.append(" ").append(currencyExchangeIcon);
    }

    /**
     * Uses the first character of the selected rate's separator, or '.' when no rate or separator
     * exists.
     */
    private char getCurrencyDecimalSeparator() {
        final TL_wallet.currencyRate rate = getSelectedCurrencyRate();
        return rate != null && !TextUtils.isEmpty(rate.decimalSeparator)
            ? rate.decimalSeparator.charAt(0)
            : '.';
    }

    /**
     * Shrinks only the first run of digits after a separator that has a digit on each side. With
     * '.' in "1,234.57" the comma is skipped and the span covers "57"; the loop bounds keep both
     * neighbors inside the range.
     */
    private static void setPreviewFractionSpan(SpannableStringBuilder text, int start, int end, char decimalSeparator) {
        for (int i = start + 1; i + 1 < end; ++i) {
            if (text.charAt(i) != decimalSeparator || !Character.isDigit(text.charAt(i - 1)) || !Character.isDigit(text.charAt(i + 1))) {
                continue;
            }
            int fractionEnd = i + 1;
            while (fractionEnd < end && Character.isDigit(text.charAt(fractionEnd))) {
                ++fractionEnd;
            }
            text.setSpan(new RelativeSizeSpan(PREVIEW_FRACTION_SCALE), i + 1, fractionEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return;
        }
    }

    /**
     * In currency mode the typed value is divided by the per-gram rate to nine digits rounded
     * down, then rounded half-up to two decimals before conversion to nanograms. At a rate of 7,
     * "3" becomes 0.428571428, then 0.43, then 430000000. A missing rate gives 0, and values
     * beyond a long are capped at Long.MAX_VALUE.
     */
    private long getGramNanoAmount() {
        if (amountEdit == null) return 0;
        BigDecimal value = parseAmount(amountEdit.getText().toString());
        if (inputInCurrency) {
            BigDecimal rate = getCurrencyPerGram();
            if (rate.signum() <= 0) {
                return 0;
            }
            value = value.divide(rate, 9, RoundingMode.DOWN).setScale(2, RoundingMode.HALF_UP);
        }
        BigInteger nanograms = value.movePointRight(9).toBigInteger();
        return nanograms.compareTo(BigInteger.valueOf(Long.MAX_VALUE)) <= 0 ? nanograms.longValue() : Long.MAX_VALUE;
    }

    /**
     * Switching into currency mode needs a positive rate; switching back to grams is not blocked.
     * The nanogram amount is read before the mode flips, because getGramNanoAmount interprets the
     * text by the current mode. It is then rewritten in the new unit: 4000000000 nanograms at a
     * rate of 2.5 becomes "10".
     */
    private void switchInputMode() {
        BigDecimal perGram = getCurrencyPerGram();
        if (!inputInCurrency && perGram.signum() <= 0) {
            return;
        }
        long nanograms = getGramNanoAmount();
        inputInCurrency = !inputInCurrency;
        updateInputModeViews();
        String amount = nanograms <= 0
            ? ""
            : inputInCurrency
                ? formatCurrencyInput(nanograms, perGram)
                : getGramsInputText(nanograms);
        amountInput.setAmountText(amount);
        amountEdit.setSelection(amount.length());
    }

    /**
     * Updates the prefix, unit label, separators and colors of the amount field for the current
     * mode.
     */
    private void updateInputModeViews() {
        amountInput.setCurrency(GramWallet.getInstance(currentAccount), inputInCurrency);
    }

    // Number of fraction digits for which one step is still worth at least one nanogram
    private int getCurrencyAmountFractionDigits(BigDecimal perGram) {
        if (perGram.signum() <= 0) return 9;
        BigDecimal smallestGram = perGram.movePointLeft(9);
        int digits = 0;
        // For a rate of 2.5 the smallest step is 0.0000000025; steps from 0.1 down to 0.00000001
        // are all at least that, so 8 digits are allowed. A non-positive rate allows 9, as in gram
        // mode.
        for (BigDecimal step = BigDecimal.ONE.movePointLeft(1); step.compareTo(smallestGram) >= 0; step = step.movePointLeft(1)) {
            digits++;
        }
        return digits;
    }

    /**
     * Rounds to the currency's own digits, capped at 20. If that would show zero for a nonzero
     * value, more digits are kept, and the result is then cut to the digits that still change the
     * nanogram amount and capped at the largest sendable value. Example: 10000000 nanograms at a
     * rate of 0.3 is 0.003; two digits would give 0.00, so it keeps ten, is cut to nine, and
     * prints "0.003".
     */
    private String formatCurrencyInput(long nanograms, BigDecimal perGram) {
        BigDecimal value = BigDecimal.valueOf(nanograms).multiply(perGram).movePointLeft(9);
        int digits = Math.max(0, Math.min(getCurrencyFractionDigits(), 20));
        BigDecimal rounded = value.setScale(digits, RoundingMode.HALF_UP);
        if (rounded.signum() == 0 && value.signum() != 0) {
            rounded = value.setScale(Math.min(20, Math.max(digits, value.scale())), RoundingMode.HALF_UP);
        }
        int maxDigits = getCurrencyAmountFractionDigits(perGram);
        if (rounded.scale() > maxDigits) {
            rounded = rounded.setScale(maxDigits, RoundingMode.DOWN);
        }
        BigDecimal maxCurrencyAmount = BigDecimal.valueOf(Long.MAX_VALUE, 9).multiply(perGram);
        if (rounded.compareTo(maxCurrencyAmount) > 0) {
            rounded = maxCurrencyAmount.setScale(rounded.scale(), RoundingMode.DOWN);
        }
        return rounded.stripTrailingZeros().toPlainString();
    }

    /**
     * Multiplies the selected currency's rate by the configured gram-to-USD rate, for example 0.9
     * and 3 give 2.7 per gram. A non-positive, NaN or infinite input yields ZERO, which every
     * caller treats as no conversion.
     */
    private BigDecimal getCurrencyPerGram() {
        GramWallet wallet = GramWallet.getInstance(currentAccount);
        wallet.currencies.getCurrencies();
        double currencyRate = wallet.currencies.getCurrencyRate();
        double gramUsdRate = MessagesController.getInstance(currentAccount).config.tonUsdRate.get();
        if (currencyRate <= 0 || gramUsdRate <= 0 || Double.isNaN(currencyRate) || Double.isInfinite(currencyRate) || Double.isNaN(gramUsdRate) || Double.isInfinite(gramUsdRate)) {
            return BigDecimal.ZERO;
        }
        return BigDecimal.valueOf(currencyRate).multiply(BigDecimal.valueOf(gramUsdRate));
    }

    /**
     * Uses the rate's exp as the number of fraction digits, or falls back to 2 for the "USD" code
     * and 0 for any other code.
     */
    private int getCurrencyFractionDigits() {
        final TL_wallet.currencyRate rate = getSelectedCurrencyRate();
        if (rate != null) return rate.exp;
        final String currency = GramWallet.getInstance(currentAccount).currencies.getCurrency();
        return TextUtils.equals(currency, "USD") ? 2 : 0;
    }

    /**
     * Looks the selected currency code up in the loaded rate list; null when rates are not loaded
     * or the code is missing.
     */
    private TL_wallet.currencyRate getSelectedCurrencyRate() {
        GramWallet wallet = GramWallet.getInstance(currentAccount);
        TL_wallet.currencyRates rates = wallet.currencies.getCurrencies();
        if (rates == null) return null;
        for (TL_wallet.currencyRate rate : rates.rates) {
            if (rate != null && TextUtils.equals(rate.currency, wallet.currencies.getCurrency())) {
                return rate;
            }
        }
        return null;
    }

    /**
     * Central refresh after every edit, balance update and recipient resolution. A positive amount
     * under the configured minimum is replaced by the minimum in the current unit and the field
     * shakes; that replacement fires the text watcher, so this method runs again on the new text.
     * Otherwise sending needs a valid address, a resolved recipient and an amount in the range
     * 1..balance.
     */
    private void updateAmount() {
        updateCenterBottom();
        if (amountEdit == null || sendButton == null) return;
        GramWallet wallet = GramWallet.getInstance(currentAccount);
        long balanceAmount = wallet.getBalance();
        long amount = getGramNanoAmount();
        long minimumAmount = MessagesController.getInstance(currentAccount).config.walletTransferMinNanos.get();
        if (amount > 0 && amount < minimumAmount) {
            String minimumText = inputInCurrency
                ? formatCurrencyInput(minimumAmount, getCurrencyPerGram())
                : getGramsInputText(minimumAmount);
            amountInput.setAmountText(minimumText);
            amountEdit.setSelection(minimumText.length());
            AndroidUtilities.shakeViewSpring(amountEdit, shakeDp = -shakeDp);
            return;
        }
        boolean canSend = WalletEngine2.isValidRecipientAddress(getAddress()) && !loadingRecipient && amount > 0 && amount <= balanceAmount;
        // The error appears only when something is typed and the amount exceeds the balance; an
        // empty field never shows it.
        showError(!TextUtils.isEmpty(amountEdit.getText()) && amount > balanceAmount, true);
        String grams = getGramsText();
        // The button also stays loading while a direct user send is in flight, since updateAmount
        // can run again before that send answers.
        sendButton.setLoading(loadingRecipient || sendingToUser);
        sendButton.setText(
                TextUtils.isEmpty(grams)
                        ? getString(R.string.WalletSendGrams)
                        : formatSpannable(R.string.WalletSendAmount, GramWallet.formatGramsWithUnit(grams)),
                true
        );
        sendButton.setEnabled(canSend);
        updateBalance();
        updateInputModeViews();
        // The pill shows the opposite unit: the gram preview while typing in currency, and the
        // currency preview while typing in grams.
        if (inputInCurrency) {
            usdView.setText(getGramsPreview(amount));
        } else {
            usdView.setText(getCurrencyPreviewText(wallet, amount));
        }
    }

    /**
     * When closing after a send, a chat destination with a local message id plays the diamond's
     * flight into the chat, if the diamond supports it; otherwise a wallet destination plays the
     * wallet transition. In every other case the default animation runs.
     */
    @Override
    public AnimatorSet onCustomTransitionAnimation(boolean isOpen, Runnable callback) {
        if (!isOpen && chatSendDestination != null && queuedTransaction != null && queuedTransaction.localMessageId != 0 && amountInput != null && amountInput.getDiamondView().canAnimateFlight() && fragmentView != null && fragmentView.getParent() instanceof View && getParentLayout() != null) {
            chatSendTransition = new WalletChatSendTransition(getParentLayout().getView(), (View) fragmentView.getParent(), amountInput.getDiamondView(), chatSendDestination, queuedTransaction, callback);
            return chatSendTransition.animator();
        }
        if (!isOpen && sendDestination != null && queuedTransaction != null && amountInput != null && fragmentView != null && fragmentView.getParent() instanceof View && getParentLayout() != null) {
            sendTransition = new WalletSendTransition(getParentLayout().getView(), (View) fragmentView.getParent(), amountInput.getDiamondView(), sendDestination, queuedTransaction, callback);
            return sendTransition.animator();
        }
        return super.onCustomTransitionAnimation(isOpen, callback);
    }

    /**
     * Set while a direct user send is running; it keeps the button loading until that send fails
     * or is cancelled.
     */
    private boolean sendingToUser;

    /**
     * When true, the field's text is in the selected currency rather than grams; the input filter,
     * getGramNanoAmount, updateAmount and switchInputMode all read it.
     */
    private boolean inputInCurrency;

    /**
     * Re-checks everything updateAmount checks, because Done or a tap can arrive between updates:
     * the recipient, the address, the minimum (clamped and shaken as in updateAmount) and the
     * balance, where failing vibrates and shakes the error.
     */
    private void send() {
        if (!sendButton.isEnabled() || sendButton.isLoading()) return;

        GramWallet wallet = GramWallet.getInstance(currentAccount);
        long amount = getGramNanoAmount();
        long balanceAmount = wallet.getBalance();
        if (loadingRecipient || !WalletEngine2.isValidRecipientAddress(getAddress()) || amount <= 0) return;
        final long minimumAmount = MessagesController.getInstance(currentAccount).config.walletTransferMinNanos.get();
        if (amount < minimumAmount) {
            String minimumText = inputInCurrency
                ? formatCurrencyInput(minimumAmount, getCurrencyPerGram())
                : getGramsInputText(minimumAmount);
            amountInput.setAmountText(minimumText);
            amountEdit.setSelection(minimumText.length());
            AndroidUtilities.shakeViewSpring(amountEdit, shakeDp = -shakeDp);
            return;
        }
        if (amount > balanceAmount) {
            BotWebViewVibrationEffect.APP_ERROR.vibrate();
            AndroidUtilities.shakeViewSpring(insufficientFundsView, shakeDp = -shakeDp);
            return;
        }
        // When the fee doesn't fit on top of the amount, it is taken from the amount
        if (fee >= 0 && fee + amount > balanceAmount) {
            amount -= fee;
        }
        // Example: with a balance of 10 grams, an amount of 10 and a fee of 0.05, the fee does not
        // fit, so 9.95 grams are sent. An unknown fee (-1) leaves the amount unchanged.
        final long sendAmount = amount;

        hideAmountKeyboard();
        sendButton.setLoading(true);
        queuedTransaction = null;
        // A user recipient with no domain is paid directly, without a confirmation sheet.
        // Cancellation only resets the button; other errors show a bulletin; success navigates to
        // the chat or the wallet. The last callback keeps the pending transaction for the close
        // transition.
        if (recipientUser != null && TextUtils.isEmpty(recipientDomain)) {
            sendingToUser = true;
            wallet.send(recipientUser, this.recipientAddress, sendAmount, comment, comment_encrypted ? getPublicKey() : null, null, e -> {
                if (GramWallet.isCancelled(e)) {
                    sendingToUser = false;
                    sendButton.setLoading(false);
                    return;
                }
                if (e != null) {
                    sendingToUser = false;
                    sendButton.setLoading(false);
                    BulletinFactory.of(this).showForError(e);
                }
                else {
                    if (openChat) {
                        returnToChat();
                    } else {
                        returnToWallet();
                    }
                }
            }, transaction -> queuedTransaction = transaction);
        } else {
            // Comment and key are captured now, so the sheet and the emulation use the values from
            // the moment of the tap; the comment counts as encrypted only if a key exists.
            String commentCopy = comment;
            byte[] publicKeyCopy = comment_encrypted ? getPublicKey() : null;
            boolean commentEncryptedCopy = publicKeyCopy != null;
            // Gasless: a transaction is built locally for the confirmation sheet, with an unknown
            // fee shown as 0. Confirming sends with the comment as edited in the sheet and returns
            // to the wallet 220ms after success; the second callback copies sheet edits back to
            // this screen. The button leaves its loading state after one second whatever the
            // outcome.
            if (wallet.isGaslessAvailable()) {
                TL_wallet.walletTransaction transaction = new TL_wallet.walletTransaction();
                transaction.peer = GramWallet.createRecipientPeer(recipientUser, this.recipientAddress, recipientDomain);
                transaction.comment = commentCopy;
                transaction.comment_encrypted = commentEncryptedCopy;
                transaction.date = getConnectionsManager().getCurrentTime();
                transaction.fee = Math.max(0, fee);
                transaction.gasless = true;
                transaction.amount = sendAmount;
                AndroidUtilities.hideKeyboard(amountEdit);
                WalletActivity.openTransactionSheet(getContext(), getCurrentAccount(), transaction, (comment, comment_encrypted_, finish) -> {
                    wallet.send(recipientUser, this.recipientAddress, sendAmount, comment, comment_encrypted_ ? getPublicKey() : null, recipientDomain, e -> {
                        finish.run(e);
                        if (GramWallet.isCancelled(e)) return;
                        if (e == null) {
                            fragmentView.postDelayed(this::returnToWallet, 220);
                        }
                    }, pendingTransaction -> queuedTransaction = pendingTransaction);
                }, (comment, comment_encrypted_) -> {
                    this.comment = comment;
                    this.comment_encrypted = comment_encrypted_;
                    commentView.setText(comment);
                    commentView.setVisibility(TextUtils.isEmpty(comment) ? View.GONE : View.VISIBLE);
                    updateCenterBottom();
                }, getPublicKey(), null, getResourceProvider());
                AndroidUtilities.runOnUIThread(() -> sendButton.setLoading(false), 1000);
            } else {
                // Non-gasless: the real amount is emulated first to obtain a transaction with its
                // fee for the sheet; an emulation error stops the flow with a bulletin, otherwise
                // the same sheet flow as the gasless branch follows.
                final String address = this.recipientAddress;
                final long amountCopy = sendAmount;
                final GramWallet walletCopy = wallet;
                wallet.emulateSend(address, amountCopy, commentCopy, publicKeyCopy, (transaction, emulateError) -> {
                    if (emulateError != null) {
                        sendButton.setLoading(false);
                        BulletinFactory.of(this).showForError(emulateError);
                    } else {
                        transaction.peer = GramWallet.createRecipientPeer(recipientUser, this.recipientAddress, recipientDomain);
                        transaction.comment = commentCopy;
                        transaction.comment_encrypted = commentEncryptedCopy;
                        transaction.date = getConnectionsManager().getCurrentTime();
                        AndroidUtilities.hideKeyboard(amountEdit);
                        WalletActivity.openTransactionSheet(getContext(), getCurrentAccount(), transaction, (comment, comment_encrypted_, finish) -> {
                            walletCopy.send(recipientUser, this.recipientAddress, amountCopy, comment, comment_encrypted_ ? getPublicKey() : null, recipientDomain, e -> {
                                finish.run(e);
                                if (GramWallet.isCancelled(e)) return;
                                if (e == null) {
                                    fragmentView.postDelayed(this::returnToWallet, 220);
                                }
                            }, pendingTransaction -> queuedTransaction = pendingTransaction);
                        }, (comment, comment_encrypted_) -> {
                            this.comment = comment;
                            this.comment_encrypted = comment_encrypted_;
                            commentView.setText(comment);
                            commentView.setVisibility(TextUtils.isEmpty(comment) ? View.GONE : View.VISIBLE);
                            updateCenterBottom();
                        }, getPublicKey(), null, getResourceProvider());
                        AndroidUtilities.runOnUIThread(() -> sendButton.setLoading(false), 1000);
                    }
                });
            }
        }
    }

    /**
     * Acts only when this screen is on top of the stack. It looks below for a plain-mode chat with
     * the recipient in the same account and removes every screen between it and this one; failing
     * that, it closes the recipient's profile and inserts a new chat directly below. The
     * destination it stores drives the chat send transition on finishFragment.
     */
    private void returnToChat() {
        INavigationLayout navigationLayout = getParentLayout();
        if (navigationLayout == null) {
            finishFragment();
            return;
        }
        final long dialogId = recipientUser.id;
        List<BaseFragment> fragments = new ArrayList<>(navigationLayout.getFragmentStack());
        if (fragments.isEmpty() || fragments.get(fragments.size() - 1) != this) {
            return;
        }
        for (int i = fragments.size() - 2; i >= 0; --i) {
            BaseFragment baseFragment = fragments.get(i);
            if (baseFragment instanceof ChatActivity && baseFragment.getCurrentAccount() == currentAccount && ((ChatActivity) baseFragment).getDialogId() == dialogId && ((ChatActivity) baseFragment).getChatMode() == 0) {
                chatSendDestination = (ChatActivity) baseFragment;
                for (int j = fragments.size() - 2; j > i; --j) {
                    navigationLayout.removeFragmentFromStack(fragments.get(j));
                }
                break;
            }
        }
        if (chatSendDestination == null) {
            getNotificationCenter().postNotificationName(NotificationCenter.closeProfileActivity, dialogId, false);
            ChatActivity chatActivity = ChatActivity.of(dialogId);
            chatActivity.setCurrentAccount(currentAccount);
            if (!navigationLayout.addFragmentToStack(chatActivity, navigationLayout.getFragmentStack().size() - 1)) {
                finishFragment();
                return;
            }
            chatSendDestination = chatActivity;
        }
        finishFragment();
    }

    /**
     * Also requires this screen to be on top. Sender-selection screens are removed from the stack;
     * the screen right below is then used if it is a wallet of the same account, otherwise a new
     * wallet screen is inserted below. If insertion fails, no destination is set and the default
     * close animation runs.
     */
    private void returnToWallet() {
        INavigationLayout navigationLayout = getParentLayout();
        if (navigationLayout == null) {
            finishFragment();
            return;
        }
        List<BaseFragment> fragments = new ArrayList<>(navigationLayout.getFragmentStack());
        if (fragments.isEmpty() || fragments.get(fragments.size() - 1) != this) {
            return;
        }
        for (BaseFragment baseFragment : fragments) {
            if (baseFragment instanceof WalletSendSelectSender) {
                navigationLayout.removeFragmentFromStack(baseFragment);
            }
        }
        // Re-read from the layout because the copy taken earlier still contains the removed
        // screens.
        fragments = navigationLayout.getFragmentStack();
        if (fragments.size() >= 2 && fragments.get(fragments.size() - 2) instanceof WalletActivity && fragments.get(fragments.size() - 2).getCurrentAccount() == currentAccount) {
            sendDestination = (WalletActivity) fragments.get(fragments.size() - 2);
        } else {
            WalletActivity walletActivity = new WalletActivity();
            walletActivity.setCurrentAccount(currentAccount);
            if (navigationLayout.addFragmentToStack(walletActivity, fragments.size() - 1)) {
                sendDestination = walletActivity;
            }
        }
        finishFragment();
    }

    /**
     * Accepts either separator, since "1,5" becomes 1.5. Text that is not a number, such as a lone
     * ".", and negative values become zero, which every caller treats as no amount.
     */
    private BigDecimal parseAmount(String text) {
        if (TextUtils.isEmpty(text)) return BigDecimal.ZERO;
        try {
            BigDecimal value = new BigDecimal(text.replace(',', '.'));
            return value.signum() < 0 ? BigDecimal.ZERO : value;
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    private boolean feeVisible;

    /**
     * Does nothing when the state is unchanged; otherwise it animates from the current progress,
     * so reversing halfway does not jump. A detached view gets the final value at once.
     */
    private void updateFeeVisibility(boolean visible) {
        if (feeVisible == visible) return;

        feeVisible = visible;
        if (feeVisibilityAnimator != null) {
            feeVisibilityAnimator.cancel();
            feeVisibilityAnimator = null;
        }

        float target = visible ? 1f : 0f;
        if (!feeView.isAttachedToWindow()) {
            setFeeVisibilityProgress(target);
            return;
        }

        feeVisibilityAnimator = ValueAnimator.ofFloat(feeVisibilityProgress, target);
        feeVisibilityAnimator.setDuration(320);
        feeVisibilityAnimator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
        feeVisibilityAnimator.addUpdateListener(a -> setFeeVisibilityProgress((float) a.getAnimatedValue()));
        feeVisibilityAnimator.start();
    }

    /**
     * Progress drives alpha, the 4dp top margin and, through onMeasure, the height; at 0 the row
     * becomes GONE.
     */
    private void setFeeVisibilityProgress(float progress) {
        feeVisibilityProgress = progress;
        feeView.setAlpha(progress);
        feeView.setVisibility(progress > 0 ? View.VISIBLE : View.GONE);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) feeView.getLayoutParams();
        params.topMargin = Math.round(dp(4) * progress);
        feeView.requestLayout();
    }

    /**
     * Refreshes the balance text and decides the fee row. hasEnteredAmount is only ever OR-ed
     * true, so once anything has been typed the fee stays eligible even after the field is
     * cleared. The fee is hidden for gasless sends to another address and after a failed estimate,
     * and shows a loading span while fee is negative.
     */
    private void updateBalance() {
        if (balanceView == null) return;
        GramWallet wallet = GramWallet.getInstance(currentAccount);
        balanceView.setText(formatSpannable(R.string.WalletBalanceAmount, GramWallet.formatGramsBalanceWithUnit(wallet.getBalance(), false)));

        hasEnteredAmount |= (amountEdit != null && !TextUtils.isEmpty(amountEdit.getText()));
        boolean showFee = !(wallet.isGaslessAvailable() && !GramWallet.addressEquals(wallet.getAddress(), getAddress()));
        showFee = showFee && hasEnteredAmount && !feeFailed;
        if (showFee) {
            if (fee >= 0) {
                feeView.setText(formatSpannable(R.string.WalletNetworkFeeAmount, GramWallet.formatGramsWithUnit(fee)));
            } else {
                feeView.setText(formatSpannable(R.string.WalletNetworkFeeAmount, feeViewLoading));
            }
        }
        updateFeeVisibility(showFee);
    }

    private boolean hasEnteredAmount = false;

    /**
     * The list is hidden, so it gets no items and its click callbacks do nothing.
     */
    @Override
    protected void fillItems(ArrayList<UItem> items, UniversalAdapter adapter) {
    }

    @Override
    protected void onClick(UItem item, View view, int position, float x, float y) {
    }

    @Override
    protected boolean onLongClick(UItem item, View view, int position, float x, float y) {
        return false;
    }

    /**
     * Edge-to-edge keeps window insets coming to this fragment, which the keyboard and
     * bottom-inset handling below depend on.
     */
    @Override
    public boolean isSupportEdgeToEdge() {
        return true;
    }

    /**
     * Records the IME height before the superclass handles the insets; updateBottomLayout and the
     * comment dialog read it.
     */
    @Override
    public WindowInsetsCompat onInsetsInternal(View v, WindowInsetsCompat insets) {
        keyboardInset = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
        return super.onInsetsInternal(v, insets);
    }

    @Override
    public void onInsets(int l, int t, int r, int b) {
        bottomInset = b;
        updateBottomLayout();
    }

    /**
     * Bounds the free band by the address card's drawn bottom (its scale applied around its pivot)
     * and by the bottom block's current Y, which includes the keyboard lift. The center block is
     * scaled to fit inside the band minus a margin of up to 12dp, never above 1, and moved to the
     * band's middle. Example: with 300px free and a 400px block, the margin is 12 and the scale
     * (300 - 24) / 400 = 0.69.
     */
    private void updateCenterGeometry() {
        if (center == null || bottomContainer == null || center.getHeight() <= 0 || bottomContainer.getHeight() <= 0) {
            return;
        }
        float top = fragmentView.getPaddingTop();
        if (addressInfoLayout.getVisibility() == View.VISIBLE) {
            float addressBottom = addressInfoLayout.getY()
                    + addressInfoLayout.getPivotY()
                    + (addressInfoLayout.getContentBottom() - addressInfoLayout.getPivotY()) * addressInfoLayout.getScaleY();
            top = Math.max(top, addressBottom);
        }
        float bottomLimit = Math.min(fragmentView.getHeight() - fragmentView.getPaddingBottom(), bottomContainer.getY());
        float availableHeight = Math.max(0f, bottomLimit - top);
        float verticalMargin = Math.min(dp(12), availableHeight / 4f);
        float scale = Math.min(1f, Math.max(0f, availableHeight - verticalMargin * 2f) / center.getHeight());
        center.setPivotX(center.getWidth() / 2f);
        center.setPivotY(center.getHeight() / 2f);
        center.setScaleX(scale);
        center.setScaleY(scale);
        float targetCenter = top + availableHeight / 2f;
        float centerPosition = center.getTop() + center.getHeight() / 2f;
        center.setTranslationY(targetCenter - centerPosition);
    }

    /**
     * Bottom padding absorbs the system inset, and the extra keyboard height lifts the block by an
     * animated translation: an IME inset of 900 with a system inset of 48 moves it up 852px. The
     * animation restarts only when that lift value changes.
     */
    private void updateBottomLayout() {
        if (bottomContainer == null) return;
        int bottomMargin = Math.max(0, keyboardInset - bottomInset);
        bottomContainer.setPadding(dp(16), 0, dp(16), dp(12) + bottomInset);
        if (lastBottom != bottomMargin) {
            bottomContainer.animate().cancel();
            bottomContainer.animate().translationY(-bottomMargin).setDuration(320).setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT).start();
            lastBottom = bottomMargin;
        }
    }

    /**
     * The gradient is rebuilt only when the background color really changed, tracked in
     * lastBottomContainerColor.
     */
    @Override
    public void onThemeColorsChanged() {
        try {
            super.onThemeColorsChanged();
            applyThemeColorsHook();
            int color = getThemedColor(Theme.key_windowBackgroundWhite);
            if (bottomContainer != null && color != lastBottomContainerColor && bottomContainer.getBackground() instanceof GradientDrawable) {
                lastBottomContainerColor = color;
                ((GradientDrawable) bottomContainer.getBackground()).setColors(new int[] { Theme.multAlpha(color, 0f), color, color });
            }
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    /**
     * Amount field drawn as a row of prefix (diamond or currency symbol), digits and unit label,
     * scaled down to fit the width. Every character in the text carries an AmountCharacterSpan; on
     * each edit updateCharacters diffs the old and new text, gives each span a motion from its old
     * position and width, and records removed glyphs. Kept, new and removed glyphs are then
     * animated by one shared progress value, with removed glyphs drawn in the edit text's onDraw.
     */
    public static class AmountInputView extends FrameLayout implements Theme.Colorable {

        private final WalletDiamondView diamondView;
        private final FrameLayout prefixContainer;
        private final TextView symbolView;
        private final LinearLayout row;
        private final EditTextBoldCursor editText;
        private final AnimatedTextView currencyView;
        /**
         * True for instances made through the public constructor; it enables the custom cursor,
         * the hint handling and the colored unit label.
         */
        private final boolean walletAmountStyle;
        private int cursorColorKey = Theme.key_featuredStickers_addButton;
        private SpringAnimation symbolWobble;
        private SpringAnimation diamondWobble;
        private ValueAnimator prefixAnimator;
        private boolean currencyInitialized;
        private boolean showingCurrency;
        private boolean showingSymbol;
        private int prefixTargetWidth;

        /**
         * One span per character, in text order; rebuilt by updateCharacters.
         */
        private final ArrayList<AmountCharacterSpan> characters = new ArrayList<>();
        private ValueAnimator animator;
        /**
         * Linear progress from 0 to 1 of the current edit animation; at 1 nothing is moving and
         * the motions report their final state.
         */
        private float animationProgress = 1f;
        private float displayWidth;
        /**
         * The text seen by the last updateCharacters call, which the next diff compares against.
         */
        private String previousRaw = "";
        private final ArrayList<DisappearingGlyph> disappearing = new ArrayList<>();
        private boolean settingAmount;
        /**
         * Captured when the text is cleared: emptyFromWidth is the old total width that the
         * minimum width shrinks from, and emptyFromOrigin is where the old line started, so
         * removed glyphs stay in place while fading.
         */
        private float emptyFromWidth;
        private float emptyFromOrigin;
        /**
         * Scale at which glyphs start appearing and to which removed glyphs shrink;
         * setScaleProperty changes it.
         */
        private float animationStartScale = ANIMATION_START_SCALE;
        private String groupingSeparator = ",";
        private String decimalSeparator = ".";
        private final Theme.ResourcesProvider resourcesProvider;

        public static final long ANIMATION_DURATION_MS = 320L;
        public static final float ANIMATION_MOVE_AMPLITUDE = .1f;
        public static final float ANIMATION_START_SCALE = .5f;
        public static final Interpolator ANIMATION_INTERPOLATOR = CubicBezierInterpolator.EASE_OUT_QUINT;

        /**
         * Animation state of one glyph. Horizontal position moves from fromX to toX with the
         * shared movement progress, while alpha, scale and vertical offset follow the glyph's own
         * timer, which starts at appearanceStart.
         */
        private class GlyphMotion {
            private final float fromX;
            private final float fromAlpha;
            private final float fromScale;
            private final float fromY;
            private final float toX;
            private final long appearanceStart;
            private final boolean exiting;

            GlyphMotion(GlyphMotion previous, float toX) {
                this(previous, toX, false);
            }

            /**
             * A new glyph starts at its target x, invisible, at the start scale and 4.4dp above
             * the baseline (44dp times 0.1). A kept glyph starts from the snapshot's x and keeps
             * its appearance timer, so an unfinished fade-in continues. An exiting glyph restarts
             * the timer from how far it had appeared.
             */
            GlyphMotion(GlyphMotion previous, float toX, boolean exiting) {
                this.exiting = exiting;
                this.toX = toX;
                fromX = previous == null ? toX : previous.fromX;
                appearanceStart = previous != null && !exiting ? previous.appearanceStart : SystemClock.uptimeMillis();
                float previousProgress = previous != null && exiting ? previous.appearanceProgress() : 0f;
                fromAlpha = previous == null ? 0f : previous.fromAlpha + (1f - previous.fromAlpha) * previousProgress;
                fromScale = previous == null ? animationStartScale : previous.fromScale + (1f - previous.fromScale) * previousProgress;
                fromY = previous == null ? -dpf2(44) * ANIMATION_MOVE_AMPLITUDE : previous.fromY * (1f - previousProgress);
            }

            /**
             * Fixed state for a glyph at rest: start and target x are equal and the given alpha,
             * scale and offset are its starting point.
             */
            private GlyphMotion(float x, float alpha, float scale, float y) {
                exiting = false;
                toX = x;
                fromX = x;
                fromAlpha = alpha;
                fromScale = scale;
                fromY = y;
                appearanceStart = SystemClock.uptimeMillis();
            }

            /**
             * Freezes x at its current value while keeping the source's appearance state and
             * timer.
             */
            private GlyphMotion(float x, GlyphMotion source) {
                exiting = source.exiting;
                toX = x;
                fromX = x;
                fromAlpha = source.fromAlpha;
                fromScale = source.fromScale;
                fromY = source.fromY;
                appearanceStart = source.appearanceStart;
            }

            /**
             * Returns 1 when no edit animation runs; otherwise the eased share of the 320ms since
             * this glyph's appearanceStart.
             */
            private float appearanceProgress() {
                if (animationProgress >= 1f) {
                    return 1f;
                }
                float progress = Math.min(1f, (SystemClock.uptimeMillis() - appearanceStart) / (float) ANIMATION_DURATION_MS);
                return ANIMATION_INTERPOLATOR.getInterpolation(progress);
            }

            private float x() {
                return fromX + (toX - fromX) * movementProgress();
            }

            /**
             * Taken before a new diff, so each kept glyph animates on from where it is drawn now,
             * not from where its last animation began.
             */
            GlyphMotion snapshot() {
                if (animationProgress >= 1f) {
                    return new GlyphMotion(x(), 1f, 1f, 0f);
                }
                return new GlyphMotion(x(), this);
            }

            /**
             * Entering glyphs fade toward 1, drop to the baseline and grow to full size; exiting
             * glyphs fade to 0, sink 4.4dp and shrink to the start scale. Scale is applied around
             * the glyph's center, and the paint's alpha is restored because the paint is shared.
             */
            void draw(Canvas canvas, Paint paint, String glyph, float origin, int baseY) {
                float progress = appearanceProgress();
                float alpha = fromAlpha + ((exiting ? 0f : 1f) - fromAlpha) * progress;
                if (alpha <= 0f) return;
                int paintAlpha = paint.getAlpha();
                float glyphWidth = paint.measureText(glyph);
                canvas.save();
                canvas.translate(origin + x(), baseY + fromY + ((exiting ? dpf2(44) * ANIMATION_MOVE_AMPLITUDE : 0f) - fromY) * progress);
                float scale = fromScale + ((exiting ? animationStartScale : 1f) - fromScale) * progress;
                canvas.scale(scale, scale, glyphWidth / 2f, (paint.ascent() + paint.descent()) / 2f);
                paint.setAlpha(Math.round(paintAlpha * alpha));
                canvas.drawText(glyph, 0, 0, paint);
                paint.setAlpha(paintAlpha);
                canvas.restore();
            }
        }

        /**
         * A removed glyph drawn on top of the text until the animation ends; its exiting motion
         * starts at the x captured in the snapshot.
         */
        private class DisappearingGlyph {
            final String glyph;
            final boolean fraction;
            final GlyphMotion motion;

            DisappearingGlyph(String glyph, boolean fraction, GlyphMotion source) {
                this.glyph = glyph;
                this.fraction = fraction;
                motion = new GlyphMotion(source, source.fromX, true);
            }
        }

        /**
         * Replaces one character. Its reported width moves from fromAdvance to toAdvance, so
         * neighboring text shifts smoothly. A grouping separator, when present, is drawn before
         * the glyph, and fraction glyphs are drawn at 28/44 of the text size.
         */
        private class AmountCharacterSpan extends ReplacementSpan {
            private final String glyph;
            private final String groupingGlyph;
            private final boolean comma;
            private final boolean fraction;
            private GlyphMotion glyphMotion;
            private GlyphMotion commaMotion;
            private float currentOffset;
            private int fromAdvance;
            private int toAdvance;

            AmountCharacterSpan(String glyph, boolean comma, boolean fraction) {
                this.glyph = glyph;
                groupingGlyph = comma ? groupingSeparator : "";
                this.comma = comma;
                this.fraction = fraction;
            }

            private int advance() {
                return Math.round(fromAdvance + (toAdvance - fromAdvance) * movementProgress());
            }

            /**
             * The paint is shared by the whole layout, so its text size is changed only for the
             * measurement and restored right after.
             */
            private float fullWidth(Paint paint) {
                float textSize = paint.getTextSize();
                if (fraction) paint.setTextSize(28f * textSize / 44f);
                float width = paint.measureText(glyph) + paint.measureText(groupingGlyph);
                paint.setTextSize(textSize);
                return width;
            }

            @Override
            public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, @Nullable Paint.FontMetricsInt fm) {
                if (fm != null) paint.getFontMetricsInt(fm);
                return advance();
            }

            @Override
            public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
                float textSize = paint.getTextSize();
                if (fraction) paint.setTextSize(28f * textSize / 44f);
                float glyphX = x - currentOffset;
                if (commaMotion != null) commaMotion.draw(canvas, paint, groupingGlyph, glyphX, y);
                glyphMotion.draw(canvas, paint, glyph, glyphX, y);
                paint.setTextSize(textSize);
            }
        }

        private AmountInputView(Context context, Theme.ResourcesProvider resourcesProvider, boolean walletAmountStyle) {
            super(context);
            this.resourcesProvider = resourcesProvider;
            this.walletAmountStyle = walletAmountStyle;
            setClipChildren(false);
            setClipToPadding(false);

            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // Forced left-to-right so digits and prefix keep their order in right-to-left locales.
            row.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            row.setClipChildren(false);
            row.setClipToPadding(false);
            addView(row, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.MATCH_PARENT, Gravity.CENTER));

            prefixContainer = new FrameLayout(context);
            prefixContainer.setClipChildren(false);
            prefixContainer.setClipToPadding(false);
            // Raised in Z so the prefix is drawn above the digits while the intro moves it across
            // them.
            prefixContainer.setTranslationZ(dp(1));
            row.addView(prefixContainer, LayoutHelper.createLinear(59, 60, Gravity.CENTER_VERTICAL));
            prefixTargetWidth = dp(59);

            diamondView = new WalletDiamondView(context, 60, true);
            diamondView.setInputDrivenRotation();
            prefixContainer.addView(diamondView, LayoutHelper.createFrame(60, 60, Gravity.CENTER_VERTICAL | Gravity.LEFT, 0, -5, -2, 0));

            symbolView = new TextView(context);
            ThemeBind.textColor(symbolView, Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider);
            symbolView.setTextSize(1, 44);
            symbolView.setTypeface(AndroidUtilities.getTypeface("fonts/gram.ttf"));
            symbolView.setGravity(Gravity.CENTER_VERTICAL);
            symbolView.setIncludeFontPadding(false);
            symbolView.setSingleLine(true);
            symbolView.setVisibility(View.INVISIBLE);
            symbolView.setAlpha(0f);
            prefixContainer.addView(symbolView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, 60, Gravity.CENTER_VERTICAL | Gravity.LEFT));

            editText = new EditTextBoldCursor(context) {
                private float currentCursorScale = 1f;
                private float hintCursorProgress;
                private final AnimatedFloat cursorScale = new AnimatedFloat(this, 180L, CubicBezierInterpolator.EASE_OUT_QUINT);
                private final AnimatedFloat hintCursor = new AnimatedFloat(this, ANIMATION_DURATION_MS, ANIMATION_INTERPOLATOR);

                // Shrinks the cursor around the baseline when the caret is after the separator,
                // and while the field is empty slides it toward a position computed from the
                // field's right edge minus the width of "0" and the cursor's own width.
                @Override
                protected void drawCursor(Canvas canvas, GradientDrawable drawable) {
                    if (walletAmountStyle) {
                        drawable.setCornerRadius(dpf2(1.5f));
                        int baseline = getLayout().getLineBaseline(0);
                        Rect bounds = drawable.getBounds();
                        int top = Math.round(baseline + (bounds.top - baseline) * currentCursorScale);
                        int bottom = Math.round(baseline + (bounds.bottom - baseline) * currentCursorScale);
                        int left = bounds.left;
                        int width = bounds.width();
                        if (hintCursorProgress > 0f) {
                            float hintLeft = getScrollX() + getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight() - getPaint().measureText("0") - width;
                            left += Math.round((hintLeft - left) * hintCursorProgress);
                        }
                        drawable.setBounds(left, top, left + width, bottom);
                    }
                    super.drawCursor(canvas, drawable);
                }

                @Override
                protected void onDraw(Canvas canvas) {
                    if (walletAmountStyle) {
                        CharSequence textValue = getText();
                        int separatorPosition = Math.max(TextUtils.indexOf(textValue, '.'), TextUtils.indexOf(textValue, ','));
                        // The cursor scale eases to 0.7/1.1 when the caret is past the separator,
                        // and back to 1 before it, over 180ms.
                        currentCursorScale = cursorScale.set(separatorPosition >= 0 && getSelectionStart() > separatorPosition ? .7f / 1.1f : 1f);
                        hintCursorProgress = hintCursor.set(length() == 0);
                    }
                    super.onDraw(canvas);
                    // Removed glyphs are drawn only while an animation runs. Their origin is the
                    // saved emptyFromOrigin plus the scroll position when the field is empty, and
                    // the line's left edge otherwise.
                    if (animationProgress >= 1f) return;
                    Paint paint = getPaint();
                    float textSize = paint.getTextSize();
                    float origin = getCompoundPaddingLeft() + (length() == 0 ? getScrollX() + emptyFromOrigin : getLayout() == null ? 0f : getLayout().getLineLeft(0));
                    int baseline = getBaseline();
                    for (DisappearingGlyph glyph : disappearing) {
                        paint.setTextSize(glyph.fraction ? 28f * textSize / 44f : textSize);
                        glyph.motion.draw(canvas, paint, glyph.glyph, origin, baseline);
                    }
                    paint.setTextSize(textSize);
                }

                @Override
                protected void onSelectionChanged(int selStart, int selEnd) {
                    super.onSelectionChanged(selStart, selEnd);
                    // Selecting a range, or touching the field, ends the running animation,
                    // because the animation relies on a single caret position.
                    if (selStart != selEnd) finishAnimation();
                }

                @Override
                public boolean onTouchEvent(MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        finishAnimation();
                        if (walletAmountStyle) hintCursor.force(length() == 0);
                    }
                    return super.onTouchEvent(event);
                }
            };
            ThemeBind.textColor(editText, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
            ThemeBind.hintTextColor(editText, Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider);
            editText.setHint("0");
            editText.setTextSize(1, 44);
            editText.setTypeface(AndroidUtilities.getTypeface("fonts/gram.ttf"));
            editText.setIncludeFontPadding(false);
            editText.setSingleLine(true);
            // Right-aligned and scrolling horizontally, so the line grows to the left as digits
            // are typed.
            editText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            editText.setBackground(null);
            editText.setPadding(dp(3), 0, dp(3), 0);
            editText.setMinWidth(dp(24));
            editText.setHorizontallyScrolling(true);
            editText.setCursorWidth(!walletAmountStyle ? 2f : 3f);
            editText.setCursorSize(dp(48));
            final int cursorColor = Theme.getColor(cursorColorKey, resourcesProvider);
            ThemeBind.cursorColor(editText, cursorColorKey, resourcesProvider);
            ThemeBind.editHandlesColor(editText, cursorColorKey, resourcesProvider);
            ThemeBind.highlightColor(editText, ThemeBind.multAlpha(cursorColorKey, .3f), resourcesProvider);
            editText.setAllowDrawCursor(true);
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            // Lets the keyboard enter only digits and the two separator characters; the outer
            // input filter enforces the rest.
            editText.setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));
            editText.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE);
            row.addView(editText, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, 60, Gravity.CENTER_VERTICAL));
            // Measured against the screen width, then given the drawable's current animated width,
            // so the row follows the label's width while it changes. The baseline override lets
            // onLayout line the label up with the amount text.
            currencyView = new AnimatedTextView(context, false, true, false, true, true) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    super.onMeasure(MeasureSpec.makeMeasureSpec(AndroidUtilities.displaySize.x, MeasureSpec.AT_MOST), heightMeasureSpec);
                    setMeasuredDimension(resolveSize((int) Math.ceil(getDrawable().getCurrentWidth()), widthMeasureSpec), getMeasuredHeight());
                }

                @Override
                public int getBaseline() {
                    return Math.round((getHeight() - getDrawable().getHeight()) / 2f) - getPaint().getFontMetricsInt().ascent;
                }
            };
            currencyView.setAnimationProperties(.35f, 0, 420, 3.5f, ANIMATION_INTERPOLATOR);
            currencyView.setScaleProperty(.2f);
            currencyView.setAllowCancel(true);
            // Requests a layout on every animated width change, so the row's width follows it.
            currencyView.getDrawable().setOnWidthUpdatedListener(currencyView::requestLayout);
            if (walletAmountStyle) {
                currencyView.setTextColor(cursorColor);
            } else {
                ThemeBind.textColor(currencyView, Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider);
            }
            currencyView.setTextSize(dp(28));
            currencyView.setTypeface(AndroidUtilities.getTypeface("fonts/gram.ttf"));
            currencyView.setGravity(Gravity.LEFT);
            currencyView.getDrawable().setIncludeFontPadding(false);
            currencyView.setText(getString(R.string.GramCurrency), false);
            row.addView(currencyView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, 60, Gravity.CENTER_VERTICAL, 4, 0, 0, 0));

            setOnClickListener(v -> {
                editText.requestFocus();
                AndroidUtilities.showKeyboard(editText);
            });
            // The watcher keeps span animation and diamond reaction in step with edits.
            editText.addTextChangedListener(new TextWatcher() {
                private boolean appendDecimal;
                private boolean addingDecimal;

                @Override
                public void beforeTextChanged(CharSequence text, int start, int count, int after) {
                    // Deleting the whole text records where the line started, before the layout
                    // updates to the empty state.
                    if (text.length() > 0 && count == text.length() && after == 0 && editText.getLayout() != null) {
                        emptyFromOrigin = editText.getLayout().getLineLeft(0) - editText.getScrollX();
                    }
                }

                @Override
                public void onTextChanged(CharSequence text, int start, int before, int count) {
                    // Marks the case where an insertion leaves exactly "0". The diamond reacts
                    // only to user edits, not to setAmountText or the automatic separator, and is
                    // told whether the text grew.
                    appendDecimal = count > 0 && TextUtils.equals(text, "0");
                    if (!settingAmount && !addingDecimal && (before != 0 || count != 0)) {
                        diamondView.onAmountEdited(count > 0 && count >= before);
                    }
                }

                @Override
                public void afterTextChanged(Editable text) {
                    // A typed leading zero is completed to "0."
                    if (appendDecimal) {
                        // Appending from inside afterTextChanged calls this watcher again; the
                        // nested pass builds the spans for "0.", and addingDecimal keeps the
                        // diamond from reacting to it, so this outer pass returns.
                        appendDecimal = false;
                        addingDecimal = true;
                        try {
                            text.append('.');
                        } finally {
                            addingDecimal = false;
                        }
                        editText.setSelection(text.length());
                        return;
                    }
                    updateCharacters(text);
                }
            });
        }

        /**
         * Re-applies the cursor color after a theme change, along with the unit label color in
         * wallet style.
         */
        @Override
        public void updateColors() {
            try {
                if (editText == null) return;
                final int cursorColor = Theme.getColor(cursorColorKey, resourcesProvider);
                editText.setCursorColor(cursorColor);
                editText.setHandlesColor(cursorColor);
                if (walletAmountStyle && currencyView != null) currencyView.setTextColor(cursorColor, false);
            } catch (Exception e) {
                FileLog.e(e);
            }
        }

        public AmountInputView(Context context, Theme.ResourcesProvider resourcesProvider) {
            this(context, resourcesProvider, true);
        }

        public EditTextBoldCursor getEditText() {
            return editText;
        }

        /**
         * settingAmount is reset in finally, so a failure inside setText cannot leave diamond
         * reactions switched off.
         */
        public void setAmountText(String text) {
            settingAmount = true;
            try {
                editText.setText(text);
            } finally {
                settingAmount = false;
            }
        }

        public WalletDiamondView getDiamondView() {
            return diamondView;
        }

        public AnimatedTextView getCurrencyView() {
            return currencyView;
        }

        /**
         * At progress 0 the prefix is moved so the diamond's center sits at this view's center; an
         * arc of 36dp times sin(progress times pi) lifts it midway, so at progress 0.5 it is
         * half-way across and 36dp up. Digits and label start centered and fade in with
         * revealProgress. The diamond is enabled only when allowed and not in currency mode.
         */
        public void setIntroProgress(float progress, float revealProgress, boolean enabled) {
            float inverse = 1f - progress;
            float centerOffset = getWidth() / 2f - row.getLeft();
            float startX = centerOffset - prefixContainer.getLeft() - diamondView.getLeft() - diamondView.getWidth() / 2f;
            float startY = getHeight() / 2f - row.getTop() - prefixContainer.getTop() - diamondView.getTop() - diamondView.getHeight() / 2f;
            prefixContainer.setTranslationX(startX * inverse);
            prefixContainer.setTranslationY(startY * inverse - dp(36) * (float) Math.sin(progress * Math.PI));
            float valueRight = currencyView.getVisibility() == GONE ? editText.getRight() : currencyView.getRight();
            float valueStartX = centerOffset - (editText.getLeft() + valueRight) / 2f;
            float valueOffset = valueStartX * (1f - revealProgress);
            editText.setTranslationX(valueOffset);
            currencyView.setTranslationX(valueOffset);
            editText.setAlpha(revealProgress);
            currencyView.setAlpha(revealProgress);
            diamondView.setEnabled(enabled && !showingCurrency);
            diamondView.setIntroProgress(progress);
        }

        /**
         * Animates only after the first call and while the view is shown. The prefix is the rate's
         * symbol, else "$" for the "USD" code, else the code itself; it sits left only in currency
         * mode, when the rate says so or, without a rate, for "USD". With no rate and "USD", the
         * prefix is "$" at its own width and the label shows "USD". With the symbol on the right
         * the prefix width is 0 and the label shows the symbol.
         */
        public void setCurrency(GramWallet wallet, boolean useCurrency) {
            boolean animated = currencyInitialized && isAttachedToWindow() && isShown();
            if (walletAmountStyle) {
                cursorColorKey = useCurrency ? Theme.key_wallet_inputCurrency : Theme.key_featuredStickers_addButton;
                int cursorColor = Theme.getColor(cursorColorKey, resourcesProvider);
                ThemeBind.textColor(symbolView, useCurrency ? Theme.key_wallet_inputCurrency : Theme.key_featuredStickers_addButton, resourcesProvider);
                currencyView.setTextColor(cursorColor, animated);
                ThemeBind.cursorColor(editText, cursorColorKey, resourcesProvider);
                ThemeBind.editHandlesColor(editText, cursorColorKey, resourcesProvider);
                ThemeBind.highlightColor(editText, ThemeBind.multAlpha(
                    useCurrency ? Theme.key_wallet_inputCurrency : Theme.key_featuredStickers_addButton,
                    .3f
                ), resourcesProvider);
            }
            TL_wallet.currencyRate rate = wallet.currencies.getSelectedCurrencyRate();
            String currency = wallet.currencies.getCurrency();
            boolean isUsd = TextUtils.equals(currency, "USD");
            String prefix = rate != null && !TextUtils.isEmpty(rate.symbol) ? rate.symbol : isUsd ? "$" : currency;
            boolean symbolOnLeft = useCurrency && (rate != null ? rate.symbolLeft : isUsd);
            boolean spaceBetweenSymbol = rate != null && rate.spaceBetween;
            boolean currencyChanged = showingCurrency != useCurrency || showingSymbol != symbolOnLeft || symbolOnLeft && !TextUtils.equals(symbolView.getText(), prefix);
            if (symbolOnLeft) {
                symbolView.setText(prefix);
                symbolView.getLayoutParams().width = (int) Math.ceil(symbolView.getPaint().measureText(prefix));
                symbolView.requestLayout();
            }
            showingCurrency = useCurrency;
            showingSymbol = symbolOnLeft;
            prefixTargetWidth = !useCurrency
                ? dp(59)
                : symbolOnLeft
                    ? (int) Math.ceil(symbolView.getPaint().measureText(prefix)) + (spaceBetweenSymbol ? dp(8) : 0)
                    : 0;
            if (currencyChanged || !currencyInitialized) {
                animatePrefix(animated && currencyChanged);
            }
            currencyInitialized = true;
            currencyView.setText(!useCurrency ? getString(R.string.GramCurrency) : symbolOnLeft ? currency : prefix, animated);
            LinearLayout.LayoutParams currencyLayout = (LinearLayout.LayoutParams) currencyView.getLayoutParams();
            currencyLayout.leftMargin = !useCurrency || symbolOnLeft || spaceBetweenSymbol ? dp(4) : 0;
            currencyView.setLayoutParams(currencyLayout);
            // A rate with a null thousands separator turns grouping off. A separator change
            // rebuilds the spans with animation finished before and after, so the new characters
            // appear at once instead of animating.
            String newGroupingSeparator = useCurrency && rate != null ? rate.thousandsSeparator == null ? "" : rate.thousandsSeparator : ",";
            String newDecimalSeparator = useCurrency && rate != null && !TextUtils.isEmpty(rate.decimalSeparator) ? rate.decimalSeparator : ".";
            if (!TextUtils.equals(groupingSeparator, newGroupingSeparator) || !TextUtils.equals(decimalSeparator, newDecimalSeparator)) {
                finishAnimation();
                groupingSeparator = newGroupingSeparator;
                decimalSeparator = newDecimalSeparator;
                updateCharacters(editText.getText());
                finishAnimation();
            }
        }

        /**
         * The amplitude is clamped to 0..1 and inverted: 0.2 gives glyphs that start at 0.8 scale.
         */
        public void setScaleProperty(float amplitude) {
            animationStartScale = 1f - Math.max(0f, Math.min(1f, amplitude));
        }

        /**
         * Listeners are removed before the old animator is cancelled, so its end handler cannot
         * reset visibility mid-switch. The prefix width moves to its target with easing over 320ms
         * while the diamond and symbol crossfade; either one is made visible first if it is shown
         * at any point of the fade.
         */
        private void animatePrefix(boolean animated) {
            if (prefixAnimator != null) {
                prefixAnimator.removeAllListeners();
                prefixAnimator.cancel();
                prefixAnimator = null;
            }
            if (symbolWobble != null) symbolWobble.cancel();
            if (diamondWobble != null) diamondWobble.cancel();
            if (!animated) {
                finishPrefixTransition();
                return;
            }
            int fromWidth = prefixContainer.getLayoutParams().width;
            float startDiamondAlpha = diamondView.getAlpha();
            float startSymbolAlpha = symbolView.getAlpha();
            float endDiamondAlpha = showingCurrency ? 0f : 1f;
            float endSymbolAlpha = showingSymbol ? 1f : 0f;
            if (startDiamondAlpha > 0f || endDiamondAlpha > 0f) diamondView.setVisibility(VISIBLE);
            if (startSymbolAlpha > 0f || endSymbolAlpha > 0f) symbolView.setVisibility(VISIBLE);
            diamondView.setEnabled(!showingCurrency);
            diamondWobble = wobbleDiamond(showingCurrency ? 24f : -24f);
            symbolWobble = wobblePrefix(symbolView, showingCurrency ? 18f : -18f);
            prefixAnimator = ValueAnimator.ofFloat(0f, 1f);
            prefixAnimator.setDuration(ANIMATION_DURATION_MS);
            prefixAnimator.setInterpolator(new LinearInterpolator());
            prefixAnimator.addUpdateListener(animation -> {
                float progress = (float) animation.getAnimatedValue();
                float movementProgress = CubicBezierInterpolator.EASE_OUT_QUINT.getInterpolation(progress);
                // The fade completes within the first 120ms of the transition
                float fadeProgress = CubicBezierInterpolator.EASE_OUT_QUINT.getInterpolation(Math.min(1f, ANIMATION_DURATION_MS * progress / 120f));
                diamondView.setAlpha(startDiamondAlpha + (endDiamondAlpha - startDiamondAlpha) * fadeProgress);
                symbolView.setAlpha(startSymbolAlpha + (endSymbolAlpha - startSymbolAlpha) * fadeProgress);
                prefixContainer.getLayoutParams().width = Math.round(fromWidth + (prefixTargetWidth - fromWidth) * movementProgress);
                prefixContainer.requestLayout();
            });
            prefixAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    prefixAnimator = null;
                    diamondView.setVisibility(showingCurrency ? INVISIBLE : VISIBLE);
                    symbolView.setVisibility(showingSymbol ? VISIBLE : INVISIBLE);
                }
            });
            prefixAnimator.start();
        }

        /**
         * Swings the view around its top center. A hidden view is first tilted to the start angle,
         * and the spring with damping 0.3 pulls it back to 0 with a start velocity ten times the
         * angle in the opposite direction: 18 degrees gives -180 per second.
         */
        private SpringAnimation wobblePrefix(View view, float startRotation) {
            view.setPivotX(view.getLayoutParams().width / 2f);
            view.setPivotY(0);
            if (view.getAlpha() < .01f) view.setRotation(startRotation);
            SpringAnimation animation = new SpringAnimation(view, DynamicAnimation.ROTATION);
            animation.setSpring(new SpringForce(0).setDampingRatio(0.3f).setStiffness(180));
            animation.setStartVelocity(-startRotation * 10f);
            animation.start();
            return animation;
        }

        /**
         * Same swing applied through the diamond's conversion wobble value instead of the view's
         * rotation.
         */
        private SpringAnimation wobbleDiamond(float startRotation) {
            if (diamondView.getAlpha() < .01f) diamondView.setConversionWobble(startRotation);
            SpringAnimation animation = new SpringAnimation(new FloatValueHolder(diamondView.getConversionWobble()));
            animation.setSpring(new SpringForce(0).setDampingRatio(0.3f).setStiffness(180));
            animation.setMinimumVisibleChange(0.1f);
            animation.setStartVelocity(-startRotation * 10f);
            animation.addUpdateListener((a, value, velocity) -> diamondView.setConversionWobble(value));
            animation.start();
            return animation;
        }

        /**
         * Final state without animation: alpha, rotation, enabled state, visibility and width all
         * match the current mode.
         */
        private void finishPrefixTransition() {
            diamondView.setAlpha(showingCurrency ? 0f : 1f);
            symbolView.setAlpha(showingSymbol ? 1f : 0f);
            diamondView.setConversionWobble(0f);
            symbolView.setRotation(0f);
            diamondView.setEnabled(!showingCurrency);
            diamondView.setVisibility(showingCurrency ? INVISIBLE : VISIBLE);
            symbolView.setVisibility(showingSymbol ? VISIBLE : INVISIBLE);
            prefixContainer.getLayoutParams().width = prefixTargetWidth;
            prefixContainer.requestLayout();
        }

        // Rebuilds the per-character spans, carrying over the motion of characters kept from the previous text
        private void updateCharacters(Editable text) {
            // Common prefix, then common suffix, with the suffix kept from overlapping the prefix.
            // From "1234" to "12534", the prefix is "12", the suffix "34", nothing is removed and
            // one character is inserted.
            String next = text.toString();
            int common = 0;
            while (common < Math.min(next.length(), previousRaw.length()) && next.charAt(common) == previousRaw.charAt(common)) common++;
            int suffix = 0;
            while (suffix < Math.min(next.length(), previousRaw.length()) - common && next.charAt(next.length() - suffix - 1) == previousRaw.charAt(previousRaw.length() - suffix - 1)) suffix++;
            int removed = previousRaw.length() - common - suffix;
            int inserted = next.length() - common - suffix;
            ArrayList<AmountCharacterSpan> previous = new ArrayList<>(characters);
            // The first "0" typed into an empty field starts fully formed, since the hint had
            // already shown a "0" in that spot.
            GlyphMotion firstInitialDigit = previous.isEmpty()
                    && previousRaw.isEmpty()
                    && next.startsWith("0")
                    ? new GlyphMotion(0f, 1f, 1f, 0f)
                    : null;
            ArrayList<GlyphMotion> previousGlyphs = new ArrayList<>();
            ArrayList<GlyphMotion> previousCommas = new ArrayList<>();
            ArrayList<String> previousCommaText = new ArrayList<>();
            ArrayList<Integer> previousAdvances = new ArrayList<>();
            float previousWidth = 0f;
            // Snapshots are taken before the animator is cancelled and the spans removed, because
            // they read the current progress.
            for (AmountCharacterSpan old : previous) {
                previousGlyphs.add(old.glyphMotion.snapshot());
                previousAdvances.add(old.advance());
                previousWidth += old.advance();
                if (old.commaMotion != null) {
                    previousCommas.add(old.commaMotion.snapshot());
                    previousCommaText.add(old.groupingGlyph);
                }
            }
            if (animator != null) {
                animator.cancel();
                animator = null;
            }

            AmountCharacterSpan[] spans = text.getSpans(0, text.length(), AmountCharacterSpan.class);
            for (AmountCharacterSpan span : spans) text.removeSpan(span);
            characters.clear();
            disappearing.clear();

            // One separator per full group of three integer digits after the first: seven integer
            // digits get (7 - 1) / 3 = 2 separators.
            int decimal = Math.max(next.indexOf('.'), next.indexOf(','));
            int integerDigits = decimal < 0 ? next.length() : decimal;
            int nextCommaCount = groupingSeparator.isEmpty() ? 0 : Math.max(0, (integerDigits - 1) / 3);
            int nextCommaIndex = 0;
            displayWidth = 0f;
            // Animation runs only when the view is attached and there is no selection range;
            // otherwise the new layout is applied at once.
            boolean animate = isAttachedToWindow() && editText.getSelectionStart() == editText.getSelectionEnd();
            boolean[] kept = new boolean[previous.size()];
            boolean[] keptCommas = new boolean[previousCommas.size()];
            int remainingWidth = 0;
            for (int i = 0; i < next.length(); i++) {
                // Old index of each new character: the same inside the common prefix, -1 for
                // inserted characters, shifted by removed minus inserted in the suffix. In "1234"
                // to "12534", new index 3 maps to old index 2.
                int oldIndex = i < common
                        ? i
                        : i < common + inserted
                            ? -1
                            : i - inserted + removed;
                boolean hasOld = oldIndex >= 0 && oldIndex < previous.size();
                if (hasOld) kept[oldIndex] = true;
                // A separator goes before integer position i when a multiple of three digits
                // remain: in "1234567" positions 1 and 4 get one, giving "1,234,567".
                boolean comma = !groupingSeparator.isEmpty() && i > 0 && i < integerDigits && (integerDigits - i) % 3 == 0;
                // The separator character is displayed with the current decimalSeparator, so a
                // typed comma shows as '.' in gram mode.
                AmountCharacterSpan span = new AmountCharacterSpan(i == decimal ? decimalSeparator : String.valueOf(next.charAt(i)), comma, decimal >= 0 && i >= decimal);
                float commaWidth = comma ? editText.getPaint().measureText(groupingSeparator) : 0f;
                span.toAdvance = (int) Math.ceil(span.fullWidth(editText.getPaint()));
                // Kept characters start from their old width and new ones from zero, so they widen
                // into place; in wallet style the first character typed into an empty field starts
                // at the width of "0" the hint took up.
                span.fromAdvance = hasOld ? previousAdvances.get(oldIndex) : 0;
                if (i == 0 && firstInitialDigit != null) {
                    span.fromAdvance = span.toAdvance;
                }
                if (walletAmountStyle && i == 0 && previousRaw.isEmpty() && previous.isEmpty()) {
                    span.fromAdvance = (int) Math.ceil(editText.getPaint().measureText("0"));
                }
                remainingWidth += span.fromAdvance;
                GlyphMotion old = hasOld
                        ? previousGlyphs.get(oldIndex)
                        : i == 0
                            ? firstInitialDigit
                            : null;
                span.glyphMotion = new GlyphMotion(old, displayWidth + commaWidth);
                if (comma) {
                    // Separators are matched from the right. Going from one to two separators, the
                    // first new one gets index -1 and appears fresh, while the second takes over
                    // old separator 0.
                    int oldCommaIndex = previousCommas.size() - nextCommaCount + nextCommaIndex++;
                    if (oldCommaIndex >= 0) keptCommas[oldCommaIndex] = true;
                    old = oldCommaIndex >= 0 ? previousCommas.get(oldCommaIndex) : null;
                    span.commaMotion = new GlyphMotion(old, displayWidth);
                }
                characters.add(span);
                displayWidth += span.toAdvance;
                text.setSpan(span, i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (!characters.isEmpty()) {
                // Width of removed characters is added to the character at the edit position, so
                // the total width shrinks from the old value instead of jumping. With an old total
                // of 100 and 70 kept, that character starts 30 wider.
                characters.get(Math.min(common, characters.size() - 1)).fromAdvance += Math.max(0, Math.round(previousWidth) - remainingWidth);
            }

            if (animate) {
                for (int i = 0; i < previous.size(); ++i) {
                    if (!kept[i]) {
                        // A lone "0" deleted down to empty is not animated out, because the hint
                        // "0" takes its place.
                        if (next.isEmpty() && i == 0 && previous.get(i).glyph.equals("0")) {
                            continue;
                        }
                        final AmountCharacterSpan old = previous.get(i);
                        disappearing.add(new DisappearingGlyph(
                            old.glyph,
                            old.fraction,
                            previousGlyphs.get(i)
                        ));
                    }
                }
                for (int i = 0; i < previousCommas.size(); i++) {
                    if (!keptCommas[i]) {
                        disappearing.add(new DisappearingGlyph(
                            previousCommaText.get(i),
                            false,
                            previousCommas.get(i)
                        ));
                    }
                }
                // Remembers the old width so refreshCharacterLayout can shrink the empty field's
                // minimum width from it.
                if (next.isEmpty() && !previous.isEmpty()) {
                    emptyFromWidth = previousWidth;
                }
            }
            previousRaw = next;
            animationProgress = animate ? 0f : 1f;
            if (animate) {
                animator = ValueAnimator.ofFloat(0f, 1f);
                animator.setDuration(ANIMATION_DURATION_MS);
                animator.setInterpolator(new LinearInterpolator());
                animator.addUpdateListener(a -> {
                    animationProgress = (float) a.getAnimatedValue();
                    refreshCharacterLayout();
                });
                animator.start();
            }
            refreshCharacterLayout();
        }

        /**
         * Sets the hint only when empty, recomputes each span's offset from the current advances,
         * and sets each span again at its own range, which signals a span change so the layout
         * measures the new width. An emptied field's minimum width eases from the old width to the
         * width of "0".
         */
        private void refreshCharacterLayout() {
            Editable text = editText.getText();
            if (walletAmountStyle) {
                CharSequence hint = text.length() == 0 ? "0" : null;
                if (!TextUtils.equals(editText.getHint(), hint)) {
                    editText.setHint(hint);
                }
            }
            float offset = 0f;
            for (int i = 0; i < characters.size(); ++i) {
                AmountCharacterSpan span = characters.get(i);
                span.currentOffset = offset;
                offset += span.advance();
                if (text.getSpanStart(span) >= 0) {
                    text.setSpan(span, text.getSpanStart(span), text.getSpanEnd(span), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            if (text.length() == 0 && animationProgress < 1f) {
                float targetWidth = editText.getPaint().measureText("0");
                float currentWidth = emptyFromWidth + (targetWidth - emptyFromWidth) * movementProgress();
                editText.setMinWidth(Math.max(dp(24), Math.round(currentWidth) + editText.getPaddingLeft() + editText.getPaddingRight()));
            } else {
                editText.setMinWidth(
                    walletAmountStyle && text.length() > 0
                        ? editText.getPaddingLeft() + editText.getPaddingRight() + dp(3)
                        : dp(24)
                );
            }
            editText.requestLayout();
            editText.invalidate();
        }

        /**
         * Jumps the running animation to its end state, so spans and width settle immediately.
         */
        private void finishAnimation() {
            if (animator != null) {
                animator.cancel();
                animator = null;
                animationProgress = 1f;
                refreshCharacterLayout();
            }
        }

        private float movementProgress() {
            return ANIMATION_INTERPOLATOR.getInterpolation(animationProgress);
        }

        /**
         * The row is measured without a width limit and then scaled down around its center when
         * wider than this view, never enlarged: a 500px row in a 400px view gets 0.8.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            row.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
            float scale = Math.min(1f, getMeasuredWidth() / (float) Math.max(1, row.getMeasuredWidth()));
            row.setPivotX(row.getMeasuredWidth() / 2f);
            row.setPivotY(row.getMeasuredHeight() / 2f);
            row.setScaleX(scale);
            row.setScaleY(scale);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            final int textBaseline = editText.getTop() + editText.getBaseline();
            if (symbolView.getVisibility() == VISIBLE) {
                int symbolTarget = textBaseline - prefixContainer.getTop() - symbolView.getTop() - symbolView.getBaseline();
                symbolView.setTranslationY(symbolTarget);
            }
            currencyView.setTranslationY(textBaseline - currencyView.getTop() - currencyView.getBaseline());
        }

        @Override
        protected void onDetachedFromWindow() {
            finishAnimation();
            animatePrefix(false);
            super.onDetachedFromWindow();
        }
    }
}
