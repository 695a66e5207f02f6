// Stand-in for the LiveKit plugin's engine: the main-thread handler its results are answered on.
package livekit;

import android.os.Handler;
import android.os.Looper;

/** The plugin engine; method results are posted to its handler. */
public final class Engine {
    public final Handler handler = new Handler(Looper.getMainLooper());
}
