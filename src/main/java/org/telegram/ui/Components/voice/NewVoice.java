package org.telegram.ui.Components.voice;

/**
 * Switch for the new voice-message design.
 */
public final class NewVoice {

    /** Key of the new voice design toggle. */
    public static final String KEY = "design_new_voice";

    private NewVoice() {
    }

    /** The new voice design is always on. */
    public static boolean isEnabled() {
        // Fixed to true; KEY is not consulted by this check.
        return true;
    }
}
