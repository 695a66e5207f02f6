// Stand-in for WebRTC's VideoSink: whatever takes the frames of a track.
package org.webrtc;

/** Receives the frames of a video track. */
public interface VideoSink {
    void onFrame(VideoFrame frame);
}
