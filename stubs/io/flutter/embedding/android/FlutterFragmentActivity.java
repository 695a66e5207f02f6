// Stand-in for Flutter's FlutterFragmentActivity: like the real host, onCreate creates the engine and
// its fragment (tag "flutter_fragment"), then calls configureFlutterEngine. Nothing is drawn.
package io.flutter.embedding.android;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterFragmentActivity extends Activity {
    public static final String FRAGMENT_TAG = "flutter_fragment";

    protected FlutterFragment flutterFragment;
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        flutterFragment = new FlutterFragment();
        getFragmentManager().beginTransaction().add(flutterFragment, FRAGMENT_TAG).commitNow();
        configureFlutterEngine(flutterEngine);
    }

    /** Called once the engine exists, for the app to register its channels and plugins. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @SuppressWarnings("deprecation")
    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }
}
