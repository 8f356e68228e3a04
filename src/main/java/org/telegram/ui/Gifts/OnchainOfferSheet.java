/*
 * Shows a bottom sheet where the user offers TON for a unique gift by entering an amount and
 * choosing how long the offer lasts. Each edit of the amount field goes through the TextWatcher
 * into setAmount. setAmount rebuilds the error bit mask, the USD estimate, the hint and the button
 * state, and updateHint reads that mask. Choices in the duration menu go through setDuration. send
 * captures amount and duration, gets a random id from OnchainGiftOffers and then submits the
 * offer; on success it runs onSent and closes the sheet. A balance cloud above the sheet shows the
 * wallet balance and opens the wallet screen.
 */
package org.telegram.ui.Gifts;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BillingController;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.utils.tlutils.AmountUtils;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.ui.AccountFrozenAlert;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeBind;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.ItemOptions;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.LinkSpanDrawable;
import org.telegram.ui.Components.ScaleStateListAnimator;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.Stars.BalanceCloud;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;
import org.telegram.ui.Wallet.GramWallet;
import org.telegram.ui.Wallet.WalletActivity;

public class OnchainOfferSheet extends BottomSheet {

    /**
     * Two days in seconds (172800). This equals the 48-hour entry in DURATIONS, so that entry
     * starts out checked in the menu.
     */
    private static final int DEFAULT_DURATION = 2 * 24 * 60 * 60;
    /**
     * Duration choices in seconds. showDurations divides each by 3600 for its label, so 36 * 60 *
     * 60 = 129600 is shown as 36 hours.
     */
    private static final int[] DURATIONS = new int[] {
        6 * 60 * 60,
        12 * 60 * 60,
        24 * 60 * 60,
        36 * 60 * 60,
        48 * 60 * 60,
        72 * 60 * 60
    };

    /**
     * Bit flags ORed into error. TOO_SMALL and NOT_ENOUGH can be set together, but updateHint
     * shows only one message, checking too big, then too small, then not enough.
     */
    private static final int ERROR_TOO_SMALL = 1;
    private static final int ERROR_TOO_BIG = 1 << 1;
    private static final int ERROR_NOT_ENOUGH = 1 << 2;

    private final TL_stars.TL_starGiftUnique gift;
    private final long ownerDialogId;
    private final Runnable onSent;

    private final String giftName;
    /**
     * Both bounds are in nano units, the same unit as amount, and setAmount compares against them
     * directly.
     */
    private final long minAmount;
    private final long maxAmount;

    private final BalanceCloud balanceCloud;

    private final EditTextBoldCursor amountField;
    private final TextView usdView;
    private final LinkSpanDrawable.LinksTextView amountHint;
    private final TextView durationValue;
    private final ButtonWithCounterView button;

    private int duration = DEFAULT_DURATION;
    /**
     * Current offer in nano units; 0 means the field is empty or holds only a dot.
     */
    private long amount;
    private int error;

    public OnchainOfferSheet(Context context, int currentAccount, TL_stars.TL_starGiftUnique gift, long ownerDialogId, Theme.ResourcesProvider resourcesProvider, Runnable onSent) {
        super(context, true, resourcesProvider);
        // currentAccount is the inherited BottomSheet field. It must be set here, before
        // balanceCloud and setAmount read it later in this constructor.
        this.currentAccount = currentAccount;
        this.gift = gift;
        this.ownerDialogId = ownerDialogId;
        this.onSent = onSent;

        this.giftName = OnchainGiftSale.giftName(gift);
        this.minAmount = OnchainGiftOffers.minAmount(gift);
        this.maxAmount = OnchainGiftOffers.maxAmount(gift);

        smoothKeyboardAnimationEnabled = true;
        waitingKeyboard = true;
        setBackgroundColorKey(Theme.key_windowBackgroundGray);
        fixNavigationBarKey(Theme.key_windowBackgroundGray);
        behindKeyboardColorKey = Theme.key_windowBackgroundGray;

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(context);
        title.setText(LocaleController.getString(R.string.GiftOfferToBuyTitle));
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        title.setTypeface(AndroidUtilities.bold());
        title.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        ThemeBind.textColor(title, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
        layout.addView(title, LayoutHelper.createLinear(-1, 52, 22, 0, 22, 4));

        LinearLayout amountCard = card(context);
        layout.addView(amountCard, LayoutHelper.createLinear(-1, -2, 12, 0, 12, 0));
        TextView amountSection = new TextView(context);
        amountSection.setText(LocaleController.getString(R.string.GiftOnchainOfferGramsToOffer));
        amountSection.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        amountSection.setTypeface(AndroidUtilities.bold());
        ThemeBind.textColor(amountSection, Theme.key_windowBackgroundWhiteBlueHeader, resourcesProvider);
        amountCard.addView(amountSection, LayoutHelper.createLinear(-1, -2, 18, 15, 18, 0));
        FrameLayout amountRow = new FrameLayout(context);
        amountCard.addView(amountRow, LayoutHelper.createLinear(-1, 52, 0, 2, 0, 4));
        ImageView gramIcon = new ImageView(context);
        gramIcon.setImageResource(R.drawable.mini_gram_72);
        amountRow.addView(gramIcon, LayoutHelper.createFrame(22, 22, Gravity.LEFT | Gravity.CENTER_VERTICAL, 18, 0, 0, 0));
        amountField = new EditTextBoldCursor(context);
        amountField.setCursorSize(AndroidUtilities.dp(22));
        amountField.setCursorWidth(1.5f);
        amountField.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        amountField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        amountField.setMaxLines(1);
        amountField.setSingleLine(true);
        amountField.setBackground(null);
        amountField.setPadding(0, 0, 0, 0);
        amountField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Allows as many characters as the whole-TON digits of maxAmount plus three, for the dot
        // and two decimals. For example, a max of 5000 TON gives 4 + 3 = 7 characters, enough for
        // "5000.00". The limit on decimal digits itself is applied in afterTextChanged.
        amountField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(String.valueOf(maxAmount / 1_000_000_000L).length() + 3) });
        amountField.setCursorColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText2, resourcesProvider));
        amountField.setHintText("0");
        amountField.setHintColor(Theme.getColor(Theme.key_windowBackgroundWhiteHintText, resourcesProvider));
        // The 120 dp right margin keeps the typed amount from running under usdView, which is
        // right-aligned in the same row.
        amountRow.addView(amountField, LayoutHelper.createFrame(-1, -1, Gravity.FILL, 50, 0, 120, 0));
        usdView = new TextView(context);
        usdView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        usdView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        usdView.setSingleLine(true);
        ThemeBind.textColor(usdView, Theme.key_windowBackgroundWhiteGrayText, resourcesProvider);
        amountRow.addView(usdView, LayoutHelper.createFrame(-2, -1, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, 18, 0));
        amountHint = new LinkSpanDrawable.LinksTextView(context, resourcesProvider);
        amountHint.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        amountHint.setLinkTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText2, resourcesProvider));
        layout.addView(amountHint, LayoutHelper.createLinear(-1, -2, 24, 9, 24, 0));

        LinearLayout durationCard = card(context);
        durationCard.setOrientation(LinearLayout.HORIZONTAL);
        durationCard.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(durationCard, LayoutHelper.createLinear(-1, 50, 12, 20, 12, 0));
        TextView durationTitle = new TextView(context);
        durationTitle.setText(LocaleController.getString(R.string.GiftOfferDuration));
        durationTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        ThemeBind.textColor(durationTitle, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
        durationCard.addView(durationTitle, LayoutHelper.createLinear(0, -2, 1, Gravity.CENTER_VERTICAL, 18, 0, 8, 0));
        durationValue = new TextView(context);
        durationValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        durationValue.setGravity(Gravity.CENTER_VERTICAL);
        durationValue.setCompoundDrawablePadding(AndroidUtilities.dp(4));
        ThemeBind.textColor(durationValue, Theme.key_windowBackgroundWhiteBlueText2, resourcesProvider);
        durationCard.addView(durationValue, LayoutHelper.createLinear(-2, -1, Gravity.CENTER_VERTICAL, 0, 0, 14, 0));
        // The whole card opens the menu, anchored to the value text so the menu appears next to
        // it.
        durationCard.setOnClickListener(v -> showDurations(durationValue));
        TextView durationHint = new TextView(context);
        durationHint.setText(LocaleController.getString(R.string.GiftOnchainOfferDurationInfo));
        durationHint.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        ThemeBind.textColor(durationHint, Theme.key_windowBackgroundWhiteGrayText, resourcesProvider);
        layout.addView(durationHint, LayoutHelper.createLinear(-1, -2, 24, 9, 24, 0));

        button = new ButtonWithCounterView(context, resourcesProvider).setRound();
        button.setOnClickListener(v -> send());
        layout.addView(button, LayoutHelper.createLinear(-1, 48, 12, 22, 12, 12));

        setCustomView(layout);

        balanceCloud = new BalanceCloud(context, currentAccount, AmountUtils.Currency.TON, resourcesProvider);
        // Shows the wallet balance, the same balance that setAmount checks for ERROR_NOT_ENOUGH.
        balanceCloud.setWalletBalance();
        ScaleStateListAnimator.apply(balanceCloud);
        balanceCloud.setOnClickListener(v -> {
            BaseFragment fragment = LaunchActivity.getSafeLastFragment();
            if (fragment != null) {
                fragment.presentFragment(new WalletActivity());
            }
        });
        // The top margin turns the status bar height from pixels into dp and adds 8, so the cloud
        // sits just below the status bar on the sheet container.
        container.addView(balanceCloud, LayoutHelper.createFrame(
            LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT,
            Gravity.TOP | Gravity.CENTER_HORIZONTAL,
            0, AndroidUtilities.statusBarHeight / AndroidUtilities.density + 8, 0, 0
        ));

        amountField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Editing s inside afterTextChanged runs this watcher again. Each branch that
                // edits therefore returns at once and leaves the recomputation to that second
                // call.
                String text = s == null ? "" : s.toString();
                // keep at most two digits after the decimal point
                int dot = text.indexOf('.');
                // For example, "1.234" has three digits after the dot at index 1, so everything
                // from index 4 on is deleted, leaving "1.23".
                if (dot >= 0 && text.length() - dot - 1 > 2) {
                    s.delete(dot + 3, text.length());
                    return;
                }
                // Treats an empty field or a lone dot as zero, so the field can be cleared and the
                // user can start typing ".5" without the input being rejected.
                boolean empty = text.isEmpty() || ".".equals(text);
                AmountUtils.Amount value = empty ? null : AmountUtils.Amount.fromDecimal(text, AmountUtils.Currency.TON);
                // When non-empty text cannot be parsed, the last character is removed. The
                // repeated callback then sets the amount from the shortened text.
                if (!empty && value == null) {
                    s.delete(text.length() - 1, text.length());
                    return;
                }
                setAmount(empty ? 0 : value.asNano());
            }
        });

        // Fills in the duration label and the initial amount state. With amount 0, error stays 0
        // but the button is disabled, because sending needs a positive amount.
        setDuration(DEFAULT_DURATION);
        setAmount(0);
    }

    private LinearLayout card(Context context) {
        return card(context, resourcesProvider);
    }

    /**
     * Builds a vertical container with a 16 dp rounded background in the white window color. The
     * background is bound through ThemeBind to that theme key.
     */
    public static LinearLayout card(Context context, Theme.ResourcesProvider resourcesProvider) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        ThemeBind.fillBackground(card, Theme.createRoundRectDrawable(AndroidUtilities.dp(16), Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider)), ThemeBind.of(Theme.key_windowBackgroundWhite), resourcesProvider);
        return card;
    }

    /**
     * Rebuilds error from zero each time. Above maxAmount sets TOO_BIG. Between 0 and minAmount
     * (both exclusive) sets TOO_SMALL. Any positive amount up to maxAmount that exceeds the wallet
     * balance sets NOT_ENOUGH. For example, 0.5 TON with a 1 TON minimum sets TOO_SMALL, turns the
     * text red and disables the button.
     */
    private void setAmount(long nanoTon) {
        amount = nanoTon;
        error = 0;
        if (amount > maxAmount) {
            error |= ERROR_TOO_BIG;
        }
        if (amount > 0 && amount < minAmount) {
            error |= ERROR_TOO_SMALL;
        }
        if (amount > 0 && amount <= maxAmount && GramWallet.getInstance(currentAccount).getBalance() < amount) {
            error |= ERROR_NOT_ENOUGH;
        }
        ThemeBind.textColor(amountField, error == 0 ? Theme.key_windowBackgroundWhiteBlackText : Theme.key_text_RedBold, resourcesProvider);
        // Converts nano to TON and multiplies by the configured rate. At a rate of 3.2, 2.5 TON
        // gives 8.0 USD, which is cast to 800 cents and formatted with two decimals. The cast
        // drops fractions of a cent.
        double usd = amount / 1_000_000_000.0 * MessagesController.getInstance(currentAccount).config.tonUsdRate.get();
        usdView.setText(BillingController.getInstance().formatCurrency((long) (usd * 100), "USD", 2));
        updateHint();
        AmountUtils.Amount shown = AmountUtils.Amount.fromNano(amount, AmountUtils.Currency.TON);
        // The button label shows the same decimal amount the user typed, rebuilt from the nano
        // value.
        button.setText(LocaleController.formatString(R.string.GiftOnchainOfferButton, shown.asDecimalString()), true);
        boolean canSend = amount > 0 && error == 0;
        button.setEnabled(canSend);
        // The button is both disabled and made non-clickable, and send checks isEnabled again. The
        // faded alpha is only a visual cue.
        button.setClickable(canSend);
        button.animate().alpha(canSend ? 1f : 0.6f).setDuration(180).start();
    }

    private void updateHint() {
        // Clears the click listener first, so only the insufficient-funds branch leaves the hint
        // tappable.
        amountHint.setOnClickListener(null);
        if ((error & ERROR_TOO_BIG) != 0) {
            // The limits are formatted to two decimals, matching the two fractional digits the
            // field accepts. The minimum uses roundUp and the maximum uses round.
            amountHint.setText(AndroidUtilities.replaceTags(LocaleController.formatString(R.string.GiftOnchainOfferGramsHigh, AmountUtils.Amount.fromNano(maxAmount, AmountUtils.Currency.TON).round(2).asFormatString(), giftName)));
        } else if ((error & ERROR_TOO_SMALL) != 0) {
            amountHint.setText(AndroidUtilities.replaceTags(LocaleController.formatString(R.string.GiftOnchainOfferGramsLow, AmountUtils.Amount.fromNano(minAmount, AmountUtils.Currency.TON).roundUp(2).asFormatString(), giftName)));
        } else if ((error & ERROR_NOT_ENOUGH) != 0) {
            SpannableStringBuilder sb = new SpannableStringBuilder(AndroidUtilities.replaceArrows(LocaleController.getString(R.string.GiftOnchainOfferInsufficient), true, AndroidUtilities.dp(2.6666667f), AndroidUtilities.dp(1)));
            // highlight the text after the first sentence as a link
            int start = sb.toString().indexOf('.') + 1;
            if (start > 0 && start < sb.length()) {
                sb.setSpan(new ForegroundColorSpan(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText2, resourcesProvider)), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            amountHint.setText(sb);
            // Tapping this hint opens the wallet QR alert so the user can add funds.
            amountHint.setOnClickListener(v -> WalletActivity.openWalletQRAlert(getContext(), currentAccount, resourcesProvider));
        } else {
            amountHint.setText(AndroidUtilities.replaceTags(LocaleController.formatString(R.string.GiftOnchainOfferGramsInfo, giftName)));
        }
        // Any error flag turns the hint red, matching the amount field color set in setAmount.
        ThemeBind.textColor(amountHint, error == 0 ? Theme.key_windowBackgroundWhiteGrayText : Theme.key_text_RedBold, resourcesProvider);
    }

    private void setDuration(int seconds) {
        duration = seconds;
        // The seconds are turned into whole hours for the plural string; every value in DURATIONS
        // is a whole number of hours.
        durationValue.setText(LocaleController.formatPluralString("GiftOfferHours", seconds / 3600));
        // mutate() gives this drawable its own state, so the color filter does not tint other
        // users of the same arrows resource.
        Drawable arrowsDrawable = getContext().getResources().getDrawable(R.drawable.arrows_select).mutate();
        arrowsDrawable.setColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText2, resourcesProvider), PorterDuff.Mode.SRC_IN));
        durationValue.setCompoundDrawablesWithIntrinsicBounds(null, null, arrowsDrawable, null);
    }

    private void showDurations(View anchor) {
        ItemOptions i = ItemOptions.makeOptions(container, resourcesProvider, anchor);
        for (final int durationOption : DURATIONS) {
            // Each option captures its own duration value. The entry equal to the current duration
            // is shown as checked.
            i.addChecked(durationOption == duration, LocaleController.formatPluralString("GiftOfferHours", durationOption / 3600), () -> setDuration(durationOption));
        }
        i.setGravity(Gravity.RIGHT);
        showSimpleMenu(anchor, i, true);
    }

    private void send() {
        // Ignores taps while the button is disabled or while a request is already loading, so a
        // double tap cannot send twice.
        if (!button.isEnabled() || button.isLoading()) {
            return;
        }
        // A frozen account shows its alert and sends nothing.
        if (MessagesController.getInstance(currentAccount).isFrozen()) {
            AccountFrozenAlert.show(currentAccount);
            return;
        }
        AndroidUtilities.hideKeyboard(amountField);
        // Copies amount and duration before the async calls, so edits made while the request runs
        // do not change what is sent.
        final long amountNano = amount;
        final int durationSeconds = duration;
        button.setLoading(true);
        OnchainGiftOffers.intentRandomId(currentAccount, gift.slug, amountNano, durationSeconds, freshRandomId -> {
            // The sheet may have been closed while the random id was being fetched; in that case
            // nothing is sent.
            if (isDismissed()) {
                return;
            }
            // The call receives button::setLoading to control the spinner and a bulletin factory
            // on the sheet container for messages. It also gets a success callback and, last, a
            // callback that calls forgetIntents for this gift's slug.
            OnchainGiftOffers.send(getContext(), currentAccount, gift, ownerDialogId, amountNano, durationSeconds, freshRandomId, resourcesProvider, button::setLoading, BulletinFactory.of(container, resourcesProvider), () -> {
                if (onSent != null) {
                    onSent.run();
                }
                // onSent runs before the sheet is dismissed.
                dismiss();
            }, () -> OnchainGiftOffers.forgetIntents(currentAccount, gift.slug));
        });
    }

    @Override
    public void show() {
        super.show();
        // Focus and the keyboard are requested 50 ms after super.show(), not in the same step, so
        // the amount field is ready for typing once the sheet is up.
        AndroidUtilities.runOnUIThread(() -> {
            amountField.requestFocus();
            AndroidUtilities.showKeyboard(amountField);
        }, 50);
    }
}
