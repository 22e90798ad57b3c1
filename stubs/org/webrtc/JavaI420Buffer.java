// Stand-in for org.webrtc.JavaI420Buffer (Google WebRTC Android SDK): an I420 frame buffer in Java heap memory
// with a reference count; toI420 hands out the same buffer with one more reference.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int width;
    private final int height;
    private final ByteBuffer dataY;
    private final ByteBuffer dataU;
    private final ByteBuffer dataV;
    private final int strideY;
    private final int strideUV;
    private final AtomicInteger refCount = new AtomicInteger(1);

    private JavaI420Buffer(int width, int height, ByteBuffer y, int strideY, ByteBuffer u, ByteBuffer v, int strideUV) {
        this.width = width;
        this.height = height;
        this.dataY = y;
        this.strideY = strideY;
        this.dataU = u;
        this.dataV = v;
        this.strideUV = strideUV;
    }

    public static JavaI420Buffer allocate(int width, int height) {
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        return new JavaI420Buffer(width, height, ByteBuffer.allocateDirect(width * height), width,
                ByteBuffer.allocateDirect(chromaWidth * chromaHeight), ByteBuffer.allocateDirect(chromaWidth * chromaHeight),
                chromaWidth);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public ByteBuffer getDataY() {
        return dataY.slice();
    }

    public ByteBuffer getDataU() {
        return dataU.slice();
    }

    public ByteBuffer getDataV() {
        return dataV.slice();
    }

    public int getStrideY() {
        return strideY;
    }

    public int getStrideU() {
        return strideUV;
    }

    public int getStrideV() {
        return strideUV;
    }

    public VideoFrame.I420Buffer toI420() {
        retain();
        return this;
    }

    /**
     * WebRTC's reference counting throws when retain is called on a buffer whose count has already
     * reached zero; this stub counts it up again.
     */
    public void retain() {
        refCount.incrementAndGet();
    }

    public void release() {
        if (refCount.decrementAndGet() < 0) throw new IllegalStateException("buffer released too often");
    }

    /** References still held; 0 once every holder has released it. */
    public int refCount() {
        return refCount.get();
    }
}
