// Stand-in for a plugin's audio focus listener: kind 0 is the audio switch manager's default, which
// keeps the last focus change.
package rtc;

import android.media.AudioManager;

/** Listens for audio focus changes; kind 0 keeps the last one. */
public final class SwitchCallback implements AudioManager.OnAudioFocusChangeListener {
    private final int kind;
    public volatile int lastFocusChange;

    public SwitchCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (kind == 0) {
            lastFocusChange = focusChange;
        }
    }
}
