// Stand-in for a plugin's kind-switched callbacks: kind 7 is the audio switch's logger, writing to the
// debug log.
package handlers;

import android.util.Log;

/** A callback chosen by kind; kind 7 logs audio switch messages. */
public final class Callbacks {
    private final int kind;

    public Callbacks(int kind) {
        this.kind = kind;
    }

    public void log(String tag, String message) {
        if (kind == 7) {
            Log.d(tag, message);
        }
    }
}
