// Stand-in for WebRTC's VideoTrack: the frames its source feeds in reach every sink added to it.
package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

/** A video track; {@link #onFrame} is where its source delivers frames. */
public class VideoTrack implements VideoSink {
    private final CopyOnWriteArrayList<VideoSink> sinks = new CopyOnWriteArrayList<>();

    public void addSink(VideoSink sink) {
        sinks.addIfAbsent(sink);
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    /** Hands the frame to each sink in the order they were added. */
    @Override
    public void onFrame(VideoFrame frame) {
        for (VideoSink sink : sinks) {
            sink.onFrame(frame);
        }
    }
}
