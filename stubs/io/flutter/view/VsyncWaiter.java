// Stand-in for the Flutter engine's vsync waiter: the frame period it paces frames by and the JNI
// bridge it tells the display's refresh rate.
package io.flutter.view;

import io.flutter.embedding.engine.FlutterJNI;

public class VsyncWaiter {
    /** Nanoseconds per frame; 60 Hz until the display says otherwise. */
    public long refreshPeriodNanos = 1_000_000_000L / 60;
    public final FlutterJNI flutterJNI;

    public VsyncWaiter(FlutterJNI flutterJNI) {
        this.flutterJNI = flutterJNI;
    }
}
