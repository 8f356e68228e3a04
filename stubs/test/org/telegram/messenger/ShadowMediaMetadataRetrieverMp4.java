/*
 * Stand-in for the device's frame grabber (Robolectric's MediaMetadataRetriever gives only what a
 * test registers): the frame of an MP4's video at a time is its last sync picture up to then,
 * read with ShadowMediaExtractorMp4 and AvcPcm; the duration is the video's. Listed in
 * robolectric.properties.
 */
package org.telegram.messenger;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;

@Implements(MediaMetadataRetriever.class)
public class ShadowMediaMetadataRetrieverMp4 {

    private ShadowMediaExtractorMp4.Track video;

    @Implementation
    protected void setDataSource(String path) {
        try {
            for (ShadowMediaExtractorMp4.Track track : ShadowMediaExtractorMp4.read(new File(path))) {
                if (track.format.sampleMimeType != null && track.format.sampleMimeType.startsWith("video/")) {
                    video = track;
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        return video == null || video.meta.isEmpty() ? null : AvcPcm.decodeIdr(video.sample(video.syncAt(timeUs)), false, video.format.width);
    }

    @Implementation
    protected Bitmap getFrameAtTime(long timeUs) {
        return getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_PREVIOUS_SYNC);
    }

    @Implementation
    protected String extractMetadata(int key) {
        return key == MediaMetadataRetriever.METADATA_KEY_DURATION && video != null ? String.valueOf(video.durationUs / 1000) : null;
    }

    @Implementation
    protected void release() {
    }
}
