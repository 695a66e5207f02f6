// Stand-in for a camera library's configuration: a set of named capture options.
package config;

import java.util.Map;

/** Named capture options to apply to a target. */
public final class Config {
    public final Map<String, Object> options;

    public Config(Map<String, Object> options) {
        this.options = options;
    }
}
