/*
 * Checks PasswordRequest.open against a request that the server refuses without the password. The
 * builder is first called with a null check and sends an empty password check. The refusal brings
 * up TwoStepVerificationActivity, and after the password is entered the builder is called again
 * with an SRP check, whose request succeeds. After the Next tap, the test checks the result
 * callback, the closing callback and the removal of the password screen.
 */
package org.telegram.ui.Wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.telegram.messenger.MainLooperWait.waitFor;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_account;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.TwoStepVerificationActivity;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** A request the server refuses without the password prompts for it and goes again with its SRP check. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp-xhdpi")
public class PasswordRequestTest {

    @Test
    public void missingPasswordPromptsAndTheCheckedRetryIsDelivered() throws InterruptedException {
        View root = Robolectric.buildActivity(LaunchActivity.class).setup().get().getWindow().getDecorView();
        ArrayList<TL_account.tmpPassword> results = new ArrayList<>();
        ArrayList<TLRPC.InputCheckPasswordSRP> checks = new ArrayList<>();
        AtomicInteger closed = new AtomicInteger();
        // The builder turns a null check into an empty password check, so the first try goes out
        // without a password; the later call carries the computed SRP check.
        PasswordRequest.open(0, check -> {
            TL_account.getTmpPassword req = new TL_account.getTmpPassword();
            req.password = check != null ? check : new TLRPC.TL_inputCheckPasswordEmpty();
            req.period = 60;
            return req;
        }, (result, error, check) -> {
            assertNull(error);
            results.add(result);
            checks.add(check);
        }, false, true, closed::incrementAndGet);

        // The password screen must be on top and show the account's password hint.
        assertTrue(waitFor(() -> LaunchActivity.getLastFragment() instanceof TwoStepVerificationActivity && WalletScreen.find(root, "Hint: where hikes start") != null));
        EditText field = waitFor(() -> field(root));
        // Types the password and confirms with Next, which triggers the retry with the SRP check.
        field.setText("trailhead");
        WalletScreen.tap(WalletScreen.find(root, "Next"));
        assertTrue(waitFor(() -> results.size() == 1));
        assertNotNull(results.get(0).tmp_password);
        assertTrue(checks.get(0) instanceof TLRPC.TL_inputCheckPasswordSRP);
        // The closing callback runs exactly once.
        assertEquals(1, closed.get());
        // The password screen must then leave the top of the stack.
        assertTrue(waitFor(() -> !(LaunchActivity.getLastFragment() instanceof TwoStepVerificationActivity)));
    }

    private static EditText field(View view) {
        // Returns the first shown EditText, depth-first, which on this screen is the password
        // field.
        if (view instanceof EditText && view.isShown()) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = field(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
