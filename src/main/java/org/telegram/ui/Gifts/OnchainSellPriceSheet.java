/*
 * A bottom sheet where the user types a TON sale price for an onchain gift. Each edit of the
 * amount field goes through a text watcher that trims the input to two decimals, parses it into
 * nano units and calls setAmount. setAmount recomputes the error bits, the USD estimate, the hint,
 * the button label and whether the button is enabled. The builders setFixedSale and setChangePrice
 * switch the mode and then re-run setAmount on the stored amount so all the text matches the mode.
 * The confirm button hands the stored amount to the callback.
 */
package org.telegram.ui.Gifts;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.AppGlobalConfig;
import org.telegram.messenger.BillingController;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.utils.tlutils.AmountUtils;
import org.telegram.messenger.utils.tlutils.AmountUtils.Amount;
import org.telegram.messenger.utils.tlutils.AmountUtils.Currency;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeBind;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.ScaleStateListAnimator;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.Stars.BalanceCloud;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;
import org.telegram.ui.Wallet.WalletActivity;

// Sheet for setting the sale price of an onchain gift. The wallet-balance pill
// on top shows the user's current TON balance and opens the wallet on tap.
//
// The chosen price in nanoTON is handed to the caller through
// Utilities.Callback<Long>.
public class OnchainSellPriceSheet extends BottomSheet {

	/**
	 * Bit flags that are ORed into error; when both could be set, setAmount picks the too-big hint
	 * first.
	 */
	private static final int ERROR_TOO_SMALL = 1;
	private static final int ERROR_TOO_BIG = 2;

	private final TextView titleView;
	private final EditTextBoldCursor amountField;
	private final TextView amountHint;
	private final TextView usdView;
	private final ButtonWithCounterView button;

	/**
	 * Both bounds are in nano units; the code converts them to TON by dividing by 1,000,000,000.
	 */
	private final long minAmount;
	private final long maxAmount;

	/**
	 * The last parsed price in nano units; the confirm button passes it to onConfirm as it is.
	 */
	private long amount;
	private int error;
	private boolean fixedSale;
	private boolean changePrice;
	/**
	 * Set only by setChangePrice; in that mode the button stays disabled while amount equals this
	 * value.
	 */
	private long currentAmount;
	/**
	 * True only during the programmatic setText in setChangePrice, so the watcher does not trim
	 * the decimals of the pre-filled price.
	 */
	private boolean prefilling;

	public OnchainSellPriceSheet(Context context, int currentAccount, Theme.ResourcesProvider resourcesProvider,
			Utilities.Callback<Long> onConfirm) {
		super(context, true, resourcesProvider);

		this.currentAccount = currentAccount;

		AppGlobalConfig appConfig = MessagesController.getInstance(currentAccount).config;
		// A config minimum of 5,000,000 nano becomes 10,000,000, so the floor holds even when the
		// config value is lower or zero. The maximum is used exactly as configured.
		minAmount = Math.max(appConfig.tonStarGiftResaleAmountMin.get(), 10_000_000L); // ≥ 0.01 TON
		maxAmount = appConfig.tonStarGiftResaleAmountMax.get();

		smoothKeyboardAnimationEnabled = true;
		waitingKeyboard = true;
		setBackgroundColorKey(Theme.key_windowBackgroundGray);
		fixNavigationBarKey(Theme.key_windowBackgroundGray);
		behindKeyboardColorKey = Theme.key_windowBackgroundGray;

		LinearLayout contentLayout = new LinearLayout(context);
		contentLayout.setOrientation(LinearLayout.VERTICAL);

		titleView = new TextView(context);
		titleView.setText(LocaleController.getString(R.string.GiftOnchainSellTitle));
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		titleView.setTypeface(AndroidUtilities.bold());
		titleView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		ThemeBind.textColor(titleView, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
		contentLayout.addView(titleView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 52, 22, 0, 22, 4));

		LinearLayout priceCard = OnchainOfferSheet.card(context, resourcesProvider);
		contentLayout.addView(priceCard, LayoutHelper.createLinear(-1, -2, 12, 0, 12, 0));

		TextView priceHeader = new TextView(context);
		priceHeader.setText(LocaleController.getString(R.string.GiftOnchainSellPriceHeader));
		priceHeader.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		priceHeader.setTypeface(AndroidUtilities.bold());
		ThemeBind.textColor(priceHeader, Theme.key_windowBackgroundWhiteBlueHeader, resourcesProvider);
		priceCard.addView(priceHeader, LayoutHelper.createLinear(-1, -2, 18, 15, 18, 0));

		FrameLayout priceRow = new FrameLayout(context);
		priceCard.addView(priceRow, LayoutHelper.createLinear(-1, 52, 0, 2, 0, 4));

		ImageView gramIcon = new ImageView(context);
		gramIcon.setImageResource(R.drawable.mini_gram_72);
		priceRow.addView(gramIcon, LayoutHelper.createFrame(22, 22, Gravity.LEFT | Gravity.CENTER_VERTICAL, 18, 0, 0, 0));

		amountField = new EditTextBoldCursor(context);
		amountField.setCursorSize(AndroidUtilities.dp(22));
		amountField.setCursorWidth(1.5f);
		amountField.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		amountField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		amountField.setMaxLines(1);
		amountField.setSingleLine(true);
		amountField.setBackground(null);
		amountField.setPadding(0, 0, 0, 0);
		// With maxAmount at 1,000,000,000,000 nano, the whole-TON part is "1000", so the length
		// filter below allows 4 + 3 = 7 characters, for example "1000.00".
		amountField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		// Cap at maxAmount on integer side + .dd on the fractional side.
		amountField.setFilters(new InputFilter[]{
			new InputFilter.LengthFilter(String.valueOf(maxAmount / 1_000_000_000L).length() + 3)
		});
		amountField.setCursorColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText2, resourcesProvider));
		amountField.setHintText("0");
		amountField.setHintColor(Theme.getColor(Theme.key_windowBackgroundWhiteHintText, resourcesProvider));
		priceRow.addView(amountField, LayoutHelper.createFrame(-1, -1, Gravity.FILL, 50, 0, 120, 0));

		usdView = new TextView(context);
		usdView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
		usdView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		usdView.setSingleLine(true);
		ThemeBind.textColor(usdView, Theme.key_windowBackgroundWhiteGrayText, resourcesProvider);
		priceRow.addView(usdView, LayoutHelper.createFrame(-2, -1, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, 18, 0));

		amountHint = new TextView(context);
		amountHint.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		contentLayout.addView(amountHint, LayoutHelper.createLinear(-1, -2, 24, 9, 24, 0));

		button = new ButtonWithCounterView(context, resourcesProvider);
		button.setRound();
		button.setOnClickListener(v -> {
			// The click is ignored while the button is disabled or loading, so an invalid or
			// unchanged price never reaches onConfirm.
			if (!button.isEnabled() || button.isLoading()) return;
			AndroidUtilities.hideKeyboard(amountField);
			onConfirm.run(amount);
		});
		contentLayout.addView(button, LayoutHelper.createLinear(-1, 48, 12, 22, 12, 12));

		setCustomView(contentLayout);

		// Wallet balance pill on top; tapping it opens the wallet.
		BalanceCloud balanceCloud = new BalanceCloud(context, currentAccount, AmountUtils.Currency.TON, resourcesProvider);
		balanceCloud.setWalletBalance();
		ScaleStateListAnimator.apply(balanceCloud);
		// The wallet screen opens only if a last fragment exists; otherwise the tap does nothing.
		balanceCloud.setOnClickListener(v -> {
			BaseFragment lastFragment = LaunchActivity.getSafeLastFragment();
			if (lastFragment != null) lastFragment.presentFragment(new WalletActivity());
		});
		// The status bar height is converted from pixels to dp by dividing by density, which
		// places the pill 8dp below the status bar.
		container.addView(
			balanceCloud,
			LayoutHelper.createFrame(
				LayoutHelper.WRAP_CONTENT,
				LayoutHelper.WRAP_CONTENT,
				Gravity.TOP | Gravity.CENTER_HORIZONTAL,
				0, 8 + AndroidUtilities.statusBarHeight / AndroidUtilities.density, 0, 0
			)
		);

		amountField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable s) {
				String text = s == null ? "" : s.toString();
				int dotPos = text.indexOf('.');
				// Example: for "1.234", dotPos is 1 and 5 - 1 - 1 = 3 digits follow the dot, so
				// everything from index 3 on is deleted, leaving "1.23". The delete fires this
				// watcher again with the shortened text, and that second pass does the parsing.
				if (!prefilling && dotPos >= 0 && text.length() - dotPos - 1 > 2) {
					s.delete(dotPos + 3, text.length());
					return;
				}
				// An empty field or a lone dot counts as zero instead of going to the parser.
				boolean empty = text.isEmpty() || ".".equals(text);
				Amount parsed = empty ? null : Amount.fromDecimal(text, Currency.TON);
				// When fromDecimal rejects the text, the last typed character is removed. That
				// edit re-enters the watcher, which then parses what is left.
				if (!empty && parsed == null) {
					s.delete(text.length() - 1, text.length());
					return;
				}
				setAmount(empty ? 0 : parsed.asNano());
			}
		});

		// The sheet starts with a zero amount, so the USD label, hint and button label are filled
		// in and the button starts disabled.
		setAmount(0);
	}

	public OnchainSellPriceSheet setFixedSale(boolean fixedSale) {
		this.fixedSale = fixedSale;
		// The title is left alone in change-price mode, so the change-price title wins whichever
		// builder is called last.
		if (!changePrice) titleView.setText(LocaleController.getString(fixedSale ? R.string.GiftOnchainSellFixed : R.string.GiftOnchainSellTitle));
		// This refreshes the hint, which depends on fixedSale.
		setAmount(this.amount);
		return this;
	}

	// Switches the sheet into change-price mode.
	// Pre-fills the field with the current price (so the user can tweak it),
	// swaps the title/button copy, and makes the button stay disabled
	// until the entered price actually differs.
	public OnchainSellPriceSheet setChangePrice(long currentNanoTonAmount) {
		this.changePrice = true;
		this.currentAmount = currentNanoTonAmount;
		titleView.setText(LocaleController.getString(R.string.Gift2ChangePrice));
		if (currentNanoTonAmount > 0) {
			String formatted = Amount.fromNano(currentNanoTonAmount, Currency.TON).asDecimalString();
			// The filters are cleared because the formatted current price could be longer than the
			// length cap. They are put back right after the text is set.
			InputFilter[] saved = amountField.getFilters();
			amountField.setFilters(new InputFilter[0]);
			prefilling = true;
			// The watcher runs here with changePrice already true. Its setAmount call stores the
			// pre-filled amount, and since that equals currentAmount, the button ends up disabled.
			amountField.setText(formatted);
			prefilling = false;
			amountField.setFilters(saved);
			// The cursor goes to the end so the user can edit the last digits.
			amountField.setSelection(amountField.length());
		}
		// This covers a current price of zero or less, where the field is not pre-filled. It still
		// updates the title, hint and button label for change-price mode.
		setAmount(this.amount);
		return this;
	}

	private void setAmount(long nanoSton) {
		amount = nanoSton;
		error = 0;
		if (nanoSton > maxAmount) error |= ERROR_TOO_BIG;
		// Zero is not flagged as too small. It is rejected only by the nanoSton > 0 check below,
		// so an empty field shows the normal hint in the normal color while the button stays
		// disabled.
		if (nanoSton > 0 && nanoSton < minAmount) error |= ERROR_TOO_SMALL;

		ThemeBind.textColor(amountField, error == 0 ? Theme.key_windowBackgroundWhiteBlackText : Theme.key_text_RedBold, resourcesProvider);

		// Example: 2,500,000,000 nano at a rate of 3.0 gives 2.5 × 3.0 = 7.5 USD. The cast then
		// passes 750 cents, with any fraction of a cent dropped.
		double usd = (nanoSton / 1e9) * MessagesController.getInstance(currentAccount).config.tonUsdRate.get();
		usdView.setText(BillingController.getInstance().formatCurrency((long) (usd * 100), "USD", 2));

		if ((error & ERROR_TOO_BIG) != 0) {
			CharSequence cs = Amount.fromNano(maxAmount, Currency.TON).asFormatString();
			amountHint.setText(AndroidUtilities.replaceTags(LocaleController.formatString(R.string.GiftOnchainSellPriceHigh, cs)));
		} else if ((error & ERROR_TOO_SMALL) != 0) {
			CharSequence cs = Amount.fromNano(minAmount, Currency.TON).asFormatString();
			amountHint.setText(AndroidUtilities.replaceTags(LocaleController.formatString(R.string.GiftOnchainSellPriceLow, cs)));
		} else {
			// Without an error, the buyer-pays hint is shown in both change-price mode and
			// fixed-sale mode.
			boolean buyerSide = changePrice || fixedSale;
			amountHint.setText(LocaleController.getString(buyerSide ? R.string.GiftOnchainSellHintBuyerPays : R.string.GiftOnchainSellHint));
		}
		ThemeBind.textColor(amountHint, error == 0 ? Theme.key_windowBackgroundWhiteGrayText : Theme.key_text_RedBold, resourcesProvider);

		button.setText(LocaleController.formatString(
			changePrice ? R.string.GiftOnchainChangePriceButton : R.string.GiftOnchainSellPriceButton,
			Amount.fromNano(nanoSton, Currency.TON).asDecimalString()
		), true);

		// A price is accepted only when it is positive, inside both bounds and, in change-price
		// mode, different from the current price. Disabled buttons fade to 60% opacity over 180
		// ms.
		boolean valid = nanoSton > 0 && error == 0;
		if (changePrice) valid = valid && nanoSton != currentAmount;
		button.setEnabled(valid);
		button.setClickable(valid);
		button.animate().alpha(valid ? 1f : 0.6f).setDuration(180).start();
	}

	@Override
	public void show() {
		super.show();
		// The field is focused and the keyboard is shown 50 ms after super.show() returns, not
		// directly inside show().
		AndroidUtilities.runOnUIThread(() -> {
			amountField.requestFocus();
			AndroidUtilities.showKeyboard(amountField);
		}, 50);
	}
}
