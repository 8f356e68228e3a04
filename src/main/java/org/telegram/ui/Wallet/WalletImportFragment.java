package org.telegram.ui.Wallet;

import org.telegram.ui.ActionBar.BaseFragment;

/** The screen that imports a wallet; here only its address layout is used by other screens. */
public class WalletImportFragment extends BaseFragment {

    /** The address split into two equal lines (the first one longer for an odd length). */
    public static CharSequence formatAddressTwoLines(String address) {
        if (address == null) {
            return "";
        }
        int half = (address.length() + 1) / 2;
        return address.substring(0, half) + "\n" + address.substring(half);
    }
}
