// Stand-in for an audio switch library's switch for API 31+: also re-selects whenever its monitor
// sees devices come or go.
package audioswitch;

import android.content.Context;
import android.media.AudioManager;

import devices.DeviceChangeMonitor;
import logging.SwitchLog;

import java.util.List;

/** An audio switch that follows device changes. */
public final class ModernAudioSwitch extends AudioSwitch {
    private final DeviceChangeMonitor monitor;

    /** defaultsMask marks parameters left at their defaults; 0 means all were given. */
    public ModernAudioSwitch(Context context, AudioManager.OnAudioFocusChangeListener focusListener, DeviceChangeMonitor monitor, SwitchLog log, List<String> preferredDevices, DeviceScanner scanner, int defaultsMask) {
        super(scanner, preferredDevices);
        this.monitor = monitor;
    }

    @Override
    public void start() {
        super.start();
        monitor.start(this::refresh);
    }
}
