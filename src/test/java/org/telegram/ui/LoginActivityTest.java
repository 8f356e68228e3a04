/*
 * Drives a full sign-in on the login screen under Robolectric. The test sets system properties
 * that start the app signed out and approve one number, then types numbers into the focused field
 * and checks each panel and screen that follows. find searches the view tree for a shown text
 * view, trying an exact match before a prefix match. inPanel applies find to the latest showing
 * dialog and keeps polling through waitFor until the text turns up. tearDown clears both
 * properties so that later tests in the same JVM start with the default setup.
 */
package org.telegram.ui;

import static org.telegram.messenger.MainLooperWait.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.telegram.messenger.UserConfig;

/** Started signed out (the server stand-in so set), the login confirms the number, gets its code (back from it changes the number) and signs in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class LoginActivityTest {

    @After
    public void tearDown() {
        // System properties last for the whole JVM. Without clearing them, any later test that
        // launches the activity would also start signed out with a number already approved.
        System.clearProperty("standin.signedOut");
        System.clearProperty("standin.approve");
    }

    /** The shown text view whose text is {@code text}, or starts with it. */
    private static View find(View view, String text) {
        // The exact pass covers the whole tree first, so a label such as "Next" is not taken by an
        // earlier view whose text only starts with it. The prefix pass runs only when nothing
        // matches exactly, which lets a sentence that ends in a number be found by its opening
        // words.
        View found = find(view, text, true);
        return found != null ? found : find(view, text, false);
    }

    /**
     * This is a depth-first walk with children in index order. A view that is not shown is never
     * matched, but its children are still visited.
     */
    private static View find(View view, String text, boolean exact) {
        String shown = view instanceof TextView && view.isShown() ? ((TextView) view).getText().toString() : null;
        if (shown != null && (exact ? shown.equals(text) : shown.startsWith(text))) {
            return view;
        }
        // The instanceof check sits in the loop condition, so a plain view ends the loop before
        // any cast is made.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text, exact);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View inPanel(String text) throws InterruptedException {
        // This returns null until a dialog is both showing and holding the text, so waitFor keeps
        // retrying. After a dismiss, getLatestDialog can still return the closed dialog, and the
        // isShowing check keeps it from matching.
        return waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), text) : null;
        });
    }

    @Test
    public void aConfirmedNumberAndItsCodeSignInAndBackFromTheCodeChangesTheNumber() throws Exception {
        System.setProperty("standin.signedOut", "true");
        System.setProperty("standin.approve", "+15550199");
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // The field is whatever holds focus once the login fragment is on top. Requiring both
        // conditions avoids taking focus from a screen shown before login.
        EditText field = waitFor(() -> LaunchActivity.getLastFragment() instanceof LoginActivity && root.findFocus() instanceof EditText ? (EditText) root.findFocus() : null);
        assertNotNull(field);
        // A two-digit entry must be refused with the invalid-number panel. That panel is dismissed
        // so the next inPanel calls cannot find text in it.
        field.setText("12");
        find(root, "Next").performClick();
        assertNotNull(inPanel("PawgramEnrollInvalid"));
        ShadowDialog.getLatestDialog().dismiss();

        // a wrong number, approved at its first poll, gets its code; back returns to the number
        field.setText("+1 555 0199");
        find(root, "Next").performClick();
        inPanel("PawgramConfirm").performClick();
        assertNotNull(waitFor(() -> find(root, "We have sent a code by SMS to +15550199")));
        // Back from the code screen must return to number entry without finishing the activity.
        // The field then holds the number without the spaces it was typed with.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertNotNull(find(root, "Enter your phone number"));
        assertEquals("+15550199", field.getText().toString());

        // For the second number, the confirm panel must show the number exactly as typed before it
        // is confirmed.
        field.setText("+1 555 0100");
        find(root, "Next").performClick();
        assertNotNull(inPanel("+1 555 0100"));
        inPanel("PawgramConfirm").performClick();
        // the number gets its code: its last five digits
        assertNotNull(waitFor(() -> find(root, "We have sent a code by SMS to +15550100")));
        // The code goes into the same focused field. Once it is accepted, the chat list appears,
        // shown by a known chat name, and account 0 reports itself activated.
        field.setText("50100");
        find(root, "Next").performClick();
        assertNotNull(waitFor(() -> find(root, "Hiking Club")));
        assertTrue(UserConfig.getInstance(0).isClientActivated());
    }
}
