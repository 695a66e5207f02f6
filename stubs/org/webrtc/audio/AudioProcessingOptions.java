// Stand-in for the WebRTC fork's AudioProcessingOptions: which voice processing a (pre-warmed)
// recording runs with.
package org.webrtc.audio;

/** Voice processing switches for the recording path. */
public class AudioProcessingOptions {
    public boolean echoCancellation = true;
    public boolean noiseSuppression = true;
    public boolean autoGainControl = true;
}
