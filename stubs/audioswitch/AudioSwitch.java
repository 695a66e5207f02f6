// Stand-in for an audio switch library's switch: picks the first preferred device that is connected
// (else the first connected one), routes audio to it and tells its listener.
package audioswitch;

import handlers.Callbacks;
import rtc.DeviceListener;

import java.util.List;

/** Selects and routes the call audio device. */
public abstract class AudioSwitch {
    protected final DeviceScanner scanner;
    private List<String> preferredDevices;
    private Callbacks logger;
    private DeviceListener listener;
    public String selected;

    protected AudioSwitch(DeviceScanner scanner, List<String> preferredDevices) {
        this.scanner = scanner;
        this.preferredDevices = preferredDevices;
    }

    public void setLogger(Callbacks logger) {
        this.logger = logger;
    }

    public void setListener(DeviceListener listener) {
        this.listener = listener;
    }

    /** Takes audio focus and selects a device. */
    public void start() {
        scanner.requestFocus();
        refresh();
    }

    public void selectDevices(List<String> preferredDevices) {
        this.preferredDevices = preferredDevices;
        refresh();
    }

    /** Re-selects from the devices connected now. */
    protected void refresh() {
        List<String> available = scanner.devices();
        String chosen = available.isEmpty() ? null : available.get(0);
        for (String name : preferredDevices) {
            if (available.contains(name)) {
                chosen = name;
                break;
            }
        }
        if (chosen != null) {
            scanner.route(chosen);
        }
        selected = chosen;
        if (logger != null) {
            logger.log("AudioSwitch", "selected " + chosen + " of " + available);
        }
        if (listener != null) {
            listener.onDevicesChanged(available, chosen);
        }
    }
}
