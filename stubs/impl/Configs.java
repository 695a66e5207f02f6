// Stand-in for the component library's configuration presets.
package impl;

public final class Configs {
    private static final Config DEFAULT = new Config();

    private Configs() {
    }

    /** The shared default configuration. */
    public static Config defaultConfig() {
        return DEFAULT;
    }
}
