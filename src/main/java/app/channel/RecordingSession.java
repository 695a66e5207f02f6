package app.channel;

import ai.sellevik.app.MainActivity;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;

/** Holds the current local recording, the activity it records and the channel its events go to. */
public final class RecordingSession {
    /** The running (or last stopped, until Dart's stop clears it) recorder. */
    public static volatile LocalRecorder recorder;
    /** The activity whose window is recorded. */
    public static volatile MainActivity activity;
    /** Main-thread handler the channel replies are posted to. */
    public static final Handler handler = new Handler(Looper.getMainLooper());
    /** The local_recording channel that started the recording; events go back on it. */
    public static volatile MethodChannel channel;

    private RecordingSession() {}

    /**
     * Starts recording into the folder {@code name} under {@code dir} and returns that folder's path.
     * Throws if a recording is already running or the encoders cannot start.
     */
    public static synchronized String startRecording(MainActivity activity, File dir, String name)
            throws Exception {
        LocalRecorder current = recorder;
        if (current != null && current.active.get()) {
            throw new IllegalStateException("already recording");
        }
        LocalRecorder started = new LocalRecorder(activity, dir, new File(dir, name));
        started.start();
        recorder = started;
        return started.getSessionDir().getPath();
    }
}
