// Stand-in for a camera library's configurable target: holds the options applied to it so far.
package config;

import java.util.LinkedHashMap;
import java.util.Map;

/** Receives configurations; later options replace earlier ones of the same name. */
public final class ConfigTarget {
    public final Map<String, Object> options = new LinkedHashMap<>();

    public void applyConfig(Config config) {
        options.putAll(config.options);
    }
}
