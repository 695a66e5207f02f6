// Stand-in for WebRTC's JavaAudioDeviceModule: keeps the sample and buffer callbacks and calls
// them with the 16-bit PCM the recording and playback paths hand it, as the engine's audio
// threads do.
package org.webrtc.audio;

import android.media.AudioFormat;

import java.nio.ByteBuffer;

/** Audio device module: PCM from the microphone and to the speaker passes its callbacks. */
public class JavaAudioDeviceModule {
    /** Gets each recorded (microphone) chunk. */
    public interface SamplesReadyCallback {
        void onWebRtcAudioRecordSamplesReady(AudioSamples samples);
    }

    /** Gets each played-out (remote) chunk. */
    public interface PlaybackSamplesReadyCallback {
        void onWebRtcAudioTrackSamplesReady(AudioSamples samples);
    }

    /** May change a recorded buffer in place before it is sent; returns the capture timestamp. */
    public interface AudioBufferCallback {
        long onBuffer(ByteBuffer buffer, int audioFormat, int channelCount, int sampleRate,
                int numBytes, long captureTimestampNs);
    }

    /** One chunk of PCM with its format. */
    public static class AudioSamples {
        private final int channelCount;
        private final int sampleRate;
        private final byte[] data;

        public AudioSamples(int channelCount, int sampleRate, byte[] data) {
            this.channelCount = channelCount;
            this.sampleRate = sampleRate;
            this.data = data;
        }

        public int getChannelCount() {
            return channelCount;
        }

        public int getSampleRate() {
            return sampleRate;
        }

        public byte[] getData() {
            return data;
        }
    }

    private final SamplesReadyCallback recordSamples;
    private final PlaybackSamplesReadyCallback playbackSamples;
    private final AudioBufferCallback recordBuffer;
    private volatile boolean recording;

    /** Any callback may be null. */
    public JavaAudioDeviceModule(SamplesReadyCallback recordSamples,
            PlaybackSamplesReadyCallback playbackSamples, AudioBufferCallback recordBuffer) {
        this.recordSamples = recordSamples;
        this.playbackSamples = playbackSamples;
        this.recordBuffer = recordBuffer;
    }

    /**
     * Starts the recording path before a call needs it; the stand-in applies no voice processing,
     * so {@code options} only name what the real module would run.
     */
    public void prewarmRecording(AudioProcessingOptions options) {
        recording = true;
    }

    /** Stops the recording path; later recorded data is dropped. */
    public void requestStopRecording() {
        recording = false;
    }

    /**
     * Recording thread: numBytes of 16-bit PCM read from the microphone first pass the buffer
     * callback, which may mix into them, and then reach the samples callback as a copy.
     */
    public long deliverRecordedData(ByteBuffer buffer, int channelCount, int sampleRate,
            int numBytes, long captureTimestampNs) {
        if (!recording) {
            return captureTimestampNs;
        }
        long timestamp = captureTimestampNs;
        if (recordBuffer != null) {
            timestamp = recordBuffer.onBuffer(
                    buffer, AudioFormat.ENCODING_PCM_16BIT, channelCount, sampleRate, numBytes, captureTimestampNs);
        }
        if (recordSamples != null) {
            recordSamples.onWebRtcAudioRecordSamplesReady(new AudioSamples(
                    channelCount, sampleRate, copy(buffer, numBytes)));
        }
        return timestamp;
    }

    /** Playout thread: numBytes of 16-bit PCM about to be played reach the playback callback. */
    public void deliverPlayedData(ByteBuffer buffer, int channelCount, int sampleRate, int numBytes) {
        if (playbackSamples != null) {
            playbackSamples.onWebRtcAudioTrackSamplesReady(new AudioSamples(
                    channelCount, sampleRate, copy(buffer, numBytes)));
        }
    }

    private static byte[] copy(ByteBuffer buffer, int numBytes) {
        byte[] bytes = new byte[numBytes];
        buffer.duplicate().get(bytes);
        return bytes;
    }
}
