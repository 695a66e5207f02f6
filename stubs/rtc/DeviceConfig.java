// Stand-in for a plugin's audio device config: the device names to prefer, most preferred first.
package rtc;

import java.util.List;

/** Which audio devices to prefer. */
public final class DeviceConfig {
    public final List<String> preferredDevices;

    public DeviceConfig(List<String> preferredDevices) {
        this.preferredDevices = preferredDevices;
    }
}
