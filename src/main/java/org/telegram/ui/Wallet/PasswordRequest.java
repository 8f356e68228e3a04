/*
 * Runs a Telegram account request that may need the two-step password, and retries it with
 * password data until a final result or a non-password error comes back. Each open overload wraps
 * its callbacks in a RequestScope and calls init, which asks the caller's builder for a request,
 * sends it and reads the error. For password-required errors it fetches the password settings and
 * shows a TwoStepVerificationActivity whose delegate calls init again with the entered password.
 * On SRP_ID_INVALID it refreshes the parameters and retries. One RequestScope is shared by every
 * retry, so its finished flag stops stale callbacks and its cleanup runs at most once.
 */
package org.telegram.ui.Wallet;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLMethod;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_account;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeBind;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.TwoStepVerificationActivity;
import org.telegram.ui.TwoStepVerificationSetupActivity;

public class PasswordRequest {

    /**
     * Shortcut that pushes the password screen as a full fragment (forSheet false) and shows the
     * delayed progress dialog (showProgress true).
     */
    static public <Result extends TLObject> void open(final int currentAccount, Utilities.CallbackReturn<TLRPC.InputCheckPasswordSRP, TLMethod<Result>> onRequest, Utilities.Callback3<Result, TLRPC.TL_error, TLRPC.InputCheckPasswordSRP> done) {
        open(currentAccount, onRequest, done, false, true);
    }

    /**
     * The builder returns the request at once for the given password, which is null on the first
     * attempt; no close or cancel callback is attached.
     */
    static public <Result extends TLObject> void open(final int currentAccount, Utilities.CallbackReturn<TLRPC.InputCheckPasswordSRP, TLMethod<Result>> onRequest, Utilities.Callback3<Result, TLRPC.TL_error, TLRPC.InputCheckPasswordSRP> done, boolean forSheet, boolean showProgress) {
        RequestScope scope = new RequestScope(null);
        init(currentAccount, onRequest, null, null, null, done, forSheet, showProgress, scope);
    }

    /**
     * Variant for builders that produce the request later: the builder gets the password plus a
     * callback, and passing null to that callback aborts and closes the scope.
     */
    static public <Result extends TLObject> void open(final int currentAccount, Utilities.Callback2<TLRPC.InputCheckPasswordSRP, Utilities.Callback<TLMethod<Result>>> onRequest, Utilities.Callback3<Result, TLRPC.TL_error, TLRPC.InputCheckPasswordSRP> done, boolean forSheet, boolean showProgress) {
        RequestScope scope = new RequestScope(null);
        init(currentAccount, null, onRequest, null, null, done, forSheet, showProgress, scope);
    }

    /**
     * onClose becomes the scope's cleanup, which runs once whenever the flow ends, whether or not
     * a result was delivered.
     */
    static public <Result extends TLObject> void open(final int currentAccount, Utilities.CallbackReturn<TLRPC.InputCheckPasswordSRP, TLMethod<Result>> onRequest, Utilities.Callback3<Result, TLRPC.TL_error, TLRPC.InputCheckPasswordSRP> done, boolean forSheet, boolean showProgress, Runnable onClose) {
        RequestScope scope = new RequestScope(onClose);
        init(currentAccount, onRequest, null, null, null, done, forSheet, showProgress, scope);
    }

    static public <Result extends TLObject> void open(final int currentAccount, Utilities.Callback2<TLRPC.InputCheckPasswordSRP, Utilities.Callback<TLMethod<Result>>> onRequest, Utilities.Callback3<Result, TLRPC.TL_error, TLRPC.InputCheckPasswordSRP> done, boolean forSheet, boolean showProgress, Runnable onClose) {
        RequestScope scope = new RequestScope(onClose);
        init(currentAccount, null, onRequest, null, null, done, forSheet, showProgress, scope);
    }

    /**
     * onCancel runs only if the flow ends before a result reaches done, for example when the user
     * leaves the password screen or the request comes back null.
     */
    static public <Result extends TLObject> void open(final int currentAccount, Utilities.CallbackReturn<TLRPC.InputCheckPasswordSRP, TLMethod<Result>> onRequest, Utilities.Callback3<Result, TLRPC.TL_error, TLRPC.InputCheckPasswordSRP> done, boolean forSheet, boolean showProgress, Runnable onClose, Runnable onCancel) {
        RequestScope scope = new RequestScope(onClose, onCancel);
        init(currentAccount, onRequest, null, null, null, done, forSheet, showProgress, scope);
    }

    /**
     * Runs one attempt: password and passwordFragment are null on the first call, and each retry
     * passes the password just entered and the screen it came from. Every path either sends a
     * request, shows the password screen or closes the scope.
     */
    static private <Result extends TLObject> void init(final int currentAccount, Utilities.CallbackReturn<TLRPC.InputCheckPasswordSRP, TLMethod<Result>> onRequest, Utilities.Callback2<TLRPC.InputCheckPasswordSRP, Utilities.Callback<TLMethod<Result>>> onRequest2, final TLRPC.InputCheckPasswordSRP password, final TwoStepVerificationActivity passwordFragment, Utilities.Callback3<Result, TLRPC.TL_error, TLRPC.InputCheckPasswordSRP> done, boolean forSheet, boolean showProgress, RequestScope scope) {
        // A retry that comes in after the scope closed, for example from a password screen that is
        // still open, is dropped here.
        if (scope.finished) {
            return;
        }
        // Without a visible fragment, an activity and a logged-in user there is nowhere to show
        // dialogs, so the flow ends at once, and onCancel fires if set.
        final BaseFragment lastFragment = LaunchActivity.getSafeLastFragment();
        if (lastFragment == null || lastFragment.getContext() == null) {
            scope.close();
            return;
        }
        final Activity parentActivity = lastFragment.getParentActivity();
        TLRPC.User user = UserConfig.getInstance(currentAccount).getCurrentUser();
        if (parentActivity == null || user == null) {
            scope.close();
            return;
        }

        // The progress dialog is built even when showProgress is false so that each later path can
        // call dismiss without a check. With the 250 ms delay, replies that arrive quickly never
        // show it.
        final AlertDialog progressDialog = new AlertDialog(lastFragment.getContext(), 3);
        if (showProgress) {
            progressDialog.showDelayed(250);
        }
        // Shared by both builder styles: a null request or an already finished scope aborts before
        // anything is sent.
        Utilities.Callback<TLMethod<Result>> startRequest = request -> {
            if (scope.finished || request == null) {
                progressDialog.dismiss();
                scope.close();
                return;
            }
            final ConnectionsManager connectionsManager = ConnectionsManager.getInstance(currentAccount);
            // Replies are posted to the UI thread, so the scope flags and fragments below are only
            // touched from that thread.
            connectionsManager.sendRequestTyped(request, AndroidUtilities::runOnUIThread, (response, error) -> {
                progressDialog.dismiss();
                if (scope.finished) {
                    return;
                }
                // These errors mean the account has no password or the session or password is too
                // new, so the password settings are fetched to decide between asking for the
                // password and explaining why the action is blocked.
                if (error != null && ("PASSWORD_MISSING".equals(error.text) || error.text.startsWith("PASSWORD_TOO_FRESH_") || error.text.startsWith("SESSION_TOO_FRESH_"))) {
                    if (passwordFragment != null) {
                        passwordFragment.needHideProgress();
                    }
                    // RequestFlagWithoutLogin is also used for the SRP refresh below.
                    connectionsManager.sendRequestTyped(new TL_account.getPassword(), AndroidUtilities::runOnUIThread, (response1, error1) -> {
                        if (scope.finished) {
                            return;
                        }
                        if (error1 == null) {
                            final TwoStepVerificationActivity fragment = scope.passwordFragment();
                            fragment.setCurrentAccount(currentAccount);
                            // Delegate type 1 re-enters init with the entered password and this
                            // screen, so a later success or error is handled against this same
                            // screen and the scope carries over.
                            fragment.setDelegate(1, password1 -> init(currentAccount, onRequest, onRequest2, password1, fragment, done, forSheet, showProgress, scope));
                            fragment.setPassword(response1);
                            BaseFragment lastFragment2 = LaunchActivity.getSafeLastFragment();
                            if (lastFragment2 == null || lastFragment2.getContext() == null) {
                                scope.close();
                                return;
                            }
                            // As a sheet the screen slides in from the left with nested scrolling
                            // turned off; otherwise it is pushed on the fragment stack.
                            if (forSheet) {
                                BaseFragment.BottomSheetParams params = new BaseFragment.BottomSheetParams();
                                params.transitionFromLeft = true;
                                params.allowNestedScroll = false;
                                lastFragment2.showAsSheet(fragment, params);
                            } else {
                                lastFragment2.presentFragment(fragment);
                            }
                        } else {
                            // Fetching the password settings failed, so the flow ends here;
                            // closing first means onCancel and cleanup run before the explanatory
                            // alert appears.
                            scope.close();
                            final AlertDialog.Builder builder2 = new AlertDialog.Builder(parentActivity);
                            builder2.setTitle(LocaleController.getString(R.string.EditAdminTransferAlertTitle));

                            LinearLayout linearLayout = new LinearLayout(parentActivity);
                            linearLayout.setPadding(AndroidUtilities.dp(24), AndroidUtilities.dp(2), AndroidUtilities.dp(24), 0);
                            linearLayout.setOrientation(LinearLayout.VERTICAL);
                            builder2.setView(linearLayout);
                            TextView messageTextView = new TextView(parentActivity);
                            ThemeBind.textColor(messageTextView, Theme.key_dialogTextBlack);
                            messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                            messageTextView.setGravity((LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP);
                            messageTextView.setText(AndroidUtilities.replaceTags(LocaleController.getString(R.string.WithdrawChannelAlertText)));
                            linearLayout.addView(messageTextView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

                            LinearLayout linearLayout2 = new LinearLayout(parentActivity);
                            linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
                            linearLayout.addView(linearLayout2, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 11, 0, 0));

                            ImageView dotImageView = new ImageView(parentActivity);
                            dotImageView.setImageResource(R.drawable.list_circle);
                            dotImageView.setPadding(LocaleController.isRTL ? AndroidUtilities.dp(11) : 0, AndroidUtilities.dp(9), LocaleController.isRTL ? 0 : AndroidUtilities.dp(11), 0);
                            ThemeBind.colorFilter(dotImageView, Theme.key_dialogTextBlack, PorterDuff.Mode.MULTIPLY);

                            messageTextView = new TextView(parentActivity);
                            ThemeBind.textColor(messageTextView, Theme.key_dialogTextBlack);
                            messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                            messageTextView.setGravity((LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP);
                            messageTextView.setText(AndroidUtilities.replaceTags(LocaleController.getString(R.string.EditAdminTransferAlertText1)));

                            if (LocaleController.isRTL) {
                                linearLayout2.addView(messageTextView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
                                linearLayout2.addView(dotImageView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.RIGHT));
                            } else {
                                linearLayout2.addView(dotImageView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));
                                linearLayout2.addView(messageTextView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
                            }

                            linearLayout2 = new LinearLayout(parentActivity);
                            linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
                            linearLayout.addView(linearLayout2, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 11, 0, 0));

                            dotImageView = new ImageView(parentActivity);
                            dotImageView.setImageResource(R.drawable.list_circle);
                            dotImageView.setPadding(LocaleController.isRTL ? AndroidUtilities.dp(11) : 0, AndroidUtilities.dp(9), LocaleController.isRTL ? 0 : AndroidUtilities.dp(11), 0);
                            ThemeBind.colorFilter(dotImageView, Theme.key_dialogTextBlack, PorterDuff.Mode.MULTIPLY);

                            messageTextView = new TextView(parentActivity);
                            ThemeBind.textColor(messageTextView, Theme.key_dialogTextBlack);
                            messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                            messageTextView.setGravity((LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP);
                            messageTextView.setText(AndroidUtilities.replaceTags(LocaleController.getString(R.string.EditAdminTransferAlertText2)));

                            if (LocaleController.isRTL) {
                                linearLayout2.addView(messageTextView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
                                linearLayout2.addView(dotImageView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.RIGHT));
                            } else {
                                linearLayout2.addView(dotImageView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));
                                linearLayout2.addView(messageTextView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
                            }

                            // With PASSWORD_MISSING the alert offers to start password setup
                            // (setup screen type 6). For the too-fresh errors it adds a third
                            // paragraph and only an OK button.
                            if ("PASSWORD_MISSING".equals(error.text)) {
                                builder2.setPositiveButton(LocaleController.getString(R.string.EditAdminTransferSetPassword), (dialogInterface, i) -> {
                                    lastFragment.presentFragment(new TwoStepVerificationSetupActivity(6, null));
                                });
                                builder2.setNegativeButton(LocaleController.getString(R.string.Cancel), null);
                            } else {
                                messageTextView = new TextView(parentActivity);
                                ThemeBind.textColor(messageTextView, Theme.key_dialogTextBlack);
                                messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                                messageTextView.setGravity((LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP);
                                messageTextView.setText(LocaleController.getString(R.string.EditAdminTransferAlertText3));
                                linearLayout.addView(messageTextView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 11, 0, 0));

                                builder2.setNegativeButton(LocaleController.getString(R.string.OK), null);
                            }

                            // The alert is shown on the password screen when it exists, so it
                            // appears over that screen and not behind it.
                            if (passwordFragment != null) {
                                passwordFragment.showDialog(builder2.create());
                            } else {
                                lastFragment.showDialog(builder2.create());
                            }
                        }
                    }, ConnectionsManager.RequestFlagWithoutLogin);
                } else if (error != null && "SRP_ID_INVALID".equals(error.text)) {
                    // The server rejected the SRP id the password was computed with, so the
                    // current password settings are fetched again and the request is rebuilt from
                    // them without asking the user again.
                    connectionsManager.sendRequestTyped(new TL_account.getPassword(), AndroidUtilities::runOnUIThread, (response1, error1) -> {
                        if (scope.finished) {
                            return;
                        }
                        if (error1 == null) {
                            // A screen from an earlier attempt is reused. Otherwise a new one is
                            // created and only presented once preload finishes, provided the scope
                            // is still open.
                            TwoStepVerificationActivity fragment = passwordFragment;
                            if (fragment == null) {
                                final TwoStepVerificationActivity newFragment = scope.passwordFragment();
                                newFragment.setCurrentAccount(currentAccount);
                                newFragment.setDelegate(1, password1 -> init(currentAccount, onRequest, onRequest2, password1, newFragment, done, forSheet, showProgress, scope));
                                // The screen is presented asynchronously, so the retry below may
                                // already be on its way before the screen appears.
                                newFragment.preload(() -> {
                                    BaseFragment lastFragment2 = LaunchActivity.getSafeLastFragment();
                                    if (scope.finished) {
                                        return;
                                    }
                                    if (lastFragment2 == null) {
                                        scope.close();
                                    } else {
                                        if (forSheet) {
                                            BaseFragment.BottomSheetParams params = new BaseFragment.BottomSheetParams();
                                            params.transitionFromLeft = true;
                                            params.allowNestedScroll = false;
                                            lastFragment2.showAsSheet(newFragment, params);
                                        } else {
                                            lastFragment2.presentFragment(newFragment);
                                        }
                                    }
                                });
                                fragment = newFragment;
                            }
                            // The fresh settings are given to the screen and to
                            // initPasswordNewAlgo before getNewSrpPassword is read for the retry,
                            // so the retry uses the refreshed parameters.
                            fragment.setCurrentPasswordInfo(null, response1);
                            TwoStepVerificationActivity.initPasswordNewAlgo(response1);
                            init(currentAccount, onRequest, onRequest2, fragment.getNewSrpPassword(), fragment, done, forSheet, showProgress, scope);
                        } else {
                            scope.close();
                        }
                    }, ConnectionsManager.RequestFlagWithoutLogin);
                } else {
                    // delivering is set before the password screen is finished, so that its
                    // onFragmentDestroy override does not close the scope early, and so that the
                    // close in finally skips onCancel.
                    scope.delivering = true;
                    try {
                        if (passwordFragment != null) {
                            passwordFragment.needHideProgress();
                            passwordFragment.finishFragment();
                        }
                        // done gets the password that produced this reply (null if none was
                        // needed), together with either the response or a non-password error.
                        done.run(response, error, password);
                    } finally {
                        scope.close();
                    }
                }
            });
        };
        // The synchronous builder's result goes straight into startRequest; the asynchronous
        // builder is handed startRequest to call when ready.
        if (onRequest != null) {
            startRequest.run(onRequest.run(password));
        } else if (onRequest2 != null) {
            onRequest2.run(password, startRequest);
        }
    }

    /**
     * State shared by every attempt of one open call: finished blocks late callbacks, and
     * delivering tells a normal end apart from a cancelled one.
     */
    private final static class RequestScope {
        final Runnable cleanup;
        final Runnable cancelled;
        boolean delivering;
        boolean finished;

        RequestScope(Runnable cleanup) {
            this(cleanup, null);
        }

        RequestScope(Runnable cleanup, Runnable cancelled) {
            this.cleanup = cleanup;
            this.cancelled = cancelled;
        }

        /**
         * Idempotent: the first call marks the scope finished and runs cleanup, and later calls do
         * nothing.
         */
        void close() {
            if (finished) {
                return;
            }
            finished = true;
            if (cleanup != null) {
                cleanup.run();
            }
            // cancelled is skipped once delivery has started, so a flow ends with either done or
            // onCancel, not both.
            if (cancelled != null && !delivering) {
                cancelled.run();
            }
        }

        /**
         * Returns a password screen bound to this scope, so that leaving it before a result is
         * delivered ends the flow.
         */
        TwoStepVerificationActivity passwordFragment() {
            return new TwoStepVerificationActivity() {
                @Override
                public void onFragmentDestroy() {
                    // Closes only if there is a callback to run and delivery has not started. With
                    // neither callback set, destroying the screen leaves the scope open.
                    if ((RequestScope.this.cleanup != null || RequestScope.this.cancelled != null) && !RequestScope.this.delivering) {
                        RequestScope.this.close();
                    }
                    super.onFragmentDestroy();
                }
            };
        }
    }
}
