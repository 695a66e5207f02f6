package com.valsaza.webrtc.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Tiny thread-safe ring FIFO mixing playback-captured PCM into outgoing
 * 16-bit audio buffers. The capture thread and the mixing callback run on
 * different clocks, so the ring absorbs the drift; overflow drops the
 * oldest samples and underflow mixes nothing, never blocking.
 */
public final class ScreenAudioMixer {
    private final short[] ring;
    private int readPos = 0;
    /**
     * count stays between 0 and ring.length; the write position is always (readPos + count) %
     * ring.length.
     */
    private int count = 0;

    // mixedSamples: grows by the number of samples actually added
    // to outgoing audio.
    private long mixedSamples = 0;
    private long droppedSamples = 0;

    public ScreenAudioMixer(final int capacitySamples) {
        // At least one slot, so the modulo below never divides by zero.
        this.ring = new short[Math.max(1, capacitySamples)];
    }

    /** Samples currently buffered. */
    public synchronized int buffered() {
        return count;
    }

    /** Drop everything (capture start/stop). */
    public synchronized void clear() {
        // The mixed and dropped totals are kept; only the buffered samples are discarded.
        readPos = 0;
        count = 0;
    }

    public synchronized long droppedSamples() {
        return droppedSamples;
    }

    /** Total number of samples mixed so far. */
    public synchronized long mixedSamples() {
        return mixedSamples;
    }

    /** Mix buffered screen PCM into byteCount bytes of the buffer
     *  (little-endian shorts). Returns samples actually mixed. */
    public synchronized int mixInto(final ByteBuffer buf, final int byteCount) {
        // For example, 960 bytes with 300 samples buffered mixes 300 samples and leaves the rest
        // of the buffer unchanged; an odd trailing byte is ignored.
        final int n = Math.min(byteCount / 2, count);
        if (n <= 0) return 0;

        // A duplicate lets the caller's buffer keep its own byte order and position.
        final ByteBuffer mixBuf = buf.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < n; i++) {
            final int byteOff = i * 2;
            // Summed as int so it can exceed the short range before clamping: 30000 + 10000 =
            // 40000 becomes 32767.
            final int sum = mixBuf.getShort(byteOff) + ring[readPos];
            final int mixed;

            if (sum > Short.MAX_VALUE) {
                mixed = Short.MAX_VALUE;
            } else if (sum < Short.MIN_VALUE) {
                mixed = Short.MIN_VALUE;
            } else {
                mixed = sum;
            }

            mixBuf.putShort(byteOff, (short) mixed);
            readPos = (readPos + 1) % ring.length;
        }
        count -= n;
        mixedSamples += n;
        return n;
    }

    /** Append n captured samples; on overflow the OLDEST are dropped
     *  (newest audio wins). */
    public synchronized void push(final short[] buf, final int n) {
        for (int i = 0; i < n; i++) {
            // When the ring is full, advancing readPos frees the oldest slot before the write.
            if (count == ring.length) {
                // drop oldest
                readPos = (readPos + 1) % ring.length;
                count--;
                droppedSamples++;
            }
            int writePos = (readPos + count) % ring.length;
            ring[writePos] = buf[i];
            count++;
        }
    }
}
