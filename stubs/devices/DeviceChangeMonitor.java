// Stand-in for an audio switch library's device monitor: runs a callback on a handler whenever audio
// devices are added or removed.
package devices;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;

import logging.SwitchLog;

/** Watches audio device changes. */
public final class DeviceChangeMonitor {
    private final AudioManager audioManager;
    private final Handler handler;
    private final SwitchLog log;

    public DeviceChangeMonitor(AudioManager audioManager, Handler handler, SwitchLog log) {
        this.audioManager = audioManager;
        this.handler = handler;
        this.log = log;
    }

    public void start(Runnable onChange) {
        audioManager.registerAudioDeviceCallback(new AudioDeviceCallback() {
            @Override
            public void onAudioDevicesAdded(AudioDeviceInfo[] added) {
                log.d("DeviceChangeMonitor", added.length + " device(s) added");
                onChange.run();
            }

            @Override
            public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) {
                log.d("DeviceChangeMonitor", removed.length + " device(s) removed");
                onChange.run();
            }
        }, handler);
    }
}
