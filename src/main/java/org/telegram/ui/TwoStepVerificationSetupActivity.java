/*
 * Creates a password after checking that the two entries are non-empty and equal. It then fetches
 * the current password state, appends the client salt part to its new algorithm, and computes the
 * verifier on a background queue. The request carries an empty current-password check and an empty
 * hint. The sending flag blocks repeat taps from the first request until a reply or a failure. On
 * success the screen closes and a global bulletin confirms it.
 */
package org.telegram.ui;

import static org.telegram.messenger.AndroidUtilities.dp;
import static org.telegram.messenger.LocaleController.getString;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import org.telegram.messenger.AndroidUtilities;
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

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Sets a two-step password on an account that has none: the password typed twice, then its
 * verifier under the server's new algorithm (with the client's salt part) is sent with
 * account.updatePasswordSettings.
 */
public class TwoStepVerificationSetupActivity extends UniversalFragment {

    private static final int BUTTON_SET = 1;

    private EditText passwordView;
    private EditText repeatView;
    private boolean sending;

    public TwoStepVerificationSetupActivity(int type, Object password) {
    }

    /**
     * Both entries share this setup, and the hint text also serves as the accessibility
     * description.
     */
    private EditText field(android.content.Context context, int hint) {
        EditText field = new EditText(context);
        field.setHint(getString(hint));
        field.setContentDescription(getString(hint));
        field.setSingleLine(true);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        field.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, getResourceProvider()));
        field.setPadding(dp(21), dp(12), dp(21), dp(12));
        return field;
    }

    @Override
    public View createView(android.content.Context context) {
        passwordView = field(context, R.string.TwoStepVerificationNewPassword);
        repeatView = field(context, R.string.TwoStepVerificationRepeatPassword);
        return super.createView(context);
    }

    @Override
    protected CharSequence getTitle() {
        return getString(R.string.TwoStepVerificationTitle);
    }

    @Override
    protected void fillItems(ArrayList<UItem> items, UniversalAdapter adapter) {
        items.add(UItem.asShadow(getString(R.string.TwoStepVerificationSetInfo)));
        items.add(UItem.asCustom(passwordView));
        items.add(UItem.asCustom(repeatView));
        items.add(UItem.asButton(BUTTON_SET, getString(R.string.EditAdminTransferSetPassword)));
    }

    @Override
    protected void onClick(UItem item, View view, int position, float x, float y) {
        if (item.id != BUTTON_SET || sending) {
            return;
        }
        String password = passwordView.getText().toString();
        if (password.isEmpty()) {
            AndroidUtilities.shakeViewSpring(passwordView);
            return;
        }
        // The entries must match exactly as typed; a mismatch only shows a bulletin.
        if (!password.equals(repeatView.getText().toString())) {
            BulletinFactory.of(this).createErrorBulletin(getString(R.string.TwoStepVerificationPasswordsDiffer)).show();
            return;
        }
        sending = true;
        ConnectionsManager connections = ConnectionsManager.getInstance(currentAccount);
        connections.sendRequestTyped(new TL_account.getPassword(), AndroidUtilities::runOnUIThread, (state, error) -> {
            // An error, or an algorithm other than mod-pow, ends the attempt; when there is no
            // error, the bulletin shows the fixed code PASSWORD_ALGO_UNKNOWN.
            if (error != null || !(state.new_algo instanceof TL_account.passwordKdfAlgoModPow)) {
                sending = false;
                BulletinFactory.showError(error != null ? error.text : "PASSWORD_ALGO_UNKNOWN");
                return;
            }
            // Must run before the algorithm is read, so the new_algo that is sent carries the same
            // salt1 the verifier is derived with.
            TwoStepVerificationActivity.initPasswordNewAlgo(state);
            TL_account.passwordKdfAlgoModPow algo = (TL_account.passwordKdfAlgoModPow) state.new_algo;
            // getX runs the slow PBKDF2, so the request is built off the UI thread, and the reply
            // comes back on the UI thread.
            Utilities.globalQueue.postRunnable(() -> {
                TL_account.updatePasswordSettings req = new TL_account.updatePasswordSettings();
                // No current password is proven here; the empty check is sent.
                req.password = new TLRPC.TL_inputCheckPasswordEmpty();
                req.new_settings = new TL_account.passwordInputSettings();
                req.new_settings.new_algo = algo;
                // The request carries the verifier g^x mod p padded to 256 bytes, not the typed
                // password.
                req.new_settings.new_password_hash = TwoStepVerificationActivity.getVBytes(TwoStepVerificationActivity.getX(password.getBytes(StandardCharsets.UTF_8), algo), algo);
                req.new_settings.hint = "";
                connections.sendRequestTyped(req, AndroidUtilities::runOnUIThread, (result, error2) -> {
                    // The flag is cleared on both outcomes, so another tap works after an error.
                    sending = false;
                    if (error2 != null) {
                        BulletinFactory.showError(error2);
                        return;
                    }
                    finishFragment();
                    // The global factory can be null, so the bulletin is shown only when one
                    // exists.
                    BulletinFactory factory = BulletinFactory.global();
                    if (factory != null) {
                        factory.createSimpleBulletin(R.raw.contact_check, getString(R.string.TwoStepVerificationPasswordSet)).show();
                    }
                });
            });
        });
    }

    @Override
    protected boolean onLongClick(UItem item, View view, int position, float x, float y) {
        return false;
    }
}
