// Stand-in for the LiveKit plugin's audio controller: holds the main-thread handler on which its
// method results are answered.
package rtc;

import android.os.Handler;
import android.os.Looper;

/** The plugin's audio controller; results are answered on its main handler. */
public class AudioController {
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
}
