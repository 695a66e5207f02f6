package app.common;

import io.flutter.plugin.common.MethodChannel;

/**
 * Tells Dart that the system ended a screen capture (kind 26): invokes
 * {@code screenCaptureStoppedBySystem} on the screen_share channel. Runs on the main thread.
 */
public final class ScreenCaptureStopCallback implements Runnable {
    public final int kind;
    public final MethodChannel channel;

    public ScreenCaptureStopCallback(int kind, MethodChannel channel) {
        this.kind = kind;
        this.channel = channel;
    }

    @Override
    public void run() {
        channel.invokeMethod("screenCaptureStoppedBySystem", null);
    }
}
