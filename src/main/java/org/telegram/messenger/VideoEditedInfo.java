package org.telegram.messenger;

import org.telegram.ui.Components.Paint.PaintTypeface;

import java.util.ArrayList;

/** How a video is edited before it is sent: what is drawn over it. */
public class VideoEditedInfo {

    public ArrayList<MediaEntity> mediaEntities;

    /** One thing drawn over the video; type 11 is a caption shown from captionStart to captionEnd (ms). */
    public static class MediaEntity {
        public byte type;
        public byte subType;
        public long captionStart;
        public long captionEnd;
        public int[] captionWords;
        public String text;
        public int color;
        public float fontSize;
        public PaintTypeface textTypeface;
        public int textAlign;
        public int viewWidth;
        public int viewHeight;
        public float width;
        public float height;
        public float x;
        public float y;
        public float rotation;
        public float textViewX;
        public float textViewY;
        public float textViewWidth;
        public float textViewHeight;
        public float scale;
    }
}
