/*
 * Keeps the set of live screen capturers. OrientationAwareScreenCapturer adds itself when a
 * capture starts and removes itself on release; other code can count or stop them. Every read or
 * change of the set holds the class lock.
 */
package com.valsaza.webrtc;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The screen captures that are running in this process.
 */
public final class ScreenCaptureRegistry {
    /**
     * Insertion order is start order, so stopAll stops the oldest capture first, and a capturer
     * added twice counts once.
     */
    private static final Set<OrientationAwareScreenCapturer> live = new LinkedHashSet<>();

    private ScreenCaptureRegistry() {
    }

    static synchronized void add(OrientationAwareScreenCapturer capturer) {
        live.add(capturer);
    }

    static synchronized void remove(OrientationAwareScreenCapturer capturer) {
        live.remove(capturer);
    }

    public static synchronized int liveCount() {
        return live.size();
    }

    /** Stops every running capture; reason goes to the log. */
    public static void stopAll(String reason) {
        List<OrientationAwareScreenCapturer> capturers;
        synchronized (ScreenCaptureRegistry.class) {
            // stopCapture removes each capturer from live, so looping over live itself would
            // change it mid-loop; the copy also keeps this lock released while capturer locks are
            // taken.
            capturers = new ArrayList<>(live);
        }
        if (capturers.isEmpty()) {
            return;
        }
        Log.i("VzScreenCapture", "stopping " + capturers.size() + " screen capture(s): " + reason);
        for (OrientationAwareScreenCapturer capturer : capturers) {
            capturer.stopCapture();
        }
    }
}
