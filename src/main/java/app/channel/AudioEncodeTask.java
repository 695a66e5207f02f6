/*
 * Runs one of three background jobs picked by mode: two pass the codec to the recorder's drain
 * routine with opposite flags, and mode 1 feeds the codec PCM. That loop reads mic and remote
 * blocks, meters, sums and limits them, and queues each block with a sample-count timestamp. It is
 * paced to the wall clock and runs while the recorder stays active.
 */
package app.channel;

import android.media.MediaCodec;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import kotlin.jvm.internal.Intrinsics;

public final class AudioEncodeTask implements Runnable {

    public final int mode;

    public final LocalRecorder recorder;
    public final MediaCodec codec;

    public AudioEncodeTask(LocalRecorder recorder, MediaCodec codec, int mode) {
        this.mode = mode;
        this.recorder = recorder;
        this.codec = codec;
    }

    /** Background thread work.
     *  0 = hand the codec to the recorder with the flag cleared
     *  1 = audio mix + encode
     *  any other mode = hand the codec to the recorder with the flag set */
    @Override
    public final void run() {

        if (mode == 0) {
            recorder.drainCodec(codec, false);
            return;
        }

        /** 1 = audio mix + encode */
        if (mode == 1) {
            long wallStart = System.nanoTime();
            long startUs = wallStart / 1000 - recorder.startUs;
            short[] mic = new short[2048];
            short[] rem = new short[2048];
            // Int, not short: 30000 + 10000 = 40000 fits here, where a short sum would wrap
            // negative.
            int[] mix = new int[2048];
            // Advances 1024 per 2048-short block and drives both pacing and timestamps.
            long outSamples = 0;
            try {

                /** Main loop */
                while (recorder.active.get()) {
                    // After three blocks outSamples is 3072, so this block is due 3072 /
                    // SAMPLE_RATE seconds after wallStart. Sleeping only on a positive gap lets a
                    // late loop catch up without drift.
                    long dueNs = wallStart + (outSamples * 1_000_000_000L) / LocalRecorder.SAMPLE_RATE;
                    long waitNs = dueNs - System.nanoTime();
                    if (waitNs > 0) Thread.sleep(waitNs / 1_000_000, (int) (waitNs % 1_000_000));
                    recorder.micRing.read(mic);
                    recorder.remoteRing.read(rem);
                    recorder.micMeter.accumulate(mic);
                    recorder.remoteMeter.accumulate(rem);

                    /** Sum mic + remote into mix. */
                    for (int i = 0; i < 2048; i++) {
                        mix[i] = mic[i] + rem[i];
                    }

                    /** Track peak, sum of squares and sample count of the raw mix. */
                    AudioLevelMeter meter = recorder.mixPreMeter;
                    for (int i = 0; i < 2048; i++) {
                        int sample = mix[i];
                        int magnitude = sample < 0 ? -sample : sample;
                        if (magnitude > meter.peak) {
                            meter.peak = magnitude;
                        }
                        double value = sample;
                        meter.sumSquares = value * value + meter.sumSquares;
                    }
                    meter.sampleCount += 2048;
                    // From here mic holds the limited output, which is metered as post-limit and
                    // queued to the codec.
                    recorder.limiter.process(mix, mic);
                    recorder.mixPostMeter.accumulate(mic);

                    /** Queue the limited mix */
                    int idx = codec.dequeueInputBuffer(20_000);
                    if (idx >= 0) {
                        ByteBuffer inBuf = codec.getInputBuffer(idx);
                        Intrinsics.checkNotNull(inBuf);
                        inBuf.clear();
                        // order changes inBuf itself and returns it; 2048 shorts fill the 4096
                        // bytes queued below.
                        ByteBuffer inShort = inBuf.order(ByteOrder.LITTLE_ENDIAN);
                        for (int i = 0; i < 2048; i++) {
                            inShort.putShort(mic[i]);
                        }
                        long pts = startUs
                                + (outSamples * 1_000_000L) / LocalRecorder.SAMPLE_RATE;
                        codec.queueInputBuffer(idx, 0,
                                4096, pts, 0);
                    }
                    outSamples += 1024;
                }
            } catch (Throwable e) {
                // Any error, including an interrupted sleep, ends the loop, yet the end-of-stream
                // step below still runs.
                Log.w("VzLocalRec", "mixLoop: " + e);
            }

            /** Signal end of audio */
            try {
                // Waits up to 500 ms to queue an empty end-of-stream buffer stamped just after the
                // last block; if no buffer comes, no marker is sent.
                int eosIdx = codec.dequeueInputBuffer(500_000);

                if (eosIdx >= 0) {
                    long eosPts = startUs
                            + (outSamples * 1_000_000L) / LocalRecorder.SAMPLE_RATE;
                    codec.queueInputBuffer(eosIdx, 0, 0, eosPts,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                }
            } catch (Throwable e) {
                Log.w("VzLocalRec", "audio eos: " + e);
            }
            return;
        }

        recorder.drainCodec(codec, true);
    }
}
