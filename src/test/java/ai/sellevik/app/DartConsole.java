/*
 * Every channel the engine registered gets a handler that prints each message coming from the app
 * and answers null. The script's commands then drive the app through the Dart messenger, new
 * intents and waits. After each command the main looper and the service queues are drained in
 * turns until neither has work left. This way, replies and service starts caused by a line are
 * printed before the next line runs.
 */
package ai.sellevik.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The README's example: plays the Dart side of the app. It launches MainActivity (so the host
 * configures the engine), then runs the script named by -Dscript, one command a line:
 * {@code call CHANNEL METHOD JSON-ARGS}, {@code intent VIEW URI}, {@code wait MS}. Every call the app
 * makes towards Dart is printed as it arrives. Services that the app starts or stops are run the way
 * the system would. Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class DartConsole {
    /**
     * Service controllers by class name, kept across commands so a later start reaches the same
     * instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Start ids keep growing over the whole run, one per delivered start.
     */
    private int startId;

    @Test
    public void run() throws Exception {
        String script = System.getProperty("script");
        if (script == null) {
            throw new IllegalArgumentException("give the script with -Dscript=FILE");
        }
        // setup() takes MainActivity through create, start and resume, so its engine is configured
        // before the channels are read.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        DartExecutor executor = controller.get().getFlutterEngine().getDartExecutor();
        // Handlers set on this messenger receive what the app sends towards Dart, and calls made
        // on it reach the app's handlers.
        BinaryMessenger dart = executor.getDartMessenger();
        for (String channel : new HashSet<>(executor.getPlatformChannels())) {
            dart.setMessageHandler(channel, (message, reply) -> {
                // A MethodCall is printed with its method and arguments; any other message is
                // printed as an event.
                if (message instanceof MethodCall) {
                    MethodCall call = (MethodCall) message;
                    System.out.println("<- " + channel + " " + call.method + " " + toJson(call.arguments));
                } else {
                    System.out.println("<- " + channel + " event " + toJson(message));
                }
                // Each message is answered with null, so a call the app makes towards Dart gets a
                // null result.
                reply.reply(null);
            });
        }
        for (String line : Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // At most four parts, so the JSON argument keeps its spaces: call clipboard
            // setSensitive {"text": "a b"} splits into call, clipboard, setSensitive and the whole
            // object.
            String[] parts = line.split("\\s+", 4);
            switch (parts[0]) {
                case "call":
                    // A call without arguments sends null.
                    call(dart, parts[1], parts[2], parts.length > 3 ? parts[3] : "null");
                    break;
                case "intent":
                    // The short action name is expanded, so VIEW becomes
                    // android.intent.action.VIEW.
                    controller.newIntent(new Intent("android.intent.action." + parts[1], Uri.parse(parts[2])));
                    break;
                case "wait":
                    // In step with real time, so that the app's background threads get as far.
                    for (long waited = 0; waited < Long.parseLong(parts[1]); waited += 10) {
                        Thread.sleep(10);
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                        runServices();
                    }
                    break;
                default:
                    System.out.println("unknown command: " + parts[0]);
            }
            // Repeats until a pass starts, stops and destroys nothing, since a service's start can
            // post main-thread work and start or stop further services.
            do {
                shadowOf(Looper.getMainLooper()).idle();
            } while (runServices());
        }
    }

    /** Plays the system's part for the services: creates, starts and destroys them. */
    @SuppressWarnings("unchecked")
    private boolean runServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Becomes true once any service is started, stopped or destroyed; the caller loops on it.
        boolean ran = false;
        // Each queued start creates its service once, keyed by class name, then delivers
        // onStartCommand with that intent and a fresh start id.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ran = true) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        // A stopService for a service never started here is ignored.
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ran = true) {
            ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
            if (controller != null) {
                controller.destroy();
            }
        }
        // A service that called stopSelf is destroyed too; the key set is copied because entries
        // are removed inside the loop.
        for (String name : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                services.remove(name).destroy();
                ran = true;
            }
        }
        return ran;
    }

    private static void call(BinaryMessenger dart, String channel, String method, String json) throws Exception {
        // The JSON text is turned into maps, lists and plain values before being sent; for
        // example, the text null becomes a null argument.
        Object arguments = fromJson(new JSONTokener(json).nextValue());
        new MethodChannel(dart, channel).invokeMethod(method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                System.out.println("reply " + method + ": " + toJson(result));
            }

            @Override
            public void error(String code, String message, Object details) {
                System.out.println("reply " + method + ": error " + code + " " + message);
            }

            @Override
            public void notImplemented() {
                System.out.println("reply " + method + ": not implemented");
            }
        });
    }

    private static Object fromJson(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        // JSONObject.NULL, which org.json uses for a JSON null, becomes a plain null.
        return value == JSONObject.NULL ? null : value;
    }

    private static String toJson(Object value) {
        if (value instanceof String) {
            return JSONObject.quote((String) value).replace("\\/", "/");
        }
        if (value instanceof Map) {
            return new JSONObject((Map<?, ?>) value).toString().replace("\\/", "/");
        }
        if (value instanceof List) {
            return new JSONArray((List<?>) value).toString().replace("\\/", "/");
        }
        // Numbers, booleans and null print in their plain string form.
        return String.valueOf(value);
    }
}
