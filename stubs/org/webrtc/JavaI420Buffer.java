// Stand-in for WebRTC's JavaI420Buffer: I420 planes in Java heap memory; cropping, scaling
// (bilinear) and conversion are done in Java instead of libyuv.
package org.webrtc;

import java.nio.ByteBuffer;

/** I420 buffer whose three planes live in one Java array, rows without padding. */
public class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int width;
    private final int height;
    private final ByteBuffer dataY;
    private final ByteBuffer dataU;
    private final ByteBuffer dataV;

    private JavaI420Buffer(int width, int height) {
        this.width = width;
        this.height = height;
        int chromaWidth = (width + 1) / 2;
        int chromaSize = chromaWidth * ((height + 1) / 2);
        // The planes are separate heap buffers here, while WebRTC's allocate takes one direct
        // native buffer and slices it into the three planes.
        dataY = ByteBuffer.allocate(width * height);
        dataU = ByteBuffer.allocate(chromaSize);
        dataV = ByteBuffer.allocate(chromaSize);
    }

    /** A new zero-filled width x height buffer. */
    public static JavaI420Buffer allocate(int width, int height) {
        return new JavaI420Buffer(width, height);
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
        return dataY.duplicate();
    }

    @Override
    public ByteBuffer getDataU() {
        return dataU.duplicate();
    }

    @Override
    public ByteBuffer getDataV() {
        return dataV.duplicate();
    }

    @Override
    public int getStrideY() {
        return width;
    }

    @Override
    public int getStrideU() {
        return (width + 1) / 2;
    }

    @Override
    public int getStrideV() {
        return (width + 1) / 2;
    }

    /** Already I420: the same buffer, retained. */
    @Override
    public VideoFrame.I420Buffer toI420() {
        retain();
        return this;
    }

    /** The planes are garbage-collected, so holds are not counted. */
    @Override
    public void retain() {}

    @Override
    public void release() {}

    @Override
    public VideoFrame.Buffer cropAndScale(
            int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
        // Every call copies into a new buffer, even when the scale size equals the crop size;
        // WebRTC in that case wraps the cropped region of the same planes without copying.
        JavaI420Buffer out = allocate(scaleWidth, scaleHeight);
        scalePlane(dataY, width, cropX, cropY, cropWidth, cropHeight,
                out.dataY, scaleWidth, scaleWidth, scaleHeight);
        int chromaStride = getStrideU();
        int outChromaWidth = (scaleWidth + 1) / 2;
        int outChromaHeight = (scaleHeight + 1) / 2;
        int chromaCropWidth = Math.max(1, (cropWidth + 1) / 2);
        int chromaCropHeight = Math.max(1, (cropHeight + 1) / 2);
        scalePlane(dataU, chromaStride, cropX / 2, cropY / 2, chromaCropWidth, chromaCropHeight,
                out.dataU, outChromaWidth, outChromaWidth, outChromaHeight);
        scalePlane(dataV, chromaStride, cropX / 2, cropY / 2, chromaCropWidth, chromaCropHeight,
                out.dataV, outChromaWidth, outChromaWidth, outChromaHeight);
        return out;
    }

    /** Bilinear resampling of a source rectangle onto a whole destination plane. */
    private static void scalePlane(ByteBuffer src, int srcStride, int srcX, int srcY, int srcW,
            int srcH, ByteBuffer dst, int dstStride, int dstW, int dstH) {
        float stepX = (float) srcW / dstW;
        float stepY = (float) srcH / dstH;
        for (int y = 0; y < dstH; y++) {
            float fy = Math.max(0f, Math.min(srcH - 1, (y + 0.5f) * stepY - 0.5f));
            int y0 = (int) fy;
            int y1 = Math.min(srcH - 1, y0 + 1);
            float wy = fy - y0;
            for (int x = 0; x < dstW; x++) {
                float fx = Math.max(0f, Math.min(srcW - 1, (x + 0.5f) * stepX - 0.5f));
                int x0 = (int) fx;
                int x1 = Math.min(srcW - 1, x0 + 1);
                float wx = fx - x0;
                int row0 = (srcY + y0) * srcStride + srcX;
                int row1 = (srcY + y1) * srcStride + srcX;
                float top = (src.get(row0 + x0) & 0xff) * (1 - wx) + (src.get(row0 + x1) & 0xff) * wx;
                float bottom =
                        (src.get(row1 + x0) & 0xff) * (1 - wx) + (src.get(row1 + x1) & 0xff) * wx;
                dst.put(y * dstStride + x, (byte) Math.round(top * (1 - wy) + bottom * wy));
            }
        }
    }
}
