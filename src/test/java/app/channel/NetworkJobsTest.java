/*
 * Exercises, under Robolectric, the network handling that MainActivity installs when it is built.
 * It covers two jobs: the WebRTC NetworkMonitor being supplemented with a network that Android
 * reports without an interface name, and the network-type stream that sends transport lists to
 * Dart. Each test starts from a freshly set-up activity and a shadow ConnectivityManager emptied
 * of networks. Networks are added through addNetwork, and connectivity events are then pushed into
 * the registered callbacks by hand. Because NetworkMonitor is a process-wide singleton, it is
 * stopped after every test.
 */
package app.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.sellevik.app.MainActivity;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;

import app.connectivity.ConnectivityCallback;
import app.media.PluginRegistrant;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.webrtc.NetworkChangeDetector;
import org.webrtc.NetworkMonitor;

/** The network jobs as MainActivity installs them: the WebRTC supplement and the network-type stream. */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {
    /**
     * Rebuilt in setUp for each test, so no channel or callback state carries over between tests.
     */
    private MainActivity activity;
    /**
     * The shadow behind the activity's ConnectivityManager; tests add networks, capabilities and
     * link properties through it.
     */
    private ShadowConnectivityManager connectivity;

    @Before
    public void setUp() {
        // setup() drives the activity through its lifecycle, which is what installs the network
        // jobs under test.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        connectivity = shadowOf(activity.getSystemService(ConnectivityManager.class));
        // Drops Robolectric's default networks, so only networks the test adds are visible to the
        // code under test.
        connectivity.clearAllNetworks();
    }

    @After
    public void tearDown() {
        // The monitor is a singleton started with the activity's context; stopping it keeps one
        // test's callbacks from reaching the next test.
        NetworkMonitor.getInstance().stopMonitoring();
    }

    @Test
    public void supplementReportsNetworkWithoutInterfaceNameOnceAndWithdrawsIt() throws Exception {
        // All usable interfaces of this machine but one belong to named networks, so exactly one
        // is left for the network Android knows without an interface name.
        List<String> usable = usableInterfaces();
        // Starts at index 1 so the first usable interface stays unclaimed. For example, with
        // usable interfaces [a, b, c], b becomes network 101, c becomes network 102, and a is left
        // for the VPN.
        for (int i = 1; i < usable.size(); i++) {
            addNetwork(100 + i, usable.get(i), NetworkCapabilities.TRANSPORT_ETHERNET);
        }
        NetworkMonitor monitor = NetworkMonitor.getInstance();
        monitor.startMonitoring(activity);
        // With three usable interfaces two networks are expected. When there are none, Math.min
        // keeps the expected count at 0 rather than -1.
        assertEquals(usable.size() - Math.min(1, usable.size()), monitor.getNetworks().size());
        // Records the log length now, so only lines caused by the VPN events are checked below.
        int logged = NetLog.sink.lines().size();

        // Passing a null name means no LinkProperties are set, so the manager knows this network
        // without an interface name.
        Network vpn = addNetwork(200, null, NetworkCapabilities.TRANSPORT_VPN);
        fire(callback -> callback.onAvailable(vpn));
        // A second event for the same network, carrying capabilities the monitor already saw; it
        // must not cause a second report.
        fire(callback -> callback.onCapabilitiesChanged(vpn, activity.getSystemService(
                ConnectivityManager.class).getNetworkCapabilities(vpn)));
        List<String> lines = NetLog.sink.lines().subList(logged, NetLog.sink.lines().size());
        // Looks the network up by its handle, because the reported name is not known until the
        // supplement picks an interface.
        NetworkChangeDetector.NetworkInformation added = find(monitor, vpn.getNetworkHandle());
        if (usable.isEmpty()) {
            // No interface to match (or none readable): the network is only logged, never reported.
            assertNull(added);
            assertFalse(lines.isEmpty());
            return;
        }
        // The only interface not tied to a named network is usable.get(0), so that is the name the
        // supplement must choose.
        assertEquals(usable.get(0), added.name);
        assertEquals(NetworkChangeDetector.ConnectionType.CONNECTION_VPN, added.type);
        assertTrue(added.ipAddresses.length > 0);
        // The second callback found no change, so the network was reported once.
        assertEquals(1, lines.size());
        // The single log line must begin with the supplement's report prefix followed by the
        // chosen interface name.
        assertTrue(lines.get(0).startsWith("补全上报 onNetworkConnect name=" + usable.get(0)));

        // Removed from the manager before onLost fires, as it would be on a device, so the
        // supplement cannot find it again.
        connectivity.removeNetwork(vpn);
        fire(callback -> callback.onLost(vpn));
        assertNull(find(monitor, vpn.getNetworkHandle()));
        // Only the networks with interface names remain.
        assertEquals(usable.size() - 1, monitor.getNetworks().size());
    }

    @Test
    public void networkTypeStreamSendsCurrentTypesAndChangesUntilCancelled() {
        // The Dart side of the engine's messenger; messages the platform sends on the channel land
        // in events.
        BinaryMessenger dart = activity.getFlutterEngine().getDartExecutor().getDartMessenger();
        List<Object> events = new ArrayList<>();
        dart.setMessageHandler("sellevik/network_type", (message, reply) -> events.add(message));
        // addNetwork also uses the id as the NetworkInfo type, so using TYPE_WIFI as the id yields
        // a Wi-Fi NetworkInfo.
        Network wifi = addNetwork(ConnectivityManager.TYPE_WIFI, "wlan0", NetworkCapabilities.TRANSPORT_WIFI);
        // Makes Wi-Fi the active network, so the first value sent on listen is ["wifi"].
        connectivity.setActiveNetworkInfo(activity.getSystemService(ConnectivityManager.class).getNetworkInfo(wifi));
        MethodChannel channel = new MethodChannel(dart, "sellevik/network_type");

        // Subscribing makes the stream register a ConnectivityCallback with the manager.
        channel.invokeMethod("listen", null);
        // Picks the stream's own callback out of everything registered with the manager, including
        // the WebRTC detector's callback.
        ConnectivityCallback callback = (ConnectivityCallback) connectivity.getNetworkCallbacks().stream()
                .filter(c -> c instanceof ConnectivityCallback).findFirst().get();
        // Events go out on the main thread only.
        assertTrue(events.isEmpty());
        // Runs the main looper so the queued initial value is delivered.
        shadowOf(Looper.getMainLooper()).idle();
        // Cellular plus VPN must arrive as ["vpn", "mobile"], with VPN listed first. onLost then
        // sends ["none"], and USB, having no named type, sends ["other"].
        callback.onCapabilitiesChanged(wifi, capabilities(NetworkCapabilities.TRANSPORT_CELLULAR,
                NetworkCapabilities.TRANSPORT_VPN));
        callback.onLost(wifi);
        callback.onCapabilitiesChanged(wifi, capabilities(NetworkCapabilities.TRANSPORT_USB));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(List.of("wifi"), List.of("vpn", "mobile"), List.of("none"), List.of("other")), events);

        channel.invokeMethod("cancel", null);
        // Cancelling must unregister the callback from the manager.
        assertFalse(connectivity.getNetworkCallbacks().contains(callback));
    }

    @Test
    public void connectivityBroadcastReachesOnlyAListeningStream() {
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        Network wifi = addNetwork(ConnectivityManager.TYPE_WIFI, "wlan0", NetworkCapabilities.TRANSPORT_WIFI);
        connectivity.setActiveNetworkInfo(manager.getNetworkInfo(wifi));
        // Built directly so the test holds the receiver. The fully qualified name is the app's own
        // monitor class, not the WebRTC NetworkMonitor imported above.
        SessionStatusReceiver receiver = new SessionStatusReceiver(activity, new app.network.NetworkMonitor(manager));
        new EventChannel(activity.getFlutterEngine().getDartExecutor().getBinaryMessenger(),
                PluginRegistrant.NETWORK_TYPE_CHANNEL).setStreamHandler(receiver);
        BinaryMessenger dart = activity.getFlutterEngine().getDartExecutor().getDartMessenger();
        List<Object> events = new ArrayList<>();
        dart.setMessageHandler(PluginRegistrant.NETWORK_TYPE_CHANNEL, (message, reply) -> events.add(message));
        MethodChannel channel = new MethodChannel(dart, PluginRegistrant.NETWORK_TYPE_CHANNEL);
        Intent broadcast = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // Arrives before Dart listens, so it must send nothing. The two "wifi" events expected
        // later are the initial value on listen and the broadcast at the second onReceive.
        receiver.onReceive(activity, broadcast);

        channel.invokeMethod("listen", null);
        shadowOf(Looper.getMainLooper()).idle();
        receiver.onReceive(activity, broadcast);
        assertEquals(List.of(List.of("wifi"), List.of("wifi")), events);

        // Once Dart cancels, a later broadcast sends nothing.
        channel.invokeMethod("cancel", null);
        receiver.onReceive(activity, broadcast);
        assertEquals(2, events.size());
    }

    /** Runs an event on the detector's own ConnectivityManager callback. */
    private void fire(Consumer<ConnectivityManager.NetworkCallback> event) {
        // Iterates over a copy, because an event may cause callbacks to be registered or
        // unregistered while the loop runs.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(connectivity.getNetworkCallbacks())) {
            // Only the WebRTC detector's callback type is targeted; the stream's
            // ConnectivityCallback, if registered, is skipped.
            if (callback instanceof NetworkCallbackImpl) event.accept(callback);
        }
    }

    private Network addNetwork(int netId, String interfaceName, int transport) {
        // Creates a CONNECTED, available NetworkInfo whose type is netId and gives it the
        // requested transport. LinkProperties are attached only when an interface name is given.
        Network network = ShadowNetwork.newInstance(netId);
        connectivity.addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                netId, 0, true, NetworkInfo.State.CONNECTED));
        connectivity.setNetworkCapabilities(network, capabilities(transport));
        if (interfaceName != null) {
            LinkProperties link = new LinkProperties();
            link.setInterfaceName(interfaceName);
            connectivity.setLinkProperties(network, link);
        }
        return network;
    }

    /**
     * Every network built here has the INTERNET capability, plus each transport passed in.
     */
    private static NetworkCapabilities capabilities(int... transports) {
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        for (int transport : transports) shadowOf(caps).addTransportType(transport);
        return caps;
    }

    /**
     * Linear scan of the monitor's current list; returns null when no network has the handle.
     */
    private static NetworkChangeDetector.NetworkInformation find(NetworkMonitor monitor, long handle) {
        for (NetworkChangeDetector.NetworkInformation info : monitor.getNetworks()) {
            if (info.handle == handle) return info;
        }
        return null;
    }

    /** Interfaces that are up, not loopback and have a non-loopback address. */
    private static List<String> usableInterfaces() throws Exception {
        // Returns interface names in the order the JVM lists them; NetworkJobsTest relies on that
        // order when it reserves the first name.
        List<String> names = new ArrayList<>();
        List<NetworkInterface> all;
        try {
            all = Collections.list(NetworkInterface.getNetworkInterfaces());
        } catch (SocketException e) {
            // Returns the still-empty list, which sends the first test down its no-interface
            // branch.
            return names; // a machine with no interface at all
        }
        for (NetworkInterface iface : all) {
            if (iface.isLoopback() || !iface.isUp()) continue;
            for (InterfaceAddress address : iface.getInterfaceAddresses()) {
                // Stops at the first non-loopback address, so each interface name is added at most
                // once.
                if (!address.getAddress().isLoopbackAddress()) {
                    names.add(iface.getName());
                    break;
                }
            }
        }
        return names;
    }
}
