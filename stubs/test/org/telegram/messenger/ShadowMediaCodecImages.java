/*
 * Stand-in for the device's codecs handing their buffers as images (Robolectric's MediaCodec
 * gives only byte buffers): getInputImage and getOutputImage are the codec's buffer as a planar
 * YUV 4:2:0 image of the configured width and height, as a device's codec in
 * COLOR_FormatYUV420Flexible gives. setOutputSurface gives a decoder (AvcPcm.Decoder) its new
 * surface. Listed in robolectric.properties.
 */
package org.telegram.messenger;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;

@Implements(MediaCodec.class)
public class ShadowMediaCodecImages extends ShadowMediaCodec {

    /** setOutputSurface: a decoder renders to its new surface from then on. */
    @Implementation
    protected void native_setSurface(Surface surface) {
        ShadowMediaCodec.CodecConfig.Codec codec = ReflectionHelpers.getField(this, "fakeCodec");
        if (codec instanceof AvcPcm.Decoder) {
            ((AvcPcm.Decoder) codec).surface = surface;
        }
    }

    @Implementation
    protected Image getImage(boolean input, int index) {
        // Output images also take their size from the input format here, whereas on a device
        // getOutputImage lays the image out by the codec's output format.
        MediaFormat format = getInputFormat();
        ByteBuffer buffer = getBuffer(input, index);
        if (buffer == null || format == null || !format.containsKey(MediaFormat.KEY_WIDTH)) {
            return null;
        }
        int width = format.getInteger(MediaFormat.KEY_WIDTH), height = format.getInteger(MediaFormat.KEY_HEIGHT);
        return new Planar(buffer, width, height);
    }

    private static final class Planar extends Image {
        private final Plane[] planes;
        private final int width, height;

        Planar(ByteBuffer buffer, int width, int height) {
            this.width = width;
            this.height = height;
            int luma = width * height, chroma = luma / 4;
            planes = new Plane[]{plane(buffer, 0, luma, width), plane(buffer, luma, chroma, width / 2), plane(buffer, luma + chroma, chroma, width / 2)};
        }

        private static Plane plane(ByteBuffer buffer, int offset, int length, int stride) {
            ByteBuffer data = buffer.duplicate();
            data.clear().position(offset).limit(offset + length);
            ByteBuffer slice = data.slice();
            return new Plane() {
                @Override
                public int getRowStride() {
                    return stride;
                }

                @Override
                public int getPixelStride() {
                    return 1;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return slice;
                }
            };
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return 0;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        /**
         * Closing does nothing, so the planes stay readable afterwards; an Android Image throws
         * IllegalStateException from its methods once it has been closed.
         */
        @Override
        public void close() {
        }
    }
}
