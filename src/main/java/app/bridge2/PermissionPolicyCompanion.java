package app.bridge2;

/** The companion of {@link PermissionPolicy}, which the enum holds as its Companion. */
public final class PermissionPolicyCompanion {
}
