package app.bridge2;

/** The companion of {@link OverScrollMode}, which the enum holds as its Companion. */
public final class OverScrollModeCompanion {
}
