package org.telegram.ui.Components;

import android.os.Looper;

import androidx.media3.exoplayer.ExoPlayer;

/**
 * The app's media player helpers.
 */
public class VideoPlayer {

    /**
     * Runs the player on the main looper, so the position the UI polls advances in step with
     * its frames instead of jumping when a player thread posts.
     */
    public static ExoPlayer.Builder withSteadyPositionUpdates(ExoPlayer.Builder builder) {
        return builder.setLooper(Looper.getMainLooper());
    }
}
