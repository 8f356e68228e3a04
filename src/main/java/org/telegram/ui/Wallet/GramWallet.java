package org.telegram.ui.Wallet;

import android.text.SpannableStringBuilder;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.LaunchActivity;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_wallet;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * One account's wallet: its address, key and balance (wallet.getWallet) and its transaction
 * history (wallet.getTransactions), loaded from the server. Screens read it and listen to
 * NotificationCenter.walletUpdate, posted after each change.
 */
public class GramWallet {

    private static final GramWallet[] Instance = new GramWallet[UserConfig.MAX_ACCOUNT_COUNT];
    private static final int HISTORY_PAGE = 20;

    public final int currentAccount;
    private TLRPC.TL_userWallet wallet;
    private int seqno;
    private String error;
    private boolean loadingState;
    private final ArrayList<Runnable> readyCallbacks = new ArrayList<>();
    /** The history, newest first. */
    public final TransactionsList transactions = new TransactionsList();
    private boolean loadingHistory;
    private boolean historyEnd;
    public final Currencies currencies = new Currencies();
    private final CollectiblesList collectibles = new CollectiblesList();
    public final TonConnect tonConnect = new TonConnect();

    public static GramWallet getInstance(int account) {
        GramWallet localInstance = Instance[account];
        if (localInstance == null) {
            synchronized (GramWallet.class) {
                localInstance = Instance[account];
                if (localInstance == null) {
                    Instance[account] = localInstance = new GramWallet(account);
                }
            }
        }
        return localInstance;
    }

    private GramWallet(int account) {
        currentAccount = account;
    }

    public boolean isReady() {
        return wallet != null;
    }

    /** Runs r once the wallet is loaded (now, if it is); starts the load if none runs. */
    public void whenReady(Runnable r) {
        if (isReady()) {
            r.run();
            return;
        }
        readyCallbacks.add(r);
        if (!loadingState) {
            invalidateState();
        }
    }

    /** The last load's error, or null. */
    public String getError() {
        return error;
    }

    public boolean isLoading() {
        return loadingState;
    }

    public String getAddress() {
        return wallet == null ? null : wallet.address;
    }

    public byte[] getPublicKey() {
        return wallet == null ? null : wallet.public_key;
    }

    /** The seqno of the wallet's next transfer: its state's, or one more per transfer signed since. */
    public synchronized int getSeqno() {
        return seqno;
    }

    /** Takes the next seqno for a transfer being signed; a refused transfer reloads the state. */
    synchronized int nextSeqno() {
        return seqno++;
    }

    /** The balance in nanograms. */
    public long getBalance() {
        return wallet == null ? 0 : wallet.balance;
    }

    /** Fetches the wallet again and the newest page of its history. */
    public void invalidateState() {
        if (loadingState) {
            return;
        }
        loadingState = true;
        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(new TL_wallet.getWallet(), AndroidUtilities::runOnUIThread, (res, err) -> {
            if (res == null) {
                loadingState = false;
                error = err == null ? "UNKNOWN" : err.text;
                if ("WALLET_NOT_FOUND".equals(error)) {
                    wallet = null;
                    transactions.clear();
                    GramWalletStaking.cleanup(currentAccount);
                }
                NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.walletUpdate);
                return;
            }
            TL_wallet.getTransactions req = new TL_wallet.getTransactions();
            req.limit = HISTORY_PAGE;
            ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (history, err2) -> {
                loadingState = false;
                wallet = res;
                synchronized (GramWallet.this) {
                    seqno = WalletEngine2.seqno(res.state_init);
                }
                error = err2 == null ? null : err2.text;
                if (history != null) {
                    MessagesController.getInstance(currentAccount).putUsers(history.users, false);
                    // a pending send stays until polling finds it; one the server refused stays, failed, with its card in the chat
                    transactions.removeIf(t -> !t.pending);
                    transactions.addAll(history.transactions);
                    historyEnd = history.transactions.size() < HISTORY_PAGE;
                }
                currencies.load();
                collectibles.invalidate();
                tonConnect.loadSessions();
                ArrayList<Runnable> callbacks = new ArrayList<>(readyCallbacks);
                readyCallbacks.clear();
                for (Runnable r : callbacks) {
                    r.run();
                }
                NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.walletUpdate);
            });
        });
    }

    public boolean isHistoryEnd() {
        return historyEnd;
    }

    /** Loads the page of history after the last transaction held. */
    public void loadMoreTransactions() {
        if (loadingHistory || historyEnd || transactions.isEmpty()) {
            return;
        }
        loadingHistory = true;
        TL_wallet.getTransactions req = new TL_wallet.getTransactions();
        req.offset_id = transactions.get(transactions.size() - 1).id;
        req.limit = HISTORY_PAGE;
        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (history, err) -> {
            loadingHistory = false;
            if (history == null) {
                return;
            }
            MessagesController.getInstance(currentAccount).putUsers(history.users, false);
            transactions.addAll(history.transactions);
            historyEnd = history.transactions.size() < HISTORY_PAGE;
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.walletUpdate);
        });
    }

    public CollectiblesList getCollectibles() {
        return collectibles;
    }

    /** The amount's value in the selected currency, e.g. "$41.44"; empty without a rate. */
    public CharSequence formatCurrency(long nanograms) {
        return formatCurrency(nanograms, false);
    }

    /** The amount's value in the selected currency; with approximately, prefixed by "≈ ". */
    public CharSequence formatCurrency(long nanograms, boolean approximately) {
        TL_wallet.currencyRate rate = currencies.getSelectedCurrencyRate();
        double gramUsd = MessagesController.getInstance(currentAccount).config.tonUsdRate.get();
        if (rate == null || gramUsd <= 0 || rate.rate <= 0) {
            return "";
        }
        BigDecimal value = BigDecimal.valueOf(nanograms).movePointLeft(9)
            .multiply(BigDecimal.valueOf(gramUsd)).multiply(BigDecimal.valueOf(rate.rate))
            .setScale(Math.max(0, rate.exp), RoundingMode.HALF_UP);
        String digits = value.abs().toPlainString();
        int dot = digits.indexOf('.');
        String whole = dot < 0 ? digits : digits.substring(0, dot);
        StringBuilder number = new StringBuilder();
        for (int i = 0; i < whole.length(); i++) {
            if (i > 0 && (whole.length() - i) % 3 == 0) {
                number.append(rate.thousandsSeparator);
            }
            number.append(whole.charAt(i));
        }
        if (dot >= 0) {
            number.append(rate.decimalSeparator).append(digits.substring(dot + 1));
        }
        String space = rate.spaceBetween ? " " : "";
        String text = rate.symbolLeft ? rate.symbol + space + number : number + space + rate.symbol;
        return (approximately ? "≈ " : "") + (value.signum() < 0 ? "-" : "") + text;
    }

    /** The currency rates from the server and the currency the amounts are shown in. */
    public class Currencies {
        private TL_wallet.currencyRates rates;
        private boolean loading;

        void load() {
            if (loading) {
                return;
            }
            loading = true;
            ConnectionsManager.getInstance(currentAccount).sendRequestTyped(new TL_wallet.getCurrencyRates(), AndroidUtilities::runOnUIThread, (res, err) -> {
                loading = false;
                if (res != null) {
                    rates = res;
                    NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.walletUpdate);
                }
            });
        }

        /** The rates, or null before they load (and then starts the load). */
        public TL_wallet.currencyRates getCurrencies() {
            if (rates == null) {
                load();
            }
            return rates;
        }

        public String getCurrency() {
            return "USD";
        }

        /** Units of the selected currency per US dollar; 0 without a rate. */
        public double getCurrencyRate() {
            TL_wallet.currencyRate rate = getSelectedCurrencyRate();
            return rate == null ? 0 : rate.rate;
        }

        public TL_wallet.currencyRate getSelectedCurrencyRate() {
            if (rates == null) {
                return null;
            }
            for (TL_wallet.currencyRate rate : rates.rates) {
                if (rate.currency.equals(getCurrency())) {
                    return rate;
                }
            }
            return null;
        }
    }

    /** The apps connected to the wallet through TON Connect, as the server lists them. */
    public class TonConnect {
        public final ArrayList<TL_wallet.tonConnectSession> sessions = new ArrayList<>();
        private boolean loadingSessions;

        public void loadSessions() {
            if (loadingSessions) {
                return;
            }
            loadingSessions = true;
            ConnectionsManager.getInstance(currentAccount).sendRequestTyped(new TL_wallet.getTonConnectSessions(), AndroidUtilities::runOnUIThread, (res, err) -> {
                loadingSessions = false;
                if (res != null) {
                    sessions.clear();
                    sessions.addAll(res.sessions);
                }
                NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.walletUpdate);
            });
        }

        public boolean isLoadingSessions() {
            return loadingSessions;
        }

        /** Ends the session on the server; done gets null, or the error's text. */
        public void disconnectSession(TL_wallet.tonConnectSession session, Utilities.Callback<String> done) {
            TL_wallet.disconnectTonConnectSession req = new TL_wallet.disconnectTonConnectSession();
            req.dapp_client_id = session.dapp_client_id;
            ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, err) -> {
                if (err != null) {
                    done.run(err.text);
                    return;
                }
                sessions.remove(session);
                done.run(null);
                NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.walletUpdate);
            });
        }
    }

    /** The collectibles (NFTs) held by the wallet, as the server last listed them. */
    public class CollectiblesList {
        public final ArrayList<TL_wallet.nftItem> collectibles = new ArrayList<>();
        private long loadedAt;
        private boolean loading;
        private final ArrayList<String> sending = new ArrayList<>();

        /** Loads the list again. */
        public void invalidate() {
            if (loading) {
                return;
            }
            loading = true;
            ConnectionsManager.getInstance(currentAccount).sendRequestTyped(new TL_wallet.getCollectibles(), AndroidUtilities::runOnUIThread, (res, err) -> {
                loading = false;
                if (res != null) {
                    collectibles.clear();
                    collectibles.addAll(res.collectibles);
                    loadedAt = android.os.SystemClock.elapsedRealtime();
                    for (int i = sending.size() - 1; i >= 0; i--) {
                        if (!has(sending.get(i))) {
                            sending.remove(i);
                        }
                    }
                    NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.walletUpdate);
                }
            });
        }

        public boolean isLoading() {
            return loading;
        }

        /** Puts the gift's fresher state on the collectible that holds it; drops it when it left the wallet. */
        public void replaceGift(org.telegram.tgnet.tl.TL_stars.TL_starGiftUnique gift) {
            for (int i = collectibles.size() - 1; i >= 0; i--) {
                TL_wallet.nftItem item = collectibles.get(i);
                if (gift.gift_address != null && addressEquals(gift.gift_address, item.address)) {
                    if (gift.owner_address != null && !addressEquals(gift.owner_address, getAddress())) {
                        collectibles.remove(i);
                    } else {
                        item.gift = gift;
                    }
                    NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.walletUpdate);
                }
            }
        }

        /** Whether the list was loaded completely at or after the time (SystemClock.elapsedRealtime). */
        public boolean isCompleteSince(long time) {
            return loadedAt != 0 && loadedAt >= time;
        }

        public boolean has(String address) {
            for (TL_wallet.nftItem item : collectibles) {
                if (addressEquals(item.address, address)) {
                    return true;
                }
            }
            return false;
        }

        /** Whether a transfer of the collectible was sent and it is still listed. */
        public boolean isSending(String address) {
            return sending.contains(address);
        }
    }

    /**
     * The secret phrase, unlocked: its words, and the key derived from them on first use (slow:
     * call off the UI thread). close() forgets both.
     */
    public static class SecretPhrase {
        private String[] words;
        private byte[] privateKey;

        SecretPhrase(String[] words) {
            this.words = words.clone();
        }

        public String[] getWords() {
            return words == null ? null : words.clone();
        }

        public synchronized byte[] privateKey() throws Exception {
            if (privateKey == null && words != null) {
                privateKey = WalletEngine2.privateKey(words);
            }
            return privateKey;
        }

        public SecretPhrase copy() {
            SecretPhrase copy = new SecretPhrase(words == null ? new String[0] : words);
            copy.privateKey = privateKey == null ? null : privateKey.clone();
            return copy;
        }

        public synchronized void close() {
            if (words != null) {
                Arrays.fill(words, null);
                words = null;
            }
            if (privateKey != null) {
                Arrays.fill(privateKey, (byte) 0);
                privateKey = null;
            }
        }
    }

    private static final long UNLOCK_TIMEOUT = 5 * 60 * 1000;
    private SecretPhrase unlocked;
    private long unlockedAt;

    private android.content.SharedPreferences keyPreferences() {
        return ApplicationLoader.applicationContext.getSharedPreferences("wallet_keys_" + currentAccount, android.content.Context.MODE_PRIVATE);
    }

    /** Whether this device holds the wallet's secret phrase (imported for its current key). */
    public boolean hasSecretPhrase() {
        byte[] key = getPublicKey();
        return key != null && Utilities.bytesToHex(key).equalsIgnoreCase(keyPreferences().getString("public_key", ""));
    }

    /** The passcode's AES key for the salt (PBKDF2-HMAC-SHA256). */
    private static javax.crypto.spec.SecretKeySpec passcodeKey(String passcode, byte[] salt) {
        org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator generator = new org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator(new org.bouncycastle.crypto.digests.SHA256Digest());
        generator.init(passcode.getBytes(java.nio.charset.StandardCharsets.UTF_8), salt, 20000);
        return new javax.crypto.spec.SecretKeySpec(((org.bouncycastle.crypto.params.KeyParameter) generator.generateDerivedParameters(256)).getKey(), "AES");
    }

    /**
     * Keeps the phrase on this device, encrypted with the passcode, after checking it makes the
     * wallet's public key. done gets null, or the error: WALLET_PHRASE_INVALID (not 24 listed words
     * of a TON seed), WALLET_PHRASE_MISMATCH (another wallet's phrase), PASSCODE_EMPTY.
     */
    public void importSecretPhrase(String[] words, String passcode, Utilities.Callback<String> done) {
        byte[] walletKey = getPublicKey();
        if (passcode == null || passcode.isEmpty()) {
            done.run("PASSCODE_EMPTY");
            return;
        }
        Utilities.globalQueue.postRunnable(() -> {
            String error = null;
            try {
                if (!WalletEngine2.isValidMnemonic(words)) {
                    error = "WALLET_PHRASE_INVALID";
                } else if (walletKey == null || !Arrays.equals(WalletEngine2.publicKey(WalletEngine2.privateKey(words)), walletKey)) {
                    error = "WALLET_PHRASE_MISMATCH";
                } else {
                    byte[] salt = new byte[16], iv = new byte[12];
                    Utilities.random.nextBytes(salt);
                    Utilities.random.nextBytes(iv);
                    javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
                    cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, passcodeKey(passcode, salt), new javax.crypto.spec.GCMParameterSpec(128, iv));
                    byte[] sealed = cipher.doFinal(String.join(" ", words).getBytes(java.nio.charset.StandardCharsets.UTF_8));
                    keyPreferences().edit()
                        .putString("phrase", Utilities.bytesToHex(salt) + ":" + Utilities.bytesToHex(iv) + ":" + Utilities.bytesToHex(sealed))
                        .putString("public_key", Utilities.bytesToHex(walletKey))
                        .commit();
                }
            } catch (Exception e) {
                FileLog.e(e);
                error = "WALLET_PHRASE_INVALID";
            }
            String result = error;
            AndroidUtilities.runOnUIThread(() -> done.run(result));
        });
    }

    /** The stored phrase opened with the passcode; null when the passcode is wrong. */
    private SecretPhrase open(String passcode) {
        try {
            String[] parts = keyPreferences().getString("phrase", "").split(":");
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, passcodeKey(passcode, Utilities.hexToBytes(parts[0])), new javax.crypto.spec.GCMParameterSpec(128, Utilities.hexToBytes(parts[1])));
            String words = new String(cipher.doFinal(Utilities.hexToBytes(parts[2])), java.nio.charset.StandardCharsets.UTF_8);
            return new SecretPhrase(words.split(" "));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The secret phrase, lent to the callback (copy it to keep it). Unless it was unlocked in the
     * last minutes (and always when forceUnlock), the user unlocks it with the passcode first;
     * without allowUnlock that gives WALLET_LOCKED. Errors: WALLET_SECRET_MISSING (not imported
     * on this device), CANCELLED (the user closed the unlock).
     */
    public void getSecretPhrase(boolean allowUnlock, boolean forceUnlock, Utilities.Callback2<SecretPhrase, String> callback) {
        if (!hasSecretPhrase()) {
            callback.run(null, "WALLET_SECRET_MISSING");
            return;
        }
        if (!forceUnlock && unlocked != null && System.currentTimeMillis() - unlockedAt < UNLOCK_TIMEOUT) {
            callback.run(unlocked, null);
            return;
        }
        if (!allowUnlock) {
            callback.run(null, "WALLET_LOCKED");
            return;
        }
        BaseFragment fragment = LaunchActivity.getSafeLastFragment();
        if (fragment == null || fragment.getParentActivity() == null) {
            callback.run(null, "CANCELLED");
            return;
        }
        android.content.Context context = fragment.getParentActivity();
        android.widget.EditText passcodeView = new android.widget.EditText(context);
        passcodeView.setHint(LocaleController.getString(R.string.WalletPasscode));
        passcodeView.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passcodeView.setSingleLine(true);
        android.widget.FrameLayout frame = new android.widget.FrameLayout(context);
        frame.addView(passcodeView, org.telegram.ui.Components.LayoutHelper.createFrame(org.telegram.ui.Components.LayoutHelper.MATCH_PARENT, org.telegram.ui.Components.LayoutHelper.WRAP_CONTENT, android.view.Gravity.TOP, 24, 8, 24, 0));
        boolean[] done = new boolean[1];
        org.telegram.ui.ActionBar.AlertDialog dialog = new org.telegram.ui.ActionBar.AlertDialog.Builder(context, fragment.getResourceProvider())
            .setTitle(LocaleController.getString(R.string.WalletUnlock))
            .setView(frame)
            .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
            .setPositiveButton(LocaleController.getString(R.string.WalletUnlockButton), null)
            .create();
        dialog.setDismissDialogByButtons(false);
        dialog.setOnDismissListener(d -> {
            if (!done[0]) {
                done[0] = true;
                callback.run(null, "CANCELLED");
            }
        });
        dialog.show();
        dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).setOnClickListener(v -> dialog.dismiss());
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            String passcode = passcodeView.getText().toString();
            Utilities.globalQueue.postRunnable(() -> {
                SecretPhrase phrase = open(passcode);
                AndroidUtilities.runOnUIThread(() -> {
                    if (done[0]) {
                        return;
                    }
                    if (phrase == null) {
                        passcodeView.setText("");
                        passcodeView.setHint(LocaleController.getString(R.string.WalletPasscodeInvalid));
                        passcodeView.setHintTextColor(org.telegram.ui.ActionBar.Theme.getColor(org.telegram.ui.ActionBar.Theme.key_text_RedRegular, fragment.getResourceProvider()));
                        AndroidUtilities.shakeViewSpring(passcodeView);
                        return;
                    }
                    done[0] = true;
                    if (unlocked != null) {
                        unlocked.close();
                    }
                    unlocked = phrase;
                    unlockedAt = System.currentTimeMillis();
                    dialog.dismiss();
                    callback.run(phrase, null);
                });
            });
        });
    }

    /** Whether two addresses, in any form, name the same account. */
    public static boolean addressEquals(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        if (a.equals(b)) {
            return true;
        }
        byte[] pa = WalletEngine2.parse(a), pb = WalletEngine2.parse(b);
        return pa != null && Arrays.equals(pa, pb);
    }

    /** Whether the error is the user's own cancel (of an unlock or a confirm). */
    public static boolean isCancelled(String err) {
        return "CANCELLED".equals(err);
    }

    /** Nanograms as grams (formatGrams) with everything from the '.' on drawn at the scale. */
    public static SpannableStringBuilder formatGramsScaled(long nanograms, float scale) {
        SpannableStringBuilder sb = new SpannableStringBuilder(formatGrams(nanograms));
        int dot = sb.toString().indexOf('.');
        if (dot >= 0) {
            sb.setSpan(new android.text.style.RelativeSizeSpan(scale), dot, sb.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }

    /** Whether the chat message is the service message of this sent transfer. */
    public static boolean messageMatchesTransaction(org.telegram.messenger.MessageObject messageObject, TL_wallet.walletTransaction transaction) {
        return messageObject != null && transaction != null && transaction.localMessageId != 0
            && messageObject.messageOwner.action instanceof TLRPC.TL_messageActionGramTransfer && messageObject.getId() == transaction.localMessageId;
    }

    /** Nanograms as grams, up to 9 decimals, without trailing zeros. */
    public static String formatGrams(long nanograms) {
        BigDecimal grams = BigDecimal.valueOf(nanograms).movePointLeft(9).stripTrailingZeros();
        return grams.scale() < 0 ? grams.setScale(0).toPlainString() : grams.toPlainString();
    }

    public static CharSequence formatGramsWithUnit(long nanograms) {
        return formatGramsWithUnit(formatGrams(nanograms));
    }

    public static CharSequence formatGramsWithUnit(CharSequence grams) {
        return new SpannableStringBuilder(grams).append(' ').append(LocaleController.getString(R.string.GramCurrency));
    }

    /** The balance as a plain decimal string: 2 decimals (rounded down), or all of them when full. */
    public static String formatGramsBalance(long nanograms, boolean full) {
        BigDecimal grams = BigDecimal.valueOf(nanograms).movePointLeft(9);
        return (full ? grams : grams.setScale(2, RoundingMode.DOWN)).stripTrailingZeros().toPlainString();
    }

    /** The balance with the unit: 2 decimals (rounded down), or all of them when full. */
    public static CharSequence formatGramsBalanceWithUnit(long nanograms, boolean full) {
        if (full) {
            return formatGramsWithUnit(nanograms);
        }
        BigDecimal grams = BigDecimal.valueOf(nanograms).movePointLeft(9).setScale(2, RoundingMode.DOWN).stripTrailingZeros();
        return formatGramsWithUnit(grams.scale() < 0 ? grams.setScale(0).toPlainString() : grams.toPlainString());
    }

    /** Whether transfers may be paid without gas; this server's wallets always pay their fees. */
    public boolean isGaslessAvailable() {
        return false;
    }

    /** The wallet at the address, with its owner's user id when the server knows it. */
    public void resolveWallet(String address, Utilities.Callback2<TL_wallet.walletUserAddress, String> done) {
        if (!WalletEngine2.isValidAddress(address)) {
            done.run(null, "WALLET_ADDRESS_INVALID");
            return;
        }
        TL_wallet.resolveAddress req = new TL_wallet.resolveAddress();
        req.address = address;
        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, err) -> done.run(res, res == null ? (err == null ? "UNKNOWN" : err.text) : null));
    }

    /** The user's wallet; WALLET_USER_UNAVAILABLE when the user has none. */
    public void resolveWallet(TLRPC.User user, boolean cache, Utilities.Callback2<TL_wallet.walletUserAddress, String> done) {
        TL_wallet.getUserAddress req = new TL_wallet.getUserAddress();
        req.user_id = MessagesController.getInstance(currentAccount).getInputUser(user.id);
        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, err) -> done.run(res, res == null ? (err == null ? "UNKNOWN" : err.text) : null));
    }

    /** The history's peer for a transfer to the user (or a bare address, or a .ton name). */
    public static TL_wallet.WalletTransactionPeer createRecipientPeer(TLRPC.User user, String address, String domain) {
        TL_wallet.walletTransactionPeerUser peer = new TL_wallet.walletTransactionPeerUser();
        peer.user_id = user != null ? user.id : 0;
        peer.address = address;
        return peer;
    }

    /** The transfer's message; a comment with encryptFor (the recipient's public key) goes encrypted. */
    private byte[] transferMessage(byte[] privateKey, String address, long amount, String comment, byte[] encryptFor) throws Exception {
        ArrayList<WalletEngine2.Out> out = new ArrayList<>();
        if (encryptFor != null && !android.text.TextUtils.isEmpty(comment)) {
            out.add(WalletEngine2.Out.encrypted(address, amount, WalletEngine2.encryptComment(privateKey, getPublicKey(), encryptFor, address, comment)));
        } else {
            out.add(new WalletEngine2.Out(address, amount, comment));
        }
        return WalletEngine2.transferMessage(privateKey, getAddress(), privateKey != null ? nextSeqno() : getSeqno(), ConnectionsManager.getInstance(currentAccount).getCurrentTime(), out);
    }

    /** The transfer as the server would carry it out (its fee), from the unsigned message. */
    public void emulateSend(String address, long amount, String comment, byte[] encryptFor, Utilities.Callback2<TL_wallet.walletTransaction, String> done) {
        if (!isReady() || !WalletEngine2.isValidRecipientAddress(address)) {
            done.run(null, "WALLET_ADDRESS_INVALID");
            return;
        }
        TL_wallet.emulateTransfer req = new TL_wallet.emulateTransfer();
        try {
            req.data_normal = transferMessage(null, address, amount, comment, encryptFor);
        } catch (Exception e) {
            FileLog.e(e);
            done.run(null, "WALLET_SIGN_FAILED");
            return;
        }
        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, err) -> done.run(res, res == null ? (err == null ? "UNKNOWN" : err.text) : null));
    }

    /**
     * Signs a transfer with the unlocked secret phrase and sends it. The transfer shows in the
     * history as pending (onPending) until polling finds it by its message hash; done gets null
     * once the server took it, or the error.
     */
    public void send(TLRPC.User user, String address, long amount, String comment, byte[] encryptFor, String domain, Utilities.Callback<String> done, Utilities.Callback<TL_wallet.walletTransaction> onPending) {
        if (!isReady() || !WalletEngine2.isValidRecipientAddress(address)) {
            done.run("WALLET_ADDRESS_INVALID");
            return;
        }
        getSecretPhrase(true, false, (phrase, err) -> {
            if (phrase == null) {
                done.run(err);
                return;
            }
            SecretPhrase copy = phrase.copy();
            if (user != null) {
                sendToChat(user, address, amount, comment, encryptFor, copy, done, onPending);
                return;
            }
            Utilities.globalQueue.postRunnable(() -> {
                byte[] data;
                try {
                    data = transferMessage(copy.privateKey(), address, amount, comment, encryptFor);
                } catch (Exception e) {
                    FileLog.e(e);
                    data = null;
                } finally {
                    copy.close();
                }
                byte[] signed = data;
                AndroidUtilities.runOnUIThread(() -> {
                    if (signed == null) {
                        done.run("WALLET_SIGN_FAILED");
                        return;
                    }
                    TL_wallet.walletTransaction transaction = new TL_wallet.walletTransaction();
                    transaction.pending = true;
                    transaction.amount = -amount;
                    transaction.peer = createRecipientPeer(user, address, domain);
                    transaction.comment = comment;
                    transaction.comment_encrypted = encryptFor != null && !android.text.TextUtils.isEmpty(comment);
                    transaction.date = ConnectionsManager.getInstance(currentAccount).getCurrentTime();
                    sendSigned(signed, transaction, done, onPending);
                });
            });
        });
    }

    /** Encrypted comments this wallet decrypted, by their encrypted form. */
    private final java.util.HashMap<String, String> revealedComments = new java.util.HashMap<>();

    /** The text of an encrypted comment once revealed here, or null. */
    public String getRevealedComment(String encrypted) {
        return encrypted == null ? null : revealedComments.get(encrypted);
    }

    /**
     * Decrypts a comment of a transfer to the recipient's address with the wallet's key, after
     * the unlock; walletUpdate tells of its text (kept for getRevealedComment), and done (if any)
     * gets it, or null when it can't.
     */
    public void revealComment(String encrypted, String recipientAddress, Utilities.Callback<String> done) {
        getSecretPhrase(true, false, (phrase, err) -> {
            if (phrase == null) {
                if (done != null) {
                    done.run(null);
                }
                return;
            }
            SecretPhrase copy = phrase.copy();
            Utilities.globalQueue.postRunnable(() -> {
                String text;
                try {
                    text = WalletEngine2.decryptComment(copy.privateKey(), encrypted, recipientAddress);
                } catch (Exception e) {
                    FileLog.e(e);
                    text = null;
                } finally {
                    copy.close();
                }
                String result = text;
                AndroidUtilities.runOnUIThread(() -> {
                    if (result != null) {
                        revealedComments.put(encrypted, result);
                        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.walletUpdate);
                    }
                    if (done != null) {
                        done.run(result);
                    }
                });
            });
        });
    }

    /** The history's transactions, newest first, with the pending sends among them. */
    public static class TransactionsList extends ArrayList<TL_wallet.walletTransaction> {
    }

    /**
     * A transfer to a user goes with its card in their chat: the card shows at once, sending (a
     * private comment still being encrypted), and the send screen is done (done gets null). The
     * transfer is then prepared off the UI thread and sent (GramWalletSendCallback); the server's
     * message takes the card's place, or the failure shows in the chat.
     */
    private void sendToChat(TLRPC.User user, String address, long amount, String comment, byte[] encryptFor, SecretPhrase phrase, Utilities.Callback<String> done, Utilities.Callback<TL_wallet.walletTransaction> onPending) {
        int now = ConnectionsManager.getInstance(currentAccount).getCurrentTime();
        TLRPC.TL_messageActionGramTransfer action = new TLRPC.TL_messageActionGramTransfer();
        action.amount = amount;
        action.peer_address = address;
        action.comment = android.text.TextUtils.isEmpty(comment) ? null : comment;
        action.comment_encrypted_preparing = action.comment != null && encryptFor != null;
        SendMessagesHelper helper = SendMessagesHelper.getInstance(currentAccount);
        MessageObject local = helper.showSendingService(user.id, action, now);
        TL_wallet.walletTransaction transaction = new TL_wallet.walletTransaction();
        transaction.pending = true;
        transaction.amount = -amount;
        transaction.peer = createRecipientPeer(user, address, null);
        transaction.comment = action.comment;
        transaction.comment_encrypted = action.comment_encrypted_preparing;
        transaction.date = now;
        transaction.localMessageId = local.getId();
        transactions.add(0, transaction);
        if (onPending != null) {
            onPending.run(transaction);
        }
        done.run(null);
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.walletUpdate);
        PreparedMessage message = new PreparedMessage(address, amount, null, null, 3);
        GramWalletSendCallback sent = new GramWalletSendCallback(this, this::invalidateState, helper, local, transaction, comment, transactions, now, user, message);
        Utilities.globalQueue.postRunnable(() -> {
            TL_wallet.sendTransfer req = new TL_wallet.sendTransfer();
            String error = null, outComment = action.comment;
            try {
                if (action.comment_encrypted_preparing) {
                    byte[] encrypted = WalletEngine2.encryptComment(phrase.privateKey(), getPublicKey(), encryptFor, address, comment);
                    outComment = android.util.Base64.encodeToString(encrypted, android.util.Base64.NO_WRAP);
                    ArrayList<WalletEngine2.Out> out = new ArrayList<>();
                    out.add(WalletEngine2.Out.encrypted(address, amount, encrypted));
                    req.data_normal = WalletEngine2.transferMessage(phrase.privateKey(), getAddress(), nextSeqno(), now, out);
                } else {
                    req.data_normal = transferMessage(phrase.privateKey(), address, amount, comment, null);
                }
            } catch (Exception e) {
                FileLog.e(e);
                req = null;
                error = "WALLET_SIGN_FAILED";
            } finally {
                phrase.close();
            }
            TL_wallet.sendTransfer request = req;
            String result = error, carried = outComment;
            AndroidUtilities.runOnUIThread(() -> sent.run(request, carried, result));
        });
    }

    /**
     * The chat send's prepared transfer (or the error of preparing it) with its outgoing comment:
     * sent to the server, whose gram-transfer message replaces the chat's sending one (its comment
     * now as it went out, encrypted or not); the transaction waits in the list until polling finds
     * it by its hash. A refusal fails the card and the transaction, shows in the chat and reloads
     * the wallet's state (its seqno; WALLET_KEY_MISMATCH is a stale one).
     */
    static void onTransferPrepared(GramWallet wallet, Runnable refreshState, SendMessagesHelper helper, MessageObject local, TL_wallet.walletTransaction transaction, String comment, TransactionsList list, long date, TLRPC.User user, PreparedMessage message, TL_wallet.sendTransfer req, String outComment, String error) {
        int account = wallet.currentAccount;
        if (req == null) {
            transaction.failed = true;
            refreshState.run();
            helper.fail(user.id, error);
            NotificationCenter.getInstance(account).postNotificationName(NotificationCenter.walletUpdate);
            return;
        }
        message.handedToServer = true;
        ConnectionsManager.getInstance(account).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, err) -> {
            String msgHash = null;
            TLRPC.Message landed = null;
            for (int i = 0; res != null && i < res.updates.size(); i++) {
                if (res.updates.get(i) instanceof org.telegram.tgnet.tl.TL_update.TL_updateSentWalletTransaction) {
                    msgHash = ((org.telegram.tgnet.tl.TL_update.TL_updateSentWalletTransaction) res.updates.get(i)).msg_hash;
                } else if (res.updates.get(i) instanceof TLRPC.TL_updateNewMessage && ((TLRPC.TL_updateNewMessage) res.updates.get(i)).message.action instanceof TLRPC.TL_messageActionGramTransfer) {
                    landed = ((TLRPC.TL_updateNewMessage) res.updates.get(i)).message;
                }
            }
            if (msgHash == null) {
                // the seqno it took is not used (and a stale state is the key mismatch's cause)
                refreshState.run();
                transaction.failed = true;
                helper.fail(user.id, err == null ? "UNKNOWN" : err.text);
                NotificationCenter.getInstance(account).postNotificationName(NotificationCenter.walletUpdate);
                return;
            }
            if (landed != null) {
                helper.replaceSending(local, landed);
                transaction.localMessageId = landed.id;
            }
            MessagesController.getInstance(account).processUpdates(res, false);
            transaction.id = msgHash;
            // the comment as it went out: encrypted unless it is the one typed
            transaction.comment = outComment;
            transaction.comment_encrypted = !android.text.TextUtils.equals(outComment, android.text.TextUtils.isEmpty(comment) ? null : comment);
            transaction.date = (int) date;
            String hash = msgHash;
            NotificationCenter.getInstance(account).postNotificationName(NotificationCenter.walletUpdate);
            new GramWalletPolling(account, hash, wallet.getAddress(), found -> {
                if (found.transactions.isEmpty()) {
                    return false;
                }
                list.remove(transaction);
                wallet.invalidateState();
                return true;
            }, null).start();
        });
    }

    private void sendSigned(byte[] data, TL_wallet.walletTransaction transaction, Utilities.Callback<String> done, Utilities.Callback<TL_wallet.walletTransaction> onPending) {
        TL_wallet.sendTransfer req = new TL_wallet.sendTransfer();
        req.data_normal = data;
        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, err) -> {
            String msgHash = null;
            for (int i = 0; res != null && i < res.updates.size(); i++) {
                if (res.updates.get(i) instanceof org.telegram.tgnet.tl.TL_update.TL_updateSentWalletTransaction) {
                    msgHash = ((org.telegram.tgnet.tl.TL_update.TL_updateSentWalletTransaction) res.updates.get(i)).msg_hash;
                }
            }
            if (msgHash == null) {
                // the seqno it took is not used (and a stale state is the key mismatch's cause)
                invalidateState();
                done.run(err == null ? "UNKNOWN" : err.text);
                return;
            }
            for (int i = 0; i < res.updates.size(); i++) {
                if (res.updates.get(i) instanceof TLRPC.TL_updateNewMessage && ((TLRPC.TL_updateNewMessage) res.updates.get(i)).message.action instanceof TLRPC.TL_messageActionGramTransfer) {
                    transaction.localMessageId = ((TLRPC.TL_updateNewMessage) res.updates.get(i)).message.id;
                }
            }
            MessagesController.getInstance(currentAccount).processUpdates(res, false);
            transaction.id = msgHash;
            transactions.add(0, transaction);
            if (onPending != null) {
                onPending.run(transaction);
            }
            done.run(null);
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.walletUpdate);
            new GramWalletPolling(currentAccount, msgHash, getAddress(), found -> {
                if (found.transactions.isEmpty()) {
                    return false;
                }
                transactions.remove(transaction);
                invalidateState();
                return true;
            }, null).start();
        });
    }

    /**
     * The collectible's transfer to the address as the server would carry it out (its fee); the
     * returned runnable cancels the request.
     */
    public Runnable emulateSendNFT(String address, TL_wallet.nftItem nft, Utilities.Callback2<TL_wallet.walletTransaction, String> done) {
        if (!isReady() || nft == null || !WalletEngine2.isValidRecipientAddress(address)) {
            done.run(null, "WALLET_ADDRESS_INVALID");
            return () -> {};
        }
        TL_wallet.emulateTransfer req = new TL_wallet.emulateTransfer();
        ArrayList<WalletEngine2.Out> out = new ArrayList<>();
        out.add(WalletEngine2.nftTransfer(nft.address, address, getAddress(), null));
        req.data_normal = WalletEngine2.transferMessage(null, getAddress(), getSeqno(), ConnectionsManager.getInstance(currentAccount).getCurrentTime(), out);
        boolean[] cancelled = new boolean[1];
        int reqId = ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, err) -> {
            if (cancelled[0]) {
                return;
            }
            if (res != null) {
                res.nft = nft;
            }
            done.run(res, res == null ? (err == null ? "UNKNOWN" : err.text) : null);
        });
        return () -> {
            cancelled[0] = true;
            ConnectionsManager.getInstance(currentAccount).cancelRequest(reqId, true);
        };
    }

    /**
     * Signs and sends the collectible's transfer to the address (with the comment) after the
     * unlock. It is marked as sending until the list no longer has it; done gets null once the
     * server took it, or the error.
     */
    public void sendNFT(TLRPC.User user, String address, TL_wallet.nftItem nft, String comment, Utilities.Callback<String> done) {
        if (!isReady() || nft == null || !WalletEngine2.isValidRecipientAddress(address)) {
            done.run("WALLET_ADDRESS_INVALID");
            return;
        }
        getSecretPhrase(true, false, (phrase, err) -> {
            if (phrase == null) {
                done.run(err);
                return;
            }
            SecretPhrase copy = phrase.copy();
            Utilities.globalQueue.postRunnable(() -> {
                byte[] data;
                try {
                    ArrayList<WalletEngine2.Out> out = new ArrayList<>();
                    out.add(WalletEngine2.nftTransfer(nft.address, address, getAddress(), comment));
                    data = WalletEngine2.transferMessage(copy.privateKey(), getAddress(), nextSeqno(), ConnectionsManager.getInstance(currentAccount).getCurrentTime(), out);
                } catch (Exception e) {
                    FileLog.e(e);
                    data = null;
                } finally {
                    copy.close();
                }
                byte[] signed = data;
                AndroidUtilities.runOnUIThread(() -> {
                    if (signed == null) {
                        done.run("WALLET_SIGN_FAILED");
                        return;
                    }
                    TL_wallet.walletTransaction transaction = new TL_wallet.walletTransaction();
                    transaction.pending = true;
                    transaction.amount = -WalletEngine2.NFT_TRANSFER_AMOUNT;
                    transaction.peer = createRecipientPeer(user, address, null);
                    transaction.comment = comment;
                    transaction.nft = nft;
                    transaction.date = ConnectionsManager.getInstance(currentAccount).getCurrentTime();
                    sendSigned(signed, transaction, error -> {
                        if (error == null) {
                            collectibles.sending.add(nft.address);
                            collectibles.invalidate();
                        }
                        done.run(error);
                    }, null);
                });
            });
        });
    }

    /** Nanograms with the unit, at most 4 decimals (e.g. the fee "0.0032 TON"); approximately adds "≈ ". */
    public static CharSequence formatGramCapital(long nanograms) {
        return formatGramCapital(nanograms, false);
    }

    public static CharSequence formatGramCapital(long nanograms, boolean approximately) {
        BigDecimal grams = BigDecimal.valueOf(nanograms).movePointLeft(9).setScale(4, RoundingMode.HALF_UP).stripTrailingZeros();
        CharSequence text = formatGramsWithUnit(grams.scale() < 0 ? grams.setScale(0).toPlainString() : grams.toPlainString());
        return approximately ? new SpannableStringBuilder("≈ ").append(text) : text;
    }

    /** A message the server prepared (its destination, value and body), sent from the wallet with the given send mode. */
    public static class PreparedMessage {
        public final String destination;
        public final long value;
        public final byte[] body;
        public final Object stateInit;
        public final int mode;
        TL_wallet.WalletStakingAction stakingAction;
        long pendingAmount;
        /** What the message sends in all (the value). */
        public final long amount;
        /** The amount when the fee may be paid without gas, or null. */
        public Gasless gasless;
        /** The signed message went to the server, so it may land even if the answer fails. */
        public boolean handedToServer;
        TL_wallet.WalletOnchainGiftAction giftAction;
        org.telegram.tgnet.tl.TL_stars.StarGift gift;
        boolean topUp;

        public static class Gasless {
            public long amount;
        }

        public PreparedMessage(String destination, long value, byte[] body, Object stateInit, int mode) {
            this.destination = destination;
            this.value = value;
            this.body = body;
            this.stateInit = stateInit;
            this.mode = mode;
            this.amount = value;
        }

        /** The message of an on-chain sale payload, to the sale's address. */
        public static PreparedMessage of(org.telegram.tgnet.tl.TL_stars.TL_payments_starGiftOnchainSalePayload payload) {
            if (payload.amount <= 0 || payload.payload == null) {
                throw new IllegalArgumentException("payload");
            }
            PreparedMessage message = new PreparedMessage(payload.nft_address, payload.amount, payload.payload, null, 3);
            if (payload.gasless_available) {
                message.gasless = new Gasless();
                message.gasless.amount = payload.amount;
            }
            return message;
        }

        /** The single message of a fixed sale payload. */
        public static PreparedMessage of(org.telegram.tgnet.tl.TL_stars.TL_payments_starGiftOnchainFixedSalePayload payload) {
            if (payload.messages.size() != 1) {
                throw new IllegalArgumentException("messages");
            }
            org.telegram.tgnet.tl.TL_stars.starGiftOnchainMessage m = payload.messages.get(0);
            return new PreparedMessage(m.address, m.amount, m.payload, null, 3);
        }

        /** Shows the send in the history as the gift's pending action. */
        public PreparedMessage withPending(TL_wallet.WalletOnchainGiftAction action, org.telegram.tgnet.tl.TL_stars.StarGift gift) {
            giftAction = action;
            this.gift = gift;
            return this;
        }

        /** Marks the send as a Stars top-up (a Stars lot paid in grams). */
        public PreparedMessage asTopUp() {
            topUp = true;
            return this;
        }

        /** This wallet signs plain messages to a valid address (no contract deployment). */
        public boolean isSignable() {
            return stateInit == null && body != null && WalletEngine2.isValidRecipientAddress(destination);
        }

        /** Shows the send in the history as a pending staking row of the given signed amount. */
        public PreparedMessage withPendingStaking(TL_wallet.WalletStakingAction action, long amount) {
            stakingAction = action;
            pendingAmount = amount;
            return this;
        }
    }

    /**
     * Signs the prepared message with the unlocked secret phrase and sends it; whenSent gets null
     * once the server took it (or the error), onResult whether it did, onPending runs when the
     * pending row shows.
     */
    public void sendPreparedMessage(PreparedMessage message, Utilities.Callback<String> whenSent, Utilities.Callback<Boolean> onResult, Runnable onPending) {
        if (!isReady() || !WalletEngine2.isValidRecipientAddress(message.destination)) {
            whenSent.run("WALLET_ADDRESS_INVALID");
            onResult.run(false);
            return;
        }
        getSecretPhrase(true, false, (phrase, err) -> {
            if (phrase == null) {
                whenSent.run(err);
                onResult.run(false);
                return;
            }
            SecretPhrase copy = phrase.copy();
            Utilities.globalQueue.postRunnable(() -> {
                byte[] data;
                try {
                    ArrayList<WalletEngine2.Out> out = new ArrayList<>();
                    out.add(new WalletEngine2.Out(message.destination, message.value, null, message.body));
                    data = WalletEngine2.transferMessage(copy.privateKey(), getAddress(), nextSeqno(), ConnectionsManager.getInstance(currentAccount).getCurrentTime(), out);
                } catch (Exception e) {
                    FileLog.e(e);
                    data = null;
                } finally {
                    copy.close();
                }
                byte[] signed = data;
                AndroidUtilities.runOnUIThread(() -> {
                    if (signed == null) {
                        whenSent.run("WALLET_SIGN_FAILED");
                        onResult.run(false);
                        return;
                    }
                    TL_wallet.walletTransaction transaction = new TL_wallet.walletTransaction();
                    transaction.pending = true;
                    transaction.amount = message.stakingAction != null ? message.pendingAmount : -message.value;
                    if (message.stakingAction != null) {
                        TL_wallet.walletTransactionPeerStaking peer = new TL_wallet.walletTransactionPeerStaking();
                        peer.action = message.stakingAction;
                        transaction.peer = peer;
                    } else if (message.giftAction != null) {
                        TL_wallet.walletTransactionPeerOnchainGift peer = new TL_wallet.walletTransactionPeerOnchainGift();
                        peer.action = message.giftAction;
                        transaction.peer = peer;
                    } else {
                        transaction.peer = createRecipientPeer(null, message.destination, null);
                    }
                    if (message.gift != null) {
                        transaction.nft = new TL_wallet.nftItem();
                        transaction.nft.name = org.telegram.ui.Gifts.OnchainGiftSale.giftName(message.gift);
                        transaction.nft.gift = message.gift;
                        transaction.comment = message.topUp ? LocaleController.getString(R.string.WalletStarsTopUp) : null;
                    }
                    transaction.date = ConnectionsManager.getInstance(currentAccount).getCurrentTime();
                    message.handedToServer = true;
                    sendSigned(signed, transaction, error -> {
                        whenSent.run(error);
                        onResult.run(error == null);
                    }, t -> onPending.run());
                });
            });
        });
    }

    /** An outgoing transfer still waits for its message to land. */
    public boolean hasPendingOutgoing() {
        for (TL_wallet.walletTransaction transaction : transactions) {
            if (transaction.pending && !transaction.incoming) {
                return true;
            }
        }
        return false;
    }

    public boolean hasPendingStaking() {
        for (TL_wallet.walletTransaction transaction : transactions) {
            if (transaction.pending && transaction.peer instanceof TL_wallet.walletTransactionPeerStaking) {
                return true;
            }
        }
        return false;
    }

    private WalletEngine2 engine;

    /** The engine for TON Connect requests to this wallet; null until the wallet is loaded. */
    public WalletEngine2 tonConnectEngine() {
        if (!isReady()) {
            return null;
        }
        if (engine == null) {
            engine = new WalletEngine2(currentAccount);
        }
        return engine;
    }

    /** The prepared message as the server would carry it out (its fee); the returned runnable cancels. */
    public Runnable emulatePreparedMessage(PreparedMessage message, Utilities.Callback2<TL_wallet.walletTransaction, String> done) {
        if (!isReady() || !WalletEngine2.isValidRecipientAddress(message.destination)) {
            done.run(null, "WALLET_ADDRESS_INVALID");
            return () -> {};
        }
        TL_wallet.emulateTransfer req = new TL_wallet.emulateTransfer();
        ArrayList<WalletEngine2.Out> out = new ArrayList<>();
        out.add(new WalletEngine2.Out(message.destination, message.value, null, message.body));
        req.data_normal = WalletEngine2.transferMessage(null, getAddress(), getSeqno(), ConnectionsManager.getInstance(currentAccount).getCurrentTime(), out);
        boolean[] cancelled = new boolean[1];
        int reqId = ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, err) -> {
            if (!cancelled[0]) {
                done.run(res, res == null ? (err == null ? "UNKNOWN" : err.text) : null);
            }
        });
        return () -> {
            cancelled[0] = true;
            ConnectionsManager.getInstance(currentAccount).cancelRequest(reqId, true);
        };
    }

    /** A collectible (a bought gift) reached the wallet: reloads the balance and the collectibles. */
    public void onCollectibleReceived(String address) {
        invalidateState();
        collectibles.invalidate();
    }
}
