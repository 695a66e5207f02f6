package app.media;

/** Collects the parts of a SettingsSnapshot. */
public final class SettingsBuilder {
    public SettingsData settings;
    public Boolean enabled;
}
