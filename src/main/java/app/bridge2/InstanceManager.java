package app.bridge2;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The native objects that the Dart side knows, each under its own identifier. Objects are matched
 * by identity, not by equals.
 */
public final class InstanceManager {
    // Identifiers below this are left to the instances that Dart creates.
    private static final long FIRST_HOST_IDENTIFIER = 65536;

    private final Map<Object, Long> identifiers = new IdentityHashMap<>();
    private long nextIdentifier = FIRST_HOST_IDENTIFIER;

    /** Adds an instance created on this side and returns its identifier. */
    public synchronized long addHostCreatedInstance(Object instance) {
        long identifier = nextIdentifier++;
        identifiers.put(instance, identifier);
        return identifier;
    }

    public synchronized boolean containsInstance(Object instance) {
        return identifiers.containsKey(instance);
    }
}
