package app.bridge2;

/** The companion of {@link ContentScrollPolicy}, which the enum holds as its Companion. */
public final class ContentScrollPolicyCompanion {
}
