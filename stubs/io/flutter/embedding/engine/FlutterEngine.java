// Stand-in for the Flutter engine: no Dart VM runs here; it holds the message pipe to the Dart side.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    private final Context applicationContext;

    public FlutterEngine(Context context) {
        this.applicationContext = context.getApplicationContext();
    }

    /** The application context that plugins registered on this engine are given. */
    public Context getApplicationContext() {
        return applicationContext;
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
