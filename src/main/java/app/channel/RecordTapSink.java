/*
 * Adapts LocalRecordTap callbacks to LocalRecorder.onAudioSamples, choosing the ring buffer and
 * resampler by the mode fixed at construction.
 */
package app.channel;

import com.valsaza.webrtc.audio.LocalRecordTap;

import java.util.Objects;

import org.webrtc.audio.JavaAudioDeviceModule;

/** 把录音样本转交给 LocalRecorder；mode 决定使用哪组缓冲与重采样器。 */
public final class RecordTapSink implements LocalRecordTap.Sink {
    public final int mode;
    public final LocalRecorder owner;

    public RecordTapSink(LocalRecorder owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onSamples(JavaAudioDeviceModule.AudioSamples samples) {
        switch (mode) {
            case 0: {
                // Mode 0 drops microphone samples while owner.recording is true; the remote path
                // has no such check.
                if (owner.recording) return;
                Objects.requireNonNull(samples);
                owner.onAudioSamples(samples, owner.micRing, owner.micResampler);
                break;
            }
            // Every mode other than 0 feeds the remote ring buffer and resampler.
            default: {
                Objects.requireNonNull(samples);
                owner.onAudioSamples(samples, owner.remoteRing, owner.remoteResampler);
                break;
            }
        }
    }
}
