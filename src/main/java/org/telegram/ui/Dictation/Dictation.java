package org.telegram.ui.Dictation;

import org.telegram.messenger.MessagesController;

/**
 * Dictation switches.
 */
public class Dictation {

    /** Debug switch: the recogniser plays its built-in script instead of listening. */
    public static boolean isSimulated() {
        return MessagesController.getGlobalMainSettings().getBoolean("dictation_simulated", false);
    }
}
