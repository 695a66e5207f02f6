// Stand-in for WebRTC's VideoFrame: a buffer with its rotation and capture time, and the buffer
// interfaces the project reads frames through.
package org.webrtc;

import java.nio.ByteBuffer;

/** One video frame: a reference-counted buffer, its rotation in degrees and its timestamp. */
public class VideoFrame {
    /** Pixel data of a frame; released when its last holder lets go. */
    public interface Buffer {
        int getWidth();

        int getHeight();

        /** The buffer as I420; the caller releases the result. */
        I420Buffer toI420();

        void retain();

        void release();

        /** Crops the given rectangle and scales it to scaleWidth x scaleHeight, as a new buffer. */
        Buffer cropAndScale(
                int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight);
    }

    /** Planar 4:2:0 buffer: full-size Y, half-size U and V. */
    public interface I420Buffer extends Buffer {
        ByteBuffer getDataY();

        ByteBuffer getDataU();

        ByteBuffer getDataV();

        int getStrideY();

        int getStrideU();

        int getStrideV();
    }

    private final Buffer buffer;
    private final int rotation;
    private final long timestampNs;

    public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
        this.buffer = buffer;
        this.rotation = rotation;
        this.timestampNs = timestampNs;
    }

    public Buffer getBuffer() {
        return buffer;
    }

    public int getRotation() {
        return rotation;
    }

    public long getTimestampNs() {
        return timestampNs;
    }

    public void retain() {
        buffer.retain();
    }

    public void release() {
        buffer.release();
    }
}
