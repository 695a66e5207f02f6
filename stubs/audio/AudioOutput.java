// Stand-in for an audio sink's shared release state: audio tracks are released on one executor that
// lives while releases are pending.
package audio;

import java.util.concurrent.ScheduledExecutorService;

/** The release executor shared by all audio outputs and the count of releases still pending. */
public final class AudioOutput {
    public static final Object releaseLock = new Object();
    public static int pendingReleaseCount;
    public static ScheduledExecutorService releaseExecutor;

    private AudioOutput() {
    }
}
