// Stand-in for Flutter's FlutterFragment: the fragment that shows the engine; here it only records
// its engine and whether the host injected that engine.
package io.flutter.embedding.android;

import android.app.Fragment;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterFragment extends Fragment {
    FlutterEngine engine;
    boolean engineInjected;

    public FlutterEngine getFlutterEngine() {
        return engine;
    }

    /** True when the engine came from the host rather than being created for this fragment. */
    public boolean isFlutterEngineInjected() {
        return engineInjected;
    }
}
