// Stand-in for a camera library's registry callback: handles one entry together with its snapshot.
package registry;

import capture.ConfigSnapshot;

import java.util.Map;

/** Handles one registry entry seen in a configuration snapshot. */
public interface EntryHandler {
    void handleEntry(ConfigSnapshot snapshot, Map.Entry<?, ?> entry);
}
