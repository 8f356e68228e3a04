/*
 * Lets the user choose who receives a transfer by typing an address, a domain or a name, pasting
 * from the clipboard, scanning a QR code, or tapping a suggested user. Every edit to the recipient
 * field goes through scheduleSearch. It sorts the text into one of three results: a valid address,
 * a domain that is resolved over the network after a 300 ms pause, or a name query matched against
 * local dialogs and a delayed server search. Those results are stored in validAddress,
 * recipientDomain, searchUsers and searchLoading, and fillItems rebuilds the list from them on
 * each adapter update. A chosen recipient goes to selectRecipient. Without a collectible it opens
 * the amount screen; with one it resolves the wallet, emulates the NFT transfer, shows a
 * confirmation sheet and sends. searchId, dnsRequestId and destroyed let late async callbacks be
 * dropped once newer input or teardown has made them stale.
 */
package org.telegram.ui.Wallet;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MediaDataController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeBind;
import org.telegram.ui.Adapters.DialogsSearchAdapter;
import org.telegram.ui.Adapters.SearchAdapterHelper;
import org.telegram.ui.Cells.ProfileSearchCell;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.ChatAttachAlertAudioLayout;
import org.telegram.ui.Components.CombinedDrawable;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.ScaleStateListAnimator;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalFragment;
import org.telegram.ui.GradientClip;
import org.telegram.ui.QrShare.QrScanOverlay;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;

public class WalletSendSelectSender extends UniversalFragment {

    /**
     * Sent with the camera permission request and matched in onRequestPermissionsResultFragment,
     * which reopens the scanner when access is granted.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 44;

    /**
     * Users from recent search, filled asynchronously by loadRecentUsers and already filtered by
     * isSelectableUser; shown after the top-peer hints when the field is empty.
     */
    private final ArrayList<TLRPC.User> recentUsers = new ArrayList<>();
    /**
     * Matches for the current name query: local dialog users first, then server results,
     * deduplicated by id. Cleared on every text change so matches for older text are never shown
     * under new text.
     */
    private final ArrayList<TLRPC.User> searchUsers = new ArrayList<>();
    /**
     * Optional prefill; createView writes it into the field, and the TextWatcher then runs the
     * normal search for it.
     */
    private final String initialRecipient;
    /**
     * Registered for reloadHints in createView so the list is rebuilt once the hints requested by
     * loadHints arrive. The destroyed and listView checks cover notifications that arrive before
     * the view exists or after teardown.
     */
    private final NotificationCenter.NotificationCenterDelegate hintsObserver = (id, account, args) -> {
        if (!this.destroyed && listView != null) {
            listView.adapter.update(true);
        }
    };

    private FrameLayout recipientRow;
    private EditTextBoldCursor recipientEdit;
    private TextView pasteButton;
    private ImageView scanButton;
    private FrameLayout addressResult;
    private TextView addressResultTitle, addressResultSubtitle;
    private ImageView addressResultAvatar;
    private Drawable addressResultCircle;
    private ButtonWithCounterView continueButton;
    private FrameLayout buttonContainer;
    private QrScanOverlay scanOverlay;
    /**
     * When non-null, the screen transfers this item instead of opening amount entry, and getTitle
     * switches to the collectible title.
     */
    private TL_wallet.nftItem collectible;
    /**
     * Wallet address taken when setCollectible ran. Each async step of a collectible transfer
     * compares it with the current address and aborts with "WALLET_CHANGED" if the two differ.
     */
    private String sourceAddress;

    private SearchAdapterHelper searchAdapterHelper;
    /**
     * searchRunnable is the pending delayed server or DNS lookup. cancelEmulation is the handle
     * returned by emulateSendNFT; it is cleared when that emulation reports back and is run on
     * destroy.
     */
    private Runnable searchRunnable, cancelEmulation;
    private boolean searchLoading;
    /**
     * True while a collectible transfer is being resolved, emulated or confirmed, so repeated taps
     * are ignored. Every failure path and the dismissal of the confirmation sheet set it back to
     * false.
     */
    private boolean selectingRecipient;
    /**
     * Incremented once per scheduleSearch. Server, DNS and adapter callbacks capture the value
     * current when they were issued and do nothing if it has since changed.
     */
    private int searchId;
    /**
     * Non-zero only while a domain lookup is in flight, so a newer input or onFragmentDestroy can
     * cancel it.
     */
    private int dnsRequestId;

    /**
     * Returns this so it can be chained onto the constructor. It must run before the user selects
     * anyone, because sourceAddress is read in every collectible step.
     */
    public WalletSendSelectSender setCollectible(TL_wallet.nftItem collectible) {
        this.collectible = collectible;
        sourceAddress = GramWallet.getInstance(currentAccount).getAddress();
        return this;
    }

    /**
     * Set at the start of onFragmentDestroy; every async callback in this class checks it before
     * touching views or state.
     */
    private boolean destroyed;

    /**
     * Navigation inset from onInsets; keyboardInset holds the IME bottom inset from
     * onInsetsInternal. updateBottomLayout uses their difference.
     */
    private int bottomInset;
    private int keyboardInset;
    @Override
    public void onFragmentDestroy() {
        // Set before the cancellations below, so any callback that still arrives sees the fragment
        // as gone.
        destroyed = true;
        destroyScanOverlay();
        if (clipboardManager != null) {
            clipboardManager.removePrimaryClipChangedListener(clipboardListener);
        }
        if (pasteButton != null) {
            pasteButton.animate().cancel();
        }
        if (scanButton != null) {
            scanButton.animate().cancel();
        }
        // A DNS lookup that is still running would otherwise call back into this fragment after
        // teardown.
        if (dnsRequestId != 0) {
            getConnectionsManager().cancelRequest(dnsRequestId, true);
        }
        if (buttonContainer != null) {
            buttonContainer.animate().cancel();
        }
        getNotificationCenter().removeObserver(hintsObserver, NotificationCenter.reloadHints);
        if (searchRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(searchRunnable);
        }
        // Cancels a running NFT emulation so its result callback never runs on a destroyed
        // fragment.
        if (cancelEmulation != null) {
            cancelEmulation.run();
        }
        super.onFragmentDestroy();
    }

    /**
     * Callers pass either a user or a raw address string, never both. Without a collectible it
     * only opens WalletSendEnterAmount. The domain is forwarded only when rawRecipient equals
     * validAddress. Example: typing a domain that resolves to address A, then pressing Continue,
     * passes A plus the domain. A scanned address that differs from validAddress gets no domain.
     */
    private void selectRecipient(TLRPC.User user, String rawRecipient) {
        if (collectible == null) {
            presentFragment(user != null
                ? new WalletSendEnterAmount(user)
                : new WalletSendEnterAmount(rawRecipient)
                    .setRecipientDomain(TextUtils.equals(rawRecipient, validAddress) ? recipientDomain : null));
            return;
        }
        // A second selection while one is still running is dropped.
        if (selectingRecipient) {
            return;
        }
        selectingRecipient = true;
        continueButton.setLoading(true);
        GramWallet wallet = GramWallet.getInstance(currentAccount);
        // Shared tail for the user and raw-address paths. It receives the recipient's address, or
        // null when a user's wallet could not be found.
        Utilities.Callback<String> emulate = recipientAddress -> {
            if (destroyed) {
                return;
            }
            // An empty address means the user has no resolvable wallet and yields
            // WalletRecipientUnavailable. A changed wallet address means the active wallet was
            // switched after setCollectible, and yields "WALLET_CHANGED".
            if (TextUtils.isEmpty(recipientAddress) || !GramWallet.addressEquals(sourceAddress, wallet.getAddress())) {
                selectingRecipient = false;
                continueButton.setLoading(false);
                BulletinFactory.of(this).showForError(TextUtils.isEmpty(recipientAddress) ? LocaleController.getString(R.string.WalletRecipientUnavailable) : "WALLET_CHANGED");
                return;
            }
            // The emulation produces a prepared transaction for the confirmation sheet; its cancel
            // handle is kept so onFragmentDestroy can stop it.
            cancelEmulation = wallet.emulateSendNFT(recipientAddress, collectible, (transaction, preparedError) -> {
                cancelEmulation = null;
                if (destroyed) {
                    return;
                }
                continueButton.setLoading(false);
                // A missing transaction shows the emulator's error if it gave one, otherwise a
                // generic preparation failure. selectingRecipient is reset so the user can try
                // another recipient.
                if (transaction == null || !GramWallet.addressEquals(sourceAddress, wallet.getAddress())) {
                    selectingRecipient = false;
                    BulletinFactory.of(this).showForError(preparedError != null ? preparedError : LocaleController.getString(R.string.WalletCollectibleTransferPrepareFailed));
                    return;
                }
                // For a user recipient the transaction peer is replaced with the user and the
                // resolved address, so the sheet can show who receives the item.
                if (user != null) {
                    TL_wallet.walletTransactionPeerUser peer = new TL_wallet.walletTransactionPeerUser();
                    peer.user_id = user.id;
                    peer.address = recipientAddress;
                    transaction.peer = peer;
                }
                // The first callback runs when the user confirms; the second runs on dismissal and
                // only re-enables selection.
                WalletActivity.openTransactionSheet(getContext(), currentAccount, transaction, (comment, confirmFragment, done) -> {
                    // The wallet is checked again at confirm time, since it can change while the
                    // sheet stays open.
                    if (!GramWallet.addressEquals(sourceAddress, wallet.getAddress())) {
                        done.run("WALLET_CHANGED");
                        return;
                    }
                    // The send result is handed to the sheet's done callback. On success, every
                    // WalletActivity in the stack is switched to its transactions view and this
                    // screen closes.
                    wallet.sendNFT(user, recipientAddress, collectible, comment, error -> {
                        done.run(error);
                        if (error == null && !destroyed) {
                            if (getParentLayout() != null) {
                                for (BaseFragment fragment : getParentLayout().getFragmentStack()) {
                                    if (fragment instanceof WalletActivity) {
                                        ((WalletActivity) fragment).showTransactions();
                                    }
                                }
                            }
                            finishFragment();
                        }
                    });
                }, (comment, confirmFragment) -> selectingRecipient = false, getResourceProvider());
            });
        };
        if (user != null) {
            // A resolve error resets the loading state without showing a bulletin. A null result
            // is passed on as null, which makes emulate report the recipient as unavailable.
            wallet.resolveWallet(user, true, (resolved, error) -> {
                if (error != null) {
                    selectingRecipient = false;
                    continueButton.setLoading(false);
                    return;
                }
                emulate.run(resolved == null ? null : resolved.address);
            });
        } else {
            emulate.run(rawRecipient);
        }
    }

    /**
     * recipient may be null; the no-argument constructor passes null.
     */
    public WalletSendSelectSender(String recipient) {
        initialRecipient = recipient;
    }

    public WalletSendSelectSender() {
        this(null);
    }

    @Override
    public boolean isSupportEdgeToEdge() {
        return true;
    }

    @Override
    public WindowInsetsCompat onInsetsInternal(View v, WindowInsetsCompat insets) {
        // Only stored here; layout is applied when onInsets arrives with the navigation inset.
        keyboardInset = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
        return super.onInsetsInternal(v, insets);
    }

    @Override
    public void onInsets(int left, int top, int right, int bottom) {
        bottomInset = bottom;
        updateBottomLayout();
    }

    private void updateBottomLayout() {
        // Keyboard height above the navigation inset, never negative. Example: IME inset 900 px
        // with bottomInset 48 gives 852; with no keyboard, 0 - 48 is clamped to 0.
        int bottom = Math.max(0, keyboardInset - bottomInset);
        if (listView != null) {
            // The 68 dp matches the button container height, so the last list row can scroll clear
            // of the button and the keyboard.
            listView.setPadding(0, 0, 0, dp(68) + bottomInset + bottom);
            listView.setClipToPadding(false);
        }
        if (buttonContainer != null) {
            buttonContainer.setPadding(dp(14), dp(10), dp(14), dp(10) + bottomInset);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) buttonContainer.getLayoutParams();
            layoutParams.height = dp(68) + bottomInset;
            buttonContainer.setLayoutParams(layoutParams);
            // lift the button above the keyboard
            if (lastBottom != bottom) {
                buttonContainer.animate().cancel();
                buttonContainer.animate()
                    .translationY(-bottom)
                    .setDuration(320)
                    .setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT)
                    .start();
                lastBottom = bottom;
            }
        }
    }

    @Override
    public void onThemeColorsChanged() {
        super.onThemeColorsChanged();
        try {
            // Only a GradientDrawable background is recoloured, and only when the colour changed.
            // Its first stop stays fully transparent, so the list fades out behind the button.
            if (buttonContainer != null && buttonContainer.getBackground() instanceof GradientDrawable) {
                int backgroundColor = getThemedColor(Theme.key_windowBackgroundGray);
                if (backgroundColor != lastButtonContainerColor) {
                    lastButtonContainerColor = backgroundColor;
                    ((GradientDrawable) buttonContainer.getBackground()).setColors(new int[]{
                        Theme.multAlpha(backgroundColor, 0f),
                        backgroundColor,
                        backgroundColor
                    });
                }
            }
            // The circle is recoloured in place, and the avatar is invalidated so the combined
            // drawable redraws with the new colour.
            if (addressResultCircle != null) {
                Theme.setDrawableColor(addressResultCircle, getThemedColor(Theme.key_featuredStickers_addButton));
                if (addressResultAvatar != null) {
                    addressResultAvatar.invalidate();
                }
            }
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    @Override
    protected CharSequence getTitle() {
        return LocaleController.getString(collectible == null ? R.string.WalletSendGrams : R.string.WalletTransferCollectible);
    }

    @Override
    public View createView(Context context) {
        // super.createView creates listView; every listView access below depends on this running
        // first.
        fragmentView = super.createView(context);
        actionBar.setAdaptiveBackground(listView);
        listView.setSections();
        listView.setPadding(0, 0, 0, AndroidUtilities.dp(68));
        listView.setClipToPadding(false);
        listView.adapter.setApplyBackground(false);
        // The keyboard is hidden only for user drags, not for scrolls caused by adapter updates.
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (listView.scrollingByUser) {
                    AndroidUtilities.hideKeyboard(recipientEdit);
                }
            }
        });

        // The recipient row and searchAdapterHelper are created before the initial text is set
        // below. setText fires the TextWatcher, whose scheduleSearch calls searchAdapterHelper.
        recipientRow = createRecipientRow(context);
        searchAdapterHelper = new SearchAdapterHelper(true);
        searchAdapterHelper.setDelegate(new SearchAdapterHelper.SearchAdapterHelperDelegate() {
            @Override
            public void onDataSetChanged(int search) {
                // Server results from an older searchId are ignored. Current ones are merged into
                // searchUsers together with local matches for the trimmed text.
                if (destroyed || search != searchId) {
                    return;
                }
                rebuildSearchUsers(recipientEdit.getText().toString().trim());
            }
        });
        // Weak observer, removed again in onFragmentDestroy.
        getNotificationCenter().addWeakObserver(hintsObserver, NotificationCenter.reloadHints);
        // The hints arrive through the reloadHints notification handled by hintsObserver.
        MediaDataController.getInstance(currentAccount).loadHints(true);
        loadRecentUsers();
        if (!TextUtils.isEmpty(initialRecipient)) {
            recipientEdit.setText(initialRecipient);
            recipientEdit.setSelection(recipientEdit.length());
        }

        buttonContainer = new FrameLayout(context);
        buttonContainer.setPadding(dp(14), dp(10), dp(14), dp(10));
        int color = getThemedColor(Theme.key_windowBackgroundGray);
        buttonContainer.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
            Theme.multAlpha(color, 0.0f), color, color
        }));
        continueButton = new ButtonWithCounterView(context, getResourceProvider()).setRound();
        continueButton.setText(LocaleController.getString(R.string.WalletContinue));
        continueButton.setEnabled(false);
        // The button is enabled only while validAddress is non-null, and the click checks again in
        // case the address changed.
        continueButton.setOnClickListener(v -> {
            if (validAddress != null) {
                AndroidUtilities.hideKeyboard(recipientEdit);
                selectRecipient(null, validAddress);
            }
        });
        updateContinueButton();
        buttonContainer.addView(continueButton, LayoutHelper.createFrame(-1, 48, Gravity.FILL));
        ((FrameLayout) fragmentView).addView(buttonContainer, LayoutHelper.createFrame(-1, 68, Gravity.BOTTOM | Gravity.FILL_HORIZONTAL));
        // Applies any insets already received before buttonContainer existed.
        updateBottomLayout();

        // First fill without animation.
        listView.adapter.update(false);
        return fragmentView;
    }

    private FrameLayout createRecipientRow(Context context) {
        // Clipboard presence is rechecked when the window regains focus, since the clip may have
        // changed while the user was elsewhere.
        FrameLayout frameLayout = new FrameLayout(context) {
            @Override
            public void onWindowFocusChanged(boolean hasWindowFocus) {
                super.onWindowFocusChanged(hasWindowFocus);
                if (hasWindowFocus) {
                    refreshClipboard(true);
                }
            }
        };
        clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        recipientEdit = new EditTextBoldCursor(context) {
            private final GradientClip gradientClip = new GradientClip();

            @Override
            protected void onDraw(Canvas canvas) {
                // With no text, the hint is drawn plainly and no offscreen layer is used.
                if (length() == 0) {
                    super.onDraw(canvas);
                    return;
                }
                // fade out the text at the left and right edges
                canvas.saveLayerAlpha(getScrollX(), 0, getScrollX() + getWidth(), getHeight(), 0xFF, Canvas.ALL_SAVE_FLAG);
                super.onDraw(canvas);
                AndroidUtilities.rectTmp.set(getScrollX(), 0, getScrollX() + dp(12), getHeight());
                gradientClip.draw(canvas, AndroidUtilities.rectTmp, 0, 1.0f);
                AndroidUtilities.rectTmp.set(getScrollX() + getWidth() - dp(12), 0, getScrollX() + getWidth(), getHeight());
                gradientClip.draw(canvas, AndroidUtilities.rectTmp, 2, 1.0f);
                canvas.restore();
            }
        };
        ThemeBind.textColor(recipientEdit, Theme.key_windowBackgroundWhiteBlackText, getResourceProvider());
        ThemeBind.hintTextColor(recipientEdit, ThemeBind.multAlpha(Theme.key_windowBackgroundWhiteHintText, 0.72f), getResourceProvider());
        recipientEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        recipientEdit.setHint(LocaleController.getString(R.string.WalletAddressOrName));
        recipientEdit.setSingleLine(true);
        recipientEdit.setBackground(null);
        recipientEdit.setPadding(dp(12), 0, dp(12), 0);
        recipientEdit.setClipToPadding(true);
        recipientEdit.setCursorWidth(1.5f);
        recipientEdit.setGravity(Gravity.CENTER_VERTICAL);
        recipientEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        recipientEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        // The right margin set here is replaced by updateRecipientButtons as the buttons appear
        // and disappear.
        frameLayout.addView(recipientEdit, LayoutHelper.createFrame(-1, -1, Gravity.FILL, 8, 0, 52, 0));

        pasteButton = new TextView(context);
        pasteButton.setText(LocaleController.getString(R.string.WalletPaste));
        ThemeBind.textColor(pasteButton, Theme.key_windowBackgroundWhiteBlueText, getResourceProvider());
        pasteButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        pasteButton.setTypeface(AndroidUtilities.bold());
        pasteButton.setGravity(Gravity.CENTER);
        int color = Theme.multAlpha(getThemedColor(Theme.key_windowBackgroundWhiteBlueText), .1f);
        ThemeBind.selectorBackground(pasteButton, Theme.createSimpleSelectorRoundRectDrawable(AndroidUtilities.dp(16), color, Theme.multAlpha(getThemedColor(Theme.key_windowBackgroundWhiteBlueText), .18f)), ThemeBind.multAlpha(Theme.key_windowBackgroundWhiteBlueText, 0.10f), ThemeBind.multAlpha(Theme.key_windowBackgroundWhiteBlueText, 0.18f), getResourceProvider());
        pasteButton.setOnClickListener(v -> pasteRecipient());
        ScaleStateListAnimator.apply(pasteButton, 0.04f, 1.2f);
        frameLayout.addView(pasteButton, LayoutHelper.createFrame(58, 32, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, 62, 0));

        recipientEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Old matches are cleared before scheduleSearch, so they never show under the new
                // text while the rebuild is pending.
                searchUsers.clear();
                scheduleSearch(s.toString().trim());
                updateRecipientButtons(true);
            }
        });
        scanButton = new ImageView(context);
        scanButton.setScaleType(ImageView.ScaleType.CENTER);
        scanButton.setImageResource(R.drawable.scan_qr);
        ThemeBind.colorFilter(scanButton, Theme.key_windowBackgroundWhiteBlueText, getResourceProvider(), PorterDuff.Mode.SRC_IN);
        ThemeBind.selectorBackground(scanButton, Theme.createSelectorDrawable(Theme.multAlpha(getThemedColor(Theme.key_windowBackgroundWhiteBlueText), .12f)), null, ThemeBind.multAlpha(Theme.key_windowBackgroundWhiteBlueText, 0.12f), getResourceProvider());
        scanButton.setContentDescription(LocaleController.getString(R.string.WalletScanQRCode));
        scanButton.setOnClickListener(v -> openWalletQrScanner());
        frameLayout.addView(scanButton, LayoutHelper.createFrame(32, 40, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, 20, 0));
        // Non-animated, so the paste and scan buttons start in their real state rather than the
        // field defaults.
        refreshClipboard(false);
        return frameLayout;
    }

    /**
     * Kept in a field so the same instance can be added and removed across onResume, onPause and
     * destroy.
     */
    private final ClipboardManager.OnPrimaryClipChangedListener clipboardListener = () -> refreshClipboard(true);

    @Override
    public void onResume() {
        super.onResume();
        if (clipboardManager != null) {
            // Removing first keeps repeated onResume calls from registering the listener twice.
            clipboardManager.removePrimaryClipChangedListener(clipboardListener);
            clipboardManager.addPrimaryClipChangedListener(clipboardListener);
        }
        refreshClipboard(true);
    }

    @Override
    public void onPause() {
        if (clipboardManager != null) {
            clipboardManager.removePrimaryClipChangedListener(clipboardListener);
        }
        // The scan overlay is torn down on pause; it has to be opened again after returning.
        destroyScanOverlay();
        super.onPause();
    }

    private ClipboardManager clipboardManager;
    /**
     * The three flags start true; the first non-animated updateRecipientButtons call always
     * applies the real state.
     */
    private boolean pasteButtonVisible = true;
    private boolean scanButtonVisible = true;
    private boolean clipboardHasData = true;
    private int lastBottom, lastButtonContainerColor;

    private void refreshClipboard(boolean animated) {
        if (destroyed || recipientEdit == null || scanButton == null) {
            return;
        }
        if (clipboardManager != null) {
            // hasPrimaryClip checks only that a clip exists. pasteRecipient later checks its text
            // and hides the button if nothing usable is there.
            clipboardHasData = clipboardManager.hasPrimaryClip();
        } else {
            clipboardHasData = false;
        }
        updateRecipientButtons(animated);
    }

    private void setPasteButtonVisible(boolean visible, boolean animated) {
        // An unchanged state is skipped only for animated calls; non-animated calls always
        // reapply, which is how the initial state is forced.
        if (pasteButtonVisible == visible && animated) {
            return;
        }
        pasteButtonVisible = visible;
        animateRecipientButton(pasteButton, visible, animated);
    }

    private void updateRecipientButtons(boolean animated) {
        if (scanButton == null) {
            return;
        }
        // The paste button shows only when the field is empty and a clip exists; the scan button
        // shows whenever the field is empty.
        boolean emptyRecipient = recipientEdit.length() == 0;
        setPasteButtonVisible(emptyRecipient && clipboardHasData, animated);
        if (scanButtonVisible != emptyRecipient || !animated) {
            scanButtonVisible = emptyRecipient;
            animateRecipientButton(scanButton, emptyRecipient, animated);
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) recipientEdit.getLayoutParams();
        // Paste visible means both buttons are visible, so the text stops at 128 dp; scan alone
        // gives 60 dp; no buttons gives 8 dp.
        int rightMargin = dp(pasteButtonVisible ? 128 : scanButtonVisible ? 60 : 8);
        if (params.rightMargin != rightMargin) {
            params.rightMargin = rightMargin;
            recipientEdit.setLayoutParams(params);
        }
    }

    private void animateRecipientButton(View view, boolean visible, boolean animated) {
        // Cancels any running animation so its end action cannot set a visibility that contradicts
        // this call. Disabling a hidden button stops it taking taps while it fades out.
        view.animate().cancel();
        view.setEnabled(visible);
        float alpha = visible ? 1f : 0f;
        float scale = visible ? 1f : 0.5f;
        if (!animated) {
            view.setAlpha(alpha);
            view.setScaleX(scale);
            view.setScaleY(scale);
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
            return;
        }
        // Made visible first so a hiding button can fade out; GONE is applied only when the
        // animation ends.
        view.setVisibility(View.VISIBLE);
        view.animate()
            .alpha(alpha)
            .scaleX(scale)
            .scaleY(scale)
            .setDuration(320)
            .setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT)
            .withEndAction(() -> view.setVisibility(visible ? View.VISIBLE : View.GONE))
            .start();
    }

    private void openWalletQrScanner() {
        // A second tap while the overlay is open does nothing.
        if (getParentActivity() == null || scanOverlay != null || scanButton == null) {
            return;
        }
        AndroidUtilities.hideKeyboard(recipientEdit);
        // On Android M and later, camera access is requested at runtime. The grant result arrives
        // in onRequestPermissionsResultFragment, which calls this method again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getParentActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            getParentActivity().requestPermissions(new String[]{ Manifest.permission.CAMERA }, CAMERA_PERMISSION_REQUEST_CODE);
            return;
        }
        // The first callback accepts only codes that scannedRecipient can parse. The second
        // handles an accepted code. The third clears scanOverlay when the overlay closes so the
        // scanner can be reopened.
        scanOverlay = QrScanOverlay.open(this, scanButton, text -> scannedRecipient(text) != null, text -> {
            String recipient = scannedRecipient(text);
            if (isFinished || recipientEdit == null || recipient == null) {
                return;
            }
            // A scanned "@name" is resolved to a user and goes through the user path without
            // writing anything into the field.
            if (recipient.startsWith("@")) {
                WalletActivity.resolveWalletQrUser(currentAccount, recipient.substring(1), user -> {
                    if (isFinished || recipientEdit == null) return;
                    if (user == null) {
                        showInvalidWalletQr();
                        return;
                    }
                    AndroidUtilities.hideKeyboard(recipientEdit);
                    selectRecipient(user, null);
                });
                return;
            }
            // A scanned address is written into the field, which starts the normal search, and is
            // then selected directly.
            recipientEdit.setText(recipient);
            recipientEdit.setSelection(recipientEdit.length());
            AndroidUtilities.hideKeyboard(recipientEdit);
            selectRecipient(null, recipient);
        }, () -> scanOverlay = null);
    }

    private static String scannedRecipient(String value) {
        Uri uri = WalletActivity.walletQrUri(value);
        if ("ton".equalsIgnoreCase(uri.getScheme())) {
            if (!"transfer".equalsIgnoreCase(uri.getAuthority()) || uri.getPathSegments().size() != 1) return null;
            String recipient = uri.getPathSegments().get(0);
            return WalletEngine2.isValidRecipientAddress(recipient) ? recipient : null;
        }
        if (!WalletActivity.isWalletQrLink(uri)) return null;
        String username = WalletActivity.walletQrUsername(uri);
        if (username != null) return '@' + username;
        String recipient = uri.getQueryParameter("to");
        if (TextUtils.isEmpty(recipient)) return null;
        if (recipient.startsWith("@") || recipient.matches("[a-zA-Z0-9_]{1,32}")) {
            username = recipient.startsWith("@") ? recipient.substring(1) : recipient;
            return TextUtils.isEmpty(username) ? null : '@' + username;
        }
        return WalletEngine2.isValidRecipientAddress(recipient) ? recipient : null;
    }

    /**
     * Destroys the overlay, detaches it from its parent, and clears the field so
     * openWalletQrScanner can open a new one.
     */
    private void destroyScanOverlay() {
        if (scanOverlay != null) {
            scanOverlay.destroy();
            AndroidUtilities.removeFromParent(scanOverlay);
            scanOverlay = null;
        }
    }

    @Override
    public boolean onBackPressed(boolean byFragment) {
        // While the scanner is shown, back never reaches super. Only a fragment-initiated back
        // closes the overlay.
        if (scanOverlay != null) {
            if (byFragment) {
                scanOverlay.close();
            }
            return false;
        }
        return super.onBackPressed(byFragment);
    }

    @Override
    public void onRequestPermissionsResultFragment(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResultFragment(requestCode, permissions, grantResults);
        // If the user denies access, a dialog offers to open this app's system settings page,
        // where the camera permission can be turned on.
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE && getParentActivity() != null) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openWalletQrScanner();
            } else {
                new AlertDialog.Builder(getParentActivity())
                    .setMessage(AndroidUtilities.replaceTags(LocaleController.getString(R.string.QRCodePermissionNoCameraWithHint)))
                    .setPositiveButton(LocaleController.getString(R.string.PermissionOpenSettings), (dialog, which) -> {
                        try {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.parse("package:" + ApplicationLoader.applicationContext.getPackageName()));
                            getParentActivity().startActivity(intent);
                        } catch (Exception e) {
                            FileLog.e(e);
                        }
                    })
                    .setNegativeButton(LocaleController.getString(R.string.ContactsPermissionAlertNotNow), null)
                    .setTopAnimation(R.raw.permission_request_camera, 72, false, Theme.getColor(Theme.key_dialogTopBackground))
                    .setTopBackgroundColorKey(Theme.key_dialogTopBackground, null)
                    .show();
            }
        }
    }

    private void showInvalidWalletQr() {
        // Posted to the UI thread because it is called from the username resolver's callback.
        AndroidUtilities.runOnUIThread(() -> BulletinFactory.of(this)
            .createSimpleBulletin(LocaleController.getString(R.string.ScanQrCode), LocaleController.getString(R.string.ErrorOccurred))
            .show());
    }

    /**
     * Cleared at once and refilled when the async load returns. Only selectable users are kept, so
     * fillItems can add them without filtering again.
     */
    private void loadRecentUsers() {
        recentUsers.clear();
        DialogsSearchAdapter.loadRecentSearch(currentAccount, 0, (users, encryptedChats) -> {
            if (destroyed) {
                return;
            }
            recentUsers.clear();
            for (DialogsSearchAdapter.RecentSearchObject object : users) {
                if (object.object instanceof TLRPC.User && isSelectableUser((TLRPC.User) object.object)) {
                    recentUsers.add((TLRPC.User) object.object);
                }
            }
            if (listView != null) {
                listView.adapter.update(true);
            }
        });
    }

    private boolean isSelectableUser(TLRPC.User user) {
        // Excludes bots, the current user, deleted accounts and service accounts.
        return user != null && !user.bot && !user.self && !UserObject.isDeleted(user) && !UserObject.isService(user.id);
    }

    /**
     * Runs on every text change. It cancels the pending lookup and any DNS request, decides what
     * the text is, and starts the matching lookup under a new searchId.
     */
    private void scheduleSearch(String rawRecipient) {
        if (searchRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(searchRunnable);
            searchRunnable = null;
        }
        if (dnsRequestId != 0) {
            getConnectionsManager().cancelRequest(dnsRequestId, true);
            dnsRequestId = 0;
        }
        // Address text is used as typed. Otherwise, normalizeDomain's result decides the branch:
        // non-null goes to DNS, null goes to name search.
        validAddress = isValidAddress(rawRecipient) ? rawRecipient : null;
        recipientDomain = validAddress == null ? GramWalletDns.normalizeDomain(rawRecipient) : null;
        // results of older searches are dropped by comparing against this id
        final int searchRequest = ++searchId;
        // Loading is shown for any non-empty text that is not already a valid address. It is
        // cleared by the server or DNS callback with the matching id.
        searchLoading = !TextUtils.isEmpty(rawRecipient) && validAddress == null;
        searchAdapterHelper.queryServerSearch(null, true, false, false, false, false, 0, false, 0, searchRequest);
        updateContinueButton();
        // Name query: local matches appear at once, and the server search runs after a 300 ms
        // pause. Each keystroke cancels the previous pending run.
        if (!TextUtils.isEmpty(rawRecipient) && validAddress == null && recipientDomain == null) {
            rebuildSearchUsers(rawRecipient);
            final String query = rawRecipient;
            searchRunnable = () -> {
                searchRunnable = null;
                // When the server answers, only the loading flag is cleared here. The merged
                // results arrive through the onDataSetChanged delegate.
                searchAdapterHelper.queryServerSearch(query, true, false, false, false, false, 0, false, 0, searchRequest, 0, () -> {
                    if (destroyed || searchRequest != searchId) {
                        return;
                    }
                    searchLoading = false;
                    listView.adapter.update(true);
                });
            };
            AndroidUtilities.runOnUIThread(searchRunnable, 300);
            return;
        }
        // An address, a domain or empty text shows no user matches.
        searchUsers.clear();
        listView.adapter.update(true);

        if (recipientDomain != null) {
            final String query = recipientDomain;
            searchRunnable = () -> {
                searchRunnable = null;
                // After a 300 ms pause the domain is resolved. A valid result is stored in
                // user-friendly form; an invalid one leaves validAddress null, so Continue stays
                // disabled. Loading ends either way.
                dnsRequestId = GramWalletDns.resolve(currentAccount, query, address -> {
                    if (destroyed || searchRequest != searchId) {
                        return;
                    }
                    dnsRequestId = 0;
                    searchLoading = false;
                    validAddress = isValidAddress(address) ? WalletEngine2.toUserFriendlyAddress(address) : null;
                    updateContinueButton();
                    listView.adapter.update(true);
                });
            };
            AndroidUtilities.runOnUIThread(searchRunnable, 300);
        }
    }

    /**
     * Only builds matches for a name query; otherwise it just refreshes the list. Local dialog
     * users must match the name or username; server results are added unfiltered, skipping ids
     * already listed.
     */
    private void rebuildSearchUsers(String rawRecipient) {
        searchUsers.clear();
        if (!TextUtils.isEmpty(rawRecipient) && validAddress == null && recipientDomain == null) {
            String query = rawRecipient.toLowerCase(Locale.ROOT);
            HashSet<Long> added = new HashSet<>();
            for (TLRPC.Dialog dialog : getMessagesController().dialogsUsersOnly) {
                if (dialog != null && dialog.id > 0) {
                    TLRPC.User user = getMessagesController().getUser(dialog.id);
                    if (isSelectableUser(user) && matches(user, query) && added.add(user.id)) {
                        searchUsers.add(user);
                    }
                }
            }
            for (TLObject object : searchAdapterHelper.getGlobalSearch()) {
                if (object instanceof TLRPC.User) {
                    TLRPC.User user = (TLRPC.User) object;
                    if (isSelectableUser(user) && added.add(user.id)) {
                        searchUsers.add(user);
                    }
                }
            }
            if (listView != null) {
                listView.adapter.update(true);
            }
            return;
        }
        if (listView != null) {
            listView.adapter.update(true);
        }
    }

    /**
     * Case-insensitive substring match on display name or public username; the caller passes the
     * query already lowercased.
     */
    private boolean matches(TLRPC.User user, String query) {
        String name = UserObject.getUserName(user);
        if (name != null && name.toLowerCase(Locale.ROOT).contains(query)) {
            return true;
        }
        String username = UserObject.getPublicUsername(user);
        return username != null && username.toLowerCase(Locale.ROOT).contains(query);
    }

    /**
     * Only the first clip item is used, converted to text and trimmed. Writing it into the field
     * starts the normal search. Any missing or empty clip hides the paste button instead.
     */
    private void pasteRecipient() {
        ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager == null || !clipboardManager.hasPrimaryClip()) {
            clipboardHasData = false;
            updateRecipientButtons(true);
            return;
        }
        ClipData clip = clipboardManager.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            clipboardHasData = false;
            updateRecipientButtons(true);
            return;
        }
        CharSequence text = clip.getItemAt(0).coerceToText(getContext());
        if (!TextUtils.isEmpty(text)) {
            recipientEdit.setText(text.toString().trim());
            recipientEdit.setSelection(recipientEdit.length());
        } else {
            clipboardHasData = false;
            updateRecipientButtons(true);
        }
    }

    /**
     * Either the typed text when it is a valid address, or the user-friendly address resolved from
     * recipientDomain.
     */
    private String validAddress;
    /**
     * Normalized domain when the typed text is not an address; fillItems uses it as the address
     * card's title.
     */
    private String recipientDomain;

    private void updateContinueButton() {
        if (continueButton != null) {
            continueButton.setEnabled(validAddress != null);
        }
    }

    private boolean isValidAddress(String address) {
        return WalletEngine2.isValidRecipientAddress(address);
    }

    @Override
    protected void fillItems(ArrayList<UItem> items, UniversalAdapter adapter) {
        // Before createView the recipient row does not exist, so the list stays empty.
        if (recipientRow == null) return;
        items.add(UItem.asSpace(dp(4)));
        adapter.whiteSectionStart();
        items.add(UItem.asHeader(LocaleController.getString(R.string.WalletRecipient)));
        items.add(UItem.asCustom(recipientRow, 50));
        adapter.whiteSectionEnd();

        String query = recipientEdit.getText().toString().trim();
        String normalizedQuery = query.toLowerCase(Locale.ROOT);
        // A valid address shows a single card, titled with the domain when it came from DNS. The
        // method returns early, so no user list or empty state appears.
        if (validAddress != null) {
            if (addressResult == null) {
                addressResult = createAddressResult();
            }
            addressResultTitle.setText(recipientDomain != null ? recipientDomain : LocaleController.getString(R.string.WalletGramWalletAddress));
            addressResultSubtitle.setText(validAddress);
            items.add(UItem.asSpace(dp(12)));
            adapter.whiteSectionStart();
            items.add(UItem.asCustom(addressResult, 60));
            adapter.whiteSectionEnd();
            return;
        }

        ArrayList<TLRPC.User> users;
        // Empty query: top-peer hints come first, then recent users. A user present in both
        // appears once, in the hint position.
        if (TextUtils.isEmpty(normalizedQuery)) {
            users = new ArrayList<>();
            HashSet<Long> added = new HashSet<>();
            for (TLRPC.TL_topPeer peer : MediaDataController.getInstance(currentAccount).hints) {
                TLRPC.User user = getMessagesController().getUser(peer.peer.user_id);
                if (isSelectableUser(user) && added.add(user.id)) {
                    users.add(user);
                }
            }
            for (TLRPC.User user : recentUsers) {
                if (added.add(user.id)) {
                    users.add(user);
                }
            }
        } else {
            users = searchUsers;
        }
        int rows = 0;
        for (TLRPC.User user : users) {
            // The section opens only when the first user row is added, so an empty result creates
            // no empty white section.
            if (rows == 0) {
                items.add(UItem.asSpace(dp(12)));
                adapter.whiteSectionStart();
                if (TextUtils.isEmpty(normalizedQuery)) {
                    items.add(UItem.asHeader(LocaleController.getString(R.string.Recent)));
                }
            }
            UItem item = UItem.asProfileCell(user);
            // While searching, the matching part of the name and username is highlighted. The bind
            // override captures these texts so the cell shows them instead of the plain name.
            if (!TextUtils.isEmpty(normalizedQuery)) {
                item.text = AndroidUtilities.generateSearchName(user.first_name, user.last_name, query);
                String username = UserObject.getPublicUsername(user);
                if (!TextUtils.isEmpty(username)) {
                    item.subtext = AndroidUtilities.generateSearchName("@" + username, null, "@" + query);
                }
                CharSequence title = item.text;
                CharSequence subtitle = item.subtext;
                item.bind = view -> ((ProfileSearchCell) view).setData(user, null, title, subtitle, false, false);
            }
            items.add(item);
            rows++;
        }
        // Skeleton rows while loading: one for a domain lookup, three for a name search. The
        // section is opened here if no user row opened it.
        if (searchLoading) {
            if (rows == 0) {
                items.add(UItem.asSpace(dp(12)));
                adapter.whiteSectionStart();
            }
            for (int i = 0, skeletonRows = recipientDomain != null ? 1 : 3; i < skeletonRows; ++i) {
                items.add(UItem.asFlicker(-1 - i, 18));
            }
        }
        // Closes the section only when one of the branches above opened it.
        if (rows > 0 || searchLoading) {
            adapter.whiteSectionEnd();
        }

        // The no-results view appears only after loading has finished, when the query was
        // non-empty and produced no rows.
        if (!searchLoading && rows <= 0 && !TextUtils.isEmpty(normalizedQuery)) {
            items.add(ChatAttachAlertAudioLayout.EmptyView.Factory.as(
                LocaleController.getString(R.string.SearchEmptyViewTitle),
                LocaleController.formatString(R.string.WalletSearchNoResults, normalizedQuery)
            ));
        }
    }

    /**
     * Built once on first need and reused. fillItems updates its title and subtitle on each pass.
     */
    private FrameLayout createAddressResult() {
        FrameLayout row = new FrameLayout(getContext());
        row.setBackground(Theme.createSelectorDrawable(getThemedColor(Theme.key_listSelector), Theme.RIPPLE_MASK_ALL));
        int gravity = LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT;
        addressResultAvatar = new ImageView(getContext());
        // The circle is kept in addressResultCircle so onThemeColorsChanged can recolour it.
        addressResultAvatar.setImageDrawable(new CombinedDrawable(
            addressResultCircle = Theme.createCircleDrawable(AndroidUtilities.dp(46), getThemedColor(Theme.key_featuredStickers_addButton)),
            getContext().getResources().getDrawable(R.drawable.menu_gram_24).mutate()
        ));
        row.addView(addressResultAvatar, LayoutHelper.createFrame(46, 46, Gravity.CENTER_VERTICAL | gravity, LocaleController.isRTL ? 0 : 11, 0, LocaleController.isRTL ? 11 : 0, 0));

        addressResultTitle = new TextView(getContext());
        addressResultTitle.setText(LocaleController.getString(R.string.WalletGramWalletAddress));
        addressResultTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        ThemeBind.textColor(addressResultTitle, Theme.key_windowBackgroundWhiteBlackText, getResourceProvider());
        addressResultTitle.setTypeface(AndroidUtilities.bold());
        addressResultTitle.setSingleLine();
        addressResultTitle.setGravity(gravity);
        row.addView(addressResultTitle, LayoutHelper.createFrame(-1, 24, Gravity.TOP, LocaleController.isRTL ? 16 : 72, 8, LocaleController.isRTL ? 72 : 16, 0));

        addressResultSubtitle = new TextView(getContext());
        addressResultSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        ThemeBind.textColor(addressResultSubtitle, Theme.key_windowBackgroundWhiteGrayText, getResourceProvider());
        addressResultSubtitle.setSingleLine();
        // Middle ellipsis keeps both the start and the end of a long address visible.
        addressResultSubtitle.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        addressResultSubtitle.setGravity(gravity);
        row.addView(addressResultSubtitle, LayoutHelper.createFrame(-1, 22, Gravity.TOP, LocaleController.isRTL ? 16 : 72, 32, LocaleController.isRTL ? 72 : 16, 0));

        // Tapping the card does the same as pressing Continue.
        row.setOnClickListener(v -> {
            if (validAddress == null) {
                return;
            }
            AndroidUtilities.hideKeyboard(recipientEdit);
            selectRecipient(null, validAddress);
        });
        return row;
    }

    @Override
    protected void onClick(UItem item, View view, int position, float x, float y) {
        // Only user rows respond. The user is saved to recent search before selection, so they
        // appear under Recent next time.
        if (item.object instanceof TLRPC.User) {
            TLRPC.User user = (TLRPC.User) item.object;
            DialogsSearchAdapter.putRecentSearch(currentAccount, user.id);
            AndroidUtilities.hideKeyboard(recipientEdit);
            selectRecipient(user, null);
        }
    }

    @Override
    protected boolean onLongClick(UItem item, View view, int position, float x, float y) {
        // Long presses are never handled.
        return false;
    }
}
