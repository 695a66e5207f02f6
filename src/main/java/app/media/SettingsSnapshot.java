/*
 * Copies the builder's settings and enabled references into final fields at construction.
 */
package app.media;

public final class SettingsSnapshot {

    public final Boolean enabled;
    public final SettingsData settings;

    public SettingsSnapshot(SettingsBuilder settingsBuilder) {
        this.settings = settingsBuilder.settings;
        this.enabled = settingsBuilder.enabled;
    }
}
