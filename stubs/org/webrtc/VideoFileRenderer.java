// Stand-in for WebRTC's VideoFileRenderer: writes frames as raw I420 into a Y4M file.
package org.webrtc;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** Writes each frame it gets into a .y4m file of a fixed size. */
public class VideoFileRenderer {
    private final FileOutputStream out;
    private final int width;
    private final int height;

    public VideoFileRenderer(String outputFile, int width, int height) throws IOException {
        this.width = width;
        this.height = height;
        out = new FileOutputStream(outputFile);
        out.write(("YUV4MPEG2 C420 W" + width + " H" + height + " Ip F30:1 A1:1\n")
                .getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * File-thread step: appends one I420 buffer (already scaled to the file's size) as a frame,
     * then releases the buffer. {@code frame} is the frame the buffer was made from.
     */
    public static void writeFrameOnFileThread(VideoFileRenderer renderer, VideoFrame.I420Buffer buffer, VideoFrame frame) {
        try {
            renderer.out.write("FRAME\n".getBytes(StandardCharsets.US_ASCII));
            int chromaWidth = (renderer.width + 1) / 2, chromaHeight = (renderer.height + 1) / 2;
            writePlane(renderer.out, buffer.getDataY(), buffer.getStrideY(), renderer.width,
                    renderer.height);
            writePlane(renderer.out, buffer.getDataU(), buffer.getStrideU(), chromaWidth, chromaHeight);
            writePlane(renderer.out, buffer.getDataV(), buffer.getStrideV(), chromaWidth, chromaHeight);
        } catch (IOException e) {
            throw new RuntimeException("Error writing video to disk", e);
        } finally {
            buffer.release();
        }
    }

    private static void writePlane(FileOutputStream out, ByteBuffer plane, int stride, int width,
            int height) throws IOException {
        byte[] row = new byte[width];
        for (int y = 0; y < height; y++) {
            ByteBuffer line = plane.duplicate();
            ((java.nio.Buffer) line).position(y * stride);
            line.get(row);
            out.write(row);
        }
    }

    public void release() throws IOException {
        out.close();
    }
}
