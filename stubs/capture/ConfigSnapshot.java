// Stand-in for a camera library's configuration snapshot: the options as they were at one moment.
package capture;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** An unchangeable copy of capture options. */
public final class ConfigSnapshot {
    public final Map<String, Object> options;

    public ConfigSnapshot(Map<String, Object> options) {
        this.options = Collections.unmodifiableMap(new LinkedHashMap<>(options));
    }
}
