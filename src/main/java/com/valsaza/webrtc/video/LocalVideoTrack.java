package com.valsaza.webrtc.video;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

/**
 * A local camera track: each captured frame passes the attached processors in the order they
 * were added, and the last result reaches the track's sinks.
 */
public class LocalVideoTrack implements VideoSink {
    /** Turns a frame into the frame passed on; may return its input unchanged. */
    public interface ExternalVideoFrameProcessing {
        VideoFrame onFrame(VideoFrame frame);
    }

    private final VideoTrack track;
    private final List<ExternalVideoFrameProcessing> processors = new CopyOnWriteArrayList<>();

    public LocalVideoTrack(VideoTrack track) {
        this.track = track;
    }

    public void addProcessor(ExternalVideoFrameProcessing processor) {
        processors.add(processor);
    }

    /** Capturer side: runs the processors, then hands the result to the track's sinks. */
    @Override
    public void onFrame(VideoFrame frame) {
        VideoFrame current = frame;
        for (ExternalVideoFrameProcessing processor : processors) {
            VideoFrame next = processor.onFrame(current);
            // Frames made by a processor belong to this track; the captured one to the capturer.
            if (next != current && current != frame) {
                current.release();
            }
            current = next;
        }
        track.onFrame(current);
        if (current != frame) {
            current.release();
        }
    }
}
