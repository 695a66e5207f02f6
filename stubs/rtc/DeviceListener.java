// Stand-in for a plugin's audio device listener: told the available devices and the selected one.
package rtc;

import java.util.List;

/** Told when the audio devices or the selection change. */
public interface DeviceListener {
    void onDevicesChanged(List<String> devices, String selected);
}
