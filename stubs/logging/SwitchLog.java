// Stand-in for an audio switch library's logger: writes debug lines when logging is enabled.
package logging;

import android.util.Log;

/** Debug logging for the audio switch, on or off. */
public final class SwitchLog {
    private final boolean enabled;

    public SwitchLog(boolean enabled) {
        this.enabled = enabled;
    }

    public void d(String tag, String message) {
        if (enabled) {
            Log.d(tag, message);
        }
    }
}
