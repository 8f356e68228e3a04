/*
 * Builds the settings tab as a flat list of buttons, each tagged with one of the id constants.
 * fillItems() puts the rows in order, and onClick() maps each id to the screen or action it opens.
 * The debug row appears only in private debug builds, the back arrow is removed and long presses
 * are not handled.
 */
package org.telegram.ui;

import android.content.Context;
import android.view.View;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalFragment;

import java.util.ArrayList;

/**
 * The settings tab of the main screen: one row for each screen that nothing else opens.
 */
public class SettingsActivity extends UniversalFragment {

    /**
     * These ids only need to differ from each other, since onClick() matches on them. Row order
     * comes from fillItems(), not from the numbers: BUTTON_SCAN_QR (4403) is listed before
     * BUTTON_MY_PROFILE (4402).
     */
    private static final int BUTTON_PAWGRAM_ACCESS = 4101;
    private static final int BUTTON_PAWGRAM_UPDATE = 4102;
    private static final int BUTTON_WALLET = 4201;
    private static final int BUTTON_SPEECH_TO_TEXT = 4301;
    private static final int BUTTON_QR_CODE = 4401;
    private static final int BUTTON_MY_PROFILE = 4402;
    private static final int BUTTON_DEBUG_NESTED_SCROLL = 4501;
    private static final int BUTTON_SCAN_QR = 4403;

    @Override
    public View createView(Context context) {
        View view = super.createView(context);
        // The back arrow is dropped from the action bar that super.createView() has set up, as
        // this tab has no screen to go back to.
        actionBar.setBackButtonDrawable(null);
        return view;
    }

    @Override
    protected CharSequence getTitle() {
        return LocaleController.getString(R.string.Settings);
    }

    @Override
    protected void fillItems(ArrayList<UItem> items, UniversalAdapter adapter) {
        // The two Pawgram rows take their text from getPawgramString, while every other row uses
        // getString.
        items.add(UItem.asButton(BUTTON_PAWGRAM_ACCESS, LocaleController.getPawgramString(R.string.PawgramRequestAccess)));
        items.add(UItem.asButton(BUTTON_PAWGRAM_UPDATE, LocaleController.getPawgramString(R.string.PawgramCheckUpdates)));
        items.add(UItem.asButton(BUTTON_WALLET, LocaleController.getString(R.string.Wallet)));
        items.add(UItem.asButton(BUTTON_SPEECH_TO_TEXT, LocaleController.getString(R.string.SpeechToTextPageTitle)));
        items.add(UItem.asButton(BUTTON_QR_CODE, LocaleController.getString(R.string.QrCode)));
        items.add(UItem.asButton(BUTTON_SCAN_QR, LocaleController.getString(R.string.ScanQrCode)));
        items.add(UItem.asButton(BUTTON_MY_PROFILE, LocaleController.getString(R.string.MyProfile)));
        // Only builds with DEBUG_PRIVATE_VERSION list the nested-scroll test row. In other builds
        // its id never appears, so its onClick branch is never reached.
        if (org.telegram.messenger.BuildVars.DEBUG_PRIVATE_VERSION) {
            items.add(UItem.asButton(BUTTON_DEBUG_NESTED_SCROLL, LocaleController.getString(R.string.DebugNestedScroll)));
        }
    }

    @Override
    protected void onClick(UItem item, View view, int position, float x, float y) {
        if (item.id == BUTTON_PAWGRAM_ACCESS) {
            org.telegram.tgnet.PawgramEnrollment.openForAccount(getParentActivity(), currentAccount);
        } else if (item.id == BUTTON_PAWGRAM_UPDATE) {
            // The check runs with true and an empty callback, so nothing here follows its
            // completion.
            org.telegram.messenger.PawgramUpdater.check(getParentActivity(), true, () -> {});
        } else if (item.id == BUTTON_WALLET) {
            presentFragment(new org.telegram.ui.Wallet.WalletActivity());
        } else if (item.id == BUTTON_SPEECH_TO_TEXT) {
            presentFragment(new org.telegram.ui.Dictation.SpeechSettingsActivity());
        } else if (item.id == BUTTON_QR_CODE) {
            presentFragment(org.telegram.ui.QrShare.QrShareActivity.self(currentAccount));
        } else if (item.id == BUTTON_SCAN_QR) {
            // Without camera permission this only asks for it, with request code 34, and returns.
            // Nothing in this method opens the scanner after the grant, so the row has to be
            // tapped again.
            if (getParentActivity().checkSelfPermission(android.Manifest.permission.CAMERA) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                getParentActivity().requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 34);
                return;
            }
            org.telegram.ui.QrShare.QrShareActivity.openCameraScanActivity(this);
        } else if (item.id == BUTTON_MY_PROFILE) {
            // Opens the profile of the user signed in on this tab's account.
            presentFragment(ProfileActivity.of(org.telegram.messenger.UserConfig.getInstance(currentAccount).getClientUserId()));
        } else if (item.id == BUTTON_DEBUG_NESTED_SCROLL) {
            presentFragment(new NestedRecyclerCoordinatorTestActivity());
        }
    }

    @Override
    protected boolean onLongClick(UItem item, View view, int position, float x, float y) {
        // Returning false leaves long presses unhandled on every row.
        return false;
    }
}
