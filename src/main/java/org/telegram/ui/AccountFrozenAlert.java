/*
 * Shows a single-button alert saying the account is frozen, built on the last fragment's activity
 * and theme.
 */
package org.telegram.ui;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;

/** Tells that a frozen account can't do this. */
public class AccountFrozenAlert {

    public static void show(int currentAccount) {
        BaseFragment fragment = LaunchActivity.getSafeLastFragment();
        // Without a fragment or an attached activity there is no window to build the dialog on, so
        // the call silently shows nothing.
        if (fragment == null || fragment.getParentActivity() == null) {
            return;
        }
        new AlertDialog.Builder(fragment.getParentActivity(), fragment.getResourceProvider())
            .setTitle(LocaleController.getString(R.string.AccountFrozenTitle))
            .setMessage(LocaleController.getString(R.string.AccountFrozenText))
            .setPositiveButton(LocaleController.getString(R.string.OK), null)
            .show();
    }
}
