package org.telegram.utils.settings;

import org.telegram.ui.ActionBar.SimpleActionBarDoneButton;

/**
 * Local appearance settings shared by many screens.
 */
public final class SharedSettings {

    private SharedSettings() {}

    /** Whether voice recording runs the noise suppressor. */
    public static final EnumSetting<org.telegram.utils.recorder.audio.AudioRecordingSession.NoiseSuppression> audioRecorderNoiseSuppression =
        EnumSetting.of("audioRecorderNoiseSuppression", org.telegram.utils.recorder.audio.AudioRecordingSession.NoiseSuppression.class, org.telegram.utils.recorder.audio.AudioRecordingSession.NoiseSuppression.RNNOISE);

    /** How a header's done button looks when the screen does not choose. */
    public static final EnumSetting<SimpleActionBarDoneButton.Style> headerDoneButtonStyle =
        EnumSetting.of("headerDoneButtonStyle", SimpleActionBarDoneButton.Style.class, SimpleActionBarDoneButton.Style.GLASS);

    public static final EnumSetting<SimpleActionBarDoneButton.Shape> headerDoneButtonShape =
        EnumSetting.of("headerDoneButtonShape", SimpleActionBarDoneButton.Shape.class, SimpleActionBarDoneButton.Shape.ICON);
}
