/*
 * Holds one I420 frame in a single native-owned direct buffer, cut into three slices, with a
 * reference count that frees that buffer when the count reaches zero. allocate is the only way to
 * build an instance, so every buffer has this backing and starts at a count of 1, which the holder
 * ends with release.
 */
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/** I420 pixels held in one direct Java buffer: the Y plane, then U and V at half size. */
public class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int width;
    private final int height;
    private final ByteBuffer dataY;
    private final ByteBuffer dataU;
    private final ByteBuffer dataV;
    private final int strideY;
    private final int strideUV;
    private final AtomicInteger refCount = new AtomicInteger(1);
    private ByteBuffer allocated;

    private JavaI420Buffer(int width, int height, ByteBuffer dataY, int strideY, ByteBuffer dataU, ByteBuffer dataV, int strideUV) {
        this.width = width;
        this.height = height;
        this.dataY = dataY;
        this.strideY = strideY;
        this.dataU = dataU;
        this.dataV = dataV;
        this.strideUV = strideUV;
    }

    /** A zeroed buffer for a width x height frame, allocated by native code until released. */
    public static JavaI420Buffer allocate(int width, int height) {
        // Odd sizes round up so chroma covers the last row and column. A 5x3 frame gives strideUV
        // 3, chromaHeight 2, sizeY 15 and sizeUV 6, so 27 bytes in all: Y at 0..15, U at 15..21
        // and V at 21..27.
        int chromaHeight = (height + 1) / 2;
        int strideUV = (width + 1) / 2;
        int sizeY = width * height;
        int sizeUV = strideUV * chromaHeight;
        ByteBuffer buffer = JniCommon.nativeAllocateByteBuffer(sizeY + 2 * sizeUV);
        buffer.position(0).limit(sizeY);
        ByteBuffer y = buffer.slice();
        // The limit is raised before the position moves, because a position past the current limit
        // would throw.
        buffer.limit(sizeY + sizeUV).position(sizeY);
        ByteBuffer u = buffer.slice();
        buffer.limit(sizeY + 2 * sizeUV).position(sizeY + sizeUV);
        ByteBuffer v = buffer.slice();
        JavaI420Buffer result = new JavaI420Buffer(width, height, y, width, u, v, strideUV);
        result.allocated = buffer;
        return result;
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
    public ByteBuffer getDataY() {
        // Each call returns a fresh view, so a caller that moves its position or limit leaves the
        // stored plane as it was.
        return dataY.slice();
    }

    @Override
    public ByteBuffer getDataU() {
        return dataU.slice();
    }

    @Override
    public ByteBuffer getDataV() {
        return dataV.slice();
    }

    @Override
    public int getStrideY() {
        return strideY;
    }

    @Override
    public int getStrideU() {
        return strideUV;
    }

    @Override
    public int getStrideV() {
        return strideUV;
    }

    @Override
    public void release() {
        // A release after the free takes the count below zero and never back to zero, so the
        // buffer is freed only once.
        if (refCount.decrementAndGet() == 0 && allocated != null) {
            JniCommon.nativeFreeByteBuffer(allocated);
        }
    }
}
