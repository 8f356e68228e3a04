/*
 * Runs a two-step sign-in on one screen whose step is chosen by whether phoneCodeHash is null. In
 * the first step next() strips the typed number to "+" and digits and hands both forms to
 * PawgramEnrollment.confirmLoginPhone, whose callback sends auth.sendCode; a sentCode reply stores
 * the number and hash and turns the same field into the code field. In the second step next()
 * sends auth.signIn with the stored number, hash and typed code, and an authorization reply stores
 * the user and presents MainTabsActivity. Replies are handled on the UI thread, and any other
 * reply shows the error and leaves the step unchanged.
 */
package org.telegram.ui;

import android.content.Context;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.PawgramEnrollment;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_auth;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Signing in, for an account that isn't signed in: the phone number typed, once confirmed
 * (PawgramEnrollment.confirmLoginPhone, which approves its access first where that's needed), gets
 * a code by SMS (auth.sendCode); the code typed back signs in (auth.signIn) and the main tabs show.
 */
public class LoginActivity extends BaseFragment {

    private TextView titleView;
    private EditTextBoldCursor field;
    /** The number the code was sent to ("+" and its digits), and the code's hash; null before. */
    private String phone;
    private String phoneCodeHash;

    @Override
    public View createView(Context context) {
        actionBar.setTitle(LocaleController.getString(R.string.LoginTitle));
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(getThemedColor(Theme.key_windowBackgroundWhite));
        layout.setPadding(AndroidUtilities.dp(24), AndroidUtilities.dp(24), AndroidUtilities.dp(24), AndroidUtilities.dp(24));
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        titleView.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
        titleView.setText(LocaleController.getString(R.string.LoginPhoneText));
        layout.addView(titleView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        field = new EditTextBoldCursor(context);
        field.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        field.setInputType(InputType.TYPE_CLASS_PHONE);
        field.setHint(LocaleController.getString(R.string.LoginPhoneHint));
        field.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
        field.setHintTextColor(getThemedColor(Theme.key_windowBackgroundWhiteGrayText));
        field.setCursorColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
        layout.addView(field, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 16, 0, 16));
        TextView nextButton = new TextView(context);
        nextButton.setText(LocaleController.getString(R.string.Next));
        nextButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        nextButton.setTypeface(AndroidUtilities.bold());
        nextButton.setGravity(Gravity.CENTER);
        nextButton.setTextColor(getThemedColor(Theme.key_featuredStickers_buttonText));
        nextButton.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(8), getThemedColor(Theme.key_featuredStickers_addButton)));
        nextButton.setOnClickListener(v -> next());
        layout.addView(nextButton, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48));
        field.requestFocus();
        fragmentView = layout;
        return fragmentView;
    }

    private void next() {
        String text = field.getText().toString().trim();
        if (phoneCodeHash == null) {
            // Every non-digit is dropped and "+" put in front: "+1 (23) 4-5" gives "+12345", and
            // an empty field gives just "+".
            String clean = "+" + text.replaceAll("[^0-9]", "");
            // Both the typed text and the cleaned number are passed; the code is requested only if
            // the callback runs, and only with the cleaned form.
            PawgramEnrollment.confirmLoginPhone(getParentActivity(), text, clean, () -> sendCode(clean));
        } else {
            // In the code step the trimmed text is sent as the code, with no further cleaning.
            signIn(text);
        }
    }

    /** Back from the code returns to the number, to change it; from the number it closes. */
    @Override
    public boolean onBackPressed(boolean invoked) {
        // In the number step back is left to BaseFragment.
        if (phoneCodeHash == null) {
            return super.onBackPressed(invoked);
        }
        // The screen returns to the number step only when the press is actually invoked; in the
        // code step false is returned either way.
        if (invoked) {
            phoneCodeHash = null;
            titleView.setText(LocaleController.getString(R.string.LoginPhoneText));
            // Refills the field with the stored cleaned number, not with the text first typed, and
            // puts the cursor at its end.
            field.setText(phone);
            field.setSelection(field.length());
            field.setHint(LocaleController.getString(R.string.LoginPhoneHint));
        }
        return false;
    }

    private void sendCode(String clean) {
        TL_auth.TL_auth_sendCode req = new TL_auth.TL_auth_sendCode();
        req.phone_number = clean;
        // The reply is posted to the UI thread because it changes the title and the field.
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            // A null response or any other type shows the error and keeps phoneCodeHash null, so
            // the next press asks for a code again.
            if (!(response instanceof TL_auth.TL_auth_sentCode)) {
                showError(error);
                return;
            }
            // The number is stored only once a code was sent for it, and setting the hash moves
            // next() to signing in.
            phone = clean;
            phoneCodeHash = ((TL_auth.TL_auth_sentCode) response).phone_code_hash;
            titleView.setText(LocaleController.formatString(R.string.LoginCodeSent, clean));
            field.setText("");
            field.setHint(LocaleController.getString(R.string.LoginCodeHint));
        }));
    }

    private void signIn(String code) {
        TL_auth.TL_auth_signIn req = new TL_auth.TL_auth_signIn();
        // Signs in with the number the code was sent to, not with whatever the field held before.
        req.phone_number = phone;
        req.phone_code_hash = phoneCodeHash;
        req.phone_code = code;
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            // A failed sign-in, such as a wrong code, shows the error but keeps the hash, so
            // another code can be typed and sent.
            if (!(response instanceof TL_auth.TL_auth_authorization)) {
                showError(error);
                return;
            }
            // the signed-in user, marked self, becomes the account's current user
            MessagesController.getInstance(currentAccount).putUser(((TL_auth.TL_auth_authorization) response).user, false);
            presentFragment(new MainTabsActivity(), true);
        }));
    }

    private void showError(TLRPC.TL_error error) {
        // Nothing is shown when the view is gone or when the reply carries no error.
        if (fragmentView != null && error != null) {
            BulletinFactory.of(this).showForError(error);
        }
    }
}
