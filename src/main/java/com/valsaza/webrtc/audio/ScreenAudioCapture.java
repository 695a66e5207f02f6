package com.valsaza.webrtc.audio;

import app.foreground.ForegroundCompat;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Screen audio via Android 10+ playback capture — the system audio mix
 * other apps are playing. Requires a MediaProjection plus
 * android.permission.RECORD_AUDIO.
 *
 * Flow: projection arrives (attachProjection) → if screen audio is
 * wanted, builds a playback-capture AudioRecord (48k mono by default) →
 * a reader thread queues the captured PCM, and every buffer the
 * AudioDeviceModule passes to our AudioBufferCallback gets the queued
 * PCM mixed into it.
 */
public final class ScreenAudioCapture implements JavaAudioDeviceModule.AudioBufferCallback {
    private static final String TAG = "VzScreenAudio";

    // App States
    public static final String STATE_OFF = "off";
    public static final String STATE_WAITING = "waiting";
    public static final String STATE_ON = "on";
    public static final String STATE_FAILED = "failed";
    public static final String STATE_UNSUPPORTED = "unsupported";
    public static final String STATE_NO_PERMISSION = "no_permission";

    public static final ScreenAudioCapture instance = new ScreenAudioCapture();

    /**
     * 19200 samples is 400 ms of 48 kHz mono, or 200 ms of stereo.
     */
    private final ScreenAudioMixer mixer = new ScreenAudioMixer(19200);
    /**
     * One worker thread, so format rebuilds run one at a time and never on the audio callback.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    
    private AudioRecord record;
    private Thread reader;

    private android.content.Context context;

    /**
     * Only read and written inside synchronized methods, so it needs no volatile.
     */
    private boolean wanted = false;
    private volatile boolean running = false;
    private volatile String state = STATE_OFF;
    private volatile String lastError = "";
    private MediaProjection projection;
    private int rate = 48000;
    private int channels = 1;

    /**
     * Zero means no capture has started yet; silentMillis reports 0 in that case.
     */
    private volatile long lastNonZeroAt = 0;

    /**
     * Set by onBuffer before it queues a rebuild and cleared after the rebuild has run, so at most
     * one rebuild is queued per format change.
     */
    private volatile boolean reconfiguring = false;

    private ScreenAudioCapture() {
    }

    private void fail(String error) {
        lastError = error;
        state = STATE_FAILED;
        Log.w(TAG, "playback capture failed: " + error);
    }

    /** true when the device can do playback capture (API 29+) */
    public static boolean isSupported() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q;
    }

    /** track rate/channels changed mid-call: rebuild the capture at the
     *  new format if we were running. */
    private void reconfigure(int sampleRate, int channelCount) {
        // Runs on the worker thread and takes the same lock as the public API. Without a live
        // recorder, only the new format is stored, and the next start uses it.
        synchronized (this) {
            rate = sampleRate;
            channels = channelCount;
            if (record != null) {
                stopLocked();
                startLocked();
            }
        }
        // Cleared outside the lock. If the buffer format still differs afterwards, the next
        // onBuffer queues another rebuild.
        reconfiguring = false;
    }

    private void readLoop(int sampleFrames, AudioRecord capture) {
        // reads in 10 ms frames
        final short[] buf = new short[sampleFrames];
        while (running) {
            // Returns the count of shorts read: 0 means nothing yet, and a negative value is an
            // error code that ends the loop.
            int n = capture.read(buf, 0, buf.length);
            if (n > 0) {
                // Silent PCM is queued too, so the mix keeps the capture's timing; the scan below
                // only updates the silence clock.
                mixer.push(buf, n);
                boolean active = false;
                for (int i = 0; i < n; i++) {
                    if (buf[i] != 0) {
                        active = true;
                        break;
                    }
                }
                if (active) {
                    lastNonZeroAt = android.os.SystemClock.elapsedRealtime();
                }
            } else if (n < 0) {
                Log.w(TAG, "read error " + n);
                break;
            }
        }
        // If running is still true, the loop ended on a read error rather than through stopLocked.
        if (running) onReaderFailed(capture);
    }

    /**
     * A reader from a capture that was since replaced must not stop the current one. stopLocked
     * run from this reader thread skips joining itself.
     */
    private synchronized void onReaderFailed(AudioRecord failed) {
        // Treat EOF as a failure only for the current capture instance.
        if (record != failed) return;
        stopLocked();
        fail("read error");
    }

    @SuppressLint("MissingPermission")
    private void startLocked() {
        // Does nothing while a recorder already exists, so repeated starts are harmless.
        if (record != null) return;
        if (!isSupported()) { state = STATE_UNSUPPORTED; return; }
        if (projection == null) { state = STATE_WAITING; return; }
        if (context == null
                || context
                .checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // manifest permission missing / revoked: fail visibly
            state = STATE_NO_PERMISSION;
            return;
        }
        AudioRecord newRecord = null;
        try {
            ForegroundCompat.prepare();
            AudioPlaybackCaptureConfiguration config =
                    ForegroundCompat.addUnknownUsage(
                                    ForegroundCompat.addGameUsage(
                                            ForegroundCompat.addMediaUsage(ForegroundCompat.newBuilder(projection))))
                    .build();
            int channelMask = channels == 2
                    ? AudioFormat.CHANNEL_IN_STEREO
                    : AudioFormat.CHANNEL_IN_MONO;
            AudioFormat format = new AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(rate)
                    .setChannelMask(channelMask)
                    .build();
            int minBuf = AudioRecord.getMinBufferSize(
                    rate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
            // 10 ms frames at the live rate/channels
            final int sampleFrames = rate / 100 * channels;
            // At least twice the platform minimum or ten 10 ms frames in bytes. For 48 kHz mono
            // that is 480 * 2 * 10 = 9600 bytes.
            int bufBytes = Math.max(minBuf * 2, sampleFrames * 2 * 10);
            newRecord = new AudioRecord.Builder()
                    .setAudioFormat(format)
                    .setBufferSizeInBytes(bufBytes)
                    .setAudioPlaybackCaptureConfig(config)
                    .build();
            if (newRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                newRecord.release();
                newRecord = null;
                fail("AudioRecord not initialized");
                return;
            }
            newRecord.startRecording();
            record = newRecord;
            AudioRecord threadRecord = newRecord;
            // from here on stopLocked owns the recorder
            newRecord = null;
            // Dropping stale PCM left from an earlier capture means it is never mixed into the new
            // one.
            mixer.clear();
            lastNonZeroAt = android.os.SystemClock.elapsedRealtime();
            // Must be set before the reader starts, or readLoop would exit at once.
            running = true;
            reader = new Thread(
                    () -> readLoop(sampleFrames, threadRecord),
                    "VzScreenAudio");
            reader.start();
            state = STATE_ON;
            lastError = "";
            Log.i(TAG, "playback capture started " + rate + " Hz x" + channels);
        } catch (Throwable t) {
            // stopLocked tears down whatever was already assigned. newRecord is only non-null if
            // ownership had not passed yet.
            stopLocked();
            if (newRecord != null) {
                try { newRecord.stop(); } catch (Throwable ignore) {}
                try { newRecord.release(); } catch (Throwable ignore) {}
            }
            fail(t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    private void stopLocked() {
        // Clearing running first, then stopping the recorder, lets the reader leave its loop
        // before the join.
        running = false;
        AudioRecord rec = record;
        Thread thread = reader;
        record = null;
        reader = null;
        if (rec != null) {
            try { rec.stop(); } catch (Throwable ignore) {}
        }
        // A join from the reader thread itself would only wait out the timeout.
        if (thread != null && thread != Thread.currentThread()) {
            try {
                // Join briefly so the old thread cannot still touch the
                // recorder object we are about to release; never block
                // indefinitely.
                thread.join(300);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (rec != null) {
            rec.release();
        }
        mixer.clear();
    }

    // ---- public API ----

    /** the MediaProjection arrived: try to start when screen audio is
     *  wanted. */
    public synchronized void attachProjection(
            MediaProjection p, android.content.Context ctx) {
        projection = p;
        // Keeps the application context, so a shorter-lived context passed in is not retained.
        context = ctx == null ? null : ctx.getApplicationContext();
        if (!wanted) return;
        startLocked();
    }

    /** screen share ended: the projection token is dead, but a later
     *  projection can be attached while screen audio is still wanted. */
    public synchronized void detachProjection(
            MediaProjection p) {
        // A detach for a projection that was already replaced is ignored; null detaches whatever
        // is attached.
        if (p != null && projection != p) return;
        stopLocked();
        projection = null;
        // wanted is kept, so a later attachProjection restarts capture.
        state = wanted ? STATE_WAITING : STATE_OFF;
    }

    public String lastError() {
        return lastError;
    }

    /** monotonically increasing count of samples mixed into the
     *  outgoing buffers. */
    public long mixedSamples() {
        return mixer.mixedSamples();
    }

    /** Whether Android currently considers some app media active. */
    public boolean musicActive() {
        android.content.Context ctx = context;
        if (ctx == null) return false;
        try {
            AudioManager am = (AudioManager)
                    ctx.getSystemService(android.content.Context.AUDIO_SERVICE);
            return am != null && am.isMusicActive();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** setScreenAudio(true): record the local gate; capture starts when a
     *  projection is available. Returns the resulting state. */
    public synchronized String setWanted(boolean on) {
        wanted = on;
        // Order matters: turning off always stops, and a start is tried only with support and a
        // projection.
        if (!on) {
            stopLocked();
            state = STATE_OFF;
        } else if (!isSupported()) {
            state = STATE_UNSUPPORTED;
        } else if (projection == null) {
            state = STATE_WAITING;
        } else {
            startLocked();
        }
        Log.i(TAG, "setWanted(" + on + ") -> " + state
                + (lastError.isEmpty() ? "" : " (" + lastError + ")"));
        return state;
    }

    /** ms since the last non-silent captured frame (only meaningful while
     *  on; 0 otherwise). */
    public long silentMillis() {
        long last = lastNonZeroAt;
        // 0 when not capturing, not in the on state, or never stamped.
        if (!running || !STATE_ON.equals(state) || last == 0)
            return 0;
        return Math.max(
                0,
                android.os.SystemClock.elapsedRealtime() - last);
    }

    public String state() {
        return state;
    }

    // ---- WebRTC mix point ----

    @Override
    public long onBuffer(
            ByteBuffer audioBuffer,
            int audioFormat,
            int channelCount,
            int sampleRate,
            int numBytes,
            long captureTimestampNs) {
        // Only 16-bit PCM is mixed; any other buffer passes through untouched, and the timestamp
        // is returned unchanged.
        if (!running || audioFormat != AudioFormat.ENCODING_PCM_16BIT || audioBuffer == null) return captureTimestampNs;
        // While the formats differ, nothing is mixed into the buffer.
        if (sampleRate != rate || channelCount != channels) {
            // The buffer format changed — rebuild the capture at the new
            // rate/channels on the worker so the mix stays 1:1 with the
            // buffer. Once per change, and never blocking this callback.
            if (reconfiguring) return captureTimestampNs;
            reconfiguring = true;

            worker.execute(() -> reconfigure(sampleRate, channelCount));
            return captureTimestampNs;
        }
        // Mixes at most numBytes / 2 samples, limited by what is buffered.
        mixer.mixInto(audioBuffer, numBytes);
        return captureTimestampNs;
    }

    /** Stops capture and drops the projection. */
    public synchronized void releaseAll() {
        // wanted is left as it is, so the state reports waiting when screen audio is still
        // requested.
        stopLocked();
        projection = null;
        state = wanted ? STATE_WAITING : STATE_OFF;
    }

}
