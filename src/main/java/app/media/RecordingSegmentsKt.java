package app.media;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import app.channel.DirectoryFilter;

/**
 * Segment merge and crash recovery for local recordings.
 *
 * <p>Each meeting folder holds a meta.json ({@code segments:[{file, baseUs}], status, ...}),
 * the per-segment MP4 files it lists, and meeting.mp4 once the segments have been merged.
 *
 * <p>Recovery turns a folder whose status is still "recording" into "recovered" when the
 * merge succeeds, or "lost" when it does not.
 */
public abstract class RecordingSegmentsKt {

    /**
     * Concatenate every segment referenced by meta.json into one MP4. Tracks are matched by
     * MIME across segments; each segment shifts its pts by its baseUs so the merged
     * timeline is continuous across segment boundaries. Missing segments are skipped;
     * unreadable ones are logged, renamed to ".bad" and skipped.
     *
     * @return true if meeting.mp4 was produced; on failure the partial output is deleted.
     */
    public static boolean mergeSegments(File dir, JSONObject meta) {
        // A missing or non-array "segments" key returns false before meeting.mp4 is opened, so
        // nothing is created or deleted.
        JSONArray segs = meta.optJSONArray("segments");
        if (segs == null) return false;
        File output = new File(dir, "meeting.mp4");
        MediaMuxer muxer = null;
        boolean muxerStarted = false;
        HashMap<String, Integer> muxerTrackByMime = new HashMap<String, Integer>();
        ArrayList<File> mergedFiles = new ArrayList<File>();
        try {
            long totalDurationUs = 0L;
            for (int si = 0, n = segs.length(); si < n; ++si) {
                JSONObject entry = segs.getJSONObject(si);
                String file = entry.getString("file");
                File segment = new File(dir, file);
                // Listed segments that are absent, such as ones already merged or renamed to
                // ".bad", are skipped without failing the merge.
                if (!segment.exists()) continue;
                long baseUs = entry.optLong("baseUs", 0L);
                MediaExtractor ex = new MediaExtractor();
                try {
                    ex.setDataSource(segment.getAbsolutePath());
                    // A file with no tracks is sent down the unreadable path so it gets the ".bad"
                    // rename.
                    if (ex.getTrackCount() == 0) throw new IllegalStateException("no tracks");
                    // Map each source track to a muxer track, creating the muxer tracks
                    // from the formats seen before the muxer is started.
                    HashMap<Integer, Integer> trackMap = new HashMap<Integer, Integer>();
                    for (int ti = 0, tn = ex.getTrackCount(); ti < tn; ++ti) {
                        MediaFormat fmt = ex.getTrackFormat(ti);
                        String mime = fmt.getString(MediaFormat.KEY_MIME);
                        if (mime == null) continue;
                        // Tracks can only be added before start(). After that, a track whose MIME
                        // was not registered stays unselected and its samples are dropped.
                        if (!muxerStarted) {
                            if (muxer == null) muxer = new MediaMuxer(output.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                            muxerTrackByMime.put(mime, muxer.addTrack(fmt));
                        }
                        Integer muxerTrack = muxerTrackByMime.get(mime);
                        if (muxerTrack != null) {
                            trackMap.put(ti, muxerTrack);
                            ex.selectTrack(ti);
                        }
                    }
                    if (!muxerStarted) {
                        muxer.start();
                        muxerStarted = true;
                    }
                    // A sample larger than this 1 MiB buffer fails readSampleData, and the segment
                    // is treated as unreadable.
                    ByteBuffer buf = ByteBuffer.allocate(1024 * 1024);
                    android.media.MediaCodec.BufferInfo info = new android.media.MediaCodec.BufferInfo();
                    while (true) {
                        ((Buffer) buf).clear();
                        int read = ex.readSampleData(buf, 0);
                        if (read < 0) break;
                        Integer muxerTrack = trackMap.get(ex.getSampleTrackIndex());
                        if (muxerTrack != null) {
                            // Only the sync-frame bit of the flags is kept. For example, sample
                            // time 2000000 with baseUs 60000000 is written at 62000000 us.
                            info.set(0, read, ex.getSampleTime() + baseUs, (ex.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? android.media.MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                            muxer.writeSampleData(muxerTrack, buf, info);
                            // The duration is the largest shifted pts, so it ends at the last
                            // sample's start. A last pts of 62500000 us gives durationMs 62500.
                            if (info.presentationTimeUs > totalDurationUs) totalDurationUs = info.presentationTimeUs;
                        }
                        ex.advance();
                    }
                    // Only segments copied to the end are queued for deletion.
                    mergedFiles.add(segment);
                } catch (Throwable e) {
                    Log.w("VzLocalRec", "segment " + segment.getName() + " unreadable: " + e);
                    // Rename as .bad so recovery never tries this one twice.
                    segment.renameTo(new File(dir, segment.getName() + ".bad"));
                } finally {
                    ex.release();
                }
            }
            // If no segment was readable the muxer never started, so the result is false and every
            // segment file is kept.
            if (muxer != null && muxerStarted) {
                muxer.stop();
                muxer.release();
                muxer = null;
                // Merge done — drop the per-segment files that went into it.
                for (File merged : mergedFiles) merged.delete();
                meta.put("final", output.getName());
                meta.put("durationMs", totalDurationUs / 1000L);
                // The size is read after stop(), so it is the finished file's length.
                meta.put("sizeBytes", output.length());
                return true;
            }
            // A muxer made for a segment that failed before start() is released, and its output
            // deleted.
            if (muxer != null) {
                muxer.release();
                output.delete();
            }
        } catch (Throwable e) {
            // A malformed segments entry throws from getJSONObject or getString and aborts the
            // whole merge, not just that segment.
            Log.e("VzLocalRec", "merge failed: " + e);
            if (muxer != null) {
                try { muxer.release(); } catch (Throwable ignored) {}
            }
            output.delete(); // partial / corrupt merge — keep segments, drop the bad output
        }
        return false;
    }

    /**
     * Recovers every meeting folder under {@code recordingsDir} whose meta.json is still
     * flagged "recording": merges whatever segments exist and flags it "recovered", or
     * "lost" if the merge failed. The folder {@code skip}, if given, is left alone.
     * Returns the number of folders handled.
     */
    public static int recoverRecordings(File recordingsDir, File skip) {
        // listFiles returns null when the folder is missing or unreadable, which counts as nothing
        // to recover.
        File[] children = recordingsDir.listFiles(new DirectoryFilter());
        if (children == null) return 0;
        int recovered = 0;
        for (File folder : children) {
            // Absolute paths are compared so a relative and an absolute path to the same folder
            // still match.
            if (skip != null && folder.getAbsoluteFile().equals(skip.getAbsoluteFile())) continue;
            File metaFile = new File(folder, "meta.json");
            if (!metaFile.exists()) continue;
            try {
                JSONObject meta = new JSONObject(FileTextIo.read(metaFile));
                String status = meta.optString("status");
                // Folders already "recovered", "lost" or in any other state are left as they are,
                // so running again changes nothing.
                if (!"recording".equals(status)) continue;
                boolean merged = mergeSegments(folder, meta);
                // mergeSegments has already put final, durationMs and sizeBytes into meta, so
                // writeMeta persists them alongside the status.
                meta.put("status", merged ? "recovered" : "lost");
                Log.i("VzLocalRec", "recover " + folder.getName() + ": status=" + meta.optString("status")
                        + " durationMs=" + meta.optLong("durationMs", 0L)
                        + " sizeBytes=" + meta.optLong("sizeBytes", 0L));
                writeMeta(folder, meta);
                // Both "recovered" and "lost" folders are counted.
                ++recovered;
            } catch (Throwable e) {
                // One failing folder does not stop the rest. If its meta.json was never rewritten,
                // it is still "recording" and will be tried again.
                Log.w("VzLocalRec", "recover " + folder.getName() + " failed: " + e);
            }
        }
        return recovered;
    }

    /** Atomic meta.json write: temp file then rename. */
    public static void writeMeta(File folder, JSONObject value) {
        try {
            // The temp file sits in the same folder, so the rename stays on one filesystem.
            File tmp = new File(folder, "meta.json.tmp");
            String text = value.toString();
            try (FileOutputStream stream = new FileOutputStream(tmp)) {
                FileTextIo.write(stream, text, java.nio.charset.StandardCharsets.UTF_8);
            }
            // A crash before this point leaves the previous meta.json untouched.
            tmp.renameTo(new File(folder, "meta.json"));
        } catch (Throwable e) {
            // Checked I/O exceptions reach the caller unwrapped.
            throw sneakyThrow(e);
        }
    }

    /** Rethrows {@code thrown} unchanged without a throws clause. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the original throwable propagates. The return type lets callers
        // write "throw".
        throw (T) thrown;
    }
}
