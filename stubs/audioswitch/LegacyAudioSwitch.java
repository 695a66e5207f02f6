// Stand-in for an audio switch library's switch for older APIs: selects once per start or selection.
package audioswitch;

import android.content.Context;
import android.media.AudioManager;

import logging.SwitchLog;

import java.util.List;

/** An audio switch over the context's AudioManager. */
public final class LegacyAudioSwitch extends AudioSwitch {
    public LegacyAudioSwitch(Context context, boolean loggingEnabled, AudioManager.OnAudioFocusChangeListener focusListener, List<String> preferredDevices) {
        super(new DeviceScanner(context, new SwitchLog(loggingEnabled), (AudioManager) context.getSystemService(Context.AUDIO_SERVICE), focusListener), preferredDevices);
    }
}
