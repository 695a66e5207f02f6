package app.bridge2;

/** The companion of {@link LogLevel}, which the enum holds as its Companion. */
public final class LogLevelCompanion {
}
