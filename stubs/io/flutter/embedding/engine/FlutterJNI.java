// Stand-in for the Flutter engine's JNI bridge: keeps the display refresh rate the engine is told.
package io.flutter.embedding.engine;

public class FlutterJNI {
    private float refreshRateFPS = 60.0f;

    public void setRefreshRateFPS(float refreshRateFPS) {
        this.refreshRateFPS = refreshRateFPS;
    }
}
