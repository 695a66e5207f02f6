/*
 * One encoded sample for the writer loop: track kind, payload, microsecond timestamp, key-frame
 * flag, and an end-of-stream flag for markers that are counted, never written.
 */
package app.channel;

public final class EncodedChunk {

    public final boolean isVideo;
    public final byte[] data;
    public final long presentationTimeUs;
    public final boolean keyFrame;
    public final boolean endOfStream;

    public EncodedChunk(boolean isVideo, byte[] data, long presentationTimeUs, boolean keyFrame, boolean endOfStream) {
        this.isVideo = isVideo;
        this.data = data;
        this.presentationTimeUs = presentationTimeUs;
        this.keyFrame = keyFrame;
        this.endOfStream = endOfStream;
    }
}
