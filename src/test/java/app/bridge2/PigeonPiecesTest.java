/*
 * Tests pieces of the WebView pigeon bridge against a DartExecutor that only supplies messengers;
 * handlers set on its messenger under the webview_flutter_android pigeon prefix play Dart and
 * record each decoded message. Each test gets its own PigeonRegistrar over that messenger and a
 * PigeonHost, and an object is sent to Dart only after it has been added to the registrar's
 * instance manager. Messages to Dart are posted to the main looper, so tests idle it before
 * reading what arrived. The later tests cover inset zeroing on a View, display events relayed
 * through DisplayEventRelay under a WebView shadow that registers its own listeners, and
 * DisplayTracker's caches being cleared on display changes.
 */
package app.bridge2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Insets;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import app.bridge.DisplayTracker;
import app.bridge.InstanceProvider;
import app.common.PigeonRegistrar;
import app.media.DisplayListeners;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PigeonPiecesTest {
    /**
     * Channel names are this prefix plus "Class.method", e.g. "JavaScriptChannel.postMessage".
     */
    private static final String PREFIX = "dev.flutter.pigeon.webview_flutter_android.";

    private final DartExecutor executor = new DartExecutor();
    private final List<Object> received = new ArrayList<>();
    private Context context;
    private PigeonRegistrar registrar;
    private PigeonHost host;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        registrar = new PigeonRegistrar(executor.getBinaryMessenger(), context);
        host = new PigeonHost(registrar, 0);
    }

    /** Plays Dart: records what arrives on the pigeon channel and answers with an empty list. */
    private void listen(String method) {
        // Each message arrives as the decoded list of arguments, with the sending object first.
        executor.getDartMessenger().setMessageHandler(PREFIX + method, (message, reply) -> {
            received.add(message);
            reply.reply(List.of());
        });
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pageMessageReachesDartOnTheJavaScriptChannel() {
        listen("JavaScriptChannel.postMessage");
        JsBridge bridge = new JsBridge("Print", host);
        // Added to the instance manager first, so the message can carry the bridge itself as its
        // first argument.
        registrar.instanceManager.addHostCreatedInstance(bridge);

        bridge.postMessage("hello");
        // postMessage only posts the send, so nothing arrives until the main looper runs.
        assertTrue(received.isEmpty());
        idle();

        assertEquals(List.of(List.of(bridge, "hello")), received);
    }

    @Test
    public void clientCallbacksAreSentOnlyWhileTheClientIsRegistered() {
        listen("WebViewClient.onFormResubmission");
        listen("WebViewClient.requestLoading");
        WebViewClientHost client = new WebViewClientHost(host);
        WebView view = new WebView(context);
        Message dontResend = Message.obtain();
        Message resend = Message.obtain();
        // A proxy whose every method returns null; only its identity is compared in what Dart
        // receives.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {WebResourceRequest.class}, (p, m, a) -> null);

        // Before the client is in the instance manager, neither callback sends anything, even
        // after idling.
        client.onFormResubmission(view, dontResend, resend);
        client.shouldOverrideUrlLoading(view, request);
        idle();
        assertTrue(received.isEmpty());

        registrar.instanceManager.addHostCreatedInstance(client);
        client.onFormResubmission(view, dontResend, resend);
        client.shouldOverrideUrlLoading(view, request);
        idle();
        // Each callback sends the client first and then its own arguments in order.
        assertEquals(List.of(List.of(client, view, dontResend, resend), List.of(client, view, request)), received);
    }

    @Test
    public void insetTypesZeroTheOredTypesOnly() {
        View view = new View(context);
        WindowInsets insets = new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 40, 0, 0))
                .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 60))
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300))
                .build();

        // IME and STATUS_BARS are combined into one type mask; only those types are zeroed, so the
        // navigation bar keeps its 60 px bottom inset.
        PigeonHost.applyInsetTypes(view, List.of(InsetType.IME, InsetType.STATUS_BARS));
        // Returns the insets as the view's listener leaves them, which is where the zeroing shows.
        WindowInsets applied = view.dispatchApplyWindowInsets(insets);
        assertEquals(Insets.NONE, applied.getInsets(WindowInsets.Type.statusBars()));
        assertEquals(Insets.NONE, applied.getInsets(WindowInsets.Type.ime()));
        assertEquals(Insets.of(0, 0, 0, 60), applied.getInsets(WindowInsets.Type.navigationBars()));

        // SYSTEM_BARS covers the navigation bar too; an empty list zeroes nothing.
        PigeonHost.applyInsetTypes(view, List.of(InsetType.SYSTEM_BARS));
        // With SYSTEM_BARS the navigation bar's 60 px is zeroed as well.
        assertEquals(Insets.NONE, view.dispatchApplyWindowInsets(insets).getInsets(WindowInsets.Type.navigationBars()));
        PigeonHost.applyInsetTypes(view, List.of());
        assertEquals(Insets.of(0, 0, 0, 60), view.dispatchApplyWindowInsets(insets).getInsets(WindowInsets.Type.navigationBars()));
    }

    /** Plays the WebView engine, which registers display listeners while a WebView is built. */
    @Implements(WebView.class)
    public static class ListeningWebViewShadow extends ShadowWebView {
        /**
         * Static, so the test method can read what listeners registered on any shadow instance
         * heard.
         */
        static final List<String> events = new ArrayList<>();
        /**
         * Per-WebView flag that keeps the two listeners from being registered more than once.
         */
        private boolean registered;

        @Implementation
        @Override
        public void ensureProviderCreated() {
            super.ensureProviderCreated();
            // WebView reaches this several times while it is built; its engine registers once.
            if (registered) {
                return;
            }
            registered = true;
            DisplayManager displayManager = RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class);
            for (String name : new String[] {"a", "b"}) {
                displayManager.registerDisplayListener(new DisplayManager.DisplayListener() {
                    @Override
                    public void onDisplayAdded(int id) {
                    }

                    @Override
                    public void onDisplayChanged(int id) {
                        // Each listener records its name and the display id, e.g. "a0" for
                        // listener a on display 0.
                        events.add(name + id);
                    }

                    @Override
                    public void onDisplayRemoved(int id) {
                    }
                }, null);
            }
        }
    }

    @Test
    @Config(shadows = ListeningWebViewShadow.class)
    public void watchDisplaysRelaysTheNewListenersAndSkipsRemovedDisplays() {
        DisplayManager displayManager = context.getSystemService(DisplayManager.class);
        // Added and then removed, so this id names a display that no longer exists; idling
        // delivers both events.
        int removed = ShadowDisplayManager.addDisplay("w100dp-h100dp");
        ShadowDisplayManager.removeDisplay(removed);
        idle();

        // The display change below reaches the WebView's listeners a and b once each, through the
        // relay that watchDisplays registers on the display manager.
        host.watchDisplays();
        DisplayEventRelay relay = null;
        // The relay is found among the display manager's current listeners so it can be called
        // directly.
        for (DisplayManager.DisplayListener listener : DisplayListeners.snapshot(displayManager)) {
            if (listener instanceof DisplayEventRelay) {
                relay = (DisplayEventRelay) listener;
            }
        }

        // Changing display 0 and idling delivers one onDisplayChanged(0), giving "a0" and "b0".
        ShadowDisplayManager.changeDisplay(0, "w500dp");
        idle();
        // A late change event for a display that is gone reaches no listener.
        relay.onDisplayChanged(removed);
        assertEquals(List.of("a0", "b0"), ListeningWebViewShadow.events);
    }

    @Test
    public void displayEventsClearTheTrackersCaches() {
        // The caches are filled by hand so that their clearing can be seen.
        DisplayTracker tracker = new InstanceProvider().getInstance(context);
        tracker.cachedDisplays = context.getSystemService(DisplayManager.class).getDisplays();
        tracker.cachedMetrics = new DisplayMetrics();

        // A change to display 0, delivered once the main looper runs, must null both caches.
        ShadowDisplayManager.changeDisplay(0, "w400dp");
        idle();

        assertNull(tracker.cachedDisplays);
        assertNull(tracker.cachedMetrics);
    }
}
