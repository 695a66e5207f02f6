package app.bridge2;

/** The companion of {@link MixedContentMode}, which the enum holds as its Companion. */
public final class MixedContentModeCompanion {
}
