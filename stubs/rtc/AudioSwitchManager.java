// Stand-in for a plugin's audio switch manager: the context, the switch it created and whether that
// switch was started.
package rtc;

import android.content.Context;

import audioswitch.AudioSwitch;

/** Owns at most one audio switch for a context. */
public final class AudioSwitchManager {
    public final Context context;
    public AudioSwitch audioSwitch;
    public boolean started;

    public AudioSwitchManager(Context context) {
        this.context = context;
    }

    /** Makes listener hear the switch's device changes. */
    public static void attach(AudioSwitch audioSwitch, DeviceListener listener) {
        audioSwitch.setListener(listener);
    }
}
