package app.channel;

import android.app.Activity;
import android.graphics.Paint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;

import app.capture.FrameCaptureTask;
import app.media.RecordingSegmentsKt;

import com.valsaza.webrtc.audio.LocalRecordTap;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.internal.Ref;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Records the app's own window and the call's audio (microphone and remote playout, mixed) into
 * one-minute MP4 segments in a session folder. meta.json lists the segments; when the writer ends
 * they are merged into meeting.mp4.
 */
public final class LocalRecorder {
    static final String TAG = "VzLocalRec";
    /** Audio is 48 kHz interleaved stereo. */
    static final int SAMPLE_RATE = 48_000;
    /** A new segment starts at the first video key frame this long after the current one's base. */
    static final long SEGMENT_US = 60_000_000L;

    public final AtomicBoolean active = new AtomicBoolean();
    /** Read by the microphone sink: while true its samples are dropped. */
    public volatile boolean recording;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Handler of the frame capture thread; null once the capture has stopped. */
    public volatile Handler videoHandler;
    public final Activity activity;
    /** The folder holding every session folder; its free space is watched. */
    public final File baseDir;
    private final File sessionDir;
    /** Encoded video and audio on their way to the segment writer. */
    public final LinkedBlockingQueue<EncodedChunk> chunkQueue = new LinkedBlockingQueue<>();
    public volatile MediaFormat videoFormat;
    public volatile MediaFormat audioFormat;
    public JSONObject meta;
    public volatile JSONObject finalMeta;
    /** The recording clock's zero, in System.nanoTime() microseconds. */
    public long startUs;
    public final SampleRing micRing = new SampleRing(SAMPLE_RATE * 2);
    public final SampleRing remoteRing = new SampleRing(SAMPLE_RATE * 2);
    public final Resampler micResampler = new Resampler();
    public final Resampler remoteResampler = new Resampler();
    public final AudioLevelMeter micMeter = new AudioLevelMeter();
    public final AudioLevelMeter remoteMeter = new AudioLevelMeter();
    public final AudioLevelMeter mixPreMeter = new AudioLevelMeter();
    public final AudioLevelMeter mixPostMeter = new AudioLevelMeter();
    public final Limiter limiter = new Limiter();
    public final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    public int videoWidth;
    public int videoHeight;
    public int framesDrawn;
    public int framesFailed;

    private MediaCodec videoCodec;
    private MediaCodec audioCodec;
    private Surface inputSurface;
    private HandlerThread videoThread;
    private Thread writer;
    private Thread monitor;
    private Thread mixer;
    private Thread videoDrain;
    private Thread audioDrain;

    public LocalRecorder(Activity activity, File baseDir, File sessionDir) {
        this.activity = activity;
        this.baseDir = baseDir;
        this.sessionDir = sessionDir;
    }

    public final File getSessionDir() {
        return sessionDir;
    }

    /** Writes meta.json as "recording", starts both encoders, the capture, the taps and the writer. */
    public final void start() throws Exception {
        if (!sessionDir.isDirectory() && !sessionDir.mkdirs()) {
            throw new IOException("cannot create " + sessionDir);
        }
        // The video frame is the window's size at the start, at most 1280 on the long side.
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        float scale = Math.min(1f, 1280f / Math.max(metrics.widthPixels, metrics.heightPixels));
        videoWidth = Math.round(metrics.widthPixels * scale) & ~15;
        videoHeight = Math.round(metrics.heightPixels * scale) & ~15;
        meta = new JSONObject()
                .put("name", sessionDir.getName())
                .put("startedAt", System.currentTimeMillis())
                .put("width", videoWidth)
                .put("height", videoHeight)
                .put("status", "recording")
                .put("segments", new JSONArray());
        RecordingSegmentsKt.writeMeta(sessionDir, meta);
        // Sessions a crash left "recording" are recovered on the side.
        new Thread(() -> RecordingSegmentsKt.recoverRecordings(baseDir, sessionDir), "vz-rec-recover").start();
        try {
            MediaFormat video = MediaFormat.createVideoFormat("video/avc", videoWidth, videoHeight);
            video.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            video.setInteger(MediaFormat.KEY_BIT_RATE, 2_500_000);
            video.setInteger(MediaFormat.KEY_FRAME_RATE, 15);
            video.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
            videoCodec = MediaCodec.createEncoderByType("video/avc");
            videoCodec.configure(video, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            inputSurface = videoCodec.createInputSurface();
            videoCodec.start();
            MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", SAMPLE_RATE, 2);
            audio.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            audio.setInteger(MediaFormat.KEY_BIT_RATE, 128_000);
            audio.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4096);
            audioCodec = MediaCodec.createEncoderByType("audio/mp4a-latm");
            audioCodec.configure(audio, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            audioCodec.start();
        } catch (Exception e) {
            release();
            throw e;
        }
        startUs = System.nanoTime() / 1000;
        active.set(true);
        writer = start(new RecordingWorker(this, 1), "vz-rec-writer");
        monitor = start(new RecordingWorker(this, 0), "vz-rec-space");
        videoDrain = start(new AudioEncodeTask(this, videoCodec, 0), "vz-rec-vdrain");
        audioDrain = start(new AudioEncodeTask(this, audioCodec, 2), "vz-rec-adrain");
        mixer = start(new AudioEncodeTask(this, audioCodec, 1), "vz-rec-mix");
        videoThread = new HandlerThread("vz-rec-video");
        videoThread.start();
        videoHandler = new Handler(videoThread.getLooper());
        videoHandler.post(new FrameCaptureTask(this, activity, inputSurface));
        LocalRecordTap.instance.setSinks(new RecordTapSink(this, 0), new RecordTapSink(this, 1));
    }

    private static Thread start(Runnable job, String name) {
        Thread thread = new Thread(job, name);
        thread.start();
        return thread;
    }

    /**
     * Ends the recording and waits for the writer; returns the final meta. A later call (or one
     * racing it) waits the same way and returns the same meta.
     */
    public final synchronized JSONObject stop() {
        if (active.getAndSet(false)) {
            LocalRecordTap.instance.setSinks(null, null);
            videoHandler = null;
            videoThread.quitSafely();
            monitor.interrupt();
            try {
                videoCodec.signalEndOfInputStream();
            } catch (Throwable e) {
                Log.w(TAG, "video eos: " + e);
            }
            join(mixer);
            join(videoDrain);
            join(audioDrain);
            join(writer);
            Log.i(TAG, "stopped: frames drawn=" + framesDrawn + " failed=" + framesFailed
                    + " mic " + micMeter.formatLevels() + " remote " + remoteMeter.formatLevels()
                    + " mix " + mixPreMeter.formatLevels() + " out " + mixPostMeter.formatLevels());
            release();
        }
        return finalMeta != null ? finalMeta : meta;
    }

    private static void join(Thread thread) {
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void release() {
        if (videoCodec != null) videoCodec.release();
        if (audioCodec != null) audioCodec.release();
        if (inputSurface != null) inputSurface.release();
        videoCodec = null;
        audioCodec = null;
        inputSurface = null;
    }

    /** A tap's PCM, turned into 48 kHz stereo, goes into that source's ring. */
    public final void onAudioSamples(JavaAudioDeviceModule.AudioSamples samples, SampleRing ring,
            Resampler resampler) {
        if (!active.get()) {
            return;
        }
        ring.write(resampler.convert(samples.getData(), samples.getSampleRate(),
                samples.getChannelCount()));
    }

    /**
     * Moves a codec's output into the writer queue (video when {@code audio} is false), noting its
     * format, until its end of stream, or until it stays silent for 2 s after the recording ended.
     * One end-of-stream chunk is queued either way.
     */
    public final void drainCodec(MediaCodec codec, boolean audio) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        long quietSinceNs = 0;
        try {
            while (true) {
                int index = codec.dequeueOutputBuffer(info, 10_000);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (audio) audioFormat = codec.getOutputFormat();
                    else videoFormat = codec.getOutputFormat();
                } else if (index >= 0) {
                    quietSinceNs = 0;
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                        ByteBuffer buffer = codec.getOutputBuffer(index);
                        byte[] data = new byte[info.size];
                        buffer.position(info.offset);
                        buffer.get(data);
                        // Surface frames carry System.nanoTime() stamps; audio is already relative.
                        long pts = audio ? info.presentationTimeUs : info.presentationTimeUs - startUs;
                        chunkQueue.add(new EncodedChunk(!audio, data, pts,
                                (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0, false));
                    }
                    codec.releaseOutputBuffer(index, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
                } else if (!active.get()) {
                    if (quietSinceNs == 0) quietSinceNs = System.nanoTime();
                    else if (System.nanoTime() - quietSinceNs > 2_000_000_000L) break;
                }
            }
        } catch (Throwable e) {
            Log.w(TAG, (audio ? "audio" : "video") + " drain: " + e);
        }
        chunkQueue.add(new EncodedChunk(!audio, null, 0, false, true));
    }

    /**
     * Opens the next segment file with both tracks, based at {@code base}; lists it in meta.json.
     * {@code segments} counts the segments opened and {@code segmentBase} holds the open one's base.
     */
    public static void openSegment(LocalRecorder recorder, Ref.IntRef segments, Ref.LongRef segmentBase,
            Ref.IntRef vTrack, Ref.IntRef aTrack, Ref.ObjectRef seg, long base) throws Exception {
        String file = String.format(Locale.ROOT, "seg_%03d.mp4", segments.element);
        MediaMuxer muxer = new MediaMuxer(new File(recorder.sessionDir, file).getPath(),
                MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        vTrack.element = muxer.addTrack(recorder.videoFormat);
        aTrack.element = muxer.addTrack(recorder.audioFormat);
        muxer.start();
        seg.element = muxer;
        segmentBase.element = base;
        segments.element++;
        recorder.meta.getJSONArray("segments").put(new JSONObject().put("file", file).put("baseUs", base));
        RecordingSegmentsKt.writeMeta(recorder.sessionDir, recorder.meta);
    }

    /**
     * Writes one chunk into the open segment, relative to its base. A video key frame a segment's
     * length past the base first rolls over to a new segment. Chunks from before the base, or older
     * than their track's last one, are dropped.
     */
    public static void writeSample(Ref.LongRef segmentBase, Ref.ObjectRef seg, Ref.LongRef lastVideoUs,
            Ref.LongRef lastAudioUs, Ref.IntRef vTrack, Ref.IntRef aTrack, LocalRecorder recorder,
            Ref.IntRef segments, EncodedChunk chunk) throws Exception {
        if (chunk.isVideo && chunk.keyFrame
                && chunk.presentationTimeUs - segmentBase.element >= SEGMENT_US) {
            stopSegment(seg);
            openSegment(recorder, segments, segmentBase, vTrack, aTrack, seg, chunk.presentationTimeUs);
            lastVideoUs.element = 0;
            lastAudioUs.element = 0;
        }
        long pts = chunk.presentationTimeUs - segmentBase.element;
        Ref.LongRef last = chunk.isVideo ? lastVideoUs : lastAudioUs;
        if (pts < 0 || pts < last.element) {
            return;
        }
        last.element = pts;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, chunk.data.length, pts, chunk.keyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        ((MediaMuxer) seg.element).writeSampleData(chunk.isVideo ? vTrack.element : aTrack.element,
                ByteBuffer.wrap(chunk.data), info);
    }

    /** Finishes and closes the open segment, if any. */
    public static void stopSegment(Ref.ObjectRef seg) {
        MediaMuxer muxer = (MediaMuxer) seg.element;
        if (muxer == null) {
            return;
        }
        seg.element = null;
        try {
            muxer.stop();
        } catch (Throwable e) {
            Log.w(TAG, "segment stop: " + e);
        }
        muxer.release();
    }

    /** Interleaved stereo samples from one source; reading past what was written gives silence. */
    public static final class SampleRing {
        private final short[] buffer;
        private int readPos;
        private int size;

        SampleRing(int capacity) {
            buffer = new short[capacity];
        }

        /** Appends samples, dropping the oldest when full. */
        public synchronized void write(short[] samples) {
            for (short sample : samples) {
                buffer[(readPos + size) % buffer.length] = sample;
                if (size < buffer.length) size++;
                else readPos = (readPos + 1) % buffer.length;
            }
        }

        /** Fills {@code out}; what the ring lacks is zero. */
        public synchronized void read(short[] out) {
            int n = Math.min(out.length, size);
            for (int i = 0; i < n; i++) {
                out[i] = buffer[(readPos + i) % buffer.length];
            }
            java.util.Arrays.fill(out, n, out.length, (short) 0);
            readPos = (readPos + n) % buffer.length;
            size -= n;
        }
    }

    /** Turns 16-bit PCM of any rate and channel count into 48 kHz stereo by linear interpolation. */
    public static final class Resampler {
        /** Output frames owed by earlier calls' rounding, so the long-run rate stays exact. */
        private double carry;

        public short[] convert(byte[] pcm, int rate, int channels) {
            ByteBuffer in = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
            int frames = pcm.length / (2 * channels);
            double total = carry + frames * (double) SAMPLE_RATE / rate;
            int outFrames = (int) total;
            carry = total - outFrames;
            short[] out = new short[outFrames * 2];
            if (frames == 0) {
                return out;
            }
            double step = rate / (double) SAMPLE_RATE;
            for (int i = 0; i < outFrames; i++) {
                double src = i * step;
                int at = Math.min((int) src, frames - 1);
                int next = Math.min(at + 1, frames - 1);
                double frac = src - (int) src;
                for (int c = 0; c < 2; c++) {
                    int channel = Math.min(c, channels - 1);
                    int a = in.getShort((at * channels + channel) * 2);
                    int b = in.getShort((next * channels + channel) * 2);
                    out[i * 2 + c] = (short) Math.round(a + (b - a) * frac);
                }
            }
            return out;
        }
    }

    /** Fits the summed mix into 16 bits: the gain drops at once to a block's peak, then recovers. */
    public static final class Limiter {
        private float gain = 1f;

        public void process(int[] mix, short[] out) {
            int peak = 0;
            for (int sample : mix) {
                peak = Math.max(peak, Math.abs(sample));
            }
            float target = peak > 32767 ? 32767f / peak : 1f;
            // Recovers 1% per block, about two seconds from full reduction.
            gain = target < gain ? target : Math.min(target, gain + 0.01f);
            for (int i = 0; i < out.length; i++) {
                out[i] = (short) Math.max(-32768, Math.min(32767, Math.round(mix[i] * gain)));
            }
        }
    }
}
