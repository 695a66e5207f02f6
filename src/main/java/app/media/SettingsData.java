package app.media;

/** The settings a SettingsSnapshot carries. */
public final class SettingsData {
}
