// Stand-in for an audio switch library's device manager: lists the output devices by name, holds
// audio focus for calls and routes audio to a named device.
package audioswitch;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import logging.SwitchLog;

import java.util.ArrayList;
import java.util.List;

/** Audio output devices, focus and routing through the AudioManager. */
public final class DeviceScanner {
    private final SwitchLog log;
    private final AudioManager audioManager;
    private final AudioManager.OnAudioFocusChangeListener focusListener;

    public DeviceScanner(Context context, SwitchLog log, AudioManager audioManager, AudioManager.OnAudioFocusChangeListener focusListener) {
        this.log = log;
        this.audioManager = audioManager;
        this.focusListener = focusListener;
    }

    /** The names of the connected output devices, each once. */
    public List<String> devices() {
        List<String> names = new ArrayList<>();
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            String name = nameOf(device);
            if (name != null && !names.contains(name)) {
                names.add(name);
            }
        }
        return names;
    }

    /** Switches to call mode and takes audio focus. */
    public void requestFocus() {
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    /** Sends call audio to the named device. */
    public void route(String name) {
        log.d("DeviceScanner", "routing to " + name);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            for (AudioDeviceInfo device : audioManager.getAvailableCommunicationDevices()) {
                if (name.equals(nameOf(device))) {
                    audioManager.setCommunicationDevice(device);
                    return;
                }
            }
        } else {
            audioManager.setSpeakerphoneOn("speaker".equals(name));
        }
    }

    static String nameOf(AudioDeviceInfo device) {
        switch (device.getType()) {
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                return "speaker";
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                return "earpiece";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                return "wired";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                return "bluetooth";
            default:
                return null;
        }
    }
}
