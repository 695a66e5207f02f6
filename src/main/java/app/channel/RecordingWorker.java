/*
 * Runs one background job for a recording, picked by mode: a free-space monitor, the muxing
 * writer, or a stop call. The monitor checks storage every five seconds and posts space alerts to
 * the main handler. The writer drains encoded chunks from the recorder's queue and holds them
 * until a segment can start. It writes them through the recorder's static segment helpers, then
 * merges segments and records the outcome in the session metadata. Both loops end once the
 * recorder's active flag clears.
 */
package app.channel;

import android.os.Handler;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;

import app.media.RecordingSegmentsKt;
import app.tasks.DartDeliveryTask;

import kotlin.collections.MapsKt;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import org.json.JSONObject;

public final class RecordingWorker implements Runnable {

    public final int mode;
    public final LocalRecorder recorder;

    public RecordingWorker(LocalRecorder recorder, int mode) {
        this.mode = mode;
        this.recorder = recorder;
    }

    /** Background thread work.
     *  0 = free space monitor
     *  1 = writer
     *  any other mode = stop  */
    @Override
    public final void run() {

        /** 0 = free space monitor */
        if (mode == 0) {
            Handler main = recorder.mainHandler;
            boolean warnedLow = false;
            while (recorder.active.get()) {
                try {
                    // An interrupt during the wait ends the monitor without any alert.
                    Thread.sleep(5_000);
                } catch (InterruptedException e) {
                    return;
                }
                // Recording may have ended during the sleep; no alert is sent then.
                if (!recorder.active.get()) break;
                // If StatFs fails, free stays at Long.MAX_VALUE, so neither threshold fires for
                // that check.
                long free = Long.MAX_VALUE;
                try {
                    free = new StatFs(recorder.baseDir.getPath()).getAvailableBytes();
                } catch (Throwable ignored) {}
                // Under 300 MiB the monitor posts an auto-stop notice and exits its loop.
                if (free < 300L * 1024 * 1024) {
                    main.post(new DartDeliveryTask(6, recorder, MapsKt.mapOf(new Pair[] {
                            new Pair("type", "autoStopped"),
                            new Pair("reason", "noSpace"),
                            new Pair("freeBytes", free)})));
                    break;
                }
                // Between 300 MiB and 1 GiB the warning is posted once per run. minutesLeft
                // divides the space above 300 MiB by 15,720,000 bytes a minute: 800 MiB free gives
                // 524,288,000 / 15,720,000 = 33.
                if (free < 1024L * 1024 * 1024 && !warnedLow) {
                    warnedLow = true;
                    main.post(new DartDeliveryTask(6, recorder, MapsKt.mapOf(new Pair[] {
                            new Pair("type", "lowSpace"),
                            new Pair("freeBytes", free),
                            new Pair("minutesLeft",
                                    (free - 300L * 1024 * 1024) / 15_720_000L)})));
                }
            }
            return;
        }

        /** 1 = writer */
        if (mode == 1) {
            // Ref holders let the LocalRecorder helpers update the segment, track indices, counts
            // and last timestamps in place across calls.
            Ref.ObjectRef seg = new Ref.ObjectRef();
            Ref.IntRef vTrack = new Ref.IntRef(); vTrack.element = -1;
            Ref.IntRef aTrack = new Ref.IntRef(); aTrack.element = -1;
            Ref.IntRef segmentCount = new Ref.IntRef();
            Ref.LongRef segmentBase = new Ref.LongRef();
            Ref.LongRef lastVpts = new Ref.LongRef();
            Ref.LongRef lastApts = new Ref.LongRef();
            ArrayList<EncodedChunk> held = new ArrayList<>();
            // Counts end-of-stream chunks; the loop ends normally after two.
            int eos = 0;
            int idleTicks = 0;
            try {
                while (eos < 2) {
                    EncodedChunk chunk = recorder.chunkQueue.poll(1, TimeUnit.SECONDS);
                    if (chunk == null) {
                        // Empty polls count only once active is cleared and the count is never
                        // reset, so about 16 idle seconds after stopping end the loop even if
                        // end-of-stream never arrives.
                        if (!recorder.active.get() && ++idleTicks > 15) break;
                        continue;
                    }
                    // End-of-stream chunks are counted and never written.
                    if (chunk.endOfStream) {
                        eos++;
                        continue;
                    }
                    /** Hold chunks until both formats are known and a video key frame has arrived. */
                    if (seg.element == null) {
                        held.add(chunk);
                        if (recorder.videoFormat != null && recorder.audioFormat != null
                                && !held.isEmpty()) {
                            boolean keyReady = false;
                            for (EncodedChunk c : held) {
                                if (c.isVideo && c.keyFrame) {
                                    keyReady = true;
                                    break;
                                }
                            }
                            if (!keyReady) continue;
                            Iterator<EncodedChunk> scan = held.iterator();
                            if (!scan.hasNext()) {
                                throw new NoSuchElementException();
                            }
                            // The segment base is the smallest held timestamp, not the first: held
                            // pts 1000, 900, 950 give base 900.
                            long base = scan.next().presentationTimeUs;
                            while (scan.hasNext()) {
                                long pts = scan.next().presentationTimeUs;
                                if (base > pts) {
                                    base = pts;
                                }
                            }
                            LocalRecorder.openSegment(recorder, segmentCount, segmentBase, vTrack, aTrack,
                                    seg, base);
                            // Every held chunk, including any that arrived before the key frame,
                            // is written in arrival order, then the list is cleared.
                            Iterator<EncodedChunk> it = held.iterator();
                            while (it.hasNext()) {
                                EncodedChunk c = it.next();
                                LocalRecorder.writeSample(segmentBase, seg, lastVpts, lastApts,
                                        vTrack, aTrack, recorder, segmentCount, c);
                            }
                            held.clear();
                        }
                        continue;
                    }
                    // Once a segment exists, each chunk goes straight to the writer.
                    LocalRecorder.writeSample(segmentBase, seg, lastVpts, lastApts, vTrack,
                            aTrack, recorder, segmentCount, chunk);
                }
            } catch (Throwable e) {
                Log.e("VzLocalRec", "writer: " + e);
            } finally {
                // Runs on every exit, normal or after an error, so the open segment is stopped
                // before merging.
                LocalRecorder.stopSegment(seg);
                try {
                    // segmentCount above zero selects merging. Status becomes "done" if the merge
                    // succeeded, "segments" if not, and "empty" when nothing started.
                    if (segmentCount.element > 0) {
                        File dir = recorder.getSessionDir();
                        JSONObject mergeMeta = recorder.meta;
                        if (mergeMeta == null) Intrinsics.throwUninitializedPropertyAccessException("meta");
                        boolean merged = RecordingSegmentsKt.mergeSegments(dir, mergeMeta);
                        JSONObject statusMeta = recorder.meta;
                        if (statusMeta == null) Intrinsics.throwUninitializedPropertyAccessException("meta");
                        statusMeta.put("status", merged ? "done" : "segments");
                    } else {
                        JSONObject statusMeta = recorder.meta;
                        if (statusMeta == null) Intrinsics.throwUninitializedPropertyAccessException("meta");
                        statusMeta.put("status", "empty");
                    }
                    // Metadata is written whether or not merging succeeded; a failure anywhere in
                    // this step is only logged.
                    File dir = recorder.getSessionDir();
                    JSONObject writtenMeta = recorder.meta;
                    if (writtenMeta == null) Intrinsics.throwUninitializedPropertyAccessException("meta");
                    RecordingSegmentsKt.writeMeta(dir, writtenMeta);
                } catch (Throwable e2) {
                    Log.e("VzLocalRec", "finalize: " + e2);
                }
                // finalMeta is set even when finalizing failed, holding whatever status was stored
                // before the failure.
                JSONObject completedMeta = recorder.meta;
                if (completedMeta == null) Intrinsics.throwUninitializedPropertyAccessException("meta");
                recorder.finalMeta = completedMeta;
            }
            return;
        }

        /** any other mode = stop */
        try {
            // Failures from stop are discarded so the worker thread ends quietly.
            recorder.stop();
        } catch (Throwable ignored) {}
    }
}
