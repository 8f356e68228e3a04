package org.telegram.ui.VoiceLive;

import org.telegram.messenger.MessagesController;
import org.telegram.ui.Dictation.DictationAsr;

/**
 * Feature flags + availability for live voice text.
 * Default: feature ON; field-mode ON.
 */
public final class VoiceLive {

    public static final String ENABLED_KEY = "asr_live_text";
    public static final String FIELD_KEY   = "design_voice_live_field";

    static final String TAG = "VoiceLive";

    private VoiceLive() {}

    /**
     * Both flags default to true, so a preference that was never written reads as on.
     */
    public static boolean isEnabled() {
        return MessagesController.getGlobalMainSettings().getBoolean(ENABLED_KEY, true);
    }

    public static void setEnabled(boolean on) {
        MessagesController.getGlobalMainSettings().edit().putBoolean(ENABLED_KEY, on).apply();
    }

    public static boolean isFieldMode() {
        return MessagesController.getGlobalMainSettings().getBoolean(FIELD_KEY, true);
    }

    public static void setFieldMode(boolean on) {
        MessagesController.getGlobalMainSettings().edit().putBoolean(FIELD_KEY, on).apply();
    }

    /** Live text is available only when the user opted in AND dictation ASR is usable. */
    public static boolean isAvailable(long dialogId) {
        // The stored flag is checked first, so ASR usability is only queried while live text is
        // switched on.
        return isEnabled() && DictationAsr.isUsable();
    }

}
