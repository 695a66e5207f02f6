// Stand-in for Flutter's FlutterFragment: the fragment that shows the engine; here it only records
// whether the host injected that engine.
package io.flutter.embedding.android;

import android.app.Fragment;

public class FlutterFragment extends Fragment {
    boolean engineInjected;

    /** True when the engine came from the host rather than being created for this fragment. */
    public boolean isFlutterEngineInjected() {
        return engineInjected;
    }
}
