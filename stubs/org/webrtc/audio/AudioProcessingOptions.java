// Stand-in for the WebRTC fork's AudioProcessingOptions: which voice processing a (pre-warmed)
// recording runs with. The stand-in applies none, so it holds no switches.
package org.webrtc.audio;

/** Voice processing switches for the recording path. */
public class AudioProcessingOptions {
}
