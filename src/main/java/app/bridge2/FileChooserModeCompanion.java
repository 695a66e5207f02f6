package app.bridge2;

/** The companion of {@link FileChooserMode}, which the enum holds as its Companion. */
public final class FileChooserModeCompanion {
}
