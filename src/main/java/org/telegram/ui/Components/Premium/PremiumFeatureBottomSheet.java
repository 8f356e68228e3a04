/*
 * Builds the sheet's only content: a centred 15dp text view with 24dp padding, coloured from the
 * fragment's resources provider, set as the sheet's custom view. featureType chooses the text;
 * voice-to-text is the only type given a string, so any other type leaves the text view empty.
 */
package org.telegram.ui.Components.Premium;

import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;

/**
 * A sheet that presents one Premium feature to a user who doesn't have it.
 */
public class PremiumFeatureBottomSheet extends BottomSheet {

    /** Voice-to-text. */
    public static final int PREMIUM_FEATURE_VOICE_TO_TEXT = 8;

    public PremiumFeatureBottomSheet(BaseFragment fragment, int featureType, boolean onlySelectedType) {
        super(fragment.getContext(), false, fragment.getResourceProvider());
        TextView text = new TextView(getContext());
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        text.setGravity(Gravity.CENTER);
        text.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, fragment.getResourceProvider()));
        text.setPadding(AndroidUtilities.dp(24), AndroidUtilities.dp(24), AndroidUtilities.dp(24), AndroidUtilities.dp(24));
        if (featureType == PREMIUM_FEATURE_VOICE_TO_TEXT) {
            // The localized string is passed through replaceTags before it is set.
            text.setText(AndroidUtilities.replaceTags(LocaleController.getString(R.string.SpeechToTextTranscriptionCloudPremium)));
        }
        setCustomView(text);
    }
}
