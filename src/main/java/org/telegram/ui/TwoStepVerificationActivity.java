/*
 * Builds a proof of the two-step password without sending the password. onClick derives x from the
 * typed text with getX on a background queue. Back on the UI thread, startCheck turns x and the
 * held password state into an SRP check, which goes to the delegate. The state comes from preload
 * or a setter, and x is kept so getNewSrpPassword can build another proof later against new SRP
 * parameters. The checking flag blocks further submits from the start of one until it fails or
 * needHideProgress runs. The setup screen reuses getX and getVBytes.
 */
package org.telegram.ui;

import static org.telegram.messenger.AndroidUtilities.dp;
import static org.telegram.messenger.LocaleController.getString;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_account;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalFragment;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;

/**
 * Asks for the account's two-step password and hands its SRP check to the delegate (null when the
 * account has no password, so the request goes with the empty check). The check follows the
 * password's algorithm: the password hashed with both salts through PBKDF2-HMAC-SHA512, then the
 * SRP proof against the server's B.
 */
public class TwoStepVerificationActivity extends UniversalFragment {

    private static final int BUTTON_NEXT = 1;

    /**
     * The held password state: current_algo, srp_B and srp_id feed startCheck, and has_password
     * decides whether the field is shown.
     */
    private TL_account.Password currentPassword;
    /**
     * The x of the password typed last, set after each derivation and by setCurrentPasswordInfo.
     */
    private byte[] currentPasswordHash;
    private Utilities.Callback<TLRPC.InputCheckPasswordSRP> delegate;
    private EditText passwordView;
    /**
     * True while a check is being built or is with the caller; onClick ignores the button
     * meanwhile.
     */
    private boolean checking;

    public void setCurrentAccount(int account) {
        currentAccount = account;
    }

    public void setDelegate(int type, Utilities.Callback<TLRPC.InputCheckPasswordSRP> delegate) {
        this.delegate = delegate;
    }

    public void setPassword(TL_account.Password password) {
        currentPassword = password;
    }

    /** A null hash keeps the one the user typed last. */
    public void setCurrentPasswordInfo(byte[] hash, TL_account.Password password) {
        if (hash != null) {
            currentPasswordHash = hash;
        }
        currentPassword = password;
    }

    /** Loads the password state, then runs onLoaded. */
    public void preload(Runnable onLoaded) {
        // The reply is delivered on the UI thread; on error only a bulletin is shown, and onLoaded
        // does not run.
        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(new TL_account.getPassword(), AndroidUtilities::runOnUIThread, (response, error) -> {
            if (error != null) {
                BulletinFactory.showError(error);
                return;
            }
            // The client salt part is appended before the state is stored, so new_algo is ready
            // for setting a new password.
            initPasswordNewAlgo(response);
            currentPassword = response;
            onLoaded.run();
        });
    }

    public void needHideProgress() {
        checking = false;
    }

    /** A fresh check for the password typed last, against the current SRP parameters. */
    public TLRPC.InputCheckPasswordSRP getNewSrpPassword() {
        return startCheck(currentPasswordHash, currentPassword);
    }

    /** The new algorithm's first salt gets 32 random bytes of the client's. */
    public static void initPasswordNewAlgo(TL_account.Password password) {
        if (password != null && password.new_algo instanceof TL_account.passwordKdfAlgoModPow) {
            TL_account.passwordKdfAlgoModPow algo = (TL_account.passwordKdfAlgoModPow) password.new_algo;
            byte[] random = new byte[32];
            Utilities.random.nextBytes(random);
            // A salt1 of n bytes becomes n + 32 bytes, with the server's bytes first and then the
            // random ones.
            byte[] salt = new byte[algo.salt1.length + 32];
            System.arraycopy(algo.salt1, 0, salt, 0, algo.salt1.length);
            System.arraycopy(random, 0, salt, algo.salt1.length, 32);
            algo.salt1 = salt;
        }
    }

    @Override
    public View createView(android.content.Context context) {
        passwordView = new EditText(context);
        passwordView.setHint(getString(R.string.TwoStepVerificationPasswordHint));
        passwordView.setContentDescription(getString(R.string.TwoStepVerificationPasswordHint));
        passwordView.setSingleLine(true);
        passwordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, getResourceProvider()));
        passwordView.setPadding(dp(21), dp(12), dp(21), dp(12));
        return super.createView(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        // back from setting a password: the screen asks for it from now on
        if (currentPassword != null && !currentPassword.has_password) {
            preload(() -> {
                checking = false;
                if (listView != null) {
                    listView.adapter.update(true);
                }
            });
        }
    }

    @Override
    protected CharSequence getTitle() {
        return getString(R.string.TwoStepVerificationTitle);
    }

    private boolean hasPassword() {
        // A state not yet loaded counts as having a password, so the field is shown until the
        // state says otherwise.
        return currentPassword == null || currentPassword.has_password;
    }

    @Override
    protected void fillItems(ArrayList<UItem> items, UniversalAdapter adapter) {
        if (hasPassword()) {
            items.add(UItem.asShadow(currentPassword != null && currentPassword.hint != null && !currentPassword.hint.isEmpty()
                ? LocaleController.formatString(R.string.TwoStepVerificationEnterWithHint, currentPassword.hint)
                : getString(R.string.TwoStepVerificationEnter)));
            items.add(UItem.asCustom(passwordView));
        } else {
            items.add(UItem.asShadow(getString(R.string.TwoStepVerificationNoPassword)));
        }
        items.add(UItem.asButton(BUTTON_NEXT, getString(R.string.Next)));
    }

    @Override
    protected void onClick(UItem item, View view, int position, float x, float y) {
        if (item.id != BUTTON_NEXT || checking || delegate == null) {
            return;
        }
        // On this path checking stays set after the delegate runs; it is cleared by
        // needHideProgress or by a resume that reloads the state.
        if (!hasPassword()) {
            checking = true;
            delegate.run(null);
            return;
        }
        String password = passwordView.getText().toString();
        if (password.isEmpty()) {
            AndroidUtilities.shakeViewSpring(passwordView);
            return;
        }
        // Without a loaded state there is no algorithm to derive from, so the click does nothing.
        if (currentPassword == null) {
            return;
        }
        // Only the mod-pow algorithm can be computed here; any other one asks the user to update
        // the app.
        if (!(currentPassword.current_algo instanceof TL_account.passwordKdfAlgoModPow)) {
            BulletinFactory.of(this).createErrorBulletin(getString(R.string.UpdateAppAlert)).show();
            return;
        }
        checking = true;
        TL_account.passwordKdfAlgoModPow algo = (TL_account.passwordKdfAlgoModPow) currentPassword.current_algo;
        // The derivation runs 100000 PBKDF2 rounds, so it stays off the UI thread; the proof is
        // then built on the UI thread from the state held at that moment.
        Utilities.globalQueue.postRunnable(() -> {
            byte[] hash = getX(password.getBytes(StandardCharsets.UTF_8), algo);
            AndroidUtilities.runOnUIThread(() -> {
                currentPasswordHash = hash;
                TLRPC.InputCheckPasswordSRP check = startCheck(hash, currentPassword);
                // A null check means the state or B was unusable, so the flag is cleared to allow
                // another try.
                if (check == null) {
                    checking = false;
                    return;
                }
                delegate.run(check);
            });
        });
    }

    @Override
    protected boolean onLongClick(UItem item, View view, int position, float x, float y) {
        return false;
    }

    /**
     * SHA-256 over the parts in order, as if they were joined; a missing algorithm becomes an
     * unchecked IllegalStateException.
     */
    static byte[] sha256(byte[]... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (byte[] part : parts) {
                digest.update(part);
            }
            return digest.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** SH(data, salt) = SHA256(salt | data | salt). */
    private static byte[] saltedHash(byte[] data, byte[] salt) {
        return sha256(salt, data, salt);
    }

    /** The password's hash as the algorithm gives it: SH(PBKDF2(SH(SH(password, salt1), salt2), salt1), salt2). */
    public static byte[] getX(byte[] password, TL_account.passwordKdfAlgoModPow algo) {
        byte[] hash = saltedHash(saltedHash(password, algo.salt1), algo.salt2);
        PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(new SHA512Digest());
        // PBKDF2-HMAC-SHA512 over 100000 rounds gives 64 bytes, and the outer salted SHA-256 makes
        // x 32 bytes.
        generator.init(hash, algo.salt1, 100000);
        byte[] pbkdf2 = ((KeyParameter) generator.generateDerivedParameters(512)).getKey();
        return saltedHash(pbkdf2, algo.salt2);
    }

    /** The verifier g^x mod p that the server keeps for a new password, 256 bytes. */
    public static byte[] getVBytes(byte[] x, TL_account.passwordKdfAlgoModPow algo) {
        // p and x are read as unsigned big-endian numbers, so a high first byte cannot make either
        // negative.
        BigInteger p = new BigInteger(1, algo.p);
        return pad(BigInteger.valueOf(algo.g).modPow(new BigInteger(1, x), p));
    }

    static byte[] pad(BigInteger value) {
        // toByteArray gives minimal two's complement. A 2048-bit value with its top bit set yields
        // 257 bytes with a leading zero, which the copy drops by keeping the last 256. A short
        // value is right-aligned, so 5 becomes 255 zero bytes followed by 0x05.
        byte[] bytes = value.toByteArray();
        byte[] result = new byte[256];
        int length = Math.min(bytes.length, 256);
        System.arraycopy(bytes, bytes.length - length, result, 256 - length, length);
        return result;
    }

    /** The SRP proof (A, M1) for the password hash x against the server's B and srp_id. */
    public static TLRPC.TL_inputCheckPasswordSRP startCheck(byte[] x, TL_account.Password password) {
        // Any missing input or an unknown algorithm yields null instead of a proof.
        if (x == null || password == null || !(password.current_algo instanceof TL_account.passwordKdfAlgoModPow) || password.srp_B == null) {
            return null;
        }
        try {
            TL_account.passwordKdfAlgoModPow algo = (TL_account.passwordKdfAlgoModPow) password.current_algo;
            BigInteger p = new BigInteger(1, algo.p);
            BigInteger g = BigInteger.valueOf(algo.g);
            byte[] pBytes = pad(p);
            byte[] gBytes = pad(g);
            // k = H(p | g) over the 256-byte padded forms, and every number that is hashed uses
            // the same padding.
            BigInteger k = new BigInteger(1, sha256(pBytes, gBytes));
            BigInteger xValue = new BigInteger(1, x);
            BigInteger v = g.modPow(xValue, p);
            byte[] aBytes = new byte[256];
            // A fresh random 2048-bit secret a is drawn on each call, so every proof carries a new
            // A.
            Utilities.random.nextBytes(aBytes);
            BigInteger a = new BigInteger(1, aBytes);
            byte[] A = pad(g.modPow(a, p));
            BigInteger B = new BigInteger(1, password.srp_B);
            // B must lie strictly between 0 and p; otherwise no proof is built.
            if (B.signum() <= 0 || B.compareTo(p) >= 0) {
                return null;
            }
            byte[] bBytes = pad(B);
            // u = H(A | B), both padded.
            BigInteger u = new BigInteger(1, sha256(A, bBytes));
            // S = (B − k·v)^(a + u·x) mod p. The subtraction is reduced mod p first so the base is
            // never negative, and K is the hash of S padded to 256 bytes.
            BigInteger base = B.subtract(k.multiply(v).mod(p)).mod(p);
            byte[] K = sha256(pad(base.modPow(a.add(u.multiply(xValue)), p)));
            byte[] hp = sha256(pBytes);
            byte[] hg = sha256(gBytes);
            // H(p) XOR H(g), byte by byte; both digests are 32 bytes long.
            for (int i = 0; i < hp.length; i++) {
                hp[i] ^= hg[i];
            }
            TLRPC.TL_inputCheckPasswordSRP check = new TLRPC.TL_inputCheckPasswordSRP();
            check.srp_id = password.srp_id;
            check.A = A;
            // M1 = H(H(p) xor H(g) | H(salt1) | H(salt2) | A | B | K), and srp_id ties the proof
            // to the B it was built against.
            check.M1 = sha256(hp, sha256(algo.salt1), sha256(algo.salt2), A, bBytes, K);
            return check;
        } catch (Exception e) {
            // Any arithmetic or hash failure is logged and returned as null, the same as the
            // checks above.
            FileLog.e(e);
            return null;
        }
    }
}
