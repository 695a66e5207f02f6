package com.valsaza.webrtc.audio;

import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Routes WebRTC's raw PCM sample callbacks from the
 * {@link JavaAudioDeviceModule} into at most two active consumers: one
 * for the local mic and one for the remote playback.
 *
 * <p>The {@link JavaAudioDeviceModule.AudioSamples} are handed to each
 * sink as delivered; sinks register and unregister via
 * {@link #setSinks(Sink, Sink)}.
 */
public final class LocalRecordTap {

    /** Receives audio samples from WebRTC. */
    public interface Sink {
        void onSamples(JavaAudioDeviceModule.AudioSamples samples);
    }

    public static final LocalRecordTap instance = new LocalRecordTap();

    /**
     * Written by setSinks and read from the audio callbacks, which may run on other threads, so
     * both fields are volatile.
     */
    private volatile Sink mic;
    private volatile Sink remote;

    private LocalRecordTap() {}

    /** Point the taps at the current recordings (null to stop). */
    public void setSinks(Sink mic, Sink remote) {
        // The two fields are set one after the other, so a callback may briefly see the new mic
        // sink alongside the old remote one.
        this.mic = mic;
        this.remote = remote;
    }

    public final JavaAudioDeviceModule.SamplesReadyCallback micCallback =
        new JavaAudioDeviceModule.SamplesReadyCallback() {
            @Override
            public void onWebRtcAudioRecordSamplesReady(
                JavaAudioDeviceModule.AudioSamples samples) {
                // Read the field once so a concurrent setSinks(null, ...) between the check and
                // the call cannot cause a NullPointerException.
                Sink s = mic;
                if (s != null) s.onSamples(samples);
            }
        };

    public final JavaAudioDeviceModule.PlaybackSamplesReadyCallback remoteCallback =
        new JavaAudioDeviceModule.PlaybackSamplesReadyCallback() {
            @Override
            public void onWebRtcAudioTrackSamplesReady(
                JavaAudioDeviceModule.AudioSamples samples) {
                Sink s = remote;
                if (s != null) s.onSamples(samples);
            }
        };
}
